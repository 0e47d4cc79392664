/*
 * Describes one alert for a connected model, identified by its UUID and message type. At creation,
 * the application's foreground state decides whether the alert is shown live in the app or as a
 * system notification. Only background alerts get a nonzero ID, built by hashing the UUID and
 * type. getMessage looks up the model through FPManager and formats the type's string resource
 * with the model's display name.
 */
package com.norbeza.api.notifications;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;

/**
 * FPNotification is used to inform the user which model and which notifications should be shown
 */
public class FPNotification {

    //store notification type and device name
    private String obUUID;
    private FPUIConstants.ISMART_MESSAGE obNotifType;
    private boolean obShowInForeground;
    /**
     * Stays 0 for alerts created while the app is in the foreground.
     */
    private int obNotificationID = 0; //set to (obUUID+obNotifType).hashCode() for background notifications

    //constructor
    public FPNotification(String arUUID, FPUIConstants.ISMART_MESSAGE arNotifType) {
        obUUID = arUUID;
        obNotifType = arNotifType;

        //alerts should show as dialogs in FG but not BG
        if (FPApiApplication.instance().foreground()) {
            obShowInForeground = true;
        } else {
            obShowInForeground = false;

            //create notification ID
            String loHash = (arUUID + arNotifType);
            // The enum's string form is appended to the UUID, so the same model and type always
            // produce the same ID and the same system notification slot.
            obNotificationID = loHash.hashCode();
        }
    }

    public boolean getShowInForeground() {
        return obShowInForeground;
    }

    /**
     * Clears the foreground flag, so getShowInForeground returns false after a dismissal.
     */
    public void messageDismissed() {
        obShowInForeground = false;
    }

    public int getNotificationID() {
        return obNotificationID;
    }

    public FPUIConstants.ISMART_MESSAGE getNotifType() {
        return obNotifType;
    }

    public void setNotifTYpe(FPUIConstants.ISMART_MESSAGE arNotifType) {
        obNotifType = arNotifType;
    }

    public String getModelUUID() {
        return obUUID;
    }

    public String getMessage() {
        FPModel loModel = FPManager.instance().getModel(obUUID);
        String loPeripheralName = loModel.getUserName();
        FPBLEConstants.PERIPHERAL_TYPE loPeripheralType = loModel.getPeripheralType();

        FPModelHelper loHelper = FPManager.instance().getModelHelper();
        loPeripheralName = loHelper.getPeripheralName(obNotifType, loPeripheralType, loPeripheralName);

        // The name already returned by the helper is passed through it a second time; a difference
        // between the two results decides how the cut-off length is measured below.
        String loPeripheralNameWithType = loHelper.getPeripheralName(obNotifType, loPeripheralType, loPeripheralName);  //used below to determine cutoff

        //truncate long names
        final int loCutOff = 25;
        int loStringLen = loPeripheralName.length();

        if (!loPeripheralName.equals(loPeripheralNameWithType)) {
            // When the second pass changes the name, the length excludes the peripheral type's
            // text and one extra character.
            loStringLen = loStringLen - loPeripheralType.toString().length() - 1;
        }

        // For example, a measured length of 30 keeps the first 25 characters and adds "...".
        if (loStringLen > loCutOff) {
            loPeripheralName = loPeripheralName.substring(0, loCutOff) + "...";
        }


        return FPApiApplication.instance().getResources().getString(obNotifType.getStringResource(), loPeripheralName);
    }

    public int getImageResource() {
        // Returns 0 as the resource when no type is set.
        return (obNotifType == null) ? 0 : obNotifType.getImageResource();
    }
}
