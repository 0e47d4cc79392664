/*
 * Drives BridgeManager as the game would and checks what the user sees. This covers the values it
 * reports, the dialogs its alert call shows and the dismissal it sends back through UnityPlayer.
 * It also covers the dialogs shown when the library broadcasts a Bluetooth failure, too many
 * connection failures or an out-of-date app. Broadcasts go through FPApiApplication, and
 * AppRun.settle lets their handlers run before ShadowAlertDialog is asked for the newest dialog.
 */
package com.norbeza.sydevan.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.FPApiApplication;
import com.norbeza.api.models.FPModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

public class BridgeTest extends AppTest {

    /**
     * Sends the action as a broadcast, adding the model UUID as an extra only when one is given.
     * After settling it returns the newest dialog shown so far in the test, which is null if none
     * was shown.
     */
    private static AlertDialog alertAfter(String arAction, String arUUID) {
        Intent loIntent = new Intent(arAction);
        if (arUUID != null) {
            loIntent.putExtra(FPModel.UUID_KEY, arUUID);
        }
        FPApiApplication.instance().sendBroadcast(loIntent);
        AppRun.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bridgeComesUpWithTheLauncherAndAnswersTheGame() {
        CycleGame.start();
        BridgeManager loBridge = BridgeManager.instance();

        assertTrue(UnityBridge.instance().sydeVanControlActivity != null);
        assertEquals("HIGH", loBridge.getBatteryLevel());
        // 0 is the answer with Bluetooth on and no permission denied; denying coarse location
        // gives 2.
        assertEquals(0, loBridge.checkBluetoothAndPermissions());
        assertEquals(0, loBridge.getDeviceInt());
        assertEquals("english", loBridge.getLanguage());
        assertEquals("us", loBridge.getCountry());

        shadowOf(AppRun.app()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(2, loBridge.checkBluetoothAndPermissions());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Bluetooth off gives 1 even though the permission is still denied, so the adapter check
        // wins.
        assertEquals(1, loBridge.checkBluetoothAndPermissions());
    }

    @Test
    public void alertShowsTheGamesTextAndReportsItsDismissal() {
        CycleGame.start();

        BridgeManager.instance().alert("Update", "A new ride is ready", "OK");
        AlertDialog loDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(loDialog).getTitle());
        assertEquals("A new ride is ready", shadowOf(loDialog).getMessage());
        assertEquals("OK", loDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // Nothing is sent to Unity before the button is pressed; the click sends one
        // HandleAlertDismissed with an empty payload.
        assertTrue(CycleGame.sent("HandleAlertDismissed").isEmpty());

        loDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.settle();
        assertEquals(Collections.singletonList(""), CycleGame.sent("HandleAlertDismissed"));

        BridgeManager.instance().alert("", "Only a message", "OK");
        // An empty title leaves the dialog without one.
        assertTrue(TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void bluetoothFailureOffersAResetThroughTheLibrary() {
        CycleGame.start();

        AlertDialog loDialog = alertAfter("BT_FAILURE", null);
        assertEquals("Bluetooth not functioning", shadowOf(loDialog).getTitle());
        assertEquals(AppRun.app().getString(R.string.bt_reset_request), shadowOf(loDialog).getMessage());

        // The positive button turns the adapter off; it is switched back on only after AppRun
        // reports STATE_OFF.
        loDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        AppRun.bluetoothState(BluetoothAdapter.STATE_OFF);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void excessiveConnectsNamesAKnownModelAndAppOutOfDateWarns() {
        AppRun.device();
        AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        // advertising while the service settles: the cycle gets a model and is not connected
        CycleGame.cycle("00:11:22:33:44:05", 200, 8).advertise();
        AppRun.settle();

        // Without a UUID, EXCESSIVE_CONNECTS shows no dialog. With the known cycle's UUID, the
        // message is filled with its user name and the "Smart Cycle" type name.
        assertNull(alertAfter("EXCESSIVE_CONNECTS", null));
        AlertDialog loDialog = alertAfter("EXCESSIVE_CONNECTS", "00:11:22:33:44:05");
        assertEquals(AppRun.app().getString(R.string.alert_excessive_conn_failures, "Cycle", "Smart Cycle"),
                shadowOf(loDialog).getMessage());

        AlertDialog loOutOfDate = alertAfter("APP_OUT_OF_DATE", "00:11:22:33:44:05");
        // The out-of-date warning is a new dialog, not the earlier one reused.
        assertTrue(loOutOfDate != loDialog);
        assertEquals(AppRun.app().getString(R.string.alert_app_out_of_date), shadowOf(loOutOfDate).getMessage());
    }
}
