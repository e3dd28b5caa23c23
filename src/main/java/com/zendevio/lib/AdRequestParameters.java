package com.zendevio.lib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that specifies parameters for ad request.
 * Should be constructed with {@link Builder} class.
 */
public class AdRequestParameters {

    private static final String TAG = AdRequestParameters.class.getSimpleName();

    /** Your application key associated with publisher account */
    private String mAppKey;

    /** Used as an offset */
    private int mPage;

    /** Number of returning creatives iin the response */
    private int mNumberOfCreatives;

    /** 'True' - debug mode, 'False' - normal mode */
    private boolean mTestMode;

    /** Used for passing custom parameters to the server */
    private List<CustomRequestParameter> mCustomParams = new ArrayList<>();

    /**
     * The custom parameter list is the builder's own list, not a copy. Later addCustomParameter
     * calls on the same builder also change this object.
     */
    private AdRequestParameters(Builder builder) {
        mAppKey = builder.mAppKey;
        mPage = builder.mPage;
        mNumberOfCreatives = builder.mNumberOfCreatives;
        mTestMode = builder.mTestMode;
        mCustomParams = builder.mCustomParams;
    }

    String getAppKey() {
        return mAppKey;
    }

    int getPage() {
        return mPage;
    }

    int getNumberOfCreatives() {
        return mNumberOfCreatives;
    }

    boolean getTestMode() {
        return mTestMode;
    }

    List<CustomRequestParameter> getCustomParams() {
        return mCustomParams;
    }

    /**
     * Defaults are page 1, three creatives and test mode off.
     */
    public static class Builder {

        private String mAppKey; // required
        private int mPage = 1; // optional
        private int mNumberOfCreatives = 3; // optional
        private boolean mTestMode; // optional

        private List<CustomRequestParameter> mCustomParams = new ArrayList<>();

        /**
         * A null or empty key is only logged. mAppKey stays null and build() still succeeds.
         */
        public Builder(String appKey) {
            if (!TextUtils.isEmpty(appKey)) {
                mAppKey = appKey;
            } else {
                ZenitLog.out(TAG, "App key should not be null or empty");
            }
        }

        /**
         * There is no range check: any int is sent as the page value.
         */
        public Builder page(int page) {
            mPage = page;
            return this;
        }

        public Builder numberOfCreatives(int numberOfCreatives) {
            mNumberOfCreatives = numberOfCreatives;
            return this;
        }

        public Builder testMode(boolean testMode) {
            mTestMode = testMode;
            return this;
        }

        /**
         * Pairs with a null or empty name or value are dropped without notice. Duplicates are kept
         * and all sent, in insertion order.
         */
        public Builder addCustomParameter(String name, String value) {
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                // do nothing
            } else {
                mCustomParams.add(new CustomRequestParameter(name, value));
            }
            return this;
        }

        public AdRequestParameters build() {
            return new AdRequestParameters(this);
        }

    }

}
