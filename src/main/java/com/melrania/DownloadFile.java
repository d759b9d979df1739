package com.melrania;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Runs one download as an AsyncTask. Each instance takes an id from a static counter and stays in
 * gActiveDownloadsDict until it finishes or is cancelled, so callers can find it by that id.
 */
public class DownloadFile extends AsyncTask<String, Integer, Long> {
    private static final String TAG = "DownloadFile";

    public interface DownloadDelegateInterface {
        // bSuccess = successful download
        // !bSuccess = attempted, but failed download
        void onDownloadComplete(boolean bSuccess, int downloadId);

        void onDownloadProgress(int percentDownloaded, int downloadId);
    }

    private final DownloadDelegateInterface mDelegate;
    private final String mURL;
    private final File mPath;
    private int mDownloadId;

    static JSONObject gActiveDownloadsDict = null;
    static int gDownloadId = 1;

    /**
     * The task is registered before execute, so a cancel with the returned id can already find it.
     * This uses the same class lock as removeFromActiveDownloadsDict.
     */
    public static synchronized int download(String url, String destPath, DownloadDelegateInterface delegate) {
        DownloadFile df = new DownloadFile(url, destPath, delegate);
        if (gActiveDownloadsDict == null)
            gActiveDownloadsDict = new JSONObject();

        try {
            gActiveDownloadsDict.put(df.getDownloadIdAsString(), df);
        } catch (Exception e) {}

        df.execute(url);

        return df.getDownloadId();
    }

    /**
     * If the id is unknown or the dict is null, get throws and the exception is swallowed. df then
     * stays null and nothing is removed.
     */
    public static synchronized void cancel(int sessionId) {
        DownloadFile df = null;
        try {
            df = (DownloadFile) gActiveDownloadsDict.get(String.valueOf(sessionId));
            df.cancel();
        } catch (Exception e) {
        }

        if (df != null) df.removeFromActiveDownloadsDict();
    }

    private void cancel() {
    }

    private int getDownloadId() {
        return mDownloadId;
    }

    private String getDownloadIdAsString() {
        return Integer.toString(mDownloadId);
    }

    private DownloadFile(String url, String destPath, DownloadDelegateInterface delegate) {
        mURL = url;
        mDelegate = delegate;
        mPath = new File(destPath);

        // The constructor is private and only called from the synchronized download, so each id is
        // handed out once.
        mDownloadId = gDownloadId;
        gDownloadId++;
    }

    @Override
    protected Long doInBackground(String... sURL) {
        int count;
        long total = 0;
        boolean bSuccess = false;
        InputStream input = null;
        OutputStream output = null;
        try {
            int numURLs = sURL.length;
            // Returning here skips onDownloadComplete and the removal below, so the entry stays
            // registered.
            if (numURLs == 0) return null;

            URL url = new URL(sURL[0]);
            URLConnection connection = url.openConnection();
            connection.connect();

            // Returns -1 when the length is unknown. reportProgress then reports 0.
            int fileLength = connection.getContentLength();

            // openStream opens its own connection. The connection above only supplies the length.
            input = url.openStream();
            String pathParent = mPath.getParent();
            File pathParentFile = new File(pathParent);
            pathParentFile.mkdirs();
            output = new FileOutputStream(mPath);
            byte data[] = new byte[65536];

            while ((count = input.read(data)) != -1) {
                total += count;
                reportProgress(total, fileLength);
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            bSuccess = true;
        } catch (IOException e) {
            FPAPI.get().fpLog('d', TAG, "DownloadFile doInBackground exception. Make sure device is on (turn on the screen); wireless radio is not on until screen is on.");
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {}
        }

        // This runs on the background thread. It is called on both success and failure, and the
        // entry is removed afterwards.
        mDelegate.onDownloadComplete(bSuccess, mDownloadId);
        removeFromActiveDownloadsDict();
        return total;
    }

    protected void reportProgress(long total, int fileLength) {
        int p = 0;
        if (fileLength > 0) {
            // Multiplied as a long to avoid int overflow, e.g. total 32768 of 65536 gives 50.
            p = (int) ((total * 100) / fileLength);
        }

        if (p < 0) p = 0;
        // Progress stops at 99. Completion is signalled only through onDownloadComplete.
        if (p > 99) p = 99;
        publishProgress(p);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // AsyncTask delivers this on the UI thread.
        mDelegate.onDownloadProgress(progress[0], mDownloadId);
    }

    private void removeFromActiveDownloadsDict() {
        synchronized (DownloadFile.class) {
            if (gActiveDownloadsDict != null) {
                gActiveDownloadsDict.remove(getDownloadIdAsString());
                // Set back to null when empty. download recreates it on demand.
                if (gActiveDownloadsDict.length() == 0) gActiveDownloadsDict = null;
            }
        }
    }
}
