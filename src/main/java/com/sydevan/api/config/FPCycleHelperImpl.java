package com.sydevan.api.config;

import android.content.Context;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEConstants.PERIPHERAL_TYPE;
import com.norbeza.api.constants.FPUIConstants.ISMART_MESSAGE;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPServiceProfile;
import com.sydevan.api.constants.FPBLEConstants.CYCLE_PERIPHERAL_TYPE;
import com.sydevan.api.models.FPCycleBaseServiceProfile;
import com.sydevan.api.models.FPCycleModel;
import com.sydevan.api.models.FPCycleServiceProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FPCycleHelperImpl implements FPModelHelper
{
    private static FPCycleHelperImpl sInstance = null;

    /**
     * The helper is created on the first call and reused after that.
     */
    public static FPCycleHelperImpl instance()
    {
        if (sInstance == null)
        {
            sInstance = new FPCycleHelperImpl();
        }
        return sInstance;
    }

    private FPCycleHelperImpl()
    {
    }

    /**
     * Generate a new model by the peripheral type.
     *
     * @param arUUID            The UUID of the device assigned by the system.
     * @param arModelName       The actual model name of the peripheral.
     * @param arPairingStatus   The last pairing status value for the model.
     * @param arPeripheralType  One of the supported PERIPHERAL_TYPE types.
     * @return                  An {@link FPModel} corresponding to the peripheral type or null.
     * */
    @Override
    public FPModel getNewModel(String arUUID, String arModelName, int arPairingStatus, final PERIPHERAL_TYPE arPeripheralType)
    {
        FPModel<FPCycleBaseServiceProfile> rvModel = null;

        // The type must be a CYCLE_PERIPHERAL_TYPE. The cast in getBasePeripheralType throws
        // ClassCastException for other types, and a null type throws NullPointerException at the
        // switch.
        switch (getBasePeripheralType(arPeripheralType))
        {
            case SMART_CYCLE:
                rvModel = new FPCycleModel(arUUID, arModelName, arPairingStatus);
                break;
            // Unknown types leave the result null, so callers must handle a null model.
            default:
                break;
        }

        return rvModel;
    }

    /**
     * Generate a new service profile by the peripheral type.
     *
     * @param arModel           The model the service profile belongs to.
     * @param arPeripheralType  One of the supported PERIPHERAL_TYPE types.
     * @return                  An {@link FPServiceProfile} corresponding to the peripheral type or null.
     * */
    @Override
    public FPServiceProfile getNewServiceProfile(FPModel arModel, PERIPHERAL_TYPE arPeripheralType)
    {
        FPServiceProfile rvServiceProfile = null;

        switch (getBasePeripheralType(arPeripheralType))
        {
            case SMART_CYCLE:
                // arModel must be an FPCycleModel, or the cast throws ClassCastException.
                rvServiceProfile = new FPCycleServiceProfile((FPCycleModel) arModel);
                break;
            default:
                break;
        }

        return rvServiceProfile;
    }

    /**
     * Retrieve a list of saved models based upon Peripheral Type
     *
     * @return List<FPModel> containing the list of saved models by type.
     */
    @Override
    public List<FPModel> getModelsArray(PERIPHERAL_TYPE arPeripheralType)
    {
        // Builds a new list rather than filtering the manager's list in place. It is empty when no
        // saved model matches.
        List<FPModel> loMgrModels = FPManager.instance().getModelsArray();

        List<FPModel> rvModels = new ArrayList<>();
        for (FPModel loModel : loMgrModels)
        {
            // The types are compared by reference, which works because enum constants are
            // singletons. Each model's base type is compared with the argument as given, not with
            // the argument's base type.
            if (loModel.getBasePeripheralType() == arPeripheralType)
            {
                rvModels.add(loModel);
            }
        }

        return rvModels;
    }

    @Override
    public CYCLE_PERIPHERAL_TYPE getBasePeripheralType(PERIPHERAL_TYPE arPeripheralType)
    {
        // Every cycle type currently maps to itself. The switch is the place to fold variants onto
        // a shared base type.
        CYCLE_PERIPHERAL_TYPE rvPeripheralType = (CYCLE_PERIPHERAL_TYPE) arPeripheralType;
        switch (rvPeripheralType)
        {
            case SMART_CYCLE:
                rvPeripheralType = CYCLE_PERIPHERAL_TYPE.SMART_CYCLE;
                break;
            default:
                break;
        }

        return rvPeripheralType;
    }

    /**
     * If this is implemented and true is returned, the application will post a foreground service notification to keep the application
     * awake during a standby mode.
     * @return false, the cycle needs no foreground service.
     */
    @Override
    public boolean requiresForegroundService()
    {
        return false;
    }

    /**
     * The model name for the peripheral type.
     *
     * @param arPeripheralType  The peripheral type.
     * @return                  Always null for the cycle.
     */
    @Override
    public String getModelName(PERIPHERAL_TYPE arPeripheralType)
    {
        // Always null, so callers cannot rely on a model name from the cycle helper.
        String rvModelName = null;

        return rvModelName;
    }

    /**
     * A type based string representation of the peripheral name
     *
     * @param arNotificationType
     * @param arPeripheralType  The peripheral type whose name is appended.
     * @param arName            A name to modify with the arPeripheralType value.
     * @return                  arName, followed by the arPeripheralType name if arName does not already contain it.
     */
    @Override
    public String getPeripheralName(ISMART_MESSAGE arNotificationType, PERIPHERAL_TYPE arPeripheralType, String arName)
    {
        // arNotificationType is not used. A null arName throws NullPointerException.
        String loPeripheralNameValue = arPeripheralType.toString();
        // The check ignores case. With a type name of "Cycle", "Blue" becomes "Blue Cycle", while
        // "blue cycle" is returned unchanged.
        return ((!arName.toUpperCase().contains(loPeripheralNameValue.toUpperCase())) ? arName + " " + loPeripheralNameValue : arName);
    }

    /**
     * Tells whether the service payloads of the peripheral require special processing.
     *
     * @param arPeripheralType The peripheral type to use to determine if processing is necessary
     * @return FALSE, no processing is necessary for the cycle.
     */
    @Override
    public boolean mustProcessPayload(PERIPHERAL_TYPE arPeripheralType)
    {
        return false;
    }

    /**
     * Old models need loading into memory (and field updated) with new fields
     * @return A new loaded model instance based upon the the saved one (old one)
     */
    @Override
    public FPModel deserializeModel(JSONObject arJSONObject)
    {
        FPModel<FPCycleBaseServiceProfile> rvModel = null;
        try
        {
            // The stored type is read as an index into values(), not through getValue(), so
            // reordering the enum changes how saved models load. An index out of range or a
            // non-integer value throws, and neither is caught here.
            final CYCLE_PERIPHERAL_TYPE loPeripheralType = CYCLE_PERIPHERAL_TYPE.values()[(int)arJSONObject.get(FPModel.PERIPHERAL_TYPE_KEY)];
            switch (getBasePeripheralType(loPeripheralType))
            {
                case SMART_CYCLE:
                    rvModel = new FPCycleModel(arJSONObject);
                    break;
                default:
                    break;
            }
        }
        catch (JSONException loEx)
        {
            // Only a missing or unreadable key is caught here, and the method then returns null.
            loEx.printStackTrace();
        }

        return rvModel;
    }

    /**
     * Get PeripheralType by int value
     *
     * @param arPeripheralValue The integer value to find in the enum
     *
     * @return CYCLE_PERIPHERAL_TYPE with corresponding value or null
     */
    @Override
    public CYCLE_PERIPHERAL_TYPE getPeripheralType(final int arPeripheralValue)
    {
        // This is a linear search on getValue(), which returns null when nothing matches.
        // SMART_CYCLE matches 0.
        CYCLE_PERIPHERAL_TYPE rvPeripheralType = null;

        for (CYCLE_PERIPHERAL_TYPE loType : CYCLE_PERIPHERAL_TYPE.values())
        {
            if (loType.getValue() == arPeripheralValue)
            {
                rvPeripheralType = loType;
                break;
            }
        }

        return rvPeripheralType;
    }

        /**
         * Return the actual device not found message to be used by the UI
         *
         * @param arPeripheralType   The actual peripheral type to base the message by
         *
         * @return String message for display
         */
    @Override
    public String getDeviceNotFoundMessage(PERIPHERAL_TYPE arPeripheralType)
    {
        // The application instance must exist before this is called.
        Context loContext = FPApiApplication.instance();

        // The type's display name is substituted into the turned_off format string.
        final String rvMessage = String.format(loContext.getString(R.string.turned_off), arPeripheralType.toString());

        return rvMessage;
    }
}
