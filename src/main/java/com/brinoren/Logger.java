/*
 * Keeps a process-wide, size-capped list of colored, timestamped log lines for an on-screen log
 * view, plus header lines for the device id, OS version, build number and last recorded crash. The
 * static v/d/i/w/e methods create the singleton on first use and drop messages below the current
 * level or while logging is disabled. Otherwise they evict the oldest entry if the cap is reached
 * and append the new one. The two-argument overloads also send the message to Android's Log under
 * a prefixed tag. Level and capacity come from LoggerData at construction, and
 * LoggerData.setLogSize later changes the cap through resize.
 */
package com.brinoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * <p/>
 * Class for storing the logs on scrollable logging window
 * To use the scrollable logger, add an intent for com.brinoren.LoggerActivity
 * Provides five different levels of logs: Verbose, Debug, Info, Warning, Error
 *
 */
public class Logger 
{
    // ------ Variables ------
    // Filter for logs
    private static final String LOG_FILTER = "Logger: ";

    // Singleton instance, enabled flag and default log capacity
    public static Logger obLogger;
    /**
     * Static, so it is shared by the instance and the static helpers; the constructor overwrites
     * it with LoggerData's mapped size, and resize or setMaxCapacity change it later.
     */
    private static int obMaxCapacity = 1000;
    /**
     * Global switch read by every one-argument logging method; when false, the two-argument
     * overloads still write to Android's Log but nothing is stored here.
     */
    private static boolean ENABLED = true;

    // Text colors for logs
    private static final int obVerboseColor = Color.parseColor("#000000");
    private static final int obDebugColor = Color.parseColor("#0000FF");
    private static final int obInfoColor = Color.parseColor("#006633");
    private static final int obWarningColor = Color.parseColor("#FF6600");
    private static final int obErrorColor = Color.parseColor("#FF0000");

    /**
     * Header lines built by the setters and shown above the entries; obBuildNumber stays null
     * until setBuildNumber is called with a Context.
     */
    private SpannableString obBuildNumber;
    private SpannableString obDeviceUUID;
    private SpannableString obOSVersion;
    private SpannableString obLastCrash;

    /**
     * Replaced in the constructor by the level loaded from LoggerData.
     */
    private LogLevels obLogLevel = LogLevels.VERBOSE;
    // Our log array list
    private SimpleDateFormat obSimpleDateFormat = new SimpleDateFormat("hh:mm:ss");
    /**
     * Entries are kept oldest first, so index 0 is what checkCapacity and resize evict; the
     * initial capacity uses the static value as it is when fields initialize, before the
     * constructor loads the user's size.
     */
    private ArrayList<SpannableString> obLogList = new ArrayList<>(obMaxCapacity);

    // ------ Methods ------
    // Constructor
    private Logger()
    {
        // LoggerData.obContext must be set before the first Logger is built, because LoggerData
        // and setLastCrash both open preferences through it.
        obLogLevel = LoggerData.getLoggerData().getLogLevel();
        obMaxCapacity = LoggerData.getLoggerData().getLogSize();
        setDeviceInfo();
        setOSVersion();
        setLastCrash();
    }

    public static void initLogger()
    {
        if (obLogger == null)
        {
            obLogger = new Logger();
        }
    }

    public static Logger get()
    {
        if (obLogger == null)
        {
            obLogger = new Logger();
        }

        return obLogger;
    }

    // --------- Logging Methods ----------
    // Verbose level logs
    public static void v(String arVerbose)
    {
        if (obLogger == null)
        {
            initLogger();
        }

        if (ENABLED)
        {
            // A message is kept when its level's value is at or above the configured one: with
            // WARNING (3) set, VERBOSE (0) is dropped and ERROR (4) is kept.
            if (LogLevels.VERBOSE.value >= obLogger.obLogLevel.value)
            {
                // Eviction runs before the add, so a list already at its cap loses one entry and
                // gains one; at 1000 entries it stays at 1000.
                checkCapacity();
                addToLog(arVerbose, obVerboseColor);
            }
        }
    }

    public static void v(String TAG, String arVerbose)
    {
        // The tag sent to Log gets the prefix, so TAG "Net" becomes "Logger: Net"; the stored
        // entry carries no tag.
        Log.v(LOG_FILTER + TAG, arVerbose);
        v(arVerbose);
    }

    // Debug level logs
    public static void d(String arDebug)
    {
        if (ENABLED)
        {
            if (LogLevels.DEBUG.value >= get().obLogLevel.value)
            {
                checkCapacity();
                addToLog(arDebug, obDebugColor);
            }
        }
    }

    public static void d(String TAG, String arDebug)
    {
        Log.d(LOG_FILTER + TAG, arDebug);
        d(arDebug);
    }

    // Info level logs
    public static void i(String arInfo)
    {
        if (ENABLED)
        {
            if (LogLevels.INFO.value >= get().obLogLevel.value)
            {
                checkCapacity();
                addToLog(arInfo, obInfoColor);
            }
        }
    }

    public static void i(String TAG, String arInfo)
    {
        Log.i(LOG_FILTER + TAG, arInfo);
        i(arInfo);
    }

    // Warning level logs
    public static void w(String arWarnig)
    {
        if (ENABLED)
        {
            if (LogLevels.WARNING.value >= get().obLogLevel.value)
            {
                checkCapacity();
                addToLog(arWarnig, obWarningColor);
            }
        }
    }

    public static void w(String TAG, String arWarnig)
    {
        Log.w(LOG_FILTER + TAG, arWarnig);
        w(arWarnig);
    }

    // Error level logs
    public static void e(String arError)
    {
        if (ENABLED)
        {
            if (LogLevels.ERROR.value >= get().obLogLevel.value)
            {
                checkCapacity();
                addToLog(arError, obErrorColor);
            }
        }
    }

    public static void e(String TAG, String arError)
    {
        Log.e(LOG_FILTER + TAG, arError);
        e(arError);
    }

    // Add a string with a timestamp to the static log array list
    private static void addToLog(String arStringToLog, int color)
    {
        if (obLogger == null)
        {
            initLogger();
        }

        // Entry text is the time as hh:mm:ss on a 12-hour clock with no AM/PM, a tab, the message
        // and two newlines, so entries are separated by a blank line when concatenated.
        SpannableString loSpannableText = new SpannableString(obLogger.obSimpleDateFormat.format(new Date()) + "\t" + arStringToLog + "\n\n");
        // One color span covers the whole entry, trailing newlines included.
        loSpannableText.setSpan(new ForegroundColorSpan(color), 0, loSpannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        obLogger.obLogList.add(loSpannableText);
    }

    // Remove any extra log entries, based on capacity
    private static void checkCapacity()
    {
        if (obLogger == null)
        {
            initLogger();
        }

        // Removes a single oldest entry per call; trimming by more than one entry is done only by
        // resize.
        if (obLogger.obLogList.size() >= obMaxCapacity)
        {
            // Remove the oldest log entry
            obLogger.obLogList.remove(0);
        }
    }

    // --------- Getters/Setters ----------
    // Get the log level (default is 0 -- which returns everything)
    public LogLevels getLogLevel()
    {
        return obLogLevel;
    }

    // Set the log level (0 being the highest, and returning all logs)
    public void setLogLevel(LogLevels obLogLevel)
    {
        this.obLogLevel = obLogLevel;
    }

    // Get the log list
    public ArrayList<SpannableString> getLogList()
    {
        // Returns the list itself, so ACRAReport and LoggerActivity read the live entries, and
        // clearing the returned list empties the log.
        return obLogList;
    }

    // Set the log list
    public void setLogList(ArrayList<SpannableString> obStringList)
    {
        this.obLogList = obStringList;
    }

    // Get the max capacity
    public int getMaxCapacity()
    {
        return obMaxCapacity;
    }

    // Set the max capacity
    public void setMaxCapacity(int obMaxCapacity)
    {
        // Changes only the cap and removes no entries; resize also trims.
        Logger.obMaxCapacity = obMaxCapacity;
    }

    public void resize(int arNewSize)
    {
        // User has resized the arraylist to a smaller size
        // Current size of arraylist is greater than arNewSize, drop the oldest entries
        if (arNewSize < obLogList.size())
        {
            // Drops the oldest (size minus new size) entries: 700 entries resized to 300 clear
            // indices 0 to 399 and keep the newest 300.
            obLogList.subList(0, obLogList.size() - arNewSize).clear();
        }
        obMaxCapacity = arNewSize;
    }

    public SpannableString getDeviceInfo()
    {
        return obDeviceUUID;
    }

    public void setDeviceInfo()
    {
        String loDeviceUUIDTitle = "Device UUID: ";
        // The id comes from LoggerData.getUUID, which gives "N/A" when no context is set.
        String loDeviceUUID = loDeviceUUIDTitle + LoggerData.getLoggerData().getUUID() + "\n";
        SpannableString loDeviceUUIDSpannable = new SpannableString(loDeviceUUID);

        loDeviceUUIDSpannable.setSpan(new ForegroundColorSpan(obErrorColor), 0, loDeviceUUID.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The whole line is red, and only the title "Device UUID: " (13 characters) is bold.
        loDeviceUUIDSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, loDeviceUUIDTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        obDeviceUUID = loDeviceUUIDSpannable;
    }

    public SpannableString getOSVersion()
    {
        return obOSVersion;
    }

    public SpannableString getBuildNumber()
    {
        return obBuildNumber;
    }

    public void setBuildNumber(Context arContext)
    {
        String loBuildNumber;
        String loBuildVersion = "Build number : ";

        try
        {
            // Gives, for example, "Build number : 42" followed by a blank line, which separates it
            // from the crash block shown after it.
            loBuildNumber = loBuildVersion + Integer.toString(arContext.getPackageManager().getPackageInfo(arContext.getPackageName(), 0).versionCode) + "\n\n";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, the line still renders, with a fixed message in place
            // of the number.
            loBuildNumber = loBuildVersion + "Build number could not be found\n\n";
            e.printStackTrace();
        }

        SpannableString loBuildSpannableString = new SpannableString(loBuildNumber);

        loBuildSpannableString.setSpan(new ForegroundColorSpan(obErrorColor), 0, loBuildNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loBuildSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, loBuildVersion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        obBuildNumber = loBuildSpannableString;
    }

    public void setOSVersion()
    {
        String loOSVersionTitle = "OS Version : ";
        String loOSVersion = loOSVersionTitle + Build.VERSION.RELEASE + "\n";
        SpannableString loOSVersionSpannable = new SpannableString(loOSVersion);

        loOSVersionSpannable.setSpan(new ForegroundColorSpan(obErrorColor), 0, loOSVersion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loOSVersionSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, loOSVersionTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        obOSVersion = loOSVersionSpannable;
    }

    public SpannableString getLastCrash()
    {
        return obLastCrash;
    }

    public void setLastCrash()
    {
        // Reads the same file and key that ACRAReport.send writes, so a crash saved by an earlier
        // run shows here; the fallback text matches what clearLastCrashLog stores.
        SharedPreferences loPreferences = LoggerData.obContext.getSharedPreferences("SA_ACRA_FILE", Context.MODE_PRIVATE);
        String loLastCrashTitle = "Last Crash: ";

        String loLastCrash = loLastCrashTitle + loPreferences.getString("SA_STACK_TRACE", "No crash previously recorded.");

        // Adding newlines to the last crash.
        loLastCrash = loLastCrash + "\n\n";

        // Color the whole crash text
        SpannableString loSpannableText = new SpannableString(loLastCrash);
        loSpannableText.setSpan(new ForegroundColorSpan(obErrorColor), 0, loLastCrash.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Bold the title
        loSpannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, loLastCrashTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Built at construction; LoggerActivity.clearLastCrash calls this again after clearing the
        // preference so the shown text follows.
        obLastCrash = loSpannableText;
    }

    public static void setLoggerEnabled(boolean arEnabled)
    {
        // Static and not saved anywhere, so it starts as true in each new process.
        ENABLED = arEnabled;
    }

    public enum LogLevels
    {
        /**
         * Each value equals its ordinal, so LoggerData and the preferences screen can index
         * values() with the stored number and get the level of that value.
         */
        VERBOSE(0), DEBUG(1), INFO(2), WARNING(3), ERROR(4);

        private int value;

        LogLevels(int level)
        {
            this.value = level;
        }
    }
}
