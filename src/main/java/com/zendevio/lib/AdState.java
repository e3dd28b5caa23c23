package com.zendevio.lib;

/**
 * Defines all supported states of the impressions
 */
public class AdState {
    /**
     * Codes run from 2000 to 2005. The parser maps each beacon key of the same name to these
     * values.
     */
    public static final int AD_LOAD = 2000; // ad loaded

    public static final int AD_SHOW = 2001; // ad showed

    public static final int AD_HIDE = 2002; // ad hide

    public static final int AD_VIEW = 2003; // ad viewed

    public static final int VIDEO_PLAY = 2004; // video started

    public static final int VIDEO_100 = 2005; // video played to the end

}
