/*
 * Tracks the last reported state of a soother peripheral (sound mode, bounce and sway speeds,
 * vibration frequency and motion timer) on top of the shared connected-peripheral base model. It
 * also turns requested settings into command byte arrays. Incoming service profiles pass through
 * updateModel, which first runs determineSmartMessages against the still-old fields to find moves
 * into or out of the expiring states, then copies the new values and calls modelUpdated. Each
 * setting has a build method that returns the bytes and a send method that hands them to
 * sendRequestToPeripheral; sendPresetsForModel packs several builds into one command. Nested enums
 * map wire integers to settings through SparseArray lookups.
 */
package com.brivono.api.models;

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

public class FPSootherModel extends FPConnectBaseModel<FPSootherServiceProfile, FPSootherModel> {

    private static final String TAG = FPSootherModel.class.getSimpleName();

    @Expose
    private SOUND_MODE_SOOTHER obSoundMode;

    @Expose
    private SOOTHER_BOUNCE_SPEED obBounceSpeed;

    @Expose
    private SOOTHER_SWAY_SPEED obSwaySpeed;

    @Expose
    private SOOTHER_VIBRATION_FREQ obVibrationFreq;

    @Expose
    private FPModel.TIMER_SETTING obMotionTimerSetting;

    public FPSootherModel(String arUUID, String arName, int arPairingStatus) {
        super(arUUID, arName, arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SOOTHER);
    }

    /**
     * Used only by getPausedPreset to build a detached preset with an empty UUID and name and a
     * pairing-requested status; that method then sets every setting explicitly.
     */
    private FPSootherModel() {
        this("", "", FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_REQUESTED.getValue());
    }

    public FPSootherModel(JSONObject arJSONObject) throws JSONException {
        super(arJSONObject);
    }

    /**
     * Calls the base defaults first, then resets all four motion and sound settings to their off
     * or zero value and the motion timer to ten minutes.
     */
    @Override
    public void setDefaults() {
        super.setDefaults();
        obMotionTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_10_MIN;
        obSoundMode = SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF;
        obBounceSpeed = SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0;
        obSwaySpeed = SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0;
        obVibrationFreq = SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0;
    }

    public SOUND_MODE_SOOTHER getSoundMode() {
        return obSoundMode;
    }

    public FPModel.TIMER_SETTING getMotionTimerSetting() {
        return obMotionTimerSetting;
    }

    public SOOTHER_BOUNCE_SPEED getBounceSpeed() {
        return obBounceSpeed;
    }

    public SOOTHER_SWAY_SPEED getSwaySpeed() {
        return obSwaySpeed;
    }

    public SOOTHER_VIBRATION_FREQ getVibrationFreq() {
        return obVibrationFreq;
    }

    @Override
    public int getLatestFirmwareVersion() {
        return 4;
    }

    @Override
    public String getFirmwareFileName() {
        // A format pattern; callers fill the zero-padded two-digit number and the single
        // character.
        return "fp_ble_fpcmr35_v%02d_img%c_bin.bin";
    }

    @Override
    public byte[] getMovementTimerRequest(FPModel.TIMER_SETTING arTimerSetting) {
        return new byte[0];
    }

    /**
     * Gives the shared base the soother's volume control code (2) rather than a fixed value.
     */
    @Override
    public int getVolumeChangeType(){
        return  CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_VOLUME_CHANGE.getValue();

    }

    @Override
    public int getSoundTimerChangeValue() {
        return CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_SOUND_TIMER_CHANGE.getValue();
    }

    @Override
    public boolean updateModel(FPSootherServiceProfile arProfile) {
        boolean rvUpdated = false;

        // Must run before the fields below are overwritten, because it detects transitions by
        // comparing the profile against the values still stored here.
        determineSmartMessages(arProfile);

        SOUND_MODE_SOOTHER loSoundMode = arProfile.getSoundMode();
        if (loSoundMode != obSoundMode) {
            rvUpdated = true;

            obSoundMode = loSoundMode;
        }

        SOOTHER_BOUNCE_SPEED loBounceSpeed = arProfile.getBounceSpeed();
        if (loBounceSpeed != obBounceSpeed) {
            rvUpdated = true;

            obBounceSpeed = loBounceSpeed;
        }

        SOOTHER_SWAY_SPEED loSwaySpeed = arProfile.getSwaySpeed();
        if (loSwaySpeed != obSwaySpeed) {
            rvUpdated = true;

            obSwaySpeed = loSwaySpeed;
        }

        SOOTHER_VIBRATION_FREQ loVibrationFreq = arProfile.getVibrationFreq();
        if (loVibrationFreq != obVibrationFreq){
            rvUpdated = true;
            obVibrationFreq = loVibrationFreq;
        }

        FPModel.TIMER_SETTING loMotionTimerSetting = arProfile.getMotionTimerSetting();
        if (loMotionTimerSetting != obMotionTimerSetting) {
            rvUpdated = true;

            obMotionTimerSetting = loMotionTimerSetting;
        }

        // The base update runs even when no soother field changed; its result is only ORed in, so
        // a base-only change still triggers modelUpdated.
        if (super.updateModel(arProfile)) {
            rvUpdated = true;
        }

        if (rvUpdated) {
            FPLogFilter.d(TAG, toString());
            modelUpdated();
        }

        return rvUpdated;
    }

    @Override
    public void determineSmartMessages(FPSootherServiceProfile arProfile) {

        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<>(3);
        boolean loIsConnected = false;

        // Any status other than CONNECTED leaves loIsConnected false, so every block below is
        // skipped and an empty map is passed on.
        if (arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED)
        {
            loIsConnected = true;
        }


        SOUND_MODE_SOOTHER loNewSoundMode = arProfile.getSoundMode();

        if (loIsConnected && loNewSoundMode != obSoundMode) {
            // Sound modes split around SOOTHER_MODE_SOUND_OFF_EXP_30S (4): for example, MUSIC (1)
            // to MUSIC_EXP_30S (5) passes 5 > 4 and 1 < 4, so MUSIC_EXPIRING is stored as false.
            // Any move to or from value 4 itself matches neither branch.
            if (loNewSoundMode.getValue() > SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF_EXP_30S.getValue()
                    && obSoundMode.getValue() < SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF_EXP_30S.getValue()) {
                // Values above 4 are only 5, 6 and 7, and the switch covers all three, so loNOTIF
                // is never null when it is stored.
                FPUIConstants.ISMART_MESSAGE loNOTIF = null;
                switch (loNewSoundMode) {
                    case SOOTHER_MODE_MUSIC_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case SOOTHER_MODE_SFX_2_EXP_30S:
                    case SOOTHER_MODE_SFX_1_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;
                }

                loNewNotifications.put(loNOTIF, false);
            } else if (loNewSoundMode.getValue() < SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF_EXP_30S.getValue()
                    && obSoundMode.getValue() > SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF_EXP_30S.getValue()) {
                // Reverse transition: the message is chosen from the old mode, because the new
                // mode is a plain one; for example, SFX_1_EXP_30S (6) to SFX_1 (2) stores
                // SFX_EXPIRING as true.
                FPUIConstants.ISMART_MESSAGE loNOTIF = null;
                switch (obSoundMode) {
                    case SOOTHER_MODE_MUSIC_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case SOOTHER_MODE_SFX_2_EXP_30S:
                    case SOOTHER_MODE_SFX_1_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;
                }

                loNewNotifications.put(loNOTIF, true);
            }
        }

        SOOTHER_BOUNCE_SPEED loNewBounceSpeed = arProfile.getBounceSpeed();

        // Bounce speeds split around SOOTHER_BOUNCE_SPEED_0_EXP_30S (8); for example, speed 3 to
        // 3_EXP_30S (11) stores MOBILE_MOTION_EXPIRING as false.
        if (loIsConnected && loNewBounceSpeed != obBounceSpeed) {
            if (loNewBounceSpeed.getValue() > SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0_EXP_30S.getValue()
                    && obBounceSpeed.getValue() < SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, false);
            } else if (loNewBounceSpeed.getValue() < SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0_EXP_30S.getValue()
                    && obBounceSpeed.getValue() > SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, true);
            }
        }

        // Sway uses the same MOBILE_MOTION_EXPIRING key as bounce, so a sway transition replaces
        // the bounce entry in the map.
        SOOTHER_SWAY_SPEED loNewSwaySpeed = arProfile.getSwaySpeed();
        if(loIsConnected && loNewSwaySpeed != obSwaySpeed) {
            if (loNewSwaySpeed.getValue() > SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0_EXP_30S.getValue()
                    && obSwaySpeed.getValue() < SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, false);
            } else if (loNewSwaySpeed.getValue() < SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0_EXP_30S.getValue()
                    && obSwaySpeed.getValue() > SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, true);
            }
        }

        // Vibration is checked last, so when several motion settings cross the threshold in one
        // profile, the vibration result is the one kept for MOBILE_MOTION_EXPIRING.
        SOOTHER_VIBRATION_FREQ loVibrationFreq = arProfile.getVibrationFreq();
        if(loIsConnected && loVibrationFreq != obVibrationFreq) {
            if (loVibrationFreq.getValue() > SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0_EXP_30S.getValue()
                    && obVibrationFreq.getValue() < SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, false);
            } else if (loVibrationFreq.getValue() < SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0_EXP_30S.getValue()
                    && obVibrationFreq.getValue() > SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0_EXP_30S.getValue()) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, true);
            }
        }

        checkForNotification(loNewNotifications);

    }

    @Override
    public String toString() {
        // Every soother field must be non-null here, or the toString calls throw a
        // NullPointerException.
        return String.format ("Soother :\nMotion Timer: %s\nSound Mode: %s\nBounce Speed: %s\n" +
                "Sway Speed: %s\nVibration Freq: %s\n%s", obMotionTimerSetting.toString(),
                obSoundMode.toString(), obBounceSpeed.toString(), obSwaySpeed.toString(), obVibrationFreq.toString(), super.toString());
    }

    /**
     * Command codes sent as the first argument to FPUtilities.prepareData. Codes run 0 to 6, and
     * get returns null for any other value, because the SparseArray has no entry for it.
     */
    public enum CLIENT_SOOTHER_CONTROL_CHANGE {
        SOOTHER_BOUNCE_SPEED_CHANGE(0),
        SOOTHER_SWAY_SPEED_CHANGE(1),
        SOOTHER_VOLUME_CHANGE(2),
        SOOTHER_SOUND_MODE_CHANGE(3),
        SOOTHER_VIBRATION_FREQ_CHANGE(4),
        SOOTHER_MOTION_TIMER_CHANGE(5),
        SOOTHER_SOUND_TIMER_CHANGE(6);

        /**
         * Filled once in the static block. The keys are appended in ascending order, matching
         * declaration order.
         */
        private static final SparseArray<CLIENT_SOOTHER_CONTROL_CHANGE> obLookup = new SparseArray<CLIENT_SOOTHER_CONTROL_CHANGE>(values().length);

        static {
            for (CLIENT_SOOTHER_CONTROL_CHANGE c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obClientSootherControlChange;

        CLIENT_SOOTHER_CONTROL_CHANGE(final int arClientSootherControlChange) {
            obClientSootherControlChange = arClientSootherControlChange;
        }

        public static CLIENT_SOOTHER_CONTROL_CHANGE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obClientSootherControlChange;
        }
    }

    /**
     * Each _EXP_30S mode is its plain mode plus 4, for example MUSIC 1 and MUSIC_EXP_30S 5;
     * determineSmartMessages relies on this split around value 4.
     */
    public enum SOUND_MODE_SOOTHER {
        SOOTHER_MODE_SOUND_OFF(0),
        SOOTHER_MODE_MUSIC(1),
        SOOTHER_MODE_SFX_1(2),
        SOOTHER_MODE_SFX_2(3),
        SOOTHER_MODE_SOUND_OFF_EXP_30S(4),
        SOOTHER_MODE_MUSIC_EXP_30S(5),
        SOOTHER_MODE_SFX_1_EXP_30S(6),
        SOOTHER_MODE_SFX_2_EXP_30S(7);

        private static final SparseArray<SOUND_MODE_SOOTHER> obLookup
                = new SparseArray<SOUND_MODE_SOOTHER>(values().length);

        static {
            for (SOUND_MODE_SOOTHER c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obSoundModeSoother;

        SOUND_MODE_SOOTHER(final int arSoundModeSoother) {
            obSoundModeSoother = arSoundModeSoother;
        }

        /**
         * Unknown wire values fall back to SOOTHER_MODE_SOUND_OFF rather than null; for example,
         * get(9) returns SOUND_OFF.
         */
        public static SOUND_MODE_SOOTHER get(int arValue) {
            SOUND_MODE_SOOTHER rvValue = obLookup.get(arValue);

            if (rvValue == null) {
                rvValue = SOOTHER_MODE_SOUND_OFF;
            }

            return rvValue;
        }

        public int getValue() {
            return obSoundModeSoother;
        }

    }

    /**
     * Each _EXP_30S speed is its plain speed plus 8; for example, speed 2 maps to 10. Value 7 is
     * not defined, and the highest value, 14, still fits in four bits for preset packing.
     */
    public enum SOOTHER_BOUNCE_SPEED {
        SOOTHER_BOUNCE_SPEED_0(0),
        SOOTHER_BOUNCE_SPEED_1(1),
        SOOTHER_BOUNCE_SPEED_2(2),
        SOOTHER_BOUNCE_SPEED_3(3),
        SOOTHER_BOUNCE_SPEED_4(4),
        SOOTHER_BOUNCE_SPEED_5(5),
        SOOTHER_BOUNCE_SPEED_6(6),
        SOOTHER_BOUNCE_SPEED_0_EXP_30S(8),
        SOOTHER_BOUNCE_SPEED_1_EXP_30S(9),
        SOOTHER_BOUNCE_SPEED_2_EXP_30S(10),
        SOOTHER_BOUNCE_SPEED_3_EXP_30S(11),
        SOOTHER_BOUNCE_SPEED_4_EXP_30S(12),
        SOOTHER_BOUNCE_SPEED_5_EXP_30S(13),
        SOOTHER_BOUNCE_SPEED_6_EXP_30S(14);

        private static final SparseArray<SOOTHER_BOUNCE_SPEED> obLookup = new SparseArray<SOOTHER_BOUNCE_SPEED>(values().length);

        static {
            for (SOOTHER_BOUNCE_SPEED c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obSootherBounceSpeed;

        SOOTHER_BOUNCE_SPEED(final int arSootherBounceSpeed) {
            obSootherBounceSpeed = arSootherBounceSpeed;
        }

        /**
         * Unknown values fall back to SOOTHER_BOUNCE_SPEED_0; for example, get(7) returns speed 0
         * because 7 has no entry.
         */
        public static SOOTHER_BOUNCE_SPEED get(int arValue) {
            SOOTHER_BOUNCE_SPEED rvValue = obLookup.get(arValue);

            if (rvValue == null) {
                rvValue = SOOTHER_BOUNCE_SPEED_0;
            }

            return rvValue;
        }

        public int getValue() {
            return obSootherBounceSpeed;
        }
    }

    /**
     * Same layout as the bounce speeds: plain values 0 to 6, expiring values 8 to 14, and 7
     * unused.
     */
    public enum SOOTHER_SWAY_SPEED {
        SOOTHER_SWAY_SPEED_0(0),
        SOOTHER_SWAY_SPEED_1(1),
        SOOTHER_SWAY_SPEED_2(2),
        SOOTHER_SWAY_SPEED_3(3),
        SOOTHER_SWAY_SPEED_4(4),
        SOOTHER_SWAY_SPEED_5(5),
        SOOTHER_SWAY_SPEED_6(6),
        SOOTHER_SWAY_SPEED_0_EXP_30S(8),
        SOOTHER_SWAY_SPEED_1_EXP_30S(9),
        SOOTHER_SWAY_SPEED_2_EXP_30S(10),
        SOOTHER_SWAY_SPEED_3_EXP_30S(11),
        SOOTHER_SWAY_SPEED_4_EXP_30S(12),
        SOOTHER_SWAY_SPEED_5_EXP_30S(13),
        SOOTHER_SWAY_SPEED_6_EXP_30S(14);

        private static final SparseArray<SOOTHER_SWAY_SPEED> obLookup = new SparseArray<SOOTHER_SWAY_SPEED>(values().length);

        static {
            for (SOOTHER_SWAY_SPEED c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obSootherSwaySpeed;

        SOOTHER_SWAY_SPEED(final int arSootherSwaySpeed) {
            obSootherSwaySpeed = arSootherSwaySpeed;
        }

        /**
         * Unknown values fall back to SOOTHER_SWAY_SPEED_0.
         */
        public static SOOTHER_SWAY_SPEED get(int arValue) {
            SOOTHER_SWAY_SPEED rvValue = obLookup.get(arValue);

            if (rvValue == null) {
                rvValue = SOOTHER_SWAY_SPEED_0;
            }

            return rvValue;
        }

        public int getValue() {
            return obSootherSwaySpeed;
        }
    }

    /**
     * Same layout as the speeds: plain values 0 to 6, expiring values 8 to 14, and 7 unused.
     */
    public enum SOOTHER_VIBRATION_FREQ {

        SOOTHER_VIBRATION_FREQ_0(0),
        SOOTHER_VIBRATION_FREQ_1(1),
        SOOTHER_VIBRATION_FREQ_2(2),
        SOOTHER_VIBRATION_FREQ_3(3),
        SOOTHER_VIBRATION_FREQ_4(4),
        SOOTHER_VIBRATION_FREQ_5(5),
        SOOTHER_VIBRATION_FREQ_6(6),
        SOOTHER_VIBRATION_FREQ_0_EXP_30S(8),
        SOOTHER_VIBRATION_FREQ_1_EXP_30S(9),
        SOOTHER_VIBRATION_FREQ_2_EXP_30S(10),
        SOOTHER_VIBRATION_FREQ_3_EXP_30S(11),
        SOOTHER_VIBRATION_FREQ_4_EXP_30S(12),
        SOOTHER_VIBRATION_FREQ_5_EXP_30S(13),
        SOOTHER_VIBRATION_FREQ_6_EXP_30S(14);

        private static final SparseArray<SOOTHER_VIBRATION_FREQ> obLookup = new SparseArray<SOOTHER_VIBRATION_FREQ>(values().length);

        static {
            for (SOOTHER_VIBRATION_FREQ c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }
        private int obSootherVibrationFreq;

        SOOTHER_VIBRATION_FREQ(final int arSootherVibrationFreq) {
            obSootherVibrationFreq = arSootherVibrationFreq;
        }

        /**
         * Unknown values fall back to SOOTHER_VIBRATION_FREQ_0.
         */
        public static SOOTHER_VIBRATION_FREQ get(int arValue) {
            SOOTHER_VIBRATION_FREQ rvValue = obLookup.get(arValue);

            if (rvValue == null) {
                rvValue = SOOTHER_VIBRATION_FREQ_0;
            }

            return rvValue;
        }

        public int getValue() {
            return obSootherVibrationFreq;
        }

    }

    @Override
    public byte[] soundTimerSettingRequest(FPModel.TIMER_SETTING arTimerValue) {
        FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING loSootherTimerValue
                = FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.getSleeperSootherTimerForTimer(arTimerValue);

        return FPUtilities.prepareData(getSoundTimerChangeValue(), loSootherTimerValue.getValue());
    }


    /**
     * Returns whatever sendRequestToPeripheral reports for the built bytes.
     */
    public boolean sendMotionTimerRequest(FPModel.TIMER_SETTING arTimerValue) {
        return sendRequestToPeripheral(motionTimerRequest(arTimerValue));
    }

    /**
     * Same timer conversion as soundTimerSettingRequest, but under control code 5.
     * sendPresetsForModel also reuses it to get the packed motion-timer value.
     */
    public byte[] motionTimerRequest(FPModel.TIMER_SETTING arTimerValue) {
        FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING loSootherTimerValue
                = FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.getSleeperSootherTimerForTimer(arTimerValue);

        return FPUtilities.prepareData(CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_MOTION_TIMER_CHANGE.getValue(), loSootherTimerValue.getValue());
    }

    public boolean sendSoundModeRequest(SOUND_MODE_SOOTHER soundMode) {
        return sendRequestToPeripheral(soundModeRequest(soundMode));
    }

    /**
     * The enum value goes out as is, so an _EXP_30S mode sends its raw value (5 to 7).
     */
    public byte[] soundModeRequest(SOUND_MODE_SOOTHER soundMode) {
        return FPUtilities.prepareData(CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_SOUND_MODE_CHANGE.getValue(), soundMode.getValue());
    }

    public boolean sendBounceSpeedRequest(SOOTHER_BOUNCE_SPEED bounceSpeed) {
        return sendRequestToPeripheral(bounceSpeedRequest(bounceSpeed));
    }

    public byte[] bounceSpeedRequest(SOOTHER_BOUNCE_SPEED bounceSpeed) {
        return FPUtilities.prepareData(CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_BOUNCE_SPEED_CHANGE.getValue(), bounceSpeed.getValue());
    }

    public boolean sendSwaySpeedRequest(SOOTHER_SWAY_SPEED swaySpeed) {
        return sendRequestToPeripheral(swaySpeedRequest(swaySpeed));
    }

    public byte[] swaySpeedRequest(SOOTHER_SWAY_SPEED swaySpeed) {
        return FPUtilities.prepareData(CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_SWAY_SPEED_CHANGE.getValue(), swaySpeed.getValue());
    }

    public boolean sendVibrationFreqRequest(SOOTHER_VIBRATION_FREQ vibrationFreq){
        return  sendRequestToPeripheral(vibrationFreqRequest(vibrationFreq));
    }

    public byte[] vibrationFreqRequest( SOOTHER_VIBRATION_FREQ vibrationFreq){
        return FPUtilities.prepareData( CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_VIBRATION_FREQ_CHANGE.getValue(),vibrationFreq.getValue());
    }


    /**
     * Clamping happens in the build method, so this send path and preset packing both get a level
     * within 0 to 6.
     */
    public boolean sendSootherVolumeChangeRequest(FPBLEConstants.VOLUME volumeLevel){

        return sendRequestToPeripheral(sootherVolumeChangeRequest(volumeLevel));
    }

    /**
     * Clamps the requested level into LEVEL_0 to LEVEL_6 before encoding; for example, a level
     * above LEVEL_6 is sent as LEVEL_6.
     */
    public byte[] sootherVolumeChangeRequest(FPBLEConstants.VOLUME arVolumeLevel){

        if (arVolumeLevel.getValue() > FPBLEConstants.VOLUME.LEVEL_6.getValue())
        {
            arVolumeLevel = FPBLEConstants.VOLUME.LEVEL_6;
        }
        else if (arVolumeLevel.getValue() < FPBLEConstants.VOLUME.LEVEL_0.getValue())
        {
            arVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        }

        return FPUtilities.prepareData(CLIENT_SOOTHER_CONTROL_CHANGE.SOOTHER_VOLUME_CHANGE.getValue(), arVolumeLevel.getValue());
    }

    /**
     * Steps the stored volume by one, clamped to 0 to 6. For example, at LEVEL_6, VOLUME_PLUS
     * gives 7, which is clamped back to 6. Any value other than VOLUME_PLUS steps down.
     */
    public byte[] volumeChangeRequest(FPConnectBaseModel.SOUND_VOLUME arSoundVolume) {

        int loNewVolumeLevel = obVolumeLevel.getValue();
        if (arSoundVolume == FPConnectBaseModel.SOUND_VOLUME.VOLUME_PLUS)
        {
            loNewVolumeLevel++;
            if (loNewVolumeLevel > FPBLEConstants.VOLUME.LEVEL_6.getValue())
            {
                loNewVolumeLevel = FPBLEConstants.VOLUME.LEVEL_6.getValue();
            }
        }
        else
        {
            loNewVolumeLevel--;
            if (loNewVolumeLevel < FPBLEConstants.VOLUME.LEVEL_0.getValue())
            {
                loNewVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0.getValue();
            }
        }

        return sootherVolumeChangeRequest(FPBLEConstants.VOLUME.get(loNewVolumeLevel));
    }

    /**
     * Takes the second byte of each single-setting request and combines pairs as high and low
     * nibbles. For example, second bytes 2 (sway) and 3 (bounce) give 0x23. Each low-nibble value
     * must fit in four bits, or it bleeds into the high nibble. The sound timer byte is sent
     * unpacked.
     */
    @Override
    public void sendPresetsForModel(FPSootherModel arPresetModel) {

        // Packs two 4-bit settings per byte after the model id
        byte[] loPresetPackagedCommand = new byte[]
                {
                        16,
                        (byte) ((swaySpeedRequest(arPresetModel.getSwaySpeed())[1] << 4) | bounceSpeedRequest(arPresetModel.getBounceSpeed())[1]),
                        (byte) ((soundModeRequest(arPresetModel.getSoundMode())[1] << 4) | sootherVolumeChangeRequest(arPresetModel.obVolumeLevel)[1]),
                        (byte) ((motionTimerRequest(arPresetModel.getMotionTimerSetting())[1] << 4) | vibrationFreqRequest(arPresetModel.getVibrationFreq())[1]),
                        soundTimerSettingRequest(arPresetModel.obSoundTimerSetting)[1]
                };

        // Logs this model's UUID, not the preset's, since presets such as getPausedPreset carry an
        // empty one.
        FPLogFilter.v(TAG, "Sent preset model with UUID "+obUUID+" as \n" + arPresetModel.toString());

        // The boolean result of the send is ignored, so callers get no signal if it fails.
        sendRequestToPeripheral(loPresetPackagedCommand);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic type at runtime so Gson can deserialize
     * into this model.
     */
    @Override
    public Type getType() {

        return new TypeToken<FPSootherModel>() {
        }.getType();
    }

    @Override
    public Type getTypeForHashMap() {
        return new TypeToken<HashMap<String, FPSootherModel>>() {
        }.getType();
    }

    @Override
    public boolean isPresetActiveForModel(FPSootherModel arPresetModel) {
        if (obMotionTimerSetting != arPresetModel.getMotionTimerSetting()
                || obSoundMode != arPresetModel.getSoundMode()
                || obBounceSpeed != arPresetModel.getBounceSpeed()
                || obSwaySpeed != arPresetModel.getSwaySpeed()
                || obVibrationFreq != arPresetModel.getVibrationFreq()) {
            return false;
        }

        return super.isPresetActiveForModel(arPresetModel);

    }

    @Override
    public FPSootherModel getPausedPreset() {
        FPSootherModel rvPausedSootherModel = new FPSootherModel();

        rvPausedSootherModel.obMotionTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
        rvPausedSootherModel.obSoundMode = SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF;
        rvPausedSootherModel.obBounceSpeed = SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0;
        rvPausedSootherModel.obSwaySpeed = SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0;
        rvPausedSootherModel.obVibrationFreq = SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0;

        // Volume and sound timer are base-model fields, set here so the preset also carries them
        // into sendPresetsForModel.
        rvPausedSootherModel.obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        rvPausedSootherModel.obSoundTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;

        return rvPausedSootherModel;

    }

    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean isAnyFeatureActive) {

        // The non-short-circuit | evaluates every comparison; with booleans the result is the same
        // as ||, and once the flag is true it stays true.
        isAnyFeatureActive = obSoundMode != SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF | isAnyFeatureActive;
        isAnyFeatureActive = obBounceSpeed != SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0 | isAnyFeatureActive;
        isAnyFeatureActive = obSwaySpeed != SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0 | isAnyFeatureActive;
        isAnyFeatureActive = obVibrationFreq != SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0 | isAnyFeatureActive;

        super.checkActiveFeaturesAfterModelUpdate(isAnyFeatureActive);
    }
}
