/*
 * Locates the app's storage folders on external storage and copies a zip bundled as a raw resource
 * into a cached file. init must run first, since it stores the context that getFpStorageDir and
 * getFpZip read, and it throws if storage or the documents folder is unavailable. Path helpers log
 * and return null instead of throwing. getFpZip copies the resource once, opens it, and keeps the
 * ZipFile in a static field until freeZipCache closes it; deleteFpZip removes the cached file.
 */
package com.melrania;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class FileUtils
{
    private static final String TAG = "FileUtils";

    /**
     * Application context, not the activity, read by getFpStorageDir and getFpZip.
     */
    private static Context appContext = null;
    /**
     * Open zip shared by every getFpZip caller until freeZipCache clears it.
     */
    private static ZipFile  fpZip = null;
    
    static void init(Activity activity)
    {
        appContext = activity.getApplicationContext();

        if ( ! getExternalStorageState())
            throw new RuntimeException("FileUtils init failed - unable to access external storage");

        String fpNonAssetsPath = getFpNonAssetsPath();
        if (fpNonAssetsPath == null)
            throw new RuntimeException("FileUtils init failed - unable to get Fingerprint non assets path");

        File fpNonAssetsDir = new File(fpNonAssetsPath);
        // mkdirs returns false when the folder already exists, so isDirectory tells that case
        // apart from a real failure.
        if ( ! fpNonAssetsDir.mkdirs())
        {
            if ( ! fpNonAssetsDir.isDirectory())
            {
                throw new RuntimeException("FileUtils init failed - unable to create Fingerprint non assets path folder");
            }
        }
    }
    
    /**
     * Close errors are ignored and the field is cleared either way, so the next getFpZip opens the
     * file again.
     */
    public static void freeZipCache(){
    	try {
    		if (fpZip != null) fpZip.close();
    	} catch (IOException e) {}
		fpZip = null;    	
    }
    
    /**
     * Removes only the file; a ZipFile already held in fpZip is left open.
     */
    public static void deleteFpZip(){
    	File fpStorageDir = getFpStorageDir();
        if (fpStorageDir == null){
        	FPAPI.fpLog('e',TAG,"Unable to delete zip, can't access fingerprint storage dir");
        }
        else{
	        File fpZip = new File(fpStorageDir.getAbsolutePath() + "/fp"); // cached without the .zip extension
	        if(fpZip.exists()){
				FPAPI.fpLog('i',TAG,"Deleting cached Fingerprint zip");
	        	fpZip.delete();
	        }
        }
    }

    private static boolean getExternalStorageState()
    {
        boolean ok = true;
        // startsWith also accepts the read-only mounted state, whose value begins with the mounted
        // one.
        if ( ! Environment.getExternalStorageState().startsWith(Environment.MEDIA_MOUNTED))
        {
            FPAPI.fpLog('e', TAG, "External storage is unavailable");
            ok = false;
        }
        return ok;
    }

    /**
     * The .nomedia file is created only when the folder is newly made; the File is returned even
     * if mkdirs fails, and null only when storage is not mounted.
     */
    static File getFpPublicStorageDir()
    {
        File fpPublicStorageDir = null;
        if (getExternalStorageState())
        {
            fpPublicStorageDir = new File(Environment.getExternalStorageDirectory() + "/.melrania");
            if ( ! fpPublicStorageDir.exists())
            {
                fpPublicStorageDir.mkdirs();
                File f = new File(fpPublicStorageDir.getPath() + "/.nomedia");
                try
                {
                    f.createNewFile();
                }
                catch (IOException e)
                {
                    FPAPI.fpLog('w', TAG, "Unable to create the nomedia file for the public storage directory");
                }
            }
        }
        return fpPublicStorageDir;
    }
    
    static File getFpStorageDir()
    {
        File fpStorageDir = null;
        if (getExternalStorageState()){
        	// May be null even when storage is mounted, which is logged and returned as null.
        	fpStorageDir = appContext.getExternalFilesDir(null);
        	if(fpStorageDir == null){
        		FPAPI.fpLog('e',TAG,"unable to get the app specific external storage directory");
        	}
        	else{
        		fpStorageDir = new File(fpStorageDir, "/fingerprint");
        	}
        }
        return fpStorageDir;
    }

    static String getFpNonAssetsPath()
    {
        String fpNonAssetsPath = null;
        File fpStorageDir = getFpStorageDir();
        if(fpStorageDir == null){
        	FPAPI.fpLog('e',TAG,"unable to get fingerprint non assets path");
        }
        else{
        	// The trailing slash lets names append directly, so "a.txt" becomes
        	// ".../fingerprint/documents/a.txt".
        	fpNonAssetsPath = fpStorageDir.getAbsolutePath() + "/documents/";
        }
        return fpNonAssetsPath;
    }

    static File getSDCardFileReferenceForNonAssetFile(String argFile)
    {
        File file = null;
        String fpNonAssetsPath = getFpNonAssetsPath();
        if(fpNonAssetsPath == null){
        	FPAPI.fpLog('e',TAG,"unable to create non assets file <" + argFile + ">");
        }
        else{
        	// argFile is appended as given, so a name with subfolders maps to the same subfolders
        	// under documents.
        	file = new File(fpNonAssetsPath + argFile);
        }
        return file;
    }
    
    static ZipFile getFpZip()
    {
    	ZipFile result;
    	// Once opened, the cached ZipFile is returned without checking the file on disk.
    	if(fpZip != null)
    		result = fpZip;
    	else{
	        File fpStorageDir = getFpStorageDir();
	        if (fpStorageDir == null){
	        	FPAPI.fpLog('e',TAG,"unable to get fingerprint non assets path");
	        	result = null;
	        }
	        else{
        	
		        File fpZipFile = new File(fpStorageDir.getAbsolutePath() + "/fp"); // cached without the .zip extension
        		// The raw resource is copied only when no cached file exists, in 32 KB chunks.
        		if(!fpZipFile.exists()){
        			int fpZipId = appContext.getResources().getIdentifier("fp", "raw", appContext.getPackageName());
        			InputStream fpZipStream = appContext.getResources().openRawResource(fpZipId);
        			FileOutputStream cacheFileStream = null;
        			try {
        	            byte[] buffer = new byte[32 * 1024];
        	            cacheFileStream = new FileOutputStream(fpZipFile.getAbsolutePath());
        	            for (int len; (len = fpZipStream.read(buffer)) != -1;)
        	                cacheFileStream.write(buffer, 0, len);
        	            cacheFileStream.close();
        	        	} 
        			catch (IOException e) {
        	            FPAPI.fpLog('e',TAG,"IO error when copying zip file",e);
        	            fpZipFile.delete(); // a partial copy would be taken for the whole zip later
        	        }
        			finally {
        				try {
        					fpZipStream.close();
        					if (cacheFileStream != null) cacheFileStream.close();
        				} catch (IOException e) {}
        			}
        		}
		        try {
					// On failure fpZip stays null, so null is returned and the next call tries to
					// open the file again.
					FileUtils.fpZip = new ZipFile(fpZipFile);
				} catch (ZipException e) {
		            FPAPI.fpLog('e',TAG,"Zip error when creating zip object",e);
				} catch (IOException e) {
		            FPAPI.fpLog('e',TAG,"IO error when creating zip object",e);
				}
		        
		        result = FileUtils.fpZip;
	        }
    	}
    	return result;
    }

}
