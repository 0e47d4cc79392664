/*
 * processScan receives each device found with its signal strength and raw advertisement record;
 * scanFailed receives the platform's error code.
 */
package com.norbeza.api.ble.scanning;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the advertisements that a scanner finds.
 */
public interface FPBLEScanListener {

    void processScan(BluetoothDevice arDevice, int arRSSI, byte[] arScanRecord);

    void scanFailed(int arErrorCode);
}
