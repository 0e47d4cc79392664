/*
 * Keeps the last known state of a cycle peripheral's controls (wheel, joystick, handlebars, pedal,
 * navigation button, LEDs, sleep state and timer) and refreshes it from a parsed service profile.
 * updateModel first runs determineSmartMessages against the incoming profile, while the old sleep
 * state is still stored, so that sleep transitions can be detected. It then copies each field that
 * differs, merges in the superclass result, and calls modelUpdated and logs once if anything
 * changed. When the previous connection status was CONNECTED, setDefaults puts the LED flashing
 * frequencies back to MANUAL. Nested enums map raw payload codes to directions, flashing
 * frequencies and control-change command bytes.
 */
package com.sydevan.api.models;

import android.util.Log;
import android.util.SparseArray;

import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.sydevan.api.constants.FPBLEConstants;
import com.sydevan.api.constants.FPBLEPeripheralConstants.CYCLE_TIMER;
import com.sydevan.api.constants.FPUIConstants.ISMART_CYCLE_MESSAGE;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is a cycle service profile whose package-visible fields updateModel reads directly, so both
 * classes must stay in the same package.
 */
public abstract class FPCycleBaseModel<T extends FPCycleBaseServiceProfile> extends FPModel<T> {
    private static final String TAG = FPCycleBaseModel.class.getSimpleName();

    /**
     * Each field mirrors the profile field of the same name; updateModel compares the two to
     * decide whether the model changed.
     */
    WHEEL_DIRECTION obWheelDirection;
    JOYSTICK_DIRECTION obJoystickDirection;
    boolean obJoystickLed;
    boolean obLeftHandleBar;
    boolean obRightHandleBar;
    boolean obLeftHandleBarLed;
    boolean obRightHandleBarLed;
    float obPedalSpeed;
    boolean obPedalLed;
    boolean obSoftPower;
    boolean obNavigationButton;
    boolean obNavigationLed;
    int obPedalDistance;
    int obErrorCode;
    int obRSSI;

    /**
     * updateModel never touches the flashing frequencies; they start at MANUAL and only
     * setDefaults resets them.
     */
    CYCLE_FLASHING_FREQUENCY obNavigationLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
    CYCLE_FLASHING_FREQUENCY obJoystickLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
    CYCLE_FLASHING_FREQUENCY obLeftHandleBarLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
    CYCLE_FLASHING_FREQUENCY obRightHandleBarLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
    /**
     * Starts AWAKE, so a first profile that also reports AWAKE is not a change and raises no smart
     * message.
     */
    FPBLEPeripheralConstants.SLEEP_STATE obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.AWAKE;
    CYCLE_TIMER obSleepTimer = CYCLE_TIMER.DISABLED;

    public FPCycleBaseModel(
            String arUUID, String arName, int arPairingStatus, FPBLEConstants.CYCLE_PERIPHERAL_TYPE arModelType) {
        super(arUUID, arName, arPairingStatus, arModelType);
    }

    public FPCycleBaseModel(JSONObject arJSONObject) throws JSONException {
        super(arJSONObject);
    }

    @Override
    public void setDefaults() {
        // Only the four flashing frequencies are reset here; control and sleep fields keep their
        // values until the next updateModel.
        obNavigationLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
        obJoystickLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
        obLeftHandleBarLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
        obRightHandleBarLedFlashingFrequency = CYCLE_FLASHING_FREQUENCY.MANUAL;
        super.setDefaults();
    }



    @Override
    public boolean updateModel(T arProfile) {
        boolean rvUpdated = false;
        // Must run before obSleepState is overwritten below, because determineSmartMessages
        // compares the profile's sleep state with the stored one.
        determineSmartMessages(arProfile);
        if (obWheelDirection != arProfile.obWheelDirection) {
            rvUpdated = true;
            obWheelDirection = arProfile.obWheelDirection;
        }
        if (obJoystickDirection != arProfile.obJoystickDirection) {
            rvUpdated = true;
            obJoystickDirection = arProfile.obJoystickDirection;
        }
        if (obJoystickLed != arProfile.obJoystickLed) {
            rvUpdated = true;
            obJoystickLed = arProfile.obJoystickLed;
        }
        if (obLeftHandleBar != arProfile.obLeftHandleBar) {
            rvUpdated = true;
            obLeftHandleBar = arProfile.obLeftHandleBar;
        }
        if (obRightHandleBar != arProfile.obRightHandleBar) {
            rvUpdated = true;
            obRightHandleBar = arProfile.obRightHandleBar;
        }
        if (obLeftHandleBarLed != arProfile.obLeftHandleBarLed) {
            rvUpdated = true;
            obLeftHandleBarLed = arProfile.obLeftHandleBarLed;
        }
        if (obRightHandleBarLed != arProfile.obRightHandleBarLed) {
            rvUpdated = true;
            obRightHandleBarLed = arProfile.obRightHandleBarLed;
        }
        if (obPedalSpeed != arProfile.obPedalSpeed) {
            rvUpdated = true;
            obPedalSpeed = arProfile.obPedalSpeed;
        }
        if (obPedalLed != arProfile.obPedalLed) {
            rvUpdated = true;
            obPedalLed = arProfile.obPedalLed;
        }
        if (obSoftPower != arProfile.obSoftPower) {
            rvUpdated = true;
            obSoftPower = arProfile.obSoftPower;
        }
        if (obNavigationButton != arProfile.obNavigationButton) {
            rvUpdated = true;
            obNavigationButton = arProfile.obNavigationButton;
        }
        if (obNavigationLed != arProfile.obNavigationLed) {
            rvUpdated = true;
            obNavigationLed = arProfile.obNavigationLed;
        }
        if (obPedalDistance != arProfile.obPedalDistance) {
            rvUpdated = true;
            obPedalDistance = arProfile.obPedalDistance;
        }
        if (obErrorCode != arProfile.obErrorCode) {
            rvUpdated = true;
            obErrorCode = arProfile.obErrorCode;
        }
        // An RSSI change alone never sets rvUpdated, so the constant RSSI stream does not fire
        // modelUpdated or logging on its own.
        if (obRSSI != arProfile.getRSSI()) { //don't need to update rssi since it is updated constantly
            obRSSI = arProfile.getRSSI();
        }
        if (obSleepState != arProfile.obSleepState) {
            rvUpdated = true;
            obSleepState = arProfile.obSleepState;
        }
        if (obSleepTimer != arProfile.obSleepTimer) {
            rvUpdated = true;
            obSleepTimer = arProfile.obSleepTimer;
        }
        // The superclass update runs after the cycle fields and is merged in, so either side
        // changing counts as an update.
        if (super.updateModel(arProfile)) {
            rvUpdated = true;
        }
        // modelUpdated fires at most once per call, however many fields changed.
        if (rvUpdated) {
            modelUpdated();
            Log.v(TAG, toString());
        }
        return rvUpdated;
    }



    @Override
    protected void connectionChanged(FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS arPreviousConnStatus) {
        // Resetting before the superclass call means flashing frequencies are already MANUAL when
        // the superclass handles the status change.
        if (arPreviousConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
            setDefaults();
        }
        super.connectionChanged(arPreviousConnStatus);
    }


    @Override
    public float getBatterySlope() {
        // Slope and offset are cycle-specific constants returned in place of the superclass
        // values.
        return FPBLEConstants.BATTERY_EQU_SLOPE_CYCLE;
    }

    @Override
    public float getBatteryOffset() {
        return FPBLEConstants.BATTERY_EQU_OFFSET_CYCLE;
    }

    @Override
    public int getLatestFirmwareVersion() {
        return 8;
    }

    @Override
    public void determineSmartMessages(T arProfile) {
        // Each entry maps a message to the flag passed to checkForNotification: false for
        // GOING_TO_SLEEP when entering that state while connected, true when returning to AWAKE.
        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<>();
        boolean loIsConnected = arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED;

        FPBLEPeripheralConstants.SLEEP_STATE loSleepState = arProfile.obSleepState;
        // Only a change of sleep state adds an entry; for example, stored GOING_TO_SLEEP and
        // incoming AWAKE adds GOING_TO_SLEEP=true, while stored AWAKE and incoming GOING_TO_SLEEP
        // while disconnected leaves the map empty.
        if (loSleepState != obSleepState) {
            if ((loSleepState == FPBLEPeripheralConstants.SLEEP_STATE.GOING_TO_SLEEP) && loIsConnected) {
                loNewNotifications.put(ISMART_CYCLE_MESSAGE.GOING_TO_SLEEP, false);
            } else if ( loSleepState == FPBLEPeripheralConstants.SLEEP_STATE.AWAKE ) {
                loNewNotifications.put(ISMART_CYCLE_MESSAGE.GOING_TO_SLEEP, true);
            }
        }


        // checkForNotification is called even with an empty map, before the superclass adds its
        // own messages.
        checkForNotification(loNewNotifications);
        super.determineSmartMessages(arProfile);
    }

    @Override
    public String getFirmwareFileName() {
        // Returned as an unformatted pattern: %02d takes a zero-padded two-digit number and %c a
        // single character.
        return "fp_ble_fpdrp30_v%02d_img%c_bin.bin";
    }

    @Override
    public String toString() {
        // The superclass text is appended last, after the cycle fields.
        return "Smart Cycle:\n"
                + "Wheel Direction: " + obWheelDirection + "\n"
                + "Joystick Direction: " + obJoystickDirection + "\n"
                + "Left Handle Bar: " + obLeftHandleBar + "\n"
                + "Right Handle Bar: " + obRightHandleBar + "\n"
                + "Left Handle Bar LED: " + obLeftHandleBarLed + "\n"
                + "Right Handle Bar LED: " + obRightHandleBarLed + "\n"
                + "Pedal Speed: " + obPedalSpeed + "\n"
                + "Pedal LED: " + obPedalLed + "\n"
                + "Soft Power: " + obSoftPower + "\n"
                + "Navigation Button: " + obNavigationButton + "\n"
                + "Navigation LED: " + obNavigationLed + "\n"
                + "Pedal Distance : " + obPedalDistance + "\n"
                + "Error Code: " + obErrorCode + "\n"
                + "Sleep state: " + obSleepState + "\n"
                + "Sleep timer: " + obSleepTimer + "\n"
                + super.toString();
    }

    /**
     * Maps the codes 0 to 3 to flashing frequencies; get returns null for any other code, because
     * SparseArray.get returns null for a missing key.
     */
    public enum CYCLE_FLASHING_FREQUENCY {
        MANUAL(0),
        HALF_HERTZ(1),
        ONE_HERTZ(2),
        TWO_HERTZ(3);

        private int obFlashingFrequency;
        private static final SparseArray<CYCLE_FLASHING_FREQUENCY> obLookup = new SparseArray<>(CYCLE_FLASHING_FREQUENCY.values().length);

        static {
            // The static block runs after all constants are constructed, so values() is complete
            // when the lookup is filled.
            for (CYCLE_FLASHING_FREQUENCY loFrequency : CYCLE_FLASHING_FREQUENCY.values()) {
                obLookup.append(loFrequency.getValue(), loFrequency);
            }
        }

        CYCLE_FLASHING_FREQUENCY(int arFlashingFrequency) {
            obFlashingFrequency = arFlashingFrequency;
        }

        public static CYCLE_FLASHING_FREQUENCY get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obFlashingFrequency;
        }
    }

    /**
     * Codes are bit patterns that all fit within the 0x3E mask the profile applies; mid positions
     * combine bits, for example STEER_R_MID_CENTER is 36 = 32 | 4.
     */
    public enum WHEEL_DIRECTION {
        STEER_RIGHT((byte) 2),
        STEER_RR_MID((byte) 34),
        STEER_R_MID((byte) 32),
        STEER_R_MID_CENTER((byte) 36),
        STEER_CENTER((byte) 4),
        STEER_L_MID_CENTER((byte) 20),
        STEER_L_MID((byte) 16),
        STEER_LL_MID((byte) 24),
        STEER_LEFT((byte) 8);

        private byte obValue;

        WHEEL_DIRECTION(byte arValue) {
            obValue = arValue;
        }

        /**
         * A linear match on the raw byte; any pattern not listed, including 0, yields null.
         */
        public static WHEEL_DIRECTION get(byte arValue) {
            WHEEL_DIRECTION rvValue = null;

            if (arValue == STEER_RIGHT.obValue) {
                rvValue = STEER_RIGHT;
            } else if (arValue == STEER_RR_MID.obValue) {
                rvValue = STEER_RR_MID;
            } else if (arValue == STEER_R_MID.obValue) {
                rvValue = STEER_R_MID;
            } else if (arValue == STEER_R_MID_CENTER.obValue) {
                rvValue = STEER_R_MID_CENTER;
            } else if (arValue == STEER_CENTER.obValue) {
                rvValue = STEER_CENTER;
            }  else if (arValue == STEER_L_MID_CENTER.obValue) {
                rvValue = STEER_L_MID_CENTER;
            } else if (arValue == STEER_L_MID.obValue) {
                rvValue = STEER_L_MID;
            } else if (arValue == STEER_LL_MID.obValue) {
                rvValue = STEER_LL_MID;
            } else if (arValue == STEER_LEFT.obValue) {
                rvValue = STEER_LEFT;
            }

            return rvValue;
        }

        public int getValue() {
            // The byte is widened to int, so codes keep their sign.
            return obValue;
        }
    }

    /**
     * Codes are four-bit values in which diagonals combine two bits, for example UP_LEFT is 5 =
     * LEFT 4 | UP 1, and DOWN_RIGHT is 10 = 8 | 2.
     */
    public enum JOYSTICK_DIRECTION {
        LEFT((short) 4),
        UP_LEFT((short) 5),
        UP((short) 1),
        UP_RIGHT((short) 9),
        RIGHT((short) 8),
        DOWN_RIGHT((short) 10),
        DOWN((short) 2),
        DOWN_LEFT((short) 6);

        private short obValue;

        JOYSTICK_DIRECTION(short arValue) {
            obValue = arValue;
        }

        /**
         * A value of 0 or any combination not listed yields null.
         */
        public static JOYSTICK_DIRECTION get(short arValue) {
            JOYSTICK_DIRECTION rvValue = null;

            if (arValue == LEFT.obValue) {
                rvValue = LEFT;
            } else if (arValue == UP_LEFT.obValue) {
                rvValue = UP_LEFT;
            } else if (arValue == UP.obValue) {
                rvValue = UP;
            } else if (arValue == UP_RIGHT.obValue) {
                rvValue = UP_RIGHT;
            } else if (arValue == RIGHT.obValue) {
                rvValue = RIGHT;
            } else if (arValue == DOWN_RIGHT.obValue) {
                rvValue = DOWN_RIGHT;
            } else if (arValue == DOWN.obValue) {
                rvValue = DOWN;
            } else if (arValue == DOWN_LEFT.obValue) {
                rvValue = DOWN_LEFT;
            }

            return rvValue;
        }

        public short getValue() {
            return obValue;
        }
    }

    /**
     * Command codes carried as bytes; SLEEP_TIMER_CHANGE is 0xFD cast to byte, which holds -3.
     */
    public enum CONTROL_CHANGE {
        NAVIGATION_LED((byte) 0),
        JOYSTICK_LED((byte) 1),
        HANDLEBAR_LED_LEFT((byte) 2),
        HANDLEBAR_LED_RIGHT((byte) 3),
        FLASH_LEDS_WITH_FREQUENCY((byte) 9),
        SET_ALL_LEDS((byte) 10),
        SLEEP_TIMER_CHANGE((byte) 0xFD);

        private byte obControlChange;

        CONTROL_CHANGE(byte arCycleControlChange) {
            obControlChange = arCycleControlChange;
        }

        public byte getValue() {
            return obControlChange;
        }
    }

}
