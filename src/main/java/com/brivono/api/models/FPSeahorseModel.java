/*
 * Holds the app-side state of one sound-and-light peripheral and turns user actions into command
 * bytes for it. Device reports arrive as a service profile. updateModel first lets
 * determineSmartMessages compare the incoming sleep state with the stored one, then copies each
 * differing field into this model and calls modelUpdated once if anything changed. Outgoing
 * requests are built in one of two ways. Most send a single change code plus a value. The full
 * state, the custom colour sequence and the custom playlist are packed bit by bit through
 * FPCommandPackager, with each field's width set by a *_LEN_IN_BITS constant. Presets are saved by
 * moving the active sound, playlist and light modes into the previous fields, and live state is
 * matched against those same fields.
 */
package com.brivono.api.models;

import android.util.Log;
import android.util.SparseArray;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPCommandPackager;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.brivono.api.constants.FPBLEConstants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generic arguments tie updateModel and determineSmartMessages to FPSeahorseServiceProfile,
 * and tie the preset methods to this same class.
 */
public class FPSeahorseModel extends FPConnectBaseModel<FPSeahorseServiceProfile, FPSeahorseModel>
{
    private static final String TAG = FPSeahorseModel.class.getSimpleName();

    /**
     * Length of both colour sequence lists and the number of 4-bit colour fields in the state
     * command. updateModel, isPresetActiveForModel and setLedProjectionCustomLedColor loop exactly
     * this many times, so each list must hold at least three entries.
     */
    public static final int NUM_OF_LED_CUSTOM_COLOR_SEQ = 3;

    /**
     * Bit widths of the packed fields, and values must fit them to be carried whole. Sound modes
     * up to FLOWER = 21 fit the 5-bit audio field (max 31). LED modes up to 5 fit 3 bits (max 7).
     * Colours up to PINK = 8 fit 4 bits (max 15).
     */
    private static final int PLAY_MODE_LEN_IN_BITS = 1;
    private static final int AUDIO_MODE_LEN_IN_BITS = 5;
    private static final int AUDIO_VOLUME_LEN_IN_BITS = 4;
    private static final int LED_LIGHT_MODE_LEN_IN_BITS = 3;
    private static final int LED_LIGHT_BRIGHTNESS_LEN_IN_BITS = 4;
    private static final int LED_LIGHT_TIME_DURATION_LEN_IN_BITS = 2;
    private static final int LED_LIGHT_CUSTOM_SEQUENCE_LEN_IN_BITS = 4;
    private static final int AUDIO_TIMER_LEN_IN_BITS = 4;
    private static final int AUDIO_PLAYLIST_STATE_LEN_IN_BITS = 3;
    private static final int AUDIO_PLAYLIST_PAUSED_STATE_LEN_IN_BITS = 1;
    private static final int PREVIOUS_VALUE_SUPPORTED_LEN_IN_BITS = 1;
    private static final int CUSTOM_PLAYLIST_SONG_ENABLED_LEN_IN_BITS = 1;
    /**
     * Only 4 bits per playlist sound mode, so only values up to 15 fit. The playlist holds HARP_1
     * (1) through QUARTER_NOTE_5 (15), which is exactly that range.
     */
    private static final int CUSTOM_PLAYLIST_SONG_SOUND_MODE_LEN_IN_BITS = 4;
    private static final int TRANSMISSION_MODE_LEN_IN_BITS = 2;

    /**
     * Fixed playlist length. It matches the 15 modes from HARP_1 to QUARTER_NOTE_5 that
     * setDefaults adds, and it bounds the index that sendPlaylistUpdateRequest accepts.
     */
    public static final int NUM_OF_SONGS_IN_PLAYLIST = 15;
    /**
     * Sentinel for a song not found in the playlist; -1 can never be a valid list index.
     */
    public static final int PLAYLIST_SONG_INDEX_UNKNOWN = -1;

    /**
     * Colour codes sent in the 4-bit colour fields. OFF (0) also marks an empty slot, which
     * setLedProjectionCustomLedColor fills with the new colour.
     */
    public enum CUSTOM_COLOR
    {
        OFF((byte)0),
        RED((byte)1),
        ORANGE((byte)2),
        YELLOW((byte)3),
        GREEN((byte)4),
        BLUE((byte)5),
        PURPLE((byte)6),
        WHITE((byte)7),
        PINK((byte)8);

        private byte obCustomColor;
        /**
         * Reverse index from wire value to constant, filled by the static block below once all
         * constants exist.
         */
        private static final SparseArray<CUSTOM_COLOR> obLookup = new SparseArray<CUSTOM_COLOR>(CUSTOM_COLOR.values().length);

        static
        {
            for (CUSTOM_COLOR c : CUSTOM_COLOR.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        CUSTOM_COLOR(byte arCustomColor)
        {
            obCustomColor = arCustomColor;
        }

        public byte getValue()
        {
            return obCustomColor;
        }

        /**
         * Looks a raw value up in the SparseArray. A value with no constant, such as 9, gives
         * null, which callers must handle.
         */
        public static CUSTOM_COLOR get(int arValue)
        {
            return obLookup.get(arValue);
        }
    }

    /**
     * Song name resources in SOUND_MODE_SEAHORSE order from HARP_1 on. getSongName indexes the
     * array by ordinal minus HARP_1's ordinal, so HARP_1 reads entry 0 and QUARTER_NOTE_5 reads
     * entry 14.
     */
    private static final int[] SEAHORSE_SONG_NAMES = {
            R.string.ambient_one,
            R.string.ambient_two,
            R.string.ambient_three,
            R.string.ambient_four,
            R.string.ambient_five,
            R.string.lullaby_one,
            R.string.lullaby_two,
            R.string.lullaby_three,
            R.string.lullaby_four,
            R.string.lullaby_five,
            R.string.classical_one,
            R.string.classical_two,
            R.string.classical_three,
            R.string.classical_four,
            R.string.classical_five
    };

    /**
     * Sound mode codes. Each value equals its declaration ordinal, so the range checks that
     * setDefaults and getSongName make by ordinal agree with the values getValue sends.
     */
    public enum SOUND_MODE_SEAHORSE
    {
        OFF(0),
        HARP_1(1),
        HARP_2(2),
        HARP_3(3),
        HARP_4(4),
        HARP_5(5),
        MOON_1(6),
        MOON_2(7),
        MOON_3(8),
        MOON_4(9),
        MOON_5(10),
        QUARTER_NOTE_1(11),
        QUARTER_NOTE_2(12),
        QUARTER_NOTE_3(13),
        QUARTER_NOTE_4(14),
        QUARTER_NOTE_5(15),
        OCEAN_WAVES(16),
        RAIN(17),
        SEAWEED(18),
        PINK_NOISE(19),
        BROWN_NOISE(20),
        FLOWER(21);

        private int obSoundMode;
        private static final SparseArray<SOUND_MODE_SEAHORSE> obLookup = new SparseArray<SOUND_MODE_SEAHORSE>(SOUND_MODE_SEAHORSE.values().length);

        static
        {
            for (SOUND_MODE_SEAHORSE c : SOUND_MODE_SEAHORSE.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        SOUND_MODE_SEAHORSE(int arSoundMode)
        {
            obSoundMode = arSoundMode;
        }

        public int getValue()
        {
            return obSoundMode;
        }

        /**
         * Unknown codes, such as 22 or a negative number, return null.
         */
        public static SOUND_MODE_SEAHORSE get(int arValue)
        {
            return obLookup.get(arValue);
        }
    }

    /**
     * One playlist slot: the sound mode it plays and whether it is enabled. The sound mode is
     * fixed at construction and only the flag can change. The class does not override equals, so
     * list lookups such as indexOf match by identity.
     */
    public static class FPSeahorsePlaylistSong
    {
        private boolean obSongEnabled;
        private SOUND_MODE_SEAHORSE obSoundMode;

        public FPSeahorsePlaylistSong(boolean arSongEnabled, SOUND_MODE_SEAHORSE arSoundMode)
        {
            obSongEnabled = arSongEnabled;
            obSoundMode = arSoundMode;
        }

        public boolean isSongEnabled()
        {
            return obSongEnabled;
        }

        public void setSongEnabled(boolean arSongEnabled)
        {
            obSongEnabled = arSongEnabled;
        }

        public SOUND_MODE_SEAHORSE getSoundMode()
        {
            return obSoundMode;
        }

        @Override
        public String toString()
        {
            return String.format("{SoundMode: %s - Enabled: %b}", obSoundMode, obSongEnabled);
        }
    }

    /**
     * Which playlist, if any, is playing. Values 0 to 4 fit the 3-bit playlist fields of the state
     * command.
     */
    public enum SOUND_MODE_ACTIVE_PLAYLIST_STATE
    {
        PLAYLIST_NO_PLAYLIST_ACTIVE(0),
        PLAYLIST_MOON_PLAYLIST_ACTIVE(1),
        PLAYLIST_HARP_PLAYLIST_ACTIVE(2),
        PLAYLIST_QUARTER_NOTE_PLAYLIST_ACTIVE(3),
        PLAYLIST_CUSTOM_PLAYLIST_ACTIVE(4);

        private static final SparseArray<SOUND_MODE_ACTIVE_PLAYLIST_STATE> obLookup = new SparseArray<SOUND_MODE_ACTIVE_PLAYLIST_STATE>(SOUND_MODE_ACTIVE_PLAYLIST_STATE.values().length);

        static
        {
            for (SOUND_MODE_ACTIVE_PLAYLIST_STATE c : SOUND_MODE_ACTIVE_PLAYLIST_STATE.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obSoundMode;

        SOUND_MODE_ACTIVE_PLAYLIST_STATE(int arSoundMode)
        {
            obSoundMode = arSoundMode;
        }

        public int getValue()
        {
            return obSoundMode;
        }

        public static SOUND_MODE_ACTIVE_PLAYLIST_STATE get(int arValue)
        {
            return obLookup.get(arValue);
        }


    }

    /**
     * Playlist transport actions, each sent alone with the SOUND_MODE_PLAYLIST_CONTROL_CHANGE code
     * through sendPlaylistControlChange.
     */
    public enum SOUND_MODE_PLAYLIST_CONTROL
    {
        PLAYLIST_CONTROL_PREVIOUS_SONG(0),
        PLAYLIST_CONTROL_NEXT_SONG(1),
        PLAYLIST_CONTROL_PAUSE_SONG(2),
        PLAYLIST_CONTROL_RESUME_SONG(3);

        private static final SparseArray<SOUND_MODE_PLAYLIST_CONTROL> obLookup = new SparseArray<SOUND_MODE_PLAYLIST_CONTROL>(SOUND_MODE_PLAYLIST_CONTROL.values().length);

        static
        {
            for (SOUND_MODE_PLAYLIST_CONTROL c : SOUND_MODE_PLAYLIST_CONTROL.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obSoundMode;

        SOUND_MODE_PLAYLIST_CONTROL(int arSoundMode)
        {
            obSoundMode = arSoundMode;
        }

        public int getValue()
        {
            return obSoundMode;
        }

        public static SOUND_MODE_PLAYLIST_CONTROL get(int arValue)
        {
            return obLookup.get(arValue);
        }
    }

    /**
     * Light sequence codes 0 to 5, sent in the 3-bit LED mode fields of the state command and
     * through sendLedProjectionModeRequest.
     */
    public enum LED_LIGHT_MODE_SEQUENCE_MODE
    {
        LED_LIGHT_MODE_SEQUENCE_OFF(0),
        LED_LIGHT_MODE_SEQUENCE_RAINBOW(1),
        LED_LIGHT_MODE_SEQUENCE_COOL_COLORS(2),
        LED_LIGHT_MODE_SEQUENCE_WARM_COLORS(3),
        LED_LIGHT_MODE_SEQUENCE_AUTUMN_COLORS(4),
        LED_LIGHT_MODE_SEQUENCE_CUSTOM_SEQUENCE_COLORS(5);

        private static final SparseArray<LED_LIGHT_MODE_SEQUENCE_MODE> obLookup = new SparseArray<LED_LIGHT_MODE_SEQUENCE_MODE>(LED_LIGHT_MODE_SEQUENCE_MODE.values().length);

        static
        {
            for (LED_LIGHT_MODE_SEQUENCE_MODE c : LED_LIGHT_MODE_SEQUENCE_MODE.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obLedLightModeSequence;

        LED_LIGHT_MODE_SEQUENCE_MODE(int arLedLightModeSequence)
        {
            obLedLightModeSequence = arLedLightModeSequence;
        }

        public int getValue()
        {
            return obLedLightModeSequence;
        }

        public static LED_LIGHT_MODE_SEQUENCE_MODE get(int arValue)
        {
            return obLookup.get(arValue);
        }
    }

    /**
     * Command codes used as the first value of most requests built here, passed to prepareData or
     * to the FPCommandPackager constructor. getVolumeChangeType and getSoundTimerChangeValue hand
     * two of them to the shared code.
     */
    public enum CLIENT_SEAHORSE_CHANGE
    {
        PLAY_MODE_CHANGE(1),
        SOUND_MODE_CHANGE(2),
        SOUND_VOLUME_CHANGE(3),
        SOUND_CUSTOM_PLAYLIST_SELECTION_LIST_CHANGE(4),
        SOUND_MODE_ACTIVE_PLAYLIST_STATE_CHANGE(5),
        SOUND_MODE_PLAYLIST_CONTROL_CHANGE(6),
        LED_LIGHT_MODE_CHANGE(7),
        LED_LIGHT_CUSTOM_SEQUENCE_CHANGE(8),
        LED_LIGHT_BRIGHTNESS_CHANGE(9),
        LED_TIME_DURATION_CHANGE(10),
        SOUND_TIMER_CHANGE(11),
        OPERATING_STATE_CHANGE(12),
        FIRMWARE_UPGRADE_MODE_CHANGE(13),
        SOFT_POWER_MODE_CHANGE(14);

        private static final SparseArray<CLIENT_SEAHORSE_CHANGE> obLookup = new SparseArray<CLIENT_SEAHORSE_CHANGE>(CLIENT_SEAHORSE_CHANGE.values().length);

        static
        {
            for (CLIENT_SEAHORSE_CHANGE c : CLIENT_SEAHORSE_CHANGE.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obChangeType;

        CLIENT_SEAHORSE_CHANGE(int arChangeType)
        {
            obChangeType = arChangeType;
        }

        public int getValue()
        {
            return obChangeType;
        }

        public static CLIENT_SEAHORSE_CHANGE get(int arValue)
        {
            return obLookup.get(arValue);
        }
    }

    /**
     * Live play state, copied from the profile by updateModel; it is PAUSED after setDefaults.
     */
    @Expose
    private FPLampSootherModel.PLAY_MODE obPlayMode;
    @Expose
    private SOUND_MODE_SEAHORSE obSoundMode;
    /**
     * The previous* fields hold the modes a preset carries. savePreset moves the active sound,
     * light and playlist modes into them, getStateForMcu sends them after the active fields, and
     * isPresetActiveForModel matches live state against them.
     */
    @Expose
    private SOUND_MODE_SEAHORSE obPreviousSoundMode;
    @Expose
    private LED_LIGHT_MODE_SEQUENCE_MODE obLedProjectionMode;
    @Expose
    private LED_LIGHT_MODE_SEQUENCE_MODE obPreviousLedProjectionMode;
    @Expose
    private FPLampSootherModel.BRIGHTNESS obLedProjectionBrightness;
    @Expose
    private FPLampSootherModel.PROJECTION_SPEED obLedProjectionSpeed;
    @Expose
    private List<CUSTOM_COLOR> obLedProjectionCustomColorSequence;
    private List<CUSTOM_COLOR> obLedProjectionCustomColorSequenceInternal;
    @Expose
    private SOUND_MODE_ACTIVE_PLAYLIST_STATE obActivePlaylistState;
    @Expose
    private SOUND_MODE_ACTIVE_PLAYLIST_STATE obPreviousActivePlaylistState;
    @Expose
    private boolean obActivePlayListIsPaused;
    @Expose
    private List<FPSeahorsePlaylistSong> obCustomSongPlaylistSelectionList;
    @Expose
    private FPBLEPeripheralConstants.SLEEP_TIMER obSleepTimer;
    @Expose
    private FPBLEPeripheralConstants.SLEEP_STATE obSleepState;
    /**
     * Sent as a single bit in the full state command.
     */
    @Expose
    private boolean obPreviousValuesSupported;
    private OPERATING_MODE obOperatingMode;

    public FPSeahorseModel(String arUUID, String arMobileName, int arPairingStatus)
    {
        // Defaults the peripheral type to SEAHORSE.
        this(arUUID, arMobileName, arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SEAHORSE);
    }

    public FPSeahorseModel(String arUUID, String arMobileName, int arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE arPeripheralType)
    {
        super(arUUID, arMobileName, arPairingStatus, arPeripheralType);
    }

    public FPSeahorseModel(JSONObject arJSONObject)
            throws JSONException
    {
        // Only delegates to the base constructor; this body sets no field of its own.
        super(arJSONObject);
    }

    @Override
    public void setDefaults()
    {
        // Makes every field non-null, so that updateModel, getStateForMcu and the preset checks
        // can dereference them without checks.
        obPlayMode = FPLampSootherModel.PLAY_MODE.PAUSED;
        obPreviousValuesSupported = false;

        obSoundMode = SOUND_MODE_SEAHORSE.OFF;
        obPreviousSoundMode = SOUND_MODE_SEAHORSE.OFF;
        obLedProjectionMode = LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_OFF;
        obPreviousLedProjectionMode = LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_OFF;
        obLedProjectionBrightness = FPLampSootherModel.BRIGHTNESS.LEVEL_0;
        obLedProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.SHORT;
        // Both colour lists start as three OFF entries, so reads at indexes 0 to 2 are valid from
        // the start.
        obLedProjectionCustomColorSequence = new ArrayList<CUSTOM_COLOR>(NUM_OF_LED_CUSTOM_COLOR_SEQ);
        obLedProjectionCustomColorSequenceInternal = new ArrayList<CUSTOM_COLOR>(NUM_OF_LED_CUSTOM_COLOR_SEQ);
        for (int i = 0; i < NUM_OF_LED_CUSTOM_COLOR_SEQ; i++)
        {
            obLedProjectionCustomColorSequence.add(CUSTOM_COLOR.OFF);
            obLedProjectionCustomColorSequenceInternal.add(CUSTOM_COLOR.OFF);
        }

        obActivePlaylistState = SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_NO_PLAYLIST_ACTIVE;
        obPreviousActivePlaylistState = SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_NO_PLAYLIST_ACTIVE;
        obActivePlayListIsPaused = false;
        obCustomSongPlaylistSelectionList = new ArrayList<FPSeahorsePlaylistSong>(NUM_OF_SONGS_IN_PLAYLIST);
        // Walks all 22 sound modes but keeps ordinals 1 to 15. That gives exactly
        // NUM_OF_SONGS_IN_PLAYLIST disabled songs, in HARP_1 to QUARTER_NOTE_5 order.
        for (SOUND_MODE_SEAHORSE loSoundMode : SOUND_MODE_SEAHORSE.values())
        {
            // only put in audio clips that will be used for custom play list
            if (loSoundMode.ordinal() >= SOUND_MODE_SEAHORSE.HARP_1.ordinal() &&
                    loSoundMode.ordinal() <= SOUND_MODE_SEAHORSE.QUARTER_NOTE_5.ordinal())
            {
                obCustomSongPlaylistSelectionList.add(new FPSeahorsePlaylistSong(false, loSoundMode));
            }
        }
        obSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.SIX_HOURS;
        obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.AWAKE;

        obOperatingMode = OPERATING_MODE.OFF;

        // Base defaults run last, after every field of this class has its value.
        super.setDefaults();
    }

    @Override
    public byte[] getMovementTimerRequest(FPModel.TIMER_SETTING arTimerSetting)
    {
        return null;
    }

    public boolean activePlayListIsPaused()
    {
        return obActivePlayListIsPaused;
    }

    public FPLampSootherModel.PLAY_MODE getPlayMode()
    {
        return obPlayMode;
    }

    public SOUND_MODE_SEAHORSE getSoundMode()
    {
        return obSoundMode;
    }

    public LED_LIGHT_MODE_SEQUENCE_MODE getLedProjectionMode()
    {
        return obLedProjectionMode;
    }

    public FPLampSootherModel.BRIGHTNESS getLedProjectionBrightness()
    {
        return obLedProjectionBrightness;
    }

    public FPLampSootherModel.PROJECTION_SPEED getLedProjectionSpeed()
    {
        return obLedProjectionSpeed;
    }

    /**
     * Returns the live list itself, so changes a caller makes alter model state, and the next
     * updateModel compares against whatever the list then holds.
     */
    public List<CUSTOM_COLOR> getLedProjectionCustomColorSequence()
    {
        return obLedProjectionCustomColorSequence;
    }

    public SOUND_MODE_ACTIVE_PLAYLIST_STATE getActivePlaylistState()
    {
        return obActivePlaylistState;
    }

    public List<FPSeahorsePlaylistSong> getCustomSongPlaylistSelectionList()
    {
        // Returns the live list; updateModel may later swap it for the profile's list, so a held
        // reference can go stale.
        return obCustomSongPlaylistSelectionList;
    }

    public FPBLEPeripheralConstants.SLEEP_STATE getSleepState()
    {
        return obSleepState;
    }

    public FPBLEPeripheralConstants.SLEEP_TIMER getSleepTimer()
    {
        return obSleepTimer;
    }

    public OPERATING_MODE getOperatingMode()
    {
        return obOperatingMode;
    }

    @Override
    public int getVolumeChangeType()
    {
        // Tells the shared volume path which command code this device uses (3).
        return CLIENT_SEAHORSE_CHANGE.SOUND_VOLUME_CHANGE.getValue();
    }

    @Override
    public int getSoundTimerChangeValue()
    {
        return CLIENT_SEAHORSE_CHANGE.SOUND_TIMER_CHANGE.getValue();
    }

    @Override
    public boolean updateModel(FPSeahorseServiceProfile arProfile)
    {
        // Must run before the field copies below. It compares the profile's sleep state with
        // obSleepState, which a later block overwrites; once that copy is done, no sleep change
        // could be seen.
        determineSmartMessages(arProfile);

        // Each block copies one field that differs from the profile and marks the model changed.
        // Enum constants are single instances, so != is an exact comparison.
        boolean rvUpdated = false;

        if(obPlayMode != arProfile.getPlayMode())
        {
            obPlayMode = arProfile.getPlayMode();
            rvUpdated = true;
        }

        if(obPreviousValuesSupported != arProfile.isPreviousValuesSupported())
        {
            obPreviousValuesSupported = arProfile.isPreviousValuesSupported();
            rvUpdated = true;
        }

        if(obSoundMode != arProfile.getSoundMode())
        {
            obSoundMode = arProfile.getSoundMode();
            rvUpdated = true;
        }

        if(obPreviousSoundMode != arProfile.getPreviousSoundMode())
        {
            obPreviousSoundMode = arProfile.getPreviousSoundMode();
            rvUpdated = true;
        }

        if(obLedProjectionMode != arProfile.getLedProjectionMode())
        {
            obLedProjectionMode = arProfile.getLedProjectionMode();
            rvUpdated = true;
        }

        if(obPreviousLedProjectionMode != arProfile.getPreviousLedProjectionMode())
        {
            obPreviousLedProjectionMode = arProfile.getPreviousLedProjectionMode();
            rvUpdated = true;
        }

        if(obLedProjectionBrightness != arProfile.getLedProjectionBrightness())
        {
            obLedProjectionBrightness = arProfile.getLedProjectionBrightness();
            rvUpdated = true;
        }

        if(obLedProjectionSpeed != arProfile.getLedProjectionSpeed())
        {
            obLedProjectionSpeed = arProfile.getLedProjectionSpeed();
            rvUpdated = true;
        }

        // Both colour lists are written at the same index, so the internal mirror follows what the
        // device reports. The profile list must hold at least three entries.
        List<CUSTOM_COLOR> loLedProjectionCustomColorSequence = arProfile.getLedProjectionCustomColorSequence();
        for(int i = 0; i < NUM_OF_LED_CUSTOM_COLOR_SEQ; i++)
        {
            if(obLedProjectionCustomColorSequence.get(i) != loLedProjectionCustomColorSequence.get(i))
            {
                obLedProjectionCustomColorSequence.set(i, loLedProjectionCustomColorSequence.get(i));
                obLedProjectionCustomColorSequenceInternal.set(i, loLedProjectionCustomColorSequence.get(i));
                rvUpdated = true;
            }
        }

        if(obActivePlaylistState != arProfile.getActivePlaylistState())
        {
            obActivePlaylistState = arProfile.getActivePlaylistState();
            rvUpdated = true;
        }

        if(obPreviousActivePlaylistState != arProfile.getPreviousActivePlaylistState())
        {
            obPreviousActivePlaylistState = arProfile.getPreviousActivePlaylistState();
            rvUpdated = true;
        }

        if(obActivePlayListIsPaused != arProfile.isActivePlayListIsPaused())
        {
            obActivePlayListIsPaused = arProfile.isActivePlayListIsPaused();
            rvUpdated = true;
        }

        // The playlist is compared slot by slot, and the first difference in either the flag or
        // the sound mode is enough. The whole list is then replaced by the one the profile
        // returns, rather than patched entry by entry. Both lists need at least 15 entries.
        boolean loPlaylistChanged = false;
        for (int i = 0; i < NUM_OF_SONGS_IN_PLAYLIST; i++)
        {
            FPSeahorsePlaylistSong lpCurrentPlaylistSong = obCustomSongPlaylistSelectionList.get(i);
            FPSeahorsePlaylistSong lpNewPlaylistSong = arProfile.getCustomSongPlaylistSelectionList().get(i);

            if (lpCurrentPlaylistSong.isSongEnabled() != lpNewPlaylistSong.isSongEnabled() ||
                    lpCurrentPlaylistSong.getSoundMode() != lpNewPlaylistSong.getSoundMode())
            {
                loPlaylistChanged = true;
                rvUpdated = true;
                break;
            }
        }

        if (loPlaylistChanged)
        {
            obCustomSongPlaylistSelectionList = arProfile.getCustomSongPlaylistSelectionList();
        }

        if(obSleepTimer != arProfile.getSleepTimer())
        {
            obSleepTimer = arProfile.getSleepTimer();
            rvUpdated = true;
        }

        if(obSleepState != arProfile.getSleepState())
        {
            obSleepState = arProfile.getSleepState();
            rvUpdated = true;
        }

        if(obOperatingMode != arProfile.getOperatingMode())
        {
            obOperatingMode = arProfile.getOperatingMode();
            rvUpdated = true;
        }

        // Base fields are merged as well; the base result can only set rvUpdated, never clear it.
        if(super.updateModel(arProfile))
        {
            rvUpdated = true;
        }

        // Logs the full state and calls modelUpdated at most once per call, however many fields
        // changed, and only when at least one did.
        if(rvUpdated)
        {
            Log.v(TAG, toString());
            modelUpdated();
        }

        return rvUpdated;
    }

    @Override
    public void determineSmartMessages(FPSeahorseServiceProfile arProfile)
    {
        super.determineSmartMessages(arProfile);

        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<FPUIConstants.ISMART_MESSAGE, Boolean>();

        // The connection matters only for the going-to-sleep message; the awake case is recorded
        // whether or not the device is connected.
        boolean loIsConnected = (arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED);

        FPBLEPeripheralConstants.SLEEP_STATE loSleepState = arProfile.getSleepState();
        // Acts only on a change of sleep state. Going to sleep while connected puts GOING_TO_SLEEP
        // with false, and waking puts it with true. Any other change, such as going to sleep while
        // disconnected, adds nothing. The map, empty or not, is always passed to
        // checkForNotification.
        if(loSleepState != obSleepState)
        {
            if(loSleepState == FPBLEPeripheralConstants.SLEEP_STATE.GOING_TO_SLEEP && loIsConnected)
            {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.GOING_TO_SLEEP, false);
            }
            else if(loSleepState == FPBLEPeripheralConstants.SLEEP_STATE.AWAKE)
            {
                loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.GOING_TO_SLEEP, true);

            }
        }

        checkForNotification(loNewNotifications);
    }

    @Override
    public String getFirmwareFileName()
    {
        return "fp_ble_fpfhc95_v%02d_img%c_bin.bin";
    }

    @Override
    public int getLatestFirmwareVersion()
    {
        return 10;
    }

    @Override
    public boolean supportsPowerSaving()
    {
        return true;
    }

    @Override
    protected float getBatteryOffset()
    {
        return 109.0f;
    }

    @Override
    protected float getBatterySlope()
    {
        return 1.111f;
    }

    @Override
    public void sendPlayPausePresetModel()
    {
        // Works as a toggle: it pauses when any feature is active and otherwise resumes. It sends
        // only the play mode code, not the full state.
        FPLampSootherModel.PLAY_MODE loPlayMode = FPLampSootherModel.PLAY_MODE.ACTIVE;
        if(isAnyFeatureActive())
        {
            loPlayMode = FPLampSootherModel.PLAY_MODE.PAUSED;
        }

        sendPlayModeRequest(loPlayMode);
    }

    @Override
    public void sendPresetsForModel(FPSeahorseModel arPresetModel)
    {
        // Sends the preset's entire packed state in one command rather than one request per field.
        byte[] loPresetPayload = getStateForMcu(arPresetModel);
        sendRequestToPeripheral(loPresetPayload);
    }

    @Override
    public Type getType()
    {
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson can
        // rebuild this class from JSON.
        return new TypeToken<FPSeahorseModel>()
        {
        }.getType();
    }

    @Override
    public Type getTypeForHashMap()
    {
        // Same technique for a map keyed by string, letting stored presets be read back as a whole
        // map.
        return new TypeToken<HashMap<String, FPSeahorseModel>>()
        {
        }.getType();
    }

    @Override
    public void savePreset(String arPresetKey, FPSeahorseModel arPresetModel)
    {
        if(arPresetModel != null && arPresetKey != null)
        {
            // For any key but the pause key, the passed preset itself is changed before saving.
            // Play mode becomes ACTIVE, and each active sound, playlist and light mode moves to
            // its previous field while the active one is set to off. For example, a preset saved
            // while HARP_2 plays stores previous sound HARP_2 and sound OFF.
            if(!arPresetKey.equals(PRESETS_PAUSE_KEY))
            {
                arPresetModel.obPlayMode = FPLampSootherModel.PLAY_MODE.ACTIVE;
                arPresetModel.obPreviousSoundMode = arPresetModel.obSoundMode;
                arPresetModel.obSoundMode = SOUND_MODE_SEAHORSE.OFF;
                arPresetModel.obPreviousActivePlaylistState = arPresetModel.obActivePlaylistState;
                arPresetModel.obActivePlaylistState = SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_NO_PLAYLIST_ACTIVE;
                arPresetModel.obPreviousLedProjectionMode = arPresetModel.obLedProjectionMode;
                arPresetModel.obLedProjectionMode = LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_OFF;
            }

            super.savePreset(arPresetKey, arPresetModel);
        }
        else
        {
            // Reached when either the key or the model is null; nothing is saved.
            Log.i(TAG, "Will not save preset because model is null for " + obUUID);
        }
    }

    @Override
    public boolean isPresetActiveForModel(FPSeahorseModel arPresetModel)
    {
        // Java binds && tighter than ||, so the first test below reads as (sound matches) or
        // (playlist matches and is not none). For example, live HARP_2 against a preset saved from
        // HARP_1 still passes when both hold the same active playlist.
        boolean rvIsActive = false;

        // Compares the live state with the preset's previous fields, which savePreset filled; the
        // sound mode counts unless the same playlist is active. The preset must not be null.
        if((obSoundMode == arPresetModel.obPreviousSoundMode || obActivePlaylistState == arPresetModel.obPreviousActivePlaylistState && obActivePlaylistState != SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_NO_PLAYLIST_ACTIVE) &&
                obLedProjectionMode == arPresetModel.obPreviousLedProjectionMode &&
                obLedProjectionBrightness == arPresetModel.obLedProjectionBrightness &&
                obLedProjectionSpeed  == arPresetModel.obLedProjectionSpeed)
        {
            // Colours are compared only when both lists exist, and the first differing slot
            // returns false at once.
            if (obLedProjectionCustomColorSequence != null && arPresetModel.obLedProjectionCustomColorSequence != null)
            {
                for (int i = 0; i < FPSeahorseModel.NUM_OF_LED_CUSTOM_COLOR_SEQ; i++)
                {
                    if (obLedProjectionCustomColorSequence.get(i) != arPresetModel.obLedProjectionCustomColorSequence.get(i))
                    {
                        return rvIsActive;
                    }
                }
            }

            // Playlist state and paused flag must match even when the sound mode already did, so
            // equal sounds with different playlist states do not count as a match. After that, the
            // base class gives the final answer.
            if (obActivePlaylistState == arPresetModel.obPreviousActivePlaylistState &&
                    obActivePlayListIsPaused == arPresetModel.obActivePlayListIsPaused)
            {
                rvIsActive = super.isPresetActiveForModel(arPresetModel);
            }
        }

        return rvIsActive;
    }

    @Override
    public FPSeahorseModel getPausedPreset()
    {
        return null;
    }

    private byte[] getStateForMcu(FPSeahorseModel arSeahorseModel)
    {
        // Packs the whole state of the given model, not of this instance, under the
        // OPERATING_STATE_CHANGE code.
        FPCommandPackager loOperatingStateCommand = new FPCommandPackager(CLIENT_SEAHORSE_CHANGE.OPERATING_STATE_CHANGE.getValue());

        FPLampSootherModel.PLAY_MODE loPlayMode = arSeahorseModel.obPlayMode;
        FPSeahorseModel.SOUND_MODE_SEAHORSE loSoundMode = arSeahorseModel.obSoundMode;
        // Volume and sound timer come from fields declared outside this class.
        FPBLEConstants.VOLUME loVolumeLevel = arSeahorseModel.obVolumeLevel;
        FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE loLedProjectionMode = arSeahorseModel.obLedProjectionMode;
        FPLampSootherModel.BRIGHTNESS loLedProjectionBrightness = arSeahorseModel.obLedProjectionBrightness;
        FPLampSootherModel.PROJECTION_SPEED loLedProjectionSpeed = arSeahorseModel.obLedProjectionSpeed;
        List<FPSeahorseModel.CUSTOM_COLOR> loLedProjectionCustomColorSequence = arSeahorseModel.obLedProjectionCustomColorSequence;
        FPModel.TIMER_SETTING loSoundTimer = arSeahorseModel.obSoundTimerSetting;
        FPSeahorseModel.SOUND_MODE_ACTIVE_PLAYLIST_STATE loActivePlaylistState = arSeahorseModel.obActivePlaylistState;
        boolean loActivePlayListIsPaused = arSeahorseModel.obActivePlayListIsPaused;
        boolean loPreviousValuesSupported = arSeahorseModel.obPreviousValuesSupported;
        SOUND_MODE_SEAHORSE loPreviousSoundMode = arSeahorseModel.obPreviousSoundMode;
        SOUND_MODE_ACTIVE_PLAYLIST_STATE loPreviousActivePlaylistState = arSeahorseModel.obPreviousActivePlaylistState;
        LED_LIGHT_MODE_SEQUENCE_MODE loPreviousLedProjectionMode = arSeahorseModel.obPreviousLedProjectionMode;

        // Field order and widths form the message layout: 16 fields totalling 51 bits, active
        // modes first and previous modes last. Reordering or resizing any field shifts every later
        // one. Each field read here must be non-null, and the colour list must hold three entries.
        loOperatingStateCommand.appendBits(loPlayMode.getValue(), PLAY_MODE_LEN_IN_BITS)
                .appendBits(loSoundMode.getValue(), AUDIO_MODE_LEN_IN_BITS)
                .appendBits(loVolumeLevel.getValue(), AUDIO_VOLUME_LEN_IN_BITS)
                .appendBits(loLedProjectionMode.getValue(), LED_LIGHT_MODE_LEN_IN_BITS)
                .appendBits(loLedProjectionBrightness.getValue(), LED_LIGHT_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loLedProjectionSpeed.getValue(), LED_LIGHT_TIME_DURATION_LEN_IN_BITS)
                .appendBits(loLedProjectionCustomColorSequence.get(0).getValue(), LED_LIGHT_CUSTOM_SEQUENCE_LEN_IN_BITS)
                .appendBits(loLedProjectionCustomColorSequence.get(1).getValue(), LED_LIGHT_CUSTOM_SEQUENCE_LEN_IN_BITS)
                .appendBits(loLedProjectionCustomColorSequence.get(2).getValue(), LED_LIGHT_CUSTOM_SEQUENCE_LEN_IN_BITS)
                .appendBits(loSoundTimer.getValue(), AUDIO_TIMER_LEN_IN_BITS)
                .appendBits(loActivePlaylistState.getValue(), AUDIO_PLAYLIST_STATE_LEN_IN_BITS)
                .appendBits(loActivePlayListIsPaused, AUDIO_PLAYLIST_PAUSED_STATE_LEN_IN_BITS)
                .appendBits(loPreviousValuesSupported, PREVIOUS_VALUE_SUPPORTED_LEN_IN_BITS)
                .appendBits(loPreviousSoundMode.getValue(), AUDIO_MODE_LEN_IN_BITS)
                .appendBits(loPreviousActivePlaylistState.getValue(), AUDIO_PLAYLIST_STATE_LEN_IN_BITS)
                .appendBits(loPreviousLedProjectionMode.getValue(), LED_LIGHT_MODE_LEN_IN_BITS);

        return loOperatingStateCommand.getCommandData();
    }

    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean arIsAnyFeatureActive)
    {
        // Ignores the passed flag and reports a feature as active exactly when play mode is
        // ACTIVE.
        super.checkActiveFeaturesAfterModelUpdate(obPlayMode == FPLampSootherModel.PLAY_MODE.ACTIVE);
    }

    /**
     * Device operating modes, stored in obOperatingMode and byte-valued like CUSTOM_COLOR.
     */
    public enum OPERATING_MODE
    {
        OFF((byte)0),
        TRY_ME((byte)1),
        LOW((byte)2),
        HIGH((byte)3);

        private byte obOperatingMode;
        private static final SparseArray<OPERATING_MODE> obLookup = new SparseArray<OPERATING_MODE>(OPERATING_MODE.values().length);

        static
        {
            for (OPERATING_MODE c : OPERATING_MODE.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        OPERATING_MODE(byte arOperatingMode)
        {
            obOperatingMode = arOperatingMode;
        }

        public byte getValue()
        {
            return obOperatingMode;
        }

        public static OPERATING_MODE get(int arValue)
        {
            return obLookup.get(arValue);
        }
    }

    public boolean sendPlayModeRequest(FPLampSootherModel.PLAY_MODE arPlayMode)
    {
        // Single-value requests like this one send one change code and one value through
        // FPUtilities.prepareData, and return the send result.
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_SEAHORSE_CHANGE.PLAY_MODE_CHANGE.getValue(), arPlayMode.getValue()));
    }

    public boolean sendSoundModeRequest(SOUND_MODE_SEAHORSE arSoundMode)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_SEAHORSE_CHANGE.SOUND_MODE_CHANGE.getValue(),
                arSoundMode.getValue()));
    }

    public boolean sendLedProjectionModeRequest(LED_LIGHT_MODE_SEQUENCE_MODE arLedProjectionMode)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_SEAHORSE_CHANGE.LED_LIGHT_MODE_CHANGE.getValue(),
                arLedProjectionMode.getValue()));
    }

    public boolean sendLedProjectionBrightnessRequest(FPLampSootherModel.BRIGHTNESS arLedProjectionBrightness)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_SEAHORSE_CHANGE.LED_LIGHT_BRIGHTNESS_CHANGE.getValue(),
                arLedProjectionBrightness.getValue()));
    }

    public boolean sendLedProjectionSpeedRequest(FPLampSootherModel.PROJECTION_SPEED arLedProjectionSpeed)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_SEAHORSE_CHANGE.LED_TIME_DURATION_CHANGE.getValue(),
                arLedProjectionSpeed.getValue()));
    }

    public boolean setLedProjectionCustomLedColor(CUSTOM_COLOR arLedProjectionCustomColor)
    {
        // Reads the internal mirror, which this method never changes; it moves only when
        // updateModel sees a new sequence from the device.
        List<CUSTOM_COLOR> loColors = obLedProjectionCustomColorSequenceInternal;

        FPCommandPackager loCommandPackager = new FPCommandPackager(CLIENT_SEAHORSE_CHANGE.LED_LIGHT_CUSTOM_SEQUENCE_CHANGE.getValue());

        // Shifts the sequence left by one, fills any OFF slot with the new colour, and appends the
        // new colour last. For example, a mirror of RED, OFF, BLUE with GREEN sends GREEN, BLUE,
        // GREEN; slot 0 is always dropped.
        for(int i = 1; i < FPSeahorseModel.NUM_OF_LED_CUSTOM_COLOR_SEQ; i++)
        {
            loCommandPackager.appendBits(((loColors.get(i) == FPSeahorseModel.CUSTOM_COLOR.OFF) ? arLedProjectionCustomColor : loColors.get(i)).getValue(), LED_LIGHT_CUSTOM_SEQUENCE_LEN_IN_BITS);
        }

        loCommandPackager.appendBits(arLedProjectionCustomColor.getValue(), LED_LIGHT_CUSTOM_SEQUENCE_LEN_IN_BITS);

        return sendRequestToPeripheral(loCommandPackager.getCommandData());
    }

    public boolean sendPlaylistUpdateRequest(FPSeahorsePlaylistSong arSong, int arIndex)
    {
        boolean rvSuccess = false;

        // Indexes 0 to 14 are accepted. Anything else is logged and returns false without sending.
        if (arIndex >= 0 && arIndex < NUM_OF_SONGS_IN_PLAYLIST)
        {
            // Works on a copy, so the model's own list is untouched here; only updateModel
            // replaces it.
            List<FPSeahorsePlaylistSong> loCustomPlaylist = new ArrayList<FPSeahorsePlaylistSong>(obCustomSongPlaylistSelectionList);

            // remove the song and re-insert at correct index, but first we have to find it
            int loOldIndex = PLAYLIST_SONG_INDEX_UNKNOWN;
            // Songs are matched by sound mode. indexOf then finds that same object, because the
            // class keeps identity equality, so loOldIndex equals the loop position.
            for (FPSeahorsePlaylistSong loCurSong : loCustomPlaylist)
            {
                if (loCurSong.getSoundMode() == arSong.getSoundMode())
                {
                    loOldIndex = loCustomPlaylist.indexOf(loCurSong);
                    break;
                }
            }

            if (loOldIndex != PLAYLIST_SONG_INDEX_UNKNOWN)
            {
                // An unchanged index simply replaces the entry, which can change its enabled flag.
                // Moving a song shifts the entries in between: from index 2 to 5, removal moves
                // entries 3 to 5 down to 2 to 4, and the song lands at 5.
                if (arIndex == loOldIndex)
                {
                    loCustomPlaylist.set(arIndex, arSong);
                }
                else
                {
                    loCustomPlaylist.remove(loOldIndex);
                    loCustomPlaylist.add(arIndex, arSong);
                }
                // The whole reordered list is sent, not a single slot.
                rvSuccess = sendPlaylistUpdateRequest(loCustomPlaylist);
            }
            else
            {
                FPLogFilter.e(TAG, "FPSeahorseModel - Could not send playlist update because song was not found " + arSong.getSoundMode());
            }
        }
        else
        {
            FPLogFilter.e(TAG, "FPSeahorseModel - Could not send playlist update because song is out of bounds " + arIndex);
        }

        return rvSuccess;
    }

    private boolean sendPlaylistUpdateRequest(List<FPSeahorsePlaylistSong> arCustomSongPlaylistSelectionList)
    {
        FPCommandPackager loPlaylistCommandPackager = new FPCommandPackager(CLIENT_SEAHORSE_CHANGE.SOUND_CUSTOM_PLAYLIST_SELECTION_LIST_CHANGE.getValue());

        // Each song takes 5 bits, its enabled bit then its 4-bit sound mode, in list order, so 15
        // songs give 75 bits after the command code.
        for(FPSeahorsePlaylistSong lpPlaylistSong : arCustomSongPlaylistSelectionList)
        {
            loPlaylistCommandPackager.appendBits(lpPlaylistSong.isSongEnabled(), CUSTOM_PLAYLIST_SONG_ENABLED_LEN_IN_BITS)
                    .appendBits(lpPlaylistSong.getSoundMode().getValue(), CUSTOM_PLAYLIST_SONG_SOUND_MODE_LEN_IN_BITS);
        }

        return sendRequestToPeripheral(loPlaylistCommandPackager.getCommandData());
    }

    public boolean sendActivePlaylistStateChange(SOUND_MODE_ACTIVE_PLAYLIST_STATE arPlaylistState)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_SEAHORSE_CHANGE.SOUND_MODE_ACTIVE_PLAYLIST_STATE_CHANGE.getValue(),
                arPlaylistState.getValue()));
    }

    public boolean sendPlaylistControlChange(SOUND_MODE_PLAYLIST_CONTROL arPlaylistControl)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_SEAHORSE_CHANGE.SOUND_MODE_PLAYLIST_CONTROL_CHANGE.getValue(),
                arPlaylistControl.getValue()));
    }

    public void sendSleepTimerRequest(FPBLEPeripheralConstants.SLEEP_TIMER arSleepTimer)
    {
        // Uses the mobile model's sleep timer change code rather than a code of this class, and
        // discards the send result.
        sendRequestToPeripheral(FPUtilities.prepareData(FPMobileModel.CLIENT_MOBILE_CONTROL_CHANGE.SLEEP_TIMER_CHANGE.getValue(),
                arSleepTimer.getValue()));
    }

    private boolean sendStateToMcu(FPSeahorseModel arSeahorseModel)
    {
        FPLogFilter.v(TAG, "sendStateToMcu called for " + obUUID);

        boolean rvSuccess = false;


        byte[] loMcuStateCommandData;
        // A null model is logged and reported as false without sending.
        if(arSeahorseModel == null)
        {
            FPLogFilter.e(TAG, "failed to send sendStateToMcu because model is null");
        }
        else
        {
            loMcuStateCommandData = getStateForMcu(arSeahorseModel);
            rvSuccess = sendRequestToPeripheral(loMcuStateCommandData);
        }

        return rvSuccess;
    }

    public boolean requestPlaylist()
    {
        // One-byte request sent through the infrastructure channel rather than through
        // sendRequestToPeripheral.
        byte[] loMessage = {(byte)0x0F};
        return sendInfrastructureRequestToPeripheral(loMessage);
    }

    public boolean sendResetAllSettingsRequest()
    {
        boolean rvSuccess;

        // Separate model used only to build the reset payloads; this instance's own fields are not
        // changed. setDefaults runs first so that the lists the assignments below write into
        // exist.
        FPSeahorseModel loModel = new FPSeahorseModel("", "", 0);
        loModel.setDefaults();

        // Reset state is playing with sound and lights off. The previous fields are set to HARP_1,
        // the rainbow sequence and the custom playlist, with brightness 7, medium speed, a
        // 10-minute timer and volume 7.
        loModel.obPlayMode = FPLampSootherModel.PLAY_MODE.ACTIVE;
        loModel.obSoundMode = SOUND_MODE_SEAHORSE.OFF;
        loModel.obPreviousSoundMode = SOUND_MODE_SEAHORSE.HARP_1;
        loModel.obLedProjectionMode = LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_OFF;
        loModel.obPreviousLedProjectionMode = LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_RAINBOW;
        loModel.obLedProjectionBrightness = FPLampSootherModel.BRIGHTNESS.LEVEL_7;
        loModel.obLedProjectionSpeed = FPLampSootherModel.PROJECTION_SPEED.MEDIUM;
        loModel.obLedProjectionCustomColorSequence.set(0, CUSTOM_COLOR.OFF);
        loModel.obLedProjectionCustomColorSequence.set(1, CUSTOM_COLOR.OFF);
        loModel.obLedProjectionCustomColorSequence.set(2, CUSTOM_COLOR.OFF);
        loModel.obActivePlaylistState = SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_NO_PLAYLIST_ACTIVE;
        loModel.obPreviousActivePlaylistState = SOUND_MODE_ACTIVE_PLAYLIST_STATE.PLAYLIST_CUSTOM_PLAYLIST_ACTIVE;
        loModel.obActivePlayListIsPaused = false;
        loModel.obSoundTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_10_MIN;
        loModel.obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_7;

        // The playlist is sent only after the state command succeeds; a failure there returns
        // false without trying the playlist.
        rvSuccess = sendRequestToPeripheral(getStateForMcu(loModel));

        if(rvSuccess)
        {
            loModel.obCustomSongPlaylistSelectionList = new ArrayList<FPSeahorsePlaylistSong>(NUM_OF_SONGS_IN_PLAYLIST);
            // get(i + 1) yields HARP_1 to QUARTER_NOTE_5 for i from 0 to 14, all enabled, in the
            // same order setDefaults uses.
            for (int i = 0; i < NUM_OF_SONGS_IN_PLAYLIST; i++)
            {
                loModel.obCustomSongPlaylistSelectionList.add(new FPSeahorsePlaylistSong(true, SOUND_MODE_SEAHORSE.get(i + 1)));
            }

            rvSuccess = sendPlaylistUpdateRequest(loModel.obCustomSongPlaylistSelectionList);
        }

        return rvSuccess;
    }

    public static String getSongName(SOUND_MODE_SEAHORSE arSoundMode)
    {
        // Null, or any mode outside HARP_1 to QUARTER_NOTE_5 such as OFF or RAIN, returns this
        // dash placeholder.
        String rvSongName = "----";

        if(arSoundMode != null &&
                arSoundMode.ordinal() >= SOUND_MODE_SEAHORSE.HARP_1.ordinal() &&
                arSoundMode.ordinal() <= SOUND_MODE_SEAHORSE.QUARTER_NOTE_5.ordinal())
        {
            // Offset by HARP_1's ordinal, so MOON_1 (ordinal 6) reads entry 5 of
            // SEAHORSE_SONG_NAMES.
            rvSongName = FPApiApplication.instance().getString(SEAHORSE_SONG_NAMES[arSoundMode.ordinal() - SOUND_MODE_SEAHORSE.HARP_1.ordinal()]);
        }

        return rvSongName;
    }

    @Override
    public String toString()
    {
        // Used by updateModel's verbose log. The previous modes, the operating mode and the
        // internal mirror are left out, and the base class text comes last.
        return "Seahorse :" + "\n" +
                "Play Mode: " + obPlayMode + "\n" + "\n" + "\n" +
                "Sound Mode: " + obSoundMode + "\n" + "\n" + "\n" +
                "LED Projection Mode: " + obLedProjectionMode + "\n" +
                "LED Projection Brightness: " + obLedProjectionBrightness + "\n" +
                "LED Projection Speed: " + obLedProjectionSpeed + "\n" +
                "LED Projection Custom Color Seq.: " + obLedProjectionCustomColorSequence + "\n" + "\n" + "\n" +
                "Active Playlist State: " + obActivePlaylistState + "\n" +
                "Active Playlist Is Paused: " + obActivePlayListIsPaused + "\n" + "\n" + "\n" +
                "Custom Song Playlist Selection List: " + obCustomSongPlaylistSelectionList + "\n" +
                "Sleep Timer : " + obSleepTimer + "\n" +
                "Sleep State : " + obSleepState + "\n" +
                super.toString();
    }
}
