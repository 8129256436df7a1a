/*
 * Builds the staged pipeline for the sort recipe's built-in engine. `prepareStages` appends stages
 * in a fixed order: optional distinct-row removal, optional pre-filter, computed columns, the sort
 * itself, then optional column renaming. It returns the single main output. The schema seen after
 * computed columns is tracked separately, because both the sort stage and the renamer need the
 * columns that exist at that point. The sort stage wraps a `TopNer` configured from the sort
 * params. It reports failure through `getException` instead of throwing.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.topn.TopNer;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.shaker.processors.transform.FindReplace;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SortRecipeBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {


    private SortRecipePayloadParams params;

    public SortRecipeBuiltinRunner(JobActivity activity, SortRecipePayloadParams params) {
        super(activity);
        this.params = params;
    }

    @Override
    public List<AbstractInitializedRunner.Output> prepareStages(File tempDirectory) throws Exception {
        // These assertions only run with assertions enabled; otherwise a missing "main" entry
        // fails at the `get` calls below.
        assert inputs.containsKey("main");
        assert !inputs.get("main").isEmpty();

        assert outputs.containsKey("main");
        assert !outputs.get("main").isEmpty();


        AbstractInitializedRunner.Input input = inputs.get("main").get(0);
        AbstractInitializedRunner.Output output = outputs.get("main").get(0);


        // Add distinct rows stage if asked
        if (params.preFilter != null && params.preFilter.distinct) {
            stages.add(new KeepDistinctRowsThread(input.schema, new File(tempDirectory, "prefilter")));
        }
        // `willFilter` decides whether a filter stage is needed at all, so an empty filter adds no
        // stage.
        if (FilterDescUtils.willFilter(params.preFilter)) {
            GrelExpression preFilterExpression =  FilterDescUtils.getGrelFilterExpression(params.preFilter);
            stages.add(new FilteringThread(preFilterExpression));
        }

    	// Starts from the input schema and gains each computed column below, so the sort stage can
    	// resolve order columns that are only created by computation.
    	Schema schemaAfterComputedCols = new Schema(input.schema);

    	// We are a SISO recipe, so let's add the computed columns (there might be none if the recipe does no computation
    	if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            stages.add(new ComputedColumnsThread(params.computedColumns));

            for (ComputedColumn cc : params.computedColumns) {
            	ComputedColumnUtils.addToSchema(schemaAfterComputedCols, cc);
            }
        }


        // Now the sorting part
        TopNRecipePayloadParams topnerParams = new TopNRecipePayloadParams();
        topnerParams.engineParams = params.engineParams;
        topnerParams.enginesPreferences = params.enginesPreferences;
        topnerParams.engineType = params.engineType;
        topnerParams.preFilter = params.preFilter;
        topnerParams.orders = Lists.newArrayList();
        for (SortRecipePayloadParams.Order order : params.orders) {
        	TopNRecipePayloadParams.Order topnerOrder = new TopNRecipePayloadParams.Order();
        	topnerOrder.column = order.column;
        	topnerOrder.desc = order.desc;
        	topnerParams.orders.add(topnerOrder);
        }
        // Duplicate counting is disabled; only the row number, rank and dense rank flags come from
        // the sort params.
        topnerParams.duplicateCount = false;
        topnerParams.rowNumber = params.rowNumber;
        topnerParams.rank = params.rank;
        topnerParams.denseRank = params.denseRank;
        topnerParams.outputColumnNameOverrides = params.outputColumnNameOverrides;

        // The sorter gets its own "sorter" temporary directory, separate from the distinct
        // stage's.
        TopNer topner = new TopNer(topnerParams, new File(tempDirectory, "sorter"), mergeSortParams, true);
        TopNerThread topnerStage = new TopNerThread(topner, schemaAfterComputedCols);
        stages.add(topnerStage);

        // Renaming runs after the sort. Pairs with a blank source or target are dropped, e.g.
        // {"a":"b","c":""} yields only the substitution a→b.
        if (params.outputColumnNameOverrides != null && !params.outputColumnNameOverrides.isEmpty()) {
            ColumnRenamer.Parameter rp = new ColumnRenamer.Parameter();
            for (String from : params.outputColumnNameOverrides.keySet()) {
                String to = params.outputColumnNameOverrides.get(from);
                if (StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to)) {
                    rp.renamings.add(new FindReplace.Substitution(from, to));
                }
            }
            ColumnRenamer columnRenamer = new ColumnRenamer(rp);

            // The renamer needs the output column factory and must be initialised before its stage
            // is added.
            columnRenamer.setColumnFactory(output.cf);
            columnRenamer.init();
            stages.add(new RenamingThread(columnRenamer, schemaAfterComputedCols));
        }

        // Only the main output is returned, matching the single-input, single-output shape.
        return Lists.newArrayList(output);
    }

    /**
     * Stage that feeds the input stream through `TopNer` into the output. The base pipeline must
     * call both `set*Factories` methods before `run`; the input row factory is not kept.
     */
    private class TopNerThread extends ComputationStage {
        private final TopNer topner;
        private final Schema inputSchema;

        private ColumnFactory inputCf;
        private RowInputStream input;
        private ColumnFactory outputCf;
        private RowFactory outputRf;
        private ProcessorOutput output;

        private Throwable exception;

        TopNerThread(TopNer sortRanker, Schema inputSchema) {
            this.topner = sortRanker;
            this.inputSchema = inputSchema;
        }

        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            this.inputCf = cf;
            this.input = input;
        }

        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.outputCf = cf;
            this.outputRf = rf;
            this.output = output;
        }

        /**
         * On success, end of stream is signalled after `compute` returns. On interrupt, the sort
         * is cancelled and an exception is recorded only if cancelling fails. On any other
         * failure, the other stages are interrupted, the output is cancelled and the failure is
         * recorded.
         */
        @Override
        public void run() {
            try {
                topner.compute(input, inputCf, inputSchema, output, outputCf, outputRf, null);
                output.lastRowEmitted();
            } catch (InterruptedException e) {
                logger.info("Interrupted sort stage");
                try {
                    topner.cancel();
                } catch (Exception e1) {
                    this.exception = e1;
                }
                // Restores the interrupt flag cleared by catching `InterruptedException`, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Sort stage failed", e);
                interruptStages();
                try {
                    output.cancel();
                } catch (Exception e1) {
                    logger.error("Failed to cleanup resources", e1);
                }
                this.exception = e;
            }
        }

        /**
         * Returns null after success, or after an interrupt whose cancel succeeded.
         */
        @Override
        public Throwable getException() {
            return exception;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sort");
}
