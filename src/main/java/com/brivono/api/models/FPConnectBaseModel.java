package com.brivono.api.models;

import android.util.Log;
import android.util.SparseArray;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.interfaces.FPModelListener;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;
import com.google.gson.annotations.Expose;
import com.brivono.api.constants.FPBLEConstants;
import com.brivono.api.models.interfaces.FPSCModelInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to store all the representative data from the Peripheral
 *
 */
public abstract class FPConnectBaseModel<T extends FPConnectBaseServiceProfile, U extends FPConnectBaseModel> extends FPModel<T>
        implements FPSCModelInterface<U> {
    private static final String TAG = FPConnectBaseModel.class.getSimpleName();

    // presets broadcasts keys
    public static final String FP_ACTIVE_PRESET_CHANGED_NOTIF =
            "FP_ACTIVE_PRESET_CHANGED_NOTIF";
    public static final String FP_ACTIVE_PRESET_NAME_KEY = "FP_ACTIVE_PRESET_NAME_KEY";

    // feature active
    public static final String FP_ACTIVE_FEATURES_STATE_CHANGED_NOTIF =
            "FP_ACTIVE_FEATURES_STATE_CHANGED_NOTIF";

    // key is PRESETS_KEY+<model.getUUID>
    public static String PRESETS_KEY = "PRESETS_KEY";
    public static String PRESETS_PAUSE_KEY = "PRESETS_PAUSE_KEY";
    public static String PRESETS_PLAY_KEY = "PRESETS_PLAY_KEY";

    @Expose
    protected FPBLEConstants.VOLUME obVolumeLevel;
    @Expose
    protected FPModel.TIMER_SETTING obSoundTimerSetting;
    protected HashMap<String, U> obPresetsMap;
    protected boolean obIsAnyFeatureActive;

    private String obActivePresetName;

    /**
     * {@inheritDoc}
     */
    public FPConnectBaseModel(String arUUID, String arName, int arPairingStatus,
                              FPBLEConstants.CONNECT_PERIPHERAL_TYPE arModelType) {
        super(arUUID, arName, arPairingStatus, arModelType);
    }

    /**
     * {@inheritDoc}
     */
    public FPConnectBaseModel(JSONObject arJSONObject) throws JSONException {
        super(arJSONObject);
    }

    @Override
    public void setDefaults() {
        // Volume and timer get their defaults before the parent's defaults run, and the stored
        // presets load after them.
        obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        obSoundTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
        super.setDefaults();
        // Models whose UUID contains "FAKE", or that have no UUID, skip loading and start with an
        // empty obPresetsMap.
        if (obUUID!=null && !obUUID.contains("FAKE")){ // presets are not loaded for fake models
            loadPresetsFromStorage();
        } else {
            obPresetsMap = new HashMap<>();
        }
    }

    /**
     * A model is updated with data received from user interactions with the mobile apps, from
     * notifications, or using the peripheral buttons. This method should be called when
     * all the updates are performed to make model changes effective.
     */
    @Override
    public void modelUpdated(){
        // Order matters: the parent applies its updates first, then the active preset is
        // recomputed from the new state, then the active-features flag.
        super.modelUpdated();
        checkPresetsAfterModelUpdate();
        // Passing false clears the active-features flag on every update and notifies listeners if
        // it was set, unless this method is overridden.
        checkActiveFeaturesAfterModelUpdate(false);
    }

    public FPModel.TIMER_SETTING getSoundTimerSetting(){
        return obSoundTimerSetting;
    }

    public FPBLEConstants.VOLUME getVolumeLevel(){
        return obVolumeLevel;
    }

    @Override
    public boolean updateModel(T arProfile) {

        // track a model's changes
        boolean rvUpdated = false;

        FPModel.TIMER_SETTING loSoundTimerSetting = arProfile.getSoundTimerSettings();
        // A null timer from the profile keeps the current setting and is not counted as a change.
        if (obSoundTimerSetting!=loSoundTimerSetting && loSoundTimerSetting!=null){
            rvUpdated = true;
            obSoundTimerSetting = loSoundTimerSetting;
        }

        FPBLEConstants.VOLUME loVolumeLevel = arProfile.getVolumeLevel();
        // A null volume from the profile keeps the current level, as a null timer does above.
        if (loVolumeLevel==null) {
            // a missing volume level is no update
            loVolumeLevel = obVolumeLevel;
        }
        if (obVolumeLevel!=loVolumeLevel ){
            rvUpdated = true;
            obVolumeLevel = loVolumeLevel;
        }

        // call the version of the parent to pick-up update related to such types of models
        if (super.updateModel(arProfile)) {
            rvUpdated = true;
        }
        return rvUpdated;
    }

    public boolean isMuted() {
        return obVolumeLevel==FPBLEConstants.VOLUME.LEVEL_0;
    }

    public boolean sendVolumeChangeRequest(FPConnectBaseModel.SOUND_VOLUME arSoundVolume) {
        return sendRequestToPeripheral(getVolumeChangeRequest(arSoundVolume));
    }

    public byte[] getVolumeChangeRequest(FPConnectBaseModel.SOUND_VOLUME arSoundVolume) {
        // Sends the SOUND_VOLUME step value (0 or 1) using the same command type as an absolute
        // volume level.
        return FPUtilities.prepareData(getVolumeChangeType(), arSoundVolume.getValue());
    }

    public boolean sendVolumeChangeLevelRequest(FPConnectBaseModel.SOUND_VOLUME arSoundVolume) {
        FPBLEConstants.VOLUME loCurrentVolume = getVolumeLevel();

        // This relies on VOLUME constants being declared from lowest to highest. A null current
        // volume gives -1, and both branches then clamp to index 0.
        int loIndex = Arrays.asList(FPBLEConstants.VOLUME.values()).indexOf(loCurrentVolume);
        if (arSoundVolume == SOUND_VOLUME.VOLUME_PLUS){
            // The index is clamped at both ends, so at the top level VOLUME_PLUS re-sends the same
            // level. Any value other than VOLUME_PLUS steps down; at index 0 it stays at 0.
            loIndex = Math.min(loIndex+1, FPBLEConstants.VOLUME.values().length-1);
        } else {
            loIndex = Math.max(loIndex-1, 0);
        }

        FPBLEConstants.VOLUME loNewVolume =  FPBLEConstants.VOLUME.values()[loIndex];

        return sendVolumeChangeLevelRequest(loNewVolume);
    }

    public boolean sendVolumeChangeLevelRequest(FPBLEConstants.VOLUME arSoundVolumeLevel) {
        return sendRequestToPeripheral(getVolumeChangeLevelRequest(arSoundVolumeLevel));
    }

    public byte[] getVolumeChangeLevelRequest(FPBLEConstants.VOLUME arSoundVolumeLevel) {
        return FPUtilities.prepareData(getVolumeChangeType(), arSoundVolumeLevel.getValue());
    }

    public boolean sendSoundTimerSettingRequest(FPModel.TIMER_SETTING arSoundTimerSetting){
        return sendRequestToPeripheral(soundTimerSettingRequest(arSoundTimerSetting));
    }

    public byte[] soundTimerSettingRequest(FPModel.TIMER_SETTING arSoundTimerSetting){
        return FPUtilities.prepareData(getSoundTimerChangeValue(), arSoundTimerSetting.getValue());
    }

    public boolean sendMovementTimerRequest(FPModel.TIMER_SETTING arTimerSetting){
        return sendRequestToPeripheral(getMovementTimerRequest(arTimerSetting));
    }

    @Override
    public boolean isPresetActiveForModel(U arPresetModel) {
        // A preset matches on volume and sound timer only. The enums are compared by identity, so
        // a null field matches only another null.
        return obVolumeLevel==arPresetModel.obVolumeLevel &&
                obSoundTimerSetting==arPresetModel.obSoundTimerSetting;
    }

    @Override
    public String toString() {
        return String.format("Volume: %s\n" +
                        "Sound Timer: %s\n" +
                        "%s",
                obVolumeLevel!=null ? obVolumeLevel.toString() : "Unknown",
                obSoundTimerSetting!=null ? obSoundTimerSetting.toString() : "Unknown",
                super.toString());
    }

    //////////////
    // Presets //
    /////////////

    /**
     * Retrieved the preset from storage and load them in the obPresetsMap  map
     */
    private void loadPresetsFromStorage(){
        // Each model has its own storage entry, keyed as PRESETS_KEY followed by its UUID.
        String loPresetMapAsJson = FPUtilities.getString(FPApiApplication.instance(), PRESETS_KEY+obUUID);
        if (loPresetMapAsJson!=null && !loPresetMapAsJson.isEmpty()) {
            // The stored JSON is a whole map from preset name to model, rebuilt with the type from
            // getTypeForHashMap().
            obPresetsMap = sGson.fromJson(loPresetMapAsJson, getTypeForHashMap());
        } else {
            // no presets have been saved; initialize a new map
            obPresetsMap = new HashMap<>();
        }
    }

    /**
     * Save the presets map into storage; it also checks whether the active preset changed
     */
    private void savePresetsToStorage(){
        // The whole map is rewritten on every save, not just the changed entry.
        String loPresetMapAsJson = sGson.toJson(obPresetsMap, getTypeForHashMap());
        FPUtilities.saveString(FPApiApplication.instance(), PRESETS_KEY+obUUID, loPresetMapAsJson);
        // check if this new state matches any of the presets
        checkPresetsAfterModelUpdate();
    }

    /**
     * Saves the current model state into storage with a preset name.
     * If there is already a preset in storage with the same name, it would be overridden.
     * important note: the preset is loaded from storage as a map of GSON serialized object.
     * @param arPresetKey identify the storage location
     */
    public void savePreset(String arPresetKey) {
        // The Gson round trip gives a separate copy, so later changes to this model do not alter
        // the saved preset.
        U loPresetModel = getSerializedModel();
        savePreset(arPresetKey, loPresetModel);
    }

    /**
     * Saves the given preset model into storage with a preset name.
     * If there is already a preset in storage with the same name, it would be overridden.
     * @param arPresetKey identify the storage location
     * @param arPresetModel model to store in the storage
     */
    public void savePreset(String arPresetKey, U arPresetModel) {

        // important note: the preset is loaded from storage as a map of GSON serialized object.
        if (arPresetModel==null) {
            Log.i(TAG, "Will not save preset because model is null for "+obUUID);
            return;
        }

        // check if already stored; overriding, if that's the case
        if (obPresetsMap ==null){
            // The map is created here if it was never loaded, as for models skipped in
            // setDefaults.
            obPresetsMap = new HashMap<>();
        }
        // An existing preset with the same key is replaced.
        obPresetsMap.put(arPresetKey, arPresetModel);

        // save the preset map
        savePresetsToStorage();
    }

    public boolean hasPreset(String arPresetName) {
        boolean rvHasPreset = false;
        if (obPresetsMap !=null){
            rvHasPreset = obPresetsMap.containsKey(arPresetName);
        }
        return rvHasPreset;
    }

    public U getPreset(String arPresetName) {
        U rvPresetModel = null;
        if (obPresetsMap !=null){
            rvPresetModel = obPresetsMap.get(arPresetName);
        }
        return rvPresetModel;
    }

    /**
     * Send the requests to update the peripheral with the stored preset model.
     * @param arPresetKey identify the preset model
     */
    public boolean sendPreset(String arPresetKey) {

        // handle the pause vs. play active features
        boolean rvWillSendPresets = false;
        // The pause preset is created on first use from getPausedPreset(). Saving it also
        // recomputes the active preset.
        if (PRESETS_PAUSE_KEY.equals(arPresetKey) && !obPresetsMap.containsKey(PRESETS_PAUSE_KEY)){
            // save the preset pause with data that matches the pause settings
            savePreset(PRESETS_PAUSE_KEY, getPausedPreset());
        }
        // Returns true only when the preset exists and canSendRequest() allows it. True means the
        // preset was passed to sendPresetsForModel, not that the peripheral applied it.
        if (obPresetsMap.containsKey(arPresetKey) && canSendRequest()){
            sendPresetsForModel(obPresetsMap.get(arPresetKey));
            rvWillSendPresets = true;
        }
        return rvWillSendPresets;
    }

    /**
     * Returns a copy of the model made by serializing it with Gson and reading it back
     * @return the model object after being serialized
     */
    private U getSerializedModel(){
        String loModelAsString = getModelPresetsAsString();
        U loPresetModel = sGson.fromJson(loModelAsString, getType());
        return loPresetModel;
    }

    private String getModelPresetsAsString(){
        String rvSerializedModel = sGson.toJson(this, getClass());
        FPLogFilter.v(TAG, "Serialized model with UUID "+obUUID+" as \n"+rvSerializedModel);
        return rvSerializedModel;
    }

    public String getActivePresetName() {
        String rvActivePresetName = null;
        // HashMap order is undefined, so if several named presets match the current state, any one
        // of them may be returned. Null means none match.
        Set<Map.Entry<String, U>> loPresetsEntryList = obPresetsMap.entrySet();
        for (Iterator<Map.Entry<String, U>> it = loPresetsEntryList.iterator(); it.hasNext(); ) {
            Map.Entry<String, U> lpPresetEntry = it.next();
            String lpPresetName = lpPresetEntry.getKey();
            U lpPresetModel = lpPresetEntry.getValue();
            // exclude the play and pause presets
            if (!lpPresetName.equals(PRESETS_PLAY_KEY) &&
                    !lpPresetName.equals(PRESETS_PAUSE_KEY) &&
                    isPresetActiveForModel(lpPresetModel)) {
                // active preset found!; break the loop so we can get the lpPresetName
                rvActivePresetName = lpPresetName;
                break;
            }
        }
        return rvActivePresetName;
    }

    public boolean isAnyFeatureActive(){
        return obIsAnyFeatureActive;
    }

    private void checkPresetsAfterModelUpdate() {
        // check if the update match any preset in the storage
        String loActivePresetName = getActivePresetName();
        // Listeners hear only about changes from the last recorded name. The new name may be null
        // when no preset matches.
        if (FPUtilities.compare(loActivePresetName, obActivePresetName)==false){
            // the  active preset need to be updated
            obActivePresetName = loActivePresetName;
            notifyListenersOfActivePresetChange(loActivePresetName);
        }
    }

    /**
     * Sends the pause preset when any feature is active, the play preset otherwise;
     * missing play and pause presets are saved first
     */
    public void sendPlayPausePresetModel(){
        // Both presets must exist before sending. A missing play preset is a snapshot of the
        // current state.
        if (!obPresetsMap.containsKey(PRESETS_PLAY_KEY)) {
            savePreset(PRESETS_PLAY_KEY);
        }
        if (!obPresetsMap.containsKey(PRESETS_PAUSE_KEY)) {
            savePreset(PRESETS_PAUSE_KEY, getPausedPreset());
        }
        // Acts as a toggle: while a feature is active the pause preset is sent; otherwise the play
        // preset restores the last state captured while active.
        if (obIsAnyFeatureActive){
            sendPreset(PRESETS_PAUSE_KEY);
        } else {
            sendPreset(PRESETS_PLAY_KEY);
        }
    }

    /**
     * Updates the active features flag, notifying listeners when it changes, and saves the
     * play preset while a feature is active and the peripheral is connected
     * @param arIsAnyFeatureActive true if any feature is active; otherwise, false
     */
    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean arIsAnyFeatureActive){
        if (obIsAnyFeatureActive!=arIsAnyFeatureActive){
            obIsAnyFeatureActive = arIsAnyFeatureActive;
            activeFeaturesChanged();
        }
        // side effects
        if (obIsAnyFeatureActive && obPeripheralConnStatus==FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED){
            // replace the play preset with the current state
            savePreset(PRESETS_PLAY_KEY);
        }
    }

    private void activeFeaturesChanged() {
        notifyListenersOfActiveFeaturesStateChanged();
    }

    @Override
    protected float getBatterySlope() {
        return 0;
    }

    @Override
    protected float getBatteryOffset() {
        return 0;
    }

    //////////////////
    // Broadcasting //
    /////////////////

    private void notifyListenersOfActivePresetChange(String arNewActivePresetName){
        // The broadcast goes out before the registered listeners are called, with the same preset
        // name (possibly null).
        sendBroadcast(FP_ACTIVE_PRESET_CHANGED_NOTIF, FP_ACTIVE_PRESET_NAME_KEY, arNewActivePresetName);
        if(obModelListeners != null) {
            for (FPModelListener lpListener : obModelListeners) {
                lpListener.notifyActivePresetChanged(arNewActivePresetName);
            }
        }
    }

    private void notifyListenersOfActiveFeaturesStateChanged(){
        sendBroadcast(FP_ACTIVE_FEATURES_STATE_CHANGED_NOTIF);
        if(obModelListeners != null) {
            for (FPModelListener lpListener : obModelListeners) {
                lpListener.notifyActiveFeaturesStateChanged();
            }
        }
    }

    ///////////
    // Enums //
    //////////

    // motor and lights state of the accessory
    public enum ACCESSORY_STATE {
        /**
         * From the names: value 1 means lights on, 2 means motor on, 4 means the 30-second
         * variant. For example 6 = 4 + 2 is MOTOR_ON_LIGHTS_OFF_EXP_30S.
         */
        MOTOR_OFF_LIGHTS_OFF(0),
        MOTOR_OFF_LIGHTS_ON(1),
        MOTOR_ON_LIGHTS_OFF(2),
        MOTOR_ON_LIGHTS_ON(3),
        MOTOR_OFF_LIGHTS_OFF_EXP_30S(4),
        MOTOR_OFF_LIGHTS_ON_EXP_30S(5),
        MOTOR_ON_LIGHTS_OFF_EXP_30S(6),
        MOTOR_ON_LIGHTS_ON_EXP_30S(7);

        private int obMobileState;
        private static final android.util.SparseArray<ACCESSORY_STATE> obLookup = new android.util.SparseArray<>(values().length);
        static {
            for (ACCESSORY_STATE c : values()) {
                // Values are declared in ascending order, which matches SparseArray.append's
                // ascending-key use.
                obLookup.append(c.getValue(), c);
            }
        }

        ACCESSORY_STATE(final int arMobileState) {
            obMobileState = arMobileState;
        }

        public static ACCESSORY_STATE get(int arValue) {
            ACCESSORY_STATE rvValue = obLookup.get(arValue);
            if (rvValue==null){
                // Unknown values fall back to MOTOR_OFF_LIGHTS_OFF instead of returning null.
                rvValue = MOTOR_OFF_LIGHTS_OFF;
            }
            return rvValue;
        }

        public int getValue() {
            return obMobileState;
        }
    }

    public enum SOUND_VOLUME {
        VOLUME_PLUS(0),
        VOLUME_MINUS(1);

        private int obSoundVolume;
        private static final android.util.SparseArray<SOUND_VOLUME> obLookup = new android.util.SparseArray<>(values().length);
        static {
            for (SOUND_VOLUME c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        SOUND_VOLUME(final int arSoundVolume) {
            obSoundVolume = arSoundVolume;
        }

        public static SOUND_VOLUME get(int arValue) {
            SOUND_VOLUME rvValue = obLookup.get(arValue);
            if (rvValue==null){
                // Unknown values fall back to VOLUME_PLUS instead of returning null.
                rvValue = VOLUME_PLUS;
            }
            return rvValue;
        }

        public int getValue() {
            return obSoundVolume;
        }
    }
}
