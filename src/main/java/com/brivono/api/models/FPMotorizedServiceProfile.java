/*
 * Decodes a motorized peripheral's state payload into accessory state, volume level and the sound
 * and movement timers, then hands the same bytes to the base profile. setDefaults resets the
 * accessory state and movement timer before calling the base defaults. The battery byte index and
 * battery support flag tell the base class where and whether to read battery voltage.
 */
package com.brivono.api.models;

import com.norbeza.api.models.FPModel;
import com.brivono.api.constants.FPBLEConstants;

public abstract class FPMotorizedServiceProfile extends FPConnectBaseServiceProfile
{
    protected FPConnectBaseModel.ACCESSORY_STATE	obAccessoryState;
    protected FPModel.TIMER_SETTING		obMovementTimerSettings;

    public FPMotorizedServiceProfile(FPModel arModel)
    {
        super(arModel);
    }

    @Override
    public void setDefaults()
    {
        obAccessoryState = FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF;
        obMovementTimerSettings = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
        super.setDefaults();
    }

    public FPConnectBaseModel.ACCESSORY_STATE getAccessoryState()  {   return obAccessoryState;     }
    public FPModel.TIMER_SETTING getMovementTimerSetting()  {   return obMovementTimerSettings;    }

    @Override
    public void processPeripheralStatePayload(byte [] arUpdateData, boolean arIsFromCharacteristic)
    {
        // Masking with 0xFF turns the signed byte into 0-255 before the enum lookup.
        obAccessoryState = FPConnectBaseModel.ACCESSORY_STATE.get(arUpdateData[FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_MOBILE_STATE_BYTE_INDEX] & 0xFF);

        // volume level is held in bits 3-5 of byte 1
        obVolumeLevel = FPBLEConstants.VOLUME.get((arUpdateData[FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_SOUND_AND_VOLUME_MODE_BYTE_INDEX] & 0xFF & 0x38) >> 3);

        obAccessoryState = FPConnectBaseModel.ACCESSORY_STATE.get(arUpdateData[FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_MOBILE_STATE_BYTE_INDEX] & 0xFF);

        // byte 3: high nibble is the sound timer, low nibble the movement timer
        int loSoundByte = arUpdateData[FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_TIMER_SETTING_BYTE_INDEX] & 0xF0;

        // The mask keeps the high nibble, so shifting by 4 yields 0-15; for example 0x52 gives 5
        // here and, on the next line, 2 for the movement timer.
        obSoundTimerSettings = FPModel.TIMER_SETTING.get(loSoundByte >> 4);
        obMovementTimerSettings = FPModel.TIMER_SETTING.get((arUpdateData[FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_TIMER_SETTING_BYTE_INDEX] & 0xFF & 0x0F));

        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
    }

    @Override
    public int getBatteryByteIndex()
    {
        return FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_BATTERY_VOLTAGE_BYTE_INDEX;
    }

    @Override
    public boolean supportsBatteryPower()
    {
        return true;
    }
}
