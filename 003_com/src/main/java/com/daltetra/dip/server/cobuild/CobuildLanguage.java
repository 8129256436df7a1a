package com.daltetra.dip.server.cobuild;

import org.jspecify.annotations.Nullable;

/**
 * Language of the assistant's answers. AUTODETECT lets the conversation pick it from the user's
 * messages; the others force it. The constant names are the values stored in user settings and
 * offered to the model as a schema enum.
 */
public enum CobuildLanguage {
    AUTODETECT(null),
    ENGLISH("English"),
    FRENCH("French"),
    GERMAN("German"),
    SPANISH("Spanish"),
    ITALIAN("Italian"),
    PORTUGUESE("Portuguese"),
    DUTCH("Dutch"),
    JAPANESE("Japanese");

    private final @Nullable String promptLanguageName;

    CobuildLanguage(@Nullable String promptLanguageName) {
        this.promptLanguageName = promptLanguageName;
    }

    public boolean isAutodetect() {
        return this == AUTODETECT;
    }

    /**
     * The English name of the language, as written in prompts, for example "French". Null for
     * AUTODETECT.
     */
    public @Nullable String promptLanguageName() {
        return promptLanguageName;
    }

    /**
     * The language whose prompt name is the given one, ignoring case, for example "french" gives
     * FRENCH. Null when none matches, and never AUTODETECT.
     */
    public static @Nullable CobuildLanguage fromPromptLanguageName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        for (CobuildLanguage language : values()) {
            if (language.promptLanguageName != null && language.promptLanguageName.equalsIgnoreCase(name.trim())) {
                return language;
            }
        }
        return null;
    }
}
