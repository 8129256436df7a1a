/*
 * Builds, on first lookup, an in-memory map from version id to enriched version that holds only
 * the default versions of system blueprints, then answers which cached default belongs to a given
 * system blueprint. The lookup method checks the loaded flag without locking and calls the
 * synchronized loader, which checks it again, so the map is filled once even under concurrent
 * first calls.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemProvidedBlueprintVersionsCacheService implements ISystemProvidedBlueprintVersionsCacheService {
    /**
     * Set only after every entry is in the map, so a caller that sees true and skips loading reads
     * a complete map.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    private final ConcurrentHashMap<BlueprintVersionId, EnrichedBlueprintVersion> daltetraEnrichedVersionsBlueprintVersionMap = new ConcurrentHashMap<>();
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    /**
     * If listing versions throws, loaded stays false and the next lookup retries the whole load.
     */
    private synchronized void initBlueprintVersion(IBlueprintsDataService blueprintsDataService) throws IOException {
        if (!loaded.get()) {

            List<EnrichedBlueprintVersion> uiBlueprintVersionList = blueprintsDataService.listBlueprintVersions();
            // Keeps a version only when its blueprint is a system blueprint and its id is one of that
            // blueprint's default version ids.
            uiBlueprintVersionList.stream().filter(uiBlueprintVersion ->
                    SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.containsKey(uiBlueprintVersion.blueprint.id) &&
                            SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(uiBlueprintVersion.blueprint.id).defaultBlueprintVersionIds.contains(uiBlueprintVersion.blueprintVersion.id))
                    .forEach(uiBlueprintVersion -> {
                        // When two listed versions share an id, the later one replaces the
                        // earlier.
                        EnrichedBlueprintVersion version = daltetraEnrichedVersionsBlueprintVersionMap.put(uiBlueprintVersion.blueprintVersion.id, uiBlueprintVersion);
                    });

            loaded.set(true);
        }
    }

    @Override
    public EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(SystemProvidedEnrichedBlueprint blueprint) throws IOException {
        assert (blueprint != null);

        if (!loaded.get()) {
            initBlueprintVersion(blueprintsDataService);
        }

        // Takes the first id, in the blueprint's own order, that has a cached entry; with ids [a,
        // b] and only b cached, b is returned.
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprint.defaultBlueprintVersionIds.stream()
                .map(daltetraEnrichedVersionsBlueprintVersionMap::get).filter(Objects::nonNull).findFirst().orElse(null);

        // Reached when the blueprint has no default ids or none of them was cached.
        if (enrichedBlueprintVersion == null) {
            throw new RuntimeException("Default blueprint version for system blueprint not found: " + blueprint.defaultBlueprintVersionIds);
        }

        return enrichedBlueprintVersion;
    }
}
