/*
 * Keeps the app-side state of a BLE mobile peripheral and turns UI actions into command packets
 * for it. updateModel takes a FPMobileServiceProfile read from the device. It first lets
 * determineSmartMessages compare the profile with the stored fields to queue or clear
 * notifications. It then copies each changed field, may send corrective motor, projector or
 * microphone requests, and calls modelUpdated once if anything changed. Each send*Request builds
 * its bytes with the matching get*Request, which passes a CLIENT_MOBILE_CONTROL_CHANGE code and a
 * value to FPUtilities.prepareData and hands the result to sendRequestToPeripheral. The nested
 * enums map each state to the integer the device uses, with a SparseArray for reverse lookup.
 */
package com.brivono.api.models;

import android.util.SparseArray;

import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.notifications.FPNotification;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPUtilities;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.brivono.api.constants.FPBLEConstants;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FPMobileModel
        extends FPMotorizedModel<FPMobileServiceProfile, FPMobileModel> {
    private static final String TAG = FPMobileModel.class.getSimpleName();

    @Expose private NIGHT_LIGHT_STATE obNightLightState;
    @Expose private MICROPHONE_STATE obMicrophoneState;
    @Expose private SOUND_MODE_MOBILE obSoundMode;
    @Expose private FPBLEPeripheralConstants.SLEEP_TIMER obSleepTimer;
    @Expose private FPBLEPeripheralConstants.SLEEP_STATE obSleepState;
    @Expose private MICROPHONE_SENSITIVITY obMicrophoneSensitivity;
    @Expose private NOISE_DETECTED obNoiseDetected;
    private boolean obShouldReEnableMicrophone;

    public FPMobileModel(final String arUUID, final String arMobileName,
            int arPairingStatus,
            FPBLEConstants.CONNECT_PERIPHERAL_TYPE arPeripheralType) {
        super(arUUID, arMobileName, arPairingStatus, arPeripheralType);
    }

    public FPMobileModel(JSONObject arJSONObject) throws JSONException {
        super(arJSONObject);
    }

    /**
     * Does not set obMicrophoneSensitivity or obNoiseDetected. Sleep state starts as
     * GOING_TO_SLEEP, so a first profile reporting a different sleep state counts as a change in
     * determineSmartMessages.
     */
    @Override
    public void setDefaults() {
        obNightLightState = NIGHT_LIGHT_STATE.NIGHT_LIGHT_OFF;
        obMicrophoneState = MICROPHONE_STATE.MICROPHONE_OFF;
        obSleepState = FPBLEPeripheralConstants.SLEEP_STATE.GOING_TO_SLEEP;
        obSoundMode = SOUND_MODE_MOBILE.INVALID;
        obSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.SIX_HOURS;
        super.setDefaults();
    }

    public NIGHT_LIGHT_STATE getNightLightState() {
        return obNightLightState;
    }

    public MICROPHONE_STATE getMicrophoneState() {
        return obMicrophoneState;
    }

    public SOUND_MODE_MOBILE getSoundMode() {
        return obSoundMode;
    }

    public MICROPHONE_SENSITIVITY getMicrophoneSensitivity() {
        return obMicrophoneSensitivity;
    }

    public FPBLEPeripheralConstants.SLEEP_TIMER getSleepTimer() {
        return obSleepTimer;
    }

    public NOISE_DETECTED getNoiseDetected() {
        return obNoiseDetected;
    }

    public FPBLEPeripheralConstants.SLEEP_STATE getSleepState() {
        return obSleepState;
    }

    public boolean shouldReEnableMicrophone() {
        return obShouldReEnableMicrophone;
    }

    public void setShouldReEnableMicrophone(boolean arShouldReEnableMicrophone) {
        obShouldReEnableMicrophone = arShouldReEnableMicrophone;
    }

    /**
     * Picks the newest firmware number by peripheral type. Any type other than the three listed
     * falls to the default branch, and a null type makes the switch throw NullPointerException.
     */
    @Override
    public int getLatestFirmwareVersion() {
        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loPeripheral = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE)obPeripheralType;
        int rvLatestFirmwareVersion;
        switch(loPeripheral) {

            case MOBILE_BABY:
                rvLatestFirmwareVersion = 0x0f;  // CMK04 FW
                break;

            case MOBILE_BABY_2:
                rvLatestFirmwareVersion = 0x02;  // DFP73
                break;

            case MOBILE_AUDIO:
                rvLatestFirmwareVersion = 0x01;  // CMK05 FW
                break;
            default:
                rvLatestFirmwareVersion = 0x08;  // CDM85 FW
                break;
        }
        return rvLatestFirmwareVersion;
    }

    @Override
    public String getFirmwareFileName() {
        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loPeripheral = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE)obPeripheralType;
        String rvFirmwareFilename;
        switch(loPeripheral) {

            case MOBILE_BABY:
                rvFirmwareFilename = "fp_ble_fpcmk04_v%02d_img%c_bin.bin";  // CMK04 FW
                break;

            case MOBILE_BABY_2:
                rvFirmwareFilename = "fp_ble_fpdfp73_v%02d_img%c_bin.bin";  // DFP73
                break;

            case MOBILE_AUDIO:
                rvFirmwareFilename = "fp_ble_fpcmk05_v%02d_img%c_bin.bin";  // CMK05 FW
                break;

            default:
                rvFirmwareFilename = "fp_ble_fpcdm85_v%02d_img%c_bin.bin";  // CDM85 FW
                break;
        }
        return rvFirmwareFilename;
    }

    @Override
    public boolean updateModel(FPMobileServiceProfile arProfile) {
        boolean rvUpdated = false;

        // Must run before any field below is overwritten, because it detects transitions by
        // comparing the stored old values with the profile.
        determineSmartMessages(arProfile);

        /*
         We have to handle an edge case where we are turning on/off the lights if motor is on when
         the model updates. So we must look at the new state.
         */

        FPConnectBaseModel.ACCESSORY_STATE loNewAccessoryState = arProfile.getAccessoryState();
        // Runs before obAccessoryState is replaced, so it can still read the old state, and only
        // while connected. Example: old MOTOR_ON_LIGHTS_ON and new MOTOR_OFF_LIGHTS_ON sends a
        // projector MOTOR_OFF_LIGHTS_OFF request. Old MOTOR_OFF_LIGHTS_OFF to the same new state
        // sends a mobile MOTOR_OFF_LIGHTS_ON request instead.
        if (arProfile.getMobileDeviceConnStatus() == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED &&
            loNewAccessoryState != obAccessoryState) {

            boolean loNewLightsOn = (loNewAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_ON ||
                loNewAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_ON_EXP_30S);
            if (loNewLightsOn) {
                boolean loWasMotorPreviouslyOn;
                loWasMotorPreviouslyOn = obAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON ||
                        obAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON_EXP_30S;

                if (loWasMotorPreviouslyOn) {
                    sendProjectorStateRequest(FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF);
                } else {
                    sendMobileStateRequest(FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_ON);
                }
            }
        }

        // Each block below copies one field and flags the change; a single difference is enough to
        // set rvUpdated.
        if (obAccessoryState != loNewAccessoryState) {
            rvUpdated = true;
            obAccessoryState = loNewAccessoryState;
        }

        SOUND_MODE_MOBILE loNewSoundMode = arProfile.getSoundMode();
        if (obSoundMode != loNewSoundMode) {
            rvUpdated = true;
            obSoundMode = loNewSoundMode;
        }

        NOISE_DETECTED loNewNoise = arProfile.getNoiseDetected();
        if (obNoiseDetected != loNewNoise) {
            rvUpdated = true;
            obNoiseDetected = loNewNoise;
        }

        FPBLEPeripheralConstants.SLEEP_STATE loNewSleepState = arProfile.getSleepState();
        if (obSleepState != loNewSleepState) {
            rvUpdated = true;
            obSleepState = loNewSleepState;
        }

        FPBLEPeripheralConstants.SLEEP_TIMER loNewSleepTimer = arProfile.getSleepTimer();
        if (obSleepTimer != loNewSleepTimer) {
            rvUpdated = true;
            obSleepTimer = loNewSleepTimer;
        }

        NIGHT_LIGHT_STATE loNewNightLightState = arProfile.getNightLightState();
        if (obNightLightState != loNewNightLightState) {
            rvUpdated = true;
            obNightLightState = loNewNightLightState;
        }

        MICROPHONE_SENSITIVITY loNewAmpLevel = arProfile.getAmpLevel();
        if (obMicrophoneSensitivity != loNewAmpLevel) {
            rvUpdated = true;
            obMicrophoneSensitivity = loNewAmpLevel;
        }

        // The old microphone state is kept before the overwrite because enableOrDisableMicIfNeeded
        // needs both values: the old one as an argument and the new one in obMicrophoneState.
        MICROPHONE_STATE loOldMicrophoneState = obMicrophoneState;
        MICROPHONE_STATE loNewMicrophoneState = arProfile.getMicrophoneState();
        if (obMicrophoneState != loNewMicrophoneState) {
            rvUpdated = true;
            obMicrophoneState = loNewMicrophoneState;
            // In this method only a microphone change re-checks the foreground service; connection
            // changes do it in notifyListenersOfConnectionChange.
            FPManager.instance().checkIfForegroundServiceRequired();
        }

        // Receives the already updated sleep state and sound mode, and the new accessory state
        // taken straight from the profile.
        enableOrDisableMicIfNeeded(obSleepState, loOldMicrophoneState, obSoundMode, arProfile.getAccessoryState());

        // The superclass update runs after this class's fields are set. Its result is ORed in, so
        // modelUpdated fires at most once per call.
        if (super.updateModel(arProfile)) {
            rvUpdated = true;
        }
        if (rvUpdated) {
            modelUpdated();
        }

        return rvUpdated;
    }

    /**
     * Collects entries into a map of message to boolean and passes it to checkForNotification. For
     * each rule, entering a state puts false and leaving it puts true. Accessory and sound states
     * are judged against the value of their EXP_30S threshold entry rather than by name.
     */
    @Override
    public void determineSmartMessages(FPMobileServiceProfile arProfile) {
        super.determineSmartMessages(arProfile);
        // This is only an initial capacity; the map grows if all four message kinds filled below
        // are present.
        HashMap<FPUIConstants.ISMART_MESSAGE, Boolean> loNotifications = new HashMap<FPUIConstants.ISMART_MESSAGE, Boolean>(3);

        boolean loIsConnected = arProfile.getMobileDeviceConnStatus() ==
                FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED;

        // Handle Mobile State
        FPConnectBaseModel.ACCESSORY_STATE loNewAccessoryState = arProfile.getAccessoryState();
        // Both states must be non-null and must differ; a null on either side skips the accessory
        // rule.
        if (obAccessoryState != null && loNewAccessoryState != null &&
            loNewAccessoryState != (obAccessoryState)) {

            // Entering: the peripheral is connected, the new value is above
            // MOTOR_OFF_LIGHTS_OFF_EXP_30S and the old value is below it. Only the three listed
            // expiring states add a message; any other state above the threshold adds nothing.
            if (loIsConnected && loNewAccessoryState.getValue() > FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue() &&
                obAccessoryState.getValue() < FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue()) {
                switch(loNewAccessoryState) {
                    case MOTOR_OFF_LIGHTS_ON_EXP_30S:
                    case MOTOR_ON_LIGHTS_OFF_EXP_30S:
                    case MOTOR_ON_LIGHTS_ON_EXP_30S:
                        loNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, false);
                        break;
                }
            } else if (loNewAccessoryState.getValue() < FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue() &&
                obAccessoryState.getValue() > FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S.getValue()) {
                // Leaving: the new value is below the threshold and the old one above it. There is
                // no connection check, so this can put true while disconnected. A state equal to
                // the threshold on either side matches neither branch.
                switch(obAccessoryState) { // Old Accessory State
                    case MOTOR_OFF_LIGHTS_ON_EXP_30S:
                    case MOTOR_ON_LIGHTS_OFF_EXP_30S:
                    case MOTOR_ON_LIGHTS_ON_EXP_30S:
                        loNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MOBILE_MOTION_EXPIRING, true);
                        break;
                }
            }
        }

        // Handle Sound Mode State

        SOUND_MODE_MOBILE loNewSoundMode = arProfile.getSoundMode();
        if (obSoundMode != null && loNewSoundMode != null &&
            loNewSoundMode != obSoundMode) {

            // With the values in SOUND_MODE_MOBILE, above INVALID_EXP_30S (4) means 5 to 7, the
            // three expiring modes, and below means 0 to 3. Example: MUSIC (1) to MUSIC_EXP_30S
            // (5) while connected puts MUSIC_EXPIRING with false. A move to or from
            // INVALID_EXP_30S matches neither branch.
            if (loIsConnected && loNewSoundMode.getValue() > SOUND_MODE_MOBILE.INVALID_EXP_30S.getValue() &&
                obSoundMode.getValue() < SOUND_MODE_MOBILE.INVALID_EXP_30S.getValue()) {
                FPUIConstants.ISMART_MESSAGE loNOTIF = null;
                switch(loNewSoundMode) {
                    case MUSIC_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case WHITE_NOISE_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.WHITE_NOISE_EXPIRING;
                        break;
                    case NATURE_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;
                }
                loNotifications.put(loNOTIF, false);

            } else if (loNewSoundMode.getValue() < SOUND_MODE_MOBILE.INVALID_EXP_30S.getValue() &&
                obSoundMode.getValue() > SOUND_MODE_MOBILE.INVALID_EXP_30S.getValue()) {
                FPUIConstants.ISMART_MESSAGE loNOTIF = null;
                switch(obSoundMode) { // Old sound state
                    case MUSIC_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.MUSIC_EXPIRING;
                        break;
                    case WHITE_NOISE_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.WHITE_NOISE_EXPIRING;
                        break;
                    case NATURE_EXP_30S:
                        loNOTIF = com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.SFX_EXPIRING;
                        break;
                }
                // Keyed by the old mode, so NATURE_EXP_30S (7) back to NATURE (3) puts
                // SFX_EXPIRING with true, even when disconnected.
                loNotifications.put(loNOTIF, true);
            }
        }

        // Handle Noise Detection
        NOISE_DETECTED loNewNoise = arProfile.getNoiseDetected();
        // Unlike the other rules this one needs no change: every update that reports DETECTED
        // while connected puts false again. The exception is when the stored NOISE_DETECTED
        // notification is already shown in the foreground.
        if (loIsConnected && loNewNoise == NOISE_DETECTED.DETECTED) {
            FPNotification loNoiseNotif = obNotificationsMap.get(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.NOISE_DETECTED);
            if (loNoiseNotif == null || !loNoiseNotif.getShowInForeground()) {
                loNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.NOISE_DETECTED, false);
            }
        } else if (loNewNoise == NOISE_DETECTED.NOT_DETECTED && obNoiseDetected != loNewNoise) {
            // Puts true only on the update where the state moves to NOT_DETECTED, including a move
            // from null, since obNoiseDetected still holds the previous value here.
            loNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.NOISE_DETECTED, true);
        }

        // Handle Going to Sleep State
        FPBLEPeripheralConstants.SLEEP_STATE loNewSleepState = arProfile.getSleepState();
        // Any change from a non-null sleep state produces an entry. A connected move to
        // GOING_TO_SLEEP puts false; every other change puts true, including GOING_TO_SLEEP while
        // disconnected.
        if (obSleepState != null && obSleepState != loNewSleepState) {
            if (loIsConnected && loNewSleepState == FPBLEPeripheralConstants.SLEEP_STATE.GOING_TO_SLEEP) {
                loNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.GOING_TO_SLEEP, false);
            } else {
                loNotifications.put(com.brivono.api.constants.FPUIConstants.SMART_CONNECT_MESSAGE.GOING_TO_SLEEP, true);
            }
        }
        // Determine if we notify
        checkForNotification(loNotifications);
    }

    /**
     * On connection, resets the sleep timer and re-checks the foreground service, both before
     * super notifies listeners.
     */
    @Override
    protected void notifyListenersOfConnectionChange() {
        if (obPeripheralConnStatus == FPBLEPeripheralConstants.PERIPHERAL_CONN_STATUS.CONNECTED) {
            setSleepTimerDefaultIfNeeded();
            FPManager.instance().checkIfForegroundServiceRequired();
        }
        super.notifyListenersOfConnectionChange();
    }

    /**
     * Called only from notifyListenersOfConnectionChange in this class. If a firmware upgrade is
     * running for this UUID the reset is skipped, and the next connection is the next chance to
     * make it.
     */
    private void setSleepTimerDefaultIfNeeded() {
        if (obSleepTimer != FPBLEPeripheralConstants.SLEEP_TIMER.getDefault()) {
            if (FPManager.instance().isUpgradingFirmware(obUUID)) {
                FPLogFilter.v(TAG, "Not sending microphone change because we are updating the FW for " + obUUID);
                return;
            }
            FPLogFilter.v(TAG, "Changing the sleep timer back to default");
            sendSleepTimerRequest(FPBLEPeripheralConstants.SLEEP_TIMER.getDefault());
        }
    }

    /**
     * Three exclusive rules are checked in order, and only the first match acts. Going to sleep
     * with the microphone previously on only marks it for re-enabling and sends nothing.
     * Otherwise, a microphone that is on now while sound or motion is active gets MICROPHONE_OFF
     * and is marked. When awake and marked, with sound INVALID and accessory MOTOR_OFF_LIGHTS_OFF,
     * the mark is cleared and MICROPHONE_ON is sent. Example: mic ON, sound MUSIC and AWAKE sends
     * OFF; a later update with sound INVALID and the accessory off sends ON.
     */
    private void enableOrDisableMicIfNeeded(FPBLEPeripheralConstants.SLEEP_STATE arSleepState, MICROPHONE_STATE arOldMicrophoneState, SOUND_MODE_MOBILE arSoundMode, FPConnectBaseModel.ACCESSORY_STATE arNewAccessoryState) {
        if (arSleepState == FPBLEPeripheralConstants.SLEEP_STATE.GOING_TO_SLEEP &&
                arOldMicrophoneState == MICROPHONE_STATE.MICROPHONE_ON
                && !obShouldReEnableMicrophone) {
            obShouldReEnableMicrophone = true;
        } else if (obMicrophoneState == MICROPHONE_STATE.MICROPHONE_ON && !obShouldReEnableMicrophone && !(arSoundMode == SOUND_MODE_MOBILE.INVALID && arNewAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF)) {
            // This rule reads the microphone state just taken from the profile, not the old value
            // passed in.
            obShouldReEnableMicrophone = true;
            sendMicrophoneStateRequest(MICROPHONE_STATE.MICROPHONE_OFF);
        } else if (arSleepState == FPBLEPeripheralConstants.SLEEP_STATE.AWAKE && obShouldReEnableMicrophone && (arSoundMode == SOUND_MODE_MOBILE.INVALID && arNewAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF)) {
            obShouldReEnableMicrophone = false;
            sendMicrophoneStateRequest(MICROPHONE_STATE.MICROPHONE_ON);
        }
    }

    @Override
    public boolean isMuted() {
        // || binds tighter than ?:, so either INVALID mode returns false and only a real sound
        // mode defers to the superclass.
        return obSoundMode == SOUND_MODE_MOBILE.INVALID ||
                obSoundMode == SOUND_MODE_MOBILE.INVALID_EXP_30S ? false : super.isMuted();
    }

    @Override
    protected float getBatterySlope() {
        return 1.054f;
    }

    @Override
    protected float getBatteryOffset() {
        return 106.2f;
    }

    /**
     * Sends 1 for NIGHT_LIGHT_ON and 0 for anything else, including null, rather than the enum's
     * own value 0x02, which only the preset packing in sendPresetsForModel uses.
     */
    public byte[] getNightLightStateRequest(NIGHT_LIGHT_STATE arNightLightState) {
        int loWriteValue = 0;
        if (arNightLightState == NIGHT_LIGHT_STATE.NIGHT_LIGHT_ON) {
            loWriteValue = 1;
        }
        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.NIGHT_LIGHT_STATE_CHANGE.getValue(),
                loWriteValue);
    }

    public boolean sendNightLightStateRequest(NIGHT_LIGHT_STATE arNightLightState) {
        return sendRequestToPeripheral(getNightLightStateRequest(arNightLightState));
    }

    public boolean sendMicrophoneStateRequest(MICROPHONE_STATE arMicrophoneState) {
        return sendRequestToPeripheral(getMicrophoneStateRequest(arMicrophoneState));
    }

    /**
     * Sends the enum value itself, 0x00 or 0x04; a null state throws NullPointerException at
     * getValue.
     */
    public byte[] getMicrophoneStateRequest(MICROPHONE_STATE arMicrophoneState) {

        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.MICROPHONE_STATE_CHANGE.getValue(),
                arMicrophoneState.getValue());
    }

    public boolean sendMicrophoneSensitivityStateRequest(int arLevel) {
        return sendRequestToPeripheral(getMicrophoneSensitivityStateRequest(arLevel));
    }

    public boolean sendMicrophoneSensitivityStateRequest(MICROPHONE_SENSITIVITY arLevel) {
        return sendRequestToPeripheral(getMicrophoneSensitivityStateRequest(arLevel));
    }

    /**
     * The int is a position in values(), not a wire value: 3 selects LEVEL_3 and sends 0x0c.
     * Anything outside 0 to 7 throws ArrayIndexOutOfBoundsException; MICROPHONE_SENSITIVITY.get
     * takes wire values instead.
     */
    public byte[] getMicrophoneSensitivityStateRequest(int arLevel) {
        MICROPHONE_SENSITIVITY loNewMicrophoneSensitivity = MICROPHONE_SENSITIVITY.values()[arLevel];
        return getMicrophoneSensitivityStateRequest(loNewMicrophoneSensitivity);
    }

    public byte[] getMicrophoneSensitivityStateRequest(MICROPHONE_SENSITIVITY arLevel) {
        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.MICROPHONE_SENSITIVITY_STATE_CHANGE.getValue(),
                arLevel.getValue());
    }

    public boolean sendSleepTimerRequest(FPBLEPeripheralConstants.SLEEP_TIMER arSleepTimer) {
        return sendRequestToPeripheral(getSleepTimerRequest(arSleepTimer));
    }

    public boolean sendSleepTimerRequest(int arSleepTimer) {
        return sendRequestToPeripheral(getSleepTimerRequest(arSleepTimer));
    }


    /**
     * As with the sensitivity overload, the int is a position in SLEEP_TIMER.values(), not a wire
     * value, and must fall within that array.
     */
    public byte[] getSleepTimerRequest(int arSleepTimer) {
        FPBLEPeripheralConstants.SLEEP_TIMER loSleepTimer = FPBLEPeripheralConstants.SLEEP_TIMER.values()[arSleepTimer];
        return getSleepTimerRequest(loSleepTimer);
    }

    public byte[] getSleepTimerRequest(FPBLEPeripheralConstants.SLEEP_TIMER arSleepTimer) {
        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.SLEEP_TIMER_CHANGE.getValue(),
                arSleepTimer.getValue());
    }

    /**
     * The returned flag covers only the motor request, and the projector request's result is
     * discarded. The check reads obAccessoryState as last stored from the device, so it sees the
     * state from before this request takes effect.
     */
    public boolean sendMobileStateRequest(FPConnectBaseModel.ACCESSORY_STATE arMobileState) {
        boolean rvDidSendRequest;
        rvDidSendRequest = sendRequestToPeripheral(getMobileStateRequest(arMobileState));

        if (arMobileState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF && obAccessoryState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_ON) {
            // When turning off while the lights are on, also turn the projector off.
            sendProjectorStateRequest(FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF);
        }

        return rvDidSendRequest;
    }

    public byte[] getMobileStateRequest(FPConnectBaseModel.ACCESSORY_STATE arMobileState) {
        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.MOBILE_MOTOR_STATE_CHANGE.getValue(),
                arMobileState.getValue());
    }

    public boolean sendProjectorStateRequest(FPConnectBaseModel.ACCESSORY_STATE arProjectorState) {
        return sendRequestToPeripheral(getProjectorStateRequest(arProjectorState));
    }

    /**
     * The two lights-off EXP_30S states are sent as their plain forms. Every other state,
     * including the lights-on EXP_30S ones, passes through unchanged.
     */
    public byte[] getProjectorStateRequest(FPConnectBaseModel.ACCESSORY_STATE arProjectorState) {
        if (arProjectorState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF_EXP_30S) {
            arProjectorState = FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF;
        } else if (arProjectorState == FPConnectBaseModel.ACCESSORY_STATE.MOTOR_ON_LIGHTS_OFF_EXP_30S) {
            arProjectorState = FPConnectBaseModel.ACCESSORY_STATE.MOTOR_ON_LIGHTS_OFF;
        }

        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.MOBILE_PROJECTOR_STATE_CHANGE.getValue(),
                arProjectorState.getValue());
    }

    /**
     * The timer value goes out unshifted. soundTimerSettingRequest packs this same movement
     * setting into the low nibble beside the sound setting.
     */
    @Override
    public byte[] getMovementTimerRequest(FPModel.TIMER_SETTING arMobileTimerSetting) {
        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.MOBILE_AND_PROJECTOR_TIMER_STATE_CHANGE.getValue(),
                arMobileTimerSetting.getValue());
    }

    public boolean sendMusicChangeRequest(SOUND_MODE_MOBILE arMusic) {
        return sendRequestToPeripheral(getMusicChangeRequest(arMusic));
    }

    public byte[] getMusicChangeRequest(SOUND_MODE_MOBILE arMusic) {
        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.SOUND_MODE_STATE_CHANGE.getValue(),
                arMusic.getValue());
    }

    @Override
    public byte[] soundTimerSettingRequest(FPModel.TIMER_SETTING arSoundTimerSetting) {
        byte loNewByte = 0;
        if (getMovementTimerSetting() != null) {
            // The setting goes into the high nibble above the movement timer setting (values 2
            // and 3 give 0x23). Without a movement timer setting the byte stays 0.
            loNewByte = (byte) ((arSoundTimerSetting.getValue() << 4) | getMovementTimerSetting().getValue());
        }
        return FPUtilities.prepareData(CLIENT_MOBILE_CONTROL_CHANGE.SOUND_TIMER_SETTING_STATE_CHANGE.getValue(),
                loNewByte);
    }

    /**
     * Volume changes use the absolute code 0x11; SOUND_VOLUME_CONTROL_CHANGE (0x02) is not used in
     * this class.
     */
    @Override
    public int getVolumeChangeType() {
        return CLIENT_MOBILE_CONTROL_CHANGE.SOUND_VOLUME_ABSOLUTE_CHANGE.getValue();
    }

    @Override
    public int getSoundTimerChangeValue() {
        return CLIENT_MOBILE_CONTROL_CHANGE.SOUND_TIMER_SETTING_STATE_CHANGE.getValue();
    }

    /**
     * Packs a whole preset into one five-byte packet: a fixed 0x10 byte, then four bytes that each
     * hold two values as high and low nibble. Volume sits above sound mode. Accessory bit 0 moves
     * to bit 4 and bit 1 to bit 0, so accessory value 3 gives 0x11 and 2 gives 0x01. Movement
     * timer sits above sound timer, and microphone above night light, so both on gives 0x40 | 0x02
     * = 0x42. Every preset field must be non-null, and the send result is ignored.
     */
    @Override
    public void sendPresetsForModel(FPMobileModel arPresetModel) {
        FPLogFilter.v(TAG, "Will send presets for " + obUUID + " with " + arPresetModel.toString());
        byte[] loPresetPackagedCommand = new byte[]{0x10,
                (byte) ((byte) (arPresetModel.obVolumeLevel.getValue() << 4)
                        | (byte) arPresetModel.obSoundMode.getValue()),
                (byte) ((byte) ((arPresetModel.obAccessoryState.getValue() & 0x01) << 4)
                        | (byte) ((arPresetModel.obAccessoryState.getValue() & 0x02) >> 1)), // State & projector state
                (byte) ((byte) (arPresetModel.obMovementTimerSettings.getValue() << 4)
                        | (byte) arPresetModel.obSoundTimerSetting.getValue()),
                (byte) ((byte) (arPresetModel.obMicrophoneState.getValue() << 4)
                        | (byte) arPresetModel.obNightLightState.getValue())
        };
        sendRequestToPeripheral(loPresetPackagedCommand);
    }

    /**
     * An anonymous TypeToken subclass keeps the full generic type, so Gson can deserialize into
     * this class and, in the next method, into a String-keyed map of it.
     */
    @Override
    public Type getType() {
        return new TypeToken<FPMobileModel>() {
        }.getType();
    }

    @Override
    public Type getTypeForHashMap() {
        return new TypeToken<HashMap<String, FPMobileModel>>() {
        }.getType();
    }

    /**
     * A preset counts as active only if these five fields match exactly and the superclass agrees;
     * sleep timer and noise state are not compared.
     */
    @Override
    public boolean isPresetActiveForModel(FPMobileModel arPresetModel) {
        return  obNightLightState == arPresetModel.obNightLightState &&
                obMicrophoneState == arPresetModel.obMicrophoneState &&
                obSleepState == arPresetModel.obSleepState &&
                obSoundMode == arPresetModel.obSoundMode &&
                obMicrophoneSensitivity == arPresetModel.obMicrophoneSensitivity &&
                super.isPresetActiveForModel(arPresetModel);
    }

    /**
     * Builds a detached model with an empty UUID and name that stands for everything stopped:
     * motor and lights off, night light and microphone off, volume LEVEL_0, sound INVALID, and
     * both timers at 30 minutes. Sleep state and sensitivity are left as the constructor sets
     * them. This matters because isPresetActiveForModel compares both.
     */
    @Override
    public FPMobileModel getPausedPreset() {

        FPBLEConstants.CONNECT_PERIPHERAL_TYPE loPeripheral = (FPBLEConstants.CONNECT_PERIPHERAL_TYPE)obPeripheralType;

        FPMobileModel rvPausedMobileModel = new FPMobileModel("", "",
                FPBLEPeripheralConstants.PAIRING_STATUS.PAIRING_NOT_REQUESTED.getValue(),
                                    loPeripheral);
        rvPausedMobileModel.obAccessoryState = FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF;
        rvPausedMobileModel.obSoundTimerSetting = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
        rvPausedMobileModel.obMovementTimerSettings = FPModel.TIMER_SETTING.TIMER_VALUE_30_MIN;
        rvPausedMobileModel.obNightLightState = NIGHT_LIGHT_STATE.NIGHT_LIGHT_OFF;
        rvPausedMobileModel.obMicrophoneState = MICROPHONE_STATE.MICROPHONE_OFF;
        rvPausedMobileModel.obVolumeLevel = FPBLEConstants.VOLUME.LEVEL_0;
        rvPausedMobileModel.obSoundMode = SOUND_MODE_MOBILE.INVALID;

        return rvPausedMobileModel;
    }

    /**
     * Each line can only turn the flag to true, never back to false. The result is the caller's
     * flag ORed with any feature that is not in its off state.
     */
    @Override
    public void checkActiveFeaturesAfterModelUpdate(boolean isAnyFeatureActive) {
        isAnyFeatureActive = obAccessoryState != FPConnectBaseModel.ACCESSORY_STATE.MOTOR_OFF_LIGHTS_OFF ? true : isAnyFeatureActive;
        isAnyFeatureActive = obNightLightState != NIGHT_LIGHT_STATE.NIGHT_LIGHT_OFF ? true : isAnyFeatureActive;
        isAnyFeatureActive = obMicrophoneState != MICROPHONE_STATE.MICROPHONE_OFF ? true : isAnyFeatureActive;
        isAnyFeatureActive = obVolumeLevel != FPBLEConstants.VOLUME.LEVEL_0 ? true : isAnyFeatureActive;
        isAnyFeatureActive = obSoundMode != SOUND_MODE_MOBILE.INVALID ? true : isAnyFeatureActive;
        super.checkActiveFeaturesAfterModelUpdate(isAnyFeatureActive);
    }

    /**
     * Levels are listed by decreasing wire value. getMicrophoneSensitivityStateRequest(int)
     * indexes by position here, while get(int) looks up by wire value.
     */
    public enum MICROPHONE_SENSITIVITY {
        //@formatter:off
        LEVEL_0(0x1f),
        LEVEL_1(0x16),
        LEVEL_2(0x0D),
        LEVEL_3(0x0c),
        LEVEL_4(0x05),
        LEVEL_5(0x03),
        LEVEL_6(0x01),
        LEVEL_7(0x00);
        //@formatter:on

        private static final SparseArray<MICROPHONE_SENSITIVITY> obLookup = new SparseArray<MICROPHONE_SENSITIVITY>(
                values().length);

        static {
            for (MICROPHONE_SENSITIVITY c : values()) {
                // SparseArray.append is optimized for rising keys. With these falling values it
                // falls back to an ordinary insert, so lookup still works.
                obLookup.append(c.getValue(), c);
            }
        }

        private int obAmpLevel = 0;

        private MICROPHONE_SENSITIVITY(int arAmpLevel) {
            obAmpLevel = arAmpLevel;
        }

        /**
         * Returns null for a value that no level uses, such as 0x02.
         */
        public static MICROPHONE_SENSITIVITY get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obAmpLevel;
        }

        /**
         * The default level is not applied in this class, which only reads sensitivity from the
         * profile or sends it on request.
         */
        public static MICROPHONE_SENSITIVITY getDefault() {
            return LEVEL_3;
        }
    }

    /**
     * Each expiring mode is its plain mode plus 4. determineSmartMessages relies on that order by
     * comparing against INVALID_EXP_30S (4).
     */
    public enum SOUND_MODE_MOBILE {
        //@formatter:off
        INVALID(0),
        MUSIC(1),
        WHITE_NOISE(2),
        NATURE(3),
        INVALID_EXP_30S(4), // Invalid with expiring soon
        MUSIC_EXP_30S(5),
        WHITE_NOISE_EXP_30S(6),
        NATURE_EXP_30S(7); // Nature with Expiring Soon
        //@formatter:on

        private static final SparseArray<SOUND_MODE_MOBILE> obLookup = new SparseArray<SOUND_MODE_MOBILE>(
                values().length);

        static {
            for (SOUND_MODE_MOBILE c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obSoundMode = 0;

        private SOUND_MODE_MOBILE(int arSoundMode) {
            obSoundMode = arSoundMode;
        }

        public static SOUND_MODE_MOBILE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obSoundMode;
        }
    }

    /**
     * Only 0x00 and 0x04 exist, and get returns null for any other value. sendPresetsForModel
     * shifts the value into the high nibble, giving 0x40 when on.
     */
    public enum MICROPHONE_STATE {
        //@formatter:off
        MICROPHONE_OFF(0x00),
        MICROPHONE_ON(0x04);
        //@formatter:on

        private static final SparseArray<MICROPHONE_STATE> obLookup = new SparseArray<MICROPHONE_STATE>(
                values().length);

        static {
            for (MICROPHONE_STATE c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obMicrophoneState = 0;

        private MICROPHONE_STATE(int arMicrophoneState) {
            obMicrophoneState = arMicrophoneState;
        }

        public static MICROPHONE_STATE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obMicrophoneState;
        }
    }

    /**
     * The value 0x02 is used only in preset packing; the standalone request in
     * getNightLightStateRequest sends 1 instead.
     */
    public enum NIGHT_LIGHT_STATE {
        //@formatter:off
        NIGHT_LIGHT_OFF(0x00),
        NIGHT_LIGHT_ON(0x02);
        //@formatter:on

        private static final SparseArray<NIGHT_LIGHT_STATE> obLookup = new SparseArray<NIGHT_LIGHT_STATE>(
                values().length);

        static {
            for (NIGHT_LIGHT_STATE c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obNightLightState = 0;

        private NIGHT_LIGHT_STATE(int arNightLightState) {
            obNightLightState = arNightLightState;
        }

        public static NIGHT_LIGHT_STATE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obNightLightState;
        }
    }

    /**
     * This state is read from the profile and used in determineSmartMessages; no request in this
     * class sends it to the device.
     */
    public enum NOISE_DETECTED {
        //@formatter:off
        NOT_DETECTED(0x00),
        DETECTED(0x04);
        //@formatter:on

        private static final SparseArray<NOISE_DETECTED> obLookup = new SparseArray<NOISE_DETECTED>(
                values().length);

        static {
            for (NOISE_DETECTED c : values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obNoiseDetected = 0;

        private NOISE_DETECTED(int arNoiseDetected) {
            obNoiseDetected = arNoiseDetected;
        }

        public static NOISE_DETECTED get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obNoiseDetected;
        }
    }

    /**
     * Supplies the command code passed as the first argument of every FPUtilities.prepareData call
     * in this class.
     */
    public enum CLIENT_MOBILE_CONTROL_CHANGE {
        //@formatter:off
        NOT_USED(0x00),
        SOUND_MODE_STATE_CHANGE(0x01),
        SOUND_VOLUME_CONTROL_CHANGE(0x02),
        MOBILE_MOTOR_STATE_CHANGE(0x03),
        MOBILE_PROJECTOR_STATE_CHANGE(0x04),
        SOUND_TIMER_SETTING_STATE_CHANGE(0x05),
        MOBILE_AND_PROJECTOR_TIMER_STATE_CHANGE(0x06),
        NIGHT_LIGHT_STATE_CHANGE(0x07),
        MICROPHONE_STATE_CHANGE(0x08),
        SOUND_VOLUME_ABSOLUTE_CHANGE(0x11),
        // Codes beyond standard mobile
        SLEEP_TIMER_CHANGE(0xFD),
        /**
         * The codes 0xFD and 0xFC sit apart from the 0x00 to 0x11 range. Only the sleep timer and
         * sensitivity requests use them.
         */
        MICROPHONE_SENSITIVITY_STATE_CHANGE(0xFC);
        //@formatter:on

        private static final SparseArray<CLIENT_MOBILE_CONTROL_CHANGE> obLookup = new SparseArray<CLIENT_MOBILE_CONTROL_CHANGE>(
                CLIENT_MOBILE_CONTROL_CHANGE.values().length);

        static {
            for (CLIENT_MOBILE_CONTROL_CHANGE c : CLIENT_MOBILE_CONTROL_CHANGE.values()) {
                obLookup.append(c.getValue(), c);
            }
        }

        private int obMobileControlChange = 0;

        private CLIENT_MOBILE_CONTROL_CHANGE(int arMobileControlChange) {
            obMobileControlChange = arMobileControlChange;
        }

        public static CLIENT_MOBILE_CONTROL_CHANGE get(int arValue) {
            return obLookup.get(arValue);
        }

        public int getValue() {
            return obMobileControlChange;
        }
    }
}
