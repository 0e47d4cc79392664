/*
 * The queue drives this side both ways. It reports mismatches, timeouts, failures at the stack
 * level, exceptions and an emptied queue. Through the add methods, the peripheral hands the queue
 * characteristic and descriptor reads, and writes with the bytes to write.
 */
package com.norbeza.api.ble.gatt_queue.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.DeadObjectException;

import com.norbeza.api.ble.gatt_queue.queue_operations.FPGattOperation;

/**
 * The peripheral side of the operation queue: it queues reads and writes and hears how they end.
 */
public interface FPOperationInterface {

    void operationsDidNotMatch();

    void operationQueueEmptied();

    void operationTimedOut(FPGattOperation.GATT_OPERATION arOperationType);

    void operationFailedToExecuteAtStackLevel(FPGattOperation.GATT_OPERATION arOperationType);

    /**
     * Android throws DeadObjectException when the remote process behind a binder call has died, so
     * this reports that the Bluetooth stack went away, not an ordinary failure.
     */
    void exceptionWhileExecuting(DeadObjectException e);

    void operationFailed();

    void addReadCharacteristic(BluetoothGattCharacteristic arCharacteristic);

    void addWriteCharacteristic(BluetoothGattCharacteristic arCharacteristic, byte[] arValue);

    void addReadDescriptor(BluetoothGattDescriptor arDescriptor);

    void addWriteDescriptor(BluetoothGattDescriptor arDescriptor, byte[] arValue);
}
