/*
 * Names the reference documentation sets that can be requested, maps a requested label to its
 * constant, and gives each set's resource path under cobuild/documentation.
 */
package com.daltetra.dip.server.cobuild.models;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public enum SupportedReference {
    FORMULAS("formulas"),
    PROCESSORS("processors"),
    SCENARIOS("scenarios"),
    ;
    public final String label;

    SupportedReference(String label) {
        this.label = label;
    }

    public static String list() {
        return Arrays.stream(SupportedReference.values()).map(ref -> ref.label).collect(Collectors.joining(", "));
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null label throws
     * IllegalArgumentException whose message lists every supported label.
     */
    public static SupportedReference from(String label) {
        return Arrays.stream(SupportedReference.values())
                .filter(ref -> Objects.equals(ref.label, label))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("%s is not a supported reference.%nSupported references are: %s".formatted(label, list())));
    }

    public String resourcePath() {
        return "cobuild/documentation/" + this.label;
    }
}
