/*
 * Tile ad that pairs a title and subtitle with an image, which is downloaded when its URL is set;
 * destroy recycles the image and clears impressions.
 */
package com.zendevio.lib.ad;

import android.graphics.Bitmap;

import com.zendevio.lib.AdType;
import com.zendevio.lib.Utils;

public class TileTextAd extends BaseAd {
    private static final String TAG = TileTextAd.class.getSimpleName();

    private Bitmap mImage;
    private String mTitle;
    private String mSubTitle;
    private String mImageUrl;
    private String mClickUrl;

    /**
     * Recycling comes first, so the bitmap's pixel memory is freed along with the impressions.
     */
    public void destroy() {
        if (mImage != null) {
            mImage.recycle();
        }
        super.destroy();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSubTitle(String subtitle) {
        mSubTitle = subtitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        // Downloads inside the setter, on the calling thread, each time the URL is set.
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
        return AdType.TILETEXT;
    }
}
