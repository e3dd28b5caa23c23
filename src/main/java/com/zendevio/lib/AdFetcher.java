/*
 * Fetches an ad request URL, parses the body into an AdList and passes it to a listener. run does
 * all three steps in order on whichever thread executes it, so the listener is called on that
 * thread. A failed request gives a null body, which ServerResponseParser turns into a null AdList.
 */
package com.zendevio.lib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Allows to make requests to the ad server */
class AdFetcher implements Runnable {
    private static final String TAG = AdFetcher.class.getSimpleName();
    private static final String USER_AGENT = "User-Agent";

    private static final int TIMEOUT = 5000;

    private String mAdRequestUrl;
    private Listener mListener;

    /**
     * A null URL or listener throws IllegalArgumentException here, so run never meets either as
     * null.
     */
    public AdFetcher(final String adRequest, final Listener listener) {
        if (adRequest == null || listener == null) {
            throw new IllegalArgumentException();
        }

        mAdRequestUrl = adRequest;
        mListener = listener;
    }

    @Override
    public void run() {
        ZenitLog.out(TAG, "start fetch ad");
        String serverResponse = getServerResponse(mAdRequestUrl);
        ZenitLog.out(TAG, "serverResponse: " + serverResponse);
        ServerResponseParser parser = new ServerResponseParser();
        AdList ads = parser.parse(serverResponse);
        // Called after a failure too; ads is then null, as it is when the creatives array is
        // empty.
        mListener.onComplete(ads);
    }

    /**
     * Returns the decoded body, or null when the URL is malformed or an I/O step fails; those two
     * exception types are printed, not rethrown.
     */
    public String getServerResponse(String url) {
        String result = null;
        HttpURLConnection urlConnection = null;
        URL request = null;

        try {
            request = new URL(url);
            urlConnection = (HttpURLConnection) request.openConnection();
            urlConnection.setRequestProperty(USER_AGENT, System.getProperty("http.agent"));
            // Connect and read are each capped at 5000 ms; a timeout arrives as an IOException and
            // leaves result null.
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            int status = urlConnection.getResponseCode();
            // This call only logs and never stops the read. For a status of 400 or more,
            // HttpURLConnection's getInputStream throws an IOException, so such responses also end
            // with a null result.
            handleStatusCode(status);

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            if (in != null) {
                result = getStringFromStream(in);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    private void handleStatusCode(int statusCode) {
        switch(statusCode) {
            case 200:
                ZenitLog.out(TAG, "Status code 200: OK");
                break;

            case 400:
                ZenitLog.out(TAG, "Error 400: Bad Request – Your request is not complete or missing required parameters");
                break;

            case 401:
                ZenitLog.out(TAG, "Error 401: Unauthorized – Your API key is not correct");
                break;

            case 404:
                ZenitLog.out(TAG, "Error 404: Not Found – The specified object could not be found");
                break;

            case 405:
                ZenitLog.out(TAG, "Error 405: Method Not Allowed – You tried to access an object with an invalid method");
                break;

            case 500:
                ZenitLog.out(TAG, "Error 500: Internal Server Error – Something’s wrong on our end");
                break;

            case 503:
                ZenitLog.out(TAG, "Error 503: Service Unavailable – We’re temporarially offline for maintanance. Please try again later");
                break;

            default:
                ZenitLog.out(TAG, "Status code " + statusCode);
        }
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes the
     * stream.
     */
    private String getStringFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int numberBytesRead = 0;
        byte[] bytes = new byte[1024];
        while((numberBytesRead = inputStream.read(bytes)) != -1) {
            out.write(bytes, 0, numberBytesRead);
        }
        inputStream.close();
        // Decoded once at the end, so a character split between two reads stays whole.
        return out.toString("UTF-8");
    }

    public interface Listener {
        public void onComplete(AdList ad);
    }
}
