package com.daltetra.dip.security;

import java.util.Locale;
import java.util.Set;

/**
 * Which content types are safe to send back to a browser as they are. Types that a browser may run
 * (HTML, SVG, XML, JavaScript...) are never among them.
 */
public class MimeTypesSecurity {
    private static final Set<String> SAFE_IMAGE_TYPES = Set.of(
            "image/png", "image/jpeg", "image/jpg", "image/gif", "image/webp", "image/bmp",
            "image/tiff", "image/x-icon", "image/vnd.microsoft.icon", "image/avif");

    private static final Set<String> OTHER_SAFE_INLINE_TYPES = Set.of(
            "application/pdf", "text/plain",
            "audio/mpeg", "audio/wav", "audio/ogg", "video/mp4", "video/webm", "video/ogg");

    public static void failIfNotSafeImageType(String contentType) {
        if (!SAFE_IMAGE_TYPES.contains(normalize(contentType))) {
            throw new SecurityException("Content type not allowed: " + contentType);
        }
    }

    public static void failIfNotSafeImageOrPdfType(String contentType) {
        String type = normalize(contentType);
        if (!SAFE_IMAGE_TYPES.contains(type) && !"application/pdf".equals(type)) {
            throw new SecurityException("Content type not allowed: " + contentType);
        }
    }

    /**
     * Whether content of this type may be displayed by the browser rather than downloaded.
     */
    public static boolean isSafeForInlineContentDisposition(String mimeType) {
        String type = normalize(mimeType);
        return SAFE_IMAGE_TYPES.contains(type) || OTHER_SAFE_INLINE_TYPES.contains(type);
    }

    /**
     * The type without its parameters, in lower case: "Image/PNG; q=1" gives "image/png".
     */
    private static String normalize(String mimeType) {
        if (mimeType == null) {
            return "";
        }
        int semicolon = mimeType.indexOf(';');
        String type = semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType;
        return type.trim().toLowerCase(Locale.ROOT);
    }
}
