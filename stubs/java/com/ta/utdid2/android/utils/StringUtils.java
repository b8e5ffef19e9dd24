/*
 * Small stand-in for the utdid StringUtils helper (com.ta.utdid2.android.utils), written for this
 * project from the app's calls; it is not the library's code.
 */
package com.ta.utdid2.android.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
