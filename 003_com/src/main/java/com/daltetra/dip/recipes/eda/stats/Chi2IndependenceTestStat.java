/*
 * Runs a chi-square test of independence between two categorical columns and turns the outcome
 * into one output row. getComputationPlan bundles two computations into a MultiComputation: a
 * bivariate frequency table that also carries expected counts, then the test itself. extractRows
 * reads the two sub-results by position, 0 for the table and 1 for the test, so the plan's order
 * and the extraction order must stay in step. The table is flattened into JSON contingency cells
 * keyed by the two column names, and the test fields fill the statistic, degrees of freedom,
 * p-value and conclusion columns.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.worksheets.cards.fragments.BivariateFrequencyTableFragment;
import com.daltetra.dip.eda.worksheets.models.BinningMode;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.recipes.eda.EDASchemaColumns;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chi2IndependenceTestStat extends AbstractTestStat {

    /**
     * Value written to the generic "test" column to identify this test in the output row.
     */
    private static final String CHI2_INDEPENDENCE_TEST = "CHI2_INDEPENDENCE_TEST";

    /** Variable whose distribution among the modalities is to be compared */
    public String xColumn;
    /** Variable grouping the observations into different samples */
    public String yColumn;

    public Chi2IndependenceTestStat(String xColumn, String yColumn) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
    }

    // For serialization
    public Chi2IndependenceTestStat() {}

    @Override
    public Computation getComputationPlan(StatsTestRecipePayloadParams<?> payloadParams) {
        // It is necessary to take the alignment of modalities into account, for the computation to be comparable with the expected counts
        // The contingency table must also be computed limiting the number of categories like 1D frequency tables to avoid rare events and misaligned modalities
        Variable xVariable = new Variable(xColumn, Variable.Type.CATEGORICAL);
        Variable yVariable = new Variable(yColumn, Variable.Type.CATEGORICAL);
        boolean frequency = true;
        Computation freqTablePlan = BivariateFrequencyTableFragment.getFrequencyTablePlan(xVariable, yVariable, BinningMode.AUTO, BinningMode.AUTO, null, null, true, frequency, null, null);
        
        Computation chi2plan = new Chi2IndTest(new AnumGrouping(xColumn, null, false), new AnumGrouping(yColumn, null, false));

        // Order matters: extractRows treats sub-result 0 as the frequency table and sub-result 1
        // as the test result.
        return new MultiComputation(freqTablePlan, chi2plan);
    }

    /**
     * Records the test identifier and the two column names under the first and second
     * test-variable columns.
     */
    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        row.put(cf.column("test"), CHI2_INDEPENDENCE_TEST);
        row.put(cf.column(EDASchemaColumns.testVariable(1)), xColumn);
        row.put(cf.column(EDASchemaColumns.testVariable(2)), yColumn);
    }

    /**
     * Always returns exactly one row, built by rowBase from the significance level, warnings and
     * errors. If the overall result is unavailable, that bare row is returned. Otherwise each
     * sub-result is checked on its own, so the contingency table can still be written when the
     * test failed, and the reverse.
     */
    @Override
    public List<Row> extractRows(ComputationResult result, StatsTestRecipePayloadParams<?> payloadParams, 
            ColumnFactory cf, RowFactory rf) {
        double significanceLevel = payloadParams.significanceLevel();

        List<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();
        Row row = rowBase(significanceLevel, warnings, errors, cf, rf);
        if (!result.isAvailable()) {
            return Collections.singletonList(row);
        }
        // From here on, the result is handled as the multi-result matching the two-part plan.
        MultiComputation.MultiComputationResult mcr = result.asMulti();

        // Extract the contingency table from the frequency table
        if (mcr.get(0).isAvailable()) {
            BivariateFrequencyTableFragment frequencyTable = BivariateFrequencyTableFragment.buildFrequencyTable(mcr.get(0));
            List<ContingencyTableEntry> contingencyTable = buildContingencyTable(frequencyTable);
            row.put(cf.column("contingency_table"), JSON.json(contingencyTable));
        }
        // Extract the test result
        if (mcr.get(1).isAvailable()) {
            Chi2IndTest.Chi2IndTestResult tr = mcr.get(1).as(Chi2IndTest.Chi2IndTestResult.class);   
            double pValue = tr.pvalue;
            String conclusion = conclusion(pValue, significanceLevel);
            
            row.put(cf.column("pearson_chi2_statistic"), tr.statistic);
            row.put(cf.column("degrees_of_freedom"), tr.dof);
            row.put(cf.column("p_value"), pValue);
            row.put(cf.column("conclusion"), conclusion);
        }
        
        return Collections.singletonList(row);
    }

    /**
     * Flattens the frequency table into one entry per (x, y) cell. counts and expectedCounts are
     * flat arrays ordered with x outermost. With 2 x modalities and 3 y modalities there are 6
     * cells, and the second x with the third y sits at index 1*3+2 = 5, which the running
     * cellIndex reaches in the nested loop. A length mismatch throws IllegalArgumentException
     * instead of pairing counts with the wrong cells.
     */
    private List<ContingencyTableEntry> buildContingencyTable(BivariateFrequencyTableFragment frequencyTable) {
        List<ContingencyTableEntry> contingencyTable = new ArrayList<>();
        // The list of counts is expected to be consistent with the list of values of the frequency table
        // It is a flat list composed by iterating first on the modalities of x and then on the modalities of y
        int nbCells = frequencyTable.xValues.size() * frequencyTable.yValues.size();
        if (frequencyTable.counts.length != nbCells) {
            throw new IllegalArgumentException(String.format(
                    "Expected %d values for the actual counts, got %d", 
                    nbCells, frequencyTable.counts.length));
        }
        if (frequencyTable.expectedCounts.length != nbCells) {
            throw new IllegalArgumentException(String.format(
                    "Expected %d values for the expected counts, got %d", 
                    nbCells, frequencyTable.expectedCounts.length));
        }
        int cellIndex = 0;
        for (Filter xFilter : frequencyTable.xValues) {
            String xValue = extractModality(xFilter, xColumn);
            for (Filter yFilter : frequencyTable.yValues) {
                String yValue = extractModality(yFilter, yColumn);
                
                ContingencyTableEntry cell = new ContingencyTableEntry(xValue, yValue, frequencyTable.counts[cellIndex], frequencyTable.expectedCounts[cellIndex]);
                contingencyTable.add(cell);
                
                cellIndex++;
            }
        }
        return contingencyTable;
    }

    /**
     * Each axis value of the table must be an AnumFilter on the expected column that selects
     * exactly one modality. Any other filter type, another column, or zero or several values
     * throws IllegalArgumentException. The single value is read by copying the set into a list.
     */
    private String extractModality(Filter filter, String column) {
        if (!(filter instanceof AnumFilter anumFilter)) {
            throw new IllegalArgumentException(String.format(
                    "Unexpected filter type: %s", filter.getClass().getSimpleName()));
        }
        if (!anumFilter.column.equals(column)) {
            throw new IllegalArgumentException(String.format(
                    "Expected filter on column %s, got column %s", column, anumFilter.column));
        }
        if (anumFilter.values.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Expected exactly 1 modality, got %d", anumFilter.values.size()));
        }
        return new ArrayList<>(anumFilter.values).get(0);
    }
    
    // One cell of the contingency table, serialized to JSON
    @SuppressWarnings("unused")
    private class ContingencyTableEntry {
        final Map<String, String> values;
        final long actual_count;
        final double expected_count;
        
        /**
         * As a non-static inner class, the entry reads xColumn and yColumn from the enclosing stat
         * to key its values map, which is then wrapped as unmodifiable.
         */
        public ContingencyTableEntry(String xValue, String yValue, long actual_count, double expected_count) {
            Map<String, String> vals = new HashMap<>();
            vals.put(xColumn, xValue);
            vals.put(yColumn, yValue);
            this.values = Collections.unmodifiableMap(vals);
            this.actual_count = actual_count;
            this.expected_count = expected_count;
        }
    }
}
