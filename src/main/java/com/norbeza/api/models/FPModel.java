package com.norbeza.api.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPBLEFileTransferConstants;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.interfaces.FPModelInterface;
import com.norbeza.api.models.interfaces.FPModelListener;
import com.norbeza.api.notifications.FPNotification;
import com.norbeza.api.notifications.FPNotificationManager;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPModelSerializer;
import com.norbeza.api.utilities.FPTimer;
import com.norbeza.api.utilities.FPUtilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract FPModel that holds various peripheral specific information.
 * FPModel subclasses must implement any expected behavior from
 * FPModelInterface.
 */
public abstract class FPModel<T extends FPServiceProfile> implements
        FPModelInterface<T> {
    //region Fields
    private static final String TAG = FPModel.class.getSimpleName();

    /**
     * Listeners notified of changes to this model
     */
    protected Set<FPModelListener> obModelListeners;
    /**
     * String form of a UUID
     */
    protected String obUUID;
    /**
     * Peripheral type of this model
     */
    protected FPBLEConstants.PERIPHERAL_TYPE obPeripheralType;
    protected Gson sGson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    /**
     * Used to keep track of the current peripheral connection status
     */
    protected FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS obPeripheralConnStatus;
    /**
     * HashMap of the available notifications.
     */
    protected HashMap<FPUIConstants.ISMART_MESSAGE, FPNotification> obNotificationsMap;

    /**
     * Name of the peripheral
     */
    private String obUserName;
    /**
     * Used to keep track of whether this peripheral has been paired to
     */
    private FPBLEPeripheralConstants.PAIRING_STATUS obPairingStatus;
    /**
     * An ADC value representing battery voltage.
     */
    private int obBatteryVoltage;
    /**
     * Indicates that the low battery lockout is active on the peripheral
     * NOTE: This is default to false and it is initialized when LOW_BATTERY_LOCKOUT byte is read from the service
     * profile
     */
    private boolean obLowBatteryLockout;
    /**
     * True when the battery level is at or below the low battery warning level
     */
    private boolean obIsBatteryLow;
    //endregion

    //region Internal "object-oriented"-esque data
    /**
     * Low battery state as last reported through a smart message by determineSmartMessages
     */
    private boolean obIsBatteryLowInternal;

    /**
     * True when firmware has been completed for a peripheral. It is passed to onConnect
     * when the peripheral is reconnected after a firmware update has completed.
     */
    private boolean obWasDoingFirmwareUpdate;

    //region Firmware Update related
    private int obCurrentFirmwareVersion;
    private int obCurrentFirmwareBank;
    private FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS obFirmwareAvailabilityStatus;
    private FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE obFileTransferConnState;
    private FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS obActualFirmwareAvailabilityStatus;
    //endregion

    //region Power Saving
    public static final String FP_FIRMWARE_UPDATE_AVAILABLE_NOTIF = "FP_FIRMWARE_UPDATE_AVAILABLE_NOTIF"; //Intent Filter for Local Broadcast Receiver
    public static final String FP_CONNECTION_CHANGED_NOTIF_NOTIF = "FP_CONNECTION_CHANGED_NOTIF_NOTIF"; //Intent Filter for Local Broadcast Receiver
    public static final String FP_MODEL_UPDATED_NOTIFICATION_NOTIF = "FP_MODEL_UPDATED_NOTIFICATION_NOTIF"; //Intent Filter for Local Broadcast Receiver
    public static final String FP_EXPIRING_NOTIF = "FP_EXPIRING_NOTIF"; //Intent Filter for Local Broadcast Receiver
    public static final String FP_EXPIRED_NOTIF = "FP_EXPIRED_NOTIF"; //Intent Filter for Local Broadcast Receiver
    public static final String FP_COMMAND_ADDED_TO_OFFLINE_QUEUE_KEY = "FP_COMMAND_ADDED_TO_OFFLINE_QUEUE_KEY";
    public static final String FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY = "FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY";
    /**
     * %s is filled with the peripheral UUID, so each model listens for its own broadcast.
     */
    public static final String FP_GATT_QUEUE_EMPTY_NOTIF = "FP_GATT_QUEUE_EMPTY_NOTIF_%s";
    //dictionary keys for saving a model to a file
    public static String NAME_KEY = "NAME";
    public static String UUID_KEY = "UUID";
    public static String PAIRING_KEY = "PAIRING";
    public static String PERIPHERAL_TYPE_KEY = "PERIPHERAL_TYPE";
    public static String FP_SMART_MESSAGE_TYPE_KEY = "FP_SMART_MESSAGE_TYPE_KEY";
    private final static int QUEUE_LIMIT = 5;
    /**
     * Long.MIN_VALUE marks that no connection time is expected. It is reset when a power-saving
     * model connects.
     */
    public static final long EXPECTED_CONNECTION_TIME_UNKNOWN = Long.MIN_VALUE;
    private static final int ADV_INTERVAL_UNKNOWN = -1;
    private static final int LOW_BATTERY_LEVEL_WARNING = 10;
    private final static int UPDATE_IGNORE_THRESHOLD = 200; //Updates are ignored for 200 ms after a request is sent
    private final static int DISCONNECT_TIMER = 120000; //2 min
    private volatile boolean obPostponeUpdates = false;
    private boolean obDidReturnFromForeground;
    private Queue<Pair<QUEUE_REQUEST_TYPE, byte[]>> obOfflineRequestQueue; //Stores requests that couldn't be sent immediately because the peripheral is not connected
    private long obExpectedConnectionTime = EXPECTED_CONNECTION_TIME_UNKNOWN;
    private final Handler sHandler = new Handler(Looper.getMainLooper());
    private FPModel<T>.FPPostponeUpdateTimer obPostponeUpdateTimer;
    private ADVERTISEMENT_INTERVAL obAdvertisementInterval; //Power Saving advertisement interval.
    private T obPostponedUpdateServiceProfile;
    private FPModel<T>.FPGattBroadcastReceiver obGattBroadcastReceiver;
    private FPTimer obAutoDisconnectTimer = new FPTimer(sHandler, DISCONNECT_TIMER) {
        @Override
        protected void timerExpired() {
            FPLogFilter.v(TAG, "timerExpired() called for " + FPModel.this.getUUID());
            // The auto-disconnect is skipped while a firmware update for this peripheral is in
            // progress.
            if (!FPManager.instance().isInChargeOfFirmwareUpdate(obUUID)) { //No ongoing firmware update for this model
                FPModel.this.disconnect();
            }
        }
    };
    //endregion
    //endregion

    //region Constructor

    /**
     * Constructor
     *
     * @param arUUID       UUID of the peripheral.
     * @param arName       Name of the peripheral.
     * @param arPairStatus Pairing status of the peripheral (paired / unpaired)
     * @param arModelType  Peripheral type.
     */
    public FPModel(String arUUID, String arName, int arPairStatus, FPBLEConstants.PERIPHERAL_TYPE arModelType) {
        this.obUUID = arUUID;
        this.obUserName = arName;
        // The int is used as an index into the declaration order of PAIRING_STATUS. A value
        // outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
        this.obPairingStatus = FPBLEPeripheralConstants.PAIRING_STATUS.values()[arPairStatus];
        this.obPeripheralType = arModelType;
        obModelListeners = new LinkedHashSet<>();
        obNotificationsMap = new HashMap<>();
        obOfflineRequestQueue = new LinkedList<>();
        // Starting as true lets shouldConnect allow the first connection while in the foreground.
        obDidReturnFromForeground = true;
        setDefaults();
    }

    public FPModel(JSONObject arJSONObject) throws JSONException {
        // A missing or mistyped key throws JSONException before the main constructor runs.
        this(arJSONObject.getString(UUID_KEY),
                arJSONObject.getString(NAME_KEY),
                arJSONObject.getInt(PAIRING_KEY),
                FPManager.instance().getModelHelper().getPeripheralType(arJSONObject.getInt(PERIPHERAL_TYPE_KEY)));
    }
    //endregion

    //region Getters/Setters

    public JSONObject toJSON() throws JSONException {
        JSONObject rvJSONObject = new JSONObject();

        rvJSONObject.put(NAME_KEY, this.obUserName);
        rvJSONObject.put(UUID_KEY, this.obUUID);
        rvJSONObject.put(PAIRING_KEY, obPairingStatus.getValue());
        rvJSONObject.put(PERIPHERAL_TYPE_KEY, obPeripheralType.getValue());

        return rvJSONObject;
    }

    @Override
    public void setDefaults() {
        // -1 marks an unknown battery voltage until the first profile arrives.
        obBatteryVoltage = FPBLEPeripheralConstants.BATTERY_UNKNOWN; // Unknown battery state
        obPeripheralConnStatus = FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND;
        // A power-saving peripheral is assumed to advertise every four seconds until a profile
        // reports otherwise.
        obAdvertisementInterval = ADVERTISEMENT_INTERVAL.FOUR_SECONDS;
        obExpectedConnectionTime = EXPECTED_CONNECTION_TIME_UNKNOWN;
        obCurrentFirmwareBank = FPBLEFileTransferConstants.FIRMWARE_BANK_UNKNOWN;
        obCurrentFirmwareVersion = FPBLEFileTransferConstants.FIRMWARE_VERSION_UNKNOWN;
        obFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;
        obFileTransferConnState = FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE.NO_PENDING_FT;
        obActualFirmwareAvailabilityStatus = FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.NO_UPDATE_AVAILABLE;
        obWasDoingFirmwareUpdate = false;
    }

    /**
     * Name of the peripheral.
     *
     * @return String
     */
    public String getUserName() {
        return obUserName;
    }

    /**
     * Set the name of the peripheral.
     *
     * @param arName Name of the peripheral.
     */
    public void setUserName(String arName) {
        this.obUserName = arName;
    }

    /**
     * UUID of the peripheral.
     *
     * @return String
     */
    public String getUUID() {
        return obUUID;
    }
    //endregion

    //region Public Logic

    public ArrayList<FPNotification> getNotifications() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(obNotificationsMap.values());
    }

    public FPBLEConstants.PERIPHERAL_TYPE getPeripheralType() {
        return obPeripheralType;
    }

    public FPBLEConstants.PERIPHERAL_TYPE getBasePeripheralType() {
        return obPeripheralType.getBasePeripheralType();
    }

    public FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS getPeripheralConnStatus() {
        return obPeripheralConnStatus;
    }

    public FPBLEPeripheralConstants.PAIRING_STATUS getPairingStatus() {
        return obPairingStatus;
    }

    public int getBatteryVoltage() {
        return obBatteryVoltage;
    }

    public boolean getLowBatteryLockout() {
        return obLowBatteryLockout;
    }

    public boolean isLowBatteryLow() {
        return obIsBatteryLow;
    }

    /**
     * @return int
     */
    public int getBatteryLevel() {
        // The ADC voltage is turned into a percentage using the slope and offset each subclass
        // provides.
        return FPUtilities.calculateBatteryPercentageFromAdcValue(obBatteryVoltage, getBatterySlope(), getBatteryOffset());
    }

    /**
     * Set the pairing status of the peripheral
     *
     * @param arPairStatus FPBLEPeripheralConstants.PAIRING_STATUS value.
     */
    void setPairing(FPBLEPeripheralConstants.PAIRING_STATUS arPairStatus) {
        if (obPairingStatus != arPairStatus) {
            obPairingStatus = arPairStatus;
            // Models are saved only when pairing succeeds. Other status changes are kept in memory
            // only.
            if (arPairStatus == FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_SUCCEEDED)
                FPModelSerializer.saveModels(FPManager.instance().getModelsMap(), FPManager.instance().context());
        }
    }

    public int getCurrentFirmwareBank() {
        return obCurrentFirmwareBank;
    }

    public int getCurrentFirmwareVersion() {
        return obCurrentFirmwareVersion;
    }

    public FPBLEFileTransferConstants.PERIPHERAL_FILE_TRANSFER_CONN_STATE getFileTransferConnState() {
        return obFileTransferConnState;
    }

    public FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS getFirmwareAvailabilityStatus() {
        return obFirmwareAvailabilityStatus;
    }

    public FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS getActualFirmwareAvailabilityStatus() {
        return obActualFirmwareAvailabilityStatus;
    }

    /**
     * @return boolean
     */
    public boolean isFirmwareUpdateAvailable() {
        boolean rvUpdateAvailable = false;
        // Only a connected peripheral can report an available update.
        if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED &&
                obFirmwareAvailabilityStatus == FPBLEFileTransferConstants.FIRMWARE_AVAILABILITY_STATUS.UPDATE_AVAILABLE) {
            rvUpdateAvailable = true;
        }
        return rvUpdateAvailable;
    }

    /**
     * @return FPModel.ADVERTISEMENT_INTERVAL
     */
    public ADVERTISEMENT_INTERVAL getAdvertisementInterval() {
        return obAdvertisementInterval;
    }

    public long getExpectedConnectionTime() {
        return obExpectedConnectionTime;
    }

    public void setExpectedConnectionTime(long arExpectedConnectionTime) {
        this.obExpectedConnectionTime = arExpectedConnectionTime;
    }

    /**
     * Method to be called by Peripherals using Ultra Slow Advertising.
     *
     * @return long
     */
    public long getAdvertisementIntervalInMilliSeconds() {
        // Returns -1 when power saving is not supported. A null interval falls back to four
        // seconds, so 4000 ms is returned.
        long rvAdvertisementIntervalInMilliSeconds = ADV_INTERVAL_UNKNOWN;
        if (supportsPowerSaving()) {
            //If advertisement interval is not set default to FOUR_SECONDS
            switch (this.obAdvertisementInterval == null ? ADVERTISEMENT_INTERVAL.FOUR_SECONDS : this.obAdvertisementInterval) {
                case FOUR_SECONDS: {
                    rvAdvertisementIntervalInMilliSeconds = 4000;
                    break;
                }
                case FIVE_SECONDS: {
                    rvAdvertisementIntervalInMilliSeconds = 5000;
                    break;
                }
                case SEVEN_SECONDS: {
                    rvAdvertisementIntervalInMilliSeconds = 7000;
                    break;
                }
                case EIGHT_SECONDS: {
                    rvAdvertisementIntervalInMilliSeconds = 8000;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return rvAdvertisementIntervalInMilliSeconds;
    }

    //endregion

    //region Peripheral Logic

    /**
     * Update the model's information given a Service Profile.
     *
     * @param arProfile Service Profile
     *
     * @return boolean value that indicates if UI should be updated or not.
     */
    @Override
    public boolean updateModel(T arProfile) {
        boolean rvUpdated = false;

        int loBatteryVoltage = arProfile.getBatteryVoltage();
        if (obBatteryVoltage != loBatteryVoltage) {
            rvUpdated = true;
            this.obBatteryVoltage = loBatteryVoltage;
            // The level is computed after the new voltage is stored, because getBatteryLevel reads
            // the field. A level of exactly 10 counts as low.
            this.obIsBatteryLow = getBatteryLevel() <= LOW_BATTERY_LEVEL_WARNING; // Set low battery flag for low battery warning
        }

        boolean loLowBatteryLockout = arProfile.getLowBatteryLockout();
        // A lockout that was true while connected latches: new profile values are ignored until
        // the model is no longer CONNECTED. The status checked here is the one from before this
        // call, because the connection status is only replaced further down. Whenever this branch
        // runs it reports an update, even if the value did not change.
        if (this.obLowBatteryLockout == false || this.obPeripheralConnStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
            rvUpdated = true;
            this.obLowBatteryLockout = loLowBatteryLockout;
            if (this.obLowBatteryLockout == true)
            {
                // Cancelling all pending requests when LBL is enabled
                cancelAllRequestInQueue();
            }
        }

        if (obAdvertisementInterval != arProfile.getAdvertisementInterval()) {
            rvUpdated = true;
            this.obAdvertisementInterval = arProfile.getAdvertisementInterval();
        }

        FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS loNewPeripheralConnStatus = arProfile.getMobileDeviceConnStatus();
        FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS loOldPeripheralConnStatus = this.obPeripheralConnStatus;

        if (this.obPeripheralConnStatus != loNewPeripheralConnStatus && loNewPeripheralConnStatus != null) {
            rvUpdated = true;
            this.obPeripheralConnStatus = loNewPeripheralConnStatus;
            // connectionChanged runs before listeners are told, and it reads
            // obPeripheralConnStatus, so the field must already hold the new status. A null status
            // from the profile is ignored and never replaces the stored one.
            connectionChanged(loOldPeripheralConnStatus);

            notifyListenersOfConnectionChange();
            // An update is available only while connected, so its notice goes out again now
            if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
                notifyListenersFirmwareUpdateInfoChanged();
            }
        }

        if (obPeripheralConnStatus != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
            // While not connected, every update posts another clearing pass to the main thread.
            clearNotificationsMap();
        }

        return rvUpdated;
    }

    /**
     * Log output for peripherals.
     *
     * @return String
     */
    @Override
    public String toString() {
        FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS loConnStatus =
                this.obPeripheralConnStatus != null ? this.obPeripheralConnStatus : FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND;

        // Only the low byte of the voltage is shown. For example, -1 prints 0xFF and 0x1A3 prints
        // 0xA3.
        return String.format("Conn Status: %s\nBattery Voltage: 0x%X\n\n ",
                loConnStatus != null ? loConnStatus.toString() :
                        FPApiApplication.instance().getString(R.string.model_unknown),
                obBatteryVoltage & 0xFF);
    }

    void updateFirmwareInformation(FPServiceProfile arService) {
        obCurrentFirmwareBank = arService.getCurrentFirmwareBank();
        obCurrentFirmwareVersion = arService.getCurrentFirmwareVersion();
        obFirmwareAvailabilityStatus = arService.getFirmwareAvailabilityStatus();
        obFileTransferConnState = arService.getFileTransferConnState();
        obActualFirmwareAvailabilityStatus = arService.getActualFirmwareAvailabilityStatus();

        notifyListenersFirmwareUpdateInfoChanged();
    }

    //endregion

    //region FPPeripheralInterface Implementation

    /**
     * Triggered by updateModel method. If peripheral's connection state has been changed, then logic
     * can be placed in this method.
     *
     * @param arPreviousConnStatus Old connection status.
     */
    protected void connectionChanged(FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS arPreviousConnStatus) {
        //Re-enable peripheral updates once the peripheral is no longer connected
        if (arPreviousConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED)
            obPostponeUpdates = false;

        if (supportsPowerSaving()) {
            //Did connect
            if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
                obDidReturnFromForeground = false;
                obExpectedConnectionTime = EXPECTED_CONNECTION_TIME_UNKNOWN;
                // Queued requests are flushed before onConnect and before listeners hear of the
                // connection.
                sendAllRequestInQueue();
            } else if (arPreviousConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
                obAutoDisconnectTimer.stop();
                // Resetting this lets the low-battery-level message be posted again on the next
                // connection.
                obIsBatteryLowInternal = false;
            }
            if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_NOT_FOUND ||
                    obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_ANOTHER_MASTER) {
                // Requests are dropped when the peripheral is gone or held by another master.
                // Other disconnected states keep the queue.
                cancelAllRequestInQueue();
            }
        }
        if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
            // The flag is handed to onConnect and then cleared. The ANOTHER_MASTER state clears it
            // too, while other disconnected states keep it, so a reconnect after a firmware update
            // is still reported as such.
            onConnect(obWasDoingFirmwareUpdate);
            obWasDoingFirmwareUpdate = false;
        } else if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_PERIPHERAL_ANOTHER_MASTER)
            obWasDoingFirmwareUpdate = false;
    }

    @Override
    public void onConnect(boolean arConnectedAfterFirmwareUpdate) {
        FPLogFilter.v(TAG, "onConnect() called for " + obUUID);
    }

    public final void firmwareUpdateCompleted() {
        FPLogFilter.v(TAG, "firmwareUpdateCompleted called for " + obUUID);
        obWasDoingFirmwareUpdate = true;
    }

    @Override
    public void determineSmartMessages(T arProfile) {
        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<>();

        final boolean loIsConnected = arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED;

        boolean loLowBatteryLockout = arProfile.getLowBatteryLockout();
        // This compares against the lockout the model still holds, so it only sees a change if it
        // runs before updateModel stores the new value. A value of false in the map means post the
        // message and true means remove it.
        if (loLowBatteryLockout != this.getLowBatteryLockout()) {
            if (loLowBatteryLockout && loIsConnected) {
                loNewNotifications.put(FPUIConstants.SMART_MESSAGE.LOW_BATTERY_LOCKOUT, false);
            } else if (!loIsConnected) {
                loNewNotifications.put(FPUIConstants.SMART_MESSAGE.LOW_BATTERY_LOCKOUT, true);
            }
        }

        if (this.obIsBatteryLowInternal != this.isLowBatteryLow()) {
            if (this.isLowBatteryLow() && loIsConnected) {
                // Only the post branch records the new state. In the removal branch the internal
                // flag stays different, so removal is requested again on each call until the two
                // match. checkForNotification skips types that have nothing posted.
                this.obIsBatteryLowInternal = this.isLowBatteryLow();
                loNewNotifications.put(FPUIConstants.SMART_MESSAGE.LOW_BATTERY_LEVEL, false);
            } else {
                loNewNotifications.put(FPUIConstants.SMART_MESSAGE.LOW_BATTERY_LEVEL, true);
            }
        }

        checkForNotification(loNewNotifications);
    }

    private void clearNotificationsMap() {
        // The removal is deferred to the main thread. checkForNotification removes each posted
        // entry and asks for its alert to be removed, and then whatever is left is cleared.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (obNotificationsMap != null && !obNotificationsMap.isEmpty()) {
                    HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNotifsToRemove = new HashMap<>();
                    for (Map.Entry<FPUIConstants.ISMART_MESSAGE, FPNotification> loEntry : obNotificationsMap.entrySet()) {
                        loNotifsToRemove.put(loEntry.getKey(), true);
                    }
                    checkForNotification(loNotifsToRemove);
                    obNotificationsMap.clear();
                }
            }
        });
    }

    @Override
    public void checkForNotification(HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> arNewNotification) {
        for (Map.Entry<FPUIConstants.ISMART_MESSAGE, Boolean> loEntry : arNewNotification.entrySet()) {
            boolean loExpired = loEntry.getValue();
            final FPUIConstants.ISMART_MESSAGE loNOTIF = loEntry.getKey();
            if (!loExpired) {
                FPLogFilter.d(TAG, "Posting notification of type " + loNOTIF + " for " + obUUID);
                final FPNotification loFPNotification = new FPNotification(obUUID, loNOTIF);
                // The map is updated at once, but the alert is added later on the main thread.
                // Posting a type that is already present replaces its map entry.
                obNotificationsMap.put(loNOTIF, loFPNotification);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FPNotificationManager.instance().addAlert(loFPNotification);
                    }
                });
            } else {
                FPLogFilter.d(TAG, "Removing notification of type " + loNOTIF + " for " + obUUID);
                final FPNotification loFPNotification = obNotificationsMap.remove(loNOTIF);
                // Removing a type that was never posted, or was already removed, does nothing.
                if (loFPNotification == null) continue; //Nothing posted for this type
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FPNotificationManager.instance().removeAlert(loFPNotification);
                    }
                });
            }
        }
    }

    @Override
    public void modelUpdated() {
        notifyListenersOfCharacteristicChange();
    }

    //endregion

    //region Listener Helper Stuff

    /**
     * Register a listener with this peripheral.
     *
     * @param arModelListener FPModelListener that is responsible for handling notifications with this peripheral.
     */
    public void registerAsListener(FPModelListener arModelListener) {
        if (this.obModelListeners == null) {
            obModelListeners = new LinkedHashSet<>();
        }
        // LinkedHashSet keeps registration order and ignores a listener that is already
        // registered.
        obModelListeners.add(arModelListener);
    }

    /**
     * Unregister a listener with this peripheral. This is recommended
     * to do when FPModelListener is destroyed.
     *
     * @param arModelListener FPModelListener that is responsible for handling notifications with this peripheral.
     */
    public void unregisterAsListener(FPModelListener arModelListener) {
        if (this.obModelListeners != null) {
            this.obModelListeners.remove(arModelListener);
        }
    }

    /**
     * Notify listeners that the firmware update information has changed via the "notifyFirmwareUpdateAvailable" method.
     */
    protected void notifyListenersFirmwareUpdateInfoChanged() {
        sendBroadcast(FP_FIRMWARE_UPDATE_AVAILABLE_NOTIF);
        if (obModelListeners != null) {
            // The loop walks the live set. A listener that registers or unregisters inside its
            // callback makes LinkedHashSet throw ConcurrentModificationException.
            for (FPModelListener lpListener : obModelListeners) {
                lpListener.notifyFirmwareUpdateAvailable();
            }
        }
    }

    /**
     * Notify listeners that the connection has changed via the "notifyConnectionChanged" method.
     */
    protected void notifyListenersOfConnectionChange() {
        sendBroadcast(FP_CONNECTION_CHANGED_NOTIF_NOTIF);
        if (obModelListeners != null) {
            for (FPModelListener lpListener : obModelListeners) {
                lpListener.notifyConnectionChanged(obUUID);
            }
        }
    }

    /**
     * Notify listeners that characteristics have changed via the "notifyCharacteristicsChanged" method.
     */
    protected void notifyListenersOfCharacteristicChange() {
        sendBroadcast(FP_MODEL_UPDATED_NOTIFICATION_NOTIF);
        if (obModelListeners != null) {
            for (FPModelListener lpListener : obModelListeners) {
                lpListener.notifyCharacteristicsChanged();
            }
        }
    }

    /**
     * Notify listeners that a Smart Notification will expire soon via the "notifyExpiring" method.
     *
     * @param arNotification Notification expiring.
     */
    protected void notifyListenersOfExpiringNotification(FPUIConstants.ISMART_MESSAGE arNotification) {
        sendBroadcast(FP_EXPIRING_NOTIF, FP_SMART_MESSAGE_TYPE_KEY, arNotification.toString());
        if (obModelListeners != null) {
            for (FPModelListener lpListener : obModelListeners) {
                lpListener.notifyExpiring(arNotification);
            }
        }
    }

    /**
     * Notify listeners that a Smart Notification has expired via the "notifyExpired" method.
     *
     * @param arNotification Notification expired.
     */
    protected void notifyListenersOfExpiredNotification(FPUIConstants.ISMART_MESSAGE arNotification) {
        sendBroadcast(FP_EXPIRED_NOTIF, FP_SMART_MESSAGE_TYPE_KEY, arNotification.toString());
        if (obModelListeners != null) {
            for (FPModelListener lpListener : obModelListeners) {
                lpListener.notifyExpired(arNotification);
            }
        }
    }

    /**
     * Sends a state change request to peripheral with the given data.
     *
     * @param arDataToSend Byte representing the control command to send
     *
     * @return boolean True if data was sent to peripheral, false if an error occurred.
     */
    protected boolean sendRequestToPeripheral(byte[] arDataToSend) {
        // With power saving, requests go through the offline queue, and true can mean queued
        // rather than written.
        return supportsPowerSaving() ? handleRequest(QUEUE_REQUEST_TYPE.STATE_CHANGE, arDataToSend) : sendRequestToPeripheralInternal(arDataToSend);
    }

    private boolean sendRequestToPeripheralInternal(byte[] arDataToSend) {
        boolean rvDidSendRequest = false;
        if (arDataToSend != null && canSendRequest()) {
            rvDidSendRequest = true;
            FPManager.instance().writeStateChangeToPeripheral(obUUID, arDataToSend);
            // The write comes first, then updates may be held back until the GATT queue drains and
            // 200 ms pass.
            checkIfUpdatesShouldBePostponed(); //Model updates may be held back for a short time after a request is sent
        }

        return rvDidSendRequest;
    }

    /**
     * Sends an infrastructure related change request to peripheral with the given data.
     *
     * @param arDataToSend Byte representing the control command to send
     *
     * @return boolean True if data was sent to peripheral, false if an error occurred.
     */
    protected boolean sendInfrastructureRequestToPeripheral(byte[] arDataToSend) {
        return supportsPowerSaving() ? handleRequest(QUEUE_REQUEST_TYPE.INFRASTRUCTURE_CHANGE, arDataToSend) : sendInfrastructureRequestToPeripheralInternal(arDataToSend);
    }

    private boolean sendInfrastructureRequestToPeripheralInternal(byte[] arDataToSend) {
        boolean rvDidSendRequest = false;
        if (arDataToSend != null && canSendRequest()) {
            rvDidSendRequest = true;
            FPManager.instance().writeInfrastructureChangeToPeripheral(obUUID, arDataToSend);
        }

        return rvDidSendRequest;
    }

    //endregion

    //region Connection Logic

    public boolean valuesUnknown() {
        boolean rvValuesUnknown = false;
        // obPeripheralConnStatus is set by setDefaults, and updateModel never stores null.
        // Disconnected states other than these three count as known values.
        switch (obPeripheralConnStatus) {
            case NOT_CONNECTED_PERIPHERAL_NOT_FOUND:
            case NOT_CONNECTED_BT_TURNED_OFF:
            case NOT_CONNECTED_BT_RESET_REQUESTED: {
                rvValuesUnknown = true;
                break;
            }
            default:
                break;
        }
        return rvValuesUnknown;
    }

    /**
     * Disconnect from a peripheral.
     */
    public void disconnect() {
        FPLogFilter.i(TAG, "disconnect() called for " + obUUID);
        FPManager.instance().disconnectFromPeripheral(obUUID);
    }

    /**
     * Attempt to connect to the peripheral.
     */
    public void connect() {
        FPLogFilter.i(TAG, "connect() called for " + obUUID);
        FPManager.instance().connectToPeripheral(obUUID);
    }

    private boolean handleRequest(QUEUE_REQUEST_TYPE arRequestType, byte[] arDataToSend) {
        boolean rvRequestAccepted = true;
        if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
            // When connected, each request starts the 120000 ms auto-disconnect timer. The return
            // value is true even if the internal send refused the data, so true here means
            // accepted, not written.
            obAutoDisconnectTimer.start();
            if (arRequestType == QUEUE_REQUEST_TYPE.STATE_CHANGE) {
                sendRequestToPeripheralInternal(arDataToSend);
            } else {
                sendInfrastructureRequestToPeripheralInternal(arDataToSend);
            }
        } else if (obOfflineRequestQueue.size() >= QUEUE_LIMIT) {
            FPLogFilter.v(TAG, "handleRequest() called, but queue is full");
            rvRequestAccepted = false;
        } else {
            FPLogFilter.v(TAG, "handleRequest() called. Will add " + FPUtilities.byteArrayToHex(arDataToSend) + " to offline queue for "+getUUID()+" with request type " + arRequestType);
            obOfflineRequestQueue.add(new Pair<>(arRequestType, arDataToSend));
            // Every queued request asks for a connection. The queue is flushed by
            // connectionChanged once the status becomes CONNECTED, or dropped if the peripheral is
            // not found or is held by another master.
            connect();
            FPApiApplication.instance().sendBroadcast(new Intent(FP_COMMAND_ADDED_TO_OFFLINE_QUEUE_KEY).putExtra(UUID_KEY, obUUID));
        }
        return rvRequestAccepted;
    }

    @Override
    public boolean supportsPowerSaving() {
        return false;
    }

    protected boolean canSendRequest() {
        // With power saving, a request is allowed in any state except
        // not-paired-and-not-in-pairing-mode. Without power saving, the model must be CONNECTED.
        return (supportsPowerSaving() && getPeripheralConnStatus() != FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.NOT_CONNECTED_NOT_PAIRED_PERIPHERAL_NOT_IN_PAIRING_MODE) || obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED;
    }

    protected synchronized boolean canUpdateModel(T arLastServiceProfile) {
        //Remember the latest profile so it can be applied once postponed updates resume
        if (arLastServiceProfile != null)
            obPostponedUpdateServiceProfile = arLastServiceProfile;
        // This always remembers the latest non-null profile, even when updates are allowed. It is
        // synchronized because the postpone flag is also written from timer expiry and from
        // connectionChanged.
        return !obPostponeUpdates;
    }
    //endregion

    //region Power Saving Related
    public boolean shouldConnect() {
        boolean rvShouldConnect = true;
        // With power saving and no firmware update in progress, the model never connects in the
        // background. In the foreground it also stays off when nothing calls for a connection: no
        // return from the background, no firmware update, no queued requests, and the peripheral
        // is already paired.
        if (supportsPowerSaving() && !FPManager.instance().isInChargeOfFirmwareUpdate(obUUID)) { //Peripheral supports power saving and no firmware update is in progress for it
            if (!FPApiApplication.instance().foreground()) { //App is in background
                rvShouldConnect = false;
            } else if (!obDidReturnFromForeground && !obWasDoingFirmwareUpdate && obOfflineRequestQueue.isEmpty() && obPairingStatus == FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_SUCCEEDED) { //We didnt return from background or do a FW update, there are no pending requests to be sent and peripheral is paired
                rvShouldConnect = false;
            }
        }
        return rvShouldConnect;
    }

    public void enteredForeground() {
        if (supportsPowerSaving()) {
            // Marking the return lets shouldConnect allow this connection even with an empty
            // queue.
            obDidReturnFromForeground = true;
            connect();
        }
    }

    public void enteredBackground() {
        if (supportsPowerSaving()) {
            obDidReturnFromForeground = false;
            // During this peripheral's firmware update, both the queue and the connection are
            // kept.
            if (!FPManager.instance().isInChargeOfFirmwareUpdate(obUUID)) {
                cancelAllRequestInQueue();
                disconnect();
            }
        }
    }

    private void sendAllRequestInQueue() {
        // Requests go out in the order they were queued, each one subject to canSendRequest. The
        // queue is emptied whether or not each send succeeded, and the broadcast goes out even
        // when nothing was queued.
        for (Pair<QUEUE_REQUEST_TYPE, byte[]> lpQueuedRequest : obOfflineRequestQueue) {
            QUEUE_REQUEST_TYPE lpRequestType = lpQueuedRequest.first;
            byte[] lpDataToSend = lpQueuedRequest.second;
            FPLogFilter.v(TAG, "sending queued request with data " + FPUtilities.byteArrayToHex(lpDataToSend) + " for "+getUUID()+" with request type " + lpRequestType);
            if (lpRequestType == QUEUE_REQUEST_TYPE.STATE_CHANGE) {
                sendRequestToPeripheralInternal(lpDataToSend);
            } else {
                sendInfrastructureRequestToPeripheralInternal(lpDataToSend);
            }
        }
        obOfflineRequestQueue.clear();
        obAutoDisconnectTimer.start();
        FPApiApplication.instance().sendBroadcast(new Intent(FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY).putExtra(UUID_KEY, obUUID));
    }

    private void cancelAllRequestInQueue() {
        FPLogFilter.i(TAG, "Power Saving - cancelAllRequestInQueue called for " + obUUID);
        obOfflineRequestQueue.clear();
        // The same "sent" broadcast is used, so receivers treat a cancelled queue the same as a
        // sent one.
        FPApiApplication.instance().sendBroadcast(new Intent(FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY).putExtra(UUID_KEY, obUUID));
    }

    /**
     * Send request to update the peripheral's advertisement rate.
     *
     * @param arAdvertisementInterval Advertisement interval
     *
     * @return boolean True if data was sent to peripheral, false if an error occurred.
     */
    public boolean sendUltraSleepChangeCommand(ADVERTISEMENT_INTERVAL arAdvertisementInterval) {
        // Without power saving this always returns false. With power saving it may queue the
        // command until the next connection.
        return !supportsPowerSaving() ? false : sendInfrastructureRequestToPeripheral(FPUtilities.prepareData(FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_SET_ULTRA_SLEEP_DURATION_STATE, arAdvertisementInterval.getValue()));
    }

    /**
     * If update delay is enabled, postpones model updates until the GATT queue has been emptied
     * and a further 200ms have passed.
     */
    private void checkIfUpdatesShouldBePostponed() {
        if (FPManager.instance().getAppConfig().isUpdateDelayEnabled()) {
            FPLogFilter.d(TAG, "checkIfUpdatesShouldBePostponed() called");
            obPostponeUpdates = true;
            if (obPostponeUpdateTimer == null) {
                // The timer and the receiver are created and registered only once per model, on
                // the first postponement.
                obPostponeUpdateTimer = new FPPostponeUpdateTimer(UPDATE_IGNORE_THRESHOLD);
                obGattBroadcastReceiver = new FPGattBroadcastReceiver();
                registerForBroadcast(obGattBroadcastReceiver, String.format(FP_GATT_QUEUE_EMPTY_NOTIF, obUUID));
            }
            // The timer is stopped here so the 200 ms window only begins when the GATT-queue-empty
            // broadcast arrives. Each new request therefore pushes the window back.
            obPostponeUpdateTimer.stop();
        }
    }

    private void registerForBroadcast(BroadcastReceiver arBroadcastReceiver, String arNotificationKey) {
        IntentFilter loIntentFilter = new IntentFilter(arNotificationKey);
        FPApiApplication.instance().registerLocalReceiver(arBroadcastReceiver, loIntentFilter);
    }

    private void unregisterFromBroadcast(BroadcastReceiver arBroadcastReceiver) {
        FPApiApplication.instance().unregisterLocalReceiver(arBroadcastReceiver);
    }

    protected void sendBroadcast(String arNotificationKey) {
        Intent loIntent = new Intent(arNotificationKey);
        loIntent.putExtra(UUID_KEY, obUUID);
        FPApiApplication.instance().sendBroadcast(loIntent);
    }

    protected void sendBroadcast(String arNotificationKey, String arExtraKey, String arExtraValue) {
        Intent loIntent = new Intent(arNotificationKey);
        loIntent.putExtra(UUID_KEY, obUUID);
        loIntent.putExtra(arExtraKey, arExtraValue);
        FPApiApplication.instance().sendBroadcast(loIntent);
    }

    //endregion

    //region Abstract Methods

    protected abstract float getBatteryOffset();

    protected abstract float getBatterySlope();

    //endregion

    public enum TIMER_SETTING {
        TIMER_VALUE_5_MIN(0),
        TIMER_VALUE_10_MIN(1),
        TIMER_VALUE_15_MIN(2),
        TIMER_VALUE_20_MIN(3),
        TIMER_VALUE_25_MIN(4),
        TIMER_VALUE_30_MIN(5),
        TIMER_VALUE_35_MIN(6),
        TIMER_VALUE_40_MIN(7),
        TIMER_VALUE_45_MIN(8),
        TIMER_VALUE_50_MIN(9),
        TIMER_VALUE_60_MIN(10),
        TIMER_VALUE_90_MIN(11),
        TIMER_VALUE_120_MIN(12),
        TIMER_VALUE_150_MIN(13),
        TIMER_VALUE_180_MIN(14),
        TIMER_VALUE_CONTINUOUS(15),
        TIMER_VALUE_240_MIN(16),
        /**
         * Lookups use the wire value, not the declaration position: 360 minutes is 32, not 17. An
         * unknown value falls back to TIMER_VALUE_10_MIN.
         */
        TIMER_VALUE_360_MIN(32),;
        private static final SparseArray<TIMER_SETTING> obLookup = new SparseArray<>(TIMER_SETTING.values().length);

        static {
            for (TIMER_SETTING c : TIMER_SETTING.values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obTimerSetting;

        TIMER_SETTING(int arTimerSetting) {
            this.obTimerSetting = arTimerSetting;
        }

        public static TIMER_SETTING get(int arValue) {
            TIMER_SETTING rvValue = obLookup.get(arValue);
            if (rvValue == null) {
                rvValue = TIMER_VALUE_10_MIN;
            }
            return rvValue;
        }

        public int getValue() {
            return this.obTimerSetting;
        }
    }

    /**
     * Used by models implementing FPModel
     */
    public enum QUEUE_REQUEST_TYPE {
        STATE_CHANGE,
        INFRASTRUCTURE_CHANGE
    }

    /**
     * Advertisement interval reported by peripheral.
     */
    public enum ADVERTISEMENT_INTERVAL {
        FOUR_SECONDS(0),
        FIVE_SECONDS(1),
        SEVEN_SECONDS(2),
        EIGHT_SECONDS(3);
        private static final SparseArray<ADVERTISEMENT_INTERVAL> obLookup = new SparseArray<>(ADVERTISEMENT_INTERVAL.values().length);

        static {
            for (ADVERTISEMENT_INTERVAL c : ADVERTISEMENT_INTERVAL.values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obAdvertisementInterval;

        ADVERTISEMENT_INTERVAL(int arAdvertisementInterval) {
            this.obAdvertisementInterval = arAdvertisementInterval;
        }

        /**
         * An unknown wire value falls back to FOUR_SECONDS.
         */
        public static ADVERTISEMENT_INTERVAL get(int arValue) {
            ADVERTISEMENT_INTERVAL rvValue = obLookup.get(arValue);
            if (rvValue == null) {
                rvValue = FOUR_SECONDS;
            }
            return rvValue;
        }

        public int getValue() {
            return this.obAdvertisementInterval;
        }
    }

    private class FPPostponeUpdateTimer extends FPTimer {

        FPPostponeUpdateTimer(long arTimerDuration) {
            super(arTimerDuration);
        }

        @Override
        protected void timerExpired() {
            FPLogFilter.d(TAG, "FPPostponeUpdateTimer.timerExpired() called for " + obUUID);
            // On expiry, updates resume and the last profile seen by canUpdateModel is applied
            // again through updateModel. That stored profile is never cleared, so each expiry
            // replays the latest one.
            obPostponeUpdates = false;
            if (obPostponedUpdateServiceProfile != null) //If we didnt postpone update, then ignore
                updateModel(obPostponedUpdateServiceProfile);
        }
    }

    private class FPGattBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arContext, Intent arIntent) {
            String loAction = arIntent.getAction();
            // The action contains this model's UUID, so a receiver ignores empty-queue broadcasts
            // meant for other peripherals.
            if (loAction.equals(String.format(FP_GATT_QUEUE_EMPTY_NOTIF, obUUID))) {
                FPLogFilter.d(TAG, "Gatt queue has been emptied for " + obUUID);
                obPostponeUpdateTimer.start();
            }
        }
    }
}
