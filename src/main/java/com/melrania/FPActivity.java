package com.melrania;

import android.app.Activity;
import android.os.Bundle;

public class FPActivity extends Activity {
    private static final String TAG = "FPActivity";
    /**
     * Static, so it holds the extra from the most recently created instance.
     */
    private static boolean mbRequestFromFPAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FPAPI.get().setFPActivity(this);

        mbRequestFromFPAPI = getIntent().getBooleanExtra("bRequestFromFPAPI", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        FPAPI.get().clearOpenHubRequest();

        FPAPI.get().recreateWorkerHandler();

        // When FPAPI did not request this activity, it finishes at once. The splash is hidden only
        // if the launch came from FPAPI.
        if (!FPAPI.get().isFPActivityRequested()) {
            if(mbRequestFromFPAPI){
                hideNativeSplash();
            }
            FPAPI.get().finishFPActivity(false);
        } else {
            FPAPI.get().setFPActivityResumed(true);
            FPAPI.get().reattachWebViews();
            hideNativeSplash();
        }

    }

    //Helper method hideNativeSplash in case of resume
    private void hideNativeSplash(){
        SendingScreen.reattach();
        if(SendingScreen.isHideNativeSplashRequested()) {
            SendingScreen.hideNativeSplashSeparateActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FPAPI.get().setFPActivityResumed(false);

        // Pausing finishes the activity unless the login web view is showing or pause/resume
        // bypass is set.
        if(!FPAPI.get().webViewIsVisible("login") && !FPAPI.get().getBypassPauseResume()) {
            FPAPI.get().finishFPActivity(false);
        }
    }

    @Override
    public void onBackPressed() {
        //USE FPAPI's onBackPressed
        FPAPI.get().onBackPressed();
    }


}
