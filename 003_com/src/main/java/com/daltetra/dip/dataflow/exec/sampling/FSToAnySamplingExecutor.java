/*
 * Copies a file-based input dataset to an output dataset in parallel, optionally passing rows
 * through a filter. init resolves the matching input files, then builds one reader runnable and
 * one split writer per thread, wrapping the writer in a filter output when an enabled, non-blank
 * filter expression is set. run starts the shared control runnable that drives the readers, while
 * the runnables returned by getRunnables do the per-thread streaming. onInterval sums per-thread
 * progress into the source and target status, and onEnd does a final sum and closes the input
 * handler. setFilter and setSelection only take effect if called before init.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.FSSubgraphHelper;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PeriodicObserver;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.stream.ParallelStreamControlRunnable;
import com.daltetra.dip.dataflow.exec.stream.ParallelStreamSlaveRunnable;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.stream.ParallelStreamer;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FSToAnySamplingExecutor extends SISORecipeExecutor 
    implements SamplingRecipeExecutor, PeriodicObserver {
    
    /**
     * maxThreads caps the thread count; zero or a negative value means one thread per matching
     * file.
     */
    public FSToAnySamplingExecutor(int maxThreads) { 
        this.maxThreads = maxThreads;
    }

    /**
     * Reader runnables, one per thread, filled by init; left empty when there are no input files.
     */
    private List<FlowRunnable> runnables = new ArrayList<FlowRunnable>();
    /**
     * Stays null when init bails out on zero files, which makes run do nothing.
     */
    private ParallelStreamControlRunnable control;
    private SerializedJobActivityStatus.SerializedSourceDS sourceStatus;
    private SerializedJobActivityStatus.SerializedTargetDS targetStatus;
    /**
     * Listeners and writers are appended in the same loop, so entry i of each belongs to thread i;
     * onInterval only sums over them.
     */
    private List<InputSplitProgressListener> streamListeners = new ArrayList<>();
    private List<ToDatasetStreamer> writers = new ArrayList<>();
    private FilePartitioner.ResolvedFilesFilterResult filterResult;
    private ParallelStreamer ps;
    private FilterDesc filterDesc;
    private DatasetSelection selection;
    private int maxThreads;
    /**
     * Opened in init, then closed and nulled in onEnd.
     */
    private DatasetHandler datasetHandler;
    
    @Override
    public void setFilter(FilterDesc filterDesc) {
        this.filterDesc = filterDesc;
    }
    
    @Override
    public void setSelection(StreamableDatasetSelection selection) {
        this.selection = selection;
    }

    @SuppressWarnings("resource")
    @Override
    public void init(final JobActivity activity, Output.WriteMode writeMode) throws Exception {
        super.init(activity, writeMode);
        if (filterDesc != null) {
            // The filter is expanded once here, before the per-thread filter outputs are built
            // from it.
            filterDesc = expandFilter(filterDesc);
        }
        
        datasetHandler =  DatasetHandlerFactory.build(authCtx, inputDS);
        // The cast requires the input dataset handler to be file-based, since ParallelStreamer is
        // given the FS handler.
        AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) datasetHandler;
        filterResult = FSSubgraphHelper.getInputFiles(authCtx, inputPartitions, inputDS);
        // Stats are switched to per-file with global progress; the totals themselves are filled
        // later by onInterval.
        sourceStatus = activity.getSourceStatus(inputDS.getFullName()); 
        sourceStatus.statsType = SerializedJobActivityStatus.SourceStatsType.FILES_WITH_GLOBAL_PROGRESS;
        targetStatus = activity.getTargetStatus(outputDS.getFullName());

        // With no matching files, a zero-row write is still performed on the output partition with
        // the current write mode, and no runnables or control are created.
        if (filterResult.getAllPaths().size() == 0) {
            logger.warn("No file to process, bailing out");
            try(DatasetHandler outputHandler =  DatasetHandlerFactory.build(authCtx, outputDS)) {
                DatasetUtils.performWriteOfZeroRows(outputHandler, outputPartition,  activity.warnContext, this.writeMode);
            }
            return;
        }

        // Example: 10 matching files with maxThreads 4 gives 4 threads; with maxThreads 0 or 20 it
        // stays at 10.
        int threads = filterResult.getAllPaths().size();
        logger.info("Potential threadability " + threads);
        if (maxThreads > 0 && maxThreads < threads) {
            threads = maxThreads;
        }
        logger.info("Actual threadability " + threads);
        
        // One column factory is shared by all writers and filters, while each thread gets its own
        // row factory.
        StreamColumnFactory scf = new StreamColumnFactory();
        ps = new ParallelStreamer(fsdh, filterResult.matchingFilePartitions, threads);
        control = new ParallelStreamControlRunnable(ps);
        for(int i = 0; i < threads; ++i) {
            StreamRowFactory srf = new StreamRowFactory();
            final ParallelStreamSlaveRunnable from = new ParallelStreamSlaveRunnable(authCtx, inputDS, ps.getRunner(i), warnContext);
            streamListeners.add(from.listener);
            
            // Each thread writes to its own split index i of the output partition, so threads
            // never share a writer.
            ToDatasetStreamer to = ToDatasetStreamer.newToSpecificSplit(authCtx, outputDS, outputPartition, i, scf, warnContext, this.writeMode);
            writers.add(to);

            ProcessorOutput out = to.getAsOutput();

            // Any selection whose sampling method is not FULL aborts init, so this executor only
            // does full reads.
            if(selection != null && selection.samplingMethod != SamplingParam.SamplingMethod.FULL) {
                throw new NotImplementedException("Multithreaded FS to any executor does not support sampling");
            }
            // The filter wraps the writer only when it is enabled and its expression is non-blank;
            // otherwise rows go straight to the writer.
            if (filterDesc != null && filterDesc.enabled && StringUtils.isNotBlank(FilterDescUtils.getGrelExpression(filterDesc))) {
                out = new FilterProcessorOutput(out, scf, filterDesc, inputDS.getSchema());
            }

            // Rows read by this runner go to its main output, which is either the filter or the
            // writer.
            from.setOutput("main", out);
            from.setFactories(scf, srf);
            runnables.add(from);
        }
    }

    @Override
    public void run() throws Exception {
        // control is null when init found no files or was never run.
        if (control != null) {
            control.run();
        }
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return runnables;
    }

    @Override
    public synchronized void onInterval() throws IOException {
        sourceStatus.totalReadBytes = 0;
        sourceStatus.totalReadRecords = 0;
        for (InputSplitProgressListener listener : streamListeners) {
            sourceStatus.totalReadBytes += listener.getCompressedBytes();
            sourceStatus.totalReadRecords += listener.getReadRecords();
        }
        targetStatus.partition.writtenBytes = 0;
        targetStatus.partition.writtenRecords = 0;
        for (ToDatasetStreamer writer : writers) {
            targetStatus.partition.writtenBytes += writer.getWrittenBytes();
            targetStatus.partition.writtenRecords += writer.writtenRows;
        }
    }

    @Override
    public void onEnd(boolean isSuccess) throws IOException {
         // A final refresh records the last counts before the handler is closed.
         onInterval();
         if(datasetHandler != null) {
             try {
                 datasetHandler.close();
             } finally {
                 datasetHandler = null;
             }
         }
    }
    
    static Logger logger = Logger.getLogger("dku.flow.fstoany");
}
