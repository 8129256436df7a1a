/*
 * Wraps a list of placeholder names, keeping the given list reference.
 */
package com.daltetra.dip.analysis.docgen.model;

import java.util.List;

public class PlaceholderNames {
    public List<String> placeholders;

    public PlaceholderNames(List<String> placeholders) {
        this.placeholders = placeholders;
    }
}
