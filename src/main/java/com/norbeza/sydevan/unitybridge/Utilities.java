/*
 * Turns a model's state into one flat string, with each value converted by String.valueOf or
 * name() and put after its key. Values go in unescaped, so a user name holding ',' or ':' appears
 * in the string as is. The order of nodes is fixed by the code and is what the game receives.
 */
package com.norbeza.sydevan.unitybridge;

import com.sydevan.api.models.FPCycleModel;

/**
 * Builds the data strings that the game reads: "KEY:VALUE" nodes joined by ','.
 */
public class Utilities
{
    public static String getFormattedDataNode( String pKey, String pValue )
    {
        // A null value becomes the text "null": ("NAME", null) gives "NAME:null".
        return pKey + ":" + pValue;
    }

    public static String getConnectionData( FPCycleModel pModel )
    {
        // Three nodes with no trailing comma, such as
        // "UUID:<uuid>,NAME:<name>,CONNECTION_STATUS:<enum name>". The status is written with
        // name(), so renaming an enum constant changes what the game reads.
        return getFormattedDataNode( "UUID", pModel.getUUID() ) + ","
                + getFormattedDataNode( "NAME", pModel.getUserName() ) + ","
                + getFormattedDataNode( "CONNECTION_STATUS", pModel.getPeripheralConnStatus().name() );
    }

    public static String getModelCharacteristicData( FPCycleModel pModel )
    {
        // Twenty-one nodes from WHEEL_DIRECTION to BATTERY_LEVEL, with no comma after the last.
        // Booleans appear as "true" or "false" and numbers in decimal, so one node reads like
        // "LEFT_HANDLEBAR:true". Adding or moving a node changes the string for every reader.
        return getFormattedDataNode( "WHEEL_DIRECTION", String.valueOf( pModel.getWheelDirection() ) ) + ","
                + getFormattedDataNode( "JOYSTICK_DIRECTION", String.valueOf( pModel.getJoystickDirection() ) ) + ","
                + getFormattedDataNode( "JOYSTICK_LED", String.valueOf( pModel.isJoystickLed() ) ) + ","
                + getFormattedDataNode( "LEFT_HANDLEBAR", String.valueOf( pModel.isLeftHandleBar() ) ) + ","
                + getFormattedDataNode( "RIGHT_HANDLEBAR", String.valueOf( pModel.isRightHandleBar() ) ) + ","
                + getFormattedDataNode( "LEFT_HANDLEBAR_LED", String.valueOf( pModel.isLeftHandleBarLed() ) ) + ","
                + getFormattedDataNode( "RIGHT_HANDLEBAR_LED", String.valueOf( pModel.isRightHandleBarLed() ) ) + ","
                + getFormattedDataNode( "PEDAL_SPEED", String.valueOf( pModel.getPedalSpeed() ) ) + ","
                + getFormattedDataNode( "PEDAL_DISTANCE", String.valueOf( pModel.getPedalDistance() ) ) + ","
                + getFormattedDataNode( "PEDAL_LED", String.valueOf( pModel.isPedalLed() ) ) + ","
                + getFormattedDataNode( "SOFT_POWER", String.valueOf( pModel.isSoftPower() ) ) + ","
                + getFormattedDataNode( "NAVIGATION_BUTTON", String.valueOf( pModel.isNavigationButton() ) ) + ","
                + getFormattedDataNode( "NAVIGATION_LED", String.valueOf( pModel.isNavigationLed() ) ) + ","
                + getFormattedDataNode( "JOYSTICK_LED_FLASHING", String.valueOf( pModel.getJoystickLedFlashingFrequency() ) ) + ","
                + getFormattedDataNode( "LEFT_HANDLEBAR_LED_FLASHING", String.valueOf( pModel.getLeftHandleBarLedFlashingFrequency() ) ) + ","
                + getFormattedDataNode( "RIGHT_HANDLEBAR_LED_FLASHING", String.valueOf( pModel.getRightHandleBarLedFlashingFrequency() ) ) + ","
                + getFormattedDataNode( "NAVIGATION_LED_FLASHING", String.valueOf( pModel.getNavigationLedFlashingFrequency() ) ) + ","
                + getFormattedDataNode( "SLEEP_STATE", String.valueOf( pModel.getSleepState() ) ) + ","
                + getFormattedDataNode( "CYCLE_TIMER", String.valueOf( pModel.getCycleTimer() ) ) + ","
                + getFormattedDataNode( "ERROR_CODE", String.valueOf( pModel.getErrorCode() ) ) + ","
                + getFormattedDataNode( "BATTERY_LEVEL", String.valueOf( pModel.getBatteryLevel() ) );
    }
}
