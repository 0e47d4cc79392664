/*
 * Shows the logger settings screen from an XML preference resource and pushes each edited value
 * into the running logger, so it applies without a restart. Each listener returns true, letting
 * the preference framework save the value under the same key that LoggerData reads when it starts.
 * List values arrive as strings and are parsed to ints, which LoggerData maps to log sizes and
 * update intervals.
 */
package com.brinoren;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Activity for handling user settings for the logger
 *
 */
public class LoggerPreferencesActivity extends PreferenceActivity
{
    // UI Preference Members
    private EditTextPreference obEmailTextPreference;
    private EditTextPreference obSubjectTextPreference;
    private ListPreference obLogSizeListPreference;
    private ListPreference obUpdateIntervalListPreference;
    private ListPreference obLogLevelListPreference;

    @SuppressWarnings("javadoc")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.logger_preferences);
        init();
    }

    /**
     * The keys must match the XML resource; a missing key makes findPreference return null, and
     * the matching setOnPreferenceChangeListener call then throws.
     */
    private void init()
    {
        // Set up our preferences
        obEmailTextPreference = (EditTextPreference) findPreference(LoggerData.DEFAULT_EMAIL_KEY);
        obSubjectTextPreference = (EditTextPreference) findPreference(LoggerData.DEFAULT_SUBJECT_KEY);
        obLogSizeListPreference = (ListPreference) findPreference(LoggerData.DEFAULT_LOG_SIZE_KEY);
        obUpdateIntervalListPreference = (ListPreference) findPreference(LoggerData.DEFAULT_UPDATE_INTERVAL_KEY);
        obLogLevelListPreference = (ListPreference) findPreference(LoggerData.DEFAULT_LOG_LEVEL_KEY);

        obEmailTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference arPreference, Object arValue)
            {
                LoggerData.getLoggerData().setEmail(arValue.toString());
                return true;
            }
        });

        obSubjectTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference arPreference, Object arValue)
            {
                LoggerData.getLoggerData().setSubject(arValue.toString());
                return true;
            }
        });

        obLogSizeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference arPreference, Object arValue)
            {
                // Passes the stored code, not a size: "2" becomes 300 entries through LoggerData's
                // mapping, and Logger.resize drops the oldest entries at once when the new size is
                // smaller.
                LoggerData.getLoggerData().setLogSize(Integer.parseInt(arValue.toString()));
                return true;
            }
        });

        obUpdateIntervalListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference arPreference, Object arValue)
            {
                // The mapped interval, for example "4" to 15000 ms, is read by LoggerActivity's
                // refresh runnable each time it reposts itself.
                LoggerData.getLoggerData().setUpdateInterval(Integer.parseInt(arValue.toString()));
                return true;
            }
        });

        obLogLevelListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference arPreference, Object arValue)
            {
                // Applied straight to the Logger: "3" gives WARNING, so later v, d and i calls are
                // not stored; a value outside 0 to 4 throws.
                Logger.get().setLogLevel(Logger.LogLevels.values()[Integer.parseInt(arValue.toString())]);
                return true;
            }
        });
    }
}
