package com.zendevio.lib;

import com.zendevio.lib.ad.BaseAd;

import java.util.ArrayList;
import java.util.List;

/** Stores the everything from the server */
class AdList {

    /**
     * Keeps server order. getAdItems returns this same list, so changes made through it show up
     * here.
     */
    private List<BaseAd> mAd = new ArrayList<>();

    public void addAdItem(BaseAd item) {
        mAd.add(item);
    }

    public List<BaseAd> getAdItems() {
        return mAd;
    }

    public int size() {
        return mAd.size();
    }

    public BaseAd get(int position) {
        return mAd.get(position);
    }

}
