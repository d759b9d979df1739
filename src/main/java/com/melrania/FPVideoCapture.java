package com.melrania;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so only one capture or pick is pending at a time; starting another replaces
 * the pending result and the options.
 */
public class FPVideoCapture {
    private static final String TAG = "FPVideoCapture";

    // private storage for active image pickers
    private static FPWebView.FPNativeResult gVideoPickerResult = null;

    // keep track of the file Id/path pairs
    private static Map<Integer, String> gVideoFileIDPathMap = null;

    // next video ID to hand out
    static int gVideoId = 1;

    /**
     * The DATA column holds the file system path behind a content URI.
     */
    private static final String[] LOCAL_FILE_PROJECTION = { MediaStore.Video.Media.DATA };

    private static JSONObject captureOptions = null;

    private static Activity getActivity(){
		return FPAPI.get().getActivity();
    }

    /**
     * Lazily creates the map; IDs start at 1, rise by one per call and are never removed.
     */
    private static Integer putVideoPath(String filePath) {
		if (gVideoFileIDPathMap == null) {
		    gVideoFileIDPathMap = new HashMap<Integer, String>();
		}
		Integer vid = new Integer(gVideoId);
		gVideoFileIDPathMap.put(vid, filePath);
		gVideoId++;
		return vid;
    }

    /**
     * Returns null when no path was ever stored or the ID is unknown.
     */
    protected static String getVideoPath(Integer videoId) {
		if (gVideoFileIDPathMap == null) {
		    return null;
		}
		return gVideoFileIDPathMap.get(videoId);
    }

    
    public static void capture(JSONObject _options){
		captureOptions = _options;
		
    	//  Inform the FPAPI that this Intent result should not wake the application
    	//  from sleep the way all other Intent results do.
    	FPAPI.get().setBypassPauseResume(true);		

		// Used when "duration" is missing or not an int; MediaStore takes the limit in seconds.
		int duration = 15;
    	try {
		    duration = _options.getInt("duration");
		} catch (JSONException e){
		    FPAPI.fpLog('e', TAG, e.getMessage());
		}
		
		gVideoPickerResult = new FPWebView.FPNativeResult();
		Boolean bVideo = false;
		try {
		    // Missing or invalid "video" means an image capture.
		    bVideo = _options.getBoolean("video");
		} catch (JSONException e) {
            FPAPI.fpLog('e', TAG, e.getMessage());
		}
		
		Intent launchIntent;
		if (bVideo) {
            launchIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            launchIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
		} else {
		    launchIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		
        launchIntent.putExtra("android.intent.extras.CAMERA_FACING", CameraInfo.CAMERA_FACING_FRONT);

        // make sure the intent can be handled
        if (launchIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            FPAPI.fpLog('e', TAG, "Unable to resolve photo or video capture activity");
    		videoCaptureCancelled();
            FPAPI.get().showAlert("Error: " + "Unable to resolve photo or video capture activity");
		} else {
			try {
				// The launch intent and request type are handed over in static fields, set before
				// the shim is started.
				FPShimActivity.videoCaptureIntent = launchIntent;
	            FPShimActivity.REQUEST_TYPE = 3;
	            Intent shimActivity = new Intent(getActivity(), FPShimActivity.class);
                getActivity().startActivity(shimActivity);		
	        } catch(ActivityNotFoundException e) {
	    		FPAPI.fpLog('e', TAG, "Unable to open photo or video capture activity: " + e.getMessage());
                FPAPI.get().showAlert("Error: " + "Unable to open photo or video capture activity");
                videoCaptureCancelled();
	        }
		}
    }
    
    public static void pickVideo(JSONObject _options){
		captureOptions = _options;
		
    	//  Inform the FPAPI that this Intent result should not wake the application
    	//  from sleep the way all other Intent results do.
    	FPAPI.get().setBypassPauseResume(true);		

		gVideoPickerResult = new FPWebView.FPNativeResult();
		Boolean bVideo = false;
		try {
		    bVideo = _options.getBoolean("video");
		} catch (JSONException e) {
            FPAPI.fpLog('e', TAG, e.getMessage());
		}
		
    	Intent launchIntent;
        launchIntent = new Intent(Intent.ACTION_PICK);
        // EXTRA_LOCAL_ONLY exists only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		// only offer content that is on the device
        		launchIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }

        // request either videos or images
        if (bVideo) {
        		launchIntent.setType("video/*");
        } else {
        		launchIntent.setType("image/*");
        }

        // make sure the intent can be handled
        if (launchIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            FPAPI.fpLog('e', TAG, "Unable to resolve photo or video album");
    		videoCaptureCancelled();            
            FPAPI.get().showAlert("Error: " + "Unable to resolve photo or video album");
		} else {
			try {
				FPShimActivity.videoCaptureIntent = launchIntent;
	            FPShimActivity.REQUEST_TYPE = 3;
	            Intent shimActivity = new Intent(getActivity(), FPShimActivity.class);
                getActivity().startActivity(shimActivity);		
	        } catch(ActivityNotFoundException e) {
                FPAPI.fpLog('e', TAG, "Unable to open photo or video album activity: " + e.getMessage());
        		videoCaptureCancelled();
                FPAPI.get().showAlert("Error: " + "Unable to open photo or video album");
	        }
		}    	
    }
    
    /**
     * Returns null when the query yields no cursor, no DATA column or no rows.
     */
    public static String realFilePathFromVideoUri(Uri videoUrl) {
    		String filePath = null;
    		
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(videoUrl, LOCAL_FILE_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                int columnIndex = cursor.getColumnIndex(LOCAL_FILE_PROJECTION[0]);
                if (columnIndex != -1 && cursor.getCount() > 0) {
                		cursor.moveToFirst();
                		filePath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        
        return filePath;
    }

    /**
     * Only logs the EXIF orientation; any failure is printed and ignored.
     */
    private static void _extractExifInfo(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            FPAPI.fpLog('i', TAG, "Image orientation is " + orientationStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the query yields no cursor or no rows.
     */
    private static int _queryImageOrientation(Uri mediaUri) {
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor c = getActivity().getContentResolver().query(mediaUri, projection, null, null, null);
        int orientation = 0;

        if (c != null) {
            try {
                if (c.moveToFirst()) orientation = c.getInt(c.getColumnIndex(projection[0]));
            } finally {
                c.close();
            }
        }

        return orientation;
    }    
    
    // Resolves the captured or picked media to a local file and reports its file ID to the caller
    public static void handleCapturedVideo(String capturedArg){
		// The argument is either a content URI string or a plain file path; a plain path has no
		// scheme and is used as is.
		String uriPath = capturedArg;
		String localPath = capturedArg;
        Uri selectedMedia = Uri.parse(uriPath);
        if (selectedMedia.getScheme() != null && selectedMedia.getScheme().compareTo("content") == 0) {
            localPath = realFilePathFromVideoUri(selectedMedia);
        }
        // captureOptions must have been set by capture() or pickVideo() before this runs.
        int orientation = _queryImageOrientation(selectedMedia);
        
		// Here a missing "video" flag means video, unlike capture() and pickVideo(), where it
		// means image.
		Boolean bVideo = true;
        try {
        		bVideo = captureOptions.getBoolean("video");
        } catch (JSONException e) {
            FPAPI.fpLog('e', TAG, e.getMessage());
        }
        
        int w = 0;
        int h = 0;
        try {
	        		if (captureOptions.has("w")) w = captureOptions.getInt("w");
    	        	if (captureOptions.has("h")) h = captureOptions.getInt("h");
        } catch (JSONException e) {
            FPAPI.fpLog('e', TAG, e.getMessage());
        }
        
        // handle the image if we were asked to deliver an image
        if (!bVideo) {
        		// make target size a square if only one dimension is defined
        		if (w <= 0) {
        			w = h;
        		}
        		if (h <= 0) {
        			h = w;
        		}
        		
	    		// Images are decoded at the target size, rotated, and written to a new temp file,
	    		// so the ID always points at this copy, not the source.
	    		Bitmap selectedImage = FPImageUtils.decodeBitmapFromFileWithSize(localPath, w, h);
	    		FPAPI.fpLog('i', TAG, "Rotating image to " + orientation);
	    		selectedImage = FPImageUtils.rotateBitmapImage(selectedImage, orientation);
	    		localPath = FPFileUpload.createTempImageFilePath();
	    		FPImageUtils.writeBitmapToFile(selectedImage, localPath);
	    		// The bitmap is recycled once written; the file on disk is all that is kept.
	    		if (selectedImage != null && !selectedImage.isRecycled()) {
	                selectedImage.recycle();
	            }
        }
        
        // check if this file exists 
        if (localPath != null && new File(localPath).exists()) {
			// IDs come from FPFileUpload, not from this class's own map.
			Integer videoId = FPFileUpload.putFilePath(localPath);
			JSONObject result = new JSONObject();
			try {
			    result.put("fileId", videoId);
			} catch (JSONException e) {
			    FPAPI.fpLog('e', TAG, "Unable to create object for video <" + uriPath + ">", e);
			    // A failed JSON build still completes the request, with a null result.
			    result = null;
			}
			gVideoPickerResult.callback(result, false);
			// Cleared after the callback so a later cancel cannot fire a second result.
			gVideoPickerResult = null;
		} else {
			FPAPI.fpLog('i', TAG, "File does not exist: " + localPath);
			videoCaptureCancelled();
		}
    }
    
    // Called when the dialog to capture an image and/or video has been cancelled
    public static void videoCaptureCancelled(){
    		// Guarded so the callback fires at most once per request.
    		if (gVideoPickerResult != null) {
    			// callback with null to indicate no image was picked
    			gVideoPickerResult.callback(null, false);
    			gVideoPickerResult = null;
    		}
    }
    
    // Process the picture that the user just captured or selected
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		String localPath = null;

		if (data != null) {
			// a content URI is returned when the media was saved or selected by an external app
			if (data.getData() != null) {
				Uri uriPath = data.getData();
	            localPath = uriPath.toString();
			// otherwise only a bitmap may have been returned in the extras
			} else if (data.getExtras() != null) {
				Bundle bundle = data.getExtras();
				if (bundle.containsKey("data")) {
		            Bitmap thumb = (Bitmap) bundle.get("data");
		            String fileName = FPFileUpload.createTempImageFilePath();
	
		            // if we were able to write the file we have a local path
		            if (FPImageUtils.writeBitmapToFile(thumb, fileName)) {
		            		localPath = fileName;
		            }
				}
			}
		}
		
		if (localPath != null) {
			handleCapturedVideo(localPath);
		} else {
			FPAPI.fpLog('e', TAG, "Failed to capture video");
			videoCaptureCancelled();
		}
	}    
}
