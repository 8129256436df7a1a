package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatusImportOptions;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The service that manages all blueprint version migration paths entities.
 */
public interface IAdminBlueprintVersionMigrationPathsService {

    /**
     * Lists all blueprint version migration paths
     *
     * @return a list of migration paths
     * @throws UnauthorizedException
     *             if the caller has no access to that operation
     */
    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(AuthCtx authCtx)
            throws IOException, UnauthorizedException;

    /**
     * Gets a single migration path
     *
     * @param authCtx
     *            the ctx of the caller.
     * @param id
     *            the id of the migration path.
     */
    BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(AuthCtx authCtx, String id)
            throws IOException, UnauthorizedException;

    /**
     * Creates a new migration path.
     */
    BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(
            AuthCtx authCtx,
            BlueprintVersionMigrationPath blueprintVersionMigrationPath,
            String sourceWorkspaceKey)
            throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Export migration paths as an export container.
     *
     * @param authCtx the authctx of the caller
     * @param migrationPathsIds the list of migration paths to export
     * @return the export container.
     */
    MultiExportContainer exportBlueprintVersionMigrationPaths(AuthCtx authCtx, List<String> migrationPathsIds)
            throws IOException, UnauthorizedException;

    /**
     * Import a migration path from a migration path entity.
     *
     * @param authCtx
     *            the authctx of the caller
     * @param migrationPath
     *            the migration path json config
     * @param importBehavior
     *            import behavior if the migration path already exists
     * @param statusImportOption
     *            the status given to the imported migration path
     * @param importSource
     *            the source of the import
     */
    @Nullable
    BlueprintVersionMigrationPath importBlueprintVersionMigrationPath(AuthCtx authCtx,
                                                                      BlueprintVersionMigrationPath migrationPath,
                                                                      String targetPkgName,
                                                                      BlueprintVersionExport.MigrationPathImportBehavior importBehavior,
                                                                      BlueprintVersionMigrationPathStatusImportOptions statusImportOption,
                                                                      ImportSource importSource,
                                                                      @Nullable String newMigrationPathId,
                                                                      boolean ignoreImportedMigrations)
            throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Import a migration path from a migration path entity, without permission checks.
     *
     * @param authCtx                   the authctx of the caller
     * @param migrationPath             the migration path json config
     * @param importBehavior            import behavior if the migration path already exists
     * @param statusImportOption        the status given to the imported migration path
     * @param importSource              the source of the import
     */
    @Nullable
    BlueprintVersionMigrationPath importBlueprintVersionMigrationPath_NoCheck(
            AuthCtx authCtx, BlueprintVersionMigrationPath migrationPath,
            String targetPkgName,
            BlueprintVersionExport.MigrationPathImportBehavior importBehavior,
            BlueprintVersionMigrationPathStatusImportOptions statusImportOption,
            ImportSource importSource,
            @Nullable String newMigrationPathId,
            boolean ignoreImportedMigrations)
            throws IOException;

    /*
     * Updates a migration path.
     *
     * @param authCtx
     *            the authctx of the caller
     * @param migrationPath
     *            the migration path json config
     */
    BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(AuthCtx authCtx,
                                                                    BlueprintVersionMigrationPath migrationPath,
                                                                    boolean strictCheck)
            throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Updates migration path status.
     *
     * @param authCtx                 authctx of the caller
     * @param sourceWorkspaceKey  the migration path key
     * @param newStatus               the status of the migration path
     */
    BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(AuthCtx authCtx,
                                                                            String sourceWorkspaceKey,
                                                                            BlueprintVersionMigrationPathStatus newStatus)
            throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;


    /**
     * Deletes a migration path.
     */
    void deleteBlueprintVersionMigrationPath(AuthCtx authCtx, String sourceWorkspaceKey)
            throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

}
