/*
 * Runs a principal component analysis over the card's columns and fetches each row's projection
 * onto the first two components, split into groups by an optional colorBy column. The PCA
 * computation refers to its input columns with an "input_" prefix. Because of that, the colorBy
 * grouping column is renamed with the prefix before grouping, and the prefix is stripped from the
 * resulting group filters afterwards. The card result carries eigenvectors, eigenvalues, explained
 * variance ratios, group filters and per-group projections. A card-level filter is applied by
 * wrapping the compiled card.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchValues;
import com.daltetra.dip.eda.compute.computations.multivariate.PCA;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithColorBy;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.FilteredCompiledCardWrapper;
import com.daltetra.dip.eda.worksheets.cards.common.HeatmapParams;
import com.daltetra.dip.eda.worksheets.cards.common.RecipeCompatibleCard;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PCACard extends MultivariateCard implements CardWithColorBy, RecipeCompatibleCard {
    public static final String TYPE = "pca";
    /**
     * Shared by the PCA computation, the renamed colorBy column and the filter trimming step. All
     * three must use the same prefix for the grouping column to resolve.
     */
    private static final String INPUT_PREFIX = "input_";

    public @Nullable SplitBySpec colorBy;
    public HeatmapParams heatmapParams;
    /**
     * Display switches copied into the serialized card; the computation below does not read them.
     */
    public boolean showScatterPlot = true;
    public boolean showLoadingPlot = false;
    public boolean showScreePlot = true;
    public boolean showComponents = true;

    public PCACard(List<Variable> columns, HeatmapParams heatmapParams) {
        this.columns = columns;

        // A null heatmapParams is replaced by a default instance, so the field is non-null after
        // this constructor.
        if (null != heatmapParams) {
            this.heatmapParams = heatmapParams;
        } else {
            this.heatmapParams = new HeatmapParams();
        }
    }

    private PCACard() {
    }

    @Override
    public void setColorBy(SplitBySpec colorBy) {
        this.colorBy = colorBy;
    }

    @Override
    public CompiledCard compileNoSplitNoFilter() {
        CompiledCard compiled = new AbstractCompiledCard<PCA, PCA.PCAResult>() {
            @Override
            public PCA getComputationPlan() {
                Grouping grouping;
                if (colorBy == null) {
                    // Without colorBy, every row falls into one group through an AllFilter, so
                    // there is exactly one projection set.
                    grouping = new SubsetGrouping(new AllFilter());
                } else {
                    // The copy keeps the card's own colorBy untouched. Renaming it in place would
                    // stack prefixes on each compile, for example turning "region" into
                    // "input_input_region".
                    SplitBySpec aliasedColorBy = JSON.deepCopy(colorBy);
                    aliasedColorBy.groupingColumn.name = String.format("%s%s", INPUT_PREFIX, aliasedColorBy.groupingColumn.name);
                    grouping = aliasedColorBy.asGrouping();
                }

                // Projects onto two components; the generated names are the columns that
                // FetchValues reads from each group.
                int projectionDimension = 2;
                List<String> projectionColumnNames = PCA.generateProjectionColumnNames(projectionDimension);
                // Runs FetchValues once per group of the grouping, so each group yields its own
                // projected points.
                GroupedComputation projectionComputation = new GroupedComputation(new FetchValues(projectionColumnNames), grouping);

                return new PCA(getColumnNames(), projectionComputation, projectionDimension, INPUT_PREFIX);
            }

            @Override
            protected CardResult buildFromAvailableResult(PCA.PCAResult pca, ComputationResultDataStreamer dataStreamer) {
                // The projection sub-result is viewed as grouped, with one result per group.
                GroupedComputation.GroupedComputationResult projectionComputationResult = pca.projectionComputationResult.asGrouped();

                List<double[][]> projections = new ArrayList<>();
                for (ComputationResult result: projectionComputationResult.results) {
                    // Each group's fetched series becomes one two-dimensional array in the
                    // projections list.
                    projections.add(result.as(FetchValues.FetchValuesResult.class).series.toArray(new double[0][]));
                }

                // Trimming turns "input_region" back into "region", so the returned filters name
                // the user's column. The filters are changed in place.
                List<Filter> groupFilters = projectionComputationResult.groups.listFilters();
                for (Filter f: groupFilters) {
                    f.trimColumnNamePrefix(INPUT_PREFIX);
                }

                return new PCACardResult(
                        pca.eigenvectors,
                        pca.eigenvalues,
                        explainedVarianceRatio(pca.eigenvalues),
                        groupFilters,
                        projections.toArray(new double[0][][]),
                        pca.collectWarnings());
            }
        };

        // The filter is applied by wrapping the already compiled card instead of changing the
        // computation plan.
        if (filter != null) {
            compiled = new FilteredCompiledCardWrapper(filter, compiled);
        }
        return compiled;

    }

    /**
     * Divides each eigenvalue by their sum: {3, 1} gives {0.75, 0.25}. If the sum is not positive
     * (an empty array or all zeros), every ratio is 0, and an empty input returns an empty array.
     * The copy keeps the caller's array unchanged.
     */
    public static double[] explainedVarianceRatio(double[] eigenvalues) {
        double total = 0.;
        for(double v: eigenvalues) {
            total += v;
        }
        double[] ratios = Arrays.copyOf(eigenvalues, eigenvalues.length);
        for (int i = 0; i < ratios.length; i++) {
            ratios[i] = (total > 0.) ? ratios[i]/total : 0.;
        }
        return ratios;
    }

    public static class PCACardResult extends CardResult {
        public double[][] components;
        public double[] explainedVariance;
        public double[] explainedVarianceRatio;
        public List<Filter> groups;
        /**
         * One two-dimensional array for each entry of the grouped projection results, in the order
         * those results were listed.
         */
        public double[][][] projections;

        public PCACardResult(double[][] components, double[] explainedVariance, double[] explainedVarianceRatio, List<Filter> groups, double[][][] projections, List<String> warnings) {
            super(warnings);
            this.components = components;
            this.explainedVariance = explainedVariance;
            this.explainedVarianceRatio = explainedVarianceRatio;
            this.groups = groups;
            this.projections = projections;
        }

        private PCACardResult() {
        }
    }
}
