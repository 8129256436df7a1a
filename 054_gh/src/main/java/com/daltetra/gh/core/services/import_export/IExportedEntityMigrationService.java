/*
 * Contract for reading version-stamped exports into typed entities and wrapping entities with the
 * current version for export.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.google.gson.JsonObject;

public interface IExportedEntityMigrationService {
    <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass);
    <T> ExportedEntity<T> wrapToExportedEntity(T entity);
}
