package com.daltetra.dip.i18n;

/*
 *  A translation key together with the value to use when no translation is found.
 */
public class LocalizedString {
    /**
     * Both fields are final, so an instance never changes after construction.
     */
    public final String translationId;
    public final String defaultValue;

    public LocalizedString(String translationId, String defaultValue) {
        this.translationId = translationId;
        this.defaultValue = defaultValue;
    }
}
