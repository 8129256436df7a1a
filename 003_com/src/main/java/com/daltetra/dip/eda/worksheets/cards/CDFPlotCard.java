/*
 * Builds an empirical CDF card for one column, optionally split into a highlighted subset and into
 * color groups. getComputationPlan crosses a highlight grouping with a color-by grouping and runs
 * EmpiricalCDF in every cell. buildFromAvailableResult walks the cells in the same order, keeps
 * only the fully available ones and tags each with its color group and highlight state. The
 * highlightFilter and colorBy fields, set through the two setters, are read when the plan is
 * built.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.univariate.EmpiricalCDF;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithColorBy;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CDFPlotCard extends UnivariateCard implements CardWithHighlight, CardWithColorBy {

    public static final String TYPE = "cdf_plot";

    public @Nullable Filter highlightFilter;
    public @Nullable SplitBySpec colorBy;

    @Override
    public void setHighlightFilter(Filter f) {
        this.highlightFilter = f;
    }

    @Override
    public void setColorBy(SplitBySpec s) {
        this.colorBy = s;
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult>() {
            @Override
            public GroupedComputation getComputationPlan() {
                // Without a highlight filter there is a single all-rows group. With one there are
                // two: index 0 is the filtered subset and index 1 is all rows, which is the order
                // buildFromAvailableResult relies on.
                Grouping highlight = highlightFilter == null ? SubsetGrouping.all() : new UnionGrouping(new SubsetGrouping(highlightFilter), SubsetGrouping.all());
                // A null colorBy gives one all-rows color group.
                Grouping cby = colorBy == null ? SubsetGrouping.all() : colorBy.asGrouping();
                return new GroupedComputation(new EmpiricalCDF(column.name), new CrossGrouping(highlight, cby));

            }

            @Override
            protected CardResult buildFromAvailableResult(GroupedComputation.GroupedComputationResult groupedResult, ComputationResultDataStreamer dataStreamer) {
                // Index 0 is the highlight grouping and index 1 is the color-by grouping, matching
                // the argument order given to CrossGrouping in the plan.
                GroupingResult highlight = groupedResult.groups.asCross().groups.get(0);
                GroupingResult cby = groupedResult.groups.asCross().groups.get(1);

                CDFPlotCardResult result = new CDFPlotCardResult();
                // Receives the color-by filters; each CDFItem.groupIndex points into this list.
                result.groups.addAll(cby.listFilters());

                for (int i = 0; i < highlight.size(); i++) {
                    for (int j = 0; j < cby.size(); j++) {
                        // Results are laid out row-major, with highlight as the outer loop and
                        // color as the inner one. With 2 highlight groups and 3 color groups, cell
                        // i=1, j=2 is at 1*3+2 = 5.
                        ComputationResult cdfResult = groupedResult.results.get(i * cby.size() + j);
                        // Cells that are not fully available are skipped. cdfs can therefore hold
                        // fewer than highlight.size()*cby.size() items, and a color group can lack
                        // a curve.
                        if (cdfResult.isFullyAvailable()) {
                            EmpiricalCDF.EmpiricalCDFResult castedCdfResult = cdfResult.as(EmpiricalCDF.EmpiricalCDFResult.class);
                            CDFItem item = new CDFItem();
                            item.groupIndex = j;
                            item.probs = castedCdfResult.probs;
                            item.xvals = castedCdfResult.xvals;
                            // Only the filtered-subset curve is flagged, and only when a highlight
                            // filter exists. With a single highlight group every item is false.
                            item.isHighlighted = highlight.size() > 1 && i == 0;
                            result.cdfs.add(item);
                        }
                    }
                }
                return result;
            }

        };
    }

    /**
     * One curve, whose xvals and probs come straight from an EmpiricalCDFResult.
     */
    public static class CDFItem extends ImmutableValueObject {
        boolean isHighlighted;
        int groupIndex;
        public double[] xvals;
        public double[] probs;
    }

    /**
     * cdfs holds only the available curves, in highlight-then-color order.
     */
    public static class CDFPlotCardResult extends CardResult {
        List<Filter> groups = new ArrayList<>();
        List<CDFItem> cdfs = new ArrayList<>();
    }

}
