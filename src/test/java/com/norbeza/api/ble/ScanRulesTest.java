/*
 * Feeds raw scan records to FPBLECentralService.processScan and checks which of them become models
 * in FPManager. A record cut short, one for another peripheral type, or one for an unknown service
 * UUID makes nothing. The test also checks what the service remembers per address: an address that
 * showed an unknown service is not reconsidered, while the address of a short record is.
 */
package com.norbeza.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.sydevan.api.constants.FPBLEConstants.CYCLE_PERIPHERAL_TYPE;

import org.junit.Test;

import java.util.UUID;

import standin.StandInToy;

public class ScanRulesTest extends AppTest {

    /**
     * Gets a BluetoothDevice for the address from the default adapter, as a real scan result would
     * carry.
     */
    private static BluetoothDevice device(String arAddress) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(arAddress);
    }

    @Test
    public void onlyWholeRecordsOfASupportedServiceMakeModels() {
        AppRun.device();
        FPBLECentralService loService = AppRun.startService();
        byte[] loCycleRecord = StandInToy.scanRecord(CYCLE_PERIPHERAL_TYPE.SMART_CYCLE.getServiceUuid(), new byte[12]);
        byte[] loOtherType = loCycleRecord.clone();
        // The copy differs from the cycle record only at byte 4 and must make no model.
        loOtherType[4] = 0x07;

        // The record is cut to 47 bytes, so it is not whole.
        loService.processScan(device("00:11:22:33:44:10"), -50, java.util.Arrays.copyOf(loCycleRecord, 47));
        loService.processScan(device("00:11:22:33:44:11"), -50, loOtherType);
        loService.processScan(device("00:11:22:33:44:12"), -50, StandInToy.scanRecord(UUID.randomUUID(), new byte[12]));
        // Settling lets any work posted by processScan finish before the map is read.
        AppRun.settle();
        assertTrue(FPManager.instance().getModelsMap().isEmpty());

        // an address that advertised an unknown service stays ignored; a short record is looked at again
        loService.processScan(device("00:11:22:33:44:12"), -50, loCycleRecord);
        loService.processScan(device("00:11:22:33:44:10"), -50, loCycleRecord);
        AppRun.settle();
        // Only 10 is accepted; 12 now advertises the same valid record but was already ruled out.
        assertEquals("[00:11:22:33:44:10]", FPManager.instance().getModelsMap().keySet().toString());
        assertEquals(CYCLE_PERIPHERAL_TYPE.SMART_CYCLE, FPManager.instance().getModel("00:11:22:33:44:10").getPeripheralType());
    }
}
