package com.daltetra.scoring.models.filter;

import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputer;
import com.daltetra.scoring.util.RawObservation;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates a filter description against a row: its conditions are joined with "&&" (all match)
 * or "||" (any matches). A disabled filter, or one with no conditions, matches every row.
 */
public class SimpleFilterDescChecker implements OverridesOutcomeComputer.OverrideFilter<RawObservation> {

    private final boolean matchesAll;
    private final boolean or;
    private final List<FilterUiConditionChecker> conditions = new ArrayList<>();

    public SimpleFilterDescChecker(SimpleFilterDesc filter) {
        this.matchesAll = filter == null || !filter.enabled || filter.uiData == null
                || filter.uiData.conditions == null || filter.uiData.conditions.isEmpty();
        this.or = !matchesAll && "||".equals(filter.uiData.mode);
        if (!matchesAll) {
            for (SimpleFilterDesc.FilterUiCondition condition : filter.uiData.conditions) {
                conditions.add(new FilterUiConditionChecker(condition));
            }
        }
    }

    @Override
    public Boolean matches(RawObservation row) {
        if (matchesAll) {
            return true;
        }
        for (FilterUiConditionChecker condition : conditions) {
            if (condition.matches(row) == or) {
                return or;
            }
        }
        return !or;
    }
}
