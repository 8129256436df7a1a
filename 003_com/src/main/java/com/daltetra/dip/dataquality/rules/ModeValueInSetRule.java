/*
 * Top-values-in-set rule that looks at only the single top value.
 */
package com.daltetra.dip.dataquality.rules;

public class ModeValueInSetRule extends AbstractMultiColumnTopValuesRule {

    public static final String TYPE = "ModeValueInSetRule";

    @Override
    public int getNumberTopValues() {
        return 1;
    }
}
