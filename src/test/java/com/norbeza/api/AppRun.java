/*
 * Plays the Android system around the app under Robolectric, so tests can drive start-up,
 * foreground and background, Bluetooth and process death. It keeps no state of its own. It acts on
 * the sandbox's shadows and, by reflection, on the app's static singletons and on each
 * peripheral's private timers and GATT queue. Tests call device() before the app looks for
 * Bluetooth and launch() before startService(). They call settle or advance after each step that
 * posts work. AppTest calls endProcess after every test.
 */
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
import android.support.v4.content.LocalBroadcastManager;

import com.brinoren.Logger;
import com.brinoren.LoggerData;
import com.norbeza.api.ble.FPBLECentralService;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.ble.FPPeripheral;
import com.norbeza.api.ble.gatt_queue.FPGattOperationQueue;
import com.norbeza.api.notifications.FPNotificationManager;
import com.norbeza.sydevan.unitybridge.BridgeManager;
import com.norbeza.sydevan.unitybridge.UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does for a run what Android does around the app: grants the manifest's permissions as the
 * installer does for this target, creates the service that the app started, puts a launched
 * activity's task on top, and switches Bluetooth.
 */
public final class AppRun {

    /**
     * Only static helpers; no instances.
     */
    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with Bluetooth LE, on and permitted, as the app expects to find it. */
    public static void device() {
        // This process's logger reads the settings of this run's application
        LoggerData.obContext = app();
        // Clearing both logger singletons before initLogger makes it build them again against this
        // run's application, not a previous test's.
        clear(Logger.class, "obLogger");
        clear(LoggerData.class, "sSALoggerData");
        Logger.initLogger();
        // The Bluetooth and location permissions are granted directly, as an installer would at
        // install time.
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without the BLE feature the app shows its no-BLE alert, as AppStartTest checks by
        // turning it back off.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Bluetooth is switched as the system does it: the adapter changes and says so to every app. */
    public static void bluetoothState(int arState) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(arState);
        // The adapter's state is changed before the broadcast, so a receiver that asks the adapter
        // sees the new state; settle then lets the receivers and any GATT work finish.
        app().getBaseContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, arState));
        settle();
    }

    /**
     * The process ends: Android starts the next run in a new one, while the sandbox keeps the
     * classes, so the app's singletons are cleared as a new process has them.
     */
    public static void endProcess() {
        // the process's own timers and threads end with it
        for (Object lpPeripheral : peripherals()) {
            // Both timers are cancelled because their threads outlive the cleared singletons and
            // could fire into the next test; a null field means that timer never started.
            for (String lpTimer : new String[]{"obConnectionTimer", "obServicesTimer"}) {
                Timer loTimer = (Timer) get(FPPeripheral.class, lpPeripheral, lpTimer);
                if (loTimer != null) {
                    loTimer.cancel();
                }
            }
            Object loQueue = get(FPPeripheral.class, lpPeripheral, "obOperationListener");
            ((ExecutorService) get(FPGattOperationQueue.class, loQueue, "obExecutor")).shutdownNow();
        }
        // LocalBroadcastManager keeps its receivers in a singleton, so clearing it drops the
        // previous run's receivers.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(FPManager.class, "sBrivoNoManager");
        clear(FPManager.class, "sContext");
        clear(FPBLECentralService.class, "sBleCentralService");
        clear(FPPeripheral.class, "sBluetoothManager");
        clear(FPNotificationManager.class, "sNotificationManager");
        clear(BridgeManager.class, "_instance");
        clear(UnityBridge.class, "_instance");
        UnityPlayer.messages.clear();
        set(Logger.class, "obMaxCapacity", 1000);
    }

    /** The app starts again in a new process, on the data that the last one stored. */
    public static void restart() {
        endProcess();
        Application loApp = app();
        // The application is also its own lifecycle callback; unregistering it before onCreate
        // runs again leaves only the callbacks the new start sets up.
        loApp.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) loApp);
        loApp.onCreate();
    }

    private static void clear(Class<?> arClass, String arField) {
        set(arClass, arField, null);
    }

    /**
     * Static fields only, since the target object is null; a missing field name fails as an
     * IllegalStateException, so a renamed app field breaks the tests at once.
     */
    private static void set(Class<?> arClass, String arField, Object arValue) {
        try {
            Field loField = arClass.getDeclaredField(arField);
            loField.setAccessible(true);
            loField.set(null, arValue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service that FPManager.init started. */
    public static FPBLECentralService startService() {
        // Takes the next intent the app passed to startService, so FPManager.init must have run
        // first.
        Intent loIntent = shadowOf(app()).getNextStartedService();
        FPBLECentralService loService = Robolectric.buildService(FPBLECentralService.class, loIntent)
                .create().startCommand(0, 1).get();
        // Runs what the service posted to the main looper while starting.
        ShadowLooper.idleMainLooper();
        return loService;
    }

    /**
     * Lets the app, its GATT queue threads and the toys run until nothing is left to do now: the
     * main looper is idle and no peripheral has a GATT operation waiting, or five seconds passed.
     */
    public static void settle() {
        int loQuiet = 0;
        // Polls every 5 ms and needs 20 quiet checks in a row, about 100 ms, before returning; one
        // busy check resets the count. The loop gives up after 1000 polls, 5000 ms of sleeping.
        // The device clock does not move, since idleMainLooper() runs only tasks due now.
        for (int lpWaited = 0; loQuiet < 20 && lpWaited < 5000; lpWaited += 5) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A quiet check needs both an idle main looper and empty GATT queues, because queue
            // threads can post new looper work after the looper went idle.
            loQuiet = ShadowLooper.shadowMainLooper().isIdle() && gattQueuesEmpty() ? loQuiet + 1 : 0;
        }
    }

    private static Collection<?> peripherals() {
        // Before startService, or after endProcess cleared the service, there are no peripherals
        // and the result is an empty list.
        Object loService = get(FPBLECentralService.class, null, "sBleCentralService");
        Map<?, ?> loPeripherals = loService == null ? null : (Map<?, ?>) get(FPBLECentralService.class, loService, "obPeripheralsMap");
        return loPeripherals == null ? Collections.emptyList() : loPeripherals.values();
    }

    private static boolean gattQueuesEmpty() {
        for (Object lpPeripheral : peripherals()) {
            Object loQueue = get(FPPeripheral.class, lpPeripheral, "obOperationListener");
            if (!((Collection<?>) get(FPGattOperationQueue.class, loQueue, "obGattOperationQueue")).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Object get(Class<?> arClass, Object arObject, String arField) {
        try {
            Field loField = arClass.getDeclaredField(arField);
            loField.setAccessible(true);
            return loField.get(arObject);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Time passes on the device's clock, then the app settles. */
    public static void advance(long arMillis) {
        // Moves the device clock forward by arMillis, running each main looper task as it falls
        // due, then settles. For example advance(500) runs everything due within half a second.
        ShadowLooper.idleMainLooper(arMillis, TimeUnit.MILLISECONDS);
        settle();
    }

    /**
     * Time passes on the device's clock as it does on the machine's, so the library's own threads
     * and its handlers keep step, until the condition holds or the time is up.
     */
    public static boolean runUntil(BooleanSupplier arCondition, long arMaxMillis) {
        // the machine's clock, which the sandbox does not replace inside java.time
        Clock loMachine = Clock.systemUTC();
        // The deadline is on the machine's clock, so arMaxMillis bounds real waiting time.
        long loEnd = loMachine.millis() + arMaxMillis;
        for (long lpLast = loMachine.millis(); lpLast < loEnd; ) {
            if (arCondition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long loNow = loMachine.millis();
            // The device clock moves by exactly the real time measured since the last pass,
            // including time the condition took, so both clocks stay in step.
            ShadowLooper.idleMainLooper(loNow - lpLast, TimeUnit.MILLISECONDS);
            lpLast = loNow;
        }
        // One last check after the deadline, so a condition that became true during the final pass
        // still counts.
        return arCondition.getAsBoolean();
    }

    /** The activity is launched as the top task, so the app counts as in the foreground. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> arActivity) {
        ActivityManager.RunningTaskInfo loTask = new ActivityManager.RunningTaskInfo();
        loTask.topActivity = new ComponentName(app(), arActivity);
        ActivityManager loManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // The task is put on top before setup, so the activity's own creation and resume already
        // see the app in the foreground.
        shadowOf(loManager).setTasks(Collections.singletonList(loTask));
        return Robolectric.buildActivity(arActivity).setup();
    }

    /** The user leaves the app: its task is no longer on top when the activity stops, as Android reports it. */
    public static void leave(ActivityController<?> arActivity) {
        ActivityManager loManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // The task list is emptied before pause and stop, so code in those callbacks already finds
        // the app in the background.
        shadowOf(loManager).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        arActivity.pause().stop();
        settle();
    }

    /** The user comes back: the activity's task is on top again and the activity resumes. */
    public static void comeBack(ActivityController<?> arActivity) {
        ActivityManager.RunningTaskInfo loTask = new ActivityManager.RunningTaskInfo();
        loTask.topActivity = new ComponentName(app(), arActivity.get().getClass());
        ActivityManager loManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(loManager).setTasks(Collections.singletonList(loTask));
        // Goes from stopped through restart to resume, after the task is back on top, then settles
        // the work that resuming starts.
        arActivity.restart().resume();
        settle();
    }
}
