/*
 * Holds the live progress of an alert evaluation: the request, id-to-name lookups for scopes,
 * infrastructures and agents, counters that other threads update during agent selection and
 * evaluation, and a list of recomputations that could not run. The counters are volatile so that
 * readers on other threads see the latest writes without locking. The issue list is a synchronized
 * list so that adds from several threads do not corrupt it. snapshotWithoutReport copies
 * everything under this object's monitor. It shares the request, maps and agent-name list by
 * reference, but copies the issue list element by element, so later additions do not appear in the
 * snapshot.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MiraTimestampAdapter;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@UIModel
public class DamAlertEvaluationOperation extends DamOperation {
    /**
     * This is the discriminator registered in DamOperation's PolyJSON mapping and returned by
     * operationType, so changing it changes how stored JSON is matched to this class.
     */
    public static final String TYPE = "alert-evaluation";

    public MiraSchedulerService.AlertEvaluationRequest request;
    /**
     * These default to empty immutable collections so that readers never see null; they must be
     * replaced as a whole, because put or add on Map.of()/List.of() throws
     * UnsupportedOperationException.
     */
    public Map<String, String> scopeNames = Map.of();
    public Map<String, String> infraNames = Map.of();
    public List<AgentName> agentNames = List.of();
    public volatile int selectedAgentCount;
    public volatile int processedAgentCount;
    public volatile boolean selectionComplete;
    public volatile int evaluatedAgentCount;
    public volatile int failureCount;
    /**
     * Iterating a synchronizedList requires holding its lock, which snapshotWithoutReport does.
     */
    public final List<RecomputationIssue> blockedRecomputations =
        Collections.synchronizedList(new ArrayList<>());

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        // This public name differs from the internal TYPE string.
        return "ALERT_EVALUATION";
    }

    @Override
    public synchronized DamAlertEvaluationOperation snapshotWithoutReport() {
        DamAlertEvaluationOperation snapshot = new DamAlertEvaluationOperation();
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
        // Holding the list's lock for the whole addAll gives a copy of the list as it stood at one
        // moment, even while other threads keep adding.
        synchronized (blockedRecomputations) {
            snapshot.blockedRecomputations.addAll(blockedRecomputations);
        }
        return snapshot;
    }

    @UIModel
    public static class AgentName {
        public String infrastructureName;
        public String id;
        public String displayName;
    }

    @UIModel
    public static class RecomputationIssue {
        public String configurationId;
        public String configurationName;
        public String infraName;
        public String agentId;
        public String agentName;
        @JsonAdapter(MiraTimestampAdapter.class)
        @UIType("string | number")
        public long startInclusive;
        @JsonAdapter(MiraTimestampAdapter.class)
        @UIType("string | number")
        public long endExclusive;
        public String monitoringTimezone;
        public LatestAlertEvaluation.UnknownReason reason;
        public boolean supportingHistory;
    }
}
