/*
 * Models a business KPI for UI code, defined either inline or as a reference to a global KPI
 * definition. getEffectiveId gives the key used to match KPIs: the referenced global id for GLOBAL
 * entries and the KPI's own id otherwise. resolveDefinition turns a GLOBAL reference into its
 * definition. validateEdit compares a submitted list with the previous one by effective id and
 * normalizes the submitted entries in place.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class BusinessKPI {
    public enum Type { MANUAL, CONVERSATION }
    public enum Origin { INLINE, GLOBAL }
    @UIModel
    public static class ReferenceParams { public String globalKPIId; }
    @UIModel
    public static class ConversationParams { public String prompt; public @Nullable String completionLLMId; }

    public String id;
    public String label;

    public String description;

    public Type type = Type.MANUAL;

    public enum ValueType {
        PERCENTAGE, AMOUNT;

        @UIData
        public static final Map<ValueType, String> labels = Map.of(
            PERCENTAGE, "Percentage",
            AMOUNT, "Amount"
        );
    }

    public ValueType valueType = ValueType.PERCENTAGE;

    @UIData
    public static final boolean DEFAULT_HIGHER_IS_BETTER = true;
    public boolean higherIsBetter = DEFAULT_HIGHER_IS_BETTER;

    public Origin origin = Origin.INLINE;
    /**
     * These start non-null, but the methods below still allow null here.
     */
    public ReferenceParams referenceParams = new ReferenceParams();
    public ConversationParams conversationParams = new ConversationParams();
    public String datasetId;

    public String getEffectiveId() {
        // For a GLOBAL KPI with no reference params, the result is null, and validateEdit rejects
        // such an entry.
        return origin == Origin.GLOBAL ? referenceParams == null ? null : referenceParams.globalKPIId : id;
    }

    /** Resolves a GLOBAL KPI to its definition among the given ones. Other KPIs are returned unchanged. */
    public BusinessKPI resolveDefinition(List<BusinessKPI> definitions) {
        if (origin != Origin.GLOBAL) return this;
        // A GLOBAL KPI gives null here, and also when no definition has a matching id, so callers
        // must handle null even though inline KPIs return themselves.
        if (referenceParams == null || definitions == null) return null;
        return definitions.stream()
                .filter(d -> d != null && Objects.equals(d.id, referenceParams.globalKPIId))
                .findFirst().orElse(null);
    }

    /**
     * Throws at the first bad entry, so entries before it may already have been changed in place.
     */
    public static void validateEdit(List<BusinessKPI> previous, List<BusinessKPI> submitted) {
        Map<String, BusinessKPI> previousById = new HashMap<>();
        for (BusinessKPI kpi : previous == null ? List.<BusinessKPI>of() : previous) {
            // If two previous entries share an effective id, the later one wins.
            if (kpi != null) previousById.put(kpi.getEffectiveId(), kpi);
        }
        Set<String> ids = new HashSet<>();
        for (BusinessKPI kpi : submitted == null ? List.<BusinessKPI>of() : submitted) {
            // Uniqueness uses effective ids, so two GLOBAL entries that reference the same global
            // KPI are rejected as duplicates.
            if (kpi == null || kpi.getEffectiveId() == null || kpi.getEffectiveId().isBlank()
                || !ids.add(kpi.getEffectiveId())) {
                throw new IllegalArgumentException("Business KPI IDs must be non-empty and unique");
            }
            BusinessKPI old = previousById.get(kpi.getEffectiveId());
            // Only KPIs matched to a previous entry are checked. For example, a previous inline
            // MANUAL "a" followed by a submitted inline CONVERSATION "a" throws here.
            if (old != null && (old.type != kpi.type || old.origin != kpi.origin
                    || (old.origin == Origin.GLOBAL && !Objects.equals(
                            old.referenceParams == null ? null : old.referenceParams.globalKPIId,
                            kpi.referenceParams == null ? null : kpi.referenceParams.globalKPIId)))) {
                throw new IllegalArgumentException(
                    "Business KPI type and origin cannot be changed after creation: " + kpi.id);
            }
            if (kpi.type == null || kpi.origin == null || kpi.valueType == null) {
                throw new IllegalArgumentException(
                    "Business KPI type, origin and value type are required: " + kpi.id);
            }
            if (kpi.origin == Origin.GLOBAL) {
                // A GLOBAL entry keeps only its reference, and its own id and label are blanked.
                kpi.id = "";
                kpi.label = "";
            }
            if (kpi.type == Type.CONVERSATION) {
                // Conversational KPIs are always percentages.
                kpi.valueType = BusinessKPI.ValueType.PERCENTAGE;
            }
        }
    }

    @UINullable public @Nullable Double warningThreshold;
    @UINullable public @Nullable Double criticalThreshold;
}
