/*
 * Loads a dataset's records into an in-memory table on the calling thread, applying the sampling
 * method chosen in a selection. push() fills in a read ordering from the dataset defaults when
 * needed and opens a handler. It then picks the splits to read, either those matching an input
 * filter or the handler's single split. Last, it builds a chain of processor outputs that ends at
 * the table: an optional in-memory filter, then a sampler, then the appending output. The
 * extraction limit passed to pushSplits is adjusted per method, so the handler reads every record
 * whenever sampling happens in memory. setDatasetSelection must be called before push, and push
 * expects finalOutput to still be null.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datalayer.utils.ColumnRebalanceApproximateProcessorOutput;
import com.daltetra.dip.datalayer.utils.ColumnSamplingProcessorOutput;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datalayer.utils.LastRecordsSamplingProcessorOutput;
import com.daltetra.dip.datalayer.utils.LimitProcessorOutput;
import com.daltetra.dip.datalayer.utils.RandomRatioSamplingProcessorOutput;
import com.daltetra.dip.datalayer.utils.ReservoirSamplingProcessorOutput;
import com.daltetra.dip.datalayer.utils.StratifiedReservoirSamplingProcessorOutput;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetOrdering;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.stream.StreamOrientedDatasetHandler;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

public class SingleThreadPusherToMemTable extends AbstractSingleThreadPusher{
    
    private static final Logger logger = Logger.getLogger("dku.input.push");

    /**
     * push may overwrite this selection's ordering field, so the caller's selection object is
     * changed by a push.
     */
    private DatasetSelectionToMemTable originalSelection;
    private final MemTable table;
    /**
     * Set once by push; the assert at the top of push requires it to be null, so each instance
     * supports a single push when assertions are enabled.
     */
    private ProcessorOutput finalOutput;
        
    public SingleThreadPusherToMemTable(AuthCtx authCtx, Dataset dataset, MemTable table) {
        this(authCtx, dataset, table, false);
    }

    public SingleThreadPusherToMemTable(AuthCtx authCtx, Dataset dataset, MemTable table, boolean countProcessedRows) {
        super(authCtx, dataset, table, table, countProcessedRows);
        this.table = (MemTable) table;
    }
        
    public void setDatasetSelection(DatasetSelectionToMemTable selection) throws Exception {
        this.originalSelection = selection;
    }
        
    public boolean push() throws Exception {
        assert(finalOutput == null);
        assert(originalSelection != null);

        DatasetHandler.DatasetMeta<?,?> meta = DatasetHandlerFactory.getMeta(dataset);
        // A dataset-level default ordering is used only when the selection has none enabled and
        // the dataset type supports ordered reads; the deep copy keeps later changes to the
        // selection out of the dataset model.
        if (!originalSelection.ordering.enabled && meta.supportsReadOrdering()) {
            originalSelection.ordering = (DatasetOrdering) JSON.deepCopy(dataset.getModel().readWriteOptions.defaultReadOrdering);
            logger.info("Using ordering from dataset: " + JSON.log(originalSelection.ordering));
        }
        
        finalOutput = new MemTableAppendingOutput(table);
        // Caps the bytes the table output may hold at the selection's maxStoredBytes.
        finalOutput.setMaxMemoryUsed(originalSelection.maxStoredBytes);
        
        // try-with-resources closes the handler on every exit, including the early return when no
        // split matches the filter.
        try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)) {
            InputFilter ifilter = buildInputFilter(originalSelection);
            
            // If an input ifilter is present, we need to pull only from relevant splits
            List<? extends InputSplit> splits;
            FilterProcessorOutput filterOutput = null;
    
            if (ifilter != null) {
                FilterResultWithSplits result = handler.getFilterSplits(ifilter);
    
                if (result.getSplits().isEmpty()) {
                    // No split can contain matching rows, so nothing is appended and the push
                    // counts as successful.
                    return true;
                }
    
                splits = result.getSplits();
                // if the filter is not handled by the splits, we need to do a post-processing filtering in memory 
                filterOutput = buildUnpluggedFilterOutput(ifilter, result);
            } else {
                // Without a filter the whole dataset is read through the handler's single split; a
                // handler that is neither row- nor stream-oriented ends the push with an Error.
                if (handler instanceof RowOrientedDatasetHandler)
                    splits = Lists.newArrayList(((RowOrientedDatasetHandler)handler).getSingleSplit());
                else if (handler instanceof StreamOrientedDatasetHandler)
                    splits = Lists.newArrayList(((StreamOrientedDatasetHandler)handler).getSingleSplit());
                else
                    throw new Error("Impossible");
            }
            
            ProcessorOutput pushOutput;

            // Starts from the selection's record and uncompressed-byte caps; most cases below set
            // maxRecords to -1, as FULL does, so the handler reads every record and the in-memory
            // chain does the selecting.
            ExtractionLimit pushLimit = new ExtractionLimit(originalSelection.maxRecords, originalSelection.maxReadUncompressedBytes);
            pushLimit.ordering = originalSelection.ordering;
            pushLimit.samplingMethod = originalSelection.samplingMethod;
            pushLimit.samplingRatio = originalSelection.targetRatio;
            pushLimit.samplingSeed = originalSelection.seed;
            logger.info("MSTP: push selection.method= " + originalSelection.samplingMethod + " records= " + originalSelection.maxRecords
                      + " order=" + JSON.log(pushLimit.ordering));
            
            switch(originalSelection.samplingMethod) {
                case FULL:
                    pushLimit.maxRecords = -1;
                    pushOutput = filterIfNeeded(filterOutput, finalOutput);
                    break;
                // Without a filter, the handler's own record cap yields the first N rows. With a
                // filter, the cap moves after the filter: if the handler stopped after 100 raw
                // rows and only 1 in 10 matched, about 10 rows would arrive instead of 100.
                case HEAD_SEQUENTIAL:
                    if (filterOutput == null) {
                        pushOutput = finalOutput;
                    } else {
                        pushLimit.maxRecords = -1;
                        filterOutput.setDownstream(new LimitProcessorOutput(finalOutput, originalSelection.maxRecords));
                        pushOutput = filterOutput;
                    }
                    break;
                case TAIL_SEQUENTIAL:
                    // The tail cannot be known until the end, so every record is read and
                    // LastRecordsSamplingProcessorOutput keeps the last maxRecords. It writes
                    // straight to the table rather than to finalOutput, so it gets its own memory
                    // cap.
                    pushLimit.maxRecords =-1;
                    {
                        ProcessorOutput processorOutput = new LastRecordsSamplingProcessorOutput(table, (int) originalSelection.maxRecords);
                        processorOutput.setMaxMemoryUsed(originalSelection.maxStoredBytes);
                        pushOutput = filterIfNeeded(filterOutput, processorOutput);
                    }
                    break;
                case RANDOM_FIXED_RATIO:
                    pushLimit.maxRecords = -1;
                    ProcessorOutput randomOut;
                    // When the handler can apply the sampling itself, rows arrive already sampled
                    // and go straight to the table; wasSamplingPushedDownToDB records which path
                    // was taken.
                    if (handler.handlesSamplingMethodDuringPush(pushLimit)) {
                        wasSamplingPushedDownToDB = true;
                        randomOut = finalOutput;
                    } else {
                        randomOut = new RandomRatioSamplingProcessorOutput(finalOutput, originalSelection.targetRatio, originalSelection.seed);
                    }
                  
                    pushOutput = filterIfNeeded(filterOutput, randomOut);
                    break;
                case RANDOM_FIXED_RATIO_EXACT:
                    // do two pass to count the number of record, and then push exact number of records
                    pushLimit.maxRecords = -1;
                    ProcessorOutput exactRandomProcessorOutput;
                    if (handler.handlesSamplingMethodDuringPush(pushLimit)) {
                        wasSamplingPushedDownToDB = true;
                        exactRandomProcessorOutput = finalOutput;
                        pushOutput = filterIfNeeded(filterOutput, exactRandomProcessorOutput);
                    } else {
                        // The in-memory path counts matching records in a first pass and turns the
                        // ratio into a reservoir size. For example, ratio 0.1 over 1005 records
                        // gives ceil(100.5) = 101 records.
                        long totalRecords = nbRecordsWithFilter(authCtx, dataset, ifilter);
                        int targetRecords = (int) Math.ceil(originalSelection.targetRatio * totalRecords);

                        // With a filter, the reservoir sits downstream of it, so only matching
                        // rows compete for its slots; the reservoir writes to the table directly.
                        if (filterOutput != null) {
                            exactRandomProcessorOutput = new ReservoirSamplingProcessorOutput(table, targetRecords, originalSelection.seed);
                            exactRandomProcessorOutput.setMaxMemoryUsed(originalSelection.maxStoredBytes);
                            filterOutput.setDownstream(exactRandomProcessorOutput);
                            pushOutput = filterOutput;
                        } else {
                            pushOutput = new ReservoirSamplingProcessorOutput(table, targetRecords, originalSelection.seed);
                            pushOutput.setMaxMemoryUsed(originalSelection.maxStoredBytes);
                        }
                    }
                    break;
                case RANDOM_FIXED_NB:
                    ProcessorOutput sampler;
                    // Here the pushdown check runs before maxRecords is cleared, so the handler
                    // sees the record cap. The cap is lifted only when sampling falls back to
                    // memory.
                    if (handler.handlesSamplingMethodDuringPush(pushLimit)) {
                        wasSamplingPushedDownToDB = true;
                        sampler = finalOutput;
                    } else {
                        pushLimit.maxRecords = -1;
                        sampler = buildOutputForRandomNb(originalSelection, ifilter, finalOutput);
                    }
                   
                    pushOutput = filterIfNeeded(filterOutput, sampler);
                    break;
                case RANDOM_FIXED_NB_EXACT:
                    ProcessorOutput exactSampler;
                    if (handler.handlesSamplingMethodDuringPush(pushLimit)) {
                        wasSamplingPushedDownToDB = true;
                        exactSampler = finalOutput;
                    } else {
                        pushLimit.maxRecords = -1;
                        // The reservoir keeps exactly maxRecords rows, fewer if fewer arrive, and
                        // holds them until the end of the push.
                        exactSampler = new ReservoirSamplingProcessorOutput(table, (int) originalSelection.maxRecords, originalSelection.seed);
                        exactSampler.setMaxMemoryUsed(originalSelection.maxStoredBytes);
                    }

                    pushOutput = filterIfNeeded(filterOutput, exactSampler);
                    break;
                case COLUMN_BASED:
                    pushLimit.maxRecords = -1;
                    ColumnSamplingProcessorOutput samplerToFinal = buildOutputForColumnBased(originalSelection, ifilter, finalOutput);
                    // The column sampler reports its warnings into the pusher's shared warnings
                    // context.
                    samplerToFinal.setWarningsContext(warningsContext);
                    pushOutput = filterIfNeeded(filterOutput, samplerToFinal);
                    break;
                case STRATIFIED_TARGET_NB_EXACT:
                    // column based reservoir
                    pushLimit.maxRecords = -1;
                    // Stratified sampling needs the per-value counts of the selected column before
                    // any row is pushed, so buildCountMap runs first with the same input filter.
                    CountMap<String> map = buildCountMap(authCtx, dataset, ifilter, -1, originalSelection.column);
                    StratifiedReservoirSamplingProcessorOutput reservoirsToFinal = new StratifiedReservoirSamplingProcessorOutput(table, originalSelection.column, (int)originalSelection.maxRecords, map, originalSelection.seed);
                    reservoirsToFinal.setMaxMemoryUsed(originalSelection.maxStoredBytes);
                    reservoirsToFinal.setWarningsContext(warningsContext);
                    pushOutput = filterIfNeeded(filterOutput, reservoirsToFinal);
                    break;
                case STRATIFIED_TARGET_RATIO_EXACT:
                    // column based reservoir with ratios
                    pushLimit.maxRecords = -1;
                    CountMap<String> countMap = buildCountMap(authCtx, dataset, ifilter, -1, originalSelection.column);
                    ProcessorOutput ratiosOut = new StratifiedReservoirSamplingProcessorOutput(table, originalSelection.column, originalSelection.targetRatio, countMap, originalSelection.seed);
                    ratiosOut.setMaxMemoryUsed(originalSelection.maxStoredBytes);
                    pushOutput = filterIfNeeded(filterOutput, ratiosOut);
                    break;
                case CLASS_REBALANCE_TARGET_NB_APPROX:
                    pushLimit.maxRecords = -1;
                    CountMap<String> columnToCount = buildCountMap(authCtx, dataset, ifilter, -1, originalSelection.column);
                    // The approximate rebalancer forwards rows to finalOutput and also receives
                    // the inherited cf field.
                    ProcessorOutput rebalanceOut = new ColumnRebalanceApproximateProcessorOutput(finalOutput, cf, originalSelection.column, originalSelection.maxRecords, columnToCount, originalSelection.seed);
                    pushOutput = filterIfNeeded(filterOutput, rebalanceOut);
                    break;
                case CLASS_REBALANCE_TARGET_RATIO_APPROX:
                    pushLimit.maxRecords = -1;
                    // Reuses the variables declared in the previous case, which share the switch's
                    // scope.
                    columnToCount = buildCountMap(authCtx, dataset, ifilter, -1, originalSelection.column);
                    rebalanceOut = new ColumnRebalanceApproximateProcessorOutput(finalOutput, cf, originalSelection.column, originalSelection.targetRatio, columnToCount, originalSelection.seed);
                    pushOutput = filterIfNeeded(filterOutput, rebalanceOut);
                    break;
                default:
                    throw new IllegalStateException("Unhandled sampling method: " + originalSelection.samplingMethod);
                    
            }
    
            FutureProgressState state;
            // Progress is reported in records when the selection has a record cap. The total is
            // maxRecordsForDisplay if positive, otherwise pushLimit.maxRecords, which is -1 in
            // each case above that lifted the cap; without a cap, progress is reported by size.
            if(originalSelection.maxRecords > 0) {
                long maxRecords = originalSelection.maxRecordsForDisplay > 0 ? originalSelection.maxRecordsForDisplay : pushLimit.maxRecords;
                state = FutureProgress.pushState("Reading records", maxRecords, FutureProgressState.StateUnit.RECORDS);
            } else {
                state = FutureProgress.pushState("Reading records", -1, FutureProgressState.StateUnit.SIZE);
            }
                
            // The progress state pushed above is popped in finally, even when reading throws.
            try {
                if (countProcessedRows) {
                    // The counting wrapper goes outermost, so it counts rows as they enter the
                    // chain, before filtering or sampling.
                    pushOutput = new CountingProcessorOutput(pushOutput);
                }
                boolean ret = pushSplits(handler, pushOutput, state, splits, pushLimit); 
                // Signals the end of input so the sampling outputs can flush the rows they hold;
                // it is skipped if pushSplits throws.
                pushOutput.lastRowEmitted();
                if (countProcessedRows) {
                    // The cast holds because the wrapper was installed under the same flag.
                    processedRowCount =  ((CountingProcessorOutput) pushOutput).getCount();
                }
                return ret;
            } finally {
                FutureProgress.popState();
            }
        }
    }
}
