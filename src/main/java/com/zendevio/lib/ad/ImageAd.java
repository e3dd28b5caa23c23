/*
 * Image ad that downloads its bitmap when the image URL is set and recycles that bitmap on
 * destroy.
 */
package com.zendevio.lib.ad;

import android.graphics.Bitmap;

import com.zendevio.lib.AdType;
import com.zendevio.lib.Utils;

public class ImageAd extends BaseAd {
    private static final String TAG = ImageAd.class.getSimpleName();

    private Bitmap mImage;
    private String mImageUrl;
    private String mClickUrl;

    /**
     * Recycles the bitmap before clearing impressions, so the image cannot be drawn afterwards.
     */
    public void destroy() {
        if (mImage != null) {
            mImage.recycle();
        }
        super.destroy();
    }

    public void setImageUrl(String url) {
        mImageUrl = url;
        // The download runs inside the setter, on the caller's thread.
        mImage = Utils.downloadImage(mImageUrl);
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void setClickUrl(String clickUrl) {
        mClickUrl = clickUrl;
    }

    public String getClickUrl() {
        return mClickUrl;
    }

    public int getType() {
        return AdType.IMAGE;
    }
}
