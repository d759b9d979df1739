package com.melrania;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// One id for this install, made on first use and kept in the app's preferences.
public class DeviceId
{
    public static synchronized String get(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("FPDEVICE", 0);
        String id = settings.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.edit().putString("device_id", id).commit();
        }
        return id;
    }
}
