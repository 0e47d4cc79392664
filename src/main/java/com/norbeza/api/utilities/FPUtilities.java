/*
 * Gathers the static helpers the BLE API uses across the app: switching the Bluetooth adapter,
 * turning GATT status and connection-state codes into text, showing dialogs and toasts, storing
 * values in one private preferences file, CRC and byte conversions, foreground detection and clock
 * readings. The only state the helpers share is the PREF_NAME preferences file, and every save and
 * get method reaches it through getSharedPreferences, so they all read and write the same store.
 * The dialog and toast helpers move the display onto the UI thread themselves, so callers on
 * Bluetooth callback threads can use them directly.
 */
package com.norbeza.api.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.ble.encryption.FPBLECrypto;
import com.norbeza.api.constants.FPBLEConstants;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;

public class FPUtilities {

    /**
     * Name of the single preferences file behind every save and get helper; renaming it would make
     * previously saved values unreadable.
     */
    private static final String PREF_NAME = "FP_PREF";

    /**
     * Returns the result of enable() or disable(), which only tells whether the adapter accepted
     * the request; the adapter changes state asynchronously afterwards, so isBTEnabled may not
     * reflect it yet.
     */
    public static boolean setBluetoothState(boolean arEnableBluetooth) {
        BluetoothAdapter loAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean rvBluetoothState;

        if (arEnableBluetooth) {
            FPLogFilter.i("", "Turning ON bluetooth");
            rvBluetoothState = loAdapter.enable();
        } else {
            FPLogFilter.i("", "Turning OFF bluetooth");
            rvBluetoothState = loAdapter.disable();
        }

        return rvBluetoothState;
    }

    /**
     * Logs one error line per GATT status name whose bits are all set in arStatus. GATT_SUCCESS is
     * zero, so it matches none of the checks and logs nothing.
     */
    public static void printBLEStatus(String TAG, int arStatus) {
        if ((arStatus & BluetoothGatt.GATT_FAILURE) == BluetoothGatt.GATT_FAILURE)
            FPLogFilter.e(TAG, "GATT_FAILURE");
        if ((arStatus & BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
            FPLogFilter.e(TAG, "GATT_INSUFFICIENT_AUTHENTICATION");
        if ((arStatus & BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
            FPLogFilter.e(TAG, "GATT_INSUFFICIENT_ENCRYPTION");
        if ((arStatus & BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
            FPLogFilter.e(TAG, "GATT_INVALID_ATTRIBUTE_LENGTH");
        if ((arStatus & BluetoothGatt.GATT_INVALID_OFFSET) == BluetoothGatt.GATT_INVALID_OFFSET)
            FPLogFilter.e(TAG, "GATT_INVALID_OFFSET");
        if ((arStatus & BluetoothGatt.GATT_READ_NOT_PERMITTED) == BluetoothGatt.GATT_READ_NOT_PERMITTED)
            FPLogFilter.e(TAG, "GATT_READ_NOT_PERMITTED");
        if ((arStatus & BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED)
            FPLogFilter.e(TAG, "GATT_REQUEST_NOT_SUPPORTED");
        if ((arStatus & BluetoothGatt.GATT_WRITE_NOT_PERMITTED) == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
            FPLogFilter.e(TAG, "GATT_WRITE_NOT_PERMITTED");
    }

    /**
     * Builds the same set of names that printBLEStatus logs, but returns them as one string with a
     * trailing space after each name instead of logging them.
     */
    public static String getBLEStatusStr(int arStatus) {
        StringBuilder rvStatus = new StringBuilder();

        // Success is tested by equality first because a zero status would match none of the
        // bitmask tests and would otherwise produce an empty string.
        if (arStatus == BluetoothGatt.GATT_SUCCESS) {
            rvStatus.append("SUCCESS ");
        } else {
            if ((arStatus & BluetoothGatt.GATT_FAILURE) == BluetoothGatt.GATT_FAILURE)
                rvStatus.append("GATT_FAILURE ");
            if ((arStatus & BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                rvStatus.append("GATT_INSUFFICIENT_AUTHENTICATION ");
            if ((arStatus & BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
                rvStatus.append("GATT_INSUFFICIENT_ENCRYPTION ");
            if ((arStatus & BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
                rvStatus.append("GATT_INVALID_ATTRIBUTE_LENGTH ");
            if ((arStatus & BluetoothGatt.GATT_INVALID_OFFSET) == BluetoothGatt.GATT_INVALID_OFFSET)
                rvStatus.append("GATT_INVALID_OFFSET ");
            if ((arStatus & BluetoothGatt.GATT_READ_NOT_PERMITTED) == BluetoothGatt.GATT_READ_NOT_PERMITTED)
                rvStatus.append("GATT_READ_NOT_PERMITTED ");
            if ((arStatus & BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED)
                rvStatus.append("GATT_REQUEST_NOT_SUPPORTED ");
            if ((arStatus & BluetoothGatt.GATT_WRITE_NOT_PERMITTED) == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
                rvStatus.append("GATT_WRITE_NOT_PERMITTED ");
        }

        return rvStatus.toString();
    }

    /**
     * Maps a BluetoothProfile connection state to a localized label fetched through the
     * application singleton; any unlisted value yields the unknown label rather than failing.
     */
    public static String getStrForConnState(int arConnectionState) {
        String rvStateStr;

        switch (arConnectionState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                rvStateStr = FPApiApplication.instance().getString(R.string.utils_disconnected);
                break;
            case BluetoothProfile.STATE_CONNECTING:
                rvStateStr = FPApiApplication.instance().getString(R.string.utils_connecting);
                break;
            case BluetoothProfile.STATE_CONNECTED:
                rvStateStr = FPApiApplication.instance().getString(R.string.utils_connected);
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                rvStateStr = FPApiApplication.instance().getString(R.string.utils_disconnecting);
                break;
            default:
                rvStateStr = FPApiApplication.instance().getString(R.string.utils_unknown);
        }

        return rvStateStr;
    }

    /**
     * The dialog is built on the caller's thread but shown through runOnUiThread, so it can be
     * called from a background thread. It cannot be dismissed with the back button, and OK starts
     * arActivityIntent only when it is non-null.
     */
    public static void displayOKAlert(final Activity arActivityContext, final String arTitle, final String arMessage, final Intent arActivityIntent) {
        final AlertDialog.Builder loBuilder = new AlertDialog.Builder(arActivityContext)
                .setTitle(arTitle)
                .setMessage(arMessage)
                .setCancelable(false)
                .setPositiveButton(FPApiApplication.instance().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (arActivityIntent != null) {
                            arActivityContext.startActivity(arActivityIntent);
                        }
                    }
                });

        // Showing a dialog off the UI thread fails, so only the show step is posted here.
        arActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loBuilder.create().show();
            }
        });
    }

    /**
     * Like displayOKAlert, but cancelable and with a Cancel button that does nothing except close
     * the dialog. The positive button uses the caller's label and starts the intent only when one
     * is given.
     */
    public static void displayOKCancelAlert(final Activity arActivityContext, final String arTitle, final String arMessage, final String arPositiveMessage, final Intent arActivityIntent) {
        final AlertDialog.Builder loBuilder = new AlertDialog.Builder(arActivityContext)
                .setTitle(arTitle)
                .setMessage(arMessage)
                .setCancelable(true)
                .setNegativeButton(FPApiApplication.instance().getString(android.R.string.cancel), null)
                .setPositiveButton(arPositiveMessage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (arActivityIntent != null) {
                            arActivityContext.startActivity(arActivityIntent);
                        }
                    }
                });

        arActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loBuilder.create().show();
            }
        });
    }

    /**
     * Same dialog as displayOKCancelAlert, but the positive button runs arActionRunnable instead
     * of starting an activity.
     */
    public static void displayOKCancelAlertAction(final Activity arActivityContext, final String arTitle, final String arMessage, final String arPositiveMessage, final Runnable arActionRunnable) {
        final AlertDialog.Builder loBuilder = new AlertDialog.Builder(arActivityContext)
                .setTitle(arTitle)
                .setMessage(arMessage)
                .setCancelable(true)
                .setNegativeButton(FPApiApplication.instance().getString(android.R.string.cancel), null)
                .setPositiveButton(arPositiveMessage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // onClick runs on the UI thread, so this Handler binds to the main looper.
                        // Posting makes the action run after the click handling finishes instead
                        // of inside it.
                        Handler loExecuteActionHandler = new Handler();
                        loExecuteActionHandler.post(arActionRunnable);
                    }
                });

        arActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loBuilder.create().show();
            }
        });
    }

    /**
     * Produces two lowercase hex digits plus a space per byte, so {0x0A, (byte) 0xFF} gives "0a ff
     * " with a trailing space. A null array returns a readable message instead of throwing.
     */
    public static String byteArrayToHex(byte[] arBytes) {
        String rvHex;

        if (arBytes == null) {
            rvHex = "byte array is null";
        } else {
            final StringBuilder loStringBuilder = new StringBuilder();
            for (byte lpByte : arBytes) {
                // Masking to 0..255 keeps negative bytes as two digits, so (byte) 0xFF prints as
                // "ff".
                loStringBuilder.append(String.format("%02x ", lpByte & 0xFF));
            }

            rvHex = loStringBuilder.toString();
        }

        return rvHex;
    }

    /**
     * MODE_PRIVATE limits the file to this app; each call fetches the same instance by name.
     */
    private static SharedPreferences getSharedPreferences(final Context arContext){
        return arContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(final Context arContext, String arKey, String arValue) {
        SharedPreferences loSharedPreferences = getSharedPreferences(arContext);
        SharedPreferences.Editor loEditor = loSharedPreferences.edit();
        loEditor.putString(arKey, arValue);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later getString sees the new value even before the write completes.
        loEditor.apply();
    }

    public static String getString(final Context arContext, String arKey) {
        SharedPreferences loSharedPreferences = getSharedPreferences(arContext);
        return loSharedPreferences.getString(arKey, "");
    }

    /**
     * Stores the string produced by FPBLECrypto.getEncoded rather than the raw bytes.
     * getSecureString and getSecureBytes reverse this with getDecoded, so values must be read back
     * through those methods.
     */
    public static void saveSecureString(final Context arContext, String arKey, byte[] buffer) {
        SharedPreferences loSharedPreferences = getSharedPreferences(arContext);
        String loValue = FPBLECrypto.getEncoded(buffer);
        SharedPreferences.Editor loEditor = loSharedPreferences.edit();
        loEditor.putString(arKey, loValue);
        loEditor.apply();
    }

    /**
     * A missing or empty entry returns "" without decoding. Otherwise the decoded bytes are read
     * as UTF-8 text.
     */
    public static String getSecureString(final Context arContext, String arKey) {
        String retValue;
        SharedPreferences loSharedPreferences = getSharedPreferences(arContext);
        String loValue = loSharedPreferences.getString(arKey, "");
        // Skipping the decode for an empty value keeps getDecoded from ever receiving an empty
        // string.
        if(!TextUtils.isEmpty(loValue)){
            byte[] retBytes = FPBLECrypto.getDecoded(loValue);
            try {
                retValue = new String(retBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                retValue = "";
                e.printStackTrace();
            }
        } else {
            retValue = loValue;
        }

        return retValue;
    }

    /**
     * Unlike getSecureString, this returns null rather than an empty result when the key is
     * absent, so callers must check for null.
     */
    public static byte[] getSecureBytes(final Context arContext, String arKey) {
        byte[] retBytes = null;
        SharedPreferences loSharedPreferences = getSharedPreferences(arContext);
        String loValue = loSharedPreferences.getString(arKey, "");
        if(!TextUtils.isEmpty(loValue)){
            retBytes = FPBLECrypto.getDecoded(loValue);
        }
        return retBytes;
    }

    public static void saveBoolean(final Context arContext, String arKey, boolean arValue) {
        SharedPreferences loSharedPreferences = getSharedPreferences(arContext);
        SharedPreferences.Editor loEditor = loSharedPreferences.edit();
        loEditor.putBoolean(arKey, arValue);
        loEditor.apply();
    }

    /**
     * A missing key reads as false; use the three-argument overload for another default.
     */
    public static boolean getBoolean(final Context arContext, String arKey) {
        return getBoolean(arContext,arKey,false);
    }

    public static boolean getBoolean(final Context arContext, String arKey,boolean arDefaultValue) {
        SharedPreferences sharedPref = getSharedPreferences(arContext);
        return sharedPref.getBoolean(arKey, arDefaultValue);
    }

    public static void saveInt(final Context arContext, String arKey, int arValue) {
        SharedPreferences loSharedPreferences = getSharedPreferences(arContext);
        SharedPreferences.Editor loEditor = loSharedPreferences.edit();
        loEditor.putInt(arKey, arValue);
        loEditor.apply();
    }

    public static int getInt(final Context arContext, String arKey) {
        return getInt(arContext,arKey, 0);
    }

    /**
     * Returns arDefaultValue when the key is absent; getInt without a default passes 0.
     */
    public static int getInt(final Context arContext, String arKey,int arDefaultValue) {
        SharedPreferences sharedPref = getSharedPreferences(arContext);

        return sharedPref.getInt(arKey, arDefaultValue);
    }

    /**
     * Posts to the context's main looper, so a toast can be requested from any thread.
     */
    public static void showToast(final Context arContext, final String arMessage) {
        new Handler(arContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(arContext, arMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns false when there is no adapter or when reading its state throws, and true for both
     * STATE_ON and STATE_TURNING_ON.
     */
    public static boolean isBTEnabled() {
        boolean rvEnabled = false;
        final BluetoothAdapter loBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (loBluetoothAdapter != null) {
            try {
                int loState = loBluetoothAdapter.getState();
                if (loState == BluetoothAdapter.STATE_ON) {
                    rvEnabled = true;
                } else if(loState == BluetoothAdapter.STATE_TURNING_ON){
                    FPLogFilter.i("BT", "TURNING ON");
                    rvEnabled = true;
                } else {
                    FPLogFilter.i("BT", "OFF state " + loState);
                }
            } catch (Exception e){
                FPLogFilter.e("DeadObjectException", e.getMessage());
            }
        }

        return rvEnabled;
    }

    /**
     * Linear gauge: slope times (adc minus offset), clamped to 0..100 and truncated. For example,
     * slope 0.5 and offset 3000 give 75 for an ADC value of 3150, and 100 for 3300, where the raw
     * result of 150 is clamped.
     */
    public static int calculateBatteryPercentageFromAdcValue(final int arAdcValue, final float arSlope,final float arOffset){
        float rvGaugeVal =  arSlope * (arAdcValue - arOffset);
        if (rvGaugeVal > 100){
            rvGaugeVal = 100;
        } else if(rvGaugeVal < 0){
            rvGaugeVal = 0;
        }
        return (int) rvGaugeVal;
    }

    /**
     * Computes the CRC over every byte after the first four, which are excluded from the checksum.
     */
    public static byte[] calculateCrc16(final byte[] arData){
        // arData must hold at least four bytes, or the negative length makes this allocation
        // throw.
        byte[] loCRCBytes = new byte[arData.length-4];
        System.arraycopy(arData,4,loCRCBytes,0,loCRCBytes.length);
        return calculateCrc(loCRCBytes);
    }

    /**
     * Bit-serial CRC over polynomial 0x8005 with an initial value of zero, feeding each byte most
     * significant bit first. For the single byte 0x01, the register stays 0 until the last bit,
     * which XORs in the polynomial, so the result is bytes 00 00 80 05.
     */
    public static byte[] calculateCrc(byte[] bytes){
        int loCRC = 0;
        int loPolynomial = 0x8005;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // j walks the masks 0x80, 0x40 down to 0x01, visiting each bit from high to low.
            for( int j = 0x80; j != 0; j >>= 1 ){
                if((loCRC & 0x8000) != 0 ){
                    loCRC = loCRC << 1;
                    loCRC = loCRC ^ loPolynomial;
                } else {
                    loCRC = loCRC << 1;
                }
                // The data bit is folded in after the shift by XORing the polynomial into the
                // register.
                if((b & j) != 0){
                    loCRC = loCRC ^ loPolynomial;
                }
            }
        }
        // ByteBuffer writes the int big-endian into four bytes, so the 16-bit CRC occupies the
        // last two.
        return  ByteBuffer.allocate(4).putInt(loCRC).array();
    }

    /**
     * Each int keeps only its low 8 bits, so a value of 300 is sent as 44.
     */
    public static byte[] prepareData(final int arChangeType, final int arChangeValue) {
        return new byte[] { (byte) arChangeType, (byte) arChangeValue };
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is never equal to a string.
     */
    public static boolean compare(String arStr1, String arStr2) {
        return (arStr1 == null || arStr2 == null) ? arStr1 == arStr2 : arStr1.equals(arStr2);
    }

    /**
     * The arrays must be the same length, but only the first arMaxLen bytes are compared. For
     * example, {1,2,3} and {1,2,9} are equal when arMaxLen is 2. A zero or negative arMaxLen makes
     * any two non-null arrays of equal length count as equal.
     */
    public static boolean arraysEquals(byte[] arArray1, byte[] arArray2, int arMaxLen) {
        boolean rvEqual;

        if (arArray1 == arArray2) {
            rvEqual = true;
        } else if ((arArray1 != null) && (arArray2 != null) && (arArray1.length == arArray2.length)) {
            rvEqual = true;
            // Both arrays have the same length at this point, so arMaxLen is the only bound that
            // can stop the loop early.
            for (int i = 0; (i < arArray1.length) && (i < arArray2.length) && (i < arMaxLen); ++i) {
                if (arArray1[i] != arArray2[i]) {
                    rvEqual = false;
                    break;
                }
            }
        } else {
            rvEqual = false;
        }

        return rvEqual;
    }

    /**
     * Uses one of two detection paths depending on isAmazonDevice. Both return false when the
     * manager reports nothing useful.
     */
    public static boolean foreground(final Context arContext) {
        boolean rvIsAppInForeground = false;
        ActivityManager loActivityManager = (ActivityManager) arContext.getSystemService(Context.ACTIVITY_SERVICE);
        String loPackageName = arContext.getPackageName();

        // On this path the app counts as foreground when a process named exactly like the package
        // has IMPORTANCE_FOREGROUND.
        if (isAmazonDevice()) {
            List<ActivityManager.RunningAppProcessInfo> loRunningAppProcesses = loActivityManager.getRunningAppProcesses();
            if (loRunningAppProcesses == null) {
                return rvIsAppInForeground;
            }

            for (ActivityManager.RunningAppProcessInfo lpAppProcess : loRunningAppProcesses) {
                if (lpAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        lpAppProcess.processName.equals(loPackageName)) {
                    rvIsAppInForeground = true;
                }
            }
        } else {
            // Only the most recent task is requested. The app counts as foreground when that
            // task's top activity belongs to this package, plus the screen check below.
            List<ActivityManager.RunningTaskInfo> loRunningTasks = loActivityManager.getRunningTasks(1);
            if (!loRunningTasks.isEmpty()) {
                ComponentName loTopActivity = loRunningTasks.get(0).topActivity;
                if (loTopActivity.getPackageName().equals(loPackageName)) {
                    UiModeManager uiModeManager =
                            (UiModeManager) arContext.getSystemService(Context.UI_MODE_SERVICE);
                    // In television UI mode the screen check is skipped; otherwise the app counts
                    // as foreground only while the screen is on.
                    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                        rvIsAppInForeground = true;
                    } else {
                        PowerManager loPowerManager = (PowerManager) arContext.getSystemService(
                                Context.POWER_SERVICE);
                        if (loPowerManager.isScreenOn()) {
                            rvIsAppInForeground = true;
                        }
                    }
                }
            }
        }

        return rvIsAppInForeground;
    }

    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase(FPBLEConstants.AMAZON_DEVICE);
    }

    public static boolean isNewGenerationFireTV() {
        return Build.MODEL.equalsIgnoreCase(FPBLEConstants.AMAZON_FIRE_TV_MODEL);
    }

    /**
     * Converts each byte to its unsigned value, so (byte) 0xF0 becomes 240 rather than -16.
     */
    public static int[] toIntArray(final byte[] arByteArray){
        int[] rvIntArray  = new int[arByteArray.length];
        for(int i = 0;i<arByteArray.length;i++){
            rvIntArray[i] = arByteArray[i] & 0xFF;
        }

        return rvIntArray;
    }

    /**
     * Calendar numbers days from Sunday as 1 to Saturday as 7, so subtracting one gives 0 for
     * Sunday through 6 for Saturday.
     */
    public static int getWeekday(){
        Calendar loCalendar = Calendar.getInstance();

        loCalendar.setTimeInMillis(System.currentTimeMillis());
        int rvDayOfWeek = loCalendar.get(Calendar.DAY_OF_WEEK);

        return rvDayOfWeek - 1;
    }

    /**
     * Reads the current time, moves the same Calendar back to local midnight and returns the
     * difference in whole seconds. For example, 01:02:03 gives 3723.
     */
    public static long getSecondsSinceMidnight(){
        Calendar loCalendar = Calendar.getInstance();

        //Get a calendar with the current time
        long loCurrentTime = loCalendar.getTimeInMillis();

        //Set the calendar to 12:00:00 AM
        loCalendar.set(Calendar.HOUR_OF_DAY, 0);
        // The current time is read before these set calls because they change the Calendar in
        // place.
        loCalendar.set(Calendar.MINUTE, 0);
        loCalendar.set(Calendar.SECOND, 0);
        loCalendar.set(Calendar.MILLISECOND, 0);

        //Get the time in seconds from 12:00:00 AM.
        return (loCurrentTime - loCalendar.getTimeInMillis())/1000L;
    }
}
