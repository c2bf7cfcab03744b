package com.quarotor.branded.helper;

public class Utility {

    /**
     * The text cut to at most length characters
     */
    public static String truncate(String text, int length) {
        // Null text throws; ("abcdef", 4) gives "abcd", and shorter text comes back unchanged.
        return text.length() > length ? text.substring(0, length) : text;
    }
}
