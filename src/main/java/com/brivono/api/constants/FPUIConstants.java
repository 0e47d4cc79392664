package com.brivono.api.constants;

import android.util.SparseArray;

import com.norbeza.api.R;

/**
 * Adds the Smart Connect notification messages to the base FPUIConstants.
 */
public class FPUIConstants extends com.norbeza.api.constants.FPUIConstants
{
    // This enum has the smart connect messages. Method getStringResource returns the string resource associated with the enum constant.
    public enum SMART_CONNECT_MESSAGE implements ISMART_MESSAGE
    {
        // Music has expired
        MUSIC_EXPIRING(R.string.notification_music_expiring, R.drawable.alerticon),

        // Sounds have expired
        SFX_EXPIRING(R.string.notification_music_expiring, R.drawable.alerticon),

        //  Speed for Swing product has expired
        SWING_EXPIRING(R.string.notification_speed_expiring, R.drawable.alerticon),

        //  Speed for Mobile product has expired
        MOBILE_EXPIRING(R.string.notification_speed_expiring, R.drawable.alerticon),

        // White Noise has expired
        WHITE_NOISE_EXPIRING(R.string.notification_white_noise_expiring, R.drawable.alerticon),

        //  Nature sounds have expired
        NATURE_EXPIRING(R.string.notification_sfx_expiring, R.drawable.alerticon),

        //  Projector has expired
        PROJECTOR_EXPIRING(R.string.notification_projector_expiring, R.drawable.alerticon),

        //  Noise Detected
        NOISE_DETECTED(R.string.notification_noise_detected, R.drawable.warningicon),

        //	Noise Detected (Continuous)
        NOISE_DETECTED_CONTINUOUSLY(R.string.notification_noise_detected, R.drawable.warningicon),

        // Night light has expired.
        NIGHT_LIGHT_EXPIRING(R.string.notification_night_light_expiring, R.drawable.alerticon),

        // GOING TO SLEEP
        GOING_TO_SLEEP(R.string.notification_going_to_sleep, R.drawable.warningicon),

        // Mobile motion has expired
        MOBILE_MOTION_EXPIRING(R.string.notification_speed_expiring, R.drawable.alerticon),

        // ANIMAL Projector Expired
        ANIMAL_PROJECTOR_EXPIRING(R.string.notification_animal_projection_expiring, R.drawable.alerticon),

        // STAR Projector Expired
        STAR_PROJECTOR_EXPIRING(R.string.notification_star_projection_expiring, R.drawable.alerticon),

        // VIBRATION has expired
        VIBRATION_EXPIRING(R.string.notification_vibration_expiring, R.drawable.alerticon);

        // Reverse-lookup map for getting a message from a string resource ID.
        private static final SparseArray<SMART_CONNECT_MESSAGE> obLookup = new SparseArray<>(values().length);

        static
        {
            for (SMART_CONNECT_MESSAGE c : values())
            {
                // The key is the string resource, and several constants share one, so the later
                // constant replaces the earlier one. MUSIC_EXPIRING and SFX_EXPIRING both map to
                // SFX_EXPIRING. SWING_EXPIRING, MOBILE_EXPIRING and MOBILE_MOTION_EXPIRING map to
                // MOBILE_MOTION_EXPIRING. NOISE_DETECTED maps to NOISE_DETECTED_CONTINUOUSLY.
                obLookup.append(c.getStringResource(), c);
            }
        }

        /**
         * Returns null for an ID that no constant uses; for a shared ID it returns the last
         * constant declared with it.
         */
        public static ISMART_MESSAGE getFromStringResource(int arValue)
        {
            return obLookup.get(arValue);
        }

        private int obMessageResourceID;

        private int obImageResourceID;

        SMART_CONNECT_MESSAGE(int arResourceID, int arImageResourceID)
        {
            obMessageResourceID = arResourceID;
            obImageResourceID = arImageResourceID;
        }

        @Override
        public int getStringResource()
        {
            return obMessageResourceID;
        }

        @Override
        public int getImageResource()
        {
            return obImageResourceID;
        }
    }
}
