package com.norbeza.api.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.ble.file_transfer.FPUIFirmwareUpgradeListener;
import com.norbeza.api.config.FPApplicationConfig;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPModelSerializer;
import com.norbeza.api.utilities.FPUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles interaction with the BLE peripherals, as well as providing
 * access to FPModel objects. It holds a FPBLECentralService object which it
 * asks to connect to models, and can be told to trigger writing for a
 * FPPeripheral it controls via the UUID of the FPModel that it holds. It can
 * also supply an array of FPModel objects. It handles model creation and
 * model naming.
 *
 * NOTE: You should access models to get their UUID, name, Peripheral Type, etc.
 * by using the FPModel class getters.
 *
 */
public class FPManager {

    private static FPManager sBrivoNoManager = null;

    /**
     * App context
     */
    private static Context sContext;

    private LinkedHashMap<String, FPModel> obModelsMap;

    private FPBLECentralService obCentralService;

    private static String TAG = FPManager.class.getSimpleName();

    private FPApplicationConfig obAppConfig;

    private FPModelHelper obModelHelper;

    /**
     * Assigned before startService() and registerBackgroundListener() run, so any instance() call
     * made during them returns this object instead of building a second one.
     */
    private FPManager() {
        FPLogFilter.d(TAG, "FPManager() created");
        sBrivoNoManager = this;
        startService();
        registerBackgroundListener();
    }

    /**
     * Leaves obModelsMap untouched when no context is set. A null result from the loader becomes
     * an empty map, so callers never see a null map after a load.
     */
    private void initModels() {
        FPLogFilter.v(TAG, "initModels() called");
        if (sContext != null) {
            obModelsMap = FPModelSerializer.loadModels(sContext);
            if (obModelsMap == null) {
                obModelsMap = new LinkedHashMap<>();
            }
        }
    }

    /**
     * Initializes the manager and reports whether this device is supported.
     */
    public static FPUIConstants.DEVICE_SUPPORT init(Context arContext, FPApplicationConfig arAppConfig, FPModelHelper arModelHelper) {
        FPUIConstants.DEVICE_SUPPORT rvError = FPUIConstants.DEVICE_SUPPORT.SUPPORTED;
        if (arAppConfig != null && arModelHelper != null) {
            // Must be set before the first instance() call below, because instance() throws while
            // sContext is null.
            sContext = arContext;
            // Repeated init() calls reuse the existing manager and replace its config, helper and
            // in-memory models.
            instance().obAppConfig = arAppConfig;
            instance().obModelHelper = arModelHelper;
            instance().initModels();

            // Only the NOT_SUPPORTED result changes here. The manager stays initialised and its
            // models stay loaded on these devices.
            if (FPUtilities.isAmazonDevice() &&
                arContext.getPackageManager().hasSystemFeature(FPBLEConstants.AMAZON_FEATURE_FIRE_TV) &&
                !FPUtilities.isNewGenerationFireTV()) {
                rvError = FPUIConstants.DEVICE_SUPPORT.NOT_SUPPORTED;
            }
        } else {
            rvError = FPUIConstants.DEVICE_SUPPORT.INVALID_ARGUMENT;
        }

        return rvError;
    }

    /**
     * Lazily builds the single manager. Throws NullPointerException until init() has stored a
     * context.
     */
    public static FPManager instance() {
        if (sBrivoNoManager == null) {
            if (sContext == null) {
                throw new NullPointerException("Context is null, don't forget to call init()!");
            }
            sBrivoNoManager = new FPManager();
        }
        return sBrivoNoManager;
    }

    /**
     * @see Context
     */
    public Context context() {
        return sContext;
    }

    /**
     * @return LinkedHashMap of FPModel's
     * @see LinkedHashMap
     * @see FPModel
     * 
     * @note This method returns a snapshot of the current in memory models. To mutate models use
     * the provided methods.
     */
    public LinkedHashMap<String, FPModel> getModelsMap() {
        // The map is null until loaded, and again after the service goes away. It is reloaded from
        // storage here.
        if (obModelsMap == null) {
            initModels();
        }
        // A new map is returned, but it holds the same FPModel objects, so changes made to a model
        // through it are visible to the manager.
        return new LinkedHashMap<>(obModelsMap);
    }

    /**
     * @return ArrayList of FPModel's
     * @see ArrayList
     * @see FPModel
     *
     * @note This method returns a snapshot of the current in memory models. To mutate models use
     * the provided methods.
     */

    public ArrayList<FPModel> getModelsArray(){
        if(obModelsMap == null){
            initModels();
        }
        return new ArrayList<>(obModelsMap.values());
    }

    /**
     * Called to start the BLE central service.
     */
    private void startService() {
        FPLogFilter.v(TAG, "startService() called");
        if (obCentralService == null) {
            // The application context keeps the service start independent of whichever context was
            // passed to init(). The running service hands itself back through setService().
            Context loContext = sContext.getApplicationContext();
            loContext.startService(new Intent(loContext, FPBLECentralService.class));
        }
    }

    /**
     * Set the BLE Service, it is called when service created and destroyed
     */
    void setService(FPBLECentralService arCentralService) {
        obCentralService = arCentralService;
        if (arCentralService == null) {
            //Remove models from memory while the service is gone.
            obModelsMap = null;
        } else if (obModelsMap == null) {
            // A service started again brings the models back before its peripherals need them.
            initModels();
        }
    }

    FPBLECentralService getCentralService() {
        return obCentralService;
    }

    /**
     * Give a UUID, you get back a FPModel.
     * 
     * @param arUUID
     *            UUID of the FPPeripheral that owns the FPModel
     *
     * @return FPModel or null
     * @see FPModel
     */
    public FPModel getModel(String arUUID) {
        // As in getModelsMap(), a map cleared by a stopped service is reloaded from storage, so a
        // peripheral's last broadcasts can still be answered.
        if (obModelsMap == null) {
            initModels();
        }
        return obModelsMap.get(arUUID);
    }

    /**
     * Given a UUID, a FPModel will be retrieved/created for the purposes of
     * connecting to a FPPeripheral discovered via BLE scan, and the name will
     * be retrieved/generated.
     *
     * @param arUUID
     *            UUID of the FPPeripheral that owns the FPModel
     * @param arPeripheralType
     *            Device type of the peripheral
     */
    FPModel getOrCreateModel(String arUUID, FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {
        FPModel rvModel = obModelsMap.get(arUUID);
        int loPairingStatus;
        String loNewModelName;
        // A stored model whose peripheral type differs is replaced. The replacement keeps the user
        // name and is marked PAIRING_SUCCEEDED, and it is saved at once. A brand-new model starts
        // at PAIRING_REQUESTED and is only put in memory.
        if (rvModel == null || rvModel.getPeripheralType() != arPeripheralType) {
            boolean loNeedsToCorrectPeripheralMapping = false;
            if (rvModel != null) {
                // A model exists for this UUID but with a different peripheral type
                loNeedsToCorrectPeripheralMapping = true;
            }

            if (loNeedsToCorrectPeripheralMapping) {
                //If we get to this case, we are dealing with a peripheral that was incorrectly paired.
                //We will fix their relationship for future connections.
                Log.w(TAG, "Correcting incorrect peripheral type with UUID " + arUUID);
                loPairingStatus = FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_SUCCEEDED.getValue();
                loNewModelName = rvModel.getUserName();
            } else {
                loPairingStatus = FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_REQUESTED.getValue();
                loNewModelName = getNameForNewModel(arPeripheralType);
            }
            rvModel = obModelHelper.getNewModel(arUUID, loNewModelName, loPairingStatus, arPeripheralType);
            obModelsMap.put(arUUID, rvModel);
            if (loNeedsToCorrectPeripheralMapping) {
                saveModels();
            }
        }

        return rvModel;
    }

    /**
     * Given a name, get the FPModel object from its internal array.
     * 
     * @param arName
     *            model name to match
     */
    public FPModel getModelFromName(String arName) {
        Collection<FPModel> loModels = obModelsMap.values();
        FPModel rvModel = null;

        // Returns the first match in insertion order. The comparison is case-sensitive, unlike the
        // checks in saveNameForModel().
        for (FPModel lpModel : loModels) {
            if (lpModel.getUserName().equals(arName)) {
                rvModel = lpModel;
                break;
            }
        }
        return rvModel;
    }

    /**
     * Check if there are already models with a model name. If there is, then
     * that name is attempted to be used, appended by a number that renders the
     * name unique.
     *
     * @param arPeripheralType
     *            PERIPHERAL_TYPE of the FPRegisterable item
     * @return Name the model will start out as.
     */
    private String getNameForNewModel(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {
        Collection<FPModel> loModels = obModelsMap.values();
        ArrayList<Integer> loExistingNumbers = new ArrayList<>();
        
        // Numbering is shared by all types with the same base type, so sub-types never reuse each
        // other's numbers.
        FPBLEConstants.PERIPHERAL_TYPE basePeripheralType = obModelHelper.getBasePeripheralType(arPeripheralType);
        
        String loDefaultName = basePeripheralType.toString();
        
        int loNumOfSameType = 0;
        FPModel loModel;
        for (Iterator<FPModel> loIterator = loModels.iterator(); loIterator.hasNext(); ) {
            loModel = loIterator.next();
            if (loModel.getBasePeripheralType() == basePeripheralType) {
                loNumOfSameType++;
            }

            String loName = loModel.getUserName().toUpperCase();
            if (loName.contains(loDefaultName.toUpperCase())) {
                // Trailing digits count as one number, so "X 12" records 12. Otherwise only the
                // last character counts: getNumericValue gives -1 for characters with no numeric
                // value and 0 for '0', and both are dropped. Letters yield 10 to 35 and are kept.
                Matcher loDigits = Pattern.compile("\\d{1,9}$").matcher(loName);
                int loNumber = loDigits.find() ? Integer.parseInt(loDigits.group())
                        : Character.getNumericValue(loName.charAt(loName.length() - 1));
                if (loNumber > 0) {
                    loExistingNumbers.add(loNumber);
                }
            }

        }

        // With no model of this base type, the plain default name is returned without a number.
        if (loNumOfSameType != 0) {
            // When exactly one model shares the base type and still carries the plain default
            // name, it becomes "<default> 1". This happens in memory only, with no save, and frees
            // 1 for the new model. Example: one model "X" leads to "X 1", and the new model gets
            // "X 2".
            if (loNumOfSameType == 1) {
                FPModel loFirstModel = getModelFromName(loDefaultName);
                if (loFirstModel == null || loExistingNumbers.contains(1)) {
                    // No model carries the plain default name, or number 1 is already taken
                } else {
                    loFirstModel.setUserName(loDefaultName + " 1");
                    loExistingNumbers.add(1);
                }
            }
            
            // Picks the smallest unused positive number, filling gaps. Example: "X 1" and "X 3"
            // give "X 2".
            int loLowestPossibleNumber = 1;
            while (loExistingNumbers.contains(loLowestPossibleNumber)) {
                loLowestPossibleNumber++;
            }
            loDefaultName += " " + loLowestPossibleNumber;
        }

        return loDefaultName;
    }

    /**
     * Gives desired model type String.
     * 
     * @param arUUID
     *            The UUID of the model.
     * @return Model's type String or empty String if the model can't be found.
     */
    public String getModelTypeString(String arUUID) {
        // An unknown UUID yields "" rather than null.
        String rvTypeString = "";

        FPModel loModel = obModelsMap.get(arUUID);
        if (loModel != null) {
            rvTypeString = loModel.getPeripheralType().toString();
        }
        return rvTypeString;
    }

    /**
     * Persists models via FPModelSerializer.
     */
    private void saveModels() {
        FPModelSerializer.saveModels(obModelsMap, sContext);
    }

    /**
     * Saves user entered name to FPModel object whose UUID matches the device
     * name to save it to.
     * 
     * @param arNewName
     *            user entered name
     * @param arUUID
     *            deviceHardwareId of the FPModel the app should change.
     *
     * @return If the name saved.
     */
    public boolean saveNameForModel(String arNewName, String arUUID) {
        boolean rvNameSaved = false;

        FPModel loModelToChange = obModelsMap.get(arUUID);
        if (loModelToChange != null) {
            String loOldName = loModelToChange.getUserName();

            //Only save new name if it is different from previous name and not empty.
            if (!arNewName.replaceAll("\\s", "").isEmpty()
                    && !loOldName.equalsIgnoreCase(arNewName)) {
                Collection<FPModel> loModels = obModelsMap.values();

                //If there is only a single model it shouldn't be updated to the new name if
                //it matches the default name of the model type
                if(obModelsMap.size() == 1){
                    String loDefaultText = obModelHelper.getModelName(loModelToChange.getPeripheralType());
                    if(loDefaultText != null && loDefaultText.equalsIgnoreCase(arNewName)){
                        return rvNameSaved;
                    }
                }
                
                // Any model already using the new name, ignoring case, rejects the rename.
                // Otherwise the last model whose name equals the old name, ignoring case, is the
                // one renamed.
                for (FPModel lpModel : loModels) {
                    if (lpModel.getUserName().equalsIgnoreCase(arNewName)) {
                        return rvNameSaved;
                    } else if (lpModel.getUserName().equalsIgnoreCase(loOldName)) {
                        loModelToChange = lpModel;
                    }
                }

                loModelToChange.setUserName(arNewName);
                // Renames are persisted immediately.
                saveModels();
                rvNameSaved = true;
            }
        }
        return rvNameSaved;
    }

    /**
     * Triggers a write of the peripheral state.
     * 
     * @param arUuid
     *            UUID of the FPPeripheral the call is intended for.
     * @param arDataToWrite
     *            byte[] array to send to peripheral
     */
    public void writeStateChangeToPeripheral(String arUuid, byte[] arDataToWrite) {
        FPLogFilter.apiLog(TAG,
                String.format("writeStateChangeToPeripheral called for peripheral with UUID %s", arUuid));
        // Needs the central service to be set. A UUID with no connected peripheral is silently
        // ignored.
        FPPeripheral loPeripheral = obCentralService.getPeripheral(arUuid);
        if (loPeripheral != null) {
            loPeripheral.writePeripheralState(arDataToWrite);
        }
    }

    /**
     * Triggers a write of infrastructure data to a FPPeripheral.
     * 
     * @param arUuid
     *            UUID of the FPPeripheral the call is intended for.
     * @param arDataToWrite
     *            byte[] array to send to peripheral
     */
    public void writeInfrastructureChangeToPeripheral(String arUuid, byte[] arDataToWrite) {
        FPLogFilter.apiLog(TAG,
                String.format("writeInfrastructureChangeToPeripheral called for peripheral with UUID %s", arUuid));
        FPPeripheral loPeripheral = obCentralService.getPeripheral(arUuid);
        if (loPeripheral != null) {
            loPeripheral.writeInfrastructure(arDataToWrite);
        }
    }

    public boolean isInChargeOfFirmwareUpdate(String arUuid) {
        boolean rvIsInChargeOfFirmwareUpdate = false;
        FPPeripheral loPeripheral = obCentralService.getPeripheral(arUuid);
        if (loPeripheral != null) {
            rvIsInChargeOfFirmwareUpdate = loPeripheral.isInChargeOfFWUpdate();
        }
        return rvIsInChargeOfFirmwareUpdate;
    }

    public void connectToPeripheral(String arUuid) {
        FPLogFilter.apiLog(TAG, String.format("connectToPeripheral called for peripheral with UUID %s", arUuid));
        if (obCentralService == null) {
            FPLogFilter.w(TAG, "Cannot connect to peripheral because BLE service is NULL");
            return;
        }

        FPModel loModelToConnectTo = obModelsMap.get(arUuid);
        if (loModelToConnectTo == null) {
            FPLogFilter.apiLog(TAG,
                    String.format("Failed connection attempt because peripheral with UUID %s does not exist", arUuid));
        } else if (!FPApiApplication.instance().foreground()) {
            // No connection attempts while the app is in the background.
            FPLogFilter.apiLog(TAG, "Won't attempt connection to " + arUuid
                    + " because it is a power saving peripheral and we are going to the foreground");
        } else {
            obCentralService.connect(loModelToConnectTo);
        }
    }

    public void disconnectFromPeripheral(String arUUID) {
        FPLogFilter.apiLog(TAG, String.format("disconnectFromPeripheral called for peripheral with UUID %s", arUUID));
        FPPeripheral loPeripheral = obCentralService.getPeripheral(arUUID);
        if (loPeripheral != null) {
            loPeripheral.userInvokedDisconnect();
        } else {
            FPLogFilter.apiLog(TAG,
                    String.format("Failed disconnection attempt because peripheral with UUID %s does not exist", arUUID));
        }
    }

    public void checkIfForegroundServiceRequired() {
        if (obCentralService != null) {
            // Without a running service this does nothing. The helper's answer is applied again
            // the next time this is called.
            boolean loForegroundRequired = obModelHelper.requiresForegroundService();
            obCentralService.setRunAsForegroundService(loForegroundRequired);
        }
    }

    public boolean anyPeripheralsConnected() {
        boolean rvAnyPeripheralConnected = false;
        if (obCentralService != null) {
            rvAnyPeripheralConnected = obCentralService.anyConnected();
        }
        return rvAnyPeripheralConnected;
    }

    public void setShouldReEnableBT(boolean arReEnable) {
        if (obCentralService != null) {
            obCentralService.setShouldReEnableBT(arReEnable);
        }
    }

    public boolean startFirmwareUpgrade(String arUuid, FPUIFirmwareUpgradeListener arFileTransferListener) {
        boolean rvUpgradeStarted = false;
        if (obCentralService != null) {
            FPPeripheral loPeripheral = obCentralService.getPeripheral(arUuid);
            if (loPeripheral != null) {
                rvUpgradeStarted = loPeripheral.initiateFirmwareUpgrade(arFileTransferListener);
            }
        }
        return rvUpgradeStarted;
    }

    public void cancelFirmwareUpgrade(String arUUid) {
        if (obCentralService != null) {
            FPPeripheral loPeripheral = obCentralService.getPeripheral(arUUid);
            if (loPeripheral != null) {
                loPeripheral.cancelFirmwareUpgrade();
            }
        }
    }

    public boolean isUpgradingFirmware(String arUuid) {
        boolean rvIsUpgrading = false;
        if (obCentralService != null) {
            FPPeripheral loPeripheral = obCentralService.getPeripheral(arUuid);
            if (loPeripheral != null) {
                rvIsUpgrading = loPeripheral.isInFWUpgradeMode();
            }
        }
        return rvIsUpgrading;
    }

    public FPApplicationConfig getAppConfig() {
        return obAppConfig;
    }
    
    public FPModelHelper getModelHelper(){
        return obModelHelper;
    }

    private void registerBackgroundListener() {
        // Registered once per manager and never unregistered. The action strings must match those
        // broadcast locally by the app.
        BroadcastReceiver loBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arContext, Intent arIntent) {
                String loAction = arIntent.getAction();
                if (loAction.equals(FPUIConstants.FP_ENTERED_BACKGROUND)) {
                    enteredBackground();
                } else if (loAction.equals(FPUIConstants.FP_ENTERED_FOREGROUND)) {
                    enteredForeground();
                }
            }
        };

        IntentFilter loBackGroundFilter = new IntentFilter();
        loBackGroundFilter.addAction(FPUIConstants.FP_ENTERED_BACKGROUND);
        loBackGroundFilter.addAction(FPUIConstants.FP_ENTERED_FOREGROUND);

        LocalBroadcastManager.getInstance(sContext).registerReceiver(loBroadcastReceiver, loBackGroundFilter);
    }

    private void enteredBackground() {
        // A stopped service has nothing to stop. The service is notified before the models,
        // which are loaded again if the stopped service cleared them.
        if (obCentralService != null) {
            obCentralService.enteredBackground();
        }
        FPModel lpModel;
        for (Iterator<FPModel> loIterator = getModelsArray().iterator(); loIterator.hasNext(); ) {
            lpModel = loIterator.next();
            lpModel.enteredBackground();
        }
    }

    private void enteredForeground() {
        // A missing service is restarted here. Until it reports back through setService(), only
        // the models are told about the foreground change.
        if (obCentralService == null) {
            // The service isn't running, so start it.
            FPLogFilter.w(TAG, "Kick starting BLE service");
            startService();
        } else {
            obCentralService.enteredForeground();
        }

        FPModel lpModel;
        // Needs obModelsMap to be loaded, even when the service had to be restarted.
        for (Iterator<FPModel> loIterator = getModelsArray().iterator(); loIterator.hasNext(); ) {
            lpModel = loIterator.next();
            lpModel.enteredForeground();
        }
    }
}
