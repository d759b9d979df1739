// Stand-in for Unity's UnityPlayer (the Unity engine can't be had here): logs each message.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /**
     * This only logs. Unity itself calls the named method on the named GameObject with the
     * message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
