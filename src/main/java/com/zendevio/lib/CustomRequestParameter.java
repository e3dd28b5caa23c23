/*
 * Holds one name and value, set once at construction and read back unchanged. Neither is checked
 * for null or empty here.
 */
package com.zendevio.lib;

/** A custom name/value pair sent with the ad request */
class CustomRequestParameter {

    private String mParamName;
    private String mParamValue;

    CustomRequestParameter(String name, String value) {
        mParamName = name;
        mParamValue = value;
    }

    String getParamName() {
        return mParamName;
    }

    String getParamValue() {
        return mParamValue;
    }
}
