/*
 * Receives one visit call for each rule class, six in all, so an implementation can handle each
 * rule kind by its static type without casting or instanceof checks.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.dataquality.rules.ColumnEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnMeaningValidityRule;
import com.daltetra.dip.dataquality.rules.ColumnNotEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnUniqueValuesRule;
import com.daltetra.dip.dataquality.rules.ValuesInRangeRule;
import com.daltetra.dip.dataquality.rules.ValuesInSetRule;

public interface FailedRowsExtractRuleVisitor {
    void visit(ValuesInSetRule rule);
    void visit(ColumnNotEmptyRule rule);
    void visit(ColumnEmptyRule rule);
    void visit(ColumnUniqueValuesRule rule);
    void visit(ColumnMeaningValidityRule rule);
    void visit(ValuesInRangeRule rule);
}
