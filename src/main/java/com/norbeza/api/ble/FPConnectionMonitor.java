/*
 * Tracks connection attempts as a list of millisecond timestamps and tells a listener when too
 * many fall within a recent time window. Each call to connectionInitiated first drops expired
 * timestamps, then checks the remaining count against the limit, then records the new attempt.
 * clearConnectionAttemptHistory resets the list and reports that the limit is no longer exceeded.
 */
package com.norbeza.api.ble;

import com.norbeza.api.constants.FPBLEConstants;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class monitor number of attempts
 */
public class FPConnectionMonitor {

    // -- private variable ---------------------------------------------- //
    private ArrayList<Long> obConnectionRequestHistory;
    /**
     * May be null, in which case the limit is still tracked but nobody is told.
     */
    private FPConnectionMonitorListener	obConnectionMonitorListener;

    // -- methods -------------------------------------------------------- //

    public FPConnectionMonitor( FPConnectionMonitorListener arConnectionMonitorListener ) {
        this.obConnectionMonitorListener = arConnectionMonitorListener;
        obConnectionRequestHistory = new ArrayList<>();
    }

    public void connectionInitiated() {
        removeOldConnectionRequest();
        // Only earlier attempts are counted, since this one is added afterwards; with a limit of
        // 3, the fifth call inside the window is the first to notify. It notifies again on every
        // later call while the count stays above the limit.
        if (obConnectionRequestHistory.size() > FPBLEConstants.CONN_ATTEMPT_LIMIT && this.obConnectionMonitorListener != null) {
            this.obConnectionMonitorListener.didExceededConnectionAttempts( true );
        }

        // Recorded even when over the limit, so retries keep the window full.
        obConnectionRequestHistory.add( System.currentTimeMillis() );
    }

    private void removeOldConnectionRequest() {
        // remove old occurrence
        Iterator<Long> loIterator = obConnectionRequestHistory.iterator();
        long loCurrentTime = System.currentTimeMillis();
        while (loIterator.hasNext()) {
            Long loOldTime = loIterator.next();
            // Strictly greater, so an entry exactly at the expiration age is kept.
            if (loCurrentTime - loOldTime > FPBLEConstants.CONN_ATTEMPT_EXPIRATION) { // older than 1 minute ago
                loIterator.remove();
            }
        }
    }

    public void clearConnectionAttemptHistory() {
        obConnectionRequestHistory.clear();
        if (this.obConnectionMonitorListener != null) {
            this.obConnectionMonitorListener.didExceededConnectionAttempts( false );
        }
    }

    public interface FPConnectionMonitorListener {

        /**
         * Receives true on each over-limit attempt and false after a reset.
         */
        void didExceededConnectionAttempts( boolean arExceeded );

    }

}
