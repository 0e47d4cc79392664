package com.brinoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * <p/>
 * <p/>
 * Stores saved user preferences and logger data.
 *
 */
public class LoggerData
{
    // ------ Variables ------
    private Logger.LogLevels obLogLevel;
    private SharedPreferences obSharedPreferences;

    // Shared preference keys
    public static final String DEFAULT_EMAIL_KEY = "default_email";
    public static final String DEFAULT_SUBJECT_KEY = "default_subject";
    public static final String DEFAULT_LOG_SIZE_KEY = "max_log_size";
    public static final String DEFAULT_UPDATE_INTERVAL_KEY = "update_interval";
    public static final String DEFAULT_LOG_LEVEL_KEY = "log_level";

    // Shared preferences local variables
    private String obEmail;
    private String obSubject;
    private int obLogSize;
    private int obUpdateInterval;

    public static Context obContext;

    // Singleton instance
    public static LoggerData sSALoggerData;

    /**
     * obContext must be set through setContext before the first getLoggerData call, because the
     * preferences are read from it here.
     */
    protected LoggerData()
    {
        obSharedPreferences = PreferenceManager.getDefaultSharedPreferences(obContext);
        initValues();
    }

    public static LoggerData getLoggerData()
    {
        if (sSALoggerData == null)
        {
            sSALoggerData = new LoggerData();
        }

        return sSALoggerData;
    }

    private void initValues()
    {
        // Get the saved values from shared preferences
        obEmail = obSharedPreferences.getString(DEFAULT_EMAIL_KEY, "");
        // Email and subject default to empty. Size, interval and level are stored as strings and
        // parsed to ints; the Logger takes the size as its capacity when it is built. The default
        // "15" falls to the 5000 ms default, and a stored level outside 0 to 4 throws.
        obSubject = obSharedPreferences.getString(DEFAULT_SUBJECT_KEY, "");

        // Preferences listener doesn't execute on initialization
        obLogSize = getLogSizeFromPref(Integer.parseInt(obSharedPreferences.getString(DEFAULT_LOG_SIZE_KEY, "5")));

        // Map these values to actual ints properly.
        obUpdateInterval = getUpdateIntervalFromPref(Integer.parseInt(obSharedPreferences.getString(DEFAULT_UPDATE_INTERVAL_KEY, "15")));

        // Map these values to actual ints properly.
        obLogLevel = Logger.LogLevels.values()[Integer.parseInt(obSharedPreferences.getString(DEFAULT_LOG_LEVEL_KEY, "0"))];
    }

    public String getEmail()
    {
        return obEmail;
    }

    public void setEmail(String obEmail)
    {
        this.obEmail = obEmail;
    }

    public String getSubject()
    {
        return obSubject;
    }

    public void setSubject(String obSubject)
    {
        this.obSubject = obSubject;
    }

    public int getLogSize()
    {
        return obLogSize;
    }

    public void setLogSize(int obLogSize)
    {
        // Map these values to actual ints properly.
        this.obLogSize = getLogSizeFromPref(obLogSize);

        // Set the logger capacity to the value preferenced by the user. Resize is the best method
        Logger.get().resize(this.obLogSize);
    }

    public int getUpdateInterval()
    {
        return obUpdateInterval;
    }

    public void setUpdateInterval(int obUpdateInterval)
    {
        // Map these values to actual ints properly
        this.obUpdateInterval = getUpdateIntervalFromPref(obUpdateInterval);
    }

    public Logger.LogLevels getLogLevel()
    {
        return obLogLevel;
    }

    public void setLogLevel(Logger.LogLevels obLogLevel)
    {
        this.obLogLevel = obLogLevel;
    }

    public static void setContext(Context arContext)
    {
        obContext = arContext;
    }

    /**
     * Get the Android device's UUID.
     *
     * @return a string representation of the device's UUID
     */
    @SuppressWarnings("deprecation")
    public String getUUID()
    {
        // Returns ANDROID_ID, or "N/A" when no context is set or reading it throws
        // SecurityException.
        String rvUUID;

        // Return this if no assigned context
        if (obContext == null)
        {
            rvUUID = "N/A";
        } else
        {
            try
            {
                rvUUID = Settings.Secure.getString(obContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (SecurityException e)
            {
                rvUUID = "N/A";
                Logger.e("", e.getMessage());
            }
        }
        return rvUUID;
    }

    private int getLogSizeFromPref(final int arValue)
    {
        // Maps a list index to an entry count: 1→100, 2→300, 4→700, 5→1000. Anything else,
        // including 3, gives 500.
        int rvValue = 500;
        switch (arValue)
        {
            case 5:
                rvValue = 1000;
                break;
            case 4:
                rvValue = 700;
                break;
            case 2:
                rvValue = 300;
                break;
            case 1:
                rvValue = 100;
                break;
            default:
                break;
        }

        return rvValue;
    }

    private int getUpdateIntervalFromPref(final int arValue)
    {
        // Maps a list index to milliseconds: 1→2000, 3→10000, 4→15000, 5→30000, 6→60000. Anything
        // else, including 2 and the default 15, gives 5000.
        int rvValue = 5000;
        switch (arValue)
        {
            case 6:
                rvValue = 60000;
                break;
            case 5:
                rvValue = 30000;
                break;
            case 4:
                rvValue = 15000;
                break;
            case 3:
                rvValue = 10000;
                break;
            case 1:
                rvValue = 2000;
                break;

            default:
                break;
        }

        return rvValue;
    }
}
