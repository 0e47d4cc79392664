/*
 * Decodes the mobile peripheral's state payload into night light, sleep, microphone, sleep timer,
 * sound mode, noise and amplifier fields, then passes the payload on to the motorized profile.
 * Sound packets from processSoundData collect in one heap buffer of 1,024,000 bytes. When a
 * MOBILE_AUDIO peripheral reports its microphone going from on to off, the buffer is written to a
 * file and emptied. Each save rewrites the file.
 */
package com.brivono.api.models;

import android.os.Environment;
import android.util.Log;

import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;
import com.brivono.api.constants.FPBLEConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FPMobileServiceProfile extends FPMotorizedServiceProfile
{
    private static final String     TAG = FPMobileServiceProfile.class.getSimpleName();
    /**
     * Resolved once when the class loads; every save goes to this single path under external
     * storage.
     */
    private static final String     LOGS_PATH = Environment.getExternalStorageDirectory().getPath() + "/raw_output";
    /**
     * The fixed capacity of obByteBuffer and the limit processSoundData checks before each put.
     */
    private static final int        BYTE_BUFFER_SIZE = 1024000; // 1 MB

    // extra state byte index
    public static final int MOBILE_STATE_READ_PAYLOAD_MOBILE_EXTRA_STATE_BYTE_INDEX = 0;


    // -- ivars
    private FPMobileModel.MICROPHONE_STATE                  obMicrophoneState;
    private FPMobileModel.NIGHT_LIGHT_STATE                 obNightLightState;
    private FPBLEPeripheralConstants.SLEEP_STATE            obSleepState;
    private FPMobileModel.SOUND_MODE_MOBILE                 obSoundMode;
    private FPMobileModel.NOISE_DETECTED                    obNoiseDetected;
    private FPMobileModel.MICROPHONE_SENSITIVITY            obAmpLevel;
    private FPBLEPeripheralConstants.SLEEP_TIMER obSleepTimer;
    /**
     * A heap buffer, so array() returns its backing store; position() marks how many bytes it
     * holds.
     */
    private ByteBuffer                          obByteBuffer;


    public FPMobileServiceProfile(FPMobileModel arModel)
    {
        super(arModel);
        obByteBuffer = ByteBuffer.allocate(BYTE_BUFFER_SIZE);
        // Defaults are applied after the buffer exists, and this setDefaults also runs the
        // motorized defaults through super.
        setDefaults();
    }

    // -- getters
    public FPMobileModel.NIGHT_LIGHT_STATE getNightLightState() { return obNightLightState; }
    public FPMobileModel.MICROPHONE_STATE getMicrophoneState() { return obMicrophoneState; }
    public FPBLEPeripheralConstants.SLEEP_STATE getSleepState() { return obSleepState;}
    public FPMobileModel.SOUND_MODE_MOBILE getSoundMode() { return obSoundMode; }
    public FPMobileModel.NOISE_DETECTED getNoiseDetected() { return obNoiseDetected; }
    public FPMobileModel.MICROPHONE_SENSITIVITY getAmpLevel() { return obAmpLevel; }
    public FPBLEPeripheralConstants.SLEEP_TIMER getSleepTimer() { return obSleepTimer; }

    // -- public methods


    // @NOTE: @OVERRIDE required
   @Override
    public void setDefaults()
    {
        obNightLightState = FPMobileModel.NIGHT_LIGHT_STATE.NIGHT_LIGHT_OFF;
        obMicrophoneState = FPMobileModel.MICROPHONE_STATE.MICROPHONE_OFF;
        obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.GOING_TO_SLEEP;
        obSoundMode = FPMobileModel.SOUND_MODE_MOBILE.INVALID;
        obSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.SIX_HOURS;

        super.setDefaults();
    }

    // @NOTE: @OVERRIDE required

    @Override
    public void processPeripheralStatePayload(byte[] arUpdateData, boolean arIsFromCharacteristic)
    {
        // A byte 0 of 0xFF is treated as carrying no valid extra state. The fields are then reset
        // instead of decoded, with sleep state AWAKE rather than the GOING_TO_SLEEP that
        // setDefaults uses.
        if ((arUpdateData[MOBILE_STATE_READ_PAYLOAD_MOBILE_EXTRA_STATE_BYTE_INDEX] & 0xFF) != 0xFF)
        {
            // The masked bit is passed unshifted, so get receives 0 or 2 here, 0 or 8 for sleep
            // state and 0 or 4 for the microphone. For example, byte 0 = 0x36 gives night light 2,
            // microphone 4 and sleep state 0.
            obNightLightState = FPMobileModel.NIGHT_LIGHT_STATE.get((arUpdateData[MOBILE_STATE_READ_PAYLOAD_MOBILE_EXTRA_STATE_BYTE_INDEX] & 0xFF) & 0x02);
            obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.get((arUpdateData[MOBILE_STATE_READ_PAYLOAD_MOBILE_EXTRA_STATE_BYTE_INDEX] & 0xFF) & 0x08);

            // The previous state is kept so the on-to-off edge below can be detected.
            FPMobileModel.MICROPHONE_STATE loMicrophoneState = obMicrophoneState;
            obMicrophoneState = FPMobileModel.MICROPHONE_STATE.get((arUpdateData[MOBILE_STATE_READ_PAYLOAD_MOBILE_EXTRA_STATE_BYTE_INDEX] & 0xFF) & 0x04);

            // Only an on-to-off transition on a MOBILE_AUDIO peripheral writes the captured audio;
            // the next capture then starts from an empty buffer.
            if (loMicrophoneState == FPMobileModel.MICROPHONE_STATE.MICROPHONE_ON && obMicrophoneState == FPMobileModel.MICROPHONE_STATE.MICROPHONE_OFF && obModelRef.get().getPeripheralType() == FPBLEConstants.CONNECT_PERIPHERAL_TYPE.MOBILE_AUDIO) {
                Log.i(TAG, "Microphone state to off. Saving file");
                saveBytesToFile();
                obByteBuffer.clear();
            }


            // Bits 4 to 6: for 0x36, (0x36 >> 4) & 0x07 = 3.
            int loSleepTimer = (arUpdateData[MOBILE_STATE_READ_PAYLOAD_MOBILE_EXTRA_STATE_BYTE_INDEX] & 0xFF) >> 4 & 0x07;
            obSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.get(loSleepTimer);
        }
        else // response value from peripheral is 0xFF which is invalid to some extent
        {
            // reset the states to defaults in this case
            obNightLightState = FPMobileModel.NIGHT_LIGHT_STATE.NIGHT_LIGHT_OFF;
            obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.AWAKE;
            obMicrophoneState = FPMobileModel.MICROPHONE_STATE.MICROPHONE_OFF;
            obSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.SIX_HOURS;
        }
        // Read on both branches, from the inherited sound-and-volume byte index, low three bits
        // only.
        obSoundMode = FPMobileModel.SOUND_MODE_MOBILE.get((arUpdateData[FP_SC_PERIPHERAL_STATE_READ_PAYLOAD_SOUND_AND_VOLUME_MODE_BYTE_INDEX] & 0xFF) & 0x07);


        obNoiseDetected = FPMobileModel.NOISE_DETECTED.get((arUpdateData[5] & 0xFF) & 0x04); // mask 0x04 holds the Noise Detected flag
        // For example, byte 5 = 0xAC gives the noise value 0x04 and an amp level of (0xAC >> 3) &
        // 0x1F = 21.
        obAmpLevel = FPMobileModel.MICROPHONE_SENSITIVITY.get((arUpdateData[5] & 0xFF)>> 3 & 0x1F); // 3 is bit start index for Amp values, 0x1F takes the 5 bits of the amp level

        // Base decoding runs last, after this class's fields are set.
        super.processPeripheralStatePayload(arUpdateData, arIsFromCharacteristic);
    }

    @Override
    public void processSoundData(byte[] arDataToProcess) {
        // A packet is stored only if it fits whole in the remaining capacity.
        if (obByteBuffer.position() + arDataToProcess.length <= BYTE_BUFFER_SIZE) {
            obByteBuffer.put(arDataToProcess);
        }
        else {
            // When a packet does not fit, the current contents are saved and this packet is not
            // added; the buffer is not cleared here.
            Log.i(TAG, "Reached file size limit, saving file now.");
            saveBytesToFile();
        }


        // Logged for every packet, whether stored or not.
        FPLogFilter.i(TAG, "Received sound packet with content: " + FPUtilities.byteArrayToHex(arDataToProcess));
    }

    @Override
    public void saveBytesToFile() {
        File loFile;
        FileOutputStream loFileOutputStream = null;

        try {
            // createNewFile only makes sure the file exists; the stream below opens it in
            // overwrite mode, so each save replaces the previous contents.
            loFile = new File(LOGS_PATH);
            if (!loFile.exists()) {
                loFile.createNewFile();
            }
            Log.i(TAG, "Saving file with byte count: " + obByteBuffer.position());
            loFileOutputStream = new FileOutputStream(loFile, false);
            // Writes from index 0 up to position, which is every byte put since the last clear;
            // position is unchanged, so the buffer keeps its contents.
            loFileOutputStream.write(obByteBuffer.array(), 0, obByteBuffer.position());
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the stream whether the write succeeded or threw;
                // errors are printed and never rethrown to the caller.
                if (loFileOutputStream != null)
                    loFileOutputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
