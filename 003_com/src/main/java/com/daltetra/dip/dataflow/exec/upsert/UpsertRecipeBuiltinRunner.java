/*
 * Runs the upsert recipe in-process as a chain of threaded stages. Optional distinct, filter and
 * computed-column stages feed a final stage that merges the incoming rows into the existing
 * dataset by key. That stage spills both sides to disk, sorts each on the key columns, then walks
 * the two sorted streams together. For each key, the incoming rows win when present; otherwise the
 * existing rows are kept. The existing dataset is handed to the merge stage when it is built,
 * while the incoming stream and the output are wired later through the stage factories, and an
 * abort sets a shared flag that stops the sort loops.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.join.MergeJoiner;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class UpsertRecipeBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {

    /**
     * The params are kept for prepareStages, which reads the pre-filter, computed columns and keys
     * from them.
     */
    public UpsertRecipeBuiltinRunner(JobActivity activity, UpsertRecipePayloadParams params) {
        super(activity);
        this.params = params;
    }
    
    /**
     * setInputFactories and setOutputFactories must both be called before run, because run reads
     * source, sourceCf, outputCf, outputRf and output directly.
     */
    public class UpsertStage extends ComputationStage {
        private ColumnFactory sourceCf;
        private RowInputStream source;
        private final File tmpDir;
        private final Schema schema;
        private final ColumnFactory targetCf;
        private final RowInputStream target;
        private final List<String> keyColumns;
        private ColumnFactory outputCf;
        private RowFactory outputRf;
        private ProcessorOutput output;
        /**
         * run never throws; anything it catches is stored here and handed back through
         * getException.
         */
        private Throwable exception;
        
        private UpsertStage(File tmpDir, Schema schema, ColumnFactory existingCf, RowInputStream existing, List<String> keyColumns) {
            super();
            this.tmpDir = tmpDir;
            this.schema = schema;
            targetCf = existingCf;
            target = existing;
            this.keyColumns = keyColumns;
        }

        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            // Only the column factory and stream are kept; rows produced by the merge are built
            // with the output factories instead.
            this.sourceCf = cf;
            this.source = input;
        }
        
        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.outputCf = cf;
            this.outputRf = rf;
            this.output = output;
        }
        
        /**
         * Receives one key group at a time from the merger; a null stream means that side has no
         * row for the current key, and whatever is emitted here becomes the upserted output.
         */
        public class UpsertOutputStage implements MergeJoiner.JoinerStage {
            private final ProcessorOutput output;
            
            UpsertOutputStage(ProcessorOutput output) {
                this.output = output;
            }

            @Override
            public void runJoin(MergeJoiner.RowStream left, MergeJoiner.RowStream right) throws Exception {
                // Left is the incoming side and right the existing side, matching the order the
                // sides are given to the Merger in run.
                if (left == null) { // only in the existing data: keep it
                    MergeJoiner.UnicityProbingRowStream wrappedRight = new MergeJoiner.UnicityProbingRowStream(right);
                    // Several rows with one key on a side leave no single row to keep, so the
                    // stage fails; run catches the IOException and records it.
                    if (wrappedRight.notUnique()) {
                        throw new IOException("Key unicity broken on right side");
                    }
                    for (NumberedRow row = wrappedRight.next(); row != null; row = wrappedRight.next()) {
                        output.emitRow(row.row);
                    }
                } else if (right == null) { // only in the input: insert it
                    MergeJoiner.UnicityProbingRowStream wrappedLeft = new MergeJoiner.UnicityProbingRowStream(left);
                    if (wrappedLeft.notUnique()) {
                        throw new IOException("Key unicity broken on left side");
                    }
                    for (NumberedRow row = wrappedLeft.next(); row != null; row = wrappedLeft.next()) {
                        output.emitRow(row.row);
                    }
                } else { // this is an update!
                    // When both sides hold the key, only the incoming rows are emitted, so the
                    // existing row is replaced whole rather than merged column by column; only the
                    // incoming side is probed for duplicates here.
                    MergeJoiner.UnicityProbingRowStream wrappedLeft = new MergeJoiner.UnicityProbingRowStream(left);
                    if (wrappedLeft.notUnique()) {
                        throw new IOException("Key unicity broken on left side");
                    }
                    for (NumberedRow row = wrappedLeft.next(); row != null; row = wrappedLeft.next()) {
                        output.emitRow(row.row);
                    }
                }
            }
        }
        
        @Override
        public void run() {
            // Prints the spill directory to standard output, not to the logger.
            System.out.println("spill to " + tmpDir);

            Sorter.MergeSortParams mergeSortParams = new Sorter.MergeSortParams(1000000L);
            // Each side spills to its own subdirectory of tmpDir; try-with-resources closes both
            // storages whether the merge succeeds or fails.
            try (SpilledRowsStorage sourceStorage = new SpilledRowsStorage(new File(tmpDir, "input-sorted"), SpilledRowsStorage.factoryColumnsOfSchema(sourceCf, schema), mergeSortParams);
                 SpilledRowsStorage targetStorage = new SpilledRowsStorage(new File(tmpDir, "existing-sorted"), SpilledRowsStorage.factoryColumnsOfSchema(targetCf, schema), mergeSortParams);) {
                // Keys sort ascending in keyColumns order, and both sides share this spec list so
                // equal keys line up in the merge; for example, keys [country, id] sort by
                // country, then by id.
                List<Sorter.SortSpec> specs = keyColumns.stream().map(c -> new Sorter.SortSpec(c, true)).collect(Collectors.toList());
                // Both sides use the same schema and the same output factories, so rows from
                // either side can be emitted to the one output.
                MergeJoiner.JoinerSide sourceSide = new MergeJoiner.JoinerSide(schema, sourceCf, outputCf, outputRf);
                MergeJoiner.JoinerSide targetSide = new MergeJoiner.JoinerSide(schema, targetCf, outputCf, outputRf);
                sourceSide.specs = specs;
                targetSide.specs = specs;
                // The incoming side is read and sorted completely before the existing side is
                // touched, and the merge starts only after both sorts finish.
                sortSide(sourceSide, sourceStorage, new MergeJoiner.RowInputRowStream(source));
                sortSide(targetSide, targetStorage, new MergeJoiner.RowInputRowStream(target));

                UpsertOutputStage outputStage = new UpsertOutputStage(output);
                MergeJoiner.Merger merger = new MergeJoiner.Merger(sourceSide, targetSide, true, true, outputStage);
                merger.iterateJoin();
                
                // End of output is signalled only after a complete merge; on failure the catch
                // skips it.
                output.lastRowEmitted();
            } catch (Throwable e) {
                logger.error("Upsert stage failed", e);
                this.exception = e;
            }
        }

        /**
         * Feeds every row of input into a fresh sorter backed by storage and counts the rows, then
         * finishes the sorter and closes the storage for writing so the merger can read the sorted
         * result.
         */
        private void sortSide(MergeJoiner.JoinerSide side, SpilledRowsStorage storage, MergeJoiner.RowStream input) throws Exception {
            // The sorter takes the runner-wide mergeSortParams, while the storage was built with
            // the local params from run.
            side.sorter = new Sorter(side.specs, side.schema, side.inputCf, storage, side.outputRf, side.outputCf, UpsertRecipeBuiltinRunner.this.mergeSortParams);
            side.rowCount = 0;
            // The stopped check lets an abort end reading early; the sorter and storage are still
            // finished below, and the merge then runs on the rows read so far.
            for (NumberedRow row = input.next(); !stopped && row != null; row = input.next()) {
                side.sorter.emitRow(row.row);
                side.rowCount++;
            }
            side.sorter.lastRowEmitted();
            storage.doneWriting();
            logger.info("Sort for side ready (" + side.rowCount + " rows), now iterating");
        }
        
        @Override
        protected Throwable getException() {
            return exception;
        }
    }
    
    /**
     * Builds the merge stage alone, without the stages that prepareStages puts in front of it.
     */
    @VisibleForTesting
    public UpsertStage makeStage(File tmpDir, Schema schema, ColumnFactory existingCf, RowInputStream existing, List<String> keyColumns) {
        return new UpsertStage(tmpDir, schema, existingCf, existing, keyColumns);
    }
    
    @Override
    public List<AbstractInitializedRunner.Output> prepareStages(File tempDirectory) throws Exception {
        
        // Main input 0 is the incoming data and main input 1 the existing dataset that rows are
        // upserted into; these asserts run only when assertions are enabled.
        assert (inputs.containsKey("main"));
        assert (!inputs.get("main").isEmpty());

        assert (outputs.containsKey("main"));
        assert (!outputs.get("main").isEmpty());

        AbstractInitializedRunner.Input source = inputs.get("main").get(0);
        AbstractInitializedRunner.Input target = inputs.get("main").get(1);
        AbstractInitializedRunner.Output temp = outputs.get("main").get(0);

        FlowDataset sourceFD = activity.getSubgraph().getSourceDataset(source.fullId);
        sourceFD.getMandatory(datasetsDAO);

        FlowDataset targetFD = activity.getSubgraph().getSourceDataset(target.fullId);
        targetFD.getMandatory(datasetsDAO);

        GrelExpression preFilterExpression;
        if (FilterDescUtils.willFilter(params.preFilter)) {
            preFilterExpression = FilterDescUtils.getGrelFilterExpression(params.preFilter);
        } else {
            preFilterExpression = null;
        }
        // Distinct runs before filtering, and only when preFilter is non-null with distinct set;
        // its spill files go to a prefilter subdirectory.
        if (params.preFilter != null && params.preFilter.distinct) {
            stages.add(new KeepDistinctRowsThread(source.schema, new File(tempDirectory, "prefilter")));
        }
        if (preFilterExpression != null) {
            stages.add(new FilteringThread(preFilterExpression));
        }
        // The merge stage sees rows after computed columns are added, so its schema is a copy of
        // the source schema with each computed column appended in list order; for example, source
        // [id, name] plus a computed total gives [id, name, total].
        Schema schemaAfterComputedCols = new Schema(source.schema);
        if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            stages.add(new ComputedColumnsThread(params.computedColumns));
            for (ComputedColumn cc: params.computedColumns) {
                schemaAfterComputedCols.addColumn(cc.name, Type.forName(cc.type));
            }
        }
        // Key column names come from params.keys in order; the existing side's factory and stream
        // are passed here, while the incoming side arrives later through setInputFactories.
        UpsertStage upsertStage = new UpsertStage(tempDirectory, schemaAfterComputedCols, target.cf, target.is,
                    params.keys.stream().map(k -> k.column).collect(Collectors.toList()));
        stages.add(upsertStage);
        
        // Only the first main output is returned, as the one output the stage chain writes to.
        return Lists.newArrayList(temp);
     
    }
    
    @Override
    public void notifyBeforeAborting() {
        // The flag is volatile so the loop in sortSide sees the change from whichever thread runs
        // it.
        stopped  = true;
    }

    private volatile boolean stopped = false;
    
    private static DKULogger logger = DKULogger.getLogger("dip.upsert.builtin");
    
    private UpsertRecipePayloadParams params;
}
