/*
 * Defines the Bluetooth LE constants for the connectable peripherals: 128-bit GATT service UUID
 * strings, a volume enum that pairs levels with drawables, and a peripheral-type enum. Each
 * peripheral type carries a display-name string resource, a parsed service UUID and an integer
 * number. Both enums fill a private SparseArray reverse lookup in a static block, keyed by their
 * integer value. Peripheral types also fold product variants onto a base type, and they resolve
 * display names through the application instance's resources.
 */
package com.brivono.api.constants;

import android.util.SparseArray;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;

import java.util.UUID;

public class FPBLEConstants extends com.norbeza.api.constants.FPBLEConstants
{
    //Bluetooth GATT services declaration
    public static final String FP_SWING_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D4A";
    /**
     * These strings share one base and differ only in their final characters. Each one is parsed
     * by UUID.fromString when CONNECT_PERIPHERAL_TYPE loads, so a malformed value would throw
     * IllegalArgumentException and fail that enum's initialization.
     */
    public static final String FP_MOBILE_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D4B";
    public static final String FP_SWING_BABY_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D4E";
    public static final String FP_MOBILE_BABY_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D4C";
    public static final String FP_MOBILE_BABY_AUDIO_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D4D";
    public static final String FP_SOOTHER_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D50";
    public static final String FP_SLEEPER_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D51";
    public static final String FP_MOBILE_BABY_2_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D52";
    public static final String FP_SLEEPER_DELUXE_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D53";
    public static final String FP_SEAHORSE_SERVICE_UUID_128_BIT = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D57";
    public static final String FP_LAMP_SOOTHER_SERVICE_UUID_128_BIT =  "E2BCFFF0-39B2-A193-C63C-8EF1BB786D55";
    public static final String FP_MOBILE_SEAHORSE_SERVICE_UUID_128_BIT =  "E2BCFFF0-39B2-A193-C63C-8EF1BB786D56";

    public enum VOLUME
    {
        LEVEL_0  (0, R.drawable.volume_level_0),
        LEVEL_1  (1, R.drawable.volume_level_1),
        LEVEL_2  (2, R.drawable.volume_level_2),
        LEVEL_3  (3, R.drawable.volume_level_3),
        LEVEL_4  (4, R.drawable.volume_level_4),
        LEVEL_5  (5, R.drawable.volume_level_5),
        LEVEL_6  (6, R.drawable.volume_level_6),
        LEVEL_7  (7, R.drawable.volume_level_7),
        /**
         * Levels 8 to 10 pass 0 as their image resource, so getImageResource returns 0 for them
         * rather than a drawable id.
         */
        LEVEL_8  (8, 0),//Spare Volume Level
        LEVEL_9  (9, 0),//Spare Volume Level
        LEVEL_10 (10, 0); //Spare Volume Level

        // Reverse-lookup map for getting a volume from its level value
        private static final SparseArray<VOLUME> obLookup = new SparseArray<VOLUME>(values().length);

        /**
         * Runs after all constants exist. Declaration order gives ascending keys 0 to 10, so
         * SparseArray.append adds each entry at the end without a search.
         */
        static
        {
            for (VOLUME c : VOLUME.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        /**
         * Returns the constant whose level equals arValue. A value with no constant, such as -1 or
         * 11, yields LEVEL_0 instead of null, so callers always get a usable level.
         */
        public static VOLUME get(int arValue)
        {
            VOLUME rvValue = obLookup.get(arValue);

            if (rvValue == null)
            {
                rvValue = LEVEL_0;
            }

            return rvValue;
        }

        private int obVolumeLevel;

        private int obImageResource;

        /**
         * Stores the numeric level and the drawable id that the getters return unchanged.
         */
        VOLUME(int arVolumeLevel, int arImageResource)
        {
            obVolumeLevel = arVolumeLevel;
            obImageResource = arImageResource;
        }

        public int getValue()
        {
            return obVolumeLevel;
        }

        public int getImageResource()
        {
            return obImageResource;
        }

    }

    /**
     * Peripheral numbers run from 0 to 12, one per constant, in declaration order. Names and UUIDs
     * are not unique: LAMP has -1 and null, and MOBILE_SEAHORSE reuses the seahorse name while
     * advertising its own UUID.
     */
    public enum CONNECT_PERIPHERAL_TYPE implements PERIPHERAL_TYPE
    {
        //All Smart Connect peripherals

        SWING                (R.string.sc_swing,                UUID.fromString(FP_SWING_SERVICE_UUID_128_BIT),             0),
        MOBILE               (R.string.sc_mobile,               UUID.fromString(FP_MOBILE_SERVICE_UUID_128_BIT),            1),
        SWING_BABY           (R.string.sc_swing_baby,           UUID.fromString(FP_SWING_BABY_SERVICE_UUID_128_BIT),        2),
        MOBILE_BABY          (R.string.sc_mobile_baby,          UUID.fromString(FP_MOBILE_BABY_SERVICE_UUID_128_BIT),       3),
        /**
         * Mobile with audio.
         */
        MOBILE_AUDIO         (R.string.sc_mobile_audio,         UUID.fromString(FP_MOBILE_BABY_AUDIO_SERVICE_UUID_128_BIT), 4),
        /**
         * Lamp, without a name or service UUID.
         */
        LAMP                 (-1,                               null,                                                       5),
        /**
         * Soother.
         */
        SOOTHER              (R.string.sc_soother,              UUID.fromString(FP_SOOTHER_SERVICE_UUID_128_BIT),           6),
        /**
         * Sleeper.
         */
        SLEEPER              (R.string.sc_sleeper,              UUID.fromString(FP_SLEEPER_SERVICE_UUID_128_BIT),           7),
        /**
         * Shares its name resource with MOBILE_BABY, so both display the same text even though
         * they match different service UUIDs.
         */
        MOBILE_BABY_2        (R.string.sc_mobile_baby,          UUID.fromString(FP_MOBILE_BABY_2_SERVICE_UUID_128_BIT),     8),
        /**
         * Deluxe Sleeper.
         */
        DELUXE_SLEEPER       (R.string.sc_deluxe_sleeper,       UUID.fromString(FP_SLEEPER_DELUXE_SERVICE_UUID_128_BIT),    9),
        /**
         * Seahorse.
         */
        SEAHORSE             (R.string.sc_seahorse,             UUID.fromString(FP_SEAHORSE_SERVICE_UUID_128_BIT),          10),
        /**
         * Lamp Soother.
         */
        LAMP_SOOTHER         (R.string.sc_lamp_soother,         UUID.fromString(FP_LAMP_SOOTHER_SERVICE_UUID_128_BIT),      11),
        /**
         * Mobile Seahorse.
         */
        MOBILE_SEAHORSE      (R.string.sc_seahorse,             UUID.fromString(FP_MOBILE_SEAHORSE_SERVICE_UUID_128_BIT),   12);

        // Reverse-lookup map for getting a peripheral type from its number.
        private static final SparseArray<CONNECT_PERIPHERAL_TYPE> obLookup = new SparseArray<CONNECT_PERIPHERAL_TYPE>(values().length);

        /**
         * Keys are the peripheral numbers, which ascend in declaration order, so each append lands
         * at the end of the array.
         */
        static
        {
            for (CONNECT_PERIPHERAL_TYPE c : CONNECT_PERIPHERAL_TYPE.values())
            {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obPeripheralNameId;

        private UUID obServiceUuid;

        private int obPeripheralNumber;

        CONNECT_PERIPHERAL_TYPE(int arPeripheralNameId, UUID arServiceUuid, int arPeripheralNumber)
        {
            obPeripheralNameId = arPeripheralNameId;

            obServiceUuid = arServiceUuid;

            obPeripheralNumber = arPeripheralNumber;
        }

        /**
         * Only positive ids are resolved. For example, LAMP's -1 skips the lookup and gives an
         * empty string. Every other type reads its text through FPApiApplication.instance(), so
         * the result follows the app's current locale resources.
         */
        @Override
        public String toString()
        {
            String rvString = "";

            if (obPeripheralNameId > 0)
            {
                rvString = FPApiApplication.instance().getString(obPeripheralNameId);
            }

            return rvString;
        }

        /**
         * Get the unique integer value for this peripheral type.
         *
         * @return The unique integer value for this enumeration.
         */
        @Override
        public int getValue()
        {
            return obPeripheralNumber;
        }

        /**
         * Null for LAMP, the only type built without a service UUID.
         */
        @Override
        public UUID getServiceUuid()
        {
            return obServiceUuid;
        }

        /**
         * Folds variants onto the product they extend: SWING_BABY becomes SWING, and MOBILE_BABY,
         * MOBILE_BABY_2 and MOBILE_AUDIO become MOBILE. Every other type returns itself, including
         * LAMP, the sleepers and both seahorse types.
         */
        @Override
        public PERIPHERAL_TYPE getBasePeripheralType()
        {
            CONNECT_PERIPHERAL_TYPE rvPeripheralType = this;

            switch (rvPeripheralType)
            {
                case SWING_BABY:
                    rvPeripheralType = SWING;
                    break;
                case MOBILE_BABY:
                case MOBILE_BABY_2:
                case MOBILE_AUDIO:
                    rvPeripheralType = MOBILE;
                    break;
                // Leaves rvPeripheralType as this for every type not listed above.
                default:
            }

            return rvPeripheralType;
        }
    }
}
