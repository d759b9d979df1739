// Stand-in for Soomla's cocos2d-x ServiceManager (billing can't be had here):
// it keeps the services that the game registers and logs the lifecycle.
package com.soomla.cocos2dx.common;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ServiceManager {

    private static final String TAG = "SOOMLA ServiceManager";
    private static ServiceManager instance;

    private final List<Object> services = new ArrayList<Object>();

    public static ServiceManager getInstance() {
        if (instance == null) instance = new ServiceManager();
        return instance;
    }

    // The stand-in has no billing UI, so it needs neither the activity nor the view.
    public void setActivity(Activity activity) {
    }

    public void setGlSurfaceView(GLSurfaceView glSurfaceView) {
    }

    public void registerService(Object service) {
        services.add(service);
        Log.i(TAG, "registered " + service.getClass().getSimpleName());
    }

    public void onResume() {
        Log.i(TAG, "onResume: " + services.size() + " services");
    }

    public void onPause() {
        Log.i(TAG, "onPause: " + services.size() + " services");
    }
}
