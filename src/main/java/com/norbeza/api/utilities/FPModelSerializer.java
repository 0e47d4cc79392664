/*
 * Persists paired peripheral models as a JSON array in a secure string named SAVED_SWINGS_FILE,
 * and restores them into a map keyed by UUID. Both directions do nothing unless the app config
 * allows saving paired peripherals. loadModels rebuilds each entry through the model helper, and
 * saveModels writes only models whose pairing succeeded.
 */
package com.norbeza.api.utilities;

import android.content.Context;
import android.util.Log;

import com.norbeza.api.ble.FPManager;
import com.norbeza.api.config.FPModelHelper;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.models.FPModel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;


public class FPModelSerializer {

    private static final String FILE_NAME = "SAVED_SWINGS_FILE";

    private static final String TAG = FPModelSerializer.class.getSimpleName();

    public static LinkedHashMap< String , FPModel > loadModels(Context arContext) {

        LinkedHashMap< String , FPModel > rvModels = new LinkedHashMap<>();

        // When saving is off, the empty map is returned without reading storage.
        if (FPManager.instance().getAppConfig().shouldSavePairedPeripherals()) {

            BufferedReader loBufferedReader = null;

            StringBuilder loJSONString = new StringBuilder();

            try {

                // Any exception while reading or parsing, including a missing stored string, ends
                // in the catch below, which logs only its type, since the text is the decrypted
                // secure store.
                InputStream loInputStream = new ByteArrayInputStream(
                        FPUtilities.getSecureString(arContext,FILE_NAME).getBytes());

                loBufferedReader = new BufferedReader(new InputStreamReader(loInputStream));

                String loLine;

                while ((loLine = loBufferedReader.readLine()) != null) {

                    loJSONString.append(loLine);
                }

                // An empty stored string gives an empty map; the finally block still closes the
                // reader.
                if (loJSONString.toString().isEmpty()) return rvModels;

                Object loJSONObjectValue = new JSONTokener(loJSONString.toString()).nextValue();

                // A stored value that is not an array fails this cast and ends in the catch with
                // an empty map.
                JSONArray loArray = (JSONArray) loJSONObjectValue;

                FPModelHelper loHelper = FPManager.instance().getModelHelper();

                for (int i = 0; i < loArray.length(); i++) {

                    JSONObject loJsonForModel = loArray.getJSONObject(i);

                    FPModel loModel = loHelper.deserializeModel(loJsonForModel);

                    // A repeated UUID replaces the earlier model but keeps its first insertion
                    // slot; if a later entry fails, the models added before it are still returned.
                    rvModels.put(loModel.getUUID(), loModel);
                }

            } catch (Exception ex) {

                Log.e(TAG, "JSON ERROR: " + ex.getClass().getSimpleName());

            } finally {

                if (loBufferedReader != null)

                    try {

                        loBufferedReader.close();

                    } catch (IOException ex2) {

                        Log.e(TAG, ex2.getMessage());
                    }
            }
        }

        return rvModels;
    }

    public static void saveModels(LinkedHashMap< String , FPModel> arModelsToSave , Context arContext) {

        if(FPManager.instance().getAppConfig().shouldSavePairedPeripherals()) {

            JSONArray loArray = new JSONArray();

            // An empty map returns before writing, so the stored list is left as it was.
            if (arModelsToSave.size() == 0) return;

            try {

                for (FPModel lpModel : arModelsToSave.values()) {

                    // Models in any other pairing state are not written.
                    if (lpModel.getPairingStatus() == FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_SUCCEEDED) {

                        FPLogFilter.d(TAG, "Saving model with name " + lpModel.getUserName() + " and UUID " + lpModel.getUUID());

                        loArray.put(lpModel.toJSON());
                    }
                }

                //If there is nothing in the JSON array
                if (loArray.length() == 0) {

                    // No write happens here, so whatever was stored earlier is not replaced.
                    FPLogFilter.d(TAG, "Tried to save empty string");
                    return;

                }else{

                    byte[] loBytesToSave=loArray.toString().getBytes();

                    FPUtilities.saveSecureString(arContext,FILE_NAME,loBytesToSave);

                    //Wipe contents to prevent leaking security
                    Arrays.fill(loBytesToSave,(byte) 0);
                }

            } catch (JSONException ex) {

                // A model whose toJSON fails aborts the whole save before anything is written.
                Log.e(TAG, ex.getMessage());
            }

        }
    }
}
