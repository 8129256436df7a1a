/*
 * Argument guards that reject null, empty or whitespace-only strings (as judged by commons-lang
 * StringUtils.isBlank) by throwing the exception built by ErrorContext. The second form names the
 * argument in the message.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.ErrorContext;

import org.apache.commons.lang.StringUtils;

public class DKUPreconditions {

    public static void checkNotBlank(String str) {
        if (StringUtils.isBlank(str)) {
            throw ErrorContext.iae("Argument should not be blank");
        }
    }

    public static void checkNotBlank(String str, String message) {
        if (StringUtils.isBlank(str)) {
            throw ErrorContext.iaef("Argument %s should not be blank", message);
        }
    }

}
