/*
 * Mirrors analytics into two LocalyticsSession objects, one for the app ID and one for the network
 * ID. The network session also carries a custom dimension list. Events recorded before the
 * sessions exist go into a static queue, which onCreate replays once both sessions are created and
 * opened. suspend and resume close or reopen both sessions, then upload.
 */
package com.melrania;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalyticsWrapper
{
	private static final String TAG = "LocalyticsWrapper";

	private LocalyticsSession mLocalyticsAppSession;
	private LocalyticsSession mLocalyticsNetworkSession;
	/**
	 * Holds exactly one element, appIdForNetworkSession, and is passed with every open, close and
	 * tagEvent on the network session.
	 */
	private List<String> mCustomDimensionsForNetworkSession = null;

	private String mLocalyticsAppID;
	private String mLocalyticsNetworkID;
	
	static void Log(String str)
	{
		FPAPI.fpLog('i',TAG,str);
	}
	
	public LocalyticsWrapper(String localyticsIdApp, String localyticsIdNetwork, String appIdForNetworkSession)
	{
		Log("localyticsIdApp: " + localyticsIdApp);
		Log("localyticsIdNetwork: " + localyticsIdNetwork);
		Log("appIdForNetworkSession: " + appIdForNetworkSession);

		// Sending network session as well, with appID tag
		mLocalyticsAppID = localyticsIdApp;
		mLocalyticsNetworkID = localyticsIdNetwork;
		mCustomDimensionsForNetworkSession = new ArrayList<String>();
		mCustomDimensionsForNetworkSession.add(appIdForNetworkSession);
	}

	public final static int METRIC = 0;
	public final static int METRIC_SCREEN = 1;
	/**
	 * Static so events can be queued before any wrapper exists. Null means the queue is empty.
	 */
	private static JSONArray eventsQueueArray = null;
	static public void queueEvent(int type, String description, JSONObject event_data)
	{
		try
		{
			// Prep single event object
			JSONObject eventObject = new JSONObject();
			eventObject.put("type", type);
			eventObject.put("description", description);
			if (type == METRIC)
			{
				// Only METRIC events carry data; other types keep just type and description.
				eventObject.put("data", event_data);
			}
	
			// Make events write to queue array
			if (eventsQueueArray == null) eventsQueueArray = new JSONArray();
			// Caps the queue by discarding it: when a 52nd event arrives, the 51 queued events are
			// dropped and the new one starts a fresh array. At most 51 events wait at once.
			if (eventsQueueArray.length() > 50) eventsQueueArray = new JSONArray();
			eventsQueueArray.put(eventObject);
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"Exception thrown in LocalyticsWrapper.queueEvent: " + e.getMessage());
		}
	}
	
	public void onCreate()
	{
		Log("localyticsIdNetwork: onCreate");
		try
		{
			mLocalyticsAppSession = new LocalyticsSession(FPAPI.get().getActivity().getApplicationContext(), mLocalyticsAppID);
			mLocalyticsNetworkSession = new LocalyticsSession(FPAPI.get().getActivity().getApplicationContext(), mLocalyticsNetworkID);
			// Sessions are opened before queued events are tagged, and the replay is uploaded
			// straight away. If either constructor throws, the rest of the sequence is skipped and
			// the error is only logged.
			open();
			unwindQueue();
			upload();
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"Exception thrown in LocalyticsWrapper.onCreate: " + e.getMessage());
		}
	}
	
	private void unwindQueue()
	{
		if (eventsQueueArray != null)
		{
			int arrayLen = eventsQueueArray.length();
			for (int i = 0; i < arrayLen; i++)
			{
				JSONObject event_object = eventsQueueArray.optJSONObject(i);
				// Any type other than METRIC is replayed as a screen tag. The queue is then
				// dropped as a whole, so each event is replayed at most once.
				int type = event_object.optInt("type");
				String description = event_object.optString("description");
				if (type == METRIC)
				{
					JSONObject eventData = event_object.optJSONObject("data");
					tagEvent(description, eventData);
				}
				else
				{
					tagScreen(description);
				}
			}
			eventsQueueArray = null;
		}
	}

	public void suspend()
	{
		Log("localyticsIdNetwork: suspend");
		close();
		upload();
	}

	public void resume()
	{
		Log("localyticsIdNetwork: resume");
		open();
		upload();
	}	

	/**
	 * Before onCreate the sessions are null, so calls here and in tagEvent throw and are only
	 * logged, not queued. Events that arrive early must go through queueEvent.
	 */
	public void tagScreen(String screen)
	{
		try
		{
			mLocalyticsAppSession.tagScreen(screen);
			mLocalyticsNetworkSession.tagScreen(screen);
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"Exception thrown in LocalyticsWrapper.tagScreen(): " + e.getMessage());
		}
		
	}

	public void tagEvent(String event, JSONObject eventData)
	{
		try
		{
			Map<String,String> eventDataMap = null;
			// Each value is read with getString into a String map. A null eventData sends a null
			// map to both sessions.
			if (eventData != null)
			{
				eventDataMap = new HashMap<String,String>();
				 @SuppressWarnings("unchecked")
				Iterator<String> iter = eventData.keys();
				 while (iter.hasNext())
				 {
					 String key = iter.next();
					 String value = eventData.getString(key);
					 eventDataMap.put(key, value);
				 }
			}
			mLocalyticsAppSession.tagEvent(event, eventDataMap);
			mLocalyticsNetworkSession.tagEvent(event, eventDataMap, mCustomDimensionsForNetworkSession);
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"Exception thrown in LocalyticsWrapper.tagEvent(): " + e.getMessage());
		}
	}

	private void open()
	{
		try
		{
			mLocalyticsAppSession.open();
			mLocalyticsNetworkSession.open(mCustomDimensionsForNetworkSession);
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"Exception thrown in LocalyticsWrapper.open(): " + e.getMessage());
		}
	}
	
	private void close()
	{
		try
		{
			mLocalyticsAppSession.close();
			mLocalyticsNetworkSession.close(mCustomDimensionsForNetworkSession);
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"Exception thrown in LocalyticsWrapper.close(): " + e.getMessage());
		}
	}
		
	private void upload()
	{
		try
		{
			mLocalyticsAppSession.upload();
			mLocalyticsNetworkSession.upload();
		}
		catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"Exception thrown in LocalyticsWrapper.upload(): " + e.getMessage());
		}
	}
}
