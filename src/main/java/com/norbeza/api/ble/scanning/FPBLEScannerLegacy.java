package com.norbeza.api.ble.scanning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.ref.WeakReference;

/**
 * Counterpart built on BluetoothAdapter.LeScanCallback, forwarding each scan to a weakly held
 * listener.
 */
public class FPBLEScannerLegacy implements FPBLEScannerInterface {

    // Member variables
    private BluetoothAdapter.LeScanCallback obLeScanCallback;
    private WeakReference<FPBLEScanListener> obBleScanListenerRef;

    public FPBLEScannerLegacy(FPBLEScanListener arBleScanListener) {
        obBleScanListenerRef = new WeakReference<FPBLEScanListener>(arBleScanListener);
        // Unlike FPBLEScanner, the scan record is passed on without any null check.
        obLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice arDevice, int arRSSI, byte[] arScanRecord) {
                // Only forward the scan while the listener is still alive
                FPBLEScanListener loListener = obBleScanListenerRef != null ? obBleScanListenerRef.get() : null;
                if (loListener != null) {
                    loListener.processScan(arDevice, arRSSI, arScanRecord);
                }
            }
        };
    }

    /* Start of getters */
    public Object getScanner() {
        return obLeScanCallback;
    }
    /* End of getters */

    /* Start of cleanup interface */
    @Override
    public void cleanup() {
        // After cleanup, getScanner() returns null.
        obLeScanCallback = null;
    }
    /* End of cleanup interface */
}
