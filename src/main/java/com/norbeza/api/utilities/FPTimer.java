/*
 * A one-shot delayed callback: subclasses supply timerExpired, start posts this Runnable to the
 * handler, and stop cancels it. The one-argument constructor uses a main-looper handler, so expiry
 * runs on the main thread.
 */
package com.norbeza.api.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls timerExpired() on the handler after the timer duration in milliseconds.
 */
public abstract class FPTimer implements Runnable {

    private static final String TAG = FPTimer.class.getSimpleName();


    private final Handler obHandler ;

    private final long obTimerDuration;


    public FPTimer(long arTimerDuration) {

        this.obHandler = new Handler(Looper.getMainLooper());

        this.obTimerDuration = arTimerDuration;

    }

    public FPTimer(Handler arHandler , long arTimerDuration) {

        this.obHandler = arHandler;

        this.obTimerDuration = arTimerDuration;

    }

    /**
     * handle timer expired event
     */
    @Override
    public void run() {

        this.timerExpired();

    }


    public void start() {

        // Cancelling first makes a restart reset the countdown instead of queuing a second expiry.
        this.stop();

        this.obHandler.postDelayed(this, this.obTimerDuration);

    }


    public void stop() {

        this.obHandler.removeCallbacks(this);

    }


    protected abstract void timerExpired();

}
