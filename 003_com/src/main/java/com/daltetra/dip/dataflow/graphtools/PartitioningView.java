/*
 * Builds a map from flow graph node ids to partitioning schemes, with one entry for each
 * partitioned dataset or folder and each non-partitioned dataset in the project. getFlowState
 * rebuilds the whole map on every call and keeps the focus set earlier. setFocus builds the state
 * only if none exists yet. Every public entry point is synchronized on the view, so the state
 * field is replaced and read under one lock. Building runs inside a read transaction and checks
 * for interruption between items.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PartitioningView extends AbstractFlowTool.FlowView {

    private PartitioningViewState state;

    public class PartitioningViewState implements AbstractFlowTool.FlowState {
        /**
         * Keyed by GraphIds node id; non-partitioned folders never get an entry here.
         */
        Map<String, PartitioningScheme> valueByNode = new HashMap();
        public Collection<String> focused = new HashSet<>();
    }

    public PartitioningView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        if(state != null) {
            // preserve focus
            Collection<String> currentFocus = state.focused;
            computeState();
            // computeState installs a new state whose focus is empty, so the previous focus is put
            // back to survive the refresh.
            state.focused = currentFocus;
        } else {
            computeState();
        }
        return state;
    }

    @Override
    public synchronized PartitioningViewState computeState() throws Exception {
        // A fresh state is created before listing, so nodes from a previous run never linger in
        // the new map.
        state = new PartitioningViewState();
        try(Transaction tr = transactionService.beginRead()) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                // Stops the loop between items once the running future has been interrupted.
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forDataset(sd.projectKey, sd.name);
                add(nodeId, sd);
            }
            for (ManagedFolder f : managedFolderDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forManagedFolder(f.projectKey, f.id);
                add(nodeId, f);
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
            // A null focus clears the focus rather than storing null.
            state.focused = new HashSet();
        } else {
            state.focused = focused;
        }
    }

    private void add(String nodeId, SerializedDataset sd) {
        try {
            if(sd.isPartitioned()){
                add(nodeId, sd.partitioning);
            }
            else {
                // Non-partitioned datasets are shown with an empty partitioning scheme
                add(nodeId, new PartitioningScheme());
            }
        } catch(Exception e) {
            // A failure on one dataset is logged and that node is skipped, so the rest of the view
            // is still built.
            logger.info("Failed to get dataset settings", e);
        }
    }

    private void add(String nodeId, ManagedFolder f) {
        try {
            // Unlike datasets, a non-partitioned folder is left out of the map.
            if(f.isPartitioned()){
                add(nodeId, f.partitioning);
            }
        } catch(Exception e) {
            logger.info("Failed to get dataset settings", e);
        }
    }

    private void add(String nodeId, PartitioningScheme partitioning) {
        // put replaces any earlier value stored under the same node id.
        state.valueByNode.put(nodeId, partitioning);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.partitioning");
}
