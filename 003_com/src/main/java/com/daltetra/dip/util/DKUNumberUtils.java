/*
 * Formats a byte count as a readable size string in binary units (1024 per step), choosing the
 * largest unit the value reaches and printing at most one decimal digit with the locale's decimal
 * separator. Negative sizes get a minus sign and are formatted by magnitude.
 */
package com.daltetra.dip.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DKUNumberUtils {
    
    private static final long KILO = 1024L;
    private static final long MEGA = KILO * KILO;
    private static final long GIGA = MEGA * KILO;
    private static final long TERA = GIGA * KILO;
    
    public static String printSmartBytesSize(long size) {
        return printSmartBytesSize(size, Locale.getDefault());
    }
    
    public static String printSmartBytesSize(long size, Locale locale) {
        if (size < 0) {
            // Negating Long.MIN_VALUE overflows back to itself, so Long.MAX_VALUE, one byte
            // smaller, is formatted instead; at terabyte scale the difference cannot show.
            return "-" + (size ==  Long.MIN_VALUE ? printSmartBytesSize(Long.MAX_VALUE, locale) : printSmartBytesSize(-size, locale));
        } else {
            DecimalFormat df = new DecimalFormat("#.#");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
            if (size < KILO) {
                return size + " bytes";
            } else if (size < MEGA) {
                // With the "#.#" pattern, 1536 gives "1.5 KB" and 2048 gives "2 KB", since
                // trailing zeros are dropped.
                return df.format(size / (double) KILO) + " KB";
            } else if (size < GIGA) {
                return df.format(size / (double) MEGA) + " MB";
            } else if (size < TERA) {
                return df.format(size / (double) GIGA) + " GB";
            } else {
                // Terabytes are the top unit, so larger sizes show as large TB values.
                return df.format(size / (double) TERA) + " TB";
            }
        }
    }

}
