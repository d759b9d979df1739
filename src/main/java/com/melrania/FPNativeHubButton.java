/*
 * Builds a hub button as an ImageView laid over the activity's root view and opens the hub when it
 * is tapped. create() loads an image for the current partner, overlays a notification badge until
 * the current account has opened the hub, and crops and scales the image to one screen edge.
 * showHubButton() then adds the view with a slide-in animation, or slides it out and removes it.
 * All state is static and shared: refreshHubButton() hides the button, and when the slide-out ends
 * finishRefreshHubButton() resets, recreates and re-shows it if the stored flag is "true".
 */
package com.melrania;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

import org.json.JSONObject;

public class FPNativeHubButton {

    private static final String TAG = "FPNativeHubButton";

    /**
     * The single button view; null until create() succeeds and again after reset().
     */
    static private ImageView mImageView = null;
    /**
     * True from when showHubButton adds the view to the window until the slide-out animation
     * removes it; the show, refresh and touch paths all branch on it.
     */
    static private boolean mImageViewHasBeenAdded = false;
    /**
     * Full-size wrapper used only in portrait, so the button can be aligned to the bottom edge; it
     * is removed together with the button.
     */
    static private RelativeLayout mRelativeLayoutPortrait = null;
    /**
     * Set when a hide starts its animation and cleared at the end of that animation; a second hide
     * while it is set returns at once.
     */
    static private boolean mHubButtonAnimationOffInProgress = false;
    /**
     * Set by refreshHubButton and cleared at the end of finishRefreshHubButton, or when
     * showHubButton is called before the view exists.
     */
    static private boolean mHubButtonRefreshInProgress = false;
    static private long mLastClickTime = 0; // used to prevent clicking hub button too fast and opening the hub more than once
    /**
     * Records whether the current bitmap carries the badge, so showHubButton can tell whether
     * create() must rebuild it.
     */
    static private boolean mNotificationIsShowingOnNativeHubButton = false;

    /**
     * Draws bitmap2 over bitmap1 at the origin onto a new bitmap with bitmap1's size and config;
     * any part of bitmap2 beyond those bounds is clipped.
     */
    static private Bitmap overlay(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap bOutput = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());
        Canvas canvas = new Canvas(bOutput);
        canvas.drawBitmap(bitmap1, new Matrix(), null);
        canvas.drawBitmap(bitmap2, new Matrix(), null);
        return bOutput;
    }

    /**
     * Builds a new view with its image and touch handler but adds it to no layout, which is left
     * to showHubButton. If the image can't be loaded, it logs or returns and leaves mImageView as
     * it was.
     */
    public static void create() {
        // A freshly built view is not in the window yet, so the flag must be false or
        // showHubButton would skip adding it.
        mImageViewHasBeenAdded = false; // just in case

        Bitmap bitmapOrig;
        try {
            bitmapOrig = getHubButtonBitmap();
            if (bitmapOrig == null) {
                return;
            }

            // The badge is shown only before the first hub open; if the badge image is missing,
            // the plain image is used and the flag keeps its value.
            if (!hasHubBeenOpened()) {
                Bitmap bitmapNotification = getNotificationBitmap();
                if (bitmapNotification != null) {
                    bitmapOrig = overlay(bitmapOrig, bitmapNotification);
                    mNotificationIsShowingOnNativeHubButton = true;
                }
            } else {
                mNotificationIsShowingOnNativeHubButton = false;
            }
        } catch(Exception e) {
            FPAPI.fpLog('e', TAG, "Exception thrown in FPNativeHubButton::create: "+e.getMessage());
            return;
        }
        // Cropping runs after the overlay, so the badge is cut to the same strip as the button.
        Bitmap bitmapFinal = cropAndScaleBitmap(bitmapOrig);

        mImageView = new ImageView(FPAPI.get().getActivity());
        mImageView.setImageBitmap(bitmapFinal);

        // set click handler
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                boolean bDidConsumeEvent = true;

                // while the hub button is being torn down and re-created, consume every event without acting on it
                if (mHubButtonRefreshInProgress) {
                    bDidConsumeEvent = true;
                } else {
                    final int actionMasked = ev.getActionMasked();
                    switch (actionMasked) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                            // just consume every event to prevent a button press from going DOWN on one button and UP on another
                            bDidConsumeEvent = true;
                            break;
                        // ACTION_UP and any other unlisted action land here.
                        default:
                            // first, check whether event position needs to be restricted to the space related to hub button
                            Rect r = new Rect();
                            view.getHitRect(r);
                            int visibleRectTop = 0;
                            int visibleRectBottom = 0;
                            int visibleRectLeft = 0;
                            int visibleRectRight = 0;
                            if (FPAPI.get().getIsLandscape()) {
                                // The hit zone is the middle fifth of the view along its long
                                // axis, computed from the hit rect's far edge. For example, with
                                // r.bottom = 1003 in landscape, 1003/5 = 200, giving a zone of Y
                                // in (400, 600).
                                visibleRectTop    = r.bottom / 5 * 2;
                                visibleRectBottom = r.bottom / 5 * 3;
                            } else {
                                visibleRectLeft   = r.right / 5 * 2;
                                visibleRectRight  = r.right / 5 * 3;
                            }

                            float fY = ev.getY();
                            float fX = ev.getX();

                            // only detect event if Y position is in the hub button part of the bitmap in landscape mode and X in portrait mode
                            if ((FPAPI.get().getIsLandscape() && (fY > visibleRectTop) && (fY < visibleRectBottom))
                                    ||
                                    (!FPAPI.get().getIsLandscape() && (fX > visibleRectLeft) && (fX < visibleRectRight))) {

                                // mLastClickTime starts at 0 and reset() returns it to 0, so the
                                // first click always passes. For example, a click at t=10,000 ms
                                // followed by one at 11,500 gives a gap of 1,500, so the second is
                                // ignored. The stored time stays at 10,000, so a click at 12,100
                                // is accepted.
                                Long nowTime = System.currentTimeMillis();
                                if ((nowTime - mLastClickTime) < 2000) {
                                    // ignore clicks within 2 seconds of the previous one
                                    bDidConsumeEvent = false;
                                } else {
                                    mLastClickTime = nowTime;
                                    // The hub is marked as opened before it is opened, so the next
                                    // create or show drops the badge.
                                    setStorageValueOnClick();

                                    JSONObject openHubData = new JSONObject();
                                    FPAPI.get().openHub("", openHubData);
                                    bDidConsumeEvent = true;
                                }
                            } else { // event position didn't fall in the valid set of values
                                bDidConsumeEvent = false;
                            }
                            break;
                    }
                }
                // Returning false lets the touch fall through to views underneath the button.
                return bDidConsumeEvent;
            }
        });

    }

    /**
     * When bShow is true, adds the view and slides it in; when false, slides it out and removes it
     * when the animation ends. setHubButtonStorageState saves the requested state, which
     * checkPendingRequest and finishRefreshHubButton read to show the button later.
     */
    static public void showHubButton(boolean bShow, boolean setHubButtonStorageState) {
        if (!bShow) {
            if (mHubButtonAnimationOffInProgress) return;
            // only a button in the window, with no splash over it, runs the hide animation whose end clears this
            mHubButtonAnimationOffInProgress = mImageViewHasBeenAdded && !SendingScreen.isSplashShowing();
        }

        int animationDuration = 300;
        // If the button is already showing, a show call only completes a pending refresh.
        if ((bShow) && mImageViewHasBeenAdded) {
            if (mHubButtonRefreshInProgress) {
                finishRefreshHubButton();
            } // else the hub button is already showing and we don't have to do anything
        } else {
            if (setHubButtonStorageState) {
                Storage.setState("native", FPAPI.STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY, bShow ? "true" : "false");
            }
            // Showing is deferred: the saved flag lets checkPendingRequest show the button later.
            // The refresh flag is cleared so that later call isn't blocked.
            if (mImageView == null || SendingScreen.isSplashShowing()) {
                FPAPI.fpLog('d', TAG, "showHubButton() call made too early. Will show it later.");
                mHubButtonRefreshInProgress = false;
            } else if (bShow) {
                Boolean bShouldShowNotification = !hasHubBeenOpened();
                // Rebuilds when the badge state has changed since create(). For example, if the
                // hub was opened after the button was built, the bitmap still has the badge, so
                // create() runs again.
                if ((!bShouldShowNotification && mNotificationIsShowingOnNativeHubButton) ||
                        (bShouldShowNotification && !mNotificationIsShowingOnNativeHubButton)) {
                    create();
                }

                // The view stays invisible until the animation ends, when the listener below makes
                // it visible.
                mImageView.setVisibility(View.INVISIBLE); // hide it until the animation ends
                RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (FPAPI.get().getIsLandscape()) {
                    mImageView.setLayoutParams(parentParams);

                    // In landscape the view is added straight to the root view at wrap-content
                    // size.
                    ViewGroup parent = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
                    parent.addView(mImageView);
                } else { //portrait
                    mRelativeLayoutPortrait = new RelativeLayout(FPAPI.get().getActivity());
                    RelativeLayout.LayoutParams innerListParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    mRelativeLayoutPortrait.setLayoutParams(innerListParams);
                    parentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    mImageView.setLayoutParams(parentParams);

                    mRelativeLayoutPortrait.addView(mImageView);
                    ViewGroup parent = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
                    parent.addView(mRelativeLayoutPortrait);
                }
                mImageViewHasBeenAdded = true;

                TranslateAnimation ta;
                // The view slides in by one full width from the left in landscape, or by one full
                // height from below in portrait.
                if (FPAPI.get().getIsLandscape()) {
                    ta = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                } else { // portrait
                    ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                }

                ta.setDuration(animationDuration);
                // The listener keeps this exact view, because create() or reset() can replace
                // mImageView before the animation ends.
                final ImageView ivFinal = mImageView;
                ta.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        ivFinal.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationStart(Animation animation) {}
                });
                ivFinal.startAnimation(ta);
            } else { // bShow is false

                TranslateAnimation ta;
                // These are the reverse of the show motions, ending one width to the left or one
                // height below.
                if (FPAPI.get().getIsLandscape()) {
                    ta = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                } else { // portrait
                    ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                }

                ta.setDuration(animationDuration);
                final ImageView ivFinal = mImageView;
                ta.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        ivFinal.setVisibility(View.INVISIBLE);

                        // The orientation at the end of the animation decides which parent the
                        // view is removed from.
                        if (FPAPI.get().getIsLandscape()) {
                            ViewGroup parent = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
                            parent.removeView(ivFinal);
                        } else { // portrait
                            mRelativeLayoutPortrait.removeView(ivFinal);
                            ((ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView()).removeView(mRelativeLayoutPortrait);
                        }
                        mImageViewHasBeenAdded = false;

                        // During a refresh the new button is built only after the old one has left
                        // the window.
                        if (mHubButtonRefreshInProgress) {
                            finishRefreshHubButton();
                        }
                        FPAPI.get().pollWebViewsAnimateFrameQueue();

                        // Cleared last, so another hide is accepted only after the removal has
                        // finished.
                        mHubButtonAnimationOffInProgress = false;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                ivFinal.startAnimation(ta);
            }
        }
    }

    /**
     * Shows the button when the saved flag is "true" and no refresh is running; a missing flag or
     * any other value does nothing. It passes false so the saved flag is not rewritten.
     */
    static void checkPendingRequest() {
        String strShowHubButtonImageView = Storage.getState("native", FPAPI.STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY);
        if (strShowHubButtonImageView !=null) {
            boolean bShowHubButtonImageView = false;
            if ((strShowHubButtonImageView.compareTo("true")==0)) {
                bShowHubButtonImageView =true;
            }
            if ( bShowHubButtonImageView && !mHubButtonRefreshInProgress) {
                showHubButton(bShowHubButtonImageView, false);
            }
        }
    }

    static public boolean isImageViewAdded() {
        return mImageViewHasBeenAdded;
    }

    /**
     * Hides the FP activity and starts a refresh; a call made while a refresh is already running
     * is ignored. If the button is showing, it is slid out first, and the end of that animation
     * calls finishRefreshHubButton.
     */
    static public void refreshHubButton() {
        if (!mHubButtonRefreshInProgress) {
            FPAPI.get().showFPActivity(false);
            mHubButtonRefreshInProgress = true;
            if (isImageViewAdded()) {
                showHubButton(false, false);
            } else {
                // the button isn't showing, so complete the refresh now
                finishRefreshHubButton();
            }
        }
    }

    /**
     * Runs in a fixed order: reset() drops the old references, create() builds a new view, and the
     * view is shown only if the saved flag is "true". The refresh flag is cleared last.
     */
    static private void finishRefreshHubButton() {
        reset();
        create();
        String strShowHubButtonImageView = Storage.getState("native", FPAPI.STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY);
        if (strShowHubButtonImageView != null && (strShowHubButtonImageView.compareTo("true") == 0)) {
            showHubButton(true, false);
        }
        mHubButtonRefreshInProgress = false;
    }

    /**
     * Clears references without removing any view from the window; finishRefreshHubButton calls it
     * only after the old view has been removed or was never added.
     */
    static public void reset() {
        mImageView = null;
        mImageViewHasBeenAdded = false;
        mRelativeLayoutPortrait = null;
        mLastClickTime = 0;
        mNotificationIsShowingOnNativeHubButton = false;
    }

    /**
     * Reads a per-account key, "bFirstOpenHub" followed by person_id, from the native store. If
     * the key is absent there, the value is copied from the "app" store into the native store, so
     * later reads use only the native store. parseBoolean gives false for null and for any text
     * other than "true", ignoring case.
     */
    static private boolean hasHubBeenOpened() {
        String person_id = Storage.getState("account", "person_id");
        final String keyName = "bFirstOpenHub" + person_id;

        boolean bFirstOpenHub = false;
        String nativeState = Storage.getState("native", keyName);
        if (nativeState != null) {
            bFirstOpenHub = Boolean.parseBoolean(nativeState);
        } else {
            String jsState = Storage.getState("app", keyName);
            bFirstOpenHub = Boolean.parseBoolean(jsState);
            Storage.setState("native", keyName, bFirstOpenHub ? "true" : "false");
        }

        return bFirstOpenHub;
    }


    /**
     * Marks both the native and the app store as opened, writing only to a store whose value is
     * not already "true".
     */
    static private void setStorageValueOnClick() {
        String person_id = Storage.getState("account", "person_id");
        final String keyName = "bFirstOpenHub" + person_id;

        String nativeState = Storage.getState("native", keyName);
        boolean bFirstOpenHub = Boolean.parseBoolean(nativeState);
        if (!bFirstOpenHub) {
            Storage.setState("native", keyName, "true");
        }

        String jsState = Storage.getState("app", keyName);
        bFirstOpenHub = Boolean.parseBoolean(jsState);
        if (!bFirstOpenHub) {
            Storage.setState("app", keyName, "true");
        }
    }

    /**
     * Keeps a 143-pixel strip: the rightmost columns in landscape or the top rows in portrait. The
     * source must be at least that size along the cropped axis. The strip is then scaled to fill
     * the screen's length along that edge.
     */
    static private Bitmap cropAndScaleBitmap(Bitmap bitmapOrig) {
        int widthAfterCrop;
        int heightAfterCrop;

        int widthOrig = bitmapOrig.getWidth();
        int heightOrig = bitmapOrig.getHeight();

        int NAVIGATION_BAR_WIDTH = 143;
        Bitmap bitmapCropped;
        if (FPAPI.get().getIsLandscape()) {
            bitmapCropped = Bitmap.createBitmap(bitmapOrig, widthOrig - NAVIGATION_BAR_WIDTH, 0, NAVIGATION_BAR_WIDTH, heightOrig);
        } else {
            bitmapCropped = Bitmap.createBitmap(bitmapOrig, 0, 0, widthOrig, NAVIGATION_BAR_WIDTH);
        }

        widthAfterCrop = bitmapCropped.getWidth();
        heightAfterCrop = bitmapCropped.getHeight();

        Point screenSize = new Point();
        FPAPI.get().getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);

        int screenWidth = 0;
        int screenHeight = 0;

        int finalWidth = 0;
        int finalHeight = 0;

        // For example, in portrait an image 750 px wide is cropped to 750x143; on a screen 1080 px
        // wide the height becomes 143*1080/750 = 205 after integer division. Landscape gives the
        // same result with the axes swapped.
        if (FPAPI.get().getIsLandscape()) {
            screenHeight = screenSize.y;
            finalWidth = widthAfterCrop * screenHeight / heightAfterCrop;
            finalHeight = screenHeight;
        } else {
            screenWidth = screenSize.x;
            finalWidth = screenWidth;
            finalHeight = heightAfterCrop * screenWidth / widthAfterCrop;
        }

        // scale the cropped strip to the screen height (landscape) or screen width (portrait), keeping its aspect ratio
        Bitmap bitmapFinal = Bitmap.createScaledBitmap(bitmapCropped, finalWidth, finalHeight, true);

        return bitmapFinal;
    }

    static private Bitmap getNotificationBitmap() {
        String notificationFileName = FPAPI.get().getIsLandscape() ? "notification-rotate.png" : "notification.png";

        return getBitmapFromHubAssets(notificationFileName);
    }

    static private Bitmap getHubButtonBitmap() {
        String hubButtonFileName = FPAPI.get().getIsLandscape() ? "nav-bg-rotate@2x.png" : "nav-bg@2x.png";

        return getBitmapFromHubAssets(hubButtonFileName);
    }

    /**
     * Builds the path assets root + "/hub/images[_partner]/" + fileName, using plain "images" when
     * the partner is "fingerprint". If that path can't be opened, it retries with the plain
     * "images" folder. Any exception, such as a missing partner value, makes it return null.
     */
    static private Bitmap getBitmapFromHubAssets(String fileName) {
        Bitmap bitmap = null;
        try {
            String imagesPath;
            imagesPath = "images";
            String partner = Storage.getState("app", "partner");
            if (partner.compareTo("fingerprint") != 0) {
                imagesPath += "_"+partner;
            }

            Uri myAssetsImageUri = Uri.parse(Config.GetAssetsRoot() + "/hub/" + imagesPath + "/" + fileName);
            InputStream imageStream = null;
            try {
                imageStream = FPAPI.get().getActivity().getContentResolver().openInputStream(myAssetsImageUri);
            } catch (Exception e) {
                // fall back to the default images folder
                imagesPath = "images";
                myAssetsImageUri = Uri.parse(Config.GetAssetsRoot() + "/hub/" + imagesPath + "/" + fileName);
                imageStream = FPAPI.get().getActivity().getContentResolver().openInputStream(myAssetsImageUri);
            }
            bitmap = BitmapFactory.decodeStream(imageStream);

            imageStream.close();
        } catch(Exception e) {
            FPAPI.fpLog('e', TAG, "Exception thrown in FPNativeHubButton::getBitmapFromHubAssets(), " + e.getMessage());
            bitmap = null;
        }

        return bitmap;
    }

    static public boolean hubButtonRefreshInProgress() {
        return mHubButtonRefreshInProgress;
    }
}
