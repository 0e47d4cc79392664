/*
 * operationFinished names the type of operation that ended, and cancelAll and clearQueue let the
 * caller drop pending work.
 */
package com.norbeza.api.ble.gatt_queue.interfaces;

import com.norbeza.api.ble.gatt_queue.queue_operations.FPGattOperation;

/**
 * Receives the GATT operations of a peripheral and runs them one at a time.
 */
public interface FPOperationListener {

    void addOperation(FPGattOperation arOperation);

    void operationFinished(FPGattOperation.GATT_OPERATION arOperation);

    void cancelAll();

    void clearQueue();
}
