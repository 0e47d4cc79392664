package com.sydevan.api.constants;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;

import java.util.UUID;

/***
 * This file holds the static constants that apply to the BLE sub-system of the API.
 */
public class FPBLEConstants extends com.norbeza.api.constants.FPBLEConstants
{

    /*
    * Description:      The battery level to voltage linear equation must be defined for each peripheral
    * */
    public static final float BATTERY_EQU_SLOPE_CYCLE   = 1.51f;
    /**
     * The offset works as a pair with the slope above, so change both values together.
     */
    public static final float BATTERY_EQU_OFFSET_CYCLE  = 143.3f;

    /** Description:  Enum representing the FP Smart Cycle Peripheral Type. */
    public enum CYCLE_PERIPHERAL_TYPE implements PERIPHERAL_TYPE
    {
        /**
         * The service UUID constant is declared below, but as a compile-time String constant it is
         * already set when the enum initializes. A malformed UUID string would make the enum fail
         * to load.
         */
        SMART_CYCLE(R.string.sc_cycle, UUID.fromString(FP_SMART_CYCLE_SERVICE_UUID_128_BIT), 0);

        private int obPeripheralNameId;
        private UUID obServiceUuid = null;
        private int obPeripheralNumber = 0;

        CYCLE_PERIPHERAL_TYPE(int arPeripheralNameId, UUID arServiceUuid, int arPeripheralNumber)
        {
            obPeripheralNameId  = arPeripheralNameId;
            obServiceUuid       = arServiceUuid;
            obPeripheralNumber  = arPeripheralNumber;
        }

        @Override
        public String toString()
        {
            String rvString = "";
            // A name id of 0 or below gives an empty string without reading resources.
            if (obPeripheralNameId > 0)
            {
                rvString = FPApiApplication.instance().getString(obPeripheralNameId);
            }
            return rvString;
        }

        public int getValue()
        {
            return obPeripheralNumber;
        }

        public UUID getServiceUuid()
        {
            return obServiceUuid;
        }

        @Override
        public PERIPHERAL_TYPE getBasePeripheralType()
        {
            // Each cycle type is its own base type.
            return this;
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    // Service/Characteristic UUIDs
    //----------------------------------------------------------------------------------------------------------------
    public static final String FP_SMART_CYCLE_SERVICE_UUID_128_BIT                             = "E2BCFFF0-39B2-A193-C63C-8EF1BB786D54";
}
