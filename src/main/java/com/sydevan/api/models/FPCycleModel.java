package com.sydevan.api.models;

import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.utilities.FPCommandPackager;
import com.sydevan.api.constants.FPBLEConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> This class represents the FPCycleModel object which mirrors a Smart Cycle base (parent)
 * </p>
 */
public class FPCycleModel extends FPCycleBaseModel<FPCycleBaseServiceProfile> {

    private static final String TAG = FPCycleModel.class.getSimpleName();

    /**
     * Each LED flag in a packed command occupies exactly one bit.
     */
    private static final int LED_SIZE_IN_BITS = 1;

    /**
     * The frequency field is two bits wide, so only values 0 to 3 fit in the packed command.
     */
    private static final int LED_FREQUENCY_SIZE_IN_BITS = 2;

    private static final int BITS_IN_NIBBLE = 4;

    public FPCycleModel(String arUUID, String arName, int arPairingStatus){
        // The peripheral type is always SMART_CYCLE for this model, whatever the caller passes.
        super(arUUID, arName, arPairingStatus, FPBLEConstants.CYCLE_PERIPHERAL_TYPE.SMART_CYCLE);
    }

    public FPCycleModel(JSONObject arJSONObject) throws JSONException {
        super(arJSONObject);
    }

    public WHEEL_DIRECTION getWheelDirection() {
        return obWheelDirection;
    }

    public JOYSTICK_DIRECTION getJoystickDirection() {
        return obJoystickDirection;
    }

    public boolean isJoystickLed() {
        return obJoystickLed;
    }

    public boolean isLeftHandleBar() {
        return obLeftHandleBar;
    }

    public boolean isRightHandleBar() {
        return obRightHandleBar;
    }

    public boolean isLeftHandleBarLed() {
        return obLeftHandleBarLed;
    }

    public boolean isRightHandleBarLed() {
        return obRightHandleBarLed;
    }

    public float getPedalSpeed() {
        return obPedalSpeed;
    }

    public boolean isPedalLed() {
        return obPedalLed;
    }

    public boolean isSoftPower() {
        return obSoftPower;
    }

    public boolean isNavigationButton() {
        return obNavigationButton;
    }

    public boolean isNavigationLed() {
        return obNavigationLed;
    }

    public int getPedalDistance() {
        return obPedalDistance;
    }

    public CYCLE_FLASHING_FREQUENCY getJoystickLedFlashingFrequency() {
        return obJoystickLedFlashingFrequency;
    }

    public CYCLE_FLASHING_FREQUENCY getRightHandleBarLedFlashingFrequency() {
        return obRightHandleBarLedFlashingFrequency;
    }

    public CYCLE_FLASHING_FREQUENCY getNavigationLedFlashingFrequency() {
        return obNavigationLedFlashingFrequency;
    }

    public CYCLE_FLASHING_FREQUENCY getLeftHandleBarLedFlashingFrequency() {return  obLeftHandleBarLedFlashingFrequency;
    }

    public int getErrorCode() {
        return obErrorCode;
    }

    public int getRSSI() {
        return obRSSI;
    }

    public FPBLEPeripheralConstants.SLEEP_STATE getSleepState() {
        return obSleepState;
    }

    public com.sydevan.api.constants.FPBLEPeripheralConstants.CYCLE_TIMER getCycleTimer() {
        return obSleepTimer;
    }

    /**
     * A null timer throws on getValue() before anything is sent.
     */
    public void sendSleepTimerCommand(com.sydevan.api.constants.FPBLEPeripheralConstants.CYCLE_TIMER arSleepTimer){
        sendCommand(CONTROL_CHANGE.SLEEP_TIMER_CHANGE, arSleepTimer.getValue());
    }

    /**
     * Sends 0x01 for on and 0x00 for off; no cached LED field is changed here.
     */
    public void setNavigationLedCommand(boolean arEnabled){
        sendCommand(CONTROL_CHANGE.NAVIGATION_LED, (byte) (arEnabled ? 0x01 : 0x00));
    }

    public void sendJoystickLedCommand(boolean arEnabled){
        sendCommand(CONTROL_CHANGE.JOYSTICK_LED, (byte) (arEnabled ? 0x01 : 0x00));
    }

    public void sendLeftHandlebarLedCommand(boolean arEnabled){
        sendCommand(CONTROL_CHANGE.HANDLEBAR_LED_LEFT, (byte) (arEnabled ? 0x01 : 0x00));
    }
    public void sendRightHandlebarLedCommand(boolean arEnabled){
        sendCommand(CONTROL_CHANGE.HANDLEBAR_LED_RIGHT, (byte) (arEnabled ? 0x01 : 0x00));
    }

    public void sendNavigationLedFlashCommandWithFrequency(CYCLE_FLASHING_FREQUENCY arFlashingFrequency){
        sendFlashingCommand(arFlashingFrequency, true, false, false, false);
    }

    public void sendJoystickLedFlashCommandWithFrequency(CYCLE_FLASHING_FREQUENCY arFlashingFrequency){
        sendFlashingCommand(arFlashingFrequency, false, true, false, false);
    }

    public void sendLeftHandlebarLedFlashCommandWithFrequency(CYCLE_FLASHING_FREQUENCY arFlashingFrequency){
        sendFlashingCommand(arFlashingFrequency, false, false, true, false);
    }

    public void sendRightHandlebarLedFlashCommandWithFrequency(CYCLE_FLASHING_FREQUENCY arFlashingFrequency){
        sendFlashingCommand(arFlashingFrequency, false, false, false, true);
    }

    /**
     * This method sends a flashing cycle led command with 5 parameters
     * @param arFlashingFrequency the given flashing frequency
     * @param arApplyToNavigationLed whether the flash command should act on the navigation led or not
     * @param arApplyToJoystickLed whether the flash command should act on the joystick led or not
     * @param arApplyToLeftHandleBar whether the flash command should act on the left handlebar led or not
     * @param arApplyToRightHandleBar whether the flash command should act on the right handle bar led or not
     */
    public void sendFlashingCommand(CYCLE_FLASHING_FREQUENCY arFlashingFrequency, boolean arApplyToNavigationLed, boolean arApplyToJoystickLed, boolean arApplyToLeftHandleBar, boolean arApplyToRightHandleBar){
        // Only the LEDs selected by their flag get the new cached frequency; the other LEDs keep
        // their previous values.
        if(arApplyToNavigationLed) {
            obNavigationLedFlashingFrequency = arFlashingFrequency;
        }
        if(arApplyToJoystickLed) {
            obJoystickLedFlashingFrequency = arFlashingFrequency;
        }
        if(arApplyToLeftHandleBar) {
            obLeftHandleBarLedFlashingFrequency = arFlashingFrequency;
        }
        if(arApplyToRightHandleBar) {
            obRightHandleBarLedFlashingFrequency = arFlashingFrequency;
        }

        // The peripheral reads fields by position, so the append order must stay: navigation,
        // joystick, left, right, then frequency. For example, navigation and joystick with
        // frequency value 2 give the bits 1,1,0,0,1,0 after the command byte. With every flag
        // false, the command is still sent and no cached field changes.
        FPCommandPackager loCommandPackager = new FPCommandPackager(CONTROL_CHANGE.FLASH_LEDS_WITH_FREQUENCY.getValue())
                .appendBits(arApplyToNavigationLed, LED_SIZE_IN_BITS)
                .appendBits(arApplyToJoystickLed, LED_SIZE_IN_BITS)
                .appendBits(arApplyToLeftHandleBar, LED_SIZE_IN_BITS)
                .appendBits(arApplyToRightHandleBar, LED_SIZE_IN_BITS)
                .appendBits(arFlashingFrequency.getValue(), LED_FREQUENCY_SIZE_IN_BITS);


        // A null frequency is stored into the selected fields before getValue() throws, so the
        // cached state can change without a request being sent.
        sendRequestToPeripheral(loCommandPackager.getCommandData());
    }

    /**
     * This method sends a command setting all cycle leds with 4 parameters
     * @param arNavigationEnabled whether the navigation led should be enabled or not
     * @param arJoystickEnabled whether the joystick led should be enabled or not
     * @param arLeftHandlebarEnabled whether the left handlebar led should be enabled or not
     * @param arRightHandlebarEnabled whether the right handlebar led should be enabled or not
     */
    public void sendAllLedsCommand(boolean arNavigationEnabled, boolean arJoystickEnabled, boolean arLeftHandlebarEnabled, boolean arRightHandlebarEnabled){
        // Four one-bit flags follow the command byte, in the same order as the flash command.
        // Unlike the flash command, this does not update any cached field.
        FPCommandPackager loCommandPackager = new FPCommandPackager(CONTROL_CHANGE.SET_ALL_LEDS.getValue())
                .appendBits(arNavigationEnabled, LED_SIZE_IN_BITS)
                .appendBits(arJoystickEnabled, LED_SIZE_IN_BITS)
                .appendBits(arLeftHandlebarEnabled, LED_SIZE_IN_BITS)
                .appendBits(arRightHandlebarEnabled, LED_SIZE_IN_BITS);

        sendRequestToPeripheral(loCommandPackager.getCommandData());
    }

    /**
     * This method sends a two-byte cycle control command
     * @param arChange type of control command
     * @param arValue the value sent with the command
     */
    private void sendCommand(CONTROL_CHANGE arChange, byte arValue){
        // The payload is always two bytes: the command byte first, then the value.
        byte[] loData = {arChange.getValue(), arValue};
        sendRequestToPeripheral(loData);
    }
}
