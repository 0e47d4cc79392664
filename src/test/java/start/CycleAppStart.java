/*
 * Drives the app through one run and prints each observable result. printStart reports what the
 * launch left behind, and start then plays the game's side in order. Each step that the app or a
 * StandInToy answers by posting to the main looper is followed by AppRun.settle, advance or
 * runUntil before its result is read. The toys keep what they received and UnityPlayer keeps what
 * the bridge sent, and both are printed only at the end, once the firmware update has finished.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.utilities.FPUtilities;
import com.norbeza.sydevan.unitybridge.BridgeManager;
import com.norbeza.sydevan.unitybridge.CycleGame;
import com.norbeza.sydevan.unitybridge.FirmwareUpdater;
import com.norbeza.sydevan.unitybridge.UnityBridge;
import com.sydevan.api.models.FPCycleBaseModel.CYCLE_FLASHING_FREQUENCY;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInToy;

/**
 * Starts the cycle app from its manifest, as Android does, with its launcher activity, then does
 * the Unity game's part with two stand-in cycles and prints what they and Unity received.
 */
public class CycleAppStart extends AppTest {

    static void printStart() {
        System.out.println("Application: " + AppRun.app().getClass().getName());
        System.out.println("Supported peripherals: " + FPManager.instance().getAppConfig().getSupportedPeripherals());
        // True while the BLE scanner shadow holds at least one active scan, that is, while the app
        // is scanning for toys.
        System.out.println("Scanning: " + !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        AlertDialog loAlert = ShadowAlertDialog.getLatestAlertDialog();
        // A null dialog means the app raised no device-support warning; otherwise the latest
        // dialog's title and message are printed, whichever dialog it was.
        System.out.println("Device support: " + (loAlert == null ? "supported" : shadowOf(loAlert).getTitle() + " " + shadowOf(loAlert).getMessage()));
    }

    static void printReceived(StandInToy arToy) {
        for (byte[] lpCommand : arToy.stateCommands) {
            System.out.println("  " + arToy.address + " received " + FPUtilities.byteArrayToHex(lpCommand));
        }
        System.out.println("  " + arToy.address + " received a firmware image of " + arToy.firmware.size() + " bytes");
    }

    @Test
    public void start() {
        CycleGame.start();
        printStart();

        BridgeManager loBridge = BridgeManager.instance();
        System.out.println("Game asks: battery " + loBridge.getBatteryLevel() + ", bluetooth " + loBridge.checkBluetoothAndPermissions()
                + ", device " + loBridge.getDevice() + ", language " + loBridge.getLanguage() + ", country " + loBridge.getCountry());
        loBridge.alert("Welcome", "Ready to ride?", "OK");
        // Dismisses the welcome alert through its neutral button; if the bridge showed no dialog,
        // getLatestAlertDialog gives null and this line throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.settle();

        StandInToy loFirst = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        StandInToy loSecond = CycleGame.cycle("00:11:22:33:44:02", 190, 7);
        CycleGame.advertise(loFirst);
        CycleGame.advertise(loSecond);
        System.out.println("First cycle connected: " + loFirst.isConnected() + ", second: " + loSecond.isConnected());

        loBridge.setSleepTime(3);
        UnityBridge.instance().model.sendAllLedsCommand(true, true, false, false);
        UnityBridge.instance().model.sendFlashingCommand(CYCLE_FLASHING_FREQUENCY.ONE_HERTZ, true, false, false, false);
        // the rider steers left and pedals; the battery runs down
        loFirst.setState(new byte[]{(byte) 170, 0x01, 0x48, 0x0D, 0x53, 0x34, 0x12, 0, 0, 0, 0, 0});
        AppRun.settle();

        loFirst.dropConnection();
        AppRun.advance(500);
        // The second toy advertises again because a toy answers a pending connection attempt only
        // in advertise, and only while it is not connected and its GATT is not closed.
        CycleGame.advertise(loSecond);
        System.out.println("After the first left, second cycle connected: " + loSecond.isConnected());

        // the game updates the second cycle's firmware
        FirmwareUpdater loUpdater = new FirmwareUpdater();
        loUpdater.model = UnityBridge.instance().model;
        loUpdater.registerNotifications();
        System.out.println("Update available: " + loUpdater.isUpdateAvailable() + " " + loUpdater.getPendingUpdateData(loUpdater.model));
        loUpdater.startUpdate();
        int[] loQuarter = {-1};
        AppRun.runUntil(() -> {
            // Each pass re-advertises a disconnected second toy, since it drops its link to take a
            // new connection interval and again when it restarts with the new image, and it
            // reconnects only when it next advertises.
            if (!loSecond.isConnected()) {
                loSecond.advertise();
            }
            // the game shows the progress; printed here at each quarter
            if (loUpdater.lastTransferInfo != null && (int) loUpdater.lastTransferInfo.getProgressPercentage() / 25 > loQuarter[0]) {
                loQuarter[0] = (int) loUpdater.lastTransferInfo.getProgressPercentage() / 25;
                System.out.println("  " + loUpdater.updateState + " " + loUpdater.getUpdateData(loUpdater.lastTransferInfo));
            }
            // String.valueOf compares the state by its text, whatever its type, and gives "null"
            // instead of throwing before the first state arrives.
            return String.valueOf(loUpdater.updateState).equals("DONE");
        }, 60000);
        System.out.println("Update done: " + loUpdater.getCompletedUpdateData(loUpdater.lastTransferInfo)
                + "; the cycle now reports version " + loSecond.infrastructure[1]);

        System.out.println("The cycles received:");
        printReceived(loFirst);
        printReceived(loSecond);
        System.out.println("Unity was sent:");
        for (String[] lpMessage : UnityPlayer.messages) {
            System.out.println("  " + lpMessage[0] + " " + lpMessage[1] + " " + lpMessage[2]);
        }
    }
}
