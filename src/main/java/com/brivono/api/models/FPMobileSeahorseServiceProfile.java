/*
 * Tells the mobile profile where this variant keeps its sleep advertising period in the state
 * payload (byte 0, starting at bit 4) and selects the high BLE connection timeout.
 */
package com.brivono.api.models;

import com.norbeza.api.constants.FPBLEConstants;

public class FPMobileSeahorseServiceProfile extends FPMobileServiceProfile
{
    /**
     * Byte 0 is also the extra-state byte FPMobileServiceProfile decodes, where bits 4 to 6 are
     * read as the sleep timer.
     */
    private static final int FP_SLEEP_ADVERT_PERIOD_BYTE_INDEX          = 0;
    private static final int FP_SLEEP_ADVERT_PERIOD_BIT_INDEX           = 4;

    public FPMobileSeahorseServiceProfile(FPMobileModel arModel)
    {
        super(arModel);
    }

    @Override
    public int getSleepAdvertPeriodByteIndex()
    {
        return FP_SLEEP_ADVERT_PERIOD_BYTE_INDEX;
    }

    @Override
    public int getSleepAdvertPeriodBitIndex()
    {
        return FP_SLEEP_ADVERT_PERIOD_BIT_INDEX;
    }

    @Override
    public int getConnectionTimeoutInterval() { return FPBLEConstants.BLE_CONNECTION_TIMEOUT_HIGH; } // 20 seconds

}
