package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which loads the bridge in the real app and is not
 * rebuilt here. It keeps each message that the bridge sends to the game, in order, as
 * {game object, method, message}, so that a run can print and read them.
 */
public class UnityPlayer {

    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only records the message here, where Unity's player calls the named method on that game
        // object.
        messages.add(new String[]{gameObject, method, message});
    }
}
