/*
 * Turns a numeric battery reading from a cycle model into one of three bands and tells the Unity
 * side about it by a message to a named game object. The message is sent only when the band
 * changes. The last band is kept between calls and starts at HIGH, so a first reading that is also
 * HIGH sends nothing.
 */
package com.norbeza.sydevan.unitybridge.bridgemanager;

import com.sydevan.api.models.FPCycleModel;
import com.unity3d.player.UnityPlayer;

public class BatteryModule
{
	public enum BATTERY_LEVEL
    {
        LOW,
        MEDIUM,
        HIGH
    }

    private int _batteryLevelInt = 0;
    private BATTERY_LEVEL _batteryLevel = BATTERY_LEVEL.HIGH;

    private int _BATTERY_LEVEL_HIGH = 50;
    private int _BATTERY_LEVEL_MEDIUM = 25;

    public BatteryModule()
    {

    }

    public void checkBatteryLevel(FPCycleModel pFPCycleModel)
    {
        _batteryLevelInt = pFPCycleModel.getBatteryLevel();

        // Thresholds are inclusive: 50 or more is HIGH, 25 to 49 is MEDIUM, and anything lower,
        // including negatives, is LOW. For example, a reading of 30 gives MEDIUM.
        if(_batteryLevelInt >= _BATTERY_LEVEL_HIGH)
        {
            setBatteryLevel(BATTERY_LEVEL.HIGH);
        }
        else if(_batteryLevelInt >= _BATTERY_LEVEL_MEDIUM)
        {
            setBatteryLevel(BATTERY_LEVEL.MEDIUM);
        }
        else
        {
            setBatteryLevel(BATTERY_LEVEL.LOW);
        }
    }

    public void setBatteryLevel(BATTERY_LEVEL pBatteryLevel)
    {
        if(_batteryLevel != pBatteryLevel)
        {
            _batteryLevel = pBatteryLevel;

            _notifyBatteryLevelChanged();
        }
    }

    private void _notifyBatteryLevelChanged()
    {
        UnityPlayer.UnitySendMessage("ApiHardwareObject(Clone)", "NotifyBatteryLevelChanged", _batteryLevel.name());
    }

    public String getBatteryLevel()
    {
        return _batteryLevel.name();
    }
}
