/*
 * Decodes the projector part of the deluxe sleeper's state payload into a projector mode and
 * timer, then passes the same payload to the sleeper profile for the remaining fields. All three
 * projector values sit in byte 3. FPDeluxeSleeperModel.checkModelUpdated and
 * determineSmartMessages read the results through the getters.
 */
package com.brivono.api.models;

import com.norbeza.api.models.FPModel;

public class FPDeluxeSleeperServiceProfile<T extends FPDeluxeSleeperModel> extends FPSleeperServiceProfile<T>
{
    // sleeper event byte indexes
    public static final int SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_STATUS_BIT_START_INDEX = 0;
    /**
     * The timer occupies bits 1 to 4 of byte 3, between the status at bit 0 and the expiring flag
     * at bit 5.
     */
    public static final int SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_BIT_START_INDEX = 1;
    public static final int SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_EXPIRING_BIT_START_INDEX = 5;

    public static final int SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_EXPIRING_BYTE_INDEX        = 3;
    public static final int SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_STATUS_BYTE_INDEX                = 3;
    public static final int SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_BYTE_INDEX                 = 3;


    // Projector mode
    FPSleeperModel.SLEEPER_PROJECTOR                obSleeperProjectorMode;
    // Projector timer
    FPModel.TIMER_SETTING                           obSleeperProjectorTimer;

    public FPDeluxeSleeperServiceProfile(T arModel)
    {
        super(arModel);
    }

    public FPModel.TIMER_SETTING getSleeperProjectorTimer()
    {
        return obSleeperProjectorTimer;
    }
    public FPSleeperModel.SLEEPER_PROJECTOR getSleeperProjectorMode()
    {
        return obSleeperProjectorMode;
    }

    // public methods

    // @NOTE: override required for all models
    @Override
    public void setDefaults()
    {
        // The projector fields are set before the sleeper defaults, the reverse of the order the
        // model uses.
        obSleeperProjectorTimer = FPModel.TIMER_SETTING.TIMER_VALUE_20_MIN;
        obSleeperProjectorMode = FPSleeperModel.SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF;

        // sleeper defaults
        super.setDefaults();
    }

    // @NOTE: override required for all models
    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic)
    {
        // sleeper projector status
        int loProjectorStatusByte   = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_STATUS_BYTE_INDEX] & 0xFF;
        // The shift binds tighter than the mask, so this reads bit 0 as 0 or 1.
        int loProjectorStatus       = loProjectorStatusByte >> SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_STATUS_BIT_START_INDEX & 0x1;

        // sleeper projector timer
        int loProjectorTimerByte    = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_BYTE_INDEX] & 0XFF;
        // Four bits give 0 to 15 for TIMER_SETTING.get. For example, byte 3 = 0x21 yields (0x21 >>
        // 1) & 0xF = 0.
        obSleeperProjectorTimer     = FPModel.TIMER_SETTING.get(loProjectorTimerByte >> SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_BIT_START_INDEX & 0XF);

        // sleeper projector timer expiring
        int loProjectorTimerExpiringByte    = arUpdateData[SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_EXPIRING_BYTE_INDEX] & 0XFF;
        // The expiring bit is moved to bit 1 so it can be ORed with the status bit. For 0x21,
        // status 1 and expiring 2 combine to mode 3, so mode values range from 0 to 3.
        loProjectorTimerExpiringByte        = ((loProjectorTimerExpiringByte >> SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_EXPIRING_BIT_START_INDEX) & 0x1) << 1;

        // combined loProjectorMode value
        int loProjectorMode     = loProjectorStatus | loProjectorTimerExpiringByte;

        obSleeperProjectorMode = FPSleeperModel.SLEEPER_PROJECTOR.get(loProjectorMode);

        // sleeper state
        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
    }

    @Override
    public int getMaxCompareIndex(int arPeripheralStateSize)
    {
        // Ignores the size argument and always returns 4, one past byte 3, which is the last byte
        // this profile decodes.
        return SLEEPER_STATE_READ_PAYLOAD_PROJECTOR_TIMER_BYTE_INDEX + 1;
    }
}
