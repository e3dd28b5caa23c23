/*
 * Exercises both feed adapters against an AdServerStub that serves four creatives under the key
 * feed to a list of 30 app items. ZenitAdapter wraps an ArrayAdapter in a ListView.
 * ZenitRecyclerAdapter wraps a small RecyclerView adapter under linear, grid and staggered layout
 * managers. Each wrapper is given the same list as the app adapter and inserts ad objects into it,
 * so assertions read ad positions straight from mItems. Loads are awaited on the listener's loaded
 * count, impressions are checked as beacons reaching the server, and the paused main looper is
 * advanced by hand.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AbsListView;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zendevio.lib.ad.ImageAd;
import com.zendevio.lib.ad.MarkupAd;
import com.zendevio.lib.ad.TileTextAd;
import com.zendevio.lib.ad.VideoAd;
import com.zendevio.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private AdServerStub mServer;
    private Activity mActivity;
    /**
     * The list the app adapter shows. Ads are inserted into it, which is why it holds Object.
     */
    private List<Object> mItems = new ArrayList<>();
    private TestSupport.Listener mListener = new TestSupport.Listener();

    @Before
    public void setUp() throws Exception {
        mServer = new AdServerStub();
        // The order of adding is the order in which the ads take their feed positions, as the
        // first test's class checks show.
        mServer.addCreative("feed", image(mServer, "img"));
        mServer.addCreative("feed", tile(mServer, "tile"));
        mServer.addCreative("feed", video(mServer, "vid"));
        mServer.addCreative("feed", markup("web"));
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            mItems.add("item " + i);
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Moves the main looper's clock forward and runs everything posted with a delay up to then.
     * 1100 ms passes the one-second wait before a view event.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listViewFeedShowsAdRowsTracksThemAsItScrollsAndOpensTheirClickUrl() {
        ListView listView = new ListView(mActivity);
        mActivity.setContentView(listView);
        ArrayAdapter<Object> appAdapter =
                new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, mItems);
        ZenitAdapter adapter = new ZenitAdapter(mActivity, appAdapter, listView, mItems);
        listView.setAdapter(adapter);
        adapter.setListener(mListener);
        // Tile ads bind their title and subtitle into the two text views of this row layout, as
        // the tileRow checks confirm.
        adapter.setViewBinder(new ViewBinder.Builder(android.R.layout.simple_list_item_2)
                .titleId(android.R.id.text1).subtitleId(android.R.id.text2).build());
        final List<Integer> scrolled = new ArrayList<>();
        // Registered on the wrapper rather than the ListView. The wrapper still forwards scrolls,
        // which scrolled.contains(20) confirms.
        adapter.setScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) { }

            public void onScroll(AbsListView view, int first, int count, int total) {
                scrolled.add(first);
            }
        });
        adapter.loadAdWithCustomRequest(new AdRequestParameters.Builder("feed").numberOfCreatives(4).build());
        await(() -> mListener.count("loaded") == 1);

        // default start 1 and interval 4
        assertEquals(Arrays.asList(ImageAd.class, TileTextAd.class, VideoAd.class, MarkupAd.class),
                Arrays.asList(mItems.get(1).getClass(), mItems.get(5).getClass(),
                        mItems.get(9).getClass(), mItems.get(13).getClass()));
        // 30 app items plus 4 ads.
        assertEquals(34, adapter.getCount());
        // Only two types exist, so ad kinds do not get a type each: the tile row at 5 is type 1
        // and the app row at 6 is type 0.
        assertEquals(2, adapter.getViewTypeCount());
        assertEquals(1, adapter.getItemViewType(5));
        assertEquals(0, adapter.getItemViewType(6));
        assertEquals(123461, adapter.getItemId(5));
        // Non-ad positions go to the app adapter, whose simple_list_item_1 row is itself a
        // TextView.
        assertEquals("item 0", ((TextView) adapter.getView(0, null, listView)).getText().toString());
        View tileRow = adapter.getView(5, null, listView);
        assertEquals("Title tile", ((TextView) tileRow.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Subtitle tile", ((TextView) tileRow.findViewById(android.R.id.text2)).getText().toString());
        // A video row contains a view tagged VIDEO_TAG. A markup row contains a WebView tagged
        // WEBVIEW_TAG that was loaded with the creative's html.
        assertNotNull(adapter.getView(9, null, listView).findViewWithTag(Constants.VIDEO_TAG));
        WebView webView = (WebView) adapter.getView(13, null, listView).findViewWithTag(Constants.WEBVIEW_TAG);
        assertEquals("<a href='https://click.example/web'>web</a>",
                shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // The image and tile rows are on screen from the first layout. Their show beacons need no
        // looper time, but their view beacons come only after the 1.1 s below.
        await(() -> mServer.beacons().containsAll(Arrays.asList("img/AD_SHOW", "tile/AD_SHOW")));
        idleFor(1100);
        await(() -> mServer.beacons().containsAll(Arrays.asList("img/AD_VIEW", "tile/AD_VIEW")));
        // Selecting row 20 moves both ads off screen, so each gets a hide beacon, and the app's
        // scroll listener sees 20 as the first row.
        listView.setSelection(20);
        await(() -> mServer.beacons().containsAll(Arrays.asList("img/AD_HIDE", "tile/AD_HIDE")));
        assertTrue(scrolled.contains(20));
        // ads that come back and leave again within a second get no view
        int views = mListener.count("view");
        listView.setSelection(0);
        // idle runs only what is due now and does not advance the clock, so the returning ads
        // leave again before their one-second view timer can fire.
        shadowOf(Looper.getMainLooper()).idle();
        listView.setSelection(20);
        idleFor(1100);
        assertEquals(views, mListener.count("view"));

        // A click on the image row starts an intent for its click url and is reported once to the
        // listener.
        adapter.getView(1, null, listView).performClick();
        assertOpened(mActivity, "https://click.example/img");
        assertEquals(1, mListener.count("clicked"));

        // After destroy the wrapper reports no rows at all, not even the app's items.
        adapter.destroy();
        assertEquals(0, adapter.getCount());
        assertEquals(0, adapter.getAdCount());
    }

    @Test
    public void adsGoFromTheStartPositionAtEachIntervalAndNotPastTheEnd() {
        // Leaves items 0 to 5, six in all.
        mItems.subList(6, mItems.size()).clear();
        ListView listView = new ListView(mActivity);
        ZenitAdapter adapter = new ZenitAdapter(mActivity,
                new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, mItems), listView, mItems);
        adapter.setListener(mListener);
        // The outcome below shows start 2 and interval 2 in force, so the later start of 6 and
        // interval of 0 had no effect.
        adapter.setStartAdPosition(2);
        adapter.setStartAdPosition(6);
        adapter.setAdInterval(2);
        adapter.setAdInterval(0);
        adapter.loadAd("feed");
        await(() -> mListener.count("loaded") == 1);

        // The ads fall at 2 and 5: ad at 2, app items at 3 and 4, then the ad at 5. A third ad
        // would fall at 8, past the last of the 8 entries, so only 2 of the 4 creatives are
        // placed.
        assertEquals(8, mItems.size());
        assertTrue(adapter.isAd(2) && adapter.isAd(5));
        assertEquals(2, adapter.getAdCount());

        // A key with no creatives on the server reports fail and inserts nothing into the list.
        adapter.loadAd("unknown-key");
        await(() -> mListener.count("fail") == 1);
        assertEquals(8, mItems.size());
    }

    /**
     * A minimal app adapter that shows String.valueOf of each entry of the shared list in a
     * TextView row.
     */
    static class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Object> mData;

        AppAdapter(List<Object> data) {
            mData = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // Rows are a fixed 48 px, so the scroll distances in the tests translate into whole
            // rows. For example, 600 px is twelve and a half rows.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(String.valueOf(mData.get(position)));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Puts a RecyclerView with the given layout manager on screen, wraps AppAdapter in
     * ZenitRecyclerAdapter over mItems, loads the feed key with default settings and waits for
     * loaded.
     */
    private RecyclerView recyclerFeed(RecyclerView.LayoutManager manager, TestSupport.Listener listener) {
        RecyclerView recyclerView = new RecyclerView(mActivity);
        recyclerView.setLayoutManager(manager);
        mActivity.setContentView(recyclerView);
        ZenitRecyclerAdapter adapter =
                new ZenitRecyclerAdapter(new AppAdapter(mItems), mItems, mActivity, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setListener(listener);
        adapter.loadAds("feed");
        await(() -> listener.count("loaded") == 1);
        // Runs the layout pass that the inserted ads triggered, so the rows with ads exist before
        // the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void recyclerFeedBindsAdRowsTracksThemAsItScrollsAndOpensTheirClickUrl() {
        RecyclerView recyclerView = recyclerFeed(new LinearLayoutManager(mActivity), mListener);
        assertTrue(mItems.get(1) instanceof ImageAd && mItems.get(5) instanceof TileTextAd
                && mItems.get(9) instanceof VideoAd);
        // 30 app items plus 3 ads.
        assertEquals(33, recyclerView.getAdapter().getItemCount());
        // Child 1 is the image ad row, a container whose first child holds the ImageView.
        ViewGroup imageRow = (ViewGroup) recyclerView.getChildAt(1);
        assertTrue(((ViewGroup) imageRow.getChildAt(0)).getChildAt(0) instanceof ImageView);
        assertEquals("item 0", ((TextView) recyclerView.getChildAt(0)).getText().toString());

        // A small scroll makes the wrapper check which rows are on screen. After 1.1 s the ads
        // still shown get their view beacons.
        recyclerView.scrollBy(0, 10);
        idleFor(1100);
        await(() -> mServer.beacons().containsAll(Arrays.asList("img/AD_SHOW", "img/AD_VIEW", "tile/AD_VIEW")));
        // 600 px more takes both early ad rows off screen, so they get hide beacons.
        recyclerView.scrollBy(0, 600);
        await(() -> mServer.beacons().containsAll(Arrays.asList("img/AD_HIDE", "tile/AD_HIDE")));

        // Scrolling back the whole 610 px rebinds the image row. It must hold exactly one child,
        // not a second copy of the ad view, before its click is tested.
        recyclerView.scrollBy(0, -610);
        shadowOf(Looper.getMainLooper()).idle();
        imageRow = (ViewGroup) recyclerView.getChildAt(1);
        assertEquals(1, imageRow.getChildCount());
        imageRow.getChildAt(0).performClick();
        assertOpened(mActivity, "https://click.example/img");
        assertEquals(1, mListener.count("clicked"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h200dp")
    public void aReusedAdHolderHoldsOnlyTheAdOfItsPosition() {
        RecyclerView recyclerView = recyclerFeed(new LinearLayoutManager(mActivity), mListener);
        // A 200 dp high screen shows only a few rows, so twelve steps of 50 px keep recycling
        // holders. Every row that is not plain text must hold exactly one child.
        for (int step = 0; step < 12; step++) {
            recyclerView.scrollBy(0, 50);
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View row = recyclerView.getChildAt(i);
                assertTrue(row instanceof TextView || ((ViewGroup) row).getChildCount() == 1);
            }
        }
    }

    @Test
    public void recyclerVisibleRangeComesFromGridAndStaggeredLayouts() {
        // The same checks run for each two-column manager. removeIf first drops the ads the
        // previous pass inserted into the shared list, so each pass starts from the 30 app items.
        for (RecyclerView.LayoutManager manager : new RecyclerView.LayoutManager[] {
                new GridLayoutManager(mActivity, 2),
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)}) {
            mItems.removeIf(item -> !(item instanceof String));
            // A new listener for each pass, so the counts start at zero.
            TestSupport.Listener listener = new TestSupport.Listener();
            RecyclerView recyclerView = recyclerFeed(manager, listener);
            recyclerView.scrollBy(0, 10);
            idleFor(1100);
            // Two columns put positions 0 to 9 in five 48 px rows, so all three ads are on screen.
            // Each gets one view, and after the 600 px scroll one hide.
            await(() -> listener.count("view") == 3);
            recyclerView.scrollBy(0, 600);
            await(() -> listener.count("hide") == 3);
        }
    }
}
