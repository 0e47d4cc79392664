/*
 * Configures a mobile model variant: a firmware file name pattern, latest firmware version 1, and
 * power-saving support, with all construction left to FPMobileModel.
 */
package com.brivono.api.models;

import com.brivono.api.constants.FPBLEConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class FPMobileSeahorseModel extends FPMobileModel
{
    private static final String TAG = FPMobileSeahorseModel.class.getSimpleName();

    public FPMobileSeahorseModel(JSONObject arJSONObject) throws JSONException
    {
        super(arJSONObject);
    }

    public FPMobileSeahorseModel(String arUUID, String arMobileName, int arPairingStatus, FPBLEConstants.CONNECT_PERIPHERAL_TYPE arPeripheralType)
    {
        super(arUUID, arMobileName, arPairingStatus, arPeripheralType);
    }

    @Override
    public String getFirmwareFileName() {
        // Returns a format pattern, not a finished name: it holds a two-digit zero-padded integer
        // placeholder and a single-character placeholder.
        return "fp_ble_fpcmk06_v%02d_img%c_bin.bin";
    }

    @Override
    public int getLatestFirmwareVersion()
    {
        // Return the latest FW version for this peripheral
        return 1;
    }

    @Override
    public boolean supportsPowerSaving()
    {
        return true;
    }
}
