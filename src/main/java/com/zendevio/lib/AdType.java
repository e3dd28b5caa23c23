package com.zendevio.lib;

/**
 * Defines all supported ad types
 */
public class AdType {
    /** Image ad type */
    public static final int IMAGE = 1000;

    /** Title type */
    public static final int TILETEXT = 1001;

    /** Video ad type */
    public static final int VIDEO = 1002;

    /** Mediation ad type */
    public static final int MEDIATION = 1003;
}
