/*
 * Builds the in-process Top-N pipeline as a chain of threaded stages: an optional filter, optional
 * computed columns, the TopN computation, and optional column renaming for each output. Each stage
 * that feeds another stage writes into a new in-memory stream with fresh column and row factories,
 * and the next stage reads that stream. The last stage writes directly to the recipe outputs.
 * Stages are collected in the inherited stages list, and prepareStages returns the outputs that
 * were wired in.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.topn.TopNer;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.shaker.processors.transform.FindReplace;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TopNRecipeBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {

    @Autowired
    private TopNRecipeService service;

    private TopNRecipePayloadParams params;

    public TopNRecipeBuiltinRunner(JobActivity activity, TopNRecipePayloadParams params) {
        super(activity, false);
        this.params = params;
    }

    @Override
    public List<AbstractInitializedRunner.Output> prepareStages(File tempDirectory) throws Exception {

        // These asserts run only when the JVM has assertions enabled. Otherwise, a missing main
        // input or output fails at the get calls below.
        assert(inputs.containsKey("main"));
        assert(!inputs.get("main").isEmpty());

        assert(outputs.containsKey("main"));
        assert(!outputs.get("main").isEmpty());

        List<AbstractInitializedRunner.Output> usedOutputs = new ArrayList<>();
        AbstractInitializedRunner.Input input = inputs.get("main").get(0);
        AbstractInitializedRunner.Output outputMain = outputs.get("main").get(0);
        usedOutputs.add(outputMain);

        // The rejects output is used only when the recipe defines one, and in that case outputs
        // must hold a non-empty rejects list.
        AbstractInitializedRunner.Output outputRejects = service.hasRejectsOutput(recipe.getModel()) ? outputs.get("rejects").get(0) : null;
        if (outputRejects != null) {
            usedOutputs.add(outputRejects);
        }

        ColumnFactory currentCf = input.cf;
        // No row factory is taken from the input, so the first stage receives null. Each inserted
        // stage then replaces all three current values.
        RowFactory currentRf = null;
        RowInputStream currentInput = input.is;

        // Filtering comes first, so computed columns and TopN only see rows that pass the
        // pre-filter.
        if (FilterDescUtils.willFilter(params.preFilter)) {
            GrelExpression preFilterExpression = FilterDescUtils.getGrelFilterExpression(params.preFilter);
            FilteringThread filteringStage = new FilteringThread(preFilterExpression);
            filteringStage.setInputFactories(currentCf, currentRf, currentInput);

            currentCf = new StreamColumnFactory();
            currentRf = new StreamRowFactory();
            currentInput= new UniversalSingleThreadPuller.Stream();
            filteringStage.setOutputFactories(currentCf, currentRf, (UniversalSingleThreadPuller.Stream) currentInput);
            stages.add(filteringStage);
        }

        // A copy of the input schema, extended with one column per computed column, is the schema
        // TopN reads. Without computed columns it equals the input schema.
        Schema schemaAfterComputedCols = new Schema(input.schema);
        if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            ComputedColumnsThread computedColumnsStage = new ComputedColumnsThread(params.computedColumns);
            computedColumnsStage.setInputFactories(currentCf, currentRf, currentInput);

            currentCf = new StreamColumnFactory();
            currentRf = new StreamRowFactory();
            currentInput= new UniversalSingleThreadPuller.Stream();
            computedColumnsStage.setOutputFactories(currentCf, currentRf, (UniversalSingleThreadPuller.Stream) currentInput);
            stages.add(computedColumnsStage);
            for (ComputedColumn cc : params.computedColumns) {
                ComputedColumnUtils.addToSchema(schemaAfterComputedCols, cc);
            }
        }

        // TopN gets a topn folder under the temp directory plus the merge-sort parameters, and
        // reads whatever stream the last optional stage produced.
        TopNer topner = new TopNer(params, new File(tempDirectory, "topn"), mergeSortParams);
        // The schema after TopN is the input schema of both renaming stages, for rejects as well
        // as main.
        Schema schemaAfterTopn = topner.getOutputSchema(schemaAfterComputedCols);
        TopNerThread topnerStage = new TopNerThread(topner, schemaAfterComputedCols);
        topnerStage.setInputFactories(currentCf, currentRf, currentInput);
        stages.add(topnerStage);

        // When output columns are renamed, main and rejects outputs each go through a renaming stage
        if (params.outputColumnNameOverrides != null && !params.outputColumnNameOverrides.keySet().isEmpty()) {
            ColumnFactory currentCfMain = new StreamColumnFactory();
            RowFactory currentRfMain = new StreamRowFactory();
            RowInputStream currentInputMain = new UniversalSingleThreadPuller.Stream();
            ColumnFactory currentCfRejects = null;
            RowFactory currentRfRejects = null;;
            RowInputStream currentInputRejects = null;;
            // Without a rejects output these stay null, so the TopN stage gets a null rejects
            // output and no rejects renaming stage is added.
            if (outputRejects != null) {
                currentCfRejects = new StreamColumnFactory();;
                currentRfRejects = new StreamRowFactory();
                currentInputRejects = new UniversalSingleThreadPuller.Stream();
            }
            topnerStage.setOutputFactories(currentCfMain, currentRfMain, (UniversalSingleThreadPuller.Stream) currentInputMain);
            topnerStage.setRejectsOutput((UniversalSingleThreadPuller.Stream) currentInputRejects);


            ColumnRenamer.Parameter rp = new ColumnRenamer.Parameter();
            // Only pairs whose source and target are both non-blank become substitutions; for
            // example, {a: b, c: ""} yields the single renaming a to b. If every pair is blank,
            // the renaming stages are still added, with an empty substitution list.
            for (String from : params.outputColumnNameOverrides.keySet()) {
                String to = params.outputColumnNameOverrides.get(from);
                if (StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to)) {
                    rp.renamings.add(new FindReplace.Substitution(from, to));
                }
            }
            // Each output gets its own renamer built from the shared parameter and bound to that
            // output's column factory.
            ColumnRenamer columnRenamerMain = new ColumnRenamer(rp);
            columnRenamerMain.setColumnFactory(outputMain.cf);
            columnRenamerMain.init();

            RenamingThread columnRenamerMainStage = new RenamingThread(columnRenamerMain, schemaAfterTopn);
            columnRenamerMainStage.setInputFactories(currentCfMain, currentRfMain, currentInputMain);
            columnRenamerMainStage.setOutputFactories(outputMain.cf, outputMain.rf, new ProcessorOutputToSIP(outputMain.out));
            stages.add(columnRenamerMainStage);

            if (outputRejects != null) {
                ColumnRenamer columnRenamerRejects = new ColumnRenamer(rp);
                columnRenamerRejects.setColumnFactory(outputRejects.cf);
                columnRenamerRejects.init();

                RenamingThread columnRenamerRejectsStage = new RenamingThread(columnRenamerRejects, schemaAfterTopn);
                columnRenamerRejectsStage.setInputFactories(currentCfRejects, currentRfRejects, currentInputRejects);
                columnRenamerRejectsStage.setOutputFactories(outputRejects.cf, outputRejects.rf, new ProcessorOutputToSIP(outputRejects.out));
                stages.add(columnRenamerRejectsStage);
            }
        } else {
            // Without renaming, TopN writes straight into the outputs and no intermediate streams
            // are created.
            topnerStage.setOutputFactories(outputMain.cf, outputMain.rf, new ProcessorOutputToSIP(outputMain.out));
            if (outputRejects != null) topnerStage.setRejectsOutput(new ProcessorOutputToSIP(outputRejects.out));
        }

        // Contains main, plus rejects when the recipe has one, in that order.
        return usedOutputs;
    }

    /**
     * Stage that passes the current input stream through TopNer into the main output and, when
     * set, the rejects output, then signals the end of each stream. A failure is kept in exception
     * and returned by getException.
     */
    private class TopNerThread extends ComputationStage {

        private final TopNer topner;
        private final Schema inputSchema;
        private ProcessorOutput outputMain;
        private ProcessorOutput outputRejects;
        private RowInputStream input;
        private RowFactory outputRfMain;
        private ColumnFactory outputCfMain;
        private ColumnFactory inputCf;
        private Throwable exception;

        public TopNerThread(TopNer topner, Schema inputSchema) {
            super();
            this.topner = topner;
            this.inputSchema = inputSchema;
        }

        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input)
        {
            // The row factory argument is not kept; TopNer only receives the input column factory
            // and schema.
            this.inputCf = cf;
            this.input = input;
        }

        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.outputCfMain = cf;
            this.outputRfMain = rf;
            this.outputMain = output;
        }

        /**
         * Stays null when there is no rejects output, and run then skips the rejects end-of-stream
         * and cancel calls.
         */
        protected void setRejectsOutput(ProcessorOutput outputRejects) {
            this.outputRejects = outputRejects;
        }

        @Override
        public void run() {
            try {
                topner.compute(input, inputCf, inputSchema, outputMain, outputCfMain, outputRfMain, outputRejects);
                // The end-of-stream signals are sent only after compute returns normally, so
                // downstream stages see the end of each stream only then.
                outputMain.lastRowEmitted();
                if (outputRejects != null) outputRejects.lastRowEmitted();
            } catch (InterruptedException e) {
                logger.info("Interrupted TopN computer");
                // On interrupt, the TopNer is cancelled and the interrupt flag is restored. Only a
                // failure of cancel is recorded, so an interrupt alone leaves getException
                // returning null.
                try {
                    topner.cancel();
                } catch (Exception e1) {
                    exception = e1;
                }
                Thread.currentThread().interrupt(); // restore the interrupt status
            } catch (Exception e) {
                logger.error("TopN computer failed", e);
                // Any other failure interrupts the other stages and then cancels each output in
                // its own try block, so a failure on main does not skip rejects. The original
                // exception is recorded last.
                interruptStages();
                try { outputMain.cancel(); } catch (Exception e1) { logger.error("Failed to cleanup resources", e1); }
                try { if (outputRejects != null) outputRejects.cancel(); } catch (Exception e1) { logger.error("Failed to cleanup resources", e1);}
                exception = e;
            }
        }

        @Override
        public Throwable getException() {
            return exception;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.topn");
}
