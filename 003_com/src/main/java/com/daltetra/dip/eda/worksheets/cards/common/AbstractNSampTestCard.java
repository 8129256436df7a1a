/*
 * Base for cards that compare the X distribution across several Y groups. The inner compiled card
 * builds one grouping, from either the listed yValues or the top maxGroups Y categories, and uses
 * it for per-group box plots, a pooled box plot, an X-by-group count histogram and a test supplied
 * by the subclass. buildFromFullyAvailableResult reads the four results back by position, adds a
 * warning when the group count was capped, and passes everything to the subclass's
 * buildTestCardResult. GroupInfo pairs one group's filter with its box plot and is also used by
 * Abstract2SampTestCard.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.BinnedGrouping;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.MergeGrouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractNSampTestCard extends BivariateCard implements CardWithConfidenceLevel {
    @UIModel
    public static class GroupInfo extends ImmutableValueObject {
        public Filter filter;
        public BoxPlotFragment boxPlot;

        public GroupInfo(Filter filter, BoxPlotFragment boxPlot) {
            this.filter = filter;
            this.boxPlot = boxPlot;
        }

        private GroupInfo() {
        }
    }

    public static abstract class AbstractNSampleTestCardResult extends CardResult {
        public BivariateHistogramCard.BivariateHistogramData histogramData;
        public List<GroupInfo> groups;
        public GroupInfo allGroups; // The final stats over all chosen groups pooled together

        protected AbstractNSampleTestCardResult() {
        }
    }

    public @Nullable List<String> yValues;// optional: if not given, we use the top maxGroups y values
    public int maxGroups = 10;// when group values are not specified, max number of groups is taken into account
    public double confidenceLevel;

    @Override
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }


    /**
     * Declared as an inner class so that the plan reads the enclosing card's xColumn, yColumn,
     * yValues and maxGroups when it is built.
     */
    public abstract class AbstractCompiledNSampTestCard extends AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult> {
        /**
         * Receives the same grouping instance as the box plots, so the test runs over exactly the
         * groups that are displayed.
         */
        protected abstract Computation getTestComputation(Grouping grouping);

        protected abstract AbstractNSampleTestCardResult buildTestCardResult(ComputationResult testResult, List<String> warnings, List<GroupInfo> groups, GroupInfo allGroups, BivariateHistogramCard.BivariateHistogramData histogramData);

        protected Grouping getGrouping() {
            if (yValues == null) {
                // capped group results (the rest is ignored)
                return new AnumGrouping(yColumn.name, maxGroups, false);
            } else {
                // Creates one single-value subset per listed value, in list order. A value listed
                // twice produces two identical groups.
                List<Grouping> subsets = new ArrayList<>();
                for (String yValue : yValues) {
                    Filter filter = AnumFilter.single(yColumn.name, yValue);
                    subsets.add(new SubsetGrouping(filter));
                }
                return new UnionGrouping(subsets);
            }
        }

        @Override
        public MultiComputation getComputationPlan() {
            // this grouping will be used both for grouping boxplots and doing the test
            Grouping grouping = getGrouping();

            // The order of the entries here fixes indices 0 to 3 as read in
            // buildFromFullyAvailableResult, so reordering one requires reordering the other.
            return new MultiComputation(
                    // groupBoxPlots
                    new GroupedComputation(
                            BoxPlotFragment.getComputationPlan(
                                    xColumn.name
                            ),
                            grouping
                    ),
                    // mergedBoxPlot
                    new GroupedComputation(
                            BoxPlotFragment.getComputationPlan(
                                    xColumn.name
                            ),
                            new MergeGrouping(
                                    grouping
                            )
                    ),
                    // distribution image
                    new GroupedComputation(
                            new Count(),
                            new CrossGrouping(
                                    new BinnedGrouping(xColumn.name),
                                    grouping
                            )
                    ),
                    // same grouping as groupStats
                    getTestComputation(grouping));
        }

        protected AbstractCompiledNSampTestCard() {
        }

        /**
         * Only the automatic AnumGrouping can leave out categories. hasAllValues being false means
         * there were more Y values than maxGroups. Explicit yValues never trigger the warning,
         * even when other Y values exist.
         */
        protected boolean numberOfGroupsWasCapped(GroupedComputation.GroupedComputationResult groupStats) {
            if (yValues == null) {// check if group number was capped
                return !groupStats.groups.asAnum().hasAllValues;
            } else {
                return false;
            }
        }

        @Override
        public CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
            GroupedComputation.GroupedComputationResult groupStats = result.get(0).as(GroupedComputation.GroupedComputationResult.class);
            GroupedComputation.GroupedComputationResult mergedGroupStats = result.get(1).as(GroupedComputation.GroupedComputationResult.class);
            GroupedComputation.GroupedComputationResult histogramResults = result.get(2).as(GroupedComputation.GroupedComputationResult.class);
            ComputationResult testResult = result.get(3);

            List<String> warnings = new ArrayList<>();
            if (numberOfGroupsWasCapped(groupStats)) {
                warnings.add("The number of groups has been capped to " + maxGroups + ": remaining data has been ignored");
            }

            List<AbstractNSampTestCard.GroupInfo> groups = new ArrayList<>();
            for (GroupedComputation.GroupResult groupedResult : groupStats.getGroupedResults()) {
                groups.add(new AbstractNSampTestCard.GroupInfo(groupedResult.filter, BoxPlotFragment.build(groupedResult.result)));
            }

            AbstractNSampTestCard.GroupInfo allGroups =
                    new AbstractNSampTestCard.GroupInfo(
                            mergedGroupStats.groups.listFilters().get(0),
                            BoxPlotFragment.build(mergedGroupStats.results.get(0))
                    );

            // Cross part 0 holds the X bins and part 1 the Y groups, matching the order in which
            // the CrossGrouping was built.
            List<Filter> xVals = histogramResults.groups.asCross().groups.get(0).listFilters();
            List<Filter> yVals = histogramResults.groups.asCross().groups.get(1).listFilters();
            // Holds one count per cell. For example, 20 X bins and 3 groups give an array of 60
            // counts, copied in the order the grouped results are listed.
            long[] counts = new long[xVals.size() * yVals.size()];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = histogramResults.results.get(i).as(Count.CountResult.class).count;
            }

            BivariateHistogramCard.BivariateHistogramData histogramData = new BivariateHistogramCard.BivariateHistogramData(xVals, yVals, counts, null);

            return buildTestCardResult(testResult, warnings, groups, allGroups, histogramData);
        }
    }
}
