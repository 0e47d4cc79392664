package com.norbeza.sydevan.unitybridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInToy;

public class FirmwareUpdateTest extends AppTest {

    /**
     * The updater takes the bridge's model as it stands after the connection, then registers for
     * notifications before any update starts.
     */
    private static FirmwareUpdater updaterFor(StandInToy arCycle) {
        CycleGame.start();
        CycleGame.advertise(arCycle);
        FirmwareUpdater rvUpdater = new FirmwareUpdater();
        rvUpdater.model = UnityBridge.instance().model;
        rvUpdater.registerNotifications();
        return rvUpdater;
    }

    /** A toy advertises whenever it is not connected. */
    private static boolean advertiseWhileDisconnected(StandInToy arCycle) {
        if (!arCycle.isConnected()) {
            arCycle.advertise();
        }
        // Returning the connection state lets a runUntil loop end once the toy is back.
        return arCycle.isConnected();
    }

    /** The game waits while the cycle is updated. */
    private static void waitForUpdate(FirmwareUpdater arUpdater, StandInToy arCycle, List<Float> arProgress) {
        // Each poll re-advertises the toy if needed and records the progress, until the updater
        // reaches DONE or 120000 ms pass.
        AppRun.runUntil(() -> {
            advertiseWhileDisconnected(arCycle);
            if (arUpdater.lastTransferInfo != null) {
                arProgress.add(arUpdater.lastTransferInfo.getProgressPercentage());
            }
            return arUpdater.updateState == FirmwareUpdater.UpdateState.DONE;
        }, 120000);
    }

    @Test
    public void olderCycleIsUpdatedToTheImage() throws IOException {
        // Version 7 against the pending version 8 set by CycleGame.cycle makes an update
        // available.
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 7);
        FirmwareUpdater loUpdater = updaterFor(loCycle);
        assertFalse(CycleGame.sent("NotifyFirmwareUpdateAvailable").isEmpty());
        assertTrue(loUpdater.isUpdateAvailable());
        assertEquals("CURRENT_FIRMWARE:7,NEW_FIRMWARE:8,CURRENT_FIRMWARE_BANK:1", loUpdater.getPendingUpdateData(loUpdater.model));

        loUpdater.startUpdate();
        List<Float> loProgress = new ArrayList<>();
        waitForUpdate(loUpdater, loCycle, loProgress);

        assertEquals(FirmwareUpdater.UpdateState.DONE, loUpdater.updateState);
        String loCompleted = loUpdater.getCompletedUpdateData(loUpdater.lastTransferInfo);
        // The completion text must report success with a time in seconds and a rate in KB/s.
        assertTrue(loCompleted, loCompleted.matches("SUCCESS:TRUE,TIME:.*seconds.*,RATE:.*KB/s"));
        // Progress must have grown from the first sample to the last.
        assertTrue(loProgress.get(0) < loProgress.get(loProgress.size() - 1));
        byte[] loImage = IOUtils.toByteArray(AppRun.app().getAssets().open("fp_ble_fpdrp30_v08_imga_bin.bin"));
        // The bytes the toy stored must equal the image asset exactly.
        assertArrayEquals(loImage, loCycle.firmware.toByteArray());
    }

    @Test
    public void upToDateCycleHasNoUpdateAndADisconnectedOneStartsNothing() {
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        FirmwareUpdater loUpdater = updaterFor(loCycle);
        assertFalse(loUpdater.isUpdateAvailable());

        // With the cycle off, startUpdate reaches DONE with no transfer info, and no
        // infrastructure request starting with 5 reaches the toy.
        loCycle.powerOff();
        AppRun.settle();
        loUpdater.startUpdate();
        AppRun.settle();
        assertEquals(FirmwareUpdater.UpdateState.DONE, loUpdater.updateState);
        assertTrue(loUpdater.lastTransferInfo == null);
        assertTrue(loCycle.infrastructureRequests.stream().noneMatch(lpRequest -> lpRequest[0] == 5));
    }

    private static void startAndWaitForSending(FirmwareUpdater arUpdater, StandInToy arCycle) {
        arUpdater.startUpdate();
        AppRun.runUntil(() -> {
            advertiseWhileDisconnected(arCycle);
            // Returns once more than 20% has been sent, giving up after 30000 ms.
            return arUpdater.lastTransferInfo != null && arUpdater.lastTransferInfo.getProgressPercentage() > 20;
        }, 30000);
    }

    @Test
    public void transferBrokenOffByTheToyEndsUnsuccessfullyAndTheCycleIsUsableAgain() {
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 7);
        FirmwareUpdater loUpdater = updaterFor(loCycle);
        startAndWaitForSending(loUpdater, loCycle);

        loCycle.powerOff();
        // 26 s after the toy goes off, the updater must have given up and reported failure.
        AppRun.advance(26000);
        assertEquals(FirmwareUpdater.UpdateState.DONE, loUpdater.updateState);
        assertTrue(loUpdater.getCompletedUpdateData(loUpdater.lastTransferInfo).startsWith("SUCCESS:FALSE,"));

        // the app lets a few packets pass after a link lost in transfer; the toy advertises on
        assertTrue(AppRun.runUntil(() -> advertiseWhileDisconnected(loCycle), 5000));
        AppRun.advance(2500);
        BridgeManager.instance().setSleepTime(2);
        AppRun.settle();
        // A new sleep time reaching the toy as a 0xFD command shows the link works again.
        assertEquals((byte) 0xFD, loCycle.stateCommands.get(loCycle.stateCommands.size() - 1)[0]);
    }

    @Test
    public void cancelledTransferEndsUnsuccessfully() {
        StandInToy loCycle = CycleGame.cycle("00:11:22:33:44:01", 200, 7);
        FirmwareUpdater loUpdater = updaterFor(loCycle);
        startAndWaitForSending(loUpdater, loCycle);

        // Cancelling by the model's UUID must end the transfer within 10 s, reported as failed.
        com.norbeza.api.ble.FPManager.instance().cancelFirmwareUpgrade(loUpdater.model.getUUID());
        AppRun.runUntil(() -> loUpdater.updateState == FirmwareUpdater.UpdateState.DONE, 10000);
        assertEquals(FirmwareUpdater.UpdateState.DONE, loUpdater.updateState);
        assertTrue(loUpdater.getCompletedUpdateData(loUpdater.lastTransferInfo).startsWith("SUCCESS:FALSE,"));
    }
}
