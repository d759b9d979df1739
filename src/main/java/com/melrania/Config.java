/*
 * Holds the SDK's fixed build flags and its server and asset roots, plus GAME_ID, which stays null
 * until init reads it from the manifest metadata. init needs FPAPI to hold an activity already. If
 * there is no metadata bundle or no game_id key, GAME_ID is left unset.
 */
package com.melrania;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

// Build and game configuration of the Fingerprint SDK.
public class Config
{
    private static final String TAG = "Config";

    public static final String BUILD_TIME = "2014-06-01 00:00:00";
    public static final boolean PRODUCTION = true;
    public static final boolean DEBUG_LOGGING = true;
    public static final boolean FORCE_USE_SEED_ASSETS = false;

    // The game's id, from the manifest's <meta-data android:name="game_id">.
    public static String GAME_ID = null;

    public static void init()
    {
        Activity activity = FPAPI.get().getActivity();
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null)
                GAME_ID = ai.metaData.getString("game_id");
        }
        catch (Exception e) {
            // The failure is only logged, so GAME_ID keeps its earlier value, which is null on the
            // first run.
            FPAPI.fpLog('e', TAG, "Unable to read game_id from the manifest", e);
        }
    }

    public static String GetDefaultServer()
    {
        return "https://sdk2-prod.sdkvendor.example";
    }

    public static String GetAssetsRoot()
    {
        // The asset root is the content provider's URI, not a network server.
        return Constants.MAGIC_URL;
    }

    public static boolean GetIsPartnerModeEnabled()
    {
        return false;
    }
}
