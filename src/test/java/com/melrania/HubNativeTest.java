package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class HubNativeTest extends AppTestBase {

    /**
     * Root of the game activity's window. The hub button and the sending screen count as shown
     * only when attached under it.
     */
    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Sends a lone ACTION_UP at x 10 and mid-height, with no ACTION_DOWN before it. The result
     * says whether the view handled the touch, which is how an accepted tap is told from an
     * ignored one.
     */
    private static boolean tap(View view) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, view.getHeight() / 2, 0));
    }

    @Test
    public void nativeHubButtonShowsBadgeUntilFirstOpenAndIgnoresFastTaps() throws Exception {
        launch();
        ready();
        FPNativeHubButton.showHubButton(false, false); // under the splash, before the button exists
        page(1, "SendingScreen", "hideNativeSplash");
        Storage.setState("native", FPAPI.STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY, "true");
        page(1, "FPNativeHubButton", "refreshHubButton");

        final ImageView button = (ImageView) get(FPNativeHubButton.class, "mImageView");
        assertSame(decor(), button.getParent());
        assertTrue((Boolean) get(FPNativeHubButton.class, "mNotificationIsShowingOnNativeHubButton"));
        // Tapping needs a laid-out, visible button: tap() takes its y from getHeight(), so at
        // height 0 the touch would land at the top edge.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return button.getVisibility() == View.VISIBLE && button.getHeight() > 0; }
        });

        assertTrue(tap(button));
        assertTrue(lastJs(2).contains("openHub(\"\", {})"));
        // The first open is recorded in both the native and the app store, under the key as it
        // stands.
        assertEquals("true", Storage.getState("native", "bFirstOpenHubnull"));
        assertEquals("true", Storage.getState("app", "bFirstOpenHubnull"));
        // A second tap straight after the first must not be handled, so fast repeated taps cannot
        // open the hub twice.
        assertFalse(tap(button));

        page(1, "FPNativeHubButton", "refreshHubButton");
        // The refresh puts a new image view in the field; waiting for a different instance shows
        // the refresh has run.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return get(FPNativeHubButton.class, "mImageView") != button; }
        });
        // After the first open the badge stays off for the new button.
        assertFalse((Boolean) get(FPNativeHubButton.class, "mNotificationIsShowingOnNativeHubButton"));
        assertTrue(FPNativeHubButton.isImageViewAdded());
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitHubButtonLeavesNoEmptyContainerBehind() throws Exception {
        launch();
        ready();
        page(1, "SendingScreen", "hideNativeSplash");
        Storage.setState("native", FPAPI.STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY, "true");
        page(1, "FPNativeHubButton", "refreshHubButton");
        final ImageView button = (ImageView) get(FPNativeHubButton.class, "mImageView");
        final ViewGroup container = (ViewGroup) button.getParent();
        assertSame(decor(), container.getParent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return button.getVisibility() == View.VISIBLE && button.getHeight() > 0; }
        });

        page(1, "FPNativeHubButton", "refreshHubButton");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return get(FPNativeHubButton.class, "mImageView") != button; }
        });
        assertNull(container.getParent());
    }

    @Test
    public void splashAndSendingScreen() throws Exception {
        launch();
        ready();
        page(1, "FPAPI", "webViewShow", "login", true);
        page(1, "SendingScreen", "showSendingScreen", true, "Sending...");
        page(1, "SendingScreen", "showSendingScreen", false, "");
        ViewGroup screen = (ViewGroup) get(SendingScreen.class, "gSendingScreen");
        assertNull(screen.getParent());
        page(1, "SendingScreen", "showSendingScreen", true, "Sending...");
        assertSame(decor(), screen.getParent());

        // The hub moves into FPActivity's own window while it is the resumed activity.
        page(1, "SendingScreen", "hideNativeSplashSeparateActivity");
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FPActivity.class.getName(), started.getComponent().getClassName());
        // This order follows Android: the old activity pauses, the new one resumes, then the old
        // one stops.
        controller.pause();
        ActivityController<FPActivity> fpController = Robolectric.buildActivity(FPActivity.class, started).setup();
        FPActivity fp = fpController.get();
        controller.stop();
        // Runs main-looper work posted up to 500 ms ahead, so the layers have moved before their
        // root views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View fpDecor = fp.getWindow().getDecorView();
        assertSame(fpDecor, FPAPI.gWebView[1].getRootView());
        assertSame(fpDecor, screen.getRootView());
        assertFalse(SendingScreen.isSplashShowing());
        page(1, "SendingScreen", "showSendingScreen", true, "Saving...");
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("Saving...", ((TextView) screen.getChildAt(1)).getText().toString());
        page(1, "SendingScreen", "showSendingScreen", false, "");
        page(1, "SendingScreen", "showSendingScreen", false, "");
        assertNull(screen.getParent());
        page(1, "SendingScreen", "showSendingScreen", true, "Saving...");
        assertSame(fpDecor, screen.getRootView());
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("Saving...", ((TextView) screen.getChildAt(1)).getText().toString());

        // Login hidden: FPActivity finishes and the layers go back to the game's window.
        page(1, "FPAPI", "webViewShow", "login", false);
        // Hiding the login page finishes FPActivity. The game activity then restarts, and its
        // resume is seen once layer 1 gets FPResume().
        fpController.pause();
        assertTrue(fp.isFinishing());
        controller.restart().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return lastJs(1).contains("FPResume()"); }
        });
        idle();
        assertSame(decor(), FPAPI.gWebView[1].getRootView());
        assertSame(decor(), screen.getParent());
        page(1, "SendingScreen", "showSendingScreen", false, "");
        page(1, "SendingScreen", "showSendingScreen", false, "");
        assertNull(screen.getParent());
        page(1, "SendingScreen", "showSendingScreen", true, "Sending...");
        assertSame(decor(), screen.getParent());
        assertEquals(View.VISIBLE, screen.getVisibility());

        // the web views restart and clear the labels; the login page's hide still hides
        FPAPI.get().stopWebViews(true);
        page(1, "SendingScreen", "showSendingScreen", false, "");
        assertNull(screen.getParent());
    }

    @Test
    public void pauseResumeDestroy() throws Exception {
        launch();
        ready();
        controller.pause();
        assertTrue(lastJs(1).contains("FPSuspend()"));
        assertTrue(ShadowLog.getLogsForTag("FingerprintConsoleMsg:Comscore").toString().contains("exitForeground"));

        controller.stop().restart().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return lastJs(1).contains("FPResume()"); }
        });

        controller.pause().stop().destroy();
        for (int c = 0; c < FPAPI.LAYER_COUNT; c++)
            assertNull(FPAPI.gWebView[c]);
    }

    @Test
    public void gameHooksReachGame() throws Exception {
        launch();
        activity.subscribeState(true);
        activity.subscribeState(false);
        activity.purchaseIAP();
        activity.callGate();
        String game = gameLog();
        assertTrue(game.contains("setSubTrue"));
        assertTrue(game.contains("setSubFalse"));
        assertTrue(game.contains("setPurchase"));
        assertTrue(game.contains("nativeParentalGate"));
    }
}
