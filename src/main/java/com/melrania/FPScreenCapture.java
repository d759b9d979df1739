/*
 * Captures the activity's content view as a bitmap and writes it to a temporary image file. The
 * file is then registered with FPFileUpload, and the method returns a JSON object holding its
 * "fileId". _getScreenImage copies the view's drawing cache, and captureScreenToFile returns null
 * if capture, writing or adding the id fails.
 */
package com.melrania;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FPScreenCapture {

	private static final String TAG = "FPScreenCapture";
	
	public static JSONObject captureScreenToFile() {
		
		FPAPI.fpLog('i', TAG, "begin captureScreenToFile");
		JSONObject screenData = null;
		Bitmap image = _getScreenImage();
		if (image!=null) {
			String tempFilePath = FPFileUpload.createTempImageFilePath();
			boolean success = FPImageUtils.writeBitmapToFile(image, tempFilePath);
			if (success) {
				screenData = new JSONObject();
				Integer fileId = FPFileUpload.putFilePath(tempFilePath);
				try {
					screenData.put("fileId", fileId);
				} catch(JSONException ex) {
					FPAPI.fpLog('e', TAG, "Unable to add fileId <"+fileId+">", ex);
					screenData = null;
				}
			}	
        }
		
		FPAPI.fpLog('i', TAG, "end captureScreenToFile");
		return screenData;
	}
	
	/**
	 * Reads a registered file back through the content resolver at root/fp-temp-image/fileId and
	 * copies it into a new temporary file, logging its path. Every error is swallowed.
	 */
	private static void _testContentProvider(Integer fileId) {
		
        InputStream io = null;
        boolean assetsFound = false;
        try {
            String tempName = "fp-temp-image";
    
            Uri geturi = Uri.parse(Config.GetAssetsRoot()+"/"+tempName+"/"+fileId);
            io = FPAPI.get().getActivity().getContentResolver().openInputStream(geturi);

            // testing output stream
            String newFile = FPFileUpload.createTempImageFilePath();
            OutputStream os = new FileOutputStream(new File(newFile));
            byte[] buffer = new byte[32 * 1024];
            for (int len; (len = io.read(buffer)) != -1;) {
                os.write(buffer, 0, len);
            }
            os.flush();
            os.close();
            io.close();
            FPAPI.fpLog('i', TAG, "new file created : " + newFile); 
        } catch(Exception e) {
        }
		
	}
	
	
	public static Bitmap _getScreenImage() {
		
	    Activity activity = FPAPI.get().getActivity();
	    View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
	    
	    Bitmap bitmap = null;
	    if (rootView!=null) {
	        // The cache is copied before caching is turned off, because disabling the drawing
	        // cache releases the cached bitmap.
	        rootView.setDrawingCacheEnabled(true);
	        Bitmap cache = rootView.getDrawingCache();
	        bitmap = cache == null ? null : Bitmap.createBitmap(cache);
	        rootView.setDrawingCacheEnabled(false);
	    }
	    
	    return bitmap;

		
	}
}
