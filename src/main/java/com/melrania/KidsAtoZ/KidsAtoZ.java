/*
 * Runs the game as a cocos2d-x activity that loads two native libraries, builds the GL surface and
 * connects the Fingerprint and ServiceManager services to the Android lifecycle. On creation it
 * turns the current orientation into a JSON options object for Fingerprint. It then installs a
 * dispatcher that sends each Fingerprint message to the GL thread for native handling, and runs
 * the native init calls. The lifecycle callbacks pass resume, pause and destroy on to those
 * services, and three public methods map Java requests onto native calls.
 */
package com.melrania.KidsAtoZ;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.melrania.APIDelegateNDK;
import com.melrania.Fingerprint;
import com.soomla.cocos2dx.common.ServiceManager;
import com.soomla.cocos2dx.store.StoreService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class KidsAtoZ extends Cocos2dxActivity {

    private static final String TAG = "KidsAtoZ";

    static {
        // Loading happens in the static initializer, before any instance exists, so the native
        // methods below can bind; "game" loads before "native".
        System.loadLibrary("game");
        System.loadLibrary("native");
    }

    private native void cominit();
    private native void nativeInit();
    private native void nativeUpload();
    private native void nativeShowHubButton();
    private native void nativeHideHubButton();
    private native void nativeOpenHub();
    private native void nativeReportProgress();
    private native void nativeMetric();
    private native void nativeAwardAchievement();
    private native void nativeParentalGate();
    private native void nativeAvatarDescription();
    private native void nativeSendMessage();
    private native void setSubTrue();
    private native void setSubFalse();
    private native void setPurchase();

    @Override
    public void onBackPressed()
    {
        // Fingerprint handles the back key first, and the activity finishes only when Fingerprint
        // reports the event as not consumed.
        boolean bConsumed = Fingerprint.GetAPI().onBackPressed();
        if (!bConsumed)
        {
            finish();
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGB565 with a 16-bit depth buffer and an 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        // The ServiceManager gets this activity and the new surface during view creation, and the
        // store service is registered with it in the same step.
        ServiceManager.getInstance().setActivity(this);
        ServiceManager.getInstance().setGlSurfaceView(glSurfaceView);
        ServiceManager.getInstance().registerService(StoreService.getInstance());

        return glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // This starts as false, so an undefined orientation, which is logged below, still produces
        // portrait options.
        boolean bLandscape = false; // Fingerprint window orientation

        // Detect orientation from the current configuration.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            bLandscape = true;
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            bLandscape = false;
        else
            Log.e(TAG, "Unsupported orientation!");

        // Build fpOptions JSON
        JSONObject fpOptions = new JSONObject();
        try {
            fpOptions.put("bLandscape", bLandscape);
            fpOptions.put("bSuppressPauseScreen", true);
        } catch (JSONException e) {
            // The checked JSON exception is rethrown unchecked, which aborts activity creation.
            throw new RuntimeException("Error initializing JSON object for fingerprint options", e);
        }

        Fingerprint.GetAPI().onCreate(this, fpOptions);
        Fingerprint.GetAPI().setDelegateDispatcher(new Fingerprint.FingerprintDelegateDispatcher() {
            @Override
            public void dispatch(final String s) {
                // Each message is posted so the native dispatch runs on the GL thread rather than
                // the caller's thread; s is final so the Runnable can capture it.
                KidsAtoZ.this.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        APIDelegateNDK.nativeDispatchDirect(s);
                    }
                });
            }
        });

        // Both native init calls run only after Fingerprint has been created and given its
        // dispatcher, with nativeInit before cominit.
        nativeInit();
        cominit();
    }

    @Override
    protected void onResume(){
        // ServiceManager resumes before super.onResume and Fingerprint after it, while onPause
        // calls super first and then pauses both services.
        ServiceManager.getInstance().onResume();
        super.onResume();
        Fingerprint.GetAPI().onResume(this);
     }

    @Override
    protected void onPause(){
        super.onPause();
        ServiceManager.getInstance().onPause();
        Fingerprint.GetAPI().onPause();
    }
	
    @Override
    protected void onDestroy(){
        super.onDestroy();
        Fingerprint.GetAPI().onDestroy();
    }

    public void subscribeState(boolean lock){

    	// A value of true maps to setSubTrue and false maps to setSubFalse.
    	if(lock)
    		setSubTrue();
    	else
    		setSubFalse();
    }
    
    public void purchaseIAP(){
    	setPurchase();
    }
    
    public void callGate() {
    	nativeParentalGate();
    }

}
