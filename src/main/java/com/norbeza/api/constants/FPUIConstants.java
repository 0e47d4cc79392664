/*
 * Holds UI-level constants: string keys for notifications and for the app entering the background
 * or foreground, plus enums for alert messages and device support results. SMART_MESSAGE
 * implements ISMART_MESSAGE, so callers can handle any alert through its string and image resource
 * ids. DEVICE_SUPPORT carries a plain text default message for each support result.
 */
package com.norbeza.api.constants;

import android.util.SparseArray;

import com.norbeza.api.R;

public class FPUIConstants {
    public static final String FP_NOTIF_EXPIRING = "FP_NOTIF_EXPIRING";
    public static final String FP_NOTIF_EXIRED = "FP_NOTIF_EXIRED";

    /**
     * Both getters return Android resource ids: a string for the text and a drawable for the icon.
     */
    public interface ISMART_MESSAGE {
        public int getStringResource();
        public int getImageResource();

        @Override
        public String toString();
    }

    public static enum SMART_MESSAGE implements ISMART_MESSAGE {
        LOW_BATTERY_LEVEL(R.string.notification_low_battery_level, R.drawable.alerticon),
        /**
         * Both alerts use the same alerticon drawable.
         */
        LOW_BATTERY_LOCKOUT(R.string.notification_low_battery_lockout, R.drawable.alerticon);

        /**
         * Filled when the class loads, from the constants of a separate SMART_CONNECT_MESSAGE
         * enum, keyed by their string resource ids; a repeated id replaces the earlier entry.
         */
        private static final SparseArray<com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE> obLookup = new SparseArray<com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE>(
                com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.values().length);
        static {
            for (com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE c : com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.values()) {
                obLookup.append(c.getStringResource(), c);
            }
        }

        private int obMessageResourceID;

        private int obImageResourceID;

        private SMART_MESSAGE(int arResourceID, int arImageResourceID) {
            obMessageResourceID = arResourceID;
            obImageResourceID = arImageResourceID;
        }
        @Override
        public int getStringResource() {
            return obMessageResourceID;
        }

        @Override
        public int getImageResource() {
            return obImageResourceID;
        }

    }

    public enum DEVICE_SUPPORT {
        SUPPORTED(""),
        NOT_SUPPORTED("Device is not supported"),
        INVALID_ARGUMENT("Argument invalid"),
        UNKNOWN("Unknown error");

        String obMessage;

        private DEVICE_SUPPORT(String arMessage) {
            obMessage = arMessage;
        }

        /**
         * Default message for this support state
         *
         * @return the suggested message to show to the user
         */
        public String getMessage() {
            // Returns fixed English text, not a resource id, so it is not localized the way
            // SMART_MESSAGE text is.
            return obMessage;
        }
    }

    public static final String FP_ENTERED_BACKGROUND = "FP_ENTERED_BACKGROUND";
    public static final String FP_ENTERED_FOREGROUND = "FP_ENTERED_FOREGROUND";
    public static final String SHOW_SMART_NOTIF_KEY = "SHOW_SMART_NOTIF_KEY";
    /**
     * A compile-time constant, so Java inlines it into other classes; those classes must be
     * recompiled to see a change.
     */
    public static final boolean SHOW_LOGGER_MENU_BUTTON = true;
}
