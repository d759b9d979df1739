package com.melrania;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Cache of the hub content under Updater.getPath(""): updates and seed copies of the APK's assets.
public class AssetCache
{
    private static final String TAG = "AssetCache";

    // Returns the cached file, or null when it doesn't exist.
    public static File loadCacheFile(String path)
    {
        File f = new File(Updater.getPath(path));
        return f.exists() ? f : null;
    }

    // Copies the asset fingerprint/<uriPath> to the cache path.
    public static void cacheAssetFile(String uriPath, String cachePath) throws IOException
    {
        if (uriPath.startsWith("/"))
            uriPath = uriPath.substring(1);

        InputStream in = FPAPI.get().getActivity().getAssets().open("fingerprint/" + uriPath);
        try {
            File dst = new File(Updater.getPath(cachePath));
            dst.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[32 * 1024];
                for (int len; (len = in.read(buffer)) != -1;)
                    out.write(buffer, 0, len);
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        FPAPI.fpLog('d', TAG, "cached asset <" + uriPath + "> as <" + cachePath + ">");
    }
}
