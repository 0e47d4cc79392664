package com.norbeza.api.models;

import android.util.Log;

import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPBLEFileTransferConstants;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.models.interfaces.FPServiceProfileInterface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds the decoded state of one peripheral and pushes changes to the owning model. Subclasses
 * supply the payload byte and bit positions through the index getters.
 */
public abstract class FPServiceProfile implements FPServiceProfileInterface {
    private static final String TAG = FPServiceProfile.class.getSimpleName();

    public static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_GEN_1_FIRMWARE_UPGRADE_BYTE_IN_PROGRESS_INDEX = 0x1;

    public static final int FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_GEN_2_FIRMWARE_UPGRADE_BYTE_IN_PROGRESS_INDEX = 0x5;

    /**
     * Weak so the profile does not keep its model alive. The model must still be reachable
     * whenever methods that dereference it run.
     */
    protected WeakReference<FPModel> obModelRef;

    private FPModel.ADVERTISEMENT_INTERVAL obAdvertisementInterval;

    private int obBatteryVoltage;

    private int obCurrentFirmwareBank;

    private int obCurrentFirmwareVersion;

    protected FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE obFileTransferConnState;

    private FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS obFirmwareAvailabilityStatus;

    private FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS obActualFirmwareAvailabilityStatus;

    protected FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS obGattConnStatus;

    protected FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS obMobileDeviceConnStatus;

    protected FPModel.TIMER_SETTING obSoundTimerSettings;

    private boolean obLowBatteryLockout;

    /**
     * False only until the first setDefaults call, which comes from the constructor.
     */
    private boolean obWasInitialized = false;

    protected int obRSSI;

    public FPServiceProfile(FPModel arModel) {
        obModelRef = new WeakReference<FPModel>(arModel);
        setDefaults();
    }

    @Override
    public void setDefaults() {
        obGattConnStatus = FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS.GATT_SERVER_NOT_FOUND;
        // A Bluetooth-off status survives a reset, so it is not replaced by NOT_FOUND.
        if (obMobileDeviceConnStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_BT_TURNED_OFF) {
            obMobileDeviceConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND;
        }
        obSoundTimerSettings = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
        obBatteryVoltage = FPBLEPeripheralConstants.BATTERY_UNKNOWN;
        obLowBatteryLockout = false;
        obAdvertisementInterval = FPModel.ADVERTISEMENT_INTERVAL.FOUR_SECONDS;

        // -1 marks the firmware version and bank as not yet read.
        obCurrentFirmwareBank = FPBLEFileTransferConstants.FIRMWARE_BANK_UNKNOWN;
        obCurrentFirmwareVersion = FPBLEFileTransferConstants.FIRMWARE_VERSION_UNKNOWN;
        obFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;

        // Reset the actual availability status unless the app is known to be out of date
        if (obActualFirmwareAvailabilityStatus != FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.APP_OUT_OF_DATE) {
            obActualFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;
        }

        obFileTransferConnState = FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE.NO_PENDING_FT;
        // The first call comes from the constructor, so the model is told only about later resets.
        if (obWasInitialized) {
            updateModel();
        }
        obWasInitialized = true;
    }

    // -------------------------------------------------- Get / Set methods------------------------------------------------------------//

    /**
     * The general status of the GATT connection for the Mobile Device.
     * 
     * @param arGattConnStatus status of the gatt connection with the mobile device
     */
    public void setGattConnStatus(FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS arGattConnStatus) {
        obGattConnStatus = arGattConnStatus;
    }

    /**
     * The general status of the GATT connection for the Mobile Device.
     * 
     * @return one of FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS
     */
    public FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS getGattConnStatus() {
        return obGattConnStatus;
    }

    /**
     * Connection status for the peripheral connected to the Master device.
     * 
     * @return one of FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS
     */
    public FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS getMobileDeviceConnStatus() {
        return obMobileDeviceConnStatus;
    }

    /**
     * Battery voltage read from the peripheral
     * 
     * @return Battery voltage
     */
    public int getBatteryVoltage() {
        return obBatteryVoltage;
    }

    /**
     * Low battery lockout status read from the peripheral
     * 
     * @return Low battery lockout flag (true if locked out)
     */
    public boolean getLowBatteryLockout() {
        return obLowBatteryLockout;
    }

    /**
     * Sound timer settings read from the peripheral
     * 
     * @return the time interval after which the device will stop playing sound
     */
    public FPModel.TIMER_SETTING getSoundTimerSettings() {
        return obSoundTimerSettings;
    }

    /**
     * Set the connection status for the peripheral connected to the Master device.
     * 
     * @param arStatus Status constant
     */
    public void setMobileDeviceConnStatus(FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS arStatus) {
        // The model is notified even when the status is unchanged.
        if (obMobileDeviceConnStatus != arStatus) {
            obMobileDeviceConnStatus = arStatus;
        }
        updateModel();
    }

    /**
     * Current firmware bank for the peripheral connected to the Master device.
     * 
     * @return Current firmware bank
     */
    public int getCurrentFirmwareBank() {
        return obCurrentFirmwareBank;
    }

    /**
     * Version for the current firmware in the peripheral connected to the Master device.
     * 
     * @return Firmware version
     */
    public int getCurrentFirmwareVersion() {
        return obCurrentFirmwareVersion;
    }

    /**
     * Firmware Availability for the peripheral model connected to the Master device.
     * 
     * @return obFirmwareAvailabilityStatus Firmware Availability for the peripheral model
     */
    public FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS getFirmwareAvailabilityStatus() {
        return obFirmwareAvailabilityStatus;
    }

    /**
     * Firmware Availability for the peripheral model connected to the Master device, represents the actual version and does not change if
     * set as the master is out of date
     * 
     * @return obFirmwareAvailabilityStatus Firmware Availability for the peripheral model
     */
    public FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS getActualFirmwareAvailabilityStatus() {
        return obActualFirmwareAvailabilityStatus;
    }

    /**
     * Connection status for a pending file transfer
     * 
     * @return one of FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE
     */
    public FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE getFileTransferConnState() {
        return obFileTransferConnState;
    }

    public FPModel.ADVERTISEMENT_INTERVAL getAdvertisementInterval() {
        return obAdvertisementInterval;
    }

    // -------------------------------------------------Check and notify--------------------------------------//
    private void updateModel() {
        if (obModelRef.get().canUpdateModel(this)) {
            obModelRef.get().updateModel(this);
        }
    }

    // -------------------------------------------------Process data and update states------------------//
    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic) {
        if (arIsFromCharacteristic) {
            Log.i(TAG, "Characteristic update was received from peripheral, the payload was already processed.");
        }

        obGattConnStatus = getGattConnectionStatusFromPayload(arUpdateData, arIsFromCharacteristic);
        // Shift the unsigned byte right by the bit index and keep bit 0. For example, byte 0x20
        // with bit index 5 gives 1.
        int loFirmwareUpdateByte = ((arUpdateData[getFirmwareUpdateByteIndex(arIsFromCharacteristic)] & 0xff) >> getFirmwareUpdateBitIndex());
        obFileTransferConnState = FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE.get((loFirmwareUpdateByte & 1));

        // Only read the advertisement interval when the profile defines where it is in the payload
        if ((getSleepAdvertPeriodByteIndex() != FP_NOT_SUPPORTED) && (getSleepAdvertPeriodBitIndex() != FP_NOT_SUPPORTED)) {
            // Two bits give interval codes 0..3.
            int loAdvertisementIntervalByte = ((arUpdateData[getSleepAdvertPeriodByteIndex()] & 0xff) >> getSleepAdvertPeriodBitIndex());
            obAdvertisementInterval = FPModel.ADVERTISEMENT_INTERVAL.get((loAdvertisementIntervalByte & 3));
        }
        if (supportsBatteryPower()) {
            // Masked to read as unsigned: byte 0xC8 gives 200, not -56.
            obBatteryVoltage = arUpdateData[getBatteryByteIndex()] & 0xff;
            // A threshold of BATTERY_UNKNOWN (-1) disables lockout. Otherwise a reading equal to
            // the threshold already locks out, e.g. 100 with threshold 100.
            if (getLowBatteryLockoutValue() != FPBLEPeripheralConstants.BATTERY_UNKNOWN
                    && obBatteryVoltage <= getLowBatteryLockoutValue()) {
                obLowBatteryLockout = true;
            } else {
                obLowBatteryLockout = false;
            }
        }
        // Notifies after every payload, even if nothing changed.
        updateModel();
    }

    @Override
    public void processPeripheralAuxStatePayload(byte[] arUpdateData) {
        // Can be implemented by protocols that process AUX state
    }

    public FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS getGattConnectionStatusFromPayload(byte[] arPayload, boolean arIsFromCharacteristic) {
        int loConnByte = arPayload[getConnectionStateByteIndex(arIsFromCharacteristic)] & 0xff;
        // The two-bit field yields 0..3. Code 0 has no constant and becomes ADVERTISING through
        // the lookup fallback, and GATT_SERVER_NOT_FOUND (0x4) cannot be decoded here.
        FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS rvPeripheralConnStatus = FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS.get((loConnByte >> getConnectionStateBitIndex()) & 0x3);
        return rvPeripheralConnStatus;
    }

    /**
     * Clears only UPDATE_AVAILABLE and keeps APP_OUT_OF_DATE. The model is told only when a status
     * changed.
     */
    public void resetFWInfo() {
        boolean loUpdated = false;
        if (obFirmwareAvailabilityStatus == FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.UPDATE_AVAILABLE) {
            obFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;
            loUpdated = true;
        }
        if (obActualFirmwareAvailabilityStatus == FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.UPDATE_AVAILABLE) {
            obActualFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;
            loUpdated = true;
        }
        if (loUpdated) {
            obModelRef.get().updateFirmwareInformation(this);
        }
    }

    /**
     * Update the firmware information.
     * 
     * @param arUpdateData Data payload
     * @return false if the peripheral firmware is newer than this app supports
     */
    public boolean updateFirmwareInformation(byte[] arUpdateData) {
        boolean rvIsAppUpToDate = true;

        // Layout: byte 0 is skipped, bytes 1-2 hold the version, and byte 3 holds the bank. At
        // least 4 bytes are needed, or get/getShort throws BufferUnderflowException. Example: {b0,
        // 0x34, 0x12, 0x02} gives version 0x1234 = 4660 and bank 2.
        ByteBuffer loByteBuffer = ByteBuffer.wrap(arUpdateData);
        loByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Set the firmware information as read from the peripheral
        loByteBuffer.get(); // Skip first byte
        // getShort is signed, so 0xFFFF reads as -1 and any version from 0x8000 up comes out
        // negative and compares as older.
        int loCurrentFirmwareVersion = loByteBuffer.getShort();
        int loCurrentFirmwareBank = loByteBuffer.get();

        FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS loFirmwareAvailabilityStatus;
        if (isFirmwareAvailable(loCurrentFirmwareVersion)) {
            loFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.UPDATE_AVAILABLE;
        } else {
            loFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;
        }

        // Set the firmware availability status depending on the value read from the peripheral,
        // but only if this app is still compatible with the master
        if (loCurrentFirmwareVersion > obModelRef.get().getLatestFirmwareVersion()) {
            rvIsAppUpToDate = false;
            obActualFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.APP_OUT_OF_DATE;
        } else { // Did not find anything bigger than the new version
            if (loCurrentFirmwareVersion < obModelRef.get().getLatestFirmwareVersion()) {
                obActualFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.UPDATE_AVAILABLE;
            } else if (loCurrentFirmwareVersion == obModelRef.get().getLatestFirmwareVersion()) {
                obActualFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;
            }

            boolean loUpdated = false;

            // Each cached field is replaced only on change, and the model is notified once if any
            // of them changed.
            if (obFirmwareAvailabilityStatus != loFirmwareAvailabilityStatus) {
                obFirmwareAvailabilityStatus = loFirmwareAvailabilityStatus;
                loUpdated = true;
            }
            if (obCurrentFirmwareVersion != loCurrentFirmwareVersion) {
                obCurrentFirmwareVersion = loCurrentFirmwareVersion;
                loUpdated = true;
            }
            if (obCurrentFirmwareBank != loCurrentFirmwareBank) {
                obCurrentFirmwareBank = loCurrentFirmwareBank;
                loUpdated = true;
            }

            if (loUpdated) {
                obModelRef.get().updateFirmwareInformation(this);
            }
        }
        return rvIsAppUpToDate;
    }

    /**
     * Check if there is newer firmware available.
     * 
     * @param arFirmwareVersionRead The current firmware version.
     * @return true if the latest firmware version is newer than the one read
     */
    private boolean isFirmwareAvailable(int arFirmwareVersionRead) {
        boolean rvFirmwareAvailable = false;
        if (arFirmwareVersionRead < obModelRef.get().getLatestFirmwareVersion()) {
            rvFirmwareAvailable = true;
        }
        return rvFirmwareAvailable;
    }


    /**
     * Wrapper method to update pairing status in the FPModel.
     * 
     * @param arPairingStatus the new pairing status
     */
    public void updatePairing(FPBLEPeripheralConstants.PAIRING_STATUS arPairingStatus) {
        obModelRef.get().setPairing(arPairingStatus);
    }

    public int getRSSI() {
        return obRSSI;
    }

    public void setRSSI(int arRSSI) {
        obRSSI = arRSSI;
    }

    public void processSoundData(byte[] arData) {
        // Nothing by default, can be added by implementation when necessary
    }

    public void saveBytesToFile() {
        // Nothing by default, can be added by implementation when necessary
    }

    /**
     * The model this profile belongs to.
     * 
     * @return the referenced FPModel
     */
    public final FPModel getModel() {
        return obModelRef.get();
    }

    // Timeout in milliseconds
    @Override
    public int getWatchdogTimeout() {
        // 20000 ms = 20 s.
        return FPBLEConstants.BLE_WATCHDOG_TIMEOUT;
    }
    
    @Override
    public int getRssiPairingRequirement() {
        return FPBLEPeripheralConstants.RSSI_REQUIREMENT;
    }

    @Override
    public int getConnectionTimeoutInterval() {
        // 10000 ms = 10 s.
        return FPBLEConstants.BLE_CONNECTION_TIMEOUT_LOW;
    }

    // Byte index of the advertisement period in the state payload, -1 if not reported.
    @Override
    public int getSleepAdvertPeriodByteIndex() {
        return FP_NOT_SUPPORTED;
    }

    // Bit index of the advertisement period within its byte, -1 if not reported.
    @Override
    public int getSleepAdvertPeriodBitIndex() {
        return FP_NOT_SUPPORTED;
    }


    /**
     * Checks whether this profile supports battery polling
     * 
     * @return true if the state payload carries a battery level
     */
    @Override
    public boolean supportsBatteryPower() {
        return false;
    }

    // Index of the battery level byte in the state payload.
    @Override
    public int getBatteryByteIndex() {
        // Only read when supportsBatteryPower returns true.
        return 0;
    }

    @Override
    public int getLowBatteryLockoutValue() {
        // BATTERY_UNKNOWN disables low-battery lockout in processPeripheralStatePayload.
        return FPBLEPeripheralConstants.BATTERY_UNKNOWN;
    }

    // If true, RSSI is polled constantly.
    @Override
    public boolean requiresConstantRssiUpdating() {
        return false;
    }

    /**
     * Masks the byte, then shifts: a positive shift moves left, a negative one right, and zero
     * leaves the value as is. Example: byte 0xB4, mask 0xF0, shift -4 gives 0xB0 >> 4 = 11. The
     * byte is sign-extended before masking, so mask bits above 0xFF pick up copies of bit 7.
     */
    protected short getPayloadValue(byte arByte, short arMask, short arShift) {
        short rvValue = (short) (arByte & arMask);
        try {
            short loShift = (short) Math.abs(arShift);
            if (arShift > 0) {
                rvValue <<= loShift;
            } else if (arShift < 0) {
                rvValue >>= loShift;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting value from data. " + e.getMessage());
        }

        return rvValue;
    }

    /**
     * Mask only, with no shift.
     */
    protected short getPayloadValue(byte arByte, short arMask) {
        return getPayloadValue(arByte, arMask, (short) 0);
    }
}
