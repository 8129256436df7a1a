/*
 * Mutable holder for a check's name and label; both with-methods set a field and return the same
 * instance, so calls can be chained.
 */
package com.daltetra.dip.metrics.checks;

public class CheckMetadata {
    public String name;
    public String label;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public CheckMetadata withName(String name) {
        this.name = name;
        return this;
    }

    public CheckMetadata withLabel(String label) {
        this.label = label;
        return this;
    }
}
