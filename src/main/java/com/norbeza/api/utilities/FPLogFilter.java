/*
 * Routes tagged log messages by level, sending every level method to the Logger library. A static
 * block initializes that library with the application instance when the class is first used. The
 * LOG_LEVEL comparisons and android.util.Log calls inside each method are a second path. apiLog
 * writes straight to android.util.Log at info level.
 */
package com.norbeza.api.utilities;

import android.util.Log;

import com.norbeza.api.FPApiApplication;
import com.brinoren.Logger;
import com.brinoren.LoggerData;

public class FPLogFilter {


    /**
     * Lower numbers are more verbose: a method prints when LOG_LEVEL's number is at most its own
     * threshold.
     */
    public static enum API_LOG_LEVEL {

        DEBUG(0),
        WARN_ERRORS(1),
        NONE(2);

        private int obLogLevel;

        private API_LOG_LEVEL(int arLevel) {

            this.obLogLevel = arLevel;
        }

        private int getLevel() {

            return this.obLogLevel;
        }
    }

    public static API_LOG_LEVEL LOG_LEVEL = API_LOG_LEVEL.NONE;


    private static final boolean USE_BRINOREN_LOGGER = true;

    static {

        // Overrides the NONE initializer, so the level is DEBUG once the class has loaded.
        LOG_LEVEL = API_LOG_LEVEL.DEBUG;

        if (USE_BRINOREN_LOGGER) {

            // The context is read once, at first use of this class, from
            // FPApiApplication.instance().
            LoggerData.obContext = FPApiApplication.instance();

            Logger.initLogger();
        }
    }


    /**
     * API_LOG
     *
     * @param arTag
     * @param arLogMessage
     */
    public static void apiLog(String arTag, String arLogMessage) {

        // Bypasses both the Logger library and LOG_LEVEL.
        Log.i(arTag, arLogMessage);

    }


    /**
     * V Log
     *
     * @param arTag
     * @param arLogMessage
     */
    public static void v(String arTag, String arLogMessage) {

        // USE_BRINOREN_LOGGER is a constant true, so every level method returns through Logger and
        // the LOG_LEVEL checks are never reached.
        if (USE_BRINOREN_LOGGER) {

            Logger.v(arTag, arLogMessage);

            return;
        }

        if (LOG_LEVEL.getLevel() <= API_LOG_LEVEL.DEBUG.getLevel()) {

            Log.v(arTag, arLogMessage);
        }
    }

    /**
     * D Log
     *
     * @param arTag
     * @param arLogMessage
     */
    public static void d(String arTag, String arLogMessage) {

        if (USE_BRINOREN_LOGGER) {

            Logger.d(arTag, arLogMessage);

            return;
        }

        if (LOG_LEVEL.getLevel() <= API_LOG_LEVEL.DEBUG.getLevel()) {

            Log.d(arTag, arLogMessage);
        }
    }

    /**
     * I Log
     *
     * @param arTag
     * @param arLogMessage
     */
    public static void i(String arTag, String arLogMessage) {

        if (USE_BRINOREN_LOGGER) {

            Logger.i(arTag, arLogMessage);

            return;
        }

        if (LOG_LEVEL.getLevel() <= API_LOG_LEVEL.DEBUG.getLevel()) {

            Log.i(arTag, arLogMessage);
        }
    }

    /**
     * W Log
     *
     * @param arTag
     * @param arLogMessage
     */
    public static void w(String arTag, String arLogMessage) {

        if (USE_BRINOREN_LOGGER) {

            Logger.w(arTag, arLogMessage);

            return;
        }

        // Warnings, like errors, pass at DEBUG and WARN_ERRORS and are dropped only at NONE.
        if (LOG_LEVEL.getLevel() <= API_LOG_LEVEL.WARN_ERRORS.getLevel()) {

            Log.w(arTag, arLogMessage);
        }

    }


    /**
     * E Log
     *
     * @param arTag
     * @param arLogMessage
     */
    public static void e(String arTag, String arLogMessage) {

        if (USE_BRINOREN_LOGGER) {

            Logger.e(arTag, arLogMessage);

            return;
        }

        if (LOG_LEVEL.getLevel() <= API_LOG_LEVEL.WARN_ERRORS.getLevel()) {

            Log.e(arTag, arLogMessage);
        }
    }



}
