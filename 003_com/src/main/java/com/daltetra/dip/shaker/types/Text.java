/*
 * Fallback meaning that gives any non-null value a minimal 0.01 score.
 */
package com.daltetra.dip.shaker.types;

import javax.annotation.Nullable;

public class Text extends AbstractAnumMeaning {

    @Nullable
    public String deletedMeaningName;

    @Override
    public double detects(String val) {
        if (val != null) {
            return 0.01;
        } else {
            return 0;
        }
    }

    public Text() {
        super();
    }

    /**
     * Keeps the given name in deletedMeaningName, which the no-argument constructor leaves null.
     */
    public Text(String originalMeaningName) {
        this();
        this.deletedMeaningName = originalMeaningName;
    }

}
