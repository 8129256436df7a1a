/*
 * Classifies a User-Agent string into the fields of a caller-supplied UserAgentMatch in three
 * passes. The first pass picks the type from the first rule that applies, in a fixed order.
 * Library clients stop there. The second pass sets brand, version and category from the first
 * matching BROWSERS entry, or from the leading product token for bots and unknown clients. The
 * third pass picks the operating system, again from the first rule that matches.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a User-Agent string: the kind of client (browser, tablet, phone, mobile, bot, library,
 * rss or unknown), its brand, category (the brand, with the major version for Internet Explorer,
 * whose versions behave differently) and version, and its operating system with version and
 * flavor (bitness or Linux distribution).
 */
public class UserAgentClassifierAlgorithm {

    /**
     * Filled in place by detect, which only sets the fields it finds, so the others keep their
     * previous values (null on a fresh instance).
     */
    public static class UserAgentMatch {
        public String type;
        public String category;
        public String brand;
        public String version;
        public String os;
        public String osVersion;
        public String osFlavor;
    }

    /**
     * The word boundary after "bot" still accepts "Googlebot/2.1", because "/" ends the word.
     */
    private static final Pattern BOT = Pattern.compile("(?i)bot\\b|crawl|spider|slurp|archiver|facebookexternalhit");
    /**
     * Anchored at the start, with an optional version group: "curl/7.68.0" gives curl and 7.68.0,
     * while "Wget" alone gives a null version.
     */
    private static final Pattern LIBRARY = Pattern.compile("(?i)^(curl|wget|python-requests|python-urllib|urllib|java|libwww-perl|okhttp|go-http-client|apache-httpclient)[/ ]([\\w.]+)?");
    private static final Pattern RSS = Pattern.compile("(?i)\\b(rss|feed)");
    private static final Pattern PRODUCT = Pattern.compile("^([\\w.!+-]+)/([\\w.+-]+)");
    /** Browsers, most specific first: each needs its token, and Safari needs no Chrome token */
    private static final String[][] BROWSERS = {
            {"Edge", "(?:Edge|Edg|EdgA|EdgiOS)/([\\d.]+)"},
            {"Opera", "(?:OPR|Opera)/([\\d.]+)"},
            {"Samsung Internet", "SamsungBrowser/([\\d.]+)"},
            {"Firefox", "(?:Firefox|FxiOS)/([\\d.]+)"},
            {"Chrome", "(?:Chrome|CriOS)/([\\d.]+)"},
            {"Safari", "Version/([\\d.]+).*Safari/"},
            {"IE", "MSIE ([\\d.]+)"},
            {"IE", "Trident/.*rv:([\\d.]+)"},
            {"Android", "Android ([\\d.]+).*AppleWebKit"},
    };
    /**
     * Maps Windows NT kernel numbers to release names, and both 5.1 and 5.2 give XP. An unlisted
     * number is kept as it is by getOrDefault.
     */
    private static final Map<String, String> WINDOWS_VERSIONS = Map.of(
            "10.0", "10", "6.3", "8.1", "6.2", "8", "6.1", "7", "6.0", "Vista", "5.2", "XP", "5.1", "XP");
    private static final Pattern WINDOWS = Pattern.compile("Windows NT ([\\d.]+)");
    private static final Pattern IOS = Pattern.compile("(?:iPhone|CPU) OS ([\\d_]+)");
    private static final Pattern MAC = Pattern.compile("Mac OS X ([\\d_.]+)");
    private static final Pattern ANDROID = Pattern.compile("Android ([\\d.]+)");
    private static final Pattern LINUX_FLAVOR = Pattern.compile("(Ubuntu|Fedora|Debian|CentOS|Red Hat|SUSE|Arch|Mint|x86_64|i686|armv\\w+|aarch64)");

    public void detect(String ua, UserAgentMatch match) {
        Matcher m;
        // Order matters here: a matched "bot" wins over every later rule, and an Android agent
        // without "Mobile" is a tablet before the phone rule is reached.
        if (BOT.matcher(ua).find()) {
            match.type = "bot";
        } else if ((m = LIBRARY.matcher(ua)).find()) {
            match.type = "library";
            match.brand = m.group(1);
            match.category = m.group(1);
            match.version = m.group(2);
            // Returning here means library agents never get browser or OS fields.
            return;
        } else if (RSS.matcher(ua).find()) {
            match.type = "rss";
        } else if (ua.contains("iPad") || ua.contains("Tablet") || (ua.contains("Android") && !ua.contains("Mobile"))) {
            match.type = "tablet";
        } else if (ua.contains("iPhone") || ua.contains("Windows Phone") || (ua.contains("Android") && ua.contains("Mobile"))) {
            match.type = "phone";
        } else if (ua.contains("Mobile") || ua.contains("Mobi")) {
            match.type = "mobile";
        } else if (ua.startsWith("Mozilla/") || ua.startsWith("Opera/")) {
            match.type = "browser";
        } else {
            match.type = "unknown";
        }

        for (String[] browser : BROWSERS) {
            m = Pattern.compile(browser[1]).matcher(ua);
            if (m.find()) {
                match.brand = browser[0];
                match.version = m.group(1);
                // For "Trident/7.0; rv:11.0" the version is 11.0 and the major is 11, so the
                // category is IE11.
                String major = m.group(1).split("\\.")[0];
                match.category = "IE".equals(browser[0]) ? "IE" + major : browser[0];
                break;
            }
        }
        // Runs only when no browser matched. A leading "Mozilla" token is ignored, so
        // "Googlebot/2.1 (...)" gives brand Googlebot and version 2.1.
        if (match.brand == null && ("bot".equals(match.type) || "unknown".equals(match.type)) && (m = PRODUCT.matcher(ua)).find()
                && !"Mozilla".equals(m.group(1))) {
            match.brand = m.group(1);
            match.category = m.group(1);
            match.version = m.group(2);
        }

        if ((m = WINDOWS.matcher(ua)).find()) {
            match.os = "Windows";
            match.osVersion = WINDOWS_VERSIONS.getOrDefault(m.group(1), m.group(1));
            match.osFlavor = ua.contains("Win64") || ua.contains("WOW64") || ua.contains("x64") ? "64 bits" : "32 bits";
        } else if (ua.contains("Windows Phone")) {
            match.os = "Windows Phone";
        } else if ((m = IOS.matcher(ua)).find()) {
            match.os = "iOS";
            match.osVersion = m.group(1).replace('_', '.');
        } else if ((m = MAC.matcher(ua)).find()) {
            match.os = "Mac OS X";
            match.osVersion = m.group(1).replace('_', '.');
        } else if ((m = ANDROID.matcher(ua)).find()) {
            match.os = "Android";
            match.osVersion = m.group(1);
        } else if (ua.contains("CrOS")) {
            match.os = "Chrome OS";
        } else if (ua.contains("Linux")) {
            match.os = "Linux";
            // find takes the leftmost match in the string, so "Linux x86_64; Ubuntu" gives x86_64,
            // not Ubuntu.
            if ((m = LINUX_FLAVOR.matcher(ua)).find()) {
                match.osFlavor = m.group(1);
            }
        }
    }
}
