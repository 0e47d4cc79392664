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
import com.brivono.api.models.FPSleeperModel.SLEEPER_MOTION;
import com.brivono.api.models.FPSleeperModel.SLEEPER_PROJECTOR;
import com.brivono.api.models.FPSleeperModel.SLEEPER_SOFT_POWER;
import com.brivono.api.models.FPSleeperModel.SLEEPER_VIBRATION;
import com.brivono.api.models.FPSleeperModel.SOUND_MODE_SLEEPER;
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
public class SleeperTest extends AppTest {

    @Test
    public void sleeperIsPoweredOnFirstTakesItsCommandsAndReportsItsState() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SLEEPER, "00:11:22:33:99:01");
        FPSleeperModel loSleeper = (FPSleeperModel) FPManager.instance().getModel(loToy.address);
        // Broadcasts are collected from this point on, so only updates caused by this test count.
        List<Intent> loUpdates = ConnectRun.heard(FPModel.FP_MODEL_UPDATED_NOTIFICATION_NOTIF);

        loSleeper.sendMotionRequest(SLEEPER_MOTION.SLEEPER_MOTION_SLOW);
        loSleeper.sendSoundModeRequest(SOUND_MODE_SLEEPER.SLEEPER_MODE_WHITE_NOISE);
        loSleeper.sendSleeperVolumeChangeRequest(VOLUME.LEVEL_5);
        loSleeper.sendVibrationFreqRequest(SLEEPER_VIBRATION.SLEEPER_VIBRATION_HIGH_PULSE);
        loSleeper.sendMotionTimerRequest(TIMER_SETTING.TIMER_VALUE_60_MIN);
        loSleeper.sendSoundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_CONTINUOUS);
        // settle lets every queued request go out before the bytes are checked.
        AppRun.settle();
        // the sleeper reported its soft power off, so the model switched it on before the first
        ConnectRun.assertReceived(loToy, new byte[]{7, 1}, new byte[]{0, 2}, new byte[]{1, 4}, new byte[]{2, 5},
                new byte[]{3, 4}, new byte[]{4, 10}, new byte[]{5, 15});
        // These are the same seven commands, built by the model: soft power on, then one per
        // request in call order. A change to any builder's encoding fails here as well as in the
        // literal check above.
        ConnectRun.assertReceived(loToy, loSleeper.softPowerRequest(SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_ON),
                loSleeper.motionRequest(SLEEPER_MOTION.SLEEPER_MOTION_SLOW), loSleeper.soundModeRequest(SOUND_MODE_SLEEPER.SLEEPER_MODE_WHITE_NOISE),
                loSleeper.sleeperVolumeChangeRequest(VOLUME.LEVEL_5), loSleeper.vibrationFreqRequest(SLEEPER_VIBRATION.SLEEPER_VIBRATION_HIGH_PULSE),
                loSleeper.motionTimerRequest(TIMER_SETTING.TIMER_VALUE_60_MIN), loSleeper.soundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_CONTINUOUS));

        // slow motion, white noise, volume 5 (split over bytes 0 and 1), high pulse vibration,
        // motion timer code 10, continuous sound timer, soft power on, connected
        loToy.setState(new byte[]{0x64, (byte) 0xA9, (byte) 0x9E, 0, 0, 1});
        // The report reaches the model as the clock advances.
        AppRun.advance(500);
        assertEquals(SLEEPER_MOTION.SLEEPER_MOTION_SLOW, loSleeper.getSleeperMotion());
        assertEquals(SOUND_MODE_SLEEPER.SLEEPER_MODE_WHITE_NOISE, loSleeper.getSoundMode());
        assertEquals(VOLUME.LEVEL_5, loSleeper.getVolumeLevel());
        assertEquals(SLEEPER_VIBRATION.SLEEPER_VIBRATION_HIGH_PULSE, loSleeper.getSleeperVibration());
        // Motion timer code 10 in the report reads back as 60 minutes, the same code the
        // motion-timer request sent as {4, 10}.
        assertEquals(TIMER_SETTING.TIMER_VALUE_60_MIN, loSleeper.getSleeperMotionTimer());
        assertEquals(TIMER_SETTING.TIMER_VALUE_CONTINUOUS, loSleeper.getSoundTimerSetting());
        assertEquals(SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_ON, loSleeper.getSoftPower());
        assertFalse(loUpdates.isEmpty());
    }

    @Test
    public void deluxeSleeperIsPoweredOnFirstAndRunsItsProjector() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.DELUXE_SLEEPER, "00:11:22:33:99:02");
        FPDeluxeSleeperModel loSleeper = (FPDeluxeSleeperModel) FPManager.instance().getModel(loToy.address);
        List<Intent> loUpdates = ConnectRun.heard(FPModel.FP_MODEL_UPDATED_NOTIFICATION_NOTIF);

        loSleeper.sendProjectorModeRequest(SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_ON);
        loSleeper.sendProjectorTimerRequest(TIMER_SETTING.TIMER_VALUE_30_MIN);
        AppRun.settle();
        // The soft power on again comes first, then projector on as {8, 1} and its 30-minute timer
        // as {9, 5}.
        ConnectRun.assertReceived(loToy, new byte[]{7, 1}, new byte[]{8, 1}, new byte[]{9, 5});
        ConnectRun.assertReceived(loToy, loSleeper.softPowerRequest(SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_ON),
                loSleeper.getProjectorModeRequest(SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_ON),
                loSleeper.getProjectorTimerRequest(TIMER_SETTING.TIMER_VALUE_30_MIN));

        // fast motion, soft power on, projector on with its 30-minute timer, connected
        loToy.setState(new byte[]{0x02, 0, (byte) 0x80, 0x0B, 0, 1});
        AppRun.advance(500);
        assertEquals(SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_ON, loSleeper.getSleeperProjectorMode());
        assertEquals(TIMER_SETTING.TIMER_VALUE_30_MIN, loSleeper.getSleeperProjectorTimer());
        // Motion was never requested in this test, so fast comes from the report's byte 0 alone.
        assertEquals(SLEEPER_MOTION.SLEEPER_MOTION_FAST, loSleeper.getSleeperMotion());
        assertEquals(SLEEPER_SOFT_POWER.SLEEPER_SOFT_POWER_ON, loSleeper.getSoftPower());
        assertFalse(loUpdates.isEmpty());
    }

    @Test
    public void deluxeSleeperProjectorRunningOutIsPostedUntilItIsSetAgain() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.DELUXE_SLEEPER, "00:11:22:33:99:03");
        FPDeluxeSleeperModel loSleeper = (FPDeluxeSleeperModel) FPManager.instance().getModel(loToy.address);
        // The first report has the projector on and not running out, so the next report changes
        // only bit 0x20 of byte 3.
        loToy.setState(new byte[]{0, 0, (byte) 0x80, 0x01, 0, 1});
        AppRun.advance(500);

        // byte 3 says the projector's timer is running out
        loToy.setState(new byte[]{0, 0, (byte) 0x80, 0x21, 0, 1});
        AppRun.advance(500);
        // The model reads that bit as the expiring mode and adds exactly one PROJECTOR_EXPIRING
        // notification.
        assertEquals(SLEEPER_PROJECTOR.SLEEPER_PROJECTOR_ON_EXPIRING, loSleeper.getSleeperProjectorMode());
        List<FPNotification> loNotifications = loSleeper.getNotifications();
        assertEquals(1, loNotifications.size());
        assertEquals(SMART_CONNECT_MESSAGE.PROJECTOR_EXPIRING, loNotifications.get(0).getNotifType());

        loToy.setState(new byte[]{0, 0, (byte) 0x80, 0x01, 0, 1});
        AppRun.advance(500);
        // When the bit clears, the notification is removed; it stays only while the report says
        // the timer is running out.
        assertTrue(loSleeper.getNotifications().isEmpty());
    }
}
