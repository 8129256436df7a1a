/*
 * Registers Blueprint as a target class for exported-entity migration and supplies no migration
 * steps for it.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BlueprintMigrationConfigurationService implements IExportedEntityMigrationConfigService {
    @Override
    public Class<?> getTargetClass() {
        return Blueprint.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // ImmutableMap.of() returns an unmodifiable empty map, so callers get no steps; to add
        // one, return a map keyed by a Long version number, as the blueprint version export
        // configuration does.
        return ImmutableMap.of();
    }
}
