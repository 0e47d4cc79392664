/*
 * Decodes the packed status bytes reported by a BLE sound-and-light peripheral into typed state
 * fields, and supplies the byte and bit positions and cypher sizes that the base profile reads
 * through its overridable getters. processPeripheralStatePayload reads the transmission mode from
 * the two lowest bits of byte 0. Current-state packets go to processCurrentMcuState, and playlist
 * packets are ignored there because processPeripheralAuxStatePayload decodes them through
 * processPlaylistMcuState. setDefaults must run before any decoding, because the custom colour
 * list it builds is written by index. The base class is always handed the raw payload after this
 * class has updated its own fields.
 */
package com.brivono.api.models;

import android.util.SparseArray;

import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;
import com.brivono.api.constants.FPBLEConstants;

import java.util.ArrayList;
import java.util.List;

public class FPSeahorseServiceProfile extends FPConnectBaseServiceProfile {
    /// NOTE: Static constants
    private final static String TAG = FPSeahorseServiceProfile.class.getSimpleName();

    /**
     * Derived sizes: the key size is 16 / 4 = 4 and the peripheral state size is 16 - 4 = 12.
     * getCypherConfig passes them on together with the 12-byte command limit.
     */
    private static final int FP_CRYPTO_AES_SIZE = 16;
    private static final int FP_MASTER_CMD_MAX_SIZE = 12;
    private static final int FP_CRYPTO_KEY_SIZE = FP_CRYPTO_AES_SIZE/4;
    private static final int FP_PERIPHERAL_STATE_SIZE = FP_CRYPTO_AES_SIZE - FP_CRYPTO_KEY_SIZE;

    /**
     * Layout of bytes 0 to 4. Byte 0 holds the transmission mode in bits 0-1, the play mode in bit
     * 2 and the sound mode in bits 3-7. Byte 1 holds the volume in bits 0-3, the LED mode in bits
     * 4-6 and the lowest brightness bit in bit 7. Byte 2 holds brightness bits 0-2, speed bits 3-4
     * and colour 0 bits 5-7. Byte 3 holds the high bit of colour 0 in bit 0, colour 1 in bits 1-4
     * and colour 2 in bits 5-7. Byte 4 holds the high bit of colour 2 in bit 0, the timer in bits
     * 1-4 and the playlist state in bits 5-7.
     */
    private static final int PAYLOAD_TRANSMISSION_MODE_BYTE_INDEX = 0;
    private static final int PAYLOAD_PLAY_MODE_BYTE_INDEX = 0;
    private static final int PAYLOAD_AUDIO_MODE_BYTE_INDEX = 0;
    private static final int PAYLOAD_AUDIO_VOLUME_BYTE_INDEX = 1;
    private static final int PAYLOAD_LED_LIGHT_MODE_BYTE_INDEX = 1;
    private static final int PAYLOAD_LED_LIGHT_BRIGHTNESS_BYTE_INDEX = 1;
    private static final int PAYLOAD_LED_LIGHT_DURATION_BYTE_INDEX = 2;
    private static final int PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_0_BYTE_INDEX = 2;
    private static final int PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_1_BYTE_INDEX = 3;
    private static final int PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_2_BYTE_INDEX = 3;
    private static final int PAYLOAD_AUDIO_TIMER_BYTE_INDEX = 4;
    private static final int PAYLOAD_AUDIO_MODE_PLAYLIST_STATE_BYTE_INDEX = 4;
    private static final int PAYLOAD_OPERATING_MODE_BYTE_INDEX = 5;
    private static final int PAYLOAD_AUDIO_MODE_PLAYLIST_PAUSED_STATE_BYTE_INDEX = 5;
    /**
     * Layout of bytes 5, 7 and 8 for the previous-value fields. Byte 7 has the supported flag in
     * bit 4 and the low three bits of the previous sound mode in bits 5-7. Byte 8 has the two high
     * bits of the previous sound mode in bits 0-1, the previous playlist state in bits 2-4 and the
     * previous LED mode in bits 5-7.
     */
    private static final int PAYLOAD_AUDIO_PREVIOUS_MODE_PLAYLIST_STATE_BYTE_INDEX = 8;
    private static final int PAYLOAD_PREVIOUS_VALUES_SUPPORTED_BYTE_INDEX = 7;
    private static final int PAYLOAD_PREVIOUS_LED_LIGHT_MODE_BYTE_INDEX = 8;
    private static final int PAYLOAD_PREVIOUS_AUDIO_MODE_BYTE_INDEX = 7;

    /**
     * Each field is read by shifting its byte right by the bit index given here and then masking
     * to the field's width.
     */
    private static final int PAYLOAD_TRANSMISSION_MODE_BIT_INDEX = 0;
    private static final int PAYLOAD_PLAY_MODE_BIT_START_INDEX = 2;
    private static final int PAYLOAD_AUDIO_MODE_BIT_START_INDEX = 3;
    private static final int PAYLOAD_AUDIO_VOLUME_BIT_START_INDEX = 0;
    private static final int PAYLOAD_LED_LIGHT_DURATION_BIT_START_INDEX = 3;
    private static final int PAYLOAD_LED_LIGHT_MODE_BIT_INDEX = 4;
    private static final int PAYLOAD_LED_LIGHT_BRIGHTNESS_BIT_INDEX = 7;
    private static final int PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_0_BIT_START_INDEX = 5;
    private static final int PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_1_BIT_START_INDEX = 1;
    private static final int PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_2_BIT_START_INDEX = 5;
    private static final int PAYLOAD_AUDIO_TIMER_BIT_START_INDEX = 1;
    private static final int PAYLOAD_AUDIO_MODE_PLAYLIST_STATE_BIT_INDEX = 5;
    private static final int PAYLOAD_OPERATING_MODE_BIT_INDEX = 1;
    private static final int PAYLOAD_AUDIO_PLAYLIST_STARTING_BIT_INDEX = 2;
    private static final int PAYLOAD_AUDIO_MODE_PLAYLIST_PAUSED_STATE_BIT_INDEX = 0;
    private static final int PAYLOAD_AUDIO_PREVIOUS_MODE_PLAYLIST_STATE_BIT_INDEX = 2;
    private static final int PAYLOAD_PREVIOUS_VALUES_SUPPORTED_BIT_INDEX = 4;
    private static final int PAYLOAD_PREVIOUS_LED_LIGHT_MODE_BIT_INDEX = 5;
    private static final int PAYLOAD_PREVIOUS_AUDIO_MODE_BIT_START_INDEX = 5;

    /**
     * Playlist entries are packed as consecutive 5-bit groups, starting at bit 2 of the aux
     * payload, and a group may straddle two bytes.
     */
    private static final int NUM_OF_BITS_IN_PLAYLIST_SONG = 5;
    private static final int BITS_IN_A_BYTE = 8;

    /**
     * Byte 5 is shared. It holds the paused flag in bit 0, the operating mode in bits 1-2, the
     * connection state in bit 3, the sleep advert period in bit 5 and the firmware update flag in
     * bit 7. Byte 7 also holds the deep-sleep bits.
     */
    private static final int FP_SEAHORSE_CONNECTION_STATE_BYTE_INDEX = 5;
    private static final int FP_SEAHORSE_CONNECTION_STATE_BIT_INDEX = 3;
    private static final int FP_SEAHORSE_FIRMWARE_UPDATE_BYTE_INDEX = 5;
    private static final int FP_SEAHORSE_FIRMWARE_UPDATE_BIT_INDEX = 7;
    private static final int FP_SMTCNT_DEEP_SLEEP_BYTE_INDEX = 7;
    private static final int FP_SMTCNT_DEEP_SLEEP_BIT_INDEX = 1;
    private static final int FP_SMTCNT_GOING_TO_DEEP_SLEEP_BYTE_INDEX = 7;
    private static final int FP_SMTCNT_GOING_TO_DEEP_SLEEP_BIT_INDEX = 0;
    private static final int FP_SLEEP_ADVERT_PERIOD_BYTE_INDEX = 5;
    private static final int FP_SLEEP_ADVERT_PERIOD_BIT_INDEX = 5;
    private static final int FP_SMTCNT_BLE_STATE_BATT_BYTE_INDEX = 6;
    private static final int FP_SMTCNT_LOW_BATT_LOCKOUT_VALUE = 109;


    /**
     * Names the wire value found in the two lowest bits of payload byte 0. The 2-bit value 3 has
     * no constant.
     */
    public enum TRANSMISSION_MODE {
        CURRENT_MCU_STATE(0),
        PLAYLIST_SELECTION_MCU_STATE(1),
        TEST_MODE(2);

        /**
         * Maps each wire value back to its constant. It is filled once, in the static block, from
         * values().
         */
        private static final SparseArray<TRANSMISSION_MODE> obLookup = new SparseArray<TRANSMISSION_MODE>(TRANSMISSION_MODE.values().length);
        static {
            for (TRANSMISSION_MODE c : TRANSMISSION_MODE.values()) {
                obLookup.append(c.getValue(), c);
            }
        }
        private int obTransmissionMode;

        TRANSMISSION_MODE(int arTransmissionMode) {
            obTransmissionMode = arTransmissionMode;
        }

        /**
         * Returns null for any value that has no constant, such as 3, because SparseArray.get
         * returns null for a missing key.
         */
        public static TRANSMISSION_MODE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obTransmissionMode;
        }
    }

    /**
     * These fields hold the last decoded peripheral state. The fields named previous are only
     * refreshed when the payload comes from the characteristic.
     */
    private FPLampSootherModel.PLAY_MODE obPlayMode;
    private boolean obPreviousValuesSupported;
    private FPSeahorseModel.SOUND_MODE_SEAHORSE obSoundMode;
    private FPSeahorseModel.SOUND_MODE_SEAHORSE obPreviousSoundMode;
    private FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE obLedProjectionMode;
    private FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE obPreviousLedProjectionMode;
    private FPLampSootherModel.BRIGHTNESS obLedProjectionBrightness;
    private FPLampSootherModel.PROJECTION_SPEED obLedProjectionSpeed;
    /**
     * Must hold at least three entries, because processCurrentMcuState writes indices 0 to 2 with
     * set rather than add.
     */
    private List<FPSeahorseModel.CUSTOM_COLOR> obLedProjectionCustomColorSequence;
    private FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE obActivePlaylistState;
    private FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE obPreviousActivePlaylistState;
    private boolean obActivePlayListIsPaused;
    /**
     * This list is replaced as a whole, never edited in place, each time a playlist packet is
     * fully decoded.
     */
    private List<FPSeahorseModel.FPSeahorsePlaylistSong> obCustomSongPlaylistSelectionList;
    private FPBLEPeripheralConstants.SLEEP_TIMER obSleepTimer;
    private FPBLEPeripheralConstants.SLEEP_STATE obSleepState;
    private FPSeahorseModel.OPERATING_MODE obOperatingMode;

    public FPSeahorseServiceProfile(FPModel arModel) {
        super(arModel);
    }

    @Override
    public void setDefaults() {
        // Resets every decoded field to its off or idle state. Any of them may then be overwritten
        // by the next payload.
        obPlayMode = FPLampSootherModel.PLAY_MODE.PAUSED;
        obPreviousValuesSupported = false;
        obSoundMode = FPSeahorseModel.SOUND_MODE_SEAHORSE.OFF;
        obPreviousSoundMode = FPSeahorseModel.SOUND_MODE_SEAHORSE.OFF;
        obLedProjectionMode = FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_OFF;
        obPreviousLedProjectionMode = FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_OFF;
        obLedProjectionBrightness = FPLampSootherModel.BRIGHTNESS.LEVEL_0;
        obLedProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.SHORT;

        // Set all custom colors to off
        obLedProjectionCustomColorSequence = new ArrayList<>(FPSeahorseModel.NUM_OF_LED_CUSTOM_COLOR_SEQ);
        // Fills the colour list with OFF entries so that the later set(0..2) calls have slots to
        // write into.
        for (int lcI = 0; lcI < FPSeahorseModel.NUM_OF_LED_CUSTOM_COLOR_SEQ; lcI++) {
            obLedProjectionCustomColorSequence.add(FPSeahorseModel.CUSTOM_COLOR.OFF);
        }
        obActivePlaylistState = FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_NO_PLAYLIST_ACTIVE;
        obPreviousActivePlaylistState = FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_NO_PLAYLIST_ACTIVE;
        obActivePlayListIsPaused = false;
        obCustomSongPlaylistSelectionList = new ArrayList<>(FPSeahorseModel.NUM_OF_SONGS_IN_PLAYLIST);

        // Sets all custom sound modes to not selected
        for (FPSeahorseModel.SOUND_MODE_SEAHORSE loSoundMode : FPSeahorseModel.SOUND_MODE_SEAHORSE.values()){
            // Adds one unselected entry for each sound mode whose ordinal lies between HARP_1 and
            // QUARTER_NOTE_5 inclusive, in enum order.
            if (loSoundMode.ordinal() >= FPSeahorseModel.SOUND_MODE_SEAHORSE.HARP_1.ordinal()
                    && loSoundMode.ordinal() <= FPSeahorseModel.SOUND_MODE_SEAHORSE.QUARTER_NOTE_5.ordinal()){
                obCustomSongPlaylistSelectionList.add(new FPSeahorseModel.FPSeahorsePlaylistSong(false, loSoundMode));
            }
        }

        obSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.SIX_HOURS;
        obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.AWAKE;
        obOperatingMode = FPSeahorseModel.OPERATING_MODE.OFF;

        
        // Runs after the subclass fields are set, so the base defaults are applied last.
        super.setDefaults();
    }

    //region Properties

    public FPLampSootherModel.BRIGHTNESS getLedProjectionBrightness() {
        return obLedProjectionBrightness;
    }

    /**
     * Returns the profile's own list object, so any change a caller makes alters the profile
     * state.
     */
    public List<FPSeahorseModel.CUSTOM_COLOR> getLedProjectionCustomColorSequence() {
        return obLedProjectionCustomColorSequence;
    }

    public FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE getLedProjectionMode() {
        return obLedProjectionMode;
    }

    public FPLampSootherModel.PROJECTION_SPEED getLedProjectionSpeed() {
        return obLedProjectionSpeed;
    }

    public FPLampSootherModel.PLAY_MODE getPlayMode() {
        return obPlayMode;
    }

    public FPSeahorseModel.SOUND_MODE_SEAHORSE getSoundMode() {
        return obSoundMode;
    }

    public FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE getPreviousLedProjectionMode() {
        return obPreviousLedProjectionMode;
    }

    public FPSeahorseModel.SOUND_MODE_SEAHORSE getPreviousSoundMode() {
        return obPreviousSoundMode;
    }

    public FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE getPreviousActivePlaylistState() {
        return obPreviousActivePlaylistState;
    }

    public boolean isPreviousValuesSupported() { return obPreviousValuesSupported; }

    public boolean isActivePlayListIsPaused() {
        return obActivePlayListIsPaused;
    }

    public FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE getActivePlaylistState() {
        return obActivePlaylistState;
    }

    /**
     * Returns the list currently held. A complete playlist packet swaps in a new list, so a
     * reference taken earlier keeps the old entries.
     */
    public List<FPSeahorseModel.FPSeahorsePlaylistSong> getCustomSongPlaylistSelectionList() {
        return obCustomSongPlaylistSelectionList;
    }

    public FPBLEPeripheralConstants.SLEEP_TIMER getSleepTimer() {
        return obSleepTimer;
    }

    public FPBLEPeripheralConstants.SLEEP_STATE getSleepState() {
        return obSleepState;
    }

    public FPSeahorseModel.OPERATING_MODE getOperatingMode() {
        return obOperatingMode;
    }

    //endregion

    /**
     * Gets and processes the hardware state back from the peripheral.
     *
     * @param arUpdateData Byte array containing state data from peripheral.
     */
    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic) {

        int[] loUpdatedData = FPUtilities.toIntArray(arUpdateData);

        // Grab the bytes with the transmission bit mode
        int loTransmissionModeValue = loUpdatedData[PAYLOAD_TRANSMISSION_MODE_BYTE_INDEX] >> PAYLOAD_TRANSMISSION_MODE_BIT_INDEX; // Shift the bits so that the first bit of the applicable byte has the desired bit value
        // The mode takes the two lowest bits
        TRANSMISSION_MODE loTransmissionMode = TRANSMISSION_MODE.get(loTransmissionModeValue & 3);

        // Reached when the low two bits equal 3. The payload is still handed to the base class, so
        // the shared fields it reads keep being updated.
        if (loTransmissionMode == null) {
            FPLogFilter.e(TAG, "error parsing transmission mode");

            super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
            return;
        }

        // PLAYLIST_SELECTION_MCU_STATE does nothing here because the aux payload path decodes it.
        // TEST_MODE goes to processTestMode.
        switch (loTransmissionMode) {
            case CURRENT_MCU_STATE:
                processCurrentMcuState(loUpdatedData, arIsFromCharacteristic);
                break;
            case PLAYLIST_SELECTION_MCU_STATE:
                // We process this MCU state in `processPeripheralAuxStatePayload`
                break;
            case TEST_MODE:
                processTestMode(loUpdatedData);
                break;
        }

        // Runs after the subclass fields are updated, whatever the transmission mode.
        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
    }

    /**
     * Process the peripherals playlist data
     *
     * Note: Overriding this allows us to handle playlist updates differently from the CURRENT_MCU_STATE packet
     *
     * @param arUpdateData Byte array with the playlist state from the peripheral
     */
    @Override
    public void processPeripheralAuxStatePayload(byte[] arUpdateData) {
        // The base class sees the aux payload first, and then the playlist selection is decoded
        // from the same bytes.
        super.processPeripheralAuxStatePayload(arUpdateData);
        processPlaylistMcuState(FPUtilities.toIntArray(arUpdateData));
    }

    /**
     * Process the updates coming from the {@link TRANSMISSION_MODE#CURRENT_MCU_STATE} byte array
     *
     * Note: {@link TRANSMISSION_MODE} information is in the lower two bits of the first byte
     * of the payload array
     *
     * @param arUpdatedData Byte array with the current state from the peripheral
     */
    private void processCurrentMcuState(int[] arUpdatedData, boolean arIsFromCharacteristic) {
        // Play mode is bit 2 of byte 0. For example, byte 0 = 0x2C (00101100) gives transmission
        // mode 0, play mode 1 and, on the next line, sound mode 00101 = 5.
        int loPlayModeValue = arUpdatedData[PAYLOAD_PLAY_MODE_BYTE_INDEX] >> PAYLOAD_PLAY_MODE_BIT_START_INDEX;
        obPlayMode = FPLampSootherModel.PLAY_MODE.get(loPlayModeValue & 1);


        // Shifting out bits 0-2 leaves the five sound-mode bits, and the mask keeps them in the
        // range 0-31.
        byte loSoundMode = (byte) (arUpdatedData[PAYLOAD_AUDIO_MODE_BYTE_INDEX] >> PAYLOAD_AUDIO_MODE_BIT_START_INDEX);     // 5 bit value (0 - 31)
        obSoundMode = FPSeahorseModel.SOUND_MODE_SEAHORSE.get(loSoundMode & 31);  // 0x1f is 00011111 in binary

        // Volume is the low nibble of byte 1. The shift is by zero, so only the mask matters.
        byte loSoundVolumeValue = (byte) ((arUpdatedData[PAYLOAD_AUDIO_VOLUME_BYTE_INDEX] >> PAYLOAD_AUDIO_VOLUME_BIT_START_INDEX) & 15);   // 4 bit value (0 - 15)
        obVolumeLevel = FPBLEConstants.VOLUME.get(loSoundVolumeValue); // 0xf is 1111 in binary

        // Bits 4-6 of byte 1, masked to 0-7.
        int loLedProjectionModeValue = arUpdatedData[PAYLOAD_LED_LIGHT_MODE_BYTE_INDEX] >> PAYLOAD_LED_LIGHT_MODE_BIT_INDEX;
        obLedProjectionMode = FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE.get(loLedProjectionModeValue & 7);

        // Brightness joins bit 7 of byte 1, which becomes result bit 0, with bits 0-2 of byte 2,
        // which become result bits 1-3. Example: byte 1 = 0x80 and byte 2 = 0x03 give 1 | 6 = 7.
        int loLedProjectionBrightnessLowValue = arUpdatedData[PAYLOAD_LED_LIGHT_BRIGHTNESS_BYTE_INDEX] >> PAYLOAD_LED_LIGHT_BRIGHTNESS_BIT_INDEX;
        int loLedProjectionBrightnessHighValue = arUpdatedData[PAYLOAD_LED_LIGHT_BRIGHTNESS_BYTE_INDEX + 1] << 1;
        obLedProjectionBrightness = FPLampSootherModel.BRIGHTNESS.get((loLedProjectionBrightnessLowValue | loLedProjectionBrightnessHighValue) & 15);

        // Bits 3-4 of byte 2, masked to 0-3.
        int loLedProjectionSpeedValue = arUpdatedData[PAYLOAD_LED_LIGHT_DURATION_BYTE_INDEX] >> PAYLOAD_LED_LIGHT_DURATION_BIT_START_INDEX;
        obLedProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.get(loLedProjectionSpeedValue & 3);

        // Upper 3 bits of byte 2 and lowest bit of byte 3
        int loCustomColorLow = arUpdatedData[PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_0_BYTE_INDEX] >> PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_0_BIT_START_INDEX;
        int loCustomColorHigh = (arUpdatedData[PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_0_BYTE_INDEX + 1] & 1) << 3; // (00000001 << 3 = 00001000)
        // Example: byte 2 = 10100000 gives a low part of 101 = 5, and bit 0 of byte 3 set adds 8,
        // so the colour index is 13.
        int loCustomColor = loCustomColorLow | loCustomColorHigh;
        obLedProjectionCustomColorSequence.set(0, FPSeahorseModel.CUSTOM_COLOR.get(loCustomColor));

        // byte 3
        loCustomColor = (arUpdatedData[PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_1_BYTE_INDEX] >> PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_1_BIT_START_INDEX & 15);
        // The shift binds tighter than the mask, so this reads bits 1-4 of byte 3 as a value from
        // 0 to 15.
        obLedProjectionCustomColorSequence.set(1, FPSeahorseModel.CUSTOM_COLOR.get(loCustomColor)); // Corresponds to the preset colors enum

        // bytes 3 and 4 // Corresponds to the preset colors enum
        loCustomColorLow = arUpdatedData[PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_2_BYTE_INDEX] >> PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_2_BIT_START_INDEX;
        // Bits 5-7 of byte 3 form the low three bits, and bit 0 of byte 4 becomes bit 3, the same
        // way as colour 0.
        loCustomColorHigh = (arUpdatedData[PAYLOAD_LED_LIGHT_CUSTOM_SEQUENCE_2_BYTE_INDEX + 1] & 1) << 3; // (00000001 << 3 = 00001000)
        loCustomColor = loCustomColorLow | loCustomColorHigh;
        obLedProjectionCustomColorSequence.set(2, FPSeahorseModel.CUSTOM_COLOR.get(loCustomColor));

        // The four-bit mask keeps bits 1-4 of byte 4. Bits taken from byte 5 land at bit 7 and
        // above, which lies outside the mask.
        int loSoundTimerSettingsLowValue = arUpdatedData[PAYLOAD_AUDIO_TIMER_BYTE_INDEX] >> PAYLOAD_AUDIO_TIMER_BIT_START_INDEX;
        int loSoundTimerSettingsHighValue = arUpdatedData[PAYLOAD_AUDIO_TIMER_BYTE_INDEX + 1] << 7;
        obSoundTimerSettings = FPModel.TIMER_SETTING.get((loSoundTimerSettingsLowValue | loSoundTimerSettingsHighValue) & 15);  // 4 bit value (0 - 15)

        // Bits 5-7 of byte 4, masked to 0-7.
        int loActivePlaylistStateValue = arUpdatedData[PAYLOAD_AUDIO_MODE_PLAYLIST_STATE_BYTE_INDEX] >> PAYLOAD_AUDIO_MODE_PLAYLIST_STATE_BIT_INDEX;
        obActivePlaylistState = FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE.get(loActivePlaylistStateValue & 7);

        // Bit 0 of byte 5. Note the inverted sense: a result of true means the bit is 0.
        int loActivePlayListIsPausedValue = arUpdatedData[PAYLOAD_AUDIO_MODE_PLAYLIST_PAUSED_STATE_BYTE_INDEX] >> PAYLOAD_AUDIO_MODE_PLAYLIST_PAUSED_STATE_BIT_INDEX;
        obActivePlayListIsPaused = (loActivePlayListIsPausedValue & 1) == 0; // A cleared bit means paused

        // When the payload does not come from the characteristic, the sleep fields and all
        // previous-value fields keep whatever they held before.
        if(arIsFromCharacteristic) // the data comes from the peripheral firmware
        {
            // Sleep state, sleep timer and the previous values are only read from the characteristic
            int loSleepState = arUpdatedData[FP_SMTCNT_GOING_TO_DEEP_SLEEP_BYTE_INDEX] >> FP_SMTCNT_GOING_TO_DEEP_SLEEP_BIT_INDEX;
            // Bit 0 of byte 7 is shifted to 0 or 8 before the lookup, so only those two
            // SLEEP_STATE values can result.
            obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.get((loSleepState & 1) << 3);

            // Bits 1-3 of byte 7, masked to 0-7.
            int loSleepTimer = arUpdatedData[FP_SMTCNT_DEEP_SLEEP_BYTE_INDEX] >> FP_SMTCNT_DEEP_SLEEP_BIT_INDEX;
            obSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.get((loSleepTimer & 7));

            // The lower 3 bits of the previous sound mode are the upper 3 bits of this byte
            int loPreviousSoundModeLowValue = arUpdatedData[PAYLOAD_PREVIOUS_AUDIO_MODE_BYTE_INDEX] >> PAYLOAD_PREVIOUS_AUDIO_MODE_BIT_START_INDEX;
            //Then we need to grab the byte after it for the additional 2 bits
            int loPreviousSoundModeHighValue = arUpdatedData[PAYLOAD_PREVIOUS_AUDIO_MODE_BYTE_INDEX + 1] << 3;
            // Example: byte 7 = 0x60 gives a low part of 011 = 3, and byte 8 with its bits 0-1
            // equal to 10 adds 2 << 3 = 16, so the previous mode is 19.
            obPreviousSoundMode = FPSeahorseModel.SOUND_MODE_SEAHORSE.get((loPreviousSoundModeLowValue | loPreviousSoundModeHighValue) & 31);

            //Now for the previous active playlist
            int loPreviousActivePlaylistStateValue = arUpdatedData[PAYLOAD_AUDIO_PREVIOUS_MODE_PLAYLIST_STATE_BYTE_INDEX] >> PAYLOAD_AUDIO_PREVIOUS_MODE_PLAYLIST_STATE_BIT_INDEX;
            // Bits 2-4 of byte 8, masked to 0-7.
            obPreviousActivePlaylistState = FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE.get(loPreviousActivePlaylistStateValue & 7);

            //Now for the previous LED mode
            int loPreviousLedProjectionModeValue = arUpdatedData[PAYLOAD_PREVIOUS_LED_LIGHT_MODE_BYTE_INDEX] >> PAYLOAD_PREVIOUS_LED_LIGHT_MODE_BIT_INDEX;
            // Bits 5-7 of byte 8, masked to 0-7.
            obPreviousLedProjectionMode = FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE.get(loPreviousLedProjectionModeValue & 7);

            //Finally the support of previous values
            int loPreviousModeValueSupported = arUpdatedData[PAYLOAD_PREVIOUS_VALUES_SUPPORTED_BYTE_INDEX] >> PAYLOAD_PREVIOUS_VALUES_SUPPORTED_BIT_INDEX;
            // Bit 4 of byte 7.
            obPreviousValuesSupported = (loPreviousModeValueSupported & 1) == 1;
        }

        // Bits 1-2 of byte 5. This is read for both payload sources, unlike the block above.
        int loOperatingModeValue = arUpdatedData[PAYLOAD_OPERATING_MODE_BYTE_INDEX] >> PAYLOAD_OPERATING_MODE_BIT_INDEX;
        obOperatingMode = FPSeahorseModel.OPERATING_MODE.get(loOperatingModeValue & 3);
    }

    /**
     * Decodes NUM_OF_SONGS_IN_PLAYLIST five-bit entries into a fresh list. It keeps the previous
     * list whenever the payload is too short for every entry.
     */
    private void processPlaylistMcuState(int[] arUpdatedData) {
        // The 5 is only the initial capacity. The list grows to however many songs the loop adds.
        List<FPSeahorseModel.FPSeahorsePlaylistSong> loSoundPlaylistSelectionList = new ArrayList<>(5);

        for (int lcI = 0; lcI < FPSeahorseModel.NUM_OF_SONGS_IN_PLAYLIST; lcI++) {
            // The absolute bit offset is i * 5 + 2. For example, entry 1 starts at bit 7, which is
            // byte 7 / 8 = 0 and bit 7 % 8 = 7.
            int lpBytePosition = ((lcI * NUM_OF_BITS_IN_PLAYLIST_SONG) + PAYLOAD_AUDIO_PLAYLIST_STARTING_BIT_INDEX) / BITS_IN_A_BYTE;
            int lpBitPosition = ((lcI * NUM_OF_BITS_IN_PLAYLIST_SONG) + PAYLOAD_AUDIO_PLAYLIST_STARTING_BIT_INDEX) % BITS_IN_A_BYTE;

            int lpSongValue = arUpdatedData[lpBytePosition] >> lpBitPosition;

            // Checks if there are more bits that need to be retrieved from the next byte
            if ((lpBitPosition + NUM_OF_BITS_IN_PLAYLIST_SONG) > BITS_IN_A_BYTE) {
                // There aren't enough bits in the current byte
                if ((lpBytePosition + 1) < arUpdatedData.length) {
                    // bitsToShiftBy is the number of bits that are already retrieved from the current byte
                    int lpBitsToShiftBy = BITS_IN_A_BYTE - lpBitPosition;
                    // Continuing the example, one bit came from byte 0, so the next byte is
                    // shifted left by 8 - 7 = 1 and its bits fill result bits 1-4.
                    lpSongValue |= (arUpdatedData[lpBytePosition + 1] << lpBitsToShiftBy);
                } else {
                    // There isn't a byte to retrieve from, so exit out of here and keep the previous selection
                    return;
                }
            }

            // The mask removes bits above the five belonging to this entry, including any left
            // from the next byte.
            lpSongValue &= 0x1f; // Strip off the left over bits

            // Bit 0 of the entry is the selected flag, and bits 1-4 give the sound mode value from
            // 0 to 15.
            boolean lpSongFlag = (lpSongValue & 0x01) == 1;    // 0x01 is for the first bit
            FPSeahorseModel.SOUND_MODE_SEAHORSE lpSongMode = FPSeahorseModel.SOUND_MODE_SEAHORSE.get(lpSongValue >> 1);

            FPSeahorseModel.FPSeahorsePlaylistSong lpPlaylistSong = new FPSeahorseModel.FPSeahorsePlaylistSong(lpSongFlag, lpSongMode);

            loSoundPlaylistSelectionList.add(lcI, lpPlaylistSong);
        }

        // Only a fully decoded list replaces the stored one. An early return leaves the earlier
        // selection in place.
        obCustomSongPlaylistSelectionList = loSoundPlaylistSelectionList;
    }

    @Override
    public FPCypherConfiguration getCypherConfig() {
        // With the constants above, the arguments are 16, 4, 12 and 12.
        return new FPCypherConfiguration(FP_CRYPTO_AES_SIZE, FP_CRYPTO_KEY_SIZE, FP_MASTER_CMD_MAX_SIZE, FP_PERIPHERAL_STATE_SIZE);
    }

    private void processTestMode(int[] arUpdatedData) {

    }

    @Override
    public int getConnectionStateByteIndex(boolean arIsFromCharacteristic) {
        // The same byte is returned whether or not the payload comes from the characteristic.
        return FP_SEAHORSE_CONNECTION_STATE_BYTE_INDEX;
    }

    @Override
    public int getConnectionStateBitIndex() {
        // Bit 3 of byte 5.
        return FP_SEAHORSE_CONNECTION_STATE_BIT_INDEX;
    }

    @Override
    public int getFirmwareUpdateByteIndex(boolean arIsFromCharacteristic) {
        return FP_SEAHORSE_FIRMWARE_UPDATE_BYTE_INDEX;
    }

    @Override
    public int getFirmwareUpdateBitIndex() {
        // Bit 7 of byte 5, which it shares with the other status fields listed above.
        return FP_SEAHORSE_FIRMWARE_UPDATE_BIT_INDEX;
    }

    @Override
    public int getSleepAdvertPeriodByteIndex() {
        return FP_SLEEP_ADVERT_PERIOD_BYTE_INDEX;
    }

    @Override
    public int getSleepAdvertPeriodBitIndex() {
        // Bit 5 of byte 5.
        return FP_SLEEP_ADVERT_PERIOD_BIT_INDEX;
    }

    @Override
    public boolean supportsBatteryPower() {
        return true;
    }

    @Override
    public int getBatteryByteIndex() {
        // The battery reading takes all of byte 6. None of the bit fields decoded in this class
        // use that byte.
        return FP_SMTCNT_BLE_STATE_BATT_BYTE_INDEX;
    }

    @Override
    public int getLowBatteryLockoutValue() {
        return FP_SMTCNT_LOW_BATT_LOCKOUT_VALUE;
    }

    /**
     * @return the base watchdog timeout scaled by 2.5
     */
    @Override
    public int getWatchdogTimeout() {
        // Example: a base timeout of 1000 gives 2500. The product is truncated toward zero when it
        // is cast to int.
        return (int) (super.getWatchdogTimeout() * 2.5f);
    }
}
