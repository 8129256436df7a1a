/*
 * Describes one operational-metrics fetch for a single agent, carrying the fetched report and its
 * file path. The operation is indexed under that agent's id. snapshotWithoutReport returns a fresh
 * instance with the shared fields, agentId and reportPath, leaving report null so the snapshot
 * stays light.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.List;

@UIModel
public class DamOperationalMetricsFetchOperation extends DamOperation {
    public static final String TYPE = "operational-metrics-fetch";

    public String agentId;
    public DamOperationalMetricsFetchResult report;
    public String reportPath;

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        return "OPERATIONAL_METRICS_FETCH";
    }

    @Override
    public List<String> indexedAgentIds() {
        // Always a one-element list, even when agentId is null.
        return Collections.singletonList(agentId);
    }

    @Override
    public String reportPath() {
        return reportPath;
    }

    @Override
    public DamOperationalMetricsFetchOperation snapshotWithoutReport() {
        DamOperationalMetricsFetchOperation snapshot = new DamOperationalMetricsFetchOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.agentId = agentId;
        snapshot.reportPath = reportPath;
        return snapshot;
    }
}
