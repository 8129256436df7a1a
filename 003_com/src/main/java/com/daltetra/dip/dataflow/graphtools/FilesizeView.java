/*
 * Builds a per-node map giving each dataset's cached size metric and an autoCompute flag taken
 * from the dataset's probe settings. computeState reads all project datasets inside one read
 * transaction. For each one it reads the cached summary status and scans the probes, logging
 * failures in either step, then adds one entry per dataset. getFlowState recomputes on every call
 * and restores the previous focus. setFocus replaces the focus, computing the state first when
 * none exists.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.metrics.Model;
import com.daltetra.dip.metrics.probes.Probe;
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

public class FilesizeView extends AbstractFlowTool.FlowView {

    public FilesizeView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Autowired
    private DatasetMetricsStatusService datasetMetricsStatusService;

    private FilesizeViewState state;

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        // The focus is saved before computeState replaces state with one whose focus is empty,
        // then restored.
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
    synchronized public FilesizeViewState computeState() throws Exception {
        state = new FilesizeViewState();
        try (Transaction tr = transactionService.beginRead()) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                // Sits outside the two try blocks, so whatever it throws leaves computeState
                // rather than being logged.
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forDataset(sd.projectKey, sd.name);
                Model.SummedDatasetMetricValue size = null;
                // A failure reading the cached status is only logged. size stays null, but the
                // dataset is still added to the map.
                try {
                    Dataset dataset = Dataset.fromSerialized(sd.getFullId(), sd);
                    DatasetMetricsStatusService.DatasetSummaryStatus cachedStatus = datasetMetricsStatusService.getCachedSummaryStatus(dataset);
                    size = cachedStatus.size;
                } catch (Exception e) {
                    logger.info("Failed to get dataset connection", e);
                }
                boolean autoCompute = false;
                // autoCompute becomes true at the first enabled probe whose type is records and
                // whose compute-on-build mode is not NO. If the probe list cannot be read, it
                // stays false.
                try {
                    for (Probe probe : sd.getMetrics().probes) {
                        if ("records".equals(probe.type) && probe.enabled && probe.computeOnBuildMode != Probe.ComputeMode.NO) {
                            autoCompute = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    logger.info("Failed to get dataset settings", e);
                }
                add(nodeId, size, autoCompute);
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (state == null)
            computeState();
        if (focused == null) {
            state.focused = new HashSet<String>();
        } else {
            state.focused = focused;
        }
    }

    /**
     * size is null when the cached status could not be read; autoCompute is false unless a
     * matching probe was found.
     */
    class FilesizeStatus {
        // can be null
        Model.SummedDatasetMetricValue size;
        boolean autoCompute; // True if metric will be computed on build, can't be known by looking at the value
    }

    class FilesizeViewState implements AbstractFlowTool.FlowState {
        /**
         * Holds one entry per project dataset, even when its size is unknown.
         */
        Map<String, FilesizeStatus> valueByNode = new HashMap<String, FilesizeStatus>();
        public Collection<String> focused = new HashSet<String>();
    }

    /**
     * Keyed by node id, so a later dataset with the same id replaces the earlier entry.
     */
    private void add(String nodeId, Model.SummedDatasetMetricValue size, boolean autoCompute) {
        FilesizeStatus cors = new FilesizeStatus();
        cors.size = size;
        cors.autoCompute = autoCompute;
        state.valueByNode.put(nodeId, cors);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.filesize");
}
