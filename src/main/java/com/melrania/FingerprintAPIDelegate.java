package com.melrania;

import org.json.JSONObject;

/**
 * Callbacks a host implements to receive Fingerprint events. The NDK and Unity front ends each
 * install their own implementation.
 */
public interface FingerprintAPIDelegate
{
	// Delegate callbacks.
	void 	onLoading(boolean bLoading);							// UI loading start/stop
	void 	onUIOpen();												// Fingerprint UI opened 
	void 	onUIComplete(String stateData);							// Primary Fingerprint UI completed
	void 	onLoginComplete();										// Login completed.
	void 	onParentGate(boolean bSuccess, JSONObject params);		// Parent gate completed.
	void 	onSendMessageResponse(JSONObject result);				// sendMessage response received.
	String	onResolve(String id, JSONObject data, JSONObject parameters);	// "resolve" event.  Return engine specific result string.
 	void 	onGameUpdate(JSONObject data);							// Fingerprint game-state event.
	void 	onUploadComplete(int id, boolean bSuccess, String response);	// File upload completed.
}
