/*
 * Adapts the platform scan callback to an FPBLEScanListener: single results that carry a scan
 * record are forwarded as device, RSSI and raw record bytes, and failures other than
 * already-started are logged and forwarded. The listener is held weakly, so results are dropped
 * once it has been collected. The callback built in the constructor is exposed by getScanner until
 * cleanup nulls it.
 */
package com.norbeza.api.ble.scanning;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.norbeza.api.utilities.FPLogFilter;

import java.lang.ref.WeakReference;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FPBLEScanner implements FPBLEScannerInterface {
    private static final String TAG = FPBLEScanner.class.getSimpleName();

    // Member variables
    private ScanCallback obBleScanCallback;
    private WeakReference<FPBLEScanListener> obBleScanListenerRef;

    //  Constructor
    public FPBLEScanner(FPBLEScanListener arBleScanListener) {
        super();
        obBleScanListenerRef = new WeakReference<FPBLEScanListener>(arBleScanListener);
        // One callback instance lives for the scanner's whole life, because the platform stops a
        // scan only when given the same callback that started it.
        obBleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Results without a scan record are skipped, so processScan never gets a null
                // record from here.
                if (result != null && result.getScanRecord() != null) {
                    FPBLEScanListener lListener = obBleScanListenerRef.get();
                    if (lListener != null) {
                        lListener.processScan(result.getDevice(), result.getRssi(),
                                result.getScanRecord().getBytes());
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // Scanning has already been started
                if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                    // The listener receives the platform error code unchanged.
                    FPLogFilter.e(TAG, "onScanFailed() called with error code " + errorCode);
                    FPBLEScanListener lListener = obBleScanListenerRef.get();
                    if (lListener != null) {
                        lListener.scanFailed(errorCode);
                    }
                }
            }
        };
    }

    /* Start of getters */
    public Object getScanner() {
        // Returned as Object so the shared interface also fits the legacy callback type; callers
        // must cast, and they get null after cleanup.
        return obBleScanCallback;
    }
    /* End of getters */

    /* Start of cleanup interface */
    public void cleanup() {
        obBleScanCallback = null;
    }
    /* End of cleanup interface */
}
