package com.melrania;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * POSTs {"data", "action"} as JSON to <server>/api/v2. The delegate is called from doInBackground,
 * so it runs on the worker thread, not the UI thread.
 */
public class FPRequest extends AsyncTask<String, Integer, Long> {

	static private final String TAG = "FPRequest";

	/**
	 * Holds each running FPRequest so it stays reachable until it finishes. It is set to null when
	 * empty and recreated on the next request.
	 */
	static JSONObject gActiveFPRequestsDict = null; // all FPRequests that were started and have not completed yet, keyed by id
	/**
	 * Incremented only in the constructor, which is called only from the synchronized
	 * requestAsynchronous, so ids are unique.
	 */
	static int gFPRequestId = 1; // next id to assign to a new FPRequest instance
	private String responseString = "";
	private final String mPayload; // body of the POST request
	private final FPRequestDelegateInterface mDelegate; // object to notify when the request has completed (ie. onFPRequestComplete)
	private int mFPRequestId; // id of THIS FPRequest instance, that was assigned to it from gFPRequestId

    public interface FPRequestDelegateInterface { // class that wishes to use FPRequest will need to implement this and pass it when instantiating a new FPRequest
        public void onFPRequestComplete(boolean bSuccess, String response);
    }

    private FPRequest(FPRequestDelegateInterface delegate, String payload) {
        mPayload = payload;
        mDelegate = delegate;
        mFPRequestId = gFPRequestId;
        gFPRequestId++;
    }

    /**
     * Synchronized on the class, the same lock removeFromActiveFPRequestDict takes. JSON put
     * failures are swallowed, so the payload can lack a field.
     */
    static synchronized public FPRequest requestAsynchronous(String myRequest, JSONObject myData, FPRequestDelegateInterface delegate) {
        JSONObject payloadJSONObject = new JSONObject();
        try {
            payloadJSONObject.put("data",myData);
            payloadJSONObject.put("action",myRequest);
        } catch(Exception e) { }
        String payload = payloadJSONObject.toString();

        FPRequest request = new FPRequest(delegate, payload);
        if (gActiveFPRequestsDict == null) {
            gActiveFPRequestsDict = new JSONObject();
        }
        try {
            // Registered before execute, so the background removal always finds the entry.
            gActiveFPRequestsDict.put(request.getFPRequestIdAsString(), request); // keep a global reference to all FPRequests that we instantiated until they complete
        } catch(Exception e) { }
        request.execute();
        return request;
    }

    private String getFPRequestIdAsString() {
        return Integer.toString(mFPRequestId);
    }

    protected Long doInBackground(String... urls) {
        boolean success = false;
        HttpURLConnection urlConnection = null;

        String result = "";

        // get the URL
        String server= Storage.getState("app","server");
        String url_s = server + "/api/v2";

        try {
            URL url = new URL(url_s);
            urlConnection = (HttpURLConnection) url.openConnection();

            // set the POST data body
            byte[] body = mPayload.getBytes();
            urlConnection.setDoOutput(true); // send the payload as the POST body
            urlConnection.setFixedLengthStreamingMode(body.length);
            urlConnection.setConnectTimeout(20 * 1000);
            OutputStream os = urlConnection.getOutputStream();
            os.write(body);

            // execute the request and get an http response code
            int http_status = urlConnection.getResponseCode();

            // on a 200 response, read the response body
            if (http_status == 200) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                result = readStream(in);
                success = true;
            } else {
                FPAPI.fpLog('d', TAG, "error in FPRequest. response code is "+http_status );
            }

        } catch(Exception e) {
            FPAPI.fpLog('e',TAG,"Exception in FPRequest:",e);
        } finally {
            if (urlConnection!=null) {
                urlConnection.disconnect();
            }
        }

        // A cancelled request gets no callback but is still removed from the dictionary.
        if (!isCancelled()) // a cancelled request's caller has moved on
            mDelegate.onFPRequestComplete(success, result);
        removeFromActiveFPRequestDict(); // remove this FPRequest from gActiveFPRequestsDict, now that it has completed

        return 0L;
    }

    /**
     * Reads byte by byte until end of stream and decodes with the default charset.
     */
    private String readStream(InputStream input) throws IOException { // a failed read fails the request
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = input.read();
        while(i != -1) {
            bo.write(i);
            i = input.read();
        }
        return bo.toString();
    }

    private void removeFromActiveFPRequestDict() {
        synchronized (FPRequest.class) {
            if (gActiveFPRequestsDict != null) {
                gActiveFPRequestsDict.remove(getFPRequestIdAsString());
                if (gActiveFPRequestsDict.length() == 0) {
                    gActiveFPRequestsDict = null;
                }
            }
        }
    }
}
