/*
 * Holds the accessory state and movement timer for a motorized peripheral's model, adding both to
 * the base model's fields. The field constructor and setDefaults start them at motor off, lights
 * off, with a continuous timer, while the JSON constructor leaves them to the base constructor.
 * updateModel copies the movement timer from a service profile and reports whether anything
 * changed. isPresetActiveForModel matches a preset only when both fields equal the preset's.
 */
package com.brivono.api.models;

import com.norbeza.api.models.FPModel;
import com.google.gson.annotations.Expose;
import com.brivono.api.constants.FPBLEConstants;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FPMotorizedModel<T extends FPMotorizedServiceProfile, U extends FPMotorizedModel> extends FPConnectBaseModel<T, U>
{
    @Expose	protected FPConnectBaseModel.ACCESSORY_STATE	obAccessoryState;
    @Expose protected FPModel.TIMER_SETTING obMovementTimerSettings;

    public FPMotorizedModel(String arUUID, String arName, int arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE arModelType)
    {
        super(arUUID, arName, arPairingStatus, arModelType);
        obAccessoryState = FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF;
        obMovementTimerSettings = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
    }

    public FPMotorizedModel(JSONObject arJSONObject) throws JSONException
    {
        super(arJSONObject);
    }

    @Override
    public void setDefaults()
    {
        super.setDefaults();
        obAccessoryState = FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF;
        obMovementTimerSettings = FPModel.TIMER_SETTING.TIMER_VALUE_CONTINUOUS;
    }

    public FPConnectBaseModel.ACCESSORY_STATE getAccessoryState()  {   return obAccessoryState;     }
    public FPModel.TIMER_SETTING getMovementTimerSetting()  {   return obMovementTimerSettings;    }

    @Override
    public boolean updateModel(T arProfile)
    {
        boolean rvUpdated = false;

        // The profile's movement timer getter returns the timer decoded from the peripheral
        // payload.
        FPModel.TIMER_SETTING loMovementTimerSetting = arProfile.getMovementTimerSetting();

        if(obMovementTimerSettings != loMovementTimerSetting)
        {
            rvUpdated = true;
            obMovementTimerSettings = loMovementTimerSetting;
        }

        // The base update always runs, even after a timer change, so its fields are refreshed too;
        // either change makes the result true.
        if(super.updateModel(arProfile))    rvUpdated = true;

        return rvUpdated;
    }

    @Override
    public boolean isPresetActiveForModel(U arPresetModel)
    {
        // Enum constants are compared by identity; any mismatch ends the check before the base
        // class compares its own fields.
        if(obAccessoryState != arPresetModel.obAccessoryState)  return false;

        if(obMovementTimerSettings != arPresetModel.obMovementTimerSettings)    return false;

        return super.isPresetActiveForModel(arPresetModel);
    }
}
