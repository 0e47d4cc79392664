package com.norbeza.api.ble.gatt_queue;

import android.os.DeadObjectException;

import com.norbeza.api.ble.gatt_queue.interfaces.FPOperationInterface;
import com.norbeza.api.ble.gatt_queue.interfaces.FPOperationListener;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPCharReadOperation;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPEncryptedCharWriteOperation;
import com.norbeza.api.ble.gatt_queue.queue_operations.FPGattOperation;
import com.norbeza.api.utilities.FPLogFilter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <h1>FPGattOperationQueue</h1>
 *
 * Queue that executes GATT operations one at a time on a single thread.
 */

public class FPGattOperationQueue implements FPOperationListener {

    private static final String TAG = FPGattOperationQueue.class.getSimpleName();

    // Listener for queue events
    private WeakReference<FPOperationInterface> obOperationRef;

    // Queue of GATT operations
    private LinkedBlockingDeque<FPGattOperation> obGattOperationQueue;

    // Single thread for GATT operations
    private ScheduledExecutorService obExecutor;

    // Request timer
    private ScheduledFuture obPollingTask;

    // Runnable that processes queued requests
    private RequestRunnable obRequestRunnable;

    /**
     * GATT operation queue constructor
     *
     * @param arOperationInterface to listen to operation finished callbacks
     */
    public FPGattOperationQueue(FPOperationInterface arOperationInterface) {
        // A deque because synchronizeEncryptionDueToWriteFailure pushes a read in front of the
        // head. Every other operation is added at the back.
        obGattOperationQueue = new LinkedBlockingDeque<>();
        obOperationRef = new WeakReference<>(arOperationInterface);
        obRequestRunnable = new RequestRunnable();
        // All passes, clears and cancels are submitted to this one thread. None of these tasks
        // ever runs at the same time as another.
        obExecutor = Executors.newSingleThreadScheduledExecutor();
    }


    /**
     * Takes a finished operation and remove it from the queue
     */
    private void removeOperationFromQueue() {
        // Only the head is ever removed. RequestRunnable calls this only after it sees FINISHED,
        // FAILED or CANCELLED on the head.
        FPGattOperation loOperation = obGattOperationQueue.peek();
        if (loOperation == null) {
            FPLogFilter.e(TAG, "Trying to remove an operation from an empty queue");
        }
        else {
            // Ensure the operation is finished
            FPGattOperation.GATT_OPERATION_STATUS loStatus = loOperation.getStatus();
            // A head that is not in a terminal state stays in the queue. A new pass is still
            // submitted below, so polling carries on.
            if (loStatus != FPGattOperation.GATT_OPERATION_STATUS.FINISHED &&
                    loStatus != FPGattOperation.GATT_OPERATION_STATUS.CANCELLED &&
                    loStatus != FPGattOperation.GATT_OPERATION_STATUS.FAILED) {
                FPLogFilter.e(TAG, "Error! Trying to remove operation that is not finished. Status: " + loStatus + " with address " + loOperation.hashCode());
            }
            else {
                FPLogFilter.v(TAG, "Removed operation from queue: " + loOperation.toString());
                // remove(Object) drops the first matching element, which is the head just peeked.
                obGattOperationQueue.remove(loOperation);
            }
            // Go to next operation
            processNextOperation();
        }
    }


    /**
     * Adds an operation to the back of the queue and handle it if it's at the top
     *
     * @param arOperation GATT operation to be added to the queue
     */
    private int addOperationToQueue(FPGattOperation arOperation) {
        // Add GATT operation to double-ended queue
        obGattOperationQueue.add(arOperation);
        FPLogFilter.d(TAG, "addOperationToQueue() called of type " + arOperation.getClass().getSimpleName() + " with queue size " + obGattOperationQueue.size());

        // Number of GATT operations in the queue right after addition
        int rvNumberOfRequestInQueue = obGattOperationQueue.size();

        // Process operations in queue
        processNextOperation();

        // The count includes the operation just added. addOperation ignores it.
        return rvNumberOfRequestInQueue;
    }


    /**
     * Submitting rather than running inline keeps all queue work on the executor thread, whichever
     * thread called in. Each call queues one more pass.
     */
    private void processNextOperation() {
        // Go to next operation
        obExecutor.submit(obRequestRunnable);
    }


    /**
     * Adds an operation to the queue
     *
     * @param arOperation GATT operation to be added to the queue
     */
    @Override
    public void addOperation(FPGattOperation arOperation) {
        addOperationToQueue(arOperation);
    }


    /**
     * Marks the operation as finished
     *
     * @param arOperation type of the operation that finished
     */
    @Override
    public void operationFinished(FPGattOperation.GATT_OPERATION arOperation) {
        // Counted before the pass that removes the head is submitted. For example, 2 here means
        // one operation is still to run after this one.
        int loNumberOfRequestInQueue = obGattOperationQueue.size();
        // The match is by position. Only the head is ever executed, so the head is taken to be the
        // operation the stack just reported.
        FPGattOperation loOperation = obGattOperationQueue.peekFirst();
        if (loOperation != null) {
            FPLogFilter.d(TAG, "operationFinished() called with address " + loOperation.hashCode() + " of type " + loOperation.toString() + " and enum type " + arOperation.getName());
            // A type mismatch is only reported. The head is still marked finished below.
            if (loOperation.getType() != arOperation) {
                FPLogFilter.e(TAG, "Operation of finished type " + arOperation.getName() + " doesn't match peek with type " + loOperation.getType().getName());
                obOperationRef.get().operationsDidNotMatch();
            }

            // Only IN_PROGRESS becomes FINISHED. A head already cancelled by a timeout stays
            // CANCELLED and is removed as such.
            if (loOperation.getStatus() == FPGattOperation.GATT_OPERATION_STATUS.IN_PROGRESS) {
                loOperation.operationFinished();
            } else {
                FPLogFilter.w(TAG, "Cannot mark operation of status " + loOperation.getStatus() + " as finished");
            }

            // Go to next operation
            processNextOperation();
        }

        FPLogFilter.v(TAG, "queue size " + loNumberOfRequestInQueue);
        // The finished operation is still in the queue until it is removed, so one left means empty
        if (loNumberOfRequestInQueue <= 1) {
            obOperationRef.get().operationQueueEmptied();
        }
    }


    /**
     * Cancel the execution of all operations
     */
    @Override
    public void cancelAll() {
        // Runs on the executor, so it comes after any pass already submitted.
        obExecutor.submit(new CancelAllRunnable());
    }


    /**
     * Clears all operations from the queue
     */
    @Override
    public void clearQueue() {
        // Checked on the caller's thread. An empty queue submits nothing and fires no emptied
        // callback.
        if (obGattOperationQueue.size() > 0) {
            obExecutor.submit(new ClearQueueRunnable());
        }
    }

    /**
     * The read goes in front of the failed encrypted write, so the read runs first. When the write
     * is head again, handleFailure and retry decide whether it is sent once more.
     */
    public void synchronizeEncryptionDueToWriteFailure(FPCharReadOperation arFPCharReadOperation) {
        FPGattOperation loFailedOperation = obGattOperationQueue.peekFirst();

        if (loFailedOperation != null) {
            // Any other head type leaves the queue untouched.
            if (loFailedOperation instanceof FPEncryptedCharWriteOperation) {
                FPLogFilter.i(TAG, "Key out of sync. Will start read request");

                // Queue the read ahead of the failed write
                obGattOperationQueue.addFirst(arFPCharReadOperation);
                // The write is no longer the head here, so no pass acts on its FAILED status until
                // the read has left.
                loFailedOperation.operationFailed();

                processNextOperation();

                obOperationRef.get().operationsDidNotMatch();
            } else {
                FPLogFilter.e(TAG, "Queue sync error");
            }
        }
    }


    /**
     * Removes all operations from the queue and notifies that it has been emptied
     */
    private class ClearQueueRunnable implements Runnable {
        @Override
        public void run() {
            FPLogFilter.i(TAG, "clearQueue called. Removing " + obGattOperationQueue.size() + " operations");
            // Drops operations in any state, including one in progress. A later operationFinished
            // then finds another head or none.
            obGattOperationQueue.clear();
            obOperationRef.get().operationQueueEmptied();
        }
    }

    /**
     * Cancels all operations in the queue
     */
    private class CancelAllRunnable implements Runnable {
        @Override
        public void run() {
            // Go to first GATT operation
            FPLogFilter.i(TAG, "cancelling all messages");
            FPGattOperation loOperation = obGattOperationQueue.peekFirst();
            if (loOperation != null) {
                FPGattOperation.GATT_OPERATION_STATUS loStatus = loOperation.getStatus();
                // If the head operation is no longer waiting, clear the whole queue
                if (loStatus != FPGattOperation.GATT_OPERATION_STATUS.WAITING) {
                    // clearQueue submits a new task, so the clear happens after this task returns.
                    clearQueue();
                } else {
                    // First mark all to be cancelled because it's still waiting to be executed
                    FPGattOperation[] loOperations = obGattOperationQueue.toArray(new FPGattOperation[obGattOperationQueue.size()]);
                    for (FPGattOperation lpOperation : loOperations) {
                        lpOperation.operationCancelled();
                    }
                    // Notify that the queue has been emptied
                    obOperationRef.get().operationQueueEmptied();
                    processNextOperation();
                }
            }
        }
    }

    /**
     * Processes the operation at the head of the queue according to its status
     */
    private class RequestRunnable implements Runnable {
        @Override
        public void run() {
            // Check for the previous timer and cancel it if it exists
            if (obPollingTask != null) {
                // cancel(false) does not interrupt. It stops the previously scheduled poll, so
                // polls do not pile up when each pass reschedules.
                obPollingTask.cancel(false);
            }

            if (obGattOperationQueue.isEmpty()) {
                // Queue is empty, done
                FPLogFilter.v(TAG, "Queue is empty");
                obOperationRef.get().operationQueueEmptied();
            } else {
                FPGattOperation loOperation = obGattOperationQueue.peek();
                if (loOperation == null) {
                    FPLogFilter.d(TAG, "Gatt operation queue null");
                    if (!obGattOperationQueue.isEmpty()) {
                        removeOperationFromQueue();
                    }
                } else {
                    FPGattOperation.GATT_OPERATION_STATUS loStatus = loOperation.getStatus();

                    switch (loStatus) {
                        case IN_PROGRESS:
                            FPLogFilter.d(TAG, "Operation in progress with type " + loOperation.toString());
                            // Determine how long it's been in progress
                            if (loOperation.didTimeout()) {
                                FPLogFilter.w(TAG, "Operation timed out with address " + loOperation.hashCode());
                                obOperationRef.get().operationTimedOut(loOperation.getType());
                                // Mark as cancelled
                                loOperation.operationCancelled();
                            }
                            break;
                        case WAITING:
                            FPLogFilter.d(TAG, "Operation waiting with type " + loOperation.toString());
                            // First time running this operation, attempt to execute by calling BluetoothGatt command
                            try {
                                // A false return means the stack refused the request. Most
                                // subclasses have already set IN_PROGRESS by this point.
                                if (!loOperation.execute()) {
                                    // GATT operation failed to execute, clear the queue
                                    FPLogFilter.w(TAG, "GATT Operation returned false");
                                    obOperationRef.get().operationFailedToExecuteAtStackLevel(loOperation.getType());
                                    clearQueue();
                                    break;
                                }
                            } catch (DeadObjectException loException) {
                                obOperationRef.get().exceptionWhileExecuting(loException);
                                clearQueue();
                                // Stop executing
                                return;
                            }
                            break;
                        case FAILED:
                            // The base handleFailure cancels and returns false. retry allows one
                            // re-send, and a second failure leaves the operation CANCELLED.
                            if (loOperation.handleFailure()) {
                                FPLogFilter.d(TAG, "Handling failed operation with type " + loOperation.toString());
                                if (loOperation.retry()) {
                                    processNextOperation();
                                    return;
                                }
                            }
                            // Fall through to purge the operation.
                        case FINISHED:
                            FPLogFilter.d(TAG, "Operation finished with type " + loOperation.toString() + " with address " + loOperation.hashCode());
                            // Remove it from the queue
                            removeOperationFromQueue();
                            return;
                        case CANCELLED:
                            FPLogFilter.d(TAG, "Operation cancelled with type " + loOperation.toString() + " with address " + loOperation.hashCode());
                            // Remove it from the queue
                            removeOperationFromQueue();
                            return;
                    }

                    // Restart timer
                    obPollingTask = obExecutor.schedule(obRequestRunnable, 4, TimeUnit.SECONDS);

                }
            }
        }
    }


}
