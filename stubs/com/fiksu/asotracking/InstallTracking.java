// Stand-in for Fiksu's install referrer receiver (see FiksuTrackingManager): logs the referrer.
package com.fiksu.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallTracking extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("FiksuTracking", "install referrer " + intent.getStringExtra("referrer"));
    }
}
