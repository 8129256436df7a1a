/*
 * Copies the selected input partitions to the output on a single thread, letting a
 * partition-mapping streamer route each row to its output partition. run pushes every row of the
 * selected partitions into the streamer's output and then marks the end of the rows. init turns an
 * overwrite request into an append for the base class and clears all output data itself, so the
 * output starts empty and the streamer appends into it.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.stream.PartitionMappingStreamer;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.google.common.collect.Lists;

import java.util.List;

public class RepartitioningSingleThreadAnyToAny extends SISORecipeExecutor {

    @Override
    public void run() throws Exception {
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();
        PartitionMappingStreamer streamer = new PartitionMappingStreamer(authCtx, outputDS, scf, warnContext);
        ProcessorOutput out = streamer.getAsOutput();
        StreamableDatasetSelection sel = StreamableDatasetSelection.full();
        // Restricts the full selection to the partitions this run was given as input.
        sel.withSelectedPartitions(inputPartitions);
        UniversalSingleThreadPusher.push(authCtx, inputDS, sel, out, scf, srf);
        // Called once push has returned, to signal that no more rows will come.
        out.lastRowEmitted();
    }

    @Override
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception {
        boolean clearAllData;
        // Only OVERWRITE is rewritten; any other mode reaches the base class unchanged and no data
        // is cleared.
        if (writeMode == Output.WriteMode.OVERWRITE) {
            clearAllData = true;
            writeMode = Output.WriteMode.APPEND;
        } else {
            clearAllData = false;
        }
        super.init(activity, writeMode);
        // Clearing happens after super.init has run, and the handler is closed as soon as the data
        // is cleared.
        if (clearAllData) {
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, outputDS)) {
                dh.clearAllData();
            }
        }
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }
}
