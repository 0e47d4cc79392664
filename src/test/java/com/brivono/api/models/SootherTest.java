package com.brivono.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivono.ConnectRun;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.brivono.api.constants.FPBLEConstants.VOLUME;
import com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE;
import com.brivono.api.models.FPSootherModel.SOOTHER_BOUNCE_SPEED;
import com.brivono.api.models.FPSootherModel.SOOTHER_SWAY_SPEED;
import com.brivono.api.models.FPSootherModel.SOOTHER_VIBRATION_FREQ;
import com.brivono.api.models.FPSootherModel.SOUND_MODE_SOOTHER;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPModel.TIMER_SETTING;
import com.norbeza.api.notifications.FPNotification;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInToy;

@Config(application = FPSConnectApplication.class)
public class SootherTest extends AppTest {

    /**
     * Starts the app and pairs a soother; the returned toy is the one whose received writes and
     * reported state the tests work with.
     */
    private static StandInToy pairedSoother() {
        ConnectRun.start();
        return ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SOOTHER, "00:11:22:33:88:01");
    }

    private static FPSootherModel model(StandInToy arToy) {
        // The cast holds because the toy was paired as a SOOTHER; the manager looks models up by
        // the toy's address.
        return (FPSootherModel) FPManager.instance().getModel(arToy.address);
    }

    @Test
    public void sootherTakesItsCommandsAndReportsItsState() {
        StandInToy loToy = pairedSoother();
        FPSootherModel loSoother = model(loToy);
        // The collected broadcasts are checked at the end to show that a decoded report announces
        // a model update.
        List<Intent> loUpdates = ConnectRun.heard(FPModel.FP_MODEL_UPDATED_NOTIFICATION_NOTIF);

        loSoother.sendBounceSpeedRequest(SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_3);
        loSoother.sendSwaySpeedRequest(SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_2);
        loSoother.sendSootherVolumeChangeRequest(VOLUME.LEVEL_4);
        loSoother.sendSoundModeRequest(SOUND_MODE_SOOTHER.SOOTHER_MODE_MUSIC);
        loSoother.sendVibrationFreqRequest(SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_5);
        loSoother.sendMotionTimerRequest(TIMER_SETTING.TIMER_VALUE_60_MIN);
        loSoother.sendSoundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_120_MIN);
        // settle waits until every peripheral's GATT queue is empty, so all seven writes have
        // reached the toy before they are compared.
        AppRun.settle();
        // Each write is two bytes: the first differs per command, from 0 for bounce speed to 6 for
        // the sound timer, and the second holds the setting. For example sway speed 2 is {1, 2},
        // and the 60 and 120 minute timers are 10 and 11.
        ConnectRun.assertReceived(loToy, new byte[]{0, 3}, new byte[]{1, 2}, new byte[]{2, 4}, new byte[]{3, 1},
                new byte[]{4, 5}, new byte[]{5, 10}, new byte[]{6, 11});
        // The same writes checked against the model's own request builders, so the literal bytes
        // above and the builders must agree.
        ConnectRun.assertReceived(loToy, loSoother.bounceSpeedRequest(SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_3),
                loSoother.swaySpeedRequest(SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_2), loSoother.sootherVolumeChangeRequest(VOLUME.LEVEL_4),
                loSoother.soundModeRequest(SOUND_MODE_SOOTHER.SOOTHER_MODE_MUSIC),
                loSoother.vibrationFreqRequest(SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_5),
                loSoother.motionTimerRequest(TIMER_SETTING.TIMER_VALUE_60_MIN), loSoother.soundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_120_MIN));

        // bounce 3, sway 2, vibration 5 (split over bytes 0 and 1), volume 4, music, sound timer
        // code 11 (split over bytes 1 and 2), motion timer code 10, connected
        loToy.setState(new byte[]{(byte) 0xA6, (byte) 0xB2, (byte) 0xA5, 0, 0, 1});
        // Half a second on the device clock gives the app time to read and decode the new report.
        AppRun.advance(500);
        assertEquals(SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_3, loSoother.getBounceSpeed());
        assertEquals(SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_2, loSoother.getSwaySpeed());
        assertEquals(SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_5, loSoother.getVibrationFreq());
        assertEquals(VOLUME.LEVEL_4, loSoother.getVolumeLevel());
        assertEquals(SOUND_MODE_SOOTHER.SOOTHER_MODE_MUSIC, loSoother.getSoundMode());
        assertEquals(TIMER_SETTING.TIMER_VALUE_120_MIN, loSoother.getSoundTimerSetting());
        assertEquals(TIMER_SETTING.TIMER_VALUE_60_MIN, loSoother.getMotionTimerSetting());
        assertFalse(loUpdates.isEmpty());
    }

    @Test
    public void expiringMotionMarksBounceSwayAndVibrationAsExpiring() {
        StandInToy loToy = pairedSoother();

        // bounce 3, sway 2, vibration 5; byte 3 says the motion timer is expiring
        loToy.setState(new byte[]{(byte) 0xA6, 0x02, 0, 1, 0, 1});
        AppRun.advance(500);
        // Each motion getter now returns its _EXP_30S variant instead of the plain speed or
        // frequency.
        assertEquals(SOOTHER_BOUNCE_SPEED.SOOTHER_BOUNCE_SPEED_3_EXP_30S, model(loToy).getBounceSpeed());
        assertEquals(SOOTHER_SWAY_SPEED.SOOTHER_SWAY_SPEED_2_EXP_30S, model(loToy).getSwaySpeed());
        assertEquals(SOOTHER_VIBRATION_FREQ.SOOTHER_VIBRATION_FREQ_5_EXP_30S, model(loToy).getVibrationFreq());
    }

    @Test
    public void secondSoundEffectExpiringIsPostedAsSoundsExpiring() {
        StandInToy loToy = pairedSoother();

        // The first report sets the sound mode that the model later reports as SFX_2, with no
        // expiry flag, so the next report changes only the flag.
        loToy.setState(new byte[]{0, 0x60, 0, 0, 0, 1});
        AppRun.advance(500);
        // byte 2 says the sound timer is expiring
        loToy.setState(new byte[]{0, 0x60, 0x08, 0, 0, 1});
        AppRun.advance(500);
        assertEquals(SOUND_MODE_SOOTHER.SOOTHER_MODE_SFX_2_EXP_30S, model(loToy).getSoundMode());
        List<FPNotification> loNotifications = model(loToy).getNotifications();
        // Exactly one notification is held by the model, and its type is SFX_EXPIRING.
        assertEquals(1, loNotifications.size());
        assertEquals(SMART_CONNECT_MESSAGE.SFX_EXPIRING, loNotifications.get(0).getNotifType());

        // the sound timer was set again: the message is taken down
        loToy.setState(new byte[]{0, 0x60, 0, 0, 0, 1});
        AppRun.advance(500);
        // With the flag clear again, the model's notification list is empty.
        assertTrue(model(loToy).getNotifications().isEmpty());
    }
}
