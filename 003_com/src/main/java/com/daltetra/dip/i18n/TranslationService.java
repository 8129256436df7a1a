/*
 * Declares lookups of translated strings by domain and key with formatting arguments, variants
 * that take an explicit locale, and per-language access to translation maps, files and language
 * data, including saving file content.
 */
package com.daltetra.dip.i18n;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface TranslationService {

    String translate(String domain, String key, Object... args);

    String translateNoContext(String locale, String domain, String key, Object... args);

    String translateNoContext(String locale, String domain, String key, Map<String, Object> args);

    Map<String, String> getTranslations(String languageCode, String domain);

    File getTranslationsFile(String languageCode, String domain);

    void saveTranslationsFile(String languageCode, String domain, String content) throws IOException;

    interface LanguageData {
    }

    LanguageData getLanguageData(String languageCode);
}
