package com.brivono.api.config;

import android.content.Context;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPServiceProfile;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE;
import com.brivono.api.models.FPDeluxeSleeperModel;
import com.brivono.api.models.FPDeluxeSleeperServiceProfile;
import com.brivono.api.models.FPLampSootherModel;
import com.brivono.api.models.FPLampSootherServiceProfile;
import com.brivono.api.models.FPMobileModel;
import com.brivono.api.models.FPMobileSeahorseModel;
import com.brivono.api.models.FPMobileSeahorseServiceProfile;
import com.brivono.api.models.FPMobileServiceProfile;
import com.brivono.api.models.FPSeahorseModel;
import com.brivono.api.models.FPSeahorseServiceProfile;
import com.brivono.api.models.FPSleeperModel;
import com.brivono.api.models.FPSleeperServiceProfile;
import com.brivono.api.models.FPSootherModel;
import com.brivono.api.models.FPSootherServiceProfile;
import com.brivono.api.models.FPSwingModel;
import com.brivono.api.models.FPSwingServiceProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete class of helper functions for Smart Connect peripheral devices.
 */
public final class FPConnectHelperImpl implements FPModelHelper {

    /**
     * Static function that initializes, if needed and returns, the static instance of this class.
     *
     * @return instance of this class.
     */
    public static FPConnectHelperImpl instance() {

        // The instance is created on the first call, and later calls return that same object.
        // There is no synchronization around the check.
        if(sInstance == null){
            sInstance = new FPConnectHelperImpl();
        }

        return sInstance;
    }

    /**
     * Private constructor.
     */
    private FPConnectHelperImpl() {}

    /**
     * Helper function that returns a new FPModel instance deriving from the FPModel base class for
     * the given parameters.
     *
     * @param  arUUID        String containing the peripheral's mac-address.
     * @param  arModelName  String containing the model's name.
     * @param  arPairingStatus int containing the peripheral's pairing status.
     * @param  arPeripheralType PERIPHERAL_TYPE enum for getting the model instance from the
     *         child-class's PERIPHERAL_TYPE.
     * @return instance of FPModel for the given parameters.
     */
    @Override
    public FPModel getNewModel(String arUUID, String arModelName, int arPairingStatus,
            FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {

        FPModel rvModel = null;

        switch (getBasePeripheralType(arPeripheralType)) {

            case SWING:
                // The model gets the original subtype, such as SWING_BABY, rather than the folded
                // base type, so the subtype is kept. The types further down take no type argument.
                rvModel = new FPSwingModel(arUUID, arModelName, arPairingStatus, (CONNECT_PERIPHERAL_TYPE) arPeripheralType);
                break;

            case MOBILE:
                rvModel = new FPMobileModel(arUUID, arModelName, arPairingStatus, (CONNECT_PERIPHERAL_TYPE) arPeripheralType);
                break;

            case MOBILE_SEAHORSE:
                rvModel = new FPMobileSeahorseModel(arUUID, arModelName, arPairingStatus, (CONNECT_PERIPHERAL_TYPE) arPeripheralType);
                break;

            case SEAHORSE:
                rvModel = new FPSeahorseModel(arUUID, arModelName, arPairingStatus, (CONNECT_PERIPHERAL_TYPE) arPeripheralType);
                break;

            case SOOTHER:
                rvModel = new FPSootherModel(arUUID, arModelName, arPairingStatus);
                break;

            case SLEEPER:
                rvModel = new FPSleeperModel<>(arUUID, arModelName, arPairingStatus);
                break;

            case DELUXE_SLEEPER:
                rvModel = new FPDeluxeSleeperModel(arUUID, arModelName, arPairingStatus);
                break;

            case LAMP_SOOTHER:
                rvModel = new FPLampSootherModel(arUUID, arModelName, arPairingStatus);
                break;

            // Types with no case here yield null, so callers must handle a null model.
            default:
                break;
        }

        return rvModel;
    }

    /**
     * Helper function that returns a new FPServiceProfile instance deriving from the
     * FPServiceProfile base class for the given parameters.
     *
     * @param  arModel        FPModel containing the peripheral's data.
     * @param  arPeripheralType PERIPHERAL_TYPE enum for getting the model instance from the
     *         child-class's PERIPHERAL_TYPE.
     * @return instance of FPServiceProfile for the given parameters.
     */
    @Override
    public FPServiceProfile getNewServiceProfile(FPModel arModel,
            FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {

        FPServiceProfile rvServiceProfile = null;

        switch (getBasePeripheralType(arPeripheralType)) {

            // The model must be an instance of the class matching its base type, or the cast
            // throws ClassCastException.
            case SWING:
                rvServiceProfile = new FPSwingServiceProfile((FPSwingModel) arModel);
                break;

            case MOBILE:
                rvServiceProfile = new FPMobileServiceProfile((FPMobileModel) arModel);
                break;

            case MOBILE_SEAHORSE:
                // A mobile-seahorse profile takes its model as FPMobileModel, not
                // FPMobileSeahorseModel.
                rvServiceProfile = new FPMobileSeahorseServiceProfile((FPMobileModel) arModel);
                break;

            case SEAHORSE:
                rvServiceProfile = new FPSeahorseServiceProfile((FPSeahorseModel) arModel);
                break;

            case SOOTHER:
                rvServiceProfile = new FPSootherServiceProfile((FPSootherModel) arModel);
                break;

            case SLEEPER:
                rvServiceProfile = new FPSleeperServiceProfile<>((FPSleeperModel) arModel);
                break;

            case DELUXE_SLEEPER:
                rvServiceProfile = new FPDeluxeSleeperServiceProfile<>((FPDeluxeSleeperModel) arModel);
                break;

            case LAMP_SOOTHER:
                rvServiceProfile = new FPLampSootherServiceProfile((FPLampSootherModel) arModel);
                break;

            default:
                break;
        }

        return rvServiceProfile;
    }

    /**
     * Helper function that returns a list of all of the models of the given peripheral-device
     * type.
     *
     * @param  arPeripheralType PERIPHERAL_TYPE enum for getting the model instance from the
     *         child-class's PERIPHERAL_TYPE.
     * @return List of FPModel instances.
     */
    @Override
    public List<FPModel> getModelsArray(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {

        // Get all models from the Manager.
        List<FPModel> loMgrModels = FPManager.instance().getModelsArray();
        List<FPModel> rvModels = new ArrayList<>();

        for(FPModel loModel : loMgrModels) {

            // This is an identity comparison, so only models whose base type is exactly the given
            // constant are kept. The result is an empty list, never null, when nothing matches.
            if(loModel.getBasePeripheralType() == arPeripheralType){
                rvModels.add(loModel);
            }
        }

        return rvModels;
    }

    /**
     * Helper function that returns the (child-class's) PERIPHERAL_TYPE as the (parent-class's)
     * PERIPHERAL_TYPE.
     *
     * @param  arPeripheralType PERIPHERAL_TYPE for the model-class.
     * @return PERIPHERAL_TYPE for the model, with PERIPHERAL_TYPE changed to base-class.
     */
    @Override
    public CONNECT_PERIPHERAL_TYPE getBasePeripheralType(
            FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {

        // Any type that is not a CONNECT_PERIPHERAL_TYPE throws ClassCastException here, and null
        // throws NullPointerException at the switch.
        CONNECT_PERIPHERAL_TYPE rvPeripheralType = (CONNECT_PERIPHERAL_TYPE) arPeripheralType;

        // Subtypes fold into their family: SWING_BABY becomes SWING, and the three mobile subtypes
        // become MOBILE. Other values pass through unchanged. A new subtype must be added here, or
        // the factory switches below hit their default and return null.
        switch (rvPeripheralType) {

            case SWING_BABY:
                rvPeripheralType = CONNECT_PERIPHERAL_TYPE.SWING;
                break;

            case MOBILE_BABY:
            case MOBILE_BABY_2:
            case MOBILE_AUDIO:
                rvPeripheralType = CONNECT_PERIPHERAL_TYPE.MOBILE;
                break;

            default:
                break;
        }

        return rvPeripheralType;
    }

    /**
     * Helper function that encapsulates the logic that helps with the determination of whether or
     * not a foreground service requires to be present for the current connected models.
     *
     * @return true if there's one or more models that requires the foreground service.
     */
    @Override
    public boolean requiresForegroundService() {

        boolean rvForegroundService = false;

        // Check through all Mobile models.
        List<FPModel> loModels = getModelsArray(CONNECT_PERIPHERAL_TYPE.MOBILE);

        for(FPModel loModel : loModels) {

            // This cast holds because getNewModel and deserializeModel build an FPMobileModel for
            // every MOBILE-base type.
            FPMobileModel loMobileModel = (FPMobileModel) loModel;

            // Check if the model is connected and has its microphone on.
            if(loMobileModel.getPeripheralConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED &&
                loMobileModel.getMicrophoneState() == FPMobileModel.MICROPHONE_STATE.MICROPHONE_ON){

                rvForegroundService = true;
                // One connected model with its microphone on is enough.
                break;
            }
        }

        return rvForegroundService;
    }

    /**
     * Helper function that gets a default name to query a model in the Peripheral-table.
     *
     * @param  arPeripheralType PERIPHERAL_TYPE of the current model.
     * @return String containing the model's default name.
     */
    @Override
    public String getModelName(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {

        String rvDefaultName = null;

        // A Swing is queried by the Mobile's name.
        if(arPeripheralType == CONNECT_PERIPHERAL_TYPE.SWING) {
            rvDefaultName = CONNECT_PERIPHERAL_TYPE.MOBILE.toString();
        }
        // A Mobile is queried by the Swing's name.
        else if(arPeripheralType == CONNECT_PERIPHERAL_TYPE.MOBILE ||
                arPeripheralType == CONNECT_PERIPHERAL_TYPE.MOBILE_BABY) {
            rvDefaultName = CONNECT_PERIPHERAL_TYPE.SWING.toString();
        }

        return rvDefaultName;
    }


    /**
     * Helper Function for building iSMART notifications that include user's peripheral-name.
     *
     * @param  arNotifType Notification enum of the peripheral status.
     * @param  arPeripheralType PERIPHERAL_TYPE of the current model.
     * @param  arName Name of the peripheral.
     * @return String containing the peripheral's name, with its type appended if not present.
     */
    @Override
    public String getPeripheralName(FPUIConstants.ISMART_MESSAGE arNotifType,
        FPBLEConstants.PERIPHERAL_TYPE arPeripheralType, String arName) {

        String loPeripheralNameValue = arPeripheralType.toString();

        // Convert peripheral-type to all lower-case.
        if(arNotifType == SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING ||
            arNotifType == SMART_CONNECT_MESSAGE.SWING_EXPIRING) {
            loPeripheralNameValue = loPeripheralNameValue.toLowerCase();
        }

        // A name that already contains the type string, in any case, is returned unchanged.
        // Otherwise a space and the type are appended. A null name throws NullPointerException.
        if (!arName.toUpperCase().contains(loPeripheralNameValue.toUpperCase())) {
            arName = arName + " " + loPeripheralNameValue;
        }

        return arName;
    }

    /**
     * Helper function for determining whether or not the received payload should be processed by
     * the model. Currently this implementation returns true in all cases.
     *
     * @param  arPeripheralType PERIPHERAL_TYPE of the current model.
     * @return true if the model must process the current payload otherwise false.
     */
    @Override
    public boolean mustProcessPayload(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType){
        // Do not ignore the payload.
        return true;
    }

    /**
     * Helper function that returns a new FPModel for the given JSON object by de-serializing
     * the model and returning it to the caller.
     *
     * @param  arJSONObject JSONObject containing serialized model data that will be de-serialized
     *         back into the model object.
     * @return instance of FPModel for the given parameters.
     */
    @Override
    public FPModel deserializeModel(JSONObject arJSONObject) {

        FPModel rvModel = null;

        try {
            // The stored value is used as an index into values(), not matched against getValue()
            // as in getPeripheralType, so reordering or inserting enum constants changes which
            // type saved JSON maps to. The value must be stored as an Integer, or the cast throws;
            // an index out of range throws too, and neither is caught here.
            CONNECT_PERIPHERAL_TYPE loPeripheralType = CONNECT_PERIPHERAL_TYPE.values()[(int) arJSONObject.get(FPModel.PERIPHERAL_TYPE_KEY)];

            switch (getBasePeripheralType(loPeripheralType)) {

                case SWING:
                    rvModel = new FPSwingModel(arJSONObject);
                    break;

                case MOBILE:
                    rvModel = new FPMobileModel(arJSONObject);
                    break;

                case MOBILE_SEAHORSE:
                    rvModel = new FPMobileSeahorseModel(arJSONObject);
                    break;

                case SEAHORSE:
                    rvModel = new FPSeahorseModel(arJSONObject);
                    break;

                case SOOTHER:
                    rvModel = new FPSootherModel(arJSONObject);
                    break;

                case SLEEPER:
                    rvModel = new FPSleeperModel<>(arJSONObject);
                    break;

                case DELUXE_SLEEPER:
                    rvModel = new FPDeluxeSleeperModel(arJSONObject);
                    break;

                case LAMP_SOOTHER:
                    rvModel = new FPLampSootherModel(arJSONObject);
                    break;

                default:
                    break;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return rvModel;
    }

    /**
     * Helper function that looks up the PERIPHERAL_TYPE matching the given peripheral-type value.
     *
     * @param arPeripheralValue value of the peripheral-type.
     * @return the matching PERIPHERAL_TYPE, or null if none matches.
     */
    @Override
    public CONNECT_PERIPHERAL_TYPE getPeripheralType(int arPeripheralValue) {

        CONNECT_PERIPHERAL_TYPE rvPeripheralType = null;

        // Loops through the list of the PERIPHERAL_TYPE enum, checking if
        // any of them match the given peripheral-type value.
        for (CONNECT_PERIPHERAL_TYPE loType : CONNECT_PERIPHERAL_TYPE.values()) {

            // This matches on getValue(), not the ordinal. The first match wins, and null is
            // returned if there is none.
            if (loType.getValue() == arPeripheralValue) {
                rvPeripheralType = loType;
                break;
            }
        }

        return rvPeripheralType;
    }

    /**
     * Helper function that gets the Device-Not-Found notification's message for the given
     * peripheral-type.
     *
     * @param arPeripheralType PeripheralType of the current model.
     * @return String containing the notification's message.
     */
    @Override
    public String getDeviceNotFoundMessage(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {

        Context loContext = FPApiApplication.instance();

        // The type's string is substituted into the resource text. The "turned off" text is the
        // default for every non-mobile type.
        String rvMessage = String.format(loContext.getString(R.string.turned_off),
                arPeripheralType.toString());

        // Mobile types use the "turned off or asleep" message.
        if (arPeripheralType == CONNECT_PERIPHERAL_TYPE.MOBILE ||
                arPeripheralType == CONNECT_PERIPHERAL_TYPE.MOBILE_BABY ||
                arPeripheralType == CONNECT_PERIPHERAL_TYPE.MOBILE_BABY_2 ||
                arPeripheralType == CONNECT_PERIPHERAL_TYPE.MOBILE_AUDIO) {

            rvMessage = String.format(loContext.getString(R.string.turned_off_or_asleep),
                    arPeripheralType.toString());
        }

        return rvMessage;
    }

    /**
     * This field holds the single instance returned by instance(), and is null until the first
     * call.
     */
    private static FPConnectHelperImpl sInstance;
}
