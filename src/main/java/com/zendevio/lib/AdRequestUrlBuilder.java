/*
 * Builds the ad request URL from the caller's AdRequestParameters plus device values and delivers
 * it to a Listener. getAdUrl starts the work: it stores the MAC address and language from
 * RequestParametersProvider, then the network country, and last obtains the advertising ID, whose
 * handling triggers buildUrlFromParameters. With a stored ID the URL arrives synchronously on the
 * caller's thread; otherwise it arrives on a worker thread after a background lookup.
 */
package com.zendevio.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class for building url of ad request
 */
public class AdRequestUrlBuilder {

    private static final String TAG = AdRequestUrlBuilder.class.getSimpleName();

    private static final String STAGING_URL = "staging.adserver.example/api/v1/ads";
    private static final String URL = "adserver.example/api/v1/ads";

    private static final String PARAM_APPKEY = "ak";
    private static final String PARAM_DEVICE_ID = "di";
    private static final String PARAM_MAC_ADDRESS = "ma";
    private static final String PARAM_LANGUAGE = "la";
    private static final String PARAM_PAGE = "pg";
    private static final String PARAM_NUMBER_OF_CREATIVE = "pp";
    private static final String PARAM_COUNTRY_CODE = "co";
    private static final String PARAM_TEST_MODE = "tm";

    private AdRequestParameters mRequestParameters;
    private RequestParametersProvider mProvider;

    private Listener mListener;

    private String mAdvId;
    private String mMacAddress;
    private String mLanguage;
    private String mCountryCode;

    private List<CustomRequestParameter> mCustomParams = new ArrayList<>();

    public AdRequestUrlBuilder(AdRequestParameters requestParameters, Listener listener) {
        mListener = listener;
        mRequestParameters = requestParameters;
        // This is the same list the Builder filled, so custom parameters are appended in the order
        // they were added.
        mCustomParams = mRequestParameters.getCustomParams();
    }

    private void readProviderValues(Context context) {
        mProvider = RequestParametersProvider.getInstance(context);
        mMacAddress = mProvider.getMacAddress();
        mLanguage = mProvider.getLanguage();
    }

    private void detectCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            String co = tm.getNetworkCountryIso();
            // Turns the two-letter network country into its three-letter form, e.g. "us" to "USA".
            // An empty code gives "", and an unknown code, which getISO3Country refuses, gives
            // null. Either leaves out the co parameter.
            try {
                mCountryCode = new Locale("", co).getISO3Country();
            } catch (MissingResourceException e) {
                mCountryCode = null;
            }
        }
    }

    /**
     * Order matters: detectGoogleAdvId may build the URL at once, so MAC, language and country
     * must already be set. The URL comes back only through the Listener.
     */
    public void getAdUrl(final Context context) {
        readProviderValues(context);
        detectCountryCode(context);
        detectGoogleAdvId(context);
    }

    private String buildUrlFromParameters() {
        // DEVELOP_MODE is a mutable static read at build time, so changing it affects the next URL
        // built.
        String baseUrl = Constants.DEVELOP_MODE ? STAGING_URL : URL;

        // first segment is the host, the rest are path segments
        List<String> list = Arrays.asList(baseUrl.split("/"));
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        for (String segment : list) {
            if (list.indexOf(segment) == 0) {
                builder.authority(segment);
            } else {
                builder.appendPath(segment);
            }
        }

        // Page, creative count and test mode are always sent as strings; with the Builder defaults
        // that is pg=1, pp=3 and tm=false.
        builder.appendQueryParameter(PARAM_APPKEY, mRequestParameters.getAppKey())
        .appendQueryParameter(PARAM_DEVICE_ID, mAdvId)
        .appendQueryParameter(PARAM_LANGUAGE, mLanguage)
        .appendQueryParameter(PARAM_PAGE, String.valueOf(mRequestParameters.getPage()))
        .appendQueryParameter(PARAM_NUMBER_OF_CREATIVE, String.valueOf(mRequestParameters.getNumberOfCreatives()))
        .appendQueryParameter(PARAM_TEST_MODE, String.valueOf(mRequestParameters.getTestMode()));

        // Left out when the provider returned null, such as when there is no Wi-Fi service or no
        // permission.
        if (mMacAddress != null) {
            builder.appendQueryParameter(PARAM_MAC_ADDRESS, mMacAddress);
        }

        if (!TextUtils.isEmpty(mCountryCode)) {
            builder.appendQueryParameter(PARAM_COUNTRY_CODE, mCountryCode);
        }

        if(!mCustomParams.isEmpty()) {
            for (int i = 0; i < mCustomParams.size(); i++) {
                CustomRequestParameter parameter = mCustomParams.get(i);
                builder.appendQueryParameter(parameter.getParamName(), parameter.getParamValue());
            }
        }

        String url = builder.build().toString();
        ZenitLog.out(TAG, "Ad request url: " + url);

        // A null listener is allowed; the URL is then only logged and returned.
        if (mListener != null) {
            mListener.onComplete(url);
        }

        return url;
    }

    private void detectGoogleAdvId(Context context) {
        ZenitLog.out(TAG, "detectGoogleAdvId");

        final SharedPreferences prefs = context.getSharedPreferences("zenit-preferences", Context.MODE_PRIVATE);
        // A non-empty stored ID skips the lookup, so after one successful fetch, URLs are built
        // synchronously.
        String advId = prefs.getString("advertisingId", "");
        if (!TextUtils.isEmpty(advId)) {
            mAdvId = advId;
            buildUrlFromParameters();
        } else {
            GoogleAdvIdFetcher advTask = new GoogleAdvIdFetcher(context, new GoogleAdvIdFetcher.Listener() {
                @Override
                public void onComplete(String advertisingId) {
                    // The field takes the result even when it is empty, but only a non-empty ID is
                    // stored, so a failed lookup is tried again on the next request.
                    mAdvId = advertisingId;
                    if (!TextUtils.isEmpty(advertisingId)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("advertisingId", advertisingId);
                        editor.apply();
                    }
                    buildUrlFromParameters();
                }
            });
            // Each request without a stored ID creates a new pool; the listener above runs on that
            // pool's thread.
            ExecutorService executor = Executors.newCachedThreadPool();
            executor.submit(advTask);
        }
    }

    /** Returns url for ad request */
    public interface Listener {
        public void onComplete(String url);
    }

}
