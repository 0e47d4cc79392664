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
        // The second cycle advertises while the first is held, so it gets no connection and no
        // change message; only the first cycle's CONNECTING and CONNECTED are sent.
        CycleGame.advertise(loSecond);
        List<String> loChanges = CycleGame.sent("NotifyConnectionChanged");
        assertEquals(Arrays.asList(
                "UUID:00:11:22:33:44:01,NAME:Cycle,CONNECTION_STATUS:CONNECTING",
                "UUID:00:11:22:33:44:01,NAME:Cycle,CONNECTION_STATUS:CONNECTED"), loChanges);
        assertTrue(loFirst.isConnected());
        assertFalse(loSecond.isConnected());

        loFirst.dropConnection();
        // 500 ms lets the disconnect be noticed before the second cycle advertises.
        AppRun.advance(500);
        CycleGame.advertise(loSecond);
        loChanges = CycleGame.sent("NotifyConnectionChanged");
        // The first cycle's message now carries "Cycle 1", since a second cycle model exists;
        // startsWith allows more text after the status.
        assertTrue(loChanges.get(2).startsWith("UUID:00:11:22:33:44:01,NAME:Cycle 1,CONNECTION_STATUS:NOT_CONNECTED"));
        // Only the last message is pinned, so any messages between the third and the last are not
        // checked.
        assertEquals("UUID:00:11:22:33:44:02,NAME:Cycle 2,CONNECTION_STATUS:CONNECTED", loChanges.get(loChanges.size() - 1));
        assertTrue(loSecond.isConnected());
    }

    /**
     * Starts the game and returns the first cycle once it has advertised and been connected.
     */
    private static StandInToy connectedCycle() {
        CycleGame.start();
        StandInToy rvCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        CycleGame.advertise(rvCycle);
        return rvCycle;
    }

    private static byte[] ride(int arVoltage, int arDistance) {
        // connected; steering left, joystick up-left with its LED, left handlebar pressed,
        // pedalling backwards at 0.75, navigation button pressed
        return new byte[]{(byte) arVoltage, 0x01, 0x48, 0x0D, 0x53, (byte) arDistance, (byte) (arDistance >> 8), 0, 0, 0, 0, 0};
    }

    @Test
    public void rideDataAndBatteryBandsReachUnity() {
        StandInToy loCycle = connectedCycle();

        loCycle.setState(ride(200, 4660));
        AppRun.settle();
        List<String> loData = CycleGame.sent("NotifyCharacteristicsChanged");
        // Only the newest message is checked, and each node must match a whole comma-separated
        // field; at voltage 200 the level is expected as 85.
        String loLast = loData.get(loData.size() - 1);
        for (String lpNode : new String[]{"WHEEL_DIRECTION:STEER_LEFT", "JOYSTICK_DIRECTION:UP_LEFT", "JOYSTICK_LED:true",
                "LEFT_HANDLEBAR:true", "RIGHT_HANDLEBAR:false", "PEDAL_SPEED:-0.75", "PEDAL_DISTANCE:4660",
                "NAVIGATION_BUTTON:true", "BATTERY_LEVEL:85"}) {
            assertTrue(lpNode + " in " + loLast, Arrays.asList(loLast.split(",")).contains(lpNode));
        }

        loCycle.setState(ride(170, 4700));
        AppRun.settle();
        loCycle.setState(ride(168, 4800));
        AppRun.settle();
        loCycle.setState(ride(155, 4900));
        AppRun.settle();
        // Four readings give just MEDIUM then LOW. The reading of 200 sends no band message, and
        // one later reading stays in the band of the one before, so a message goes out only when
        // the band changes.
        assertEquals(Arrays.asList("MEDIUM", "LOW"), CycleGame.sent("NotifyBatteryLevelChanged"));
    }

    @Test
    public void gameCommandsReachTheToyAsTheModelBuildsThem() {
        CycleGame.start();
        BridgeManager.instance().setSleepTime(1);
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        CycleGame.advertise(loCycle);
        // The sleep time set before the cycle connected never reaches it.
        assertTrue(loCycle.stateCommands.isEmpty());

        BridgeManager.instance().setSleepTime(0);
        BridgeManager.instance().setSleepTime(4);
        BridgeManager.instance().setSleepTime(6);
        UnityBridge.instance().model.sendJoystickLedCommand(true);
        UnityBridge.instance().model.sendFlashingCommand(
                com.sydevan.api.models.FPCycleBaseModel.CYCLE_FLASHING_FREQUENCY.TWO_HERTZ, false, true, false, false);
        UnityBridge.instance().model.sendAllLedsCommand(true, false, true, false);
        AppRun.settle();

        // Each write arrives in call order, padded to 12 bytes; the sleep times 0, 4 and 6 arrive
        // with second bytes 0, 5 and 7.
        byte[][] loExpected = {{(byte) 0xFD, 0}, {(byte) 0xFD, 5}, {(byte) 0xFD, 7}, {1, 1}, {9, 0x32}, {10, 5}};
        assertEquals(loExpected.length, loCycle.stateCommands.size());
        for (int i = 0; i < loExpected.length; i++) {
            assertArrayEquals(Arrays.copyOf(loExpected[i], 12), loCycle.stateCommands.get(i));
        }
    }

    @Test
    public void writeWithAStaleKeyIsResynchronisedAndGoesThrough() {
        StandInToy loCycle = connectedCycle();

        // The toy changes its session key, so the app's next write uses a stale one.
        loCycle.newSessionKey();
        UnityBridge.instance().model.sendJoystickLedCommand(true);
        AppRun.settle();
        // One write is refused, yet the LED command is still the first state command received, so
        // the app resynchronised and wrote it again.
        assertEquals(1, loCycle.refusedWrites);
        assertArrayEquals(Arrays.copyOf(new byte[]{1, 1}, 12), loCycle.stateCommands.get(0));

        // the state characteristic is registered again, so ride data still arrives
        loCycle.setState(ride(200, 1234));
        AppRun.settle();
        List<String> loData = CycleGame.sent("NotifyCharacteristicsChanged");
        // The newest ride message shows the new distance.
        assertTrue(loData.get(loData.size() - 1).contains("PEDAL_DISTANCE:1234"));
    }
}
