/*
 * Tracks one ad shown in a single ZenitView, using the same show, view and hide sequence as the
 * list controller but with one state field instead of per-position maps. Each updateAdState call
 * sends show when the view is on screen, and schedules a view event one second after at least half
 * of it is visible. When the view leaves the screen, it sends hide. Show resumes, and hide pauses,
 * any tagged VideoView inside the root view.
 */
package com.zendevio.lib;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.zendevio.lib.ad.BaseAd;

class ViewController {

    private ZenitAdListener mAdListener;
    private BaseAd mAd;
    private Handler mHandler;
    /**
     * Last tracking event sent; it starts at 0, so the first show is allowed.
     */
    private int mEventState;
    private boolean mVisibility;
    private View mRoot;

    void destroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mAd = null;
        mAdListener = null;
    }

    public ViewController(BaseAd item, ZenitAdListener listener, ZenitView zenitView) {
        mAd = item;
        mAdListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
        mRoot = zenitView;
    }

    void updateAdState(ZenitView view){
         if (mAd == null) return;

        final Rect rect = new Rect();
        boolean onScreen = view.getGlobalVisibleRect(rect);
        int halfHeight = view.getHeight() / 2;

        if (onScreen) {
            // Show fires before the half-height test, so even a sliver on screen counts as shown.
            onAdShow();
            if (rect.height() < halfHeight) {
                mVisibility = false;
                // Cancels pending view checks, so an ad that drops below half visibility within
                // the second sends no view event.
                mHandler.removeCallbacksAndMessages(null);
            } else {
                mVisibility = true;
                // Each qualifying call posts another runnable; onAdView's state check sends the
                // event once.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAdView();
                    }
                }, 1000);
            }
        } else {
            onAdHide();
        }
    }

    void onAdView() {
        if (mVisibility && mEventState != AdState.AD_VIEW) {
            String viewEvent = mAd.getImpressions().get(AdState.AD_VIEW);
            EventTracker.getInstance().track(viewEvent);
            mEventState = AdState.AD_VIEW;
            if (mAdListener != null) {
                mAdListener.onZenitAdView();
            }
        }
    }

    void onAdHide() {
        if (mAd != null && mEventState != AdState.AD_HIDE) {
            String hideEvent = mAd.getImpressions().get(AdState.AD_HIDE);
            EventTracker.getInstance().track(hideEvent);
            mEventState = AdState.AD_HIDE;
            if (mAdListener != null) {
                mAdListener.onZenitAdHide();
            }
            pauseVideo();
        }
    }

     /**
      * Unlike the list controller, this also notifies the listener of the load.
      */
     void onAdLoaded() {
        if (mAd != null) {
            String loadEvent = mAd.getImpressions().get(AdState.AD_LOAD);
            EventTracker.getInstance().track(loadEvent);
            mEventState = AdState.AD_LOAD;
            if (mAdListener != null) {
                mAdListener.onZenitAdLoaded();
            }
        }
    }

    void onAdShow() {
        if (mAd != null && mEventState != AdState.AD_VIEW && mEventState != AdState.AD_SHOW) {
            String showEvent = mAd.getImpressions().get(AdState.AD_SHOW);
            EventTracker.getInstance().track(showEvent);
            mEventState = AdState.AD_SHOW;
            if (mAdListener != null) {
                mAdListener.onZenitAdShow();
            }
            playVideo();
        }
    }

    /**
     * Tracks a video progress URL passed in directly, with no state check.
     */
    void onVideoEvent(String event) {
        EventTracker.getInstance().track(event);
    }

    private void pauseVideo() {
        VideoView video = (VideoView) mRoot.findViewWithTag(Constants.VIDEO_TAG);
        if (video != null && video.isPlaying()) {
            video.pause();
        }
    }

    private void playVideo() {
        VideoView video = (VideoView) mRoot.findViewWithTag(Constants.VIDEO_TAG);
        if (video != null) {
            video.start();
        }
    }

}
