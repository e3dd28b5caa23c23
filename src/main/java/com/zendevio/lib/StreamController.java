/*
 * Tracks and renders ads placed inside a scrolling ListView or RecyclerView, keyed by adapter
 * position. After each scroll, the updateAdState overloads work out the visible range, mark
 * off-screen ads hidden and pass on-screen ones to confirmVisibility, which posts a view check one
 * second after at least half of an ad is shown. getAdView builds one view per position according
 * to ad type and caches it. The onAd* methods send each tracking URL through EventTracker, and a
 * per-position state map stops the same event being sent twice in a row.
 */
package com.zendevio.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zendevio.lib.ad.BaseAd;
import com.zendevio.lib.ad.ImageAd;
import com.zendevio.lib.ad.MarkupAd;
import com.zendevio.lib.ad.TileTextAd;
import com.zendevio.lib.ad.VideoAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StreamController {
    private static final String TAG = StreamController.class.getSimpleName();

    /**
     * Main-thread handler that runs the delayed view checks; destroy cancels anything still
     * pending.
     */
    private Handler mHandler;
    /**
     * Built ad views cached by adapter position, so each position is built once and later calls
     * return the same view.
     */
    private SparseArray<View> mViewMap;
    /**
     * Last tracking event sent for each position; a position never written reads as 0.
     */
    private SparseIntArray mEventsMap;
    /**
     * Whether each position was at least half visible at its last check; a position never written
     * reads as false, and the delayed view callback reads it again.
     */
    private SparseBooleanArray mVisibilityMap;
    private ZenitAdListener mListener;
    private ViewBinder mBinder;

    StreamController() {
        // Bound to the main looper, so delayed callbacks run on the UI thread whichever thread
        // constructs the controller.
        mHandler = new Handler(Looper.getMainLooper());
        mViewMap = new SparseArray<>();
        mEventsMap = new SparseIntArray();
        mVisibilityMap = new SparseBooleanArray();
    }

    void destroy() {
        // Removing all callbacks stops pending onAdView checks from firing after teardown.
        mHandler.removeCallbacksAndMessages(null);
        mViewMap.clear();
        mVisibilityMap.clear();
        mBinder = null;
        mListener = null;
    }

    void setViewBinder(ViewBinder binder) {
        mBinder = binder;
    }

    void setListener(ZenitAdListener listener) {
        mListener = listener;
    }

    /**
     * Marks a position visible only when its on-screen rectangle is at least half the view's
     * height. For a 300 px view, halfHeight is 150: a visible slice of 120 stores false, and a
     * slice of 200 stores true and posts onAdView. A view that is fully off screen leaves the map
     * unchanged.
     */
    public void confirmVisibility(
            final View view,
            final BaseAd item,
            final int position) {

        if (item == null || view == null) return;

        final Rect rect = new Rect();
        boolean onScreen = view.getGlobalVisibleRect(rect);
        int halfHeight = view.getHeight() / 2;

        if (onScreen) {
            if (rect.height() < halfHeight) {
                mVisibilityMap.put(position, false);
            } else {
                mVisibilityMap.put(position, true);
                // onAdView reads the map again when this runs, so if a later check stored false in
                // the meantime, no view event is sent.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAdView(item, position);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Non-markup, non-video clicks first send hide tracking (only if the last event was not
     * already a hide), then notify the listener, then open the click URL. Video clicks go through
     * the preview image set up in initVideoPlayer instead.
     */
    public void adClicked(BaseAd ad, Context context, int position) {
        // markup and video ads are not handled here
        if (ad.getType() == AdType.MEDIATION || ad.getType() == AdType.VIDEO) {
            return;
        }
        onAdHide(ad, position);
        if (mListener != null) {
            mListener.onZenitAdClicked();
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickUrl()));
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
        // application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * data is indexed by adapter position, and detector.isAd decides which positions hold a
     * BaseAd; only those entries are cast.
     */
    public void updateAdState(AbsListView listview, List data, AdDetector detector) {
        int first = listview.getFirstVisiblePosition();
        int last = listview.getLastVisiblePosition();

        if (last == -1) {
            // if listview hasn't been rendered - do nothing
            return;
        }

        // Walks every item, not just the visible ones, so ads that have scrolled out get their
        // hide event; onAdHide's state check keeps repeated scrolls from sending it again.
        for (int i = 0; i < data.size(); i++) {
            if (i >= first && i <= last) {
                if (detector.isAd(i)) {
                    // ListView children cover only the rows on screen, starting at index 0 for the
                    // first visible position: with first = 5, the ad at position 7 is child 2.
                    int childIndex = i - first;
                    View view = listview.getChildAt(childIndex);
                    BaseAd item = (BaseAd) data.get(i);
                    confirmVisibility(view, item, i);
                }
            } else {
                if (detector.isAd(i)) {
                    BaseAd item = (BaseAd) data.get(i);
                    mVisibilityMap.put(i, false);
                    onAdHide(item, i);
                }
            }
        }
    }

    /**
     * Uses the same range test as the ListView version, but first and last come from the
     * RecyclerView's layout manager. A null detector or view returns early. If the manager is none
     * of the three handled types, both stay 0, so only position 0 counts as on screen.
     */
    public void updateAdState(RecyclerView recyclerView,
                              List data,
                              AdDetector detector) {

        int first = 0, last = 0;

        if (detector == null || recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager layout = (LinearLayoutManager) layoutManager;
            first = layout.findFirstVisibleItemPosition();
            last = layout.findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager layout = (GridLayoutManager) layoutManager;
            first = layout.findFirstVisibleItemPosition();
            last = layout.findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Staggered grids report one first and one last position per span. Taking the smallest
            // first and the largest last gives a range covering every column: spans with firsts
            // {4, 3} and lasts {9, 10} give the range 3 to 10.
            int[] firsts;
            int[] lasts;

            StaggeredGridLayoutManager layout = (StaggeredGridLayoutManager) layoutManager;
            // If either lookup throws NullPointerException, the whole update is skipped.
            try {
                firsts = layout.findFirstVisibleItemPositions(null);
                lasts = layout.findLastVisibleItemPositions(null);
            } catch (NullPointerException ex) {
                return;
            }

            List<Integer> firstsList = new ArrayList(firsts.length);
            for (int i = 0; i < firsts.length; i++) {
                firstsList.add(firsts[i]);
            }
            List<Integer> lastsList = new ArrayList(lasts.length);
            for (int i = 0; i < lasts.length; i++) {
                lastsList.add(lasts[i]);
            }

            first = Collections.min(firstsList);
            last = Collections.max(lastsList);
        }

        for (int i = 0; i < data.size(); i++) {
            if (i >= first && i <= last) {
                if (detector.isAd(i)) {
                    int childIndex = i - first;
                    // Layout manager children are indexed from the first visible position, in the
                    // same way as the ListView child index.
                    View view = recyclerView.getLayoutManager().getChildAt(childIndex);
                    BaseAd item = (BaseAd) data.get(i);
                    confirmVisibility(view, item, i);
                }
            } else {
                if (detector.isAd(i)) {
                    BaseAd item = (BaseAd) data.get(i);
                    mVisibilityMap.put(i, false);
                    onAdHide(item, i);
                }
            }
        }
    }

    /**
     * A cached view for the position is returned without looking at item, so a different ad later
     * placed at that position still gets the old view until destroy clears the cache. An unhandled
     * type caches and returns null.
     */
    View getAdView(LayoutInflater inflater,
                   ViewGroup parent,
                   final BaseAd item,
                   final int position) {

        if (mViewMap.indexOfKey(position) >= 0) {
            return mViewMap.get(position);
        }
        View result = null;

        Context context = inflater.getContext();

        int type = item.getType();

        switch (type) {
            case AdType.IMAGE: {
                result = buildImageView(context, (ImageAd) item);
                break;
            }
            case AdType.TILETEXT: {
                if (mBinder == null) {
                    // no binder was set use default layout
                    result = buildTileTextView(context, (TileTextAd) item);
                } else {
                    // With a binder, the app's layout is inflated without attaching it to parent,
                    // and each child is filled only if findViewById finds it.
                    result = inflater.inflate(mBinder.getLayout(), parent, false);
                    ImageView icon = (ImageView) result.findViewById(mBinder.getImageId());
                    TextView title = (TextView) result.findViewById(mBinder.getTitleId());
                    TextView subtitle = (TextView) result.findViewById(mBinder.getSubTitleId());
                    if (title != null) title.setText(((TileTextAd)item).getTitle());
                    if (subtitle != null) subtitle.setText(((TileTextAd)item).getSubTitle());
                    if (icon != null) icon.setImageBitmap(((TileTextAd)item).getImage());
                }
                break;
            }
            case AdType.MEDIATION: { // markup
                result = buildMarkupView(context, (MarkupAd) item);
                break;
            }
            case AdType.VIDEO: {
                result = buildVideoView(context, (VideoAd) item, position);
                break;
            }
        }

        mViewMap.put(position, result);

        return result;
    }

    /**
     * Shows the image at its natural size, centered horizontally and cropped around its center
     * when its bounds constrain it.
     */
    private View buildImageView(Context context, final ImageAd ad) {
        ZenitLog.out(TAG, "build default image view");
        final View view = new RelativeLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(ad.getImage());
        ((ViewGroup) view).addView(image);
        // addView without explicit params gives the child RelativeLayout's default params, which
        // is why this cast holds.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        image.setLayoutParams(params);

        return view;
    }

    private View buildVideoView(Context context, final VideoAd ad, final int position) {
        ZenitLog.out(TAG, "build default video view");
        final View view = new FrameLayout(context);
        final VideoView videoView = new VideoView(context);
        // The tag lets pauseVideoAd and resumeVideoAd find this VideoView inside the cached
        // container.
        videoView.setTag(Constants.VIDEO_TAG);
        // Starts at 1x1 so the view takes almost no space until onPrepared resizes it to the
        // video's own width and height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        videoView.setLayoutParams(params);
        videoView.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                FrameLayout.LayoutParams param =
                        (FrameLayout.LayoutParams) videoView.getLayoutParams();
                param.width = mp.getVideoWidth();
                param.height = mp.getVideoHeight();
                videoView.setLayoutParams(param);
            }
        });
        ((ViewGroup) view).addView(videoView);
        // Sets the video URI, sends start tracking and installs the completion handler.
        initVideoPlayer(ad, videoView, view, position);
        return view;
    }

    /**
     * Start tracking (VIDEO_PLAY) is sent when the player is set up, not when playback begins. On
     * completion a preview image the size of the video is added. Tapping it sends the click
     * callback and hide tracking, then opens the click URL.
     */
    private void initVideoPlayer(final VideoAd ad,
                                 final VideoView videoView,
                                 final View view,
                                 final int position) {
        final Context context = videoView.getContext();
        Uri uri = Uri.parse(ad.getVideoUrl());
        videoView.setVideoURI(uri);

        // getImpressions maps each AdState to a tracking URL; this one is looked up under
        // VIDEO_PLAY.
        String videoStart = ad.getImpressions().get(AdState.VIDEO_PLAY);
        EventTracker.getInstance().track(videoStart);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ZenitLog.out(TAG, "video onComplete");
                // The VIDEO_100 URL is sent each time playback reaches the end.
                String videoComplete = ad.getImpressions().get(AdState.VIDEO_100);
                EventTracker.getInstance().track(videoComplete);
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(ad.getPreviewImage());
                ((ViewGroup) view).addView(image);
                FrameLayout.LayoutParams videoParams =
                        (FrameLayout.LayoutParams) videoView.getLayoutParams();
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) image.getLayoutParams();
                // Copies the size set in onPrepared, so the preview covers the same area as the
                // finished video.
                params.height = videoParams.height;
                params.width = videoParams.width;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                image.setLayoutParams(params);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onZenitAdClicked();
                        }
                        // force ad hide to send a hide tracking
                        onAdHide(ad, position);
                        String url = ad.getClickUrl();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Here view is the clicked image, not the outer container; its context
                        // launches the URL.
                        view.getContext().startActivity(i);
                    }
                });
            }
        });
    }

    /**
     * Default layout used when no ViewBinder is set: the image at natural size, the title pinned
     * to the top and the subtitle to the bottom of the container.
     */
    private View buildTileTextView(Context context, TileTextAd ad) {
        ZenitLog.out(TAG, "build default tiletext view");
        final View view = new RelativeLayout(context);
        ImageView image = new ImageView(context);
        image.setImageBitmap(ad.getImage());
        ((ViewGroup) view).addView(image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        image.setLayoutParams(params);

        TextView title = new TextView(context);
        title.setText(ad.getTitle());
        ((ViewGroup) view).addView(title);
        RelativeLayout.LayoutParams titleParams =
                (RelativeLayout.LayoutParams) title.getLayoutParams();
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title.setLayoutParams(titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setText(ad.getSubTitle());
        ((ViewGroup) view).addView(subtitle);
        RelativeLayout.LayoutParams subtitleParams =
                (RelativeLayout.LayoutParams) subtitle.getLayoutParams();
        subtitleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        subtitle.setLayoutParams(subtitleParams);

        return view;
    }

    private View buildMarkupView(Context context, MarkupAd item) {
        ZenitLog.out(TAG, "buildMarkupView");
        final View view = new RelativeLayout(context);
        WebView webview = new WebView(context);
        webview.setTag(Constants.WEBVIEW_TAG);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);

        webSettings.setSupportZoom(false);

        // The web client receives mListener as it is at build time; a listener set later with
        // setListener does not reach views already built.
        webview.setWebViewClient(new AdViewWebClient(mListener));
        ((ViewGroup) view).addView(webview);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) webview.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        webview.setLayoutParams(params);

        // The HTML is loaded as UTF-8 with an empty base URL and no history URL.
        webview.loadDataWithBaseURL("", item.getHtml(), "text/html", "UTF-8", null);

        return view;
    }

    /**
     * Sends the view event only if the position is still marked visible and its last event was not
     * already a view. Several delayed callbacks posted by repeated scroll checks therefore send it
     * once, until another event replaces AD_VIEW.
     */
    void onAdView(BaseAd item, int position) {
        if (item == null) {
            return;
        }
        boolean visible = mVisibilityMap.get(position);
        if (visible && mEventsMap.get(position) != AdState.AD_VIEW) {
            String viewEvent = item.getImpressions().get(AdState.AD_VIEW);
            EventTracker.getInstance().track(viewEvent);
            mEventsMap.put(position, AdState.AD_VIEW);
            if (mListener != null) {
                mListener.onZenitAdView();
            }
        }
    }

    /**
     * A second call while the state is already AD_HIDE does nothing, so video ads are paused only
     * on the first hide.
     */
    void onAdHide(BaseAd item, final int position) {
        if (item != null && mEventsMap.get(position) != AdState.AD_HIDE) {
            String hideEvent = item.getImpressions().get(AdState.AD_HIDE);
            EventTracker.getInstance().track(hideEvent);
            mEventsMap.put(position, AdState.AD_HIDE);
            if (mListener != null) {
                mListener.onZenitAdHide();
            }
            if (item.getType() == AdType.VIDEO) {
                pauseVideoAd(position);
            }
        }
    }

    /**
     * Looks up the tagged VideoView in the cached container; positions with no cached view or no
     * video are ignored.
     */
    private void pauseVideoAd(int position) {
        View adView = mViewMap.get(position);
        if (adView != null) {
            VideoView videoView = (VideoView) adView.findViewWithTag(Constants.VIDEO_TAG);
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        }
    }

    /**
     * Unlike pause, start is called whether or not the video is already playing.
     */
    private void resumeVideoAd(int position) {
        View adView = mViewMap.get(position);
        if (adView != null) {
            VideoView videoView = (VideoView) adView.findViewWithTag(Constants.VIDEO_TAG);
            if (videoView != null) {
                videoView.start();
            }
        }
    }

    /**
     * Show is skipped when the last event was show or view, so it fires on first appearance after
     * a load or after a hide, not on every scroll.
     */
    void onAdShow(BaseAd item, final int position) {
        if (item != null) {
            if (mEventsMap.get(position) == AdState.AD_VIEW ||
                    mEventsMap.get(position) == AdState.AD_SHOW) {
                return; // do not show any event after AdView
            }
            String showEvent = item.getImpressions().get(AdState.AD_SHOW);
            EventTracker.getInstance().track(showEvent);
            mEventsMap.put(position, AdState.AD_SHOW);
            if (mListener != null) {
                mListener.onZenitAdShow();
            }
            if (item.getType() == AdType.VIDEO) {
                resumeVideoAd(position);
            }
        }
    }

    /**
     * Tracks the load every time it is called and resets the position's state to AD_LOAD, which
     * lets a following onAdShow fire. No listener callback is made here.
     */
    void onAdLoaded(BaseAd item, final int position) {
        if (item != null) {
            String loadEvent = item.getImpressions().get(AdState.AD_LOAD);
            EventTracker.getInstance().track(loadEvent);
            mEventsMap.put(position, AdState.AD_LOAD);
        }
    }
}
