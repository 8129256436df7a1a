package com.daltetra.dip.security;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URIBuilder;

public class UrlRedactionUtils {

    // Groups: scheme, user info (redacted), remainder of the URL
    private static String urlPattern =
        "(https?://)([^@/\\s]+)@(\\S*)";

    private static Pattern pattern = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);

    public static String sanitizeHttpUrls(String input) {
        Matcher matcher = pattern.matcher(input);
        StringBuilder sanitized = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sanitized, Matcher.quoteReplacement(matcher.group(1) + "***@" +matcher.group(3)));
        }
        matcher.appendTail(sanitized);
        return sanitized.toString();
    }

    public static String sanitizeUri(String input) {
        String output = input;
        try {
            URIBuilder uri = new URIBuilder(input);
            String userInfo = uri.getUserInfo();
            if (userInfo != null && !userInfo.isEmpty()) {
                uri.setUserInfo("***");
                output = uri.toString();
            }
        } catch (Exception ignored) {
            output = input == null ? null : input.replaceFirst("^([^:/?#\\s]+://)\\S*@", "$1***@");
        }
        return output;
    }

    /**
     * Hides the user info of every http(s) URL in the text, then replaces the value of each query
     * parameter named in paramReplacements (case-insensitive) by the mapped text.
     */
    public static String sanitizeUrlCredentialsAndParams(String input, Map<String, String> paramReplacements) {
        if (input == null) {
            return null;
        }
        return sanitizeUrlParams(sanitizeHttpUrls(input), paramReplacements);
    }

    /**
     * Replaces the value of each query parameter named in paramReplacements (case-insensitive) by
     * the mapped text, leaving the rest of the URL as is.
     */
    public static String sanitizeUrlParams(String input, Map<String, String> paramReplacements) {
        if (input == null) {
            return null;
        }
        String output = input;
        for (Map.Entry<String, String> e : paramReplacements.entrySet()) {
            Pattern param = Pattern.compile("([?&]" + Pattern.quote(e.getKey()) + "=)[^&#\\s]*", Pattern.CASE_INSENSITIVE);
            output = param.matcher(output).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + e.getValue()));
        }
        return output;
    }
}
