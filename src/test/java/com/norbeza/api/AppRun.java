package com.norbeza.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norbeza.api.ble.FPBLECentralService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * Does for a run what Android does around the app: grants the manifest's permissions as the
 * installer does for this target, creates the service that the app started, puts a launched
 * activity's task on top, and switches Bluetooth.
 */
public final class AppRun {

    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with Bluetooth LE, on and permitted, as the app expects to find it. */
    public static void device() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Creates the service that FPManager.init started. */
    public static FPBLECentralService startService() {
        Intent loIntent = shadowOf(app()).getNextStartedService();
        FPBLECentralService loService = Robolectric.buildService(FPBLECentralService.class, loIntent)
                .create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return loService;
    }

    /** The activity is launched as the top task, so the app counts as in the foreground. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> arActivity) {
        ActivityManager.RunningTaskInfo loTask = new ActivityManager.RunningTaskInfo();
        loTask.topActivity = new ComponentName(app(), arActivity);
        ActivityManager loManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(loManager).setTasks(Collections.singletonList(loTask));
        return Robolectric.buildActivity(arActivity).setup();
    }
}
