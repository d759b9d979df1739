package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class DeviceCallsTest extends AppTestBase {

    // The device's contacts and media providers: one row, with the columns asked for.
    public static class DeviceProvider extends ContentProvider {
        /**
         * Static and never cleared here, so values put by one test stay until overwritten.
         */
        static final Map<String, Object> row = new HashMap<String, Object>();

        public boolean onCreate() { return true; }
        /**
         * One row for any query. A projected column that row has no value for comes back null. A
         * null projection would throw at projection.length.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // FPShimActivity starts the device's picker; the picker answers with result.
    private void shimAnswers(Intent result) {
        // The first started activity must be the shim. The shim starts the picker for a result,
        // which is answered with RESULT_OK.
        Intent shimIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FPShimActivity.class.getName(), shimIntent.getComponent().getClassName());
        FPShimActivity shim = Robolectric.buildActivity(FPShimActivity.class, shimIntent).setup().get();
        Intent request = shadowOf(shim).getNextStartedActivityForResult().intent;
        shadowOf(shim).receiveResult(request, Activity.RESULT_OK, result);
    }

    private static void deviceHandles(String action, String type) {
        Intent intent = new Intent(action);
        if (type != null) intent.setType(type);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "Picker";
        // Makes the package manager resolve this action and type to an activity. Without it,
        // capture fails as in the first capture call below.
        shadowOf(activity().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Activity activity() {
        return FPAPI.get().getActivity();
    }

    private static int fileId(String callbacks) {
        // The first {"fileId":N} in the callbacks. They serve as the assertion message, so a miss
        // shows what did come back.
        Matcher m = Pattern.compile("\\{\"fileId\":(\\d+)\\}").matcher(callbacks);
        assertTrue(callbacks, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static Bitmap servedImage(int fileId) throws Exception {
        return BitmapFactory.decodeStream(activity().getContentResolver()
                .openInputStream(Uri.parse(Constants.MAGIC_URL + "/fp-temp-image/" + fileId)));
    }

    @Test
    public void friendPickerAnswersNameAndEmail() throws Exception {
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        DeviceProvider.row.put("display_name", "Ann");
        DeviceProvider.row.put("data1", "ann@example.com");
        launch();
        ready();
        page(1, "Helper", "friendPicker", "token", false, "Invite a friend");
        shimAnswers(new Intent().setData(Uri.parse("content://com.android.contacts/data/emails/1")));
        assertEquals("FPNativeCallback(7, {\"result\":{\"name\":\"Ann\",\"email\":\"ann@example.com\"}}, false)\n", callbacks(1));
    }

    @Test
    public void photoCaptureAndPickGiveScaledTurnedTempImages() throws Exception {
        Robolectric.setupContentProvider(DeviceProvider.class, "media");
        launch();
        ready();
        JSONObject photo = new JSONObject().put("video", false).put("w", 32);

        // Nothing resolves the capture intent yet, so the answer is empty and an alert is shown.
        assertEquals("FPNativeCallback(7, {}, false)\n", page(1, "FPVideoCapture", "capture", photo));
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Unable to resolve photo or video capture activity"));

        // Only w asked: the picture fits a w x w box, keeping its proportions.
        deviceHandles(MediaStore.ACTION_IMAGE_CAPTURE, null);
        page(1, "FPVideoCapture", "capture", photo);
        // 64 x 48 fit to a 32-wide box: scale 32/64 = 0.5, giving 32 x 24.
        shimAnswers(new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        Bitmap image = servedImage(fileId(callbacks(1)));
        assertEquals(32, image.getWidth());
        assertEquals(24, image.getHeight());

        File picked = new File(activity().getExternalFilesDir(null), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        DeviceProvider.row.put(MediaStore.Video.Media.DATA, picked.getPath());
        DeviceProvider.row.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
        deviceHandles(Intent.ACTION_PICK, "image/*");
        // With orientation 90 the 160 x 120 picture turns to 120 x 160, which is 3:4. The expected
        // 45 x 60 keeps that ratio: 120 × 0.375 = 45 and 160 × 0.375 = 60.
        page(1, "FPVideoCapture", "pickVideo", new JSONObject().put("video", false).put("w", 60).put("h", 80));
        shimAnswers(new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        image = servedImage(fileId(callbacks(1)));
        assertEquals(45, image.getWidth());
        assertEquals(60, image.getHeight());

        // a picked video that the provider gives no file path for
        DeviceProvider.row.put(MediaStore.Video.Media.DATA, null);
        deviceHandles(Intent.ACTION_PICK, "video/*");
        page(1, "FPVideoCapture", "pickVideo", new JSONObject().put("video", true));
        shimAnswers(new Intent().setData(Uri.parse("content://media/external/video/media/6")));
        assertEquals("FPNativeCallback(7, {}, false)\n", callbacks(1));
    }

    @Test
    public void screenCaptureGivesJpegOfWindow() throws Exception {
        launch();
        ready();
        Bitmap image = servedImage(fileId(page(1, "FPScreenCapture", "captureScreenToFile")));
        android.view.View content = activity.findViewById(android.R.id.content);
        assertEquals(content.getWidth(), image.getWidth());
        assertEquals(content.getHeight(), image.getHeight());

        // With zero size, capture gives null and no image.
        content.layout(0, 0, 0, 0);
        assertNull(FPScreenCapture.captureScreenToFile());
    }

    private FPVideo startedVideo(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, intent.getStringExtra("video_location"));
        return Robolectric.buildActivity(FPVideo.class, intent).setup().get();
    }

    @Test
    public void videoPlaysThenAnswersOnCompletionOrBack() throws Exception {
        launch();
        ready();
        page(1, "Helper", "playVideo", "content://media/video/1", false, true, true);
        FPVideo video = startedVideo("content://media/video/1");
        assertTrue(video.getIntent().getBooleanExtra("bShowVideoControls", false));
        // The VideoView is the first child of the layout, which is the first child of the content
        // view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        // Completion is fired by hand, because Robolectric plays no media.
        shadowOf((VideoView) layout.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        assertEquals("FPNativeCallback(7, {}, false)\n", callbacks(1));

        page(2, "Helper", "playVideo", "content://media/video/2", false, true, false);
        video = startedVideo("content://media/video/2");
        video.onBackPressed();
        assertTrue(video.isFinishing());
        assertEquals("FPNativeCallback(7, {}, false)\n", callbacks(2));
    }

    @Test
    public void nativeAudioStartsStopsAndCompletes() throws Exception {
        // Each sound is 500 ms long with no preparation delay. Completion comes once waitFor has
        // advanced the looper that far.
        for (String sound : new String[] { "/hub/sounds/a.mp3", "/hub/sounds/b.mp3" })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.MAGIC_URL + sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        launch();
        ready();
        final String once = page(1, "FPNativeAudioPlayer", "play", "/hub/sounds/a.mp3", false);
        // A start callback ends with true. The stop that ends a sound ends with false.
        assertTrue(once, once.contains("\"event\":\"start\"}}, true)"));
        final String id = once.replaceAll("(?s).*\"soundId\":(\\d+).*", "$1");
        final StringBuilder got = new StringBuilder();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { got.append(callbacks(1)); return got.toString().contains("{\"soundId\":" + id + ",\"event\":\"stop\"}}, false)"); }
        });

        String loop1 = page(2, "FPNativeAudioPlayer", "play", "/hub/sounds/b.mp3", true);
        String loop2 = page(3, "FPNativeAudioPlayer", "play", "/hub/sounds/b.mp3", true);
        String id1 = loop1.replaceAll("(?s).*\"soundId\":(\\d+).*", "$1");
        String id2 = loop2.replaceAll("(?s).*\"soundId\":(\\d+).*", "$1");
        // Stopped from layer 1, but the stop answer goes to layer 2, which started the sound.
        // Layer 3's loop gets nothing.
        page(1, "FPNativeAudioPlayer", "stop", Integer.parseInt(id1));
        assertEquals("FPNativeCallback(7, {\"result\":{\"soundId\":" + id1 + ",\"event\":\"stop\"}}, false)\n", callbacks(2));
        assertEquals("", callbacks(3));
        Field player = FPNativeAudioPlayer.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        // The player is taken before stopping with -1, because gActivePlayers is null afterwards.
        MediaPlayer looping = (MediaPlayer) player.get(FPNativeAudioPlayer.gActivePlayers.get(id2));
        // -1 stops every sound still playing. gActivePlayers then becomes null, not empty.
        page(1, "FPNativeAudioPlayer", "stop", -1);
        assertEquals("FPNativeCallback(7, {\"result\":{\"soundId\":" + id2 + ",\"event\":\"stop\"}}, false)\n", callbacks(3));
        assertNull(FPNativeAudioPlayer.gActivePlayers);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(looping).getState());

        // a missing sound ends at once, and nothing is left playing
        ShadowMediaPlayer.addException(DataSource.toDataSource(Constants.MAGIC_URL + "/hub/sounds/none.mp3"), new java.io.IOException("no such file"));
        String missing = page(1, "FPNativeAudioPlayer", "play", "/hub/sounds/none.mp3", false);
        // A sound that fails to load still gets a soundId and a stop, with no start.
        assertTrue(missing, missing.matches("FPNativeCallback\\(7, \\{\"result\":\\{\"soundId\":\\d+,\"event\":\"stop\"\\}\\}, false\\)\n"));
        assertNull(FPNativeAudioPlayer.gActivePlayers);
    }

    @Test
    public void helpers() throws Exception {
        launch();
        ready();
        page(1, "Helper", "openURL", "http://example.invalid/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.invalid/help", started.getDataString());

        page(1, "Helper", "mailTo", new JSONArray().put("parent@example.com"), "Hello", "Come play");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("parent@example.com", started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come play", started.getStringExtra(Intent.EXTRA_TEXT));

        page(1, "Helper", "presentAppStoreForID", "com.melrania.Monsters");
        assertEquals("market://details?id=com.melrania.Monsters", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals("FPNativeCallback(7, {\"result\":\"en\"}, false)\n", page(1, "Helper", "getDeviceLanguage"));
        assertEquals("FPNativeCallback(7, {\"result\":\"1.0\"}, false)\n", page(1, "Helper", "getText", "hub/version.txt"));

        JSONArray games = new JSONArray().put("kidsatoz").put("monsters");
        assertTrue(page(1, "Helper", "areGamesInstalled", games).contains("{\"kidsatoz\":true,\"monsters\":false}"));
        // A game that is not installed gives no answer and starts no activity.
        assertEquals("", page(1, "Helper", "launchGame", "monsters", new JSONObject()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        PackageInfo monsters = new PackageInfo();
        monsters.packageName = "com.melrania.Monsters";
        // It counts as installed only once the package has an activity with a MAIN/LAUNCHER
        // filter.
        shadowOf(activity.getPackageManager()).installPackage(monsters);
        ComponentName main = new ComponentName("com.melrania.Monsters", "com.melrania.Monsters.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertTrue(page(1, "Helper", "areGamesInstalled", games).contains("{\"kidsatoz\":true,\"monsters\":true}"));

        page(1, "Helper", "launchGame", "monsters", new JSONObject().put("from", "kidsatoz"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // Launch options go to the game as a JSON string extra.
        assertEquals("{\"from\":\"kidsatoz\"}", started.getStringExtra("launchOptions"));
        page(1, "Helper", "launchGame", "nope", new JSONObject());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("FingerprintConsoleMsg:Helper").toString().contains("Unable to find game info JSON object for: nope"));

        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowLog.getLogsForTag("Localytics").toString().contains("upload"); }
        });
        page(1, "Helper", "metric", "hubVisit", new JSONObject().put("from", "page"));
        page(1, "Helper", "metricScreen", "avatarScreen");
        String localytics = ShadowLog.getLogsForTag("Localytics").toString();
        assertTrue(localytics.contains("LOCALYTICS_APP_KEY tagEvent hubVisit {from=page}"));
        assertTrue(localytics.contains("LOCALYTICS_APP_KEY tagScreen avatarScreen"));

        // no app store on the device: the next pause and resume are not bypassed
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page(1, "Helper", "presentAppStoreForID", "com.melrania.Monsters");
        assertFalse(FPAPI.bypassPauseResume);
    }

    @Test
    public void storageForPage() throws Exception {
        launch();
        ready();
        page(1, "Storage", "setValue", "notes/k1", "v1");
        assertEquals("FPNativeCallback(7, {\"result\":\"v1\"}, false)\n", page(1, "Storage", "getValue", "notes/k1"));

        page(1, "Storage", "setState", "prefs", "sound", "on");
        assertEquals("FPNativeCallback(7, {\"result\":\"on\"}, false)\n", page(1, "Storage", "getState", "prefs", "sound"));
        // A move answers true and leaves nothing under the old name.
        assertEquals("FPNativeCallback(7, {\"result\":true}, false)\n", page(1, "Storage", "moveState", "prefs", "prefs2"));
        assertEquals("FPNativeCallback(7, {}, false)\n", page(1, "Storage", "getState", "prefs", "sound"));
        page(1, "Storage", "clearState", "prefs2", "sound");
        assertEquals("FPNativeCallback(7, {}, false)\n", page(1, "Storage", "getState", "prefs2", "sound"));

        page(1, "Storage", "appendQueue", "moves", "first");
        // One queue shared by all layers, first in first out.
        page(2, "Storage", "appendQueue", "moves", "second");
        assertEquals("FPNativeCallback(7, {\"result\":\"first\"}, false)\n", page(1, "Storage", "peekQueue", "moves"));
        assertEquals("FPNativeCallback(7, {\"result\":\"first\"}, false)\n", page(1, "Storage", "popQueue", "moves"));
        page(1, "Storage", "appendQueue", "moves", "third");
        assertEquals("FPNativeCallback(7, {\"result\":\"second\"}, false)\n", page(1, "Storage", "popQueue", "moves"));
        assertEquals("FPNativeCallback(7, {\"result\":\"third\"}, false)\n", page(1, "Storage", "popQueue", "moves"));
        // Popping an empty queue gives an answer with no result.
        assertEquals("FPNativeCallback(7, {}, false)\n", page(1, "Storage", "popQueue", "moves"));

        // Keys with ".." or a space are not stored, and no file is written for them in or beside
        // the storage folder.
        page(1, "Storage", "setValue", "../escape", "x");
        page(1, "Storage", "setState", "bad key", "a", "x");
        assertEquals("FPNativeCallback(7, {}, false)\n", page(1, "Storage", "getValue", "../escape"));
        File storage = new File(Storage.getStorageFilePath("app")).getParentFile();
        assertTrue(!new File(storage, "../escape").exists() && !new File(storage, "bad key").exists());

        // the UI thread and a request's thread update one state at once: neither loses the other's keys
        Thread request = new Thread() {
            public void run() { for (int i = 0; i < 100; i++) Storage.setState("both", "request" + i, "x"); }
        };
        request.start();
        for (int i = 0; i < 100; i++)
            Storage.setState("both", "ui" + i, "x");
        request.join();
        assertEquals(200, new JSONObject(Storage.getValue("both")).length());
    }

    @Test
    public void contentProviderServesNewestCopyOfHubFiles() throws Exception {
        launch();
        assertEquals("1.0", Helper.getText("hub/version.txt"));
        // The "hub/" and "_hub/" prefixes both reach the same file.
        assertEquals("1.0", Helper.getText("_hub/version.txt"));
        // A path with __NAME__ and _fp_UNIQUE_ parts still serves the hub index page.
        assertTrue(Helper.getText("hub/index__NAME__alert.html_fp_UNIQUE_5").contains("Stand-in for the Fingerprint hub page"));

        // A copy under major/hub is served over the packaged file, and one under minor/hub over
        // both.
        new File(Updater.getPath("major/hub")).mkdirs();
        FileWriter w = new FileWriter(Updater.getPath("major/hub/version.txt"));
        w.write("2.0");
        w.close();
        assertEquals("2.0", Helper.getText("hub/version.txt"));
        new File(Updater.getPath("minor/hub")).mkdirs();
        w = new FileWriter(Updater.getPath("minor/hub/version.txt"));
        w.write("2.1");
        w.close();
        assertEquals("2.1", Helper.getText("hub/version.txt"));

        try {
            // A path that climbs out of hub with ".." is refused.
            activity.getContentResolver().openInputStream(Uri.parse(Constants.MAGIC_URL + "/hub/../../FPStorage/app"));
            fail();
        } catch (FileNotFoundException expected) {
        }

        // deleteFpZip removes the file named "fp" in the FP storage folder.
        File cachedZip = new File(FileUtils.getFpStorageDir(), "fp");
        assertTrue(cachedZip.createNewFile());
        FileUtils.deleteFpZip();
        assertFalse(cachedZip.exists());
    }
}
