/*
 * Runs a sampling pass on a single thread. It reads the input dataset through a pusher, restricted
 * by a selection and a filter, and streams the rows into a streaming-endpoint writer. `setFilter`
 * and `setSelection` only store values, so call them before `run` for them to take effect. `run`
 * replaces the `selection` field with a prepared deep copy. `getRunnables` returns an empty list,
 * so all work happens inside `run`.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.List;

public class SingleThreadAnyToSESamplingExecutor extends SISORecipeExecutor implements SamplingRecipeExecutor {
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
        // The writer is resolved through the registry entry for `outputSE`'s kind and must be
        // initialised before it is wrapped as the processor output.
        StreamingEndpointSimpleWriter sip = StreamingEndpointsRegistry.getMeta(outputSE).getSimpleWriter(authCtx, outputSE, cf, warnContext);
        sip.init();
        ProcessorOutputToSIP out = new ProcessorOutputToSIP(sip);
        // With no selection set, the whole dataset is sampled.
        if (selection == null) {
            selection = StreamableDatasetSelection.full();
        }
        // Partitions and filter are set on a deep copy, so the object passed to `setSelection` is
        // left untouched; the field then refers to the copy.
        selection = JSON.deepCopy(selection);
        selection.withSelectedPartitions(inputPartitions);
        // This overwrites any filter already in the selection, including with null when
        // `setFilter` was never called.
        selection.filter = filterDesc;
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, inputDS, out, cf, rf);
        pusher.setWarningsContext(warnContext);
        pusher.setDatasetSelection(selection);
        pusher.push();
        // Signals end of stream once `push` returns; if `push` throws, this is skipped.
        out.lastRowEmitted();
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }
}
