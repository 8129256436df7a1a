/*
 * Maintains a cache of backreference definitions, each linking a backreference field on a
 * blueprint version to a stored reference field on another blueprint that may point back at it. On
 * a blueprint version event, recompute reads the stored definitions and all blueprint versions
 * from the DAO, derives the full new set with compute, and replaces the stored set. It then emits
 * one created or deleted event per definition that differs. The CLI variant derives the same set
 * but hands it to a separate DAO call and emits nothing.
 */
package com.daltetra.gh.core.storage.cache.nodes;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.cache.IComputableCacheNode;
import com.daltetra.gh.core.storage.sql.cache.BlueprintVersionsBackreferencesDefinitionCacheDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionsBackreferencesDefinitionCacheNode implements IComputableCacheNode {

    @Autowired
    private BlueprintVersionsBackreferencesDefinitionCacheDAO blueprintVersionsBackreferencesDefinitionCacheDAO;


    @Override
    public String getNodeId() {
        // The fully qualified class name, so the id is distinct for each node class.
        return getClass().getName();
    }

    @Override
    public Set<Class<? extends CacheEvent>> getHandledEvents() {
        return Set.of(
            CacheEvent.BlueprintVersionCacheEvent.class
        );
    }

    @Override
    public Set<Class<? extends CacheEvent>> getProducedEvents() {
        return Set.of(
            CacheEvent.CacheBpvsBackreferencesDefinitionsCreatedCacheEvent.class,
            CacheEvent.CacheBpvsBackreferencesDefinitionsDeletedCacheEvent.class
        );
    }

    @Override
    @GHMandatoryTransaction
    public CacheEvents recompute(CacheEvents events) throws IOException {
        CacheEvents outEvents = CacheEvents.empty();

        // Existing definitions must be read before refreshAllBackrefDefs replaces them, otherwise
        // the diff below would compare the new set against itself and report no changes.
        List<CachedBackreferenceDefinition> allExistingDefs = blueprintVersionsBackreferencesDefinitionCacheDAO.list();
        List<BlueprintVersion> allBpvs = blueprintVersionsBackreferencesDefinitionCacheDAO.listBlueprintVersions();
        // The incoming events are not consulted; the whole set is rebuilt from every blueprint
        // version.
        List<CachedBackreferenceDefinition> allNewDefs = compute(allBpvs);

        blueprintVersionsBackreferencesDefinitionCacheDAO.refreshAllBackrefDefs(allNewDefs);

        // subtract compares by equals, so a definition present in both lists yields no event and
        // unchanged definitions stay silent.
        Collection<CachedBackreferenceDefinition> created = CollectionUtils.subtract(allNewDefs, allExistingDefs);
        Collection<CachedBackreferenceDefinition> deleted = CollectionUtils.subtract(allExistingDefs, allNewDefs);

        created.stream().map(CacheEvent.CacheBpvsBackreferencesDefinitionsCreatedCacheEvent::new).forEach(outEvents::add);
        deleted.stream().map(CacheEvent.CacheBpvsBackreferencesDefinitionsDeletedCacheEvent::new).forEach(outEvents::add);

        return outEvents;
    }

    @Override
    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        // Same derivation as recompute, but no diff is taken and no events are returned.
        List<CachedBackreferenceDefinition> allNewDefs = compute(blueprintVersionsBackreferencesDefinitionCacheDAO.listBlueprintVersions());
        blueprintVersionsBackreferencesDefinitionCacheDAO.recomputeAll_OnlyCLI(allNewDefs);
    }

    private List<CachedBackreferenceDefinition> compute(List<BlueprintVersion> allBpvs) {
        // Every known blueprint id, used as the target set for reference fields that restrict
        // nothing.
        Set<String> allBlueprintIds = allBpvs.stream()
            .map(blueprintVersion -> blueprintVersion.id.blueprintId)
            .collect(Collectors.toSet());

        // blueprintId -> reference fieldId -> Set<blueprintId> the reference field may point to
        Map<String, Map<String, Set<String>>> refs = new HashMap<>();

        // Versions of the same blueprint share one entry, so allowed targets are unioned across
        // versions: if one version allows B and another allows C, the field maps to {B, C}.
        for (BlueprintVersion bpv: allBpvs) {
            bpv.fieldDefinitions.entrySet().stream()
                .filter(es -> es.getValue() instanceof StoredReferenceFieldDefinition)
                // used `defaultIfEmpty` because `allowedBlueprints` is optional, thus (i) absent or (ii) empty
                // means all blueprints are allowed
                .forEach(es -> refs.computeIfAbsent(bpv.id.blueprintId, k -> new HashMap<>())
                    .computeIfAbsent(es.getKey(), k -> new HashSet<>())
                    .addAll(defaultIfEmpty(((StoredReferenceFieldDefinition) es.getValue()).allowedBlueprints, allBlueprintIds))
                );
        }

        // A set removes duplicate definitions; list order after conversion is unspecified.
        Set<CachedBackreferenceDefinition> allNewDefs = new HashSet<>();

        // Example: blueprint A has stored reference field owner with no allowedBlueprints, so
        // refs[A][owner] holds every blueprint id. A backreference field owned on a version of B
        // referencing (A, owner) then yields one definition (that version's id, owned, A, owner).
        // A reference to a field that A lacks matches nothing and is dropped.
        for (BlueprintVersion bpv: allBpvs) {
            bpv.fieldDefinitions.entrySet().stream()
                .filter(es -> es.getValue() instanceof BackreferenceFieldDefinition)
                .flatMap(es -> {
                    BackreferenceFieldDefinition backrefDefinition = (BackreferenceFieldDefinition) es.getValue();

                    return backrefDefinition.references.stream()
                        .filter(ref ->
                            // Checks that the referenced field exists and allows `bpv`
                            Optional.ofNullable(refs.get(ref.blueprintId)) // Optional<Map<fieldId, allowedBlueprintIds>>
                                .map(m -> m.get(ref.fieldId)) // Optional<Set<allowedBlueprintId>>
                                    .orElse(Set.of()) // empty if the referenced field is not found
                                    .contains(bpv.id.blueprintId)
                        )
                        .map(ref -> CachedBackreferenceDefinition.build(
                            bpv.id, es.getKey(), ref.blueprintId, ref.fieldId
                        ));

                })
                .forEach(allNewDefs::add);
        }

        return new ArrayList<>(allNewDefs);
    }

    /**
     * Null or empty both fall back to the default; CollectionUtils.isEmpty accepts null.
     */
    private static Collection<String> defaultIfEmpty(Collection<String> list, Collection<String> defaultList) {
        if (CollectionUtils.isEmpty(list)) {
            return defaultList;
        }
        return list;
    }
}
