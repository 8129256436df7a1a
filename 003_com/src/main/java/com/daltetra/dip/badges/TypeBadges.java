/*
 * Keeps, in insertion order, the contributor IDs behind each TypeBadge. A badge's set is created
 * on the first add, and the badge's entry is dropped once its last contributor is removed.
 */
package com.daltetra.dip.badges;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public class TypeBadges extends LinkedHashMap<TypeBadge, LinkedHashSet<String>> {

    static final String TYPE_ML_TAG = "type-ml";
    static final String TYPE_LLM_TAG = "type-llm";
    static final String TYPE_AGENT_TAG = "type-agent";

    /**
     * @return a stable-ordered list of TypeBadges (only the ones with at least one contributor)
     */
    public @NonNull List<TypeBadge> list() {
        if (this.isEmpty()) {
            return Collections.emptyList();
        }
        // Empty sets are filtered out, so a badge whose set was emptied through direct map access
        // is not listed.
        return this.entrySet().stream()
            .filter(e -> !e.getValue().isEmpty())
            .map(Map.Entry::getKey)
            .toList();
    }

    public void addToContributors(TypeBadge badge, String contributorId) {
        this.computeIfAbsent(badge, k -> new LinkedHashSet<>()).add(contributorId);
    }

    public void removeFromContributors(TypeBadge badge, String contributorId) {
        this.computeIfPresent(badge, (b, set) -> {
            set.remove(contributorId);
            // Returning null makes computeIfPresent delete the key, so an emptied badge disappears
            // from the map.
            return set.isEmpty() ? null : set;
        });
    }

    public boolean isContributing(TypeBadge badge, String contributorId) {
        return this.containsKey(badge) && this.get(badge).contains(contributorId);
    }
}
