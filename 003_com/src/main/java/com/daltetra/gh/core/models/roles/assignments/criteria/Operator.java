/*
 * Comparison operators for field value criteria, each constant binding one CriterionOperatorsUtils
 * method as its predicate. Calling predicate.doComply(criterion, artifact) runs that method to
 * decide whether an enriched artifact satisfies an ArtifactExistingFieldValueCriterion, so the
 * comparison logic itself lives in those utility methods, not in this enum.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.roles.assignments.operators.CriterionOperatorsUtils;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum Operator {
    EQUALS(CriterionOperatorsUtils::doFieldValueRuleEqualsOperatorComply),
    NOT_EQUALS(CriterionOperatorsUtils::doFieldValueRuleNotEqualsOperatorComply),
    IN(CriterionOperatorsUtils::doFieldValueRuleInOperatorComply),
    NOT_IN(CriterionOperatorsUtils::doFieldValueRuleNotInOperatorComply),
    CONTAINS(CriterionOperatorsUtils::doFieldValueRuleContainsOperatorComply),
    NOT_CONTAINS(CriterionOperatorsUtils::doFieldValueRuleNotContainsOperatorComply),
    IS_EMPTY(CriterionOperatorsUtils::doFieldValueRuleIsEmptyOperatorComply),
    IS_NOT_EMPTY(CriterionOperatorsUtils::doFieldValueRuleIsNotEmptyOperatorComply),
    ;

    Operator(OperatorPredicate predicate) {
        this.predicate = predicate;
    }

    public OperatorPredicate predicate;

    /**
     * Shape every referenced utility method must match: it takes the criterion and the artifact
     * and returns whether the artifact complies.
     */
    @FunctionalInterface
    public interface OperatorPredicate {
        boolean doComply(ArtifactExistingFieldValueCriterion criterion, EnrichedArtifact artifact);
    }
}
