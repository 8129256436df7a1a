/*
 * Command-line tool that keeps the frontend English translation file in step with the source. It
 * scans templates, JavaScript and TypeScript for translate usages and adds newly found keys with
 * their inline default text. It warns when a found text differs from the stored one or a used key
 * is unknown, and reports keys present in French but not in English. The English file is then
 * written back sorted by key, while the argument reformat only re-sorts and pretty-prints the
 * English and French files. Before matching, readFile turns inline tags, icons and escaped quotes
 * into tokens so value patterns can run across them, and each captured value is turned back.
 */
package com.daltetra.dip.i18n;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 *  FOR LOCAL DEVELOPMENT ONLY
 */
public class FrontendTranslationFilesHelper {

    private static final String DKUINSTALLDIR = System.getenv("DKUINSTALLDIR");

    // Keys whose scanned value may differ from the stored translation without a warning
    private static final List<String> FALSE_POSITIVES = Arrays.asList(
            "SHAKER.FORMULA.NO_SAMPLE_DATA",
            "PROJECT.ACTIONS.DATASETS.ALL_DATASET_TYPES",
            "ANALYSIS.MLCOMMON.SETTINGS.DEBUGGING.ASSERTIONS.INTRO",
            "ANALYSIS.PREDICTION.SETTINGS.ALGORITHMS.PY_MEMORY.RANDOM_FOREST_REGRESSION.DESCRIPTION"
    );

    private static final String detectQuotedKey = "(?<keyQuote>['\\\"])(?<key>[\\w.]+)\\k<keyQuote>";
    private static final String detectQuotedValue = "(?<valueQuote>['\\\"])(?<value>(?:(?!\\k<valueQuote>).)+)\\k<valueQuote>";

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "reformat".equals(args[0])) {
            reformat(DKUINSTALLDIR);
        } else {
            scanValidateAndUpdate(DKUINSTALLDIR);
        }
    }

    private static void reformat(String dssRootDir) throws IOException {
        reformat(new File(dssRootDir + "/resources/i18n/frontend/en.json"));
        reformat(new File(dssRootDir + "/resources/i18n/frontend/fr.json"));
    }


    /**
     * Source files skipped by every scan, matched by the end of their absolute path.
     */
    private static final List<String> FILES_TO_IGNORE = Arrays.asList(
            "dip/server/src/frontend/src/app/shared/i18n/translation-test/translation-test.component.ts",
            "dip/server/src/frontend/src/app/shared/i18n/translation-test/translation-test.component.html"
    );

    private static boolean isIgnored(File file) {
        return FILES_TO_IGNORE.stream().anyMatch(f -> file.getAbsolutePath().endsWith(f));
    }

    /**
     * Copying into a TreeMap orders the output by key, so the written file has a stable order;
     * HTML escaping is off so markup such as <strong> stays literal in the JSON.
     */
    private static void reformat(File translationFile) throws IOException {
        System.out.println("Reformatting " + translationFile);

        LanguageData languageData = (LanguageData) JSON.parse(DKUFileUtils.readFileToStringUTF8(translationFile), LanguageData.class);
        languageData.translations = new TreeMap<>(languageData.translations);
        String formatted = new SafeGsonWrapper(JSON.createGsonBuilder().setPrettyPrinting().disableHtmlEscaping()).toJson(languageData);
        DKUFileUtils.writeFileUTF8(translationFile, formatted);
    }

    private static void scanValidateAndUpdate(String dssRootDir) throws IOException {
        Stopwatch sw = Stopwatch.createStarted();
        List<File> directoriesToScan = Arrays.asList(
                new File(dssRootDir, "src/main/platypus/templates"),
                new File(dssRootDir, "/src/main/platypus/static/daltetra"),
                new File(dssRootDir, "/server/src/frontend/src/app")
        );

        File translationFile = new File(dssRootDir + "/resources/i18n/frontend/en.json");
        File frenchTranslationFile = new File(dssRootDir + "/resources/i18n/frontend/fr.json");

        // Keys added by the scans go into this in-memory map, which is written back at the end.
        LanguageData languageData = (LanguageData) JSON.parse(DKUFileUtils.readFileToStringUTF8(translationFile), LanguageData.class);

        // The two find-new passes run before findUnknown on each directory, so keys just added
        // from that directory are not reported as missing.
        for (File dir: directoriesToScan) {
            findNewInHtml(languageData, dir);
            findNewInJS(languageData, dir);
            findUnknown(languageData, dir);
        }

        // Report keys that are in FR but not in EN.
        LanguageData languageDataFR = (LanguageData) JSON.parse(DKUFileUtils.readFileToStringUTF8(frenchTranslationFile), LanguageData.class);
        languageDataFR.translations.forEach((k, v) -> {
            if (!languageData.translations.containsKey(k) && !k.endsWith(".PLURAL")) {
                System.out.println("WARN: Found missing key in EN (present in FR): " + k);
            }
        });

        // Only the English file is written; the French file is only read for the report above.
        languageData.translations = new TreeMap<>(languageData.translations);
        String formatted = new SafeGsonWrapper(JSON.createGsonBuilder().setPrettyPrinting().disableHtmlEscaping()).toJson(languageData);
        DKUFileUtils.writeFileUTF8(translationFile, formatted);

        System.out.println("Done! Total time: " + sw);
    }

    /**
     * Walks the tree recursively and, in each .html, .js or .ts file, looks for keys used as a
     * translate="KEY" attribute, a translate('KEY', call, or a | translate:'KEY' filter. It only
     * prints warnings and never changes the map.
     */
    private static void findUnknown(LanguageData languageData, File root) throws IOException {
        Pattern pattern1 = Pattern.compile("translate=\"(?<key>[\\w.]+)\"[^>]*>");
        Pattern pattern2 = Pattern.compile("translate\\((?<keyQuote>['\\\"])(?<key>[\\w.]+)\\k<keyQuote>\\s*,");
        Pattern pattern4 = Pattern.compile("\\|\\s*translate\\s*:\\s*'(?<key>[\\w.]+)'");

        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (isIgnored(file)) {
                continue;
            }

            if (file.isDirectory()) {
                findUnknown(languageData, file);
            } else {
                if (file.getName().endsWith(".html") || file.getName().endsWith(".js") || file.getName().endsWith(".ts")) {
                    checkUnknown(languageData, pattern1, file);
                    checkUnknown(languageData, pattern2, file);
                    checkUnknown(languageData, pattern4, file);
                }
            }
        }
    }

    /**
     * Reads the file again for each pattern; the keys x and y are never reported.
     */
    private static void checkUnknown(LanguageData languageData, Pattern pattern, File file) throws IOException {
        String s = readFile(file);

        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            String key = matcher.group("key");
            if (!key.equals("x") && !key.equals("y") && !languageData.translations.containsKey(key)) {
                System.out.println("WARN: Found missing key: " + key);
            }
        }
    }

    /**
     * In .html files, captures a key with its text, either from translate="KEY" followed by the
     * element's text up to the next <, or from 'text' | translate:'KEY'. Unknown keys are added
     * with the trimmed text. Known keys are compared ignoring all whitespace, and differences are
     * printed unless the key is in FALSE_POSITIVES.
     */
    private static void findNewInHtml(LanguageData languageData, File root) throws IOException {
        List<Pattern> allPatterns = Arrays.asList(
                Pattern.compile("\\stranslate=\"(?<key>[\\w.]+)\"[^>]*>(?<value>[^<]+)", Pattern.DOTALL),
                Pattern.compile("'(?<value>[^']+)'\\s*\\|\\s*translate\\s*:\\s*'(?<key>[\\w.]+)'", Pattern.DOTALL)
        );

        File[] files = root.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (isIgnored(file)) {
                continue;
            }

            if (file.isDirectory()) {
                findNewInHtml(languageData, file);
            } else {
                if (file.getName().endsWith(".html")) {
                    String s = readFile(file);

                    s = escapeCommonBlocks(s);

                    for (Pattern pattern: allPatterns) {
                        Matcher matcher = pattern.matcher(s);
                        while (matcher.find()) {
                            String key = matcher.group("key");
                            // Tokens become markup again and class quotes are normalized so the
                            // text compares with stored values, e.g. <i class="icon"> becomes <i
                            // class='icon'>.
                            String group = normalizeCommonBlocksQuotes(unEscapeCommonBlocks(matcher.group("value"))).trim();
                            if (languageData.translations.containsKey(key)) {
                                String value = languageData.translations.get(key);

                                if (!value.replaceAll("\\s", "").equals(group.replaceAll("\\s", ""))) {
                                    // Not strictly the same value, need to investigate
                                    if (!FALSE_POSITIVES.contains(key)) {
                                        System.out.println("WARN: Ambiguous value for key " + key);
                                        System.out.println(" - " + value.trim());
                                        System.out.println(" - " + group.trim());
                                    }
                                }
                            } else {
                                System.out.println("INFO: Added " + key);
                                languageData.translations.put(key, group);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every scan reads through this, so matching always sees tag and escaped-quote tokens instead
     * of the raw characters.
     */
    private static String readFile(File file) throws IOException {
        String s = escapeCommonBlocks(DKUFileUtils.fileToString(file));
        return s;
    }

    /**
     * Matches translate('KEY', 'text') in .js, .ts and .html files; key and text may each use
     * either quote but must close with the one they opened. The text cannot contain its own quote
     * unless escaped, and readFile has already turned escaped quotes into tokens.
     */
    private static void findNewInJS(LanguageData languageData, File root) throws IOException {
        Pattern pattern = Pattern.compile("translate\\((?<keyQuote>['\\\"])(?<key>[\\w.]+)\\k<keyQuote>\\s*,\\s*(?<valueQuote>['\\\"])(?<value>(?:(?!\\k<valueQuote>).)+)\\k<valueQuote>", Pattern.DOTALL);

        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (isIgnored(file)) {
                continue;
            }

            if (file.isDirectory()) {
                findNewInJS(languageData, file);
            } else {
                if (file.getName().endsWith(".js") || file.getName().endsWith(".ts") || file.getName().endsWith(".html")) {
                    String s = readFile(file);

                    // Rewrites actionVerb("Run") as the literal "<span
                    // class='action-verb'>Run</span>" so the call reads as plain string text; the
                    // next line then joins literals, e.g. "Run " + "now" becomes "Run now".
                    s = s.replaceAll("actionVerb\\(\"([^\"]+)\"\\)", "\"<span class='action-verb'>$1</span>\"");
                    s = s.replaceAll("\"\\s*\\+\\s*\"", ""); // join concatenated string literals
                    replacePattern(languageData, pattern, s);
                }
            }
        }
    }

    /**
     * Unlike the HTML pass, whitespace runs in the captured text collapse to one space, the stored
     * value must match after trimming only, and FALSE_POSITIVES gives no exemption; unknown keys
     * are added.
     */
    private static void replacePattern(LanguageData languageData, Pattern pattern, String s) {
        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            String key = matcher.group("key");
            String group = normalizeCommonBlocksQuotes(unEscapeCommonBlocks(matcher.group("value"))).trim();
            group = group.replaceAll("\\s+", " ");
            if (languageData.translations.containsKey(key)) {
                String value = languageData.translations.get(key);
                if (!value.trim().equals(group.trim())) {
                    // Not strictly the same value, need to copy
                    System.out.println("WARN: Ambiguous value for key " + key);
                    System.out.println(" - " + value);
                    System.out.println(" - " + group);
                }
            } else {
                System.out.println("INFO: Add " + key);
                languageData.translations.put(key, group);
            }
        }
    }

    /**
     * Inline tags a value may contain; each is swapped for a token while scanning.
     */
    final static List<String> commonSimpleTags = Arrays.asList("em", "strong", "b");

    /**
     * First moves a translate attribute from one of these tags onto an inner span, e.g. <b
     * translate="K">Hi</b> becomes <b><span translate="K">Hi</span></b>, so the key sits on an
     * element whose text the HTML pattern captures. That match is non-greedy and, without DOTALL,
     * stays within one line. Then the tags, <i class ... ></i> icons and backslash-escaped quotes
     * become tokens, so [^<]+ and the quoted-value patterns run past them.
     */
    private static String escapeCommonBlocks(String s) {
        for (String tag: commonSimpleTags) {
            s = s.replaceAll("<" + tag + " translate(.*?)</" + tag + ">", "<" + tag + "><span translate$1</span></" + tag + ">");
            s = s.replaceAll("<" + tag + ">", "__DKU_" + tag + "_OPEN__").replaceAll("</" + tag + ">", "__DKU_" + tag + "_CLOSE__");
        }
        s = s.replaceAll("<i class", "__DKU_ICON_OPEN__").replaceAll("></i>", "__DKU_ICON_CLOSE__");

        s = s.replaceAll("\\\\'", "__DKU_ESCAPED_SINGLE_QUOTE__");
        s = s.replaceAll("\\\\\"", "__DKU_ESCAPED_DOUBLE_QUOTE__");

        return s;
    }

    /**
     * Reverses the tokens in a captured value; escaped quotes come back without their backslash,
     * e.g. don\'t is stored as don't.
     */
    private static String unEscapeCommonBlocks(String s) {
        for (String tag: commonSimpleTags) {
            s = s.replaceAll("__DKU_" + tag + "_OPEN__", "<" + tag + ">").replaceAll("__DKU_" + tag + "_CLOSE__", "</" + tag + ">");
        }
        s = s.replaceAll("__DKU_ICON_OPEN__", "<i class").replaceAll("__DKU_ICON_CLOSE__", "></i>");

        s = s.replaceAll("__DKU_ESCAPED_SINGLE_QUOTE__", "'");
        s = s.replaceAll("__DKU_ESCAPED_DOUBLE_QUOTE__", "\"");

        return s;
    }

    /**
     * Rewrites the class attribute of action-verb spans, including the backslash-escaped form
     * found inside JS strings, and of icons to single quotes, so text scanned from HTML and from
     * JS compares equal to the stored value.
     */
    private static String normalizeCommonBlocksQuotes(String s) {
        s = s.replaceAll("<span class=\\\\\"action-verb\\\\\">", "<span class='action-verb'>");
        s = s.replaceAll("<span class=\"action-verb\">", "<span class='action-verb'>");

        s = s.replaceAll("<i class=\"([^\"]+)\"", "<i class='$1'");
        return s;
    }

    /**
     * Minimal view of a translation file in which only the translations map is read and written.
     */
    private static class LanguageData {
        Map<String, String> translations = new HashMap<>();
    }

}
