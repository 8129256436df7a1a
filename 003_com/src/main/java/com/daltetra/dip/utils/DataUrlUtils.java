/*
 * Parses data URLs in two independent static steps: one decodes the Base64 payload, the other
 * extracts the MIME type.
 */
package com.daltetra.dip.utils;

import org.apache.commons.codec.binary.Base64;
import org.jspecify.annotations.Nullable;

public final class DataUrlUtils {
    private static final String BASE64_PREFIX = "base64,";

    private DataUrlUtils() {}

    public static byte @Nullable [] decodeBase64DataUrl(@Nullable String dataUrl) {
        if (org.apache.commons.lang.StringUtils.isBlank(dataUrl)) {
            return null;
        }

        // The first "base64," anywhere in the string is taken as the marker, and no "data:" prefix
        // is required here. Everything after the marker is decoded.
        int markerIndex = dataUrl.indexOf(BASE64_PREFIX);
        if (markerIndex < 0) {
            return null;
        }
        int contentStartIndex = markerIndex + BASE64_PREFIX.length();

        return Base64.decodeBase64(dataUrl.substring(contentStartIndex));
    }

    public static @Nullable String getMimeTypeFromDataUrl(@Nullable String dataUrl) {
        if (org.apache.commons.lang.StringUtils.isBlank(dataUrl) || !dataUrl.startsWith("data:")) {
            return null;
        }

        int mimeStartIndex = "data:".length();
        // For "data:image/png;base64,..." the first ';' is at index 14, which gives substring(5,
        // 14) = "image/png". "data:;..." makes both indexes 5 and returns null.
        int mimeEndIndex = dataUrl.indexOf(";");

        // If the index of the separator isn't found or is incorrect, return null.
        if (mimeEndIndex <= mimeStartIndex) {
            return null;
        }

        return dataUrl.substring(mimeStartIndex, mimeEndIndex);
    }
}
