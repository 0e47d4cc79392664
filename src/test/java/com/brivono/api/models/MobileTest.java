package com.brivono.api.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brivono.ConnectRun;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.brivono.api.constants.FPBLEConstants.VOLUME;
import com.brivono.api.models.FPConnectBaseModel.ACCESSORY_STATE;
import com.brivono.api.models.FPMobileModel.MICROPHONE_SENSITIVITY;
import com.brivono.api.models.FPMobileModel.MICROPHONE_STATE;
import com.brivono.api.models.FPMobileModel.NIGHT_LIGHT_STATE;
import com.brivono.api.models.FPMobileModel.SOUND_MODE_MOBILE;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPBLEPeripheralConstants.SLEEP_STATE;
import com.norbeza.api.constants.FPBLEPeripheralConstants.SLEEP_TIMER;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPModel.TIMER_SETTING;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import standin.StandInToy;

@Config(application = FPSConnectApplication.class)
public class MobileTest extends AppTest {

    @Test
    public void mobileTakesItsCommandsReportsItsStateAndKeepsTheServiceInFrontWhileListening() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.MOBILE, "00:11:22:33:77:01");
        FPMobileModel loMobile = (FPMobileModel) FPManager.instance().getModel(loToy.address);
        // Broadcasts are collected from this point on, so the check further down sees updates
        // caused by this test's requests and state report.
        List<Intent> loUpdates = ConnectRun.heard(FPModel.FP_MODEL_UPDATED_NOTIFICATION_NOTIF);

        loMobile.sendMusicChangeRequest(SOUND_MODE_MOBILE.WHITE_NOISE);
        loMobile.sendMobileStateRequest(ACCESSORY_STATE.MOTOR_ON_LIGHTS_OFF);
        loMobile.sendProjectorStateRequest(ACCESSORY_STATE.MOTOR_OFF_LIGHTS_ON);
        loMobile.sendNightLightStateRequest(NIGHT_LIGHT_STATE.NIGHT_LIGHT_ON);
        loMobile.sendMicrophoneStateRequest(MICROPHONE_STATE.MICROPHONE_ON);
        loMobile.sendMicrophoneSensitivityStateRequest(MICROPHONE_SENSITIVITY.LEVEL_3);
        loMobile.sendSleepTimerRequest(SLEEP_TIMER.TWO_HOURS);
        loMobile.sendMovementTimerRequest(TIMER_SETTING.TIMER_VALUE_20_MIN);
        loMobile.sendSoundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_60_MIN);
        loMobile.sendVolumeChangeLevelRequest(VOLUME.LEVEL_4);
        AppRun.settle();
        // on connecting, the mobile set its sleep timer back to the default of 25 hours
        ConnectRun.assertReceived(loToy, new byte[]{(byte) 0xFD, 6}, new byte[]{1, 2}, new byte[]{3, 2}, new byte[]{4, 1},
                new byte[]{7, 1}, new byte[]{8, 4}, new byte[]{(byte) 0xFC, 0x0C}, new byte[]{(byte) 0xFD, 1},
                new byte[]{6, 3}, new byte[]{5, (byte) 0xA0}, new byte[]{0x11, 4});
        // These are the same eleven commands, built by the model: the default sleep timer from
        // connecting, then one per request in call order. A change to any builder's encoding fails
        // here as well as in the literal check above.
        ConnectRun.assertReceived(loToy, loMobile.getSleepTimerRequest(SLEEP_TIMER.getDefault()),
                loMobile.getMusicChangeRequest(SOUND_MODE_MOBILE.WHITE_NOISE), loMobile.getMobileStateRequest(ACCESSORY_STATE.MOTOR_ON_LIGHTS_OFF),
                loMobile.getProjectorStateRequest(ACCESSORY_STATE.MOTOR_OFF_LIGHTS_ON),
                loMobile.getNightLightStateRequest(NIGHT_LIGHT_STATE.NIGHT_LIGHT_ON), loMobile.getMicrophoneStateRequest(MICROPHONE_STATE.MICROPHONE_ON),
                loMobile.getMicrophoneSensitivityStateRequest(MICROPHONE_SENSITIVITY.LEVEL_3), loMobile.getSleepTimerRequest(SLEEP_TIMER.TWO_HOURS),
                loMobile.getMovementTimerRequest(TIMER_SETTING.TIMER_VALUE_20_MIN),
                loMobile.soundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_60_MIN), loMobile.getVolumeChangeLevelRequest(VOLUME.LEVEL_4));

        // awake, listening with the night light on and a 2-hour sleep timer; volume 4, no sound or
        // motion; sound timer 60 min, movement 20 min; sensitivity level 3, connected
        loToy.setState(new byte[]{0x1E, 0x20, 0, (byte) 0xA3, (byte) 190, 0x61});
        // State reports reach the model only as the clock advances.
        AppRun.advance(500);
        assertEquals(SLEEP_STATE.AWAKE, loMobile.getSleepState());
        assertEquals(MICROPHONE_STATE.MICROPHONE_ON, loMobile.getMicrophoneState());
        assertEquals(NIGHT_LIGHT_STATE.NIGHT_LIGHT_ON, loMobile.getNightLightState());
        assertEquals(SLEEP_TIMER.TWO_HOURS, loMobile.getSleepTimer());
        assertEquals(VOLUME.LEVEL_4, loMobile.getVolumeLevel());
        assertEquals(SOUND_MODE_MOBILE.INVALID, loMobile.getSoundMode());
        // Motor and lights are off even though a motor-on request was sent earlier, because the
        // model follows the toy's report, not its last request.
        assertEquals(ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF, loMobile.getAccessoryState());
        assertEquals(TIMER_SETTING.TIMER_VALUE_60_MIN, loMobile.getSoundTimerSetting());
        // The movement timer read here also feeds request building. The 60-minute sound timer
        // request was {5, 0xA0} when it was sent, and with byte 3 now reported as 0xA3 the builder
        // checked below returns {5, 0xA3}.
        assertEquals(TIMER_SETTING.TIMER_VALUE_20_MIN, loMobile.getMovementTimerSetting());
        assertEquals(MICROPHONE_SENSITIVITY.LEVEL_3, loMobile.getMicrophoneSensitivity());
        // a sound timer change keeps the movement timer below it
        assertArrayEquals(new byte[]{5, (byte) 0xA3}, loMobile.soundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_60_MIN));
        // At least one model-update broadcast followed the requests and the report.
        assertFalse(loUpdates.isEmpty());
        // listening with nothing playing or moving, the model leaves the microphone on
        assertEquals(11, loToy.stateCommands.size());

        // the microphone on a connected mobile keeps the service in the foreground
        NotificationManager loNotifications = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow returns the notification posted with id 500, the one shown while
        // the service is held in the foreground.
        Notification loForeground = shadowOf(loNotifications).getNotification(500);
        assertNotNull(loForeground);
        assertEquals(AppRun.app().getString(com.norbeza.api.R.string.app_smart_connect), shadowOf(loForeground).getContentTitle());
        // Byte 0 differs from the report above only in bit 0x04, the microphone bit, as the audio
        // test below also shows. Clearing it must remove the foreground notification.
        loToy.setState(new byte[]{0x1A, 0x20, 0, (byte) 0xA3, (byte) 190, 0x61});
        AppRun.advance(500);
        assertNull(shadowOf(loNotifications).getNotification(500));
    }

    @Test
    public void audioMobileSavesTheSoundItHeardWhenItsMicrophoneGoesOff() throws Exception {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.MOBILE_AUDIO, "00:11:22:33:77:02");
        // the file is named once, when the profile's class is loaded by the run's first mobile
        Field loPath = FPMobileServiceProfile.class.getDeclaredField("LOGS_PATH");
        loPath.setAccessible(true);
        File loFile = new File((String) loPath.get(null));
        // Deleting any earlier file means the byte check below sees only what this test captures;
        // delete on a missing file just returns false.
        loFile.delete();

        // Setting bit 0x04 of byte 0 turns the microphone on, so the sound data sent after this is
        // collected.
        loToy.setState(new byte[]{0x0C, 0, 0, 0, (byte) 190, 1});
        AppRun.advance(500);
        loToy.sendSoundData(new byte[]{1, 2, 3});
        loToy.sendSoundData(new byte[]{4, 5});
        AppRun.settle();
        // Clearing bit 0x04 turns the microphone off, which is when the collected sound is written
        // to the file.
        loToy.setState(new byte[]{0x08, 0, 0, 0, (byte) 190, 1});
        AppRun.advance(500);

        assertEquals(MICROPHONE_STATE.MICROPHONE_OFF, ((FPMobileModel) FPManager.instance().getModel(loToy.address)).getMicrophoneState());
        assertTrue(loToy.isConnected());
        // The two chunks are written back to back in the order they were sent: {1, 2, 3} then {4,
        // 5}.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(loFile.toPath()));

        // the next capture is saved without the last one's sound
        loToy.setState(new byte[]{0x0C, 0, 0, 0, (byte) 190, 1});
        AppRun.advance(500);
        loToy.sendSoundData(new byte[]{6, 7});
        AppRun.settle();
        loToy.setState(new byte[]{0x08, 0, 0, 0, (byte) 190, 1});
        AppRun.advance(500);
        // Holding only {6, 7}, the file neither keeps the first capture nor has the second one
        // appended to it.
        assertArrayEquals(new byte[]{6, 7}, Files.readAllBytes(loFile.toPath()));
    }
}
