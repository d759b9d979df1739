package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTestBase {

    @Test
    public void startsSplashLayersAndGame() throws Exception {
        launch();

        assertTrue(SendingScreen.isSplashShowing());
        // Each of these is filled in at launch and must not be empty.
        for (String key : new String[] { "model", "device_id", "game_id", "sdk_version", "partner" })
            assertTrue(key, Storage.getState("app", key).length() > 0);
        assertEquals(server.url(), Storage.getState("app", "server"));
        assertEquals("true", Storage.getState("app", "bLandscape"));
        assertEquals("true", Storage.getState("app", "bSuppressPauseScreen"));
        assertEquals("false", Storage.getState("app", "bMultiplayer"));
        // Each layer loads a content URL built from its own name plus a numeric unique suffix.
        for (int c = 0; c < FPAPI.LAYER_COUNT; c++) {
            String url = shadowOf(FPAPI.gWebView[c]).getLastLoadedUrl();
            assertTrue(url, url.matches("content://com\\.melrania\\.KidsAtoZ\\.fingerprint/hub/index__NAME__"
                    + FPAPI.names[c] + "\\.html_fp_UNIQUE_\\d+"));
        }
        assertTrue(ShadowLog.getLogsForTag("KidsAtoZGame").toString().contains("nativeInit"));
        // appId comes from the server's catalog answer, so it arrives after launch() returns.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "kidsatoz".equals(Storage.getState("app", "appId")); }
        });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitStartAlertsThatShimOrientationDiffers() throws Exception {
        launch();

        assertEquals("false", Storage.getState("app", "bLandscape"));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("does not match the bLandscape setting in fpOptions:  FPShimActivity"));
    }
}
