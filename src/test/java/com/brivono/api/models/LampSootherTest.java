package com.brivono.api.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivono.ConnectRun;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.brivono.api.models.FPLampSootherModel.CLIENT_LAMP_SOOTHER_CHANGE;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.utilities.FPUtilities;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInToy;

@Config(application = FPSConnectApplication.class)
public class LampSootherTest extends AppTest {

    private static final String ADDRESS = "00:11:22:33:77:01";

    /** A Lamp Soother: 12-byte state, its connection status in byte 6 bits 5 to 6, a schedule on FFF8. */
    private static FPLampSootherModel pairedLamp(StandInToy[] arToy) {
        ConnectRun.start();
        byte[] loState = new byte[12];
        loState[6] = (byte) (ConnectRun.PAIRING << 5);
        arToy[0] = new StandInToy(ADDRESS, CONNECT_PERIPHERAL_TYPE.LAMP_SOOTHER.getServiceUuid(),
                new FPCypherConfiguration(16, 4, 12, 12), loState, new byte[]{0, 8, 0, 1});
        // The schedule starts as twelve zero bytes; tests replace it through setAuxState.
        arToy[0].auxState = new byte[12];
        ConnectRun.paired(arToy[0]);
        return (FPLampSootherModel) FPManager.instance().getModel(ADDRESS);
    }

    /**
     * Lists the first byte of every state command the toy received, in order, so that a test can
     * find where a command type first appears with indexOf.
     */
    private static List<Integer> commandTypes(StandInToy arToy) {
        List<Integer> rvTypes = new ArrayList<>();
        for (byte[] lpCommand : arToy.stateCommands) {
            rvTypes.add((int) lpCommand[0]);
        }
        return rvTypes;
    }

    @Test
    public void onConnectTheClockIsSetAndTheScheduleRequestedThenCommandsReachTheLamp() {
        StandInToy[] loToy = new StandInToy[1];
        FPLampSootherModel loModel = pairedLamp(loToy);
        List<Integer> loTypes = commandTypes(loToy[0]);
        int loRtc = loTypes.indexOf(CLIENT_LAMP_SOOTHER_CHANGE.RTC_UPDATE_CHANGE.getValue());
        int loRetransmission = loTypes.indexOf(CLIENT_LAMP_SOOTHER_CHANGE.RETRANSMISSION_REQUEST.getValue());
        // Both commands must be present and the clock update must come first. indexOf gives -1 for
        // a missing type, which fails one of the two bounds.
        assertEquals(true, loRtc >= 0 && loRtc < loRetransmission);
        // The retransmission request carries SCHEDULED_MCU_STATE, so it asks the lamp for its
        // schedule. Only the first two bytes of that command are compared.
        assertArrayEquals(FPUtilities.prepareData(0, FPLampSootherServiceProfile.TRANSMISSION_MODE.SCHEDULED_MCU_STATE.getValue()),
                ConnectRun.received(loToy[0], loRetransmission, 2));

        // Counting what was already sent on connect lets the checks below index only the commands
        // produced by the seven requests that follow.
        int loFirst = loToy[0].stateCommands.size();
        loModel.sendPlayModeRequest(FPLampSootherModel.PLAY_MODE.ACTIVE);
        loModel.sendSoundModeRequest(FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_2);
        loModel.sendAnimalProjectionModeRequest(FPLampSootherModel.ANIMAL_PROJECTION_MODE.CANDLE_FLICKER);
        loModel.sendStarProjectionModeRequest(FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE.WARM_COLORS);
        loModel.sendNightlightBrightnessRequest(FPLampSootherModel.BRIGHTNESS.LEVEL_5);
        loModel.sendSleepStagesModeRequest(FPLampSootherModel.SLEEP_STAGES_MODE.SOOTHER);
        loModel.sendCaptiveSleepStageTimerRequest(FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_10_MIN);
        AppRun.settle();
        // There is one pair per request, in the order sent, with the command type first and then
        // the value. For example, the play-mode request becomes type 1 with value 1, and the timer
        // request becomes type 14 with value 1.
        int[][] loExpected = {{1, 1}, {2, 8}, {4, 3}, {8, 3}, {12, 5}, {13, 2}, {14, 1}};
        for (int i = 0; i < loExpected.length; i++) {
            assertArrayEquals(FPUtilities.prepareData(loExpected[i][0], loExpected[i][1]), ConnectRun.received(loToy[0], loFirst + i, 2));
        }
    }

    @Test
    public void stateAndScheduleFromTheLampUpdateTheModel() {
        StandInToy[] loToy = new StandInToy[1];
        FPLampSootherModel loModel = pairedLamp(loToy);

        // schedule: captivate and sleep stages of 10 minutes
        loToy[0].setAuxState(new byte[]{0x04, 0, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0});
        // playing captivate 2 at volume 4, candle flicker, warm stars, night light on; connected
        loToy[0].setState(new byte[]{0x44, 0x34, 0x30, 0, 0x20, 0, 0x20, 0, 0, 0, 0, 0});
        AppRun.advance(500);

        assertEquals(FPLampSootherModel.PLAY_MODE.ACTIVE, loModel.getPlayMode());
        assertEquals(FPLampSootherModel.SOUND_MODE_LAMP_SOOTHER.CAPTIVATE_2, loModel.getSoundMode());
        assertEquals(FPBLEConstants.VOLUME.LEVEL_4, loModel.getVolumeLevel());
        assertEquals(FPLampSootherModel.ANIMAL_PROJECTION_MODE.CANDLE_FLICKER, loModel.getAnimalProjectionMode());
        assertEquals(FPLampSootherModel.STAR_PROJECTION_SEQUENCE_MODE.WARM_COLORS, loModel.getStarProjectionSequenceMode());
        assertEquals(FPLampSootherModel.NIGHTLIGHT_MODE.ON, loModel.getNightlightMode());
        // Both sleep stage timers are read from the schedule set through setAuxState, not from the
        // main state.
        assertEquals(FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_10_MIN, loModel.getCaptiveSleepStageTimer());
        assertEquals(FPLampSootherModel.SLEEP_STAGE_TIMER.SLEEP_STAGE_TIMER_10_MIN, loModel.getSleepSleepStageTimer());
    }
}
