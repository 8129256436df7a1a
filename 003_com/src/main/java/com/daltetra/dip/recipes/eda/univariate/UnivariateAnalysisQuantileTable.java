/*
 * Computes quantiles of one variable at a list of frequencies, either the seven defaults or
 * customFreqs, with optional confidence intervals. getComputationPlan and extractRows pick the
 * same frequency list, so when the computation fails each requested frequency still gets rows,
 * only without values. Each quantile gives one QUANTILE row, followed by a lower and an upper
 * bound row when confidence intervals are requested.
 */
package com.daltetra.dip.recipes.eda.univariate;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.recipes.eda.UnivariateRecipePayloadParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class UnivariateAnalysisQuantileTable extends UnivariateAnalysis {

    public static final String TYPE = "QUANTILE_TABLE";
    private static final String STAT_TYPE = "QUANTILE";
    /**
     * Used whenever customFreqs is null; values are fractions in [0, 1], e.g. 0.5 for the median.
     */
    private static final List<Double> defaultFreqs = Arrays.asList(0.01, 0.05, 0.25, 0.50, 0.75, 0.95, 0.99);
    /**
     * Replaces the defaults when set; validate requires each entry to be non-null and within [0,
     * 1].
     */
    public @Nullable List<Double> customFreqs = null;

//----------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------

    @SuppressWarnings("unused")
    private UnivariateAnalysisQuantileTable() {
    }

    public UnivariateAnalysisQuantileTable(Variable column) {
        this.column = column;
    }

//----------------------------------------------------------------------
// Main methods
//----------------------------------------------------------------------

    @Override
    public Computation getComputationPlan(UnivariateRecipePayloadParams payloadParams) {
        Quantiles params = new Quantiles(column.name);
        params.freqs = (customFreqs == null ? defaultFreqs : customFreqs);
        // Confidence is left null when intervals are not requested.
        params.confidence = payloadParams.withConfidenceIntervals ? payloadParams.confidenceLevel : null;
        return params;
    }

    @Override
    public List<Row> extractRows(ComputationResult result, UnivariateRecipePayloadParams payloadParams, ColumnFactory cf, RowFactory rf) {
        List<Row> rows = new ArrayList<>();

        List<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();

        List<Quantiles.QuantileDesc> quantiles;
        if (result.isAvailable()) {
            // An available result is cast directly to the quantiles result type.
            quantiles = ((Quantiles.QuantilesResult) result).quantiles;
        } else {
            // The placeholder descriptors use -1 and null bounds only so that the loop below can
            // still emit a keyed row for each frequency; their values are never written.
            List<Double> freqs = (customFreqs == null ? defaultFreqs : customFreqs);
            quantiles = freqs.stream().map(freq -> new Quantiles.QuantileDesc(-1, freq, null, null)).collect(Collectors.toList());
        }

        // Each frequency gives one row, or three with intervals, so the seven defaults with
        // intervals give 21 rows.
        for (Quantiles.QuantileDesc quantile : quantiles) {
            Row row = rowBase(quantile, warnings, errors, cf, rf);
            row.put(cf.column("statistic_type"), STAT_TYPE);
            if (result.isAvailable()) {
                row.put(cf.column("value"), quantile.quantile);
            }
            rows.add(row);

            if (payloadParams.withConfidenceIntervals) {
                Row row1 = rowBase(quantile, warnings, errors, cf, rf);
                row1.put(cf.column("statistic_type"), String.format("%s_CI_LOWER", STAT_TYPE));
                // A missing bound leaves the value out, but the row itself is still emitted.
                if (quantile.lower != null) {
                    row1.put(cf.column("value"), (double) quantile.lower);
                }
                rows.add(row1);
            }

            if (payloadParams.withConfidenceIntervals) {
                Row row1 = rowBase(quantile, warnings, errors, cf, rf);
                row1.put(cf.column("statistic_type"), String.format("%s_CI_UPPER", STAT_TYPE));
                if (quantile.upper != null) {
                    row1.put(cf.column("value"), (double) quantile.upper);
                }
                rows.add(row1);
            }
        }

        return rows;
    }

    private Row rowBase(Quantiles.QuantileDesc quantile, Collection<String> warnings, Collection<String> errors, ColumnFactory cf, RowFactory rf) {
        Row row = rf.row();
        row.put(cf.column("variable"), column.name);
        row.put(cf.column("origin"), TYPE);
        // The frequency, not the quantile value, is the row key.
        row.put(cf.column("key"), quantile.freq);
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
        // A null list means the defaults are used and is not checked; an empty list also passes.
        if (customFreqs != null) {
            for (Double freq : customFreqs) {
                if (freq == null || freq < 0 || freq > 1) {
                    throw ErrorContext.iae("Quantiles should belong to [0, 1]");
                }
            }
        }
    }

}
