package com.brivono.api.models;

import com.norbeza.api.models.FPModel;
import com.brivono.api.constants.FPBLEConstants;

/**
 * Concrete implementation of FPConnectBaseServiceProfile for the Soother product. Used to manage and process
 * Soother data for a given bluetooth device.
 */
public class FPSootherServiceProfile extends FPConnectBaseServiceProfile {
    /**
     * Layout of the four state bytes decoded below. Byte 0 holds bounce speed (bits 1-3), sway
     * speed (bits 4-6) and the low vibration frequency bit (bit 7). Byte 1 holds the upper two
     * vibration frequency bits (bits 0-1), volume (bits 2-4), sound mode (bits 5-6) and the low
     * sound timer bit (bit 7). Byte 2 holds the upper three sound timer bits (bits 0-2), the sound
     * timer expiring flag (bit 3) and motion timer (bits 4-7). Byte 3 bit 0 is the motion timer
     * expiring flag.
     */
    private static final int SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_BYTE_INDEX = 2;
    private static final int SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_BIT_START_INDEX = 4;
    private static final int SOOTHER_STATE_READ_PAYLOAD_BOUNCE_SPEED_BYTE_INDEX = 0;
    private static final int SOOTHER_STATE_READ_PAYLOAD_BOUNCE_SPEED_BIT_START_INDEX = 1;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SWAY_SPEED_BYTE_INDEX = 0;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SWAY_SPEED_BIT_START_INDEX = 4;
    private static final int SOOTHER_STATE_READ_PAYLOAD_VIBRATION_FREQ_BYTE_INDEX = 0;
    private static final int SOOTHER_STATE_READ_PAYLOAD_VIBRATION_FREQ_BIT_START_INDEX = 7;
    private static final int SOOTHER_STATE_READ_PAYLOAD_VOLUME_BYTE_INDEX = 1;
    private static final int SOOTHER_STATE_READ_PAYLOAD_VOLUME_BIT_START_INDEX = 2;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SOUND_MODE_BYTE_INDEX = 1;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SOUND_MODE_BIT_START_INDEX = 5;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_BYTE_INDEX = 1;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_BIT_START_INDEX = 7;
    private static final int SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BYTE_INDEX = 3;
    private static final int SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BIT_START_INDEX = 0;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BYTE_INDEX = 2;
    private static final int SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BIT_START_INDEX = 3;

    private FPModel.TIMER_SETTING obMotionTimerSetting;
    private FPSootherModel.SOUND_MODE_SOOTHER obSoundMode;
    private FPSootherModel.SOOTHER_BOUNCE_SPEED obBounceSpeed;
    private FPSootherModel.SOOTHER_SWAY_SPEED obSwaySpeed;
    private FPSootherModel.SOOTHER_VIBRATION_FREQ obVibrationFreq;

    /**
     * Public constructor to create the profile
     *
     * @param arModel The model object that we are managing state for
     */
    public FPSootherServiceProfile(FPSootherModel arModel) {
        super(arModel);
    }

    /**
     * Sets default values for member variables
     */
    @Override
    public void setDefaults() {
        // Only the Soother-specific fields are reset here; inherited fields are left to
        // super.setDefaults().
        obMotionTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_10_MIN;
        obSoundMode = FPSootherModel.SOUND_MODE_SOOTHER.SOOTHER_MODE_SOUND_OFF;
        obBounceSpeed = FPSootherModel.SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_0;
        obSwaySpeed = FPSootherModel.SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_0;
        obVibrationFreq = FPSootherModel.SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_0;

        super.setDefaults();
    }

    /**
     * Getter for the Bounce Speed
     *
     * @return The current Bounce Speed for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSootherModel.SOOTHER_BOUNCE_SPEED getBounceSpeed() {
        return obBounceSpeed;
    }

    /**
     * Getter for the Motion Timer
     *
     * @return The current Motion Timer setting
     */
    @SuppressWarnings("WeakerAccess")
    public FPModel.TIMER_SETTING getMotionTimerSetting() {
        return obMotionTimerSetting;
    }

    /**
     * Getter for the Soother Sound Mode
     *
     * @return The current Sound Mode for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSootherModel.SOUND_MODE_SOOTHER getSoundMode() {
        return obSoundMode;
    }

    /**
     * Getter for the Sway Speed
     *
     * @return The current Sway Speed for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSootherModel.SOOTHER_SWAY_SPEED getSwaySpeed() {
        return obSwaySpeed;
    }

    /**
     * Getter for the Vibration Freq
     *
     * @return The current Vibration Freq for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSootherModel.SOOTHER_VIBRATION_FREQ getVibrationFreq() {
        return obVibrationFreq;
    }

    /**
     * Processes the peripheral state payload for the device and updates state
     *
     * @param arUpdateData           The payload byte array that needs to be processed
     * @param arIsFromCharacteristic byte array is from a characteristic read
     */
    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic) {
        // Indices 0 to 3 are read, so the payload must hold at least four bytes; byte 3 is read
        // only for the motion timer expiring flag.
        int loMotionExpiringBit;
        int loBounceSpeedByte;

        // The motion timer expiring flag becomes bit 3 of both the bounce and sway keys, above
        // their three speed bits; e.g. byte 3 = 0x01 and byte 0 = 0x06 give 8 | 3 = 11 for bounce.
        loMotionExpiringBit = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BYTE_INDEX] & 0xff;
        loMotionExpiringBit =
            ((loMotionExpiringBit >> SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BIT_START_INDEX) & 1) << 3;

        loBounceSpeedByte = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_BOUNCE_SPEED_BYTE_INDEX] & 0xff;

        obBounceSpeed = FPSootherModel.SOOTHER_BOUNCE_SPEED.get(loMotionExpiringBit |
                ((loBounceSpeedByte >> SOOTHER_STATE_READ_PAYLOAD_BOUNCE_SPEED_BIT_START_INDEX) & 7));

        // Sway Speed
        int loSwaySpeedByte;

        // Shares loMotionExpiringBit with bounce speed, so that value must be computed before
        // either lookup.
        loSwaySpeedByte = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_SWAY_SPEED_BYTE_INDEX] & 0xff;
        obSwaySpeed = FPSootherModel.SOOTHER_SWAY_SPEED.get(loMotionExpiringBit |
                ((loSwaySpeedByte >> SOOTHER_STATE_READ_PAYLOAD_SWAY_SPEED_BIT_START_INDEX) & 7));

        // Vibration Freq. 1 bit in first byte + 2 bits in second byte
        int loVibrationFreqByteStart;
        int loVibrationFreqByteEnd;

        // The low bit comes from byte 0 bit 7 and the next two bits from byte 1 bits 0-1; e.g.
        // byte 0 = 0x80 and byte 1 = 0x03 give 1 | 6 = 7.
        loVibrationFreqByteStart = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_VIBRATION_FREQ_BYTE_INDEX] & 0xff;
        loVibrationFreqByteStart =
            (loVibrationFreqByteStart >> SOOTHER_STATE_READ_PAYLOAD_VIBRATION_FREQ_BIT_START_INDEX) & 1;

        loVibrationFreqByteEnd = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_VOLUME_BYTE_INDEX] & 0xff;
        loVibrationFreqByteEnd = (loVibrationFreqByteEnd & 3) << 1;

        obVibrationFreq =
                FPSootherModel.SOOTHER_VIBRATION_FREQ.get(loVibrationFreqByteStart | loVibrationFreqByteEnd | loMotionExpiringBit);

        // Volume Level
        int loVolumeLevelByte;

        // e.g. byte 1 = 0x1C gives volume key 7.
        loVolumeLevelByte = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_VOLUME_BYTE_INDEX] & 0xff;
        obVolumeLevel = FPBLEConstants.VOLUME.get((loVolumeLevelByte >> SOOTHER_STATE_READ_PAYLOAD_VOLUME_BIT_START_INDEX) & 7);

        // Sound Mode
        int loSoundModeByte;
        int loSoundModeTimerExpiringBit;

        // Two mode bits from byte 1 plus the sound timer expiring flag (byte 2, bit 3) as bit 2;
        // e.g. byte 1 = 0x40 gives 2, byte 2 = 0x08 adds 4, key 6.
        loSoundModeByte = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_SOUND_MODE_BYTE_INDEX] & 0xff;
        loSoundModeByte =
            ((loSoundModeByte) >> SOOTHER_STATE_READ_PAYLOAD_SOUND_MODE_BIT_START_INDEX) & 3;

        loSoundModeTimerExpiringBit = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BYTE_INDEX] & 0xff;
        loSoundModeTimerExpiringBit =
            ((loSoundModeTimerExpiringBit >> SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BIT_START_INDEX) & 1) << 2;

        obSoundMode = FPSootherModel.SOUND_MODE_SOOTHER.get(loSoundModeByte | loSoundModeTimerExpiringBit);

        // Sound Timer Setting
        int loSoundTimerSettingByteStart;
        int loSoundTimerSettingByteEnd;

        // The 4-bit timer code straddles bytes 1 and 2: byte 1 bit 7 becomes bit 0 and byte 2 bits
        // 0-2 become bits 1-3; e.g. byte 1 = 0x80 and byte 2 = 0x05 give 1 | 10 = 11.
        loSoundTimerSettingByteStart = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_BYTE_INDEX] & 0xff;
        loSoundTimerSettingByteStart = (loSoundTimerSettingByteStart >> SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_BIT_START_INDEX) & 1;

        // Remaining 3 bits of the sound timer are in the next byte
        loSoundTimerSettingByteEnd = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_SOUND_TIMER_BYTE_INDEX + 1] & 0xff;
        loSoundTimerSettingByteEnd = (loSoundTimerSettingByteEnd & 7) << 1;

        // Soother timers go through the shared Sleeper/Soother timer table and are then converted
        // to the generic timer setting stored on the base profile.
        FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING loSootherSoundTimer =
                FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.get(loSoundTimerSettingByteStart | loSoundTimerSettingByteEnd);
        obSoundTimerSettings = FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.getTimerForSleeperSootherTimer(loSootherSoundTimer);

        int loMotionTimerSettingByte;

        // Upper nibble of byte 2, whose lower bits hold sound timer data; e.g. 0x35 gives motion
        // timer code 3.
        loMotionTimerSettingByte = arUpdateData[SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_BYTE_INDEX] & 0xff;
        loMotionTimerSettingByte = (loMotionTimerSettingByte >> SOOTHER_STATE_READ_PAYLOAD_MOTION_TIMER_BIT_START_INDEX) & 0xf;
        obMotionTimerSetting = FPModel.TIMER_SETTING.get(loMotionTimerSettingByte);
        FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING loSootherMotionTimer =
                FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.get(loMotionTimerSettingByte);
        obMotionTimerSetting = FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.getTimerForSleeperSootherTimer(loSootherMotionTimer);
        // Runs only after all Soother fields have been decoded from the same payload.
        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
    }
}
