/*
 * Base for queued GATT requests, tracking each request's status, start time and retry count. The
 * queue reads getStatus to decide its next step. execute moves WAITING to IN_PROGRESS and stamps
 * the start time, and the finish or fail calls set FINISHED or FAILED. retry or handleFailure then
 * decide whether a failed request runs again or is cancelled. Subclasses supply the stack call,
 * the type and the name.
 */
package com.norbeza.api.ble.gatt_queue.queue_operations;

import android.bluetooth.BluetoothGatt;
import android.os.DeadObjectException;

import com.norbeza.api.utilities.FPLogFilter;

import java.lang.ref.WeakReference;

/**
 * <h1>Abstract class to represent a GATT operation</h1>
 *
 * A class that represents and handle a GATT operation
 *
 */
public abstract class FPGattOperation {

    private static final String TAG = FPGattOperation.class.getSimpleName();

    // Timeout
    public static final long GATT_OPERATION_TIMEOUT		 = 3500; // msec
    protected WeakReference<BluetoothGatt> obGattRef;

    /**
     * Zero whenever the operation is not running; set by operationStarted.
     */
    private long obStartTime;
    /**
     * Counts retries granted by retry. It is never reset, so an operation gets at most one retry.
     */
    private int obRetryCount;

    private GATT_OPERATION_STATUS obOperationStatus;

    public FPGattOperation(BluetoothGatt arGatt) {
        FPLogFilter.v(TAG, "Creating new GATT operation with address " + hashCode());
        obGattRef = new WeakReference<>(arGatt);
        obStartTime = 0;
        obRetryCount = 0;
        obOperationStatus = GATT_OPERATION_STATUS.WAITING;
    }

    public GATT_OPERATION_STATUS getStatus() { return obOperationStatus; }

    public void operationStarted() {
        // Set the status
        obOperationStatus = GATT_OPERATION_STATUS.IN_PROGRESS;
        obStartTime = System.currentTimeMillis();
    }

    public void operationFinished() {
        // Set the status
        obOperationStatus = GATT_OPERATION_STATUS.FINISHED;
        obStartTime = 0;
    }

    public void operationFailed() {
        // Set the status
        obOperationStatus = GATT_OPERATION_STATUS.FAILED;
        obStartTime = 0;
    }

    public void operationCancelled() {
        // Set the status
        obOperationStatus = GATT_OPERATION_STATUS.CANCELLED;
    }


    /**
     * Default handling cancels the operation and returns false, so the queue skips retry and
     * removes it.
     */
    public boolean handleFailure() {
        operationCancelled();
        return false;
    }


    public boolean didTimeout() {
        long loNow = System.currentTimeMillis();
        // For example, started at 10000 ms and checked at 13600 ms gives 3600 > 3500, a timeout;
        // checked at 13500 it is not yet one.
        return loNow - obStartTime > GATT_OPERATION_TIMEOUT;
    }

    public boolean retry() {
        boolean rvRetry;

        // First call: count 0, status back to WAITING, count becomes 1, returns true. Any later
        // call sets CANCELLED and returns false.
        if (obRetryCount < 1) {
            obOperationStatus = GATT_OPERATION_STATUS.WAITING;
            obStartTime = 0;
            obRetryCount++;
            rvRetry = true;
        } else {
            obOperationStatus = GATT_OPERATION_STATUS.CANCELLED;
            rvRetry = false;
        }

        return rvRetry;
    }


    public boolean execute() throws DeadObjectException {
        FPLogFilter.i(TAG, "super.execute() called for " + obGattRef.get().getDevice().getAddress() + " and address " + hashCode());
        // Subclasses call this before their stack request, so the timeout is measured from just
        // before the request.
        operationStarted();
        return true;
    }



    @Override
    public String toString() {
        // Subclasses append this to their name and UUID so log lines can be matched to the hash
        // codes logged elsewhere.
        return " address: " + hashCode();
    }

    /**
     * Status indicator
     */
    public enum GATT_OPERATION_STATUS {
        /** Operation added to the queue, waiting execution */
        WAITING,
        /** Operation in execution */
        IN_PROGRESS,
        /** Operation finished */
        FINISHED,
        /** Operation failed */
        FAILED,
        /** Operation was cancelled */
        CANCELLED
    }

    /**
     * Operation Type indicator
     */
    public enum GATT_OPERATION{
        /** Characteristic Write */
        CHARACTERISTIC_WRITE("CHARACTERISTIC_WRITE"),
        /** Characteristic read */
        CHARACTERISTIC_READ("CHARACTERISTIC_READ"),
        /** Descriptor write */
        DESCRIPTOR_WRITE("DESCRIPTOR_WRITE"),
        /** Descriptor read */
        DESCRIPTOR_READ("DESCRIPTOR_READ");


        private String obName;

        GATT_OPERATION(String arName) {
            obName = arName;
        }

        public String getName() { return obName; }
    }

    public abstract GATT_OPERATION getType();

    public abstract String getName();

}
