/*
 * Each FingerprintAPIDelegate callback becomes a JSON string of the form {"method": name,
 * "arguments": [...]}, which is routed to native code. The typed callbacks call send, which wraps
 * their arguments in a JSONArray and passes it to deliver. deliver builds the message and sends it
 * to the dispatcher from Fingerprint.GetAPI() if one is set, otherwise to nativeDispatchDirect. A
 * subclass can override deliver to send the same messages somewhere else.
 */
package com.melrania;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// Passes each delegate event to the game's native code as a JSON message {"method", "arguments"}.
public class APIDelegateNDK implements FingerprintAPIDelegate
{
    private static final String TAG = "APIDelegateNDK";

    public static native void nativeDispatchDirect(String message);

    private void send(String method, Object... arguments)
    {
        // Arguments keep their call order, so onUploadComplete gives [id, bSuccess, response]. A
        // call with no arguments gives an empty array, as in {"method":"onUIOpen","arguments":[]}.
        deliver(method, new JSONArray(Arrays.asList(arguments)));
    }

    // Hands the message to the game's dispatcher when one is set, else straight to native.
    protected void deliver(String method, JSONArray arguments)
    {
        JSONObject message = new JSONObject();
        try {
            message.put("method", method);
            message.put("arguments", arguments);
        }
        catch (Exception e) {
            // If the message can't be built, the event is logged and dropped, so nothing reaches
            // native code.
            FPAPI.fpLog('e', TAG, "Unable to create delegate message for " + method, e);
            return;
        }

        // The dispatcher is looked up again for each event, so setting or clearing it takes effect
        // from the next message.
        Fingerprint.FingerprintDelegateDispatcher dispatcher = Fingerprint.GetAPI().getDelegateDispatcher();
        if (dispatcher != null)
            dispatcher.dispatch(message.toString());
        else
            nativeDispatchDirect(message.toString());
    }

    public void onLoading(boolean bLoading)                               { send("onLoading", bLoading); }
    public void onUIOpen()                                                { send("onUIOpen"); }
    public void onUIComplete(String stateData)                            { send("onUIComplete", stateData); }
    public void onLoginComplete()                                         { send("onLoginComplete"); }
    public void onParentGate(boolean bSuccess, JSONObject params)         { send("onParentGate", bSuccess, params); }
    public void onSendMessageResponse(JSONObject result)                  { send("onSendMessageResponse", result); }
    public void onGameUpdate(JSONObject data)                             { send("onGameUpdate", data); }
    public void onUploadComplete(int id, boolean bSuccess, String response) { send("onUploadComplete", id, bSuccess, response); }

    // The game answers a resolve through setResolveResult, so nothing is resolved here.
    public String onResolve(String id, JSONObject data, JSONObject parameters)
    {
        send("onResolve", id, data, parameters);
        return null;
    }
}
