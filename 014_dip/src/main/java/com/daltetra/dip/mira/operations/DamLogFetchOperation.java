/*
 * Describes one log-fetch operation for a single agent, whose report is a dataset fetch result.
 * The operation is indexed under that agent's id so per-agent lookups through appliesToAgent find
 * it. snapshotWithoutReport copies the shared fields, agentId and reportPath but leaves out the
 * report itself.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.List;

@UIModel
public class DamLogFetchOperation extends DamOperation {
    public static final String TYPE = "log-fetch";

    public String agentId;
    public DamDatasetFetchResult report;
    public String reportPath;

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        return "LOG_FETCH";
    }

    @Override
    public List<String> indexedAgentIds() {
        return Collections.singletonList(agentId);
    }

    @Override
    public String reportPath() {
        return reportPath;
    }

    @Override
    public DamLogFetchOperation snapshotWithoutReport() {
        DamLogFetchOperation snapshot = new DamLogFetchOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.agentId = agentId;
        snapshot.reportPath = reportPath;
        return snapshot;
    }
}
