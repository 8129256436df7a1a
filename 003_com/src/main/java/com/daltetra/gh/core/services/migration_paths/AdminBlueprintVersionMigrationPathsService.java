/*
 * Administers blueprint version migration paths: listing, fetching, exporting with templatized
 * ids, creating, importing, saving, changing status and deleting. Most public methods run the
 * govern-architect permission check first and then hand off to a private perform* helper. Each
 * helper checks existence through the DAO, runs the validation service, and passes the object to
 * the data service that persists it. Whether a path may be changed depends on the source encoded
 * in its id: custom ids are always editable, plugin ids only during import, and a DSS_DEV
 * environment value of "1" lifts the restriction. Import is the only flow that can return null
 * instead of failing.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.import_export.TemplateUtils;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatusImportOptions;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintVersionMigrationPathValidationService;
import com.daltetra.gh.core.services.validation.errors.MissingReferenceException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintVersionMigrationPathsService implements IAdminBlueprintVersionMigrationPathsService {
	@Autowired
	private IPermissionsService permissionsService;
	/**
	 * Performs the reads and writes of migration paths; the DAO below is consulted only for
	 * existence checks.
	 */
	@Autowired
	private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;
	/**
	 * Used here only to ask whether an id already exists, before creating, saving, importing or
	 * updating status.
	 */
	@Autowired
	private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;
	/**
	 * validateMigrationPath is called before every create, save and import; during import its
	 * MissingReferenceException can turn into a skipped item.
	 */
	@Autowired
	private IBlueprintVersionMigrationPathValidationService blueprintVersionMigrationPathValidationService;

	@Override
	@GHReadonlyTransaction
	public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(final AuthCtx authCtx) throws IOException, UnauthorizedException {
		// The permission check runs before the data service is touched.
		this.permissionsService.checkIsGovernArchitect(authCtx);
		return this.blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPaths();
	}

	@Override
	@GHReadonlyTransaction
	public BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(final AuthCtx authCtx, final String migrationPathId) throws IOException, UnauthorizedException {
		this.permissionsService.checkIsGovernArchitect(authCtx);
		return this.blueprintVersionMigrationPathsDataService.getBlueprintVersionMigrationPath(migrationPathId);
	}

	@Override
	@GHWriteTransaction
	public MultiExportContainer exportBlueprintVersionMigrationPaths(final AuthCtx authCtx, final List<String> blueprintVersionMigrationPathIds) throws IOException, UnauthorizedException {
		// Starts from an empty container and appends one entry per requested id, in the given
		// order, so duplicate ids produce duplicate entries.
		MultiExportContainer multiExportContainer = MultiExportContainer.buildEmpty();

		for (String blueprintVersionMigrationPathId: blueprintVersionMigrationPathIds) {
			// Permission is checked on each iteration through getBlueprintVersionMigrationPath
			// rather than once up front.
			BlueprintVersionMigrationPath blueprintVersionMigrationPath = this.getBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPathId);

			// The container stores the object returned by templatizeIds, not the fetched path.
			BlueprintVersionMigrationPath templatizedBlueprintVersionMigrationPath = TemplateUtils.templatizeIds(blueprintVersionMigrationPath, BlueprintVersionMigrationPath.class);

			multiExportContainer.entities.migrationPaths.add(templatizedBlueprintVersionMigrationPath);
		}

		return multiExportContainer;
	}

	@Override
	@GHWriteTransaction
	public BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(final AuthCtx authCtx, BlueprintVersionMigrationPath blueprintVersionMigrationPath, String newIdentifier) throws IOException, UnauthorizedException {
		this.permissionsService.checkIsGovernArchitect(authCtx);

		return this.performMigrationPathCreation(blueprintVersionMigrationPath, newIdentifier);
	}

	@Override
	@GHWriteTransaction
	public @Nullable BlueprintVersionMigrationPath importBlueprintVersionMigrationPath(
			final AuthCtx authCtx,
			BlueprintVersionMigrationPath blueprintVersionMigrationPath,
			String blueprintId,
			BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior,
			BlueprintVersionMigrationPathStatusImportOptions blueprintVersionMigrationPathStatusImportOption,
			ImportSource importSource,
			@Nullable String pluginId,
			boolean upsert
	) throws IOException, UnauthorizedException {
		this.permissionsService.checkIsGovernArchitect(authCtx);

		// The _NoCheck variant performs no permission check itself, so any caller that uses it
		// directly must already have authorized the request.
		return this.importBlueprintVersionMigrationPath_NoCheck(authCtx, blueprintVersionMigrationPath, blueprintId, migrationPathImportBehavior, blueprintVersionMigrationPathStatusImportOption, importSource, pluginId, upsert);
	}

	@Override
	@GHWriteTransaction
	public @Nullable BlueprintVersionMigrationPath importBlueprintVersionMigrationPath_NoCheck(
			final AuthCtx authCtx,
			BlueprintVersionMigrationPath resolvedBlueprintVersionMigrationPath,
			String blueprintId,
			BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior,
			BlueprintVersionMigrationPathStatusImportOptions blueprintVersionMigrationPathStatusImportOption,
			ImportSource importSource,
			@Nullable String pluginId,
			boolean upsert
	) throws IOException {
		// The item source is derived from the id. The accepted combinations are a CUSTOM id from
		// any import source, or a PLUGIN id when importSource is PLUGIN. For example, a PLUGIN id
		// arriving from a non-plugin import source is rejected with ValidationException.
		IdentifiersUtils.ItemSource sourceFromBlueprintVersionMigrationPathId = IdentifiersUtils.getSourceFromBlueprintVersionMigrationPathId(resolvedBlueprintVersionMigrationPath.id);
		if (sourceFromBlueprintVersionMigrationPathId != IdentifiersUtils.ItemSource.CUSTOM &&
				!(sourceFromBlueprintVersionMigrationPathId == IdentifiersUtils.ItemSource.PLUGIN && ImportSource.PLUGIN == importSource)) {
			throw new ValidationException("Cannot import a non-custom blueprint version migration path");
		}

		return this.performMigrationPathImport(resolvedBlueprintVersionMigrationPath, blueprintId, migrationPathImportBehavior, blueprintVersionMigrationPathStatusImportOption, upsert);
	}

	@Override
	@GHWriteTransaction
	public BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath blueprintVersionMigrationPath, boolean dangerZoneAccepted) throws IOException, UnauthorizedException {
		this.permissionsService.checkIsGovernArchitect(authCtx);

		return this.performBlueprintVersionMigrationPathSave(blueprintVersionMigrationPath, dangerZoneAccepted);
	}

	@Override
	@GHWriteTransaction
	public BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(final AuthCtx authCtx, final String blueprintVersionMigrationPathId, final BlueprintVersionMigrationPathStatus migrationPathStatus) throws UnauthorizedException, IOException {
		this.permissionsService.checkIsGovernArchitect(authCtx);
		return this.performBlueprintVersionMigrationPathStatusUpdate(blueprintVersionMigrationPathId, migrationPathStatus);
	}

	@Override
	@GHWriteTransaction
	public void deleteBlueprintVersionMigrationPath(AuthCtx authCtx, String migrationPathId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
		this.permissionsService.checkIsGovernArchitect(authCtx);

		// isImport is false here, so outside DSS_DEV=1 only CUSTOM ids can be deleted; PLUGIN ids
		// are refused even though an import may overwrite them.
		if (migrationPathIsNotEditable(migrationPathId, false)) {
			throw new ValidationException("Cannot delete a non-custom migration path with id " + migrationPathId);
		}

		this.blueprintVersionMigrationPathsDataService.deleteBlueprintVersionMigrationPath(migrationPathId);
	}

	private BlueprintVersionMigrationPath performMigrationPathCreation(BlueprintVersionMigrationPath blueprintVersionMigrationPath, String newIdentifier) throws IOException {
		// Creation requires an unset id because the id is always built from newIdentifier below.
		if (blueprintVersionMigrationPath.id != null) {
			throw new ValidationException("blueprintVersionMigrationPath.id `" + blueprintVersionMigrationPath.id + "` cannot be set in creation");
		}

		// New paths must start as DRAFT; a null status also fails this check.
		if (blueprintVersionMigrationPath.status != BlueprintVersionMigrationPathStatus.DRAFT) {
			throw new ValidationException("Blueprint version migration path status must be set to DRAFT in creation, current status: " + blueprintVersionMigrationPath.status);
		}

		// The generated id is written into the passed object before the duplicate check, so on a
		// duplicate the caller's object keeps that id.
		blueprintVersionMigrationPath.id = IdentifiersUtils.buildMigrationPathId(newIdentifier);

		if (this.blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
			throw new ValidationException("Blueprint version migration path ID already exists: " + blueprintVersionMigrationPath.id);
		}

		// Validate the migration path
		this.blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);

		// Only reached after the id is unique and validation has run.
		return this.blueprintVersionMigrationPathsDataService.createBlueprintVersionMigrationPath(blueprintVersionMigrationPath);
	}

	private BlueprintVersionMigrationPath performBlueprintVersionMigrationPathSave(BlueprintVersionMigrationPath blueprintVersionMigrationPath, boolean dangerZoneAccepted) throws IOException {
		// Validate before saving
		this.blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);

		// Check if doesn't exist
		if (!this.blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
			throw new NotFoundException("Cannot find migration path: " + blueprintVersionMigrationPath.id);
		}

		// Only custom migration paths can be edited
		if (migrationPathIsNotEditable(blueprintVersionMigrationPath.id, false)) {
			throw new ValidationException("Cannot edit a non-custom migration path with id " + blueprintVersionMigrationPath.id);
		}

		// dangerZoneAccepted is forwarded unchanged; the import path instead always passes true.
		return this.blueprintVersionMigrationPathsDataService.saveBlueprintVersionMigrationPath(blueprintVersionMigrationPath, dangerZoneAccepted);
	}

	private BlueprintVersionMigrationPath performBlueprintVersionMigrationPathStatusUpdate(final String blueprintVersionMigrationPathId, final BlueprintVersionMigrationPathStatus migrationPathStatus) throws IOException {
		// Blank covers null, empty and whitespace-only ids. The checks run in the order id,
		// status, existence, so the first failing one decides the exception.
		if (StringUtils.isBlank(blueprintVersionMigrationPathId)) {
			throw new ValidationException("blueprintVersionMigrationPathId is required");
		}

		if (migrationPathStatus == null) {
			throw new ValidationException("migrationPathStatus is required");
		}

		if (!this.blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPathId)) {
			throw new NotFoundException("Blueprint version migration path not found: " + blueprintVersionMigrationPathId);
		}

		// No editability check applies in this flow, so the status of any existing id can be
		// changed, non-custom ones included.
		return this.blueprintVersionMigrationPathsDataService.updateBlueprintVersionMigrationPathStatus(blueprintVersionMigrationPathId, migrationPathStatus);
	}

	private @Nullable BlueprintVersionMigrationPath performMigrationPathImport(
			final BlueprintVersionMigrationPath blueprintVersionMigrationPath,
			final String blueprintId,
			final BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior,
			final BlueprintVersionMigrationPathStatusImportOptions defaultBlueprintVersionMigrationPathStatus,
			boolean upsert
	) throws IOException {
		// If the migration path exists and upsert is off, either ignore it or fail, depending on the behavior
		boolean migrationPathExists = this.blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id);
		// Example: an existing id with upsert false and the IGNORE behavior returns null so the
		// caller can skip it, while any other behavior throws ValidationException. With upsert
		// true, an existing path falls through and is saved further down.
		if (migrationPathExists && !upsert) {
			if (migrationPathImportBehavior == BlueprintVersionExport.MigrationPathImportBehavior.IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION) {
				return null;
			} else {
				throw new ValidationException("Blueprint version migration path ID already exists: " + blueprintVersionMigrationPath.id);
			}
		}

		// Override migration path status in import if needed
		if (defaultBlueprintVersionMigrationPathStatus != BlueprintVersionMigrationPathStatusImportOptions.IMPORTED) {
			// Any option other than IMPORTED replaces the status carried in the import, and the
			// passed object is mutated in place. With IMPORTED the incoming status is kept, and
			// the next step turns a null status into DRAFT.
			blueprintVersionMigrationPath.status = defaultBlueprintVersionMigrationPathStatus.toBlueprintVersionMigrationPathStatus();
		}

		// Default to ‘DRAFT’
		blueprintVersionMigrationPath.status = Objects.requireNonNullElse(blueprintVersionMigrationPath.status, BlueprintVersionMigrationPathStatus.DRAFT);

		// Current blueprint ID should match the migration path blueprint ID
		ValidatorUtils.validateThat(Objects.equals(blueprintId, blueprintVersionMigrationPath.blueprintVersionIdFrom.blueprintId), "Current blueprint ID should match the migration path blueprint ID");

		// Validate the migration path
		try {
			// A MissingReferenceException is swallowed only under the IGNORE behavior, which
			// returns null; every other failure propagates. By this point the status may already
			// have been rewritten on the passed object.
			this.blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);
		} catch (MissingReferenceException e) {
			if (migrationPathImportBehavior == BlueprintVersionExport.MigrationPathImportBehavior.IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION) {
				return null;
			}
			throw e;
		}

		// migrationPathExists is only true here when upsert is on, because the non-upsert case
		// returned or threw above. isImport true lets PLUGIN ids be overwritten, and the save
		// always accepts the danger zone.
		if (migrationPathExists) {
			ValidatorUtils.validateThat(!migrationPathIsNotEditable(blueprintVersionMigrationPath.id, true), "Cannot edit a non-custom migration path with id %s", blueprintVersionMigrationPath.id);

			return this.blueprintVersionMigrationPathsDataService.saveBlueprintVersionMigrationPath(blueprintVersionMigrationPath, true);
		} else {
			// New ids are created as given; unlike the creation flow, the imported id is kept
			// rather than rebuilt.
			return this.blueprintVersionMigrationPathsDataService.createBlueprintVersionMigrationPath(blueprintVersionMigrationPath);
		}
	}

	/**
	 * Returns true when the id may not be changed, and throws instead of returning for a blank id.
	 * Examples: a CUSTOM id gives allowed true and a result of false; a PLUGIN id gives a result
	 * of true unless isImport is set. With DSS_DEV equal to "1", every non-blank id is editable.
	 */
	private boolean migrationPathIsNotEditable(final String migrationPathId, final boolean isImport) {
		if (StringUtils.isBlank(migrationPathId)) {
			throw new ValidationException("migrationPathId.id is required");
		}

		IdentifiersUtils.ItemSource sourceFromBlueprintVersionMigrationPathId = IdentifiersUtils.getSourceFromBlueprintVersionMigrationPathId(migrationPathId);
		
		boolean allowed = sourceFromBlueprintVersionMigrationPathId == IdentifiersUtils.ItemSource.CUSTOM || 
				(sourceFromBlueprintVersionMigrationPathId == IdentifiersUtils.ItemSource.PLUGIN && isImport) || 
				"1".equals(System.getenv("DSS_DEV"));
		return !allowed;
	}
}
