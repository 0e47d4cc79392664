/*
 * Reports the first Bluetooth problem it finds by asking the bridge's control activity about
 * power, then authorization, then support, and returns that problem's code as an int. UNKNOWN (0)
 * comes back when all three checks pass, so 0 here means no problem was detected.
 */
package com.norbeza.sydevan.unitybridge.bridgemanager;

import com.norbeza.sydevan.unitybridge.UnityBridge;

public class BluetoothModule
{
    public enum BLUETOOTH_ERROR
    {
        UNKNOWN(0),
        POWERED_OFF(1),
        UNAUTHORIZED(2),
        UNSUPPORTED(3);

        private final int _value;
        private BLUETOOTH_ERROR(int pValue)
        {
            _value = pValue;
        }

        public int getValue()
        {
            return _value;
        }
    }

    public BluetoothModule()
    {

    }

    /**
     * The check order decides which code wins when several fail: a radio that is both powered off
     * and unauthorized returns 1, not 2.
     */
    public int checkBluetoothAndPermissions()
    {
        if(!UnityBridge.instance().sydeVanControlActivity.checkBluetoothPoweredOn())
        {
            return BLUETOOTH_ERROR.POWERED_OFF.getValue();
        }
        else if(!UnityBridge.instance().sydeVanControlActivity.checkBluetoothAuthorized())
        {
            return BLUETOOTH_ERROR.UNAUTHORIZED.getValue();
        }
        else if(!UnityBridge.instance().sydeVanControlActivity.checkBluetoothSupported())
        {
            return BLUETOOTH_ERROR.UNSUPPORTED.getValue();
        }

        return BLUETOOTH_ERROR.UNKNOWN.getValue();
    }

}
