/*
 * Builds a per-node map for the project's flow graph that gives each dataset's cached record count
 * and whether a records probe will run on build. computeState reads every dataset of the project
 * inside one read transaction. For each one it reads the cached summary status and the probe
 * settings, then stores a single entry under the dataset's graph node id. getFlowState rebuilds
 * the state on every call but keeps the previously focused node ids. setFocus replaces the focus
 * set, computing the state first if there is none yet.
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

public class CountOfRecordsView extends AbstractFlowTool.FlowView {

    public CountOfRecordsView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Autowired
    private DatasetMetricsStatusService datasetMetricsStatusService;

    private CountOfRecordsViewState state;

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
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
    public synchronized CountOfRecordsViewState computeState() throws Exception {
        state = new CountOfRecordsViewState();
        try (Transaction tr = transactionService.beginRead()) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                // This call sits outside the per-dataset try blocks, so whatever it throws leaves
                // computeState instead of being logged and skipped.
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forDataset(sd.projectKey, sd.name);
                Model.SummedDatasetMetricValue records = null;
                // A failure reading the cached status is only logged. records stays null and the
                // dataset is still added, so a node with an unknown count still has an entry in
                // the map.
                try {
                    Dataset dataset = Dataset.fromSerialized(sd.getFullId(), sd);
                    DatasetMetricsStatusService.DatasetSummaryStatus cachedStatus = datasetMetricsStatusService.getCachedSummaryStatus(dataset);
                    records = cachedStatus.records;
                } catch (Exception e) {
                    logger.info("Failed to get dataset count of records", e);
                }
                boolean autoCompute = false;
                // autoCompute becomes true at the first probe that has type records, is enabled
                // and has a compute-on-build mode other than NO. If the probe list cannot be read,
                // it stays false.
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
                add(nodeId, records, autoCompute);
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
     * Entries are keyed by node id, so a later dataset mapping to the same id replaces the earlier
     * entry.
     */
    private void add(String nodeId, Model.SummedDatasetMetricValue records, boolean autoCompute) {
        CountOfRecords cors = new CountOfRecords();
        cors.countOfRecords = records;
        cors.autoCompute = autoCompute;
        state.valueByNode.put(nodeId, cors);
    }

    class CountOfRecords {
        // can be null
        Model.SummedDatasetMetricValue countOfRecords;
        boolean autoCompute; // True if metric will be computed on build, can't be known by looking at the value
    }

    class CountOfRecordsViewState implements AbstractFlowTool.FlowState {
        /**
         * Holds one entry per dataset of the project, including datasets whose count could not be
         * read.
         */
        Map<String, CountOfRecords> valueByNode = new HashMap<String, CountOfRecords>();
        public Collection<String> focused = new HashSet<String>();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.countOfRecords");
}
