/*
 * Supplies the device-connection settings for the app by subclassing FPApiApplication and
 * overriding two of its hooks. getConfig builds a fresh list of twelve supported peripheral types
 * on every call and returns it inside a new FPApplicationConfig. That config also enables
 * background connections, pairing mode, multiple simultaneous connections and update delay.
 * getModelHelper hands back the helper obtained from FPConnectHelperImpl.instance().
 */
package com.brivono;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.config.FPApplicationConfig;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEConstants;
import com.brivono.api.config.FPConnectHelperImpl;

import java.util.ArrayList;
import java.util.List;

public class FPSConnectApplication extends FPApiApplication {

    /**
     * Builds a new list and a new config object on each call, so nothing is shared between calls.
     */
    @Override
    protected FPApplicationConfig getConfig(){
        // The list's element type is the imported com.norbeza.api
        // FPBLEConstants.PERIPHERAL_TYPE, so every CONNECT_PERIPHERAL_TYPE value added below must
        // be assignable to it.
        List<FPBLEConstants.PERIPHERAL_TYPE> loSupportedPeripherals = new ArrayList<FPBLEConstants.PERIPHERAL_TYPE>();
        // Full qualification is required: both constant classes are named FPBLEConstants, and the
        // unqualified name resolves to the imported com.norbeza.api one.
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SWING);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.MOBILE);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SWING_BABY);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.MOBILE_BABY);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.MOBILE_AUDIO);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SOOTHER);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SLEEPER);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.MOBILE_BABY_2);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.DELUXE_SLEEPER);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.SEAHORSE);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.MOBILE_SEAHORSE);
        loSupportedPeripherals.add(com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE.LAMP_SOOTHER);
        // The setters are chained, so each one must return the same FPApplicationConfig for the
        // returned object to carry all five settings.
        return new FPApplicationConfig()
                .setAllowConnectionsInBackground(true)
            .setRequiresPairingMode(true)
                .setSupportMultipleConnections(true)
                .setSupportedPeripherals(loSupportedPeripherals)
                .setUpdateDelayEnabled(true);
    }

    /**
     * Returns whatever FPConnectHelperImpl.instance() yields rather than constructing a helper
     * here.
     */
    @Override
    protected FPModelHelper getModelHelper() {
        return FPConnectHelperImpl.instance();
    }
}
