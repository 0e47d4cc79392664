/*
 * Reports a handled exception through ACRA after the app has logged a few lines, then ends the
 * process. In a new process it opens the Logger and checks the stored crash: the time, exception,
 * stack frame and earlier log lines shown after "Last Crash: ", in red.
 */
package com.brinoren;

import static com.brinoren.LoggerScreenTest.colourAt;
import static com.brinoren.LoggerScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;

import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.sydevan.unitybridge.SydeVanControlActivity;

import org.acra.ACRA;
import org.junit.Test;

public class CrashCaptureTest extends AppTest {

    @Test
    public void aCrashIsShownUnderLastCrashOnTheNextLoggerScreen() throws InterruptedException {
        AppRun.device();
        AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        FPLogFilter.e("Ride", "cycle lost");

        // ACRA reports it as it does an uncaught one, less ending the process; its SendWorker
        // thread hands the report to the senders
        ACRA.getErrorReporter().handleException(new IllegalStateException("No cycle to ride"), false);
        // The join makes sure the report is stored before the process ends; otherwise the next
        // process could open the Logger with no crash to show.
        for (Thread lpThread : Thread.getAllStackTraces().keySet()) {
            if (lpThread.getClass().getName().equals("org.acra.SendWorker")) {
                lpThread.join();
            }
        }

        // The crash ended that process; the user opens the Logger in the next one
        AppRun.endProcess();
        AppRun.device();
        Spanned loShown = shown(AppRun.launch(LoggerActivity.class).get());
        // If "Last Crash: " were missing, indexOf would return -1 and substring would throw, so
        // the test would fail there.
        String loCrash = loShown.toString().substring(loShown.toString().indexOf("Last Crash: "));
        // (?s) lets '.' match newlines. The stamp has the form month/day/year, an hour of one or
        // two digits, and AM or PM, and each earlier log line ends in a tab, its message and a
        // blank line.
        assertTrue(loCrash, loCrash.matches("(?s)Last Crash: \\d\\d/\\d\\d/\\d{4} \\d{1,2}:\\d\\d:\\d\\d [AP]M "
                + "java.lang.IllegalStateException: No cycle to ride\n\tat com.brinoren.CrashCaptureTest.+"
                + "\nPrevious logs ----\n\n.+\tScanning started\n\n.+\tcycle lost\n\nPrevious logs ended ----\n\n.*"));
        assertEquals(Color.RED, colourAt(loShown, "No cycle to ride"));
    }
}
