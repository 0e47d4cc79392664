package com.brivono.api.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.brivono.ConnectRun;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.brivono.api.constants.FPBLEConstants.VOLUME;
import com.brivono.api.models.FPConnectBaseModel.ACCESSORY_STATE;
import com.brivono.api.models.FPSwingModel.SOUND_MODE_SWING;
import com.brivono.api.models.FPSwingModel.SWING_SPEED;
import com.brivono.api.models.FPSwingModel.SWING_SPEED_CONTROL;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.FPModel.TIMER_SETTING;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInToy;

@Config(application = FPSConnectApplication.class)
public class SwingTest extends AppTest {

    @Test
    public void swingBabyTakesItsCommandsAndReportsItsState() {
        ConnectRun.start();
        StandInToy loToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SWING_BABY, "00:11:22:33:66:01");
        // The model is the one the manager registered for this toy's address; a SWING_BABY pairing
        // yields an FPSwingModel.
        FPSwingModel loSwing = (FPSwingModel) FPManager.instance().getModel(loToy.address);
        List<Intent> loUpdates = ConnectRun.heard(FPModel.FP_MODEL_UPDATED_NOTIFICATION_NOTIF);

        // The expected requests are built before anything is sent, so the timer requests come from
        // the timers stored at pairing, the same state the send calls start from.
        byte[][] loExpected = {loSwing.getSwingSpeedStateRequest(SWING_SPEED_CONTROL.SWING_SPEED_PLUS, false),
                loSwing.getMusicRequest(SOUND_MODE_SWING.MODE_MUSIC_2), loSwing.getMovementRequest(ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON),
                loSwing.getMovementTimerRequest(TIMER_SETTING.TIMER_VALUE_15_MIN),
                loSwing.soundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_60_MIN), loSwing.getVolumeChangeLevelRequest(VOLUME.LEVEL_3)};
        loSwing.sendSwingSpeedStateRequest(SWING_SPEED_CONTROL.SWING_SPEED_PLUS);
        loSwing.sendMusicRequest(SOUND_MODE_SWING.MODE_MUSIC_2);
        loSwing.sendMobileStateRequest(ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON);
        loSwing.sendMovementTimerRequest(TIMER_SETTING.TIMER_VALUE_15_MIN);
        loSwing.sendSoundTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_60_MIN);
        loSwing.sendVolumeChangeLevelRequest(VOLUME.LEVEL_3);
        // settle returns only once the main looper is idle and no GATT operation is waiting, so
        // all six writes are on the toy.
        AppRun.settle();
        // the timers share a byte: the sound timer above the movement timer, both 5 min as paired
        ConnectRun.assertReceived(loToy, new byte[]{5, 1}, new byte[]{1, 2}, new byte[]{3, 3}, new byte[]{4, 0x02},
                new byte[]{4, (byte) 0xA0}, new byte[]{6, 3});
        // Comparing with the builders' output ties the literal bytes above to the model's request
        // builders.
        ConnectRun.assertReceived(loToy, loExpected);

        // speed 3, music 2 at volume 2, motor and lights on, sound timer 60 min and movement 15 min
        loToy.setState(new byte[]{3, 0x12, 3, (byte) 0xA2, (byte) 190, 1});
        AppRun.advance(500);
        assertEquals(SWING_SPEED.SWING_SPEED_3, loSwing.getSwingSpeed());
        assertEquals(SOUND_MODE_SWING.MODE_MUSIC_2, loSwing.getSoundMode());
        assertEquals(VOLUME.LEVEL_2, loSwing.getVolumeLevel());
        assertEquals(ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON, loSwing.getAccessoryState());
        assertEquals(TIMER_SETTING.TIMER_VALUE_60_MIN, loSwing.getSoundTimerSetting());
        assertEquals(TIMER_SETTING.TIMER_VALUE_15_MIN, loSwing.getMovementTimerSetting());
        // a swing timer change keeps the stored sound timer above it
        assertArrayEquals(new byte[]{4, (byte) 0xA2}, loSwing.getSwingTimerSettingRequest(TIMER_SETTING.TIMER_VALUE_15_MIN));
        // Byte 4 of the report, 190, comes back unchanged as the battery voltage.
        assertEquals(190, loSwing.getBatteryVoltage());
        assertFalse(loUpdates.isEmpty());
        // The last update broadcast carries the toy's address under UUID_KEY, so a listener can
        // tell which model changed.
        assertEquals(loToy.address, loUpdates.get(loUpdates.size() - 1).getStringExtra(FPModel.UUID_KEY));
    }

    @Test
    public void aModelThatLoadsNoPresetsIsUpdatedWithNoneActive() {
        // Made outside any paired connection, with the address "FAKE", and updated by a direct
        // call.
        FPSwingModel loSwing = new FPSwingModel("FAKE", "Swing", CONNECT_PERIPHERAL_TYPE.SWING);
        loSwing.modelUpdated();
        assertNull(loSwing.getActivePresetName());
    }
}
