package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.shaker.text.Labelled;

import java.util.Locale;

/**
 * Locale of dates written as text (month and day names). auto reads French or English month names
 * by translating them to English first.
 */
public enum Language implements Labelled {
    auto(Locale.ENGLISH),
    en_US(Locale.US),
    en_GB(Locale.UK),
    fr_FR(Locale.FRANCE),
    de_DE(Locale.GERMANY),
    it_IT(Locale.ITALY),
    es_ES(new Locale("es", "ES")),
    pt_PT(new Locale("pt", "PT")),
    pt_BR(new Locale("pt", "BR")),
    nl_NL(new Locale("nl", "NL"));

    private final Locale locale;

    Language(Locale locale) {
        this.locale = locale;
    }

    public Locale toLocale() {
        return locale;
    }

    @Override
    public String getLabel() {
        return this == auto ? "Translate automatically" : locale.getDisplayName(Locale.ENGLISH);
    }
}
