/*
 * Themes for grouping processors, each with an English label and a translation id built from the
 * constant's name, so renaming a constant changes its id: MATH gives SHAKER.PROCESSORS.TAG.MATH.
 */
package com.daltetra.dip.shaker.processors;

public enum ProcessorTag {
    FILTER("Filter data"), 
    CLEANSING("Data cleansing"), 
    STRING("Strings"), 
    MATH("Math / Numbers"), 
    SPLIT("Split / Extract"),
    WEB("Web logs"), 
    DATE("Dates"), 
    GEOGRAPHIC("Geography"), 
    ENRICH("Enrich"),
    RESHAPING("Reshaping"), 
    NLP("Natural Language"),
    COMPLEX("Complex objects"), 
    CUSTOM("Code"), 
    MISC("Misc");

    private final String label;

    private ProcessorTag(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelTranslationId() {
        return "SHAKER.PROCESSORS.TAG." + name();
    }
}
