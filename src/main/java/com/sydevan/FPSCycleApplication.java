package com.sydevan;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.config.FPApplicationConfig;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEConstants.PERIPHERAL_TYPE;
import com.sydevan.api.config.FPCycleHelperImpl;
import com.sydevan.api.constants.FPBLEConstants.CYCLE_PERIPHERAL_TYPE;

import java.util.ArrayList;
import java.util.List;

/***
 * Application class configuring the API for the Smart Cycle peripheral.
 *
 * Provides the {@link FPApplicationConfig} object holding this app's specific configuration
 * and the {@link FPModelHelper} used to create the cycle models.
 */
public class FPSCycleApplication extends FPApiApplication {

    @Override
    protected FPApplicationConfig getConfig() {
        // Only the Smart Cycle is listed, so the API is set up to handle this one peripheral type.
        List<PERIPHERAL_TYPE> loSupportedPeripherals = new ArrayList<>();
        loSupportedPeripherals.add(CYCLE_PERIPHERAL_TYPE.SMART_CYCLE);

        // The cycle is used with a single connection, only while the app is in the foreground, and
        // without entering a pairing mode.
        return new FPApplicationConfig()
                .setAllowConnectionsInBackground(false)
                .setRequiresPairingMode(false)
                .setSupportMultipleConnections(false)
                .setSupportedPeripherals(loSupportedPeripherals);
    }

    @Override
    protected FPModelHelper getModelHelper() {
        // The same shared helper instance is returned on every call.
        return FPCycleHelperImpl.instance();
    }
}
