package com.norbeza.api.models.interfaces;

import com.norbeza.api.ble.encryption.FPCypherConfiguration;

/**
 * Implementers parse BLE payloads and give the byte and bit positions used to read them.
 */
public interface FPServiceProfileInterface {
    /**
     * Used to read in bytes to set the parsed data on the Service Profile object.
     *
     * @param arByteArray Data from BLE notification
     */
    public void processPeripheralStatePayload(byte[] arByteArray, boolean arIsFromCharacteristic);

    public void processPeripheralAuxStatePayload(byte[] arByteArray);


    //bytes for characteristic read/writes
    public int getMaxCompareIndex(int arIndex);

    //connection index/bit values
    public int getConnectionStateBitIndex();

    public int getConnectionStateByteIndex(boolean arIsFromCharacteristic);


    //battery byte
    public int getBatteryByteIndex();

    //firmware index/bit
    public int getFirmwareUpdateBitIndex();

    public int getFirmwareUpdateByteIndex(boolean arIsFromCharacteristic);


    //rssi pairing value to be received over BLE
    public int getRssiPairingRequirement();

    //power saving settings
    public int getSleepAdvertPeriodBitIndex();

    public int getSleepAdvertPeriodByteIndex();


    public boolean requiresConstantRssiUpdating();

    public int getConnectionTimeoutInterval();

    public int getLowBatteryLockoutValue();

    public boolean supportsBatteryPower();

    public FPCypherConfiguration getCypherConfig();

    public void setDefaults();

    public int getWatchdogTimeout();

    /**
     * Interface fields are implicitly public, static and final, so callers read this as
     * FPServiceProfileInterface.FP_NOT_SUPPORTED.
     */
    static final int FP_NOT_SUPPORTED = -1;

}
