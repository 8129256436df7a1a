/*
 * Computes field-level differences between two agent states. Each agent becomes a normalized JSON
 * tree: tags are normalized and sorted, risk associations are sorted by risk id, and the
 * serialized JSON is reparsed with keys sorted and nulls and empty containers dropped. Reordering
 * or empty values alone therefore yield no change. The two trees are compared recursively: objects
 * are entered, while arrays and primitives are recorded whole. The result is one
 * StoredAgentHistoryFieldChange per differing path, in sorted key order. A null agent is an absent
 * tree, so a creation or deletion lists every leaf.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.MiraTagService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class AgentHistoryDiffer {
    /**
     * Paths start at the empty string and gain one token per object level.
     */
    public List<StoredAgentHistoryFieldChange> diff(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        JsonElement previousJson = toPersistedJsonTree(previousAgent);
        JsonElement currentJson = toPersistedJsonTree(currentAgent);
        return diff("", previousJson, currentJson);
    }

    /**
     * Returns null for a null agent, for a null deepCopy or parse result, and when the whole agent
     * normalizes to an empty object.
     */
    @Nullable
    JsonElement toPersistedJsonTree(@Nullable KnownAgent agent) {
        if (agent == null) {
            return null;
        }
        KnownAgent normalizedAgent = JSON.deepCopy(agent);
        if (normalizedAgent == null) {
            return null;
        }
        // Tags pass through MiraTagService.normalizeTags and are then sorted, so the same tags in
        // another order compare equal.
        normalizedAgent.tags = MiraTagService.normalizeTags(normalizedAgent.tags).stream().sorted().toList();
        normalizeRiskAssociations(normalizedAgent);

        JsonObject persistedAgentJson = toPersistedAgentJson(normalizedAgent);
        if (persistedAgentJson == null) {
            return null;
        }
        return normalizeForDiff(persistedAgentJson, true);
    }

    private void normalizeRiskAssociations(KnownAgent agent) {
        if (agent.riskAssessment == null || agent.riskAssessment.associatedRisks == null) {
            return;
        }
        // Sorts associatedRisks in place by riskId, with null entries and null ids first, so
        // reordering the list is not reported.
        agent.riskAssessment.associatedRisks.sort(
                Comparator.comparing(association -> association == null ? null : association.riskId, Comparator.nullsFirst(Comparator.naturalOrder()))
        );
    }

    /**
     * Serializes with JSON.forFileNonPretty and parses back into a Gson tree, so the diff sees the
     * agent's serialized form, not its Java fields.
     */
    @Nullable
    private JsonObject toPersistedAgentJson(KnownAgent agent) {
        return JSON.parse(JSON.forFileNonPretty(agent), JsonObject.class);
    }

    private List<StoredAgentHistoryFieldChange> diff(String path, @Nullable JsonElement previous, @Nullable JsonElement current) {
        // Gson elements compare by value, and Objects.equals is true when both are null. As a
        // result, each null branch below always has a non-null other side.
        if (Objects.equals(previous, current)) {
            return List.of();
        }
        // A path that AgentHistoryFieldPath reports as a monitoring metric threshold entry is
        // recorded as one change with the whole value, even when both sides are objects.
        if (AgentHistoryFieldPath.isMonitoringMetricThresholdEntry(path)) {
            return List.of(fieldChange(path, previous, current));
        }
        // Arrays are never entered. Any array difference is one change holding both full arrays,
        // for example tags [a] becoming [a, b].
        if (previous != null && previous.isJsonObject() && current != null && current.isJsonObject()) {
            return diffObject(path, previous.getAsJsonObject(), current.getAsJsonObject());
        }
        // An added object is diffed against an empty object, giving one change per leaf with a
        // null previous value. For example, a new {x:1, y:{z:2}} yields one change for x and one
        // for z under y.
        if (previous == null) {
            if (current.isJsonObject()) {
                return diffObject(path, new JsonObject(), current.getAsJsonObject());
            }
            return List.of(fieldChange(path, null, current));
        }
        // The mirror case: a removed object yields one change per leaf, each with a null new
        // value.
        if (current == null) {
            if (previous.isJsonObject()) {
                return diffObject(path, previous.getAsJsonObject(), new JsonObject());
            }
            return List.of(fieldChange(path, previous, null));
        }
        // Mismatched kinds, such as an object against a primitive, also end here as one
        // whole-value change.
        return List.of(fieldChange(path, previous, current));
    }

    private List<StoredAgentHistoryFieldChange> diffObject(String path, JsonObject previous, JsonObject current) {
        // The TreeSet union of both key sets makes changes come out sorted by key. A key found on
        // only one side is passed as null for the other side.
        TreeSet<String> fieldNames = new TreeSet<>();
        fieldNames.addAll(previous.keySet());
        fieldNames.addAll(current.keySet());
        List<StoredAgentHistoryFieldChange> fieldChanges = new ArrayList<>();
        for (String fieldName : fieldNames) {
            String childPath = AgentHistoryFieldPath.appendJsonPointerToken(path, fieldName);
            JsonElement previousChild = previous.has(fieldName) ? previous.get(fieldName) : null;
            JsonElement currentChild = current.has(fieldName) ? current.get(fieldName) : null;
            fieldChanges.addAll(diff(childPath, previousChild, currentChild));
        }
        return fieldChanges;
    }

    /**
     * rawJson turns a missing side into null, meaning no value at that path.
     */
    private StoredAgentHistoryFieldChange fieldChange(String path, @Nullable JsonElement previous, @Nullable JsonElement current) {
        StoredAgentHistoryFieldChange fieldChange = new StoredAgentHistoryFieldChange();
        fieldChange.fieldPath = path;
        fieldChange.previousValueJson = rawJson(previous);
        fieldChange.newValueJson = rawJson(current);
        return fieldChange;
    }

    /**
     * collapseEmptyContainers is true for the root and for object members, and false for array
     * items. Empty objects and arrays therefore vanish as members but keep their slot inside
     * arrays.
     */
    @Nullable
    private JsonElement normalizeForDiff(@Nullable JsonElement element, boolean collapseEmptyContainers) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject normalized = new JsonObject();
            TreeSet<String> fieldNames = new TreeSet<>(element.getAsJsonObject().keySet());
            for (String fieldName : fieldNames) {
                // Members that normalize to null, whether JSON nulls or empty containers, are left
                // out. For example, {a:null, b:{}} as a member becomes empty and then collapses
                // itself.
                JsonElement normalizedChild = normalizeForDiff(element.getAsJsonObject().get(fieldName), true);
                if (normalizedChild != null) {
                    normalized.add(fieldName, normalizedChild);
                }
            }
            return normalized.size() == 0 && collapseEmptyContainers ? null : normalized;
        }
        if (element.isJsonArray()) {
            JsonArray normalized = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                // Array items keep their positions: a null item becomes JsonNull and an empty
                // object item stays {}. For example, [{}, null] is kept as is, while [{a:{}}]
                // becomes [{}].
                JsonElement normalizedItem = normalizeForDiff(item, false);
                normalized.add(normalizedItem == null ? JsonNull.INSTANCE : normalizedItem);
            }
            return normalized.isEmpty() && collapseEmptyContainers ? null : normalized;
        }
        return element.deepCopy();
    }

    @Nullable
    private String rawJson(@Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return JSON.json(value);
    }
}
