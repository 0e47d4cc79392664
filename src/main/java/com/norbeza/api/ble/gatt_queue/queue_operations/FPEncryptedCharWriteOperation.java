/*
 * Characteristic write whose payload is encrypted just before sending. execute checks the plain
 * value, encrypts it, lets the parent write the ciphertext and then restores the plain value.
 * Because the plain value survives, a failed write can be retried, and the queue can put a read
 * ahead of it first.
 */
package com.norbeza.api.ble.gatt_queue.queue_operations;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.DeadObjectException;

import com.norbeza.api.ble.encryption.FPBLECrypto;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;

import java.lang.ref.WeakReference;

public class FPEncryptedCharWriteOperation extends FPCharWriteOperation {

    /**
     * Upper bound in bytes on the plain value; a 17-byte value is rejected before encryption.
     */
    private static final int FP_CRYPTO_AES_SIZE = 16;

    private static final String TAG = FPEncryptedCharWriteOperation.class.getSimpleName();

    private WeakReference<FPBLECrypto> obEncryptorRef = null;

    public FPEncryptedCharWriteOperation(BluetoothGatt arGatt, FPBLECrypto arEncryptor, BluetoothGattCharacteristic arCharacteristic, byte[] arValue) {
        super(arGatt, arCharacteristic, arValue);

        obEncryptorRef = new WeakReference<>(arEncryptor);
    }

    @Override
    public boolean handleFailure() {
        // The failure can be handled only if we have an encryptor reference and a value to write
        return (obEncryptorRef != null && obValue != null);
    }

    @Override
    public boolean execute() throws DeadObjectException {

        boolean rvResult = false;

        if (obValue == null) {
            FPLogFilter.e(TAG, "Value is null");
            // Each early failure sets FAILED and returns false without contacting the stack.
            operationFailed();
            // We failed, we can't execute
        } else if (obValue.length > FP_CRYPTO_AES_SIZE) {
            FPLogFilter.e(TAG, "Value is incorrect size : " + obValue.length);
            operationFailed();
            // We failed, we can't execute
        } else {
            byte[] loUnencryptedValue = obValue;

            // obValue is swapped for the ciphertext because the parent's execute writes obValue.
            obValue = obEncryptorRef.get().encrypt(obValue);
            if (obValue == null) {
                FPLogFilter.e(TAG, "Failed to encrypt data");
                operationFailed();
                // Set back to unencrypted value
                obValue = loUnencryptedValue;
                // Failed to execute, so we can't run
            } else {
                printWrite(loUnencryptedValue);

                // Afterwards the plain value is restored, so a retry encrypts the original bytes
                // again rather than the ciphertext.
                rvResult = super.execute();
                // Set back to unencrypted value
                obValue = loUnencryptedValue;
            }

        }

        return rvResult;
    }

    private void printWrite(byte[] arValue) {
        String loByteArrayStr = FPUtilities.byteArrayToHex(arValue);

        FPLogFilter.i(TAG, "Writing characteristic with a value of " + loByteArrayStr);
    }

}
