/*
 * A lazily created singleton whose public fields are set and read by other classes, with no
 * accessors. messageUnity sends a method name and a string to one named game object through
 * UnityPlayer.UnitySendMessage.
 */
package com.norbeza.sydevan.unitybridge;

import com.sydevan.api.models.FPCycleModel;
import com.unity3d.player.UnityPlayer;

/**
 * Holds what the bridge shares with the game: the connected cycle, the control activity, and the
 * way to message the game's hardware object.
 */
public class UnityBridge
{
    /**
     * Unity names a spawned copy of a prefab with the "(Clone)" suffix, so messages reach the
     * spawned object.
     */
    private static final String UNITY_GAME_OBJECT = "ApiHardwareObject(Clone)";

    private static UnityBridge _instance = null;

    public FPCycleModel model = null;

    public SydeVanControlActivity sydeVanControlActivity = null;

    public static UnityBridge instance()
    {
        if ( _instance == null )
        {
            // Created on the first call and kept for the life of the process.
            _instance = new UnityBridge();
        }

        return _instance;
    }

    public void messageUnity( String pMethod, String pMessage )
    {
        UnityPlayer.UnitySendMessage( UNITY_GAME_OBJECT, pMethod, pMessage );
    }
}
