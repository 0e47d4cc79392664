/*
 * Hosts the game and links the library's local broadcasts to BridgeManager. onCreate stores the
 * activity in UnityBridge before it builds BridgeManager, and only then registers one receiver for
 * seven actions, which onDestroy removes. Each broadcast's UUID extra is read once and passed, by
 * action, to the matching BridgeManager call. For Bluetooth failures and excessive connects, the
 * activity also passes itself and _resetBluetooth, so BridgeManager decides whether Bluetooth is
 * turned off. The three check methods report Bluetooth LE support, permission and power state.
 */
package com.norbeza.sydevan.unitybridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPUtilities;

/**
 * The launcher activity that the game runs in. It creates the bridge and hands the library's
 * local broadcasts on to BridgeManager.
 */
public class SydeVanControlActivity extends Activity
{
    /**
     * The manager is told to turn Bluetooth back on before it is switched off, so the flag is
     * already set when the off state can be seen.
     */
    private final Runnable _resetBluetooth = new Runnable()
    {
        @Override
        public void run()
        {
            FPManager.instance().setShouldReEnableBT( true );
            FPUtilities.setBluetoothState( false );
        }
    };

    private final BroadcastReceiver _libraryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context pContext, Intent pIntent )
        {
            // getStringExtra returns null when the intent has no UUID extra; the failure and
            // out-of-date branches do not use it.
            String tUUID = pIntent.getStringExtra( FPModel.UUID_KEY );
            BridgeManager tBridge = BridgeManager.instance();
            // A switch on a String throws NullPointerException for a null action. The filter only
            // lets these seven actions through, and default ignores anything else.
            switch ( pIntent.getAction() )
            {
                case FPModel.FP_CONNECTION_CHANGED_NOTIF_NOTIF:
                    tBridge.notifyConnectionChanged( tUUID );
                    break;
                case FPModel.FP_MODEL_UPDATED_NOTIFICATION_NOTIF:
                    tBridge.notifyCharacteristicsChanged( tUUID );
                    break;
                case FPModel.FP_FIRMWARE_UPDATE_AVAILABLE_NOTIF:
                    tBridge.notifyFirmwareUpdateAvailable( tUUID );
                    break;
                case FPBLEConstants.NEW_PERIPHERAL:
                    tBridge.newPeripheralFound( tUUID );
                    break;
                case FPBLEConstants.BT_FAILURE:
                    // Only hands over the reset; whether it runs is up to BridgeManager.
                    tBridge.notifyBluetoothFailure( SydeVanControlActivity.this, _resetBluetooth );
                    break;
                case FPBLEConstants.EXCESSIVE_CONNECTS:
                    tBridge.notifyExcessiveConnects( tUUID, SydeVanControlActivity.this, _resetBluetooth );
                    break;
                case FPBLEConstants.APP_OUT_OF_DATE_KEY:
                    tBridge.notifyAppOutOfDate( SydeVanControlActivity.this );
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate( Bundle pSavedInstanceState )
    {
        super.onCreate( pSavedInstanceState );
        // BridgeManager's modules read the activity while they are built
        UnityBridge.instance().sydeVanControlActivity = this;
        // Called for its side effect of building the singleton. It must follow the line above, or
        // the modules would read a null activity.
        BridgeManager.instance();

        IntentFilter tFilter = new IntentFilter();
        tFilter.addAction( FPModel.FP_CONNECTION_CHANGED_NOTIF_NOTIF );
        tFilter.addAction( FPModel.FP_MODEL_UPDATED_NOTIFICATION_NOTIF );
        tFilter.addAction( FPModel.FP_FIRMWARE_UPDATE_AVAILABLE_NOTIF );
        tFilter.addAction( FPBLEConstants.NEW_PERIPHERAL );
        tFilter.addAction( FPBLEConstants.BT_FAILURE );
        tFilter.addAction( FPBLEConstants.EXCESSIVE_CONNECTS );
        tFilter.addAction( FPBLEConstants.APP_OUT_OF_DATE_KEY );
        // Registered after the bridge exists, so the first broadcast never makes BridgeManager
        // build itself without the activity set.
        FPApiApplication.instance().registerLocalReceiver( _libraryReceiver, tFilter );
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy, so no broadcast reaches the receiver, which refers
        // to this activity, after it is destroyed.
        FPApiApplication.instance().unregisterLocalReceiver( _libraryReceiver );
        super.onDestroy();
    }

    public boolean checkBluetoothPoweredOn()
    {
        BluetoothAdapter tAdapter = ( (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE ) ).getAdapter();
        // getAdapter returns null on a device with no Bluetooth adapter, and that counts as not
        // powered on.
        return tAdapter != null && tAdapter.isEnabled();
    }

    public boolean checkBluetoothAuthorized()
    {
        // Authorization here means only that coarse location has been granted, which Android
        // requires for Bluetooth LE scanning on many versions.
        return checkCallingOrSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkBluetoothSupported()
    {
        // Checks for Bluetooth LE, not classic Bluetooth, since the cycle is reached over LE.
        return getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE );
    }
}
