/*
 * Gathers static BLE constants used across the API: service and characteristic identifiers,
 * connection and scan timing, watchdog settings, battery equation coefficients and
 * device-detection strings. It also holds the PERIPHERAL_TYPE interface, through which each
 * peripheral kind gives its service UUID, base type and int value.
 */
package com.norbeza.api.constants;

import java.util.UUID;

public class FPBLEConstants {

    /**
     * Being an interface, it can be implemented by any enum or class outside this file; getValue
     * gives the int form that FPModelHelper.getPeripheralType takes back.
     */
    public interface PERIPHERAL_TYPE {

        UUID getServiceUuid();
        PERIPHERAL_TYPE getBasePeripheralType();

        public int getValue();

        /**
         * Redeclaring toString does not force implementers to write one, because Object's version
         * already satisfies it.
         */
        @Override
        public String toString();
    }

    // UUID constants
    public static final String FP_SERVICE_UUID_16_BIT = "FFF0";
    /**
     * The only full 128-bit UUID here, parsed once at class load; the FFFx values below are 16-bit
     * short forms kept as strings and must be turned into UUIDs before they can be compared with
     * this one.
     */
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String FP_STATE_CHAR_UUID = "FFF1";
    public static final String FP_STATE_CHANGE_CHAR_UUID = "FFF2";
    public static final String FP_PAIRING_BUTTON_CHAR_UUID_STR = "FFF3";
    public static final String FP_INFRA_MASTER_REQUEST_CHAR_UUID = "FFF4";
    public static final String FP_INFRA_STATE_CHAR_UUID = "FFF5";
    public static final String FP_FW_UPDATE_CHAR_UUID = "FFF6";
    public static final String FP_SOUND_CHAR_UUID = "FFF7";

    public static final String FP_AUX_STATE_UUID_STR = "FFF8";

    /**
     * Equals Integer.MAX_VALUE, so it cannot be confused with a real signal-strength reading.
     */
    public static final int RSSI_UNKNOWN = 0x7fffffff;

    // Constants
    public static final int BITS_IN_BYTE = 8;

    // Connection
    public static final int CONN_ATTEMPT_EXPIRATION = 60000;
    public static final int CONN_ATTEMPT_LIMIT = 4;
    public static final int BLE_CONNECTION_TIMEOUT_LOW = 10000;
    public static final int BLE_CONNECTION_TIMEOUT_HIGH = 20000;
    public static final int BLE_SERVICES_TIMER = 10000;
    public static final String BT_FAILURE = "BT_FAILURE";
    public static final String EXCESSIVE_CONNECTS = "EXCESSIVE_CONNECTS";
    private static final int GATT_INTERNAL_ERROR = 0x81;
    private static final int GATT_WRONG_STATE = 0x82;
    private static final int GATT_DB_FULL = 0x83;
    private static final int GATT_BUSY = 0x84;
    private static final int GATT_ERROR = 0x85;
    private static final int GATT_CMD_STARTED = 0x86;
    private static final int GATT_ILLEGAL_PARAMETER = 0x87;
    private static final int GATT_PENDING = 0x88;
    private static final int GATT_AUTH_FAIL = 0x89;
    private static final int GATT_MORE = 0x8a;
    private static final int GATT_INVALID_CFG = 0x8b;
    private static final int GATT_SERVICE_STARTED = 0x8c;
    private static final int GATT_ENCRYPED_NO_MITM = 0x8d;
    private static final int GATT_NOT_ENCRYPTED = 0x8e;
    private static final int GATT_NO_RESOURCES = 0x80; //0x0080

    // Reconnect
    public static final long BACKGROUND_BLE_SCAN_DURATION_DEFAULT = 10000;
    /**
     * Declared long, unlike the int timings above; the scan duration of 10000 is a ninth of the
     * 90000 interval.
     */
    public static final long BACKGROUND_BLE_SCAN_INTERVAL_DEFAULT = 90000;
    public static final String SCANNING = "SCANNING";
    public static final String NEW_PERIPHERAL = "NEW_PERIPHERAL";
    public static final String SERV_FOREGROUND_KEY = "SERV_FOREGROUND_KEY";
    public static final String UPDATE_CONNECTED = "UPDATE_CONNECTED";
    public static final String START_SCANNING = "START_SCANNING";

    // Misc
    public static final int BLE_WATCHDOG_TIMEOUT = 20000;

    /**
     * A tick of 5000 fits four times into the 20000 watchdog timeout.
     */
    public static final int BLE_WATCHDOG_TICK = 5000;
    public static final String APP_OUT_OF_DATE_KEY = "APP_OUT_OF_DATE";

    // RSSI Sampling
    public static final int NUM_OF_ADV_PKTS_TO_IGNORE = 5;

    // add for Devices Battery level calculation
    public static final float BATTERY_EQU_SLOPE_SWING = 1.0710f;
    /**
     * Each device family gets its own slope and offset, all floats, so arithmetic with them is
     * done in float.
     */
    public static final float BATTERY_EQU_OFFSET_SWING = 97.0f;

    public static final float BATTERY_EQU_SLOPE_MOBILE = 1.0540f;
    public static final float BATTERY_EQU_OFFSET_MOBILE = 106.2f;

    public static final float BATTERY_EQU_SLOPE_SEAHORSE = 1.1110f;
    public static final float BATTERY_EQU_OFFSET_SEAHORSE = 109.0f;

    /*
     * Amazon device detection
     */
    public static final String AMAZON_DEVICE = "amazon";
    public static final String AMAZON_FIRE_TV_MODEL = "AFTS";
    public static final String AMAZON_FEATURE_FIRE_TV = "amazon.hardware.fire_tv";
}
