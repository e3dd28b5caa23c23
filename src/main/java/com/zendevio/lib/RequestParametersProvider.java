/*
 * Supplies device values for the ad URL: the Wi-Fi MAC address and the default locale's language.
 * A single lazily created instance keeps the first Context it was given, and every later
 * getInstance call returns that instance whatever context is passed.
 */
package com.zendevio.lib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * This class provides required constants for ad url building
 */
class RequestParametersProvider {
    private static final String TAG = RequestParametersProvider.class.getSimpleName();

    /** Singleton */
    private static RequestParametersProvider sProvider;

    private Context mContext;

    /** Private constructor */
    private RequestParametersProvider(Context context) {
        mContext = context;
    }

    /** Singleton method */
    public static RequestParametersProvider getInstance(Context context) {
        if (sProvider == null) {
            sProvider = new RequestParametersProvider(context);
        }

        return sProvider;
    }

    /**
     * Returns null when the context, the Wi-Fi service or the connection info is missing, or when
     * reading the connection info throws SecurityException.
     */
    public String getMacAddress() {
        String macAddress = null;

        if (mContext == null) {
            ZenitLog.out(TAG, "Can't detect mac address when context is null");
            return macAddress;
        }

        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            WifiInfo info = null;
            try {
                info = manager.getConnectionInfo();
            } catch (SecurityException e) {
                ZenitLog.out(TAG, "Warning: absent ACCESS_WIFI_STATE permission");
            }
            if (info != null) {
                macAddress = info.getMacAddress();
            }
        }

        return macAddress;
    }

    public String getLanguage() {
        // Read on each call, so a locale change is picked up by the next URL; it yields a language
        // code such as "en".
        return Locale.getDefault().getLanguage();
    }

}
