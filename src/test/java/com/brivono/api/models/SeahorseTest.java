package com.brivono.api.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivono.ConnectRun;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPModelSerializer;
import com.norbeza.api.utilities.FPUtilities;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.StandInToy;

@Config(application = FPSConnectApplication.class)
public class SeahorseTest extends AppTest {

    static final String ADDRESS = "00:11:22:33:66:01";

    /** A Seahorse: 12-byte state, its connection status in byte 5 bits 3 to 4, battery in byte 6. */
    public static StandInToy seahorse(CONNECT_PERIPHERAL_TYPE arType, int arConnectionStatus) {
        byte[] loState = new byte[12];
        loState[5] = (byte) (arConnectionStatus << 3);
        loState[6] = (byte) 200;
        StandInToy rvToy = new StandInToy(ADDRESS, arType.getServiceUuid(), new FPCypherConfiguration(16, 4, 12, 12),
                loState, new byte[]{0, 10, 0, 1});
        rvToy.auxState = new byte[12];
        return rvToy;
    }

    @Test
    public void seahorseCommandsReachTheToyAndItsStateUpdatesTheModel() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(seahorse(CONNECT_PERIPHERAL_TYPE.SEAHORSE, ConnectRun.PAIRING));
        FPSeahorseModel loModel = (FPSeahorseModel) FPManager.instance().getModel(ADDRESS);
        assertTrue(loToy.isConnected());

        loModel.sendPlayModeRequest(FPLampSootherModel.PLAY_MODE.ACTIVE);
        loModel.sendSoundModeRequest(FPSeahorseModel.SOUND_MODE_SEAHORSE.MOON_2);
        loModel.sendVolumeChangeLevelRequest(FPBLEConstants.VOLUME.LEVEL_5);
        loModel.sendLedProjectionModeRequest(FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_WARM_COLORS);
        AppRun.settle();
        // Four requests give four commands in the same order, each compared on its first two
        // bytes: type 1 for play mode, 2 for sound, 3 for volume and 7 for LED mode.
        assertArrayEquals(FPUtilities.prepareData(1, 1), ConnectRun.received(loToy, 0, 2));
        assertArrayEquals(FPUtilities.prepareData(2, 7), ConnectRun.received(loToy, 1, 2));
        assertArrayEquals(FPUtilities.prepareData(3, 5), ConnectRun.received(loToy, 2, 2));
        assertArrayEquals(FPUtilities.prepareData(7, 3), ConnectRun.received(loToy, 3, 2));

        // playing MOON_2 at volume 5, warm LEDs at brightness 7 and long duration; connected
        loToy.setState(new byte[]{0x3C, (byte) 0xB5, 0x13, 0, 0, 0x08, (byte) 200, 0, 0, 0, 0, 0});
        // The report matches the requests above, so the getters read back the same values, plus
        // brightness and speed, which no request set.
        AppRun.advance(500);
        assertEquals(FPLampSootherModel.PLAY_MODE.ACTIVE, loModel.getPlayMode());
        assertEquals(FPSeahorseModel.SOUND_MODE_SEAHORSE.MOON_2, loModel.getSoundMode());
        assertEquals(FPBLEConstants.VOLUME.LEVEL_5, loModel.getVolumeLevel());
        assertEquals(FPSeahorseModel.LED_LIGHT_MODE_SEQUENCE_MODE.LED_LIGHT_MODE_SEQUENCE_WARM_COLORS, loModel.getLedProjectionMode());
        assertEquals(FPLampSootherModel.BRIGHTNESS.LEVEL_7, loModel.getLedProjectionBrightness());
        assertEquals(FPLampSootherModel.PROJECTION_SPEED.LONG, loModel.getLedProjectionSpeed());
    }

    @Test
    public void playlistComesOnItsOwnCharacteristicAndIsNotTakenForTheCurrentState() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(seahorse(CONNECT_PERIPHERAL_TYPE.SEAHORSE, ConnectRun.PAIRING));
        FPSeahorseModel loModel = (FPSeahorseModel) FPManager.instance().getModel(ADDRESS);

        loModel.requestPlaylist();
        AppRun.settle();
        // requestPlaylist goes out as an infrastructure request, not as a state command, and only
        // the first byte of the latest one is checked.
        assertArrayEquals(new byte[]{0x0F}, java.util.Arrays.copyOf(loToy.infrastructureRequests.get(loToy.infrastructureRequests.size() - 1), 1));

        // transmission mode 1, playlist selection: the first song, MOON_1, is selected
        loToy.setAuxState(new byte[]{0x35, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // the same selection sent on the state characteristic is no current state
        loToy.setState(new byte[]{0x35, (byte) 0xFF, (byte) 0xFF, 0, 0, 0x10, (byte) 200, 0, 0, 0, 0, 0});
        AppRun.advance(500);
        FPSeahorseModel.FPSeahorsePlaylistSong loFirst = loModel.getCustomSongPlaylistSelectionList().get(0);
        assertTrue(loFirst.isSongEnabled());
        assertEquals(FPSeahorseModel.SOUND_MODE_SEAHORSE.MOON_1, loFirst.getSoundMode());
        // The copy sent on the state characteristic left sound and volume unset, while the
        // playlist came from the second characteristic.
        assertEquals(FPSeahorseModel.SOUND_MODE_SEAHORSE.OFF, loModel.getSoundMode());
        assertEquals(FPBLEConstants.VOLUME.LEVEL_0, loModel.getVolumeLevel());
    }

    /**
     * Counts the broadcasts with the given action, since heard collects both offline-queue actions
     * into one list.
     */
    private static int broadcasts(String arAction, java.util.List<android.content.Intent> arHeard) {
        int rvCount = 0;
        for (android.content.Intent lpIntent : arHeard) {
            rvCount += lpIntent.getAction().equals(arAction) ? 1 : 0;
        }
        return rvCount;
    }

    @Test
    public void commandsWaitWhileThePowerSavingToySleepsAndGoOutAtTheNextConnection() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(seahorse(CONNECT_PERIPHERAL_TYPE.SEAHORSE, ConnectRun.PAIRING));
        FPSeahorseModel loModel = (FPSeahorseModel) FPManager.instance().getModel(ADDRESS);
        java.util.List<android.content.Intent> loHeard = ConnectRun.heard(FPModel.FP_COMMAND_ADDED_TO_OFFLINE_QUEUE_KEY, FPModel.FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY);
        // Dropping the link and waiting lets the model see that the toy is gone. With
        // answersConnections off, a reconnect attempt gets no answer, as with a power-saving toy
        // that is asleep.
        loToy.dropConnection();
        AppRun.advance(3000);
        loToy.answersConnections = false;

        // The request is accepted with no link: it is queued and announced once with
        // FP_COMMAND_ADDED_TO_OFFLINE_QUEUE_KEY, and nothing reaches the toy.
        assertTrue(loModel.sendSoundModeRequest(FPSeahorseModel.SOUND_MODE_SEAHORSE.RAIN));
        AppRun.settle();
        assertEquals(1, broadcasts(FPModel.FP_COMMAND_ADDED_TO_OFFLINE_QUEUE_KEY, loHeard));
        assertTrue(loToy.stateCommands.isEmpty());
        // Four more volume requests bring the queue to five commands; with five queued, the next
        // request is refused with false.
        for (int i = 0; i < 4; i++) {
            assertTrue(loModel.sendVolumeChangeLevelRequest(FPBLEConstants.VOLUME.LEVEL_2));
        }
        assertEquals(false, loModel.sendVolumeChangeLevelRequest(FPBLEConstants.VOLUME.LEVEL_3));

        // the toy wakes and advertises: the pending attempt connects and the queue goes out in order
        loToy.answersConnections = true;
        loToy.advertise();
        // Once the toy answers, its advertising lets the pending attempt connect within 3000 ms,
        // and the five queued commands go out in the order they were queued.
        AppRun.advance(3000);
        assertTrue(loToy.isConnected());
        assertEquals(5, loToy.stateCommands.size());
        // Type 2 is the sound-mode command, as in the first test, so the first command sent is the
        // first one queued. A single FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY broadcast covers the
        // whole batch.
        assertArrayEquals(FPUtilities.prepareData(2, 17), ConnectRun.received(loToy, 0, 2));
        assertEquals(1, broadcasts(FPModel.FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY, loHeard));

        // and is let go again
        AppRun.advance(121000);
        // With no further traffic, the model disconnects the power-saving toy on its own within
        // 121 s.
        assertEquals(false, loToy.isConnected());
    }

    @Test
    public void mobileSeahorseTakesMobileCommandsAndReportsItsAdvertisingPeriod() {
        ConnectRun.start();
        // A mobile Seahorse is built from ConnectRun.toy's six-byte state, with PAIRING in the
        // last byte, instead of from seahorse's 12-byte layout.
        StandInToy loToy = ConnectRun.paired(ConnectRun.toy(CONNECT_PERIPHERAL_TYPE.MOBILE_SEAHORSE, ADDRESS,
                new byte[]{0x20, 0, 0, 0, (byte) 200, ConnectRun.PAIRING}));
        FPMobileSeahorseModel loModel = (FPMobileSeahorseModel) FPManager.instance().getModel(ADDRESS);

        // The advertising period is read from the model right after pairing.
        assertEquals(7000, loModel.getAdvertisementIntervalInMilliSeconds());
        loModel.sendNightLightStateRequest(FPMobileModel.NIGHT_LIGHT_STATE.values()[1]);
        AppRun.settle();
        byte[] loExpected = loModel.getNightLightStateRequest(FPMobileModel.NIGHT_LIGHT_STATE.values()[1]);
        // The last command the toy got is compared over the full length of the model's own
        // request.
        assertArrayEquals(loExpected, ConnectRun.received(loToy, loToy.stateCommands.size() - 1, loExpected.length));
    }

    @Test
    public void presetIsSavedKeptForTheNextStartSentAndNamedWhenTheToyMatchesIt() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(seahorse(CONNECT_PERIPHERAL_TYPE.SEAHORSE, ConnectRun.PAIRING));
        FPSeahorseModel loModel = (FPSeahorseModel) FPManager.instance().getModel(ADDRESS);
        java.util.List<android.content.Intent> loHeard = ConnectRun.heard(FPConnectBaseModel.FP_ACTIVE_PRESET_CHANGED_NOTIF);
        // This is the same report the first test decodes: MOON_2 at volume 5, warm LEDs at
        // brightness 7, long duration, connected.
        byte[] loBedtime = {0x3C, (byte) 0xB5, 0x13, 0, 0, 0x08, (byte) 200, 0, 0, 0, 0, 0};
        loToy.setState(loBedtime);
        AppRun.advance(500);

        // Saving while the toy reports this state makes the preset active at once, which gives the
        // first "Bedtime" broadcast.
        loModel.savePreset("Bedtime");
        AppRun.settle();
        // rainbow lights instead of warm ones: no preset is active
        loToy.setState(new byte[]{0x3C, (byte) 0x95, 0x13, 0, 0, 0x08, (byte) 200, 0, 0, 0, 0, 0});
        AppRun.advance(500);
        // Reloaded from storage, the model keeps its Seahorse type and the saved preset.
        assertTrue(FPModelSerializer.loadModels(AppRun.app()).get(ADDRESS) instanceof FPSeahorseModel);
        assertTrue(((FPSeahorseModel) FPModelSerializer.loadModels(AppRun.app()).get(ADDRESS)).hasPreset("Bedtime"));

        // Commands sent before this point are skipped, so the check reads the first command that
        // sendPreset produces: an operating-state change.
        int loSent = loToy.stateCommands.size();
        assertTrue(loModel.sendPreset("Bedtime"));
        AppRun.settle();
        assertEquals(FPSeahorseModel.CLIENT_SEAHORSE_CHANGE.OPERATING_STATE_CHANGE.getValue(), loToy.stateCommands.get(loSent)[0]);
        loToy.setState(loBedtime);
        // When the toy reports the preset's state again, the preset becomes active again, which
        // gives the second "Bedtime".
        AppRun.advance(500);
        // MOON_3 instead of MOON_2, no playlist on either: no preset is active
        loBedtime[0] = 0x44;
        loToy.setState(loBedtime);
        AppRun.advance(500);

        java.util.List<String> loNames = new java.util.ArrayList<>();
        for (android.content.Intent lpIntent : loHeard) {
            loNames.add(lpIntent.getStringExtra(FPConnectBaseModel.FP_ACTIVE_PRESET_NAME_KEY));
        }
        // There is one broadcast per change of active preset, in order: saved, lights changed, toy
        // matched after sendPreset, sound changed.
        assertEquals(java.util.Arrays.asList("Bedtime", null, "Bedtime", null), loNames);
    }
}
