package com.dorbefen.tslocationmanager;

/**
 * The location manager's strings are hidden from a reader. This class decodes
 * none of them: each call hands back the text it is given, unchanged.
 */
public class Application {

    public static String decode(String text) {
        return text;
    }

    /**
     * Same as decode: returns the argument unchanged, null included.
     */
    public static String iH(String text) {
        return decode(text);
    }
}
