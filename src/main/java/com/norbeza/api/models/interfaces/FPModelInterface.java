package com.norbeza.api.models.interfaces;

import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPServiceProfile;

import java.util.HashMap;

/**
 * Defines the model operations driven by a service profile
 *
 */
public interface FPModelInterface<T extends FPServiceProfile> {
  //called on connection
  public void onConnect(boolean arConnectedAfterFirmwareUpdate);

  //reset to defaults
  public void setDefaults();

  //power saving
  public boolean supportsPowerSaving();

  //name of firmware resource
  public String getFirmwareFileName();

  //int value for firmware version
  public int getLatestFirmwareVersion();

  //returns true if update actually occurred
  public boolean updateModel(T arServiceProfile);

  //tell the manager that the model has been updated
  public void modelUpdated();

  //notification handling
  public void determineSmartMessages(T arServiceProfile);

  //notification update
  public void checkForNotification(HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> arAlertMapCopy);
}
