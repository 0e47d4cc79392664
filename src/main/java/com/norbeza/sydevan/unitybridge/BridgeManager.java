package com.norbeza.sydevan.unitybridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.norbeza.api.ble.FPManager;
import com.norbeza.api.utilities.FPUtilities;
import com.norbeza.sydevan.unitybridge.bridgemanager.BatteryModule;
import com.norbeza.sydevan.unitybridge.bridgemanager.BluetoothModule;
import com.norbeza.sydevan.unitybridge.bridgemanager.DeviceModule;
import com.norbeza.sydevan.unitybridge.bridgemanager.LocaleModule;
import com.sydevan.api.constants.FPBLEPeripheralConstants;
import com.sydevan.api.models.FPCycleModel;
import com.unity3d.player.UnityPlayer;

/**
 * Routes peripheral events from the BLE layer to Unity and holds at most one model as the
 * connected one. While that model is set, events for any other UUID are ignored.
 */
public class BridgeManager
{

    private static final String TAG = BridgeManager.class.getSimpleName();

    private static BridgeManager _instance = null;

    private FPCycleModel _model = null;

    private BatteryModule _batteryModule;
    private BluetoothModule _bluetoothModule;
    private DeviceModule _deviceModule;
    private LocaleModule _localeModule;

    /**
     * Creates the shared instance on first call. The constructor is public, so other instances can
     * still exist, and each one starts with no model.
     */
    public static BridgeManager instance()
    {
        if ( _instance == null )
        {
            _instance = new BridgeManager();
        }

        return _instance;
    }

    public BridgeManager()
    {
        // _model is still null here, so this clears any model UnityBridge already held.
        UnityBridge.instance().model = _model;
        _batteryModule = new BatteryModule();
        _bluetoothModule = new BluetoothModule();
        _deviceModule = new DeviceModule();
        _localeModule = new LocaleModule();
    }

    /**
     * Handles notifications for connection status change
     *
     * @param pUUID uuid of model whose connection status changed
     */
    public void notifyConnectionChanged( String pUUID )
    {
        FPCycleModel tModel = (FPCycleModel) FPManager.instance().getModel( pUUID );

        if ( _model != null )
        {  //Connection status update while a model is connected
            // Updates for other UUIDs are dropped while a model is held. A second peripheral
            // cannot be adopted until the held one leaves CONNECTING or CONNECTED.
            if ( TextUtils.equals( _model.getUUID(), pUUID ) )
            {
                switch ( tModel.getPeripheralConnStatus() )
                {  //Connection status update for connected model - disconnect, connecting, reconnecting, etc.
                    case CONNECTING:
                    case CONNECTED:
                        break;

                    default:  //Reset model first, then dispatch status to Unity.
                        // Clearing the held model lets a later CONNECTED event for any UUID be
                        // adopted in the else branch.
                        _model = null;
                        UnityBridge.instance().model = _model;

                        // The battery state returns to HIGH so a low reading from the dropped
                        // model is not reported for the next one.
                        _batteryModule.setBatteryLevel( BatteryModule.BATTERY_LEVEL.HIGH );
                        UnityPlayer.UnitySendMessage( "ApiHardwareObject(Clone)", "NotifyConnectionChanged",
                                                      Utilities.getConnectionData( tModel ) );
                        break;
                }
            }
        }
        else
        {  //Connection status update for model that's not connected.  Dispatch update to Unity.
            switch ( tModel.getPeripheralConnStatus() )
            {
                // CONNECTING is forwarded without adopting the model. Only CONNECTED assigns
                // _model.
                case CONNECTING:
                    UnityPlayer.UnitySendMessage( "ApiHardwareObject(Clone)", "NotifyConnectionChanged",
                                                  Utilities.getConnectionData( tModel ) );
                    break;

                case CONNECTED:
                    // The model is stored before the battery check and the Unity message, so both
                    // run against the new connection.
                    _model = tModel;
                    UnityBridge.instance().model = _model;
                    _batteryModule.checkBatteryLevel( _model );

                    UnityPlayer.UnitySendMessage( "ApiHardwareObject(Clone)", "NotifyConnectionChanged",
                                                  Utilities.getConnectionData( tModel ) );
                    break;

                // Disconnects and other statuses for a model that is not held are not forwarded to
                // Unity.
                default:
                    break;
            }
        }
    }

    /**
     * Handles characteristics change for model
     * Dispatches standardized (aggregate) characteristics data to Unity.
     *
     * @param pUUID uuid of model whose characteristics changed
     */
    public void notifyCharacteristicsChanged( String pUUID )
    {
        //If connected model assigned
        if ( _model != null && TextUtils.equals( _model.getUUID(), pUUID ) )
        {
            // This runs on every characteristics update for the held model, and the battery check
            // follows each send.
            UnityPlayer.UnitySendMessage( "ApiHardwareObject(Clone)", "NotifyCharacteristicsChanged",
                                          Utilities.getModelCharacteristicData( _model ) );

            _batteryModule.checkBatteryLevel( _model );
        }
    }

    /**
     * Handles firmware update notification.
     *
     * @param pUUID uuid of model for which a firmware update is available
     */
    public void notifyFirmwareUpdateAvailable( String pUUID )
    {
        if ( _model != null && TextUtils.equals( _model.getUUID(), pUUID ) )
        {
            // The payload is empty, and only the held model's notice is passed on.
            UnityPlayer.UnitySendMessage( "ApiHardwareObject(Clone)", "NotifyFirmwareUpdateAvailable", "" );
        }
    }


    /**
     * Handle scenario where Bluetooth is not functioning properly
     *
     * @param pActivity Activity from which to launch alert dialog
     * @param pRunnable Runnable to call if the user wants to reset Bluetooth
     */
    public void notifyBluetoothFailure( final Activity pActivity, final Runnable pRunnable )
    {
        FPUtilities.displayOKCancelAlertAction( pActivity, "Bluetooth not functioning",
                                                pActivity.getString( R.string.bt_reset_request ), "Reset", pRunnable );
    }

    /**
     * Handles scenario where too many connects have failed and user may want to toggle BT off/on
     */
    public void notifyExcessiveConnects( String pUUID, final Activity pActivity, final Runnable pRunnable )
    {
        // A null UUID shows no alert at all, so the reset runnable is never offered.
        if ( pUUID != null )
        {  //If there is a valid UUID, look up the peripheral type to present
            String tPeripheralTypeStr = FPManager.instance().getModelTypeString( pUUID );

            // The string resource takes two format arguments: the peripheral type string and the
            // app name.
            FPUtilities.displayOKCancelAlertAction( pActivity, "", String.format( pActivity.getString( R.string.alert_excessive_conn_failures ), tPeripheralTypeStr, String
                                                            .format( pActivity.getString( R.string.app_name ) ) ),
                                                    "Reset", pRunnable );
        }
    }

    /**
     * Handles notification where app is out of date and may have issues connecting to peripherals.
     *
     * @param pActivity activity from which alert is posted
     */
    public void notifyAppOutOfDate( final Activity pActivity )
    {
        FPUtilities.displayOKAlert( pActivity, "", String.format( pActivity.getString( R.string.alert_app_out_of_date ) ), null );
    }

    /**
     * Handles new peripheral found notification
     *
     * @param pUUID UUID of new peripheral that was discovered
     */
    public void newPeripheralFound( String pUUID )
    {
        // A non-null UUID gets no action here.
        if ( pUUID == null )
        {
            Log.w( TAG, "Received new peripheral broadcast without UUID!" );
        }
    }

    public String getBatteryLevel()
    {
        return (_batteryModule.getBatteryLevel());
    }

    public int checkBluetoothAndPermissions()
    {
        return _bluetoothModule.checkBluetoothAndPermissions();
    }

    public int getDeviceInt()
    {
        return _deviceModule.getDeviceInt();
    }

    public DeviceModule.DEVICE getDevice()
    {
        return _deviceModule.getDevice();
    }

    public String getLanguage()
    {
        return _localeModule.getLanguage();
    }

    public String getCountry()
    {
        return _localeModule.getCountry();
    }

    public void setSleepTime( int pSleepTimeCode )
    {
        if ( _model != null )
        {  //Send selected sleep timer value if a connected model exists.  Otherwise disregard.
            FPBLEPeripheralConstants.CYCLE_TIMER tCycleTimer;
            // Maps Unity's sleep-timer index to a cycle timer. For example, 0 gives ONE_MINUTE, 4
            // gives FIVE_HOURS and 5 gives TWENTYFIVE_HOURS. Index 6 and any other value,
            // including negatives, disable the timer.
            switch ( pSleepTimeCode )
            {
                case 0:
                    tCycleTimer = FPBLEPeripheralConstants.CYCLE_TIMER.ONE_MINUTE;
                    break;

                case 1:
                    tCycleTimer = FPBLEPeripheralConstants.CYCLE_TIMER.TEN_MINUTES;
                    break;

                case 2:
                    tCycleTimer = FPBLEPeripheralConstants.CYCLE_TIMER.TWENTY_MINUTES;
                    break;

                case 3:
                    tCycleTimer = FPBLEPeripheralConstants.CYCLE_TIMER.THIRTY_MINUTES;
                    break;

                case 4:
                    tCycleTimer = FPBLEPeripheralConstants.CYCLE_TIMER.FIVE_HOURS;
                    break;

                case 5:
                    tCycleTimer = FPBLEPeripheralConstants.CYCLE_TIMER.TWENTYFIVE_HOURS;
                    break;

                case 6:
                default:
                    tCycleTimer = FPBLEPeripheralConstants.CYCLE_TIMER.DISABLED;
                    break;
            }
            _model.sendSleepTimerCommand( tCycleTimer );
        }
    }

    public void alert( String title, String message, String okText )
    {
        // The dialog is built on UnityBridge's control activity, so that activity must be set
        // before this is called.
        AlertDialog.Builder builder = new AlertDialog.Builder( UnityBridge.instance().sydeVanControlActivity );
        // A null or empty title or message is left out rather than shown blank.
        if ( title != null && !title.isEmpty() )
        {
            builder.setTitle( title );
        }
        if ( message != null && !message.isEmpty() )
        {
            builder.setMessage( message );
        }
        builder.setNeutralButton( okText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.dismiss();
            }
        } );
        // Unity is told on dismiss instead of on the button click, so every dismissal is reported,
        // including back press.
        builder.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                UnityBridge.instance().messageUnity( "HandleAlertDismissed", "" );
            }
        } );
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
