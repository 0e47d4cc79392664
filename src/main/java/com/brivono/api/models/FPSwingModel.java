/*
 * Models a motorized swing peripheral on the phone side. It keeps the last known speed and sound
 * mode, builds the byte commands that change them, and merges state reported by
 * FPSwingServiceProfile. Incoming state goes through updateModel, which first calls
 * determineSmartMessages to compare the profile against the fields while they still hold the old
 * values, and only then overwrites them and lets the parent update the rest. Outgoing commands are
 * built with FPUtilities.prepareData, taking a CLIENT_SWING_CONTROL_CHANGE code as the first
 * argument, and are handed to sendRequestToPeripheral. Several settings have *_EXP_30S variants
 * numbered above the plain ones, and the masks and comparisons below depend on that numeric
 * layout.
 */
package com.brivono.api.models;

import android.util.Log;
import android.util.SparseArray;

import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.brivono.api.constants.FPBLEConstants;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the representation of a swing from the perspective of the mobile device
 */
public class FPSwingModel extends FPMotorizedModel<FPSwingServiceProfile, FPSwingModel>   {

    private static final String TAG = FPSwingModel.class.getSimpleName();

    /**
     * Keeps the low three bits of a speed value, which maps each *_EXP_30S speed onto the plain
     * speed with the same digit, e.g. SWING_SPEED_3_EXP_30S 0x0B & 7 = 3.
     */
    public static byte SPEED_EXPIRING_VALUE_MASK                        = (byte) 7;

    /**
     * Change-type codes passed as the first argument to FPUtilities.prepareData; each request
     * builder below picks one. The codes run from 0 to 6 without gaps, and get returns null for
     * any other number because the SparseArray has no entry for it.
     */
    public enum CLIENT_SWING_CONTROL_CHANGE {
        SWING_SPEED_CONTROL_CHANGE          (0),
        SWING_SOUND_MODE_CHANGE             (1),
        SWING_SOUND_VOLUME_CHANGE           (2),
        SWING_MOBILE_STATE_CHANGE           (3),
        SWING_TIMER_SETTING_CHANGE          (4),
        SWING_SPEED_ABSOLUTE_CHANGE         (5),
        SWING_SOUND_ABSOLUTE_CHANGE         (6);

        /**
         * Filled once in the static block from values() and sized to the number of constants, so
         * get is a plain key lookup.
         */
        private static final SparseArray<CLIENT_SWING_CONTROL_CHANGE> obLookup = new SparseArray<>(CLIENT_SWING_CONTROL_CHANGE.values().length);

        static {
            for (CLIENT_SWING_CONTROL_CHANGE c : CLIENT_SWING_CONTROL_CHANGE.values()) {
                obLookup.append(c.getValue(), c);
            }

        }

        private int obSwingControlChange;

        CLIENT_SWING_CONTROL_CHANGE(int arSwingControlChange) {
            obSwingControlChange = arSwingControlChange;
        }

        public static CLIENT_SWING_CONTROL_CHANGE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSwingControlChange;
        }

    }

    /**
     * Step direction for the incremental speed command; the numbers 0 and 1 are sent as they are
     * in the incremental branch of getSwingSpeedStateRequest.
     */
    public enum SWING_SPEED_CONTROL {
        SWING_SPEED_PLUS                (0x0),
        SWING_SPEED_MINUS               (0x01);

        private static final SparseArray<SWING_SPEED_CONTROL> obLookup = new SparseArray<>(SWING_SPEED_CONTROL.values().length);

        static {
            for (SWING_SPEED_CONTROL c : SWING_SPEED_CONTROL.values()) {
                obLookup.append(c.getValue(), c);
            }

        }

        private int obSwingSpeedControl;

        SWING_SPEED_CONTROL(int arSwingSpeedControl) {
            obSwingSpeedControl = arSwingSpeedControl;
        }

        public static SWING_SPEED_CONTROL get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSwingSpeedControl;
        }
    }

    /**
     * Values 0 to 3 are the plain modes and 4 to 7 their *_EXP_30S versions;
     * determineSmartMessages compares against MODE_NO_SOUND_EXP_30S (4) to tell the two groups
     * apart.
     */
    public enum SOUND_MODE_SWING {
        // Sound Mode SWING
        MODE_NO_SOUND                   (0x00),
        MODE_MUSIC_1                    (0x01),
        MODE_MUSIC_2                    (0x02),
        MODE_SFX                        (0x03),
        MODE_NO_SOUND_EXP_30S           (0x04),
        MODE_MUSIC_1_EXP_30S            (0x05),
        MODE_MUSIC_2_EXP_30S            (0x06),
        MODE_SFX_EXP_30S                (0x07);

        private static final SparseArray<SOUND_MODE_SWING> obLookup = new SparseArray<>(SOUND_MODE_SWING.values().length);

        static {
            for (SOUND_MODE_SWING c : SOUND_MODE_SWING.values()) {
                obLookup.append(c.getValue(), c);
            }

        }

        private int obSoundModeSwing;

        SOUND_MODE_SWING(int arSoundMode) {
            obSoundModeSwing = arSoundMode;
        }

        public static SOUND_MODE_SWING get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSoundModeSwing;
        }
    }

    /**
     * Plain speeds take 0 to 6 and expiring speeds 8 to 14, so bit 3 separates them and 7 has no
     * constant; SWING_TEST_MODE is 0xFF. get returns null for 7, 15 and any other unlisted number,
     * and getSwingSpeedStateRequest uses that null as the stop at either end of a range.
     */
    public enum SWING_SPEED {

        SWING_SPEED_0                   (0x00),
        SWING_SPEED_1                   (0x01),
        SWING_SPEED_2                   (0x02),
        SWING_SPEED_3                   (0x03),
        SWING_SPEED_4                   (0x04),
        SWING_SPEED_5                   (0x05),
        SWING_SPEED_6                   (0x06),
        SWING_SPEED_0_EXP_30S           (0x08),
        SWING_SPEED_1_EXP_30S           (0x09),
        SWING_SPEED_2_EXP_30S           (0x0A),
        SWING_SPEED_3_EXP_30S           (0x0B),
        SWING_SPEED_4_EXP_30S           (0x0C),
        SWING_SPEED_5_EXP_30S           (0x0D),
        SWING_SPEED_6_EXP_30S           (0x0E),
        SWING_TEST_MODE                 (0xFF);

        private static final SparseArray<SWING_SPEED> obLookup = new SparseArray<>(SWING_SPEED.values().length);

        static {
            for (SWING_SPEED c : SWING_SPEED.values()) {
                obLookup.append(c.getValue(), c);
            }

        }

        private int obSwingSpeed;

        SWING_SPEED(int arSwingSpeed) {
            obSwingSpeed = arSwingSpeed;
        }

        public static SWING_SPEED get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSwingSpeed;
        }
    }

    @Expose
    private SWING_SPEED obSwingSpeed;
    @Expose
    private SOUND_MODE_SWING obSoundMode;

    /**
     * Convenience constructor that records the pairing status as PAIRING_REQUESTED.
     */
    public FPSwingModel(String arUUID, String arSwingName, FPBLEConstants.CONNECT_PERIPHERAL_TYPE arPeripheralType) {
        this(arUUID, arSwingName, FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_REQUESTED.getValue(), arPeripheralType);
    }

    public FPSwingModel(String arUUID, String arSwingName, int arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE arPeripheralType) {
        super(arUUID, arSwingName, arPairingStatus, arPeripheralType);
    }

    /**
     * Restores a model from JSON; all parsing happens in the parent constructor.
     */
    public FPSwingModel(JSONObject arJSONObject) throws JSONException {
        super(arJSONObject);
    }

    /**
     * Runs the parent defaults first, then sets the same idle speed and silent mode that
     * getPausedPreset and checkActiveFeaturesAfterModelUpdate treat as inactive.
     */
    @Override
    public void setDefaults() {
        super.setDefaults();
        obSwingSpeed = SWING_SPEED.SWING_SPEED_0;
        obSoundMode = SOUND_MODE_SWING.MODE_NO_SOUND;
    }

    public SWING_SPEED getSwingSpeed() {
        return obSwingSpeed;
    }

    public SOUND_MODE_SWING getSoundMode() {
        return obSoundMode;
    }

    /**
     * The cast expects obPeripheralType to hold a CONNECT_PERIPHERAL_TYPE; SWING_BABY reports 1
     * and every other type falls through to 19.
     */
    @Override
    public int getLatestFirmwareVersion() {
        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loPeripheral = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE) obPeripheralType;
        int rvActualLatestFirmwareVersion;

        switch (loPeripheral) {
            case SWING_BABY:
                rvActualLatestFirmwareVersion = 1;
                break;
            default:
                rvActualLatestFirmwareVersion = 19;
                break;
        }

        return rvActualLatestFirmwareVersion;
    }

    /**
     * Returns a format pattern, not a finished name: the caller supplies a number for %02d and a
     * char for %c, e.g. 19 and 'A' with the default pattern give fp_ble_fpcbv76_v19_imgA_bin.bin.
     */
    @Override
    public String getFirmwareFileName() {
        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loPeripheral = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE) obPeripheralType;
        String rvFirmwareFilename;

        switch (loPeripheral) {
            case SWING_BABY:
                rvFirmwareFilename = "fp_ble_fpdkd85_v%02d_img%c_bin.bin";
                break;
            default:
                rvFirmwareFilename = "fp_ble_fpcbv76_v%02d_img%c_bin.bin";
                break;
        }

        return rvFirmwareFilename;
    }

    /**
     * For every mode other than the two no-sound modes, the result is whatever the parent reports.
     */
    @Override
    public boolean isMuted() {
        // A swing without any sound mode is never reported as muted
        return obSoundMode != SOUND_MODE_SWING.MODE_NO_SOUND
                && obSoundMode != SOUND_MODE_SWING.MODE_NO_SOUND_EXP_30S
                && super.isMuted();
    }

    @Override
    protected float getBatteryOffset() {
        return 97.0f;
    }

    @Override
    protected float getBatterySlope() {
        return 1.071f;
    }
    /** Triggers a state change for the swing speed to be sent to the peripheral
     * @param arSwingSpeed the physical command to send
     * @return If true was successful added to the buffer or immediately executed
     * */
    public boolean sendSwingSpeedStateRequest(SWING_SPEED_CONTROL arSwingSpeed) {
        // Passes false, so this always takes the absolute branch and sends a target speed computed
        // from the cached state rather than a plus or minus step.
        return sendRequestToPeripheral(getSwingSpeedStateRequest(arSwingSpeed, false));
    }

    /**
     * Builds a speed command in one of two forms. The incremental form sends change type 0 with
     * the direction code. The absolute form steps the cached speed by one within the SWING_SPEED
     * numbering, keeps the current speed when the neighbour has no constant, and sends change type
     * 5 with the masked value. Example: cached 0x0B plus one gives 0x0C, which masks to 4; cached
     * SWING_SPEED_6 plus one asks for 7, which has no constant, so 6 is sent again.
     */
    public byte[] getSwingSpeedStateRequest(SWING_SPEED_CONTROL arSwingSpeed, boolean arIncrementalChange) {
        byte[] rvByteArray;

        if (arIncrementalChange) {
            rvByteArray = FPUtilities.prepareData(CLIENT_SWING_CONTROL_CHANGE.SWING_SPEED_CONTROL_CHANGE.getValue(),
                    arSwingSpeed.getValue());
        }

        else {
            // Set current speed
            SWING_SPEED loCurrentSpeed = getSwingSpeed();

            int loCurrentSpeedValue = loCurrentSpeed.getValue();
            SWING_SPEED loNewSpeed;

            // Update swing speed
            if(arSwingSpeed == SWING_SPEED_CONTROL.SWING_SPEED_PLUS) {
                // Because both ranges are contiguous, stepping keeps an expiring speed inside the
                // expiring range, e.g. 0x0A becomes 0x0B.
                loNewSpeed = SWING_SPEED.get(loCurrentSpeedValue + 1);
            } else {
                // From SWING_SPEED_0 this asks for -1, and from SWING_SPEED_0_EXP_30S it asks for
                // 7; neither exists, so the speed stays where it is.
                loNewSpeed = SWING_SPEED.get(loCurrentSpeedValue - 1);
            }


            // Invalid swing speed, set to current
            if(loNewSpeed == null) {
                loNewSpeed = loCurrentSpeed;
            }

            // Only non-expiring values are sent: the expiring bit (4th bit) is removed from the value.
            rvByteArray = FPUtilities.prepareData(CLIENT_SWING_CONTROL_CHANGE.SWING_SPEED_ABSOLUTE_CHANGE.getValue(),
                    (loNewSpeed.getValue() & SPEED_EXPIRING_VALUE_MASK) );
        }

        return rvByteArray;
    }

    /** Triggers a music to be sent to the peripheral
     * @param arSoundMode the sound mode to be set
     * @return If true was successful added to the buffer or immediately executed
     * */
    public boolean sendMusicRequest(SOUND_MODE_SWING arSoundMode) {
        return sendRequestToPeripheral(getMusicRequest(arSoundMode));
    }

    /**
     * Sends change type 1 with the raw sound mode value, so an *_EXP_30S mode goes out unmasked,
     * unlike the absolute speed path.
     */
    public byte[] getMusicRequest(SOUND_MODE_SWING arSoundMode) {
        return FPUtilities.prepareData(CLIENT_SWING_CONTROL_CHANGE.SWING_SOUND_MODE_CHANGE.getValue(),
                arSoundMode.getValue());
    }

    /**
     * Packs two timers into one value, with the requested timer in the low nibble and the stored
     * sound timer in the high nibble, e.g. timer value 2 with sound timer 3 gives 0x32.
     * getSoundTimerSetting has to return a value here, because its getValue is called directly.
     */
    public byte[] getSwingTimerSettingRequest(FPModel.TIMER_SETTING arSwingTimer) {
        int loChangeValue = arSwingTimer.getValue() | (getSoundTimerSetting().getValue() << 4);
        return FPUtilities.prepareData(CLIENT_SWING_CONTROL_CHANGE.SWING_TIMER_SETTING_CHANGE.getValue(),
                loChangeValue);

    }

    /** Triggers a mobile based state (random, lights, off, etc) to be sent to the peripheral
     * @param arMobileState the mobile state to be set
     * @return If true was successful added to the buffer or immediately executed
     * */
    public boolean sendMobileStateRequest(FPConnectBaseModel.ACCESSORY_STATE arMobileState) {
        return sendRequestToPeripheral(getMovementRequest(arMobileState));
    }

    /**
     * Sends change type 3 with the accessory state's value.
     */
    public byte[] getMovementRequest(FPConnectBaseModel.ACCESSORY_STATE arMobileState) {
        return FPUtilities.prepareData(CLIENT_SWING_CONTROL_CHANGE.SWING_MOBILE_STATE_CHANGE.getValue(),
                arMobileState.getValue());
    }

    /**
     * Uses the same layout as getSwingTimerSettingRequest, with the sound timer in the high nibble
     * and the movement timer in the low one. When no sound timer is stored, the whole byte stays
     * 0, so the requested movement timer is not included either.
     */
    @Override
    public byte[] getMovementTimerRequest(FPModel.TIMER_SETTING arTimerSetting) {
        byte loNewByte = 0;
        if(obSoundTimerSetting != null) {
            loNewByte = (byte) ((obSoundTimerSetting.getValue() << 4) | arTimerSetting.getValue());
        }

        return FPUtilities.prepareData(CLIENT_SWING_CONTROL_CHANGE.SWING_TIMER_SETTING_CHANGE.getValue(),
                loNewByte);
    }

    /**
     * Mirror of getMovementTimerRequest: the new sound timer goes in the high nibble next to the
     * stored movement timer, and the byte stays 0 while no movement timer is stored.
     */
    @Override
    public byte[] soundTimerSettingRequest(FPModel.TIMER_SETTING arSoundTimerSetting) {
        byte loNewByte = 0;
        if(getMovementTimerSetting() != null) {
            loNewByte = (byte) ((arSoundTimerSetting.getValue() << 4) | getMovementTimerSetting().getValue());
        }
        return FPUtilities.prepareData(CLIENT_SWING_CONTROL_CHANGE.SWING_TIMER_SETTING_CHANGE.getValue(),
                loNewByte);
    }

    /**
     * Supplies change-type code 6 for volume changes; getSoundTimerChangeValue below supplies code
     * 4, the same code the timer requests use.
     */
    @Override
    public int getVolumeChangeType() {
        return CLIENT_SWING_CONTROL_CHANGE.SWING_SOUND_ABSOLUTE_CHANGE.getValue();
    }

    @Override
    public int getSoundTimerChangeValue() {
        return CLIENT_SWING_CONTROL_CHANGE.SWING_TIMER_SETTING_CHANGE.getValue();
    }

    /**
     * determineSmartMessages runs before any field is overwritten because it compares the profile
     * against the values still cached here. The method then copies speed, sound mode and accessory
     * state and has the parent update its own fields as well. modelUpdated and the verbose log
     * fire at most once per call, and only when at least one field changed. Returns whether
     * anything changed.
     */
    @Override
    public boolean updateModel(FPSwingServiceProfile arProfile) {
        boolean rvUpdated = false;
        // Check for smart connect messages
        determineSmartMessages(arProfile);

        // Swing Speed
        SWING_SPEED loNewSwingSpeed = arProfile.getSwingSpeed();
        if(obSwingSpeed != loNewSwingSpeed) {
            rvUpdated = true;
            obSwingSpeed = loNewSwingSpeed;
        }

        // Sound Mode
        SOUND_MODE_SWING loNewSoundMode = arProfile.getSoundMode();
        if(obSoundMode != loNewSoundMode) {
            rvUpdated = true;
            obSoundMode = loNewSoundMode;
        }

        // Move State
        FPConnectBaseModel.ACCESSORY_STATE loNewAccessoryState = arProfile.getAccessoryState();
        if(obAccessoryState != loNewAccessoryState) {
            rvUpdated = true;
            obAccessoryState = loNewAccessoryState;
        }

        // Model has been updated
        if(super.updateModel(arProfile)) {
            rvUpdated = true;
        }

        if(rvUpdated) {
            modelUpdated();
            Log.v(TAG, toString());
        }

        return rvUpdated;

    }

    /**
     * Collects up to three expiry transitions into a map for checkForNotification. Each message
     * maps to false when a value moves from a plain setting into the expiring range, and to true
     * when it moves back. Transitions count only while the profile reports CONNECTED, and the
     * parent's checks run first.
     */
    @Override
    public void determineSmartMessages(FPSwingServiceProfile arProfile) {
        // Let parent class handle its business, first
        super.determineSmartMessages(arProfile);

        // Store map locally
        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<>(3);

        // Expiring speed
        SWING_SPEED loNewSwingSpeed = arProfile.getSwingSpeed();
        // The bounds are strict, with SWING_SPEED_0_EXP_30S (8) as the pivot: a move from 3 to
        // 0x0B stores SWING_EXPIRING as false, a move from 0x0B to 3 stores it as true, and a move
        // to or from 8 itself matches neither branch.
        if (loNewSwingSpeed != obSwingSpeed && arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {

            if (loNewSwingSpeed.getValue() > SWING_SPEED.SWING_SPEED_0_EXP_30S.getValue() &&
                    obSwingSpeed.getValue() < SWING_SPEED.SWING_SPEED_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SWING_EXPIRING, false);
            } else if (loNewSwingSpeed.getValue() < SWING_SPEED.SWING_SPEED_0_EXP_30S.getValue() &&
                    obSwingSpeed.getValue() > SWING_SPEED.SWING_SPEED_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SWING_EXPIRING, true);
            }
        }

        // Expiring sound mode
        SOUND_MODE_SWING loNewSoundMode = arProfile.getSoundMode();
        if (loNewSoundMode != obSoundMode && arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {


            // Same pattern with MODE_NO_SOUND_EXP_30S (4) as the pivot. The message comes from
            // whichever side is expiring: the new mode when entering, the old mode when leaving.
            // E.g. MODE_MUSIC_1 to MODE_MUSIC_2_EXP_30S stores MUSIC_EXPIRING as false.
            if (loNewSoundMode.getValue() > SOUND_MODE_SWING.MODE_NO_SOUND_EXP_30S.getValue() &&
                    obSoundMode.getValue() < SOUND_MODE_SWING.MODE_NO_SOUND_EXP_30S.getValue()) {
                FPUIConstants.ISMART_MESSAGE loNOTIF = null;

                switch (loNewSoundMode) {
                    case MODE_MUSIC_1_EXP_30S:
                    case MODE_MUSIC_2_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case MODE_SFX_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;

                }

                loNewNotifications.put(loNOTIF, false);
            } else if (loNewSoundMode.getValue() < SOUND_MODE_SWING.MODE_NO_SOUND_EXP_30S.getValue() &&
                    obSoundMode.getValue() > SOUND_MODE_SWING.MODE_NO_SOUND_EXP_30S.getValue()) {

                FPUIConstants.ISMART_MESSAGE loNOTIF = null;

                switch (obSoundMode) {
                    case MODE_MUSIC_1_EXP_30S:
                    case MODE_MUSIC_2_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case MODE_SFX_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;
                }

                loNewNotifications.put(loNOTIF, true);
            }

        }

        FPConnectBaseModel.ACCESSORY_STATE loNewAccessoryState = arProfile.getAccessoryState();

        // Expiring motor & lights
        if (loNewAccessoryState != obAccessoryState && arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED &&
                (loNewAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON_EXP_30S || obAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON_EXP_30S)) {
            // Reached only when one side is MOTOR_ON_LIGHTS_ON_EXP_30S; comparing each side with
            // the value of MOTOR_OFF_LIGHTS_OFF_EXP_30S then chooses between the entering entry
            // (false) and the leaving entry (true) for MOBILE_EXPIRING.
            if (loNewAccessoryState.getValue() > FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue() &&
                    obAccessoryState.getValue() < FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_EXPIRING, false);
            } else if (loNewAccessoryState.getValue() < FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue() &&
                    obAccessoryState.getValue() > FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_EXPIRING, true);
            }

        }

        // Check for active notifications
        checkForNotification(loNewNotifications);


    }

    /**
     * Packs a full preset into four bytes: the literal 16, then sound mode over speed, accessory
     * state over volume level, and movement timer over sound timer, each pair as high and low
     * nibble. Example: MODE_MUSIC_1 (1) with SWING_SPEED_3 (3) gives 0x13 in the second byte.
     * Every preset field must be set, since each getValue is called directly, and the result of
     * the send is not returned.
     */
    @Override
    public void sendPresetsForModel(FPSwingModel arPresetModel) {

        FPLogFilter.v(TAG, "Will send presets for " + obUUID + " with " + arPresetModel.toString());

        // Package preset command (first byte is the preset change type)
        byte[] loPresetPackagedCommand = new byte[] {
                16,
                (byte)( (byte)(arPresetModel.obSoundMode.getValue() << 4) | (byte)arPresetModel.obSwingSpeed.getValue() ),
                (byte)((arPresetModel.obAccessoryState.getValue() << 4) | arPresetModel.obVolumeLevel.getValue()),
                (byte)( (byte)(arPresetModel.obMovementTimerSettings.getValue() << 4) | (byte)arPresetModel.obSoundTimerSetting.getValue())};

        FPLogFilter.v(TAG, "Sent preset model with UUID " + obUUID + " as \n" + arPresetModel.toString());

        // Send Peripheral the preset request
        sendRequestToPeripheral(loPresetPackagedCommand);
    }

    /**
     * Matches only when speed and sound mode are the identical constants, so an expiring variant
     * does not match its plain twin; the parent then checks its own fields.
     */
    @Override
    public boolean isPresetActiveForModel(FPSwingModel arPresetModel) {

        // Check if model is in the same state as the provided preset
        return obSwingSpeed == arPresetModel.obSwingSpeed
                && obSoundMode  == arPresetModel.obSoundMode
                && super.isPresetActiveForModel(arPresetModel);

    }
    /**
     * The anonymous TypeToken subclass keeps the generic type at runtime, so Gson can deserialize
     * into FPSwingModel, or into a String-keyed map of them in getTypeForHashMap.
     */
    @Override
    public Type getType() {
        return new TypeToken<FPSwingModel>(){}.getType();
    }

    @Override
    public Type getTypeForHashMap() { return new TypeToken<HashMap<String, FPSwingModel>>(){}.getType(); }

    /**
     * Needs both fields to be non-null, because toString is called on each.
     */
    @Override
    public String toString() {
        return String.format("Swing Speed: %s\nSound Mode: %s\n" +
                        "%s",
                obSwingSpeed.toString(), obSoundMode.toString(),
                super.toString());
    }

    /**
     * Builds a detached model with an empty UUID and name, pairing not requested and this
     * peripheral's type. It then sets all six fields that sendPresetsForModel reads to idle
     * values, so the model can be sent as a preset without any null field.
     */
    @Override
    public FPSwingModel getPausedPreset() {

        // Create new model with default settings for this peripheral
        FPSwingModel rvPausedSwingModel = new FPSwingModel("", "",
                FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_NOT_REQUESTED.getValue(), (FPBLEConstants.CONNECT_PERIPHERAL_TYPE) obPeripheralType);

        // Set the values of the preset command
        rvPausedSwingModel.obAccessoryState = FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF;
        rvPausedSwingModel.obSoundTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
        rvPausedSwingModel.obMovementTimerSettings = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
        rvPausedSwingModel.obSwingSpeed = SWING_SPEED.SWING_SPEED_0;
        rvPausedSwingModel.obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        rvPausedSwingModel.obSoundMode = SOUND_MODE_SWING.MODE_NO_SOUND;

        return rvPausedSwingModel;

    }

    /**
     * Sets the flag to true when accessory state, speed, volume or sound mode differs from the
     * idle values that getPausedPreset uses, and the else-if chain stops at the first difference.
     * A true passed in by the caller is never cleared, and the result is handed to the parent.
     */
    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean isAnyFeatureActive) {

        // Check whether any feature is active
        if (obAccessoryState != FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF) {
            isAnyFeatureActive = true;
        } else if (obSwingSpeed != SWING_SPEED.SWING_SPEED_0) {
            isAnyFeatureActive = true;
        } else if (obVolumeLevel != FPBLEConstants.VOLUME.LEVEL_0) {
            isAnyFeatureActive = true;
        } else if (obSoundMode != SOUND_MODE_SWING.MODE_NO_SOUND){
            isAnyFeatureActive = true;
        }

        super.checkActiveFeaturesAfterModelUpdate(isAnyFeatureActive);
    }

}
