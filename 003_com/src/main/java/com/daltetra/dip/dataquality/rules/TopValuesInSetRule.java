/*
 * Top-values-in-set rule whose number of top values comes from topN, 10 by default.
 */
package com.daltetra.dip.dataquality.rules;

public class TopValuesInSetRule extends AbstractMultiColumnTopValuesRule {

    public static final String TYPE = "TopValuesInSetRule";

    public int topN = 10;

    @Override
    public int getNumberTopValues() {
        return topN;
    }
}
