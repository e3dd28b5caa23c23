/*
 * Ad that carries raw HTML markup, reports the mediation type and keeps BaseAd's null click URL.
 */
package com.zendevio.lib.ad;

import com.zendevio.lib.AdType;

public class MarkupAd extends BaseAd {
    private String mHtml;

    public void setHtml(String html) {
        mHtml = html;
    }

    public String getHtml() {
        return mHtml;
    }

    public int getType() {
        return AdType.MEDIATION;
    }
}
