// Stand-in for Fiksu's ad-tracking library (it can't be had here): it checks the manifest
// for the install referrer receiver, as the library does, and logs instead of sending.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class FiksuTrackingManager {

    private static final String TAG = "FiksuTracking";

    public static void initialize(Application application) {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer.setPackage(application.getPackageName());
        List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(referrer, 0);
        boolean found = false;
        for (ResolveInfo ri : receivers) {
            if (ri.activityInfo != null && InstallTracking.class.getName().equals(ri.activityInfo.name))
                found = true;
        }
        if (!found)
            throw new FiksuIntegrationError("InstallTracking receiver missing from AndroidManifest.xml");
        Log.i(TAG, "initialized for " + application.getPackageName());
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        Log.i(TAG, "registration event for " + context.getPackageName() + " <" + username + ">");
    }
}
