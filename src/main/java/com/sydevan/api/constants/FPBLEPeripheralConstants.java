/*
 * Maps the cycle's timer settings to one-byte codes and display titles. Each constant pairs its
 * code with a localized title, and a static block builds a SparseArray keyed by code so that a raw
 * value can be turned back into its constant.
 */
package com.sydevan.api.constants;

import android.util.SparseArray;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;

/***
 * The public static final peripheral constants that belong to this package.
 */
public class FPBLEPeripheralConstants extends com.norbeza.api.constants.FPBLEPeripheralConstants
{
    public enum CYCLE_TIMER
    {
        /**
         * Titles are read from string resources when the enum class is first initialized, so the
         * application instance must exist by then.
         */
        ONE_MINUTE              ((byte)0x00, FPApiApplication.instance().getString(R.string.one_min)),
        TEN_MINUTES             ((byte)0x01, FPApiApplication.instance().getString(R.string.ten_min)),
        TWENTY_MINUTES          ((byte)0x02, FPApiApplication.instance().getString(R.string.twenty_min)),
        THIRTY_MINUTES          ((byte)0x03, FPApiApplication.instance().getString(R.string.thirty_min)),
        ONE_HOUR                ((byte)0x04, FPApiApplication.instance().getString(R.string.one_hour)),
        FIVE_HOURS              ((byte)0x05, FPApiApplication.instance().getString(R.string.five_hours)),
        TWENTYFIVE_HOURS        ((byte)0x06, FPApiApplication.instance().getString(R.string.twenty_five_hours)),
        DISABLED                ((byte)0x07, FPApiApplication.instance().getString(R.string.timer_off));

        private byte obValue;
        private String obTitle;

        CYCLE_TIMER(final byte arValue, final String arTitle)
        {
            this.obValue = arValue;
            this.obTitle = arTitle;
        }

        public byte getValue()
        {
            return obValue;
        }

        private static final SparseArray<CYCLE_TIMER> obLookup = new SparseArray<CYCLE_TIMER>(values().length);

        static
        {
            for (CYCLE_TIMER loTimer : CYCLE_TIMER.values())
            {
                // The codes 0x00 to 0x07 arrive in ascending order, which suits
                // SparseArray.append, and each byte widens to an int key.
                obLookup.append(loTimer.getValue(), loTimer);
            }
        }

        /**
         * For example, get(3) returns THIRTY_MINUTES, and a code with no constant, such as 8,
         * returns null.
         */
        public static CYCLE_TIMER get(int arValue)
        {
            return obLookup.get(arValue);
        }

        public String getTitle()
        {
            return obTitle;
        }
    };
}
