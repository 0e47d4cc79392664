/*
 * Sends a firmware image, read from the app's assets, to one BLE peripheral in packets, and drives
 * the control requests around that transfer: connection-interval change, start, cancel, verify and
 * reboot. A single-thread scheduled executor runs every delayed request and a fixed-rate tick that
 * sends the next packet only after packetSent() has acknowledged the previous one. Ten ticks
 * without an acknowledgement cause a timeout. After a five-second wait the loop either resumes or
 * the transfer restarts with a longer interval. Packets and requests go to the peripheral
 * listener, and progress and results go to the UI listener. The write interval that worked is
 * persisted through FPUtilities so later transfers start from it.
 */
package com.norbeza.api.ble.file_transfer;

import android.content.res.AssetManager;
import android.util.Log;

import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPBLEFileTransferConstants;
import com.norbeza.api.constants.FPBLEFileTransferConstants.FIRMWARE_UPGRADE_STATUS;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.file_transfer.FPFileTransferInfo;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class FPFileTransferManager
{
    private static final String TAG = FPFileTransferManager.class.getSimpleName();
    /**
     * Counted in ticks, not milliseconds. At a 20 ms interval, ten ticks mean about 200 ms without
     * a write response.
     */
    private static final int MISSED_CALLBACKS_BEFORE_TIMEOUT = 10;
    /**
     * Created in reLoadFile() with the file length as its total. It stays null if the asset cannot
     * be opened or read.
     */
    private FPFileTransferInfo obTransferInfo;
    /**
     * Tick period in milliseconds. A change only affects the running loop once startLoop()
     * schedules it again.
     */
    private int obFileTransferWriteInterval;
    /**
     * Single thread, so the packet ticks, the timeout handler and every scheduled request run one
     * after another and never overlap each other.
     */
    private ScheduledExecutorService obExecutor;
    private ScheduledFuture obTickFuture;
    /**
     * Kept so scheduleIntervalChangeRequestForFileTransfer() can drop a pending cancel.
     * sendCancelRequest() clears it when it runs.
     */
    private ScheduledFuture obFutureCancelRequest;
    /**
     * Kept so scheduleCancelRequest() can drop a pending interval change.
     */
    private ScheduledFuture obFutureResetParamRequest;
    private FIRMWARE_UPGRADE_STATUS obFirmwareUpgradeStatus;
    private byte[] obFileBytes;
    /**
     * Consecutive ticks spent in WAITING_FOR_WRITE_RESPONSE. It is reset only when the next packet
     * is sent.
     */
    private int obMissedTimeouts = 0;
    /**
     * Per-packet handshake: IDLE allows the next tick to send, WAITING_FOR_WRITE_RESPONSE is set
     * on each send, and TIMEOUT blocks sending while the loop is stopped.
     */
    private enum WRITE_STATUS
    {
        IDLE,
        WAITING_FOR_WRITE_RESPONSE,
        TIMEOUT
    }

    private WRITE_STATUS obWriteStatus;
    private String obUUID;
    /**
     * Both listeners are weak references, so this manager does not keep them alive, and get()
     * returns null once they have been collected.
     */
    private WeakReference<FPPeripheralFileTransferListener> obFPFileTransferListener;
    private WeakReference<FPUIFirmwareUpgradeListener> obFPUIFirmwareUpgradeListener;

    public FPFileTransferManager(FPPeripheralFileTransferListener arFPFileTransferListener, String arUUID)
    {
        this.obFPFileTransferListener = new WeakReference<>(arFPFileTransferListener);
        this.obExecutor = Executors.newSingleThreadScheduledExecutor();
        this.obUUID = arUUID;
        // The interval is read before the file is loaded, so a FAILED status raised by
        // reLoadFile() can run its handler with a valid interval.
        resetIntervalToLastSuccess();
        obFirmwareUpgradeStatus = FIRMWARE_UPGRADE_STATUS.NOT_INITIALIZED;
        reLoadFile();
    }

    /**
     * Side effects run only when the status actually changes. Setting the same value twice does
     * nothing, and startTransfer() and finished() assign the field directly, so SENDING and SENT
     * never pass through this switch.
     */
    public void setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS arFirmwareUpgradeStatus)
    {
        if (obFirmwareUpgradeStatus != arFirmwareUpgradeStatus) {
            obFirmwareUpgradeStatus = arFirmwareUpgradeStatus;
            FPLogFilter.v(TAG, "Setting firmware upgrade status for " + obUUID + " to " + obFirmwareUpgradeStatus);
            switch (obFirmwareUpgradeStatus) {
                case FAILED:
                    // Logging is quieted after a failure. CANCELING and finished() restore DEBUG.
                    FPLogFilter.LOG_LEVEL = FPLogFilter.API_LOG_LEVEL.WARN_ERRORS;
                    transferEndedWithoutSuccess();
                    resetIntervalToLastSuccess();
                    break;
                case UPGRADE_SUCCEEDED:
                    obFPUIFirmwareUpgradeListener.get().transferResultReady(obTransferInfo);
                    break;
                case RESTARTING_TRANSFER_ADVERT:
                    // This is the second half of a restart begun by restartTransfer(). That method
                    // only reaches RESTARTING_TRANSFER_CANCELING, so this branch runs only when a
                    // caller sets RESTARTING_TRANSFER_ADVERT.
                    continueTransferRestart();
                    break;

                case CANCELING:
                    FPLogFilter.LOG_LEVEL = FPLogFilter.API_LOG_LEVEL.DEBUG;
                    // A cancelled transfer has ended for the UI as a failed one has
                    transferEndedWithoutSuccess();
                    break;

                default:
            }
        }
    }

    private void transferEndedWithoutSuccess()
    {
        // Stops the packet loop first, so no further packets are sent after the UI is told the
        // transfer is over.
        cancelLoop();
        // no transfer info yet if the firmware file could not be loaded
        if (obTransferInfo != null) {
            obTransferInfo.setTransferSucceeded(false);
        }
        // The UI listener may not be registered yet. The constructor can reach this method through
        // a failed asset load before any UI listener is set.
        if (obFPUIFirmwareUpgradeListener != null) {
            obFPUIFirmwareUpgradeListener.get().transferFinished(obTransferInfo);
        }
    }

    public void setFPUIFirmwareUpgradeListener(FPUIFirmwareUpgradeListener arFPUIFirmwareUpgradeListener)
    {
        if (obFPUIFirmwareUpgradeListener != null) {
            obFPUIFirmwareUpgradeListener.clear();
            obFPUIFirmwareUpgradeListener = null;
        }
        // Any earlier reference is cleared first, so only the latest UI listener gets callbacks.
        obFPUIFirmwareUpgradeListener = new WeakReference<>(arFPUIFirmwareUpgradeListener);
    }

    public FIRMWARE_UPGRADE_STATUS getFirmwareUpgradeStatus()
    {
        return obFirmwareUpgradeStatus;
    }

    public void reLoadFile()
    {
        // The name comes from the peripheral's model and targets the bank not currently running.
        // It is null when no model is registered for obUUID.
        String loFileToSend = getFirmwareFileName();
        FPLogFilter.i(TAG, "Attempting to upgrade " + obUUID + " with file " + loFileToSend);
        AssetManager loAssetManager = FPManager.instance().context().getAssets();
        InputStream loFileInputStream;
        try {
            loFileInputStream = loAssetManager.open(loFileToSend);
        }
        catch (IOException loE) {
            FPLogFilter.e(TAG, "Failed to open " + loFileToSend + " with error " + loE.getMessage());
            obFileBytes = null;
            // Only a failure to open the asset raises FAILED. Read failures below just log and
            // return with obTransferInfo unchanged.
            setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.FAILED);
            return;
        }
        try {
            obFileBytes = IOUtils.toByteArray(loFileInputStream);
        }
        catch (IOException loE) {
            FPLogFilter.e(TAG, "Failed to read contents of file " + loFileToSend + " with error " + loE.getMessage());
            obFileBytes = null;
            return;
        }
        catch (NullPointerException loE) {
            FPLogFilter.e(TAG, "Failed to read contents of file " + loFileToSend + " with error " + loE.getMessage());
            return;
        }
        finally {
            IOUtils.closeQuietly(loFileInputStream);
        }
        // The transfer info is rebuilt from the new bytes, so progress counts start over for each
        // successful load.
        obTransferInfo = new FPFileTransferInfo(obFileBytes.length);
    }

    private void setNewTransferInterval()
    {
        // Compares the current interval with the stored one and writes only when they differ and
        // the current one is within FILE_TRANSFER_WRITE_TIMEOUT_SAVE_CAP.
        int loOldInterval = FPUtilities.getInt(FPManager.instance().context(), FPBLEFileTransferConstants.FILE_TRANSFER_SUCCESSFUL_INTERVAL_KEY, FPBLEFileTransferConstants.FILE_TRANSFER_DEFAULT_WRITE_INTERVAL_INITIAL);
        if (loOldInterval != obFileTransferWriteInterval) {
            if (obFileTransferWriteInterval <= FPBLEFileTransferConstants.FILE_TRANSFER_WRITE_TIMEOUT_SAVE_CAP) {    // don't save the new interval if it is too high
                FPLogFilter.i(TAG, "Overwriting default write interval from " + loOldInterval + " to " + obFileTransferWriteInterval);
                FPUtilities.saveInt(FPManager.instance().context(), FPBLEFileTransferConstants.FILE_TRANSFER_SUCCESSFUL_INTERVAL_KEY, obFileTransferWriteInterval);
            }
        }
    }

    /**
     * True only for the listed in-progress statuses. Any other value, such as NOT_INITIALIZED,
     * FAILED, CANCELING, REBOOTING or UPGRADE_SUCCEEDED, gives false, and a null status also gives
     * false. sendStartRequest() and the interval-change request check this before sending.
     */
    public boolean isInFWUpgradeMode()
    {
        boolean rvInFWUpgradeMode = false;

        if (obFirmwareUpgradeStatus != null) {
            switch (obFirmwareUpgradeStatus) {
                case RESTARTING_TRANSFER_ADVERT:
                case ADVERT_SENT:
                case INIT_CONN_INTV:
                case WAITING_FOR_INTV_RECONN:
                case WAITING_TO_RESTART_AFTER_RECONN:
                case STARTING_WAITING_FOR_READ:
                case STARTING:
                case SENDING:
                case SENT:
                case VERIFYING:
                case RESTARTING_TRANSFER_CANCELING:
                    rvInFWUpgradeMode = true;
                    break;
                default:
            }
        }

        return rvInFWUpgradeMode;
    }

    public FPFileTransferInfo getTransferInfo()
    {
        return obTransferInfo;
    }

    public boolean isSendingFWFile()
    {
        return obFirmwareUpgradeStatus == FIRMWARE_UPGRADE_STATUS.SENDING;
    }

    /**
     * FAILED cancels the loop, tells the UI and reloads the saved interval, dropping any increase
     * made during this run.
     */
    public void stopTransfer()
    {
        setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.FAILED);
        FPLogFilter.i(TAG, "Stopping file transfer for " + obUUID);
    }

    public void startTransfer()
    {
        FPLogFilter.i(TAG, "Transfer about to start");
        // The start is refused unless the peripheral has reached STARTING_WAITING_FOR_READ. The
        // refusal only logs and leaves the status unchanged.
        if (obFirmwareUpgradeStatus != FIRMWARE_UPGRADE_STATUS.STARTING_WAITING_FOR_READ) {
            FPLogFilter.e(TAG, "calling startTransfer() too early. Currently in state " + obFirmwareUpgradeStatus);
        }
        else {
            obFirmwareUpgradeStatus = FIRMWARE_UPGRADE_STATUS.SENDING;
            obTransferInfo.transferStarted();
            obFPFileTransferListener.get().transferStarted();
            FPLogFilter.LOG_LEVEL = FPLogFilter.API_LOG_LEVEL.WARN_ERRORS; // supress logging unless error
            // The loop is started last, so the transfer info and listener already show the
            // transfer as started when the first tick, with delay 0, sends a packet.
            startLoop();
        }
    }

    private void startLoop()
    {
        obWriteStatus = WRITE_STATUS.IDLE;
        FPLogFilter.i(TAG, "Starting loop with a " + obFileTransferWriteInterval + "ms interval");
        // The rate is fixed at scheduling time. Later changes to obFileTransferWriteInterval need
        // cancelLoop() followed by startLoop().
        obTickFuture = obExecutor.scheduleAtFixedRate(obSendNextPacketRunnable, 0, obFileTransferWriteInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Called for each write acknowledgement. Setting IDLE lets the next tick send. sentBytes
     * already includes the acknowledged packet, because the tick advances it before sending, so
     * reaching the total ends the transfer here.
     */
    public void packetSent()
    {
        if (obFirmwareUpgradeStatus == FIRMWARE_UPGRADE_STATUS.SENDING) {
            // The current interval goes with every progress report. handleMissedTicks() reports 0
            // instead.
            obFPUIFirmwareUpgradeListener.get().transferProgress(obTransferInfo, obFileTransferWriteInterval);

            if (obTransferInfo.getSentBytes() < obTransferInfo.getTotalBytes()) {
                obWriteStatus = WRITE_STATUS.IDLE;
            }
            else if (obTransferInfo.getSentBytes() == obTransferInfo.getTotalBytes()) {
                finished();
            }
            else {
                Log.e(TAG, "Error: Sent " + obTransferInfo.getSentBytes() + " / " + obTransferInfo.getTotalBytes());
            }
        }
        else {
            Log.w(TAG, "Received packetSent(). Status is now " + obFirmwareUpgradeStatus);
        }
    }

    private Runnable obSendNextPacketRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // if too many ticks passed with no write response:
            if (obWriteStatus == WRITE_STATUS.WAITING_FOR_WRITE_RESPONSE) {
                // On the tenth tick in a row with no acknowledgement, the equality check fires
                // once. The loop is cancelled there, so the counter does not keep climbing.
                obMissedTimeouts++;
                if (obMissedTimeouts == MISSED_CALLBACKS_BEFORE_TIMEOUT) {
                    handleMissedTicks();
                }
            }
            else {
                if (obWriteStatus == WRITE_STATUS.TIMEOUT) {
                    // A tick can still land after cancel, or while the five-second timeout wait is
                    // pending. This branch keeps it from sending.
                    Log.e(TAG, "Not sending because we are timed out");
                }
                else {
                    obMissedTimeouts = 0;
                    obWriteStatus = WRITE_STATUS.WAITING_FOR_WRITE_RESPONSE;
                    // The next packet is taken from the file starting at sentBytes. For example,
                    // with sentBytes 400 and a next size of 20, file bytes 400 to 419 are copied.
                    int loPacketSize = obTransferInfo.getNumOfBytesForNextPacket();
                    if (loPacketSize == 0) {
                        Log.w(TAG, "No more packets to send");
                    }
                    else {
                        byte[] loPacketData = new byte[loPacketSize];
                        System.arraycopy(obFileBytes, obTransferInfo.getSentBytes(), loPacketData, 0, loPacketSize);
                        // sentBytes advances before the listener sends, so it counts bytes handed
                        // off rather than bytes confirmed.
                        obTransferInfo.sentPacket(loPacketData.length);
                        obFPFileTransferListener.get().sendFilePacket(loPacketData);
                    }
                }
            }
        }
    };

    private void handleMissedTicks()
    {
        Log.w(TAG, "handleMissedTicks() called for " + obMissedTimeouts + " with interval " + obFileTransferWriteInterval);
        obFPUIFirmwareUpgradeListener.get().transferProgress(obTransferInfo, 0);
        // TIMEOUT, unlike WAITING_FOR_WRITE_RESPONSE, lets a late packetSent() switch the status
        // back to IDLE, which packetTimedOut() checks after the wait.
        obWriteStatus = WRITE_STATUS.TIMEOUT;
        cancelLoop();
        // The fixed five-second grace period gives a delayed write response time to arrive before
        // the transfer is restarted.
        obExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                packetTimedOut();
            }
        }, 5, TimeUnit.SECONDS);
    }

    private void cancelLoop()
    {
        boolean loCancelled = true;
        if (obTickFuture != null) {
            // Passing true interrupts a tick that is running. With no loop scheduled, loCancelled
            // stays true and no error is logged.
            loCancelled = obTickFuture.cancel(true);
            FPLogFilter.i(TAG, "Successfully cancelled tick executor");
            obTickFuture = null;
        }

        if (!loCancelled) {
            Log.e(TAG, "Could not cancel request");
        }
    }

    private void packetTimedOut()
    {
        FPLogFilter.d(TAG, "Handling packet timeout");
        // handleMissedTicks() already cancelled the loop, so the reference is simply dropped
        // before a possible startLoop().
        obTickFuture = null;
        // if still waiting:
        if (obFirmwareUpgradeStatus != FIRMWARE_UPGRADE_STATUS.SENDING) {
            Log.w(TAG, "Already sent all packets");
        }
        else if (obWriteStatus == WRITE_STATUS.IDLE) {
            Log.i(TAG, "Packet came back during timeout");
            startLoop();
        }
        else {
            // A stall early in the file raises the interval the most. For example, 20 ms at 30%
            // progress falls in the under-50 band and becomes 25 ms, while at 80% it becomes 23
            // ms. This raised value is only persisted later by setNewTransferInterval() if the
            // transfer reaches verify.
            float loProgressPercent = obTransferInfo.getProgressPercentage();
            if (loProgressPercent < 25.0f) {
                obFileTransferWriteInterval += 10;
            }
            else if (loProgressPercent < 50.0f) {
                obFileTransferWriteInterval += 5;
            }
            else {
                obFileTransferWriteInterval += 3;
            }
            Log.w(TAG, "Packet failed to send at " + loProgressPercent + "%. Increasing interval to " + obFileTransferWriteInterval);

            restartTransfer();
        }
    }

    public void increaseTransferIntervalDueToBTFailure()
    {
        // grow the interval by 5 ms while it is below 40 ms, never past 40 ms
        int loNewFileTransferWriteInterval = obFileTransferWriteInterval;

        loNewFileTransferWriteInterval += 5;
        // Worked examples: 30 becomes 35 and is saved, 38 becomes 43 and is clamped to 40, and 40
        // or more stays unchanged with nothing saved. The new value is saved immediately, without
        // the cap check in setNewTransferInterval().
        if (obFileTransferWriteInterval < 40) {
            if (loNewFileTransferWriteInterval > 40) {   // don't write past a boundary
                loNewFileTransferWriteInterval = 40;
            }
            obFileTransferWriteInterval = loNewFileTransferWriteInterval;
            FPUtilities.saveInt(FPManager.instance().context(), FPBLEFileTransferConstants.FILE_TRANSFER_SUCCESSFUL_INTERVAL_KEY, obFileTransferWriteInterval);
        }
    }

    public void restartTransfer()
    {
        FPLogFilter.i(TAG, "Restarting transfer for " + obUUID);
        // The status moves to RESTARTING_TRANSFER_CANCELING, which has no handler in the switch,
        // and the cancel goes out at once instead of through the delayed scheduleCancelRequest().
        obTransferInfo.sentFailed();
        setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.RESTARTING_TRANSFER_CANCELING);
        sendCancelRequest();
    }

    private void continueTransferRestart()
    {
        // send the restart request, then the start request after 5 seconds
        obFPFileTransferListener.get().sendFileTransferInfrastructureRequest(new byte[]{FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_FOAD_ADVERT});
        // sendStartRequest() checks isInFWUpgradeMode() when it runs, so a cancel or failure
        // during the wait stops the start from being sent.
        obExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                sendStartRequest();
            }
        }, FPBLEFileTransferConstants.TIMEOUT_BEFORE_START_REQUEST, TimeUnit.SECONDS);
    }

    private void finished()
    {
        // Set directly, so the FAILED and CANCELING side effects in setFirmwareUpgradeStatus()
        // cannot run. Once the status is not SENDING, any further packetSent() is only logged.
        obFirmwareUpgradeStatus = FIRMWARE_UPGRADE_STATUS.SENT;
        cancelLoop();
        FPLogFilter.LOG_LEVEL = FPLogFilter.API_LOG_LEVEL.DEBUG;
        FPLogFilter.i(TAG, "Finished with interval " + obFileTransferWriteInterval);
        obTransferInfo.transferFinished();
        obTransferInfo.setTransferSucceeded(true);
        obFPFileTransferListener.get().transferFinished();
        // The UI gets null here, unlike failure paths, which pass obTransferInfo.
        obFPUIFirmwareUpgradeListener.get().transferFinished(null);
    }

    private void resetIntervalToLastSuccess()
    {
        FPLogFilter.d(TAG, "resetIntervalToLastSuccess() called");
        // Falls back to FILE_TRANSFER_DEFAULT_WRITE_INTERVAL_INITIAL when no interval has been
        // saved.
        obFileTransferWriteInterval = FPUtilities.getInt(FPManager.instance().context(), FPBLEFileTransferConstants.FILE_TRANSFER_SUCCESSFUL_INTERVAL_KEY, FPBLEFileTransferConstants.FILE_TRANSFER_DEFAULT_WRITE_INTERVAL_INITIAL);
    }

    /**
     * A pending cancel is dropped first, so an interval change and a cancel are not both queued.
     */
    public void scheduleIntervalChangeRequestForFileTransfer()
    {
        if (obFutureCancelRequest != null) {
            boolean loCanceled = obFutureCancelRequest.cancel(true);
            if (loCanceled) {
                FPLogFilter.i(TAG, "Cancelled scheduled FT cancel request for " + obUUID);
            }
            else {
                FPLogFilter.w(TAG, "Failed to cancel scheduled FT cancel request for " + obUUID);
            }
            obFutureCancelRequest = null;
        }

        FPLogFilter.v(TAG, "Scheduling scheduleIntervalChangeRequestForFileTransfer() for " + obUUID);
        obFutureResetParamRequest = obExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                sendIntervalChangeRequestForFileTransfer();
            }
        }, FPBLEFileTransferConstants.CONNECTION_INTERVAL_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * The future is not kept, so a scheduled verify cannot be withdrawn by
     * scheduleCancelRequest().
     */
    public void scheduleVerifyRequest()
    {
        FPLogFilter.i(TAG, "Scheduling verify() for " + obUUID);
        obExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                sendVerifyRequest();
            }
        }, FPBLEFileTransferConstants.TIMEOUT_BEFORE_VERIFY_REQUEST, TimeUnit.SECONDS);
    }

    /**
     * Like verify, the reboot future is not kept and cannot be withdrawn.
     */
    public void scheduleRebootRequest()
    {
        FPLogFilter.i(TAG, "Scheduling scheduleRebootRequest() for " + obUUID);
        obExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                sendRebootRequest();
            }
        }, FPBLEFileTransferConstants.TIMEOUT_BEFORE_REBOOT_REQUEST, TimeUnit.SECONDS);
    }

    public void scheduleCancelRequest()
    {
        // CANCELING takes effect immediately: the loop stops and the UI is told, even though the
        // cancel request itself is only sent after the delay.
        setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.CANCELING);

        if (obFutureResetParamRequest != null) {
            boolean loCanceled = obFutureResetParamRequest.cancel(true);
            if (loCanceled) {
                FPLogFilter.i(TAG, "Cancelled scheduled FT param change request for " + obUUID);
            }
            else {
                FPLogFilter.w(TAG, "Failed to cancel scheduled FT param change request for " + obUUID);
            }
        }

        obFutureCancelRequest = obExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                sendCancelRequest();
            }
        }, FPBLEFileTransferConstants.TIMEOUT_BEFORE_CANCEL_REQUEST, TimeUnit.SECONDS);
    }

    public void sendStartRequest()
    {
        // Empty or unloaded file bytes also send nothing, and in that case the status is not moved
        // to STARTING.
        if (!isInFWUpgradeMode()) {
            FPLogFilter.w(TAG, "Not sending start request because we are in state " + obFirmwareUpgradeStatus);
        }
        else {
            FPLogFilter.i(TAG, "sendStartRequest() called for " + obUUID);
            if (obFileBytes != null && obFileBytes.length != 0) {
                setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.STARTING);
                // Layout is the opcode, four bytes of file size and two CRC bytes. ByteBuffer
                // writes big-endian, so reversing gives little-endian: a length of 0x00012345
                // comes out as 45 23 01 00.
                byte[] loStartData = new byte[7];
                byte[] loFileSize = ByteBuffer.allocate(4).putInt(obFileBytes.length).array();
                byte[] loCRC = FPUtilities.calculateCrc16(obFileBytes);
                loStartData[0] = FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_FOAD_START;
                loStartData[1] = loFileSize[3];
                loStartData[2] = loFileSize[2];
                loStartData[3] = loFileSize[1];
                loStartData[4] = loFileSize[0];

                // The CRC array's bytes at indexes 3 and 2 are sent, in that order.
                loStartData[5] = loCRC[3];
                loStartData[6] = loCRC[2];

                obFPFileTransferListener.get().sendFileTransferInfrastructureRequest(loStartData);
            }
        }
    }

    private void sendCancelRequest()
    {
        // This clears the reference to the future that may be running this very method, so a later
        // scheduleIntervalChangeRequestForFileTransfer() does not try to cancel it.
        obFutureCancelRequest = null;
        FPLogFilter.i(TAG, "sendCancelRequest() called for " + obUUID);

        obFPFileTransferListener.get().sendFileTransferInfrastructureRequest(new byte[] { FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_FOAD_CANCEL });
    }

    private void sendIntervalChangeRequestForFileTransfer()
    {
        // The reference to the future now running is cleared, as in sendCancelRequest().
        obFutureResetParamRequest = null;

        if (!isInFWUpgradeMode()) {
            FPLogFilter.w(TAG, "Not sending FW interval change because we are in state " + obFirmwareUpgradeStatus);
        }
        else {
            FPLogFilter.v(TAG, "setFileTransferConnectionInterval() called for " + obUUID);
            setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.INIT_CONN_INTV);
            // The opcode is followed by fixed parameter bytes taken from the constants in this
            // call.
            obFPFileTransferListener.get().sendFileTransferInfrastructureRequest(new byte[]{FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_UPDATE_CONN_PARAMS_DISCONNECT, 10, 0, 20, 0, 0, -12, 1});
        }
    }

    private void sendVerifyRequest()
    {
        FPLogFilter.v(TAG, "sendVerifyRequest() called for " + obUUID);
        // Verify is reached only after the whole file has been sent, so the interval that got it
        // through is the one stored.
        setNewTransferInterval();
        // Unlike start and interval change, verify is not checked against isInFWUpgradeMode().
        setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.VERIFYING);
        obFPFileTransferListener.get().sendFileTransferInfrastructureRequest(new byte[]{FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_FOAD_VERIFY});
    }

    private void sendRebootRequest()
    {
        FPLogFilter.v(TAG, "sendRebootRequest() called for " + obUUID);
        // REBOOTING is outside isInFWUpgradeMode(), so any start or interval-change request
        // arriving after this is refused.
        setFirmwareUpgradeStatus(FIRMWARE_UPGRADE_STATUS.REBOOTING);
        obFPFileTransferListener.get().sendFileTransferInfrastructureRequest(new byte[]{FPBLEFileTransferConstants.FP_INFRA_MASTER_REQUEST_FOAD_REBOOT});
    }

    private String getFirmwareFileName()
    {
        String rvFirmwareFileName = null;
        FPModel loModel = FPManager.instance().getModel(obUUID);
        if (loModel != null) {
            String loFirmwareFileNameForPeripheralType = loModel.getFirmwareFileName();
            int loFirmwareVersionForPeripheralType = loModel.getLatestFirmwareVersion();
            // The file for the other bank is chosen: 'b' when bank A is current, otherwise 'a'.
            char loBankChar = loModel.getCurrentFirmwareBank() == FPBLEFileTransferConstants.FIRMWARE_BANK_A ? 'b' : 'a';

            // The model's file name is used as a format string, with the latest version number and
            // then the bank letter as its arguments.
            rvFirmwareFileName = String.format(loFirmwareFileNameForPeripheralType, loFirmwareVersionForPeripheralType, loBankChar);
        }

        return rvFirmwareFileName;
    }
}
