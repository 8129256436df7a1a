/*
 * Brings exported JSON entities up to the running version before they are deserialized into a
 * target class. Each registered config service supplies the migration steps for one target class,
 * keyed by the version each step produces. A wrapped export carries its own dssVersion. A bare
 * entity is treated as being at INITIAL_DSS_VERSION. The version must fall between that initial
 * value and the current one. Each step that applies runs in ascending order, and the final JSON is
 * parsed with JSON.parse.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportedEntityMigrationService implements IExportedEntityMigrationService {

    /**
     * The outer key is the target class. The inner map goes from the version a step migrates to,
     * to that step.
     */
    private Map<Class<?>, Map<Long, EntityMigration>> migrationOnImportConfig;
    public static final long INITIAL_DSS_VERSION = 12199L;
    private final long currentDssVersion;

    @Autowired
    public ExportedEntityMigrationService(List<IExportedEntityMigrationConfigService> configServices) {
        // The current version comes from the application's conf_version string. A non-numeric
        // value makes Long.parseLong throw, and construction fails.
        this(Long.parseLong(DKUApp.getDSSVersion().conf_version), configServices);
    }

    @VisibleForTesting
    public ExportedEntityMigrationService(long currentDSSVersion, List<IExportedEntityMigrationConfigService> configServices) {
        this.currentDssVersion = currentDSSVersion;
        // Collectors.toMap throws IllegalStateException when two config services return the same
        // target class, so each class may be registered only once.
        this.migrationOnImportConfig = configServices.stream()
            .collect(Collectors.toMap(
                IExportedEntityMigrationConfigService::getTargetClass,
                IExportedEntityMigrationConfigService::getMigrationSteps)
            );
    }

    @Override
    public <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass) throws IOException {
        return unwrapAndMigrateExportedEntity(object, targetClass, migrationOnImportConfig);
    }

    @VisibleForTesting
    protected <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass,
                                                   Map<Class<?>, Map<Long, EntityMigration>> configurationMap) throws IOException {
        long version;
        JsonObject entity;
        if (ExportedEntity.matches(object)) {
            try {
                // A non-numeric dssVersion such as "abc" raises NumberFormatException here. It is
                // rethrown as a ValidationException.
                version = object.getAsJsonPrimitive("dssVersion").getAsLong();
            } catch (NumberFormatException exc) {
                throw new ValidationException("Property 'dssVersion' can't be parsed as a Long");
            }

            entity = object.getAsJsonObject("entity");
        } else {
            // Input without the export wrapper is taken to be the entire entity at the oldest
            // supported version, so every registered step will apply to it.
            version = INITIAL_DSS_VERSION;
            entity = object;
        }

        return migrateRawEntity(entity, version, targetClass, configurationMap);
    }

    @Override
    public <T> T migrateRawEntity(JsonObject object, long version, Class<T> targetClass) throws IOException {
        return migrateRawEntity(object, version, targetClass, migrationOnImportConfig);
    }

    @VisibleForTesting
    protected <T> T migrateRawEntity(JsonObject entity, long version, Class<T> targetClass,
                                     Map<Class<?>, Map<Long, EntityMigration>> configurationMap) throws IOException {
        // The version is checked before any step runs, so out-of-range input is never migrated.
        validateObjectVersion(version);

        if (configurationMap.containsKey(targetClass)) {
            logger.debug(() -> String.format("Migrating entity of type '%s' to version '%s'",
                targetClass.getSimpleName(),
                version
            ));
            entity = migrateToCurrent(version, entity, configurationMap.get(targetClass));
        } else {
            logger.debug(() -> String.format("Skipping migration of entity of type '%s' to version '%s' : no migration registered",
                targetClass.getSimpleName(),
                version
            ));
        }

        return JSON.parse(entity, targetClass);
    }

    @VisibleForTesting
    protected JsonObject migrateToCurrent(Long fromVersion,
                                          JsonObject obj,
                                          Map<Long, EntityMigration> migrationMap) throws IOException {

        // Only steps newer than the source version are kept, sorted ascending. For example, steps
        // at 12300, 12500 and 13000 with fromVersion 12400 run 12500 and then 13000. The step
        // equal to the source version is skipped because the entity is already at that version.
        List<Long> allMigrationsToApply = migrationMap.keySet().stream()
            .filter(version -> version > fromVersion)
            .distinct()
            .sorted(Long::compareTo).collect(Collectors.toList());

        for (long version : allMigrationsToApply) {
            // Each step's return value replaces obj, so a step may return a new object instead of
            // changing its input.
            obj = migrationMap.get(version).migrate(obj);
        }

        return obj;
    }

    private void validateObjectVersion(long objectVersion) {
        // Both bounds are inclusive. With a current version of 13000, both 12199 and 13000 pass,
        // while 12000 and 13001 fail.
        ValidatorUtils.validateThat(objectVersion >= INITIAL_DSS_VERSION, "Invalid version for import (given: %s, expected >= %s)", objectVersion, INITIAL_DSS_VERSION);
        ValidatorUtils.validateThat(objectVersion <= this.currentDssVersion, "Invalid version for import (given: %s, expected <= %s)", objectVersion, this.currentDssVersion);
    }

    @FunctionalInterface
    public interface EntityMigration {
        /**
         * Takes the entity in its previous version's shape and returns it in the shape for the
         * version key it is registered under.
         */
        JsonObject migrate(JsonObject entity) throws IOException;
    }

    private static DKULogger logger = DKULogger.getLogger("gh.services.import-export.migration-service");
}
