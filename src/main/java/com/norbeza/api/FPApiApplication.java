package com.norbeza.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brinoren.ACRAReport;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.config.FPApplicationConfig;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

// No form, address or URI is given, so ACRA has no sender of its own; ACRAReport is the only one.
@ReportsCrashes(formKey = "")
public abstract class FPApiApplication extends Application implements Application.ActivityLifecycleCallbacks{
    /**
     * Singleton reference to the Application object.
     */
    private static FPApiApplication sApplicationInstance;

    /**
     * Flag indicating if the Application is in the foreground or not.
     */
    private boolean obInForeground = false;

    /**
     * Simple class name of the last resumed activity; null until the first resume, so the first
     * comparison in onActivityResumed is false.
     */
    private String obCurrentActivityName;

    private static final String TAG = FPApiApplication.class.getSimpleName();

    /**
     * Device support check
     */
    private FPUIConstants.DEVICE_SUPPORT obDeviceSupportCheck;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that instance() returns this application to anything that runs later;
        // before onCreate it returns null.
        sApplicationInstance = this;
        // Crashes are kept for the Logger's Last Crash.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new ACRAReport(this));
        registerActivityLifecycleCallbacks(this);// register so onActivityResumed gets called
        FPLogFilter.LOG_LEVEL = FPLogFilter.API_LOG_LEVEL.DEBUG;
        // The init result is kept for the whole process and decides in onActivityCreated which
        // alert, if any, each new activity shows.
        obDeviceSupportCheck = FPManager.init(getApplicationContext(), getConfig(), getModelHelper());
        // Written on every start, so the stored value always matches this library build.
        FPUtilities.saveString(this, "LIB_VERSION", "11");
    }

    /**
     * Returns singleton reference to the Application object.
     *
     * @return The Application.
     */
    public static FPApiApplication instance() {
        return sApplicationInstance;
    }

    /**
     * Returns the Foreground state of the Application.
     *
     * @return True if the Application is in the Foreground, false if the application is in the
     * background.
     */
    public boolean foreground() {
        return FPUtilities.foreground(getApplicationContext());
    }

    /**
     * Send broadcast.
     *
     * @param intent an intent
     */
    @Override
    public void sendBroadcast(Intent intent) {
        // Sends through LocalBroadcastManager, so these broadcasts stay inside this app's process
        // and only receivers added with registerLocalReceiver get them.
        LocalBroadcastManager.getInstance(instance()).sendBroadcast(intent);
    }

    /**
     * Register a local receiver.
     *
     * @param receiver     the receiver
     * @param intentFilter the intent filter
     */
    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(instance()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Unregister a Local Receiver.
     *
     * @param receiver the receiver
     */
    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(instance()).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "onActivityResumed");
        String newActivityName = activity.getClass().getSimpleName();
        //check the current active activity and only if foreground send foreground BROADCAST
        if ((foreground() && !obInForeground) || newActivityName.equals(obCurrentActivityName)) {
            FPLogFilter.d(TAG, "Entered foreground for activity " + newActivityName );
            obInForeground = true;
            sendBroadcast(new Intent(FPUIConstants.FP_ENTERED_FOREGROUND));
        }
        // Updated after the check so the comparison above always uses the previously resumed
        // activity.
        obCurrentActivityName = newActivityName;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "onActivityStopped");
        // Checked on every stop; switching between activities leaves the app in the foreground, so
        // no background broadcast is sent then.
        if (!foreground()) {
            FPLogFilter.d(TAG, "Entered background");
            obInForeground = false;
            sendBroadcast(new Intent(FPUIConstants.FP_ENTERED_BACKGROUND));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.i(TAG, "onActivityCreated");
        if (obDeviceSupportCheck != FPUIConstants.DEVICE_SUPPORT.SUPPORTED) {
            // Any unsupported state other than the two handled below falls back to the UNKNOWN
            // message.
            String loErrorMessage = FPUIConstants.DEVICE_SUPPORT.UNKNOWN.getMessage();
            if (obDeviceSupportCheck == FPUIConstants.DEVICE_SUPPORT.NOT_SUPPORTED) {
                loErrorMessage = getString(R.string.firetv_not_supported);
            } else if (obDeviceSupportCheck == FPUIConstants.DEVICE_SUPPORT.INVALID_ARGUMENT) {
                loErrorMessage = getString(R.string.library_init_error);
            }
            // No buttons and not cancelable, so the alert stays until the activity goes away; it
            // is shown again for each activity created.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(getString(R.string.device_support));
            alertDialogBuilder.setMessage(loErrorMessage);
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (!doesDeviceSupportBle()) {
            displayBleNotSupportedAlert(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //do nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //do nothing
    }

    private boolean doesDeviceSupportBle() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private void displayBleNotSupportedAlert(Activity activity) {
        AlertDialog loBleNotSupportedDialog = new AlertDialog.Builder(activity).create();
        loBleNotSupportedDialog.setTitle("This device does not support BLE");
        loBleNotSupportedDialog.setCancelable(false);
        loBleNotSupportedDialog.show();
    }

    /**
     * The Application extending this class must return a implementation of {@link FPApplicationConfig} in order to provide the library with the required details.
     * @return the app config.
     */
    protected abstract FPApplicationConfig getConfig();

    /**
     * The Application should provide a model helper to return the model representing the specified mac address.
     * @return the app model.
     */
    protected abstract FPModelHelper getModelHelper();
}
