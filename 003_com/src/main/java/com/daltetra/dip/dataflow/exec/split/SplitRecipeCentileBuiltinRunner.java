/*
 * Runs a centile split in the built-in engine as a chain of threaded stages. prepareStages
 * appends, in this order, an optional distinct-rows stage, an optional pre-filter stage and an
 * optional computed-columns stage. pipeOutputWithNewVariables links each one to a fresh stream
 * that becomes the next stage's input. The final SorterAndCentileThread sorts all rows by the
 * centile orders, spilling to the temp directory. It then gives each centile output its share of
 * rows in sorted order and sends the rest to the default output.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplitRecipeCentileBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {
    
    private SplitRecipePayloadParams params;
    /**
     * Tail of the chain under construction: the factories and stream the next added stage must
     * read from.
     */
    private ColumnFactory lastCf;
    private RowFactory lastRf;
    private RowInputStream lastInput;
    
    public SplitRecipeCentileBuiltinRunner(JobActivity activity, SplitRecipePayloadParams params) {
        super(activity, false);
        this.params = params;
    }

    @Override
    protected List<AbstractInitializedRunner.Output> prepareStages(File tempDirectory) throws Exception {
        // These asserts only run with assertions enabled; otherwise a missing "main" input or
        // output fails on the get calls below.
        assert inputs.containsKey("main"); 
        assert !inputs.get("main").isEmpty();
        assert outputs.containsKey("main");
        assert !outputs.get("main").isEmpty();
        
        AbstractInitializedRunner.Input mainInput = inputs.get("main").get(0);
        List<AbstractInitializedRunner.Output> outputsMain = outputs.get("main");
        
        lastCf = mainInput.cf;
        // The first stage reads the main input with its column factory but no row factory; later
        // stages get the row factory created by pipeOutputWithNewVariables.
        lastRf = null;
        lastInput =  mainInput.is;

        // Distinct runs before the row filter, and only when a pre-filter description exists with
        // its distinct flag set.
        if (params.preFilter != null && params.preFilter.distinct) {                
            ComputationStage distinctStage =
                    new KeepDistinctRowsThread(mainInput.schema, new File(tempDirectory, "prefilter"));
            
            distinctStage.setInputFactories(lastCf, lastRf, lastInput);            
            pipeOutputWithNewVariables(distinctStage);
            stages.add(distinctStage);
        }
        
        if (FilterDescUtils.willFilter(params.preFilter)) {
            GrelExpression preFilterExpression = FilterDescUtils.getGrelFilterExpression(params.preFilter);
    
            ComputationStage preFilterStage = new FilteringThread(preFilterExpression);            
            preFilterStage.setInputFactories(lastCf, lastRf, lastInput);            
            pipeOutputWithNewVariables(preFilterStage);
            stages.add(preFilterStage);
        }
        
        // Built from the input schema so the sorter knows every column it will receive, including
        // those added by the computed-columns stage.
        Schema schemaAfterComputedCols = new Schema(mainInput.schema);
        if(params.hasComputedColumns()) {
            ComputationStage computedColumnsStage = new ComputedColumnsThread(params.computedColumns);            
            computedColumnsStage.setInputFactories(lastCf, lastRf, lastInput);            
            pipeOutputWithNewVariables(computedColumnsStage);
            stages.add(computedColumnsStage);
            
            // Augment the schema used by the sorter to understand the new columns
            for(ComputedColumn cc: params.computedColumns) {
                // Without these columns in the schema, the sorter could not sort on or spill the
                // computed values.
                schemaAfterComputedCols.addColumn(cc.name, Type.forName(cc.type));
            }
        }
        
        SorterAndCentileThread sorterAndCentileThread 
            = new SorterAndCentileThread(new File(tempDirectory, "sorter"), schemaAfterComputedCols, mergeSortParams, 
                params.centileOrders, params.centileSplits, params.defaultOutputDataset, outputsMain);

        
        sorterAndCentileThread.setInputFactories(lastCf, lastRf, lastInput);
        // Must be set before the stage runs; it decides whether computed columns are stripped from
        // rows before writing.
        sorterAndCentileThread.setComputedColumns(params.computedColumns, params.writeComputedColumnsInOutput);
        // outputs are set by SorterAndCentileThread constructor
        sorterAndCentileThread.setOutputFactories(outputsMain.get(0).cf, outputsMain.get(0).rf, null);
        stages.add(sorterAndCentileThread);

        return outputsMain;
    }
    
    /**
     * Gives the stage a fresh stream to write into, then makes that stream and its factories the
     * chain tail, so the next stage added reads this stage's output.
     */
    private void pipeOutputWithNewVariables(ComputationStage stage) {
        StreamColumnFactory nextCf = new StreamColumnFactory();
        StreamRowFactory nextRf = new StreamRowFactory();
        UniversalSingleThreadPuller.Stream nextStream = new UniversalSingleThreadPuller.Stream();            
        stage.setOutputFactories(nextCf, nextRf, nextStream);
        
        lastCf = nextCf;
        lastRf = nextRf;
        lastInput = nextStream;
    }
    
    /**
     * Final stage: sorts every incoming row, then distributes rows in sorted order across centile
     * outputs and finally the default output.
     */
    private class SorterAndCentileThread extends ComputationStage {
        
        private ColumnFactory inputCf;
        private RowInputStream input;
        private ColumnFactory outputCf;
        private RowFactory outputRf;
        /**
         * Holds the failure reported by getException; set on ordinary failures, or when cleanup
         * after an interruption itself fails.
         */
        private Throwable exception;
        private List<Sorter.SortSpec> specs;
        private List<ComputedColumn> computedColums;
        private boolean writeComputedColumnsInOuptut;
        private final List<CentileOutput> centileOutputs;
        private final ProcessorOutput defaultProcessorOutput;
        
        /**
         * One-based position of the current row in sorted order during distribution, compared
         * against the cumulative offset.
         */
        private long rowCount = 0;
        
        /**
         * One share of the split. A null processorOutput means no output matched the name, so that
         * share's rows are counted but dropped.
         */
        private class CentileOutput {
            ProcessorOutput processorOutput;
            float share;
            long targetRecords;
            
            CentileOutput(SplitRecipePayloadParams.ShareSplitDesc split, List<AbstractInitializedRunner.Output> outputs) {
                processorOutput = buildProcessorOutput(findOutput(split.outputDatasetFullName, outputs));
                share = split.share;
            }
            
            public void setTargetRecords(long totalRecords) {
                // Rounds up, so each share gets at least its exact percentage. With share 30 and
                // 10 rows the target is 3; with share 33 it is ceil(3.3) = 4. Targets can sum
                // above the total (33, 33, 34 of 10 rows gives 4, 4, 4), and the later outputs
                // then receive fewer rows.
                targetRecords = (long) Math.ceil((share * totalRecords) / 100.0F);
            }
        }
        
        /**
         * Linear search by output name; returns null when no output matches, which leaves that
         * share without a writer.
         */
        AbstractInitializedRunner.Output findOutput(String outputName, List<AbstractInitializedRunner.Output> outputs) {
            for (AbstractInitializedRunner.Output o : outputs) {
                if(o.name.equals(outputName)) {
                    return o;
                }
            }
            return null;
        }
        
        ProcessorOutput buildProcessorOutput(AbstractInitializedRunner.Output output) {
            if (output == null) {
                return null;
            }
            return new ProcessorOutputToSIP(output.out);
        }
        
        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            inputCf = cf;
            this.input = input;
        }

        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            outputCf = cf;
            outputRf = rf;
        }

        public void setSpecs(List<SplitRecipePayloadParams.Order> orders) {
            specs = new ArrayList<Sorter.SortSpec>();
            for(SplitRecipePayloadParams.Order order : orders) {
                // The recipe's "desc" flag is inverted into the sorter's "ascending" flag.
                specs.add(new Sorter.SortSpec(order.column, ! order.desc)); // recipe "asc" means sorter "ascending"
            }
        }
        
        void setComputedColumns(List<ComputedColumn> computedColums, boolean writeComputedColumnsInOuptut) {
            this.computedColums = computedColums;
            this.writeComputedColumnsInOuptut = writeComputedColumnsInOuptut;
        }
        
        /**
         * Removes computed columns from the row itself, resolving each name through the input
         * column factory, and returns that same row.
         */
        Row getOutputRow(Row intermediateRow) {
            if (writeComputedColumnsInOuptut) {
                // Simple case, everything already in the row
                return intermediateRow;
            } else {
                // Must remove all computed columns but keep all other columns
                if(computedColums == null || computedColums.isEmpty()) {
                    return intermediateRow; // no computed columns at all
                } else {
                    for(ComputedColumn cc: computedColums) {
                        intermediateRow.delete(inputCf.column(cc.name));
                    }
                    return intermediateRow;
                }
            }
        }
        
        public SorterAndCentileThread(File folder, Schema inputSchema, Sorter.MergeSortParams mergeSortParams, 
                            List<SplitRecipePayloadParams.Order> orders, List<SplitRecipePayloadParams.ShareSplitDesc> centileSplits, String defaultOutputName,
                            final List<AbstractInitializedRunner.Output> outputsMain) {
            this.inputSchema = inputSchema;
            this.folder = folder;
            this.mergeSortParams = mergeSortParams;
            
            // Outputs keep the order of centileSplits, so the first split receives the
            // lowest-sorted rows.
            centileOutputs = new ArrayList<>(centileSplits.size());
            for(SplitRecipePayloadParams.ShareSplitDesc split : centileSplits) {
                centileOutputs.add(new CentileOutput(split, outputsMain));
            }
            
            // May be null when no output has the default name, in which case rows beyond all
            // centile targets are dropped.
            defaultProcessorOutput = buildProcessorOutput(findOutput(defaultOutputName, outputsMain));
            setSpecs(orders);
        }
        
        final private Schema inputSchema;
        final private File folder;
        
        final private Sorter.MergeSortParams mergeSortParams;
        
        @Override
        public void run() {
            Sorter sorter = null;
            try { 

                try (SpilledRowsStorage storage = new SpilledRowsStorage(folder,
                        SpilledRowsStorage.factoryColumnsOfSchema(inputCf, inputSchema),
                        mergeSortParams)) {
                    
                    // Rows are created with the output factories so they can be passed straight to
                    // the outputs after sorting.
                    sorter = new Sorter(specs, inputSchema, inputCf, storage, outputRf, outputCf, mergeSortParams);

                    Row r ;
                    long totalRowCount = 0;

                    while ((r = input.next()) != null) {
                        sorter.emitRow(r);
                        ++ totalRowCount;
                    }
                    // Both end signals are given before sorter.read(), so reading only starts once
                    // every row is stored.
                    sorter.lastRowEmitted();
                    storage.doneWriting();

                    logger.info("Sorting phase done, now iterating");

                    // Targets would all be 0 here; the outputs still receive their end markers so
                    // downstream writers complete. Returning inside the try still closes the
                    // storage.
                    if(totalRowCount == 0) {
                        // Empty input: nothing to write, only the end markers
                        for(CentileOutput output : centileOutputs) {
                            if (output.processorOutput != null) {
                                output.processorOutput.lastRowEmitted();
                            }
                        }
                        if (defaultProcessorOutput != null) {
                            defaultProcessorOutput.lastRowEmitted();
                        }
                        return;
                    }

                    for(CentileOutput output : centileOutputs) {
                        output.setTargetRecords(totalRowCount);
                    }

                    SortedRowsIterator sortedInput = sorter.read();
                    int currentOutputIndex = 0;
                    CentileOutput currentOutput =  centileOutputs.get(currentOutputIndex);
                    boolean finishedTreatingOutputs = false;
                    // offset is the cumulative upper bound of row positions assigned so far,
                    // starting with the first output's target.
                    long offset = currentOutput.targetRecords;

                    RowAndSortMark intermediateRow = sortedInput.next();
                    while(intermediateRow != null) {
                        rowCount ++;

                        // Several outputs may be advanced for one row, skipping outputs with a zero target.
                        while(! finishedTreatingOutputs && rowCount > offset ) {
                            if (currentOutputIndex < centileOutputs.size() - 1) {
                                currentOutputIndex ++;
                                currentOutput = centileOutputs.get(currentOutputIndex);
                                offset += currentOutput.targetRecords;
                            } else {
                                finishedTreatingOutputs = true;
                            }
                        }

                        if (! finishedTreatingOutputs) { 
                            if (currentOutput.processorOutput != null) {
                                currentOutput.processorOutput.emitRow(getOutputRow(intermediateRow.row.row));
                            }
                        } else {
                            if (defaultProcessorOutput != null) {
                               defaultProcessorOutput.emitRow(getOutputRow(intermediateRow.row.row));
                            }
                        }
                        intermediateRow = sortedInput.next();
                    }

                    // Every centile output gets its end marker, including ones that received no
                    // rows.
                    for(CentileOutput output : centileOutputs) {
                        if (output.processorOutput != null) {
                            output.processorOutput.lastRowEmitted();
                        }
                    }

                    if (defaultProcessorOutput != null) {
                        defaultProcessorOutput.lastRowEmitted();
                    }
                }
            } catch (InterruptedException e) {
                try {
                    if(sorter != null) {
                        // Cleanup after an interruption; any failure here is recorded rather than
                        // thrown.
                        sorter.cancel(); // cleans up allocated resources
                    }
                    for(CentileOutput fo : centileOutputs) {
                        if (fo.processorOutput != null) {
                            fo.processorOutput.cancel();
                        }
                    }
                    if (defaultProcessorOutput != null) {
                        defaultProcessorOutput.cancel();
                    }
                } catch (Exception e1) {
                    exception = e1;
                }
                // Restores the interrupt flag cleared by the catch so code higher up still sees
                // the interruption. A clean cancellation leaves exception null.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Sort stage failed", e);
                // Stops the other stages first. Each cleanup below is attempted independently and
                // only logged on failure, so one failing cancel does not block the rest.
                interruptStages(); // downstream should close up their own resources
                if (sorter != null) {
                    try {
                        sorter.cancel(); // cleans up allocated resources
                    } catch(Exception e2) {
                        logger.warn("Failed to cleanup sorter", e2);
                    }
                }
                for(CentileOutput fo : centileOutputs) {
                    if (fo.processorOutput != null) {
                        try {
                            fo.processorOutput.cancel();
                        } catch(Exception e2) {
                            logger.warn("Failed to cleanup outputs", e2); // but in that case, we can't do much
                        }
                    }
                }
                if (defaultProcessorOutput != null) {
                    try {
                        defaultProcessorOutput.cancel();
                    } catch(Exception e2) {
                        logger.warn("Failed to cleanup outputs", e2); // but in that case, we can't do much
                    }
                }
                // Recorded last so the original failure, not a cleanup error, is what getException
                // reports.
                exception = e;
            }
        }
        
        @Override
        public Throwable getException() {
            return exception;
        };
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.split");

}
