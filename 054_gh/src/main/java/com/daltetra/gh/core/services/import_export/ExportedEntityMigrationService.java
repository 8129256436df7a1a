/*
 * Turns an imported JSON object into a typed entity, bringing older exports up to the running
 * version first, and stamps outgoing entities with that version. unwrapAndMigrateExportedEntity
 * reads the version from the export wrapper, or assumes the lowest accepted version for a bare
 * object, and checks it against the allowed range. It then runs, in ascending order, every
 * migration registered for the target class whose version is above the object's. Migrations come
 * from a static map keyed by target class, built once from the blueprint configuration pairs.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.services.import_export.configs.BlueprintWithVersionsImportConfiguration;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class ExportedEntityMigrationService implements IExportedEntityMigrationService {
    // prepare easier-to-read configuration information for import migrations
    private static final Map<Class<?>, Map<Long, EntityMigration>> MIGRATION_ON_IMPORT_CONFIGS =
            Stream.of(BlueprintWithVersionsImportConfiguration.BP_WITH_VERSIONS, BlueprintWithVersionsImportConfiguration.BP_VERSION_AND_SIGNOFFS)
                    .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    /**
     * Lowest version accepted on import, and the version assumed for objects that arrive without
     * the export wrapper.
     */
    private static final long INITIAL_DSS_VERSION = 12199L;
    private final long currentDssVersion;

    public ExportedEntityMigrationService() {
        // Takes the running version from the platform's conf_version string; a non-numeric value
        // makes Long.parseLong throw, so the service cannot be constructed.
        this(Long.parseLong(DKUApp.getDSSVersion().conf_version));
    }

    @VisibleForTesting
    public ExportedEntityMigrationService(long currentDSSVersion) {
        this.currentDssVersion = currentDSSVersion;
    }

    @Override
    public <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass) {
        return unwrapAndMigrateExportedEntity(object, targetClass, MIGRATION_ON_IMPORT_CONFIGS);
    }

    @VisibleForTesting
    protected <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass, Map<Class<?>, Map<Long, EntityMigration>> configurationMap) {
        long version;
        JsonObject entity;

        if (ExportedEntity.matches(object)) {
            try {
                version = object.getAsJsonPrimitive("dssVersion").getAsLong();
            }
            catch(NumberFormatException e) {
                throw new ValidationException("Property 'dssVersion' can't be parsed as a Long");
            }

            entity = object.getAsJsonObject("entity");
        }
        else {
            // unwrapped entity: assume the initial version
            version = INITIAL_DSS_VERSION;
            entity = object;
        }

        validateObjectVersion(version);

        // Classes with no entry in the map are parsed as they are, whatever their version.
        if (configurationMap.containsKey(targetClass)) {
            entity = migrateToCurrent(version, entity, configurationMap.get(targetClass));
        }
        return JSON.parse(entity, targetClass);
    }

    @Override
    public <T> ExportedEntity<T> wrapToExportedEntity(T entity) {
        return ExportedEntity.build(currentDssVersion, entity);
    }

    @VisibleForTesting
    protected JsonObject migrateToCurrent(Long fromVersion, JsonObject obj, Map<Long, EntityMigration> migrationMap) {
        // Example with keys 12200 and 12400: from 12199 both run, 12200 first; from 12200 only
        // 12400 runs; from 12400 none run. Sorting makes the order independent of the map's own
        // iteration order.
        List<Long> allMigrationsToApply = migrationMap.keySet()
                .stream()
                .filter(version -> version > fromVersion)
                .distinct()
                .sorted(Long::compareTo)
                .collect(Collectors.toList());

        for (long version : allMigrationsToApply) {
            // Each step receives the previous step's output, so a step must accept what the prior
            // version's step produced.
            obj = migrationMap.get(version).migrate(obj);
        }

        return obj;
    }

    private void validateObjectVersion(long objectVersion) {
        ValidatorUtils.validateThat(
                objectVersion >= INITIAL_DSS_VERSION,
                "Invalid version for import (given: %s, expected >= %s)",
                objectVersion,
                INITIAL_DSS_VERSION);
        ValidatorUtils.validateThat(
                objectVersion <= currentDssVersion,
                "Invalid version for import (given: %s, expected <= %s)",
                objectVersion,
                currentDssVersion);
    }

    @FunctionalInterface
    public interface EntityMigration {
        JsonObject migrate(JsonObject obj);
    }
}
