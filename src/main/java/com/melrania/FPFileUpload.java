package com.melrania;

import android.app.Activity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FPFileUpload{
    static int gFileId = 1;
    private static final String TAG = "FPFileUpload";

    // Mapping from file id to path
    private static Map<Integer, String> gFileIDPathMap = null;

    /**
     * Returns a new id on every call, even for the same path. Ids start at 1, and nothing in this
     * class removes entries.
     */
    public static Integer putFilePath(String filePath){
        if(gFileIDPathMap == null){
            gFileIDPathMap = new HashMap();
        }

        Integer vid = Integer.valueOf(gFileId);
        gFileIDPathMap.put(vid, filePath);
        gFileId++;
        return vid;
    }

    protected static String getFilePath(Integer videoId){
        return gFileIDPathMap == null ? null : gFileIDPathMap.get(videoId);
    }

    public static void uploadFile(final Integer fileId, final String endpoint){
        final String localFilePath = getFilePath(fileId);
        Activity activity = FPAPI.get().getActivity();
        String token = DeviceId.get(activity.getApplicationContext());
        // Takes the last three characters as the suffix, e.g. "/x/photo.jpg" gives "jpg". An
        // unknown id makes localFilePath null, and this line then throws.
        String fileSuffix = localFilePath.substring(localFilePath.length() - 3, localFilePath.length());

        // The native result that will be called when the file has finished uploading
        final FPWebView.FPNativeResult fileUploadResult = new FPWebView.FPNativeResult ();

        // Progress callbacks pass true to keep the result open. The completion callback passes
        // false as the final one.
        UploadData.uploadFile(localFilePath, endpoint, token, fileSuffix, new UploadData.UploadDataDelegate(){
            @Override
            public void onUploadProgress(int percent, int sessionId) {
                final String progress = "" + percent;
                FPAPI.fpLog('i', TAG, "onUploadProgress: " + progress + "%");

                // 100 is skipped here because onUploadComplete sends "100" together with the url.
                if (percent != 100) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("progress", progress);
                    } catch (JSONException e) {
                        FPAPI.fpLog('e', TAG, "Unable to create object for upload result", e);
                        result = null;
                    }
                    fileUploadResult.callback(result, true);
                }
            }

            @Override
            public void onUploadComplete(boolean bSuccessful, int sessionId, String url) {
                JSONObject result = new JSONObject();

                if (bSuccessful) {
                    FPAPI.fpLog('i', TAG, "onUploadComplete success, url: " + url);
                    try {
                        result.put("progress", "100");
                        result.put("url", url);
                    } catch (JSONException e) {
                        FPAPI.fpLog('e', TAG, "Unable to create object for upload result", e);

                        // Let the query return null object
                        result = null;
                    }
                } else {
                    FPAPI.fpLog('i', TAG, "onUploadComplete failed ...");
                    try {
                        // Failure is reported to the callback as progress "-1".
                        result.put("progress", "-1");
                    } catch (JSONException e) {
                        FPAPI.fpLog('e', TAG, "Unable to create object for upload result", e);

                        // Let the query return null object
                        result = null;
                    }
                }

                fileUploadResult.callback(result, false);
            }
        });
    }

    /**
     * Creates the temp folder if needed and returns a unique ".jpg" path in it. The file itself is
     * not created.
     */
    public static String createTempImageFilePath(){
        File imageStorageFolder = new File(Updater.getPath("temp"));
        if(!imageStorageFolder.exists()){
            imageStorageFolder.mkdirs();
            FPAPI.fpLog('i', TAG, "Folder created at: " + imageStorageFolder.toString());
        }
        return Updater.getPath("temp"+File.separator+ UUID.randomUUID().toString()+".jpg");
    }
}
