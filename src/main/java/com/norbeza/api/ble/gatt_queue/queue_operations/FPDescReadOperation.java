/*
 * Wraps a single descriptor read. execute marks the operation in progress through the base class,
 * then asks the stack to read the descriptor, returning whether the request was accepted so the
 * queue can wait for the result or give up.
 */
package com.norbeza.api.ble.gatt_queue.queue_operations;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.DeadObjectException;

import java.lang.ref.WeakReference;

public class FPDescReadOperation extends FPGattOperation {

    private WeakReference<BluetoothGattDescriptor> obDescriptorRef;

    public FPDescReadOperation(BluetoothGatt arGatt, BluetoothGattDescriptor arDescriptor) {
        super(arGatt);
        obDescriptorRef = new WeakReference<>(arDescriptor);
    }

    @Override
    public boolean execute() throws DeadObjectException {
        super.execute();
        return obGattRef.get().readDescriptor(obDescriptorRef.get());
    }

    @Override
    public String toString() {
        return getName() + " UUID " + obDescriptorRef.get().getUuid() + super.toString();
    }

    @Override
    public String getName() {
        return GATT_OPERATION.DESCRIPTOR_READ.getName();
    }

    @Override
    public GATT_OPERATION getType() {
        // The queue compares this type with the type reported when an operation finishes.
        return GATT_OPERATION.DESCRIPTOR_READ;
    }
}
