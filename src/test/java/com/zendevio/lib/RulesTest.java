/*
 * Tests, without a server, how ServerResponseParser maps a creatives array to ad classes and
 * impression maps. It also tests when ViewController, for the banner, and StreamController, for
 * feed positions, fire their events. The visibility tests share a page in a 200 px ScrollView in
 * which 30 of the ad view's 100 px are on screen at first. Scrolling to 100 shows all of it and
 * scrolling to 400 shows none. The main looper is advanced by hand past the one-second wait before
 * a view event.
 */
package com.zendevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zendevio.lib.ad.BaseAd;
import com.zendevio.lib.ad.ImageAd;
import com.zendevio.lib.ad.MarkupAd;
import com.zendevio.lib.ad.TileTextAd;
import com.zendevio.lib.ad.VideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * The rules that the banner and the feeds rest on: response format priority, and the order of
 * impression events
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final TestSupport.Listener mListener = new TestSupport.Listener();

    @Test
    public void parserPicksVideoThenTileTextThenMarkupElseImageAndMapsBeacons() {
        // Each creative carries several formats, so only the priority decides its class. The first
        // has video, payload and markup; the second has payload and markup; the third has markup
        // and image; the fourth has none of these and falls back to ImageAd.
        AdList ads = new ServerResponseParser().parse("{\"creatives\": ["
                + "{\"video_url\": \"v\", \"payload\": {}, \"markup\": \"m\","
                + " \"beacons\": {\"AD_VIEW\": \"view-url\", \"VIDEO_100\": \"end-url\"}},"
                + "{\"payload\": {\"title\": \"t\", \"subtitle\": \"s\"}, \"markup\": \"m\"},"
                + "{\"markup\": \"<b>m</b>\", \"image_url\": \"i\"},"
                + "{\"click_url\": \"c\"}]}");
        assertEquals(Arrays.asList(VideoAd.class, TileTextAd.class, MarkupAd.class, ImageAd.class),
                Arrays.asList(ads.get(0).getClass(), ads.get(1).getClass(),
                        ads.get(2).getClass(), ads.get(3).getClass()));
        BaseAd video = ads.get(0);
        // Beacon keys become AdState keys, and events the creative leaves out get no entry.
        assertEquals("view-url", video.getImpressions().get(AdState.AD_VIEW));
        assertEquals("end-url", video.getImpressions().get(AdState.VIDEO_100));
        assertNull(video.getImpressions().get(AdState.AD_SHOW));
        // A creative without beacons gets an empty map rather than null.
        assertEquals(0, ads.get(1).getImpressions().size());
        assertEquals("t", ((TileTextAd) ads.get(1)).getTitle());
        assertEquals("<b>m</b>", ((MarkupAd) ads.get(2)).getHtml());
        assertEquals("c", ads.get(3).getClickUrl());

        // An empty creatives array and a null body both give null, but a body that fails to parse
        // gives an empty list.
        assertNull(new ServerResponseParser().parse("{\"creatives\": []}"));
        assertNull(new ServerResponseParser().parse(null));
        assertEquals(0, new ServerResponseParser().parse("{\"creatives\": [{").size());
    }

    /** A 200 px window onto a page where a 100 px view starts at 170 px, so 30 px show */
    private View partlyShownView(ScrollView scroll) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(new View(activity), new LinearLayout.LayoutParams(100, 170));
        ZenitView view = new ZenitView(activity);
        page.addView(view, new LinearLayout.LayoutParams(100, 100));
        // The 1000 px filler makes the page tall enough to scroll to 400.
        page.addView(new View(activity), new LinearLayout.LayoutParams(100, 1000));
        scroll.addView(page);
        FrameLayout root = new FrameLayout(activity);
        root.addView(scroll, new FrameLayout.LayoutParams(100, 200));
        activity.setContentView(root);
        // Runs the layout, so the view's on-screen part can be measured.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bannerEventsGoLoadShowViewHideOnceEachAndViewNeedsHalfTheHeight() {
        ScrollView scroll = new ScrollView(Robolectric.buildActivity(Activity.class).get());
        ZenitView view = (ZenitView) partlyShownView(scroll);
        ViewController controller = new ViewController(new ImageAd(), mListener, view);
        controller.onAdLoaded();
        // At 30 of 100 px, under half, updateAdState starts no view timer. Show here comes only
        // from the explicit onAdShow, and 1.1 s later there is still no view.
        controller.updateAdState(view);
        controller.onAdShow();
        idleFor(1100);
        assertEquals(Arrays.asList("loaded", "show"), mListener.events);

        // Fully on screen now. This update starts the timer, the one after 1.1 s records the view,
        // and the repeated onAdShow adds nothing because show has already fired.
        scroll.scrollTo(0, 100);
        controller.updateAdState(view);
        idleFor(1100);
        controller.updateAdState(view);
        controller.onAdShow();
        idleFor(1100);
        // Off screen, updateAdState reports hide. The onAdHide and the update right after it add
        // nothing more.
        scroll.scrollTo(0, 400);
        controller.updateAdState(view);
        controller.onAdHide();
        controller.updateAdState(view);
        // Back on screen, a new show is allowed after the hide.
        scroll.scrollTo(0, 100);
        controller.updateAdState(view);
        assertEquals(Arrays.asList("loaded", "show", "view", "hide", "show"), mListener.events);
    }

    @Test
    public void streamEventsAreOncePerPositionAndViewNeedsHalfTheHeight() {
        ScrollView scroll = new ScrollView(Robolectric.buildActivity(Activity.class).get());
        View view = partlyShownView(scroll);
        StreamController controller = new StreamController();
        controller.setListener(mListener);
        ImageAd ad = new ImageAd();
        // Events are kept per ad and position: the repeated show at 3 is dropped, but the same ad
        // at 7 gets its own show.
        controller.onAdLoaded(ad, 3);
        controller.onAdShow(ad, 3);
        controller.onAdShow(ad, 3);
        controller.onAdShow(ad, 7);
        // At 30 of 100 px, under half, confirmVisibility starts no view.
        controller.confirmVisibility(view, ad, 3);
        idleFor(1100);
        assertEquals(Arrays.asList("show", "show"), mListener.events);

        scroll.scrollTo(0, 100);
        // Two confirmations at full visibility still give only one view after 1.1 s.
        controller.confirmVisibility(view, ad, 3);
        controller.confirmVisibility(view, ad, 3);
        idleFor(1100);
        controller.onAdShow(ad, 3);
        // The second hide at 3 is dropped, and a show after the hide fires again.
        controller.onAdHide(ad, 3);
        controller.onAdHide(ad, 3);
        controller.onAdShow(ad, 3);
        assertEquals(Arrays.asList("show", "show", "view", "hide", "show"), mListener.events);
        // None of these calls reports a click.
        assertTrue(mListener.count("clicked") == 0);
    }
}
