package com.zendevio.lib;

/** Contains all used constants */
public class Constants {

    /** Current SDK version */
    public static final String SDK_VERSION = "1.3.2";

    /** Sets develop mode in true or false */
    public static boolean DEVELOP_MODE = false;

    public static final String WEBVIEW_TAG = "webview";
    public static final String VIDEO_TAG = "video";

}
