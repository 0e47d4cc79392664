package com.norbeza.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.brinoren.LoggerActivity;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.sydevan.unitybridge.CycleGame;
import com.norbeza.sydevan.unitybridge.SydeVanControlActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInToy;

public class BackgroundTest extends AppTest {

    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void cycleIsDroppedInTheBackgroundAndTakenAgainInTheForeground() {
        AppRun.device();
        ActivityController<SydeVanControlActivity> loActivity = AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        AppRun.advance(6000);
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        CycleGame.advertise(loCycle);
        assertTrue(loCycle.isConnected());

        AppRun.leave(loActivity);
        AppRun.advance(30000);
        assertFalse(loCycle.isConnected());
        assertEquals(0, scans());

        AppRun.comeBack(loActivity);
        assertEquals(1, scans());
        CycleGame.advertise(loCycle);
        assertTrue(loCycle.isConnected());
    }

    @Test
    @Config(application = FPSConnectApplication.class)
    public void connectKeepsItsToyInTheBackgroundAndScansOnTheAlarm() {
        ShadowAlarmManager.setAutoSchedule(true);
        AppRun.device();
        ActivityController<LoggerActivity> loActivity = AppRun.launch(LoggerActivity.class);
        AppRun.startService();
        AppRun.advance(6000);
        StandInToy loSwing = new StandInToy("00:11:22:33:44:01", CONNECT_PERIPHERAL_TYPE.SWING.getServiceUuid(),
                new FPCypherConfiguration(16, 8, 8, 6), new byte[]{0, 0, 0, 0, (byte) 200, 2}, new byte[]{0, 1, 0, 1});
        loSwing.advertise();
        AppRun.advance(2500);
        assertTrue(loSwing.isConnected());

        AppRun.leave(loActivity);
        assertEquals(0, scans());
        AppRun.advance(91000);
        assertEquals(1, scans());
        AppRun.advance(10000);
        assertEquals(0, scans());
        assertTrue(loSwing.isConnected());

        AppRun.comeBack(loActivity);
        assertEquals(1, scans());
    }

    @Test
    public void foregroundStartsTheStoppedServiceAgainAndTheCycleReconnects() {
        AppRun.device();
        ActivityController<SydeVanControlActivity> loActivity = AppRun.launch(SydeVanControlActivity.class);
        FPBLECentralService loService = AppRun.startService();
        AppRun.advance(6000);
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        CycleGame.advertise(loCycle);
        AppRun.leave(loActivity);
        loService.onDestroy();

        AppRun.comeBack(loActivity);
        AppRun.startService();
        AppRun.advance(6000);
        CycleGame.advertise(loCycle);
        assertTrue(loCycle.isConnected());
        assertEquals("Cycle", FPManager.instance().getModel("00:11:22:33:44:01").getUserName());
    }
}
