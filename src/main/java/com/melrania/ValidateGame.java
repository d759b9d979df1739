package com.melrania;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * These static checks read the activity from FPAPI.get(), so they can only run once FPAPI holds an
 * activity. Each problem is reported through an alert rather than an exception.
 */
public class ValidateGame {
	private static final String TAG = "ValidateGame";

	/*
	 * This class is responsible for validating that the build
	 * and configuration is the right thing.
	 */

	/*
	 * Check required Fingerprint resource files in the games res folder
	 */
	public static void validateFingerprintResFiles() {
		boolean bMissing = false;

		String gamePackageName = FPAPI.get().getActivity().getApplication()
				.getPackageName();

		{
			// getIdentifier returns 0 when the package has no drawable with that name.
			if (FPAPI
					.get()
					.getActivity()
					.getResources()
					.getIdentifier("splash_fingerprint_sdk", "drawable",
							gamePackageName) == 0) {
				bMissing = true;
			}
		}

		if (bMissing) {
			String message = "Error:\n\nA Fingerprint resource is missing. Please copy the contents of the Fingerprint SDK's android/sdk/android/res folder to your project's res folder.\n\n"
					+ END_WARNING_TEXT;
			FPAPI.get().showAlert(message);
			FPAPI.fpLog('i', TAG,
					"validateFingerprintResFiles error dialog shown with message: "
							+ message);
		}
	}

	/*
	 * Check to see that the assets exist, in the right place
	 * and that all manifest entries are correct
	 */
	private static final String END_WARNING_TEXT = "Please correct, rebuild and relaunch the application. See the Android integration document at docs.sdkvendor.example for details.";

	public static void validateFingerprintAssetsAndManifestEntries() {
		// Each problem adds a paragraph that starts with two newlines, and all of them are shown
		// together in one alert at the end.
		String failureString = "";
		Activity activity = FPAPI.get().getActivity();
		String packageName = activity.getApplication().getPackageName();
		PackageManager pm = activity.getPackageManager();

		Boolean bAssetPathExists = false;
		try {
			// The stream is closed at once because only the file's existence matters here.
			activity.getAssets().open("fingerprint/hub/index.html").close();
			bAssetPathExists = true;
		} catch (Exception e) {
			failureString += "\n\nThe Fingerprint assets are missing and should be stored in your Android project's assets folder.";
		}

		// We can open the assets, let's make sure the provider is in the
		// manifest;
		// try to load a file from interceptor
		try {
			// This URI resolves through the content provider. Missing assets make it fail too, so
			// the provider message is only added when the direct asset open succeeded.
			Uri uri = Uri
					.parse(Config.GetAssetsRoot() + "/hub/index.html");
			ContentResolver cr = FPAPI.get().getActivity()
					.getContentResolver();
			InputStream stream = cr.openInputStream(uri);
			stream.close();
		} catch (Exception e) {
			// Missing assets could result in this as well
			if (bAssetPathExists)
				failureString += "\n\nThe provider is missing from the manifest.";
		}

		// check for presence of FPShimActivity
		try {
			// getActivityInfo throws when the activity is not declared in the manifest.
			pm.getActivityInfo(new ComponentName(activity,
					FPShimActivity.class),
					PackageManager.GET_META_DATA);
		} catch (Exception e) {
			failureString += "\n\nThe FPShimActivity is missing from the manifest.";
		}

		// check for presence of FPVideo
		ActivityInfo fpActivity = null;
		try {
			fpActivity = pm.getActivityInfo(new ComponentName(activity,
					FPVideo.class), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			failureString += "\n\nThe FPVideo Activity is missing from the manifest.";
		}
		if (fpActivity != null) {
			// Only LANDSCAPE and SENSOR_LANDSCAPE pass here. REVERSE_LANDSCAPE adds the message,
			// although confirmOrientation accepts it.
			if (fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					&& fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				failureString += "\n\nThe FPVideo Activity must be set to the \"landscape\" screen orientation in the manifest, not portrait.";
			}
		}

		// check for uses-permission
		if (pm.checkPermission(Manifest.permission.INTERNET, packageName) != PackageManager.PERMISSION_GRANTED
				|| pm.checkPermission(Manifest.permission.ACCESS_WIFI_STATE,
						packageName) != PackageManager.PERMISSION_GRANTED
				|| pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 
						packageName) != PackageManager.PERMISSION_GRANTED
				|| pm.checkPermission(
						Manifest.permission.ACCESS_NETWORK_STATE, packageName) != PackageManager.PERMISSION_GRANTED
				|| pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
						packageName) != PackageManager.PERMISSION_GRANTED) {
			failureString += "\n\nPlease add all required permissions to the manifest.";
		}

		// check for targetSdkVersion greater than 18 (4.3)
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			// A targetSdkVersion of 18 passes and 19 adds the message. If the application info
			// cannot be read, the check is skipped without a message.
			if (applicationInfo.targetSdkVersion > 18) {
				failureString += "\n\nThe targetSdkVersion in the manifest is too high. Please set this value to be lower than 19 (KitKat). 18 is recommended.";
			}
		} catch (Exception e) {

		}

		// check for the recommended three components within the package name
		String[] parts = packageName.split("\\.", 3);
		// With a limit of 3, "com.example.app.extra" still gives 3 parts and passes, while
		// "com.example" gives 2 and adds the message.
		if (parts.length < 3) {
			failureString += "\n\nPackage name in the manifest should have 3 components (e.g., com.yourcompany.yourappname).";
		}

		if (failureString != "") {
			String message = "This game is not production ready." + failureString
					+ "\n\n" + END_WARNING_TEXT;
			FPAPI.fpLog('i', TAG,
					"validateGame error dialog shown with message: " + message);
			FPAPI.get().showAlert(message);
		}
	}

	/*
	 * Show an error if any of the Fingerprint activities in
	 * AndroidManifest.xml have the wrong orientation.
	 */
	public static void validateOrientation(boolean bLandscape) {
		// create list for activities whose name and orientation do not match
		List<String> listActivitiesWithWrongOrientation = new ArrayList<String>();

		// checks to see whether FPShimActivity's orientation matches fpOptions
		if (!confirmOrientation(FPShimActivity.class, bLandscape))
			listActivitiesWithWrongOrientation.add("FPShimActivity");

		// post error in error dialog if any activities are in wrong orientation
		if (!listActivitiesWithWrongOrientation.isEmpty()) {
			String stringActivities = "";
			for (ListIterator<String> iter = listActivitiesWithWrongOrientation
					.listIterator(); iter.hasNext();) {
				// A comma goes before every name except the first, so ["A", "B"] becomes " A, B".
				if (iter.nextIndex() >= 1)
					stringActivities += ",";
				stringActivities += " " + iter.next();
			}
			String message = "In AndroidManifest.xml, the orientation of the following Activities does not match the bLandscape setting in fpOptions: "
					+ stringActivities;
			FPAPI.get().showAlert(message);
		}

	}

	/*
	 * Checks Activity's orientation in AndroidManifest.xml to see whether
	 * it matches bLandscape, our Fingerprint orientation
	 */
	private static boolean confirmOrientation(Class<?> cls, boolean bLandscape) {
		Activity activity = FPAPI.get().getActivity();
		PackageManager pm = activity.getPackageManager();
		ActivityInfo fpActivity = null;
		try {
			fpActivity = pm.getActivityInfo(new ComponentName(activity, cls),
					PackageManager.GET_META_DATA);
		} catch (Exception e) {
		}
		// An activity that cannot be resolved counts as matching, so this check reports only
		// declared activities with the wrong orientation.
		if (fpActivity == null)
			return true;
		// In each direction the plain, sensor and reverse variants are all accepted, and any other
		// value fails.
		if (bLandscape
				&& fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				&& fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				&& fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			return false;
		if (!bLandscape
				&& fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				&& fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				&& fpActivity.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			return false;
		return true;
	}

	/*
	 * Simple check to see if the appid used matches the configured game id.
	 */
	public static void validateAppId(String appId) {
		final String configAppId = Config.GAME_ID;
		// A null configured ID always shows the alert. A null appId makes contentEquals throw a
		// NullPointerException.
		if (configAppId == null || !configAppId.contentEquals(appId)) {
			String message = "game_id is incorrect in manifest.\n\n"
					+ END_WARNING_TEXT;
			FPAPI.get().showAlert(message);
		}

	}

	/*
	 * Display an error dialog for incorrect app id/package id combo
	 */
	public static void bootstrapError() {

		String message = "The game_id and/or the package id is incorrect in manifest.\n\n"
				+ END_WARNING_TEXT;
		FPAPI.get().showAlert(message);
	}

	/*
	 * Look for the fiksu receiver
	 *
	 * Returns true if found, false if not.
	 */
	private static boolean checkForFiksuReceiver() {
		Application application = FPAPI.get().getActivity().getApplication();

		List<String> strings = new ArrayList<String>();

		Intent actionInstallReferrer = new Intent("com.android.vending.INSTALL_REFERRER");
		actionInstallReferrer.setPackage(application.getPackageName());

		PackageManager pm = application.getPackageManager();

		List<ResolveInfo> resolveinfo = pm.queryBroadcastReceivers(actionInstallReferrer, 0);

		boolean result = false;

		if (resolveinfo == null || resolveinfo.size() == 0)
		{
			result = false;
		} else {
			for (ResolveInfo ri : resolveinfo) {
				if (ri != null && ri.activityInfo != null) {
					if (ri.activityInfo.name != null) {
						strings.add(ri.activityInfo.name);
					}
				}
			}

			if (strings.size() == 0 || strings.size() > 1) {
				result = false;
			} else if (strings.get(0).equals("com.fiksu.asotracking.InstallTracking")) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}
}
