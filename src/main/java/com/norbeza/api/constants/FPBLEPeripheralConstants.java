/*
 * Collects the numbers the app uses to talk to the BLE peripheral: a pairing signal threshold, a
 * disconnect delay, an advertisement offset, request codes for the state characteristic and a
 * battery sentinel. Four of its enums turn raw codes from the device into named states. Each one
 * fills a SparseArray keyed by its code in a static block, so get(int) is a single lookup. Those
 * lookups return null for unknown codes, except GATT_SERVER_CONNECTION_STATUS, which falls back to
 * advertising. PERIPHERAL_CONN_STATUS maps each connection state to the user message text built in
 * getMessage.
 */
package com.norbeza.api.constants;

import android.util.SparseArray;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.config.FPModelHelper;

public class FPBLEPeripheralConstants {
    /**
     * Default threshold that FPServiceProfile.getRssiPairingRequirement returns for pairing,
     * compared against RSSI readings such as the one stored by setRSSI.
     */
    public static final int RSSI_REQUIREMENT = -70;
    public static final int WAIT_BEFORE_MANUALLY_DISCONNECTING = 5000; // 5 secs
    public static final int FP_ADV_OFFSET = 24;
    public static final int TEST_MODE_BYTE_0 = 0xFF;
    public static final int TEST_MODE_BYTE_1 = 0x00;
    /**
     * The two bytes are ORed without a shift, so they share the low eight bits: 0xFF | 0x00 =
     * 0xFF, and any byte-1 value still gives 0xFF.
     */
    public static final int TEST_MODE = (TEST_MODE_BYTE_0 | TEST_MODE_BYTE_1);
    public static final int PERIPHERAL_STATE_CHANGE_WRITE_PAYLOAD_SIZE_BYTES = 2;
    /**
     * Request codes fit in one nibble; 0xF is the no-op code, and the others run from 0x1 to 0x5
     * plus 0xD.
     */
    public static final int FP_INFRA_MASTER_REQUEST_NOOP = 0xF;
    public static final int FP_INFRA_MASTER_REQUEST_DISCONNECT = 0x1;
    public static final int FP_INFRA_MASTER_REQUEST_UPDATE_CONN = 0x2;
    public static final int FP_INFRA_MASTER_REQUEST_RESET_CONN_PARAMS = 0x3;
    public static final int FP_INFRA_MASTER_REQUEST_ADVERT_TOGGLE = 0x4;
    public static final int FP_INFRA_MASTER_SET_NOISE_DETECT_PARAMS = 0x5;
    public static final int FP_INFRA_MASTER_REQUEST_SWRT_WRITE_CC2541_STATE = 0xD;

    /**
     * Sentinel used two ways: setDefaults stores it as the battery voltage, and when a profile's
     * low battery lockout value equals it, the lockout check is skipped.
     */
    public static final int BATTERY_UNKNOWN = -1;

    /**
     * Bit masks for the low nibble (0xF) and high nibble (0xF0) of one byte.
     */
    public static final int PASS_THROUGH_MOVEMENT_TIMER = 0xF;
    public static final int PASS_THROUGH_SOUND_TIMER = 0xF0;

    public static final byte PRESET_COMMAND = 0x10;

    public static enum SLEEP_STATE {
        GOING_TO_SLEEP(0x0),
        AWAKE(0x8);

        /**
         * Built once when the enum class loads; SparseArray.append is cheapest when keys rise, and
         * the constants are declared in rising code order (0x0, then 0x8).
         */
        private static final SparseArray<SLEEP_STATE> obLookup = new SparseArray<SLEEP_STATE>(
                SLEEP_STATE.values().length);
        static {
            for (SLEEP_STATE c : SLEEP_STATE.values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obSleepState;

        private SLEEP_STATE(int arSleepState) {
            obSleepState = arSleepState;
        }

        /**
         * Only 0x0 and 0x8 map to a constant; any other code, such as 0x4, returns null.
         */
        public static SLEEP_STATE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSleepState;
        }
    }

    public static enum PERIPHERAL_CONN_STATUS {
        CONNECTED(R.string.connected),
        CONNECTED_DISCONNECTING(R.string.disconnecting),
        CONNECTING(R.string.connecting),
        NOT_CONNECTED(R.string.not_connected),
        NOT_CONNECTED_PERIPHERAL_ANOTHER_MASTER(R.string.other_master_connected),
        NOT_CONNECTED_ANOTHER_MASTER_UPGRADING_FW(R.string.other_master_upgrading_firmware),
        NOT_CONNECTED_PAIRED_NOT_IN_RANGE(R.string.out_of_range_for_connecting),
        NOT_CONNECTED_NOT_PAIRED_NOT_IN_RANGE(R.string.out_of_range_for_connecting),
        NOT_CONNECTED_NOT_PAIRED_PERIPHERAL_NOT_IN_PAIRING_MODE(
                R.string.peripheral_not_in_pairing_mode),
        NOT_CONNECTED_READY_TO_PAIR(R.string.ready_to_connect),
        NOT_CONNECTED_IN_PAIRING_BUTTON_TIMEOUT(R.string.disconnected_by_pairing),
        NOT_CONNECTED_DISCONNECTING(R.string.finding_swing),
        /**
         * A string id of 0 marks the state whose text comes from the model helper instead of a
         * resource.
         */
        NOT_CONNECTED_PERIPHERAL_NOT_FOUND(0),
        NOT_CONNECTED_APP_VERSION_OUT_OF_DATE(R.string.app_out_of_date),
        NOT_CONNECTED_BT_TURNED_OFF(R.string.bt_turned_off),
        PERIPHERAL_CONN_STATUS_NOT_CONNECTED_LOW_BATTERY_LOCKOUT(R.string.low_battery_lockout),
        NOT_CONNECTED_BT_RESET_REQUESTED(R.string.bt_reset_request);

        private int obStringId;

        private PERIPHERAL_CONN_STATUS(int arStringId) {
            obStringId = arStringId;
        }

        /**
         * Passes a null type, so a resource text containing %s is returned with the %s left in
         * place.
         */
        public String getMessage() {
            return getMessage(null);
        }

        public String getMessage(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {
            String rvMessage;
            // Ids from R are positive, so only the 0 entry takes the else branch.
            if (obStringId > 0) {
                rvMessage = FPApiApplication.instance().getString(obStringId);
                // Formats only when the text has a %s and a type is given, using the type's
                // toString as the argument.
                if (rvMessage.contains("%s")) {
                    if (arPeripheralType != null) {
                        rvMessage = String.format(rvMessage, arPeripheralType.toString());
                    }
                }
            } else {
                // Needs FPManager's model helper to be available; the peripheral type may be null
                // when called through the no-argument overload.
                FPModelHelper loHelper = FPManager.instance().getModelHelper();
                rvMessage = loHelper.getDeviceNotFoundMessage(arPeripheralType);
            }
            return rvMessage;
        }
    }

    /**
     * Hardware codes run from 0x0 to 0x6; get returns null for any code outside that range, such
     * as 7.
     */
    public static enum SLEEP_TIMER {
        ONE_MIN(0x0),
        TWO_HOURS(0x1),
        FOUR_HOURS(0x2),
        SIX_HOURS(0x3),
        EIGHT_HOURS(0x4),
        THIRTEEN_HOURS(0x5),
        TWENTY_FIVE_HOURS(0x6);

        private static final SparseArray<SLEEP_TIMER> obLookup = new SparseArray<SLEEP_TIMER>(
                SLEEP_TIMER.values().length);
        static {
            for (SLEEP_TIMER c : SLEEP_TIMER.values()) {
                obLookup.append(c.getValue(), c);
            }
        }
        private int obHardwareSleepTimer;
        
        private SLEEP_TIMER(int arValue) {
            obHardwareSleepTimer = arValue;
        }
        
        public static SLEEP_TIMER get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obHardwareSleepTimer;
        }
        
        public static SLEEP_TIMER getDefault() {
            return TWENTY_FIVE_HOURS;
        }
    }

    /**
     * Codes 0x0 to 0x2; get returns null for any other value.
     */
    public static enum PAIRING_STATUS {
        PAIRING_NOT_REQUESTED(0x0),
        PAIRING_REQUESTED(0x1),
        PAIRING_SUCCEEDED(0x2);

        private static final SparseArray<PAIRING_STATUS> obLookup = new SparseArray<PAIRING_STATUS>(
                PAIRING_STATUS.values().length);
        static {
            for (PAIRING_STATUS c : PAIRING_STATUS.values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obPairingStatus;

        private PAIRING_STATUS(int arPairingStatus) {
            obPairingStatus = arPairingStatus;
        }

        public static PAIRING_STATUS get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obPairingStatus;
        }
    }

    public static enum GATT_SERVER_CONNECTION_STATUS {
        GATT_SERVER_CONNECTED(0x1),
        GATT_SERVER_PAIRING(0x2),
        GATT_SERVER_ADVERTISING(0x3),
        GATT_SERVER_NOT_FOUND(0x4);

        private static final SparseArray<GATT_SERVER_CONNECTION_STATUS> obLookup = new SparseArray<GATT_SERVER_CONNECTION_STATUS>(
                GATT_SERVER_CONNECTION_STATUS.values().length);
        static {
            for (GATT_SERVER_CONNECTION_STATUS c : GATT_SERVER_CONNECTION_STATUS.values()) {
                obLookup.append(c.getValue(), c);
            }
        }
        private int obGattServerConnectionStatus;

        private GATT_SERVER_CONNECTION_STATUS(int arGattServerConnectionStatus) {
            obGattServerConnectionStatus = arGattServerConnectionStatus;
        }

        /**
         * Never returns null: FPServiceProfile reads a two-bit field (0 to 3), and a 0 there,
         * which has no entry, comes back as GATT_SERVER_ADVERTISING.
         */
        public static GATT_SERVER_CONNECTION_STATUS get(int arValue) {
            GATT_SERVER_CONNECTION_STATUS rvConnectionStatus = obLookup.get(arValue);
            if (rvConnectionStatus == null) {
                rvConnectionStatus = GATT_SERVER_ADVERTISING;
            }
            return rvConnectionStatus;
        }

        public int getValue() {
            return obGattServerConnectionStatus;
        }
    }
}
