/*
 * Wraps a single descriptor write. execute marks the operation in progress, stores the bytes on
 * the descriptor and asks the stack to write it, returning whether the request was accepted.
 */
package com.norbeza.api.ble.gatt_queue.queue_operations;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.DeadObjectException;

import java.lang.ref.WeakReference;

public class FPDescWriteOperation extends FPGattOperation {

    private WeakReference<BluetoothGattDescriptor> obDescriptorRef;
    /**
     * Kept as given and applied on every execute, so a retried write sends the same bytes.
     */
    private byte[] obValue;

    public FPDescWriteOperation(BluetoothGatt arGatt, BluetoothGattDescriptor arDescriptor, byte[] arValue) {
        super(arGatt);
        obDescriptorRef = new WeakReference<>(arDescriptor);
        obValue = arValue;
    }

    @Override
    public boolean execute() throws DeadObjectException {
        super.execute();
        // Set on the descriptor first because the stack writes the descriptor's stored value.
        obDescriptorRef.get().setValue(obValue);
        return obGattRef.get().writeDescriptor(obDescriptorRef.get());
    }

    @Override
    public String toString() {
        return getName() + " UUID " + obDescriptorRef.get().getUuid() + super.toString();
    }

    @Override
    public String getName() {
        return GATT_OPERATION.DESCRIPTOR_WRITE.getName();
    }

    @Override
    public GATT_OPERATION getType() {
        return GATT_OPERATION.DESCRIPTOR_WRITE;
    }
}
