/*
 * Each callback receives the transfer's FPFileTransferInfo; transferProgress also receives a write
 * interval, so the listener sees the current pace.
 */
package com.norbeza.api.ble.file_transfer;

import com.norbeza.api.models.file_transfer.FPFileTransferInfo;

/**
 * Hears how a firmware upgrade goes. The transfer manager holds it weakly.
 */
public interface FPUIFirmwareUpgradeListener {

    void transferProgress(FPFileTransferInfo arTransferInfo, int arWriteInterval);

    void transferFinished(FPFileTransferInfo arTransferInfo);

    void transferResultReady(FPFileTransferInfo arTransferInfo);
}
