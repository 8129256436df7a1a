/*
 * Runs a recipe that reads one dataset and writes one dataset. It resolves the subgraph's single
 * source and target datasets, settles the write mode of the recipe's "main" output, and opens a
 * writer on the target partition and a pull stream over the chosen input partitions. Both streams
 * then go to the subclass's processInputOutput. After that returns, the writer is post-processed,
 * and the input stream is cancelled whether processing succeeded or failed. run reads activity and
 * recipe, so both must be assigned before it is called; datasetsDAO and authCtxService are
 * injected by Spring.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

/** Base class for single input, single output recipe runner
 * exposes processInputOutput() */
public abstract class SISORecipeRunner implements FlowRunnable, Initializable {

    /**
     * Supplies the subgraph, the source and target partitions and the warning context used
     * throughout run.
     */
    protected JobActivity activity;
    protected FlowRecipe recipe;

    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired private JobAuthCtxService authCtxService;

    @Override
    public void run() throws Exception {
        FlowDataset inputFD = activity.getSubgraph().getSingleSourceDataset();
        FlowDataset outputFD = activity.getSubgraph().getSingleTargetDataset();
        Dataset inputDS = inputFD.getMandatory(datasetsDAO);
        Dataset outputDS = outputFD.getMandatory(datasetsDAO);

        Schema input_schema = inputDS.getSchema();

        // Starts as a full selection and is narrowed below to the activity's source partitions
        // when the input is partitioned.
        StreamableDatasetSelection ds = StreamableDatasetSelection.full();
        StreamColumnFactory cf = new StreamColumnFactory();
        StreamRowFactory rf = new StreamRowFactory();

        // The write mode is taken from the output named "main", which this runner treats as its
        // only output.
        Output.WriteMode writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();
        try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDS)) {
            // The handler is opened only for this check and a possible clear, and
            // try-with-resources closes it before the writer is created.
            if (writeMode == Output.WriteMode.OVERWRITE && ! outputDatasetHandler.outputHandlesClear()) {
                // Other handler types get no clearing here, yet the mode still becomes APPEND.
                if (outputDatasetHandler instanceof AbstractFSDatasetHandler) {
                    ((AbstractFSDatasetHandler) outputDatasetHandler).clearPartitions(Arrays.asList(activity.getSubgraph().getTargetPartition(outputFD)));
                }
                // The dataset handler does not clear the output itself, so it is wiped here
                // and the write then switches to append
                writeMode = Output.WriteMode.APPEND;
            }
        }

        // Uses writeMode after the possible switch from OVERWRITE to APPEND, so the clearing block
        // above must run first.
        ToDatasetStreamer output = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDS, activity.getSubgraph().getTargetPartition(outputFD), cf, activity.warnContext, writeMode);
        SingleInputRowProcessor out = output.getAsProcessor();

        // For partitioned input the selection becomes SELECTED with the ids of this activity's
        // source partitions; unpartitioned input keeps the full selection.
        if (inputDS.getPartitioningSchema().isPartitioned()) {
            ds.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
            ds.selectedPartitions = new ArrayList<>();
            for (Partition p : activity.getSubgraph().getSourcePartitions(inputFD)) {
                ds.selectedPartitions.add(p.id());
            }
        }
        // ds is passed here, so the partition selection must be complete before this call.
        RowInputStream is = UniversalSingleThreadPuller.pull(authCtxService.getAuthCtx(), inputDS, ds, cf, activity.warnContext);

        // Passed empty to processInputOutput.
        Schema outputSchema = new Schema();
        assert(input_schema != null);

        try {
            // The same column factory is passed as both the input and the output factory.
            processInputOutput(is, out, cf, cf, input_schema, outputSchema, rf);

            // Reached only when processing returns normally; on an exception the finally block
            // still cancels the input.
            out.postProcess();
        } finally {
            // Stops the background push, which otherwise blocks on a full queue once reading stops.
            ((UniversalSingleThreadPuller.Stream) is).cancel();
        }
    }



    /**
     * Subclasses read rows from is and push results to output; run calls output.postProcess()
     * itself once this returns normally.
     */
    public abstract void processInputOutput(RowInputStream is, SingleInputRowProcessor output, ColumnFactory icf, ColumnFactory ocf, Schema inputSchema, Schema outputSchema, RowFactory rf) throws Exception;

}
