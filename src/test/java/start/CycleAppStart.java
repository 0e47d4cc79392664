package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;

import com.norbeza.api.AppRun;
import com.norbeza.api.ble.FPManager;
import com.norbeza.sydevan.unitybridge.SydeVanControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the cycle app from its manifest, as Android does, and prints what it started with. */
@RunWith(RobolectricTestRunner.class)
public class CycleAppStart {

    static void printStart() {
        System.out.println("Application: " + AppRun.app().getClass().getName());
        System.out.println("Supported peripherals: " + FPManager.instance().getAppConfig().getSupportedPeripherals());
        System.out.println("Scanning: " + !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        AlertDialog loAlert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Device support: " + (loAlert == null ? "supported" : shadowOf(loAlert).getTitle() + " " + shadowOf(loAlert).getMessage()));
    }

    @Test
    public void start() {
        AppRun.device();
        AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        printStart();
    }
}
