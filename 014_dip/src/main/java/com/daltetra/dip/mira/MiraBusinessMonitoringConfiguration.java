/*
 * Finds which business KPIs changed between a previous and a saved list by comparing, for each KPI
 * id, a fingerprint of id, value type and higher-is-better flag. Ids found in only one list count
 * as changed; other KPI fields don't affect the result.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.BusinessKPI;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MiraBusinessMonitoringConfiguration {
    private MiraBusinessMonitoringConfiguration() {
    }

    public static Set<String> getChangedGlobalKPIIds(List<BusinessKPI> previous, List<BusinessKPI> saved) {
        Map<String, BusinessKPIFingerprint> previousById = globalKPIsById(previous);
        Map<String, BusinessKPIFingerprint> savedById = globalKPIsById(saved);

        // Insertion order puts previous ids first, in list order, then ids that exist only in
        // saved.
        Set<String> changedIds = new LinkedHashSet<>();
        changedIds.addAll(previousById.keySet());
        changedIds.addAll(savedById.keySet());
        // A missing side gives null, which never equals a fingerprint, so added and removed ids
        // stay: if A matches in both and B exists only in saved, the result is [B].
        changedIds.removeIf(id -> Objects.equals(previousById.get(id), savedById.get(id)));
        return changedIds;
    }

    private static Map<String, BusinessKPIFingerprint> globalKPIsById(List<BusinessKPI> businessKPIs) {
        Map<String, BusinessKPIFingerprint> fingerprints = new LinkedHashMap<>();
        // A null list acts as empty, null KPIs and KPIs without an id are skipped, and if an id
        // repeats, the later entry wins.
        for (BusinessKPI businessKPI : businessKPIs == null ? List.<BusinessKPI>of() : businessKPIs) {
            if (businessKPI != null && businessKPI.id != null) {
                fingerprints.put(businessKPI.id, BusinessKPIFingerprint.from(businessKPI));
            }
        }
        return fingerprints;
    }

    private record BusinessKPIFingerprint(String id, BusinessKPI.ValueType type, boolean higherIsBetter) {
        private static BusinessKPIFingerprint from(BusinessKPI businessKPI) {
            if (businessKPI == null) {
                return null;
            }
            return new BusinessKPIFingerprint(businessKPI.id, businessKPI.valueType, businessKPI.higherIsBetter);
        }
    }
}
