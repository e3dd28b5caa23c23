/*
 * Looks up the advertising ID when run and reports it on the running thread to an optional
 * listener.
 */
package com.zendevio.lib;

import android.content.Context;

/** Detects Google Advertising ID from Google Play services */
class GoogleAdvIdFetcher implements Runnable {
    private static final String TAG = GoogleAdvIdFetcher.class.getSimpleName();

    private String mAdvertisingId;

    private final Context mContext;

    private Listener mListener;

    public GoogleAdvIdFetcher(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public void run() {
        // Starts from an empty string, so an exception during the lookup reports "" rather than
        // null; AdRequestUrlBuilder then does not store it.
        mAdvertisingId = "";
        try {
            AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            mAdvertisingId = adInfo.getId();
        } catch (Exception e) {
            ZenitLog.out(TAG, "Exception: " + e.getMessage());
        }

        if (mListener != null) {
            mListener.onComplete(mAdvertisingId);
        }
    }

    public interface Listener {
        public void onComplete(String advertisingId);
    }

}
