/*
 * Base ad that holds impression strings keyed by an integer state; subclasses supply the type and
 * may override the null click URL.
 */
package com.zendevio.lib.ad;

import android.util.SparseArray;

public abstract class BaseAd {

    protected SparseArray<String> mImpressions;

    public BaseAd() {
        mImpressions = new SparseArray();
    }

    /**
     * A repeated state replaces the earlier string.
     */
    public void addImpression(int state, String impr) {
        mImpressions.put(state, impr);
    }

    public SparseArray<String> getImpressions() {
        return mImpressions;
    }
    
    public abstract int getType();

    public String getClickUrl() {
        return null;
    }

    public void destroy() {
        mImpressions.clear();
    }
}
