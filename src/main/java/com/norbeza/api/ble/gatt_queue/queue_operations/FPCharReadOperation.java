/*
 * Wraps a single characteristic read so the GATT queue can run it in turn. execute marks the
 * operation in progress through the base class, then asks the stack to read the characteristic.
 * The boolean it returns tells the queue whether the stack accepted the request.
 */
package com.norbeza.api.ble.gatt_queue.queue_operations;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.DeadObjectException;

import java.lang.ref.WeakReference;

public class FPCharReadOperation extends FPGattOperation {

    // TAG that will be used for log filter
    private static final String TAG = FPCharReadOperation.class.getSimpleName();

    private WeakReference<BluetoothGattCharacteristic> obCharacteristicRef;

    public FPCharReadOperation(BluetoothGatt arGatt, BluetoothGattCharacteristic arCharacteristic) {
        super(arGatt);
        obCharacteristicRef = new WeakReference<>(arCharacteristic);
    }

    @Override
    public boolean execute() throws DeadObjectException {
        // Called first so the status is IN_PROGRESS and the timeout clock is running before the
        // stack request is made.
        super.execute();
        return obGattRef.get().readCharacteristic(obCharacteristicRef.get());
    }

    @Override
    public String toString() {
        return getName() + " UUID " + obCharacteristicRef.get().getUuid() + super.toString();
    }

    @Override
    public GATT_OPERATION getType() {
        return GATT_OPERATION.CHARACTERISTIC_READ;
    }

    @Override
    public String getName() {
        return GATT_OPERATION.CHARACTERISTIC_READ.getName();
    }
}
