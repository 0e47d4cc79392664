/*
 * Classifies the running device once, at construction, as an Amazon Fire TV, another Amazon
 * device, or unknown. The result is exposed as the enum or as its int code. When the manufacturer
 * is Amazon, construction reads UnityBridge's control activity's package manager, so that activity
 * must already exist.
 */
package com.norbeza.sydevan.unitybridge.bridgemanager;

import android.content.pm.PackageManager;
import android.os.Build;

import com.norbeza.sydevan.unitybridge.UnityBridge;

public class DeviceModule
{
    public enum DEVICE
    {
        UNKNOWN(0),
        AMAZON_KINDLE(1),
        AMAZON_FIRE_TV(2);

        private final int _value;

        private DEVICE(int pValue)
        {
            _value = pValue;
        }

        public int getValue()
        {
            return _value;
        }
    }

    private final String _MANUFACTURER_AMAZON = "Amazon";
    private final String _SYSTEM_FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

    private DEVICE _device = DEVICE.UNKNOWN;

    public DeviceModule()
    {
        _checkDevice();
    }

    private void _checkDevice()
    {
        // The manufacturer match ignores case. Any Amazon device without the Fire TV system
        // feature is counted as a Kindle.
        if(Build.MANUFACTURER.equalsIgnoreCase(_MANUFACTURER_AMAZON))
        {
            PackageManager packageManager = UnityBridge.instance().sydeVanControlActivity.getPackageManager();

            if(packageManager.hasSystemFeature(_SYSTEM_FEATURE_FIRE_TV))
            {
                _device = DeviceModule.DEVICE.AMAZON_FIRE_TV;
            }
            else
            {
                _device = DeviceModule.DEVICE.AMAZON_KINDLE;
            }
        }
        else
        {
            _device = DeviceModule.DEVICE.UNKNOWN;
        }
    }

    public DEVICE getDevice()
    {
        return _device;
    }

    public int getDeviceInt()
    {
        return _device.getValue();
    }

}
