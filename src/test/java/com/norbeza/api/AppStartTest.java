/*
 * Checks how the app starts under different application classes and device setups. Without a
 * @Config a test runs the cycle app, as the first test asserts; others switch to the connect app
 * or a Fire TV subclass of the cycle app. The tests check that one BLE scan starts with the
 * expected supported peripherals and that a device without BLE, or an older Fire TV, gets its
 * alert. One test checks that the strings and icons the enums read all resolve.
 */
package com.norbeza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE;
import com.brivono.api.models.FPLampSootherModel;
import com.norbeza.api.constants.FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS;
import com.norbeza.api.constants.FPUIConstants.SMART_MESSAGE;
import com.norbeza.sydevan.unitybridge.SydeVanControlActivity;
import com.sydevan.FPSCycleApplication;
import com.sydevan.api.constants.FPBLEConstants.CYCLE_PERIPHERAL_TYPE;
import com.sydevan.api.constants.FPBLEPeripheralConstants.CYCLE_TIMER;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class AppStartTest extends AppTest {

    /** The cycle app on an older Fire TV, set up before the app starts as the device would be. */
    public static class FireTvCycleApplication extends FPSCycleApplication {
        @Override
        public void onCreate() {
            // The manufacturer and Fire TV feature are set before super.onCreate, so the app's
            // device check during start-up already sees them.
            ShadowBuild.setManufacturer("amazon");
            shadowOf(getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
            super.onCreate();
        }
    }

    /**
     * Shadow of the default adapter's LE scanner, which records the scans the app started.
     */
    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void cycleAppStartsAndScansForTheCycle() {
        assertTrue(AppRun.app() instanceof FPSCycleApplication);
        AppRun.device();
        // The activity is launched before the service is created, so the service starts with the
        // app in the foreground.
        AppRun.launch(SydeVanControlActivity.class);
        assertNotNull(AppRun.startService());

        // Exactly one scan, whose supported list holds only SMART_CYCLE.
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals("[" + CYCLE_PERIPHERAL_TYPE.SMART_CYCLE + "]",
                com.norbeza.api.ble.FPManager.instance().getAppConfig().getSupportedPeripherals().toString());
        // A supported device shows no alert.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    @Config(application = FPSConnectApplication.class)
    public void connectAppScansWithoutAnActivity() {
        // No activity is launched, yet the connect app still starts one scan, for its 12 supported
        // peripheral types.
        AppRun.device();
        AppRun.startService();

        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(12, com.norbeza.api.ble.FPManager.instance().getAppConfig().getSupportedPeripherals().size());
    }

    @Test
    public void deviceWithoutBleGetsItsAlert() {
        AppRun.device();
        // BLE is turned off after device() turned it on, and before launch, so the activity finds
        // it missing.
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AppRun.launch(SydeVanControlActivity.class);

        assertEquals("This device does not support BLE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @Config(application = FireTvCycleApplication.class)
    public void olderFireTvIsNotSupported() {
        AppRun.device();
        AppRun.launch(SydeVanControlActivity.class);

        ShadowAlertDialog loAlert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Both title and message come from the app's resources, so the check follows their
        // translations.
        assertEquals(AppRun.app().getString(R.string.device_support), loAlert.getTitle());
        assertEquals(AppRun.app().getString(R.string.firetv_not_supported), loAlert.getMessage());
    }

    @Test
    public void everyStringAndIconTheEnumsReadResolves() {
        // Every connection status message for the cycle has its placeholders filled, except
        // NOT_CONNECTED_PERIPHERAL_NOT_FOUND, which the test skips.
        for (PERIPHERAL_CONN_STATUS lpStatus : PERIPHERAL_CONN_STATUS.values()) {
            if (lpStatus != PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND) {
                assertFalse(lpStatus.getMessage(CYCLE_PERIPHERAL_TYPE.SMART_CYCLE).contains("%"));
            }
        }
        for (CYCLE_TIMER lpTimer : CYCLE_TIMER.values()) {
            assertNotNull(lpTimer.getTitle());
        }
        for (CONNECT_PERIPHERAL_TYPE lpType : CONNECT_PERIPHERAL_TYPE.values()) {
            // Only LAMP has an empty name; every other type's toString is non-empty.
            assertEquals(lpType == CONNECT_PERIPHERAL_TYPE.LAMP, lpType.toString().isEmpty());
        }
        assertEquals(AppRun.app().getString(R.string.soother_song_5),
                FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER.SOOTHER_5_EXPIRING.getSongName());
        for (SMART_MESSAGE lpMessage : SMART_MESSAGE.values()) {
            // The name passed as the format argument must appear in the result, so each string
            // must use its argument; each icon must also load as a drawable.
            assertTrue(AppRun.app().getString(lpMessage.getStringResource(), "Cycle").contains("Cycle"));
            assertNotNull(AppRun.app().getDrawable(lpMessage.getImageResource()));
        }
        for (SMART_CONNECT_MESSAGE lpMessage : SMART_CONNECT_MESSAGE.values()) {
            assertTrue(AppRun.app().getString(lpMessage.getStringResource(), "Swing").contains("Swing"));
            assertNotNull(AppRun.app().getDrawable(lpMessage.getImageResource()));
        }
    }
}
