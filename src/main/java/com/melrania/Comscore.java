package com.melrania;

import android.content.Context;

// Stand-in for the comScore analytics library, which can't be had here:
// it keeps no data and sends nothing; it only logs what the SDK tells it.
public class Comscore
{
    private static final String TAG = "Comscore";

    public static void start(Context context)
    {
        FPAPI.fpLog('i', TAG, "start " + context.getPackageName());
    }

    public static void enterForeground()
    {
        FPAPI.fpLog('i', TAG, "enterForeground");
    }

    public static void exitForeground()
    {
        FPAPI.fpLog('i', TAG, "exitForeground");
    }
}
