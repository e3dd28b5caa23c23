/*
 * Keeps a markup ad's WebView on its ad by handing every link the page tries to follow to an
 * outside viewer through an ACTION_VIEW intent. Each link followed is also reported to the
 * listener, if there is one, as a click.
 */
package com.zendevio.lib;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebViewClient of markup ads: a followed link opens outside and counts as a click */
class AdViewWebClient extends WebViewClient {

    private ZenitAdListener mListener;

    AdViewWebClient(ZenitAdListener listener) {
        mListener = listener;
    }

    /** The link opens in an external viewer, so the WebView keeps showing the ad. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The WebView's context need not be an activity, and starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);

        if (mListener != null) {
            mListener.onZenitAdClicked();
        }
        // Returning true stops the WebView from loading the url itself.
        return true;
    }
}
