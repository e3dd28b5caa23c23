/*
 * Hosts a single ad inside a RelativeLayout: it builds a request URL, fetches ads on a background
 * thread, keeps the first one and renders it as an image, tile-text, video or HTML markup view.
 * When no binder is registered for the ad's type, it uses a default layout it builds itself. Fetch
 * results pass from the executor thread through proceedAdStream to a main-looper post, which
 * rebuilds the children and hands state tracking to a fresh ViewController. Later tag lookups
 * depend on the video and web views being tagged with Constants.VIDEO_TAG and
 * Constants.WEBVIEW_TAG. Clicks on the container, or on the video's preview image, open the ad's
 * click URL.
 */
package com.zendevio.lib;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zendevio.lib.ad.BaseAd;
import com.zendevio.lib.ad.ImageAd;
import com.zendevio.lib.ad.MarkupAd;
import com.zendevio.lib.ad.TileTextAd;
import com.zendevio.lib.ad.VideoAd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * This class defines how ad views will look like on different formats.
 * You may customize it by calling {@link ZenitView#setViewBinder}, where all visual
 * can be defined by yourself. Be aware that some methods calls should be done on UI thread
 * for safety and stability
 */
public class ZenitView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = ZenitView.class.getSimpleName();
    private Context mContext;
    private ZenitAdListener mAdListener;
    /**
     * Volatile because proceedAdStream writes it on a fetch worker thread, while UI-thread code
     * such as onClick, onPause and invalidate reads it.
     */
    private volatile BaseAd mAd;
    /**
     * A cached pool that runs each AdFetcher submitted by fetchAd on a pooled thread, so the
     * network fetch stays off the calling thread.
     */
    private ExecutorService mExecutor;
    /**
     * Playback position in milliseconds, saved by onPause and used by onResume to seek back once
     * the player is prepared again.
     */
    private int mCurrentVideoPosition;
    /**
     * Bound to the main looper so that postBuildAdView always mutates the view hierarchy on the UI
     * thread, whichever thread delivered the fetch result.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LayoutInflater mInflater;
    private ViewController mViewController;
    /**
     * These four fields are set only through setViewBinder. A null binder makes the matching build
     * method create its default views instead of inflating a layout.
     */
    private ViewBinder mImageViewBinder;
    private ViewBinder mTileTextViewBinder;
    private ViewBinder mVideoViewBinder;
    private ViewBinder mMediationViewBinder;
    /**
     * Kept in a field so that destroy can unregister the same instance that init added.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;

    /**
     * Tears the view down for good. Loading again afterwards would submit to an executor that has
     * already been shut down.
     */
    public void destroy() {
        ZenitLog.out(TAG, "Destroy");
        // shutdown lets running fetches finish but stops the pool from accepting new ones.
        mExecutor.shutdown();
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        // remove all child views
        removeAllViews();
        mAdListener = null;
        if(mViewController != null){
            mViewController.destroy();
        }
        mViewController = null;
        // Drops any pending build runnable posted by postBuildAdView, so no rebuild runs against
        // the controller that was just cleared.
        mHandler.removeCallbacksAndMessages(null);
        if (mAd != null) {
            mAd.destroy();
            mAd = null;
        }
    }

    /**
     * Sets the view size from the given ad size, converted from dp to pixels.
     *
     * @param adSize The container sizes for this ad.
     */
    public void setViewSize(AdSize adSize) {
        // AdSize values are taken as dp. For example, 320x50 on a density-2.0 screen becomes
        // 640x100 pixels.
        int width = adSize.getWidth();
        int height = adSize.getHeight();
        setViewSize(convertDpToPixel(width), convertDpToPixel(height));
    }

    /**
     * applyDimension returns a float, and the cast truncates it. At density 1.5, 25 dp gives 37.5,
     * which becomes 37 px.
     */
    private int convertDpToPixel(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mContext.getResources().getDisplayMetrics());
    }

    /**
     * Sets the  ZenitView parameters
     *
     * @param width  : width in pixels.
     * @param height : height in pixels.
     */
    public void setViewSize(int width, int height) {
        ZenitLog.out(TAG, "set view size");
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params, which the view has once it is added to a parent or given them
        // explicitly, the call does nothing and the size is not kept for later.
        if (params != null) {
            params.width = width;
            params.height = height;
            this.setLayoutParams(params);
        }
    }

    public ZenitView(Context context) {
        super(context);
        init(context);
    }

    public ZenitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZenitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors end here, so every instance gets the inflater, the executor and the
     * scroll hook before any load call.
     */
    private void init(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) {
            ZenitLog.out(TAG, "Error: LayoutInflater is null");
        }
        mExecutor = Executors.newCachedThreadPool();

        // On every scroll in the window's view tree, the current controller recomputes ad state
        // for this view. The check is skipped until an ad has been loaded.
        mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(mViewController != null) {
                    mViewController.updateAdState(ZenitView.this);
                }
            }
        };
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    /**
     * Set listener to receive call back events for this AdView.
     */
    public void setListener(ZenitAdListener listener) {
        ZenitLog.out(TAG, "set listener " + listener);
        this.mAdListener = listener;
    }

    /**
     * Calling of this method will result your ad load request
     * In case of error your listener will be notified
     * with onZenitAdLoadFail
     * @param appKey : your appkey
     */
    public void loadAd(String appKey) {
        ZenitLog.out(TAG, "loadAd with appkey " + appKey);

        // Fixed defaults for the simple path: first page, a single creative, test mode off. Only
        // the app key comes from the caller.
        AdRequestParameters requestParams = new AdRequestParameters.Builder(appKey)
                .page(1)
                .numberOfCreatives(1)
                .testMode(false)
                .build();

        // When the builder reports the finished URL, the fetch starts. The controller and views
        // are replaced only once ads arrive.
        AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(requestParams, new AdRequestUrlBuilder.Listener() {
            @Override
            public void onComplete(String requestUrl) {
                fetchAd(requestUrl);
            }
        });
        urlBuilder.getAdUrl(mContext);
    }

    /**
     * Same as {@link ZenitView#loadAd(String)}
     * only with user provided {@link com.zendevio.lib.AdRequestParameters} instead of appkey
     * @param adRequestParams user provided ad request parameter
     */
    public void loadAdWithCustomRequest(AdRequestParameters adRequestParams) {
        ZenitLog.out(TAG, "load Ads with custom ad request");

        // Same pipeline as loadAd, but every request parameter comes from the caller.
        AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(adRequestParams, new AdRequestUrlBuilder.Listener() {
            @Override
            public void onComplete(String requestUrl) {
                fetchAd(requestUrl);
            }
        });
        urlBuilder.getAdUrl(mContext);
    }

    /**
     * By calling this method you will finally give your binder to drive visualization
     *
     * @param type should be view binder format value.
     * Value        |  View type
     * 1000         |  ImageView
     * 1001         |  TileTextView
     * 1002         |  VideoView
     * 1003         |  WebView (mediation markup)
     *
     * @param binder actual view binder object for particular view format
     */
    public void setViewBinder(int type, ViewBinder binder) {
        ZenitLog.out(TAG, "setViewBinder");
        // Unknown type values are ignored. Passing null for a known type reverts that format to
        // the default views on the next build.
        switch (type) {
            case AdType.IMAGE:
                mImageViewBinder = binder;
                break;
            case AdType.TILETEXT:
                mTileTextViewBinder = binder;
                break;
            case AdType.VIDEO:
                mVideoViewBinder = binder;
                break;
            case AdType.MEDIATION:
                mMediationViewBinder = binder;
                break;
            default:
                break;
        }
    }

    public void onPause() {
        // Only video ads have playback state to save. The player is found through the tag set when
        // it was built or inflated.
        if(mAd != null && mAd.getType() == AdType.VIDEO) {
            VideoView video = (VideoView) findViewWithTag(Constants.VIDEO_TAG);
            if(video != null) {
                // Records the position before pausing so that onResume can return to the same
                // frame after the surface is recreated.
                mCurrentVideoPosition = video.getCurrentPosition();
                video.pause();
            }
        }
    }

    public void onResume() {
        if(mAd != null && mAd.getType() == AdType.VIDEO) {
            final VideoView video = (VideoView) findViewWithTag(Constants.VIDEO_TAG);
            if(video != null) {
                // The seek and start are deferred to onPrepared, because the player can only seek
                // once it is prepared again after resuming. This listener takes the place of the
                // one set in initVideoPlayer.
                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.seekTo(mCurrentVideoPosition);
                        mp.start();
                    }
                });
            }
        }
    }

    /**
     * Runs the fetch on the executor. proceedAdStream is therefore called from whichever thread
     * AdFetcher invokes its listener on.
     */
    private void fetchAd(String url) {
        ZenitLog.out(TAG, "fetchAd");
        AdFetcher fetcher = new AdFetcher(url, new AdFetcher.Listener() {
            @Override
            public void onComplete(AdList ads) {
                proceedAdStream(ads);
            }
        });
        mExecutor.submit(fetcher);
    }

    private void proceedAdStream(AdList ads) {
        // A null or empty list counts as a load failure. The old ad and controller stay in place
        // in that case.
        if (ads == null || ads.size() == 0) {
            if (mAdListener != null) {
                mAdListener.onZenitAdLoadFail();
            }
        } else {
            // The previous controller is destroyed before the reference is replaced, so only one
            // controller tracks this view at a time.
            if (mViewController != null) {
                mViewController.destroy();
            }
            // Only the first ad in the list is ever shown, even when the request asked for more
            // creatives.
            mAd = ads.getAdItems().get(0);
            mViewController = new ViewController(mAd, mAdListener, this);
            // The controller is created off the UI thread, but every view change is deferred to
            // the main-looper post.
            postBuildAdView();
        }
    }

    private void postBuildAdView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the previous ad's children so that new views don't stack on top of old
                // ones.
                removeAllViews();
                buildAdView();
                // onAdLoaded and the first updateAdState run only after the views exist, so the
                // initial state check measures the new layout.
                mViewController.onAdLoaded();
                mViewController.updateAdState(ZenitView.this);
            }
        });
    }

    /**
     * Each case casts mAd to the subclass that matches its type constant. Any other type builds
     * nothing and leaves the container empty.
     */
    private void buildAdView() {
        switch (mAd.getType()) {
            case AdType.IMAGE:
                buildImageView((ImageAd) mAd);
                break;
            case AdType.TILETEXT:
                buildTileTextView((TileTextAd) mAd);
                break;
            case AdType.VIDEO:
                buildVideoView((VideoAd) mAd);
                break;
            case AdType.MEDIATION:
                buildMediationView((MarkupAd) mAd);
                break;
            default:
                break;
        }
    }

    private void buildImageView(ImageAd imageAd) {
        ZenitLog.out(TAG, "build image view");

        // The custom layout needs the inflater. If it is missing, the build stops with no children
        // and no click handling.
        if (mImageViewBinder != null) {
            if(mInflater == null) {
                ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
                return;
            }
            inflateImage(mInflater, imageAd);
        } else {
            // if no user defined view, create native
            ImageView image = new ImageView(mContext);
            image.setImageBitmap(imageAd.getImage());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(image);
            LayoutParams params = (LayoutParams) image.getLayoutParams();
            params.height = LayoutParams.MATCH_PARENT;
            params.width = LayoutParams.MATCH_PARENT;
            image.setLayoutParams(params);
        }
        // The click handler sits on the whole container, so a tap anywhere on the ad, binder
        // layout or default, ends in onClick.
        setOnClickListener(this);
    }

    /**
     * The default layout stacks the image, title and subtitle in the RelativeLayout. The title is
     * pinned to the top, the subtitle to the bottom, and the image has no position rule.
     */
    private void buildTileTextView(TileTextAd tileTextAd) {
        ZenitLog.out(TAG, "build tiletext view");

        if (mTileTextViewBinder != null) {
            if(mInflater == null) {
                ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
                return;
            }
            inflateTileText(mInflater, tileTextAd);
        } else {
            // if no user defined view, create native
            // add image
            ImageView image = new ImageView(mContext);
            image.setImageBitmap(tileTextAd.getImage());
            addView(image);
            // addView has already given the child RelativeLayout.LayoutParams, which is why the
            // cast is valid and only the size needs adjusting.
            LayoutParams params = (LayoutParams) image.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            params.width = LayoutParams.WRAP_CONTENT;
            image.setLayoutParams(params);
            // add title
            TextView title = new TextView(mContext);
            title.setText(tileTextAd.getTitle());
            addView(title);
            LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
            titleParams.addRule(ALIGN_PARENT_TOP);
            title.setLayoutParams(titleParams);
            // add subtitle
            TextView subtitle = new TextView(mContext);
            subtitle.setText(tileTextAd.getSubTitle());
            addView(subtitle);
            LayoutParams subtitleParams = (LayoutParams) subtitle.getLayoutParams();
            subtitleParams.addRule(ALIGN_PARENT_BOTTOM);
            subtitle.setLayoutParams(subtitleParams);
        }
        setOnClickListener(this);
    }

    /**
     * Invalidates view: asks for a redraw, removes the current views and re-inflates the user
     * provided view binder layout for the loaded ad, so that the views get re-initialized
     *
     * @see ZenitView#onPause()
     * @see ZenitView#onResume()
     */
    public void invalidate(){
        // Calls the framework redraw first, then rebuilds only the ad formats that use a binder.
        // Default views are kept as they are.
        ZenitLog.out(TAG, "invalidate()");
        super.invalidate();

        // Before any ad has loaded, nothing can be re-inflated, so only the redraw happens.
        if(mAd == null){
            ZenitLog.out(TAG, "Can't invalidate: no ads");
            return;
        }
        // re-inflate user provided view binders
        switch (mAd.getType()) {
            case AdType.IMAGE:
                if(mImageViewBinder != null) {
                    removeAllViews();
                    inflateImage(mInflater, (ImageAd) mAd);
                }
                break;
            case AdType.TILETEXT:
                if(mTileTextViewBinder != null) {
                    removeAllViews();
                    inflateTileText(mInflater, (TileTextAd) mAd);
                }
                break;
            case AdType.VIDEO:
                if(mVideoViewBinder != null) {
                    removeAllViews();
                    inflateVideo(mInflater, (VideoAd) mAd);
                }
                break;
            case AdType.MEDIATION:
                if(mMediationViewBinder != null) {
                    removeAllViews();
                    inflateMediation(mInflater, (MarkupAd) mAd);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the binder layout straight into this view. The WebView id comes from the binder.
     */
    private void inflateMediation(LayoutInflater inflater, MarkupAd markupAd){
        inflater.inflate(mMediationViewBinder.getLayout(), this, true);
        // The tag must be set before initWebView runs, because initWebView finds the WebView by
        // tag and not by id.
        WebView webview = (WebView) findViewById(mMediationViewBinder.getWebViewId());
        if(webview != null) {
            webview.setTag(Constants.WEBVIEW_TAG);
            initWebView(markupAd);
        } else {
            ZenitLog.out(TAG, "Error: WebView not found in ViewBinder layout");
        }
    }

    /**
     * The binder's VideoView is tagged before initVideoPlayer so that it, onPause and onResume can
     * all find it by tag.
     */
    private void inflateVideo(LayoutInflater inflater, VideoAd videoAd){
        inflater.inflate(mVideoViewBinder.getLayout(), this, true);
        VideoView video = (VideoView) findViewById(mVideoViewBinder.getVideoId());
        if(video != null) {
            video.setTag(Constants.VIDEO_TAG);
            initVideoPlayer(videoAd);
        } else {
            ZenitLog.out(TAG, "Error: VideoView not found in ViewBinder layout");
        }
    }

    private void inflateTileText(LayoutInflater inflater, TileTextAd tileTextAd) {
        // find images
        inflater.inflate(mTileTextViewBinder.getLayout(), this, true);
        // Each of the three bound views is optional. A missing id is logged and the other fields
        // are still filled.
        ImageView tile = (ImageView) findViewById(mTileTextViewBinder.getImageId());
        if(tile != null) {
            tile.setImageBitmap(tileTextAd.getImage());
        } else {
            ZenitLog.out(TAG, "Error: ImageView not found in ViewBinder layout");
        }
        // find title
        TextView title = (TextView) findViewById(mTileTextViewBinder.getTitleId());
        if(title != null) {
            title.setText(tileTextAd.getTitle());
        } else {
            ZenitLog.out(TAG, "Error: TextView for title not found in ViewBinder layout");
        }
        // find subtitle
        TextView subtitle = (TextView) findViewById(mTileTextViewBinder.getSubTitleId());
        if(subtitle != null) {
            subtitle.setText(tileTextAd.getSubTitle());
        } else {
            ZenitLog.out(TAG, "Error: TextView for subtitle not found in ViewBinder layout");
        }
    }

    /**
     * Fills only the bound ImageView. Any other views in the binder layout are left as the layout
     * defines them.
     */
    private void inflateImage(LayoutInflater inflater, ImageAd imageAd){
        inflater.inflate(mImageViewBinder.getLayout(), this, true);
        ImageView image = (ImageView) findViewById(mImageViewBinder.getImageId());
        if(image != null) {
            image.setImageBitmap(imageAd.getImage());
        } else {
            ZenitLog.out(TAG, "Error: ImageView not found in ViewBinder layout");
        }
    }

    /**
     * Unlike the image and tile-text builders, this one adds no container click listener. For
     * video, clicks are taken only by the preview image shown after playback ends.
     */
    private void buildVideoView(VideoAd videoAd) {
        ZenitLog.out(TAG, "build video view");
        if (mVideoViewBinder != null) {
            if(mInflater == null) {
                ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
                return;
            }
            inflateVideo(mInflater, videoAd);
        } else {
            // create native
            VideoView videoView = new VideoView(mContext);
            // The tag lets initVideoPlayer, onPause and onResume look up this view without keeping
            // a field for it.
            videoView.setTag(Constants.VIDEO_TAG);
            addView(videoView);
            LayoutParams params = (LayoutParams) videoView.getLayoutParams();
            // start tiny, the view is stretched once the video is prepared
            params.height = 1;
            params.width = 1;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(params);
            // The view must already be added and tagged, because initVideoPlayer looks it up by
            // tag.
            initVideoPlayer(videoAd);
        }
    }

    /**
     * Starts playback, reports the start and completion events to the controller, and covers the
     * finished video with the ad's preview image.
     */
    private void initVideoPlayer(final VideoAd videoAd) {
        ZenitLog.out(TAG, "initVideoPlayer");
        if(videoAd == null) {
            return;
        }
        // Whichever VideoView carries the tag, default or from a binder, is the one that gets
        // played.
        final VideoView videoView = (VideoView) findViewWithTag(Constants.VIDEO_TAG);
        Uri videoUri = Uri.parse(videoAd.getVideoUrl());
        videoView.setVideoURI(videoUri);
        // Stretches the view to fill the container once the media is prepared. With the default
        // build, that turns the 1x1 placeholder into the full ad area.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LayoutParams params = (LayoutParams) videoView.getLayoutParams();
                params.height = LayoutParams.MATCH_PARENT;
                params.width = LayoutParams.MATCH_PARENT;
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(params);
            }
        });
        videoView.start();
        // notify view controller that video started
        String videoStart = videoAd.getImpressions().get(AdState.VIDEO_PLAY);
        // The start event is sent as soon as start() is called, before the media is prepared. It
        // uses the impression entry stored under AdState.VIDEO_PLAY.
        mViewController.onVideoEvent(videoStart);
        // set on completion listener and necessary operations for display ad
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The completion impression, stored under AdState.VIDEO_100, is reported before
                // the preview image is added.
                String videoComplete = videoAd.getImpressions().get(AdState.VIDEO_100);
                mViewController.onVideoEvent(videoComplete);
                // show preview image once the video completes
                ImageView image = new ImageView(mContext);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(videoAd.getPreviewImage());
                ZenitView.this.addView(image);
                // The image reuses the video's own LayoutParams, which are full size by now, so it
                // exactly covers the video it is added on top of.
                LayoutParams videoParams = (LayoutParams) videoView.getLayoutParams();
                image.setLayoutParams(videoParams);
                // add clickable listener
                image.setOnClickListener(ZenitView.this);
            }
        });
    }

    /**
     * Same split as the other formats: a binder layout if one is set, otherwise a WebView added
     * here that fills the whole container.
     */
    private void buildMediationView(MarkupAd markupAd) {
        ZenitLog.out(TAG, "build mediation view");
        if (mMediationViewBinder != null) {
            if(mInflater == null) {
                ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
                return;
            }
            inflateMediation(mInflater, markupAd);
        } else {
            // create native
            WebView webview = new WebView(mContext);
            addView(webview);
            // Tagged so that initWebView can find this view the same way as a WebView from a
            // binder layout.
            webview.setTag(Constants.WEBVIEW_TAG);
            LayoutParams params = (LayoutParams) webview.getLayoutParams();
            params.height = LayoutParams.MATCH_PARENT;
            params.width = LayoutParams.MATCH_PARENT;
            webview.setLayoutParams(params);
            initWebView(markupAd);
        }
    }

    private void initWebView(MarkupAd markupAd) {
        ZenitLog.out(TAG, "initWebView");
        // Gives up quietly when no tagged WebView exists, so a binder layout without the WebView
        // only produces the earlier log line.
        WebView webview = (WebView) findViewWithTag(Constants.WEBVIEW_TAG);
        if(webview == null) {
            return;
        }
        WebSettings webSettings = webview.getSettings();
        // Script and plugins are turned on for the ad markup. Scroll bars and zoom are turned off
        // so the ad appears as a fixed panel.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webSettings.setSupportZoom(false);
        // The client gets the listener that is current when the view is built. A listener set
        // later through setListener does not reach it.
        webview.setWebViewClient(new AdViewWebClient(mAdListener));
        // The markup string is rendered directly as a UTF-8 HTML document. No network URL is
        // loaded here.
        webview.loadDataWithBaseURL("", markupAd.getHtml(), "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until an ad has loaded. The URL comes from whichever ad is current at
        // the moment of the click.
        if (mAd != null) {
            String url = mAd.getClickUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because mContext may not be an Activity, and starting an activity from
            // another kind of context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

            // The listener is told about the click only after the intent has been started.
            if (mAdListener != null) {
                mAdListener.onZenitAdClicked();
            }
        }
    }
}
