/*
 * Callbacks an app receives as an ad loads, fails, shows, is viewed, hides or is clicked.
 */
package com.zendevio.lib;

public interface ZenitAdListener {

    void onZenitAdLoaded();

    void onZenitAdShow();

    void onZenitAdHide();

    void onZenitAdView();

    void onZenitAdLoadFail();

    void onZenitAdClicked();
}
