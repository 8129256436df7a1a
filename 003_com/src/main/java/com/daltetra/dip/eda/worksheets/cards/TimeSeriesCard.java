/*
 * Builds the computation plan for a time-series card and turns the engine's nested results back
 * into one card result per series. Subclasses supply the main computation and wrap its result.
 * compileNoSplitNoFilter runs the main computation together with box-plot and time-info fragments,
 * groups them by the series-identifier columns, and restricts the whole plan to the listed
 * identifier values. When resampling is set, it wraps the series grouping in a resampling step
 * next to a count taken before resampling. The result builder unpicks this nesting by fixed
 * positions, so the plan's shape and the indexes read back must change together.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.ResampledComputation;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.MultiAnumGrouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.resampling.ResamplerSettings;
import com.daltetra.dip.eda.compute.resampling.ResamplerSpec;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.GroupedCompiledCardWrapper;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.CountCompleteFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public abstract class TimeSeriesCard extends Card {

    public Variable seriesColumn;
    public Variable timeColumn;
    /**
     * An empty list means wide format, with one series over all rows; a non-empty list switches to
     * long format, with one series per combination of identifier values.
     */
    public List<TimeSeriesIdentifier> seriesIdentifiers = Collections.emptyList();
    /**
     * When null, neither the resampling step nor the count before resampling is planned.
     */
    public @Nullable ResamplerSettings resamplerSettings = null;

    protected abstract TimeSeriesComputation getMainComputation();

    protected abstract TimeSeriesCardResult buildCardResult(
            AvailableResult result,
            BoxPlotFragment boxPlot,
            TimeInfoFragment timeInfo
    );

    public TimeSeriesCard(Variable seriesColumn, Variable timeColumn) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
    }

    protected TimeSeriesCard() {}

    @UIModel
    public static class TimeSeriesIdentifier {
        public Variable column;
        public List<String> values = Collections.emptyList();

        public TimeSeriesIdentifier(Variable column, List<String> values) {
            this.column = column;
            // The values are copied into a new list, so later changes to the caller's list do not
            // reach this identifier.
            this.values = new ArrayList<>(values);
        }
        public TimeSeriesIdentifier(Variable column, String value) {
            this(column, Collections.singletonList(value));
        }
        public TimeSeriesIdentifier(Variable column) {
            this(column, Collections.emptyList());
        }

        private TimeSeriesIdentifier() {}
    }

    /**
     * With no identifiers, the grouping is SubsetGrouping.all(). Otherwise it groups by every
     * identifier column in list order, so identifiers on "site" and "sensor" give one group per
     * site/sensor pair.
     */
    public static Grouping getSeriesIdGrouping(List<TimeSeriesIdentifier> seriesIdentifiers) {
        if (seriesIdentifiers.isEmpty()) {
            return SubsetGrouping.all();
        } else {
            List<String> columns = seriesIdentifiers.stream().map(it -> it.column.name).collect(Collectors.toList());
            return new MultiAnumGrouping(columns);
        }
    }

    /**
     * Starts from AllFilter and ands in one AnumFilter per identifier that lists values. With no
     * such identifier, the subset is just AllFilter. Duplicate values collapse in the
     * LinkedHashSet, which keeps first-seen order.
     */
    public static SubsetGrouping getSeriesIdValuesSubset(List<TimeSeriesIdentifier> seriesIdentifiers) {
        Filter seriesIdValuesFilter = seriesIdentifiers.stream()
                .filter(it -> !it.values.isEmpty())
                .<Filter>map(it -> new AnumFilter(it.column.name, new LinkedHashSet<>(it.values)))
                .reduce(new AllFilter(), Filter::and);
        return new SubsetGrouping(seriesIdValuesFilter);
    }

    /**
     * Resamples only the series column, keyed by the identifier columns and the time column. It is
     * reached only from the branch where resamplerSettings is non-null.
     */
    private ResamplerSpec getResamplerSpec() {
        List<String> columns = seriesIdentifiers.stream().map(it -> it.column.name).collect(Collectors.toList());
        return new ResamplerSpec(Collections.singletonList(seriesColumn.name), columns, timeColumn.name, resamplerSettings);
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        // In long format the result is always wrapped as a grouped result, even when only one
        // series comes back.
        boolean isLongFormatEnabled = seriesIdentifiers.size() > 0;
        boolean hasResampling = resamplerSettings != null;

        return new AbstractCompiledCard<
                GroupedComputation,
                GroupedComputation.GroupedComputationResult>() {
            @Override
            public GroupedComputation getComputationPlan() {
                // The argument order fixes the positions read back per series: 0 is the main
                // result, 1 the box plot and 2 the time info.
                Computation mainComputation = new MultiComputation(
                        TimeSeriesCard.this.getMainComputation(),
                        BoxPlotFragment.getComputationPlan(seriesColumn.name),
                        TimeInfoFragment.getComputationPlan(timeColumn.name, !hasResampling)
                );

                // Grouping happens inside the resampling, so the resampled result still carries
                // one entry per series.
                Computation internalComputation = groupBySeries(mainComputation);
                if (hasResampling) {
                    // Position 0 is the count grouped by series on the data before resampling, and
                    // position 1 is the resampled plan; buildFromAvailableResult reads them by
                    // those indexes.
                    internalComputation = new MultiComputation(
                            groupBySeries(CountCompleteFragment.getComputationPlan(seriesColumn.name)),
                            new ResampledComputation(internalComputation, getResamplerSpec()));
                }

                // The outer subset grouping applies the value filters to everything inside it; the
                // result builder reads only its first result.
                return filterValuesSubset(internalComputation);
            }

            private GroupedComputation groupBySeries(Computation computation) {
                return new GroupedComputation(computation, getSeriesIdGrouping(seriesIdentifiers));
            }

            private GroupedComputation filterValuesSubset(Computation computation) {
                return new GroupedComputation(computation, getSeriesIdValuesSubset(seriesIdentifiers));
            }

            @Override
            protected CardResult buildFromAvailableResult(
                    GroupedComputation.GroupedComputationResult result,
                    ComputationResultDataStreamer dataStreamer
            ) {
                // Only the first result of the outer subset grouping is used; if it is
                // unavailable, the whole card is unavailable.
                ComputationResult internalResult = result.results.get(0);
                if (!internalResult.isAvailable()) {
                    return buildFromUnavailableResult(internalResult.asUnavailable());
                }

                GroupedComputation.GroupedComputationResult bySeries;
                // Stays null without resampling or when the count is unavailable; both later uses
                // check for null first.
                List<ComputationResult> countCompleteResults = null;

                if (hasResampling) {
                    MultiComputation.MultiComputationResult mcr = internalResult.asMulti();

                    // A failed resampling fails the card, whereas a failed count at index 0 only
                    // drops beforeResamplingCount.
                    ComputationResult resampledUnchecked = mcr.get(1);
                    if (!resampledUnchecked.isAvailable()) {
                        return buildFromUnavailableResult(resampledUnchecked.asUnavailable());
                    }

                    ComputationResult bySeriesUnchecked = resampledUnchecked.as(ResampledComputation.ResampledComputationResult.class).result;
                    if (!bySeriesUnchecked.isAvailable()) {
                        return buildFromUnavailableResult(bySeriesUnchecked.asUnavailable());
                    }
                    bySeries = bySeriesUnchecked.asGrouped();

                    ComputationResult ccrUnchecked = mcr.get(0);
                    if (ccrUnchecked.isAvailable()) {
                        countCompleteResults = ccrUnchecked.asGrouped().results;
                    }
                } else {
                    bySeries = internalResult.asGrouped();
                }

                // In long format, zero groups means the value filters left no rows. In wide
                // format, an empty result falls through and yields an empty grouped result.
                if (isLongFormatEnabled && bySeries.results.isEmpty()) {
                    String message =
                            "The intersect of the series identifiers is empty. " +
                            "Consider updating the series identifier configuration to allow more values.";
                    return new CardResult.UnavailableCardResult(
                            CardResult.UnavailabilityReason.FAILURE, message, EdaErrorCodes.ERR_EDA_COMPUTE_NO_DATA);
                }

                // Counts are paired with series by index i, so a size mismatch would mispair them
                // or read past the end of the list.
                if (countCompleteResults != null && bySeries.results.size() != countCompleteResults.size()) {
                    String message =
                            "The groupings produced by the resampler and the backend are inconsistent.";
                    return new CardResult.UnavailableCardResult(
                            CardResult.UnavailabilityReason.FAILURE, message, EdaErrorCodes.ERR_EDA_COMPUTE_INVALID_RESULT);
                }

                List<CardResult> cardResults = new ArrayList<>();
                for (int i = 0; i < bySeries.results.size(); i++) {
                    ComputationResult mcrUnchecked = bySeries.results.get(i);

                    // A series with any unavailable part still gets a result in its slot, which
                    // keeps cardResults aligned with bySeries.groups for the final wrapping.
                    if (!mcrUnchecked.isFullyAvailable()) {
                        cardResults.add(buildFromRecursivelyUnavailableResult(mcrUnchecked));
                        continue;
                    }

                    MultiComputation.MultiComputationResult mcr = mcrUnchecked.asMulti();
                    AvailableResult mainComputationResult = mcr.get(0).asAvailable(); // As per the above
                    BoxPlotFragment boxPlot = BoxPlotFragment.build(mcr.get(1));
                    TimeInfoFragment timeInfo = TimeInfoFragment.build(mcr.get(2));

                    TimeSeriesCardResult cardResult = buildCardResult(
                            mainComputationResult,
                            boxPlot,
                            timeInfo
                    );
                    cardResult.warnings = mcr.collectWarnings();

                    if (countCompleteResults != null) {
                        // Pairing by the same index relies on both groupings listing series in the
                        // same order; only their sizes are checked above.
                        cardResult.beforeResamplingCount = CountCompleteFragment.buildResult(countCompleteResults.get(i));
                    }

                    cardResults.add(cardResult);
                }

                // Wide format with exactly one result returns it unwrapped; otherwise each card
                // result is paired with the filter of its group.
                if (!isLongFormatEnabled && cardResults.size() == 1) {
                    return cardResults.get(0);
                } else {
                    List<Filter> groupsAsFilters = bySeries.groups.listFilters();
                    return new GroupedCompiledCardWrapper.GroupedCardResult(groupsAsFilters, cardResults);
                }
            }
        };

    }

    /**
     * Common result shape for time-series cards. beforeResamplingCount stays null when no
     * resampling is set or when the count was unavailable.
     */
    public static abstract class TimeSeriesCardResult extends CardResult {
        public BoxPlotFragment boxPlot;
        public TimeInfoFragment timeInfo;

        public @Nullable Long beforeResamplingCount;

        public TimeSeriesCardResult(BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            this.boxPlot = boxPlot;
            this.timeInfo = timeInfo;
        }

        protected TimeSeriesCardResult() {}
    }
}
