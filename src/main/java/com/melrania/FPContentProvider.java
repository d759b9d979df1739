package com.melrania;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider: only openFile is supported and every other operation throws.
 */
public class FPContentProvider extends ContentProvider {
    private static final String TAG = "FPContentProvider";
    private static final String[] updateVersions = { "minor", "major", "seed" };

    public boolean onCreate() {
        return true;
    }

    public Uri insert(Uri uri, ContentValues values) {throw new UnsupportedOperationException("Not supported by this provider");}
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {throw new UnsupportedOperationException("Not supported by this provider");}
    public int delete(Uri uri, String selection, String[] selectionArgs) {throw new UnsupportedOperationException("Not supported by this provider");}
    public String getType(Uri uri) {throw new UnsupportedOperationException("Not supported by this provider");}
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {throw new UnsupportedOperationException("Not supported by this provider");}

    // Serves resources from the asset cache
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcelFd = null;
        File cacheFile = null;

        String uriPath = uri.getPath();

        // Remove pad characters
        uriPath = uriPath.replaceAll("/_(.*?/)", "/$1");

        if ( uriPath.startsWith("/hub/index__NAME__") ) {
            uriPath = "/hub/index_android.html";
        }

        // Remove unique string
        final String UNIQUE = "_fp_UNIQUE_";
        // Drops the marker and everything after it, e.g. "/hub/app.js_fp_UNIQUE_42" becomes
        // "/hub/app.js".
        int x = uriPath.indexOf(UNIQUE);
        if ( x != -1 ) {
            uriPath = uriPath.substring(0,x);
        }

        // Checked after the rewrites above, so a ".." produced by removing pads is still rejected.
        if (hasParentSegment(uriPath)) {
            throw new FileNotFoundException("Invalid path: " + uriPath);
        }

        if (!android.os.Environment.getExternalStorageState().startsWith(android.os.Environment.MEDIA_MOUNTED)){
            throw new FileNotFoundException("Unable to access the external storage");
        }

        String tmpImageDir = "fp-temp-image/";
        int imageIndex = uriPath.indexOf(tmpImageDir);

        // Support for loading images within the text editor
        if(imageIndex != -1){
            String imgId = uriPath.substring(imageIndex + tmpImageDir.length());
            String filePath = FPFileUpload.getFilePath(Integer.parseInt(imgId));

            if(filePath != null){
                File imgFile = new File(filePath);

                parcelFd = ParcelFileDescriptor.open(imgFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return parcelFd;
            }
        }

        if (!Config.FORCE_USE_SEED_ASSETS) {
            // Look for most resource updated version
            for (int i=0; i<updateVersions.length; i++) {
                String versionName = updateVersions[i];

                // Look for version path "minor/hub/index.html"
                String versionPath = versionName + uriPath;

                cacheFile = AssetCache.loadCacheFile(versionPath);

                if (cacheFile != null) {
                    // <-- FILE FOUND
                    // Load the file
                    parcelFd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    break;
                }
            }
        }

        // Not found?
        if ( parcelFd == null ) {
            // Missing update path
            String cacheFilePath = "seed" + uriPath;

            try {
                // Copies the bundled asset into the seed cache, then opens it. IOException is
                // rethrown as FileNotFoundException because openFile declares only that.
                AssetCache.cacheAssetFile(uriPath, cacheFilePath);
                cacheFile = AssetCache.loadCacheFile(cacheFilePath);
                parcelFd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
            }catch(IOException e){
                throw new FileNotFoundException( e.getMessage() );
            }
        }

        if (cacheFile != null) {
            FPAPI.get().fpLog('d', TAG, "loaded cache file <" + cacheFile.getPath() + ">");
        }

        return parcelFd;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both forward and back slashes.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
