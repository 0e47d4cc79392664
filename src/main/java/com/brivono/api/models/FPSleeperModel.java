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

/**
 * FPSleeperModel is the base class for a Sleeper model
 */
public class FPSleeperModel<T extends FPSleeperServiceProfile, U extends FPSleeperModel> extends FPConnectBaseModel<T,U> {

    /**
     * TAG
     */
    private static final String TAG = FPSleeperModel.class.getSimpleName();

    /**
     * Sleeper sound mode
     */
    @Expose
    protected SOUND_MODE_SLEEPER obSoundMode;

    /**
     * Sleeper motion
     */
    @Expose
    protected SLEEPER_MOTION obSleeperMotion;

    /**
     * Sleeper vibration
     */
    @Expose
    protected SLEEPER_VIBRATION obSleeperVibration;

    /**
     * Sleeper motion timer
     */
    @Expose
    protected FPModel.TIMER_SETTING obSleeperMotionTimer;

    /**
     * Sleeper soft power
     */
    @Expose
    protected SLEEPER_SOFT_POWER obSoftPower;

    /**
     * When set, a soft power on command is sent before the next request to the peripheral
     */
    protected boolean obNeedToSendSoftPowerOn;

    /**
     * FPSleeperModel constructor
     * @param arUUID UUID of the sleeper
     * @param arName The name of the sleeper model
     */
    public FPSleeperModel(String arUUID, String arName) {
        // New models start with the PAIRING_REQUESTED status.
        this(arUUID, arName, FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_REQUESTED.getValue());
    }

    public FPSleeperModel(String arUUID, String arName, int arPairingStatus) {
        // The two- and three-argument forms always register the model as SLEEPER.
        super(arUUID, arName, arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SLEEPER);
    }

    /**
     * Lets a subclass pass another peripheral type, such as DELUXE_SLEEPER, which changes the
     * firmware version and file name chosen below.
     */
    public FPSleeperModel(String arUUID, String arName, int arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE arModelType) {
        super(arUUID, arName, arPairingStatus, arModelType);
    }

    /**
     * FPSleeperModel constructor from a JSONObject
     * @param arJSONObject The JSONObject
     * @throws JSONException
     */
    public FPSleeperModel(JSONObject arJSONObject) throws JSONException {
        super(arJSONObject);
    }

    /**
     * Set default values for the Sleeper model
     */
    @Override
    public void setDefaults() {
        super.setDefaults();
        obSleeperMotionTimer = FPModel.TIMER_SETTING.TIMER_VALUE_10_MIN;
        obSoundMode = SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF;
        obSleeperMotion = SLEEPER_MOTION.SLEEPER_MOTION_OFF;
        obSleeperVibration = SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF;
        obSoftPower = SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_OFF;
        // Starts set, so the first request after defaults is preceded by a soft power on while
        // soft power is still OFF.
        obNeedToSendSoftPowerOn = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected float getBatterySlope() {
        return 0;
    }

    @Override
    protected float getBatteryOffset() {
        return 0;
    }

    /**
     * Returns latest firmware version
     * @return The latest firmware available
     */
    @Override
    public int getLatestFirmwareVersion() {
        int rvFirmwareVersion;
        // DELUXE_SLEEPER reports firmware 1 and every other peripheral type reports 7.
        // obPeripheralType must hold a CONNECT_PERIPHERAL_TYPE for this cast to succeed.
        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loPeripheral = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE) obPeripheralType;
        switch(loPeripheral) {
            case DELUXE_SLEEPER:
                rvFirmwareVersion = 1;
                break;
            default:
                rvFirmwareVersion = 7;
                break;
        }
        return rvFirmwareVersion;
    }

    /**
     * Gets firmware file name for OTA
     * @return the firmware file name format
     */
    @Override
    public String getFirmwareFileName() {
        String rvFirmwareFilename;
        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loPeripheral = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE) obPeripheralType;
        switch(loPeripheral) {
            case DELUXE_SLEEPER:
                // The name is a format string taking a two-digit zero-padded version and an image
                // character. For example, formatting the default pattern with 7 and 'A' gives
                // fp_ble_fpcmp94_v07_imgA_bin.bin.
                rvFirmwareFilename = "fp_ble_fpdpv51_v%02d_img%c_bin.bin";
                break;
            default:
                rvFirmwareFilename = "fp_ble_fpcmp94_v%02d_img%c_bin.bin";
                break;
        }
        return rvFirmwareFilename;
    }

    /**
     * Creates request to set movement timer
     * @param arTimerSetting the timer setting to change
     * @return byte[] data to send to the peripheral
     */
    @Override
    public byte[] getMovementTimerRequest(FPModel.TIMER_SETTING arTimerSetting) {
        //No movement for sleepers
        return new byte[0];
    }

    /**
     * Return the volume change value for the sleeper
     * @return the value denoting the volume change request
     */
    @Override
    public int getVolumeChangeType() {
        return CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_VOLUME_CHANGE.getValue();
    }

    /**
     * Return the sound timer change value for the sleeper
     * @return the value denoting the sound timer change value
     */
    @Override
    public int getSoundTimerChangeValue() {
        return CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_SOUND_TIMER_CHANGE.getValue();
    }

    /**
     * Gets the current vibration setting
     * @return the current vibration setting
     */
    public SLEEPER_VIBRATION getSleeperVibration() {
        return obSleeperVibration;
    }

    /**
     * Gets the current sound mode
     * @return the current sound mode
     */
    public SOUND_MODE_SLEEPER getSoundMode() {
        return obSoundMode;
    }

    /**
     * Gets the current motion mode
     * @return the current motion mode
     */
    public SLEEPER_MOTION getSleeperMotion() {
        return obSleeperMotion;
    }

    /**
     * Gets the current motion timer
     * @return the current motion timer
     */
    public FPModel.TIMER_SETTING getSleeperMotionTimer() {
        return obSleeperMotionTimer;
    }

    /**
     * Gets the soft power mode of the sleeper
     * @return soft power mode of the sleeper
     */
    public SLEEPER_SOFT_POWER getSoftPower() {
        return obSoftPower;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateModel(T arProfile) {
        // Smart messages must be worked out before checkModelUpdated, since they compare the
        // profile with the old field values that checkModelUpdated overwrites.
        determineSmartMessages(arProfile);
        boolean rvUpdated = checkModelUpdated(arProfile);
        // The superclass update sits in its own statement so it always runs; folding it into an ||
        // after rvUpdated would skip it whenever this class had already seen a change.
        if (super.updateModel(arProfile)) {
            rvUpdated = true;
        }
        if (rvUpdated) {
            FPLogFilter.d(TAG, toString());
            modelUpdated();
        }
        return rvUpdated;
    }

    /**
     * Check if the model was updated
     * @param arProfile the profile to check against
     * @return true if model updated, else false
     */
    protected boolean checkModelUpdated(T arProfile) {
        boolean rvUpdated = false;

        SOUND_MODE_SLEEPER loSoundMode = arProfile.getSoundMode();
        if (loSoundMode != obSoundMode) {
            rvUpdated = true;
            obSoundMode = loSoundMode;
        }
        SLEEPER_MOTION loSleeperMotion = arProfile.getSleeperMotion();
        if (loSleeperMotion != obSleeperMotion) {
            rvUpdated = true;
            obSleeperMotion = loSleeperMotion;
        }
        SLEEPER_VIBRATION loSleeperVibration = arProfile.getSleeperVibration();
        if (loSleeperVibration != obSleeperVibration) {
            rvUpdated = true;
            obSleeperVibration = loSleeperVibration;
        }
        FPModel.TIMER_SETTING loSleeperMotionTimer = arProfile.getSleeperMotionTimer();
        if (loSleeperMotionTimer != obSleeperMotionTimer) {
            rvUpdated = true;
            obSleeperMotionTimer = loSleeperMotionTimer;
        }
        SLEEPER_SOFT_POWER loSoftPower = arProfile.getSoftPower();
        if (loSoftPower != obSoftPower) {
            rvUpdated = true;
            obSoftPower = loSoftPower;
            // The flag is set again only when the reported soft power changes: a change to OFF
            // sets it and a change to ON clears it. A profile that keeps reporting OFF leaves the
            // flag as it was.
            obNeedToSendSoftPowerOn = (obSoftPower == SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_OFF);
        }

        return rvUpdated;
    }

    /**
     * Parse the profile update and see if a notification needs to be shown
     */
    @Override
    public void determineSmartMessages(T arProfile) {
        // Holds at most three entries, one per feature. The map is passed on even when empty.
        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<>(3);

        boolean loIsConnected = (arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED);

        final SOUND_MODE_SLEEPER loNewSoundMode = arProfile.getSoundMode();
        // Only transitions seen while connected add an entry. Sound modes 9 to 12 are the
        // 30-second expiring forms of modes 1 to 4, each being the base value plus 8, and 8 is the
        // expiring form of sound off. A change from a normal mode (below 8) to an expiring one
        // (above 8) puts the matching message with false, and the change back puts it with true.
        // Mode 8 itself produces no entry, and neither does a move between two expiring modes or
        // between two normal ones. Example: MUSIC (1) to MUSIC_EXP_30S (9) gives 9 > 8 and 1 < 8,
        // so MUSIC_EXPIRING maps to false.
        if (loIsConnected && (loNewSoundMode != obSoundMode)) {
            if ((loNewSoundMode.getValue() > SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF_EXP_30S.getValue()) &&
                    (obSoundMode.getValue() < SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF_EXP_30S.getValue())) {
                com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE loNOTIF = null;
                // Every mode above 8 has a case, so the message is never null in this branch. Both
                // sound effects share SFX_EXPIRING.
                switch (loNewSoundMode) {
                    case SLEEPER_MODE_MUSIC_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case SLEEPER_MODE_WHITE_NOISE_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.WHITE_NOISE_EXPIRING;
                        break;
                    case SLEEPER_MODE_SFX_2_EXP_30S:
                    case SLEEPER_MODE_SFX_1_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;
                }
                loNewNotifications.put(loNOTIF, false);
            } else if ((loNewSoundMode.getValue() < SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF_EXP_30S.getValue()) &&
                    (obSoundMode.getValue() > SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF_EXP_30S.getValue())) {
                com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE loNOTIF = null;
                // Switches on the old mode, because the new one is a normal mode with no expiring
                // message of its own.
                switch (obSoundMode) {
                    case SLEEPER_MODE_MUSIC_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case SLEEPER_MODE_WHITE_NOISE_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.WHITE_NOISE_EXPIRING;
                        break;
                    case SLEEPER_MODE_SFX_2_EXP_30S:
                    case SLEEPER_MODE_SFX_1_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;
                }
                loNewNotifications.put(loNOTIF, true);
            }
        }
        final SLEEPER_MOTION loNewSleeperMotion = arProfile.getSleeperMotion();
        if (loIsConnected && (loNewSleeperMotion != obSleeperMotion)) {
            // Same rule for motion, where the expiring forms are the base plus 4: FAST (1) becomes
            // 5 and SLOW (2) becomes 6, with 4 as the split point. Both speeds share one message.
            if ((loNewSleeperMotion.getValue() > SLEEPER_MOTION.SLEEPER_MOTION_OFF_EXP_30S.getValue()) &&
                    (obSleeperMotion.getValue() < SLEEPER_MOTION.SLEEPER_MOTION_OFF_EXP_30S.getValue())) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, false);
            } else if ((loNewSleeperMotion.getValue() < SLEEPER_MOTION.SLEEPER_MOTION_OFF_EXP_30S.getValue()) &&
                    (obSleeperMotion.getValue() > SLEEPER_MOTION.SLEEPER_MOTION_OFF_EXP_30S.getValue())) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, true);
            }
        }

        final SLEEPER_VIBRATION loNewSleeperVibration = arProfile.getSleeperVibration();
        if (loIsConnected && (loNewSleeperVibration != obSleeperVibration)) {
            // Same rule for vibration, with the expiring forms at the base plus 8 and OFF_EXPIRING
            // (8) as the split point. All four levels share one message.
            if ((loNewSleeperVibration.getValue() > SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF_EXPIRING.getValue()) &&
                    (obSleeperVibration.getValue() < SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF_EXPIRING.getValue())) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.VIBRATION_EXPIRING, false);
            } else if ((loNewSleeperVibration.getValue() < SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF_EXPIRING.getValue()) &&
                    (obSleeperVibration.getValue() > SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF_EXPIRING.getValue())) {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.VIBRATION_EXPIRING, true);
            }
        }

        checkForNotification(loNewNotifications);
    }

    @Override
    public String toString() {
        // All five fields must be non-null here, as setDefaults leaves them.
        return String.format("Sleeper :\nMotion Timer: %s\nSound Mode: %s\nSleeper Motion: %s\nSleeper Vibration: %s\nPower: %s" +
                        "\n%s"
                , obSleeperMotionTimer.toString(), obSoundMode.toString(), obSleeperMotion.toString(), obSleeperVibration.toString(),
                obSoftPower.toString(), super.toString());
    }

    /**
     * Sends the request to peripheral
     * @param arDataToSend the byte[] data to be sent to the peripheral
     * @return true if data was sent to the peripheral, else false
     */
    @Override
    protected boolean sendRequestToPeripheral(final byte[] arDataToSend) {
        // When the flag is set and the sleeper reports soft power off, a soft power on command
        // goes out ahead of the caller's data. The flag is cleared first and the result of that
        // send is ignored, so the power-on is tried once. It is not tried again until
        // checkModelUpdated sees soft power change to off. A sendSoftPowerRequest(OFF) in this
        // state therefore sends on, then off.
        if (obNeedToSendSoftPowerOn && (obSoftPower == SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_OFF)) {
            FPLogFilter.i(TAG, "Sending soft power on for " + obUUID);
            obNeedToSendSoftPowerOn = false;
            // Calls the superclass directly, so this extra command does not pass back through the
            // check above.
            super.sendRequestToPeripheral(softPowerRequest(SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_ON));
        }
        return super.sendRequestToPeripheral(arDataToSend);
    }

    /**
     * Sends the motion timer request to peripheral
     * @param arTimerValue The indicated timer for the timeout
     * @return true if data was sent, false otherwise
     */
    public boolean sendMotionTimerRequest(FPModel.TIMER_SETTING arTimerValue) {
        return sendRequestToPeripheral(motionTimerRequest(arTimerValue));
    }

    /**
     * Makes the motion timer request
     * @param arTimerValue The indicated timer for the timeout
     * @return byte[] data representative of the motion timer request
     */
    public byte[] motionTimerRequest(FPModel.TIMER_SETTING arTimerValue) {
        SLEEPER_SOOTHER_TIMER_SETTING loSleeperTimerValue = SLEEPER_SOOTHER_TIMER_SETTING.getSleeperSootherTimerForTimer(arTimerValue);
        // The motion timer uses the same soother timer codes as the sound timer.
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_MOTION_TIMER_CHANGE.getValue(), loSleeperTimerValue.getValue());
    }

    /**
     * Makes the sound timer request
     * @param arTimerValue The indicated timer for the timeout
     * @return byte[] data representative of the sound timer request
     */
    @Override
    public byte[] soundTimerSettingRequest(FPModel.TIMER_SETTING arTimerValue) {
        SLEEPER_SOOTHER_TIMER_SETTING loSleeperTimerValue = SLEEPER_SOOTHER_TIMER_SETTING.getSleeperSootherTimerForTimer(arTimerValue);
        // Uses getSoundTimerChangeValue, so a subclass that overrides it changes the command type
        // sent here as well.
        return FPUtilities.prepareData(getSoundTimerChangeValue(), loSleeperTimerValue.getValue());
    }

    /**
     * Sends the sound mode request
     * @param soundMode The SOUND_MODE_SLEEPER to be set
     * @return true if the data was sent, else false
     */
    public boolean sendSoundModeRequest(SOUND_MODE_SLEEPER soundMode) {
        return sendRequestToPeripheral(soundModeRequest(soundMode));
    }

    /**
     * Makes the sound mode request
     * @param arSoundMode The SOUND_MODE_SLEEPER to be set
     * @return byte[] data representative of the sound request
     */
    public byte[] soundModeRequest(SOUND_MODE_SLEEPER arSoundMode) {
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_SOUND_MODE_CHANGE.getValue(), arSoundMode.getValue());
    }

    /**
     * Sends the motion request
     * @param arSleeperMotion The SLEEPER_MOTION to be set
     * @return true if the data was sent, false otherwise
     */
    public boolean sendMotionRequest(SLEEPER_MOTION arSleeperMotion) {
        return sendRequestToPeripheral(motionRequest(arSleeperMotion));
    }

    /**
     * Makes the motion request
     * @param arSleeperMotion The SLEEPER_MOTION to be set
     * @return byte[] containing the data representative of the motion request
     */
    public byte[] motionRequest(SLEEPER_MOTION arSleeperMotion) {
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_MOTION_CHANGE.getValue(), arSleeperMotion.getValue());
    }

    /**
     * Sends the vibration request
     * @param arVibration The SLEEPER_VIBRATION to be set
     * @return true if the data was sent, false otherwise
     */
    public boolean sendVibrationFreqRequest(SLEEPER_VIBRATION arVibration) {
        return sendRequestToPeripheral(vibrationFreqRequest(arVibration));
    }

    /**
     * Makes the vibration request
     * @param arVibration The SLEEPER_VIBRATION to be set
     * @return The byte[] containing the data representative of the vibration request
     */
    public byte[] vibrationFreqRequest(SLEEPER_VIBRATION arVibration) {
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_VIBRATION_CHANGE.getValue(), arVibration.getValue());
    }

    /**
     * Sends sleeper volume change request
     * @param arVolumeLevel the volume level to set to
     * @return true if the data was sent, else false
     */
    public boolean sendSleeperVolumeChangeRequest(FPBLEConstants.VOLUME arVolumeLevel) {
        return sendRequestToPeripheral(sleeperVolumeChangeRequest(arVolumeLevel));
    }

    /**
     * Makes sleeper volume change request
     * @param arVolumeLevel volume level to be set, kept between level 0 and level 6
     * @return byte[] containing the data representative of a sleeper volume change request
     */
    public byte[] sleeperVolumeChangeRequest(FPBLEConstants.VOLUME arVolumeLevel) {
        //Volumes above level 6 are sent as level 6, volumes below level 0 as level 0
        if (arVolumeLevel.getValue() > FPBLEConstants.VOLUME.LEVEL_6.getValue()) {
            arVolumeLevel = FPBLEConstants.VOLUME.LEVEL_6;
        } else if (arVolumeLevel.getValue() < FPBLEConstants.VOLUME.LEVEL_0.getValue()) {
            arVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        }
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_VOLUME_CHANGE.getValue(), arVolumeLevel.getValue());
    }

    /**
     * Makes the external volume change request
     * @param arSoundVolume SOUND_VOLUME to be set
     * @return byte[] containing the data representative of the volume change request
     */
    public byte[] volumeChangeRequest(FPConnectBaseModel.SOUND_VOLUME arSoundVolume) {
        // Steps one level from the stored volume and clamps to LEVEL_0..LEVEL_6, so VOLUME_PLUS at
        // LEVEL_6 stays at LEVEL_6. Any value other than VOLUME_PLUS, null included, steps down.
        // Only the request is built; obVolumeLevel is not changed here.
        int loNewVolumeLevel = obVolumeLevel.getValue();
        if (arSoundVolume == FPConnectBaseModel.SOUND_VOLUME.VOLUME_PLUS) {
            loNewVolumeLevel++;
            if (loNewVolumeLevel > FPBLEConstants.VOLUME.LEVEL_6.getValue()) {
                loNewVolumeLevel = FPBLEConstants.VOLUME.LEVEL_6.getValue();
            }
        } else {
            loNewVolumeLevel--;
            if (loNewVolumeLevel < FPBLEConstants.VOLUME.LEVEL_0.getValue()) {
                loNewVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0.getValue();
            }
        }

        return sleeperVolumeChangeRequest(FPBLEConstants.VOLUME.get(loNewVolumeLevel));
    }

    /**
     * Sends the sleeper soft power request
     * @param arSoftPower the sleeper soft power value to be set
     * @return true if data was sent, else false
     */
    public boolean sendSoftPowerRequest(SLEEPER_SOFT_POWER arSoftPower) {
        return sendRequestToPeripheral(softPowerRequest(arSoftPower));
    }

    /**
     * Makes the soft power request
     * @param arSoftPower the sleeper soft power value to be set
     * @return byte[] data representative of the sleeper soft power request
     */
    public byte[] softPowerRequest(SLEEPER_SOFT_POWER arSoftPower) {
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_SOFT_POWER_CHANGE.getValue(), arSoftPower.getValue());
    }

    /**
     * Sends the presets for the model
     * @param arPresetModel Model containing the preset values
     */
    @Override
    public void sendPresetsForModel(U arPresetModel) {
        FPLogFilter.v(TAG, "Will send presets for " + obUUID + " with " + arPresetModel.toString());
        // Builds one 4-byte preset command. Byte 0 is fixed at 16, and each following byte packs
        // two settings as a high and a low nibble, each taken from element [1] of the matching
        // single-setting request. A high value 9 and low value 2 give (9 << 4) | 2 = 0x92, which
        // the byte cast stores as -110. Each packed value must fit in 4 bits or it spills into the
        // other half. The largest values used are sound mode 12, vibration 12, motion 6 and the
        // continuous timer 15. Volume goes through the same LEVEL_0 to LEVEL_6 clamp as a single
        // volume request.
        byte[] loPresetPackagedCommand = new byte[4];
        loPresetPackagedCommand[0] = 16;
        //Sound Mode in first 4 bits and motion setting in second 4 bits of second byte of message parameters
        loPresetPackagedCommand[1] = (byte) ((soundModeRequest(arPresetModel.obSoundMode)[1] << 4) | motionRequest(arPresetModel.obSleeperMotion)[1]);
        //Vibration settings in first 4 bits and volume settings in second 4 bits of third byte of message parameters
        loPresetPackagedCommand[2] = (byte) ((vibrationFreqRequest(arPresetModel.obSleeperVibration)[1] << 4) | sleeperVolumeChangeRequest(arPresetModel.obVolumeLevel)[1]);
        //Sound timer in first 4 bits and motion timer in second 4 bits of fourth byte of message parameters
        loPresetPackagedCommand[3] = (byte) ((soundTimerSettingRequest(arPresetModel.obSoundTimerSetting)[1] << 4) | motionTimerRequest(arPresetModel.obSleeperMotionTimer)[1]);

        FPLogFilter.v(TAG, "Sent preset model with UUID " + obUUID + " as \n" + arPresetModel.toString());
        // Goes through the override above, so a pending soft power on is sent before the preset.
        // The result of the send is ignored.
        sendRequestToPeripheral(loPresetPackagedCommand);
    }

    /**
     * Gets the type for the Model
     * @return the Type of the model
     */
    @Override
    public Type getType() {
        // The anonymous TypeToken subclass keeps the type available at runtime for Gson. The raw
        // FPSleeperModel type is used, so no type arguments are recorded.
        return new TypeToken<FPSleeperModel>() {}.getType();
    }

    /**
     * Gets the Type for HashMap for models
     * @return the Type of a HashMap of models
     */
    @Override
    public Type getTypeForHashMap() {
        return new TypeToken<HashMap<String, FPSleeperModel>>() {}.getType();
    }

    /**
     * Checks to see if the preset provided matches with the current presets of the model
     * @param arPresetModel model containing the preset values
     * @return true if the presets match with the model, else false
     */
    @Override
    public boolean isPresetActiveForModel(U arPresetModel) {
        // All five sleeper fields must match, compared by enum identity, before the superclass is
        // asked. Any mismatch returns false without calling it.
        return ((obSleeperMotionTimer == arPresetModel.obSleeperMotionTimer) &&
                (obSoundMode == arPresetModel.obSoundMode) &&
                (obSleeperMotion == arPresetModel.obSleeperMotion) &&
                (obSleeperVibration) == arPresetModel.obSleeperVibration &&
                (obSoftPower == arPresetModel.obSoftPower)) ? super.isPresetActiveForModel(arPresetModel) : false;
    }

    /**
     * Gets a model with a paused preset
     * @return a preset with the paused configurations
     */
    @Override
    public U getPausedPreset() {
        // The paused preset uses an empty UUID and name and takes the pairing-requested status
        // from the two-argument constructor.
        FPSleeperModel rvPausedSleeperModel = new FPSleeperModel("", "");
        //Pause mode has all features off and the motion timer set to continuous
        rvPausedSleeperModel.obSoundMode = SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF;
        rvPausedSleeperModel.obSleeperMotionTimer = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
        rvPausedSleeperModel.obSleeperMotion = SLEEPER_MOTION.SLEEPER_MOTION_OFF;
        rvPausedSleeperModel.obSleeperVibration = SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF;
        rvPausedSleeperModel.obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        rvPausedSleeperModel.obSoundTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
        return (U) rvPausedSleeperModel;
    }

    /**
     * Checks if any features are active after model update
     * @param isAnyFeatureActive If any features were active
     */
    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean isAnyFeatureActive) {
        // Each line can only raise the flag, never clear it, so a feature the caller already
        // reported active stays active. Any value other than the plain OFF counts as active,
        // including expiring forms such as SLEEPER_MODE_SOUND_OFF_EXP_30S.
        isAnyFeatureActive = (obSoundMode != SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF) ? true : isAnyFeatureActive;
        isAnyFeatureActive = (obSleeperMotion != SLEEPER_MOTION.SLEEPER_MOTION_OFF) ? true : isAnyFeatureActive;
        isAnyFeatureActive = (obSleeperVibration != SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF) ? true : isAnyFeatureActive;
        super.checkActiveFeaturesAfterModelUpdate(isAnyFeatureActive);
    }

    /**
     * Enum for the sleeper control change types
     */
    public enum CLIENT_SLEEPER_CONTROL_CHANGE {
        SLEEPER_MOTION_CHANGE(0),
        SLEEPER_SOUND_MODE_CHANGE(1),
        SLEEPER_VOLUME_CHANGE(2),
        SLEEPER_VIBRATION_CHANGE(3),
        SLEEPER_MOTION_TIMER_CHANGE(4),
        SLEEPER_SOUND_TIMER_CHANGE(5),
        SLEEPER_FIRMWARE_UPDATE_CHANGE(6),
        SLEEPER_SOFT_POWER_CHANGE(7),
        SLEEPER_PROJECTOR_CHANGE(8),
        SLEEPER_PROJECTOR_TIMER_CHANGE(9);

        /**
         * Maps a wire value to its constant; get returns null for a value with no constant. Values
         * must stay unique, because a repeated value leaves only one constant reachable through
         * get.
         */
        private static final SparseArray<CLIENT_SLEEPER_CONTROL_CHANGE> obLookup = new SparseArray<>(values().length);

        static {
            for (CLIENT_SLEEPER_CONTROL_CHANGE c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obClientSleeperControlChange;

        CLIENT_SLEEPER_CONTROL_CHANGE(int arClientSleeperControlChange) {
            obClientSleeperControlChange = arClientSleeperControlChange;
        }



        public static CLIENT_SLEEPER_CONTROL_CHANGE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obClientSleeperControlChange;
        }
    }

    /**
     * Enum for the sleeper sound mode
     */
    public enum SOUND_MODE_SLEEPER {
        /**
         * The expiring form of each mode is its value plus 8, and the smart-message checks rely on
         * 8 splitting normal values from expiring ones. All values must fit in 4 bits for the
         * preset command.
         */
        SLEEPER_MODE_SOUND_OFF(0),
        SLEEPER_MODE_MUSIC(1),
        SLEEPER_MODE_SFX_1(2),
        SLEEPER_MODE_SFX_2(3),
        SLEEPER_MODE_WHITE_NOISE(4),
        SLEEPER_MODE_SOUND_OFF_EXP_30S(8),
        SLEEPER_MODE_MUSIC_EXP_30S(9),
        SLEEPER_MODE_SFX_1_EXP_30S(10),
        SLEEPER_MODE_SFX_2_EXP_30S(11),
        SLEEPER_MODE_WHITE_NOISE_EXP_30S(12);

        private static final SparseArray<SOUND_MODE_SLEEPER> obLookup = new SparseArray<>(values().length);

        static {
            for (SOUND_MODE_SLEEPER c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obSoundModeSleeper;

        SOUND_MODE_SLEEPER(int arSoundModeSleeper) {
            obSoundModeSleeper = arSoundModeSleeper;
        }


        /**
         * Returns null for a value with no constant.
         */
        public static SOUND_MODE_SLEEPER get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSoundModeSleeper;
        }
    }

    /**
     * Enum for the sleeper motion
     */
    public enum SLEEPER_MOTION {
        /**
         * The expiring form of each motion is its value plus 4, with 4 as the split point. The
         * largest value, 6, fits in the 4-bit preset nibble.
         */
        SLEEPER_MOTION_OFF(0),
        SLEEPER_MOTION_FAST(1),
        SLEEPER_MOTION_SLOW(2),
        SLEEPER_MOTION_OFF_EXP_30S(4),
        SLEEPER_MOTION_FAST_EXP_30S(5),
        SLEEPER_MOTION_SLOW_EXP_30S(6);

        private static final SparseArray<SLEEPER_MOTION> obLookup = new SparseArray<>(values().length);

        static {
            for (SLEEPER_MOTION c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obSleeperMotion;

        SLEEPER_MOTION(int arSleeperMotion) {
            obSleeperMotion = arSleeperMotion;
        }

        /**
         * Unknown values fall back to SLEEPER_MOTION_OFF rather than null, unlike the sound mode
         * and vibration lookups.
         */
        public static SLEEPER_MOTION get(int arValue) {
            SLEEPER_MOTION rvValue = obLookup.get(arValue);
            if (rvValue == null) {
                rvValue = SLEEPER_MOTION_OFF;
            }
            return rvValue;
        }

        public int getValue() {
            return obSleeperMotion;
        }
    }

    /**
     * Enum for the sleeper vibration
     */
    public enum SLEEPER_VIBRATION {
        /**
         * The expiring form of each vibration is its value plus 8, with 8 as the split point used
         * by the smart-message checks.
         */
        SLEEPER_VIBRATION_OFF(0),
        SLEEPER_VIBRATION_LOW(1),
        SLEEPER_VIBRATION_HIGH(2),
        SLEEPER_VIBRATION_LOW_PULSE(3),
        SLEEPER_VIBRATION_HIGH_PULSE(4),
        SLEEPER_VIBRATION_OFF_EXPIRING(8),
        SLEEPER_VIBRATION_LOW_EXPIRING(9),
        SLEEPER_VIBRATION_HIGH_EXPIRING(10),
        SLEEPER_VIBRATION_LOW_PULSE_EXPIRING(11),
        SLEEPER_VIBRATION_HIGH_PULSE_EXPIRING(12);

        private static final SparseArray<SLEEPER_VIBRATION> obLookup = new SparseArray<>(values().length);

        static {
            for (SLEEPER_VIBRATION c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obSleeperVibration;

        SLEEPER_VIBRATION(int arSleeperVibration) {
            obSleeperVibration = arSleeperVibration;
        }

        /**
         * Returns null for a value with no constant.
         */
        public static SLEEPER_VIBRATION get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSleeperVibration;
        }
    }

    /**
     * Enum for the sleeper projector
     */
    public enum SLEEPER_PROJECTOR {
        SLEEPER_PROJECTOR_OFF(0),
        SLEEPER_PROJECTOR_ON(1),
        SLEEPER_PROJECTOR_OFF_EXPIRING(2),
        SLEEPER_PROJECTOR_ON_EXPIRING(3);

        private static final SparseArray<SLEEPER_PROJECTOR> obLookup = new SparseArray<>(values().length);

        static {
            for (SLEEPER_PROJECTOR c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obSleeperProjector;

        SLEEPER_PROJECTOR(int arSleeperProjector) {
            obSleeperProjector = arSleeperProjector;
        }

        public static SLEEPER_PROJECTOR get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSleeperProjector;
        }
    }

    /**
     * Enum for the sleeper projector timer setting
     */
    public enum SLEEPER_PROJECTOR_TIMER_SETTING {
        SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_5_MIN(0),
        SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_10_MIN(1),
        SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_20_MIN(3),
        SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_30_MIN(5),
        SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_40_MIN(7);

        private static final SparseArray<SLEEPER_PROJECTOR_TIMER_SETTING> obLookup = new SparseArray<>(values().length);

        static {
            for (SLEEPER_PROJECTOR_TIMER_SETTING c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obTimerSetting;

        SLEEPER_PROJECTOR_TIMER_SETTING(int arTimerSetting) {
            obTimerSetting = arTimerSetting;
        }

        /**
         * Unknown values fall back to 5 minutes.
         */
        public static SLEEPER_PROJECTOR_TIMER_SETTING get(int arValue) {
            SLEEPER_PROJECTOR_TIMER_SETTING rvValue = obLookup.get(arValue);
            if (rvValue == null) {
                rvValue = SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_5_MIN;
            }
            return rvValue;
        }

        public int getValue() {
            return obTimerSetting;
        }

        /**
         * Unmapped timer settings and null map to 5 minutes.
         */
        public static SLEEPER_PROJECTOR_TIMER_SETTING getSleeperProjectorTimerForTimer(FPModel.TIMER_SETTING arTimerSetting) {
            SLEEPER_PROJECTOR_TIMER_SETTING rvValue = SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_5_MIN;
            if (arTimerSetting != null) {
                switch(arTimerSetting) {
                    case TIMER_VALUE_5_MIN:
                        rvValue = SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_5_MIN;
                        break;
                    case TIMER_VALUE_10_MIN:
                        rvValue = SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_10_MIN;
                        break;
                    case TIMER_VALUE_20_MIN:
                        rvValue = SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_20_MIN;
                        break;
                    case TIMER_VALUE_30_MIN:
                        rvValue = SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_30_MIN;
                        break;
                    case TIMER_VALUE_40_MIN:
                        rvValue = SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_40_MIN;
                        break;
                }
            }
            return rvValue;
        }

        /**
         * Every constant has a case, so only null reaches the 20-minute default.
         */
        public static FPModel.TIMER_SETTING getTimerForSleeperProjectorTimer(SLEEPER_PROJECTOR_TIMER_SETTING arSleeperTimerSetting) {
            FPModel.TIMER_SETTING rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_20_MIN;
            if (arSleeperTimerSetting != null) {
                switch(arSleeperTimerSetting) {
                    case SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_5_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_5_MIN;
                        break;
                    case SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_10_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_10_MIN;
                        break;
                    case SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_20_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_20_MIN;
                        break;
                    case SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_30_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
                        break;
                    case SLEEPER_PROJECTOR_TIMER_SETTING_VALUE_40_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_40_MIN;
                        break;
                }
            }
            return rvValue;
        }
    }

    /**
     * Enum for the sleeper soother timer setting
     */
    public enum SLEEPER_SOOTHER_TIMER_SETTING {
        /**
         * Codes must fit in 4 bits for the preset command; continuous uses 15, the largest
         * possible.
         */
        SLEEPER_TIMER_SETTING_VALUE_30_MIN(5),
        SLEEPER_TIMER_SETTING_VALUE_60_MIN(10),
        SLEEPER_TIMER_SETTING_VALUE_120_MIN(11),
        SLEEPER_TIMER_SETTING_VALUE_240_MIN(12),
        SLEEPER_TIMER_SETTING_VALUE_360_MIN(13),
        SLEEPER_TIMER_SETTING_VALUE_CONTINUOUS(15);

        private static final SparseArray<SLEEPER_SOOTHER_TIMER_SETTING> obLookup = new SparseArray<>(values().length);

        static {
            for (SLEEPER_SOOTHER_TIMER_SETTING c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obTimerSetting;

        SLEEPER_SOOTHER_TIMER_SETTING(int arTimerSetting) {
            obTimerSetting = arTimerSetting;
        }

        /**
         * Unknown values fall back to the 30-minute setting.
         */
        public static SLEEPER_SOOTHER_TIMER_SETTING get(int arValue) {
            SLEEPER_SOOTHER_TIMER_SETTING rvValue = obLookup.get(arValue);
            if (rvValue == null) {
                rvValue = SLEEPER_TIMER_SETTING_VALUE_30_MIN;
            }
            return rvValue;
        }

        public int getValue() {
            return obTimerSetting;
        }

        /**
         * Timer settings without a case here map to the 30-minute code 5. That includes null and
         * the 10-minute motion timer that setDefaults assigns. The codes used are 5, 10 to 13 and
         * 15, all within the 4 bits the preset command allows.
         */
        public static SLEEPER_SOOTHER_TIMER_SETTING getSleeperSootherTimerForTimer(FPModel.TIMER_SETTING arTimerSetting) {
            SLEEPER_SOOTHER_TIMER_SETTING rvValue = SLEEPER_TIMER_SETTING_VALUE_30_MIN;
            if (arTimerSetting != null) {
                switch (arTimerSetting) {
                    case TIMER_VALUE_30_MIN:
                        rvValue = SLEEPER_TIMER_SETTING_VALUE_30_MIN;
                        break;
                    case TIMER_VALUE_60_MIN:
                        rvValue = SLEEPER_TIMER_SETTING_VALUE_60_MIN;
                        break;
                    case TIMER_VALUE_120_MIN:
                        rvValue = SLEEPER_TIMER_SETTING_VALUE_120_MIN;
                        break;
                    case TIMER_VALUE_240_MIN:
                        rvValue = SLEEPER_TIMER_SETTING_VALUE_240_MIN;
                        break;
                    case TIMER_VALUE_360_MIN:
                        rvValue = SLEEPER_TIMER_SETTING_VALUE_360_MIN;
                        break;
                    case TIMER_VALUE_CONTINUOUS:
                        rvValue = SLEEPER_TIMER_SETTING_VALUE_CONTINUOUS;
                        break;
                }
            }
            return rvValue;
        }

        /**
         * Every constant has a case, so only null reaches the 30-minute default.
         */
        public static FPModel.TIMER_SETTING getTimerForSleeperSootherTimer(SLEEPER_SOOTHER_TIMER_SETTING arSleeperTimerSetting) {
            FPModel.TIMER_SETTING rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
            if (arSleeperTimerSetting != null) {
                switch (arSleeperTimerSetting) {
                    case SLEEPER_TIMER_SETTING_VALUE_30_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
                        break;
                    case SLEEPER_TIMER_SETTING_VALUE_60_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_60_MIN;
                        break;
                    case SLEEPER_TIMER_SETTING_VALUE_120_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_120_MIN;
                        break;
                    case SLEEPER_TIMER_SETTING_VALUE_240_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_240_MIN;
                        break;
                    case SLEEPER_TIMER_SETTING_VALUE_360_MIN:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_360_MIN;
                        break;
                    case SLEEPER_TIMER_SETTING_VALUE_CONTINUOUS:
                        rvValue = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
                        break;
                }
            }
            return rvValue;
        }
    }

    /**
     * Enum for the sleeper soft power
     */
    public enum SLEEPER_SOFT_POWER {
        SLEEPER_SOFT_POWER_OFF(0),
        SLEEPER_SOFT_POWER_ON(1);

        private static final SparseArray<SLEEPER_SOFT_POWER> obLookup = new SparseArray<>(values().length);

        static {
            for (SLEEPER_SOFT_POWER c : values())
                obLookup.append(c.getValue(), c);
        }

        private int obSleeperSoftPower;

        SLEEPER_SOFT_POWER(int arSleeperSoftPower) {
            obSleeperSoftPower = arSleeperSoftPower;
        }

        public static SLEEPER_SOFT_POWER get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSleeperSoftPower;
        }
    }
}
