/*
 * Makes user identifiers safe to use in file system paths.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;

import org.jspecify.annotations.NonNull;

public final class FileSystemUserIdSanitizer {

    public static String sanitize(AuthCtx user) {
        return sanitize(user.getIdentifier());
    }

    public static String sanitize(@NonNull String userIdentifier) {
        // Characters other than letters, digits, '@' and '.' become '_'. When any character
        // changed, a dash and the 40-hex SHA-1 of the original are appended, so "a b" gives
        // "a_b-<hash>" and cannot clash with "a_b", which stays unchanged.
        String replaced = userIdentifier.replaceAll("[^A-Za-z0-9@.]", "_");
        // If we replaced nothing, the userIdentifier is the same
        return userIdentifier.equals(replaced) ? userIdentifier :
                replaced + "-" + DigestUtils.sha1Hex(userIdentifier);
    }
}
