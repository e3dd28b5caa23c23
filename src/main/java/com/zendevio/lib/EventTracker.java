/*
 * Sends impression tracking URLs in the background. A lazily created single instance owns one
 * cached thread pool, and each track call submits an ImpressionTask for the given URL to it.
 */
package com.zendevio.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class for tracking impression
 */
class EventTracker {

    private static EventTracker sInstance;
    private ExecutorService executor;

    private EventTracker() {
        executor = Executors.newCachedThreadPool();
    }

    public static EventTracker getInstance() {

        if (sInstance == null) {
            sInstance = new EventTracker();
        }

        return sInstance;
    }

    public void track(String url) {
        executor.submit(new ImpressionTask(url));
    }
}
