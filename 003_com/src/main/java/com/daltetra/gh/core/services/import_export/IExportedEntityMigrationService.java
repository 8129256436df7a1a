/*
 * Contract for migrating exported entity JSON to the current version, from an export wrapper or
 * from an entity at a given version.
 */
package com.daltetra.gh.core.services.import_export;

import com.google.gson.JsonObject;

import java.io.IOException;

public interface IExportedEntityMigrationService {
    <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass) throws IOException;

    <T> T migrateRawEntity(JsonObject object, long version, Class<T> targetClass) throws IOException;
}
