package com.melrania;

import org.json.JSONObject;

// Wraps the game's FingerprintAPIDelegate: each event is delivered on FPAPI's delegate
// handler (the UI thread, or the worker thread with bDelegateWorkerThread).
// FPAPI.callAPIDelegate finds these methods by the classes of the JSON arguments
// that the hub sends, so they take Boolean, String and JSONObject.
public class APIDelegateBridge implements UploadData.UploadDataDelegate
{
    private final FingerprintAPIDelegate mDelegate;

    public APIDelegateBridge(FingerprintAPIDelegate delegate)
    {
        mDelegate = delegate;
    }

    private void post(Runnable event)
    {
        FPAPI.get().getDelegateHandler().post(event);
    }

    public void onLoading(final Boolean bLoading)
    {
        post(new Runnable() { public void run() { mDelegate.onLoading(bLoading); } });
    }

    public void onUIOpen()
    {
        post(new Runnable() { public void run() { mDelegate.onUIOpen(); } });
    }

    public void onUIComplete(final String stateData)
    {
        post(new Runnable() { public void run() { mDelegate.onUIComplete(stateData); } });
    }

    public void onLoginComplete()
    {
        post(new Runnable() { public void run() { mDelegate.onLoginComplete(); } });
    }

    public void onParentGate(final Boolean bSuccess, final JSONObject params)
    {
        post(new Runnable() { public void run() { mDelegate.onParentGate(bSuccess, params); } });
    }

    public void onSendMessageResponse(final JSONObject result)
    {
        post(new Runnable() { public void run() { mDelegate.onSendMessageResponse(result); } });
    }

    public void onGameUpdate(final JSONObject data)
    {
        post(new Runnable() { public void run() { mDelegate.onGameUpdate(data); } });
    }

    // Returns the delegate's resolution of a data conflict, or the server value when it gives none.
    public Object onResolve(String id, JSONObject data, JSONObject parameters)
    {
        String result = mDelegate.onResolve(id, data, parameters);
        try {
            return FPAPI.get().createJSONObject(result);
        }
        catch (Exception e) {
            return data;
        }
    }

    @Override
    public void onUploadProgress(int progress, int sessionId)
    {
    }

    @Override
    public void onUploadComplete(final boolean status, final int sessionId, final String message)
    {
        post(new Runnable() { public void run() { mDelegate.onUploadComplete(sessionId, status, message); } });
    }
}
