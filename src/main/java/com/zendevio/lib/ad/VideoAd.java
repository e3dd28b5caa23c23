/*
 * Video ad with a video URL, a click URL and a preview image fetched when the preview URL is set;
 * destroy recycles the preview.
 */
package com.zendevio.lib.ad;

import android.graphics.Bitmap;

import com.zendevio.lib.AdType;
import com.zendevio.lib.Utils;

public class VideoAd extends BaseAd {
    private String mVideoUrl;
    private String mPreviewUrl;
    private String mClickUrl;

    private Bitmap mPreviewImage;

    /**
     * The preview bitmap cannot be used after this call.
     */
    public void destroy() {
        if (mPreviewImage != null) {
            mPreviewImage.recycle();
        }
        super.destroy();
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        mPreviewUrl = previewUrl;
        // Only the preview is downloaded here; the video URL is only stored.
        mPreviewImage = Utils.downloadImage(mPreviewUrl);
    }

    public Bitmap getPreviewImage() {
        return mPreviewImage;
    }

    public void setClickUrl(String clickUrl) {
        mClickUrl = clickUrl;
    }

    public String getClickUrl() {
        return mClickUrl;
    }

    public int getType() {
        return AdType.VIDEO;
    }
}
