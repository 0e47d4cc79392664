/*
 * Collects firmware-update constants: the latest firmware version per product, file name format
 * strings, write-timing tuning values, request and error byte codes, and enums that track an
 * upgrade's progress, whether an update is available and whether a peripheral is waiting to
 * reconnect for a transfer. Only the connection-state enum carries its own int value and lookup.
 */
package com.norbeza.api.constants;

import android.util.SparseArray;

public class FPBLEFileTransferConstants {

    // Firmware constants
    public static final int MOBILE_FIRMWARE_VERSION = 8;
    public static final int SWING_LATEST_FIRMWARE_VERSION = 19;
    public static final int SLEEPER_LATEST_FIRMWARE_VERSION = 7;
    public static final int DELUXE_SLEEPER_LATEST_FIRMWARE_VERSION = 1;
    public static final int LAMP_SOOTHER_LATEST_FIRMWARE_VERSION = 8;
    public static final int SEAHORSE_LATEST_FIRMWARE_VERSION = 10;
    public static final int MOBILE_SEAHORSE_LATEST_FIRMWARE_VERSION = 1;
    public static final int MOBILE_BABY_LATEST_FIRMWARE_VERSION = 15;
    public static final int MOBILE_BABY_2_LATEST_FIRMWARE_VERSION = 2;
    public static final int MOBILE_AUDIO_LATEST_FIRMWARE_VERSION = 1;
    public static final int SOOTHER_LATEST_FIRMWARE_VERSION = 4;
    public static final int SWING_BABY_LATEST_FIRMWARE_VERSION = 1;
    public static final int SMART_CYCLE_LATEST_FIRMWARE_VERSION = 8;
    /**
     * Banks are 0 and 1; the unknown bank and the unknown version both use -1, so neither can
     * match a real bank or a non-negative version.
     */
    public static final int FIRMWARE_BANK_A = 0;
    public static final int FIRMWARE_BANK_B = 1;
    public static final int FIRMWARE_BANK_UNKNOWN = -1;
    public static final int INTERVAL_CALCULATING = 0;
    public static final int FIRMWARE_VERSION_UNKNOWN = -1;


    // Firmware file naming
    public static final String FIRMWARE_FILE_NAME_SWING = "fp_ble_fpcbv76_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_SLEEPER = "fp_ble_fpcmp94_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_MOBILE = "fp_ble_fpcdm85_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_DELUXE_SLEEPER = "fp_ble_fpdpv51_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_LAMP_SOOTHER = "fp_ble_fpdyw47_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_SOOTHER = "fp_ble_fpcmr35_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_SEAHORSE = "fp_ble_fpfhc95_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_MOBILE_SEAHORSE = "fp_ble_fpcmk06_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_MOBILE_BABY = "fp_ble_fpcmk04_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_MOBILE_BABY_2 = "fp_ble_fpdfp73_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_MOBILE_AUDIO = "fp_ble_fpcmk05_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_SMART_CYCLE = "fp_ble_fpdrp30_v%02d_img%c_bin.bin";
    public static final String FIRMWARE_FILE_NAME_SWING_BABY = "fp_ble_fpdkd85_v%02d_img%c_bin.bin";

    // Misc
    public static final String FILE_TRANSFER_SUCCESSFUL_INTERVAL_KEY = "FILE_TRANSFER_SUCCESSFUL_INTERVAL_KEY";
    public static final int FILE_TRANSFER_WRITE_TIMEOUT_SAVE_CAP = 100;
    public static final int FILE_TRANSFER_DEFAULT_WRITE_INTERVAL_INITIAL = 10;
    /**
     * The thresholds are floats descending 75, 50, 25, while the increments below are ints 3, 5
     * and 10.
     */
    public static final float FILE_TRANSFER_WRITE_TIMEOUT_LARGE_INCREMENT_THRESH_HOLD = 75;
    public static final float FILE_TRANSFER_WRITE_TIMEOUT_MEDIUM_INCREMENT_THRESH_HOLD = 50;
    public static final float FILE_TRANSFER_WRITE_TIMEOUT_SMALL_INCREMENT_THRESH_HOLD = 25;
    public static final int FILE_TRANSFER_WRITE_TIMEOUT_SMALL_INCREMENT = 3;
    public static final int FILE_TRANSFER_WRITE_TIMEOUT_MEDIUM_INCREMENT = 5;
    public static final int FILE_TRANSFER_WRITE_TIMEOUT_LARGE_INCREMENT = 10;

    // Constants
    public static final int BLOCK_SIZE = 20;
    public static final int CONNECTION_INTERVAL_TIMEOUT = 3;

    // FOAD
    public static final int TIMEOUT_BEFORE_START_REQUEST = 5;

    public static final int TIMEOUT_BEFORE_VERIFY_REQUEST = 5;

    public static final int TIMEOUT_BEFORE_REBOOT_REQUEST = 3;

    public static final int TIMEOUT_BEFORE_CANCEL_REQUEST = 3;
    /**
     * Request codes are byte constants; values under 0x80 fit a byte without a cast.
     */
    public static final byte FP_INFRA_MASTER_REQUEST_FOAD_ADVERT = 0x05;
    public static final byte FP_INFRA_MASTER_REQUEST_FOAD_START = 0x06;
    public static final byte FP_INFRA_MASTER_REQUEST_FOAD_CANCEL = 0x07;
    public static final byte FP_INFRA_MASTER_REQUEST_FOAD_VERIFY = 0x08;
    public static final byte FP_INFRA_MASTER_REQUEST_FOAD_REBOOT = 0x09;
    public static final byte FP_INFRA_MASTER_REQUEST_UPDATE_CONN_PARAMS_DISCONNECT = 0x0B;
    public static final byte FP_INFRA_MASTER_REQUEST_SET_ULTRA_SLEEP_DURATION_STATE = 0x0C;

    // Firmware error codes
    public static final byte FP_SMTCNT_ERROR_FOAD_TIMEOUT = 0x11;
    public static final byte FP_SMTCNT_ERROR_FOAD_TRANSFER_SIZE = 0x12;
    public static final byte FP_SMTCNT_ERROR_FOAD_TRANSFER_CRC = 0x13;

    /**
     * These values carry no numbers of their own; ordinal() follows this declaration order, so
     * inserting a value shifts the ordinals of those after it.
     */
    public enum FIRMWARE_UPGRADE_STATUS {
        NOT_INITIALIZED,
        ADVERT_SENT,
        INIT_CONN_INTV,
        WAITING_FOR_INTV_RECONN,
        WAITING_TO_RESTART_AFTER_RECONN,
        STARTING_WAITING_FOR_READ,
        STARTING,
        SENDING,
        SENT,
        VERIFYING,
        REBOOTING,
        FAILED,
        CANCELING,
        RESTARTING_TRANSFER_CANCELING,
        RESTARTING_TRANSFER_ADVERT,
        UPGRADE_SUCCEEDED
    }

    public enum FIRMWARE_AVAILABILITY_STATUS {
        NO_UPDATE_AVAILABLE,
        UPDATE_AVAILABLE,
        APP_OUT_OF_DATE
    }

    /**
     * Unlike the other enums, each value stores an explicit int, so stored or sent numbers stay
     * the same if the constants are reordered.
     */
    public enum PERIPHERAL_FILE_TRANSFER_CONN_STATE {
        NO_PENDING_FT(0),
        PENDING_FT_WAITING_FOR_RECONNECT(1);

        /**
         * Sized to the number of values and filled in the static block below, which Java runs
         * after all enum constants exist, so values() already holds both constants there.
         */
        private static final SparseArray<PERIPHERAL_FILE_TRANSFER_CONN_STATE> obLookup =
                new SparseArray<>(PERIPHERAL_FILE_TRANSFER_CONN_STATE.values().length);

        static {
            for (PERIPHERAL_FILE_TRANSFER_CONN_STATE l : PERIPHERAL_FILE_TRANSFER_CONN_STATE.values()) {
                // append is SparseArray's fast path for keys added in increasing order, which 0
                // then 1 are.
                obLookup.append(l.getValue(), l);
            }
        }

        private int obFileTransferConnState;

        PERIPHERAL_FILE_TRANSFER_CONN_STATE(int arFileTransferConnState) {
            this.obFileTransferConnState = arFileTransferConnState;
        }

        /**
         * Maps an int back to its constant: get(1) returns PENDING_FT_WAITING_FOR_RECONNECT, and
         * any int without a constant, such as 5, returns null, so callers must handle null.
         */
        public static PERIPHERAL_FILE_TRANSFER_CONN_STATE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obFileTransferConnState;
        }
    }
}
