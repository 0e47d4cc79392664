/*
 * Declares the contract an app supplies to build, name and classify peripheral models per
 * PERIPHERAL_TYPE, including turning JSON back into an FPModel and an int value back into a type.
 */
package com.norbeza.api.config;

import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPServiceProfile;

import java.util.List;

import org.json.JSONObject;

public interface FPModelHelper {
    FPModel deserializeModel(JSONObject arJsonObject);
    String getModelName(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType);
    String getDeviceNotFoundMessage(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType);
    String getPeripheralName(FPUIConstants.ISMART_MESSAGE arIsmartMessage, FPBLEConstants.PERIPHERAL_TYPE arPeripheralType, String arName);

    FPModel getNewModel(String arName, String arModelNumber, int arFirmwareVersion, FPBLEConstants.PERIPHERAL_TYPE arBasePeripheralType);
    FPServiceProfile getNewServiceProfile(FPModel arModel, FPBLEConstants.PERIPHERAL_TYPE arBasePeripheralType);
    List<FPModel> getModelsArray(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType);
    /**
     * Takes a type to its base, as PERIPHERAL_TYPE.getBasePeripheralType also does.
     */
    FPBLEConstants.PERIPHERAL_TYPE getBasePeripheralType(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType);
    /**
     * Takes the int form that PERIPHERAL_TYPE.getValue produces and returns the matching type.
     */
    FPBLEConstants.PERIPHERAL_TYPE getPeripheralType(int arPeripheralTypeValue);
    boolean mustProcessPayload(FPBLEConstants.PERIPHERAL_TYPE arPeripheralType);
    boolean requiresForegroundService();
}
