/*
 * TranslationService that translates nothing: each translate call returns the given default,
 * getTranslationsFile and getLanguageData return null, and saving does nothing.
 */
package com.daltetra.dip.i18n;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class NoopTranslationService implements TranslationService {
    @Override
    public String translate(String id, String defaultValue, Object... args) {
        return defaultValue;
    }

    @Override
    public String translateNoContext(String lang, String id, String defaultValue, Object... args) {
        return defaultValue;
    }

    @Override
    public String translateNoContext(String lang, String id, String defaultValue, Map<String, Object> args) {
        return defaultValue;
    }

    @Override
    public Map<String, String> getTranslations(String location, String language) {
        // Returns an empty map, whereas BackendTranslationService returns null when there is no
        // file.
        return Collections.emptyMap();
    }

    @Override
    public File getTranslationsFile(String location, String language) {
        return null;
    }

    @Override
    public void saveTranslationsFile(String location, String language, String translations) throws IOException {

    }

    @Override
    public LanguageData getLanguageData(String lang) {
        return null;
    }


}
