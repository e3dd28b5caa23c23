/*
 * Drives the example activity from start to finish. It fills an AdServerStub with one creative of
 * each kind for the example's key: an image, a tile with a title and subtitle, a video with a
 * preview, and markup. It installs PlayServicesStub and starts the activity, then pumps the main
 * looper until both the banner and the feed report loaded or 15 s pass. It then prints the view
 * trees, the callbacks, the requests the server received and the beacons it logged, without
 * asserting anything.
 */
package com.zendevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendevio.stubs.AdServerStub;
import com.zendevio.stubs.PlayServicesStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/**
 * Runs the example under Robolectric with the ad server and Play services stand-ins, and prints
 * what the banner and the feed show, the callbacks, the ad requests and the beacons.
 * README: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub();
        String key = ExampleActivity.APP_KEY;
        server.addCreative(key, new JSONObject().put("id", "image-1")
                .put("click_url", "https://shop.example/image").put("image_url", server.imageUrl("image-1")));
        server.addCreative(key, new JSONObject().put("id", "tile-1")
                .put("click_url", "https://shop.example/tile").put("image_url", server.imageUrl("tile-1"))
                .put("payload", new JSONObject().put("title", "Summer sale").put("subtitle", "Up to 50% off")));
        server.addCreative(key, new JSONObject().put("id", "video-1")
                .put("click_url", "https://shop.example/video").put("video_url", "https://video.example/1.mp4")
                .put("preview_url", server.imageUrl("video-1")));
        server.addCreative(key, new JSONObject().put("id", "markup-1")
                .put("markup", "<a href='https://shop.example/markup'>Try it free</a>"));
        // Installed before the activity is built, because onCreate starts the ad requests, and
        // those look up the advertising ID.
        PlayServicesStub.install(RuntimeEnvironment.getApplication());

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long end = System.currentTimeMillis() + 15000;
        // Each pass idles the main looper so posted callbacks run, then sleeps so work off that
        // thread gets real time. The loop ends once both loaded entries exist or the wall-clock
        // deadline passes.
        while (!(activity.mCallbacks.contains("banner: onZenitAdLoaded")
                && activity.mCallbacks.contains("feed: onZenitAdLoaded"))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // 1.1 s of looper time passes the one-second wait that FeedTest shows an ad needs on
        // screen before its AD_VIEW. The real 500 ms sleep gives the resulting beacon requests
        // time to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(500);

        System.out.println("== banner: " + describe(activity.mBanner.getChildAt(0)));
        System.out.println("== feed, the rows on screen:");
        // ListView children are only the rows on screen, so adding getFirstVisiblePosition turns a
        // child index into a feed position. For example, first visible 3 plus child 2 prints
        // position 5.
        for (int i = 0; i < activity.mFeed.getChildCount(); i++) {
            System.out.println("  " + (activity.mFeed.getFirstVisiblePosition() + i) + ": "
                    + describe(activity.mFeed.getChildAt(i)));
        }
        System.out.println("== callbacks: " + activity.mCallbacks);
        for (Map<String, String> request : server.requests()) {
            System.out.println("== ad request: " + request);
        }
        System.out.println("== beacons: " + server.beacons());
        server.stop();
    }

    /**
     * Renders a view tree as one line. A TextView becomes its text, checked first so its tag is
     * never shown. Any other view becomes its class name and tag, and a group adds its children,
     * recursively, in brackets, e.g. FrameLayout [ImageView, text "a"].
     */
    private static String describe(View view) {
        if (view instanceof TextView) {
            return "text \"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder out = new StringBuilder(view.getClass().getSimpleName());
        if (view.getTag() != null) {
            out.append(" tagged ").append(view.getTag());
        }
        if (view instanceof ViewGroup) {
            out.append(" [");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(i == 0 ? "" : ", ").append(describe(((ViewGroup) view).getChildAt(i)));
            }
            out.append("]");
        }
        return out.toString();
    }
}
