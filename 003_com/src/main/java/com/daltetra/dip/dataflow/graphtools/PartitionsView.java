/*
 * Maps each partitioned dataset in the project to its partition count, keyed by flow graph node
 * id. The count comes from the cached summary held by DatasetMetricsStatusService, not from a
 * fresh computation. getFlowState rebuilds the map on each call and keeps the focus set earlier;
 * setFocus builds the state lazily. Non-partitioned datasets are not in the map. Datasets whose
 * count cannot be read are stored as -1.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PartitionsView extends AbstractFlowTool.FlowView {

    @Autowired
    private DatasetMetricsStatusService datasetMetricsStatusService;

    private PartitionsViewState state;

    public class PartitionsViewState implements AbstractFlowTool.FlowState {
        /**
         * Values are partition counts, or -1 when reading the cached summary failed for that
         * dataset.
         */
        Map<String, Integer> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }

    public PartitionsView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        if(state != null) {
            // preserve focus
            Collection<String> currentFocus = state.focused;
            computeState();
            // The rebuilt state starts with an empty focus, so the previous focus is copied back.
            state.focused = currentFocus;
        } else {
            computeState();
        }
        return state;
    }

    @Override
    public synchronized PartitionsViewState computeState() throws Exception {
        state = new PartitionsViewState();
        try(Transaction tr = transactionService.beginRead()) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                // Only partitioned datasets get an entry, so a missing key means not partitioned,
                // not zero partitions.
                if (!sd.isPartitioned())
                    continue;

                String nodeId = GraphIds.forDataset(sd.projectKey, sd.name);
                try {
                    // A Dataset built from the serialized form is needed to look up its cached
                    // summary status.
                    Dataset dataset = Dataset.fromSerialized(sd.getFullId(), sd);
                    DatasetMetricsStatusService.DatasetSummaryStatus cachedStatus = datasetMetricsStatusService.getCachedSummaryStatus(dataset);
                    add(nodeId, cachedStatus.partitions);
                } catch (Exception e) {
                    logger.info("Failed to get dataset connection   ", e);
                    // Any exception in the lookup, including a missing cached status, stores -1.
                    // This keeps a failure distinct from a real count of zero.
                    add(nodeId, -1);
                }
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if(state == null) {
            computeState();
        }
        if(focused == null) {
            // A null focus clears the focus to an empty set.
            state.focused = new HashSet();
        } else {
            state.focused = focused;
        }
    }

    private void add(String nodeId, int partitions) {
        state.valueByNode.put(nodeId, partitions);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.partitions");
}
