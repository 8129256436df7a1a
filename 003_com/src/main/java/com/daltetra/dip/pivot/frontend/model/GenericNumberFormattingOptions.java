/*
 * Holds number display settings: scaling, decimals, grouping, negative and percent style, prefix
 * and suffix.
 */
package com.daltetra.dip.pivot.frontend.model;

import org.jspecify.annotations.Nullable;

/**
 * T is the multiplier's type; NumberFormattingOptions fixes it to Multiplier.
 */
class GenericNumberFormattingOptions<T> {
    public T multiplier;
    public @Nullable Integer decimalPlaces;
    public @Nullable Boolean hideTrailingZeros;
    public DigitGrouping digitGrouping;
    public boolean useParenthesesForNegativeValues;
    public boolean shouldFormatInPercentage;
    public String prefix;
    public String suffix;
}
