package com.melrania;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

// Sends each delegate event to a Unity game object: the method's name, with its arguments as a JSON array.
public class APIDelegateUnity extends APIDelegateNDK
{
    private final String mGameObject;

    public APIDelegateUnity(String gameObject)
    {
        mGameObject = gameObject;
    }

    @Override
    protected void deliver(String method, JSONArray arguments)
    {
        UnityPlayer.UnitySendMessage(mGameObject, method, arguments.toString());
    }
}
