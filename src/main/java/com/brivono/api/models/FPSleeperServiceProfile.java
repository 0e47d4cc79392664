/*
 * Decodes the packed state payload read from a Sleeper device into typed settings: motion, sound
 * mode, volume, vibration, the sound and motion timers, and soft power. The constants at the top
 * give byte and bit positions. processPeripheralStatePayload uses them to pull each field out of
 * bytes 0 to 2, sometimes joining bits from two bytes or adding a timer-expiring flag, then looks
 * the resulting code up in an enum. Results go into this class's fields and into the inherited
 * volume and sound timer fields, which the getters read back. setDefaults seeds the same fields
 * with off states and a ten-minute motion timer.
 */
package com.brivono.api.models;

import com.norbeza.api.models.FPModel;
import com.brivono.api.constants.FPBLEConstants;

/**
 * Concrete implementation of FPConnectBaseServiceProfile for the Sleeper product. Used to manage and process Sleeper
 * data for a given bluetooth device.
 */
public class FPSleeperServiceProfile<T extends FPSleeperModel> extends FPConnectBaseServiceProfile {
    /**
     * Each field is given as a byte index into the payload plus the bit where it starts, counted
     * from the least significant bit; the field widths come from the masks used when decoding.
     * Byte 2 holds the motion-expiring flag at bit 0, the sound timer at bits 1 to 4, the
     * sound-expiring flag at bit 5, pairing mode at bit 6 and soft power at bit 7.
     */
    public static final int SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_BYTE_INDEX = 1;
    public static final int SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_BIT_START_INDEX = 4;
    public static final int SLEEPER_STATE_READ_PAYLOAD_MOTION_SPEED_BYTE_INDEX = 0;
    public static final int SLEEPER_STATE_READ_PAYLOAD_MOTION_SPEED_BIT_START_INDEX = 1;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOUND_MODE_BYTE_INDEX = 0;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOUND_MODE_BIT_START_INDEX = 3;
    public static final int SLEEPER_STATE_READ_PAYLOAD_VOLUME_BYTE_INDEX = 0;
    public static final int SLEEPER_STATE_READ_PAYLOAD_VOLUME_BIT_START_INDEX = 6;
    public static final int SLEEPER_STATE_READ_PAYLOAD_VIBRATION_BYTE_INDEX = 1;
    public static final int SLEEPER_STATE_READ_PAYLOAD_VIBRATION_BIT_START_INDEX = 1;
    public static final int SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BYTE_INDEX = 2;
    public static final int SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BIT_START_INDEX = 0;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BYTE_INDEX = 2;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_BYTE_INDEX = 2;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_BIT_START_INDEX = 1;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BIT_START_INDEX = 5;
    public static final int SLEEPER_STATE_READ_PAYLOAD_PAIRING_MODE_BYTE_INDEX = 2;
    public static final int SLEEPER_STATE_READ_PAYLOAD_PAIRING_MODE_BIT_START_INDEX = 6;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOFT_POWER_BYTE_INDEX = 2;
    public static final int SLEEPER_STATE_READ_PAYLOAD_SOFT_POWER_BIT_START_INDEX = 7;

    /**
     * Decoded device state, seeded by setDefaults and replaced on each processed payload.
     */
    private FPModel.TIMER_SETTING obSleeperMotionTimer;
    private FPSleeperModel.SOUND_MODE_SLEEPER obSoundMode;
    private FPSleeperModel.SLEEPER_MOTION obSleeperMotion;
    private FPSleeperModel.SLEEPER_VIBRATION obSleeperVibration;
    private FPSleeperModel.SLEEPER_SOFT_POWER obSoftPower;

    /**
     * Public constructor to create the profile
     *
     * @param arModel The model object that we are managing state for
     */
    public FPSleeperServiceProfile(T arModel) {
        // The generic bound limits the managed model to FPSleeperModel types.
        super(arModel);
    }

    /**
     * Sets default values for member variables
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void setDefaults() {
        obSleeperMotionTimer = FPModel.TIMER_SETTING.TIMER_VALUE_10_MIN;
        obSoundMode = FPSleeperModel.SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF;
        obSleeperMotion = FPSleeperModel.SLEEPER_MOTION.SLEEPER_MOTION_OFF;
        obSleeperVibration = FPSleeperModel.SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF;
        obSoftPower = FPSleeperModel.SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_OFF;

        // The base defaults run only after this class's own fields are set.
        super.setDefaults();
    }

    /**
     * Getter for the Sleeper Motion
     *
     * @return The current Sleeper Motion for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSleeperModel.SLEEPER_MOTION getSleeperMotion() {
        return obSleeperMotion;
    }

    /**
     * Getter for the Sleeper Motion Timer
     *
     * @return The current Sleeper Motion Timer setting
     */
    @SuppressWarnings("WeakerAccess")
    public FPModel.TIMER_SETTING getSleeperMotionTimer() {
        return obSleeperMotionTimer;
    }

    /**
     * Getter for the Sleeper Vibration
     *
     * @return The current Sleeper Vibration for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSleeperModel.SLEEPER_VIBRATION getSleeperVibration() {
        return obSleeperVibration;
    }

    /**
     * Getter for the Sound Mode
     *
     * @return The current Sound Mode for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSleeperModel.SOUND_MODE_SLEEPER getSoundMode() {
        return obSoundMode;
    }

    /**
     * Getter for the Soft Power
     *
     * @return The current Soft Power for the device
     */
    @SuppressWarnings("WeakerAccess")
    public FPSleeperModel.SLEEPER_SOFT_POWER getSoftPower() {
        return obSoftPower;
    }

    /**
     * Processes the peripheral state payload for the device and updates state
     *
     * @param arUpdateData           The payload byte array that needs to be processed
     * @param arIsFromCharacteristic byte array is from a characteristic read
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic) {

        int loMotionExpiringBit;
        int loSleeperMotionByte;

        // Masking with 0xff turns the signed Java byte into 0 to 255, so right shifts of bytes
        // with the top bit set do not pull in sign bits. Bit 0 of byte 2 is then moved to bit 2,
        // just above the two speed bits.
        loMotionExpiringBit = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BYTE_INDEX] & 0xff;
        loMotionExpiringBit =
            ((loMotionExpiringBit >> SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_EXPIRING_BIT_START_INDEX) & 1) << 2;

        loSleeperMotionByte = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_MOTION_SPEED_BYTE_INDEX] & 0xff;

        // The motion code is the expiring flag plus bits 1 and 2 of byte 0. For byte 0 = 0x06 and
        // byte 2 = 0x01, (6 >> 1) & 3 = 3 and the flag adds 4, giving 7.
        obSleeperMotion = FPSleeperModel.SLEEPER_MOTION.get(loMotionExpiringBit |
                ((loSleeperMotionByte >> SLEEPER_STATE_READ_PAYLOAD_MOTION_SPEED_BIT_START_INDEX) & 3));

        // Sound Mode
        int loSoundModeByte;
        int loSoundModeTimerExpiringBit;

        loSoundModeByte = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_SOUND_MODE_BYTE_INDEX] & 0xff;
        // Takes bits 3 to 5 of byte 0; for example, 0x28 gives (40 >> 3) & 7 = 5.
        loSoundModeByte = (loSoundModeByte >> SLEEPER_STATE_READ_PAYLOAD_SOUND_MODE_BIT_START_INDEX) & 7;

        loSoundModeTimerExpiringBit = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BYTE_INDEX] & 0xff;
        // Bit 5 of byte 2 becomes bit 3, so with that bit set the code 5 above becomes 13 before
        // the lookup.
        loSoundModeTimerExpiringBit =
            (((loSoundModeTimerExpiringBit) >> SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_EXPIRING_BIT_START_INDEX) & 1) << 3;

        obSoundMode = FPSleeperModel.SOUND_MODE_SLEEPER.get(loSoundModeByte | loSoundModeTimerExpiringBit);

        // Volume byte. 2 bits in first byte + 1 bit in second byte
        int loVolumeLevelByteStart;
        int loVolumeLevelByteEnd;

        loVolumeLevelByteStart = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_VOLUME_BYTE_INDEX] & 0xff;
        loVolumeLevelByteStart = (loVolumeLevelByteStart >> SLEEPER_STATE_READ_PAYLOAD_VOLUME_BIT_START_INDEX) & 3;

        // Byte 1 is read through the vibration index, and its bit 0 becomes bit 2 of the volume
        // code, above the two bits from byte 0. For byte 0 = 0xC0 and byte 1 = 0x01, 3 | 4 = 7.
        loVolumeLevelByteEnd = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_VIBRATION_BYTE_INDEX] & 0xff;
        loVolumeLevelByteEnd = (loVolumeLevelByteEnd & 1) << 2;

        // obVolumeLevel is inherited from the base profile, not declared here.
        obVolumeLevel = FPBLEConstants.VOLUME.get(loVolumeLevelByteStart | loVolumeLevelByteEnd);

        // Vibration byte
        int loVibrationByte;

        loVibrationByte = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_VIBRATION_BYTE_INDEX] & 0xff;
        loVibrationByte = (loVibrationByte >> SLEEPER_STATE_READ_PAYLOAD_VIBRATION_BIT_START_INDEX) & 7;

        // The motion-expiring flag, already at bit 2, is shifted again to bit 3, above the three
        // vibration bits. Byte 1 = 0x0E gives 7, and with the flag set the code becomes 15.
        obSleeperVibration = FPSleeperModel.SLEEPER_VIBRATION.get((loMotionExpiringBit << 1) | loVibrationByte);

        // Sound Timer bytes
        int loSoundTimerByte;
        FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING loSleeperSoundTimerSettings;

        loSoundTimerByte = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_BYTE_INDEX] & 0xff;
        // Bits 1 to 4 of byte 2 form a four-bit code from 0 to 15.
        loSoundTimerByte = (loSoundTimerByte >> SLEEPER_STATE_READ_PAYLOAD_SOUND_TIMER_BIT_START_INDEX) & 15;

        loSleeperSoundTimerSettings = FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.get(loSoundTimerByte);
        // The raw code is first mapped to the device timer enum, then converted to the shared
        // timer setting held in the inherited obSoundTimerSettings.
        obSoundTimerSettings =
                FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.getTimerForSleeperSootherTimer(loSleeperSoundTimerSettings);

        // Motion Timer bytes
        int loMotionTimerSettingByte;
        FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING loSleeperMotionTimer;

        loMotionTimerSettingByte = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_BYTE_INDEX] & 0xff;
        // Uses the high four bits of byte 1, so 0xA0 gives 10; the value is converted the same way
        // as the sound timer.
        loMotionTimerSettingByte = (loMotionTimerSettingByte >> SLEEPER_STATE_READ_PAYLOAD_MOTION_TIMER_BIT_START_INDEX) & 15;

        loSleeperMotionTimer = FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.get(loMotionTimerSettingByte);
        obSleeperMotionTimer =
                FPSleeperModel.SLEEPER_SOOTHER_TIMER_SETTING.getTimerForSleeperSootherTimer(loSleeperMotionTimer);

        int loSoftPowerByte;

        loSoftPowerByte = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_SOFT_POWER_BYTE_INDEX] & 0xff;

        // Soft power is the single top bit of byte 2.
        obSoftPower = FPSleeperModel.SLEEPER_SOFT_POWER.get((loSoftPowerByte >> SLEEPER_STATE_READ_PAYLOAD_SOFT_POWER_BIT_START_INDEX) & 1);


        // The base step runs last, after every field here holds the new values. A payload shorter
        // than three bytes throws ArrayIndexOutOfBoundsException before this point is reached.
        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
    }

    /**
     * Returns 3 whatever size is passed; the decoding above reads only bytes 0 to 2.
     */
    @Override
    public int getMaxCompareIndex(int arPeripheralStateSize) {
        return 3;
    }
}
