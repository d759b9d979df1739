package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.melrania.KidsAtoZ.KidsAtoZ;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class HubBridgeTest extends AppTestBase {

    private static void waitForGame(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return gameLog().contains(text); }
        });
    }

    // A Java game's delegate: records each event with the thread it came on.
    static class RecordingDelegate implements FingerprintAPIDelegate {
        final List<String> events = new ArrayList<String>();
        String resolution;

        private void record(String event) { events.add(event + " on " + Thread.currentThread().getName()); }
        public void onLoading(boolean bLoading) { record("onLoading " + bLoading); }
        public void onUIOpen() { record("onUIOpen"); }
        public void onUIComplete(String stateData) { record("onUIComplete " + stateData); }
        public void onLoginComplete() { record("onLoginComplete"); }
        public void onParentGate(boolean bSuccess, JSONObject params) { record("onParentGate " + bSuccess); }
        public void onSendMessageResponse(JSONObject result) { record("onSendMessageResponse " + result); }
        public String onResolve(String id, JSONObject data, JSONObject parameters) { record("onResolve " + id); return resolution; }
        public void onGameUpdate(JSONObject data) { record("onGameUpdate " + data); }
        public void onUploadComplete(int id, boolean bSuccess, String response) { record("onUploadComplete " + bSuccess); }
    }

    @Test
    public void readyLoginAndLayers() throws Exception {
        launch();
        String before = lastJs(2);
        // Before ready(), JS for the HUB layer is not run: layer 2's last JS stays unchanged.
        FPAPI.webViewEvalNoReturnValue(FPAPI.HUB, "openHub(\"early\", {})");
        assertEquals(before, lastJs(2));

        ready();
        waitForGame("{\"method\":\"onLoading\",\"arguments\":[false]}");
        // Layer 0 registers, so it is told when another layer is shown or hidden.
        page(0, "FPAPI", "webViewRegisterForShowNotifications");
        assertEquals("FPNativeCallback(7, {\"result\":true}, false)\n", page(3, "FPAPI", "webViewIsReady", "hub"));

        page(1, "FPAPI", "webViewShow", "login", true);
        assertEquals(View.VISIBLE, FPAPI.gWebView[1].getVisibility());
        assertTrue(lastJs(0).contains("onShowNotification(\"login\", true)"));
        assertEquals("FPNativeCallback(7, {\"result\":true}, false)\n", page(3, "FPAPI", "webViewIsVisible", "login"));
        waitForGame("{\"method\":\"onUIOpen\",\"arguments\":[]}");

        // Set before hiding, so onUIComplete carries "played".
        page(1, "FPAPI", "setNextUICompleteMode", "played");
        page(1, "FPAPI", "webViewShow", "self", false);
        assertEquals(View.INVISIBLE, FPAPI.gWebView[1].getVisibility());
        waitForGame("{\"method\":\"onUIComplete\",\"arguments\":[\"played\"]}");

        page(2, "FPAPI", "webViewSetFrame", "hub", 10, 20, 300, 200, false);
        // x, y, width and height become Rect(left, top, right, bottom): 10 + 300 = 310 and 20 +
        // 200 = 220.
        assertEquals(new Rect(10, 20, 310, 220), FPAPI.gSetFrame[2]);
    }

    @Test
    public void backButtonAsksTopLayerThenClosesHubElseFinishes() throws Exception {
        launch();
        ready();
        page(2, "FPAPI", "webViewSetFrame", "hub", 0, 0, 480, 320, false);
        page(2, "FPAPI", "webViewShow", "hub", true);
        page(0, "FPAPI", "webViewShow", "multiplayer", true);
        FPAPI.gWebView[2].setBottom(320); // Robolectric's WebView has no size; a device's fills the window

        // Queued before onBackPressed, which waits on this eval. Layer 2 answers false with the
        // hub shown, so hubButtonPressed() runs and the activity stays.
        answerEval(2, "false");
        activity.onBackPressed();
        assertTrue(lastJs(2).contains("hubButtonPressed()"));
        assertFalse(activity.isFinishing());

        page(2, "FPAPI", "webViewShow", "hub", false);
        // The top visible layer answers true, so back is handled there.
        answerEval(0, "true");
        activity.onBackPressed();
        assertTrue(lastJs(0).contains("onBackButton()"));
        assertFalse(activity.isFinishing());

        page(0, "FPAPI", "webViewShow", "multiplayer", false);
        // With no layer shown, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameCallsReachTheirLayers() throws Exception {
        launch(new Intent(RuntimeEnvironment.getApplication(), KidsAtoZ.class).putExtra("launchOptions", "challenge-3"));
        ready();
        // Polled, because the launch options reach layer 1 only after the launch completes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return lastJs(1).contains("FPHandleUrl(\"challenge-3\")"); }
        });

        // The "hub:" prefix is dropped before openHub reaches the page.
        Fingerprint.GetAPI().openHub("hub:profile", new JSONObject().put("tab", 2));
        assertTrue(lastJs(2).contains("openHub(\"profile\", {\"tab\":2})"));
        Fingerprint.GetAPI().openHub("friends", new JSONObject());
        assertTrue(lastJs(2).contains("openHub(\"friends\", {})"));
        FingerprintNDK.GetAPI().sendMessage("invite", "{\"to\":\"bo\"}", true);
        assertTrue(lastJs(1).contains("sendMessage(\"invite\",{\"to\":\"bo\"},true)"));
        Fingerprint.GetAPI().reportProgress("level", new JSONObject().put("score", 5));
        assertTrue(lastJs(1).contains("reportProgress(\"level\", {\"score\":5})"));
        Fingerprint.GetAPI().sendMove(new JSONObject().put("x", 1));
        assertTrue(lastJs(0).contains("sendMove({\"x\":1})"));
        Fingerprint.GetAPI().externalEvent(new JSONObject().put("type", "push"));
        assertTrue(lastJs(1).contains("FPExternalEvent({\"type\":\"push\"})"));

        Fingerprint.GetAPI().showHubButton(true);
        assertTrue(lastJs(2).contains("showHubButton(true)"));
        Fingerprint.GetAPI().parentGate(new JSONObject().put("reason", "store"));
        assertTrue(lastJs(2).contains("DoNativeParentGate({\"reason\":\"store\"})"));
        // While the parent gate is open, this call runs no new JS on layer 2.
        Fingerprint.GetAPI().showHubButton(true);
        assertTrue(lastJs(2).contains("DoNativeParentGate"));
    }

    @Test
    public void avatarDescriptionFromPageThenCacheThenGuest() throws Exception {
        launch();
        ready();
        answerEval(1, "{\"name\":\"Ann\",\"bGuest\":false}");
        JSONObject avatar = Fingerprint.GetAPI().avatarDescription();
        assertEquals("Ann", avatar.getString("name"));
        assertFalse(avatar.has("hair"));

        avatar = Fingerprint.GetAPI().avatarDescription();
        assertEquals("Ann", avatar.getString("name"));
        assertEquals("red", avatar.getString("hair"));

        // With the cache cleared and no eval answered, a guest description comes back.
        Storage.setValue("avatarDescriptionCache", null);
        avatar = new JSONObject(FingerprintNDK.GetAPI().avatarDescription());
        assertEquals("Guest", avatar.getString("name"));
        assertEquals("fingerprint", avatar.getString("partner"));
    }

    private static JSONObject serverValue(int stars, long version) throws Exception {
        return new JSONObject().put("gamedata/level", new JSONObject().put("stars", stars)).put("version", version);
    }

    @Test
    public void gameDataSaveLoadResolveDelete() throws Exception {
        launch();
        ready();
        // Each saveData, loadData or deleteData waits on one eval on layer 1, so an answer is
        // queued before every call.
        answerEval(1, "gamedata/level");
        Fingerprint.GetAPI().saveData("level", new JSONObject().put("stars", 3));
        JSONObject stored = new JSONObject(Storage.getValue("gamedata/level"));
        assertEquals(3, stored.getJSONObject("client_value").getInt("stars"));
        assertTrue(stored.getBoolean("bModified"));
        assertTrue(lastJs(1).contains("FPGameDataSend(\"level\", {"));
        answerEval(1, "gamedata/level");
        assertEquals(3, Fingerprint.GetAPI().loadData("level").getInt("stars"));

        // a newer server value over a local change: the NDK game resolves nothing, so the server's stands
        long now = System.currentTimeMillis() / 1000;
        page(1, "Helper", "saveServerData", "gamedata/level", serverValue(5, now + 100));
        answerEval(1, "gamedata/level");
        assertEquals(5, Fingerprint.GetAPI().loadData("level").getInt("stars"));
        page(1, "Helper", "saveServerData", "gamedata/level", serverValue(6, now + 200));
        answerEval(1, "gamedata/level");
        assertEquals(6, new JSONObject(FingerprintNDK.GetAPI().loadData("level")).getInt("stars"));

        RecordingDelegate game = new RecordingDelegate();
        // The delegate's answer replaces both sides: 8, not the local 7 or the server's 9.
        game.resolution = "{\"stars\":8}";
        Fingerprint.GetAPI().setDelegate(game);
        answerEval(1, "gamedata/level");
        Fingerprint.GetAPI().saveData("level", new JSONObject().put("stars", 7));
        page(1, "Helper", "saveServerData", "gamedata/level", serverValue(9, now + 300));
        answerEval(1, "gamedata/level");
        assertEquals(8, Fingerprint.GetAPI().loadData("level").getInt("stars"));
        assertTrue(game.events.get(0).startsWith("onResolve level on "));

        answerEval(1, "gamedata/level");
        Fingerprint.GetAPI().deleteData("level");
        answerEval(1, "gamedata/level");
        assertNull(Fingerprint.GetAPI().loadData("level"));
    }

    @Test
    public void hubEventsReachGame() throws Exception {
        launch();
        ready();
        page(1, "FPAPI", "callAPIDelegate", "onLoginComplete", new JSONArray());
        page(2, "FPAPI", "callAPIDelegate", "onParentGate", new JSONArray().put(true).put(new JSONObject().put("reason", "store")));
        page(1, "FPAPI", "callAPIDelegate", "onSendMessageResponse", new JSONArray().put(new JSONObject().put("bSent", true)));
        page(0, "FPAPI", "callAPIDelegate", "onGameUpdate", new JSONArray().put(new JSONObject().put("turn", 2)));
        // An unknown method reaches no game code; an error is logged under the FPAPI console tag.
        page(1, "FPAPI", "callAPIDelegate", "onNothing", new JSONArray());
        idle();

        String game = gameLog();
        assertTrue(game.contains("{\"method\":\"onLoginComplete\",\"arguments\":[]}"));
        assertTrue(game.contains("{\"method\":\"onParentGate\",\"arguments\":[true,{\"reason\":\"store\"}]}"));
        assertTrue(game.contains("{\"method\":\"onSendMessageResponse\",\"arguments\":[{\"bSent\":true}]}"));
        assertTrue(game.contains("{\"method\":\"onGameUpdate\",\"arguments\":[{\"turn\":2}]}"));
        assertFalse(game.contains("onNothing"));
        assertEquals("FPNativeCallback(7, {}, false)\n", page(1, "Config", "GetDefaultServer"));
        assertTrue(ShadowLog.getLogsForTag("FingerprintConsoleMsg:FPAPI").toString().contains("NoSuchMethodException: com.melrania.APIDelegateBridge.onNothing"));

        FingerprintUnity.GetAPI().setDelegate("FingerprintListener");
        page(1, "FPAPI", "callAPIDelegate", "onParentGate", new JSONArray().put(false).put(new JSONObject()));
        idle();
        assertTrue(ShadowLog.getLogsForTag("Unity").toString().contains("FingerprintListener.onParentGate([false,{}])"));
    }

    @Test
    public void delegateWorkerThreadOption() throws Exception {
        launch();
        // Set before setDelegate and ready(), so onLoading also comes on fpworker and exactly two
        // events arrive.
        Storage.setState("app", "bDelegateWorkerThread", "true");
        final RecordingDelegate game = new RecordingDelegate();
        Fingerprint.GetAPI().setDelegate(game);
        ready();
        page(1, "FPAPI", "callAPIDelegate", "onLoginComplete", new JSONArray());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return game.events.size() == 2; }
        });
        assertEquals("onLoading false on fpworker", game.events.get(0));
        assertEquals("onLoginComplete on fpworker", game.events.get(1));
    }
}
