/*
 * Builds a frequency table for one variable: a total row count plus a count for each of at most
 * maxValues grouped values, where the grouping may also yield a group named Others.
 * getComputationPlan and extractRows must agree on the layout, because extractRows reads the total
 * at index 0 and the grouped counts at index 1 of the multi-computation result. Each group gets a
 * COUNT row, and then, in a second pass, a FREQUENCY row that divides its count by the total. A
 * maxValues of zero or less turns the analysis off in both methods, giving no computation and no
 * rows.
 */
package com.daltetra.dip.recipes.eda.univariate;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.recipes.eda.UnivariateRecipePayloadParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class UnivariateAnalysisFrequencyTable extends UnivariateAnalysis {

    public static final String TYPE = "FREQUENCY_TABLE";
    /**
     * Upper limit on the number of distinct values grouped individually; zero or less turns the
     * analysis off.
     */
    public int maxValues = 10;

//----------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------

    public UnivariateAnalysisFrequencyTable(Variable column) {
        this.column = column;
    }

    @SuppressWarnings("unused")
    private UnivariateAnalysisFrequencyTable() {
    }

//----------------------------------------------------------------------
// Main methods
//----------------------------------------------------------------------

    @Override
    public Computation getComputationPlan(UnivariateRecipePayloadParams payloadParams) {
        // Returns an empty plan; extractRows checks the same condition, so it never reads
        // sub-results that do not exist.
        if (maxValues <= 0) {
            return new MultiComputation();
        }

        // Index 0 is the overall count used as the frequency denominator, and index 1 holds the
        // per-value counts; extractRows depends on this order.
        return new MultiComputation(
                new Count(),
                new GroupedComputation(new Count(), new AnumGrouping(column.name, maxValues, true))
        );
    }

    @Override
    public List<Row> extractRows(ComputationResult result, UnivariateRecipePayloadParams payloadParams, ColumnFactory cf, RowFactory rf) {
        if (maxValues <= 0) {
            return new ArrayList<>();
        }

        // Short-circuit evaluation keeps asMulti from being called on an unavailable result. When
        // the whole result or its grouped part is missing, four placeholder rows with no key or
        // value carry the collected messages instead.
        if (!result.isAvailable() || !result.asMulti().get(1).isAvailable()) {
            List<String> warnings = result.collectWarnings();
            Collection<String> errors = result.collectErrors();

            List<Row> rows = new ArrayList<>();
            rows.add(rowBase(column.name, "COUNT_MODALITY", warnings, errors, cf, rf));
            rows.add(rowBase(column.name, "COUNT_OTHERS", warnings, errors, cf, rf));
            rows.add(rowBase(column.name, "FREQUENCY_MODALITY", warnings, errors, cf, rf));
            rows.add(rowBase(column.name, "FREQUENCY_OTHERS", warnings, errors, cf, rf));
            return rows;
        }

        MultiComputation.MultiComputationResult mcr = result.asMulti();
        ComputationResult countAllResult = mcr.get(0);
        List<GroupedComputation.GroupResult> groupResults = mcr.get(1).asGrouped().getGroupedResults();

        // All COUNT rows come first, then all FREQUENCY rows in the same group order, e.g. two
        // groups a and b give COUNT a, COUNT b, FREQUENCY a, FREQUENCY b.
        List<Row> rows = extractRows(groupResults, countAllResult, false, cf, rf);
        rows.addAll(extractRows(groupResults, countAllResult, true, cf, rf));
        return rows;
    }

    private List<Row> extractRows(List<GroupedComputation.GroupResult> groupResults, ComputationResult countAllResult, boolean normalized, ColumnFactory cf, RowFactory rf) {
        List<Row> rows = new ArrayList<>();
        for (GroupedComputation.GroupResult groupResult : groupResults) {
            Row row = extractRow(groupResult, countAllResult, normalized, cf, rf);
            rows.add(row);
        }
        return rows;
    }

    private Row extractRow(GroupedComputation.GroupResult groupResult, ComputationResult countAllResult, boolean normalized, ColumnFactory cf, RowFactory rf) {
        Filter filter = groupResult.filter;
        ComputationResult result = groupResult.result;

        Collection<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();

        // A frequency also depends on the total count, so its row carries that count's warnings
        // and errors too.
        if (normalized) {
            warnings.addAll(countAllResult.collectWarnings());
            errors.addAll(countAllResult.collectErrors());
        }

        String statType = normalized ? "FREQUENCY" : "COUNT";

        Row row;
        if (filter instanceof AnumFilter) {
            AnumFilter anumFilter = (AnumFilter) filter;

            List<String> modalities = new ArrayList<>(anumFilter.values);
            // Each value group must filter on exactly one value, which becomes the row key.
            if (modalities.size() != 1) {
                throw new IllegalArgumentException(String.format("Expected exactly 1 modality, got %d", modalities.size()));
            }

            row = rowBase(column.name, String.format("%s_MODALITY", statType), warnings, errors, cf, rf);
            row.put(cf.column("key"), modalities.get(0));
        } else if (Objects.equals(filter.name, "Others")) {
            row = rowBase(column.name, String.format("%s_OTHERS", statType), warnings, errors, cf, rf);
        } else {
            throw new IllegalArgumentException(String.format("Unexpected filter for frequency table: %s", filter.getClass().getSimpleName()));
        }

        Long count = null;
        if (result.isAvailable()) {
            count = result.as(Count.CountResult.class).count;
        }

        Long totalCount = null;
        if (countAllResult.isAvailable()) {
            totalCount = countAllResult.as(Count.CountResult.class).count;
        }

        // For example, a count of 30 out of a total of 120 gives 0.25; when the total is missing
        // or zero, the value is left out instead of dividing by zero.
        if (normalized) {
            if (count != null && totalCount != null && totalCount > 0) {
                double frequency = (double) count / totalCount;
                row.put(cf.column("value"), frequency);
            }
        } else {
            if (count != null) {
                row.put(cf.column("value"), (long) count);
            }
        }

        return row;
    }


    /**
     * Columns shared by every row; warnings and errors are written as JSON only when they are
     * non-empty.
     */
    private Row rowBase(String columnName, String statsType, Collection<String> warnings, Collection<String> errors, ColumnFactory cf, RowFactory rf) {
        Row row = rf.row();
        row.put(cf.column("variable"), columnName);
        row.put(cf.column("origin"), TYPE);
        row.put(cf.column("statistic_type"), statsType);
        if (!warnings.isEmpty()) {
            row.put(cf.column("warnings"), JSON.json(warnings));
        }
        if (!errors.isEmpty()) {
            row.put(cf.column("errors"), JSON.json(errors));
        }
        return row;
    }

//----------------------------------------------------------------------
// Overrides
//----------------------------------------------------------------------

    @Override
    public void validate(UnivariateRecipePayloadParams payloadParams) {
        // Only negative values are rejected here; zero passes and turns the analysis off.
        if (maxValues < 0) {
            throw ErrorContext.iae("The frequency table max values parameter must be positive");
        }
    }

}
