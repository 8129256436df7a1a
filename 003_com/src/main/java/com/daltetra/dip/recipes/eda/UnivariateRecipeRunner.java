/*
 * Runs the univariate recipe: it parses the payload, requires exactly one target, and plans one
 * grouped computation per analysis, all split by the same grouping. After the session computes,
 * writeOutputs turns the results into rows and streams them to the main output. Entry i of the
 * multi-result belongs to payloadParams.analyses entry i, so planning and extraction must keep one
 * order.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.recipes.eda.univariate.UnivariateAnalysis;

import java.util.ArrayList;
import java.util.List;

public class UnivariateRecipeRunner extends EDARecipeRunner<UnivariateRecipePayloadParams> {

    public UnivariateRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    protected UnivariateRecipePayloadParams parsePayload(String payload) {
        return UnivariateRecipeMeta.META.parsePayload(payload);
    }

    @Override
    protected void validateRecipe() {
        super.validateRecipe();
        recipe.validateExactly1Target();
    }

    @Override
    protected Computation getComputationPlan() {
        // With no split spec, SubsetGrouping.all() is used so each analysis is still wrapped in a
        // GroupedComputation and extraction can read every result as grouped.
        Grouping splitByGrouping = payloadParams.splitBy == null ? SubsetGrouping.all() : payloadParams.splitBy.asGrouping();

        List<Computation> computations = new ArrayList<>();
        // The list order follows payloadParams.analyses; extractRows finds each result's analysis
        // by the same index.
        for (UnivariateAnalysis analysis : payloadParams.analyses) {
            Computation computation = analysis.getComputationPlan(payloadParams);
            GroupedComputation splitComputation = new GroupedComputation(computation, splitByGrouping);
            computations.add(splitComputation);
        }
        return new MultiComputation(computations);
    }

    /**
     * For each analysis result, every group yields rows from the analysis itself, then gets the
     * split columns and, if enabled, the timestamp.
     */
    private List<Row> extractRows (ComputationResult result, ColumnFactory cf, RowFactory rf) {
        List<Row> allRows = new ArrayList<>();

        var mcr = result.asMulti();
        SplitByFilterRowFiller splitByRowFiller = new SplitByFilterRowFiller    (cf);
        for (int i = 0; i < mcr.size(); i++) {
            ComputationResult splitResult = mcr.get(i);
            UnivariateAnalysis analysis = payloadParams.analyses.get(i);
            // One failed analysis aborts extraction for all of them; since rows are collected
            // before any is emitted, none is written.
            if (splitResult.isFailed()) {
                throw new IllegalArgumentException(String.format("Computation error when splitting: %s", splitResult.asFailed().message));
            }

            for (GroupedComputation.GroupResult groupResult : splitResult.asGrouped()) {
                List<Row> rows = analysis.extractRows(groupResult.result, payloadParams, cf, rf);

                // Fill in a few more columns in each row
                for (Row row : rows) {
                    // The group's filter supplies the split columns, so rows from different groups
                    // of one analysis stay distinct.
                    splitByRowFiller.fill(row, groupResult.filter);

                    if (payloadParams.addComputationTimestamp) {
                        // Every row gets the same computationTimestamp, under the column name the
                        // schema side uses.
                        row.put(cf.column("computation_timestamp"), computationTimestamp);
                    }
                }

                allRows.addAll(rows);
            }

        }

        return allRows;
    }

    @Override
    protected void writeOutputs(ComputationResultSession session) throws Exception {
        ComputationResult result = session.getComputationResult();

        RowFactory rf = new StreamRowFactory();
        ColumnFactory cf = new StreamColumnFactory();

        ProcessorOutput writer = buildMainOutputDatasetWriter(cf);


        for (Row row : extractRows(result, cf, rf)) {
            writer.emitRow(row);
        }

        writer.lastRowEmitted();
    }

}
