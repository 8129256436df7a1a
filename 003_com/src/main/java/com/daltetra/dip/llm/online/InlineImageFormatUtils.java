/*
 * Guesses an inline image's format from its leading bytes, after decoding the Base64 text.
 * inferImageMimeType recognizes JPEG, PNG, GIF and WebP headers and returns the caller's fallback
 * for anything else, including text that is not valid Base64. inferBedrockImageFormat maps the
 * same result to a bare format name.
 */
package com.daltetra.dip.llm.online;

import java.util.Base64;

public final class InlineImageFormatUtils {
    private InlineImageFormatUtils() {
    }

    /**
     * The whole string is decoded even though only the first twelve bytes at most are inspected;
     * data shorter than a signature fails each length check and falls through to the fallback.
     */
    public static String inferImageMimeType(String inlineImageBase64, String fallbackMimeType) {
        try {
            final byte[] data = Base64.getDecoder().decode(inlineImageBase64);
            if (data.length >= 3
                    && (data[0] & 0xFF) == 0xFF
                    && (data[1] & 0xFF) == 0xD8
                    && (data[2] & 0xFF) == 0xFF) {
                return "image/jpeg";
            }
            if (data.length >= 8
                    && (data[0] & 0xFF) == 0x89
                    && data[1] == 0x50
                    && data[2] == 0x4E
                    && data[3] == 0x47
                    && data[4] == 0x0D
                    && data[5] == 0x0A
                    && data[6] == 0x1A
                    && data[7] == 0x0A) {
                return "image/png";
            }
            if (data.length >= 4
                    && data[0] == 'G'
                    && data[1] == 'I'
                    && data[2] == 'F'
                    && data[3] == '8') {
                return "image/gif";
            }
            // WebP needs twelve bytes because bytes four to seven sit between the two checked
            // markers and are not compared.
            if (data.length >= 12
                    && data[0] == 'R'
                    && data[1] == 'I'
                    && data[2] == 'F'
                    && data[3] == 'F'
                    && data[8] == 'W'
                    && data[9] == 'E'
                    && data[10] == 'B'
                    && data[11] == 'P') {
                return "image/webp";
            }
        } catch (IllegalArgumentException e) {
            return fallbackMimeType;
        }
        return fallbackMimeType;
    }

    public static String inferBedrockImageFormat(String inlineImageBase64, String fallbackFormat) {
        // The fallback is passed in MIME form so an undetected image maps back to it, e.g.
        // fallback bmp with unknown data gives image/bmp, which hits default and returns bmp.
        return switch (inferImageMimeType(inlineImageBase64, "image/" + fallbackFormat)) {
            case "image/jpeg" -> "jpeg";
            case "image/png" -> "png";
            case "image/gif" -> "gif";
            case "image/webp" -> "webp";
            default -> fallbackFormat;
        };
    }
}
