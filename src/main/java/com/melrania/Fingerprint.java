/*
 * Public facade that an Android host activity calls for lifecycle events, login, hub, messaging,
 * metrics, storage and uploads, with JSONObject arguments passed as they are. Lifecycle, login,
 * metricScreen, showHubButton and deleteData go through the FingerprintBase parent, which forwards
 * most of them to FPAPI.get(). The remaining calls go straight to FPAPI.get(). GetAPI creates one
 * instance lazily, and a dispatcher registered by the host is kept here for later retrieval.
 */
package com.melrania;

import android.app.Activity;

import org.json.JSONObject;

public class Fingerprint extends FingerprintBase
{
	// Interface definition.
	public interface FingerprintDelegateDispatcher
	{
		void dispatch(String message);
	}
	
	// Fingerprint singleton.
	protected static Fingerprint 		instance;
	/**
	 * Creates the Fingerprint on the first call and returns that same object afterwards. This
	 * static field is separate from the ones in FingerprintNDK and FingerprintUnity, so each class
	 * has its own instance.
	 */
	public static Fingerprint GetAPI()       { if(instance == null) instance = new Fingerprint(); return instance; }
    /**
     * Written only by setDelegateDispatcher and read back by getDelegateDispatcher. It stays null
     * until a dispatcher is registered.
     */
    public FingerprintDelegateDispatcher 	mDispatcher = null;
    
    public void setDelegateDispatcher(FingerprintDelegateDispatcher dispatcher) { mDispatcher = dispatcher; }
    
	// Public Interface:
    @Override
	public void onCreate(Activity activity, JSONObject fpOptions)			{ super.onCreate(activity,fpOptions); }
    @Override
    public void onResume(Activity activity)									{ super.onResume(activity); }
    @Override
    public void onPause()													{ super.onPause(); }
    @Override
    public void onDestroy()													{ super.onDestroy(); }
    @Override
	public boolean onBackPressed() 											{ return super.onBackPressed(); }
    /**
     * The delegate is handed to FPAPI.get() rather than stored on this object. FingerprintNDK and
     * FingerprintUnity register theirs the same way.
     */
    public void setDelegate(FingerprintAPIDelegate apiDelegate)				{ FPAPI.get().setDelegate(apiDelegate); }
    @Override
	public void login()														{ super.login(); }
    public void openHub(String id, JSONObject param)						{ FPAPI.get().openHub(id,param); }
    public void sendMessage(String id, JSONObject arguments, boolean bInteractive)  	{ FPAPI.get().sendMessage(id, arguments, bInteractive); }
    public void metric(String id, JSONObject parameters)					{ FPAPI.get().metric(id,parameters); }
    @Override
    public void metricScreen(String id)										{ super.metricScreen(id); }
    @Override
    public void awardFingerprintPoints(int points)							{ }
    @Override
    public void showHubButton(boolean bShow)								{ super.showHubButton(bShow); }
    public void storePushNotificationToken(String gcmRegId)					{ FPAPI.get().storePushNotificationToken(gcmRegId); }
    public void reportProgress(String id, JSONObject parameters)			{ FPAPI.get().reportProgress(id,parameters); }
    public JSONObject avatarDescription()									{ return FPAPI.get().avatarDescription(); }
    public int upload(String path, byte[] data)								{ return FPAPI.get().upload(path,data); }
    public void parentGate(JSONObject options)								{ FPAPI.get().parentGate(options); }
    public void sendMove(JSONObject options)								{ FPAPI.get().sendMove(options); }
    public JSONObject loadData(String dataID)								{ return FPAPI.get().loadData(dataID); }
    public void saveData(String dataID, JSONObject data)					{ FPAPI.get().saveData(dataID, data); }
    @Override
    public void deleteData(String dataID)  									{ super.deleteData(dataID); }
    public FingerprintDelegateDispatcher getDelegateDispatcher()			{ return mDispatcher; }
    public void externalEvent(JSONObject options)							{ FPAPI.get().externalEvent(options); }
   }
