package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fpserver.FingerprintServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ServerJobsTest extends AppTestBase {

    /**
     * Every call to the Localytics session is logged with its key first, so the checks can tell
     * the app-key session from the network-key one.
     */
    private static String localytics() {
        return ShadowLog.getLogsForTag("Localytics").toString();
    }

    /**
     * Gives "" when no dialog has been shown, so contains() checks need no null test.
     */
    private static String alert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void bootstrapStoresKeysAndTagsQueuedMetricsThenNewOnesAtOnce() throws Exception {
        Fingerprint.GetAPI().metric("early", new JSONObject().put("level", "1"));
        Fingerprint.GetAPI().metricScreen("title");
        launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return localytics().contains("tagScreen title"); }
        });

        assertEquals("kidsatoz", Storage.getState("app", "appId"));
        assertEquals("LOCALYTICS_APP_KEY", Storage.getState("app", "localytics"));
        assertTrue(localytics().contains("LOCALYTICS_APP_KEY open"));
        assertTrue(localytics().contains("YOUR_LOCALYTICS_NETWORK_KEY open [kidsatoz]"));
        assertTrue(localytics().contains("LOCALYTICS_APP_KEY tagEvent early {level=1}"));
        assertTrue(localytics().contains("YOUR_LOCALYTICS_NETWORK_KEY tagEvent early {level=1} [kidsatoz]"));

        Fingerprint.GetAPI().metric("late", new JSONObject());
        assertTrue(localytics().contains("LOCALYTICS_APP_KEY tagEvent late {}"));
        assertEquals("", alert());
    }

    @Test
    public void appIdOtherThanGameIdAlerts() throws Exception {
        server.addGame("com.melrania.KidsAtoZ", "othergame", "KEY");
        launch();
        waitFor(new Callable<Boolean>() {
            // The poll idles the main looper each time, so an alert posted there gets shown.
            public Boolean call() { idle(); return alert().contains("game_id is incorrect in manifest"); }
        });
    }

    @Test
    public void unknownPackageShowsBootstrapAlert() throws Exception {
        // A fresh server knows no games, so the catalog answers an empty object for this package.
        server.stop();
        server = new FingerprintServer().start();
        launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { idle(); return alert().contains("game_id and/or the package id is incorrect"); }
        });
    }

    @Test
    public void contentUpdateIsDownloadedUnzippedThenAppliedOnResume() throws Exception {
        server.addPackage("hub", "1.1", Collections.singletonMap("index_android.html", "<html>updated hub</html>"));
        holdTasks();
        launch();
        runTasks(); // Catalog and GetUpdates; the download starts

        // The answer looks like FPNativeCallback(7, {...}, true). Splitting on ", " gives
        // ["FPNativeCallback(7", "{...}", "true)"], so index 1 is the JSON as long as it holds no
        // ", ".
        JSONObject state = new JSONObject(page(1, "NativeUpdater", "getState").split(", ")[1]).getJSONObject("result");
        assertEquals(NativeUpdaterState.kDownload, state.getInt("stage"));
        assertEquals(0, state.getInt("percent"));
        // The server says minor when the client's major number equals the package's, here 1.
        assertEquals("minor", state.getJSONArray("updates").getJSONObject(0).getString("layer"));

        runTasks(); // download; the unzip starts
        runTasks(); // unzip; the session ends
        // The stage kept after the session ends is kApply. The hub files still hold the packaged
        // text until the next resume.
        assertNull(NativeUpdater.gUpdaterState);
        assertEquals(NativeUpdaterState.kApply, new NativeUpdaterState().getStage());
        assertTrue(Helper.getText("hub/index_android.html").contains("Stand-in"));

        // The update is applied only on resume: version 1.1 goes under minor, and the layer page
        // is rebuilt from the new index file.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals("1.1", Updater.getVersions().getJSONObject("minor").getString("hub"));
        assertEquals("<html>updated hub</html>", Helper.getText("hub/index__NAME__login.html_fp_UNIQUE_1"));
    }

    @Test
    public void failedDownloadEndsSessionAndAppliesNothing() throws Exception {
        server.addPackage("hub", "2.0", Collections.singletonMap("index_android.html", "<html>new hub</html>"));
        holdTasks();
        launch();
        runTasks();
        // Stopping the server between steps makes the download fail.
        server.stop();
        runTasks();

        assertNull(NativeUpdater.gUpdaterState);
        // The stage stays at kDownload, and nothing is written under major/hub even after a
        // resume.
        assertEquals(NativeUpdaterState.kDownload, new NativeUpdaterState().getStage());
        controller.pause().stop().restart().resume();
        runTasks();
        assertFalse(new File(Updater.getPath("major/hub")).exists());
        assertTrue(Helper.getText("hub/index_android.html").contains("Stand-in"));
    }

    @Test
    public void sessionEndedDuringGetUpdatesDropsItsAnswer() throws Exception {
        server.addPackage("hub", "2.0", Collections.singletonMap("index_android.html", "<html>new hub</html>"));
        holdTasks();
        launch();
        // Ending the session before the queued GetUpdates runs must drop its answer. The stage
        // then stays at kGetUpdates.
        page(1, "NativeUpdater", "endUpdateSession");
        runTasks(); // Catalog, and the cancelled GetUpdates
        assertNull(NativeUpdater.gUpdaterState);
        assertEquals(NativeUpdaterState.kGetUpdates, new NativeUpdaterState().getStage());
    }

    private static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            out.write(b);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void uploadReachesServerAndGameGetsUrl() throws Exception {
        launch();
        final int id = Fingerprint.GetAPI().upload("png", "picture bytes".getBytes());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return gameLog().contains("\"method\":\"onUploadComplete\",\"arguments\":[" + id + ",true,"); }
        });

        Matcher m = Pattern.compile("onUploadComplete\",\"arguments\":\\[" + id + ",true,\"([^\"]+)\"").matcher(gameLog());
        assertTrue(m.find());
        String url = m.group(1).replace("\\/", "/");
        assertTrue(url, url.startsWith(server.url()) && url.endsWith(".png"));
        assertEquals("picture bytes", new String(get(url)));

        // The server rejects an empty upload with 400, and the game must then get false.
        final int failed = Fingerprint.GetAPI().upload("png", new byte[0]);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return gameLog().contains("\"arguments\":[" + failed + ",false,"); }
        });
    }

    @Test
    public void hubFileUploadReportsProgressThenUrl() throws Exception {
        launch();
        File file = new File(FPFileUpload.createTempImageFilePath());
        FileOutputStream out = new FileOutputStream(file);
        out.write("jpeg bytes".getBytes());
        out.close();
        int fileId = FPFileUpload.putFilePath(file.getPath());

        // Callbacks are gathered across polls: the first comes back from the call itself, the rest
        // from callbacks(2).
        final StringBuilder got = new StringBuilder(page(2, "Helper", "uploadFile", fileId, "/upload/photo"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { got.append(callbacks(2)); return got.toString().contains("\"url\""); }
        });

        // Progress starts at 0 with true as the last argument. The final callback carries 100, the
        // URL and false.
        assertTrue(got.toString(), got.toString().contains("FPNativeCallback(7, {\"result\":{\"progress\":\"0\"}}, true)"));
        Matcher m = Pattern.compile("\\{\"result\":\\{\"progress\":\"100\",\"url\":\"([^\"]+)\"\\}\\}, false\\)").matcher(got);
        assertTrue(got.toString(), m.find());
        assertEquals("jpeg bytes", new String(get(m.group(1).replace("\\/", "/"))));

        // two uploads at once: each page gets its own answer
        holdTasks();
        page(2, "Helper", "uploadFile", fileId, "/upload/photo");
        page(3, "Helper", "uploadFile", fileId, "/upload/photo");
        runTasks();
        assertTrue(callbacks(2).contains("\"url\""));
        assertTrue(callbacks(3).contains("\"url\""));
    }

    @Test
    public void pushTokenIsRegisteredForGameAndDevice() throws Exception {
        launch();
        Fingerprint.GetAPI().storePushNotificationToken("reg42");
        final String device = DeviceId.get(activity);
        waitFor(new Callable<Boolean>() {
            // The server stores the token with a GCM_ prefix, keyed by game and device.
            public Boolean call() { return "GCM_reg42".equals(server.pushToken("kidsatoz", device)); }
        });
    }

    @Test
    public void updaterCallsForHubPage() throws Exception {
        server.addPackage("hub", "1.0", Collections.singletonMap("index_android.html", "<html>same hub</html>"));
        holdTasks();
        launch();
        runTasks();
        String zip = server.url() + "/updates/hub-1.0.zip";

        page(2, "Updater", "download", zip, "dl/hub.zip");
        runTasks();
        // Updater calls answer 100 on success and -1 on failure, here a 404 for an unknown zip.
        assertTrue(callbacks(2).endsWith("FPNativeCallback(7, {\"result\":100}, false)\n"));
        page(2, "Updater", "unzip", "dl/hub.zip", "dl/out");
        runTasks();
        assertTrue(callbacks(2).endsWith("FPNativeCallback(7, {\"result\":100}, false)\n"));
        page(2, "Updater", "download", server.url() + "/updates/none.zip", "dl/none.zip");
        runTasks();
        assertTrue(callbacks(2).endsWith("FPNativeCallback(7, {\"result\":-1}, false)\n"));

        // The overlay moves the unzipped folder into minor/hub, so the source is gone afterwards.
        assertEquals("FPNativeCallback(7, {\"result\":true}, false)\n", page(2, "Updater", "overlayDirectory", "minor/hub", "dl/out/hub"));
        assertTrue(new File(Updater.getPath("minor/hub/index_android.html")).exists());
        assertFalse(new File(Updater.getPath("dl/out/hub")).exists());
        page(2, "Updater", "replaceDirectory", "major/hub", "minor/hub");
        assertFalse(new File(Updater.getPath("minor/hub")).exists());
        // Versions are read from the moved folder's version.txt, here 1.0.
        assertTrue(page(2, "Updater", "getVersions").contains("\"major\":{\"hub\":\"1.0\"}"));
        page(2, "Updater", "deletePath", "major");
        assertFalse(new File(Updater.getPath("major")).exists());

        // paths that leave the cache
        assertEquals("FPNativeCallback(7, {\"result\":false}, false)\n", page(2, "Updater", "deletePath", "../FPStorage"));
        assertTrue(new File(Updater.getPath("../FPStorage/app")).exists());
        page(2, "Updater", "download", zip, "../escape.zip");
        assertTrue(tasks.isEmpty());
        assertEquals("FPNativeCallback(7, {\"result\":false}, false)\n", page(2, "Updater", "replaceDirectory", "../x", "dl"));

        // a new seed version with no seed cache yet is stored on the next restart
        Helper.deleteDirectory(new File(Updater.getPath("seed")));
        activity.getSharedPreferences("FPSEED", 0).edit().clear().commit();
        page(2, "Updater", "refresh");
        assertEquals(Updater.getVersions().getJSONObject("seed").toString(), activity.getSharedPreferences("FPSEED", 0).getString("version", null));
    }
}
