/*
 * Tests the Logger screen: its header, the colours of its lines, the scroll buttons, the menu that
 * clears the log and the crash, and email of the log. The helpers shown, colourAt and
 * loggerAfterARun are shared with CrashCaptureTest and LoggerSettingsTest. shown settles the UI,
 * idles the thread named "Logger" and settles again, so the screen is read only after the worker
 * and the UI have both finished.
 */
package com.brinoren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.sydevan.unitybridge.SydeVanControlActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LoggerScreenTest extends AppTest {

    /** The Logger's worker thread and then the UI have done what was asked of them. */
    public static Spanned shown(LoggerActivity arLogger) {
        // what the UI hands on (a dialog's button) reaches the worker first
        AppRun.settle();
        // Only the looper of the thread named "Logger" is idled, and the settle after it delivers
        // that thread's results back to the UI.
        for (Looper lpLooper : ShadowLooper.getAllLoopers()) {
            if (lpLooper.getThread().getName().equals("Logger")) {
                shadowOf(lpLooper).idle();
            }
        }
        AppRun.settle();
        // Read as Spanned because colours and bold are spans on the text, which colourAt and the
        // style check read.
        return (Spanned) ((TextView) arLogger.findViewById(R.id.logging_textview)).getText();
    }

    /** The colour that covers the whole of a part of the screen's text, 0 when none does. */
    static int colourAt(Spanned arText, String arPart) {
        int loStart = arText.toString().indexOf(arPart);
        // getSpans returns every span that overlaps the range, so the check below keeps only one
        // covering the whole part. For a part at 10 to 15, a span from 8 to 20 counts and one from
        // 12 to 30 does not. The result is 0, Color.TRANSPARENT, when none covers it.
        for (ForegroundColorSpan lpSpan : arText.getSpans(loStart, loStart + arPart.length(), ForegroundColorSpan.class)) {
            if (arText.getSpanStart(lpSpan) <= loStart && arText.getSpanEnd(lpSpan) >= loStart + arPart.length()) {
                return lpSpan.getForegroundColor();
            }
        }
        return 0;
    }

    @Test
    public void openedAfterARunShowsTheDeviceTheLastCrashAndTheLinesInColour() {
        // The ID set here is what the header must show as "Device UUID".
        Settings.Secure.putString(AppRun.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01e7b34d68");
        AppRun.device();
        AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        for (int i = 0; i < 40; i++) {
            FPLogFilter.d("Ride", "lap " + i);
        }
        FPLogFilter.e("Ride", "cycle lost");

        LoggerActivity loLogger = AppRun.launch(LoggerActivity.class).get();
        Spanned loShown = shown(loLogger);

        // The exact header, ending with a blank line, that comes before the first log line when no
        // crash is stored.
        String loHead = "Device UUID: 5f2a9c01e7b34d68\nOS Version : 15\nBuild number : 1\n\nLast Crash: No crash previously recorded.\n\n";
        assertTrue(loShown.toString(), loShown.toString().startsWith(loHead));
        StringBuilder loLines = new StringBuilder(loHead);
        for (CharSequence lpLine : Logger.get().getLogList()) {
            loLines.append(lpLine);
        }
        // The screen equals the header followed by every kept line, so nothing else is shown
        // between or after them.
        assertEquals(loLines.toString(), loShown.toString());
        // The service's own lines come before the test's lines, since the service was started
        // first.
        assertTrue(loShown.toString().indexOf("Scanning started") < loShown.toString().indexOf("lap 0"));
        assertTrue(loShown.toString().indexOf("lap 39") < loShown.toString().indexOf("cycle lost"));
        assertEquals(Color.RED, colourAt(loShown, "Last Crash: No crash"));
        // The first five characters, the start of "Device UUID", are bold.
        assertEquals(Typeface.BOLD, loShown.getSpans(0, 5, StyleSpan.class)[0].getStyle());
        // The colour follows each line: "Scanning started" black, debug lines blue, "Kick starting
        // BLE service" orange and error lines red.
        assertEquals(Color.BLACK, colourAt(loShown, "Scanning started"));
        assertEquals(Color.BLUE, colourAt(loShown, "lap 7"));
        assertEquals(Color.parseColor("#FF6600"), colourAt(loShown, "Kick starting BLE service"));
        assertEquals(Color.RED, colourAt(loShown, "cycle lost"));

        ScrollView loScroll = loLogger.findViewById(R.id.logger_scroll_layout);
        loLogger.findViewById(R.id.logger_down_btn).performClick();
        AppRun.settle();
        assertTrue(loScroll.getScrollY() > 0);
        // At the bottom, the content's bottom edge equals the scroll offset plus the visible
        // height.
        assertEquals(loScroll.getChildAt(0).getBottom(), loScroll.getScrollY() + loScroll.getHeight());
        loLogger.findViewById(R.id.logger_up_btn).performClick();
        AppRun.settle();
        assertEquals(0, loScroll.getScrollY());
    }

    @Test
    public void aProcessWhoseFirstLineIsNotVerboseKeepsIt() {
        AppRun.device();
        // nothing has logged in this process yet
        Logger.obLogger = null;
        Logger.d("Ride", "lap 0");

        // Even a debug line is kept when it is the first, and each line ends with a tab, the
        // message and a blank line.
        assertTrue(Logger.get().getLogList().get(0).toString().endsWith("\tlap 0\n\n"));
    }

    /** The app has run; its user opens the Logger. */
    static ActivityController<LoggerActivity> loggerAfterARun() {
        AppRun.device();
        AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        return AppRun.launch(LoggerActivity.class);
    }

    @Test
    public void menuClearsTheLogAndTheCrashAndEmailsTheLogs() throws Exception {
        // A crash is stored in this file and key as the app's crash handler stores it, so the
        // screen shows it as the last crash.
        AppRun.app().getSharedPreferences("SA_ACRA_FILE", Context.MODE_PRIVATE).edit()
                .putString("SA_STACK_TRACE", "12/15/2026 9:12:01 AM java.lang.IllegalStateException: lost").commit();
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit()
                .putString(LoggerData.DEFAULT_EMAIL_KEY, "qa@example.com").putString(LoggerData.DEFAULT_SUBJECT_KEY, "Cycle logs").commit();
        LoggerActivity loLogger = loggerAfterARun().get();
        assertTrue(shown(loLogger).toString().contains("Last Crash: 12/15/2026 9:12:01 AM java.lang.IllegalStateException: lost\n\n"));

        shadowOf(loLogger).clickMenuItem(R.id.clear_log);
        // After clear_log, the stored crash is still shown but no log line follows it.
        assertTrue(shown(loLogger).toString().endsWith("Last Crash: 12/15/2026 9:12:01 AM java.lang.IllegalStateException: lost\n\n"));
        shadowOf(loLogger).clickMenuItem(R.id.clear_last_crash);
        assertTrue(shown(loLogger).toString().endsWith("\nLast Crash: No crash previously recorded.\n\n"));

        shadowOf(loLogger).clickMenuItem(R.id.email_logs);
        AlertDialog loPopup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("qa@example.com", ((EditText) loPopup.findViewById(R.id.email_text_field)).getText().toString());
        assertEquals("Cycle logs", ((EditText) loPopup.findViewById(R.id.subject_text_field)).getText().toString());
        // The positive button hands the job to the Logger thread, and shown waits for it before
        // the screen text is taken.
        loPopup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String loScreen = shown(loLogger).toString();

        Intent loChooser = shadowOf(loLogger).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, loChooser.getAction());
        Intent loMail = loChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, loMail.getAction());
        assertArrayEquals(new String[]{"qa@example.com"}, loMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Cycle logs", loMail.getStringExtra(Intent.EXTRA_SUBJECT));
        File loFile = new File(((Uri) loMail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("fp_log.txt", loFile.getName());
        // The attached file holds exactly the text on the screen.
        assertEquals(loScreen, new String(Files.readAllBytes(loFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void emailWithNoMailAppSaysSo() {
        LoggerActivity loLogger = loggerAfterARun().get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so no mail app is found.
        shadowOf(AppRun.app()).checkActivities(true);

        shadowOf(loLogger).clickMenuItem(R.id.email_logs);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(loLogger);

        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
