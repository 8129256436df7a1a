/*
 * Maps each file-system-like dataset of the project to its connection name and format type for the
 * flow graph. computeState reads every dataset in one read transaction. It leaves out datasets
 * with a blank connection, datasets whose handler metadata is not file-system-like, and datasets
 * with a null format type. getFlowState rebuilds the state on each call while keeping the focused
 * node ids, and setFocus replaces the focus set, computing the state first if needed.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FileformatsView extends AbstractFlowTool.FlowView {

    public FileformatsView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    private FileformatsViewState state;

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        // The focus is carried over because computeState replaces state with one whose focus is
        // empty.
        if (state != null) {
            Collection<String> currentFocus = state.focused;
            computeState();
            state.focused = currentFocus;
        } else {
            computeState();
        }
        return state;
    }

    @Override
    synchronized public FileformatsViewState computeState() throws Exception {
        state = new FileformatsViewState();
        try (Transaction tr = transactionService.beginRead()) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                // Called outside the per-dataset try block, so whatever it throws ends
                // computeState instead of being logged.
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forDataset(sd.projectKey, sd.name);

                // Any exception for one dataset, such as a failure building the Dataset or its
                // handler metadata, is logged; that dataset is left out and the loop goes on.
                try {
                    String connectionName = sd.getParams().getConnection();
                    // Checked before the Dataset is built, so datasets without a connection never
                    // reach the handler lookup.
                    if (StringUtils.isBlank(connectionName))
                        continue;
                    Dataset dataset = Dataset.fromSerialized(sd);
                    if (!DatasetHandlerFactory.getMeta(dataset).isFSLike())
                        continue;
                    String formatType = sd.formatType;
                    // A null format type leaves the node out rather than storing an entry with no
                    // format.
                    if (sd.formatType != null) {
                        add(nodeId, connectionName, formatType);
                    }
                } catch (Exception e) {
                    logger.info("Failed to get dataset connection", e);
                }
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if(state == null)
            computeState();
        if (focused == null) {
            state.focused = new HashSet<String>();
        } else {
            state.focused = focused;
        }
    }

    /**
     * Keyed by node id, so a repeated id replaces the earlier entry.
     */
    private void add(String nodeId, String connection, String formatType) {
        NodeConnectionInfo val = new NodeConnectionInfo();
        val.connection = connection;
        val.formatType = formatType;
        state.valueByNode.put(nodeId, val);
    }

    public static class FileformatsViewState implements AbstractFlowTool.FlowState {
        Map<String, NodeConnectionInfo> valueByNode = new HashMap<String, NodeConnectionInfo>();
        public Collection<String> focused = new HashSet<String>();
    }

    /**
     * Per-node value whose connection is never blank and whose format type is never null, because
     * computeState filters both before calling add.
     */
    public static class NodeConnectionInfo {
        String connection;
        String formatType;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.tools.fileformat");
}
