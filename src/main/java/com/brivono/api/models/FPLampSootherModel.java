/*
 * Keeps the app-side state of a lamp-and-soother peripheral and turns user actions into command
 * frames for it. Incoming service-profile frames reach updateModel. A live frame is first compared
 * with the stored fields to post expiry notifications, then copied into the fields, which fires
 * modelUpdated. A scheduled frame is instead copied into a scratch model that is stored as a
 * preset. Outgoing requests are built either as a command id plus one value through
 * FPUtilities.prepareData, or as bit-packed frames through FPCommandPackager, and every one goes
 * out through sendRequestToPeripheral. The nested enums map each device code to a constant through
 * a SparseArray lookup, and the getters substitute defaults for unset fields and report features
 * as off while the stored play mode is PAUSED.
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************************************/
public class FPLampSootherModel extends FPConnectBaseModel<FPLampSootherServiceProfile, FPLampSootherModel>
{
    /**
     * Whole-device play state. Only these two codes exist, so get returns null for any other value
     * once it has been cast. This code is the single bit that getOperatingStateForMcu puts first
     * in the operating-state frame.
     */
    public static enum PLAY_MODE
    {
        PAUSED((byte) 0),
        ACTIVE((byte) 1);

        /**
         * Maps a wire code to its constant. The static block below fills it once, in declaration
         * order, which is also ascending code order as append receives it.
         */
        private static final SparseArray<PLAY_MODE> obLookup = new SparseArray<>(PLAY_MODE.values().length);
        private byte obPlayMode;

        static
        {
            // values() is only called after every constant has been constructed, so each code is
            // registered exactly once.
            PLAY_MODE[] loValues = PLAY_MODE.values();
            for (PLAY_MODE lcCurVal : loValues)
            {
                // getValue returns a byte, which widens to the int key that SparseArray expects.
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private PLAY_MODE(byte arPlayMode)
        {
            this.obPlayMode = arPlayMode;
        }

        /**********************************************************************************************/
        public static PLAY_MODE get(int arValue)
        {
            // The cast keeps only the low eight bits before the lookup, so 256 becomes 0 and
            // returns PAUSED, while 2 or -1 find no key and yield null. Callers must handle a null
            // result.
            return obLookup.get((byte) arValue);
        }

        /**********************************************************************************************/
        public byte getValue()
        {
            return obPlayMode;
        }
    }

    /**
     * Command identifiers sent to the peripheral. Each value is the first argument given to
     * FPCommandPackager or FPUtilities.prepareData, so changing a number changes the bytes sent.
     * readMcuScheduleState sends RETRANSMISSION_REQUEST with the SCHEDULED_MCU_STATE code as its
     * value.
     */
    public static enum CLIENT_LAMP_SOOTHER_CHANGE
    {
        RETRANSMISSION_REQUEST(0),
        PLAY_MODE_CHANGE(1),
        SOUND_MODE_CHANGE(2),
        SOUND_VOLUME_CHANGE(3),
        ANIMAL_PROJECTION_MODE_MODE_CHANGE(4),
        NIGHTLIGHT_MODE_CHANGE(5),
        ANIMAL_PROJECTION_BRIGHTNESS_CHANGE(6),
        ANIMAL_PROJECTION_TIME_DURATION_CHANGE(7),
        STAR_PROJECTION_MODE_CHANGE(8),
        STAR_PROJECTION_CUSTOM_SEQUENCE_CHANGE(9),
        STAR_PROJECTION_BRIGHTNESS_CHANGE(10),
        STAR_PROJECTION_TIME_DURATION_CHANGE(11),
        NIGHTLIGHT_BRIGHTNESS_CHANGE(12),
        SLEEP_STAGES_MODE_CHANGE(13),
        CAPTIVATE_SLEEP_STAGE_TIMER_CHANGE(14),
        SOOTHER_SLEEP_STAGE_TIMER_CHANGE(15),
        SLEEP_SLEEP_STAGE_TIMER_CHANGE(16),
        SOUND_TIMER_CHANGE(17),
        LIGHT_TIMER_CHANGE(18),
        SCHEDULE_CONFIG_CHANGE(19),
        CAPTIVATE_PLAYLIST_SELECTION_CHANGE(20),
        SOOTHE_PLAYLIST_SELECTION_CHANGE(21),
        OPERATING_STATE_CHANGE(22),
        NEW_SCHEDULE_STATE_CHANGE(23),
        FIRMWARE_UPGRADE_MODE_CHANGE(24),
        SOFT_POWER_MODE_CHANGE(25),
        RTC_UPDATE_CHANGE(26),
        SCHEDULE_MODE_CHANGE(27);

        /**
         * Keys are the full int codes, 0 to 27, with no narrowing anywhere in this enum.
         */
        private static final SparseArray<CLIENT_LAMP_SOOTHER_CHANGE> obLookup = new SparseArray<>(CLIENT_LAMP_SOOTHER_CHANGE.values().length);
        private int obLampSootherChange;

        static
        {
            CLIENT_LAMP_SOOTHER_CHANGE[] loValues = CLIENT_LAMP_SOOTHER_CHANGE.values();
            for (CLIENT_LAMP_SOOTHER_CHANGE lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private CLIENT_LAMP_SOOTHER_CHANGE(int arLampSootherChange)
        {
            this.obLampSootherChange = arLampSootherChange;
        }

        /**********************************************************************************************/
        public static CLIENT_LAMP_SOOTHER_CHANGE get(int arValue)
        {
            // Unlike the other lookups there is no cast here, so any code outside 0 to 27 returns
            // null.
            return obLookup.get(arValue);
        }

        /**********************************************************************************************/
        public int getValue() {
            return obLampSootherChange;
        }
    }

    /**
     * Sound codes 0 to 6 carry no song resource, while 7 to 11 and 12 to 16 are the two five-song
     * playlists. Each code plus 32 is the same sound in its expiring form, for example WIND 6 and
     * WIND_EXPIRING 38. getSoundMode(true) and determineSmartMessages depend on that offset of 32.
     */
    public static enum SOUND_MODE_LAMP_SOOTHER
    {
        OFF(0),
        PINK_NOISE(1),
        BROWN_NOISE(2),
        WOMB(3),
        OCEAN_WAVES(4),
        NIGHTTIME_OUTDOOR(5),
        WIND(6),
        CAPTIVATE_1(7, R.string.captivate_song_1),
        CAPTIVATE_2(8, R.string.captivate_song_2),
        CAPTIVATE_3(9, R.string.captivate_song_3),
        CAPTIVATE_4(10, R.string.captivate_song_4),
        CAPTIVATE_5(11, R.string.captivate_song_5),
        SOOTHER_1(12, R.string.soother_song_1),
        SOOTHER_2(13, R.string.soother_song_2),
        SOOTHER_3(14, R.string.soother_song_3),
        SOOTHER_4(15, R.string.soother_song_4),
        SOOTHER_5(16, R.string.soother_song_5),
        /**
         * First expiring code. Its value, 32, is the threshold that getSoundMode and
         * determineSmartMessages compare against, so every expiring constant must stay at 32 or
         * above.
         */
        OFF_EXPIRING(32),
        PINK_NOISE_EXPIRING(33),
        BROWN_NOISE_EXPIRING(34),
        WOMB_EXPIRING(35),
        OCEAN_WAVES_EXPIRING(36),
        NIGHTTIME_OUTDOOR_EXPIRING(37),
        WIND_EXPIRING(38),
        CAPTIVATE_1_EXPIRING(39, R.string.captivate_song_1),
        CAPTIVATE_2_EXPIRING(40, R.string.captivate_song_2),
        CAPTIVATE_3_EXPIRING(41, R.string.captivate_song_3),
        CAPTIVATE_4_EXPIRING(42, R.string.captivate_song_4),
        CAPTIVATE_5_EXPIRING(43, R.string.captivate_song_5),
        SOOTHER_1_EXPIRING(44, R.string.soother_song_1),
        SOOTHER_2_EXPIRING(45, R.string.soother_song_2),
        SOOTHER_3_EXPIRING(46, R.string.soother_song_3),
        SOOTHER_4_EXPIRING(47, R.string.soother_song_4),
        SOOTHER_5_EXPIRING(48, R.string.soother_song_5);

        /**
         * Keys are the short codes widened to int. get casts its argument to short, so 65,568
         * wraps to 32 and finds OFF_EXPIRING.
         */
        private static final SparseArray<SOUND_MODE_LAMP_SOOTHER> obLookup = new SparseArray<>(SOUND_MODE_LAMP_SOOTHER.values().length);
        /**
         * A short holds every code declared here, up to 48.
         */
        private short obSoundMode;
        /**
         * Display name, resolved in init either from a string resource or from the constant's own
         * name.
         */
        private String obSongName = null;

        static
        {
            SOUND_MODE_LAMP_SOOTHER[] loValues = SOUND_MODE_LAMP_SOOTHER.values();
            for (SOUND_MODE_LAMP_SOOTHER lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private SOUND_MODE_LAMP_SOOTHER(int arSoundMode)
        {
            // -1 fails the greater-than-zero test in init, so these constants always get a name
            // built from the enum constant.
            init(arSoundMode, -1);
        }

        /**********************************************************************************************/
        private SOUND_MODE_LAMP_SOOTHER(int arSoundMode, int arResName)
        {
            init(arSoundMode, arResName);
        }

        /**********************************************************************************************/
        private void init(int arSoundMode, int arResName)
        {
            this.obSoundMode = (short) arSoundMode;
            // Reset before the lookup, so the fallback below runs whenever the resource step is
            // skipped or returns null.
            obSongName = null;

            // This runs while the enum class is being initialised, so the application instance
            // must already be available when the enum is first used. Each name is read once and
            // never refreshed.
            if (arResName > 0)
            {
                this.obSongName = FPApiApplication.instance().getString(arResName);
            }
            if (obSongName == null)
            {
                StringBuffer loBuffer = new StringBuffer();
                // Builds a title from the constant name. NIGHTTIME_OUTDOOR_EXPIRING drops its
                // suffix and splits into NIGHTTIME and OUTDOOR. Each part becomes a capital letter
                // plus a lowercase rest, and trimming the trailing space gives Nighttime Outdoor.
                // A plain constant and its expiring twin therefore share a name.
                String[] loName = name().replace("_EXPIRING", "").split("_");
                for (int i = 0; i < loName.length; i++)
                {
                    loBuffer.append(loName[i].substring(0, 1).toUpperCase());
                    // A one-letter part gets only its capital letter and no lowercase tail.
                    if (loName[i].length() > 1)
                    {
                        loBuffer.append(loName[i].substring(1).toLowerCase());
                    }
                    loBuffer.append(" ");
                }
                obSongName = loBuffer.toString().trim();
            }
        }

        /**********************************************************************************************/
        public static SOUND_MODE_LAMP_SOOTHER get(int arValue)
        {
            // Codes outside the declared set, including the gap from 17 to 31, return null.
            return obLookup.get((short) arValue);
        }

        /**********************************************************************************************/
        public short getValue()
        {
            return obSoundMode;
        }

        /**********************************************************************************************/
        public String getSongName()
        {
            return obSongName;
        }
    }

    /**
     * Codes 0 to 3 are the plain modes, and each plus 4 is its expiring form, for example
     * CANDLE_FLICKER 3 and CANDLE_FLICKER_EXPIRING 7. determineSmartMessages uses
     * ALL_LEDS_OFF_EXPIRING, 4, as its threshold.
     */
    public static enum ANIMAL_PROJECTION_MODE
    {
        ALL_LEDS_OFF(0),
        ALL_LEDS_ON(1),
        LIGHT_SEQUENCE(2),
        CANDLE_FLICKER(3),
        ALL_LEDS_OFF_EXPIRING(4),
        ALL_LEDS_ON_EXPIRING(5),
        LIGHT_SEQUENCE_EXPIRING(6),
        CANDLE_FLICKER_EXPIRING(7);

        private static final SparseArray<ANIMAL_PROJECTION_MODE> obLookup = new SparseArray<>(ANIMAL_PROJECTION_MODE.values().length);
        private short obAnimalProjectionMode;

        static
        {
            ANIMAL_PROJECTION_MODE[] loValues = ANIMAL_PROJECTION_MODE.values();
            for (ANIMAL_PROJECTION_MODE lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private ANIMAL_PROJECTION_MODE(int arAnimalProjectionMode)
        {
            this.obAnimalProjectionMode = (short) arAnimalProjectionMode;
        }

        /**********************************************************************************************/
        public static ANIMAL_PROJECTION_MODE get(int arValue)
        {
            return obLookup.get((short) arValue);
        }

        /**********************************************************************************************/
        public short getValue()
        {
            return obAnimalProjectionMode;
        }
    }

    /**
     * Eleven levels, 0 to 10, shared by the animal projection, the star projection and the
     * nightlight. Each frame gives every feature's level its own bit width.
     */
    public static enum BRIGHTNESS
    {
        LEVEL_0(0),
        LEVEL_1(1),
        LEVEL_2(2),
        LEVEL_3(3),
        LEVEL_4(4),
        LEVEL_5(5),
        LEVEL_6(6),
        LEVEL_7(7),
        LEVEL_8(8),
        LEVEL_9(9),
        LEVEL_10(10);

        private static final SparseArray<BRIGHTNESS> obLookup = new SparseArray<>(BRIGHTNESS.values().length);
        private short obBrightness;

        static
        {
            BRIGHTNESS[] loValues = BRIGHTNESS.values();
            for (BRIGHTNESS lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private BRIGHTNESS(int arBrightness)
        {
            this.obBrightness = (short) arBrightness;
        }

        /**********************************************************************************************/
        public static BRIGHTNESS get(int arValue)
        {
            // A value above 10 or below 0 finds no key and yields null.
            return obLookup.get((short) arValue);
        }

        /**********************************************************************************************/
        public short getValue()
        {
            return obBrightness;
        }
    }

    /**
     * Sent as the time-duration value for either projection. The send methods call it a time
     * duration and the getters call it a speed.
     */
    public static enum PROJECTION_SPEED
    {
        SHORT(0),
        MEDIUM(1),
        LONG(2);

        /**
         * Byte-width codes, so get(256) wraps to 0 and returns SHORT.
         */
        private static final SparseArray<PROJECTION_SPEED> obLookup = new SparseArray<>(PROJECTION_SPEED.values().length);
        private byte obProjectionSpeed;

        static
        {
            PROJECTION_SPEED[] loValues = PROJECTION_SPEED.values();
            for (PROJECTION_SPEED lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private PROJECTION_SPEED(int arProjectionSpeed)
        {
            this.obProjectionSpeed = (byte) arProjectionSpeed;
        }

        /**********************************************************************************************/
        public static PROJECTION_SPEED get(int arValue)
        {
            return obLookup.get((byte) arValue);
        }

        /**********************************************************************************************/
        public byte getValue()
        {
            return obProjectionSpeed;
        }
    }

    /**
     * Codes 0 to 4 are plain and each plus 8 is expiring, for example RAINBOW 1 and
     * RAINBOW_EXPIRING 9. Codes 5 to 7 have no constant, so get returns null for them.
     */
    public static enum STAR_PROJECTION_SEQUENCE_MODE
    {
        OFF(0),
        RAINBOW(1),
        COOL_COLORS(2),
        WARM_COLORS(3),
        CUSTOM_SEQUENCE_COLORS(4),
        OFF_EXPIRING(8),
        RAINBOW_EXPIRING(9),
        COOL_COLORS_EXPIRING(10),
        WARM_COLORS_EXPIRING(11),
        CUSTOM_SEQUENCE_COLORS_EXPIRING(12);

        private static final SparseArray<STAR_PROJECTION_SEQUENCE_MODE> obLookup = new SparseArray<>(STAR_PROJECTION_SEQUENCE_MODE.values().length);
        private short obStarProjectionSequenceMode;

        static
        {
            STAR_PROJECTION_SEQUENCE_MODE[] loValues = STAR_PROJECTION_SEQUENCE_MODE.values();
            for (STAR_PROJECTION_SEQUENCE_MODE lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private STAR_PROJECTION_SEQUENCE_MODE(int arStarProjectionSequenceMode)
        {
            this.obStarProjectionSequenceMode = (short) arStarProjectionSequenceMode;
        }

        /**********************************************************************************************/
        public static STAR_PROJECTION_SEQUENCE_MODE get(int arValue)
        {
            return obLookup.get((short) arValue);
        }

        /**********************************************************************************************/
        public short getValue()
        {
            return obStarProjectionSequenceMode;
        }
    }

    /**
     * Colour codes for the three custom-sequence slots.
     * sendStarProjectionCustomLedColorSequenceRequestWithList treats OFF in a slot as empty and
     * fills it with the newest colour.
     */
    public static enum STAR_PROJECTION_CUSTOM_COLOR
    {
        OFF(0),
        RED(1),
        ORANGE(2),
        YELLOW(3),
        GREEN(4),
        BLUE(5),
        PURPLE(6);

        private static final SparseArray<STAR_PROJECTION_CUSTOM_COLOR> obLookup = new SparseArray<>(STAR_PROJECTION_CUSTOM_COLOR.values().length);
        private byte obStarProjectionCustomColor;

        static
        {
            STAR_PROJECTION_CUSTOM_COLOR[] loValues = STAR_PROJECTION_CUSTOM_COLOR.values();
            for (STAR_PROJECTION_CUSTOM_COLOR lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private STAR_PROJECTION_CUSTOM_COLOR(int arStarProjectionCustomColor)
        {
            this.obStarProjectionCustomColor = (byte) arStarProjectionCustomColor;
        }

        /**********************************************************************************************/
        public static STAR_PROJECTION_CUSTOM_COLOR get(int arValue)
        {
            return obLookup.get((byte) arValue);
        }

        /**********************************************************************************************/
        public byte getValue()
        {
            return obStarProjectionCustomColor;
        }
    }

    /**
     * OFF and ON are 0 and 1, and their expiring forms are each plus 2. determineSmartMessages
     * uses OFF_EXPIRING, 2, as its threshold, so only ON_EXPIRING lies above it.
     */
    public static enum NIGHTLIGHT_MODE
    {
        OFF(0),
        ON(1),
        OFF_EXPIRING(2),
        ON_EXPIRING(3);

        private static final SparseArray<NIGHTLIGHT_MODE> obLookup = new SparseArray<>(NIGHTLIGHT_MODE.values().length);
        private byte obNightLightMode;

        static
        {
            NIGHTLIGHT_MODE[] loValues = NIGHTLIGHT_MODE.values();
            for (NIGHTLIGHT_MODE lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private NIGHTLIGHT_MODE(int arNightLightMode)
        {
            this.obNightLightMode = (byte) arNightLightMode;
        }

        /**********************************************************************************************/
        public static NIGHTLIGHT_MODE get(int arValue)
        {
            return obLookup.get((byte) arValue);
        }

        /**********************************************************************************************/
        public byte getValue()
        {
            return obNightLightMode;
        }
    }

    /**
     * Selects which sleep-stage sequence runs. Each of the three non-OFF modes has its own
     * SLEEP_STAGE_TIMER field in the model.
     */
    public static enum SLEEP_STAGES_MODE
    {
        OFF(0),
        CAPTIVATE(1),
        SOOTHER(2),
        SLEEP(3);

        private static final SparseArray<SLEEP_STAGES_MODE> obLookup = new SparseArray<>(SLEEP_STAGES_MODE.values().length);
        private byte obSleepStageMode;

        static
        {
            SLEEP_STAGES_MODE[] loValues = SLEEP_STAGES_MODE.values();
            for (SLEEP_STAGES_MODE lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private SLEEP_STAGES_MODE(int arSleepStageMode)
        {
            this.obSleepStageMode = (byte) arSleepStageMode;
        }

        /**********************************************************************************************/
        public static SLEEP_STAGES_MODE get(int arValue)
        {
            return obLookup.get((byte) arValue);
        }

        /**********************************************************************************************/
        public byte getValue()
        {
            return obSleepStageMode;
        }
    }

    /**
     * Each constant's code is what the frames send, not a number of minutes. The 5-minute steps
     * map to codes 0 to 9, while 60 minutes, 90 minutes and continuous use 11, 13 and 15. Codes
     * 10, 12 and 14 have no constant, so get returns null for them. 15 is the largest value a
     * 4-bit timer field holds.
     */
    public static enum SLEEP_STAGE_TIMER
    {
        SLEEP_STAGE_TIMER_5_MIN(0),
        SLEEP_STAGE_TIMER_10_MIN(1),
        SLEEP_STAGE_TIMER_15_MIN(2),
        SLEEP_STAGE_TIMER_20_MIN(3),
        SLEEP_STAGE_TIMER_25_MIN(4),
        SLEEP_STAGE_TIMER_30_MIN(5),
        SLEEP_STAGE_TIMER_35_MIN(6),
        SLEEP_STAGE_TIMER_40_MIN(7),
        SLEEP_STAGE_TIMER_45_MIN(8),
        SLEEP_STAGE_TIMER_50_MIN(9),
        /**
         * From here the codes jump by two, so 60 minutes is 11 rather than 10.
         */
        SLEEP_STAGE_TIMER_60_MIN(11),
        SLEEP_STAGE_TIMER_90_MIN(13),
        SLEEP_STAGE_TIMER_CONTINUOUS(15);

        private static final SparseArray<SLEEP_STAGE_TIMER> obLookup = new SparseArray<>(SLEEP_STAGE_TIMER.values().length);
        private short obSleepStageTimer;

        static
        {
            SLEEP_STAGE_TIMER[] loValues = SLEEP_STAGE_TIMER.values();
            for (SLEEP_STAGE_TIMER lcCurVal : loValues)
            {
                obLookup.append(lcCurVal.getValue(), lcCurVal);
            }
        }

        /**********************************************************************************************/
        private SLEEP_STAGE_TIMER(int arSleepStageTimer)
        {
            this.obSleepStageTimer = (short) arSleepStageTimer;
        }

        /**********************************************************************************************/
        public static SLEEP_STAGE_TIMER get(int arValue)
        {
            return obLookup.get((short) arValue);
        }

        /**********************************************************************************************/
        public short getValue()
        {
            return obSleepStageTimer;
        }
    }

    private static final String TAG = FPLampSootherModel.class.getSimpleName();

    /**
     * Length of both custom-colour arrays. The copy loop in updateModel, the shift in
     * sendStarProjectionCustomLedColorSequenceRequest and the packing loop all index slots 0 to 2
     * by this value.
     */
    public static final int NUM_OF_UPPER_LED_CUSTOM_COLOR_SEQ = 3;
    public static final int SECONDS_IN_A_MINUTE = 60;

    /**
     * Bit widths of the packed frame fields. getOperatingStateForMcu, getScheduleStateForMcu, the
     * custom-colour packer and sendSynchronizeRtcRequest append each value with one of these, so a
     * width here sets where every later field of that frame starts.
     */
    private static final int TRANSMISSION_MODE_LEN_IN_BITS = 2;
    private static final int PLAY_MODE_LEN_IN_BITS = 1;
    private static final int AUDIO_MODE_LEN_IN_BITS = 5;
    private static final int AUDIO_VOLUME_LEN_IN_BITS = 4;
    private static final int UPPER_LED_MODE_LEN_IN_BITS = 3;
    private static final int NIGHTLIGHT_MODE_LEN_IN_BITS = 1;
    private static final int NIGHTLIGHT_BRIGHTNESS_LEN_IN_BITS = 3;
    private static final int UPPER_LED_BRIGHTNESS_LEN_IN_BITS = 3;
    private static final int UPPER_LED_TIME_DURATION_LEN_IN_BITS = 2;
    private static final int UPPER_LED_CUSTOM_SEQUENCE_LEN_IN_BITS = 3;
    private static final int SIDE_LED_BRIGHTNESS_LEN_IN_BITS = 4;
    private static final int SIDE_LED_TIME_DURATION_LEN_IN_BITS = 2;
    private static final int SIDE_LED_MODE_LEN_IN_BITS = 2;
    private static final int SLEEP_STAGES_MODE_LEN_IN_BITS = 2;
    private static final int SOOTHE_SLEEP_STAGE_TIMER_LEN_IN_BITS = 4;
    private static final int CAPTIVATE_SLEEP_STAGE_TIMER_LEN_IN_BITS = 4;
    private static final int SLEEP_SLEEP_STAGE_TIMER_LEN_IN_BITS = 4;
    private static final int AUDIO_CAPTIVATE_PLAYLIST_SELECTION_LEN_IN_BITS = 5;
    private static final int AUDIO_SOOTHE_PLAYLIST_SELECTION_LEN_IN_BITS = 5;
    private static final int AUDIO_TIMER_LEN_IN_BITS = 4;
    private static final int LIGHT_TIMER_LEN_IN_BITS = 4;
    private static final int RTC_WEEKDAY_LEN_IN_BITS = 3;
    /**
     * 24 bits hold up to 16,777,215, which is enough for a day in tenths of a second: 86,399
     * seconds times 10 is 863,990.
     */
    private static final int RTC_SEC_SINCE_MIDNIGHT_LEN_IN_BITS = 24;
    private static final int PREVIOUS_VALUE_SUPPORTED_LEN_IN_BITS = 1;

    private static final int LIGHTS_EXPIRING_LEN_IN_BITS = 1;
    private static final int AUDIO_EXPIRING_LEN_IN_BITS = 1;

    /************************************************************************************************/
    public FPLampSootherModel(String arUUID, String arName, int arPairingStatus)
    {
        super(arUUID, arName, arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE.LAMP_SOOTHER);
    }

    /************************************************************************************************/
    public FPLampSootherModel(JSONObject arJSONObject) throws JSONException
    {
        // Rebuilds a model from JSON entirely in the base constructor, and any JSONException is
        // passed on to the caller.
        super(arJSONObject);
    }

    /************************************************************************************************/
    @Expose
    private PLAY_MODE obPlayMode;

    /**
     * Sent as one bit in the operating-state frame. setDefaults sets it false, and updateModel
     * does not copy it from the device.
     */
    @Expose
    private boolean obPreviousValuesSupported;

    @Expose
    private SOUND_MODE_LAMP_SOOTHER obSoundMode;

    /**
     * Holds the sound to resume. savePreset moves the live sound here and clears the live one, and
     * getOperatingStateForMcu sends it in a five-bit field after the live values. The other
     * Previous fields follow the same pattern for their features.
     */
    @Expose
    private SOUND_MODE_LAMP_SOOTHER obPreviousSoundMode;

    /**
     * Bitmask of the captivate playlist: bit n set means CAPTIVATE_(n+1) is in it, so 31 selects
     * all five songs. It is sent in five bits.
     */
    @Expose
    private int obCaptivePlaylistSelection;

    /**
     * Same bitmask scheme, for SOOTHER_1 to SOOTHER_5.
     */
    @Expose
    private int obSoothePlaylistSelection;

    @Expose
    private ANIMAL_PROJECTION_MODE obAnimalProjectionMode;

    @Expose
    private ANIMAL_PROJECTION_MODE obPreviousAnimalProjectionMode;

    @Expose
    private BRIGHTNESS obAnimalProjectionBrightness;

    @Expose
    private PROJECTION_SPEED obAnimalProjectionSpeed;

    @Expose
    private STAR_PROJECTION_SEQUENCE_MODE obStarProjectionSequenceMode;

    @Expose
    private STAR_PROJECTION_SEQUENCE_MODE obPreviousStarProjectionSequenceMode;

    /**
     * The three custom colours last reported by the device. updateModel copies each non-null entry
     * into this array and into its internal twin.
     */
    @Expose
    private STAR_PROJECTION_CUSTOM_COLOR[] obStarProjectionCustomColorSequence;

    /**
     * Working copy that sendStarProjectionCustomLedColorSequenceRequest shifts in place. It can
     * therefore differ from the device until the next live frame overwrites both arrays.
     */
    @Expose
    private STAR_PROJECTION_CUSTOM_COLOR[] obStarProjectionCustomColorSequenceInternal;

    @Expose
    private BRIGHTNESS obStarProjectionBrightness;

    @Expose
    private PROJECTION_SPEED obStarProjectionSpeed;

    @Expose
    private NIGHTLIGHT_MODE obNightlightMode;

    @Expose
    private NIGHTLIGHT_MODE obPreviousNightlightMode;

    @Expose
    private BRIGHTNESS obNightlightBrightness;

    @Expose
    private SLEEP_STAGES_MODE obSleepStagesMode;

    @Expose
    private SLEEP_STAGES_MODE obPreviousSleepStagesMode;

    @Expose
    private SLEEP_STAGE_TIMER obCaptiveSleepStageTimer;

    @Expose
    private SLEEP_STAGE_TIMER obSootheSleepStageTimer;

    @Expose
    private SLEEP_STAGE_TIMER obSleepSleepStageTimer;

    /**
     * Lights timer, sent in four bits of the operating-state frame. The sound timer,
     * obSoundTimerSetting, comes from the base class.
     */
    @Expose
    private FPModel.TIMER_SETTING obLightsTimer;

    /**
     * Scratch instance with an empty id and name, used for the scheduled-state copy and for the
     * paused preset.
     */
    private FPLampSootherModel()
    {
        // Every scratch instance gets PAIRING_REQUESTED as its pairing status.
        this("", "", FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_REQUESTED.getValue());
    }

    /**********************************************************************************************/
    @Override
    public void setDefaults()
    {
        // Defaults describe the paused, all-off state: every mode and previous mode is off, each
        // brightness is level 0, both projection speeds are MEDIUM and every timer is at its
        // 5-minute value.
        this.obPlayMode = PLAY_MODE.PAUSED;
        this.obPreviousValuesSupported = false;

        this.obSoundMode = SOUND_MODE_LAMP_SOOTHER.OFF;
        this.obPreviousSoundMode = SOUND_MODE_LAMP_SOOTHER.OFF;

        this.obAnimalProjectionMode = ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;
        this.obAnimalProjectionBrightness = BRIGHTNESS.LEVEL_0;
        this.obAnimalProjectionSpeed = PROJECTION_SPEED.MEDIUM;
        this.obPreviousAnimalProjectionMode = ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;

        this.obStarProjectionSequenceMode = STAR_PROJECTION_SEQUENCE_MODE.OFF;
        this.obPreviousStarProjectionSequenceMode = STAR_PROJECTION_SEQUENCE_MODE.OFF;

        // These are two separate arrays rather than one shared reference, so the in-place shift on
        // the internal copy does not alter the sequence that the getter returns.
        this.obStarProjectionCustomColorSequence = new STAR_PROJECTION_CUSTOM_COLOR[] { STAR_PROJECTION_CUSTOM_COLOR.OFF, STAR_PROJECTION_CUSTOM_COLOR.OFF, STAR_PROJECTION_CUSTOM_COLOR.OFF };
        this.obStarProjectionCustomColorSequenceInternal = new STAR_PROJECTION_CUSTOM_COLOR[] { STAR_PROJECTION_CUSTOM_COLOR.OFF, STAR_PROJECTION_CUSTOM_COLOR.OFF, STAR_PROJECTION_CUSTOM_COLOR.OFF };
        this.obStarProjectionBrightness = BRIGHTNESS.LEVEL_0;
        this.obStarProjectionSpeed = PROJECTION_SPEED.MEDIUM;

        this.obNightlightMode = NIGHTLIGHT_MODE.OFF;
        this.obPreviousNightlightMode = NIGHTLIGHT_MODE.OFF;
        this.obNightlightBrightness = BRIGHTNESS.LEVEL_0;

        this.obSleepStagesMode = SLEEP_STAGES_MODE.OFF;
        this.obPreviousSleepStagesMode = SLEEP_STAGES_MODE.OFF;

        this.obCaptiveSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        this.obSootheSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        this.obSleepSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;

        // The lights timer default comes from the shared TIMER_SETTING enum, while the three
        // sleep-stage timers above use this class's SLEEP_STAGE_TIMER.
        this.obLightsTimer = FPModel.TIMER_SETTING.TIMER_VALUE_5_MIN;

        super.setDefaults();
    }

    /**********************************************************************************************/
    public PLAY_MODE getPlayMode()
    {
        // Returns PAUSED when the field is null. The mode getters below test the raw field rather
        // than this getter, so a null play mode does not mask them.
        PLAY_MODE rvPlayMode = obPlayMode;
        if (rvPlayMode == null)
        {
            rvPlayMode = PLAY_MODE.PAUSED;
        }
        return rvPlayMode;
    }

    /**********************************************************************************************/
    public SLEEP_STAGE_TIMER getCaptiveSleepStageTimer()
    {
        // Uses the 5-minute default when unset, as the soothe and sleep timer getters also do.
        SLEEP_STAGE_TIMER rvCaptiveSleepStageTimer = obCaptiveSleepStageTimer;
        if (rvCaptiveSleepStageTimer == null)
        {
            rvCaptiveSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        }
        return rvCaptiveSleepStageTimer;
    }

    /**********************************************************************************************/
    public NIGHTLIGHT_MODE getNightlightMode()
    {
        NIGHTLIGHT_MODE rvNightlightMode = obNightlightMode;
        // Reports OFF while the stored play mode is PAUSED, whatever mode is stored. The stored
        // value itself is left untouched.
        if (rvNightlightMode == null || obPlayMode == PLAY_MODE.PAUSED)
        {
            rvNightlightMode = NIGHTLIGHT_MODE.OFF;
        }
        return rvNightlightMode;
    }

    /**********************************************************************************************/
    public BRIGHTNESS getNightlightBrightness()
    {
        BRIGHTNESS rvNightlightBrightness = obNightlightBrightness;
        if (rvNightlightBrightness == null)
        {
            rvNightlightBrightness = BRIGHTNESS.LEVEL_0;
        }
        return rvNightlightBrightness;
    }

    /**********************************************************************************************/
    public BRIGHTNESS getAnimalProjectionBrightness()
    {
        BRIGHTNESS rvBrightness = obAnimalProjectionBrightness;
        if (rvBrightness == null)
        {
            rvBrightness = BRIGHTNESS.LEVEL_0;
        }
        return rvBrightness;
    }

    /**********************************************************************************************/
    public PROJECTION_SPEED getAnimalProjectionSpeed()
    {
        PROJECTION_SPEED rvAnimalProjectionSpeed = obAnimalProjectionSpeed;
        if (rvAnimalProjectionSpeed == null)
        {
            // Defaults to SHORT when null, whereas setDefaults stores MEDIUM. Only a field that is
            // still null reaches this branch.
            rvAnimalProjectionSpeed = PROJECTION_SPEED.SHORT;
        }
        return rvAnimalProjectionSpeed;
    }

    /**********************************************************************************************/
    public ANIMAL_PROJECTION_MODE getAnimalProjectionMode()
    {
        ANIMAL_PROJECTION_MODE rvAnimalProjectionMode = obAnimalProjectionMode;
        // Same pause masking as the nightlight: a paused device reads as ALL_LEDS_OFF.
        if (rvAnimalProjectionMode == null || obPlayMode == PLAY_MODE.PAUSED)
        {
            rvAnimalProjectionMode = ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;
        }
        return rvAnimalProjectionMode;
    }

    /**********************************************************************************************/
    public SLEEP_STAGE_TIMER getSleepSleepStageTimer()
    {
        SLEEP_STAGE_TIMER rvSleepSleepStageTimer = obSleepSleepStageTimer;
        if (rvSleepSleepStageTimer == null)
        {
            rvSleepSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        }
        return rvSleepSleepStageTimer;
    }

    /**********************************************************************************************/
    public SLEEP_STAGES_MODE getSleepStagesMode()
    {
        SLEEP_STAGES_MODE rvSleepStagesMode = obSleepStagesMode;
        // A paused device or an unset mode reads as OFF.
        if (rvSleepStagesMode == null || obPlayMode == PLAY_MODE.PAUSED)
        {
            rvSleepStagesMode = SLEEP_STAGES_MODE.OFF;
        }
        return rvSleepStagesMode;
    }

    /**********************************************************************************************/
    public SLEEP_STAGE_TIMER getSootheSleepStageTimer()
    {
        SLEEP_STAGE_TIMER rvSootheSleepStageTimer = obSootheSleepStageTimer;
        if (rvSootheSleepStageTimer == null)
        {
            rvSootheSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_5_MIN;
        }
        return rvSootheSleepStageTimer;
    }

    /**********************************************************************************************/
    public SOUND_MODE_LAMP_SOOTHER getSoundMode()
    {
        // Keeps expiring codes exactly as stored.
        return getSoundMode(false);
    }

    /**********************************************************************************************/
    public SOUND_MODE_LAMP_SOOTHER getSoundMode(boolean lvWithoutExpiring)
    {
        SOUND_MODE_LAMP_SOOTHER rvSoundMode = obSoundMode;
        // A paused device or an unset mode both read as OFF. This check comes first, so the
        // expiring strip below never runs for them.
        if (rvSoundMode == null || obPlayMode == PLAY_MODE.PAUSED)
        {
            rvSoundMode = SOUND_MODE_LAMP_SOOTHER.OFF;
        }
        else if (lvWithoutExpiring && rvSoundMode.getValue() >= SOUND_MODE_LAMP_SOOTHER.OFF_EXPIRING.getValue())
        {
            // Strips the expiring offset by subtracting 32. CAPTIVATE_1_EXPIRING, 39, becomes 7,
            // which is CAPTIVATE_1, and OFF_EXPIRING, 32, becomes 0, which is OFF.
            rvSoundMode = SOUND_MODE_LAMP_SOOTHER.get(rvSoundMode.getValue() - SOUND_MODE_LAMP_SOOTHER.OFF_EXPIRING.getValue());
        }

        return rvSoundMode;
    }

    /**********************************************************************************************/
    public BRIGHTNESS getStarProjectionBrightness()
    {
        BRIGHTNESS rvBrightness = obStarProjectionBrightness;
        if (rvBrightness == null)
        {
            rvBrightness = BRIGHTNESS.LEVEL_0;
        }
        return rvBrightness;
    }

    /**********************************************************************************************/
    public STAR_PROJECTION_CUSTOM_COLOR[] getStarProjectionCustomColorSequence()
    {
        // Returns the model's own array, not a copy. A caller that writes into it changes what
        // toString prints and what getOperatingStateForMcu sends.
        return obStarProjectionCustomColorSequence;
    }

    /**********************************************************************************************/
    public PROJECTION_SPEED getStarProjectionSpeed()
    {
        PROJECTION_SPEED rvStarProjectionSpeed = obStarProjectionSpeed;
        if (rvStarProjectionSpeed == null)
        {
            // Uses SHORT when null, like the animal projection speed.
            rvStarProjectionSpeed = PROJECTION_SPEED.SHORT;
        }
        return rvStarProjectionSpeed;
    }

    /**********************************************************************************************/
    public STAR_PROJECTION_SEQUENCE_MODE getStarProjectionSequenceMode()
    {
        STAR_PROJECTION_SEQUENCE_MODE rvStarProjectionSequenceMode = obStarProjectionSequenceMode;
        // A paused device or an unset mode reads as OFF.
        if (rvStarProjectionSequenceMode == null || obPlayMode == PLAY_MODE.PAUSED)
        {
            rvStarProjectionSequenceMode = STAR_PROJECTION_SEQUENCE_MODE.OFF;
        }
        return rvStarProjectionSequenceMode;
    }

    /**********************************************************************************************/
    public int getCaptivePlaylistSelection()
    {
        // Raw bitmask; isSongInCaptivePlaylist tests a single song in it.
        return obCaptivePlaylistSelection;
    }

    /**********************************************************************************************/
    public FPModel.TIMER_SETTING getLightsTimer()
    {
        FPModel.TIMER_SETTING rvLightsTimer = obLightsTimer;
        if (rvLightsTimer == null)
        {
            rvLightsTimer = FPModel.TIMER_SETTING.TIMER_VALUE_5_MIN;
        }
        return rvLightsTimer;
    }

    /**********************************************************************************************/
    public int getSoothePlaylistSelection()
    {
        return obSoothePlaylistSelection;
    }

    /**********************************************************************************************/
    public ANIMAL_PROJECTION_MODE getPreviousAnimalProjectionMode()
    {
        // Returned as stored, with no null default, unlike the getters above.
        return obPreviousAnimalProjectionMode;
    }

    /**********************************************************************************************/
    public STAR_PROJECTION_SEQUENCE_MODE getPreviousStarProjectionSequenceMode()
    {
        return obPreviousStarProjectionSequenceMode;
    }

    /**********************************************************************************************/
    @Override
    public boolean updateModel(FPLampSootherServiceProfile arLampSootherProfile)
    {
        // Returns true only when a live frame changed at least one field here or in the base
        // class. A scheduled frame always returns false, because it only fills the scratch copy.
        boolean rvUpdated = false;
        // This must run before any field is overwritten, because it compares the incoming values
        // with the stored ones. Run after the copy, it would see no difference and post nothing.
        // Only a current-state frame carries live values; a scheduled one, and the scratch model's
        // update that it makes, post nothing.
        if (arLampSootherProfile.getTransmissionMode() == FPLampSootherServiceProfile.TRANSMISSION_MODE.CURRENT_MCU_STATE)
        {
            determineSmartMessages(arLampSootherProfile);
        }

        // A scheduled frame never touches this model's fields; it is copied into a separate model
        // instead.
        if (arLampSootherProfile.getTransmissionMode() == FPLampSootherServiceProfile.TRANSMISSION_MODE.SCHEDULED_MCU_STATE)
        {
            processScheduledMcuState(arLampSootherProfile);
        }
        else
        {
            // This branch handles both CURRENT_MCU_STATE and the null mode that
            // processScheduledMcuState sets on the scratch copy. Each field is compared with !=
            // and replaced when it differs. Enum constants are singletons and the playlists are
            // ints, so identity comparison is enough, and a null value from the profile is copied
            // like any other.
            if (obPlayMode != arLampSootherProfile.getPlayMode())
            {
                obPlayMode = arLampSootherProfile.getPlayMode();
                rvUpdated = true;
            }
            if (obSoundMode != arLampSootherProfile.getSoundMode())
            {
                obSoundMode = arLampSootherProfile.getSoundMode();
                rvUpdated = true;
            }
            if (obCaptivePlaylistSelection != arLampSootherProfile.getCaptivePlaylistSelection())
            {
                obCaptivePlaylistSelection = arLampSootherProfile.getCaptivePlaylistSelection();
                rvUpdated = true;
            }
            if (obSoothePlaylistSelection != arLampSootherProfile.getSoothePlaylistSelection())
            {
                obSoothePlaylistSelection = arLampSootherProfile.getSoothePlaylistSelection();
                rvUpdated = true;
            }
            if (obAnimalProjectionMode != arLampSootherProfile.getAnimalProjectionMode())
            {
                obAnimalProjectionMode = arLampSootherProfile.getAnimalProjectionMode();
                rvUpdated = true;
            }
            if (obPreviousAnimalProjectionMode != arLampSootherProfile.getPreviousAnimalProjectionMode())
            {
                obPreviousAnimalProjectionMode = arLampSootherProfile.getPreviousAnimalProjectionMode();
                rvUpdated = true;
            }
            if (obAnimalProjectionBrightness != arLampSootherProfile.getAnimalProjectionBrightness())
            {
                obAnimalProjectionBrightness = arLampSootherProfile.getAnimalProjectionBrightness();
                rvUpdated = true;
            }
            if (obAnimalProjectionSpeed != arLampSootherProfile.getAnimalProjectionSpeed())
            {
                obAnimalProjectionSpeed = arLampSootherProfile.getAnimalProjectionSpeed();
                rvUpdated = true;
            }
            if (obStarProjectionSequenceMode != arLampSootherProfile.getStarProjectionSequenceMode())
            {
                obStarProjectionSequenceMode = arLampSootherProfile.getStarProjectionSequenceMode();
                rvUpdated = true;
            }
            if (obPreviousStarProjectionSequenceMode != arLampSootherProfile.getPreviousStarProjectionSequenceMode())
            {
                obPreviousStarProjectionSequenceMode = arLampSootherProfile.getPreviousStarProjectionSequenceMode();
                rvUpdated = true;
            }

            // Custom colours are compared slot by slot. A null slot in the profile leaves the
            // stored colour as it is. A changed slot is written to both arrays, so the internal
            // working copy is brought back in line with the device. The profile's array and both
            // stored arrays must each hold at least three entries.
            STAR_PROJECTION_CUSTOM_COLOR[] loUpperLedCustomLedColor = arLampSootherProfile.getStarProjectionCustomColorSequence();
            for (int i = 0; i < NUM_OF_UPPER_LED_CUSTOM_COLOR_SEQ; i++)
            {
                if (obStarProjectionCustomColorSequence[i] != loUpperLedCustomLedColor[i] && loUpperLedCustomLedColor[i] != null)
                {
                    obStarProjectionCustomColorSequence[i] = loUpperLedCustomLedColor[i];
                    obStarProjectionCustomColorSequenceInternal[i] = loUpperLedCustomLedColor[i];
                    rvUpdated = true;
                }
            }

            if (obStarProjectionBrightness != arLampSootherProfile.getStarProjectionBrightness())
            {
                obStarProjectionBrightness = arLampSootherProfile.getStarProjectionBrightness();
                rvUpdated = true;
            }
            if (obStarProjectionSpeed != arLampSootherProfile.getStarProjectionSpeed())
            {
                obStarProjectionSpeed = arLampSootherProfile.getStarProjectionSpeed();
                rvUpdated = true;
            }
            if (obNightlightMode != arLampSootherProfile.getNightlightMode())
            {
                obNightlightMode = arLampSootherProfile.getNightlightMode();
                rvUpdated = true;
            }
            if (obNightlightBrightness != arLampSootherProfile.getNightlightBrightness())
            {
                obNightlightBrightness = arLampSootherProfile.getNightlightBrightness();
                rvUpdated = true;
            }
            if (obSleepStagesMode != arLampSootherProfile.getSleepStagesMode())
            {
                obSleepStagesMode = arLampSootherProfile.getSleepStagesMode();
                rvUpdated = true;
            }
            if (obCaptiveSleepStageTimer != arLampSootherProfile.getCaptiveSleepStageTimer())
            {
                obCaptiveSleepStageTimer = arLampSootherProfile.getCaptiveSleepStageTimer();
                rvUpdated = true;
            }
            if (obSootheSleepStageTimer != arLampSootherProfile.getSootheSleepStageTimer())
            {
                obSootheSleepStageTimer = arLampSootherProfile.getSootheSleepStageTimer();
                rvUpdated = true;
            }
            if (obSleepSleepStageTimer != arLampSootherProfile.getSleepSleepStageTimer())
            {
                obSleepSleepStageTimer = arLampSootherProfile.getSleepSleepStageTimer();
                rvUpdated = true;
            }
            if (obLightsTimer != arLampSootherProfile.getLightsTimer())
            {
                obLightsTimer = arLampSootherProfile.getLightsTimer();
                rvUpdated = true;
            }

            // Base-class fields are updated after this class's fields, and a change on either side
            // counts as an update.
            if (super.updateModel(arLampSootherProfile))
            {
                rvUpdated = true;
            }

            // Logging and modelUpdated run once per frame, after every field has been written, so
            // whatever they trigger sees a fully updated model.
            if (rvUpdated)
            {
                Log.v(TAG, toString());
                modelUpdated();
            }
        }

        return rvUpdated;
    }

    /**********************************************************************************************/
    private void processScheduledMcuState(FPLampSootherServiceProfile arLampSootherProfile)
    {
        // Clearing the mode sends the scratch update down the live-copy branch. If the mode stayed
        // SCHEDULED_MCU_STATE, that update would call this method again without end. The caller's
        // profile object is changed as well.
        arLampSootherProfile.setTransmissionMode(null);
        FPLampSootherModel loScheduledMcuStateLampSootherModel = new FPLampSootherModel();
        loScheduledMcuStateLampSootherModel.updateModel(arLampSootherProfile);
        // The copy is stored under the constant's name, NEW_SCHEDULE_STATE_CHANGE, through this
        // instance's savePreset. Unless that name equals PRESETS_PAUSE_KEY, savePreset then moves
        // the copied live modes into their previous slots and clears them.
        savePreset(CLIENT_LAMP_SOOTHER_CHANGE.NEW_SCHEDULE_STATE_CHANGE.toString(), loScheduledMcuStateLampSootherModel);
    }

    /**********************************************************************************************/
    @Override
    public void onConnect(boolean arConnectedAfterFirmwareUpdate)
    {
        // Base connect handling runs first. After it, the device clock is set and the scheduled
        // state is requested. A frame that carries SCHEDULED_MCU_STATE is handled by the scheduled
        // branch of updateModel.
        super.onConnect(arConnectedAfterFirmwareUpdate);

        // The two requests go out in this order, clock first. Their return values are ignored, so
        // a failed send does not stop the connect.
        sendSynchronizeRtcRequest();

        readMcuScheduleState();
    }

    /**********************************************************************************************/
    @Override
    public void determineSmartMessages(FPLampSootherServiceProfile arLampSootherProfile)
    {
        // At most four entries, one for each feature checked below.
        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<>(4);

        boolean loIsConnected;
        // A frame reporting any connection status other than CONNECTED runs no comparisons.
        if (arLampSootherProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED)
        {
            loIsConnected = true;
        }
        else
        {
            loIsConnected = false;
        }

        if (!loIsConnected)
        {
            // Even with nothing compared, checkForNotification still receives the empty map.
            checkForNotification(loNewNotifications);
        }
        else
        {
            // Music Expiration
            SOUND_MODE_LAMP_SOOTHER loNewSoundMode = arLampSootherProfile.getSoundMode();
            // Both the stored and the incoming sound modes must be non-null here, since both are
            // dereferenced. Crossing upward into the expiring range, for example from CAPTIVATE_1
            // 7 to CAPTIVATE_1_EXPIRING 39, puts MUSIC_EXPIRING with false. Crossing back down
            // puts it with true. OFF_EXPIRING itself, 32, satisfies neither strict test, so moving
            // to or from it puts nothing.
            if (loNewSoundMode != obSoundMode)
            {
                if (loNewSoundMode.getValue() > SOUND_MODE_LAMP_SOOTHER.OFF_EXPIRING.getValue() && obSoundMode.getValue() < SOUND_MODE_LAMP_SOOTHER.OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING, false);
                }
                else if (loNewSoundMode.getValue() < SOUND_MODE_LAMP_SOOTHER.OFF_EXPIRING.getValue() && obSoundMode.getValue() > SOUND_MODE_LAMP_SOOTHER.OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING, true);
                }
            }

            // Animal Projector Expiration
            ANIMAL_PROJECTION_MODE loNewAnimalProjectionMode = arLampSootherProfile.getAnimalProjectionMode();
            // Same rule with threshold ALL_LEDS_OFF_EXPIRING, 4. ALL_LEDS_ON 1 to
            // ALL_LEDS_ON_EXPIRING 5 puts ANIMAL_PROJECTOR_EXPIRING with false, and the reverse
            // puts true. A move between two plain or two expiring modes puts nothing.
            if (loNewAnimalProjectionMode != obAnimalProjectionMode)
            {
                if (loNewAnimalProjectionMode.getValue() > ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF_EXPIRING.getValue() && obAnimalProjectionMode.getValue() < ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.ANIMAL_PROJECTOR_EXPIRING, false);
                }
                else if (loNewAnimalProjectionMode.getValue() < ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF_EXPIRING.getValue() && obAnimalProjectionMode.getValue() > ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.ANIMAL_PROJECTOR_EXPIRING, true);
                }
            }

            // Star Projector Expiration
            STAR_PROJECTION_SEQUENCE_MODE loStarProjectionSequenceMode = arLampSootherProfile.getStarProjectionSequenceMode();
            // Threshold OFF_EXPIRING, 8. RAINBOW 1 to RAINBOW_EXPIRING 9 puts
            // STAR_PROJECTOR_EXPIRING with false, and the reverse puts true. Both stored and
            // incoming modes must be non-null.
            if (loStarProjectionSequenceMode != obStarProjectionSequenceMode)
            {
                if (loStarProjectionSequenceMode.getValue() > STAR_PROJECTION_SEQUENCE_MODE.OFF_EXPIRING.getValue() && obStarProjectionSequenceMode.getValue() < STAR_PROJECTION_SEQUENCE_MODE.OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.STAR_PROJECTOR_EXPIRING, false);
                }
                else if (loStarProjectionSequenceMode.getValue() < STAR_PROJECTION_SEQUENCE_MODE.OFF_EXPIRING.getValue() && obStarProjectionSequenceMode.getValue() > STAR_PROJECTION_SEQUENCE_MODE.OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.STAR_PROJECTOR_EXPIRING, true);
                }
            }

            // Night Light Expiration
            NIGHTLIGHT_MODE loNightlightMode = arLampSootherProfile.getNightlightMode();
            // Threshold OFF_EXPIRING, 2. Only ON_EXPIRING, 3, lies above it, and only OFF and ON,
            // 0 and 1, lie below it. So ON to ON_EXPIRING puts NIGHT_LIGHT_EXPIRING with false,
            // and ON_EXPIRING to ON or OFF puts true.
            if (loNightlightMode != obNightlightMode)
            {
                if (loNightlightMode.getValue() > NIGHTLIGHT_MODE.OFF_EXPIRING.getValue() && obNightlightMode.getValue() < NIGHTLIGHT_MODE.OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.NIGHT_LIGHT_EXPIRING, false);
                }
                else if (loNightlightMode.getValue() < NIGHTLIGHT_MODE.OFF_EXPIRING.getValue() && obNightlightMode.getValue() > NIGHTLIGHT_MODE.OFF_EXPIRING.getValue())
                {
                    loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.NIGHT_LIGHT_EXPIRING, true);
                }
            }

            // Called once with every entry collected, even when none was added.
            checkForNotification(loNewNotifications);
        }
    }

    /**********************************************************************************************/
    @Override
    public int getLatestFirmwareVersion()
    {
        return 8;
    }

    /**********************************************************************************************/
    @Override
    public String getFirmwareFileName()
    {
        // The format takes a two-digit zero-padded number and one character, so version 8 fills
        // the number as 08.
        return "fp_ble_fpdyw47_v%02d_img%c_bin.bin";
    }

    /**********************************************************************************************/
    @Override
    public byte[] getMovementTimerRequest(FPModel.TIMER_SETTING arTimerSetting)
    {
        // Always null for this device, so callers must cope with having no movement-timer command.
        return null;
    }

    /**********************************************************************************************/
    @Override
    public int getVolumeChangeType()
    {
        // Gives shared volume code the command id 3.
        return CLIENT_LAMP_SOOTHER_CHANGE.SOUND_VOLUME_CHANGE.getValue();
    }

    /**********************************************************************************************/
    @Override
    public int getSoundTimerChangeValue()
    {
        // Gives shared sound-timer code the command id 17.
        return CLIENT_LAMP_SOOTHER_CHANGE.SOUND_TIMER_CHANGE.getValue();
    }

    /**********************************************************************************************/
    @Override
    public void sendPlayPausePresetModel()
    {
        // Works as a toggle. If the base class sees any feature active, a PAUSED request goes out;
        // otherwise an ACTIVE one does. Only the play-mode command is sent, not a whole preset.
        PLAY_MODE loPlayMode = PLAY_MODE.ACTIVE;
        if (isAnyFeatureActive())
        {
            loPlayMode = PLAY_MODE.PAUSED;
        }
        sendPlayModeRequest(loPlayMode);
    }

    /**********************************************************************************************/
    @Override
    public void savePreset(String arPresetKey, FPLampSootherModel arPresetModel)
    {
        // A null key or a null model is logged, and nothing is stored.
        if (arPresetModel != null && arPresetKey != null)
        {
            // Any preset other than the pause one is stored as playing, with every live mode off
            // and its former value kept in the matching previous field. For example, a live
            // CAPTIVATE_2 ends up as previous CAPTIVATE_2 with live OFF. The passed model is
            // changed in place.
            if (!arPresetKey.equals(PRESETS_PAUSE_KEY))
            {
                arPresetModel.obPlayMode = PLAY_MODE.ACTIVE;
                arPresetModel.obPreviousSoundMode = arPresetModel.obSoundMode;
                arPresetModel.obSoundMode = SOUND_MODE_LAMP_SOOTHER.OFF;
                arPresetModel.obPreviousAnimalProjectionMode = arPresetModel.obAnimalProjectionMode;
                arPresetModel.obAnimalProjectionMode = ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;
                arPresetModel.obPreviousStarProjectionSequenceMode = arPresetModel.obStarProjectionSequenceMode;
                arPresetModel.obStarProjectionSequenceMode = STAR_PROJECTION_SEQUENCE_MODE.OFF;
                arPresetModel.obPreviousNightlightMode = arPresetModel.obNightlightMode;
                arPresetModel.obNightlightMode = NIGHTLIGHT_MODE.OFF;
                arPresetModel.obPreviousSleepStagesMode = arPresetModel.obSleepStagesMode;
                arPresetModel.obSleepStagesMode = SLEEP_STAGES_MODE.OFF;
            }
            // Base storage runs after the rewrite, so the stored preset carries the moved values.
            super.savePreset(arPresetKey, arPresetModel);
        }
        else
        {
            Log.i(TAG, "Will not save preset because model is null for " + obUUID);
        }
    }

    /**********************************************************************************************/
    @Override
    public void sendPresetsForModel(FPLampSootherModel arPresetModel)
    {
        // The whole preset goes out as one operating-state frame rather than one command per
        // setting.
        sendRequestToPeripheral(getOperatingStateForMcu(arPresetModel));
    }

    /**********************************************************************************************/
    @Override
    public Type getType()
    {
        // Anonymous Gson TypeToken subclasses capture generic types that a plain class literal
        // cannot express: a single model here and a String-keyed map of models below.
        return new TypeToken<FPLampSootherModel>() {}.getType();
    }

    /**********************************************************************************************/
    @Override
    public Type getTypeForHashMap()
    {
        return new TypeToken<HashMap<String, FPLampSootherModel>>() {}.getType();
    }

    /**********************************************************************************************/
    @Override
    public FPLampSootherModel getPausedPreset()
    {
        // A new defaulted instance on each call, so callers may change it freely;
        // sendResetAllSettingsRequest relies on that.
        FPLampSootherModel rvPausedPreset = new FPLampSootherModel();
        rvPausedPreset.setDefaults();
        return rvPausedPreset;
    }

    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean arIsAnyFeatureActive)
    {
        // Ignores the argument and reports activity as the raw play mode being ACTIVE, so a null
        // play mode counts as inactive.
        super.checkActiveFeaturesAfterModelUpdate(obPlayMode == PLAY_MODE.ACTIVE);
    }

    /**********************************************************************************************/
    public boolean isSongInCaptivePlaylist(SOUND_MODE_LAMP_SOOTHER arCaptiveSoundMode)
    {
        boolean rvContains = true;

        int lvCaptiveSoundModeValue = arCaptiveSoundMode.getValue();
        // Only CAPTIVATE_1 to CAPTIVATE_5, codes 7 to 11, are accepted. Expiring forms and every
        // other code are logged and reported as absent. A null argument fails at getValue.
        if (lvCaptiveSoundModeValue < SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_1.getValue() || lvCaptiveSoundModeValue > SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_5.getValue())
        {
            FPLogFilter.e(TAG, "isSongInCaptivePlaylist called with invalid option " + arCaptiveSoundMode);
            rvContains = false;
        }
        else
        {
            // The bit position is the offset from CAPTIVATE_1, and Math.pow(2, n) cast to int is
            // the mask 1 shifted left by n. CAPTIVATE_3, code 9, gives bit 2 and mask 4, which a
            // selection of 21, binary 10101, has set.
            int loBitPosition = lvCaptiveSoundModeValue - SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_1.getValue();
            rvContains = ((obCaptivePlaylistSelection & ((int) Math.pow(2, loBitPosition))) > 0);
        }

        return rvContains;
    }

    /**********************************************************************************************/
    public boolean isSongInSoothePlaylist(SOUND_MODE_LAMP_SOOTHER arSootheSoundMode)
    {
        boolean rvContains = true;

        int lvSootheSoundModeValue = arSootheSoundMode.getValue();
        // Same test for SOOTHER_1 to SOOTHER_5, codes 12 to 16. SOOTHER_5 is bit 4, mask 16.
        if (lvSootheSoundModeValue < SOUND_MODE_LAMP_SOOTHER.SOOTHER_1.getValue() || lvSootheSoundModeValue > SOUND_MODE_LAMP_SOOTHER.SOOTHER_5.getValue())
        {
            FPLogFilter.e(TAG, "isSongInSoothePlaylist called with invalid option " + arSootheSoundMode);
            rvContains = false;
        }
        else
        {
            int loBitPosition = lvSootheSoundModeValue - SOUND_MODE_LAMP_SOOTHER.SOOTHER_1.getValue();
            rvContains = ((obSoothePlaylistSelection & ((int) Math.pow(2, loBitPosition))) > 0);
        }

        return rvContains;
    }

    /**********************************************************************************************/
    private byte[] getOperatingStateForMcu(FPLampSootherModel arLampSoother)
    {
        // Packs a model's full operating state into one frame under command 22, for
        // sendPresetsForModel and the reset path. Fields are read directly rather than through the
        // getters, so no pause masking or null defaults apply, and any null field throws when
        // getValue is called.
        FPCommandPackager rvCommandPackager = new FPCommandPackager(CLIENT_LAMP_SOOTHER_CHANGE.OPERATING_STATE_CHANGE.getValue());

        PLAY_MODE loPlayMode = arLampSoother.obPlayMode;
        SOUND_MODE_LAMP_SOOTHER loSoundMode = arLampSoother.obSoundMode;
        FPBLEConstants.VOLUME loVolumeLevel = arLampSoother.obVolumeLevel;
        ANIMAL_PROJECTION_MODE loAnimalProjectionMode = arLampSoother.obAnimalProjectionMode;
        BRIGHTNESS loAnimalProjectionBrightness = arLampSoother.obAnimalProjectionBrightness;
        PROJECTION_SPEED loAnimalProjectionSpeed = arLampSoother.obAnimalProjectionSpeed;
        STAR_PROJECTION_SEQUENCE_MODE loStarProjectionSequenceMode = arLampSoother.obStarProjectionSequenceMode;
        STAR_PROJECTION_CUSTOM_COLOR[] loStarProjectionCustomColorSequence = arLampSoother.obStarProjectionCustomColorSequence;
        BRIGHTNESS loStarProjectionBrightness = arLampSoother.obStarProjectionBrightness;
        PROJECTION_SPEED loStarProjectionSpeed = arLampSoother.obStarProjectionSpeed;
        NIGHTLIGHT_MODE loNightlightMode = arLampSoother.obNightlightMode;
        BRIGHTNESS loNightlightBrightness = arLampSoother.obNightlightBrightness;
        SLEEP_STAGES_MODE loSleepStagesMode = arLampSoother.obSleepStagesMode;
        int loCaptivePlaylistSelection = arLampSoother.obCaptivePlaylistSelection;
        int loSoothePlaylistSelection = arLampSoother.obSoothePlaylistSelection;
        FPModel.TIMER_SETTING loSoundTimerSetting = arLampSoother.obSoundTimerSetting;
        FPModel.TIMER_SETTING loLightsTimer = arLampSoother.obLightsTimer;
        ANIMAL_PROJECTION_MODE loPreviousAnimalProjectionMode = arLampSoother.obPreviousAnimalProjectionMode;
        STAR_PROJECTION_SEQUENCE_MODE loPreviousStarProjectionSequenceMode = arLampSoother.obPreviousStarProjectionSequenceMode;
        boolean loPreviousValuesSupported = arLampSoother.obPreviousValuesSupported;
        SOUND_MODE_LAMP_SOOTHER loPreviousSoundMode = arLampSoother.obPreviousSoundMode;
        NIGHTLIGHT_MODE loPreviousNightlightMode = arLampSoother.obPreviousNightlightMode;
        SLEEP_STAGES_MODE loPreviousSleepStagesMode = arLampSoother.obPreviousSleepStagesMode;

        // Live values come first, then the playlist masks, the two timers and the previous values.
        // The previous-values flag goes in as a single bit. With the widths above the body is 73
        // bits. Call order and width fix where every later field sits, so changing one shifts all
        // that follow.
        rvCommandPackager.appendBits(loPlayMode.getValue(), PLAY_MODE_LEN_IN_BITS)
                .appendBits(loSoundMode.getValue(), AUDIO_MODE_LEN_IN_BITS)
                .appendBits(loVolumeLevel.getValue(), AUDIO_VOLUME_LEN_IN_BITS)
                .appendBits(loAnimalProjectionMode.getValue(), SIDE_LED_MODE_LEN_IN_BITS)
                .appendBits(loAnimalProjectionBrightness.getValue(), SIDE_LED_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loAnimalProjectionSpeed.getValue(), SIDE_LED_TIME_DURATION_LEN_IN_BITS)
                .appendBits(loStarProjectionSequenceMode.getValue(), UPPER_LED_MODE_LEN_IN_BITS)
                .appendBits(loStarProjectionCustomColorSequence[0].getValue(), UPPER_LED_CUSTOM_SEQUENCE_LEN_IN_BITS)
                .appendBits(loStarProjectionCustomColorSequence[1].getValue(), UPPER_LED_CUSTOM_SEQUENCE_LEN_IN_BITS)
                .appendBits(loStarProjectionCustomColorSequence[2].getValue(), UPPER_LED_CUSTOM_SEQUENCE_LEN_IN_BITS)
                .appendBits(loStarProjectionBrightness.getValue(), UPPER_LED_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loStarProjectionSpeed.getValue(), UPPER_LED_TIME_DURATION_LEN_IN_BITS)
                .appendBits(loNightlightMode.getValue(), NIGHTLIGHT_MODE_LEN_IN_BITS)
                .appendBits(loNightlightBrightness.getValue(), NIGHTLIGHT_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loSleepStagesMode.getValue(), SLEEP_STAGES_MODE_LEN_IN_BITS)
                .appendBits(loCaptivePlaylistSelection, AUDIO_CAPTIVATE_PLAYLIST_SELECTION_LEN_IN_BITS)
                .appendBits(loSoothePlaylistSelection, AUDIO_SOOTHE_PLAYLIST_SELECTION_LEN_IN_BITS)
                .appendBits(loSoundTimerSetting.getValue(), AUDIO_TIMER_LEN_IN_BITS)
                .appendBits(loLightsTimer.getValue(), LIGHT_TIMER_LEN_IN_BITS)
                .appendBits(loPreviousAnimalProjectionMode.getValue(), SIDE_LED_MODE_LEN_IN_BITS)
                .appendBits(loPreviousStarProjectionSequenceMode.getValue(), UPPER_LED_MODE_LEN_IN_BITS)
                .appendBits(loPreviousValuesSupported, PREVIOUS_VALUE_SUPPORTED_LEN_IN_BITS)
                .appendBits(loPreviousSoundMode.getValue(), AUDIO_MODE_LEN_IN_BITS)
                .appendBits(loPreviousNightlightMode.getValue(), NIGHTLIGHT_MODE_LEN_IN_BITS)
                .appendBits(loPreviousSleepStagesMode.getValue(), SLEEP_STAGES_MODE_LEN_IN_BITS);

        return rvCommandPackager.getCommandData();
    }

    /**********************************************************************************************/
    private byte[] getScheduleStateForMcu(FPLampSootherModel arLampSoother)
    {
        // Schedule frame under command 23, built from the sleep-stage timers, brightnesses,
        // playlists and sound mode only. No play mode or live feature modes are included.
        FPCommandPackager rvCommandPackager = new FPCommandPackager(CLIENT_LAMP_SOOTHER_CHANGE.NEW_SCHEDULE_STATE_CHANGE.getValue());

        SOUND_MODE_LAMP_SOOTHER loSoundMode = arLampSoother.obSoundMode;
        BRIGHTNESS loAnimalProjectionBrightness = arLampSoother.obAnimalProjectionBrightness;
        BRIGHTNESS loStarProjectionBrightness = arLampSoother.obStarProjectionBrightness;
        BRIGHTNESS loNightlightBrightness = arLampSoother.obNightlightBrightness;
        int loCaptivePlaylistSelection = arLampSoother.obCaptivePlaylistSelection;
        int loSoothePlaylistSelection = arLampSoother.obSoothePlaylistSelection;
        SLEEP_STAGE_TIMER loCaptiveSleepStageTimer = arLampSoother.obCaptiveSleepStageTimer;
        SLEEP_STAGE_TIMER loSootheSleepStageTimer = arLampSoother.obSootheSleepStageTimer;
        SLEEP_STAGE_TIMER loSleepSleepStageTimer = arLampSoother.obSleepSleepStageTimer;


        // Three groups, each led by a sleep-stage timer. The captivate group adds the animal, star
        // and nightlight brightnesses and the captivate playlist. The soothe group adds the star
        // and nightlight brightnesses and the soothe playlist. The sleep group adds the nightlight
        // brightness, and the sound mode closes the frame, 46 bits in all.
        rvCommandPackager.appendBits(loCaptiveSleepStageTimer.getValue(), CAPTIVATE_SLEEP_STAGE_TIMER_LEN_IN_BITS)
                .appendBits(loAnimalProjectionBrightness.getValue(), SIDE_LED_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loStarProjectionBrightness.getValue(), UPPER_LED_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loNightlightBrightness.getValue(), NIGHTLIGHT_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loCaptivePlaylistSelection, AUDIO_CAPTIVATE_PLAYLIST_SELECTION_LEN_IN_BITS)
                .appendBits(loSootheSleepStageTimer.getValue(), SOOTHE_SLEEP_STAGE_TIMER_LEN_IN_BITS)
                .appendBits(loStarProjectionBrightness.getValue(), UPPER_LED_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loNightlightBrightness.getValue(), NIGHTLIGHT_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loSoothePlaylistSelection, AUDIO_SOOTHE_PLAYLIST_SELECTION_LEN_IN_BITS)
                .appendBits(loSleepSleepStageTimer.getValue(), SLEEP_SLEEP_STAGE_TIMER_LEN_IN_BITS)
                .appendBits(loNightlightBrightness.getValue(), NIGHTLIGHT_BRIGHTNESS_LEN_IN_BITS)
                .appendBits(loSoundMode.getValue(), AUDIO_MODE_LEN_IN_BITS);

        return rvCommandPackager.getCommandData();
    }

    /**********************************************************************************************/
    public boolean sendPlayModeRequest(PLAY_MODE arPlayMode)
    {
        // Single-value commands pair a command id with the enum's code through prepareData. Apart
        // from the custom-colour path, no send method changes local fields; they change only when
        // the device's next live frame reaches updateModel.
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.PLAY_MODE_CHANGE.getValue(), arPlayMode.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendSoundModeRequest(SOUND_MODE_LAMP_SOOTHER arSoundMode)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.SOUND_MODE_CHANGE.getValue(), arSoundMode.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendCaptivatePlaylistSelectionRequest(SOUND_MODE_LAMP_SOOTHER arCaptiveSoundMode)
    {
        boolean rvSuccess = false;

        int lvCaptiveSoundModeValue = arCaptiveSoundMode.getValue();
        // An invalid song is logged, nothing is sent, and false is returned.
        if (lvCaptiveSoundModeValue < SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_1.getValue() || lvCaptiveSoundModeValue > SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_5.getValue())
        {
            FPLogFilter.e(TAG, "sendCaptivatePlaylistSelectionRequest called with invalid option " + arCaptiveSoundMode);
        }
        else
        {
            int loBitPosition = lvCaptiveSoundModeValue - SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_1.getValue();
            // XOR toggles the song's bit in a copy of the mask. With all five songs selected, 31,
            // CAPTIVATE_2 clears bit 1 and 29 is sent, and sending the same song from 29 would
            // give 31 again. The stored mask stays as it is until the device reports back.
            int loCaptivePlaylistSelection = obCaptivePlaylistSelection ^ (int) Math.pow(2, loBitPosition);
            rvSuccess = sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.CAPTIVATE_PLAYLIST_SELECTION_CHANGE.getValue(), loCaptivePlaylistSelection));
        }

        return rvSuccess;
    }

    /**********************************************************************************************/
    public boolean sendSoothePlaylistSelectionRequest(SOUND_MODE_LAMP_SOOTHER arSootheSoundMode)
    {
        boolean rvSuccess = false;

        int lvSootheSoundModeValue = arSootheSoundMode.getValue();
        if (lvSootheSoundModeValue < SOUND_MODE_LAMP_SOOTHER.SOOTHER_1.getValue() || lvSootheSoundModeValue > SOUND_MODE_LAMP_SOOTHER.SOOTHER_5.getValue())
        {
            FPLogFilter.e(TAG, "sendSoothePlaylistSelectionRequest called with invalid option " + arSootheSoundMode);
        }
        else
        {
            int loBitPosition = lvSootheSoundModeValue - SOUND_MODE_LAMP_SOOTHER.SOOTHER_1.getValue();
            // Same toggle for the soothe mask: 31 with SOOTHER_1 sends 30.
            int loSoothePlaylistSelection = obSoothePlaylistSelection ^ (int) Math.pow(2, loBitPosition);
            rvSuccess = sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.SOOTHE_PLAYLIST_SELECTION_CHANGE.getValue(), loSoothePlaylistSelection));
        }

        return rvSuccess;
    }

    /**********************************************************************************************/
    public boolean sendAnimalProjectionModeRequest(ANIMAL_PROJECTION_MODE arAnimalProjectionMode)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.ANIMAL_PROJECTION_MODE_MODE_CHANGE.getValue(), arAnimalProjectionMode.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendAnimalProjectionBrightnessRequest(BRIGHTNESS arAnimalProjectionBrightness)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.ANIMAL_PROJECTION_BRIGHTNESS_CHANGE.getValue(), arAnimalProjectionBrightness.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendAnimalProjectionTimeDurationRequest(PROJECTION_SPEED arAnimalProjectionTimeDuration)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.ANIMAL_PROJECTION_TIME_DURATION_CHANGE.getValue(), arAnimalProjectionTimeDuration.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendStarProjectionModeRequest(STAR_PROJECTION_SEQUENCE_MODE arStarProjectionMode)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.STAR_PROJECTION_MODE_CHANGE.getValue(), arStarProjectionMode.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendStarProjectionCustomLedColorSequenceRequest(STAR_PROJECTION_CUSTOM_COLOR arStarProjectionCustomLedColorSequence)
    {
        // Works on the internal array itself, not a copy. Entries shift one slot left and the new
        // colour takes the last slot, so RED, GREEN, BLUE plus PURPLE becomes GREEN, BLUE, PURPLE.
        // The internal copy keeps this change whether or not the send succeeds.
        STAR_PROJECTION_CUSTOM_COLOR[] loStarProjectionCustomColorSequence = obStarProjectionCustomColorSequenceInternal;
        for (int i = 1; i < NUM_OF_UPPER_LED_CUSTOM_COLOR_SEQ; i++)
        {
            loStarProjectionCustomColorSequence[i - 1] = loStarProjectionCustomColorSequence[i];
        }
        loStarProjectionCustomColorSequence[NUM_OF_UPPER_LED_CUSTOM_COLOR_SEQ - 1] = arStarProjectionCustomLedColorSequence;
        return sendStarProjectionCustomLedColorSequenceRequestWithList(loStarProjectionCustomColorSequence, arStarProjectionCustomLedColorSequence);
    }

    /**********************************************************************************************/
    private boolean sendStarProjectionCustomLedColorSequenceRequestWithList(STAR_PROJECTION_CUSTOM_COLOR[] arStarProjectionCustomColorSequence, STAR_PROJECTION_CUSTOM_COLOR arStarProjectionCustomColor)
    {
        FPCommandPackager loCustomLedColorCommandPackager = new FPCommandPackager(CLIENT_LAMP_SOOTHER_CHANGE.STAR_PROJECTION_CUSTOM_SEQUENCE_CHANGE.getValue());
        for (int i = 0; i < NUM_OF_UPPER_LED_CUSTOM_COLOR_SEQ; i++)
        {
            // Empty slots are filled with the new colour before packing. So from all OFF, a first
            // pick of RED becomes RED, RED, RED, packed as three 3-bit codes of 1. The fill also
            // writes into the passed array.
            if (arStarProjectionCustomColorSequence[i] == STAR_PROJECTION_CUSTOM_COLOR.OFF)
            {
                arStarProjectionCustomColorSequence[i] = arStarProjectionCustomColor;
            }
            loCustomLedColorCommandPackager.appendBits(arStarProjectionCustomColorSequence[i].getValue(), UPPER_LED_CUSTOM_SEQUENCE_LEN_IN_BITS);
        }
        return sendRequestToPeripheral(loCustomLedColorCommandPackager.getCommandData());
    }

    /**********************************************************************************************/
    public boolean sendStarProjectionBrightnessRequest(BRIGHTNESS arStarProjectionBrightness)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.STAR_PROJECTION_BRIGHTNESS_CHANGE.getValue(), arStarProjectionBrightness.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendStarProjectionTimeDurationRequest(PROJECTION_SPEED arStarProjectionTimeDuration)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.STAR_PROJECTION_TIME_DURATION_CHANGE.getValue(), arStarProjectionTimeDuration.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendNightlightModeRequest(NIGHTLIGHT_MODE arNightlightMode)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.NIGHTLIGHT_MODE_CHANGE.getValue(), arNightlightMode.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendNightlightBrightnessRequest(BRIGHTNESS arNightlightBrightness)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.NIGHTLIGHT_BRIGHTNESS_CHANGE.getValue(), arNightlightBrightness.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendSleepStagesModeRequest(SLEEP_STAGES_MODE arSleepStagesMode)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.SLEEP_STAGES_MODE_CHANGE.getValue(), arSleepStagesMode.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendCaptiveSleepStageTimerRequest(SLEEP_STAGE_TIMER arCaptiveSleepStageTimer)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.CAPTIVATE_SLEEP_STAGE_TIMER_CHANGE.getValue(), arCaptiveSleepStageTimer.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendSootheSleepStageTimerRequest(SLEEP_STAGE_TIMER arSootheSleepStageTimer)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.SOOTHER_SLEEP_STAGE_TIMER_CHANGE.getValue(), arSootheSleepStageTimer.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendSleepSleepStageTimerRequest(SLEEP_STAGE_TIMER arSleepSleepStageTimer)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.SLEEP_SLEEP_STAGE_TIMER_CHANGE.getValue(), arSleepSleepStageTimer.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendLightTimerRequest(FPModel.TIMER_SETTING arLightsTimer)
    {
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.LIGHT_TIMER_CHANGE.getValue(), arLightsTimer.getValue()));
    }

    /**********************************************************************************************/
    public boolean sendResetAllSettingsRequest()
    {
        // Resets the device in two frames: a factory operating state, then a factory schedule,
        // sent only if the first send succeeded. Nothing is sent while canSendRequest is false,
        // and any exception is logged rather than thrown.
        boolean rvSuccess = false;
        try
        {
            if (canSendRequest())
            {
                // Starts from a fresh paused preset, so this model's own fields stay untouched.
                FPLampSootherModel loModel = getPausedPreset();
                loModel.obPlayMode = PLAY_MODE.ACTIVE;
                loModel.obSoundMode = SOUND_MODE_LAMP_SOOTHER.OFF;
                loModel.obPreviousSoundMode = SOUND_MODE_LAMP_SOOTHER.OFF;
                // 31 is binary 11111, which selects every song in both playlists.
                loModel.obCaptivePlaylistSelection = 31;
                loModel.obSoothePlaylistSelection = 31;
                loModel.obAnimalProjectionMode = ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;
                loModel.obPreviousAnimalProjectionMode = ANIMAL_PROJECTION_MODE.ALL_LEDS_OFF;
                loModel.obAnimalProjectionSpeed = PROJECTION_SPEED.MEDIUM;
                loModel.obAnimalProjectionBrightness = BRIGHTNESS.LEVEL_8;
                loModel.obStarProjectionSequenceMode = STAR_PROJECTION_SEQUENCE_MODE.OFF;
                loModel.obPreviousStarProjectionSequenceMode = STAR_PROJECTION_SEQUENCE_MODE.OFF;
                // Writes into the preset's own array, which setDefaults created, so this model's
                // colours are not affected.
                loModel.obStarProjectionCustomColorSequence[0] = STAR_PROJECTION_CUSTOM_COLOR.OFF;
                loModel.obStarProjectionCustomColorSequence[1] = STAR_PROJECTION_CUSTOM_COLOR.OFF;
                loModel.obStarProjectionCustomColorSequence[2] = STAR_PROJECTION_CUSTOM_COLOR.OFF;
                loModel.obStarProjectionBrightness = BRIGHTNESS.LEVEL_6;
                loModel.obStarProjectionSpeed = PROJECTION_SPEED.MEDIUM;
                loModel.obNightlightMode = NIGHTLIGHT_MODE.OFF;
                loModel.obPreviousNightlightMode = NIGHTLIGHT_MODE.OFF;
                loModel.obNightlightBrightness = BRIGHTNESS.LEVEL_3;
                loModel.obLightsTimer = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
                loModel.obSoundTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
                loModel.obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_3;
                loModel.obSleepStagesMode = SLEEP_STAGES_MODE.OFF;
                loModel.obPreviousSleepStagesMode = SLEEP_STAGES_MODE.OFF;

                rvSuccess = sendRequestToPeripheral(getOperatingStateForMcu(loModel));

                if (rvSuccess)
                {
                    // The operating frame carries no sleep-stage timers, so they are set only now
                    // for the schedule frame. That frame also reuses the brightnesses, playlists
                    // and sound mode set above.
                    loModel.obCaptiveSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_10_MIN;
                    loModel.obSootheSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_10_MIN;
                    loModel.obSleepSleepStageTimer = SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_CONTINUOUS;

                    rvSuccess = sendRequestToPeripheral(getScheduleStateForMcu(loModel));
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Error resetting settings.");
        }
        return rvSuccess;
    }

    /**********************************************************************************************/
    private boolean sendSynchronizeRtcRequest()
    {
        FPLogFilter.v(TAG, "sendSynchronizeRtcRequest called for " + obUUID);
        FPCommandPackager loRtcSyncCommand = new FPCommandPackager(CLIENT_LAMP_SOOTHER_CHANGE.RTC_UPDATE_CHANGE.getValue());

        // The weekday goes in 3 bits, and the time of day goes in 24 bits in tenths of a second.
        // For example, 13:00 is 46,800 seconds and is sent as 468,000.
        loRtcSyncCommand.appendBits(FPUtilities.getWeekday(), RTC_WEEKDAY_LEN_IN_BITS)
                .appendBits(FPUtilities.getSecondsSinceMidnight() * 10L, RTC_SEC_SINCE_MIDNIGHT_LEN_IN_BITS);

        return sendRequestToPeripheral(loRtcSyncCommand.getCommandData());
    }

    /**********************************************************************************************/
    private boolean readMcuScheduleState()
    {
        // Sends the RETRANSMISSION_REQUEST id with the SCHEDULED_MCU_STATE code as its single
        // value.
        return sendRequestToPeripheral(FPUtilities.prepareData(CLIENT_LAMP_SOOTHER_CHANGE.RETRANSMISSION_REQUEST.getValue(), FPLampSootherServiceProfile.TRANSMISSION_MODE.SCHEDULED_MCU_STATE.getValue()));
    }

    /**********************************************************************************************/
    @Override
    public String toString()
    {
        // Debug text that updateModel logs on every change. Playlists print in binary, so 21 shows
        // as 10101. All three colour slots are indexed, so that array must exist with at least
        // three entries, and the base class text is appended last.
        return "Lamp Soother :\n" +
                "Play Mode: " + obPlayMode + "\n\n\n" +
                "Sound Mode: " + obSoundMode + "\n\n\n" +
                "Captivate Playlist: " + Integer.toBinaryString(obCaptivePlaylistSelection) + "\n" +
                "Soothing Playlist: " + Integer.toBinaryString(obSoothePlaylistSelection) + "\n\n\n" +
                "Animal Projection Mode: " + obAnimalProjectionMode + "\n" +
                "Animal Projection Speed: " + obAnimalProjectionSpeed + "\n" +
                "Animal Projection Brightness: " + obAnimalProjectionBrightness + "\n\n\n" +
                "Star Projection Sequence Mode: " + obStarProjectionSequenceMode + "\n" +
                "Star Projection Custom Color Sequence 0: " + obStarProjectionCustomColorSequence[0] + "\n" +
                "Star Projection Custom Color Sequence 1: " + obStarProjectionCustomColorSequence[1] + "\n" +
                "Star Projection Custom Color Sequence 2: " + obStarProjectionCustomColorSequence[2] + "\n" +
                "Star Projection Brightness: " + obStarProjectionBrightness + "\n" +
                "Star Projection Speed: " + obStarProjectionSpeed + "\n\n\n" +
                "Nightlight Mode: " + obNightlightMode + "\n" +
                "Nightlight Brightness: " + obNightlightBrightness + "\n\n\n" +
                "Sleep Stages Mode: " + obSleepStagesMode + "\n" +
                "Captive Sleep Stages Timer: " + obCaptiveSleepStageTimer + "\n" +
                "Soothe Sleep Stage Timer: " + obSootheSleepStageTimer + "\n" +
                "Sleep Sleep Stage Timer: " + obSleepSleepStageTimer + "\n\n\n" +
                "Lights Timer: " + obLightsTimer + "\n\n" +
                super.toString();
    }
}
