package com.zendevio.lib;

/**
 * Provides methods for detecting various ad states
 */
interface AdDetector {

    /** Returns true if the given position holds an ad */
    boolean isAd(int position);

}
