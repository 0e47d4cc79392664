package com.brivono.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.brinoren.LoggerActivity;
import com.brivono.ConnectRun;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInToy;

@Config(application = FPSConnectApplication.class)
public class SmartMessagesTest extends AppTest {

    /**
     * Every notification the app has posted through the system NotificationManager and not
     * cancelled; an empty list means nothing is shown.
     */
    private static List<Notification> shown() {
        return shadowOf((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A connected Swing's state: sound mode in byte 1, battery voltage in byte 4. */
    private static byte[] swing(int arSoundMode, int arBatteryVoltage) {
        // Only bytes 1 and 4 vary between reports; the last byte is 1 in every report the tests
        // build.
        return new byte[]{0, (byte) arSoundMode, 0, 0, (byte) arBatteryVoltage, 1};
    }

    @Test
    public void expiringMusicAndLowBatteryAreNotifiedInTheBackgroundAndRemovedWhenTheyClear() {
        ActivityController<LoggerActivity> loScreen = ConnectRun.start();
        StandInToy loSwing = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SWING, "00:11:22:33:88:01");
        // The app is put in the background first, so every check below is made with no task of the
        // app on top.
        AppRun.leave(loScreen);
        loSwing.setState(swing(1, 200));
        AppRun.advance(500);
        // Sound mode 1 at voltage 200 is the baseline and raises nothing, so each later
        // notification comes from a change alone.
        assertTrue(shown().isEmpty());

        // music 1 with its 30 seconds running out
        loSwing.setState(swing(5, 200));
        AppRun.advance(500);
        // One notification only, its title being the string resource with the toy's name "Swing"
        // filled in.
        assertEquals(1, shown().size());
        assertEquals(AppRun.app().getString(com.norbeza.api.R.string.notification_music_expiring, "Swing"),
                shadowOf(shown().get(0)).getContentTitle());

        loSwing.setState(swing(1, 200));
        AppRun.advance(500);
        // Going back to mode 1 removes the message without any other call.
        assertTrue(shown().isEmpty());

        // the battery level is judged on the toy's report after the one that changed it
        loSwing.setState(swing(1, 100));
        // Both reports carry voltage 100 but differ in sound mode, so the second is a new report
        // for the app to handle.
        loSwing.setState(swing(2, 100));
        AppRun.advance(500);
        assertEquals(AppRun.app().getString(com.norbeza.api.R.string.notification_low_battery_level, "Swing"),
                shadowOf(shown().get(0)).getContentTitle());
        loSwing.setState(swing(1, 200));
        loSwing.setState(swing(2, 200));
        AppRun.advance(500);
        // Clearing the low level likewise takes two reports before the notification disappears.
        assertTrue(shown().isEmpty());
    }
}
