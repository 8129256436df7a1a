/*
 * Recognizes a MySQL dump from a fixed leading byte prefix and JSON from an opening brace anywhere
 * in a sample, returning a scored result or null. For JSON it also picks a JSONFormatConfig by
 * counting braces on each line.
 */
package com.daltetra.dip.input.formats;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MiscFormatsDetector {
    public static boolean startsWith(byte[] source, byte[] match) {
        // A source shorter than the prefix can never match, and this check also keeps the loop
        // below in bounds.
        if (source.length < match.length) return false;
        for (int i = 0; i < match.length; i++) {
            if (source[i] != match[i]) return false;
        }
        return true;
    }

    public static InputFormatsDetector.FormatWithMetadata detectMySQLDump(byte[] sample, String filename) throws Exception {
        InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
        fwm.type = "mysql_dump";
        fwm.detectionScore = 500;

        // The prefix must start at byte zero, so any leading bytes defeat detection.
        return startsWith(sample, new byte[] {'-', '-', ' ', 'M', 'y', 'S', 'Q', 'L', ' ', 'd', 'u', 'm', 'p'})
            ? fwm : null;
    }

    private static Pattern jsonLike = Pattern.compile("\\s*\\{");
    private static Pattern jsonArrayLike = Pattern.compile("\\s*\\[");
    public static InputFormatsDetector.FormatWithMetadata detectJSON(LineOrientedInputSample sample, String filename) throws Exception {
        InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
        fwm.type = "json";
        // For example, "data.json" scores 1400 and "data.txt" scores 600.
        fwm.detectionScore = 600 + (filename.endsWith("json") ? 800 : 0);

        String allLines = sample.allLines.toString();

        // The patterns are unanchored and use find(), so any "{" anywhere in the text qualifies.
        boolean matchJsonLike = jsonLike.matcher(allLines).find();
        boolean matchJsonArrayLike = jsonArrayLike.matcher(allLines).find();
        if (!matchJsonLike) {
            return null;
        }
        int matchingBrackets = 0;
        for (String line : sample.lines) {
            // Lines with no braces at all also count as balanced.
            if (StringUtils.countMatches(line, "{") == StringUtils.countMatches(line, "}")){
                matchingBrackets++;
            }
        }
        // If every line is balanced or a "[" appears anywhere, the first flag is false; otherwise
        // it is true.
        if (matchingBrackets == sample.lines.size() || matchJsonArrayLike){
            fwm.params = new JSONFormatConfig(false, false, null);
        } else {
            fwm.params = new JSONFormatConfig(true, false, null);
        }
        return fwm;
    }
}
