/*
 * Pairs a placeholder with an optional string parameter, held in two public mutable fields.
 */
package com.daltetra.dip.analysis.docgen.transform;

public class ParametrizedPlaceholder {
    public Placeholder placeholder;
    /**
     * Stays null when the one-argument constructor is used.
     */
    public String parameterValue = null;

    public ParametrizedPlaceholder(Placeholder placeholder) {
        this.placeholder = placeholder;
    }

    public ParametrizedPlaceholder(Placeholder placeholder, String parameterValue) {
        this.placeholder = placeholder;
        this.parameterValue = parameterValue;
    }
}
