package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.EDASchemaColumns;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Base for tests that compare exactly two populations of testColumn. They are defined either by
 * the values of groupByColumn or by two explicit sets of its values.
 */
public abstract class AbstractTwoSampleTestStat extends AbstractMultiSampleTestStat {

    public String @Nullable [] groupValues1 = null;
    public String @Nullable [] groupValues2 = null;

    protected AbstractTwoSampleTestStat(String testColumn, String groupByColumn, String @Nullable [] groupValues1, String @Nullable [] groupValues2) {
        super(testColumn, groupByColumn);
        this.groupValues1 = groupValues1;
        this.groupValues2 = groupValues2;
    }

    // For serialization
    protected AbstractTwoSampleTestStat() {}

    @Override
    protected Grouping getPopulationGrouping() {
        // If no group is defined, build two populations from the values of the grouping variable
        if (groupValues1 == null && groupValues2 == null) {
            // Neither set given: both populations come from the values of groupByColumn, with 2
            // matching the two populations this test compares.
            return new AnumGrouping(groupByColumn, 2, false);
        }
        // Otherwise, build two populations using the filters
        else {
            // The two value sets go together: giving only one of them is rejected here rather than
            // producing a one-sided grouping.
            Objects.requireNonNull(groupValues1, "groupValues1 must not be null when groupValues2 is not");
            Objects.requireNonNull(groupValues2, "groupValues2 must not be null when groupValues1 is not");
            // Duplicate values within a set collapse in the hash set. Population 1 is always built
            // from groupValues1 and population 2 from groupValues2.
            Filter filter1 = new AnumFilter(groupByColumn, Sets.newHashSet(groupValues1));
            Filter filter2 = new AnumFilter(groupByColumn, Sets.newHashSet(groupValues2));
            return new UnionGrouping(new SubsetGrouping(filter1), new SubsetGrouping(filter2));
        }
    }

    /**
     * Writes the per-population columns numbered from 1. Fewer than two populations fill only
     * those present, more than two throw. The merged box plot column is written only when one was
     * computed.
     */
    protected void fillPopulations(List<PopulationBoxPlot> populationBoxPlots, @Nullable BoxPlotFragment mergedBoxPlot, Row row, ColumnFactory cf) {
        if (populationBoxPlots.size() > 2) {
            throw new IllegalArgumentException(String.format(
                    "Expected at most two populations, got %d",
                    populationBoxPlots.size()));
        }
        for (int i = 0; i < populationBoxPlots.size(); i++) {
            PopulationBoxPlot pbp = populationBoxPlots.get(i);
            row.put(cf.column(EDASchemaColumns.population(i + 1)), JSON.json(pbp.values));
            row.put(cf.column(EDASchemaColumns.sampleStatistics(i + 1)), JSON.json(pbp.boxPlot));
        }
        if (mergedBoxPlot != null) {
            row.put(cf.column("sample_statistics_both_populations"), JSON.json(mergedBoxPlot));
        }
    }

    /**
     * Fill a {@link Row} with informations from the test result.
     * To be implemented by sub-classes using the correct implementation of the test result.
     * @param result the test result to read information from
     * @param significanceLevel the significance level of the test
     * @param cf a column factory
     * @param row the row to fill with test information
     */
    protected abstract void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row);

    @Override
    protected List<Row> extractTestRows(
            ComputationResult testResult, StatsTestRecipePayloadParams<?> payloadParams,
            List<PopulationBoxPlot> populationBoxPlots, @Nullable BoxPlotFragment mergedBoxPlot, Collection<String> boxPlotWarnings, Collection<String> boxPlotErrors,
            ColumnFactory cf, RowFactory rf) {
        // Create collections for warnings and errors, as the implementations provided by JDK
        // may refuse some null elements or may not support addition
        Set<String> warnings = new LinkedHashSet<>(testResult.collectWarnings());
        // Test messages come first, then box plot messages. The linked set keeps that order and
        // drops duplicates.
        warnings.addAll(boxPlotWarnings);
        Set<String> errors = new LinkedHashSet<>(testResult.collectErrors());
        errors.addAll(boxPlotErrors);
        double significanceLevel = payloadParams.significanceLevel();
        Row row = rowBase(significanceLevel, warnings, errors, cf, rf);

        // Population columns are filled even when the test itself is unavailable, so the row still
        // carries the sample statistics next to the errors.
        fillPopulations(populationBoxPlots, mergedBoxPlot, row, cf);

        // Fill informations on the test itself
        if (testResult.isAvailable()) {
            fillTestResult(testResult.asAvailable(), significanceLevel, cf, row);
        }

        // A two-sample test always yields exactly one output row.
        return Collections.singletonList(row);
    }
}
