/*
 * Helpers for tests of the Connect app with simulated toys. start brings up the app with a screen
 * in front, toy builds a toy whose cipher uses blocks of 16 bytes, keys of 8, commands of up to 8
 * and states of 6, and the paired methods make it advertise and wait for the app to pair. heard
 * collects the app's local broadcasts from the time it is called, and received and assertReceived
 * read back the commands a toy got.
 */
package com.brivono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinoren.LoggerActivity;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.norbeza.api.AppRun;
import com.norbeza.api.FPApiApplication;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.ble.encryption.FPCypherConfiguration;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInToy;

/** A run of the Connect app (the test class names FPSConnectApplication) with stand-in toys. */
public final class ConnectRun {

    /** Byte 5, bits 0 to 1 of a Connect toy's state: its GATT connection status. */
    public static final int PAIRING = 2;
    /**
     * Another value of the same two status bits.
     */
    public static final int ADVERTISING = 3;

    private ConnectRun() {
    }

    /** The app starts with one of its screens in front; the service has scanned past its settling time. */
    public static ActivityController<LoggerActivity> start() {
        AppRun.device();
        AppRun.startService();
        ActivityController<LoggerActivity> rvScreen = AppRun.launch(LoggerActivity.class);
        AppRun.advance(6000);
        return rvScreen;
    }

    /** A toy of the type with the given 6-byte state (byte 5 carries its connection status). */
    public static StandInToy toy(CONNECT_PERIPHERAL_TYPE arType, String arAddress, byte[] arState) {
        // FPCypherConfiguration(16, 8, 8, 6): 16-byte blocks with the key in bytes 8 to 15,
        // commands of up to 8 bytes and states of 6, so the 6-byte state fits.
        return new StandInToy(arAddress, arType.getServiceUuid(), new FPCypherConfiguration(16, 8, 8, 6),
                arState, new byte[]{0, 1, 0, 1});
    }

    /** The toy advertises in pairing mode and is paired. */
    public static StandInToy paired(CONNECT_PERIPHERAL_TYPE arType, String arAddress) {
        // 200 is out of byte range, so the cast stores -56; byte 5 in pairing mode makes the app
        // pair with the toy.
        StandInToy rvToy = toy(arType, arAddress, new byte[]{0, 0, 0, 0, (byte) 200, PAIRING});
        rvToy.advertise();
        AppRun.advance(2500);
        return rvToy;
    }

    /** The toy advertises in pairing mode and is paired; a power-saving toy is connected when its period allows. */
    public static StandInToy paired(StandInToy arToy) {
        arToy.advertise();
        // Advances at most 6 times 2000 ms, 12 seconds, and stops as soon as the toy's model is
        // connected. The toy is returned either way, so the caller must check.
        for (int i = 0; i < 6 && !connected(arToy); i++) {
            AppRun.advance(2000);
        }
        return arToy;
    }

    private static boolean connected(StandInToy arToy) {
        // getModel returns null before the app has found the toy, which counts as not connected.
        FPModel loModel = FPManager.instance().getModel(arToy.address);
        return loModel != null && loModel.getPeripheralConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED;
    }

    /** The local broadcasts of these actions that the app sends from now on, in order. */
    public static List<Intent> heard(String... arActions) {
        List<Intent> rvHeard = new ArrayList<>();
        IntentFilter loFilter = new IntentFilter();
        for (String lpAction : arActions) {
            loFilter.addAction(lpAction);
        }
        // The receiver stays registered, so the returned list keeps filling as broadcasts arrive
        // and is read after the actions under test.
        FPApiApplication.instance().registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arContext, Intent arIntent) {
                rvHeard.add(arIntent);
            }
        }, loFilter);
        return rvHeard;
    }

    /** The command the toy received, as long as the model built it. */
    public static byte[] received(StandInToy arToy, int arIndex, int arLength) {
        // Arrays.copyOf cuts the received bytes to the given length, or pads them with zeros if
        // there are fewer; asking for 3 of 16 bytes gives the first 3.
        return Arrays.copyOf(arToy.stateCommands.get(arIndex), arLength);
    }

    /** The toy received these commands, in order, and no others. */
    public static void assertReceived(StandInToy arToy, byte[]... arExpected) {
        // The count is checked first, so an extra or missing command fails before any bytes are
        // compared.
        assertEquals(arExpected.length, arToy.stateCommands.size());
        for (int i = 0; i < arExpected.length; i++) {
            assertArrayEquals("command " + i, arExpected[i], received(arToy, i, arExpected[i].length));
        }
    }
}
