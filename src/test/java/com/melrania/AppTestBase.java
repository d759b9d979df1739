package com.melrania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.melrania.KidsAtoZ.KidsAtoZ;

import fpserver.FingerprintServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Starts KidsAtoZ under Robolectric against the stand-in Fingerprint server, and plays the hub page's part.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class AppTestBase {

    protected FingerprintServer server;
    protected ActivityController<KidsAtoZ> controller;
    protected KidsAtoZ activity;

    @Before
    public void startServer() throws Exception {
        // Marked mounted before anything touches external storage, since launch() writes its
        // storage file under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs before the server starts, so no SDK state left by an earlier test in the same
        // loaded classes reaches this one.
        resetSdk();
        server = new FingerprintServer();
        server.addGame("com.melrania.KidsAtoZ", "kidsatoz", "LOCALYTICS_APP_KEY");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The SDK keeps its state in statics, and Robolectric keeps classes loaded between tests.
    private static void resetSdk() throws Exception {
        set(FPAPI.class, "gInstance", null);
        set(Storage.class, "storagePath", null);
        set(FPAPI.class, "gbSuppressMetrics", false);
        // The per-layer arrays are filled in place rather than replaced, so they keep one slot per
        // layer.
        Arrays.fill(FPAPI.gWebView, null);
        Arrays.fill(FPAPI.gbWebViewVisible, false);
        FPAPI.gShowNotificationTarget = -1;
        FPAPI.now = -1;
        FPAPI.launchOptions = null;
        FPAPI.gNextUICompleteMode = null;
        FPAPI.bypassPauseResume = false;
        set(SendingScreen.class, "gSendingScreenAdded", false);
        ((LinkedList<?>) get(SendingScreen.class, "gSendingScreenLabelStack")).clear();
        SendingScreen.gbStartingWebViews = false;
        NativeUpdater.gUpdaterState = null;
        set(LocalyticsWrapper.class, "eventsQueueArray", null);
        FPNativeHubButton.reset();
        set(FPNativeHubButton.class, "mHubButtonRefreshInProgress", false);
        set(FPNativeHubButton.class, "mHubButtonAnimationOffInProgress", false);
    }

    /**
     * Static fields only: the null receiver works only for a static field. setAccessible lets this
     * reach private fields.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // Points the app at the stand-in server, as Storage "app" does on a device, and starts KidsAtoZ.
    protected KidsAtoZ launch() throws Exception {
        return launch(null);
    }

    protected KidsAtoZ launch(android.content.Intent intent) throws Exception {
        File app = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "fingerprint/documents/FPStorage/app");
        app.getParentFile().mkdirs();
        FileWriter w = new FileWriter(app);
        w.write(new JSONObject().put("server", server.url()).toString());
        w.close();
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // posted to the main looper.
        controller = Robolectric.buildActivity(KidsAtoZ.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    // Every layer's page reports webViewReady; the launch then completes on the worker.
    protected void ready() throws Exception {
        for (int c = 0; c < FPAPI.LAYER_COUNT; c++)
            page(c, "FPAPI", "webViewReady");
        // Polled, because the launch finishes on another thread after the last webViewReady.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return FPAPI.get().canBeVisible(); }
        });
    }

    // The page of a layer calls native: target.method(args...); returns its callbacks.
    protected String page(int layer, String target, String method, Object... args) throws Exception {
        // nativeCallID is always 7, which is why every expected callback in the tests reads
        // FPNativeCallback(7, ...).
        JSONObject call = new JSONObject().put("bNewType", true).put("nativeCallID", 7)
                .put("target", target).put("method", method).put("arguments", new JSONArray(Arrays.asList(args)));
        FPAPI.gWebView[layer].setResult(call.toString());
        idle();
        return callbacks(layer);
    }

    protected String callbacks(int layer) {
        StringBuilder all = new StringBuilder();
        // Stops at the first empty string, so pollCallback must give "" and not null once drained;
        // a null would throw here.
        for (String s; !(s = FPAPI.gWebView[layer].pollCallback()).isEmpty();)
            all.append(s).append('\n');
        return all.toString();
    }

    // The page answers the next eval on that layer, from another thread while FPWebView.eval waits.
    protected static void answerEval(int layer, final String value) throws Exception {
        final FPWebView view = FPAPI.gWebView[layer];
        final Field latch = FPWebView.class.getDeclaredField("evalLatch");
        latch.setAccessible(true);
        // The thread waits until eval replaces this latch, meaning the eval has started. It waits
        // at most 300 × 10 ms = 3 s, then answers anyway.
        final Object before = latch.get(view);
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 300 && latch.get(view) == before; i++)
                        Thread.sleep(10);
                    view.setReturnValue(value);
                }
                catch (Exception e) {
                    // Thrown on this thread, not the test's, so the test sees only a missing
                    // answer.
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    // The JS that native last ran in a layer's page.
    protected static String lastJs(int layer) {
        return shadowOf(FPAPI.gWebView[layer]).getLastLoadedUrl();
    }

    // AsyncTasks (requests, downloads, unzips, uploads) wait until runTasks().
    protected final List<Runnable> tasks = new ArrayList<Runnable>();

    protected void holdTasks() {
        // Queued tasks run only in runTasks(), on the test thread, in the order queued.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable task) { tasks.add(task); }
        });
    }

    protected void runTasks() {
        // Takes from the front each time, so tasks queued while others run are also run, first in
        // first out.
        while (!tasks.isEmpty())
            tasks.remove(0).run();
        idle();
    }

    // What the game's native code logged (the game stand-in logs every call it gets).
    protected static String gameLog() {
        return ShadowLog.getLogsForTag("KidsAtoZGame").toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Advances Robolectric's clock, with short real waits for other threads, until the condition holds.
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds: 500 × 100 ms = 50 s of looper time and about 10 s of real sleep. The
        // condition is checked once more after that.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (!condition.call())
            throw new AssertionError("timed out");
    }
}
