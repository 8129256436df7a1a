/*
 * Runs a sampling recipe in the current thread, streaming the input dataset's rows, restricted by
 * the selection, the input partitions and the filter, to a Kafka endpoint instead of a dataset.
 * setFilter and setSelection are expected before run; a missing selection means the whole dataset.
 * The row pushing is the same as in the dataset variant; only the sink differs.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.streaming.endpoints.kafka.ToKafkaStreamer;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.List;

public class SingleThreadAnyToKafkaSamplingExecutor extends SISORecipeExecutor implements SamplingRecipeExecutor {

    private FilterDesc filterDesc;
    private StreamableDatasetSelection selection;

    @Override
    public void setFilter(FilterDesc filterDesc) {
        this.filterDesc = filterDesc;
    }

    @Override
    public void setSelection(StreamableDatasetSelection selection) {
        this.selection = selection;
    }

    @Override
    public void run() throws Exception {
        StreamColumnFactory cf = new StreamColumnFactory();
        StreamRowFactory rf = new StreamRowFactory();
        // The streamer is initialised before being wrapped, so it is ready when the first row
        // arrives.
        ToKafkaStreamer streamer = new ToKafkaStreamer(authCtx, outputSE, cf, activity.warnContext);
        streamer.init();
        // Adapts the Kafka streamer to the ProcessorOutput interface that the pusher writes to.
        ProcessorOutput out= new ProcessorOutputToSIP(streamer);

        if (this.selection == null) {
            this.selection = StreamableDatasetSelection.full();
        }
        // Works on a deep copy, so setting partitions and the filter leaves the caller's selection
        // object unchanged.
        this.selection = (StreamableDatasetSelection) JSON.deepCopy(this.selection); // work on a copy of the given selection
        this.selection.withSelectedPartitions(inputPartitions);
        this.selection.filter = filterDesc;

        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, inputDS, out, cf, rf);
        pusher.setWarningsContext(warnContext);
        pusher.setDatasetSelection(selection);
        pusher.push();

        // The end of the data is signalled only after every row has been pushed.
        out.lastRowEmitted();
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        // All work happens in run, so there are no separate runnables.
        return Lists.newArrayList();
    }
}
