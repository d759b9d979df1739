/*
 * Connects a host Android game to four stacked web-view layers (multiplayer, login, hub, alert)
 * that draw the SDK's UI, and runs as a singleton reached through get(). Most public calls go
 * through doMethod, which runs the work inline on the main thread or posts it to uiHandler and
 * blocks the caller on a latch until it finishes. Most of that work builds a JavaScript call
 * string and evaluates it in a named layer through webViewEvalCore, which first sets gCaller to
 * the calling layer's name. The host must call onCreate first and then forward onResume, onPause
 * and onDestroy: onResume creates the worker thread that onPause quits, and polls it until every
 * layer reports ready through webViewReady. Static per-layer arrays hold the views, their
 * requested visibility and frames, and refreshVisibility turns changes in the count of open layers
 * into onUIOpen and onUIComplete calls on the delegate.
 */
package com.melrania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fiksu.asotracking.FiksuIntegrationError;
import com.fiksu.asotracking.FiksuTrackingManager;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Provides the external interface for Fingerprint SDK API.
public class FPAPI implements FPRequest.FPRequestDelegateInterface
{
    private static final String TAG = "FPAPI";

    /**
     * Layer names; their order fixes the indices 0 to 3 used by names, gWebView and every other
     * per-layer array.
     */
    public static final String MULTIPLAYER = "multiplayer";
    public static final String LOGIN = "login";
    public static final String HUB = "hub";
    public static final String ALERT = "alert";

    /**
     * Size of every per-layer array; names has exactly this many entries, so loops bounded by
     * either value visit the same layers.
     */
    protected static final int LAYER_COUNT = 4;

    /**
     * Static, so the views outlive any one FPAPI instance; a slot is null until restartWebViews
     * fills it and again after destroyWebView empties it.
     */
    protected static FPWebView[] gWebView = new FPWebView[LAYER_COUNT];
    /**
     * Visibility requested by JS through webViewShow, not the view's actual state;
     * refreshVisibility reconciles the two and shows nothing until mbCanBeVisible is also true.
     */
    protected static boolean[] gbWebViewVisible = new boolean[LAYER_COUNT];
    /**
     * Last frame assigned to each layer; countAsOpen reads the hub's entry to judge how far it is
     * on screen, and webViewSetFrame replaces entries on older API levels.
     */
    protected static Rect[] gSetFrame = new Rect[LAYER_COUNT];

    private String mOnUICompleteDispatchQueuedWithMode = null;
    /**
     * Mode passed to onUIComplete when the last open layer closes; refreshVisibility consumes it,
     * clears it and sends "" when none was set.
     */
    protected static String gNextUICompleteMode = null;

    // The layerID of the web view that wants to receive notifications as
    // various layers get shown and hidden.
    // Index is the index of a web view.
    protected static int gShowNotificationTarget = -1;

    /**
     * Index-to-name table; getWebViewByName and webIndexFromName search it linearly.
     */
    protected static String[] names = { MULTIPLAYER, LOGIN, HUB, ALERT };

    /**
     * Timestamp in seconds, -1 until the first restartWebViews; it is appended to some page
     * addresses, and taking a new value also clears the web cache.
     */
    protected static long now = -1;

    /**
     * Value of the launching intent's "launchOptions" extra; login forwards it to the login
     * layer's FPHandleUrl each time login runs.
     */
    protected static String launchOptions = null;

    /**
     * Activity that hosts the layers when they are shown in a screen of their own; set through
     * setFPActivity and cleared by finishFPActivity.
     */
    private static Activity mFPActivity;

    /**
     * Holds at most one pending delegate call as {method, arguments}; dequeueAPIDelegateCall
     * replays it through callAPIDelegate and then clears it.
     */
    private static JSONObject queuedAPIDelegateCall = null;
    /**
     * Pending hub-opening request, read through getQueuedOpenHubRequest and cleared through
     * clearOpenHubRequest.
     */
    private static JSONObject queuedOpenHubCall = null;
    /**
     * Static, so the tracking library is initialised once per process even if onCreate runs again
     * for a new activity; it stays false when initialisation throws, so the next onCreate tries
     * again.
     */
    private static boolean gFiksuInitialized = false;

    protected FacebookWrapper facebookWrapper;

    private static FPAPI gInstance;

    /**
     * Creates the singleton lazily without synchronization, so the first call has to come from a
     * single thread, which is the case when onCreate on the UI thread calls it first.
     */
    public static FPAPI get()
    {
        if (gInstance == null)
            gInstance = new FPAPI();
        return gInstance;
    }

    /**
     * Private, so get() is the only way to obtain an instance.
     */
    private FPAPI() { }

    /**
     * When true, the next pause/resume pair skips its suspend and resume work; pickContact sets it
     * before opening the picker, and onResume clears it after one use.
     */
    protected static boolean bypassPauseResume = false;

    private Activity mActivity;
    private APIDelegateBridge apiDelegateBridge;

    /**
     * uiHandler is created in onCreate on the calling thread; workerHandler runs on the "fpworker"
     * thread, which each onResume recreates and onPause quits, so it only accepts work between
     * those two calls.
     */
    private Handler uiHandler;
    private HandlerThread workerThread;
    Handler workerHandler;

    // null until first read; then true if delegate calls go to the UI thread.
    private Boolean useUIThreadDelegate = null;

    private String mSDCardBaseLocation;

    private JSONObject mFPOptions;
    private boolean mbIsLandscape;

    /**
     * True from showFPActivity(true) until finishFPActivity; showFPActivity uses it to ignore
     * repeated show or hide requests.
     */
    private boolean mbFPActivityRequested;
    private boolean mFPActivityResumed; // True if the FPActivity has been resumed.

    /**
     * Record a pause or stop since the last onResume, so onResume can tell a pause on its own from
     * a full stop.
     */
    private boolean mActivityWasPaused;
    private boolean mActivityWasStopped;

    /**
     * Prefix of every log tag written by fpLog, joined to the caller's tag with a colon.
     */
    private static final String PLATFORM_TAG = "FingerprintConsoleMsg";

    // True while metrics are suppressed during a non-blocking web view restart.
    private static boolean gbSuppressMetrics = false;
    // storage key for whether or not create hubButtonImageView
    public final static String STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY = "bShowHubButtonImageView";
    /**
     * State key recording whether the hub button is shown; showHubButtonInternal compares against
     * it and webViewReady replays it into the hub layer after a restart.
     */
    public final static String STORAGE_HUB_BUTTON = "bShowHubButton";

    private static final String playStorePackage = "com.android.vending";

    // Reads a boolean option ("1" or "true") and stores it in app state.
    private boolean setBooleanOption(JSONObject fpOptions, String name)
    {
        // Matching ignores case: "1", "true" and "TRUE" give true, and any other text, including a
        // missing key read as "", gives false. The result is stored as "true" or "false" under the
        // option's own name so other code can read it from Storage.
        String raw = fpOptions.optString(name, "");
        String value = raw.toLowerCase();
        boolean bOption = (value.equals("1") || value.equals("true"));
        fpLog('i', TAG, "setBooleanOption " + name + ": " + bOption + " (raw: " + value + ")");
        Storage.setState("app", name, bOption ? "true" : "false");
        return bOption;
    }

    // This should be called from the initial Application activity's
    // onCreate method.  Activity is the Activity we're called from.
    // fpOptions is a JSONObject containing the following optional boolean options:
    //
    //     bLandscape   - If true, the game is landscape.  Default is false - portrait.
    //     bMultiplayer - If true, the user is playing multiplayer.  That means
    //                    there's an upper nav button.  Default is false - no upper nav.
    //     bPracticeRound - If true, a "practice round" button appears in the upper nav.
    public void onCreate(Activity activity, JSONObject fpOptions)
    {
        // Delegates to the three-argument form with the back-button workaround flag turned off.
        onCreate(activity, fpOptions, false);
    }

    /**
     * new Handler() below binds uiHandler to the calling thread's looper, so this must run on the
     * UI thread and before any other thread calls into doMethod, which posts to uiHandler.
     */
    public void onCreate(Activity activity, JSONObject fpOptions, boolean usingANEBackButtonWorkaround)
    {
        // start COMSCORE tracking ASAP
        Comscore.start(activity.getApplicationContext());

        fpLog('i', TAG, "Fingerprint SDK native version: " + FPVersion.FINGERPRINT_SDK2_VERSION);
        fpLog('i', TAG, "Fingerprint SDK build time: " + Config.BUILD_TIME);

        // Remember our activity.
        mActivity = activity;

        // Always use this mode so we don't shrink the view when the keyboard shows up.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Disable HTTP keep-alive.
        System.setProperty("http.keepAlive", "false");

        // Important to initialize the FileUtils class before it can be used.
        FileUtils.init(mActivity);

        // Initialised before the validation, Storage writes and server selection below, which read
        // Config values such as GAME_ID, PRODUCTION and the default server.
        Config.init();

        // Set up the activity lifecycle callbacks but only for the API level where it's available.
        if (fpActivityLifecycleCallbacks == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            fpActivityLifecycleCallbacks = new FPActivityLifecycleCallbacks();

        ValidateGame.validateFingerprintResFiles();
        ValidateGame.validateFingerprintAssetsAndManifestEntries();

        // bootstrap installation of fiksu tracking
        if (!gFiksuInitialized) {
            // getActivity() returns mActivity, which is already set above, so the application
            // object is available here.
            try {
                FiksuTrackingManager.initialize(get().getActivity().getApplication());
                gFiksuInitialized = true;
            } catch (FiksuIntegrationError fie) {
                fpLog('e', TAG, "Fingerprint SDK integration error: must add receiver for Fiksu to AndroidManifest.xml!");
            }
        }

        // See if we were launched with some options.
        Intent launchIntent = activity.getIntent();
        // getExtras() returns null when the intent carries no extras, hence the check; a
        // launchOptions value from an earlier launch is kept when this launch has none.
        Bundle launchBundle = launchIntent.getExtras();
        if (launchBundle != null) {
            String launchOptions = launchBundle.getString("launchOptions");
            if (launchOptions != null)
                FPAPI.launchOptions = launchOptions;
        }

        // Reset so that the first onResume after this onCreate takes the launch path, including
        // any pending login, rather than the resume path.
        launched = false;

        SendingScreen.create();

        // Create the handler that runs on the UI thread.
        uiHandler = new Handler();

        // Set various device attributes in Storage to be included in every request to the server.
        Storage.setState("app", "model", android.os.Build.MODEL);
        Storage.setState("app", "device_id", DeviceId.get(activity));
        Storage.setState("app", "game_id", Config.GAME_ID);
        Storage.setState("app", "sdk_version", FPVersion.FINGERPRINT_SDK2_VERSION);

        Storage.setState("app", "bPartnerMode", Boolean.toString(Config.GetIsPartnerModeEnabled()));

        // Keep the fpOptions from onCreate by parsing them out and sort it by Storage.
        mFPOptions = fpOptions;
        // Each option is written even when absent, so a value left in Storage by an earlier launch
        // is replaced with false.
        setBooleanOption(fpOptions, "bMultiplayer");
        mbIsLandscape = setBooleanOption(fpOptions, "bLandscape");
        setBooleanOption(fpOptions, "bPracticeRound");
        setBooleanOption(fpOptions, "bSuppressPauseScreen");
        setBooleanOption(fpOptions, "bDeferredRegistration");
        setBooleanOption(fpOptions, "bCrossPromoOnly");
        setBooleanOption(fpOptions, "bDelegateWorkerThread");
        // The orientation check needs the parsed landscape flag, so it comes after the options are
        // read.
        ValidateGame.validateOrientation(mbIsLandscape);

        // The partner is written before it is read back into partner, so the server check below
        // compares the cached server with this value.
        String partnerKey = "fingerprint";
        Storage.setState("app", "partner", partnerKey);
        fpLog('i',TAG, "Fingerprint SDK partner: " + partnerKey);
        String partner = Storage.getState("app", "partner");

        // In production a cached server is kept only if it starts with "http" and, when it is one
        // of the known per-partner hosts, the partner matches; otherwise it is replaced by the
        // default. Outside production the default server is written unconditionally.
        if (Config.PRODUCTION) {
            // Verify that we have the right server set.
            String server = Storage.getState("app", "server");
            if (server != "" && server != null) {
                // A value that doesn't start with "http" is blanked, so it is later replaced by
                // the default server.
                int r = server.indexOf("http");
                if (r != 0)
                    server = "";
                Boolean serverMatches = true;
                if ((server.equals("https://sdk2-prod.sdkvendor.example") ||
                    server.equals("https://sdk2-qa.sdkvendor.example")) &&
                    !partner.equals("fingerprint"))
                    serverMatches = false;
                if ((server.equals("https://astro-prod.sdkvendor.example") ||
                        server.equals("https://astro-qa.sdkvendor.example")) &&
                        !partner.equals("astro"))
                    serverMatches = false;
                if ((server.equals("https://sylvan-prod.sdkvendor.example") ||
                        server.equals("https://sylvan-qa.sdkvendor.example")) &&
                        !partner.equals("sylvan"))
                    serverMatches = false;
                if ((server.equals("https://cricket-prod.sdkvendor.example") ||
                        server.equals("https://cricket-qa.sdkvendor.example")) &&
                        !partner.equals("cricket"))
                    serverMatches = false;
                if ((server.equals("https://astrogamer-prod.sdkvendor.example") ||
                        server.equals("https://astrogamer-qa.sdkvendor.example")) &&
                        !partner.equals("astrogamer"))
                    serverMatches = false;
                if ((server.equals("https://backyard-prod.sdkvendor.example") ||
                        server.equals("https://backyard-qa.sdkvendor.example")) &&
                        !partner.equals("backyard"))
                    serverMatches = false;

                // On a mismatch the cached value is dropped and an alert is shown; the null then
                // selects the default server below.
                if (!serverMatches) {
                    server = null;

                    get().showAlert("The locally-cached server value doesn't match the partner. Resetting the server value.");
                }
            }

            if (server == "" || server == null)
                Storage.setState("app", "server", Config.GetDefaultServer());
        }
        else
            Storage.setState("app", "server", Config.GetDefaultServer());

        // The updater is disabled.
        Storage.setState("app", "bUseUpdater", Boolean.toString(false));

        // Show our native splash screen.
        SendingScreen.showNativeSplash();

        Storage.getStorageFilePath("game/");  // Make sure that the game directory exists.

        Storage.setState("app", "bHasEmbeddedStore", "false");

        try {
            // toString(2) pretty-prints with a two-space indent; a JSONException only costs this
            // log line.
            fpLog('i', TAG, "Fingerprint SDK hub versions:" + Updater.getVersions().toString(2));
        }
        catch (JSONException e) { e.printStackTrace(); }

        String baseDir = FileUtils.getFpNonAssetsPath();
        fpLog('i', TAG,"Environmental info:" +
                        "\nAPI level: " + android.os.Build.VERSION.SDK_INT +
                        "\nManufacturer: " + android.os.Build.MANUFACTURER +
                        "\nModel: " + android.os.Build.MODEL +
                        "\nHardware: " + android.os.Build.HARDWARE +
                        "\nProduct: " + android.os.Build.PRODUCT +
                        "\nStorage state: " + Environment.getExternalStorageState() +
                        "\nFingerprint cache dir: " + baseDir
        );

        // start the internal sdks
        startSDKs();

        NativeUpdater.run(true, false);
    }

    // Records that the host activity was stopped.
    public void activityWasStopped()
    {
        // The next onResume reads this flag: after a stop the resume work runs, while after a
        // pause without a stop it is skipped.
        mActivityWasStopped = true;
    }

    public void dispatchQueuedDeletedCallbacks()
    {
    }

    public void setFPActivityResumed(boolean resumed)
    {
        mFPActivityResumed = resumed;
    }


    public boolean isFPActivityResumed()
    {
        return mFPActivityResumed;
    }


    public void clearOpenHubRequest()
    {
        queuedOpenHubCall = null;
    }


    public JSONObject getQueuedOpenHubRequest()
    {
        return queuedOpenHubCall;
    }


    /**
     * Each call starts a fresh thread; onPause quits the current one, so calls are meant to
     * alternate with onPause.
     */
    public void recreateWorkerHandler()
    {
        // Create a thread to use that's separate from the UI thread.
        workerThread = new HandlerThread("fpworker");
        workerThread.start();
        // The handler is bound to the new thread's looper, so work posted to workerHandler runs
        // off the UI thread.
        workerHandler = new Handler(workerThread.getLooper());
    }

    // Re-attaches every existing web view.
    public void reattachWebViews()
    {
        // Runs over names.length, which equals LAYER_COUNT, and skips empty slots for layers not
        // yet created or already destroyed.
        int c;
        for (c = 0; c < names.length; c++)
        {
            FPWebView wv = gWebView[c];
            if (wv != null)
                wv.reattach();
        }
    }


    public void pollWebViewsAnimateFrameQueue()
    {
        int c;
        for (c = 0; c < names.length; c++)
        {
            FPWebView wv = gWebView[c];
            wv.pollAnimateFrameQueue();
        }
    }

    /**
     * Set by startSDKs once the analytics wrapper exists; until then metrics are queued rather
     * than tagged.
     */
    private boolean gbHaveLocalyticsId = false;
    private LocalyticsWrapper mLocalyticsWrapper;
    private FPActivityLifecycleCallbacks fpActivityLifecycleCallbacks;
    /**
     * Lets startSDKs finish its setup only once; it stays false while metadata is missing, so a
     * later server reply can retry.
     */
    private boolean mbDidStartSDKs = false;
    /**
     * Set by loginInternal after launch; until then refreshVisibility keeps every layer hidden.
     */
    private boolean mbCanBeVisible;
    /**
     * Seconds since the epoch of the last metadata request; the initial 0 lets the first request
     * through at once.
     */
    private long mLastMetaDataCheck = 0;

    // Call this from the onResume() method of the first Activity.
    public void onResume(Activity activity)
    {
        dispatchQueuedDeletedCallbacks();

        // A new activity clears the pause flag, because that pause belonged to the previous
        // activity.
        if (mActivity != activity) {
            mActivity = activity;
            mActivityWasPaused = false;
        }

        Comscore.enterForeground();
        // From API 14, when no bypass was requested, a stop keeps the resume work, while a pause
        // without a stop sets bypassPauseResume so this resume skips it. Both flags are then
        // cleared for the next cycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!bypassPauseResume) {
                if (mActivityWasStopped)
                    bypassPauseResume = false;
                else if (mActivityWasPaused)
                    bypassPauseResume = true;
            }
            mActivityWasStopped = false;
            mActivityWasPaused = false;
        }

        // always recreate the worker handler
        recreateWorkerHandler();

        // A bypassed resume skips this, mirroring onPause, which skips its suspend work under the
        // same flag.
        if (!bypassPauseResume) {
            NativeUpdater.run(false, false);
            if (gbHaveLocalyticsId) {
                mLocalyticsWrapper.resume();
            }
        }

        // Captured before the reset below, because the posted task runs later and needs this
        // resume's value, not the cleared one.
        final boolean bypassPauseResumeFinal = bypassPauseResume;

        Storage.setState("app", "versions", Updater.getVersions().toString());

        // Cleared so the bypass covers only this one pause/resume pair.
        bypassPauseResume = false;

        // Waits for all web views, then completes the first launch or resumes the JS.
        Runnable postLoggedInTask = new Runnable() {
            // Runs on the worker thread and re-posts itself every 100 ms until all four layers are
            // ready. The first ready pass after onCreate marks the app launched and runs any login
            // that came too early; later passes refresh metadata and, unless bypassed, reattach
            // the views and call FPResume.
            public void run()
            {
                if (webViewsInitialized()) {
                    if (!launched) {
                        launched = true;
                        if (pendingLogin) {
                            get().login();
                        }
                    }
                    else {
                        if (!bypassPauseResumeFinal) {
                            updateMetaData();
                            Storage.setState("app", "versions", Updater.getVersions().toString());
                            // View work is handed to the UI thread because this runnable runs on
                            // the worker thread.
                            FPAPI.get().getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    reattachWebViews();
                                    SendingScreen.reattach();
                                    webViewEvalNoReturnValue(LOGIN, "FPResume()");
                                }
                            });
                        }
                    }
                } else
                    workerHandler.postDelayed(this, 100);
            }
        };

        // If onPause quits the worker thread before this task runs, the looper discards it along
        // with any re-posts.
        workerHandler.postDelayed(postLoggedInTask, 100);
    }

    // Call this from the game Activity's onPause() method.
    public void onPause()
    {
        // Recorded for the next onResume, which uses it to decide whether to bypass the resume
        // work.
        mActivityWasPaused = true;

        Comscore.exitForeground();
        if (!bypassPauseResume) {
            NativeUpdater.run(false, true);
            // Evaluated without waiting for a result; webViewEvalCore only logs and returns when
            // the login layer is missing or not yet ready.
            webViewEvalNoReturnValue(LOGIN, "FPSuspend()");
            if (gbHaveLocalyticsId) {
                mLocalyticsWrapper.suspend();
            }
        }

        // Kill the worker thread.
        workerThread.quit();
    }

    // Call this from the game Activity's onDestroy() method.
    public void onDestroy()
    {
        // The callbacks are destroyed and the field nulled, so a later onCreate can create new
        // ones.
        if (fpActivityLifecycleCallbacks != null) {
            fpActivityLifecycleCallbacks.destroy();
            fpActivityLifecycleCallbacks = null;
        }

        // destroyWebView logs and returns for an empty slot, so this loop copes with layers that
        // were never created.
        for (int c = 0; c < gWebView.length; c++)
            destroyWebView(c);
    }

    // Call this from the game Activity's onBackPressed() method.
    public boolean onBackPressed()
    {
        return FPAPI.doMethod(new FPAPI.FingerprintMethod<Boolean>() {
            @Override
            public Boolean run()
            {
                return onBackPressedInternal();
            }
        });
    }

    public boolean onBackPressedInternal()
    {
        // Offer the back press to the topmost open layer first.
        String returnVal = "false";
        int c;
        boolean handled = false;

        // Goes from the highest index down (alert, hub, login, multiplayer) and offers the press
        // only to the first layer counted as open. If its onBackButton() returns "false", or null,
        // and the hub is open, the hub is closed through hubButtonPressed() and the press counts
        // as handled.
        for (c = LAYER_COUNT - 1; c >= 0; c--) {
            if (FPAPI.get().countAsOpen(c)) {
                returnVal = webViewEval(names[c], "onBackButton()");
                handled = true;
                break;
            }
        }

        // A null result is treated as "false"; an empty string from a layer that isn't ready does
        // not equal "false", so it skips the hub fallback and returns handled.
        if (returnVal == null)
            returnVal = "false";

        // If the JS didn't handle the back press, close the hub if it's open.
        if (returnVal.compareTo("false") == 0) {
            // Index 2 is the hub layer in names.
            if (FPAPI.get().countAsOpen(2)) {
                webViewEvalNoReturnValue(HUB, "hubButtonPressed()");
                return true;
            }

            // We have no idea what to do.
            return false;
        }

        // True here only when some layer was open and its script returned something other than
        // "false".
        return handled;
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 1 comes from pickContact through the shim activity, code 3 goes to the video
        // capture class, and any other code is only logged.
        switch (requestCode) {
        case 1: // Pick contact
            if (data == null)
                fpLog('e', TAG, "Failed to pick contact");
            else
                handlePickedContact(data);
            break;

        case 3: // Video capture or audio recording
            FPVideoCapture.onActivityResult(requestCode, resultCode, data);
            break;

        default:
            fpLog('w', TAG, "Unrecognized request code");
            break;
        }
    }

    public void setDelegate(final FingerprintAPIDelegate apiDelegate)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                setDelegateInternal(apiDelegate);
                return null;
            }
        });
    }

    private void setDelegateInternal(FingerprintAPIDelegate apiDelegate)
    {
        // Replacing the bridge affects every later delegate call, including the reflective ones
        // made by callAPIDelegate.
        apiDelegateBridge = new APIDelegateBridge(apiDelegate);
    }

    // Returns a handler that can do post operations in the UI thread.  If you need to
    // show something in the UI that's not on our web view layers, use this.
    public Handler getUIHandler()
    {
        return uiHandler;
    }

    // Returns the Android Activity for the app.
    public Activity getActivity()
    {
        return mActivity;
    }

    public static Activity getFPActivity()
    {
        return mFPActivity;
    }

    // Returns the APIDelegateBridge.
    public APIDelegateBridge getAPIDelegate() { return apiDelegateBridge; }

    // Returns a boolean indicating whether or not the game is landscape.
    public boolean getIsLandscape()
    {
        return mbIsLandscape;
    }


    // Returns a reference to the options object that was sent to onCreate.
    public JSONObject getFPOptions()
    {
        return mFPOptions;
    }

    public void setFPActivity(Activity activity)
    {
        mFPActivity = activity;
    }

    public void finishFPActivity(boolean wantOverridePendingTransition)
    {
        int c;

        // Every layer is hidden before the activity finishes; overridePendingTransition(0, 0)
        // after finish() suppresses the exit animation. Clearing mbFPActivityRequested lets a
        // later showFPActivity(true) launch it again.
        if (mFPActivity != null) {
            // Show none of the web views.
            for (c = 0; c < FPAPI.get().LAYER_COUNT; c++) {
                if (FPAPI.get().gWebView[c] != null)
                    FPAPI.get().gWebView[c].show(false);
            }

            mFPActivity.finish();
            if (wantOverridePendingTransition)
                mFPActivity.overridePendingTransition(0, 0);
            mFPActivity = null;
            mbFPActivityRequested = false;
        }
    }


    /**
     * The upload runs on the UI thread, and the caller blocks until its result code comes back.
     */
    public int upload(final String fileSuffix, final byte[] byteArray)
    {
        return FPAPI.doMethod(new FPAPI.FingerprintMethod<Integer>() {
            @Override
            public Integer run()
            {
                return uploadInternal(fileSuffix, byteArray);
            }
        });
    }

    private int uploadInternal(String fileSuffix, byte[] byteArray)
    {
        String deviceId = DeviceId.get(mActivity);
        return UploadData.upload(byteArray, deviceId, fileSuffix, apiDelegateBridge);
    }


    ///////////////////////////
    // BEGIN FPRequest delegate
    ///////////////////////////

    // Stores a non-empty metadata value in app state.
    private void saveMetaData(JSONObject p, String param)
    {
        String data = p.optString(param);
        if (data != "") {
            Storage.setState("app", param, data);
        }
    }

    @Override
    public void onFPRequestComplete(boolean ok, String data)
    {
        // Handles replies to both the bootstrap request and the push registration, since both pass
        // this object as their delegate. A failed request is ignored; an empty JSON object
        // triggers the bootstrap error on the UI thread and processing still continues; any
        // exception, such as a null or unparsable body, is swallowed.
        if (ok) {
            try {
                JSONObject p = createJSONObject(data);
                // An empty response means bootstrapping failed.
                if (p.length() == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ValidateGame.bootstrapError();
                        }
                    });
                }

                // The app id and analytics key are cached, then startSDKs tries again now that the
                // metadata may be present.
                saveMetaData(p, "appId");
                saveMetaData(p, "localytics");
                startSDKs();
            }
            catch (Exception e) { }
        }
    }

    // self-throttle meta data updater to once per minute (except for first call)
    private void updateMetaData()
    {
        // Example: a request at 1000 s stores 1000; a call at 1030 s returns early because 30 <
        // 60; a call at 1061 s goes ahead.
        long curTime = System.currentTimeMillis() / 1000;
        if (curTime - mLastMetaDataCheck < 60)
            return;
        mLastMetaDataCheck = curTime;

        String androidPackage = mActivity.getApplication().getPackageName();

        JSONObject data = new JSONObject();
        try {
            data.put("command", "bootstrap");
            data.put("androidPackage", androidPackage);
        } catch (Exception e) { }

        // The reply arrives in onFPRequestComplete, which caches the metadata and calls startSDKs
        // again.
        FPRequest.requestAsynchronous("Catalog", data, this);
    }

    private void startSDKs()
    {
        if (mbDidStartSDKs)
            return;

        // Both values come from cached metadata; if the app id or analytics key is missing, a
        // throttled metadata request is sent and setup waits for its reply.
        String appId = Storage.getState("app", "appId");
        String localyticsIdApp = Storage.getState("app", "localytics");
        String localyticsIdNetwork = "YOUR_LOCALYTICS_NETWORK_KEY";

        // Without the metadata, ask the server for it first.
        if (appId == null || appId == "" || localyticsIdApp == null || localyticsIdNetwork == null) {
            updateMetaData();
            return;
        }

        // Set before the rest of the setup, so a later reply calling startSDKs again does not
        // repeat it.
        mbDidStartSDKs = true;

        final String finalAppId = appId;
        // Validation is posted to the UI thread whichever thread calls this method.
        mActivity.runOnUiThread(new Runnable() {
            public void run() { ValidateGame.validateAppId(finalAppId); }
        });

        // The analytics wrapper is created only when both keys are non-empty; otherwise metrics go
        // on being queued.
        if (!(localyticsIdApp == null || localyticsIdNetwork == null) && !(localyticsIdApp.length() == 0 || localyticsIdNetwork.length() == 0)) {
            // Start Localytics and get it ready to do stuff.
            mLocalyticsWrapper = new LocalyticsWrapper(localyticsIdApp, localyticsIdNetwork, finalAppId);
            gbHaveLocalyticsId = true; // set once the wrapper exists: onResume may read it on the UI thread meanwhile
            mLocalyticsWrapper.onCreate();
        }
    }

    /////////////////////////
    // END FPRequest delegate
    /////////////////////////

    // Removes the web view of the specified layer from the view tree and destroys it.
    protected void destroyWebView(int layer)
    {
        // An empty slot is only logged, so callers can destroy every layer without checking first.
        if (gWebView[layer] == null) {
            fpLog('w', TAG, "In destroyWebView(), specified web view instance is null");
            return;
        }

        // The view is removed from its parent before destroy(), so the view tree no longer holds
        // it once it is destroyed.
        ViewGroup parent = (ViewGroup)  gWebView[layer].getParent();
        if (parent != null)
            parent.removeView(gWebView[layer]);
        else
            fpLog('w', TAG, "unable to remove specified web view from view tree as it has no parent");

        gWebView[layer].destroy();
        gWebView[layer] = null;
    }

    public void stopWebViews(boolean bKeepLoginLayer)
    {
        int c;

        // A full stop also clears the cached "updates" state; keeping the login layer keeps that
        // state too.
        if (!bKeepLoginLayer) { Storage.clearState("app", "updates"); }

        for (c = 0; c < LAYER_COUNT; c++) {
            // Index 1 is the login layer.
            if (bKeepLoginLayer && c == 1) // don't destroy the "login" layer
                continue;

            destroyWebView(c);

            // The requested visibility is reset as well, so a recreated layer stays hidden until
            // its script asks to be shown.
            gbWebViewVisible[c] = false;
        }

        SendingScreen.reset();
        // With the views gone the open count can drop to zero here, which fires onUIComplete.
        refreshVisibility();
    }

    // Restarts (re-initializes) all the web views.
    public void restartWebViews(boolean bBlock, boolean bNewUnique)
    {
        fpLog('d', TAG, "restarting web views");

        int c;

        stopWebViews(false);

        Updater.deleteIfOlder();

        // A blocking restart shows the starting screen until webViewReady; a non-blocking one
        // suppresses metrics until then instead.
        if (bBlock)
            SendingScreen.setStartingWebViews(true);
        else
            gbSuppressMetrics = true;

        Helper.loadGamesData();

        ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();

        boolean bClearCache = false;
        // The first restart, or one asking for a new unique value, takes a fresh timestamp and
        // clears the cache once.
        if (now == -1 || bNewUnique) {
            now = System.currentTimeMillis() / 1000;
            bClearCache = true;
        }

        for (c = 0; c < names.length; c++) {

            // Default hub page for this layer
            String address = Config.GetAssetsRoot() + "/hub/index__NAME__" + names[c] + ".html";

            // For one specific assets host, every layer loads the same page and selects its layer
            // and timestamp through the query string.
            if (Config.GetAssetsRoot().contains("10.1.10.49"))
                address = Config.GetAssetsRoot() + "/hub/index_android.html?index="+names[c]+ "&unique=" + now;

            // Addresses under Constants.MAGIC_URL get the timestamp appended, so each new
            // timestamp yields a new address.
            if (address.startsWith(Constants.MAGIC_URL)) {
                address += "_fp_UNIQUE_" + now;
            }

            FPWebView newWebView;

            newWebView = new FPWebView(mActivity);
            newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // force the 1st web view to scrub its cache if we've been asked to do so
            if (c == 0 && bClearCache) {
                // WebView.clearCache(true) clears the cache shared by all of the app's web views,
                // so clearing it through the first view is enough.
                newWebView.clearCache(true);
            }

            gWebView[c] = newWebView;
            // The new view has not been laid out yet, so this frame is the zero rectangle until
            // webViewSetFrame replaces it.
            gSetFrame[c] = new Rect(newWebView.getLeft(), newWebView.getTop(), newWebView.getRight(), newWebView.getBottom());

            newWebView.init(mActivity, c, address);

            // Added to the window's root view so the layers sit above the game's own views; each
            // one starts hidden.
            parent.addView(newWebView);

            newWebView.show(false);
        }

        Storage.setState("app", "versions", Updater.getVersions().toString());
    }


    // Returns whether the web views may be shown.
    public boolean canBeVisible()
    {
        return mbCanBeVisible;
    }

    /**
     * launched becomes true on the first onResume pass that finds every layer ready; a login
     * before that only sets pendingLogin.
     */
    private boolean launched = false;
    private boolean pendingLogin = false;

    // Makes the web views visible once launched; before that, defers the login until launch.
    public void login()
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                // The launch options are handed to the login layer on each login call before
                // visibility changes, whether or not launch has completed.
                if (launchOptions != null)
                    FPAPI.webViewEvalNoReturnValue(LOGIN, "FPHandleUrl(" + JSONObject.quote(launchOptions) + ")");
                loginInternal();
                return null;
            }
        });
    }

    private void loginInternal()
    {
        if (launched) {
            mbCanBeVisible = true;
            refreshVisibility();
        }
        else
            pendingLogin = true;
    }


    // opens up the hub with a specific interior
    public void openHub(final String mode, final JSONObject data)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                openHubInternal(mode, data);
                return null;
            }
        });
    }

    public void storePushNotificationToken(final String GCMRegId)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                storePushNotificationTokenInternal(GCMRegId);
                return null;
            }
        });
    }

    private void storePushNotificationTokenInternal(String GCMRegId)
    {
        // The token is sent with a fixed prefix, together with the stored game and device ids; the
        // reply goes to onFPRequestComplete.
        JSONObject d = new JSONObject();

        try {
            d.put("command", "register");
            d.put("game_id", Storage.getState("app", "game_id"));
            d.put("device_id", Storage.getState("app", "device_id"));
            d.put("token", "GCM_" + GCMRegId);

            FPRequest.requestAsynchronous("RegisterPushNotification", d, this);
        }
        catch (Exception e) { fpLog('d', TAG, "Fingerprint: stroePushNotification exception " + e); }
    }

    private void openHubInternal(String mode, JSONObject data)
    {
        // A mode written as "target:mode" sends openHub to the named layer; for example
        // "login:store" evaluates openHub("store", {...}) in the login layer, while plain "store"
        // goes to the hub.
        String target = HUB;
        int r = mode.indexOf(":");
        String newMode = mode;
        if (r != -1) {
            target = mode.substring(0, r);
            newMode = mode.substring(r+1);
        }

        String js = "openHub(\"" + newMode + "\", " + data.toString() + ")";
        webViewEvalNoReturnValue(target, js);
    }

    // just tells JS to show / hide the hub button
    public void showHubButton(final boolean bShow)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                showHubButtonInternal(bShow);
                return null;
            }
        });
    }

    private void showHubButtonInternal(boolean bShow)
    {
        // parseBoolean treats null and any text other than "true" as false, so a first request to
        // hide the button is logged as already done and never reaches JS.
        String hubButtonState = Storage.getState("app", STORAGE_HUB_BUTTON);
        boolean hubButtonShowing = Boolean.parseBoolean(hubButtonState);
        if (hubButtonShowing != bShow) {
            Storage.setState("app", STORAGE_HUB_BUTTON, (bShow ? "true" : "false"));
            webViewEvalNoReturnValue(HUB, "showHubButton(" + bShow + ")");
        } else {
            fpLog('w', TAG, "Hub button is already in the requested state so not calling into JS");
        }
    }

    // Asks the login layer to send a message.
    public void sendMessage(final String templateID, final JSONObject data, final boolean bInteractive)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                sendMessageInternal(templateID, data, bInteractive);
                return null;
            }
        });
    }

    private void sendMessageInternal(String templateID, JSONObject data, boolean bInteractive)
    {
        // For example, id "t1", data {"a":1} and interactive produce
        // sendMessage("t1",{"a":1},true) in the login layer.
        String js = "sendMessage(\"" + templateID + "\"," + data + "," + (bInteractive ? "true" : "false") + ")";
        webViewEvalNoReturnValue(LOGIN, js);
    }


    // reports a metric
    public void metric(final String metricID, final JSONObject data)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                metricInternal(metricID, data);
                return null;
            }
        });
    }

    private void metricInternal(String metricID, JSONObject data)
    {
        // Metrics are dropped during a non-blocking restart; otherwise they go to the analytics
        // wrapper, or into its static queue until the wrapper exists.
        if (gbSuppressMetrics)
            return;
        if (gbHaveLocalyticsId) {
            mLocalyticsWrapper.tagEvent(metricID, data);
        }
        else
            LocalyticsWrapper.queueEvent(LocalyticsWrapper.METRIC, metricID, data);
    }

    public void metricScreen(final String screenID)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                metricScreenInternal(screenID);
                return null;
            }
        });
    }

    private void metricScreenInternal(String screenID)
    {
        // Same routing as metricInternal, queued with no payload.
        if (gbSuppressMetrics)
            return;
        if (gbHaveLocalyticsId) {
            mLocalyticsWrapper.tagScreen(screenID);
        }
        else
            LocalyticsWrapper.queueEvent(LocalyticsWrapper.METRIC_SCREEN, screenID, null);
    }

    // reports multiplayer progress
    public void reportProgress(final String progressID, final JSONObject data)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                reportProgressInternal(progressID, data);
                return null;
            }
        });
    }

    private void reportProgressInternal(String progressID, JSONObject data)
    {
        // For example, progressID "level" produces reportProgress("level", {...}) in the login
        // layer.
        String js = "reportProgress(\"" + progressID + "\", " + data + ")";
        webViewEvalNoReturnValue(LOGIN, js);
    }

    public static void setAvatarDescriptionCache(String s)
    {
        // Read back by avatarDescription as its fallback when the login layer cannot supply a
        // description.
        Storage.setValue("avatarDescriptionCache", s);
    }

    /**
     * An existing key is left untouched, whatever its value; JSON errors are swallowed.
     */
    public static void addIfMissing(JSONObject o, String key, Object defaultValue)
    {
        try {
            if (!o.has(key))
                o.put(key, defaultValue);
        }
        catch (Exception e) { }
    }


    public JSONObject avatarDescription()
    {
        JSONObject o = FPAPI.doMethod(new FPAPI.FingerprintMethod<JSONObject>() {
            public JSONObject run()
            {
                return avatarDescriptionInternal();
            }
        });

        // A null result means the login layer produced nothing parsable (missing, not ready, or
        // bad text), so the cached description is used, with guest defaults filled in for any
        // missing field. A successful result refreshes that cache.
        if (o == null) {
            String s = Storage.getValue("avatarDescriptionCache");

            try {
                o = createJSONObject(s);
            }
            catch (Exception e) {
                o = null;
            }

            if (o == null)
                o = new JSONObject();

            FPAPI.addIfMissing(o, "bGuest", true);
            FPAPI.addIfMissing(o, "name", "Guest");
            FPAPI.addIfMissing(o, "hair", "red");
            FPAPI.addIfMissing(o, "eyes", "black");
            FPAPI.addIfMissing(o, "id", "boy1");
            FPAPI.addIfMissing(o, "friends", new JSONArray());
            FPAPI.addIfMissing(o, "language", "en");

            String partner = Storage.getState("app", "partner");
            if (partner == null)
                partner = "unknown";

            FPAPI.addIfMissing(o, "partner", partner);
            FPAPI.addIfMissing(o, "bHasKidsOrFamily", false);
            FPAPI.addIfMissing(o, "bPremium", false);
        }
        else
            Storage.setValue("avatarDescriptionCache", o.toString());

        return o;
    }

    private JSONObject avatarDescriptionInternal()
    {
        // An empty string from a missing or unready layer fails to parse, so this returns null and
        // the caller falls back to the cache.
        String returnString = webViewEval(LOGIN, "avatarDescription()");

        JSONObject object;

        try {
            object = createJSONObject(returnString);
        }
        catch (Exception e) {
            fpLog('e', TAG, "unable to parse avatar description string <" + returnString + ">:", e);
            object = null ;
        }

        return object;
    }


    public void saveData(final String dataID, final JSONObject dataIn)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                saveDataInternal(dataID, dataIn);
                return null;
            }
        });
    }

    private void saveDataInternal(String dataID, Object data)
    {
        try {
            // The login layer maps the data id to a Storage key; the stored record holds
            // client_value, client_version, server_value, server_version and bModified.
            String js = "FPGameDataGetKey(\"" + dataID + "\")";
            String key = webViewEval(LOGIN, js);

            String state = Storage.getValue(key);
            JSONObject o;

            if (state != null)
                o = new JSONObject(state);
            else
                o = new JSONObject();

            // A null value removes the client copy without changing the version, which is how
            // deleteData works.
            if (data != null) {
                o.put("client_value", data);
                // The version is whole seconds, e.g. 1234567890123 ms becomes 1234567890.
                long now = (new Date().getTime() / 1000);
                o.put("client_version", now);
            }
            else
                o.remove("client_value");

            o.put("bModified", true);

            // Sending is forced, so every save is also pushed to the login layer.
            saveDataCore(key, dataID, o, true);
        }
        catch (Exception e) {  }
    }


    public JSONObject loadData(final String dataID)
    {
        return FPAPI.doMethod(new FPAPI.FingerprintMethod<JSONObject>() {
            public JSONObject run()
            {
                return (JSONObject) loadDataInternal(dataID);
            }
        });
    }

    private Object loadDataInternal(String dataID)
    {
        try {
            String js = "FPGameDataGetKey(\"" + dataID + "\")";
            String key = webViewEval(LOGIN, js);

            String state = Storage.getValue(key);
            JSONObject o;

            if (state != null)
                o = new JSONObject(state);
            else
                o = new JSONObject();

            // optInt reads the versions as int, so a missing field counts as 0, and with no newer
            // server version the stored client value is returned unchanged.
            long client_version = o.optInt("client_version");
            Object client_value = o.opt("client_value");
            long server_version = o.optInt("server_version");
            Object server_value = o.opt("server_value");
            Object resolved_value = client_value;
            boolean bModified = o.optBoolean("bModified");

            // A newer server value wins, unless local changes need the delegate to resolve.
            if (server_version > client_version) {
                // With a newer server version and unsent local changes, the delegate's onResolve
                // picks the value; without local changes the server value is taken as it is.
                if (bModified)
                    resolved_value = apiDelegateBridge.onResolve(dataID, (JSONObject) server_value, (JSONObject) client_value);
                else
                    resolved_value = server_value;

                String server_value_str = server_value.toString();
                String resolved_value_str = resolved_value.toString();

                // Example: server version 5 against client version 3 with local changes; if
                // onResolve returns text equal to the server value, bModified becomes false and
                // nothing is sent, while a merged value is saved and sent.
                if (server_value_str.compareTo(resolved_value_str) != 0)
                    bModified = true;
                else
                    bModified = false;

                // The client version is raised to the server's so the same server value is not
                // resolved again on the next load.
                o.put("client_version", server_version);
                o.put("client_value", resolved_value);
                o.put("bModified", bModified);
                saveDataCore(key, dataID, o, bModified);
            }

            // Without a newer server version this is the stored client value, or null when there
            // is none.
            return resolved_value;
        }
        catch (Exception e) { return null; }
    }


    public void deleteData(final String dataID)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                deleteDataInternal(dataID);
                return null;
            }
        });
    }

    private void deleteDataInternal(String dataID)
    {
        // Already on the UI thread here, so the doMethod inside saveData runs inline and stores a
        // null value, which removes the client copy.
        saveData(dataID, null);
    }

    public void sendMove(final JSONObject move)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                sendMoveInternal(move);
                return null;
            }
        });
    }

    private void sendMoveInternal(JSONObject move)
    {
        String s = "sendMove(" + move.toString() + ")";

        webViewEvalNoReturnValue(MULTIPLAYER, s);
    }

    public void parentGate(final JSONObject details)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                parentGateInternal(details);
                return null;
            }
        });
    }

    private void parentGateInternal(JSONObject details)
    {
        String s = "DoNativeParentGate(" + details.toString() + ")";
        webViewEvalNoReturnValue(HUB, s);
    }

    public void externalEvent(final JSONObject details)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                externalEventInternal(details);
                return null;
            }
        });
    }

    private void externalEventInternal(JSONObject details)
    {
        String s = "FPExternalEvent(" + details.toString() + ")";
        webViewEvalNoReturnValue(LOGIN, s);
    }


    public void setResolveResult(final String result)
    {
        FPAPI.doMethod(new FPAPI.FingerprintMethod<Void>() {
            public Void run()
            {
                return null;
            }
        });
    }


   // Runs the method on the UI thread, blocking the caller until it has finished.
   protected static <T> T doMethod(FPAPI.FingerprintMethod<T> method)
   {
        T rtn;
        android.os.Handler uiHandler;

        // On the main thread the method runs inline; posting and then waiting here would block the
        // very thread that has to run it.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            rtn = method.run();
        }
        else {
            // From any other thread the method is posted to the UI handler, and the caller waits
            // on a one-count latch that the runnable releases after storing its result.
            FPCountDownLatch l = new FPCountDownLatch("FPAPI.doMethod", 1);
            // Requires onCreate to have created uiHandler first.
            uiHandler = FPAPI.get().getUIHandler();
            FPAPI.FingerprintMethodRunnable<T> runnable = new FPAPI.FingerprintMethodRunnable<T>(l, method);
            uiHandler.post(runnable);
            l.awaitWithWarnings();
            rtn = runnable.mResult;
        }

        return rtn;
    }

    /**
     * Logs a message at info level, prefixed with "!!! ".
     * @param s the message
     */
    public static void fpLog(final String s)
    {
        FPAPI.fpLog('i', TAG,"!!! " + s, null);
    }

    public static void fpLog(char charPriority, String callerTag, final String s)
    {
        FPAPI.fpLog(charPriority, callerTag, s, null);
    }

    public static void fpLog(char charPriority, String callerTag, final String s, final Throwable e)
    {
        // For example, callerTag "FPAPI" logs under "FingerprintConsoleMsg:FPAPI".
        String machineTag = PLATFORM_TAG + ":" + callerTag;

        // normalize the intended log level to lower case
        char levelLowerCase = Character.toLowerCase(charPriority);

        // debug and verbose messages are only logged with debug logging enabled
        switch (levelLowerCase) {
        case 'd':
            if (Config.DEBUG_LOGGING) {
                if (e == null)
                    Log.d(machineTag, s);
                else
                    Log.d(machineTag, s, e);
            }
            break;

        case 'e':
            if (e == null)
                Log.e(machineTag, s);
            else
                Log.e(machineTag, s, e);
            break;

        case 'i':
            if (e == null)
                Log.i(machineTag, s);
            else
                Log.i(machineTag, s, e);
            break;

        case 'v':
            if (Config.DEBUG_LOGGING) {
                if (e == null)
                    Log.v(machineTag, s);
                else
                    Log.v(machineTag, s, e);
            }
            break;

        // A priority letter other than d, e, i, v or w matches no case, so nothing is logged.
        case 'w':
            if (e == null)
                Log.w(machineTag, s);
            else
                Log.w(machineTag, s, e);
            break;
        }
    }

    // Returns the handler delegate calls are posted to: the UI thread,
    // or the worker thread if bDelegateWorkerThread is set.
    protected Handler getDelegateHandler()
    {
        // The choice is made once and cached for the life of this instance; later changes to the
        // stored option have no effect.
        if (useUIThreadDelegate == null) {
            // setBooleanOption in onCreate stores this option as "true" or "false".
            if (Storage.getState("app", "bDelegateWorkerThread").equals("true")) {
                useUIThreadDelegate = false;
                fpLog('d', TAG, "using worker thread for delegate calls");
            }
            else
                useUIThreadDelegate = true;
        }
        // The worker handler is replaced on each onResume, and this returns whichever handler the
        // field holds at the time of the call.
        return useUIThreadDelegate.booleanValue() ? uiHandler : workerHandler;
    }

    private static int getCurrentWebViewIndex()
    {
        // gCurrentNativeCallWebView is the layer currently calling into native code; -1 when there
        // is none.
        FPWebView wv = FPWebView.gCurrentNativeCallWebView;
        if (wv != null)
            return wv.getIndex();
        return -1;
    }


    private static String getCurrentWebViewName()
    {
        FPWebView wv = FPWebView.gCurrentNativeCallWebView;
        if (wv != null)
            return names[wv.getIndex()];
        return "";
    }

    private static FPWebView getWebViewByName(String name)
    {
        int c;
        // "self" resolves to the calling layer; an unknown name gives null.
        if (name.equals("self"))
            return FPWebView.gCurrentNativeCallWebView;
        for (c = 0; c < LAYER_COUNT; c++) {
            if (name.equals(names[c]))
                return gWebView[c];
        }
        return null;
    }

    private static boolean webViewsInitialized() {
        boolean webViewsInitialized = true;

        // All four slots must exist and report initialized; an empty slot ends the scan with
        // false.
        for (int i=0; i<LAYER_COUNT; i++) {
            FPWebView fpWebView = gWebView[i];

            // need to make sure all are true
            if (fpWebView == null) {
                webViewsInitialized = false;
                break;
            }

            webViewsInitialized &= fpWebView.isInitialized();
        }
        return webViewsInitialized;
    }

    // Called from JS to tell us that the web views are ready for use.
    public static void webViewReady()
    {
        // Marks the calling layer ready; once this leaves all four ready, it clears the starting
        // screen, re-enables metrics and replays the stored hub button state, which defaults to
        // hidden.
        FPWebView.gCurrentNativeCallWebView.setInitialized();

        if (webViewsInitialized()) {
            SendingScreen.setStartingWebViews(false);

            // re-enable metrics
            gbSuppressMetrics = false;

            // restore the presence of the hub button
            String hubButtonState = Storage.getState("app", STORAGE_HUB_BUTTON);
            if (hubButtonState == null) {
                hubButtonState = "false";
            }
            webViewEvalNoReturnValue(HUB, "showHubButton(" + hubButtonState + ")");
        }
    }

    // Given a web view by name, returns true if it has been initialized.
    public static Boolean webViewIsReady(String name)
    {
        FPWebView webView = getWebViewByName(name);
        return webView != null ? webView.isInitialized() : false;
    }

    // Get web view index from name
    public static int webIndexFromName(String name)
    {
        int c;
        int index = -1;
        for (c=0; c < LAYER_COUNT; c++) {
            if (names[c].equals(name)) {
                index = c;
                break;
            }
        }

        return index;
    }

    // Javascript tells us to show or hide a web layer.
    public static void webViewShow(String name, Boolean show)
    {
        // "self" becomes the calling layer's name; with no calling layer that name is "", so only
        // the refresh and the notification run.
        if (name.equals("self"))
            name = getCurrentWebViewName();

        int i = webIndexFromName(name);

        // An unknown name changes no flag, but the refresh and the notification still run.
        if (i != -1)
            gbWebViewVisible[i] = show;

        FPAPI.get().refreshVisibility();

        // If there's a web view that cares when web views show or hide, notify it.
        if (gShowNotificationTarget != -1) {
            FPWebView targetWebView = gWebView[gShowNotificationTarget];
            String js = "onShowNotification(\"" + name + "\", " + show + ")";
            targetWebView.evalNoReturnValue(js);
        }
    }

    // A layer counts as open when visible; the hub also needs at least a quarter of its frame on screen.
    private boolean countAsOpen(int c)
    {
        boolean open = false;
        if (FPAPI.gWebView[c] != null) {
            open = FPAPI.gWebView[c].getVisibility() == View.VISIBLE;
            // The hub is judged from its last set frame: the frame's right edge must exceed a
            // quarter of its width, and the view's current bottom minus the frame top must exceed
            // a quarter of its height. Example: frame (0,0,800,600) with bottom 600 gives 800 >
            // 200 and 600 > 150, so it is open; a frame moved to x = -700 has right edge 100,
            // which is not > 200, so it is closed.
            if (open && names[c].compareTo(HUB) == 0) {
                Rect r = gSetFrame[c];
                boolean isOpen = false;
                int sw = r.right - r.left;
                int vl = r.right;
                if (vl > sw / 4)
                    isOpen = true;
                boolean htOpen = false;
                int sh = r.bottom - r.top;
                int vt = gWebView[c].getBottom() - r.top;
                if (vt > sh / 4)
                    htOpen = true;

                open = isOpen && htOpen;
            }
        }

        return open;
    }

    // Number of layers counted as open at the last refresh.
    private int gVisibleCount = 0;

    // Updates the show/hide status of the web views.
    public void refreshVisibility()
    {
        int c, openPost = 0;

        // Each layer that is both requested and allowed is shown and brought to front, so higher
        // indices end up on top, and the sending screen is removed whenever any layer is shown.
        // Comparing the new open count with the previous one fires onUIOpen on a rise from 0 and
        // onUIComplete on a drop to 0.
        for (c = 0; c < LAYER_COUNT; c++) {
            if (FPAPI.gWebView[c] != null) {
                if (mbCanBeVisible && FPAPI.gbWebViewVisible[c]) {
                    FPAPI.gWebView[c].show(true);
                    FPAPI.gWebView[c].bringToFront();

                    // remove the blocking sending screen
                    SendingScreen.removeSendingScreenView();
                }
                else {
                    FPAPI.gWebView[c].show(false);
                }

                if (countAsOpen(c))
                    openPost += 1;
            }
        }

        if (gVisibleCount == 0 && openPost > 0) {
            // setDelegate must have run before the first layer opens, because the bridge is used
            // here without a check.
            FPAPI.get().apiDelegateBridge.onUIOpen();
        }
        else if (openPost == 0 && gVisibleCount > 0) {
            // Something was open, now nothing is.
            String mode = FPAPI.gNextUICompleteMode;
            if (mode == null)
                mode = "";
            apiDelegateBridge.onUIComplete(mode);

            gNextUICompleteMode = null;
        }

        gVisibleCount = openPost;

        // make sure the SendingScreen state's up-to-date
        SendingScreen.refreshVisibility();
    }

    public boolean isFPActivityRequested()
    {
        return mbFPActivityRequested;
    }

    public boolean getBypassPauseResume()
    {
        return bypassPauseResume;
    }


    public void showFPActivity(boolean bShow)
    {
        // Ignore the request while the hub button is refreshing or if nothing would change.
        if (FPNativeHubButton.hubButtonRefreshInProgress())
            return;
        // Requests that match the current state are ignored, so onUIOpen and startActivity run
        // once per show.
        if (!bShow && !mbFPActivityRequested)
            return;
        if (bShow && mbFPActivityRequested)
            return;

        mbFPActivityRequested = bShow;

        if (bShow && apiDelegateBridge != null)
            apiDelegateBridge.onUIOpen();

        if (bShow) {
            // Give the FPActivity the show.
            for (int c = 0; c < FPAPI.get().LAYER_COUNT; c++) {
                // Requested layers are shown before the activity starts, so they are already
                // visible when it appears.
                if ((FPAPI.get().gWebView[c]) != null && mbCanBeVisible && FPAPI.get().gbWebViewVisible[c])
                    FPAPI.get().gWebView[c].show(true);
            }
        }

        if (bShow) {
            // Launch the FPActivity.
            Intent myIntent = new Intent(FPAPI.get().getActivity(), FPActivity.class);
            myIntent.putExtra("bRequestFromFPAPI", true);
            FPAPI.get().getActivity().startActivity(myIntent);
        } else {
            // Tell the FPActivity to exit.
            finishFPActivity(true);
        }
    }


    static void setNextUICompleteMode(String mode)
    {
        gNextUICompleteMode = mode;
    }


    static void webViewRegisterForShowNotifications()
    {
        // Stores the calling layer's index, or -1 when there is none, which switches notifications
        // off.
        gShowNotificationTarget = getCurrentWebViewIndex();
    }


    public static Boolean webViewIsVisible(String name)
    {
        if (name.equals("self"))
            name = getCurrentWebViewName();
        int i = webIndexFromName(name);

        if (i != -1)
            return gbWebViewVisible[i];

        // If you ask about an undefined layer, we act as though it's invisible.
        return false;
    }


    // Evaluates a string of JavaScript code.  Returns a string with the result of the eval.
    public static String webViewEval(String name, String js)
    {
        return webViewEvalCore(name, js, true);
    }


    // Evaluates a string of JavaScript code.  Doesn't wait for a result.
    public static void webViewEvalNoReturnValue(String name, String js)
    {
        webViewEvalCore(name, js, false);
    }


    public static String webViewEvalCore(String name, String js, boolean wantResult)
    {
        String caller;
        String jsWrapper;
        String returnVal;

        caller = getCurrentWebViewName();

        FPWebView webView = getWebViewByName(name);
        // A missing or unready layer yields "" without running the script;
        // webViewEvalNoReturnValue ignores that value.
        if (webView == null) {
            fpLog('d', TAG, "FAILURE: calling eval on a web view that is null, target = " + name + ", js = " + js);
            return "";
        }

        if (!webView.isInitialized()) {
            fpLog('d', TAG, "FAILURE: calling eval on a web view that isn't ready, target = " + name + ", js = " + js);
            return "";
        }

        // Run the JS, giving it knowledge of who we are.

        returnVal = null;
        // For example, "foo()" called from the hub becomes (function(){ gCaller = "hub"; return
        // (foo()); })(), so the script can tell which layer called it.
        jsWrapper = "(function(){ gCaller = \"" + caller + "\"; return (" + js + "); })()";
        if (wantResult) {
            returnVal = webView.eval(jsWrapper);
        }
        else
            webView.evalNoReturnValue(jsWrapper);

        return returnVal;
    }


    // Tells Android to set the frame of a web view.
    public static void webViewSetFrame(String name, Integer x, Integer y, Integer w, Integer h, Boolean bAnimate)
    {
        fpLog('i', TAG, "webViewSetFrame called: " + name + ", " + x + ", " + y + ", " + w + ", " + h + ", " + bAnimate);

        FPWebView webView = getWebViewByName(name);

        // From API 12 the new frame is handed to the view's animation queue; earlier versions
        // apply it at once through layout margins, record it for countAsOpen and refresh
        // visibility.
        boolean hasAnimateFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;

        if (hasAnimateFrame) {
            // Animate the frame change on API 12 and above.
            webView.requestAnimateFrame(new FPWebView.FrameAnimation(x, y, w, h));
        } else {
            // Older OS versions: position the web view with layout margins.
            Rect r = new Rect(x, y, x + w, y + h);
            gSetFrame[webView.getIndex()] = r;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();

            // The right margin is the screen width minus the frame's right edge, e.g. width 1080
            // with x = 100 and w = 800 gives 180.
            int rightPadding = FPAPI.get().getActivity().getResources().getDisplayMetrics().widthPixels - (w + x);

            lp.gravity = Gravity.TOP;
            lp.setMargins(x, y, rightPadding, 0);

            webView.setLayoutParams(lp);
            webView.onShifted();

            FPAPI.get().refreshVisibility();
        }
    }


    // This method is used by the call method in JS to call the APIDelegate in native.
    // The argument classes must match the delegate method's parameter types exactly.
    public static void callAPIDelegate(String methodName, JSONArray args)
    {
        Method method;

        try {
            // Drop any ":argument" suffix from the method name.
            int r = methodName.indexOf(":");
            if (r != -1)
                methodName = methodName.substring(0, r);

            // Types come from the runtime classes of the JSON elements; for example, ["a", 2]
            // looks up methodName(String, Integer), which a parameter declared as primitive int
            // would not match. Any failure is only logged at debug level.
            int nArgs = args.length();
            Class params[] = new Class[nArgs];
            Object obj[] = new Object[nArgs];

            for (int c = 0; c < nArgs; c++) {
                Object element = args.opt(c);
                params[c] = element.getClass();
                obj[c] = element;
            }

            // getDeclaredMethod finds only methods declared on the bridge's own class, not
            // inherited ones.
            method = get().apiDelegateBridge.getClass().getDeclaredMethod(methodName, params);
            method.invoke(get().apiDelegateBridge, obj);
        } catch (Exception e) {
            fpLog('d', TAG, "nativeDispatch exception: " + e.toString());
        }
    }


    private static void queueAPIDelegateCall(String method, JSONArray arguments)
    {
        try {
            // A new call replaces any queued one, so only the latest call survives.
            queuedAPIDelegateCall = new JSONObject();
            queuedAPIDelegateCall.put("method", method);
            queuedAPIDelegateCall.put("arguments", arguments);

        } catch (Exception e) {
            fpLog('e', TAG, "Exception thrown in FPAPI::queueAPIDelegateCall: " + e.getMessage());
        }
    }


    private void dequeueAPIDelegateCall()
    {
        if (queuedAPIDelegateCall != null) {
            String method = queuedAPIDelegateCall.optString("method");
            JSONArray arguments = queuedAPIDelegateCall.optJSONArray("arguments");
            FPAPI.callAPIDelegate(method, arguments);
            queuedAPIDelegateCall = null;
        }
    }

    protected void setBypassPauseResume(boolean bypass)
    {
        bypassPauseResume = bypass;
    }

    // Opens the email contact picker through the shim activity.
    protected void pickContact()
    {
        // Set before the shim activity starts so the game's pause and resume around the picker
        // skip their suspend and resume work; it is reset if the picker cannot be opened.
        bypassPauseResume = true;
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        try {
            FPShimActivity.pickContactIntent = pickContactIntent;
            FPShimActivity.REQUEST_TYPE = 1;
            Intent shimActivity = new Intent(getActivity(), FPShimActivity.class);
            getActivity().startActivity(shimActivity);
        }
        catch (ActivityNotFoundException e) {
            fpLog('e', TAG, "Unable to open contacts picker: " + e.getMessage());
            bypassPauseResume = false;
        }
    }

    private void handlePickedContact(Intent contact)
    {
        Uri contactUri = contact.getData();
        // With the email content URI used by pickContact, these columns hold the contact's display
        // name and email address.
        String[] projection = { "display_name", "data1" };
        Cursor cursor = mActivity.getContentResolver().query(contactUri, projection, null, null, null);
        if (cursor == null)
            return;
        // Only the first row is used; an empty result passes nothing on, and the cursor is closed
        // in both cases.
        if (cursor.moveToFirst()) {
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            String emailAddress = cursor.getString(cursor.getColumnIndex("data1"));
            Helper.handlePickedFriend(displayName, emailAddress);
        }
        cursor.close();
    }

    public void showAlert(String msg)
    {
        // Built on mActivity, so onCreate must already have run, and the dialog should be shown
        // from the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Saves data that came in from the server.
    public void saveServerData(String dataID, JSONObject p)
    {
        try {
            // The reply carries the value under the data id and its version under "version" (0
            // when absent); a missing value removes server_value and leaves the client fields as
            // they are.
            Object server_value = p.opt(dataID);
            long server_version = p.optInt("version", 0);

            String state = Storage.getValue(dataID);
            JSONObject o;

            if (state != null)
                o = new JSONObject(state);
            else
                o = new JSONObject();

            if (server_value != null)
                o.put("server_value", server_value);
            else
                o.remove("server_value");

            o.put("server_version", server_version);

            // Stored with four-space indentation; loadData and saveData parse it back when they
            // read the record.
            String s = o.toString(4);
            Storage.setValue(dataID, s);
        }
        catch (Exception e) { }
    }


    // Core of saveData: stores the state and, if asked, sends it to the login layer.
    public void saveDataCore(String key, String dataID, JSONObject o, boolean bSend)
    {
        try {
            String s = o.toString(4);
            Storage.setValue(key, s);

            if (bSend) {
                String oStr = o.toString();
                // JS receives the compact form, e.g. FPGameDataSend("score", {...}); any error
                // while storing or sending is swallowed.
                String js = "FPGameDataSend(\"" + dataID + "\", " + oStr +")";
                webViewEvalNoReturnValue(LOGIN, js);
            }
        }
        catch (Exception e) { }
    }


    public JSONObject createJSONObject(String string) throws Exception
    {
        // Turns null into an exception, so callers handle a missing string in the same catch block
        // as bad JSON.
        if (string == null)
            throw new NullPointerException("Failed to create JSONObject in FPAPI::createJSONObject");

        return new JSONObject(string);
    }


    /**
     * Carries a method to the UI thread and its result back; mResult is written before
     * countDown(), so a caller released from the latch sees the stored value.
     */
    protected static class FingerprintMethodRunnable<T>
            implements Runnable
    {
        CountDownLatch mLatch = null;
        FPAPI.FingerprintMethod<T> mMethod = null;
        T mResult = null;

        FingerprintMethodRunnable(CountDownLatch latch, FPAPI.FingerprintMethod<T> method) {
            mLatch = latch;
            mMethod = method;
        }

        @Override
        public void run() {
            mResult = mMethod.run();
            mLatch.countDown();
        }
    }


    /**
     * Unit of work that returns a value; doMethod runs it on the UI thread.
     */
    protected static interface FingerprintMethod<T>
    {
        T run();
    }
}
