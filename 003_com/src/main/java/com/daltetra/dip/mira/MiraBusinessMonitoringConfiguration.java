/*
 * Compares business KPI settings before and after an edit to decide what monitoring must be
 * refreshed. Each KPI is reduced to a record of only the fields that matter, and records compare
 * by value. Global KPIs are matched by id and reported one by one. Agent KPI lists are compared
 * whole, in order, and a separate pass collects KPIs whose mode moved between inline and global.
 * Null lists and null agents count as empty.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MiraBusinessMonitoringConfiguration {
    private static final String BUSINESS_METRIC_PREFIX = "business.";

    private MiraBusinessMonitoringConfiguration() {
    }

    /**
     * Ids from both sides are merged in order, before first. An id on only one side compares a
     * fingerprint with null, so added and removed KPIs are both reported. A KPI whose type or
     * thresholds change is also reported, for example "churn" going from warning 0.2 to 0.3.
     */
    public static Set<String> getChangedGlobalKPIIds(List<BusinessKPI> beforeGlobalKPIs, List<BusinessKPI> afterGlobalKPIs) {
        var before = globalKPIsById(beforeGlobalKPIs);
        var after = globalKPIsById(afterGlobalKPIs);
        Set<String> changedIds = new LinkedHashSet<>();
        changedIds.addAll(before.keySet());
        changedIds.addAll(after.keySet());
        // Ids whose fingerprints are equal on both sides are dropped, which leaves only real
        // changes.
        changedIds.removeIf(kpiId -> Objects.equals(before.get(kpiId), after.get(kpiId)));
        return changedIds;
    }

    /**
     * List equality depends on order, so reordering the same KPIs counts as a change. A null agent
     * and an agent with no KPIs compare equal.
     */
    public static boolean hasAgentBusinessKPIChanges(KnownAgent beforeAgent, KnownAgent afterAgent) {
        var before = agentKPIs(beforeAgent == null ? null : beforeAgent.businessKPIs);
        var after = agentKPIs(afterAgent == null ? null : afterAgent.businessKPIs);
        return !before.equals(after);
    }

    public static Set<String> getObsoleteAgentBusinessKPIThresholdIds(KnownAgent beforeAgent, KnownAgent afterAgent) {
        var previousModeById = agentKPIModesById(beforeAgent == null ? null : beforeAgent.businessKPIs);
        var modeById = agentKPIModesById(afterAgent == null ? null : afterAgent.businessKPIs);
        Set<String> obsoleteKPIIds = new LinkedHashSet<>();
        // Only ids present before are walked, so a KPI that exists only after is never reported. A
        // removed KPI has no mode after and is reported. Results are metric names, not bare ids:
        // KPI "churn" going from GLOBAL to INLINE yields "business.churn".
        previousModeById.forEach((kpiId, previousMode) -> {
            String metric = "business." + kpiId;
            if (!Objects.equals(previousMode, modeById.get(kpiId))) {
                obsoleteKPIIds.add(metric);
            }
        });
        return obsoleteKPIIds;
    }

    /**
     * Null entries and entries without an id are skipped. When an id repeats, the later entry
     * replaces the earlier one.
     */
    private static Map<String, BusinessKPIFingerprint> globalKPIsById(List<BusinessKPI> kpis) {
        Map<String, BusinessKPIFingerprint> result = new LinkedHashMap<>();
        for (var kpi : kpis == null ? List.<BusinessKPI>of() : kpis) {
            if (kpi != null && kpi.id != null) result.put(kpi.id, BusinessKPIFingerprint.from(kpi));
        }
        return result;
    }

    /**
     * Null KPI entries become null elements rather than being dropped, so they still change list
     * length and position.
     */
    private static List<AgentBusinessKPIFingerprint> agentKPIs(List<BusinessKPI> kpis) {
        return (kpis == null ? List.<BusinessKPI>of() : kpis).stream().map(AgentBusinessKPIFingerprint::from).toList();
    }

    /**
     * Entries keyed by effective id. Null or blank ids are skipped, and a repeated id keeps the
     * last entry's mode.
     */
    private static Map<String, BusinessKPI.Origin> agentKPIModesById(List<BusinessKPI> kpis) {
        Map<String, BusinessKPI.Origin> result = new LinkedHashMap<>();
        for (var kpi : kpis == null ? List.<BusinessKPI>of() : kpis) {
            if (kpi != null && kpi.getEffectiveId() != null && !kpi.getEffectiveId().isBlank()) {
                result.put(kpi.getEffectiveId(), effectiveMode(kpi));
            }
        }
        return result;
    }

    private static BusinessKPI.Origin effectiveMode(BusinessKPI kpi) {
        // Null and any non-INLINE origin collapse to GLOBAL (a reference), so going from null to
        // GLOBAL is not a mode change.
        return kpi.origin == BusinessKPI.Origin.INLINE
            ? BusinessKPI.Origin.INLINE
            : BusinessKPI.Origin.GLOBAL;
    }

    /**
     * Holds only the fields that define a KPI's behaviour, so changes to any other field are not
     * treated as changes.
     */
    private record BusinessKPIFingerprint(String id, BusinessKPI.Type type, boolean higherIsBetter, Double warningThreshold, Double criticalThreshold) {
        private static BusinessKPIFingerprint from(BusinessKPI kpi) {
            return kpi == null ? null : new BusinessKPIFingerprint(
                kpi.id,
                kpi.type,
                kpi.higherIsBetter,
                kpi.warningThreshold,
                kpi.criticalThreshold
            );
        }
    }

    /**
     * Keeps the raw origin rather than effectiveMode, so here a null origin and GLOBAL compare as
     * different.
     */
    private record AgentBusinessKPIFingerprint(
        BusinessKPI.Origin mode,
        String id,
        String datasetId,
        BusinessKPIFingerprint inlineKPI
    ) {
        private static AgentBusinessKPIFingerprint from(BusinessKPI kpi) {
            // Inline KPIs carry their own definition, so their fields are compared. Referenced
            // KPIs compare only by id and dataset.
            return kpi == null ? null : new AgentBusinessKPIFingerprint(
                kpi.origin,
                kpi.getEffectiveId(),
                kpi.datasetId,
                kpi.origin == BusinessKPI.Origin.INLINE ? BusinessKPIFingerprint.from(kpi) : null
            );
        }
    }
}
