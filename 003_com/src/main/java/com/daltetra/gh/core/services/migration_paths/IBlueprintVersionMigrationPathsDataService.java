/*
 * Declares storage operations for blueprint version migration paths: list, get, create, save,
 * status update and delete. In BlueprintVersionMigrationPathsDataService each write returns the
 * path as read back from storage.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionMigrationPathsDataService {
    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths() throws IOException;

    BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(String migrationPathId) throws IOException;

    BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(BlueprintVersionMigrationPath blueprintVersionMigrationPath) throws IOException;

    /**
     * dangerZoneAccepted must be true to save a path whose stored status is ACTIVE.
     */
    BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(BlueprintVersionMigrationPath blueprintVersionMigrationPath, boolean dangerZoneAccepted) throws IOException;

    /**
     * Changes only the status of the stored path with this id.
     */
    BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(String migrationPathId, BlueprintVersionMigrationPathStatus migrationPathStatus) throws IOException;

    void deleteBlueprintVersionMigrationPath(String migrationPathId) throws IOException;
}
