/*
 * Describes one agent-reviews operation, which is tied to a single agent and may carry a report or
 * the path to one. The operation is indexed under that agent's id. snapshotWithoutReport builds a
 * fresh instance holding the shared fields, agentId and reportPath, and leaves report null.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.List;

@UIModel
public class DamAgentReviewsOperation extends DamOperation {
    public static final String TYPE = "agent-reviews";

    public String agentId;
    public DamAgentReviewsResult report;
    public String reportPath;

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        return "AGENT_REVIEWS";
    }

    @Override
    public List<String> indexedAgentIds() {
        // A null agentId is wrapped as a one-element list holding null, so appliesToAgent matches
        // only a null argument in that case.
        return Collections.singletonList(agentId);
    }

    @Override
    public String reportPath() {
        return reportPath;
    }

    @Override
    public DamAgentReviewsOperation snapshotWithoutReport() {
        DamAgentReviewsOperation snapshot = new DamAgentReviewsOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.agentId = agentId;
        snapshot.reportPath = reportPath;
        return snapshot;
    }
}
