/*
 * Builds a screen with a banner above a ListView feed. It loads a banner ad and a four-creative
 * feed request, both with the same app key, and records every callback both of them receive.
 * ZenitAdapter wraps an ArrayAdapter and is given the very list that adapter reads, so the ads it
 * inserts become entries of mItems. ExampleRun reads mCallbacks and the two views to report what
 * happened.
 */
package com.zendevio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zendevio.lib.AdRequestParameters;
import com.zendevio.lib.AdSize;
import com.zendevio.lib.ZenitAdListener;
import com.zendevio.lib.ZenitAdapter;
import com.zendevio.lib.ZenitView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An app's screen: a banner above a feed whose ads come between the app's own items */
public class ExampleActivity extends Activity {
    static final String APP_KEY = "example-app-key";

    /**
     * Holds the app's strings and, once the feed has loaded, the ad objects inserted among them,
     * which is why its element type is Object.
     */
    final List<Object> mItems = new ArrayList<>();
    /**
     * Synchronized because ExampleRun polls it with contains while the listeners add to it.
     */
    final List<String> mCallbacks = Collections.synchronizedList(new ArrayList<String>());
    ZenitView mBanner;
    ListView mFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mBanner = new ZenitView(this);
        layout.addView(mBanner, new LinearLayout.LayoutParams(0, 0));
        mFeed = new ListView(this);
        // A height of 0 with weight 1 gives the feed all the height left below the banner.
        layout.addView(mFeed, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        mBanner.setViewSize(AdSize.BANNER_320x50);
        mBanner.setListener(new LoggingListener("banner"));
        // Size and listener are set before loadAd, so every callback of this load finds the
        // listener already in place.
        mBanner.loadAd(APP_KEY);

        for (int i = 1; i <= 12; i++) {
            mItems.add("News item " + i);
        }
        ArrayAdapter<Object> appAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mItems);
        // The same mItems goes to both adapters, so the ads ZenitAdapter inserts shift the app
        // rows that the ArrayAdapter shows.
        ZenitAdapter adapter = new ZenitAdapter(this, appAdapter, mFeed, mItems);
        mFeed.setAdapter(adapter);
        adapter.setListener(new LoggingListener("feed"));
        adapter.loadAdWithCustomRequest(
                new AdRequestParameters.Builder(APP_KEY).numberOfCreatives(4).build());
    }

    /** Logs each callback, and keeps it for the run to print */
    private class LoggingListener implements ZenitAdListener {
        private final String mName;

        LoggingListener(String name) {
            mName = name;
        }

        /**
         * Each entry is prefixed with the listener's name, which lets ExampleRun tell the banner's
         * loaded event from the feed's.
         */
        private void log(String callback) {
            Log.i("Example", mName + ": " + callback);
            mCallbacks.add(mName + ": " + callback);
        }

        public void onZenitAdLoaded() { log("onZenitAdLoaded"); }
        public void onZenitAdShow() { log("onZenitAdShow"); }
        public void onZenitAdHide() { log("onZenitAdHide"); }
        public void onZenitAdView() { log("onZenitAdView"); }
        public void onZenitAdLoadFail() { log("onZenitAdLoadFail"); }
        public void onZenitAdClicked() { log("onZenitAdClicked"); }
    }
}
