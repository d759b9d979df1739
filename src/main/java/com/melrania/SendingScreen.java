/*
 * Manages two full-screen overlays placed at the root view of an activity's window: a dimmed busy
 * screen with a spinner and a text label, and a white native splash image. Callers push and pop
 * labels with showSendingScreen. The busy screen shows the newest label while any labels remain or
 * while web views are starting. refreshVisibility hides it whenever the splash is up or the API
 * says nothing may be shown. create() must run first, because the busy-screen methods dereference
 * gSendingScreen.
 */
package com.melrania;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;

public class SendingScreen {
    
    private static final String TAG = "SendingScreen";

    private static ViewGroup gSendingScreen;
    /**
     * Set by addSendingScreenView and cleared by removeSendingScreenView, so the view is added or
     * removed only once each.
     */
    private static boolean gSendingScreenAdded = false;
    
    private static ViewGroup gNativeSplash;
    
    /**
     * Labels from nested show requests; the last one is displayed, and an empty stack means the
     * busy screen should go away.
     */
    private static LinkedList<String> gSendingScreenLabelStack = new LinkedList<String>();

    static boolean gbSendingScreenVisible = false;
    static boolean gbStartingWebViews = false;
    static boolean gbHideNativeSplashRequested = false;
    
    static void create() {
        gbSendingScreenVisible = false;
        Activity activity = FPAPI.get().getActivity();
        gSendingScreen = new RelativeLayout(activity);
        
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams myLayoutParams = new RelativeLayout.LayoutParams(width, height);
        gSendingScreen.setLayoutParams(myLayoutParams);
        
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        
        progressBar.setPadding(10, 10, 10, 10);
        // The id lets the label be placed below the spinner with the BELOW rule.
        progressBar.setId(999);

        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView sendingLabel = new TextView(activity);
        sendingLabel.setText("Sending...");

        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.addRule(RelativeLayout.CENTER_IN_PARENT);
        p2.addRule(RelativeLayout.BELOW, 999);

        gSendingScreen.addView(progressBar, p1);
        // Added in this order, so child index 1 is the label that showSendingScreen and reset look
        // up.
        gSendingScreen.addView(sendingLabel, p2);

        // swallow taps so they do not reach the views underneath
        gSendingScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            }});
    }
    public static void bringToFront() {
        if (gSendingScreen != null) {
            gSendingScreen.bringToFront();
        }
    }
    public static void refreshVisibility() {
        boolean bCanBeVisible = FPAPI.get().canBeVisible();
        boolean visible = false;
        // While the native splash is on screen, it is kept on top and the busy screen stays
        // hidden.
        if (gNativeSplash != null){
            bCanBeVisible = false;
            gNativeSplash.bringToFront();
        }

        if ((gbSendingScreenVisible || gbStartingWebViews) && bCanBeVisible) {
            visible = true;
        }
        
        gSendingScreen.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            addSendingScreenView();
        }
    }
    /**
     * For example, show A, then show B, then hide leaves [A], so the label switches back to A; one
     * more hide empties the stack and removes the view.
     */
    public static void showSendingScreen(Boolean bShow, String s) {
        if (bShow) {
            gSendingScreenLabelStack.add(s);
        } else {
            gSendingScreenLabelStack.pollLast();
        }

        String label = null;
        if (gSendingScreenLabelStack.size() > 0) {
            label = gSendingScreenLabelStack.getLast();
        }
        
        if (label == null)  {
            gbSendingScreenVisible = false;
            removeSendingScreenView();
        } else {
            gbSendingScreenVisible = true;
            TextView tv = (TextView)gSendingScreen.getChildAt(1);
            tv.setText(label);
            addSendingScreenView();
        }
        
        refreshVisibility();
    }
    public static void removeSendingScreenView() {
        ViewGroup parent = (ViewGroup) gSendingScreen.getParent();
        if (gSendingScreenAdded) {
            gSendingScreenAdded = false;
                    parent.removeView(gSendingScreen);
        }
    }
    public static void addSendingScreenView() {
        // Attaches to the FP activity when it is resumed, otherwise to the main activity, at the
        // root of its window's decor view.
        Activity activity = FPAPI.get().isFPActivityResumed() ? FPAPI.getFPActivity() : FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (!gSendingScreenAdded) {
            // 0x80000000 is black at about half opacity, which dims what lies underneath.
            int color = 0x80000000;
            gSendingScreen.setBackgroundColor(color);
            gSendingScreenAdded = true;
                    parent.addView(gSendingScreen);
        }
        gSendingScreen.bringToFront();
    }
    /**
     * Moves an already attached busy screen to whichever activity is now in front; with no parent
     * there is nothing to move.
     */
    public static void reattach() {
      ViewGroup oldParent = (ViewGroup) gSendingScreen.getParent();
      if (oldParent == null) return;
      Activity activity = FPAPI.get().isFPActivityResumed() ? FPAPI.getFPActivity() : FPAPI.get().getActivity();
      ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
      if (oldParent != parent) {
          oldParent.removeView(gSendingScreen);
          parent.addView(gSendingScreen);
      }
    }
    /**
     * Drops all pending labels and any splash-hide request, then re-evaluates visibility and
     * blanks the label.
     */
    public static void reset() {
        gSendingScreenLabelStack.clear();
        gbSendingScreenVisible = false;
        gbHideNativeSplashRequested = false;
        refreshVisibility();
        TextView tv = (TextView)gSendingScreen.getChildAt(1);
        tv.setText("");
    }

    // Marks whether the web views are starting and notifies the API delegate of the loading state.
    static void setStartingWebViews(boolean bStarting) {
        APIDelegateBridge aDelegate = FPAPI.get().getAPIDelegate();
        if (aDelegate != null) {
            aDelegate.onLoading(bStarting);
        }
        gbStartingWebViews = bStarting;
        refreshVisibility();
    }
    static boolean isSplashShowing() {
        return (gNativeSplash != null);
    }
    static boolean isHideNativeSplashRequested() {
        return gbHideNativeSplashRequested;
    }
    static void showNativeSplash() {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        gNativeSplash = new LinearLayout(activity);
        ((LinearLayout)gNativeSplash).setOrientation(LinearLayout.HORIZONTAL);
        
        gNativeSplash.setBackgroundColor(Color.WHITE);
        gNativeSplash.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        try {  
            ImageView splashImage = new ImageView(activity);
            splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String imageName = "splash_fingerprint_sdk";
            // If the drawable is not found, getIdentifier returns 0 and getDrawable throws; the
            // exception is caught and the splash is still added as a plain white screen.
            int        splashID   = activity.getResources().getIdentifier (imageName, "drawable", activity.getPackageName());
            Drawable   drawable   = activity.getResources().getDrawable(splashID);
            splashImage.setImageDrawable(drawable);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            gNativeSplash.addView(splashImage, lp);
            
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        parent.addView(gNativeSplash);
    }
    /**
     * Removes the splash at once, while hideNativeSplashSeparateActivity removes it after a delay.
     */
    static void hideNativeSplash() {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        parent.removeView(gNativeSplash);
        gNativeSplash = null;
    }
    static void hideNativeSplashSeparateActivity() {
        if (gNativeSplash == null) {
            return;
        } else if (FPAPI.get().webViewIsVisible("login") && !FPAPI.get().isFPActivityResumed()) {
            FPAPI.get().showFPActivity(true);
            gbHideNativeSplashRequested = true;
        } else {
            gbHideNativeSplashRequested = false;

            // The splash and its parent are captured now, so the delayed removal acts on these
            // exact views 500 ms later.
            final ViewGroup nativeSplashFinal = gNativeSplash;
            final ViewGroup parentFinal = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
            // remove the splash after a short delay:
            FPAPI.get().getUIHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    parentFinal.removeView(nativeSplashFinal);
                    gNativeSplash = null;
                    FPNativeHubButton.checkPendingRequest();
                }
            }, 500);
            
        }
    }
}
