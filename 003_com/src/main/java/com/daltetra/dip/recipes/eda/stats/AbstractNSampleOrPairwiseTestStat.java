package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.utils.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Abstract base for n-sample tests and pairwise tests
 */
public abstract class AbstractNSampleOrPairwiseTestStat extends AbstractMultiSampleTestStat {
    /**
     * List of values of {@link AbstractMultiSampleTestStat#groupByColumn}
     * where a box plot will be computed for every population.
     * For pairwise tests, a test will then be computed for all possible pairs, possibly taking
     * into account the {@link AbstractPairwiseTestStat#referenceGroup}
     * If {@code null}, the {@link AbstractNSampleOrPairwiseTestStat#maxPopulations} most common
     * {@link AbstractMultiSampleTestStat#groupByColumn} values are taken.
     */
    public @Nullable List<String> groupValues = null;

    /**
     * If {@code groupValues} is {@code null}, this is the number of most common values
     * of {@link AbstractMultiSampleTestStat#groupByColumn} where a box plot will be computed
     * for every population.
     * For pairwise tests, a test will then be computed for all possible pairs, possibly taking
     * into account the {@link AbstractPairwiseTestStat#referenceGroup}
     */
    public int maxPopulations = 10;

    protected AbstractNSampleOrPairwiseTestStat(String testColumn, String groupByColumn,
            @Nullable List<String> groupValues, int maxPopulations) {
        super(testColumn, groupByColumn);
        this.groupValues = groupValues;
        this.maxPopulations = maxPopulations;
    }

    protected AbstractNSampleOrPairwiseTestStat() {}

    @Override
    protected Grouping getPopulationGrouping() {
        // With no explicit values, the grouping takes the maxPopulations most common values of the
        // group-by column.
        if (groupValues == null) {
            return new AnumGrouping(groupByColumn, maxPopulations, false);
        }

        // One box plot would be automatically computed for each group-by value, so we specify exactly
        // one grouping item per subset.
        List<Grouping> subsets = groupValues.stream()
                .map(v -> AnumFilter.single(groupByColumn, v))
                .map(SubsetGrouping::new)
                .collect(Collectors.toList());
        // Without explicit values, the subsets follow the order of groupValues, so the populations
        // come out in that order too.
        return new UnionGrouping(subsets);
    }

    /**
     * Writes the population list and per-population box plots as JSON, plus the merged box plot
     * when present.
     */
    protected void fillPopulations(List<PopulationBoxPlot> populationBoxPlots, @Nullable BoxPlotFragment mergedBoxPlot,
            Row row, ColumnFactory cf) {
        // LinkedHashMap keeps the box-plot order, so all_populations lists its keys in the same
        // order as sample_statistics. If a modality repeats, the later box plot replaces the
        // earlier one but the key keeps its first position.
        Map<String, BoxPlotFragment> statistics = new LinkedHashMap<>();
        for (PopulationBoxPlot pbp: populationBoxPlots) {
            String modality = pbp.getSingleValue();
            statistics.put(modality, pbp.boxPlot);
        }
        // These columns are left unset when there are no population box plots.
        if (!statistics.isEmpty()) {
            row.put(cf.column("all_populations"), JSON.json(statistics.keySet()));
            row.put(cf.column("sample_statistics"), JSON.json(statistics));
        }
        if (mergedBoxPlot != null) {
            row.put(cf.column("sample_statistics_all_populations"), JSON.json(mergedBoxPlot));
        }
    }
}
