/*
 * Manages the GATT connection to one BLE peripheral and turns its payloads into a user-visible
 * connection status. Connection attempts are scheduled by connect() (delayed for power-saving
 * models so they line up with the advertisement interval) and run as ConnectTask on a main-looper
 * Handler, as are DisconnectTask and CloseTask. After a connect, services are discovered,
 * characteristics are matched by UUID substring and notifications enabled, and all reads and
 * writes go through an FPGattOperationQueue that the GATT callbacks tell when each operation has
 * finished. State payloads from advertisements, reads and notifications are decrypted where needed
 * and passed to the service profile, and setMobileDeviceConnStatus derives a status that
 * FPConnUpdateTimer reports after a short delay. Infrastructure writes and their callbacks also
 * step a firmware file transfer through its states, across disconnects and reconnects.
 */
package com.norbeza.api.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.ble.encryption.FPBLECrypto;
import com.norbeza.api.ble.file_transfer.FPFileTransferManager;
import com.norbeza.api.ble.file_transfer.FPPeripheralFileTransferListener;
import com.norbeza.api.ble.file_transfer.FPUIFirmwareUpgradeListener;
import com.norbeza.api.ble.gatt_queue.FPGattOperationQueue;
import com.norbeza.api.ble.gatt_queue.interfaces.FPOperationInterface;
import com.norbeza.api.ble.gatt_queue.interfaces.FPOperationListener;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPCharReadOperation;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPCharWriteOperation;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPDescReadOperation;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPDescWriteOperation;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPEncryptedCharWriteOperation;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPGattOperation;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPBLEFileTransferConstants;
import com.norbeza.api.constants.FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS;
import com.norbeza.api.constants.FPBLEPeripheralConstants.PAIRING_STATUS;
import com.norbeza.api.constants.FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPServiceProfile;
import com.norbeza.api.models.file_transfer.FPFileTransferInfo;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTING;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTING;
import static com.norbeza.api.constants.FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.APP_OUT_OF_DATE;
import static com.norbeza.api.constants.FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.SENDING;
import static com.norbeza.api.constants.FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.STARTING_WAITING_FOR_READ;
import static com.norbeza.api.constants.FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.UPGRADE_SUCCEEDED;
import static com.norbeza.api.constants.FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.WAITING_FOR_INTV_RECONN;
import static com.norbeza.api.constants.FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.WAITING_TO_RESTART_AFTER_RECONN;
import static com.norbeza.api.constants.FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS.GATT_SERVER_ADVERTISING;
import static com.norbeza.api.constants.FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS.GATT_SERVER_CONNECTED;
import static com.norbeza.api.constants.FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS.GATT_SERVER_PAIRING;
import static com.norbeza.api.constants.FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_NOT_REQUESTED;
import static com.norbeza.api.constants.FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_REQUESTED;
import static com.norbeza.api.constants.FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_SUCCEEDED;
import static com.norbeza.api.constants.FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED_DISCONNECTING;

/**
 * Represents a BLE peripheral and manages its GATT connection.
 */

public class FPPeripheral implements FPPeripheralFileTransferListener, FPOperationInterface, FPConnectionMonitor.FPConnectionMonitorListener {

    private static final String TAG = FPPeripheral.class.getSimpleName();

    /**
     * Wait value meaning "connect now": getTimeToWaitBeforeInitiatingConnection returns it when
     * the next advertisement is too close, and connect() posts the task at once when the computed
     * wait is not above it.
     */
    private static final int POWER_SAVING_DONT_WAIT_TO_CONNECT = 0;

    // When power saving, we want to initiate connect a few milliseconds before the next advertisement packet
    // is expected to come in
    private static final int MINIMUM_TIME_BEFORE_INITIATING_CONNECTION_ATTEMPT = 3000;

    /**
     * Static, so it is shared by every peripheral. It is fetched lazily in
     * getConnectionStateFromManager or set once through setBluetoothManager.
     * setMobileDeviceConnStatus (disconnected case) and stopFileTransferDueToBTFailure call
     * getAdapter() on it directly, so it has to be set before either runs.
     */
    private static BluetoothManager sBluetoothManager;
    // Our representation of the connectivity state of the GATT server
    private int obConnectionState;
    // The unique ID for the peripheral
    private String obUUID;
    // Describes the Gatt server that we are managing
    private BluetoothDevice obBluetoothDevice;
    /**
     * The current GATT instance. It is created in ConnectTask and closed and nulled in CloseTask.
     * The callbacks compare their GATT argument against it so that events from an older instance
     * can be told apart in the log.
     */
    private BluetoothGatt obBluetoothGatt;
    // Handles the read/write queue for BLE transactions
    private FPOperationListener obOperationListener;
    /**
     * Decrypts state and aux-state payloads and encrypts writes to the state-change and
     * infrastructure-request characteristics. Its config is reloaded from the service profile
     * every time the infrastructure state is read.
     */
    private FPBLECrypto obEncryptor;
    /**
     * The characteristic fields are filled by processServiceAndCharacteristics and all cleared by
     * CloseTask. The read, write and notification handlers compare incoming characteristics
     * against them by identity, so objects from an earlier discovery never take these branches.
     */
    private BluetoothGattCharacteristic obPeripheralStateChar;
    private BluetoothGattCharacteristic obPeripheralAuxStateChar;
    private BluetoothGattCharacteristic obPeripheralStateChangeChar;
    private BluetoothGattCharacteristic obPeripheralPairingRequestChar;
    private BluetoothGattCharacteristic obPeripheralInfrastructureRequestChar;
    private BluetoothGattCharacteristic obPeripheralInfrastructureStateChar;
    private BluetoothGattCharacteristic obPeripheralFirmwareTransferChar;
    private BluetoothGattCharacteristic obPeripheralSoundChar;
    private BluetoothGattService obPeripheralService;

    // Our local cache of the most recent payload received
    // Used for determining "found" status
    private byte[] obPreviousPayload;
    // Tracks connection attempts and reports when too many were made
    private FPConnectionMonitor obConnectionMonitor;
    // Set when too many connection attempts were made
    private boolean obDidExceedConnectionAttempts;
    // An object that resembles the swing and manages its internal settings
    private FPServiceProfile obServiceProfile;
    // Used for tracking the pairing button timeout
    private FPPairingTimeoutTimer obPairingTimeoutTimer;
    // Used for connecting after connect interval has passed
    private ConnectTask obConnectTask;
    // Times out a pending connection attempt
    private Timer obConnectionTimer;
    // Posts tasks to the main thread
    private Handler obHandler;

    // Delays connection status updates before they are reported
    private FPConnUpdateTimer obConnUpdateTimer;

    /**
     * Guards service discovery: it is started when the link connects and stopped when
     * onServicesDiscovered succeeds or the link drops. If it fires after SERVICES_TIMEOUT_MILLIS
     * (10 seconds), the peripheral is disconnected.
     */
    private Timer obServicesTimer;
    private static final int SERVICES_TIMEOUT_MILLIS = 10000;

    // How long after a disconnect the peripheral is still reported as disconnecting
    private static final int DISCONNECT_TIME_OUT_INTERVAL = 3000;

    // Time of the last interaction with this peripheral
    private long obLastActivityTime;

    /**
     * Mirrored into the service profile by updatePairing. It starts from the model's stored status
     * and becomes PAIRING_SUCCEEDED on every successful connect.
     */
    private FPBLEPeripheralConstants.PAIRING_STATUS obPairingStatus;

    // Time of the last disconnect, used to report the disconnecting status for a short while
    private long obDisconnectTimer;

    // Set when the user explicitly disconnected from a paired peripheral
    private boolean obUserInvokedDisconnect = false;

    // Manages the firmware file transfer
    private FPFileTransferManager obFPFileTransfer;
    /**
     * True only while this instance drives a firmware upgrade it started with
     * initiateFirmwareUpgrade. It separates "we are upgrading and will reconnect" from "another
     * master is upgrading" in canConnect and setMobileDeviceConnStatus.
     */
    private boolean obIsInChargeOfFWUpdate = false;

    /**
     * Set by handleBTFailure and cleared only by setBTOnOff. While it is set, canConnect refuses
     * every attempt and the status is forced to NOT_CONNECTED_BT_RESET_REQUESTED.
     */
    private boolean obWaitingForBtReset = false;

    /**
     * Escalation counters. Three operation failures while connected cause a disconnect, a second
     * consecutive missing service and a fourth consecutive connection timeout call
     * handleBTFailure. Each counter is reset on the matching success and by handleBTFailure.
     */
    private int obOperationFailedCount = 0;
    private int obServiceNotFoundCount = 0;
    private int obConnectionTimeoutCount = 0;

    // sometimes, it seems a new advertising packet which indicates
    // a zeroed out gatt status can occur if it occurs in the
    // middle of a disconnect call
    private int obAdvtPacketsToIgnoreAfterDisconnect = 0;

    // True if the last RSSI reading was within the range where
    // close proximity pairing is allowed
    private boolean obDidEnterValidRSSIRange;

    /**
     * Package-private, so peripherals are created only from inside this package. The RSSI-range
     * flag starts true for an already paired model, so before any RSSI reading a paired peripheral
     * counts as in range in canConnect and setMobileDeviceConnStatus.
     */
    FPPeripheral(BluetoothDevice arBluetoothDevice, FPModel arModel, FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {
        FPLogFilter.v(TAG, "Creating peripheral for " + arModel.getUUID());
        this.obBluetoothDevice = arBluetoothDevice;
        this.obUUID = arModel.getUUID();
        FPModelHelper loHelper = FPManager.instance().getModelHelper();
        this.obServiceProfile = loHelper.getNewServiceProfile(arModel, arPeripheralType);
        this.obEncryptor = new FPBLECrypto();
        this.obConnectionMonitor = new FPConnectionMonitor(this);
        this.obDidExceedConnectionAttempts = false;
        this.obOperationListener = new FPGattOperationQueue(this);
        this.obLastActivityTime = System.currentTimeMillis();
        this.obPairingStatus = arModel.getPairingStatus();
        this.obDidEnterValidRSSIRange = obPairingStatus == PAIRING_SUCCEEDED;
        obHandler = new Handler(Looper.getMainLooper());
        // CountDownTimer delivers its callbacks through a Handler on the creating thread, so the
        // timer is built on the main looper. Until this runnable runs, obConnUpdateTimer is null
        // and setMobileDeviceConnStatus() only logs, so the status is queued again once it exists.
        obHandler.post(new Runnable() {
            @Override
            public void run() {
                obConnUpdateTimer = new FPConnUpdateTimer();
                setMobileDeviceConnStatus();
            }
        });
    }

    /*
     * SETTERS/GETTERS
     */

    BluetoothDevice getBluetoothDevice() {
        return obBluetoothDevice;
    }

    long getLastActivityTime() {
        return obLastActivityTime;
    }

    /**
     * @return The number of milliseconds since the last activity for this peripheral
     */
    private long getTimeSinceLastSeen() {
        return (System.currentTimeMillis() - getLastActivityTime());
    }

    /**
     * Called for every payload and every state change. getTimeSinceLastSeen measures from here,
     * which is the base for the power-saving connect delay in connect().
     */
    private void resetLastActivityTimer() {
        obLastActivityTime = System.currentTimeMillis();
    }

    /**
     * Sets the internal Bluetooth state and updates the scanning and connection status
     *
     * @param arNewConnectionState
     */
    private void setConnectionState(final int arNewConnectionState) {

        // Scanning is asked to stop only while a connection attempt is in progress and to resume
        // for every other state.
        boolean loStartScanning = true;
        if (arNewConnectionState == BluetoothGatt.STATE_CONNECTING) {
            loStartScanning = false;
            // The monitor counts transitions into CONNECTING, so setting CONNECTING again during
            // the same attempt is not counted twice.
            if (obConnectionState != BluetoothGatt.STATE_CONNECTING) {
                obConnectionMonitor.connectionInitiated();
            }
        }
        else if (obConnectionState == BluetoothGatt.STATE_CONNECTED && arNewConnectionState == BluetoothGatt.STATE_DISCONNECTED) {
            // Our own link dropped, so the profile's GATT status goes back to advertising.
            // Otherwise setMobileDeviceConnStatus could still read GATT_SERVER_CONNECTED and
            // report the peripheral as held by another master.
            obServiceProfile.setGattConnStatus(GATT_SERVER_ADVERTISING);
        }

        // This test reads the state being left, because obConnectionState is only overwritten
        // below.
        if (obConnectionState == STATE_CONNECTED && isInFWUpgradeMode()) {
            // sometimes, it seems a new advertising packet which indicates
            // a zeroed out gatt status can occur if it occurs in the
            // middle of a disconnect call
            obAdvtPacketsToIgnoreAfterDisconnect = FPBLEConstants.NUM_OF_ADV_PKTS_TO_IGNORE;
        }
        // The state is stored before the broadcast and the status refresh, because
        // setMobileDeviceConnStatus derives the status from obConnectionState.
        obConnectionState = arNewConnectionState;
        sendScanningBroadcast(loStartScanning);
        resetLastActivityTimer();
        setMobileDeviceConnStatus();
    }

    int getConnectionState() {
        return obConnectionState;
    }

    @Override
    public void didExceededConnectionAttempts(boolean arDidExceed) {
        obDidExceedConnectionAttempts = arDidExceed;
        if (arDidExceed) {
            FPLogFilter.v(TAG, "didExceededConnectionAttempts(true) called for " + obUUID);
            FPManager.instance().context().sendBroadcast(new Intent(FPBLEConstants.EXCESSIVE_CONNECTS)
                    .putExtra(FPModel.UUID_KEY, obUUID));
        }
    }

    /*
     * CONNECTION METHODS
     */

    private int getConnectionStateFromManager() {
        // If the stack throws, the result stays DISCONNECTED. ConnectTask then treats the
        // peripheral as free to connect, and DisconnectTask relies on its own state to decide
        // whether to call disconnect().
        int rvState = BluetoothProfile.STATE_DISCONNECTED;
        try {
            if (sBluetoothManager == null) {
                sBluetoothManager = FPManager.instance().getCentralService().getBluetoothManager();
            }
            rvState = sBluetoothManager.getConnectionState(obBluetoothDevice, BluetoothProfile.GATT);
        } catch (Exception e) {
            FPLogFilter.w(TAG, "BT stack is having problems");
        }
        return rvState;
    }

    void setBluetoothManager(BluetoothManager arManager) {
        // The manager is static, so only the first peripheral to call this sets it and later calls
        // are ignored.
        if (sBluetoothManager == null) {
            sBluetoothManager = arManager;
        }
    }

    /**
     * Called when a new payload is received.
     * <p/>
     * If the payload is different from the last, we want to process the data to show
     * it to the user. If this refresh can be ignored, the method will return false;
     *
     * @param arPayload The new payload that is being compared
     * @return True if the payload should be processed, false otherwise.
     */
    private boolean setPayload(byte[] arPayload) {

        // The activity time is refreshed even for unchanged payloads, because a repeated payload
        // still shows the peripheral is in range.
        resetLastActivityTimer();

        boolean loPayloadHasChanged = false;

        // The bound passed to arraysEquals comes from the profile, based on the decrypted state
        // size.
        int loPayloadMaxCompareIndex = obServiceProfile.getMaxCompareIndex(obServiceProfile.getCypherConfig().getPeripheralStateSize());

        // A null cache (never seen, or cleared by setFoundStatus(false)) or Bluetooth off always
        // counts as a change, so the first payload afterwards is always processed.
        if (obPreviousPayload == null || obServiceProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_BT_TURNED_OFF) {
            loPayloadHasChanged = true;
            FPLogFilter.d(TAG, "Setting new previous value for " + obUUID);
            obPreviousPayload = arPayload;
        } else if (!FPUtilities.arraysEquals(obPreviousPayload, arPayload, loPayloadMaxCompareIndex) || obServiceProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_DISCONNECTING) {
            loPayloadHasChanged = true;
            FPLogFilter
                    .d(TAG, "Setting new previous value for " + obUUID + " with old " + FPUtilities.byteArrayToHex(obPreviousPayload) + " and new " + FPUtilities.byteArrayToHex(arPayload));
            obPreviousPayload = arPayload;
        } else {
            // an unchanged payload is only processed for power saving models
            return getModelForPeripheral().supportsPowerSaving();
        }
        // payload has changed
        return loPayloadHasChanged;
    }

    /**
     * @return The GATT connection status based on the value of a new payload
     */
    GATT_SERVER_CONNECTION_STATUS getGattStatusFromPayload(byte[] arPayload, boolean arIsFromCharacteristic) {
        return obServiceProfile.getGattConnectionStatusFromPayload(arPayload, arIsFromCharacteristic);
    }

    GATT_SERVER_CONNECTION_STATUS getGattConnectionStatus() {
        return obServiceProfile.getGattConnStatus();
    }

    private FPModel getModelForPeripheral() {
        return FPManager.instance().getModel(this.obUUID);
    }

    int getWatchdogTimeout() {
        return obServiceProfile.getWatchdogTimeout();
    }

    /**
     * Only reached from onConnectionStateChange when a GATT instance is still referenced.
     */
    private void connectionChanged(int arStatus, int arNewState) {
        if (arNewState == BluetoothProfile.STATE_CONNECTED) {
            // The connection timer is stopped on both outcomes, so a late timeout cannot tear down
            // a link that has already resolved.
            stopConnectionTimer();
            FPLogFilter.i(TAG, "Connected " + obBluetoothGatt.getDevice().getAddress());
            // A connect that reports a non-success status is torn down at once. Because the
            // connected state is never set here, obConnectionState stays CONNECTING until
            // DisconnectTask sets DISCONNECTED.
            if (arStatus != BluetoothGatt.GATT_SUCCESS) {
                disconnect();
                return;
            }
            // Only a clean connect resets the timeout counter that ConnectionTimerTask escalates
            // on its fourth expiry.
            obConnectionTimeoutCount = 0;
            boolean loDiscover = obBluetoothGatt.discoverServices();
            // Discovery is guarded by the services timer, which onServicesDiscovered stops on
            // success. Reaching a GATT connection is taken as proof of pairing, so the status is
            // marked succeeded here.
            startServicesTimer();
            FPLogFilter.i(TAG, "Service discovery started with status " + loDiscover);
            updatePairing(PAIRING_SUCCEEDED);
        } else if (arNewState == BluetoothProfile.STATE_DISCONNECTED) {
            FPLogFilter.i(TAG, "Disconnected " + obUUID);
            stopConnectionTimer();
            stopServicesTimer();
            // Queued operations belong to the dropped link, so they are discarded before anything
            // else runs.
            obOperationListener.clearQueue();
            obServiceProfile.saveBytesToFile();

            // The short window in which the peripheral is shown as disconnecting opens only for a
            // clean drop that neither the user nor a pairing-button request caused.
            // didDisconnectingTimerExpire keeps it open for DISCONNECT_TIME_OUT_INTERVAL.
            if (!isPairingTimeoutRunning() && !obUserInvokedDisconnect && arStatus == BluetoothGatt.GATT_SUCCESS) {
                obDisconnectTimer = System.currentTimeMillis();
            }

            // When DisconnectTask already set DISCONNECTED, it has also queued a close, so the
            // close is only posted here for drops this side did not start.
            if (obConnectionState != arNewState) {
                close();
            }
            // The out-of-date check comes before resetFWInfo, because the reset clears the
            // firmware information that this check reads.
            if (obServiceProfile != null && obServiceProfile.getActualFirmwareAvailabilityStatus() == FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.APP_OUT_OF_DATE) {
                FPManager.instance().context().sendBroadcast(new Intent(FPBLEConstants.APP_OUT_OF_DATE_KEY)
                        .putExtra(FPModel.UUID_KEY, obUUID));
            }
            if (obServiceProfile != null) {
                obServiceProfile.resetFWInfo();
            }
            // Decides how a firmware transfer in progress resumes after the reconnect.
            checkIfDisconnectedDuringTransfer();
        } else {
            FPLogFilter.e(TAG, "Unknown connection state " + FPUtilities.getStrForConnState(arNewState) + " for " + obUUID);
        }

        if (arNewState != BluetoothProfile.STATE_CONNECTED) {
            // The connected state is only set once the services have been processed
            setConnectionState(arNewState);
        }
    }

    /**
     * Result of a queued read. Every path calls notifyOperationFinished exactly once, either early
     * after a decryption failure or at the shared call below, so the queue can move to its next
     * operation.
     */
    private void characteristicRead(BluetoothGattCharacteristic arCharacteristic, int arStatus) {
        if (arStatus != BluetoothGatt.GATT_SUCCESS) {
            FPUtilities.printBLEStatus(TAG, arStatus);
        } else {
            // A successful read shows the link works, so the failure counter read by
            // operationFailed starts over.
            obOperationFailedCount = 0;
        }

        if (arCharacteristic == obPeripheralStateChar) {
            byte[] loDecryptedPayload = arCharacteristic.getValue();
            loDecryptedPayload = obEncryptor.decrypt(loDecryptedPayload);
            if (loDecryptedPayload == null) {
                FPLogFilter.e(TAG, "Failed to decrypt peripheral state data for " + obUUID);
                // When decryption fails, the infrastructure state is re-read. Its handler reloads
                // the cipher config so that later state payloads can be decrypted. The queue is
                // told that this read finished, so the re-read follows at once.
                addReadCharacteristic(obPeripheralInfrastructureStateChar);
                notifyOperationFinished(FPGattOperation.GATT_OPERATION.CHARACTERISTIC_READ);
                return;
            }
            processStateChangeCharacteristicChange(loDecryptedPayload);

        } else if (arCharacteristic == obPeripheralPairingRequestChar) {
            // A first byte of 1 on the pairing-request characteristic means the peripheral asks to
            // be disconnected.
            checkDisconnectPayload(arCharacteristic.getValue());
        } else if (arCharacteristic == obPeripheralInfrastructureStateChar) {
            // Reloads the encryptor config and updates the firmware information from the raw,
            // unencrypted value.
            processInfrastructureState(arCharacteristic.getValue());
        } else if (arCharacteristic == obPeripheralAuxStateChar) {
            byte[] loDecryptedPayload = arCharacteristic.getValue();
            loDecryptedPayload = obEncryptor.decrypt(loDecryptedPayload);
            if (loDecryptedPayload == null) {
                FPLogFilter.e(TAG, "Failed to decrypt aux peripheral state data for " + obUUID);
                addReadCharacteristic(obPeripheralInfrastructureStateChar);
                notifyOperationFinished(FPGattOperation.GATT_OPERATION.CHARACTERISTIC_READ);
                return;
            }
            obServiceProfile.processPeripheralAuxStatePayload(loDecryptedPayload);
        } else if (arCharacteristic.getUuid().toString().equals(obPeripheralStateChar.getUuid().toString())) {
            FPLogFilter.e(TAG, "Services not synchronized");
        }
        notifyOperationFinished(FPGattOperation.GATT_OPERATION.CHARACTERISTIC_READ);

        // Runs only for state reads and only after the queue is told the read finished. A state
        // read is queued after every infrastructure write, so this is how the transfer sees the
        // peripheral's answer, for example the read that follows a start request.
        if (arCharacteristic == obPeripheralStateChar) {
            checkStateChangeForFirmwareStatus();
            checkIsWaitingForReadAfterFWStartRequest();
        }
    }

    /**
     * Firmware packets are written directly by sendFilePacket, outside the queue, so their
     * completion goes to the transfer manager and the queue is not notified.
     */
    private void characteristicWrote(BluetoothGattCharacteristic arCharacteristic, int arStatus) {
        if (arCharacteristic == obPeripheralFirmwareTransferChar) {
            firmwareWritePacketSent(arStatus);
        } else if (arStatus == BluetoothGatt.GATT_SUCCESS) {
            obOperationFailedCount = 0;
            notifyOperationFinished(FPGattOperation.GATT_OPERATION.CHARACTERISTIC_WRITE);
            if (arCharacteristic == obPeripheralInfrastructureRequestChar) {
                infrastructureWriteSent();
            }
        } else {
            FPUtilities.printBLEStatus(TAG, arStatus);
            // A failed state-change write means the two sides no longer agree on encryption. The
            // queue is given a state read to resynchronise and the write is not reported as
            // finished here. The cast holds because the constructor always creates an
            // FPGattOperationQueue.
            if (arCharacteristic == obPeripheralStateChangeChar) {
                FPLogFilter.e(TAG, "Encryption is not synchronized.");
                try {
                    FPCharReadOperation loCROperation = new FPCharReadOperation(obBluetoothGatt, obPeripheralStateChar);
                    ((FPGattOperationQueue) obOperationListener).synchronizeEncryptionDueToWriteFailure(loCROperation);
                } catch (Exception e) {
                    FPLogFilter.e(TAG, e.getMessage());
                }
            } else {
                // Any other failed write is still reported as finished and the counter cleared, so
                // one failed write does not stall the queue.
                notifyOperationFinished(FPGattOperation.GATT_OPERATION.CHARACTERISTIC_WRITE);
                obOperationFailedCount = 0;
                if (arCharacteristic == obPeripheralInfrastructureRequestChar) {
                    infrastructureWriteFailed();
                }
            }
        }
    }

    /**
     * Notifications are not queue operations, so nothing is reported to the queue here. Unlike the
     * read path, a decryption failure is only logged, and a state payload is processed only when
     * setPayload reports a change or the model saves power.
     */
    private void characteristicChanged(BluetoothGattCharacteristic arCharacteristic) {
        if (arCharacteristic == obPeripheralStateChar) {
            byte[] loDecryptedPayload = arCharacteristic.getValue();
            loDecryptedPayload = obEncryptor.decrypt(loDecryptedPayload);

            if (loDecryptedPayload == null) {
                FPLogFilter.e(TAG, "Failed to decrypt peripheral state data");
            } else {
                if (setPayload(loDecryptedPayload)) {
                    processTestMode(loDecryptedPayload);
                    obServiceProfile.processPeripheralStatePayload(loDecryptedPayload, true);
                    setMobileDeviceConnStatus();
                    if (obServiceProfile.requiresConstantRssiUpdating()) {
                        requestRSSI();
                    }
                }
            }

        } else if (arCharacteristic == obPeripheralPairingRequestChar) {
            checkDisconnectPayload(arCharacteristic.getValue());
        } else if (arCharacteristic == obPeripheralSoundChar) {
            obServiceProfile.processSoundData(arCharacteristic.getValue());
        } else if (arCharacteristic == obPeripheralAuxStateChar) {
            byte[] loDecryptedPayload = arCharacteristic.getValue();
            loDecryptedPayload = obEncryptor.decrypt(loDecryptedPayload);
            if (loDecryptedPayload == null) {
                FPLogFilter.e(TAG, "Failed to decrypt aux peripheral state data");
            } else {
                obServiceProfile.processPeripheralAuxStatePayload(loDecryptedPayload);
            }
        }
    }

    /**
     * @return True if a connection/retry task is actively pending; false otherwise
     */
    boolean isConnectionTaskPending() {
        return obConnectTask != null;
    }

    /**
     * Schedules a connection attempt. For power saving models the attempt is delayed until shortly
     * before the next advertisement is expected
     */
    void connect() {
        // At most one ConnectTask is pending at a time, since ConnectTask clears obConnectTask on
        // every exit and a second call before then does nothing.
        if (obConnectTask == null) {
            FPModel loModelForPeripheral = getModelForPeripheral();
            if (loModelForPeripheral.supportsPowerSaving()) {
                // Example: interval 10000 ms, last seen 4500 ms ago. The wait is 10000 - 3000 -
                // 4500 = 2500 ms, and the expected connection time is now + 5500 ms.
                long loTimeToWaitBeforeInitiatingConnection = getTimeToWaitBeforeInitiatingConnection(loModelForPeripheral.getAdvertisementIntervalInMilliSeconds());
                long loRemainingTimeBeforeExpectedToConnect =
                        loModelForPeripheral.getAdvertisementIntervalInMilliSeconds() - getTimeSinceLastSeen();
                long loExpectedConnectionTime = System.currentTimeMillis() + loRemainingTimeBeforeExpectedToConnect;

                FPLogFilter.w(TAG, "time to wait before initiating connection - " + loTimeToWaitBeforeInitiatingConnection + "\t Expected to connect in " + loRemainingTimeBeforeExpectedToConnect + " ms");
                // Negative when the peripheral was last seen more than one interval ago. This is
                // only logged and the expected time is still stored.
                if (loRemainingTimeBeforeExpectedToConnect <= 0) {
                    Log.e(TAG, "Negative with interval " + loModelForPeripheral.getAdvertisementInterval() + " and last seen " + getTimeSinceLastSeen());
                }
                loModelForPeripheral.setExpectedConnectionTime(loExpectedConnectionTime);
                // A wait of zero falls through to the immediate post below.
                if (loTimeToWaitBeforeInitiatingConnection > POWER_SAVING_DONT_WAIT_TO_CONNECT) {
                    obConnectTask = new ConnectTask();
                    obHandler.postDelayed(obConnectTask, loTimeToWaitBeforeInitiatingConnection);
                    return;
                }
            }
            obConnectTask = new ConnectTask();
            obHandler.post(obConnectTask);
        }
    }

    /**
     * Computes how long to wait so that the connection attempt starts a few seconds before the next
     * advertisement packet is expected.
     *
     * @param arAdvertisingInterval Amount of time between advertisement packets
     * @return amount of time to wait before initiating connection
     */
    private long getTimeToWaitBeforeInitiatingConnection(long arAdvertisingInterval) {
        // Works with the offset into the current advertisement interval. Example: interval 10000,
        // last seen 23000 ms ago gives 23000 / 10000 = 2, 2 * 10000 = 20000, offset 3000. Since
        // 3000 <= 7000, the wait is 10000 - 3000 - 3000 = 4000 ms, which starts the attempt 3 s
        // before the advertisement expected at 30000. An offset of 8000 is above 7000, so it
        // returns 0. An interval of zero throws ArithmeticException in the long division.
        long loTimeSinceLastSeen = getTimeSinceLastSeen();
        // Note: Integer division in java skips the decimal part resulting in the same value as calling (long) Math.floor()
        long loAdjustedTimeSinceLastSeen = (long) Math.floor(loTimeSinceLastSeen / arAdvertisingInterval);
        loAdjustedTimeSinceLastSeen = loAdjustedTimeSinceLastSeen * arAdvertisingInterval;
        loAdjustedTimeSinceLastSeen = loTimeSinceLastSeen - loAdjustedTimeSinceLastSeen;

        long rvTimeToWaitBeforeConnecting = POWER_SAVING_DONT_WAIT_TO_CONNECT;
        if (loAdjustedTimeSinceLastSeen <= arAdvertisingInterval - MINIMUM_TIME_BEFORE_INITIATING_CONNECTION_ATTEMPT) {
            rvTimeToWaitBeforeConnecting = arAdvertisingInterval - MINIMUM_TIME_BEFORE_INITIATING_CONNECTION_ATTEMPT - loAdjustedTimeSinceLastSeen;
        }
        return rvTimeToWaitBeforeConnecting;
    }

    /**
     * Disconnects from a peripheral
     */
    public void disconnect() {
        // Only posts DisconnectTask to the main looper. Timer threads and GATT callbacks can call
        // it, and the teardown itself runs on the main thread in posting order.
        obHandler.post(new DisconnectTask());
    }

    private void close() {
        // Posted, so it runs after any DisconnectTask already in the handler queue.
        obHandler.post(new CloseTask());
    }

    /*
     * OPERATION METHODS
     */

    @Override
    public void addReadCharacteristic(BluetoothGattCharacteristic arCharacteristic) {
        // The operation is bound to the GATT instance referenced now. A null characteristic, for
        // example an optional one the peripheral lacks, is dropped with a log.
        FPLogFilter.d(TAG, "addReadCharacteristic() called for " + obUUID);
        if (arCharacteristic == null) {
            FPLogFilter.e(TAG, "Cannot add read request because characteristic is null");
            return;
        }
        FPCharReadOperation loCROperation = new FPCharReadOperation(obBluetoothGatt, arCharacteristic);
        obOperationListener.addOperation(loCROperation);
    }

    @Override
    public void addWriteCharacteristic(BluetoothGattCharacteristic arCharacteristic, byte[] arValue) {

        FPLogFilter.d(TAG, "addWriteCharacteristic() called for " + obUUID);
        if (arCharacteristic == null || arValue == null) {
            FPLogFilter.e(TAG, "Cannot add write request because characteristic or value is null");
            return;
        } else if (!checkServicesAndCharacteristics()) {
            return;
        }

        FPCharWriteOperation loCharWriteOperation;
        // Only the state-change and infrastructure-request characteristics are written encrypted,
        // with obEncryptor. All others get their raw value.
        if (arCharacteristic == obPeripheralStateChangeChar || arCharacteristic == obPeripheralInfrastructureRequestChar) {
            loCharWriteOperation = new FPEncryptedCharWriteOperation(obBluetoothGatt, obEncryptor, arCharacteristic, arValue);
        } else {
            loCharWriteOperation = new FPCharWriteOperation(obBluetoothGatt, arCharacteristic, arValue);
        }

        obOperationListener.addOperation(loCharWriteOperation);
    }

    @Override
    public void addReadDescriptor(BluetoothGattDescriptor arDescriptor) {
        FPLogFilter.d(TAG, "addReadDescriptor() called for " + obUUID);
        if (arDescriptor == null) {
            FPLogFilter.e(TAG, "Cannot add read request because descriptor is null");
            return;
        }
        FPDescReadOperation loDROperation = new FPDescReadOperation(obBluetoothGatt, arDescriptor);
        obOperationListener.addOperation(loDROperation);
    }

    @Override
    public void addWriteDescriptor(BluetoothGattDescriptor arDescriptor, byte[] arValue) {
        FPLogFilter.d(TAG, "addWriteDescriptor() called for " + obUUID);
        if (arDescriptor == null || arValue == null) {
            FPLogFilter.e(TAG, "Cannot add write request because descriptor or value is null");
            return;
        }
        FPDescWriteOperation loDWOperation = new FPDescWriteOperation(obBluetoothGatt, arDescriptor, arValue);
        obOperationListener.addOperation(loDWOperation);
    }

    @Override
    public void exceptionWhileExecuting(DeadObjectException e) {
        FPLogFilter.e(TAG, "Error while executing request " + e.getMessage());
        disconnect();
    }

    @Override
    public void operationFailed() {
        // While not connected, failures just empty the queue and reset the count. While connected,
        // the third failure since the last success disconnects. Successful reads, writes,
        // descriptor callbacks and notifications reset the count.
        obOperationFailedCount++;
        if (obConnectionState != BluetoothGatt.STATE_CONNECTED) {
            obOperationFailedCount = 0;
            obOperationListener.clearQueue();
        } else if (obOperationFailedCount == 3) {
            disconnect();
        }
    }

    @Override
    public void operationsDidNotMatch() {
        FPLogFilter.v(TAG, "operationsDidNotMatch() called for " + obUUID);
        reRegisterForNotifications();
        setDefaultConnectionInterval();
        readCharacteristics();
    }

    @Override
    public void operationFailedToExecuteAtStackLevel(FPGattOperation.GATT_OPERATION arOperationType) {
        FPLogFilter.w(TAG, "Operation failed to execute at stack level for " + obUUID + " and type " + arOperationType.getName());
        // Taken together, the two tests let only descriptor writes reach this log.
        if (arOperationType != FPGattOperation.GATT_OPERATION.CHARACTERISTIC_WRITE
                && arOperationType == FPGattOperation.GATT_OPERATION.DESCRIPTOR_WRITE) {
            FPLogFilter.w(TAG, "Descriptor write failed. Expecting to get disconnected");
        }
    }

    @Override
    public void operationTimedOut(FPGattOperation.GATT_OPERATION arOperationType) {
        // A write that times out while the transfer is REBOOTING is counted as success, because
        // the peripheral restarts instead of answering. Other timeouts are only logged and the
        // expected disconnect is left to the stack.
        if (arOperationType == FPGattOperation.GATT_OPERATION.CHARACTERISTIC_WRITE) {
            // The reboot request is expected to time out because the peripheral restarts
            if (obFPFileTransfer != null && obFPFileTransfer.getFirmwareUpgradeStatus() == FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.REBOOTING) {
                FPLogFilter.i(TAG, "Setting FW to success because reboot write timedout as expected");
                fileTransferSucceeded();
            } else {
                FPLogFilter.w(TAG, "Characteristic write timed out. Expecting to get disconnected");
            }
        } else if (arOperationType == FPGattOperation.GATT_OPERATION.DESCRIPTOR_WRITE) {
            FPLogFilter.w(TAG, "Descriptor write timed out. Expecting to get disconnected");
        }
    }

    @Override
    public void operationQueueEmptied() {
        FPLogFilter.v(TAG, "operationQueueEmptied() called for " + obUUID);
        // The broadcast action carries the peripheral UUID as a suffix, so receivers can wait for
        // one peripheral's queue.
        FPApiApplication.instance().sendBroadcast(new Intent(String.format("FP_GATT_QUEUE_EMPTY_NOTIF_%s", obUUID)));
    }

    private void notifyOperationFinished(FPGattOperation.GATT_OPERATION arOperation) {
        if (obOperationListener == null) {
            FPLogFilter.e(TAG, "Cannot notify operation listener of finished event because listener is null");
            return;
        }
        obOperationListener.operationFinished(arOperation);
    }

    /*
     * DATA PROCESSING
     */

    /**
     * Method which allows the developer to set the value of the change state characteristic.
     *
     * @param arValue The bytes to write to the characteristic
     */
    void writePeripheralState(byte[] arValue) {
        // Values shorter than the state-change payload size are logged and never queued.
        if (arValue.length >= FPBLEPeripheralConstants.PERIPHERAL_STATE_CHANGE_WRITE_PAYLOAD_SIZE_BYTES) {
            FPLogFilter.d(TAG, "Writing change state with data " + FPUtilities.byteArrayToHex(arValue) + " for peripheral " + obUUID);
            addWriteCharacteristic(obPeripheralStateChangeChar, arValue);
        } else {
            FPLogFilter.w(TAG, "Cannot write swing state because value length is " + arValue.length);
        }
    }

    void writeInfrastructure(byte[] arValue) {
        FPLogFilter.d(TAG, "writeInfrastructure() called with data " + FPUtilities.byteArrayToHex(arValue) + " for peripheral " + obUUID);
        // Only sent while connected. Each infrastructure write is followed by a state read, and
        // the firmware flow relies on that read to go on from STARTING_WAITING_FOR_READ.
        if (obConnectionState == BluetoothProfile.STATE_CONNECTED) {
            addWriteCharacteristic(obPeripheralInfrastructureRequestChar, arValue);
            addReadCharacteristic(obPeripheralStateChar);
        }
    }

    private void processTestMode(byte[] arValue) {
        // Shorter payloads are skipped, so the index 0 read below always exists.
        if (arValue == null || arValue.length < obServiceProfile.getCypherConfig().getPeripheralStateSize()) {
            FPLogFilter.e(TAG, "Invalid data received. Not processing test mode for " + obUUID);
            return;
        }
        // check for the 0xFF to change swing modes for testing
        byte loTestModeByte = arValue[0];
        // The mask turns the signed byte into 0..255 before it is compared with the constant.
        if ((loTestModeByte & 0xFF) == FPBLEPeripheralConstants.TEST_MODE) {
            FPLogFilter.i(TAG, "Received test mode byte for " + obUUID);
            writePeripheralState(new byte[]{(byte) FPBLEPeripheralConstants.TEST_MODE_BYTE_0, (byte) FPBLEPeripheralConstants.TEST_MODE_BYTE_1});
        }
    }

    private void processServiceAndCharacteristics(List<BluetoothGattService> arServices) {
        FPLogFilter.v(TAG, "Processing services for " + obUUID);
        // The state becomes CONNECTED before anything is queued, so writeInfrastructure, reached
        // through setDefaultConnectionInterval below, passes its connected check and the status
        // shows connected.
        setConnectionState(BluetoothProfile.STATE_CONNECTED);
        // clear any queued items
        obOperationListener.clearQueue();

        // Find the main service which represents the peripheral
        for (BluetoothGattService lpService : arServices) {
            // UUIDs are upper-cased and matched by contains, so the constants must be upper-case
            // substrings of the full UUID string. The first matching service is kept.
            String loUUID = lpService.getUuid().toString().toUpperCase(Locale.getDefault());
            FPLogFilter.d(TAG, "Found service with UUID " + loUUID);
            if (loUUID.contains(FPBLEConstants.FP_SERVICE_UUID_16_BIT)) {
                obPeripheralService = lpService;
                break;
            }
        }

        // The first miss disconnects so that the next connect retries discovery. The second
        // consecutive miss calls handleBTFailure, and a found service resets the count.
        if (obPeripheralService == null) {
            FPLogFilter.e(TAG, "Could not find peripheral service with count " + ++obServiceNotFoundCount);
            if (obServiceNotFoundCount == 2) {
                handleBTFailure();
            } else {
                disconnect();
            }
        } else {
            obServiceNotFoundCount = 0;
            List<BluetoothGattCharacteristic> loCharacteristics = obPeripheralService.getCharacteristics();
            for (BluetoothGattCharacteristic lpCharacteristic : loCharacteristics) {
                String loUUID = lpCharacteristic.getUuid().toString().toUpperCase(Locale.getDefault());
                FPLogFilter.d(TAG, "Found characteristic with UUID " + loUUID);
                // Notifications are enabled for the state, pairing-request, sound and aux-state
                // characteristics. Each enable queues a descriptor write ahead of the reads queued
                // after the loop.
                if (loUUID.contains(FPBLEConstants.FP_STATE_CHAR_UUID)) {
                    obPeripheralStateChar = lpCharacteristic;
                    setRegistrationForNotification(lpCharacteristic, true);
                } else if (loUUID.contains(FPBLEConstants.FP_STATE_CHANGE_CHAR_UUID)) {
                    obPeripheralStateChangeChar = lpCharacteristic;
                } else if (loUUID.contains(FPBLEConstants.FP_PAIRING_BUTTON_CHAR_UUID_STR)) {
                    obPeripheralPairingRequestChar = lpCharacteristic;
                    setRegistrationForNotification(lpCharacteristic, true);
                } else if (loUUID.contains(FPBLEConstants.FP_INFRA_MASTER_REQUEST_CHAR_UUID)) {
                    obPeripheralInfrastructureRequestChar = lpCharacteristic;
                } else if (loUUID.contains(FPBLEConstants.FP_INFRA_STATE_CHAR_UUID)) {
                    obPeripheralInfrastructureStateChar = lpCharacteristic;
                } else if (loUUID.contains(FPBLEConstants.FP_FW_UPDATE_CHAR_UUID)) {
                    obPeripheralFirmwareTransferChar = lpCharacteristic;
                } else if (loUUID.contains(FPBLEConstants.FP_SOUND_CHAR_UUID)) {
                    obPeripheralSoundChar = lpCharacteristic;
                    setRegistrationForNotification(lpCharacteristic, true);
                } else if (loUUID.contains(FPBLEConstants.FP_AUX_STATE_UUID_STR)) {
                    obPeripheralAuxStateChar = lpCharacteristic;
                    setRegistrationForNotification(lpCharacteristic, true);
                }
            }

            // Only four characteristics are required. The infrastructure-state, firmware, sound
            // and aux characteristics may be missing, and reads of a missing one are dropped by
            // addReadCharacteristic.
            if (obPeripheralStateChangeChar == null || obPeripheralStateChar == null || obPeripheralPairingRequestChar == null ||
                    obPeripheralInfrastructureRequestChar == null) {
                FPLogFilter.e(TAG, "Could not find all characteristics");
                disconnect();
            } else {
                // Queue order: the descriptor writes from the loop, then the reads, then the
                // interval request. After that, a firmware transfer that was waiting for this
                // reconnect is resumed.
                readCharacteristics();
                setDefaultConnectionInterval();
                servicesAndCharacteristicsProcessed();
            }
        }
    }

    /**
     * Sets local notification delivery and then queues the CCCD write the peripheral needs. A
     * characteristic without that descriptor is skipped silently, and a local failure disconnects.
     */
    private void setRegistrationForNotification(BluetoothGattCharacteristic arCharacteristic, boolean arEnabled) {
        FPLogFilter.i(TAG, "Setting notification for device " + obUUID + " with characteristic " + arCharacteristic.getUuid().toString() + " to " + arEnabled);
        BluetoothGattDescriptor loDescriptor = arCharacteristic.getDescriptor(FPBLEConstants.NOTIFY_DESCRIPTOR_UUID);
        if (loDescriptor != null) {
            byte[] loNotificationValue;

            if (arEnabled) {
                loNotificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                loNotificationValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }

            boolean loDidSetNotifChar = obBluetoothGatt.setCharacteristicNotification(arCharacteristic, arEnabled);
            if (!loDidSetNotifChar) {
                FPLogFilter.e(TAG, "Could not set notification characteristic " + arCharacteristic.getUuid() + " for device " + obUUID);
                disconnect();
            } else {
                addWriteDescriptor(loDescriptor, loNotificationValue);
            }
        }
    }

    /**
     * Also starts a new service discovery when the service or the state characteristics are
     * missing, so a false result asks the caller to drop its request for now.
     */
    private boolean checkServicesAndCharacteristics() {
        boolean rvReady = true;
        if (obPeripheralService == null || obPeripheralStateChar == null || obPeripheralStateChangeChar == null) {
            FPLogFilter.e(TAG, "Service and characteristics are null!");
            if (obBluetoothGatt != null) {
                obBluetoothGatt.discoverServices();
            }
            rvReady = false;
        }
        return rvReady;
    }

    /**
     * The infrastructure state is queued first because its handler loads the encryptor config that
     * the state and aux reads after it need for decryption.
     */
    private void readCharacteristics() {
        FPLogFilter.d(TAG, "readCharacteristics() called");
        if (checkServicesAndCharacteristics()) {
            addReadCharacteristic(obPeripheralInfrastructureStateChar);
            addReadCharacteristic(obPeripheralStateChar);
            if (obPeripheralAuxStateChar != null) {
                addReadCharacteristic(obPeripheralAuxStateChar);
            }
        }
    }

    /**
     * A transfer manager only exists once an upgrade was started, so this picks up an upgrade
     * across a reconnect.
     */
    private void servicesAndCharacteristicsProcessed() {
        if (obFPFileTransfer != null) {
            processFirmwareUpgradeReconnect();
        }
    }

    /**
     * Used for explicit reads. The payload is always processed, and setPayload is called only to
     * refresh the cache and activity time, with its result ignored.
     */
    private void processStateChangeCharacteristicChange(byte[] arDecryptedPayload) {
        FPLogFilter.i(TAG, "Decrypted payload is " + FPUtilities.byteArrayToHex(arDecryptedPayload) + " for " + obUUID);
        setPayload(arDecryptedPayload);
        processTestMode(arDecryptedPayload);
        obServiceProfile.processPeripheralStatePayload(arDecryptedPayload, true);
        setMobileDeviceConnStatus();
        if (obServiceProfile.requiresConstantRssiUpdating()) {
            requestRSSI();
        }
    }

    /**
     * Called when an advertisement payload is received from the swing
     * @param arPayload
     */
    void updateValuesFromBroadcastPayload(byte[] arPayload) {
        // While packets are being ignored after a disconnect during an upgrade, power-saving
        // models still refresh the activity time, so the connect delay keeps following the
        // advertisement rhythm.
        if (obAdvtPacketsToIgnoreAfterDisconnect > 0) {
            Log.i(TAG, "Ignoring packet for " + obUUID + " with data " + FPUtilities.byteArrayToHex(arPayload));
            obAdvtPacketsToIgnoreAfterDisconnect--;
            if (getModelForPeripheral().supportsPowerSaving()) {
                resetLastActivityTimer();
            }
        }
        else {
            // Only the first state-size bytes of the advertisement are used. A shorter
            // advertisement makes System.arraycopy throw IndexOutOfBoundsException.
            byte[] loFilteredPayload = new byte[obServiceProfile.getCypherConfig().getPeripheralStateSize()];
            System.arraycopy(arPayload, 0, loFilteredPayload, 0, obServiceProfile.getCypherConfig().getPeripheralStateSize());
            // The profile sees every accepted packet, but the status is recomputed only when
            // setPayload reports a change or the model saves power.
            obServiceProfile.processPeripheralStatePayload(loFilteredPayload, false);
            if (obServiceProfile.requiresConstantRssiUpdating()) {
                requestRSSI();
            }
            if (setPayload(loFilteredPayload)) {
                setMobileDeviceConnStatus();
            }
        }
    }

    private void checkDisconnectPayload(byte[] arPayload) {
        if (arPayload != null && arPayload.length >= 1 && arPayload[0] == 1) {
            FPLogFilter.i(TAG, "Received a disconnect request from the swing");
            // Disconnect and hold off reconnecting until the pairing timeout has expired
            obHandler.post(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                    startDisconnectionTimeout();
                }
            });
        }
    }

    /*
     * START/STOP TIMERS
     */

    private void startDisconnectionTimeout() {
        // Restarting replaces any countdown in progress. While it runs, canConnect refuses, the
        // status is NOT_CONNECTED_IN_PAIRING_BUTTON_TIMEOUT and connectionChanged opens no
        // disconnecting window.
        if (obPairingTimeoutTimer != null) {
            obPairingTimeoutTimer.cancel();
            obPairingTimeoutTimer = null;
        }
        obPairingTimeoutTimer = new FPPairingTimeoutTimer();
    }

    private boolean isPairingTimeoutRunning() {
        return obPairingTimeoutTimer == null ? false : obPairingTimeoutTimer.isRunning();
    }

    private void startServicesTimer() {
        // At most one services timer exists. Its task runs on the Timer's own thread, which is why
        // it only calls disconnect(), and that posts to the main looper.
        if (obServicesTimer == null) {
            obServicesTimer = new Timer();
            obServicesTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    FPLogFilter.i(TAG, "Disconnecting because service discovery timed out");
                    disconnect();
                }
            }, SERVICES_TIMEOUT_MILLIS);
        }
    }

    private void stopServicesTimer() {
        if (obServicesTimer != null) {
            obServicesTimer.cancel();
            // purge drops the cancelled task so the Timer object can be released.
            obServicesTimer.purge();
            obServicesTimer = null;
        }
    }

    /**
     * Runs on the Timer thread when a connect has not resolved in time. The count survives across
     * attempts and is cleared only by a successful connect or handleBTFailure, so four timeouts in
     * a row escalate to a Bluetooth failure.
     */
    private class ConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            FPLogFilter.w(TAG, "Connection timer expired for " + obUUID + " with count " + ++obConnectionTimeoutCount);
            if (obConnectionTimeoutCount == 4) {
                handleBTFailure();
            } else {
                disconnect();
            }
        }
    }

    private void startConnectionTimer() {
        if (obConnectionTimer == null) {
            obConnectionTimer = new Timer();
            // The timeout length comes from the service profile, so it can differ per model.
            obConnectionTimer.schedule(new ConnectionTimerTask(), obServiceProfile.getConnectionTimeoutInterval());
        }
    }

    private void stopConnectionTimer() {
        if (obConnectionTimer != null) {
            obConnectionTimer.cancel();
            obConnectionTimer.purge();
            obConnectionTimer = null;
        }
    }

    /**
     * Returns a flag indicating if enough time has passed since the last disconnect to stop reporting
     * the disconnecting status
     *
     * @return True if the "disconnect" timeout has expired; false otherwise
     */
    private boolean didDisconnectingTimerExpire() {
        // Zero means no window is open. Example: a disconnect recorded at t gives false at t +
        // 2000 and true at t + 3500. A true result also resets the stamp to 0, so later calls
        // return true without reading the clock.
        if (obDisconnectTimer == 0 || System.currentTimeMillis() - obDisconnectTimer > DISCONNECT_TIME_OUT_INTERVAL) {
            obDisconnectTimer = 0;
            return true;
        }
        return false;
    }

    /*
     * STATUS METHODS
     */

    private class FPPairingTimeoutTimer extends CountDownTimer {
        /**
         * A one-shot 30 second countdown with unused ticks. The constructor starts it, so creating
         * one starts the timeout and it must be created on a looper thread.
         */
        private boolean obTimerRunning = true;

        public FPPairingTimeoutTimer() {
            super(30000, 30000);
            this.start();
        }

        @Override
        public void onFinish() {
            FPLogFilter.i(TAG, "Disconnect timer expired for " + obUUID);
            // When it ends, the cache becomes a blank array of the state size instead of null. The
            // status then does not read as not-found, and the next advertisement is compared
            // against the blank array.
            obPreviousPayload = null;
            obPreviousPayload = new byte[obServiceProfile.getCypherConfig().getPeripheralStateSize()];
            obTimerRunning = false;
        }

        @Override
        public void onTick(long arTick) {

        }

        public boolean isRunning() {
            return obTimerRunning;
        }
    }

    /**
     * Sets the found status of a Gatt server based on isFound.
     *
     * @param arFound Whether the peripheral was advertising within the expected interval scanning
     *                interval
     * @return True if the state changed, otherwise false
     */
    boolean setFoundStatus(boolean arFound) {

        // The return value says whether the found state changed, not whether the peripheral was
        // found. Nothing changes while Bluetooth is off. Losing the peripheral nulls the cache, so
        // the status becomes not-found and the next payload counts as changed.
        boolean rvFound = false;

        PERIPHERAL_CONN_STATUS loStatus = obServiceProfile.getMobileDeviceConnStatus();
        if (loStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_BT_TURNED_OFF) {
            if (arFound && loStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND) {
                FPLogFilter.v(TAG, "Found " + obUUID);
                setMobileDeviceConnStatus();
                rvFound = true;
            } else if (!arFound && loStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND) {
                FPLogFilter.v(TAG, "setNotFound() called for " + obUUID);
                obPreviousPayload = null;
                setMobileDeviceConnStatus();
                rvFound = true;
            }
        }
        return rvFound;
    }

    void setBTOnOff(boolean arOn) {
        // Either change of the adapter ends the wait for a Bluetooth reset. Turning it off also
        // clears the connection-attempt history and stops a transfer that is sending.
        obWaitingForBtReset = false;
        if (!arOn) {
            obDidExceedConnectionAttempts = false;
            obConnectionMonitor.clearConnectionAttemptHistory();
            stopFileTransferDueToBTFailure();
            disconnect();
        }
        setMobileDeviceConnStatus();
    }

    private void setDefaultConnectionInterval() {
        // Skipped during an upgrade so that it does not override the connection interval the
        // transfer uses. writeInfrastructure sends it only while connected.
        if (obFPFileTransfer != null && obFPFileTransfer.isInFWUpgradeMode()) {
            FPLogFilter.i(TAG, "Not sending default interval change because we are doing firmware upgrade");
            return;
        }
        byte[] loBytes = new byte[]{FPBLEPeripheralConstants.FP_INFRA_MASTER_REQUEST_UPDATE_CONN, 35, 0, 80, 0, 0, (byte) 232, 3};
        writeInfrastructure(loBytes);
    }

    /**
     * The user explicitly told the device to disconnect, so we want to make sure we don't do
     * any Bluetooth API calls until the user explicitly tells the app to begin pairing.
     */
    void userInvokedDisconnect() {
        // Does nothing while already disconnected or disconnecting.
        if (obConnectionState != BluetoothProfile.STATE_DISCONNECTED &&
                obConnectionState != BluetoothProfile.STATE_DISCONNECTING) {
            FPLogFilter.i(TAG, "The user invoked a disconnect on " + obUUID);
            obConnectionMonitor.clearConnectionAttemptHistory();
            if (obConnectionState == BluetoothProfile.STATE_CONNECTED) {
                // Going to DISCONNECTING first shows CONNECTED_DISCONNECTING at once, without
                // waiting for the delay timer, and stamps obDisconnectTimer.
                setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
            }
            // Only a paired peripheral keeps the flag. It blocks canConnect until startToPair or
            // the next ConnectTask clears it.
            if (obPairingStatus == PAIRING_SUCCEEDED) {
                obUserInvokedDisconnect = true;
            }
            if (obConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
                disconnect();
            }
        }
    }

    /**
     * Acts only while disconnected. An unpaired peripheral moves to PAIRING_REQUESTED. An already
     * paired one only has the user-disconnect flag cleared, so canConnect allows it again.
     */
    void startToPair(boolean arResetConnAttempts) {
        if (obConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            if (arResetConnAttempts) {
                obConnectionMonitor.clearConnectionAttemptHistory();
            }
            if (obBluetoothDevice != null && obPairingStatus != PAIRING_SUCCEEDED) {
                updatePairing(PAIRING_REQUESTED);
                setMobileDeviceConnStatus();
            } else {
                obUserInvokedDisconnect = false;
            }
        }
    }

    private void updatePairing(PAIRING_STATUS arPairingStatus) {
        if (obPairingStatus == null) {
            FPLogFilter.w(TAG, "Pairing status is null");
        } else {
            FPLogFilter.d(TAG, "Updating pairing from " + obPairingStatus + " to " + arPairingStatus + " for " + obUUID);
        }
        obPairingStatus = arPairingStatus;
        obServiceProfile.updatePairing(arPairingStatus);
    }

    private void requestRSSI() {
        // The result arrives in onReadRemoteRssi and is passed to the profile there.
        if (obBluetoothGatt != null) {
            obBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * @return True if a connection attempt should be made to the peripheral; false otherwise
     */
    boolean canConnect(int arRSSI, boolean arInPairingMode) {
        // RSSI_UNKNOWN keeps the last range result. The blocking conditions are checked first,
        // then the lockout, the app version and a pending transfer, and last the pairing rules.
        boolean rvCanConnect = false;
        if (arRSSI != FPBLEConstants.RSSI_UNKNOWN) {
            obDidEnterValidRSSIRange = isInValidRSSIRange(arRSSI);
        }
        // If we are still timing out or the user has disconnected intentionally, don't even waste our time
        if (isPairingTimeoutRunning() || obUserInvokedDisconnect || obWaitingForBtReset ||
                obDidExceedConnectionAttempts ||
                obConnectionState == BluetoothProfile.STATE_CONNECTING) {
            // While blocked, the status is recomputed only in pairing mode or after too many
            // attempts, so the UI shows why no connection is made.
            if (arInPairingMode || obDidExceedConnectionAttempts) {
                setMobileDeviceConnStatus();
            }
            return rvCanConnect;
        }
        else if (!arInPairingMode || FPApiApplication.instance().foreground()) {
            if (obServiceProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.PERIPHERAL_CONN_STATUS_NOT_CONNECTED_LOW_BATTERY_LOCKOUT) {
                return false;
            } else if (obServiceProfile.getActualFirmwareAvailabilityStatus() == APP_OUT_OF_DATE) {
                return false;
            } else if (obServiceProfile.getFileTransferConnState() == PERIPHERAL_FILE_TRANSFER_CONN_STATE.PENDING_FT_WAITING_FOR_RECONNECT) {
                if (obIsInChargeOfFWUpdate) {
                    FPLogFilter.d(TAG, "Will reconnect to continue FW transfer");
                }
                return obIsInChargeOfFWUpdate;
            }

            if (obServiceProfile.getModel().shouldConnect()) {
                // A paired peripheral connects outside pairing mode at any RSSI, and in pairing
                // mode only once it is in range.
                if (obPairingStatus == PAIRING_SUCCEEDED) {
                    if (!arInPairingMode || obDidEnterValidRSSIRange) {
                        rvCanConnect = true;
                    }
                }
                else if (obPairingStatus != PAIRING_NOT_REQUESTED && arInPairingMode) {
                    // the setter method handles updating the UI
                    if (obDidEnterValidRSSIRange) {
                        setMobileDeviceConnStatus();
                        // An unpaired peripheral connects only when in range and
                        // PAIRING_REQUESTED. Any other status that is not NOT_REQUESTED refreshes
                        // the status but does not connect.
                        rvCanConnect = obPairingStatus == PAIRING_REQUESTED;
                    }
                }
            }
        }
        return rvCanConnect;
    }

    private boolean isInValidRSSIRange(int arRSSI) {
        // Example with a requirement of -60: -55 passes, -70 fails, and any positive reading
        // fails.
        return arRSSI >= obServiceProfile.getRssiPairingRequirement() && arRSSI <= 0;
    }

    private void handleBTFailure() {
        FPLogFilter.w(TAG, "handleBTFailure called");
        // Repeat calls do nothing until setBTOnOff clears the flag, so only one broadcast and one
        // teardown happen per failure.
        if (obWaitingForBtReset) {
            return;
        }
        obWaitingForBtReset = true;
        // All escalation counters start over, so after the reset each escalation begins again from
        // zero.
        obOperationFailedCount = 0;
        obServiceNotFoundCount = 0;
        obConnectionTimeoutCount = 0;
        stopFileTransferDueToBTFailure();
        try {
            FPManager.instance().context().sendBroadcast(new Intent(FPBLEConstants.BT_FAILURE));
            disconnect();
        } catch (Exception e) {
            FPLogFilter.e(TAG, "BT failure: trouble closing connection : " + e.getMessage());
        }
        setMobileDeviceConnStatus();
    }

    /**
     * Delays connection status updates so that short-lived statuses are not reported right away
     */
    private class FPConnUpdateTimer extends CountDownTimer {

        /**
         * Holds the status that is queued or last reported. Starting at not-found means the first
         * different status queued always restarts the countdown.
         */
        FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS obPeripheralConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND;

        /**
         * A 2 second countdown with unused 1 second ticks, started at once. If nothing else is
         * queued, onFinish reports the initial not-found status.
         */
        public FPConnUpdateTimer() {
            super(2000, 1000);
            this.start();
        }

        @Override
        public void onFinish() {
            setStatus(obPeripheralConnStatus);
        }

        @Override
        public void onTick(long arTick) {

        }

        /**
         * Repeating the queued status does nothing. CONNECTING, CONNECTED_DISCONNECTING, BT reset
         * requested and not-in-pairing-mode are reported at once, and any other status waits 2 s
         * and is replaced by a newer one. Example: NOT_CONNECTED at t and CONNECTED at t + 1 s
         * means only CONNECTED is reported, at t + 3 s.
         */
        private void queueStatus(FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS arStatus) {
            if (obPeripheralConnStatus != arStatus) {
                // The firmware check runs on every change before any delay, so a status that ends
                // the transfer fails it at once.
                checkConnStatusForFWUpdate(arStatus);
                this.cancel();
                if (arStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTING && arStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED_DISCONNECTING && arStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_BT_RESET_REQUESTED &&
                        arStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_NOT_PAIRED_PERIPHERAL_NOT_IN_PAIRING_MODE) {
                    this.obPeripheralConnStatus = arStatus;
                    start();
                }
                else {
                    this.obPeripheralConnStatus = arStatus;
                    setStatus(arStatus);
                }
            }
        }

        /**
         * Not-found and Bluetooth-off also reset the profile to its defaults.
         */
        private void setStatus(FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS arStatus) {
            FPLogFilter.i(TAG, "Set state expired with " + arStatus + " for peripheral " + obUUID);
            obServiceProfile.setMobileDeviceConnStatus(arStatus);
            if (arStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND || arStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_BT_TURNED_OFF) {
                obServiceProfile.setDefaults();
            }
        }
    }

    /**
     * The status is found by the first matching rule: BT reset, then connection state, and when
     * disconnected: adapter off, no payload, low battery, pairing timeout, another master
     * upgrading, GATT connected, app out of date, user disconnect, then the pairing and
     * advertising cases.
     */
    private void setMobileDeviceConnStatus() {
        FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS loConnStatus = null;
        if (obWaitingForBtReset) {
            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_BT_RESET_REQUESTED;
        } else {
            switch (obConnectionState) {
                case STATE_CONNECTING:
                    loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTING;
                    break;

                case STATE_CONNECTED:
                    loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED;
                    break;

                case STATE_DISCONNECTING:
                    loConnStatus = CONNECTED_DISCONNECTING;
                    // Each refresh while disconnecting re-stamps the window, so it is measured
                    // from the last refresh.
                    obDisconnectTimer = System.currentTimeMillis();
                    break;

                case STATE_DISCONNECTED:
                    if (!sBluetoothManager.getAdapter().isEnabled()) {
                        loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_BT_TURNED_OFF;
                    } else if (obPreviousPayload == null) {
                        loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND;
                    } else if (obServiceProfile.getLowBatteryLockout()) {
                        loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.PERIPHERAL_CONN_STATUS_NOT_CONNECTED_LOW_BATTERY_LOCKOUT;
                    } else if (isPairingTimeoutRunning()) {
                        loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_IN_PAIRING_BUTTON_TIMEOUT;
                    } else if (obServiceProfile.getFileTransferConnState() == PERIPHERAL_FILE_TRANSFER_CONN_STATE.PENDING_FT_WAITING_FOR_RECONNECT && !obIsInChargeOfFWUpdate) {
                        loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_ANOTHER_MASTER_UPGRADING_FW;
                    } else if (obServiceProfile.getGattConnStatus() == GATT_SERVER_CONNECTED) {
                        if (didDisconnectingTimerExpire()) {
                            // While this master waits to reconnect for its own transfer, the
                            // refresh is dropped and the last status stays.
                            if (obIsInChargeOfFWUpdate && obServiceProfile.getFileTransferConnState() == PERIPHERAL_FILE_TRANSFER_CONN_STATE.PENDING_FT_WAITING_FOR_RECONNECT) {
                                FPLogFilter.d(TAG, "Ignoring change because user is in charge of FT for " + obUUID);
                                return;
                            }
                            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_ANOTHER_MASTER;
                        } else {
                            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_DISCONNECTING;
                        }
                    }
                    else if (obServiceProfile.getActualFirmwareAvailabilityStatus() == APP_OUT_OF_DATE) {
                        loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_APP_VERSION_OUT_OF_DATE;
                    }
                    else if (obUserInvokedDisconnect && obServiceProfile.getGattConnStatus() != GATT_SERVER_PAIRING) {
                        loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED;
                    }
                    else if (obServiceProfile.getGattConnStatus() == GATT_SERVER_PAIRING) {
                        if (obPairingStatus == PAIRING_NOT_REQUESTED) {
                            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_READY_TO_PAIR;
                        }
                        else if (obPairingStatus == PAIRING_SUCCEEDED) {
                            if (obDidEnterValidRSSIRange) {
                                loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED;
                            }
                            else {
                                loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PAIRED_NOT_IN_RANGE;
                            }
                        }
                        else {
                            if (obDidEnterValidRSSIRange) {
                                loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED;
                            }
                            else {
                                loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_NOT_PAIRED_NOT_IN_RANGE;
                            }
                        }
                    } else if (obServiceProfile.getGattConnStatus() == GATT_SERVER_ADVERTISING) {
                        if (obPairingStatus == PAIRING_NOT_REQUESTED) {
                            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_READY_TO_PAIR;
                        } else if (obPairingStatus == PAIRING_REQUESTED) {
                            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_NOT_PAIRED_PERIPHERAL_NOT_IN_PAIRING_MODE;
                        } else if (obDidExceedConnectionAttempts) {
                            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED;
                        } else {
                            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_DISCONNECTING;
                        }
                    }
                default:
                    break;
            }
        }
        // Covers every case without a rule above, for example a disconnected peripheral whose GATT
        // status matches none of the cases.
        if (loConnStatus == null) {
            loConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_DISCONNECTING;
        }
        // Null only until the runnable posted by the constructor has created the timer. That
        // runnable then queues a fresh status.
        if (obConnUpdateTimer != null) {
            obConnUpdateTimer.queueStatus(loConnStatus);
        }
        else {
            FPLogFilter.w(TAG, "Cannot update conn status for " + obUUID + " because timer is null");
        }
    }

    private void sendScanningBroadcast(boolean arStartScanning) {
        FPApiApplication.instance().sendBroadcast(new Intent(FPBLEConstants.SCANNING).putExtra(FPBLEConstants.START_SCANNING, arStartScanning));
    }

    boolean isSendingFWFile() {
        return obFPFileTransfer != null && obFPFileTransfer.isSendingFWFile();
    }

    boolean isInFWUpgradeMode() {
        return obFPFileTransfer != null && obFPFileTransfer.isInFWUpgradeMode();
    }

    boolean isInChargeOfFWUpdate() {
        return obIsInChargeOfFWUpdate;
    }

    /**
     * A null value disconnects. Otherwise the encryptor config is loaded before the firmware
     * information is updated, and a false result from the update disconnects.
     */
    private void processInfrastructureState(byte[] arValue) {
        if (arValue == null) {
            FPLogFilter.e(TAG, "Received infrastructure state that is null or of incorrect length");
            disconnect();
        } else {
            FPLogFilter.d(TAG, "Read peripheral infrastructure state with payload " + FPUtilities.byteArrayToHex(arValue));
            obEncryptor.loadConfig(obServiceProfile.getCypherConfig());
            boolean loIsAppUpToDate = obServiceProfile.updateFirmwareInformation(arValue);
            if (!loIsAppUpToDate) {
                disconnect();
            }
        }
    }

    /**
     * A running transfer survives only these statuses. queueStatus fails the transfer for any
     * other status.
     */
    private boolean canContinueWithFileTransfer(FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS arStatus) {
        boolean rvCanContinue = false;
        switch (arStatus) {
            case CONNECTING:
            case CONNECTED:
            case CONNECTED_DISCONNECTING:
            case NOT_CONNECTED:
            case NOT_CONNECTED_DISCONNECTING:
                rvCanContinue = true;
                break;

            default:
                break;
        }
        return rvCanContinue;
    }

    private void checkConnStatusForFWUpdate(FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS arStatus) {
        // Applies only to the master in charge while in upgrade mode.
        if (obIsInChargeOfFWUpdate && obFPFileTransfer != null && obFPFileTransfer.isInFWUpgradeMode() && !canContinueWithFileTransfer(arStatus)) {
            FPLogFilter.w(TAG, "Marking FT as a failure because we cannot continue for address " + obUUID);
            obIsInChargeOfFWUpdate = false;
            obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.FAILED);
        }
    }

    /**
     * After each state read: the transfer thinks it is upgrading, but the profile reports no
     * pending transfer, and we are not re-advertising a restart. The upgrade is then failed and
     * the connection resynchronised the same way operationsDidNotMatch does it.
     */
    private void checkStateChangeForFirmwareStatus() {
        if (obFPFileTransfer != null) {
            FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS loStatus = obFPFileTransfer.getFirmwareUpgradeStatus();
            if (loStatus != FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.RESTARTING_TRANSFER_ADVERT && obFPFileTransfer.isInFWUpgradeMode() && obServiceProfile.getFileTransferConnState() == PERIPHERAL_FILE_TRANSFER_CONN_STATE.NO_PENDING_FT) {
                FPLogFilter.w(TAG,
                        "Marking FT as failed because the peripheral is no longer in FT mode for address " + obUUID + " we are in " + loStatus);
                obIsInChargeOfFWUpdate = false;
                obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.FAILED);
                obOperationListener.clearQueue();
                reRegisterForNotifications();
                setDefaultConnectionInterval();
                readCharacteristics();
            }
        }
    }

    /**
     * Only the state and pairing-request notifications are registered again. Sound and aux keep
     * their registration from discovery.
     */
    private void reRegisterForNotifications() {
        FPLogFilter.v(TAG, "reRegisterForNotifications() called for " + obUUID);
        if (obPeripheralStateChar != null) {
            setRegistrationForNotification(obPeripheralStateChar, true);
        }
        if (obPeripheralPairingRequestChar != null) {
            setRegistrationForNotification(obPeripheralPairingRequestChar, true);
        }
    }

    /**
     * Called after services are processed on a reconnect. WAITING_FOR_INTV_RECONN, INIT_CONN_INTV
     * and STARTING send the start request again, WAITING_TO_RESTART_AFTER_RECONN resumes, and
     * FAILED or CANCELING cancel while the peripheral still waits for a reconnect. Only the cases
     * that break reach the log.
     */
    private void processFirmwareUpgradeReconnect() {
        if (obFPFileTransfer != null) {
            FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS loTransferStatus = obFPFileTransfer.getFirmwareUpgradeStatus();
            switch (loTransferStatus) {
                case WAITING_FOR_INTV_RECONN:
                case INIT_CONN_INTV:
                case STARTING:
                    obFPFileTransfer.sendStartRequest();
                    return;
                case WAITING_TO_RESTART_AFTER_RECONN:
                    obFPFileTransfer.restartTransfer();
                    return;
                case FAILED:
                case CANCELING:
                    if (obServiceProfile.getFileTransferConnState() == PERIPHERAL_FILE_TRANSFER_CONN_STATE.PENDING_FT_WAITING_FOR_RECONNECT) {
                        cancelFirmwareUpgrade();
                    }
                    break;
                case ADVERT_SENT:
                case STARTING_WAITING_FOR_READ:
                case SENDING:
                case VERIFYING:
                case REBOOTING:
                case RESTARTING_TRANSFER_CANCELING:
                case RESTARTING_TRANSFER_ADVERT:
                case UPGRADE_SUCCEEDED:
                default:
                    break;
            }
            FPLogFilter.v(TAG, "Reconnected in fw update state " + loTransferStatus);
        }
    }

    /**
     * A failed infrastructure write: STARTING is retried by re-advertising, VERIFYING fails the
     * upgrade and schedules a cancel, and REBOOTING counts as the peripheral already restarting,
     * so the manager is dropped and the link closed.
     */
    private void infrastructureWriteFailed() {
        if (obFPFileTransfer != null) {
            FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS loTransferStatus = obFPFileTransfer.getFirmwareUpgradeStatus();
            if (loTransferStatus == null) {
                FPLogFilter.w(TAG, "Infrastructure write for FT failed and transfer status is null");
                return;
            }
            if (loTransferStatus == FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.STARTING) {
                obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.RESTARTING_TRANSFER_ADVERT);
            } else if (loTransferStatus == FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.VERIFYING) {
                addReadCharacteristic(obPeripheralInfrastructureStateChar);
                obIsInChargeOfFWUpdate = false;
                obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.FAILED);
                obFPFileTransfer.scheduleCancelRequest();
            } else if (loTransferStatus == FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.REBOOTING) {
                FPLogFilter.i(TAG, "Rebooting successfully");
                obIsInChargeOfFWUpdate = false;
                obFPFileTransfer = null;
                disconnect();
            }
        }
    }

    /**
     * Steps the transfer after each successful infrastructure write. INIT_CONN_INTV waits for a
     * reconnect at the new interval, ADVERT_SENT asks for the interval change, STARTING waits for
     * the state read, that read starts sending, VERIFYING requests the reboot, and REBOOTING or
     * CANCELING end and drop the manager.
     */
    private void infrastructureWriteSent() {
        FPLogFilter.v(TAG, "infrastructureWriteSent() called for " + obUUID);
        if (obFPFileTransfer != null) {
            FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS loTransferStatus = obFPFileTransfer.getFirmwareUpgradeStatus();

            if (loTransferStatus == null) {
                return;
            }
            switch (loTransferStatus) {
                case INIT_CONN_INTV:
                    obFPFileTransfer.setFirmwareUpgradeStatus(WAITING_FOR_INTV_RECONN);
                    break;

                case RESTARTING_TRANSFER_CANCELING:
                    obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.RESTARTING_TRANSFER_ADVERT);
                    break;

                case ADVERT_SENT:
                    obFPFileTransfer.scheduleIntervalChangeRequestForFileTransfer();
                    break;

                case STARTING:
                    obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.STARTING_WAITING_FOR_READ);
                    break;

                case STARTING_WAITING_FOR_READ:
                    obFPFileTransfer.startTransfer();
                    break;

                case VERIFYING:
                    obFPFileTransfer.scheduleRebootRequest();
                    break;

                case REBOOTING:
                    FPLogFilter.e(TAG, "Received success for rebooting on " + obUUID);
                    obIsInChargeOfFWUpdate = false;
                    obFPFileTransfer = null;
                    break;

                case CANCELING:
                    // The default interval is requested before the manager is dropped, because
                    // setDefaultConnectionInterval skips the request while a manager in upgrade
                    // mode exists.
                    setDefaultConnectionInterval();
                    obIsInChargeOfFWUpdate = false;
                    obFPFileTransfer = null;
                    break;

                case WAITING_FOR_INTV_RECONN:
                case WAITING_TO_RESTART_AFTER_RECONN:
                case SENDING:
                case RESTARTING_TRANSFER_ADVERT:
                case FAILED:
                case UPGRADE_SUCCEEDED:
                default:
                    break;
            }
        }
    }

    /**
     * The state read queued by writeInfrastructure right after the start request lands here and
     * calls infrastructureWriteSent again, which starts the transfer for
     * STARTING_WAITING_FOR_READ.
     */
    private void checkIsWaitingForReadAfterFWStartRequest() {
        if (obFPFileTransfer != null && obFPFileTransfer.getFirmwareUpgradeStatus() == STARTING_WAITING_FOR_READ) {
            infrastructureWriteSent();
        }
    }

    /**
     * A failed packet is only logged. packetSent is not called, so the manager does not count the
     * packet as sent.
     */
    private void firmwareWritePacketSent(int arStatus) {
        if (obFPFileTransfer == null) {
            FPLogFilter.e(TAG, "Received firmware write but transfer is null!");
            return;
        }
        if (arStatus != BluetoothGatt.GATT_SUCCESS) {
            FPLogFilter.w(TAG, "Error " + arStatus + " while writing firmware characteristic");
        } else {
            obFPFileTransfer.packetSent();
        }
    }

    private void checkIfDisconnectedDuringTransfer() {
        if (obFPFileTransfer == null) {
            return;
        }
        FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS loTransferStatus = obFPFileTransfer.getFirmwareUpgradeStatus();
        FPFileTransferInfo loTransferInfo;
        switch (loTransferStatus) {
            case RESTARTING_TRANSFER_CANCELING:
                // If it was trying to re send, disconnecting now means our job here is done
                FPLogFilter.v(TAG, "Disconnected while trying to cancel");
                obIsInChargeOfFWUpdate = false;
                obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.FAILED);
                break;

            case ADVERT_SENT:
            case STARTING:
            case STARTING_WAITING_FOR_READ:
            case VERIFYING:
            case REBOOTING:
            case CANCELING:
            case WAITING_FOR_INTV_RECONN:
            case WAITING_TO_RESTART_AFTER_RECONN:
            case RESTARTING_TRANSFER_ADVERT:
            case FAILED:
            case UPGRADE_SUCCEEDED:
                break;

            case SENDING:
                // If nothing was sent yet, the transfer starts over after reconnecting;
                // otherwise it is restarted
                loTransferInfo = obFPFileTransfer.getTransferInfo();
                // A null transfer info takes the restart branch, just like a transfer that had
                // already sent bytes.
                if (loTransferInfo != null && loTransferInfo.getSentBytes() == 0) {
                    FPLogFilter.d(TAG, "Disconnected in sending state with 0 bytes sent for " + obUUID);
                    obFPFileTransfer.setFirmwareUpgradeStatus(WAITING_FOR_INTV_RECONN);
                } else {
                    obFPFileTransfer.setFirmwareUpgradeStatus(WAITING_TO_RESTART_AFTER_RECONN);
                }
                break;

            default:
                break;
        }
    }

    /*
     * FIRMWARE TRANSFER
     */

    boolean initiateFirmwareUpgrade(FPUIFirmwareUpgradeListener arFileTransferListener) {
        // Only while connected. The status is set to ADVERT_SENT before the advert request is
        // queued, so the write callback finds ADVERT_SENT and asks for the interval change. An
        // existing manager reloads its file and is reused.
        boolean rvDidInitiate = false;

        if (obConnectionState == BluetoothProfile.STATE_CONNECTED) {
            FPLogFilter.v(TAG, "initiateFirmwareUpgrade() called for " + obUUID);
            obIsInChargeOfFWUpdate = true;

            if (obFPFileTransfer == null) {
                obFPFileTransfer = new FPFileTransferManager(this, obUUID);
            } else {
                obFPFileTransfer.reLoadFile();
            }
            obFPFileTransfer.setFPUIFirmwareUpgradeListener(arFileTransferListener);

            obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.ADVERT_SENT);
            writeInfrastructure(new byte[]{FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_FOAD_ADVERT});

            rvDidInitiate = true;
        } else {
            FPLogFilter.i(TAG, "Didn't initiate FW because we're not connected");
        }
        return rvDidInitiate;
    }

    void cancelFirmwareUpgrade() {
        // Does nothing unless the manager is in upgrade mode or the peripheral is waiting for a
        // reconnect to finish a transfer.
        if (obFPFileTransfer == null || (!obFPFileTransfer.isInFWUpgradeMode() && obServiceProfile.getFileTransferConnState() != PERIPHERAL_FILE_TRANSFER_CONN_STATE.PENDING_FT_WAITING_FOR_RECONNECT)) {
            return;
        }
        FPLogFilter.v(TAG, "cancelFirmwareUpgrade() called for " + obUUID);

        if (obConnectionState == BluetoothProfile.STATE_CONNECTED) {
            obFPFileTransfer.scheduleCancelRequest();
        } else {
            // CANCELING is kept until the next reconnect, where processFirmwareUpgradeReconnect
            // cancels if the peripheral still waits, and the successful cancel write then restores
            // the default interval.
            FPLogFilter.i(TAG, "Not connected, will schedule firmware cancel for after reconnect");
            obFPFileTransfer.setFirmwareUpgradeStatus(FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.CANCELING);
        }
    }

    /**
     * A transfer that is SENDING is stopped only when the adapter is actually off, with its
     * interval raised. Whenever a manager exists, scanning is resumed.
     */
    private void stopFileTransferDueToBTFailure() {
        if (obFPFileTransfer != null) {
            FPLogFilter.v(TAG, "stopFileTransferDueToBTFailure() called for " + obUUID);
            FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS loTransferStatus = obFPFileTransfer.getFirmwareUpgradeStatus();
            if (loTransferStatus == null) {
                obFPFileTransfer.stopTransfer();
                FPLogFilter.w(TAG, "Transfer is status is null, calling stopTransfer");
            } else if (loTransferStatus == FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS.CANCELING) {
                FPLogFilter.i(TAG, "Transfer was already stopped");
            } else if (loTransferStatus == SENDING && !sBluetoothManager.getAdapter().isEnabled()) {
                FPLogFilter.i(TAG, "Stopping transfer");
                obFPFileTransfer.increaseTransferIntervalDueToBTFailure();
                obFPFileTransfer.stopTransfer();
            }
            sendScanningBroadcast(true);
        }
    }

    /*
     * FILE TRANSFER LISTENERS
     */

    @Override
    public void transferStarted() {
        // Scanning is paused while packets are being sent.
        sendScanningBroadcast(false);
    }

    @Override
    public void transferFinished() {
        sendScanningBroadcast(true);
        // Scanning resumes before the verify request. A successful verify write then leads to the
        // reboot request in infrastructureWriteSent.
        obFPFileTransfer.scheduleVerifyRequest();
    }

    @Override
    public void sendFilePacket(byte[] arPacketData) {
        if (arPacketData == null) {
            FPLogFilter.e(TAG, "Cannot write to firmware char because value is null");
            return;
        } else if (!checkServicesAndCharacteristics()) {
            return;
        }
        obPeripheralFirmwareTransferChar.setValue(arPacketData);
        boolean loDidWrite = obBluetoothGatt.writeCharacteristic(obPeripheralFirmwareTransferChar);
        if (!loDidWrite) {
            FPLogFilter.e(TAG, "Failed to write file packet");
        }
    }

    @Override
    public void sendFileTransferInfrastructureRequest(byte[] arData) {
        FPLogFilter.v(TAG, "sendFileTransferInfrastructureRequest() called for " + obUUID);
        writeInfrastructure(arData);
    }

    /**
     * The flag is cleared and the status set before the disconnect, which tears down the link the
     * rebooted peripheral no longer serves.
     */
    private void fileTransferSucceeded() {
        obIsInChargeOfFWUpdate = false;
        obFPFileTransfer.setFirmwareUpgradeStatus(UPGRADE_SUCCEEDED);
        getModelForPeripheral().firmwareUpdateCompleted();
        disconnect();
    }

    /*
     * PRIVATE CLASS
     */

    private class ConnectTask implements Runnable {

        @Override
        public void run() {
            FPLogFilter.v(TAG, "connect() called for address " + obUUID);
            // Any explicit connect attempt clears the user-disconnect block.
            if (obUserInvokedDisconnect) {
                obUserInvokedDisconnect = false;
            }
            int loStateReadFromManager = getConnectionStateFromManager();
            // Our state is checked against the stack's state, which getConnectionStateFromManager
            // reports as disconnected if the stack throws.
            if (loStateReadFromManager != obConnectionState) {
                FPLogFilter.w(TAG, "States don't match up in connecting. Our state: " + FPUtilities.getStrForConnState(obConnectionState) + " Manager state: " +
                        FPUtilities.getStrForConnState(loStateReadFromManager));
                // The manager reports connected while we think we are disconnected:
                // recover by disconnecting and resetting the GATT instance
                if (loStateReadFromManager == BluetoothGatt.STATE_CONNECTED && obConnectionState == BluetoothGatt.STATE_DISCONNECTED) {
                    if (obBluetoothGatt != null) {
                        FPLogFilter.w(TAG, "Attempting to fix invalid state by disconnecting " + obUUID);
                        disconnect();
                        sendScanningBroadcast(true);
                    } else {
                        FPLogFilter.w(TAG, "Can't disconnect invalid state because we GATT is null for " + obUUID);
                        close();
                        sendScanningBroadcast(true);
                    }
                    // Every exit clears the pending task, so connect() can schedule another
                    // attempt.
                    obConnectTask = null;
                    return;
                }
            }
            // A new GATT is opened only when the manager reports disconnected and no attempt is
            // already in progress. Any previous GATT is closed first, here and not later on the
            // handler, so the close cannot reach the new instance and at most one stays referenced.
            if (loStateReadFromManager == BluetoothProfile.STATE_DISCONNECTED && obConnectionState != BluetoothProfile.STATE_CONNECTING) {
                if (obBluetoothGatt != null) {
                    FPLogFilter.e(obUUID, "Attempting to re-connect to device with address " + obUUID);
                    new CloseTask().run();
                }
                FPLogFilter.i(TAG, "Attempting to connect to device with address " + obUUID);
                obBluetoothGatt = obBluetoothDevice.connectGatt(FPManager.instance().context(), false, obGattCallback);
                // CONNECTING pauses scanning and records the attempt with the connection monitor.
                // The connection timer then limits how long the attempt may take.
                setConnectionState(BluetoothGatt.STATE_CONNECTING);
                startConnectionTimer();
            }
            obConnectTask = null;
        }
    }

    /**
     * Runs on the main looper. It stops a transfer that is sending, empties the queue and resets
     * the firmware information before it touches the link.
     */
    private class DisconnectTask implements Runnable {
        @Override
        public void run() {
            if (obFPFileTransfer != null && obFPFileTransfer.isSendingFWFile()) {
                obIsInChargeOfFWUpdate = false;
                obFPFileTransfer.stopTransfer();
            }
            if (obOperationListener != null) {
                FPLogFilter.v(TAG, "Clearing queue because we are disconnecting");
                obOperationListener.clearQueue();
            }
            if (obServiceProfile != null) {
                obServiceProfile.resetFWInfo();
            }
            if (obBluetoothGatt != null) {
                FPLogFilter.i(TAG, "disconnect() called for " + obUUID);
                int loConnectionState = getConnectionStateFromManager();
                // disconnect() is called unless both the stack and our state already read
                // disconnected.
                if (loConnectionState == BluetoothProfile.STATE_DISCONNECTED &&
                        obConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    FPLogFilter.d(TAG, "Already disconnected with " + obConnectionState);
                } else {
                    FPLogFilter.i(TAG, "Disconnecting because internal state is not disconnected");
                    // calls back disconnected
                    obBluetoothGatt.disconnect();
                }
                // DISCONNECTED is set without waiting for the callback, so connectionChanged later
                // finds the same state and does not post a second close.
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                stopConnectionTimer();
                close();
            } else {
                FPLogFilter.i(TAG, "Already disconnected");
                // Without a GATT instance the state is still set, so the status is recomputed.
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    /**
     * Runs posted after a disconnect or inline from ConnectTask. Nulling the characteristics makes
     * identity checks in the handlers fail for late callbacks, and makes
     * checkServicesAndCharacteristics return false until the next discovery.
     */
    private class CloseTask implements Runnable {
        @Override
        public void run() {
            if (obBluetoothGatt != null) {
                FPLogFilter.i(TAG, "close() called for " + obUUID);
                obBluetoothGatt.close();
            }
            obBluetoothGatt = null;
            obPeripheralService = null;
            obPeripheralStateChar = null;
            obPeripheralStateChangeChar = null;
            obPeripheralPairingRequestChar = null;

            obPeripheralInfrastructureRequestChar = null;
            obPeripheralInfrastructureStateChar = null;
            obPeripheralFirmwareTransferChar = null;
            obPeripheralSoundChar = null;
            obPeripheralAuxStateChar = null;
        }
    }

    private final BluetoothGattCallback obGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt arGATT, int arStatus, int arNewState) {
            // Callbacks may come from an older GATT instance than the one referenced
            FPLogFilter.d(TAG, "Connection state for " + obUUID + " changed to " + FPUtilities.getStrForConnState(arNewState) + " with status " + FPUtilities.getBLEStatusStr(arStatus));
            // A mismatch is only logged and the event is still processed.
            if (arGATT != obBluetoothGatt && arGATT != null && obBluetoothGatt != null) {
                FPLogFilter.w(TAG, "Received GATT with memory address " + arGATT.hashCode() + " while referenced GATT has memory address " + obBluetoothGatt.hashCode());
            }
            // With no referenced instance, a GATT that reports connected is disconnected directly
            // so it does not keep the link.
            if (obBluetoothGatt == null) {
                if (arNewState == BluetoothProfile.STATE_CONNECTED) {
                    arGATT.disconnect();
                    FPLogFilter.w(TAG, "Warning BT GATT is null. Will attempt to disconnect");
                } else {
                    FPLogFilter.w(TAG, "Warning BT GATT is null");
                }
            } else {
                if (arStatus != BluetoothGatt.GATT_SUCCESS) {
                    FPUtilities.printBLEStatus(TAG, arStatus);
                }
                connectionChanged(arStatus, arNewState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt arGATT, int arStatus) {
            FPLogFilter.i(TAG, "Services for " + arGATT.getDevice().getAddress() + " returned with status " + FPUtilities.getBLEStatusStr(arStatus));
            if (arGATT != obBluetoothGatt && obBluetoothGatt != null) {
                FPLogFilter.w(TAG, "Received GATT with memory address " + arGATT.hashCode() + " while referenced GATT has memory address " + obBluetoothGatt.hashCode());
            }
            // A failed discovery disconnects, and the services timer is then stopped when the
            // disconnected callback arrives. On success, the timer is stopped only after
            // processing.
            if (arStatus != BluetoothGatt.GATT_SUCCESS) {
                FPUtilities.printBLEStatus(TAG, arStatus);
                disconnect();
            } else {
                processServiceAndCharacteristics(arGATT.getServices());
                stopServicesTimer();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt arGATT, BluetoothGattCharacteristic arCharacteristic, int arStatus) {
            FPLogFilter.d(TAG, "onCharacteristicRead() called for " + (arGATT.getDevice().getAddress()) + " with characteristic " + (arCharacteristic.getUuid().toString()) + " with value " +
                    FPUtilities.byteArrayToHex(arCharacteristic.getValue()));
            if (arGATT != obBluetoothGatt && obBluetoothGatt != null) {
                FPLogFilter.w(TAG, "Received GATT with memory address " + arGATT.hashCode() + " while referenced GATT has memory address " + obBluetoothGatt.hashCode());
            }
            characteristicRead(arCharacteristic, arStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt arGATT, BluetoothGattCharacteristic arCharacteristic, int arStatus) {
            // Firmware packet writes are not logged to avoid flooding the log
            if (arCharacteristic != obPeripheralFirmwareTransferChar) {
                FPLogFilter.d(TAG,
                        "onCharacteristicWrite() called for " + (arGATT.getDevice().getAddress()) + " with characteristic " + (arCharacteristic.getUuid().toString()));
            }
            if (arGATT != obBluetoothGatt && obBluetoothGatt != null) {
                FPLogFilter.w(TAG, "Received GATT with memory address " + arGATT.hashCode() + " while referenced GATT has memory address " + obBluetoothGatt.hashCode());
            }

            characteristicWrote(arCharacteristic, arStatus);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt arGATT, BluetoothGattDescriptor arDescriptor, int arStatus) {
            FPLogFilter.d(TAG, "onDescriptorWrite() called for " + (arGATT.getDevice().getAddress()) + " with bonding state " + obBluetoothDevice.getBondState() + " and characteristic UUID " +
                    arDescriptor.getCharacteristic().getUuid());
            // The failure counter is reset only for the current instance. Either way the queue is
            // told the write finished, whatever the status.
            if (arGATT != obBluetoothGatt && obBluetoothGatt != null) {
                FPLogFilter.w(TAG, "Received GATT with memory address " + arGATT.hashCode() + " while referenced GATT has memory address " + obBluetoothGatt.hashCode());
            } else {
                obOperationFailedCount = 0;
            }
            if (arStatus != BluetoothGatt.GATT_SUCCESS) {
                FPUtilities.printBLEStatus(TAG, arStatus);
            }
            notifyOperationFinished(FPGattOperation.GATT_OPERATION.DESCRIPTOR_WRITE);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            FPLogFilter.d(TAG, "onDescriptorRead() called for " + (gatt.getDevice().getAddress()));
            if (gatt != obBluetoothGatt && obBluetoothGatt != null) {
                FPLogFilter.w(TAG, "Received GATT with memory address " + gatt.hashCode() + " while referenced GATT has memory address " + obBluetoothGatt.hashCode());
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                FPUtilities.printBLEStatus(TAG, status);
            } else {
                obOperationFailedCount = 0;
            }
            notifyOperationFinished(FPGattOperation.GATT_OPERATION.DESCRIPTOR_READ);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt arGATT, BluetoothGattCharacteristic arCharacteristic) {
            if (arGATT != obBluetoothGatt && obBluetoothGatt != null) {
                FPLogFilter.w(TAG, "Received GATT with memory address " + arGATT.hashCode() + " while referenced GATT has memory address " + obBluetoothGatt.hashCode());
            }
            // Any notification shows the link is alive, so the failure counter starts over.
            obOperationFailedCount = 0;
            characteristicChanged(arCharacteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed RSSI reads are ignored, and the profile keeps its last value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                obServiceProfile.setRSSI(rssi);
            }
        }
    };
}
