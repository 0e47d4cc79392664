/*
 * Decodes the state payloads a lamp-soother peripheral reports over BLE into typed fields, and
 * gives the shared connect base profile this device's crypto sizes and status-bit positions.
 * processPeripheralStatePayload reads the transmission mode from the low two bits of byte 0. It
 * then hands the payload to the active-state, schedule or test-mode decoder, and after that to the
 * base class. Aux payloads always go through the schedule decoder. Each field is pulled out with
 * the inherited getPayloadValue using a byte index, a mask and a shift, and several values are
 * joined from bits spread over two bytes.
 */
package com.brivono.api.models;

import android.util.SparseArray;

import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPLogFilter;
import com.brivono.api.constants.FPBLEConstants;

/**
 * Keeps the last decoded device state in the ob* fields, which the getters expose. A decode
 * overwrites only the fields its payload carries, so any other field keeps its earlier value.
 */
public class FPLampSootherServiceProfile extends FPConnectBaseServiceProfile {

    private static final String TAG = FPLampSootherServiceProfile.class.getSimpleName();

    // Crypto constants
    private static final int FP_CRYPTO_AES_SIZE = 16;
    /**
     * Passed together with the other three sizes to FPCypherConfiguration in getCypherConfig.
     */
    private static final int FP_CRYPTO_KEY_SIZE = 4;
    private static final int FP_MASTER_CMD_MAX_SIZE = 12;
    private static final int FP_PERIPHERAL_STATE_SIZE = 12;

    // Byte 0
    private final static short TRANSMISSION_MODE_BYTE_INDEX = 0;
    /**
     * The low two bits of byte 0 hold values 0 to 3, but TRANSMISSION_MODE maps only 0, 1 and 3,
     * so a 2 decodes to null.
     */
    private final static short TRANSMISSION_MODE_BYTE_MASK = 0x03;

    /**
     * The connection-state flag (bit 5) and the firmware-update flag (bit 7) share byte 6 with the
     * soothe playlist in bits 0 to 4 (mask 0x1F), and the overriding getters below return these
     * positions.
     */
    private final static int FP_LAMP_SOOTHER_CONNECTION_STATE_BYTE_INDEX = 6;
    private final static int FP_LAMP_SOOTHER_CONNECTION_STATE_BIT_INDEX = 5;

    private final static int FP_LAMP_SOOTHER_FIRMWARE_UPDATE_BYTE_INDEX = 6;
    private final static int FP_LAMP_SOOTHER_FIRMWARE_UPDATE_BIT_INDEX = 7;

    private final static short PLAY_MODE_BYTE_MASK = 0x04;
    private final static short PLAY_MODE_BYTE_INDEX = 0;
    /**
     * Each shift is paired with its mask so the field lands at bit 0. Here bit 2 (mask 0x04)
     * shifted by -2 gives a play mode of 0 or 1.
     */
    private final static short PLAY_MODE_BIT_SHIFT = -2;

    private final static short AUDIO_MODE_BYTE_MASK = 0xF8;
    private final static short AUDIO_MODE_BYTE_INDEX = 0;
    /**
     * Bits 3 to 7 give a 5-bit audio mode (0 to 31), and processActiveMode adds the audio expiring
     * flag above it at bit 5 before the enum lookup.
     */
    private final static short AUDIO_MODE_BIT_SHIFT = -3;

    // Byte 1
    private static final short VOLUME_BYTE_MASK = 0x0F;
    private static final short VOLUME_BYTE_INDEX = 1;

    private static final short SIDE_LED_MODE_BYTE_INDEX = 1;
    private static final short SIDE_LED_MODE_BYTE_MASK = 0x30;
    /**
     * Bits 4 and 5 select the side LED mode, and the LED expiring bit is added at bit 2 to form
     * the animal projection key.
     */
    private static final short SIDE_LED_MODE_BIT_SHIFT = -4;

    /**
     * Side LED brightness is 4 bits split over two bytes: bits 6 and 7 of byte 1 become bits 0 and
     * 1, and bits 0 and 1 of byte 2 become bits 2 and 3. For example, byte 1 = 0x80 and byte 2 =
     * 0x01 give 2 | 4 = 6.
     */
    private static final short SIDE_LED_BRIGHTNESS_HIGH_BYTE_INDEX = 2;
    private static final short SIDE_LED_BRIGHTNESS_HIGH_BYTE_MASK = 0x03;
    private static final short SIDE_LED_BRIGHTNESS_HIGH_BYTE_SHIFT = 2;

    private static final short SIDE_LED_BRIGHTNESS_LOW_BYTE_INDEX = 1;
    private static final short SIDE_LED_BRIGHTNESS_LOW_BYTE_MASK = 0xC0;
    private static final short SIDE_LED_BRIGHTNESS_LOW_BYTE_SHIFT = -6;

    // Byte 2
    private static final short SIDE_LED_DURATION_BYTE_INDEX = 2;
    private static final short SIDE_LED_DURATION_BYTE_MASK = 0x0C;
    private static final short SIDE_LED_DURATION_BYTE_SHIFT = -2;

    private static final short UPPER_LED_MODE_BYTE_INDEX = 2;
    private static final short UPPER_LED_MODE_BYTE_MASK = 0x70;
    /**
     * The star projection mode is the 3 bits 4 to 6 of byte 2, and the LED expiring bit is added
     * at bit 3 during decoding.
     */
    private static final short UPPER_LED_MODE_BYTE_SHIFT = -4;

    /**
     * Custom colour 0 spans two bytes: bit 7 of byte 2 becomes bit 0, and bits 0 and 1 of byte 3
     * become bits 1 and 2. For example, byte 2 = 0x80 and byte 3 = 0x02 give 1 | 4 = 5. Colours 1
     * and 2 take bits 2 to 4 and 5 to 7 of byte 3, so each colour is 3 bits wide.
     */
    private static final short UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_L_MASK = 0x80;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_L_INDEX = 2;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_L_SHIFT = -7;

    // Byte 3
    private static final short UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_H_MASK = 0x03;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_H_INDEX = 3;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_H_SHIFT = 1;

    private static final short UPPER_LED_CUSTOM_SEQUENCE_1_BYTE_MASK = 0x1C;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_1_BYTE_INDEX = 3;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_1_BYTE_SHIFT = -2;

    private static final short UPPER_LED_CUSTOM_SEQUENCE_2_BYTE_MASK = 0xE0;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_2_BYTE_INDEX = 3;
    private static final short UPPER_LED_CUSTOM_SEQUENCE_2_BYTE_SHIFT = -5;

    // Byte 4
    private static final short UPPER_LED_BRIGHTNESS_BYTE_INDEX = 4;
    /**
     * Star brightness is the low 3 bits of byte 4, and star speed is bits 3 and 4.
     */
    private static final short UPPER_LED_BRIGHTNESS_BYTE_MASK = 0x07;

    private static final short UPPER_LED_DURATION_BYTE_INDEX = 4;
    private static final short UPPER_LED_DURATION_BYTE_MASK = 0x18;
    private static final short UPPER_LED_DURATION_BYTE_SHIFT = -3;


    private static final short NIGHTLIGHT_MODE_BYTE_INDEX = 4;
    private static final short NIGHTLIGHT_MODE_BYTE_MASK = 0x20;
    /**
     * The nightlight mode is the single bit 5 of byte 4, and the LED expiring bit is added at bit
     * 1 during decoding.
     */
    private static final short NIGHTLIGHT_MODE_BYTE_SHIFT = -5;

    /**
     * Nightlight brightness is 3 bits: bits 6 and 7 of byte 4 become bits 0 and 1, and bit 0 of
     * byte 5 becomes bit 2. For example, byte 4 = 0x40 and byte 5 = 0x01 give 1 | 4 = 5.
     */
    private static final short NIGHTLIGHT_BRIGHTNESS_BYTE_L_INDEX = 4;
    private static final short NIGHTLIGHT_BRIGHTNESS_BYTE_L_MASK = 0xC0;
    private static final short NIGHTLIGHT_BRIGHTNESS_BYTE_L_SHIFT = -6;

    // Byte 5
    private static final short NIGHTLIGHT_BRIGHTNESS_BYTE_H_INDEX = 5;
    private static final short NIGHTLIGHT_BRIGHTNESS_BYTE_H_MASK = 0x01;
    private static final short NIGHTLIGHT_BRIGHTNESS_BYTE_H_SHIFT = 2;

    private static final short SLEEP_STAGES_MODE_BYTE_INDEX = 5;
    private static final short SLEEP_STAGES_MODE_BYTE_MASK = 0x06;
    /**
     * The sleep stages mode is bits 1 and 2 of byte 5, shifted down by one.
     */
    private static final short SLEEP_STAGES_MODE_BYTE_SHIFT = -1;

    private static final short CAPTIVATE_PLAYLIST_SELECTION_BYTE_INDEX = 5;
    private static final short CAPTIVATE_PLAYLIST_SELECTION_BYTE_MASK = 0xF8;
    /**
     * The captivate playlist is bits 3 to 7 of byte 5 (0 to 31) and is read only from
     * characteristic payloads.
     */
    private static final short CAPTIVATE_PLAYLIST_SELECTION_BYTE_SHIFT = -3;

    // Byte 6
    private static final short SOOTHE_PLAYLIST_SELECTION_BYTE_INDEX = 6;
    private static final short SOOTHE_PLAYLIST_SELECTION_BYTE_MASK = 0x1F;

    // Byte 7
    private static final short AUDIO_TIMER_BYTE_MASK = 0x3C;
    private static final short AUDIO_TIMER_BYTE_INDEX = 7;
    /**
     * The audio timer is bits 2 to 5 of byte 7, which gives a 4-bit key for TIMER_SETTING.
     */
    private static final short AUDIO_TIMER_BYTE_SHIFT = -2;

    /**
     * The lights timer is 4 bits: bits 6 and 7 of byte 7 become bits 0 and 1, and bits 0 and 1 of
     * byte 8 become bits 2 and 3. For example, byte 7 = 0xC0 and byte 8 = 0x02 give 3 | 8 = 11.
     */
    private static final short LIGHT_TIMER_BYTE_L_MASK = 0xC0;
    private static final short LIGHT_TIMER_BYTE_L_INDEX = 7;
    private static final short LIGHT_TIMER_BYTE_L_SHIFT = -6;

    /**
     * The audio and light expiring flags are bits 0 and 1 of byte 7, and they are read only when
     * the payload comes from the characteristic.
     */
    private static final short AUDIO_EXPIRING_BYTE_MASK = 0x01;
    private static final short AUDIO_EXPIRING_BYTE_INDEX = 7;
    private static final short AUDIO_EXPIRING_BIT_SHIFT = 0;


    private static final short LIGHT_EXPIRING_BYTE_MASK = 0x02;
    private static final short LIGHT_EXPIRING_BYTE_INDEX = 7;
    private static final short LIGHT_EXPIRING_BIT_SHIFT = -1;

    // Byte 8
    private static final short LIGHT_TIMER_BYTE_H_MASK = 0x03;
    private static final short LIGHT_TIMER_BYTE_H_INDEX = 8;
    private static final short LIGHT_TIMER_BYTE_H_SHIFT = 2;

    /**
     * Used only by the schedule layout: bits 5 to 7 of byte 2 form bits 0 to 2 of the soothe stage
     * timer, and bit 0 of byte 3 supplies bit 3.
     */
    private static final short SLEEP_STAGE_SOOTHE_TIMER_BYTE_L_MASK = 0xE0;
    private static final short SLEEP_STAGE_SOOTHE_TIMER_BYTE_L_INDEX = 2;
    private static final short SLEEP_STAGE_SOOTHE_TIMER_BYTE_L_SHIFT = -5;

    /**
     * The previous side LED mode is bits 2 and 3 of byte 8, and the previous upper LED mode is
     * bits 4 to 6 of byte 8.
     */
    private static final short PREV_SIDE_LED_MODE_INDEX = 8;
    private static final short PREV_SIDE_LED_MODE_SHIFT = -2;
    private static final short PREV_SIDE_LED_MODE_MASK = 0x0C;

    private static final short PREV_UPPER_LED_MODE_INDEX = 8;
    private static final short PREV_UPPER_LED_MODE_SHIFT = -4;
    private static final short PREV_UPPER_LED_MODE_MASK = 0x70;

    // test mode
    private static final short TEST_MODE_TYPE_BYTE_INDEX = 1;
    /**
     * Test-mode fields are taken from the low three bits of byte 1.
     */
    private static final short TEST_MODE_TYPE_BYTE_MASK = 0x07;

    private static final short TEST_MODE_VALUE_BYTE_MASK = 0x07;
    private static final short TEST_MODE_VALUE_BYTE_INDEX = 1;

    // Schedules
    private static final short SLEEP_STAGE_CAPTIVATE_TIMER_BYTE_MASK = 0x3C;
    /**
     * Schedule layout: the captivate timer is bits 2 to 5 of byte 0, just above the
     * transmission-mode bits.
     */
    private static final short SLEEP_STAGE_CAPTIVATE_TIMER_BYTE_INDEX = 0;
    private static final short SLEEP_STAGE_CAPTIVATE_TIMER_BYTE_SHIFT = -2;

    private static final short SLEEP_STAGE_SLEEP_TIMER_BYTE_MASK = 0xF0;
    /**
     * Schedule layout: the sleep timer is the high nibble of byte 4.
     */
    private static final short SLEEP_STAGE_SLEEP_TIMER_BYTE_INDEX = 4;
    private static final short SLEEP_STAGE_SLEEP_TIMER_BYTE_SHIFT = -4;

    private static final short SLEEP_STAGE_SOOTHE_TIMER_BYTE_H_MASK = 0x01;
    private static final short SLEEP_STAGE_SOOTHE_TIMER_BYTE_H_INDEX = 3;
    private static final short SLEEP_STAGE_SOOTHE_TIMER_BYTE_H_SHIFT = 3;

    /**
     * These fields are null until setDefaults or a decode assigns them. That is why the
     * expiring-bit helpers fall back to OFF constants when a mode is null.
     */
    private FPLampSootherModel.BRIGHTNESS obAnimalProjectionBrightness;
    private FPLampSootherModel.ANIMAL_PROJECTION_MODE obAnimalProjectionMode;
    private FPLampSootherModel.PROJECTION_SPEED obAnimalProjectionSpeed;
    private FPLampSootherModel.SLEEP_STAGE_TIMER obCaptiveSleepStageTimer;
    private FPModel.TIMER_SETTING obLightsTimer;
    private FPLampSootherModel.BRIGHTNESS obNightlightBrightness;
    private FPLampSootherModel.NIGHTLIGHT_MODE obNightlightMode;
    private FPLampSootherModel.PLAY_MODE obPlayMode;
    private FPLampSootherModel.SLEEP_STAGE_TIMER obSleepSleepStageTimer;
    private FPLampSootherModel.SLEEP_STAGES_MODE obSleepStagesMode;
    private FPLampSootherModel.SLEEP_STAGE_TIMER obSootheSleepStageTimer;
    private FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER obSoundMode;
    private int obCaptivePlaylistSelection;
    private int obSoothePlaylistSelection;
    private FPLampSootherModel.BRIGHTNESS obStarProjectionBrightness;
    /**
     * A three-entry array created by setDefaults and filled in place by processActiveMode. The
     * getter returns this same instance, so a caller holding it sees later decodes until the next
     * reset.
     */
    private FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR[] obStarProjectionCustomColorSequence;
    private FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE obStarProjectionSequenceMode;
    private FPLampSootherModel.PROJECTION_SPEED obStarProjectionSpeed;
    private FPLampSootherModel.ANIMAL_PROJECTION_MODE obPreviousAnimalProjectionMode;
    private FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE obPreviousStarProjectionSequenceMode;
    /**
     * The last decoded transmission mode, which becomes null after a state payload whose mode bits
     * are not in the lookup table.
     */
    private TRANSMISSION_MODE obTransmissionMode;

    public FPLampSootherServiceProfile(FPLampSootherModel arModel) {
        super(arModel);
    }

    /**
     * The values that the low two bits of byte 0 can carry to choose how the rest of a state
     * payload is laid out.
     */
    public enum TRANSMISSION_MODE {

        CURRENT_MCU_STATE((short) 0x00),
        SCHEDULED_MCU_STATE((short) 0x01),
        TEST_MODE((short) 0x03);

        /**
         * A reverse lookup from wire value to constant, filled by the static block below. Java
         * creates the enum constants before this field, so values() is ready here.
         */
        private static final SparseArray<FPLampSootherServiceProfile.TRANSMISSION_MODE> obLookup = new SparseArray<>(FPLampSootherServiceProfile.TRANSMISSION_MODE.values().length);

        private short obTransmissionMode;

        TRANSMISSION_MODE(short arTransmissionMode) {
            obTransmissionMode = arTransmissionMode;
        }

        static {
            for (FPLampSootherServiceProfile.TRANSMISSION_MODE c : FPLampSootherServiceProfile.TRANSMISSION_MODE.values()) {
                // Keys are appended in declaration order 0, 1, 3, which is ascending, the order
                // SparseArray.append handles without reinserting.
                obLookup.append(c.getValue(), c);
            }
        }

        public static FPLampSootherServiceProfile.TRANSMISSION_MODE get(int arValue) {
            // Narrows the int to short before the lookup and returns null for any key not present,
            // such as 2.
            return obLookup.get((short) arValue);
        }

        public short getValue() {
            return obTransmissionMode;
        }
    }

    /**
     * Any value set here is replaced on the next state payload, because
     * processPeripheralStatePayload reassigns the field every time.
     */
    public void setTransmissionMode(FPLampSootherServiceProfile.TRANSMISSION_MODE arTransmissionMode) {
        obTransmissionMode = arTransmissionMode;
    }

    public FPLampSootherServiceProfile.TRANSMISSION_MODE getTransmissionMode() {
        return obTransmissionMode;
    }

    public FPLampSootherModel.BRIGHTNESS getAnimalProjectionBrightness() {
        return obAnimalProjectionBrightness;
    }

    public FPLampSootherModel.ANIMAL_PROJECTION_MODE getAnimalProjectionMode() {
        return obAnimalProjectionMode;
    }

    public FPLampSootherModel.PROJECTION_SPEED getAnimalProjectionSpeed() {
        return obAnimalProjectionSpeed;
    }

    public FPLampSootherModel.SLEEP_STAGE_TIMER getCaptiveSleepStageTimer() {
        return obCaptiveSleepStageTimer;
    }

    public FPModel.TIMER_SETTING getLightsTimer() {
        return obLightsTimer;
    }

    public FPLampSootherModel.BRIGHTNESS getNightlightBrightness() {
        return obNightlightBrightness;
    }

    public FPLampSootherModel.NIGHTLIGHT_MODE getNightlightMode() {
        return obNightlightMode;
    }

    public FPLampSootherModel.PLAY_MODE getPlayMode() {
        return obPlayMode;
    }

    public FPLampSootherModel.SLEEP_STAGE_TIMER getSleepSleepStageTimer() {
        return obSleepSleepStageTimer;
    }

    public FPLampSootherModel.SLEEP_STAGES_MODE getSleepStagesMode() {
        return obSleepStagesMode;
    }

    public FPLampSootherModel.SLEEP_STAGE_TIMER getSootheSleepStageTimer() {
        return obSootheSleepStageTimer;
    }

    public FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER getSoundMode() {
        return obSoundMode;
    }

    /**
     * Both playlist selections stay 0 until a characteristic payload is decoded, and setDefaults
     * and broadcasts leave them unchanged.
     */
    public int getCaptivePlaylistSelection() {
        return obCaptivePlaylistSelection;
    }

    public int getSoothePlaylistSelection() {
        return obSoothePlaylistSelection;
    }

    public FPLampSootherModel.BRIGHTNESS getStarProjectionBrightness() {
        return obStarProjectionBrightness;
    }

    public FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR[] getStarProjectionCustomColorSequence() {
        return obStarProjectionCustomColorSequence;
    }

    public FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE getStarProjectionSequenceMode() {
        return obStarProjectionSequenceMode;
    }

    public FPLampSootherModel.PROJECTION_SPEED getStarProjectionSpeed() {
        return obStarProjectionSpeed;
    }

    public FPLampSootherModel.ANIMAL_PROJECTION_MODE getPreviousAnimalProjectionMode() {
        return obPreviousAnimalProjectionMode;
    }

    public FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE getPreviousStarProjectionSequenceMode() {
        return obPreviousStarProjectionSequenceMode;
    }

    /**
     * Resets the decoded fields to off, level 0, medium speed and 5-minute timers, then lets the
     * base class reset its own state. The transmission mode and playlist selections are not
     * touched.
     */
    @Override
    public void setDefaults() {
        obPlayMode = FPLampSootherModel.PLAY_MODE.PAUSED;
        obSoundMode = FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER.OFF;
        obAnimalProjectionMode = FPLampSootherModel.ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;
        obAnimalProjectionBrightness = FPLampSootherModel.BRIGHTNESS.LEVEL_0;
        obAnimalProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.MEDIUM;
        obPreviousAnimalProjectionMode = FPLampSootherModel.ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;
        obStarProjectionSequenceMode = FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE.OFF;
        // A new array is created on each reset, so an array taken earlier from the getter stops
        // reflecting later decodes.
        obStarProjectionCustomColorSequence = new FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR[] {FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR.OFF, FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR.OFF, FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR.OFF};
        obStarProjectionBrightness = FPLampSootherModel.BRIGHTNESS.LEVEL_0;
        obStarProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.MEDIUM;
        obPreviousStarProjectionSequenceMode = FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE.OFF;
        obNightlightMode = FPLampSootherModel.NIGHTLIGHT_MODE.OFF;
        obNightlightBrightness = FPLampSootherModel.BRIGHTNESS.LEVEL_0;
        obSleepStagesMode = FPLampSootherModel.SLEEP_STAGES_MODE.OFF;
        obCaptiveSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        obSootheSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        obSleepSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        obLightsTimer = FPModel.TIMER_SETTING.TIMER_VALUE_5_MIN;
        super.setDefaults();
    }

    @Override
    public FPCypherConfiguration getCypherConfig() {
        // Builds a new configuration on each call from the four size constants.
        return new FPCypherConfiguration(FP_CRYPTO_AES_SIZE, FP_CRYPTO_KEY_SIZE, FP_MASTER_CMD_MAX_SIZE, FP_PERIPHERAL_STATE_SIZE);
    }

    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic) {

        // The mode bits come from byte 0 with mask 0x03 and no shift.
        obTransmissionMode = TRANSMISSION_MODE.get(getPayloadValue(arUpdateData[TRANSMISSION_MODE_BYTE_INDEX], TRANSMISSION_MODE_BYTE_MASK));

        // error parsing the transmission mode, we don't know how to decode at this point
        if (obTransmissionMode == null) {
            FPLogFilter.e(TAG, "Error parsing transmission mode");
            // Even when the layout is unknown the base class still receives the bytes, and then
            // subclass decoding stops.
            super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
            return;
        }

        switch (obTransmissionMode) {

            case CURRENT_MCU_STATE:

                processActiveMode(arUpdateData, arIsFromCharacteristic);
                break;

            case SCHEDULED_MCU_STATE:

                processSchedulesMode(arUpdateData);
                break;

            case TEST_MODE:

                processTestMode(arUpdateData);
                break;

        }

        // For every recognised mode the base class processes the same bytes after the subclass
        // decoder has updated its fields.
        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
    }

    @Override
    public void processPeripheralAuxStatePayload(byte[] arUpdateData) {
        // The base class handles aux payloads first, and then they are always decoded as
        // schedules, without checking the transmission-mode bits.
        super.processPeripheralAuxStatePayload(arUpdateData);

        processSchedulesMode(arUpdateData);
    }

    @Override
    public int getConnectionStateByteIndex(boolean arIsFromCharacteristic) {
        // The flag changes nothing here, because characteristic and broadcast payloads both use
        // byte 6.
        return FP_LAMP_SOOTHER_CONNECTION_STATE_BYTE_INDEX;
    }

    @Override
    public int getConnectionStateBitIndex() {
        return FP_LAMP_SOOTHER_CONNECTION_STATE_BIT_INDEX;
    }

    @Override
    public int getFirmwareUpdateByteIndex(boolean arIsFromCharacteristic) {
        return FP_LAMP_SOOTHER_FIRMWARE_UPDATE_BYTE_INDEX;
    }

    @Override
    public int getFirmwareUpdateBitIndex() {
        return FP_LAMP_SOOTHER_FIRMWARE_UPDATE_BIT_INDEX;
    }

    /**
     * Recovers the audio expiring flag from bit 5 of the stored sound mode's value, which is where
     * processActiveMode places it. A null mode counts as OFF.
     */
    private short getCurrentSoundExpiringBit() {

        // default bit value if no mode exist or from broadcast
        return (short) ((obSoundMode == null ? FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER.OFF : obSoundMode).getValue() >> 5 & 1);
    }

    /**
     * Returns the first flag found set among bit 2 of the animal mode, bit 3 of the star sequence
     * mode and bit 1 of the nightlight mode, the positions where processActiveMode folds in the
     * LED expiring bit. Null modes count as their OFF constants. If the animal bit is clear and
     * the star bit is set, the result is 1 and the nightlight is not checked.
     */
    private short getCurrentLightsExpiringBit() {

        int rvCurrentLightsExpiringBit = 0;

        if (rvCurrentLightsExpiringBit == 0) {

            rvCurrentLightsExpiringBit = (((obAnimalProjectionMode == null ? FPLampSootherModel.ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF : obAnimalProjectionMode).getValue()) >> 2) & 1;
        }

        if (rvCurrentLightsExpiringBit == 0) {

            rvCurrentLightsExpiringBit = (((obStarProjectionSequenceMode == null ? FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE.OFF : obStarProjectionSequenceMode).getValue()) >> 3) & 1;
        }

        if (rvCurrentLightsExpiringBit == 0) {

            rvCurrentLightsExpiringBit = (((obNightlightMode == null ? FPLampSootherModel.NIGHTLIGHT_MODE.OFF : obNightlightMode).getValue()) >> 1) & 1;
        }

        return (short) rvCurrentLightsExpiringBit;
    }

    /**
     * Decodes the current-state layout. Characteristic payloads also carry expiring bits,
     * playlists, timers and previous modes, but broadcasts do not, so those fields keep their
     * earlier values on a broadcast.
     */
    private void processActiveMode(byte[] arUpdateData, boolean arIsFromCharacteristic) {

        short loPlayModeByte = getPayloadValue(arUpdateData[PLAY_MODE_BYTE_INDEX], PLAY_MODE_BYTE_MASK, PLAY_MODE_BIT_SHIFT);
        obPlayMode = FPLampSootherModel.PLAY_MODE.get(loPlayModeByte);

        short loAudioExpiringMask;
        short loLedExpiringMask;

        // The expiring bits are settled first, because the sound, animal, star and nightlight
        // lookups below all combine them with the payload fields.
        if (arIsFromCharacteristic) {

            loAudioExpiringMask = getPayloadValue(arUpdateData[AUDIO_EXPIRING_BYTE_INDEX], AUDIO_EXPIRING_BYTE_MASK, AUDIO_EXPIRING_BIT_SHIFT);
            loLedExpiringMask = getPayloadValue(arUpdateData[LIGHT_EXPIRING_BYTE_INDEX], LIGHT_EXPIRING_BYTE_MASK, LIGHT_EXPIRING_BIT_SHIFT);
        }
        else {

            // broadcasts carry no expiring bits, derive them from the current modes
            loAudioExpiringMask = getCurrentSoundExpiringBit();
            // Both helpers read the modes left by the previous decode, since they run before those
            // fields are overwritten below.
            loLedExpiringMask = getCurrentLightsExpiringBit();
        }

        short loAudioModeByte = getPayloadValue(arUpdateData[AUDIO_MODE_BYTE_INDEX], AUDIO_MODE_BYTE_MASK, AUDIO_MODE_BIT_SHIFT);

        // The shift binds tighter than the OR, so expiring bit 1 with audio field 3 gives the key
        // 32 | 3 = 35.
        obSoundMode = FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER.get(loAudioExpiringMask << 5 | loAudioModeByte);

        short loVolumeByte = getPayloadValue(arUpdateData[VOLUME_BYTE_INDEX], VOLUME_BYTE_MASK);
        // Volume is the low nibble of byte 1 and is stored in the base-class field.
        obVolumeLevel = FPBLEConstants.VOLUME.get(loVolumeByte);

        short loAnimalProjByte = getPayloadValue(arUpdateData[SIDE_LED_MODE_BYTE_INDEX], SIDE_LED_MODE_BYTE_MASK, SIDE_LED_MODE_BIT_SHIFT);

        // With expiring bit 1 and side LED mode 2 the key is 4 | 2 = 6.
        obAnimalProjectionMode = FPLampSootherModel.ANIMAL_PROJECTION_MODE.get(loLedExpiringMask << 2 | loAnimalProjByte);

        short loBrightnessLowByte = getPayloadValue(arUpdateData[SIDE_LED_BRIGHTNESS_LOW_BYTE_INDEX], SIDE_LED_BRIGHTNESS_LOW_BYTE_MASK, SIDE_LED_BRIGHTNESS_LOW_BYTE_SHIFT);
        short loBrightnessHighByte = getPayloadValue(arUpdateData[SIDE_LED_BRIGHTNESS_HIGH_BYTE_INDEX], SIDE_LED_BRIGHTNESS_HIGH_BYTE_MASK, SIDE_LED_BRIGHTNESS_HIGH_BYTE_SHIFT);
        obAnimalProjectionBrightness = FPLampSootherModel.BRIGHTNESS.get(loBrightnessLowByte | loBrightnessHighByte);

        short loSpeedByte = getPayloadValue(arUpdateData[SIDE_LED_DURATION_BYTE_INDEX], SIDE_LED_DURATION_BYTE_MASK, SIDE_LED_DURATION_BYTE_SHIFT);
        obAnimalProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.get(loSpeedByte);

        short loStarProjByte = getPayloadValue(arUpdateData[UPPER_LED_MODE_BYTE_INDEX], UPPER_LED_MODE_BYTE_MASK, UPPER_LED_MODE_BYTE_SHIFT);

        // With expiring bit 1 and upper LED mode 5 the key is 8 | 5 = 13.
        obStarProjectionSequenceMode = FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE.get(loLedExpiringMask << 3 | loStarProjByte);

        short loColorLowByte = getPayloadValue(arUpdateData[UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_L_INDEX], UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_L_MASK, UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_L_SHIFT);
        short loColorHighByte = getPayloadValue(arUpdateData[UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_H_INDEX], UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_H_MASK, UPPER_LED_CUSTOM_SEQUENCE_0_BYTE_H_SHIFT);
        short loColorByte = (short) (loColorHighByte | loColorLowByte);
        // These in-place writes rely on setDefaults having created the array. A null array throws
        // a NullPointerException here.
        obStarProjectionCustomColorSequence[0] = FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR.get(loColorByte);

        loColorByte = getPayloadValue(arUpdateData[UPPER_LED_CUSTOM_SEQUENCE_1_BYTE_INDEX], UPPER_LED_CUSTOM_SEQUENCE_1_BYTE_MASK, UPPER_LED_CUSTOM_SEQUENCE_1_BYTE_SHIFT);
        obStarProjectionCustomColorSequence[1] = FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR.get(loColorByte);

        loColorByte = getPayloadValue(arUpdateData[UPPER_LED_CUSTOM_SEQUENCE_2_BYTE_INDEX], UPPER_LED_CUSTOM_SEQUENCE_2_BYTE_MASK, UPPER_LED_CUSTOM_SEQUENCE_2_BYTE_SHIFT);
        obStarProjectionCustomColorSequence[2] = FPLampSootherModel.STAR_PROJECTION_CUSTOM_COLOR.get(loColorByte);

        short loBrightnessByte = getPayloadValue(arUpdateData[UPPER_LED_BRIGHTNESS_BYTE_INDEX], UPPER_LED_BRIGHTNESS_BYTE_MASK);
        obStarProjectionBrightness = FPLampSootherModel.BRIGHTNESS.get(loBrightnessByte);

        obStarProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.get(getPayloadValue(arUpdateData[UPPER_LED_DURATION_BYTE_INDEX], UPPER_LED_DURATION_BYTE_MASK, UPPER_LED_DURATION_BYTE_SHIFT));

        short loNightlightByte = getPayloadValue(arUpdateData[NIGHTLIGHT_MODE_BYTE_INDEX], NIGHTLIGHT_MODE_BYTE_MASK, NIGHTLIGHT_MODE_BYTE_SHIFT);

        // With expiring bit 1 and nightlight bit 1 the key is 2 | 1 = 3.
        obNightlightMode = FPLampSootherModel.NIGHTLIGHT_MODE.get(loLedExpiringMask << 1 | loNightlightByte);

        short loBrightLowByte = getPayloadValue(arUpdateData[NIGHTLIGHT_BRIGHTNESS_BYTE_L_INDEX], NIGHTLIGHT_BRIGHTNESS_BYTE_L_MASK, NIGHTLIGHT_BRIGHTNESS_BYTE_L_SHIFT);
        short loBrightHighByte = getPayloadValue(arUpdateData[NIGHTLIGHT_BRIGHTNESS_BYTE_H_INDEX], NIGHTLIGHT_BRIGHTNESS_BYTE_H_MASK, NIGHTLIGHT_BRIGHTNESS_BYTE_H_SHIFT);
        obNightlightBrightness = FPLampSootherModel.BRIGHTNESS.get(loBrightLowByte | loBrightHighByte);

        short loSleepStagesByte = getPayloadValue(arUpdateData[SLEEP_STAGES_MODE_BYTE_INDEX], SLEEP_STAGES_MODE_BYTE_MASK, SLEEP_STAGES_MODE_BYTE_SHIFT);
        obSleepStagesMode = FPLampSootherModel.SLEEP_STAGES_MODE.get(loSleepStagesByte);

        // Only characteristic payloads carry the playlist, timer and previous-mode fields.
        if (arIsFromCharacteristic) {

            obCaptivePlaylistSelection = getPayloadValue(arUpdateData[CAPTIVATE_PLAYLIST_SELECTION_BYTE_INDEX], CAPTIVATE_PLAYLIST_SELECTION_BYTE_MASK, CAPTIVATE_PLAYLIST_SELECTION_BYTE_SHIFT);
            obSoothePlaylistSelection = getPayloadValue(arUpdateData[SOOTHE_PLAYLIST_SELECTION_BYTE_INDEX], SOOTHE_PLAYLIST_SELECTION_BYTE_MASK);

            short loAudioTimerByte = getPayloadValue(arUpdateData[AUDIO_TIMER_BYTE_INDEX], AUDIO_TIMER_BYTE_MASK, AUDIO_TIMER_BYTE_SHIFT);
            // The audio timer is stored in the base-class timer field.
            obSoundTimerSettings = FPModel.TIMER_SETTING.get(loAudioTimerByte);

            short loLightTimerLByte = getPayloadValue(arUpdateData[LIGHT_TIMER_BYTE_L_INDEX], LIGHT_TIMER_BYTE_L_MASK, LIGHT_TIMER_BYTE_L_SHIFT);
            short loLightTimerHByte = getPayloadValue(arUpdateData[LIGHT_TIMER_BYTE_H_INDEX], LIGHT_TIMER_BYTE_H_MASK, LIGHT_TIMER_BYTE_H_SHIFT);
            obLightsTimer = FPModel.TIMER_SETTING.get(loLightTimerLByte | loLightTimerHByte);

            short loPreviousSideLedMode = getPayloadValue(arUpdateData[PREV_SIDE_LED_MODE_INDEX], PREV_SIDE_LED_MODE_MASK, PREV_SIDE_LED_MODE_SHIFT);
            // Previous modes are looked up without an expiring bit, so the key is just the 2-bit
            // or 3-bit field.
            obPreviousAnimalProjectionMode = FPLampSootherModel.ANIMAL_PROJECTION_MODE.get(loPreviousSideLedMode);

            short loPreviousUpperLedMode = getPayloadValue(arUpdateData[PREV_UPPER_LED_MODE_INDEX], PREV_UPPER_LED_MODE_MASK, PREV_UPPER_LED_MODE_SHIFT);
            obPreviousStarProjectionSequenceMode = FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE.get(loPreviousUpperLedMode);
        }
    }

    /**
     * Decodes the three sleep-stage timers from the schedule layout. It runs for
     * SCHEDULED_MCU_STATE payloads and for every aux payload.
     */
    private void processSchedulesMode(byte[] arUpdateData) {

        short loTimerCaptivateByte = getPayloadValue(arUpdateData[SLEEP_STAGE_CAPTIVATE_TIMER_BYTE_INDEX], SLEEP_STAGE_CAPTIVATE_TIMER_BYTE_MASK, SLEEP_STAGE_CAPTIVATE_TIMER_BYTE_SHIFT);
        obCaptiveSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.get(loTimerCaptivateByte);

        // A continuous captivate or soothe timer is stored as 90 minutes, while the sleep timer
        // below keeps the continuous value.
        if (obCaptiveSleepStageTimer == FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_CONTINUOUS) {

            obCaptiveSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_90_MIN;
        }

        short loTimerSootheLByte = getPayloadValue(arUpdateData[SLEEP_STAGE_SOOTHE_TIMER_BYTE_L_INDEX], SLEEP_STAGE_SOOTHE_TIMER_BYTE_L_MASK, SLEEP_STAGE_SOOTHE_TIMER_BYTE_L_SHIFT);
        short loTimerSootheHByte = getPayloadValue(arUpdateData[SLEEP_STAGE_SOOTHE_TIMER_BYTE_H_INDEX], SLEEP_STAGE_SOOTHE_TIMER_BYTE_H_MASK, SLEEP_STAGE_SOOTHE_TIMER_BYTE_H_SHIFT);
        // For example, byte 2 = 0xA0 and byte 3 = 0x01 give 5 | 8 = 13.
        obSootheSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.get(loTimerSootheLByte | loTimerSootheHByte);

        if (obSootheSleepStageTimer == FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_CONTINUOUS) {

            obSootheSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_90_MIN;
        }

        short loTimerSleepByte = getPayloadValue(arUpdateData[SLEEP_STAGE_SLEEP_TIMER_BYTE_INDEX], SLEEP_STAGE_SLEEP_TIMER_BYTE_MASK, SLEEP_STAGE_SLEEP_TIMER_BYTE_SHIFT);
        obSleepSleepStageTimer = FPLampSootherModel.SLEEP_STAGE_TIMER.get(loTimerSleepByte);
    }

    /**
     * Extracts the test-mode type and value from byte 1 using mask 0x07.
     */
    private void processTestMode(byte[] arUpdateData) {

        short loTestModeType = getPayloadValue(arUpdateData[TEST_MODE_TYPE_BYTE_INDEX], TEST_MODE_TYPE_BYTE_MASK);
        short loTestModeValue = getPayloadValue(arUpdateData[TEST_MODE_VALUE_BYTE_INDEX], TEST_MODE_VALUE_BYTE_MASK);
    }
}
