// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine can't be had here).
// It puts the game's view in the window and runs GL-thread work on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {

    private Cocos2dxGLSurfaceView mGLSurfaceView;

    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    /**
     * Runs on the main thread here.
     */
    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
