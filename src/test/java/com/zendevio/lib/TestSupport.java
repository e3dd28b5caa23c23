/*
 * Builds creative JSON for the ad server stub, each keyed on an id that also appears in its click
 * and media URLs. It also gives the tests three helpers: a polling wait that drives Robolectric's
 * main looper, a check on the next activity started, and a listener that records callbacks in
 * order.
 */
package com.zendevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zendevio.stubs.AdServerStub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: creatives for the ad server stand-in, waiting, a listener */
class TestSupport {

    /**
     * The image URL points at the stub, so the SDK's download of it is answered locally with a
     * PNG.
     */
    static JSONObject image(AdServerStub server, String id) throws JSONException {
        return new JSONObject().put("id", id).put("click_url", "https://click.example/" + id)
                .put("image_url", server.imageUrl(id));
    }

    /**
     * A tile is an image creative plus a payload whose texts derive from the id; for id tile the
     * title is "Title tile".
     */
    static JSONObject tile(AdServerStub server, String id) throws JSONException {
        return image(server, id).put("payload",
                new JSONObject().put("title", "Title " + id).put("subtitle", "Subtitle " + id));
    }

    static JSONObject video(AdServerStub server, String id) throws JSONException {
        // Only the preview URL points at the stub; the video URL stays a plain string that the
        // tests compare.
        return new JSONObject().put("id", id).put("click_url", "https://click.example/" + id)
                .put("video_url", "https://video.example/" + id + ".mp4")
                .put("preview_url", server.imageUrl(id + "-preview"));
    }

    static JSONObject markup(String id) throws JSONException {
        return new JSONObject().put("id", id).put("markup", "<a href='https://click.example/"
                + id + "'>" + id + "</a>");
    }

    /** Runs the main looper until the condition holds; the SDK answers on pool threads */
    static void await(BooleanSupplier condition) {
        // Polls for at most 15 s of wall time. Each pass runs whatever the main looper has queued,
        // then checks the condition, then pauses about 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        // On timeout the test fails without saying which condition was awaited.
        fail("timed out waiting");
    }

    /** The activity started ACTION_VIEW on the url, in a new task */
    static void assertOpened(Activity activity, String url) {
        // Consumes the next recorded start, so two calls check two successive starts. If no start
        // was recorded, the null intent makes getAction throw.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption becomes a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Records each callback by name */
    static class Listener implements ZenitAdListener {
        /**
         * Synchronized so that entries added off the test thread don't race with reads on it.
         * Tests that compare the whole list rely on its exact order.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        /**
         * Counts exact matches, so a count taken before a load can be compared with one taken
         * after it.
         */
        int count(String event) {
            return Collections.frequency(events, event);
        }

        public void onZenitAdLoaded() { events.add("loaded"); }
        public void onZenitAdShow() { events.add("show"); }
        public void onZenitAdHide() { events.add("hide"); }
        public void onZenitAdView() { events.add("view"); }
        public void onZenitAdLoadFail() { events.add("fail"); }
        public void onZenitAdClicked() { events.add("clicked"); }
    }
}
