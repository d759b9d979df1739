// Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView: no renderer and no GL thread;
// its event queue runs on the main thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private final Handler mQueue = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Runs on main thread, not GL.
     */
    @Override
    public void queueEvent(Runnable event) {
        mQueue.post(event);
    }
}
