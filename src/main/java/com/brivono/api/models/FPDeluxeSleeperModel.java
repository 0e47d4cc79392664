/*
 * Extends the sleeper model with a projector mode and a projector timer. It builds and sends the
 * byte requests that change them, and copies their values in from an FPDeluxeSleeperServiceProfile
 * when the device reports state. It raises the projector-expiring smart message when the reported
 * mode crosses the expiring threshold, and packs every setting of a preset into one five-byte
 * command. Both projector fields are Gson-exposed, so they are serialized along with the rest of
 * the model.
 */
package com.brivono.api.models;

import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.brivono.api.constants.FPBLEConstants;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FPDeluxeSleeperModel extends FPSleeperModel<FPDeluxeSleeperServiceProfile, FPDeluxeSleeperModel>
{
    private static final String TAG = FPDeluxeSleeperModel.class.getSimpleName();

    @Expose
    private SLEEPER_PROJECTOR       obSleeperProjectorMode;
    @Expose
    private TIMER_SETTING           obSleeperProjectorTimer;


    public FPDeluxeSleeperModel(String arUUID, String arName)
    {
        super(arUUID, arName);
    }

    public FPDeluxeSleeperModel(String arUUID, String arName, int arPairingStatus)
    {
        super(arUUID, arName, arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE.DELUXE_SLEEPER);
    }

    public FPDeluxeSleeperModel(JSONObject arJSONObject) throws JSONException
    {
        super(arJSONObject);
    }

    // getters

    public TIMER_SETTING getSleeperProjectorTimer()
    {
        return obSleeperProjectorTimer;
    }
    public SLEEPER_PROJECTOR getSleeperProjectorMode()
    {
        return obSleeperProjectorMode;
    }

    // public methods

    @Override
    public void setDefaults()
    {
        super.setDefaults();
        
        // These projector defaults (20-minute timer, projector off) match the ones
        // FPDeluxeSleeperServiceProfile.setDefaults and getPausedPreset use.
        obSleeperProjectorTimer = TIMER_SETTING.TIMER_VALUE_20_MIN;
        obSleeperProjectorMode = SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF;
    }

    // client projector mode request

    public boolean sendProjectorModeRequest(SLEEPER_PROJECTOR arProjectorModeValue)
    {
        // The bytes come from getProjectorModeRequest, so sending a mode and packing it into a
        // preset use the same encoding; the result is whatever sendRequestToPeripheral reports.
        return sendRequestToPeripheral(getProjectorModeRequest(arProjectorModeValue));
    }

    public byte[] getProjectorModeRequest(SLEEPER_PROJECTOR arProjectorModeValue)
    {
        // Pairs the projector-change control code with the mode's numeric value;
        // sendPresetsForModel takes index 1 of this array as the projector mode nibble.
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_PROJECTOR_CHANGE.getValue(), arProjectorModeValue.getValue());
    }

    // client projector timer request

    public boolean sendProjectorTimerRequest(TIMER_SETTING arTimerValue)
    {
        return sendRequestToPeripheral(getProjectorTimerRequest(arTimerValue));
    }

    public byte[] getProjectorTimerRequest(FPModel.TIMER_SETTING arTimerValue)
    {
        // The generic TIMER_SETTING is first mapped to the projector's own timer enum, so the byte
        // sent carries the projector-specific code rather than the generic timer's value.
        SLEEPER_PROJECTOR_TIMER_SETTING loSleeperProjectorTimerValue = SLEEPER_PROJECTOR_TIMER_SETTING.getSleeperProjectorTimerForTimer(arTimerValue);
        return FPUtilities.prepareData(CLIENT_SLEEPER_CONTROL_CHANGE.SLEEPER_PROJECTOR_TIMER_CHANGE.getValue(), loSleeperProjectorTimerValue.getValue());
    }


    // @NOTE: override required
    @Override
    public void determineSmartMessages(FPDeluxeSleeperServiceProfile arProfile)
    {
        super.determineSmartMessages(arProfile);

        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNewNotifications = new HashMap<FPUIConstants.ISMART_MESSAGE, Boolean>();

        SLEEPER_PROJECTOR loProjectorMode = arProfile.getSleeperProjectorMode();

        // The profile's new mode is compared with the mode this model still holds, so an entry is
        // made only when the two fall on opposite sides of SLEEPER_PROJECTOR_OFF_EXPIRING. If the
        // field already equals the new mode, neither branch fires and the map stays empty. For
        // example, an old OFF and a new OFF_EXPIRING, with OFF numerically lower, map
        // PROJECTOR_EXPIRING to false.
        if (loProjectorMode.getValue() >= SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF_EXPIRING.getValue() && obSleeperProjectorMode.getValue() < SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF_EXPIRING.getValue())
        {
            // The old projector mode is below the expiring state and the new projector mode is expiring.
            loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.PROJECTOR_EXPIRING, false);
        }
        else if (loProjectorMode.getValue() < SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF_EXPIRING.getValue() && obSleeperProjectorMode.getValue() >= SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF_EXPIRING.getValue())
        {
            // The old projector mode is at or above the expiring state and the new projector mode is below it.
            loNewNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.PROJECTOR_EXPIRING, true);
        }

        // Runs even when the map is empty, after the base class has made its own checks.
        checkForNotification(loNewNotifications);
    }


    @Override
    public int getLatestFirmwareVersion() {
        // Fixed version number; no device data is consulted.
        return 1;
    }

    @Override
    protected boolean checkModelUpdated(FPDeluxeSleeperServiceProfile arProfile)
    {
        // The base fields are compared first; the projector checks below can only turn the result
        // to true, never back to false.
        boolean rvUpdated = super.checkModelUpdated(arProfile);

        TIMER_SETTING loProjectorTimer = arProfile.getSleeperProjectorTimer();
        // Enum values are compared by identity, which is exact for enums. A change copies the
        // reported value into the model, so the next comparison sees it.
        if (loProjectorTimer != obSleeperProjectorTimer)
        {
            rvUpdated = true;
            obSleeperProjectorTimer = loProjectorTimer;
        }

        SLEEPER_PROJECTOR loProjectorMode = arProfile.getSleeperProjectorMode();
        if (loProjectorMode != obSleeperProjectorMode)
        {
            rvUpdated = true;
            obSleeperProjectorMode = loProjectorMode;
        }

        return rvUpdated;
    }

    @Override
    public void sendPresetsForModel(FPDeluxeSleeperModel arPresetModel)
    {
        FPLogFilter.v(TAG, "Sent preset model with UUID "+obUUID+ " as \n" + arPresetModel.toString());

        // Byte 0 holds the fixed leading value 16. Bytes 1 to 4 each hold two settings: the first
        // shifted into the high nibble, the second ORed into the low nibble. For example, a
        // projector timer code of 2 and a mode value of 1 give byte 4 = (2 << 4) | 1 = 0x21.
        byte[] loPresetPackagedCommand = new byte[5];
        loPresetPackagedCommand[0] = 16;

        // Byte index 1 is (sound mode << 4 | motion state)
        loPresetPackagedCommand[1] = (byte)(soundModeRequest(arPresetModel.obSoundMode)[1] << 4 | motionRequest(arPresetModel.obSleeperMotion)[1]);

        // Bytes index 2 is (vibrate state << 4 | volume state)
        loPresetPackagedCommand[2] = (byte)(vibrationFreqRequest(arPresetModel.obSleeperVibration)[1] << 4 | sleeperVolumeChangeRequest(arPresetModel.obVolumeLevel)[1]);

        //Byte Index 3 is (sound timer state << 4 | motion timer state)
        loPresetPackagedCommand[3] = (byte)(soundTimerSettingRequest(arPresetModel.obSoundTimerSetting)[1] << 4 | motionTimerRequest(arPresetModel.obSleeperMotionTimer)[1]);

        //Byte Index 4 is (projector timer state << 4 | projector state)
        loPresetPackagedCommand[4] = (byte)(getProjectorTimerRequest(arPresetModel.obSleeperProjectorTimer)[1] << 4 | getProjectorModeRequest(arPresetModel.obSleeperProjectorMode)[1]);

        // The result of sendRequestToPeripheral is dropped, so callers get no success signal from
        // this method.
        sendRequestToPeripheral(loPresetPackagedCommand);
    }

    // override scope for all models
    @Override
    public Type getType()
    {
        // The anonymous TypeToken subclass captures the generic type at runtime so Gson can
        // rebuild this concrete class; getTypeForHashMap does the same for a String-keyed map.
        return new TypeToken<FPDeluxeSleeperModel>(){}.getType();
    }

    // override scope for all models
    @Override
    public Type getTypeForHashMap()
    {
        return new TypeToken<HashMap<String, FPDeluxeSleeperModel>>(){}.getType();
    }

    @Override
    public boolean isPresetActiveForModel(FPDeluxeSleeperModel arPresetModel)
    {
        // A preset is active only when both projector settings match exactly and the base class's
        // checks also pass; the projector checks run first and short-circuit.
        return obSleeperProjectorTimer == arPresetModel.obSleeperProjectorTimer
                && obSleeperProjectorMode == arPresetModel.obSleeperProjectorMode
                && super.isPresetActiveForModel(arPresetModel);
    }

    @Override
    public FPDeluxeSleeperModel getPausedPreset()
    {
        // An empty UUID and name make the result a holder of settings that is not bound to a
        // device.
        FPDeluxeSleeperModel rvPausedSleeperModel = new FPDeluxeSleeperModel("", "");

        // Sound, motion and vibration are all off and volume is at level 0. The timers are filled
        // too, because sendPresetsForModel encodes every field, timers included.
        rvPausedSleeperModel.obSoundMode = SOUND_MODE_SLEEPER.SLEEPER_MODE_SOUND_OFF;
        rvPausedSleeperModel.obSleeperMotionTimer = TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
        rvPausedSleeperModel.obSleeperMotion = SLEEPER_MOTION.SLEEPER_MOTION_OFF;
        rvPausedSleeperModel.obSleeperVibration = SLEEPER_VIBRATION.SLEEPER_VIBRATION_OFF;
        rvPausedSleeperModel.obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        rvPausedSleeperModel.obSoundTimerSetting = TIMER_SETTING.TIMER_VALUE_30_MIN;
        rvPausedSleeperModel.obSleeperProjectorMode = SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF;
        rvPausedSleeperModel.obSleeperProjectorTimer = TIMER_SETTING.TIMER_VALUE_20_MIN;

        return rvPausedSleeperModel;
    }

    @Override
    public String toString() {
        // The projector fields are printed first, followed by the base class's own text.
        return String.format("Deluxe Sleeper :\nProjector Timer: %s\nProjector Mode: %s\n%s",
                obSleeperProjectorTimer.toString(), obSleeperProjectorMode.toString(), super.toString());
    }

    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean isAnyFeatureActive) {
        // The flag is only ever raised: any projector mode other than SLEEPER_PROJECTOR_OFF marks
        // a feature active, and otherwise the caller's value passes to the base class unchanged.
        isAnyFeatureActive = obSleeperProjectorMode != SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_OFF ? true : isAnyFeatureActive;
        super.checkActiveFeaturesAfterModelUpdate(isAnyFeatureActive);
    }
}
