package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class NADimensionDef {
    public String column;
    public String type;
    public boolean treatAsAlphanum;
    public String dateMode;
    public String sortBy;
    public boolean sortAscending;
    public String isA;
    public Multiplier multiplier;
    /** maximum decimal places to display */
    public @Nullable Integer decimalPlaces;
    /** should the value be displayed with space between pack of thousands */
    public DigitGrouping digitGrouping;
    /** should negative value be displayed with parentheses */
    public boolean useParenthesesForNegativeValues;
    /** should the value be formatted as percentage */
    public boolean shouldFormatInPercentage;
    /** should the trailing zeros be removed */
    public @Nullable Boolean hideTrailingZeros;
    /** prefix displayed just before the value */
    public String prefix;
    /** suffix displayed just after the value */
    public String suffix;
}
