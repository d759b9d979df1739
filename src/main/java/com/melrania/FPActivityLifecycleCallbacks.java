package com.melrania;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards lifecycle events of the game activity to FPAPI. It registers itself on construction,
 * and destroy() must be called to unregister it.
 */
public class FPActivityLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "FPActivityLifecycleCallbacks";
    /**
     * Field initializers run before the constructor body, so FPAPI.get().getActivity() must
     * already be non-null here.
     */
    private int mGameActivityHashCode = FPAPI.get().getActivity().hashCode();
    private String mGameActivityName = FPAPI.get().getActivity().getLocalClassName();
    private boolean mGameActivityOnDestroyWasCalled;

    public FPActivityLifecycleCallbacks() {
        FPAPI.get().getActivity().getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void destroy() {
        FPAPI.get().getActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityCreated() for Activity " + activity.getLocalClassName());

        String newGameActivityName = activity.getLocalClassName();
        boolean isGameActivity = false;
        // Matched by class name, so a recreated game activity replaces the stored hash code. Later
        // events for the new instance then match.
        if (mGameActivityName.equals(newGameActivityName)) {
            mGameActivityHashCode = activity.hashCode();
            isGameActivity = true;
        }

        if (isGameActivity) mGameActivityOnDestroyWasCalled = false;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityDestroyed() for Activity " + activity.getLocalClassName());
        // Every activity is logged, but only the current game instance reaches FPAPI.
        if (isGameActivity(activity)) FPAPI.get().onDestroy();
        mGameActivityOnDestroyWasCalled = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityPaused() for Activity " + activity.getLocalClassName());
        if (isGameActivity(activity)) FPAPI.get().onPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityResumed for Activity " + activity.getLocalClassName());
        if (isGameActivity(activity)) FPAPI.get().onResume(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStarted for Activity " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStopped for Activity " + activity.getLocalClassName());
        if (isGameActivity(activity)) FPAPI.get().activityWasStopped();
    }

    private boolean isGameActivity(Activity activity) {
        // Compared by hash code, so only the instance last recorded in onActivityCreated, or at
        // construction, counts.
        return ( activity.hashCode() == mGameActivityHashCode );
    }

}
