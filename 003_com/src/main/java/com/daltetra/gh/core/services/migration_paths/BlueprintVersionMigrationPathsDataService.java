/*
 * A Spring service that keeps the migration paths through the DAO. Reads run in
 * GHReadonlyTransaction methods and writes in GHWriteTransaction methods. Every write takes the
 * lock on the id before it touches storage. The only rule checked here is the danger-zone rule on
 * save.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stores the migration paths. Each write locks the path's id first and returns what storage then holds.
 */
@Service
public class BlueprintVersionMigrationPathsDataService implements IBlueprintVersionMigrationPathsDataService {

    /**
     * Injected by Spring into the field.
     */
    @Autowired
    private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;

    @Override
    @GHReadonlyTransaction
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths() throws IOException {
        return blueprintVersionMigrationPathDAO.list();
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(String migrationPathId) throws IOException {
        return blueprintVersionMigrationPathDAO.getMandatory(migrationPathId);
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(BlueprintVersionMigrationPath blueprintVersionMigrationPath) throws IOException {
        blueprintVersionMigrationPathDAO.lock(blueprintVersionMigrationPath.id);
        blueprintVersionMigrationPathDAO.create(blueprintVersionMigrationPath);
        return blueprintVersionMigrationPathDAO.getMandatory(blueprintVersionMigrationPath.id);
    }

    /**
     * As for a blueprint version in use, changing an active path needs the danger zone accepted.
     */
    @Override
    @GHWriteTransaction
    public BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(BlueprintVersionMigrationPath blueprintVersionMigrationPath, boolean dangerZoneAccepted) throws IOException {
        blueprintVersionMigrationPathDAO.lock(blueprintVersionMigrationPath.id);
        // The stored status is what counts, not the incoming one: a stored ACTIVE path is refused
        // even if the new object changes its status. When dangerZoneAccepted is true, the stored
        // path is not read at all.
        if (!dangerZoneAccepted && blueprintVersionMigrationPathDAO.getMandatory(blueprintVersionMigrationPath.id).status == BlueprintVersionMigrationPathStatus.ACTIVE) {
            throw new ValidationException("This migration path is active: " + blueprintVersionMigrationPath.id);
        }
        blueprintVersionMigrationPathDAO.save(blueprintVersionMigrationPath);
        return blueprintVersionMigrationPathDAO.getMandatory(blueprintVersionMigrationPath.id);
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(String migrationPathId, BlueprintVersionMigrationPathStatus migrationPathStatus) throws IOException {
        blueprintVersionMigrationPathDAO.lock(migrationPathId);
        BlueprintVersionMigrationPath blueprintVersionMigrationPath = blueprintVersionMigrationPathDAO.getMandatory(migrationPathId);
        blueprintVersionMigrationPath.status = migrationPathStatus;
        blueprintVersionMigrationPathDAO.save(blueprintVersionMigrationPath);
        return blueprintVersionMigrationPathDAO.getMandatory(migrationPathId);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintVersionMigrationPath(String migrationPathId) throws IOException {
        blueprintVersionMigrationPathDAO.lock(migrationPathId);
        // The path is deleted under its lock, whatever its status.
        blueprintVersionMigrationPathDAO.delete(migrationPathId);
    }
}
