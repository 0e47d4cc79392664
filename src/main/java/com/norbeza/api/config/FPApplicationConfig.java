/*
 * Holds mutable app-level BLE settings with defaults set at construction. Most setters return this
 * so calls can be chained, but setSavePairedPeripherals returns void and ends a chain. Getters
 * return fields as stored, with no validation.
 */
package com.norbeza.api.config;

import com.norbeza.api.constants.FPBLEConstants;

import java.util.List;

public class FPApplicationConfig {

    // Member variables
    private boolean obAllowConnectionsInBackground = true;
    /**
     * These flags, like the background one above, default to true, while the update delay below
     * defaults to false.
     */
    private boolean obRequiresPairingMode = true;
    private boolean obSavePairedPeripherals = true;
    private boolean obSupportMultipleConnections = true;
    private boolean obUpdateDelayEnabled = false;
    /**
     * Null until setSupportedPeripherals is called; the setter stores the caller's list itself, so
     * later changes to that list show through getSupportedPeripherals.
     */
    private List<FPBLEConstants.PERIPHERAL_TYPE> obSupportedPeripherals;

    public boolean allowConnectionsInBackground() {
        return obAllowConnectionsInBackground;
    }

    /**
     * Chaining example: new
     * FPApplicationConfig().setRequiresPairingMode(false).setUpdateDelayEnabled(true) leaves the
     * other flags at their defaults.
     */
    public FPApplicationConfig setAllowConnectionsInBackground(boolean arAllowConnectionsInBackground) {
        this.obAllowConnectionsInBackground = arAllowConnectionsInBackground;
        return this;
    }

    public boolean doesRequiresPairingMode() {
        return obRequiresPairingMode;
    }

    public FPApplicationConfig setRequiresPairingMode(boolean arRequiresPairingMode) {
        this.obRequiresPairingMode = arRequiresPairingMode;
        return this;
    }

    /**
     * Returns void, so it must be called as its own statement rather than inside a chain.
     */
    public void setSavePairedPeripherals(boolean arSavePairedPeripherals) {
        this.obSavePairedPeripherals = arSavePairedPeripherals;
    }

    public boolean shouldSavePairedPeripherals() {
        return obSavePairedPeripherals;
    }

    public boolean doesSupportMultipleConnections() {
        return obSupportMultipleConnections;
    }

    public FPApplicationConfig setUpdateDelayEnabled(boolean arUpdateDelayEnabled) {
        obUpdateDelayEnabled = arUpdateDelayEnabled;
        return this;
    }

    public boolean isUpdateDelayEnabled() {
        return obUpdateDelayEnabled;
    }

    public FPApplicationConfig setSupportMultipleConnections(boolean arSupportMultipleConnections) {
        this.obSupportMultipleConnections = arSupportMultipleConnections;
        return this;
    }

    public List<FPBLEConstants.PERIPHERAL_TYPE> getSupportedPeripherals() {
        return obSupportedPeripherals;
    }

    public FPApplicationConfig setSupportedPeripherals(List<FPBLEConstants.PERIPHERAL_TYPE> arSupportedPeripherals) {
        this.obSupportedPeripherals = arSupportedPeripherals;
        return this;
    }
}
