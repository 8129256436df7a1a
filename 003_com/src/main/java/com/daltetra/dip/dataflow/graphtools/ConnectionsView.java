/*
 * Builds, for one project, a map from flow graph node id to the name of the connection each object
 * uses, with a format type where one applies. It also keeps a set of focused node ids. The objects
 * covered are managed folders, datasets, Kafka streaming endpoints and retrievable knowledge whose
 * vector store has a connection. computeState rebuilds the whole map inside a read transaction,
 * getFlowState recomputes on every call but keeps the previous focus, and setFocus computes the
 * state on first use. The three public methods are synchronized on the instance, so they never
 * interleave while replacing or reading the shared state field.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ConnectionsView extends AbstractFlowTool.FlowView {
    @Autowired
    private ConnectionsDAO connectionsDAO;
    /**
     * Replaced by a fresh object on every computeState call, so readers must fetch it again rather
     * than keep an old reference.
     */
    private ConnectionsViewState state;

    public ConnectionsView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        // computeState creates a new state with an empty focus, so the focus is saved first and
        // put back afterwards; without this every refresh would clear the user's focus.
        if (this.state != null) {
            Collection<String> current_focus = this.state.focused;
            computeState();
            this.state.focused = current_focus;
        } else
            computeState();
        return this.state;
    }

    @Override
    public synchronized ConnectionsViewState computeState() throws Exception {
        // The map starts empty each time, so objects that were deleted or now fail to resolve
        // disappear from the result.
        this.state = new ConnectionsViewState();
        try (Transaction tr = transactionService.beginRead()) {
            // Go through all managed folders
            for (ManagedFolder sf : managedFolderDAO.listUnsafe(projectKey)) {
                // Checked once per object so that a cancelled computation stops between objects
                // instead of finishing the whole project.
                FutureProgressState.checkInterrupt();
                final String nodeId = GraphIds.forManagedFolder(sf.projectKey, sf.id);
                // Each object has its own try, so one unreadable object is logged and left out of
                // the map without aborting the rest.
                try {
                    String conn = sf.getParams().getConnection();
                    computeTaggableObjectState(conn, nodeId, null);
                } catch (Exception e) {
                    logger.info("Failed to get dataset connection", e);
                }
            }
            // Go through all datasets
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                final String nodeId = GraphIds.forDataset(sd.projectKey, sd.name);
                try {
                    String conn = sd.getParams().getConnection();
                    String formatType = sd.formatType;
                    computeTaggableObjectState(conn, nodeId, formatType);
                } catch (Exception e) {
                    logger.info("Failed to get dataset connection", e);
                }
            }
            // Go through all streaming endpoints
            for (StreamingEndpoint se : streamingEndpointsDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                final String nodeId = GraphIds.forStreamingEndpoint(se.projectKey, se.id);
                try {
                    // Endpoints of any other type are skipped and get no entry in the map.
                    if ("kafka".equals(se.type)) {
                        KafkaStreamingEndpointParams seParams = se.getParamsAs(KafkaStreamingEndpointParams.class);
                        String conn = seParams.connection;
                        String formatType = seParams.formatType;
                        computeTaggableObjectState(conn, nodeId, formatType);
                    }
                } catch (Exception e) {
                    logger.info("Failed to get streaming endpoint connection", e);
                }
            }
            // Go through all retrievable knowledge
            for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                final String nodeId = GraphIds.forRetrievableKnowledge(rk.projectKey, rk.id);
                try {
                    // Knowledge without a vector store type, or whose type has no connection, gets
                    // no entry.
                    if (rk.vectorStoreType != null && rk.vectorStoreType.hasConnection) {
                        String conn = rk.connection;
                        computeTaggableObjectState(conn, nodeId, null);
                    }
                } catch (Exception e) {
                    logger.info("Failed to get retrievable knowledge connection", e);
                }
            }
        }
        return this.state;
    }

    /**
     * Exceptions from the connection lookup propagate to the per-object catch in computeState,
     * which leaves that node out of the map.
     */
    private void computeTaggableObjectState(String conn, String nodeId, String formatType) throws IOException, DKUSecurityException {
        // A blank name, such as "" or "  ", is shown as the label "No connection" with no format
        // type, rather than being looked up.
        if (StringUtils.isBlank(conn)) {
            add(nodeId, "No connection", null);
        } else {
            DSSConnection dssConn = connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, conn);
            // If the lookup returns null, nothing is added, so the node has no entry at all
            // instead of a "No connection" entry.
            if (dssConn != null) {
                // Stores the connection name as given, not the looked-up connection object.
                add(nodeId, conn, formatType);
            }
        }
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (this.state == null)
            computeState();
        // A null focus becomes an empty set; any other collection is kept by reference, so later
        // changes made by the caller show up in the state.
        if (focused == null)
            this.state.focused = new HashSet<>();
        else
            this.state.focused = focused;
    }

    private void add(String node_id, String connection, String formatType) {
        NodeConnectionInfo nodeInfo = new NodeConnectionInfo();
        nodeInfo.connection = connection;
        nodeInfo.formatType = formatType;
        // A repeated node id overwrites the earlier entry, so the last object processed wins.
        this.state.valueByNode.put(node_id, nodeInfo);
    }

    public class ConnectionsViewState implements AbstractFlowTool.FlowState {
        /**
         * Keyed by the graph node id built in computeState.
         */
        Map<String, NodeConnectionInfo> valueByNode = new HashMap<>();
        /**
         * Kept across recomputations by getFlowState and replaced by setFocus.
         */
        public Collection<String> focused = new HashSet<>();
    }

    public class NodeConnectionInfo {
        String connection;
        String formatType;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.connections");
}
