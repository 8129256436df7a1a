package com.daltetra.gh.core.services.import_export;

import java.util.Map;

/**
 * The import migration steps of one exported entity class, keyed by the conf version each step
 * brings the entity to.
 */
public interface IExportedEntityMigrationConfigService {
    Class<?> getTargetClass();

    Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps();
}
