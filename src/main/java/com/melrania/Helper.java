/*
 * Static utilities that act on the host device through the activity from
 * FPAPI.get().getActivity(): opening URLs, mail and store pages, checking and launching other
 * games, reading bundled text, playing video, forwarding metrics and deleting or listing files.
 * Game lookups share a lazily loaded JSON array whose entries map an appId to an androidPackage.
 * Friend picking and video playback each create a result holder that a later callback completes.
 */
package com.melrania;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.fiksu.asotracking.FiksuTrackingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper
{
	private static final String TAG = "Helper";

	static private FPWebView.FPNativeResult gFriendPickerResult = null;
	/**
	 * None of the three arguments is read. The method replaces the shared result holder and asks
	 * FPAPI to pick a contact, and handlePickedFriend completes that holder later, so a second
	 * request before the answer overwrites the first holder.
	 */
	static public void friendPicker (String account_token, Boolean bFacebook, String title)
	{
		gFriendPickerResult = new FPWebView.FPNativeResult();
		FPAPI.get().pickContact();
	}
	
	/**
	 * Sends {"name": name, "email": address} to the holder set by friendPicker. If building that
	 * object fails, null is sent instead.
	 */
	public static void handlePickedFriend(String name, String address)
	{
		JSONObject response = new JSONObject();
		try
		{
			response.put("name",  name);
			response.put("email", address);
		}
		catch (JSONException e)
		{
			FPAPI.fpLog('e',TAG,"Unable to create object for picked friend <" + name + ", " + address + ">",e);
			response = null;
		}
		gFriendPickerResult.callback(response, false);
	}
	
	public static void openURL(final String url)
	{
		FPAPI.fpLog('d',TAG,"launch URL: "+url);
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		FPAPI.get().getActivity().startActivity(browserIntent);
	}
	
	public static void mailTo(final JSONArray to, final String subject, final String body)
	{
		FPAPI.get().setBypassPauseResume(true);
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Copies the JSON array into the String[] that EXTRA_EMAIL takes. Each slot gets
		// optString's result, so the array length always equals to.length().
		int iLen = to.length();
		String[] toAddress = new String[iLen];
		for (int i = 0; i < iLen; i++) {
			toAddress[i] = to.optString(i);
		}
		sendIntent.putExtra(Intent.EXTRA_EMAIL, toAddress);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.setType("text/html");

		FPAPI.get().getActivity().startActivity(sendIntent);
	}
	
	public static String getText(final String urlArg)
	{
		String file = "";
		
		try
		{
    	    String url = urlArg;
            // Adds a leading slash when it is missing, e.g. "catalog/x.js" becomes "/catalog/x.js"
            // while "/catalog/x.js" is kept as it is.
            if(!url.startsWith("/")) url = "/" + url;
    	    Uri uri = Uri.parse(Constants.MAGIC_URL + url);
    	    
    	    InputStream inputStream = FPAPI.get().getActivity().getContentResolver().openInputStream(uri);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer stringBuffer = new StringBuffer();
            String text = null;
            while((text = bufferedReader.readLine()) != null)
                stringBuffer.append(text);
            bufferedReader.close();
            file = stringBuffer.toString();
		}
		catch(Exception e)
		{
			// Any failure is only logged. readLine strips line terminators, so lines are joined
			// with no separator. file is assigned only after the whole read and close, so on
			// failure the caller gets an empty string, never partial text.
			FPAPI.fpLog('e',TAG,  e.toString());
		}
		
		return file;
	}
	
	public static boolean packageIsInstalled(String packageName)
	{
	    boolean result = false;
	    PackageManager pm = FPAPI.get().getActivity().getPackageManager();
	    try
	    {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        result = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	    	// Not installed / not exists.
	    }
	    return result;
	}

	static private JSONArray gGamesData = null;
	/**
	 * Calls loadGamesData again on every call while the array is still null, so a failed load is
	 * retried next time. Callers must handle a null return.
	 */
	static private JSONArray getGamesData() {
		if (gGamesData == null) loadGamesData();	
		return gGamesData;
	}
	
	static public void loadGamesData()
	{
		try
		{
			String gamesDataString = getText("/catalog/game-data.js");
			// Keeps the text from the first '[' to the last ']' inclusive, so `var games = [...];`
			// yields the bare array. If a bracket is missing, substring or the JSONArray parse
			// throws, the error is logged and gGamesData keeps its previous value.
			int firstBracket = gamesDataString.indexOf("[");
			int lastBracket = gamesDataString.lastIndexOf("]");
			gamesDataString = gamesDataString.substring(firstBracket, lastBracket+1);
			gGamesData = new JSONArray(gamesDataString);
		} catch (Exception e) {
			FPAPI.fpLog('e',TAG,"Unable to create games data JSON array");
		}			 
	}
	
	public static JSONObject areGamesInstalled(final JSONArray inGames)
	{
		int iLen = inGames.length();
		JSONObject resultObj = new JSONObject();
		
		JSONArray gamesData = getGamesData();
		// A catalog that cannot be loaded yields an empty object rather than false for each ID.
		if (gamesData == null) return resultObj;
		
		for (int i = 0; i < iLen; i++)
		{
			boolean isInstalled = false;
			String appID = inGames.optString(i);
			// Stays empty when no catalog entry has this appId. The first matching entry wins, and
			// entries that are not objects are skipped.
			String appPackage = "";
			
			for (int j = 0; j < gamesData.length(); j++)
			{
				JSONObject gameObj = gamesData.optJSONObject(j);
				if (gameObj == null) continue;
					
				// Match app ID with package
				String id = gameObj.optString("appId");
				if (appID.compareTo(id) == 0) {
					appPackage = gameObj.optString ("androidPackage");
					break;
				}
			}
			isInstalled = packageIsInstalled(appPackage);

			try
			{
				// Results are keyed by the requested ID, so duplicate IDs in inGames collapse into
				// one key.
				resultObj.put(appID, isInstalled);
			}
			catch (Exception e)
			{
				FPAPI.fpLog('e',TAG,"Unable to inject result for game ID <" + appID + "> and installed state <" + isInstalled + ">");
			}
		}
		
		return resultObj;
	}

	public static void presentAppStoreForID(String appPackage)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
		FPAPI.bypassPauseResume = true;
		try {
			FPAPI.get().getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			FPAPI.fpLog('e',TAG,"Unable to open the app store for: "+appPackage);
			FPAPI.bypassPauseResume = false;
		}
	}
	
	public static String getDeviceLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	// Launch an installed game by its app ID, passing the launch options as an extra
	public static void launchGame(String appID, JSONObject launchOptions)
	{
		JSONObject appInfo = null;
		// If the catalog is null, or getJSONObject meets a non-object entry before a match, the
		// exception is swallowed and appInfo stays null, which the check below logs.
		try
		{			
			JSONArray gamesData = getGamesData();
			for (int i = 0; i < gamesData.length(); i++)
			{
				JSONObject tmpObj = gamesData.getJSONObject(i);
				String tmpAppID = tmpObj.optString("appId", "");
				if (tmpAppID.equals(appID)) {
					appInfo = tmpObj;
					break;
				}
			}
		} catch (Exception e) {
		}

		if (appInfo == null) {
			FPAPI.fpLog('e',TAG,"Unable to find game info JSON object for: "+appID);
		} else {
			String appPackage = appInfo.optString ("androidPackage");
			
			// Send the intent to launch the app
		    Bundle extras = new Bundle();
		    extras.putString("launchOptions", launchOptions.toString());
		    // A null launch intent is treated as the game not being installed. launchOptions
		    // travels as its JSON string under the extra "launchOptions".
		    Intent packageIntent = FPAPI.get().getActivity().getPackageManager().getLaunchIntentForPackage(appPackage);
		    if (packageIntent == null) {
		    	FPAPI.fpLog('e',TAG,"Game is not installed: "+appPackage);
		    	return;
		    }
		    packageIntent.putExtras(extras);
		    FPAPI.get().getActivity().startActivity(packageIntent);
		}
	}

	
	public static void facebookConnect() { }
	public static void facebookAppRequest(String facebook_ids) { }

	public static void uploadFile (Integer fileId, String uploadUrl)
	{
		FPFileUpload.uploadFile(fileId, uploadUrl);
	}

	public static void playVideo(final String videoLocationStr, Boolean fromURL, Boolean aspectFill, Boolean showControls)
	{		
		Activity mainActivity = FPAPI.get().getActivity();
		
		Intent aIntent = new Intent(mainActivity.getApplicationContext(), FPVideo.class);
        aIntent.putExtra("video_location", videoLocationStr);
        aIntent.putExtra("bShowVideoControls", showControls);
        
        final FPWebView.FPNativeResult videoResult = new FPWebView.FPNativeResult();
        // Replaces the single static callback on FPVideo, so only the most recent playVideo call
        // is notified. On completion, null is reported to this call's fresh result holder.
        FPVideo.videoCompletionCallback = new FPVideo.VideoCompletionCallback() {

			@Override
			public void onVideoComplete()
			{
				videoResult.callback(null, false);
			}
			};
				
				// As in presentAppStoreForID, the flag is set before starting FPVideo and reset
				// only if the activity cannot be found.
				FPAPI.bypassPauseResume = true;
				try
				{
					mainActivity.startActivity(aIntent);
				}
				catch (ActivityNotFoundException exception)
				{
	    		    FPAPI.bypassPauseResume = false;
				}
	}

	static void metric(String metric_id, JSONObject data)			{ FPAPI.get().metric(metric_id, data); }
	static void metricScreen(String screen_id)						{ FPAPI.get().metricScreen(screen_id); }
	static void fixsuRegistration()									{
		try {
			FiksuTrackingManager.uploadRegistrationEvent(FPAPI.get().getActivity().getBaseContext(), "");
		} catch (Exception e)
		{
			FPAPI.fpLog('e',TAG,"FiksuTrackingManager.uploadRegistrationEvent failed.");
		}
	}
	static void saveServerData(String key, JSONObject data)			{ FPAPI.get().saveServerData(key, data); }

	public static boolean deleteDirectory(File directory)
	{
		// Children are removed depth-first before the directory itself, because a non-empty
		// directory cannot be deleted. Only the final delete decides the return value, and a
		// missing directory returns false.
		if (directory.exists()) 
		{
			File[] files = directory.listFiles();
			for(int i = 0; i < files.length; i++)
			{
				if(files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return(directory.delete());
	}

	/**
	 * Pre-order walk: each entry is added before its contents, so a directory d holding b/c.txt
	 * gives [d/b, d/b/c.txt].
	 */
	private static void deepListFilesCore(ArrayList<File> list, File directory)
	{
		File files[] = directory.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			list.add(file);
			if (file.isDirectory())
				deepListFilesCore(list, file);
		}
	}

	public static File[] deepListFiles(File directory)
	{
		ArrayList<File> list = new ArrayList<File>();
		// A missing directory gives an empty array, and the root itself is never included.
		if (directory.exists()) 
			deepListFilesCore(list, directory);
		return list.toArray(new File[0]);
	}

}
