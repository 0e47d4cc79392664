package com.sydevan.api.constants;

import com.norbeza.api.R;

/***
 * The public constants that belong to this package.
  */
public class FPUIConstants extends com.norbeza.api.constants.FPUIConstants
{
    /**
     * Enumeration holding a mapping between a resource id and a string resource id.
     */
    public static enum ISMART_CYCLE_MESSAGE implements ISMART_MESSAGE
    {
        /**
         * GOING_TO_SLEEP pairs the going-to-sleep text with the shared warning icon.
         */
        GOING_TO_SLEEP(R.string.notification_going_to_sleep, R.drawable.warningicon);

        private int obMessageResourceID;
        private int obImageResourceID;

        ISMART_CYCLE_MESSAGE(final int arResourceID, final int arImageResourceID)
        {
            this.obMessageResourceID    = arResourceID;
            this.obImageResourceID      = arImageResourceID;
        }

        public int getStringResource()
        {
            return this.obMessageResourceID;
        }

        public int getImageResource()
        {
            return this.obImageResourceID;
        }

        @Override
        public String toString()
        {
            // Puts the image id first and the message id second, so ids 12 and 34 give "12_34".
            // Equal pairs therefore give equal strings.
            return String.format("%d_%d", obImageResourceID, obMessageResourceID);
        }
    };

}
