/*
 * Sends one request to a beacon url when run and logs only the response code. The response body is
 * never read. Every outcome, including failure, ends in a log line, so run never throws for a bad
 * url or a network error.
 */
package com.zendevio.lib;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Requests one impression (beacon) url */
class ImpressionTask implements Runnable {
    private static final String TAG = ImpressionTask.class.getSimpleName();
    private static final String USER_AGENT = "User-Agent";
    /**
     * Five seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    private String mImpressionUrl;

    ImpressionTask(String impressionUrl) {
        mImpressionUrl = impressionUrl;
    }

    /**
     * A null or malformed url is only logged and nothing is sent. The connection is always
     * disconnected.
     */
    @Override
    public void run() {
        HttpURLConnection urlConnection = null;
        try {
            URL request = new URL(mImpressionUrl);
            urlConnection = (HttpURLConnection) request.openConnection();
            urlConnection.setRequestProperty(USER_AGENT, System.getProperty("http.agent"));
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            // getResponseCode is what actually sends the request and waits for the status, since
            // openConnection alone contacts nothing.
            ZenitLog.out(TAG, "impression " + mImpressionUrl + ": " + urlConnection.getResponseCode());
        } catch (MalformedURLException e) {
            ZenitLog.out(TAG, "Bad impression url: " + mImpressionUrl);
        } catch (IOException e) {
            ZenitLog.out(TAG, "Impression failed: " + e.getMessage());
        } finally {
            // The connection is still null when the URL constructor or openConnection threw, and
            // then there is nothing to disconnect.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
