/*
 * Lists the supported banner sizes, each carrying a fixed width and height read through
 * package-private getters.
 */
package com.zendevio.lib;

/**
 * Supported ad size
 */
public enum AdSize {

    BANNER_320x50(320, 50),

    BANNER_300x250(300, 250),

    BANNER_468x60(468, 60),

    BANNER_728x90(728, 90);

    private int mWidth;
    private int mHeight;

    AdSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }
}
