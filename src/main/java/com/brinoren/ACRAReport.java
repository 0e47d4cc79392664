/*
 * Acts as an ACRA report sender that, on a crash, saves a timestamped stack trace followed by the
 * in-memory Logger entries into the private preferences file SA_ACRA_FILE under the key
 * SA_STACK_TRACE. Logger.setLastCrash reads that same key back to show the last crash.
 * clearLastCrashLog overwrites it with the same text Logger falls back to when the key is absent.
 */
package com.brinoren;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Class for generating and ACRA report
 * Stores the crash trace and the previous logs in preferences
 *
 */
public class ACRAReport implements ReportSender
{
    /**
     * Context used only to open the preferences file in send; it is held for the sender's whole
     * life.
     */
    private Context obContext;

    public ACRAReport(Context arContext)
    {
        obContext = arContext;
    }

    @SuppressLint("SimpleDateFormat")
    public void send(CrashReportData arCrashReportData) throws ReportSenderException
    {
        // Extraction of the error string data
        String loCrashData = arCrashReportData.getProperty(ReportField.STACK_TRACE);
        SimpleDateFormat loSimpleDate = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");

        // Get today's date
        String loDate = loSimpleDate.format(new Date());

        SharedPreferences loPreferences = obContext.getSharedPreferences("SA_ACRA_FILE", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is saved before send returns; the stored text
        // is the date, a space, the trace, a newline, then the block from getLastLogs.
        loPreferences.edit().putString("SA_STACK_TRACE", loDate + " " + loCrashData + "\n" + getLastLogs()).commit();
    }

    private String getLastLogs()
    {
        int lpLogsSize = Logger.get().getLogList().size();
        List<SpannableString> lpLastLogs = Logger.get().getLogList();
        StringBuilder retVal = new StringBuilder("Previous logs ----\n\n");

        // With no entries the whole block, header included, becomes an empty string, so the saved
        // text ends right after the trace and its newline.
        if (lpLogsSize == 0)
        {
            // No logs, returning ""
            return "";
        }
        else if (lpLogsSize > 0)
        {
            for (SpannableString loString : lpLastLogs)
            {
                retVal.append(loString);
            }

            retVal.append("Previous logs ended ----");
        }

        return retVal.toString();
    }

    public static void clearLastCrashLog(Context arContext)
    {
        // Save default SA_STACK_TRACE to preferences
        SharedPreferences loPreferences = arContext.getSharedPreferences("SA_ACRA_FILE", Context.MODE_PRIVATE);
        loPreferences.edit().putString("SA_STACK_TRACE", "No crash previously recorded.").commit();
    }
}
