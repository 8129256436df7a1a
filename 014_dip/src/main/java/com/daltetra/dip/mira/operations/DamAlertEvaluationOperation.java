/*
 * Tracks the progress of an alert-evaluation run. It holds the scheduler request, lookup maps and
 * an agent-name list for display, volatile counters updated while agents are selected and
 * evaluated, and a synchronized list of recomputations that could not go ahead.
 * snapshotWithoutReport is synchronized on the operation and also locks that list while copying
 * it. The snapshot therefore gets its own list with the entries present at that moment, while the
 * request, maps and agent-name list are shared by reference.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@UIModel
public class DamAlertEvaluationOperation extends DamOperation {
    public static final String TYPE = "alert-evaluation";

    public MiraSchedulerService.AlertEvaluationRequest request;
    /**
     * These defaults are immutable empty collections from Map.of and List.of, so the fields must
     * be replaced by new collections rather than filled in place.
     */
    public Map<String, String> scopeNames = Map.of();
    public Map<String, String> infraNames = Map.of();
    public List<AgentName> agentNames = List.of();
    /**
     * Volatile makes each write visible to other threads, but it does not make a read-modify-write
     * such as ++ atomic. Increments from several threads need outside locking.
     */
    public volatile int selectedAgentCount;
    public volatile int processedAgentCount;
    /**
     * True once {@link #selectedAgentCount} covers the complete requested agent scope. The count alone cannot
     * distinguish "nobody selected yet" from "finished selecting nobody".
     */
    public volatile boolean selectionComplete;
    public volatile int evaluatedAgentCount;
    public volatile int failureCount;
    /**
     * Final and wrapped by Collections.synchronizedList, so single add calls take the list's own
     * lock. Iterating or bulk-copying the list must hold that lock explicitly, as
     * snapshotWithoutReport does.
     */
    public final List<RecomputationIssue> blockedRecomputations = Collections.synchronizedList(new ArrayList<>());

    @UIModel
    public static class RecomputationIssue {
        public String configurationId;
        public String configurationName;
        public String infraName;
        public String agentId;
        public String agentName;
        public long startInclusive;
        public long endExclusive;
        public String monitoringTimezone;
        public LatestAlertEvaluation.UnknownReason reason;
        public boolean supportingHistory;
    }

    @UIModel
    public static class AgentName {
        public String infrastructureName;
        public String id;
        public String displayName;
    }

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        return "ALERT_EVALUATION";
    }

    @Override
    public synchronized DamAlertEvaluationOperation snapshotWithoutReport() {
        var snapshot = new DamAlertEvaluationOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.request = request;
        snapshot.scopeNames = scopeNames;
        snapshot.infraNames = infraNames;
        snapshot.agentNames = agentNames;
        snapshot.selectedAgentCount = selectedAgentCount;
        snapshot.processedAgentCount = processedAgentCount;
        snapshot.selectionComplete = selectionComplete;
        snapshot.evaluatedAgentCount = evaluatedAgentCount;
        snapshot.failureCount = failureCount;
        // Holding the list's monitor keeps other threads from adding entries while addAll iterates
        // it.
        synchronized (blockedRecomputations) {
            snapshot.blockedRecomputations.addAll(blockedRecomputations);
        }
        return snapshot;
    }
}
