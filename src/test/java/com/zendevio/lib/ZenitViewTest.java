/*
 * Drives ZenitView through Robolectric against the local ad server stub. The tests cover showing
 * each ad format, custom view binders, impression beacons, clicks, reloading, failures, request
 * parameters, sizing, video pause and resume, and destroy. Each test puts banners in a vertical
 * page inside a scroll view, so scrolling can move a banner out of sight. It loads each banner
 * under an app key whose inventory setUp filled, then waits on listener counts or recorded
 * beacons. Every wait goes through TestSupport.await, which idles the main looper between checks
 * so work posted to the main thread gets to run.
 */
package com.zendevio.lib;

import static com.zendevio.lib.TestSupport.assertOpened;
import static com.zendevio.lib.TestSupport.await;
import static com.zendevio.lib.TestSupport.image;
import static com.zendevio.lib.TestSupport.markup;
import static com.zendevio.lib.TestSupport.tile;
import static com.zendevio.lib.TestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zendevio.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZenitViewTest {
    private AdServerStub mServer;
    private Activity mActivity;
    private ScrollView mScroll;
    private LinearLayout mPage;
    /**
     * One listener serves every banner a test adds, so counts accumulate across banners; tests
     * therefore compare against a count taken before each load.
     */
    private TestSupport.Listener mListener = new TestSupport.Listener();

    @Before
    public void setUp() throws Exception {
        // Each app key holds one creative whose id differs from the key except for tile (image
        // gives img, video gives vid, markup gives web). The stub records beacons under that id,
        // not the key.
        mServer = new AdServerStub();
        mServer.addCreative("image", image(mServer, "img"));
        mServer.addCreative("tile", tile(mServer, "tile"));
        mServer.addCreative("video", video(mServer, "vid"));
        mServer.addCreative("markup", markup("web"));
        // 3300 bytes of three-byte characters cross the fetch's 1024-byte reads mid-character
        mServer.addCreative("euro", tile(mServer, "euro").put("payload",
                new org.json.JSONObject().put("title", "\u20ac".repeat(1100))));
        // setup() takes the activity through create, start and resume, so the content view set
        // below is attached to a window.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mScroll = new ScrollView(mActivity);
        mPage = new LinearLayout(mActivity);
        mPage.setOrientation(LinearLayout.VERTICAL);
        // The page sits inside the scroll view so the impression test can scroll a banner off
        // screen.
        mScroll.addView(mPage);
        mActivity.setContentView(mScroll);
    }

    @After
    public void tearDown() {
        // Stops only the HTTP server; the https handler the stub installs stays for the rest of
        // the JVM.
        mServer.stop();
    }

    /** A banner 100 px high at the top of a long page, as an app lays it out */
    private ZenitView addBanner() {
        ZenitView banner = new ZenitView(mActivity);
        mPage.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        View rest = new View(mActivity);
        // The 3000 px filler makes the page far taller than the screen, so scrolling to 1000 hides
        // a 100 px banner at the top. Each call appends after earlier ones, so a test's second
        // banner starts 3100 px down.
        mPage.addView(rest, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3000));
        // The listener is set before any load, so the loaded or fail callback is never missed.
        banner.setListener(mListener);
        return banner;
    }

    private ZenitView loadBanner(String appKey) {
        ZenitView banner = addBanner();
        // Snapshot first: the shared listener already counts loads of earlier banners, so the wait
        // ends on the next increase.
        int loaded = mListener.count("loaded");
        banner.loadAd(appKey);
        await(() -> mListener.count("loaded") > loaded);
        return banner;
    }

    @Test
    public void loadAdShowsEachFormatWithItsDefaultView() {
        ZenitView banner = loadBanner("image");
        // An image ad is expected as child 0, an ImageView holding a bitmap decoded from the
        // stub's PNG.
        assertNotNull(((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap());

        banner = loadBanner("tile");
        assertNotNull(((ImageView) banner.getChildAt(0)).getDrawable());
        // A tile's default views are expected as icon, title and subtitle at child indexes 0, 1
        // and 2.
        assertEquals("Title tile", ((TextView) banner.getChildAt(1)).getText().toString());
        assertEquals("Subtitle tile", ((TextView) banner.getChildAt(2)).getText().toString());
        banner = loadBanner("euro");
        assertEquals("\u20ac".repeat(1100), ((TextView) banner.getChildAt(1)).getText().toString());

        banner = loadBanner("video");
        // Video and markup views are located by tag rather than by position.
        VideoView videoView = (VideoView) banner.findViewWithTag(Constants.VIDEO_TAG);
        assertEquals("https://video.example/vid.mp4", shadowOf(videoView).getVideoURIString());

        banner = loadBanner("markup");
        WebView webView = (WebView) banner.findViewWithTag(Constants.WEBVIEW_TAG);
        // The markup string must reach the WebView unchanged as its data.
        assertEquals("<a href='https://click.example/web'>web</a>",
                shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Beacons are sent apart from the loaded callback, so they are awaited rather than
        // asserted. vid/VIDEO_PLAY shows that playback started on load.
        await(() -> mServer.beacons().containsAll(Arrays.asList("img/AD_LOAD", "tile/AD_LOAD",
                "vid/AD_LOAD", "vid/VIDEO_PLAY", "web/AD_LOAD")));
    }

    @Test
    public void viewBinderLayoutIsInflatedBoundAndInflatedAgainOnInvalidate() {
        ZenitView banner = addBanner();
        // activity_list_item has icon and text1 but no text2, so binding the subtitle is expected
        // to fail with only a log entry.
        banner.setViewBinder(AdType.TILETEXT, new ViewBinder.Builder(android.R.layout.activity_list_item)
                .iconId(android.R.id.icon).titleId(android.R.id.text1).subtitleId(android.R.id.text2).build());
        banner.setViewBinder(AdType.VIDEO, new ViewBinder.Builder(android.R.layout.simple_list_item_1)
                .videoId(android.R.id.text1).build());
        int loaded = mListener.count("loaded");
        banner.loadAd("tile");
        await(() -> mListener.count("loaded") > loaded);

        TextView title = (TextView) banner.findViewById(android.R.id.text1);
        assertEquals("Title tile", title.getText().toString());
        assertNotNull(((ImageView) banner.findViewById(android.R.id.icon)).getDrawable());
        assertTrue(logged("Error: TextView for subtitle not found in ViewBinder layout"));

        // Clearing the flag first proves that the invalidated state comes from this call.
        shadowOf(banner).clearWasInvalidated();
        banner.invalidate();
        assertTrue(shadowOf(banner).wasInvalidated());
        TextView again = (TextView) banner.findViewById(android.R.id.text1);
        // After invalidate the binder layout is inflated and bound again: text1 is a new view with
        // the same text, and the old layout is replaced, leaving one child.
        assertNotSame(title, again);
        assertEquals("Title tile", again.getText().toString());
        assertEquals(1, banner.getChildCount());

        // a video binder whose layout lacks the VideoView is logged, not fatal
        ZenitView videoBanner = addBanner();
        videoBanner.setViewBinder(AdType.VIDEO, new ViewBinder.Builder(android.R.layout.simple_list_item_1)
                .videoId(android.R.id.progress).build());
        videoBanner.loadAd("video");
        // The load is asynchronous, so the error log is awaited rather than checked at once.
        await(() -> logged("Error: VideoView not found in ViewBinder layout"));
    }

    private static boolean logged(String message) {
        // Matches the exact message whatever its tag or level, across every entry Robolectric has
        // captured.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void impressionsAreSentOnceAsTheBannerShowsIsViewedAndScrollsAway() {
        VideoView videoView = (VideoView) loadBanner("video").findViewWithTag(Constants.VIDEO_TAG);
        // AD_SHOW is expected once the laid-out banner is on screen. Advancing the main looper's
        // clock 1100 ms then lets a delayed view check run, which should send AD_VIEW.
        await(() -> mServer.beacons().contains("vid/AD_SHOW"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> mServer.beacons().contains("vid/AD_VIEW"));
        assertTrue(videoView.isPlaying());

        // At scroll 1000 the 100 px banner lies wholly above the viewport.
        mScroll.scrollTo(0, 1000);
        // a device's next frame tells the tree of the scroll; Robolectric draws no frame
        ReflectionHelpers.callInstanceMethod(mScroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        await(() -> mServer.beacons().contains("vid/AD_HIDE"));
        assertTrue(!videoView.isPlaying());
        // The callbacks must arrive exactly in this order, each once.
        assertEquals(Arrays.asList("loaded", "show", "view", "hide"), mListener.events);
        // The 200 ms pause gives any repeated beacon time to land. The 5 is one each of load,
        // play, show, view and hide.
        TestSupport.sleep(200);
        assertEquals(5, mServer.beacons().size());
        assertTrue(mServer.beacons().containsAll(Arrays.asList("vid/AD_LOAD", "vid/VIDEO_PLAY",
                "vid/AD_SHOW", "vid/AD_VIEW", "vid/AD_HIDE")));
    }

    @Test
    public void tapsOpenTheClickUrl() {
        loadBanner("image").performClick();
        assertOpened(mActivity, "https://click.example/img");

        loadBanner("tile").performClick();
        assertOpened(mActivity, "https://click.example/tile");

        WebView webView = (WebView) loadBanner("markup").findViewWithTag(Constants.WEBVIEW_TAG);
        // A true return means the WebView does not load the link itself; the banner is expected to
        // open it in an outside activity instead.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://click.example/web"));
        assertOpened(mActivity, "https://click.example/web");

        ZenitView banner = loadBanner("video");
        VideoView videoView = (VideoView) banner.findViewWithTag(Constants.VIDEO_TAG);
        // Completing playback, with a null player, is expected to send VIDEO_100 and add a preview
        // image as the last child. A tap on that preview opens the click URL.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        await(() -> mServer.beacons().contains("vid/VIDEO_100"));
        ImageView preview = (ImageView) banner.getChildAt(banner.getChildCount() - 1);
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
        preview.performClick();
        assertOpened(mActivity, "https://click.example/vid");

        // Four clicks, one per format: image, tile, markup link and video preview.
        assertEquals(4, mListener.count("clicked"));
    }

    @Test
    public void loadingAgainReplacesTheAdItsViewsAndItsPendingViewCheck() {
        ZenitView banner = loadBanner("image");
        // Waiting for img/AD_SHOW makes sure the image's view check is already pending when the
        // reload starts.
        await(() -> mServer.beacons().contains("img/AD_SHOW"));
        banner.loadAd("tile");
        await(() -> mListener.count("loaded") == 2);
        // Three children are the tile's own views; the image view must be gone.
        assertEquals(3, banner.getChildCount());
        // After 1100 ms only the tile may be viewed. The image's check, scheduled before the
        // reload, must not fire even after a further 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> mServer.beacons().contains("tile/AD_VIEW"));
        TestSupport.sleep(200);
        assertTrue(!mServer.beacons().contains("img/AD_VIEW"));
    }

    @Test
    public void refusedKeyServerErrorAndEmptyPageEndInLoadFail() {
        // The stub answers an app key with no inventory with 401.
        addBanner().loadAd("unknown-key");
        await(() -> mListener.count("fail") == 1);

        mServer.setServerError(true);
        addBanner().loadAd("image");
        await(() -> mListener.count("fail") == 2);
        mServer.setServerError(false);

        // Page 2 starts at index pp, which is at least 1, past the single image creative, so the
        // stub returns an empty creatives array for any page size.
        addBanner().loadAdWithCustomRequest(new AdRequestParameters.Builder("image").page(2).build());
        await(() -> mListener.count("fail") == 3);

        // From here every ad request gets 200 with the body null.
        mServer.setReply("null");
        addBanner().loadAd("image");
        await(() -> mListener.count("fail") == 4);
        // Each of the four banners fails exactly once, as the counts ran 1, 2, 3, 4, and none
        // loads.
        assertEquals(0, mListener.count("loaded"));
    }

    @Test
    public void customRequestSendsPageCountTestModeAndCustomPairs() throws Exception {
        for (String id : new String[] {"a", "b", "c"}) {
            mServer.addCreative("many", image(mServer, id));
        }
        ZenitView banner = addBanner();
        // Page 2 at two per page gives from = 2, so the loop serves only index 2, creative c, of
        // a, b and c. The pairs with an empty key or an empty value are expected to be left out of
        // the request.
        banner.loadAdWithCustomRequest(new AdRequestParameters.Builder("many").page(2)
                .numberOfCreatives(2).testMode(true).addCustomParameter("colour", "red")
                .addCustomParameter("", "x").addCustomParameter("y", "")
                .addCustomParameter("size", "big").build());
        await(() -> mListener.count("loaded") == 1);

        Map<String, String> request = mServer.requests().get(0);
        assertEquals("2", request.get("pg"));
        assertEquals("2", request.get("pp"));
        assertEquals("true", request.get("tm"));
        // The stub keeps query order, so this also checks that the fixed keys come first and the
        // custom pairs follow in the order they were added.
        assertEquals(Arrays.asList("ak", "di", "la", "pg", "pp", "tm", "ma", "colour", "size"),
                new java.util.ArrayList<>(request.keySet()));
        assertEquals("red", request.get("colour"));
        await(() -> mServer.beacons().contains("c/AD_LOAD"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void setViewSizeConvertsDpToPixels() {
        ZenitView banner = addBanner();
        banner.setViewSize(AdSize.BANNER_320x50);
        // At xhdpi one dp is two pixels, so 320x50 dp becomes 640x100 px.
        assertEquals(640, banner.getLayoutParams().width);
        assertEquals(100, banner.getLayoutParams().height);
        banner.setViewSize(300, 70);
        // The int overload is expected to set pixels as given, unscaled.
        assertEquals(300, banner.getLayoutParams().width);
        assertEquals(70, banner.getLayoutParams().height);
    }

    @Test
    public void videoKeepsItsPlaceAcrossPauseAndResume() throws Exception {
        ZenitView banner = loadBanner("video");
        VideoView videoView = (VideoView) banner.findViewWithTag(Constants.VIDEO_TAG);
        assertTrue(videoView.isPlaying());
        // Seeking before the pause sets the position the banner should restore.
        videoView.seekTo(1234);
        banner.onPause();
        assertTrue(!videoView.isPlaying());

        banner.onResume();
        // Robolectric's MediaPlayer needs media info registered for a data source before prepare;
        // here it is 5000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("resume"), new MediaInfo(5000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("resume");
        player.prepare();
        // Firing the VideoView's prepared listener with a freshly prepared player imitates the
        // prepare that follows resume. The banner is expected to seek the player to the saved 1234
        // and start it.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1234, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void destroyRemovesTheViewsStopsChecksAndFreesTheAd() {
        ZenitView banner = loadBanner("image");
        android.graphics.Bitmap bitmap =
                ((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap();
        banner.destroy();
        // Advancing past the view-check delay shows that destroy also cancelled the pending check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals(0, banner.getChildCount());
        assertTrue(bitmap.isRecycled());
        // loaded must be the first event, and no view may follow after destroy.
        assertEquals(Collections.singletonList("loaded"), mListener.events.subList(0, 1));
        assertTrue(!mListener.events.contains("view"));
    }
}
