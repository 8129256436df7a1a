/*
 * Registers BlueprintVersionMigrationPath as a target class for exported-entity migration while
 * configuring no migration steps for it.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionMigrationPathMigrationConfigurationService implements IExportedEntityMigrationConfigService {
    @Override
    public Class<?> getTargetClass() {
        return BlueprintVersionMigrationPath.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // This empty, unmodifiable map means no version-keyed transformation is defined for
        // migration path documents.
        return ImmutableMap.of();
    }
}
