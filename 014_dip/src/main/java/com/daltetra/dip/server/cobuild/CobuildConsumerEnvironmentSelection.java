/*
 * Holds a user's choice of workspaces, data collections and semantic models as lists of id and
 * optional name, plus a flag for limiting to the chosen items. normalized builds a fresh instance
 * with cleaned lists. The copy constructor goes through normalized, so an instance built from
 * another is already cleaned.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Selection of environment items (workspaces, data collections, semantic models) for CoAsk.
 */
@UIModel
public class CobuildConsumerEnvironmentSelection {
    @UIModel
    public static class SelectedEnvironment {
        /**
         * Key used for de-duplication in normalizedEntries; it is compared exactly and never
         * trimmed, so "a" and " a" count as different ids.
         */
        public String id;
        @Nullable
        public String name;

        public SelectedEnvironment() {}

        public SelectedEnvironment(String id, @Nullable String name) {
            this.id = id;
            this.name = name;
        }
    }

    public List<SelectedEnvironment> workspaces = new ArrayList<>();
    public List<SelectedEnvironment> dataCollections = new ArrayList<>();
    public List<SelectedEnvironment> semanticModels = new ArrayList<>();
    /**
     * Stays true when normalized receives null, because the fresh instance keeps this default.
     */
    public boolean limitToSelectedItems = true;

    public CobuildConsumerEnvironmentSelection() {}

    /**
     * A null argument yields three empty lists and limitToSelectedItems true.
     */
    public CobuildConsumerEnvironmentSelection(
        @Nullable CobuildConsumerEnvironmentSelection selection
    ) {
        CobuildConsumerEnvironmentSelection normalized = normalized(selection);
        this.workspaces = new ArrayList<>(normalized.workspaces);
        this.dataCollections = new ArrayList<>(normalized.dataCollections);
        this.semanticModels = new ArrayList<>(normalized.semanticModels);
        this.limitToSelectedItems = normalized.limitToSelectedItems;
    }

    /**
     * True when all three lists are empty, whatever limitToSelectedItems holds.
     */
    public boolean isAll() {
        return workspaces.isEmpty() && dataCollections.isEmpty() && semanticModels.isEmpty();
    }

    /**
     * Returns a deep-copied selection. Null entries and blank ids are dropped, the first
     * occurrence of an id wins, and blank names become null.
     */
    public static CobuildConsumerEnvironmentSelection normalized(
        @Nullable CobuildConsumerEnvironmentSelection selection
    ) {
        CobuildConsumerEnvironmentSelection normalized = new CobuildConsumerEnvironmentSelection();
        if (selection == null) {
            return normalized;
        }
        normalized.workspaces = normalizedEntries(selection.workspaces);
        normalized.dataCollections = normalizedEntries(selection.dataCollections);
        normalized.semanticModels = normalizedEntries(selection.semanticModels);
        normalized.limitToSelectedItems = selection.limitToSelectedItems;
        return normalized;
    }

    /**
     * A LinkedHashMap keeps the first-seen order of ids. For example, (a,"X"), null, ("  ","Y"),
     * (a,"Z"), (b," ") becomes (a,"X"), (b,null). A null list gives an empty list.
     */
    private static List<SelectedEnvironment> normalizedEntries(
        @Nullable List<SelectedEnvironment> entries
    ) {
        Map<String, String> namesById = new LinkedHashMap<>();
        if (entries != null) {
            for (SelectedEnvironment entry : entries) {
                if (entry == null || StringUtils.isBlank(entry.id) || namesById.containsKey(entry.id)) {
                    continue;
                }
                namesById.putIfAbsent(
                    entry.id,
                    StringUtils.isNotBlank(entry.name) ? entry.name : null
                );
            }
        }
        List<SelectedEnvironment> normalized = new ArrayList<>();
        // Each entry is rebuilt as a new SelectedEnvironment, so the result shares no entry
        // objects with the input.
        namesById.forEach((id, name) -> normalized.add(new SelectedEnvironment(id, name)));
        return normalized;
    }
}
