/*
 * Wraps a single characteristic write. execute marks the operation in progress, copies the stored
 * bytes into the characteristic and asks the stack to write it, returning whether the request was
 * accepted.
 */
package com.norbeza.api.ble.gatt_queue.queue_operations;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.DeadObjectException;

import com.norbeza.api.utilities.FPLogFilter;

import java.lang.ref.WeakReference;

public class FPCharWriteOperation extends FPGattOperation {

    private static final String TAG = FPCharWriteOperation.class.getSimpleName();

    protected WeakReference<BluetoothGattCharacteristic> obCharacteristicRef;
    /**
     * Protected so a subclass can swap in a transformed value for the duration of execute.
     */
    protected byte[] obValue;

    public FPCharWriteOperation(BluetoothGatt arGatt, BluetoothGattCharacteristic arCharacteristic, byte[] arValue) {
        super(arGatt);
        obCharacteristicRef = new WeakReference<>(arCharacteristic);
        obValue = arValue;
    }

    @Override
    public boolean execute() throws DeadObjectException {
        super.execute();

        // Since we can encrypt, we must make sure the value isn't null. If it is, fail immediately
        if (obValue == null) {
            // The base call has already set IN_PROGRESS here, so a false return leaves the status
            // in progress while the queue reacts to the refusal.
            FPLogFilter.w(TAG, "Returning false because value is null");
            return false;
        }
        // The stack writes whatever value the characteristic currently holds, so the value must be
        // set before writeCharacteristic.
        obCharacteristicRef.get().setValue(obValue);
        return obGattRef.get().writeCharacteristic(obCharacteristicRef.get());
    }

    @Override
    public String toString() {
        return getName() + " UUID " + obCharacteristicRef.get().getUuid() + super.toString();
    }

    @Override
    public String getName() {
        return GATT_OPERATION.CHARACTERISTIC_WRITE.getName();
    }

    @Override
    public GATT_OPERATION getType() {
        return GATT_OPERATION.CHARACTERISTIC_WRITE;
    }
}
