/*
 * Turns a filter description into a FilterSummary holding its mode. For "&&" and "||" filters it
 * also records nesting depth, the number of leaf conditions and the number of nested groups.
 * analyzeFilter first checks that UI data and a mode exist. visitFilterNode then walks the
 * condition tree depth-first and updates one shared summary.
 */
package com.daltetra.dip.activity.filterutils;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

import java.util.HashSet;
import java.util.Set;

public class FilterAnalyzer {
    private FilterAnalyzer() {
    }

    public static class FilterSummary {
        //For instance a filter with no conditions like "and(and(and())) would have a depth of 3"
        public int depth = 1;
        //Flat filters without nesting would count like "and(or,or,or,or)" would count as 4
        public int numberOfConditions = 0;
        public int nbGroups = 0;
        public String mode;

        public FilterSummary() {
        }

        /**
         * Here the group count is derived from the depth, so depth 3 gives 2 groups, instead of
         * being counted during a walk.
         */
        public FilterSummary(int depth, int numberOfConditions, String mode) {
            this.mode = mode;
            this.depth = depth;
            this.numberOfConditions = numberOfConditions;
            nbGroups = depth - 1;
        }

    }

    public static FilterSummary analyzeFilter(final FilterDesc filter) {
        // Null input, and filters without UI data or mode, give null, which appendFilterSummary
        // ignores.
        if (filter == null) {
            return null;
        }

        if (filter.uiData != null && filter.uiData.mode != null) {
            FilterSummary filterSummary = new FilterSummary();
            filterSummary.mode = filter.uiData.mode;
            if ("&&".equals(filterSummary.mode) || "||".equals(filterSummary.mode)) {
                // The walk starts at depth 1, which matches the default depth of a flat filter.
                visitFilterNode(filter, filterSummary, 1, new HashSet<>());
            }
            //unknown modes are also counted and they are just flat not nested groups
            return filterSummary;
        } else {
            return null;
        }
    }

    private static void visitFilterNode(final FilterDesc filter, final FilterSummary filterSummary, final int currentDepth, final Set<FilterDesc> visitedFilters) {
        // A filter already in the set is not visited again, which keeps repeated or circular
        // references from looping.
        if (visitedFilters.contains(filter)) {
            return;
        }
        visitedFilters.add(filter);

        if (currentDepth > filterSummary.depth) {
            filterSummary.depth = currentDepth;
        }

        for (FilterDesc.FilterUiCondition condition : filter.uiData.conditions) {
            if (condition == null) {
                continue;
            }
            // A condition counts as a group only if its sub-filter has UI data; otherwise it is a
            // leaf. For "&&" over [a, sub "||" over [b, c]], the result is depth 2, one group and
            // three conditions.
            if (condition.subCondition != null && condition.subCondition.uiData != null) {
                filterSummary.nbGroups += 1;
                visitFilterNode(condition.subCondition, filterSummary, currentDepth + 1, visitedFilters);
            } else {
                filterSummary.numberOfConditions += 1;
            }
        }
    }

}
