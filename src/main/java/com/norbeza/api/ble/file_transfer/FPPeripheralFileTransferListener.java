/*
 * Called by a file transfer to mark its start and end and to hand over packet bytes and its other
 * requests for writing.
 */
package com.norbeza.api.ble.file_transfer;

/**
 * The peripheral that a file transfer writes to.
 */
public interface FPPeripheralFileTransferListener {

    void transferStarted();

    void transferFinished();

    void sendFilePacket(byte[] arPacketData);

    void sendFileTransferInfrastructureRequest(byte[] arData);
}
