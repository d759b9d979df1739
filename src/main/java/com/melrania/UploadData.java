/*
 * Sends data to the server held in app state as one HTTP request on an AsyncTask worker: either an
 * in-memory byte array prefixed by a one-line JSON-style header, or a file streamed to a
 * caller-given endpoint. The static upload entry points create a task, give it the next id from a
 * counter, register it in a shared map of active uploads, report 0 progress, start it and return
 * the id. The background work reports progress and the final outcome to the delegate, then removes
 * the task from the map, which is guarded by the class lock and reset to null when empty.
 */
package com.melrania;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadData extends AsyncTask<String, Integer, Long> {
    private static final String TAG = "UploadData";

    public interface UploadDataDelegate {
        public void onUploadProgress( int progress, int sessionId );
        public void onUploadComplete( boolean status, int sessionId, String message );
    }

	private final String mDeviceId;
    private final String mFileSuffix;
	private final UploadDataDelegate mDelegate;
    private InputStream mFileInputStream = null;
    private String mFilePath = null;
    private String mEndPoint = null;

	private byte[] mPayloadByteArray;

    /**
     * Next id to hand out; read and incremented in the constructor, which is only reached from the
     * synchronized upload method.
     */
    static int gUploadId = 1;
    /**
     * Active uploads keyed by id string; null whenever no upload is registered.
     */
    static JSONObject gActiveUploadsDict = null;
    private int mUploadId;

    private UploadData( String filePath, byte[] byteArray, String endPoint, String device_id, String fileSuffix, UploadDataDelegate delegate ) {
        mEndPoint = endPoint;
        mFilePath = filePath;
        mPayloadByteArray = byteArray;
        mDeviceId = device_id;
        mFileSuffix = fileSuffix;
        mDelegate = delegate;

        mUploadId = UploadData.gUploadId;
        UploadData.gUploadId++;
    }

    /**
     * Uploads an in-memory payload to the default /api/v2 endpoint.
     */
    public static int upload( byte[] byteArray, String device_id, String fileSuffix, UploadDataDelegate delegate ) {
        return upload( null, byteArray, null, device_id, fileSuffix, delegate );
    }

    /**
     * A file upload must name its endpoint; a null one throws AssertionError before anything is
     * registered.
     */
    public static int uploadFile( String filePath, String endPoint, String device_id, String fileSuffix, UploadDataDelegate delegate ) {
        if( endPoint == null ) {
            throw new AssertionError( "endPoint cannot be null when uploading file" );
        }
        return upload( filePath, null, endPoint, device_id, fileSuffix, delegate );
    }

	public static synchronized int upload( String filePath, byte[] byteArray, String endPoint, String device_id, String fileSuffix, UploadDataDelegate delegate ) {
        UploadData ud = new UploadData( filePath, byteArray, endPoint, device_id, fileSuffix, delegate );
        if( gActiveUploadsDict == null ) {
            gActiveUploadsDict = new JSONObject();
        }
        try {
            gActiveUploadsDict.put( ud.getUploadIdAsString(), ud );
        } catch( Exception e ) {}

        // Progress 0 is reported on the calling thread before the task starts; later callbacks
        // come from the worker thread that runs doInBackground.
        ud.reportProgress( 0 );
        ud.execute();
        return ud.getUploadId();
    }

    /**
     * Any lookup failure, such as no active uploads or an unknown id, is swallowed; a task that is
     * found is dropped from the active map.
     */
    public static synchronized void cancel( int uploadId ) {
        UploadData ud = null;
        try {
            ud = (UploadData)UploadData.gActiveUploadsDict.get( String.valueOf(uploadId) );
            ud.cancel();
        } catch( Exception e ) {}
        if( ud != null ) {
            ud.removeFromActiveUploadsDict();
        }
    }

    private void cancel() {
    }

    private int getUploadId() {
        return mUploadId;
    }
    private String getUploadIdAsString() {
        return Integer.toString( mUploadId );
    }


    private void reportProgress( int progress ) {
        mDelegate.onUploadProgress( progress, mUploadId );
    }

    @Override
    protected Long doInBackground( String... urls ) {
        String urlStr;
        boolean success = false;
        // The server address comes from Storage state app/server, and the endpoint is appended to
        // it as given.
        String server = Storage.getState( "app", "server" );

        if( mEndPoint != null ) {
            urlStr = server+mEndPoint;
        } else {
            urlStr = server + "/api/v2";
        }

        HttpURLConnection urlConnection = null;
        String urlFromResponse = "";
        try {
            URL url = new URL( urlStr );
            urlConnection = (HttpURLConnection) url.openConnection();

            // Header line sent ahead of the payload in the byte-array case; its newline separates
            // it from the raw bytes.
            byte[] argsByteArray = (
                "{action: 'Upload', data: {command: 'upload', device_id: '" + mDeviceId + "', fileSuffix: '" + mFileSuffix + "'}}\n"
            ).getBytes();

            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(20*1000);

            if( mPayloadByteArray != null ) {
			    byte [] HTTPBodyByteArray = new byte[argsByteArray.length+mPayloadByteArray.length];
			    System.arraycopy( argsByteArray, 0, HTTPBodyByteArray, 0, argsByteArray.length );
			    System.arraycopy( mPayloadByteArray, 0, HTTPBodyByteArray, argsByteArray.length, mPayloadByteArray.length );
			    // Fixed-length mode sends the body with a known Content-Length instead of
			    // buffering or chunking it.
			    urlConnection.setFixedLengthStreamingMode(HTTPBodyByteArray.length);
 			    urlConnection.getOutputStream().write( HTTPBodyByteArray );
            } else if( mFilePath != null ) {
                File file = new File( mFilePath );
                mFileInputStream = new FileInputStream( file );
                mFileInputStream = new BufferedInputStream( mFileInputStream );
                mFilePath = null;

                long fileSize = file.length();
                urlConnection.setFixedLengthStreamingMode((int) fileSize);
                BufferedOutputStream outputStream = new BufferedOutputStream( urlConnection.getOutputStream() );

                long totalBytesWritten = 0;
                final int MAX_BUFFER_SIZE = 32*1024; // 32k
                // The buffer is at most 32 KiB and no larger than the file; for an empty file it
                // has length 0, so the first read returns 0 and the loop ends at once.
                int sizeBuffer = (int)Math.min( MAX_BUFFER_SIZE, fileSize );
                byte[] buffer = new byte[ sizeBuffer ];
                int bytesRead = 0;
                while( ( bytesRead = mFileInputStream.read( buffer, 0, buffer.length ) ) > 0 ) {
                    outputStream.write( buffer, 0, bytesRead );
                    totalBytesWritten += bytesRead;
                    // Share of the file written so far, e.g. 32768 of 100000 bytes gives 33;
                    // reaching 100 here does not mean the server accepted the upload.
                    int percentComplete = (int)Math.round( 100.0 * totalBytesWritten/((float)fileSize) );
                    reportProgress( percentComplete );
                }
                mFileInputStream.close();
                outputStream.flush();
                outputStream.close();
            } else {
                FPAPI.fpLog( 'e', TAG, "something is wrong: there were neither byteArray nor file to upload" );
            }

            int http_status = urlConnection.getResponseCode();
            // Success needs status 200 and a body containing http; that body becomes the
            // delegate's message and 100 progress is reported.
            if( http_status != HttpURLConnection.HTTP_OK ) {
                FPAPI.fpLog( 'd', TAG, "error in upload. response code is "+http_status );
            } else {
                // all's good
                InputStream in = new BufferedInputStream( urlConnection.getInputStream() );
                String responseString = readStream( in );
                if( responseString.indexOf("http") != -1 ) {
                    success = true;
                    urlFromResponse = responseString;
                    reportProgress( 100 );
                }
            }
        } catch( Exception e ) {
        	FPAPI.fpLog( 'e', TAG, "Exception in UploadData::upload():", e );
        } finally {
            if( urlConnection != null ) {
                urlConnection.disconnect();
            }
            if( mFileInputStream != null ) {
                try { mFileInputStream.close(); } catch( IOException e ) {}
            }
        }

        // The delegate hears the outcome on the worker thread after success or any caught failure,
        // before the task leaves the active map.
        mDelegate.onUploadComplete( success, mUploadId, urlFromResponse );
        removeFromActiveUploadsDict(); // Clean out the active upload
        return new Long(0);
    }


    // reads a whole stream into a string
    private String readStream( InputStream is ) throws IOException { // a failed read fails the upload, with its reason
        // Bytes are read one at a time through the caller's buffered stream and decoded with the
        // platform default charset.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while( i != -1 ) {
            bo.write( i );
            i = is.read();
        }
        return bo.toString();
    }
    
    /**
     * Takes the same class lock as the static synchronized methods, so removal cannot interleave
     * with upload or cancel; the map becomes null once empty and is recreated by the next upload.
     */
    private void removeFromActiveUploadsDict() {
        synchronized( UploadData.class ) {
            if( UploadData.gActiveUploadsDict != null ) {
                UploadData.gActiveUploadsDict.remove( getUploadIdAsString() );
                if( UploadData.gActiveUploadsDict.length() == 0 ) {
                    UploadData.gActiveUploadsDict = null;
                }
            }
        }
    }
}
