/*
 * Keeps the parsed ads in the order the parser added them; getAdItems returns the backing list
 * itself, so edits through it change this AdList.
 */
package com.zendevio.lib;

import com.zendevio.lib.ad.BaseAd;

import java.util.ArrayList;
import java.util.List;

/** Stores the everything from the server */
class AdList {

    private List<BaseAd> mAds = new ArrayList<>();

    public void addAdItem(BaseAd item) {
        mAds.add(item);
    }

    public List<BaseAd> getAdItems() {
        return mAds;
    }

    public int size() {
        return mAds.size();
    }

    public BaseAd get(int position) {
        return mAds.get(position);
    }

}
