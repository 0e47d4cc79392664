/*
 * Every callback but notifyConnectionChanged carries no model identity. A listener must therefore
 * know which model it registered with, while a connection change names its UUID.
 */
package com.norbeza.api.models.interfaces;

import com.norbeza.api.constants.FPUIConstants;

/**
 * Hears the changes of a model. A caller of the library hands it in through
 * FPModel.registerAsListener.
 */
public interface FPModelListener {

    void notifyFirmwareUpdateAvailable();

    void notifyConnectionChanged(String arUUID);

    void notifyCharacteristicsChanged();

    void notifyExpiring(FPUIConstants.ISMART_MESSAGE arNotification);

    void notifyExpired(FPUIConstants.ISMART_MESSAGE arNotification);

    void notifyActivePresetChanged(String arActivePresetName);

    void notifyActiveFeaturesStateChanged();
}
