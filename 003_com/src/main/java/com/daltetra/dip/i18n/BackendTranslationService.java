/*
 * Loads backend translation JSON files into a per-language map at startup and answers lookups by
 * key. It fills {{...}} placeholders and falls back to the caller's default whenever the language,
 * the key or the formatting fails. translate takes the language from Spring's thread-bound locale
 * and delegates to the translateNoContext overloads, which turn varargs into a map with toMap and
 * resolve each placeholder through resolvePlaceholder. The dku.translations.edition setting, read
 * in init, makes getLanguageData reload files changed on disk, lets getTranslationsFile address
 * the backend folder, and enables saveTranslationsFile.
 */
package com.daltetra.dip.i18n;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.daltetra.dss.shadelib.com.google.common.base.Charsets;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.context.expression.MapAccessor;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;

@Service
public class BackendTranslationService implements TranslationService {

    public static final String DEFAULT_LANGUAGE = "en";

    /**
     * Parsed content of one language file; file and lastModified are filled only in edition mode,
     * for change detection in getLanguageData.
     */
    public static class LanguageData implements TranslationService.LanguageData {
        public Map<String, String> translations = new HashMap<>();

        @JSON.FileTransient
        File file;
        @JSON.FileTransient
        long lastModified;
    }

    private static final SpelExpressionParser EXPRESSION_PARSER = new SpelExpressionParser();
    /**
     * Maps a language code to its data; written by init and, in edition mode, by getLanguageData
     * under the instance lock.
     */
    private final Map<String, LanguageData> languages = new HashMap<>();
    private volatile boolean editionEnabled = false;

    public BackendTranslationService() {
        init();
    }

    /**
     * Reads the edition setting first because it decides whether each language keeps its file and
     * modification time. Only .json entries of i18n/backend are parsed, and the language code is
     * the name without the extension, e.g. fr.json gives "fr". A missing folder leaves no
     * languages, so every lookup returns its default; any parse error aborts with a
     * RuntimeException.
     */
    @PostConstruct
    public void init() {
        try {
            this.editionEnabled = ApplicationConfigurator.getParams().getBoolParam("dku.translations.edition", false);

            logger.info("Loading translations");

            File resourceFolder = DKUApp.getResourceFile("i18n", "backend");
            if (resourceFolder.isDirectory()) {
                File[] files = resourceFolder.listFiles();
                if (files != null) {
                    for (File f: files) {
                        logger.info("Loading translations from " + f);
                        if (!f.getName().endsWith(".json")) {
                            continue;
                        }
                        String languageCode = f.getName().replace(".json", "");
                        LanguageData ld = (LanguageData) JSON.parseFile(f, LanguageData.class);
                        if (this.editionEnabled) {
                            ld.file = f;
                            ld.lastModified = f.lastModified();
                        }
                        languages.put(languageCode, ld);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to load translations", e);
        }
    }

    /**
     * Only the language part of the locale is used, e.g. fr-CA gives "fr"; with no locale context
     * or locale the lang is null and the default is returned.
     */
    @Override
    public String translate(String id, String defaultValue, Object... args) {
        LocaleContext localeContext = LocaleContextHolder.getLocaleContext();
        Locale locale = localeContext != null ? localeContext.getLocale() : null;
        return translateNoContext(locale != null ? locale.getLanguage() : null, id, defaultValue, args);
    }

    @Override
    public String translateNoContext(String lang, String id, String defaultValue, Object... args) {
        // With no arguments the map is null and every placeholder in the translation resolves to
        // an empty string.
        if (args == null || args.length == 0) {
            return translateNoContext(lang, id, defaultValue, (Map<String, Object>) null);
        }

        Map<String, Object> mapArgs = toMap(args);
        return translateNoContext(lang, id, defaultValue, mapArgs);
    }

    @Override
    public String translateNoContext(String lang, String id, String defaultValue, Map<String, Object> args) {
        if (lang == null) {
            return defaultValue;
        }

        LanguageData languageData = getLanguageData(lang);
        if (languageData == null) {
            logger.debug("Unable to load language data for translation " + id);
            return defaultValue;
        }
        String translatedFormat = languageData.translations.get(id);
        if (translatedFormat == null) {
            logger.debug("Unable to load translation for " + id);
            return defaultValue;
        }
        try {
            String prefix = "{{";
            String suffix = "}}";
            // A backslash before {{ keeps it literal. Every key goes to resolvePlaceholder, so
            // "Hello {{name}}" with name=Ann gives "Hello Ann"; any exception during replacement
            // returns the default rather than a partial string.
            StringSubstitutor substitutor = new StringSubstitutor(args, prefix, suffix);
            substitutor.setEnableUndefinedVariableException(false);
            substitutor.setEscapeChar('\\');
            substitutor.setVariableResolver(key -> resolvePlaceholder(key, args, lang, id));
            return substitutor.replace(translatedFormat);
        } catch (Exception e) {
            logger.debug("Unable to format translation " + id + ": /" + translatedFormat + "/ for lang " + lang, e);
            return defaultValue;
        }
    }

    /**
     * An exact argument name wins; otherwise the key is evaluated as an expression with the
     * argument map as its root, e.g. "{{count + 1}}" with count=2 gives "3". Null values and
     * failed evaluations both give an empty string, so a bad placeholder never aborts the
     * translation.
     */
    private String resolvePlaceholder(String key, Map<String, Object> args, String lang, String id) {
        if (args == null) {
            return "";
        }

        // Uses containsKey, so a name mapped to null still counts as an argument and is not
        // evaluated as an expression.
        if (args.containsKey(key)) {
            Object value = args.get(key);
            return escapePlaceholderSyntax(value == null ? "" : String.valueOf(value));
        }

        try {
            // Keys that are not plain arguments are evaluated as read-only SpEL expressions over the argument map.
            EvaluationContext evaluationContext = SimpleEvaluationContext
                    .forPropertyAccessors(new PropertyAccessor[]{new MapAccessor()})
                    .withAssignmentDisabled()
                    .build();
            Object result = EXPRESSION_PARSER.parseExpression(key).getValue(evaluationContext, args);
            return escapePlaceholderSyntax(result == null ? "" : String.valueOf(result));
        } catch (Exception e) {
            logger.debug("Unable to evaluate translation placeholder '" + key + "' for " + id + " (lang " + lang + ")", e);
            return "";
        }
    }

    /**
     * Each {{ in a substituted value gets the escape character, so the substitutor outputs it
     * literally instead of expanding it as another placeholder.
     */
    private static String escapePlaceholderSyntax(String value) {
        return value.replace("{{", "\\{{");
    }

    /**
     * Pairs consecutive arguments as key and value, e.g. ("n", 3, "unit", "kb") gives {n=3,
     * unit=kb}. A trailing odd argument is dropped, pairs with a null key or value are skipped,
     * and a repeated key keeps its last value.
     */
    public static Map<String, Object> toMap(Object... args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length - 1; i+=2) {
            if (args[i] != null && args[i+1] != null) {
                String key = args[i].toString();
                Object value = args[i+1];
                map.put(key, value);
            }
        }
        return map;
    }

    @Override
    public Map<String, String> getTranslations(String location, String language) {
        try {
            File translationsFile = getTranslationsFile(location, language);
            if (translationsFile == null || !translationsFile.exists()) {
                return null;
            }

            LanguageData ld = (LanguageData) JSON.parseFile(translationsFile, LanguageData.class);
            return ld.translations;
        } catch (Exception e) {
            logger.warn("Unable to load translation file: " + location + "/" + language, e);
            return null;
        }
    }


    @Override
    public File getTranslationsFile(String location, String language) {
        if (!"frontend".equals(location) && !"backend".equals(location)) {
            throw new IllegalArgumentException("Invalid location:" + location);
        }

        if ("backend".equals(location) && !this.editionEnabled) {
            throw new IllegalStateException("Backend translation files cannot be loaded");
        }

        // The language must be one path element: "../fr" or "a/fr" has a file name unlike the
        // whole path and is rejected.
        String actualLanguage = StringUtils.isBlank(language) ? DEFAULT_LANGUAGE : language;
        Path actualLanguagePath = Path.of(actualLanguage);
        if (!actualLanguagePath.getFileName().equals(actualLanguagePath)) {
            throw new IllegalArgumentException("Invalid language: " + language);
        }

        File f = DKUApp.getResourceFile("i18n", location, actualLanguage + ".json");
        // Returns null for a missing file or a directory; saveTranslationsFile then builds the
        // path itself.
        if (!f.exists() || !f.isFile()) {
            return null;
        }

        return f;
    }

    @Override
    public void saveTranslationsFile(String location, String language, String translations) throws IOException {
        if (!editionEnabled) {
            throw new IllegalStateException("Translation files cannot be saved. Enable the translation edition mode first.");
        }
        if (translations.startsWith("data:application/json;base64,")) {
            translations = new String(BaseEncoding.base64().decode(translations.substring("data:application/json;base64,".length())), Charsets.UTF_8);
        }

        LanguageData languageData = (LanguageData) JSON.parse(translations, LanguageData.class);
        String formatted = new SafeGsonWrapper(JSON.createGsonBuilder().setPrettyPrinting().disableHtmlEscaping()).toJson(languageData);

        File f = this.getTranslationsFile(location, language);
        if (f == null) {
            f = DKUApp.getResourceFile("i18n", location, (StringUtils.isBlank(language) ? DEFAULT_LANGUAGE : language) + ".json");
        }
        DKUFileUtils.writeFileUTF8(f, formatted);
    }

    @Override
    public LanguageData getLanguageData(String lang) {
        if (editionEnabled) {
            synchronized (this) {
                LanguageData languageData = languages.get(lang);
                if (languageData == null) {
                    return null;
                }
                if (languageData.file.lastModified() != languageData.lastModified) {
                    try {
                        File file = languageData.file;
                        LanguageData updatedLanguageData = (LanguageData) JSON.parseFile(file, LanguageData.class);
                        updatedLanguageData.file = file;
                        updatedLanguageData.lastModified = file.lastModified();
                        languages.put(lang, updatedLanguageData);
                        return updatedLanguageData;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to load translations", e);
                    }
                }
                return languageData;
            }
        } else {
            return languages.get(lang);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.services.i18n");
}
