package com.norbeza.sydevan.unitybridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import standin.StandInToy;

public class CycleRideTest extends AppTest {

    @Test
    public void cycleIsFoundConnectedAndHeldUntilItLeaves() {
        CycleGame.start();
        StandInToy loFirst = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        StandInToy loSecond = CycleGame.cycle("00:11:22:33:44:02", 200, 8);

        CycleGame.advertise(loFirst);
        CycleGame.advertise(loSecond);
        List<String> loChanges = CycleGame.sent("NotifyConnectionChanged");
        assertEquals(Arrays.asList(
                "UUID:00:11:22:33:44:01,NAME:Cycle,CONNECTION_STATUS:CONNECTING",
                "UUID:00:11:22:33:44:01,NAME:Cycle,CONNECTION_STATUS:CONNECTED"), loChanges);
        assertTrue(loFirst.isConnected());
        assertFalse(loSecond.isConnected());

        loFirst.dropConnection();
        AppRun.advance(500);
        CycleGame.advertise(loSecond);
        loChanges = CycleGame.sent("NotifyConnectionChanged");
        assertTrue(loChanges.get(2).startsWith("UUID:00:11:22:33:44:01,NAME:Cycle 1,CONNECTION_STATUS:NOT_CONNECTED"));
        assertEquals("UUID:00:11:22:33:44:02,NAME:Cycle 2,CONNECTION_STATUS:CONNECTED", loChanges.get(loChanges.size() - 1));
        assertTrue(loSecond.isConnected());
    }
}
