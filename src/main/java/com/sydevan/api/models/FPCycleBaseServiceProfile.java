/*
 * Decodes the cycle peripheral's state bytes into package-visible fields that
 * FPCycleBaseModel.updateModel copies, and supplies the cycle's byte and bit positions, cipher
 * sizes and thresholds to the superclass. processPeripheralStatePayload has two paths: a payload
 * not from the characteristic only refreshes sleep state and timer from byte 1. A characteristic
 * payload stores byte 2 as an error code when its lowest bit is set, and otherwise decodes every
 * control. Both paths then pass the payload to the superclass.
 */
package com.sydevan.api.models;

import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.models.FPServiceProfile;
import com.sydevan.api.constants.FPBLEPeripheralConstants.CYCLE_TIMER;

public abstract class FPCycleBaseServiceProfile extends FPServiceProfile {
    /**
     * Single-bit masks, where the Nth bit has value 2^(N-1).
     */
    public static final int FIRST_BIT = 1;
    public static final int SECOND_BIT = 2;
    public static final int THIRD_BIT = 4;
    public static final int FOURTH_BIT = 8;
    public static final int FIFTH_BIT = 16;
    public static final int SIXTH_BIT = 32;
    public static final int SEVENTH_BIT = 64;
    public static final int EIGHTH_BIT = 128;

    /**
     * Passed in this order to FPCypherConfiguration by getCypherConfig.
     */
    private static final int FP_CYCLE_CRYPTO_AES_SIZE = 16;
    private static final int FP_CYCLE_CRYPTO_KEY_SIZE = 4;
    private static final int FP_CYCLE_MASTER_CMD_MAX_SIZE = 12;
    private static final int FP_CYCLE_PAYLOAD_OFFSET = 2;
    private static final int FP_CYCLE_PERIPHERAL_STATE_SIZE = 12;
    private static final int FP_SMTCNT_LOW_BATT_LOCKOUT_VALUE = 142;
    /**
     * Several fields share a byte: byte 1 carries connection bit 0, sleep mask 8, timer bits 4-6
     * and firmware-upgrade bit 7; byte 2 carries the error flag, wheel bits and joystick low bits.
     */
    static final int BATTERY_VOLTAGE_BYTE = 0;
    static final int CONNECTION_STATUS_BYTE = 1;
    static final int SLEEP_STATUS_BYTE = 1;
    static final int FW_UPGRADE_BYTE_IN_PROGRESS = 1;
    static final int FW_UPGRADE_BIT_IN_PROGRESS = 7;
    private static final int ERROR_CODE_BYTE = 2;
    private static final int WHEEL_DIRECTION_BYTE = 2;
    private static final int JOYSTICK_DIRECTION_LOW_BYTE = 2;
    private static final int JOYSTICK_DIRECTION_HIGH_BYTE = 3;
    private static final int JOYSTICK_LED_BYTE = 3;
    private static final int HANDLE_BAR_BYTE = 3;
    private static final int PEDAL_LED_BYTE = 3;
    private static final int PEDAL_SPEED_BYTE = 4;
    private static final int SOFT_POWER_LED_BYTE = 4;
    private static final int NAVIGATION_BYTE = 4;
    private static final int PEDAL_DIST_LOW_BYTE = 5;
    private static final int PEDAL_DIST_HIGH_BYTE = 6;

    private static final float PEDAL_SPEED_STEP = 0.25f;


    private static final int FP_CYCLE_RSSI_REQUIREMENT = -110;

    /**
     * Written only by processPeripheralStatePayload and read directly by the model.
     */
    FPCycleBaseModel.WHEEL_DIRECTION obWheelDirection;
    FPCycleBaseModel.JOYSTICK_DIRECTION obJoystickDirection;
    boolean obJoystickLed;
    boolean obLeftHandleBar;
    boolean obRightHandleBar;
    boolean obLeftHandleBarLed;
    boolean obRightHandleBarLed;
    boolean obSoftPower;
    boolean obPedalLed;
    boolean obNavigationButton;
    boolean obNavigationLed;
    float obPedalSpeed;
    int obPedalDistance;
    int obErrorCode;

    FPBLEPeripheralConstants.SLEEP_STATE obSleepState;
    CYCLE_TIMER obSleepTimer;

    public FPCycleBaseServiceProfile(FPCycleModel arModel) {
        super(arModel);
    }

    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic) {
        if (!arIsFromCharacteristic) {
            // SLEEP_STATE.get receives the masked value, 0 or 8, not 0 or 1.
            obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.get(arUpdateData[SLEEP_STATUS_BYTE] & FOURTH_BIT);
            // Takes bits 4-6, a value of 0 to 7; the & 7 discards sign extension, for example 0xB8
            // gives -5 >> then & 7 = 3.
            obSleepTimer = CYCLE_TIMER.get((arUpdateData[SLEEP_STATUS_BYTE] >> 4) & 7);
            super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
        }else {
            // Reset on each characteristic payload so the code clears once the flag bit is off.
            obErrorCode = 0;
            if ( (arUpdateData[ERROR_CODE_BYTE] & FIRST_BIT) != 0 ) {
                // The whole signed byte is stored, flag bit included, for example 0x81 gives -127,
                // and all other control fields keep their previous values.
                obErrorCode = arUpdateData[ERROR_CODE_BYTE];
            }else {
                obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.get(arUpdateData[SLEEP_STATUS_BYTE] & FOURTH_BIT);
                obSleepTimer = CYCLE_TIMER.get((arUpdateData[SLEEP_STATUS_BYTE] >> 4) & 7);
                // Mask 0x3E keeps bits 1-5, matching the WHEEL_DIRECTION codes; an unmatched
                // pattern stores null.
                byte loDirByte = (byte) (arUpdateData[WHEEL_DIRECTION_BYTE] & 0x3E);
                obWheelDirection = FPCycleBaseModel.WHEEL_DIRECTION.get(loDirByte);
                // The top two bits of byte 2 become bits 0-1 and the low two bits of byte 3 become
                // bits 2-3; for example 0x40 and 0x01 give 1 | 4 = 5, which is UP_LEFT.
                short loDirectionLow = (short) ((arUpdateData[JOYSTICK_DIRECTION_LOW_BYTE] & 0xC0) >> 6);
                short loDirectionHigh = (short) ((arUpdateData[JOYSTICK_DIRECTION_HIGH_BYTE] & 3) << 2);
                obJoystickDirection = FPCycleBaseModel.JOYSTICK_DIRECTION.get((short) (loDirectionHigh | loDirectionLow));
                obJoystickLed = (arUpdateData[JOYSTICK_LED_BYTE] & THIRD_BIT) != 0;
                obLeftHandleBar = (arUpdateData[HANDLE_BAR_BYTE] & FOURTH_BIT) != 0;
                obRightHandleBar = (arUpdateData[HANDLE_BAR_BYTE] & FIFTH_BIT) != 0;
                obLeftHandleBarLed = (arUpdateData[HANDLE_BAR_BYTE] & SIXTH_BIT) != 0;
                obRightHandleBarLed = (arUpdateData[HANDLE_BAR_BYTE] & SEVENTH_BIT) != 0;
                obPedalLed = (arUpdateData[PEDAL_LED_BYTE] & EIGHTH_BIT) != 0;
                // Bits 0-3 give the magnitude in 0.25 steps and bit 4 the sign; for example 0x16
                // gives 6 × 0.25 × -1 = -1.5, with a range of -3.75 to 3.75.
                byte loPedalByte = (byte) (arUpdateData[PEDAL_SPEED_BYTE] & 0x1F);
                float loReversed;
                if ((loPedalByte & 0x10) != 0) {
                    loReversed = -1;
                } else {
                    loReversed = 1;
                }
                obPedalSpeed = (loPedalByte & 0xF) * (PEDAL_SPEED_STEP * loReversed);
                obNavigationLed = (arUpdateData[NAVIGATION_BYTE] & SIXTH_BIT) != 0;
                obNavigationButton = (arUpdateData[NAVIGATION_BYTE] & SEVENTH_BIT) != 0 ;
                obSoftPower = (arUpdateData[NAVIGATION_BYTE] & EIGHTH_BIT) != 0 ;
                // An unsigned 16-bit little-endian value from 0 to 65535; & 0xFF stops sign
                // extension, so low 0x10 and high 0x01 give 272.
                obPedalDistance = ((arUpdateData[PEDAL_DIST_HIGH_BYTE] & 0xFF) << 8) | (arUpdateData[PEDAL_DIST_LOW_BYTE] & 0xFF);
            }
            // Runs on both characteristic branches, including the error branch.
            super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
        }
    }

    @Override
    public FPCypherConfiguration getCypherConfig() {
        // Builds a new configuration object on every call.
        return new FPCypherConfiguration(FP_CYCLE_CRYPTO_AES_SIZE, FP_CYCLE_CRYPTO_KEY_SIZE, FP_CYCLE_MASTER_CMD_MAX_SIZE, FP_CYCLE_PERIPHERAL_STATE_SIZE);
    }

    @Override
    public int getConnectionStateByteIndex(boolean arIsFromCharacteristic) {
        // Both payload sources use byte 1, with getConnectionStateBitIndex giving bit 0.
        return CONNECTION_STATUS_BYTE;
    }

    @Override
    public int getConnectionStateBitIndex() {
        return 0;
    }

    @Override
    public int getFirmwareUpdateByteIndex(boolean arIsFromCharacteristic) {
        // Both payload sources use byte 1, with the upgrade flag in bit 7.
        return FW_UPGRADE_BYTE_IN_PROGRESS;
    }

    @Override
    public int getFirmwareUpdateBitIndex() {
        return FW_UPGRADE_BIT_IN_PROGRESS;
    }

    @Override
    public int getMaxCompareIndex(int arPeripheralStateSize) {
        // Returns the state size unchanged, so the comparison covers the whole payload.
        int rvMaxCompareIndex = arPeripheralStateSize;

        return rvMaxCompareIndex;
    }

    @Override
    public int getBatteryByteIndex() {
        return BATTERY_VOLTAGE_BYTE;
    }

    @Override
    public int getLowBatteryLockoutValue() {
        return FP_SMTCNT_LOW_BATT_LOCKOUT_VALUE;
    }

    @Override
    public int getRssiPairingRequirement() {
        return FP_CYCLE_RSSI_REQUIREMENT;
    }

    @Override
    public boolean requiresConstantRssiUpdating() {
        // Matches the model, which copies RSSI on every update without counting it as a change.
        return true;
    }

    /**
     * @return true if it supports battery power, false otherwise.
     */
    @Override
    public boolean supportsBatteryPower() {
        return true;
    }

}
