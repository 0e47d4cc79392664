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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInToy;

public class BackgroundTest extends AppTest {

    /**
     * Number of LE scans running on the default adapter's scanner.
     */
    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void cycleIsDroppedInTheBackgroundAndTakenAgainInTheForeground() {
        AppRun.device();
        ActivityController<SydeVanControlActivity> loActivity = AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        // Six seconds pass on the device clock before any toy advertises.
        AppRun.advance(6000);
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        CycleGame.advertise(loCycle);
        assertTrue(loCycle.isConnected());

        AppRun.leave(loActivity);
        AppRun.advance(30000);
        assertFalse(loCycle.isConnected());
        // Thirty seconds in the background end with the cycle disconnected and no scan running.
        assertEquals(0, scans());

        AppRun.comeBack(loActivity);
        // Coming back starts one scan at once, and the cycle connects again on its next
        // advertisement.
        assertEquals(1, scans());
        CycleGame.advertise(loCycle);
        assertTrue(loCycle.isConnected());
    }

    @Test
    @Config(application = FPSConnectApplication.class)
    public void connectKeepsItsToyInTheBackgroundAndScansOnTheAlarm() {
        // Alarms set through AlarmManager now fire as the device clock passes them, so advance can
        // trigger the background scans.
        ShadowAlarmManager.setAutoSchedule(true);
        AppRun.device();
        ActivityController<LoggerActivity> loActivity = AppRun.launch(LoggerActivity.class);
        FPBLECentralService loService = AppRun.startService();
        // Each background scan lasts 20000 ms.
        loService.setBleBackgroundScanDuration(20000);
        AppRun.advance(6000);
        // Built directly with the Swing's service UUID, and handed the cypher configuration and
        // byte arrays it needs to pair.
        StandInToy loSwing = new StandInToy("00:11:22:33:44:01", CONNECT_PERIPHERAL_TYPE.SWING.getServiceUuid(),
                new FPCypherConfiguration(16, 8, 8, 6), new byte[]{0, 0, 0, 0, (byte) 200, 2}, new byte[]{0, 1, 0, 1});
        loSwing.advertise();
        AppRun.advance(2500);
        assertTrue(loSwing.isConnected());

        AppRun.leave(loActivity);
        // Leaving stops scanning at once.
        assertEquals(0, scans());
        AppRun.advance(91000);
        assertEquals(1, scans());
        AppRun.advance(10000);
        assertEquals(1, scans());
        AppRun.advance(10000);
        // No scan at first, one running at 91 s and still at 101 s, and none by 111 s, in line
        // with the 20 s duration set above.
        assertEquals(0, scans());
        // The toy stays connected through the whole background period.
        assertTrue(loSwing.isConnected());

        AppRun.comeBack(loActivity);
        assertEquals(1, scans());

        // a service that the system ended leaves no alarm behind
        AppRun.leave(loActivity);
        loService.onDestroy();
        AppRun.advance(91000);
        // With the service destroyed, 91 s in the background start no scan.
        assertEquals(0, scans());
    }

    @Test
    public void foregroundStartsTheStoppedServiceAgainAndTheCycleReconnects() {
        AppRun.device();
        ActivityController<SydeVanControlActivity> loActivity = AppRun.launch(SydeVanControlActivity.class);
        FPBLECentralService loService = AppRun.startService();
        AppRun.advance(6000);
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        CycleGame.advertise(loCycle);
        // The service is destroyed while the app is still in the foreground, and only then is the
        // app left.
        loService.onDestroy();
        AppRun.leave(loActivity);

        AppRun.comeBack(loActivity);
        // Coming back makes the app ask for the service again, and startService creates it from
        // that request.
        AppRun.startService();
        AppRun.advance(6000);
        CycleGame.advertise(loCycle);
        assertTrue(loCycle.isConnected());
        // The model found by the toy's address still has the user name "Cycle".
        assertEquals("Cycle", FPManager.instance().getModel("00:11:22:33:44:01").getUserName());
    }

    @Test
    public void stoppedServiceDropsAPendingConnectionAndTakesTheCycleWhenTheSystemStartsItAgain() {
        CycleGame.start();
        FPBLECentralService loService = FPManager.instance().getCentralService();
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        CycleGame.advertise(loCycle);
        // the paired cycle stops answering: the app's next connection is pending, the scan stopped
        loCycle.answersConnections = false;
        loCycle.dropConnection();
        loCycle.advertise();
        AppRun.settle();
        // The pending connection leaves no scan running.
        assertEquals(0, scans());

        loService.onDestroy();
        loCycle.answersConnections = true;
        loCycle.advertise();
        AppRun.settle();
        // Once the service is destroyed, a toy that answers again is not taken.
        assertFalse(loCycle.isConnected());

        // the sticky service is started again with no intent, the app still in the foreground
        Robolectric.buildService(FPBLECentralService.class, null).create().startCommand(0, 2);
        AppRun.advance(6000);
        CycleGame.advertise(loCycle);
        assertTrue(loCycle.isConnected());
        // The model found by the address again carries the user name "Cycle".
        assertEquals("Cycle", FPManager.instance().getModel("00:11:22:33:44:01").getUserName());
    }
}
