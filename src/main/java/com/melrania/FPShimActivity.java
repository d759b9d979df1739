/*
 * Launches an intent prepared in static fields and forwards its result to FPAPI, then finishes.
 * The caller sets REQUEST_TYPE and the matching intent before starting this activity.
 */
package com.melrania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FPShimActivity extends Activity {

    private final static String TAG = "FPShimActivity";

    public static int REQUEST_TYPE = 0; // 1 = CONTACT, 2 = FACEBOOK, 3 = VIDEO
    public static Intent facebookIntent = null;
    public static int facebookRequestCode = 0;
    public static Intent pickContactIntent = null;
    public static Intent videoCaptureIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For any other REQUEST_TYPE nothing is launched, so no result arrives and the activity
        // does not finish itself.
        if (REQUEST_TYPE == 2) {
            startActivityForResult(facebookIntent, facebookRequestCode);
        } else if (REQUEST_TYPE == 1) {
            startActivityForResult(pickContactIntent, 1);
        } else if (REQUEST_TYPE == 3) {
            startActivityForResult(videoCaptureIntent, 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded before finish(), so FPAPI handles it while this activity is
        // still alive.
        FPAPI.get().onActivityResult(requestCode, resultCode, data);
        finish();

    }
}
