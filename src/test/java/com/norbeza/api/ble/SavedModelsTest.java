/*
 * Checks how FPManager keeps models across restarts. Models live in the "FP_PREF" shared
 * preferences under "SAVED_SWINGS_FILE" as text produced by FPBLECrypto.getEncoded. A restart
 * through AppRun rebuilds the model map from that text, and a store that is empty or does not
 * decode to a model list leaves the map empty. The naming tests cover two rules: saveNameForModel
 * refuses a blank name or one already used in any case, and a new model takes its base type's name
 * or the lowest free number after it.
 */
package com.norbeza.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.encryption.FPBLECrypto;
import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.constants.FPBLEPeripheralConstants.PAIRING_STATUS;
import com.norbeza.api.models.FPModel;
import com.norbeza.sydevan.unitybridge.CycleGame;
import com.sydevan.api.constants.FPBLEConstants.CYCLE_PERIPHERAL_TYPE;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import standin.StandInToy;

public class SavedModelsTest extends AppTest {

    /**
     * Reads the store straight from preferences rather than through FPManager, so the assertions
     * see exactly the text that was written; the result is null when nothing was stored.
     */
    private static String stored() {
        return AppRun.app().getSharedPreferences("FP_PREF", Context.MODE_PRIVATE).getString("SAVED_SWINGS_FILE", null);
    }

    @Test
    public void pairedModelIsSavedEncodedAndLoadedByTheNextStart() {
        CycleGame.start();
        StandInToy loPaired = CycleGame.cycle("00:11:22:33:44:01", 200, 8);
        StandInToy loSeen = CycleGame.cycle("00:11:22:33:44:02", 200, 8);
        // Both cycles advertise and both become models, yet the checks below expect only the first
        // one in the store.
        CycleGame.advertise(loPaired);
        CycleGame.advertise(loSeen);
        assertEquals(2, FPManager.instance().getModelsMap().size());

        String loStored = stored();
        // The raw text must not show the address; only getDecoded followed by a UTF-8 decode gives
        // JSON that names it.
        assertFalse(loStored.contains("00:11:22:33:44:01"));
        String loJson = new String(FPBLECrypto.getDecoded(loStored), StandardCharsets.UTF_8);
        assertTrue(loJson, loJson.contains("00:11:22:33:44:01") && !loJson.contains("00:11:22:33:44:02"));

        // The restart rebuilds FPManager from the store alone, so the cycle that was only seen is
        // gone. The saved one comes back with its name, type and pairing status.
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
        // loClear is well-formed model JSON that is not encoded. The five stores are empty text,
        // that clear JSON, an encoded empty object, text that getEncoded did not produce, and
        // encoded JSON cut off after 50 characters; each must give no models.
        String loClear = "[{\"NAME\":\"Cycle\",\"UUID\":\"00:11:22:33:44:01\",\"PAIRING\":2,\"PERIPHERAL_TYPE\":0}]";
        String[] loStores = {"", loClear, FPBLECrypto.getEncoded("{}".getBytes()), "bm90IGEgY2lwaGVy",
                FPBLECrypto.getEncoded(loClear.substring(0, 50).getBytes())};
        for (String lpStore : loStores) {
            // commit writes synchronously, so the value is in place before the restart reads it.
            AppRun.app().getSharedPreferences("FP_PREF", Context.MODE_PRIVATE).edit().putString("SAVED_SWINGS_FILE", lpStore).commit();
            AppRun.restart();
            assertTrue(lpStore, FPManager.instance().getModelsMap().isEmpty());
        }
        // the decrypted store stays out of the system log
        for (ShadowLog.LogItem lpItem : ShadowLog.getLogs()) {
            // The log is checked once, after all five restarts, so a message from any of them
            // fails the test.
            assertFalse(lpItem.msg, lpItem.msg.contains("00:11:22:33:44:01"));
        }
    }

    @Test
    public void newNameIsSavedUnlessBlankSameOrTaken() {
        CycleGame.start();
        CycleGame.advertise(CycleGame.cycle("00:11:22:33:44:01", 200, 8));
        FPManager loManager = FPManager.instance();
        // With the first cycle renamed "Blue", the next cycle is expected as "Cycle 1", not the
        // bare base name.
        assertTrue(loManager.saveNameForModel("Blue", "00:11:22:33:44:01"));
        CycleGame.advertise(CycleGame.cycle("00:11:22:33:44:02", 200, 8));
        assertEquals("Cycle 1", loManager.getModel("00:11:22:33:44:02").getUserName());

        // Each name is refused for the first cycle: whitespace only, its own name in another case,
        // and another model's name in another case. A refusal returns false and, as the restart
        // shows, saves nothing.
        for (String lpRefused : new String[]{" \t", "BLUE", "cycle 1"}) {
            assertFalse(lpRefused, loManager.saveNameForModel(lpRefused, "00:11:22:33:44:01"));
        }
        AppRun.restart();
        assertEquals("Blue", FPManager.instance().getModel("00:11:22:33:44:01").getUserName());
    }

    private static FPModel seen(String arAddress, CONNECT_PERIPHERAL_TYPE arType) {
        new StandInToy(arAddress, arType.getServiceUuid(), new FPCypherConfiguration(16, 8, 8, 6), new byte[6], new byte[4]).advertise();
        AppRun.settle();
        return FPManager.instance().getModel(arAddress);
    }

    @Test
    @Config(application = FPSConnectApplication.class)
    public void newModelsTakeTheLowestFreeNumberOfTheirBaseType() {
        AppRun.device();
        AppRun.startService();
        FPModel loFirst = seen("00:11:22:33:44:01", CONNECT_PERIPHERAL_TYPE.SWING);
        assertEquals("Swing", loFirst.getUserName());
        assertEquals("Soother", seen("00:11:22:33:44:02", CONNECT_PERIPHERAL_TYPE.SOOTHER).getUserName());
        // SWING_BABY counts under the Swing base name, so with "Swing" taken it gets 2, and the
        // first swing becomes "Swing 1" in the same step.
        assertEquals("Swing 2", seen("00:11:22:33:44:03", CONNECT_PERIPHERAL_TYPE.SWING_BABY).getUserName());
        assertEquals("Swing 1", loFirst.getUserName());

        assertTrue(FPManager.instance().saveNameForModel("Red", "00:11:22:33:44:01"));
        // Once 01 is renamed "Red", number 1 is free again and goes to the next swing; with 1 and
        // 2 taken, the swing after it gets 3.
        assertEquals("Swing 1", seen("00:11:22:33:44:04", CONNECT_PERIPHERAL_TYPE.SWING).getUserName());
        assertEquals("Swing 3", seen("00:11:22:33:44:05", CONNECT_PERIPHERAL_TYPE.SWING).getUserName());
        // a number of two digits is read whole: "Swing 12" leaves 2 free
        assertTrue(FPManager.instance().saveNameForModel("Swing 12", "00:11:22:33:44:03"));
        assertEquals("Swing 2", seen("00:11:22:33:44:06", CONNECT_PERIPHERAL_TYPE.SWING).getUserName());
    }
}
