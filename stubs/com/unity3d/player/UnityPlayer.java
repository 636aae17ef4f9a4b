// Stand-in for the Unity engine's player (the engine is the host, not rebuilt):
// UnitySendMessage hands a message to the game's side, here by logging it under the tag "UnityPlayer".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
