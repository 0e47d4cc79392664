package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPBLEPeripheralConstants.PAIRING_STATUS;
import com.norbeza.api.constants.FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPModelSerializer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.StandInToy;

@Config(application = FPSConnectApplication.class)
public class PairingTest extends AppTest {

    @Test
    public void toyInPairingModeIsPairedAndSavedAndSeveralAreHeldAtOnce() {
        ConnectRun.start();
        StandInToy loSleeper = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SLEEPER, "00:11:22:33:55:01");
        StandInToy loSwing = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SWING, "00:11:22:33:55:02");

        assertTrue(loSleeper.isConnected());
        assertTrue(loSwing.isConnected());
        FPModel loModel = FPManager.instance().getModel("00:11:22:33:55:01");
        assertEquals(PAIRING_STATUS.PAIRING_SUCCEEDED, loModel.getPairingStatus());
        assertEquals(PERIPHERAL_CONN_STATUS.CONNECTED, loModel.getPeripheralConnStatus());
        assertEquals("Sleeper", loModel.getUserName());
        // Reloading through FPModelSerializer shows that the succeeded pairing was written to
        // storage, not only held in FPManager's model.
        assertEquals(PAIRING_STATUS.PAIRING_SUCCEEDED,
                FPModelSerializer.loadModels(AppRun.app()).get("00:11:22:33:55:01").getPairingStatus());
    }

    @Test
    public void toyNotInPairingModeIsNotConnectedAndASecondOfATypeIsNumbered() {
        ConnectRun.start();
        StandInToy loFirst = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SWING, "00:11:22:33:55:02");
        StandInToy loAdvertising = ConnectRun.toy(CONNECT_PERIPHERAL_TYPE.SWING, "00:11:22:33:55:03",
                new byte[]{0, 0, 0, 0, (byte) 200, ConnectRun.ADVERTISING});
        // Two advertisements 2500 ms apart give the app more than one chance to see the toy, and
        // it must still stay unconnected.
        loAdvertising.advertise();
        AppRun.advance(2500);
        loAdvertising.advertise();
        AppRun.advance(2500);

        assertFalse(loAdvertising.isConnected());
        FPModel loSecond = FPManager.instance().getModel("00:11:22:33:55:03");
        assertEquals(PERIPHERAL_CONN_STATUS.NOT_CONNECTED_NOT_PAIRED_PERIPHERAL_NOT_IN_PAIRING_MODE, loSecond.getPeripheralConnStatus());
        // With two Swings known, both are numbered: the one paired first is Swing 1 and the one
        // that only advertised is Swing 2.
        assertEquals("Swing 1", FPManager.instance().getModel("00:11:22:33:55:02").getUserName());
        assertEquals("Swing 2", loSecond.getUserName());
        assertTrue(loFirst.isConnected());
    }
}
