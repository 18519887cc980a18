/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): the current time in a
 * SimpleDateFormat pattern.
 */
package com.mhdt.toolkit;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtility {

    public static String getNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
