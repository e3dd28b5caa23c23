/*
 * Holds the layout and child view ids that let an app supply its own ad layout. The Builder takes
 * the layout id up front and the child ids through chained setters, and any id not set stays 0.
 * build copies the builder's values, so changing the builder afterwards does not affect a binder
 * already built.
 */
package com.zendevio.lib;

public class ViewBinder {

    private int mLayoutId;
    private int mImageId;
    private int mTitleId;
    private int mSubtitleId;
    private int mVideoViewId;
    private int mWebViewId;

    private ViewBinder(Builder builder) {
        mLayoutId = builder.mLayoutId;
        mImageId = builder.mImageId;
        mTitleId = builder.mTitleId;
        mSubtitleId = builder.mSubtitleId;
        mVideoViewId = builder.mVideoViewId;
        mWebViewId = builder.mWebViewId;
    }

    int getLayout() {
        return mLayoutId;
    }

    int getImageId() {
        return mImageId;
    }

    int getTitleId() {
        return mTitleId;
    }

    int getSubTitleId() {
        return mSubtitleId;
    }

    int getVideoId() {
        return mVideoViewId;
    }

    int getWebViewId() {
        return mWebViewId;
    }

    public static class Builder {

        private int mLayoutId;
        private int mImageId;
        private int mTitleId;
        private int mSubtitleId;
        private int mVideoViewId;
        private int mWebViewId;

        /**
         * The layout id is the only required value; StreamController inflates it for tile-text
         * ads.
         */
        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public Builder iconId(int id) {
            mImageId = id;
            return this;
        }

        public Builder titleId(int id) {
            mTitleId = id;
            return this;
        }

        public Builder subtitleId(int id) {
            mSubtitleId = id;
            return this;
        }

        public Builder videoId(int id) {
            mVideoViewId = id;
            return this;
        }

        public Builder webviewId(int id) {
            mWebViewId = id;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }

    }


}
