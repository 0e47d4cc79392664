package com.brivono.api.models;

/**
 * Contains a the generic payload for peripherals received in for its services
 */
public class FPSwingServiceProfile extends FPMotorizedServiceProfile {

    private static final String TAG = FPSwingServiceProfile.class.getSimpleName();
    /** Indexes for the update payload for byte array*/
    public static final int SWING_STATE_READ_PAYLOAD_SWING_SPEED_BYTE_INDEX         = 0;

    /** Swing Speed */
    private FPSwingModel.SWING_SPEED obSwingSpeed;
    /** Sound mode */
    private FPSwingModel.SOUND_MODE_SWING obSoundMode;

    /**
     * setDefaults runs after the parent constructor, so the getters report speed 0 and no sound
     * until the first payload arrives.
     */
    public FPSwingServiceProfile(FPSwingModel arSwingModel) {
        super(arSwingModel);
        setDefaults();
    }

    public FPSwingModel.SWING_SPEED getSwingSpeed() {

        return obSwingSpeed;
    }
    public FPSwingModel.SOUND_MODE_SWING getSoundMode() {
        return obSoundMode;
    }

    @Override
    public void setDefaults() {
        obSwingSpeed            = FPSwingModel.SWING_SPEED.SWING_SPEED_0;
        obSoundMode             = FPSwingModel.SOUND_MODE_SWING.MODE_NO_SOUND;
        super.setDefaults();
    }

    /** Processes the incoming data byte array and assigns the values to objects in the
     * service profile. Note that for multiple peripherals, some inputs may be unused.
     * @param arUpdateData byte array received from the service
     * @param arIsFromCharacteristic if the update comes from notify/indicate or from a read state*/
    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic) {

        // Set swing speed
        obSwingSpeed = FPSwingModel.SWING_SPEED.get(arUpdateData[SWING_STATE_READ_PAYLOAD_SWING_SPEED_BYTE_INDEX] & 0xFF);

        // Check for swing test mode which should be treated as speed setting of 0
        if (obSwingSpeed == FPSwingModel.SWING_SPEED.SWING_TEST_MODE) {
            // The & 0xFF above makes byte 0xFF read as 255 instead of -1, so it matches
            // SWING_TEST_MODE. Unlisted bytes such as 0x07 give a null speed. The payload must
            // hold at least two bytes, and only the low 3 bits of byte 1 are read for sound mode.
            obSwingSpeed = FPSwingModel.SWING_SPEED.SWING_SPEED_0;
        }

        // Set sound mode from the lowest 3 bits of the second byte
        obSoundMode = FPSwingModel.SOUND_MODE_SWING.get(arUpdateData[FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_SOUND_AND_VOLUME_MODE_BYTE_INDEX] & 0xFF & 0b00000111);

        // Let the parent process the remaining fields
        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);

    }
}
