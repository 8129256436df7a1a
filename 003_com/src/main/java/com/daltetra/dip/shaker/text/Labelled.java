/*
 * Gives a display label; the per-language variant defaults to the plain one.
 */
package com.daltetra.dip.shaker.text;

public interface Labelled {

    String getLabel();

    default String getLabel(String language)  {
        return getLabel();
    }
}
