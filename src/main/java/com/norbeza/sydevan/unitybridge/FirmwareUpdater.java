package com.norbeza.sydevan.unitybridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.ble.file_transfer.FPUIFirmwareUpgradeListener;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.models.file_transfer.FPFileTransferInfo;
import com.sydevan.api.models.FPCycleModel;

/**
 * Holds firmware-update state and builds the comma-delimited node strings that Unity displays.
 */
public class FirmwareUpdater implements FPUIFirmwareUpgradeListener {

    private boolean _updateAvailable = false;

    public FPCycleModel model = null;

    public FPFileTransferInfo lastTransferInfo = null;

    enum UpdateState {
        PENDING,
        IN_PROGRESS,
        PROCESSING,
        DONE,
    }

    /**
     * Starts as DONE, which means no update is under way.
     */
    public UpdateState updateState = UpdateState.DONE;

    private final BroadcastReceiver _firmwareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context pContext, Intent pIntent ) {
            if ( model != null && TextUtils.equals( model.getUUID(), pIntent.getStringExtra( FPModel.UUID_KEY ) ) ) {
                _updateAvailable = model.isFirmwareUpdateAvailable();
            }
        }
    };

    public void registerNotifications() {
        _updateAvailable = model != null && model.isFirmwareUpdateAvailable();
        FPApiApplication.instance().registerLocalReceiver( _firmwareReceiver, new IntentFilter( FPModel.FP_FIRMWARE_UPDATE_AVAILABLE_NOTIF ) );
    }

    public boolean isUpdateAvailable() {
        return _updateAvailable;
    }

    public void startUpdate() {
        setCancelable( false );
        // Without a connected model nothing starts, and the state stays DONE
        if ( model != null && FPManager.instance().startFirmwareUpgrade( model.getUUID(), this ) ) {
            initState( UpdateState.PENDING );
        }
    }

    @Override
    public void transferProgress( FPFileTransferInfo pFPFileTransferInfo, int pInterval ) {
        lastTransferInfo = pFPFileTransferInfo;
        initState( UpdateState.IN_PROGRESS );
    }

    @Override
    public void transferFinished( FPFileTransferInfo pFPFileTransferInfo ) {
        // The library hands no info when every packet is sent: the toy then verifies and restarts.
        // It hands the info when the transfer ended without success.
        if ( pFPFileTransferInfo == null ) {
            initState( UpdateState.PROCESSING );
        } else {
            lastTransferInfo = pFPFileTransferInfo;
            initState( UpdateState.DONE );
        }
    }

    @Override
    public void transferResultReady( FPFileTransferInfo pFPFileTransferInfo ) {
        lastTransferInfo = pFPFileTransferInfo;
        initState( UpdateState.DONE );
    }

    private void initState( UpdateState pUpdateState ) {
        // Setting the same state again does nothing, so per-state work runs only on a real
        // transition.
        if ( updateState != pUpdateState ) {
            updateState = pUpdateState;
            switch ( pUpdateState ) {
                default:
                    break;
            }
        }
    }

    private void setCancelable( boolean pCanCancel ) {
    }


    public String getPendingUpdateData( FPCycleModel pModel ) {
        // A null model yields an empty string. Otherwise the result has three nodes, and the new
        // version is current plus one, so firmware 5 reports 6.
        String tData = "";

        if ( pModel != null ) {
            // Node 1: current firmware version
            tData += Utilities.getFormattedDataNode( "CURRENT_FIRMWARE", String.valueOf( pModel.getCurrentFirmwareVersion() ) );

            // Commas go only between nodes, so the result never ends with a separator.
            tData += ",";

            // Node 2: new firmware version
            tData += Utilities.getFormattedDataNode( "NEW_FIRMWARE", String.valueOf( pModel.getCurrentFirmwareVersion()+1 ) );

            tData += ",";

            // Node 3: current firmware bank
            tData += Utilities.getFormattedDataNode( "CURRENT_FIRMWARE_BANK", String.valueOf( pModel.getCurrentFirmwareBank() ) );

        }

        return (tData);
    }

    /**
     * Returns update details for Unity display
     *
     * @param pFPFileTransferInfo FPFileTransferInfo object to use for detailed transfer data
     *
     * @return String with serialized update data (',' delimited)
     */
    public String getUpdateData( FPFileTransferInfo pFPFileTransferInfo ) {
        // A null transfer info yields an empty string, so Unity gets no nodes.
        String tData = "";

        if ( pFPFileTransferInfo != null ) {
            // Node 1: progress title
            tData += Utilities.getFormattedDataNode( "TITLE", pFPFileTransferInfo.getProgressPercentageUIString() );

            tData += ",";

            // Node 2: estimated time remaining
            tData += Utilities.getFormattedDataNode( "TIME_REMAINING", pFPFileTransferInfo.getFormattedTimeRemaining( 1 ) );

            tData += ",";

            // Node 3: progress percentage
            tData += Utilities.getFormattedDataNode( "PROGRESS", String.valueOf( pFPFileTransferInfo.getProgressPercentage() ) );

        }

        return (tData);
    }

    /**
     * Returns completed update details for Unity display
     *
     * @param pFPFileTransferInfo FPFileTransferInfo object to use for detailed transfer data
     *
     * @return String with serialized update data (',' delimited)
     */
    public String getCompletedUpdateData( FPFileTransferInfo pFPFileTransferInfo ) {
        String tData = "";

        if ( pFPFileTransferInfo != null ) {
            //Node 1: Completion status
            tData += Utilities.getFormattedDataNode( "SUCCESS", ( pFPFileTransferInfo.didTransferSucceeded() ? "TRUE" : "FALSE" ) );

            tData += ",";

            //Node 2: Transfer time
            tData += Utilities.getFormattedDataNode( "TIME", pFPFileTransferInfo.getElapsedTimeUIString() );

            tData += ",";

            //Node 3:  Transfer rate
            tData += Utilities.getFormattedDataNode( "RATE", pFPFileTransferInfo.getTransferRateUIString() );
        }

        return (tData);
    }

}
