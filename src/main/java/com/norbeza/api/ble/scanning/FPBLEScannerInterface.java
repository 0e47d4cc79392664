/*
 * getScanner returns Object, so either API's callback fits behind one type.
 */
package com.norbeza.api.ble.scanning;

/**
 * A scan callback of either platform API, handed to the adapter or scanner that starts the scan.
 */
public interface FPBLEScannerInterface {

    Object getScanner();

    void cleanup();
}
