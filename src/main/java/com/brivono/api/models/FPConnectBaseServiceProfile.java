/*
 * Describes how the peripheral's six-byte state payload is laid out and encrypted: the fixed sizes
 * feed the cypher configuration, the byte and bit indices locate the connection and
 * firmware-upgrade flags, and the firmware byte is picked by the model's peripheral type. The
 * volume level is held here, defaults to LEVEL_0, and is read by FPConnectBaseModel.updateModel,
 * which keeps its current level when this returns null.
 */
package com.brivono.api.models;

import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPServiceProfile;
import com.brivono.api.constants.FPBLEConstants;

@SuppressWarnings("unused")
public abstract class FPConnectBaseServiceProfile extends FPServiceProfile {

    /////////////////
    // Definitions //
    ////////////////

    /* The crypto key size */
    private static final int FP_SC_CRYPTO_KEY_SIZE = 8;
    /* The crypto AES key size in bytes */
    private static final int FP_SC_CRYPTO_AES_SIZE = 16;
    /* Max size of COMMAND Data transmission from Mobile */
    private static final int FP_SC_MASTER_CMD_MAX_SIZE = 8;
    /* Size of the peripheral state in bytes */
    private static final int FP_SC_PERIPHERAL_STATE_SIZE = 6;

    /* The byte index for data received when FP Connect Peripheral State is read */
    static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_MOBILE_STATE_BYTE_INDEX = 2;
    /**
     * Offsets into the six-byte state: sound and volume mode at 1, mobile state at 2, timer at 3,
     * battery voltage at 4, and connection status at 5, the last byte.
     */
    static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_BATTERY_VOLTAGE_BYTE_INDEX = 4;
    static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_TIMER_SETTING_BYTE_INDEX = 3;
    static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_SOUND_AND_VOLUME_MODE_BYTE_INDEX = 1;
    static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_BLE_CONNECTION_STATUS_BYTE_INDEX = 5;

    /* transmit status */
    private static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_FIRMWARE_UPGRADE_BIT_IN_PROGRESS_INDEX = 6;
    /* receive status */
    public static final int FP_DEFAULT_CONN_STATE_BIT_INDEX = 0;

    /**
     * Volume level read from the peripheral
     */
    protected FPBLEConstants.VOLUME obVolumeLevel;

    /////////////////
    // Constructor //
    ////////////////

    /**
     * @param arModel Model reference
     */
    FPConnectBaseServiceProfile(FPModel arModel) {
        super(arModel);
    }

    @Override
    public FPCypherConfiguration getCypherConfig() {
        // Arguments go in the order AES size (16), key size (8), command max size (8), state size
        // (6).
        return new FPCypherConfiguration(
                FP_SC_CRYPTO_AES_SIZE,
                FP_SC_CRYPTO_KEY_SIZE,
                FP_SC_MASTER_CMD_MAX_SIZE,
                FP_SC_PERIPHERAL_STATE_SIZE
        );
    }

    @Override
    public int getConnectionStateByteIndex(boolean arIsFromCharacteristic) {
        // The argument is ignored, so state read from a characteristic and from elsewhere both use
        // byte 5.
        return FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_BLE_CONNECTION_STATUS_BYTE_INDEX;
    }

    @Override
    public int getConnectionStateBitIndex() {
        // The connection flag is bit 0 of byte 5.
        return FP_DEFAULT_CONN_STATE_BIT_INDEX;
    }

    @Override
    public int getFirmwareUpdateByteIndex(boolean arIsFromCharacteristic){
        // SOOTHER, SLEEPER, DELUXE_SLEEPER and SEAHORSE take the GEN_2 firmware byte; every other
        // type falls to the GEN_1 byte.
        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loConnPeriType = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE) obModelRef.get().getBasePeripheralType();
        int rvFirmwareByte;
        switch (loConnPeriType) {
            case SOOTHER:
            case SLEEPER:
            case DELUXE_SLEEPER:
            case SEAHORSE:
                rvFirmwareByte = FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_GEN_2_FIRMWARE_UPGRADE_BYTE_IN_PROGRESS_INDEX;
                break;
            default:
                rvFirmwareByte = FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_GEN_1_FIRMWARE_UPGRADE_BYTE_IN_PROGRESS_INDEX;
                break;
        }
        return rvFirmwareByte;
    }

    @Override
    public int getFirmwareUpdateBitIndex(){
        // The upgrade-in-progress flag is bit 6 of whichever byte getFirmwareUpdateByteIndex
        // returns.
        return FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_FIRMWARE_UPGRADE_BIT_IN_PROGRESS_INDEX;
    }

    @Override
    public void setDefaults() {
        // LEVEL_0 is the level FPConnectBaseModel.isMuted reports as muted.
        obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        super.setDefaults();
    }
    //////////////////////////////
    // Case-specific Properties //
    //////////////////////////////

    public FPBLEConstants.VOLUME getVolumeLevel(){
        return obVolumeLevel;
    }

    @Override
    public int getMaxCompareIndex(int arPeripheralStateSize){
        // The bound equals the given size, so a six-byte state yields 6 and every byte is in
        // range.
        return arPeripheralStateSize;
    }
}
