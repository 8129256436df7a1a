/*
 * Base for cards that compare the X distribution between two groups of Y values. The inner
 * compiled card builds a plan that computes a box plot per group, a box plot over both groups
 * pooled, and a test supplied by the subclass. It then packs the box plots into GroupInfo objects
 * and hands them, together with the test result, to the subclass. The plan's three entries are
 * read back by position, so getComputationPlan and buildFromFullyAvailableResult must keep the
 * same order.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.MergeGrouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public abstract class Abstract2SampTestCard extends BivariateCard implements CardWithConfidenceLevel {

    public static abstract class Abstract2SampTestCardResult extends CardResult {
        public List<AbstractNSampTestCard.GroupInfo> groups;
        public AbstractNSampTestCard.GroupInfo allGroups;
    }

    /**
     * Each array is a set of Y values that together form one group, so a single group may pool
     * several categories.
     */
    public String @Nullable [] value1;// if not defined, we use value1 = first group in Y, and value2 = second group
    public String @Nullable [] value2;
    public double confidenceLevel;

    @Override
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }


    /**
     * Declared as an inner, non-static class so that its methods read the enclosing card's
     * columns, value1 and value2 at the time the plan is built.
     */
    public abstract class AbstractCompiled2SampTestCard extends AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult> {
        protected abstract Computation getTestComputation();

        protected abstract Abstract2SampTestCardResult buildTestCardResult(ComputationResult testResult, List<AbstractNSampTestCard.GroupInfo> groups, AbstractNSampTestCard.GroupInfo allGroups);

        /**
         * Either both arrays are null, in which case AnumGrouping picks up to 2 Y categories, or
         * both are set. If only one is set, requireNonNull throws NullPointerException. Duplicates
         * inside an array collapse into the HashSet.
         */
        protected Grouping getGrouping() {
            if (value1 == null && value2 == null) {
                return new AnumGrouping(yColumn.name, 2, false);
            } else {
                Objects.requireNonNull(value1, "value1 must not be null when value2 is not");
                Objects.requireNonNull(value2, "value2 must not be null when value1 is not");
                Filter filter1 = new AnumFilter(yColumn.name, Sets.newHashSet(value1));
                Filter filter2 = new AnumFilter(yColumn.name, Sets.newHashSet(value2));
                // The value1 subset is listed before the value2 subset, so group order follows the
                // order of the two arrays.
                return new UnionGrouping(
                        new SubsetGrouping(
                                filter1
                        ),
                        new SubsetGrouping(
                                filter2
                        )
                );
            }
        }

        @Override
        public MultiComputation getComputationPlan() {
            Grouping grouping = getGrouping();
            // Entry 0 is one box plot per group, entry 1 is one box plot over the merged grouping,
            // and entry 2 is the subclass test. buildFromFullyAvailableResult reads them by these
            // indices.
            return new MultiComputation(
                    new GroupedComputation(
                            BoxPlotFragment.getComputationPlan(
                                    xColumn.name
                            ),
                            grouping
                    ),
                    new GroupedComputation(
                            BoxPlotFragment.getComputationPlan(
                                    xColumn.name
                            ),
                            new MergeGrouping(
                                    grouping
                            )
                    ),
                    getTestComputation()
            );
        }

        protected AbstractCompiled2SampTestCard() {
        }

        @Override
        protected CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
            GroupedComputation.GroupedComputationResult groupStats = result.get(0).as(GroupedComputation.GroupedComputationResult.class);
            GroupedComputation.GroupedComputationResult mergedGroupStats = result.get(1).as(GroupedComputation.GroupedComputationResult.class);
            ComputationResult testResult = result.get(2);

            List<AbstractNSampTestCard.GroupInfo> groups = new ArrayList<>();
            for (GroupedComputation.GroupResult groupedResult : groupStats.getGroupedResults()) {
                groups.add(new AbstractNSampTestCard.GroupInfo(groupedResult.filter, BoxPlotFragment.build(groupedResult.result)));
            }

            // The merged grouping is read as a single group at index 0, and its filter spans both
            // chosen groups.
            AbstractNSampTestCard.GroupInfo allGroups =
                    new AbstractNSampTestCard.GroupInfo(
                            mergedGroupStats.groups.listFilters().get(0),
                            BoxPlotFragment.build(mergedGroupStats.results.get(0))
                    );

            return buildTestCardResult(testResult, groups, allGroups);
        }
    }
}
