package com.norbeza.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.encryption.FPBLECrypto;
import com.norbeza.api.constants.FPBLEPeripheralConstants.PAIRING_STATUS;
import com.norbeza.api.models.FPModel;
import com.norbeza.sydevan.unitybridge.CycleGame;
import com.sydevan.api.constants.FPBLEConstants.CYCLE_PERIPHERAL_TYPE;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import standin.StandInToy;

public class SavedModelsTest extends AppTest {

    private static String stored() {
        return AppRun.app().getSharedPreferences("FP_PREF", Context.MODE_PRIVATE).getString("SAVED_SWINGS_FILE", null);
    }

    @Test
    public void pairedModelIsSavedEncodedAndLoadedByTheNextStart() {
        CycleGame.start();
        StandInToy loPaired = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        StandInToy loSeen = CycleGame.cycle("00:11:22:33:44:02", 200, 8);
        CycleGame.advertise(loPaired);
        CycleGame.advertise(loSeen);
        assertEquals(2, FPManager.instance().getModelsMap().size());

        String loStored = stored();
        assertFalse(loStored.contains("00:11:22:33:44:01"));
        String loJson = new String(FPBLECrypto.getDecoded(loStored), StandardCharsets.UTF_8);
        assertTrue(loJson, loJson.contains("00:11:22:33:44:01") && !loJson.contains("00:11:22:33:44:02"));

        AppRun.restart();
        assertEquals("[00:11:22:33:44:01]", FPManager.instance().getModelsMap().keySet().toString());
        FPModel loModel = FPManager.instance().getModel("00:11:22:33:44:01");
        assertEquals("Cycle", loModel.getUserName());
        assertEquals(CYCLE_PERIPHERAL_TYPE.SMART_CYCLE, loModel.getPeripheralType());
        assertEquals(PAIRING_STATUS.PAIRING_SUCCEEDED, loModel.getPairingStatus());
    }

    @Test
    public void emptyOrUnreadableStoreStartsWithNoModels() {
        AppRun.device();
        String loClear = "[{\"NAME\":\"Cycle\",\"UUID\":\"00:11:22:33:44:01\",\"PAIRING\":2,\"PERIPHERAL_TYPE\":0}]";
        String[] loStores = {"", loClear, FPBLECrypto.getEncoded("{}".getBytes()), "bm90IGEgY2lwaGVy"};
        for (String lpStore : loStores) {
            AppRun.app().getSharedPreferences("FP_PREF", Context.MODE_PRIVATE).edit().putString("SAVED_SWINGS_FILE", lpStore).commit();
            AppRun.restart();
            assertTrue(lpStore, FPManager.instance().getModelsMap().isEmpty());
        }
    }
}
