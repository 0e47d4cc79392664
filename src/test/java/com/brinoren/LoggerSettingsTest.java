/*
 * Drives the Logger's settings screen through its preference dialogs and checks the effects in the
 * same process and in the next. tap finds a preference by key, clicks it and returns the dialog
 * that opened; pick chooses a list item in that dialog and type sets its text field and confirms.
 * The choices made here keep 300 lines, filter by level from warning upward, refresh the screen
 * about every 2 seconds, and fill in the email popup.
 */
package com.brinoren;

import static com.brinoren.LoggerScreenTest.loggerAfterARun;
import static com.brinoren.LoggerScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.text.SpannableString;
import android.widget.EditText;
import android.widget.ListView;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.utilities.FPLogFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class LoggerSettingsTest extends AppTest {

    /** The user taps a setting on the settings screen; its dialog opens. */
    private static AlertDialog tap(LoggerPreferencesActivity arSettings, String arKey) {
        ListView loList = arSettings.getListView();
        // Every item with the key is clicked. If none has it, nothing is clicked and the dialog
        // returned is whatever dialog was latest.
        for (int i = 0; i < loList.getCount(); i++) {
            if (arKey.equals(((Preference) loList.getItemAtPosition(i)).getKey())) {
                loList.performItemClick(null, i, i);
            }
        }
        AppRun.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(LoggerPreferencesActivity arSettings, String arKey, int arItem) {
        shadowOf(tap(arSettings, arKey)).clickOnItem(arItem);
        AppRun.settle();
    }

    private static void type(LoggerPreferencesActivity arSettings, String arKey, String arText) {
        AlertDialog loDialog = tap(arSettings, arKey);
        ((EditText) loDialog.findViewById(android.R.id.edit)).setText(arText);
        loDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }

    @Test
    public void settingsChangeWhatTheLoggerKeepsAndWhatTheEmailPopupOffers() {
        ActivityController<LoggerActivity> loScreen = loggerAfterARun();
        LoggerActivity loLogger = loScreen.get();
        for (int i = 0; i < 400; i++) {
            FPLogFilter.v("Ride", "lap " + i + ".");
        }

        shadowOf(loLogger).clickMenuItem(R.id.menu_settings);
        Intent loIntent = shadowOf(loLogger).getNextStartedActivity();
        assertEquals(LoggerPreferencesActivity.class.getName(), loIntent.getComponent().getClassName());
        // The Logger screen is paused and stopped as the settings screen covers it.
        loScreen.pause().stop();
        ActivityController<LoggerPreferencesActivity> loSettings = Robolectric.buildActivity(LoggerPreferencesActivity.class, loIntent).setup();
        pick(loSettings.get(), LoggerData.DEFAULT_LOG_SIZE_KEY, 1);
        pick(loSettings.get(), LoggerData.DEFAULT_LOG_LEVEL_KEY, 3);
        pick(loSettings.get(), LoggerData.DEFAULT_UPDATE_INTERVAL_KEY, 0);
        type(loSettings.get(), LoggerData.DEFAULT_EMAIL_KEY, "rider@example.com");
        type(loSettings.get(), LoggerData.DEFAULT_SUBJECT_KEY, "Lost cycle");
        List<SpannableString> loKept = Logger.get().getLogList();
        // Item 1 of the size list keeps 300 lines, and trimming happens as soon as the choice is
        // made. Of the 400 laps and the service's earlier lines, only laps 100 to 399 remain.
        assertEquals(300, loKept.size());
        assertTrue(loKept.get(0).toString().endsWith("\tlap 100.\n\n"));
        FPLogFilter.v("Ride", "verbose");
        FPLogFilter.d("Ride", "debug");
        FPLogFilter.i("Ride", "info");
        FPLogFilter.w("Ride", "warning");
        FPLogFilter.e("Ride", "error");
        // loKept is still the live list, so it shows the lines added since. Only warning and error
        // pass item 3 of the level list, and each drops the oldest line, so lap 399 moves from 299
        // to 297.
        assertEquals(300, loKept.size());
        assertTrue(loKept.get(297).toString().endsWith("\tlap 399.\n\n"));
        assertTrue(loKept.get(298).toString().endsWith("\twarning\n\n"));
        assertTrue(loKept.get(299).toString().endsWith("\terror\n\n"));

        loSettings.pause().stop().destroy();
        loScreen.restart().resume();
        assertTrue(shown(loLogger).toString().endsWith("error\n\n"));
        FPLogFilter.e("Ride", "cycle lost");
        AppRun.advance(1000);
        // Item 0 of the interval list refreshes about every 2 seconds, so the line is not shown
        // after 1000 ms but is after 2000 ms.
        assertFalse(shown(loLogger).toString().contains("cycle lost"));
        AppRun.advance(1000);
        assertTrue(shown(loLogger).toString().endsWith("\tcycle lost\n\n"));

        shadowOf(loLogger).clickMenuItem(R.id.email_logs);
        AlertDialog loPopup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("rider@example.com", ((EditText) loPopup.findViewById(R.id.email_text_field)).getText().toString());
        assertEquals("Lost cycle", ((EditText) loPopup.findViewById(R.id.subject_text_field)).getText().toString());

        // the size picked holds in the next process
        AppRun.endProcess();
        AppRun.device();
        // Warnings pass the chosen level, so all 400 are logged and the chosen size trims them to
        // 300.
        for (int i = 0; i < 400; i++) {
            FPLogFilter.w("Ride", "lap " + i + ".");
        }
        assertEquals(300, Logger.get().getLogList().size());
    }
}
