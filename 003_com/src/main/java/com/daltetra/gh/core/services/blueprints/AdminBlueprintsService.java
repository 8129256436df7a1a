/*
 * Administers blueprints and their versions: creating, saving, deleting, listing and importing
 * them. Each public entry point checks admin rights through permissionsService and then hands off
 * to a private perform* step. That step validates ids and existence against the blueprint, version
 * and version-trace DAOs, runs the validation services, and writes through blueprintsDataService.
 * Results return as UI models from mapToUIBlueprint or mapToUIBlueprintVersion, which first
 * compute the caller's assigned roles and permissions for that item. Importing a blueprint with
 * versions stores the blueprint first, then each version in the order given by
 * BlueprintVersionsDependencySortHelper, then that version's sign-off configurations.
 */
package com.daltetra.gh.core.services.blueprints;

import static com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus.ACTIVE;
import static com.daltetra.gh.core.services.blueprints.BlueprintVersionsUtils.blueprintVersionIsNotEditable;
import static com.daltetra.gh.core.utils.IdentifiersUtils.buildBlueprintIdForCustom;
import static com.daltetra.gh.core.utils.IdentifiersUtils.buildBlueprintVersionIdForCustom;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getIdentifierFromBlueprintId;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getSourceFromBlueprintId;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getSourceFromBlueprintVersionId;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatusImportOptions;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionWithOriginVersionIdAndSignoffConfigurations;
import com.daltetra.gh.core.models.blueprints.BlueprintWithVersions;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.core.services.signoff.ISignoffsDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.BlueprintVersionsDependencySortHelper;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintValidationService;
import com.daltetra.gh.core.services.validation.IBlueprintVersionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils.ItemSource;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every public method except importBlueprint_NoCheck and importBlueprintVersion_NoCheck starts
 * with permissionsService.checkAdmin. The creation, save and status-update entry points also call
 * a governPermissionsService check on blueprint design; the delete, read and import entry points
 * do not.
 */
public class AdminBlueprintsService implements IAdminBlueprintsService {
    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    /**
     * Used together with blueprintVersionDAO. Creation and import treat an id found in either one
     * as taken, while save, status update and deletion require the id to be in both.
     */
    @Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;

    /**
     * Persists blueprints, versions and statuses. The blueprint and version models handed back to
     * callers come from its return values or from a fresh read through it.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IBlueprintValidationService blueprintValidationService;

    @Autowired
    private IBlueprintVersionValidationService blueprintVersionValidationService;

    @Autowired
    private IAssignedRolesAndPermissionsCtxService assignedRolesAndPermissionsCtxService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IGovernPermissionsService governPermissionsService;

    @Autowired
    private IAdminBlueprintVersionSignoffConfigurationsService adminBlueprintVersionSignoffConfigurationsService;

    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Override
    @GHWriteTransaction
    public UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String newIdentifier) throws IOException, UnauthorizedException,
            LimitsStatusComputer.LicenseLimitException {
        // The admin check runs before the design check, so a non-admin caller fails on the first
        // one.
        permissionsService.checkAdmin(authCtx);
        governPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create blueprint");
        // performBlueprintCreation builds the stored id from newIdentifier and rejects a blueprint
        // that already carries an id.
        return mapToUIBlueprint(authCtx, performBlueprintCreation(blueprint, newIdentifier));
    }

    @Override
    @GHWriteTransaction
    public UIBlueprint importBlueprintWithVersions(AuthCtx authCtx, BlueprintWithVersions blueprintWithVersions, ValidationBehavior rolesImportValidationBehavior) throws DKUSecurityException, IOException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        // Checks go in order: blueprint present, id non-blank, id of CUSTOM source. A non-custom
        // id is therefore refused before anything is written.
        if (blueprintWithVersions.blueprint == null)
            throw new ValidationException("blueprint required");

        if (StringUtils.isBlank(blueprintWithVersions.blueprint.id))
            throw new ValidationException("blueprint.id required");
        if (getSourceFromBlueprintId(blueprintWithVersions.blueprint.id) != ItemSource.CUSTOM)
            throw new ValidationException("Cannot import a non-custom blueprint");

        // Only the identifier part of the incoming id is kept. Clearing the id is required because
        // performBlueprintCreation refuses a preset id and rebuilds it with
        // buildBlueprintIdForCustom, so the stored id is the custom form of the same identifier.
        String newBlueprintIdentifier = getIdentifierFromBlueprintId(blueprintWithVersions.blueprint.id);
        blueprintWithVersions.blueprint.id = null;

        // Sort blueprint versions by locating base blueprint versions first
        // The sort works on exports: each imported version goes in as one, and comes back in order.
        Map<BlueprintVersionExport, BlueprintVersionWithOriginVersionIdAndSignoffConfigurations> importedByExport = new IdentityHashMap<>();
        // Each entry is wrapped in a new export holding its version and origin id. The
        // IdentityHashMap keys on those instances, so two entries with equal contents still get
        // separate keys. The lookup after sorting needs the sort to hand back those same export
        // objects.
        for (BlueprintVersionWithOriginVersionIdAndSignoffConfigurations imported : blueprintWithVersions.blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExport blueprintVersionExport = new BlueprintVersionExport();
            blueprintVersionExport.blueprintVersion = imported.blueprintVersion;
            blueprintVersionExport.originVersionId = imported.originVersionId;
            importedByExport.put(blueprintVersionExport, imported);
        }
        // Mapping the sorted exports back through importedByExport recovers the full entries,
        // including their sign-off holders, which were not copied into the exports.
        List<BlueprintVersionWithOriginVersionIdAndSignoffConfigurations> orderedBlueprintWithVersions = BlueprintVersionsDependencySortHelper.sortBlueprintVersionsWithOriginVersion(new ArrayList<>(importedByExport.keySet()), Collections.emptyList())
                .stream().map(importedByExport::get).toList();
        // Create the blueprint
        EnrichedBlueprint createdBlueprint = performBlueprintCreation(blueprintWithVersions.blueprint, newBlueprintIdentifier);

        // Create blueprint versions with signoff configurations
        for (BlueprintVersionWithOriginVersionIdAndSignoffConfigurations blueprintVersionWithOriginVersionId : orderedBlueprintWithVersions) {
            // This runs per version after the blueprint has been stored. Each version's
            // blueprintId must equal the custom id built from the incoming identifier: for
            // identifier X, every version must name the id that buildBlueprintIdForCustom gives
            // for X.
            ValidatorUtils.validateThat(Objects.equals(blueprintVersionWithOriginVersionId.blueprintVersion.id.blueprintId, createdBlueprint.blueprint.id),
                    "The blueprint id specified in the blueprint versions must match the outer blueprint id");
            // Unlike importBlueprintVersion, the origin id is passed through unchanged with no
            // existence check. performBlueprintVersionImport still requires a custom version id
            // and an unused one.
            performBlueprintVersionImport(blueprintVersionWithOriginVersionId.blueprintVersion, blueprintVersionWithOriginVersionId.originVersionId);
            // A version's sign-off configurations are imported only after that version exists,
            // each under the version id and the holder's step id.
            if (CollectionUtils.isNotEmpty(blueprintVersionWithOriginVersionId.signoffConfigurationHolders)) {
                for (SignoffConfigurationHolder signoffConfigurationHolder : blueprintVersionWithOriginVersionId.signoffConfigurationHolders) {
                    adminBlueprintVersionSignoffConfigurationsService.importSignoffConfiguration(authCtx, blueprintVersionWithOriginVersionId.blueprintVersion.id, signoffConfigurationHolder.stepId, signoffConfigurationHolder.signoffConfiguration, rolesImportValidationBehavior);
                }
            }

        }

        // The blueprint is read again rather than reusing createdBlueprint, so the returned model
        // is built from the state after all version and sign-off imports.
        return mapToUIBlueprint(authCtx, blueprintsDataService.getBlueprint(createdBlueprint.blueprint.id));
    }

    @Override
    @GHWriteTransaction
    public UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, UnauthorizedException,
            LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        governPermissionsService.checkGovernBlueprintDesignerAllowed();
        // performBlueprintSave requires a blueprint that already exists. It also requires a custom
        // id unless the DSS_DEV environment variable is "1".
        return mapToUIBlueprint(authCtx, performBlueprintSave(blueprint));
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        // Deletion is refused while any version of the blueprint remains, so its versions have to
        // be deleted first through deleteBlueprintVersion.
        performBlueprintDeletion(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        return mapToUIBlueprint(authCtx, blueprintsDataService.getBlueprint(blueprintId));
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // Each blueprint is mapped on its own, so roles and permissions are computed once per
        // blueprint in the list.
        return mapToUIBlueprint(authCtx, blueprintsDataService.listBlueprints());
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion importBlueprintVersion(AuthCtx authCtx, BlueprintVersionWithOriginVersionIdAndSignoffConfigurations blueprintVersionWithOriginVersionIdAndSignoffConfigurations, boolean ignoreOriginVersionErrors, ValidationBehavior rolesImportValidationBehavior) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);

        // These checks go from the outer object down to versionId. Each one guards the field read
        // by the next.
        ValidatorUtils.validateThat(blueprintVersionWithOriginVersionIdAndSignoffConfigurations != null, "blueprintVersionWithOriginVersion is required");
        ValidatorUtils.validateThat(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion != null, "blueprintVersion is required");
        ValidatorUtils.validateThat(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion.id != null, "blueprintVersion.id is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion.id.blueprintId), "blueprintVersion.id.blueprintId is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion.id.versionId), "blueprintVersion.id.versionId is required");

        String originVersionId = blueprintVersionWithOriginVersionIdAndSignoffConfigurations.originVersionId;
        // Do not include origin version if it does not exist and ignoreOriginVersionErrors
        if (ignoreOriginVersionErrors && originVersionId != null) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion.id.blueprintId, originVersionId);
            if (!blueprintVersionDAO.exists(originBlueprintVersionId))
                originVersionId = null;
        }
        // performBlueprintVersionImport applies the remaining rules (blueprint not locked, custom
        // version id, blueprint exists, version id unused). It may also set the new version's
        // status to ACTIVE.
        performBlueprintVersionImport(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion, originVersionId);
        // Create signoff configurations
        if (CollectionUtils.isNotEmpty(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.signoffConfigurationHolders)) {
            for (SignoffConfigurationHolder signoffConfigurationHolder : blueprintVersionWithOriginVersionIdAndSignoffConfigurations.signoffConfigurationHolders) {
                adminBlueprintVersionSignoffConfigurationsService.importSignoffConfiguration(authCtx, blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion.id, signoffConfigurationHolder.stepId, signoffConfigurationHolder.signoffConfiguration, rolesImportValidationBehavior);
            }
        }

        // The version is read back after its sign-off imports, so the model is built from the
        // state that follows them.
        return mapToUIBlueprintVersion(authCtx, blueprintsDataService.getBlueprintVersion(blueprintVersionWithOriginVersionIdAndSignoffConfigurations.blueprintVersion.id));
    }

    @Override
    @GHWriteTransaction
    public void importBlueprint(AuthCtx authCtx, Blueprint blueprint, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException {
        permissionsService.checkAdmin(authCtx);
        // The admin check is the only step added over importBlueprint_NoCheck.
        importBlueprint_NoCheck(blueprint, importSource, pluginId, upsert);
    }

    /**
     * Runs no permission check. An API import takes custom ids only, a plugin import the ids of its
     * plugin; an existing blueprint is saved over only with upsert.
     */
    @Override
    @GHWriteTransaction
    public void importBlueprint_NoCheck(Blueprint blueprint, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException {
        ValidatorUtils.validateThat(blueprint != null && StringUtils.isNotBlank(blueprint.id), "blueprint.id is required");
        // The plugin-id test is passed as a supplier, so it runs only for a PLUGIN source, after
        // pluginId has been checked to be non-blank. The custom-id test is computed for every
        // source.
        checkImportSource(importSource, pluginId, IdentifiersUtils.isValidCustomBlueprintId(blueprint.id), () -> IdentifiersUtils.isValidPluginBlueprintId(blueprint.id, pluginId), "blueprint");
        boolean exists = blueprintDAO.exists(blueprint.id);
        if (exists && !upsert)
            throw new ValidationException("Blueprint ID already exists: " + blueprint.id);
        // storeBlueprint validates before writing. The creation flag is true only for a new id, so
        // an upsert over an existing blueprint goes through as a save, not a creation.
        storeBlueprint(blueprint, !exists);
    }

    @Override
    @GHWriteTransaction
    public void importBlueprintVersion(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean ignoreOriginVersionErrors, ValidationBehavior rolesImportValidationBehavior,
            BlueprintVersionStatusImportOptions blueprintVersionStatus, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        // Only the admin check is added here. The no-check variant still takes authCtx because
        // each sign-off configuration import needs it.
        importBlueprintVersion_NoCheck(authCtx, blueprintVersionExport, ignoreOriginVersionErrors, rolesImportValidationBehavior, blueprintVersionStatus, importSource, pluginId, upsert);
    }

    /**
     * Runs no permission check of its own. The version is created (or, with upsert, saved over),
     * given the status that the import option names (IMPORTED: the exported one), then its
     * sign-off configurations are imported.
     */
    @Override
    @GHWriteTransaction
    public void importBlueprintVersion_NoCheck(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean ignoreOriginVersionErrors, ValidationBehavior rolesImportValidationBehavior,
            BlueprintVersionStatusImportOptions blueprintVersionStatus, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // The version and its id parts are checked before checkImportSource tests the version id
        // against the import source.
        ValidatorUtils.validateThat(blueprintVersionExport.blueprintVersion != null, "blueprintVersion is required");
        BlueprintVersion blueprintVersion = blueprintVersionExport.blueprintVersion;
        ValidatorUtils.validateThat(blueprintVersion.id != null, "blueprintVersion.id is required");
        BlueprintVersionId blueprintVersionId = blueprintVersion.id;
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionId.blueprintId), "blueprintVersion.id.blueprintId is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionId.versionId), "blueprintVersion.id.versionId is required");
        checkImportSource(importSource, pluginId, IdentifiersUtils.isValidCustomBlueprintVersionId(blueprintVersionId.versionId),
                () -> IdentifiersUtils.isValidPluginBlueprintVersionId(blueprintVersionId.versionId, pluginId), "blueprint version");
        // The lock and blueprint-existence checks come after the source check, so a wrongly
        // sourced id is reported before a missing blueprint.
        if (SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintVersionId.blueprintId))
            throw new ValidationException("Cannot import a locked system blueprint");
        if (!blueprintDAO.exists(blueprintVersionId.blueprintId))
            throw new NotFoundException("Blueprint not found: " + blueprintVersionId.blueprintId);

        // An id present in either the version DAO or the trace DAO counts as existing. Without
        // upsert it cannot be imported again.
        boolean exists = blueprintVersionDAO.exists(blueprintVersionId) || blueprintVersionTraceDAO.exists(blueprintVersionId);
        if (exists && !upsert)
            throw new ValidationException("Blueprint version ID already exists: " + blueprintVersionId);
        // Validation runs on both the create path and the upsert path, before either writes.
        blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);
        EnrichedBlueprintVersion imported;
        if (exists) {
            // The upsert path ignores the exported origin id. It passes true for the flag that
            // performBlueprintVersionSave forwards as dangerZoneAccepted.
            imported = blueprintsDataService.saveBlueprintVersion(blueprintVersion, true);
        } else {
            String originVersionId = blueprintVersionExport.originVersionId;
            // Do not include origin version if it does not exist and ignoreOriginVersionErrors
            if (ignoreOriginVersionErrors && originVersionId != null && !blueprintVersionDAO.exists(BlueprintVersionId.build(blueprintVersionId.blueprintId, originVersionId)))
                originVersionId = null;
            // Only the create path applies ignoreOriginVersionErrors. Without that flag, a missing
            // origin goes to createBlueprintVersion as given.
            imported = blueprintsDataService.createBlueprintVersion(blueprintVersion, originVersionId);
        }

        // IMPORTED takes the status carried in the export; any other option is turned into a
        // status through toBlueprintVersionStatus. An update is written only when that status is
        // non-null and differs from the trace status after the create or save, so an export with
        // no status keeps whatever that step left.
        BlueprintVersionStatus status = blueprintVersionStatus == BlueprintVersionStatusImportOptions.IMPORTED ? blueprintVersionExport.status : blueprintVersionStatus.toBlueprintVersionStatus();
        if (status != null && status != imported.blueprintVersionTrace.status)
            blueprintsDataService.updateBlueprintVersionStatus(blueprintVersionId, status);

        // A null or empty list imports no sign-off configurations. Each configuration's own id
        // supplies its step id.
        for (SignoffConfiguration signoffConfiguration : CollectionUtils.isEmpty(blueprintVersionExport.signoffsConfigurations) ? Collections.<SignoffConfiguration>emptyList() : blueprintVersionExport.signoffsConfigurations) {
            adminBlueprintVersionSignoffConfigurationsService.importSignoffConfiguration(authCtx, blueprintVersionId, signoffConfiguration.id.stepId, signoffConfiguration, rolesImportValidationBehavior);
        }
    }

    /**
     * An API import needs a custom id. A PLUGIN import needs a non-blank pluginId and an id
     * belonging to that plugin. Other values of importSource pass with no check, and a null one
     * makes the switch throw NullPointerException.
     */
    private static void checkImportSource(ImportSource importSource, @Nullable String pluginId, boolean isCustomId, java.util.function.BooleanSupplier isPluginId, String what) {
        switch (importSource) {
            case API -> ValidatorUtils.validateThat(isCustomId, "Cannot import a non-custom %s", what);
            case PLUGIN -> {
                ValidatorUtils.validateThat(StringUtils.isNotBlank(pluginId), "PluginId is required");
                ValidatorUtils.validateThat(isPluginId.getAsBoolean(), "Cannot import a non-plugin %s", what);
            }
        }
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx, String blueprintId, String newIdentifier, @Nullable String name, @Nullable String originVersionId) throws IOException, UnauthorizedException,
            LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        governPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create blueprint version");
        // The new version keeps the status that creation gives it. The ACTIVE fallback that
        // performBlueprintVersionImport applies does not apply here.
        EnrichedBlueprintVersion enrichedBlueprintVersion = performBlueprintVersionCreation(blueprintId, newIdentifier, name, originVersionId);
        return mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException, UnauthorizedException,
            LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        governPermissionsService.checkGovernBlueprintDesignerAllowed();
        // dangerZoneAccepted is not interpreted in this class. It is passed unchanged to
        // blueprintsDataService.saveBlueprintVersion.
        EnrichedBlueprintVersion enrichedBlueprintVersion = performBlueprintVersionSave(blueprintVersion, dangerZoneAccepted);
        return mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId,
            BlueprintVersionStatus blueprintVersionStatus)
            throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        governPermissionsService.checkGovernBlueprintDesignerAllowed();
        // performBlueprintVersionStatusUpdate refuses DRAFT, so this entry point can only move a
        // version to a non-draft status.
        EnrichedBlueprintVersion enrichedBlueprintVersion = performBlueprintVersionStatusUpdate(blueprintVersionId, blueprintVersionStatus);
        return mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkAdmin(authCtx);
        performBlueprintVersionDeletion(blueprintVersionId);
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        return mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // Versions of every blueprint are listed, and each one is mapped with its own roles and
        // permissions.
        return mapToUIBlueprintVersions(authCtx, blueprintsDataService.listBlueprintVersions());
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        return mapToUIBlueprintVersions(authCtx, blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId));
    }

    @Override
    @GHReadonlyTransaction
    public long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId)
            throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // Counts, over the all-artifacts search source, the artifacts matching a single filter on
        // this blueprint version id. Only the count is returned, not the artifacts.
        return artifactsDataService.searchArtifactsCount(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId)));
    }

    private EnrichedBlueprint performBlueprintCreation(Blueprint blueprint, String newIdentifier) throws IOException {
        // A preset id is an error because the id is always built from newIdentifier through
        // buildBlueprintIdForCustom.
        if (blueprint.id != null)
            throw new ValidationException("blueprint.id cannot be set in creation");

        blueprint.id = buildBlueprintIdForCustom(newIdentifier);
        // Existence is checked on the built id. Reusing an identifier already taken by a custom
        // blueprint fails, with the full id in the message.
        if(blueprintDAO.exists(blueprint.id))
            throw new ValidationException("Blueprint ID already exists: " + blueprint.id);
        return storeBlueprint(blueprint, true);
    }

    private EnrichedBlueprint performBlueprintSave(Blueprint blueprint) throws IOException {
        // Save never creates: the id must be present and non-blank, and must already be stored.
        if (StringUtils.isBlank(blueprint.id))
            throw new ValidationException("blueprint.id is required");

        // A non-custom blueprint can be edited only when the DSS_DEV environment variable is
        // exactly "1"; otherwise only custom ids pass.
        if (getSourceFromBlueprintId(blueprint.id) != ItemSource.CUSTOM && !"1".equals(System.getenv("DSS_DEV")))
            throw new ValidationException("Cannot edit a non-custom blueprint");

        // A well-formed id that isn't stored gets NotFoundException rather than
        // ValidationException.
        if (!blueprintDAO.exists(blueprint.id))
            throw new NotFoundException("Cannot find blueprint: " + blueprint.id);
        return storeBlueprint(blueprint, false);
    }

    private void performBlueprintDeletion(String blueprintId) throws IOException {
        if (StringUtils.isBlank(blueprintId))
            throw new ValidationException("blueprint.id is required");

        // The same DSS_DEV exception as for saving applies to deletion.
        if (getSourceFromBlueprintId(blueprintId) != ItemSource.CUSTOM && !"1".equals(System.getenv("DSS_DEV")))
            throw new ValidationException("Cannot delete a non-custom blueprint");

        // Versions are listed through the data service. Any result, even a single version, blocks
        // the deletion.
        if (CollectionUtils.isNotEmpty(blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId)))
            throw new ValidationException("Cannot delete a blueprint that still has versions");
        blueprintsDataService.deleteBlueprint(blueprintId);
    }

    private EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException {
        // Shared by creation, save and import, so validation always comes before the write. The
        // creation flag tells the data service whether the blueprint is new.
        blueprintValidationService.validateBlueprint(blueprint);
        return blueprintsDataService.storeBlueprint(blueprint, creation);
    }

    /**
     * Checks run in order: system lock, custom version source, blueprint existence, id uniqueness
     * across both version DAOs, then validation. All of them come before this method writes
     * anything.
     */
    private EnrichedBlueprintVersion performBlueprintVersionImport(BlueprintVersion blueprintVersion, @Nullable String originVersionId) throws IOException {

        BlueprintVersionId blueprintVersionId = blueprintVersion.id;

        if(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintVersionId.blueprintId))
            throw new ValidationException("Cannot import a locked system blueprint");

        if (getSourceFromBlueprintVersionId(blueprintVersionId.versionId) != ItemSource.CUSTOM)
            throw new ValidationException("Cannot import a non-custom blueprint version");

        if(!blueprintDAO.exists(blueprintVersionId.blueprintId))
            throw new NotFoundException("Blueprint not found: " + blueprintVersionId.blueprintId);

        if(blueprintVersionDAO.exists(blueprintVersionId) || blueprintVersionTraceDAO.exists(blueprintVersionId))
            throw new ValidationException("Blueprint version ID already exists: " + blueprintVersionId);

        blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);

        // originVersionId may be null, in which case the version is created with no origin.
        EnrichedBlueprintVersion createdBPV = blueprintsDataService.createBlueprintVersion(blueprintVersion, originVersionId);

        // The design permission is only read here, not enforced, so the import succeeds either
        // way. What it changes is the returned version's status.
        if(governPermissionsService.isGovernBlueprintDesignerAllowed()) {
            return createdBPV;
        } else {
            // User does not have the "Design" Govern permission, hence set imported blueprint version in "active" mode
            return blueprintsDataService.updateBlueprintVersionStatus(createdBPV.blueprintVersion.id, ACTIVE);
        }

    }

    private EnrichedBlueprintVersion performBlueprintVersionCreation(String blueprintId, String newIdentifier, @Nullable String name, @Nullable String originVersionId) throws IOException {
        // The lock check uses blueprintId as given, before the blueprint's existence is checked.
        if(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintId))
            throw new ValidationException("Cannot create a locked system blueprint");

        // The stored version id is always the custom form of newIdentifier, so every version
        // created here has a custom id.
        String versionId = buildBlueprintVersionIdForCustom(newIdentifier);

        if(!blueprintDAO.exists(blueprintId))
            throw new NotFoundException("Blueprint not found: " + blueprintId);

        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);

        // The same uniqueness rule as imports: an id present in either version DAO is taken.
        if(blueprintVersionDAO.exists(blueprintVersionId) || blueprintVersionTraceDAO.exists(blueprintVersionId))
            throw new ValidationException("Blueprint version ID already exists: " + blueprintVersionId);

        BlueprintVersion blueprintVersion = null;
        if(originVersionId != null) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintId, originVersionId);
            // The origin is read directly from blueprintVersionDAO. A missing origin is a
            // NotFoundException here, whereas imports can drop a missing origin instead.
            EnrichedBlueprintVersion enrichedBlueprintVersionOrigin = blueprintVersionDAO.getOrNull(originBlueprintVersionId);
            if(enrichedBlueprintVersionOrigin == null)
                throw new NotFoundException("Origin blueprint version not found: " + originVersionId);
            blueprintVersion = enrichedBlueprintVersionOrigin.blueprintVersion;
            // Reuse the origin version's content under the new id and name
            blueprintVersion.id = blueprintVersionId;
            // A null name replaces the origin's name with null rather than keeping it.
            blueprintVersion.name = name;
        } else
            blueprintVersion = BlueprintVersion.build(blueprintVersionId, name, null);

        blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);
        // The return value is ignored. The read at the end returns the version after any sign-off
        // configurations are copied.
        blueprintsDataService.createBlueprintVersion(blueprintVersion, originVersionId);

        // Override signoff configurations
        if (originVersionId != null) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);
            // The origin is read a second time, through blueprintsDataService, to get its
            // blueprintVersionSignoffConfigurations.
            EnrichedBlueprintVersion originBlueprintVersion = blueprintsDataService.getBlueprintVersion(originBlueprintVersionId);
            // Null configurations or an empty holder list leave the new version with no copied
            // sign-offs.
            if (originBlueprintVersion.blueprintVersionSignoffConfigurations != null && CollectionUtils.isNotEmpty(originBlueprintVersion.blueprintVersionSignoffConfigurations.signoffConfigurationHolders)) {
                // Copy signoff configurations
                BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations = BlueprintVersionSignoffConfigurations.build(blueprintVersionId);
                // The new configurations object is keyed by the new version id. It is assigned the
                // origin's holder list itself, not a copy of its elements.
                blueprintVersionSignoffConfigurations.signoffConfigurationHolders = originBlueprintVersion.blueprintVersionSignoffConfigurations.signoffConfigurationHolders;
                signoffsDataService.storeBlueprintVersionSignoffConfigurations(blueprintVersionSignoffConfigurations);
            }
        }

        return blueprintsDataService.getBlueprintVersion(blueprintVersion.id);
    }

    private EnrichedBlueprintVersion performBlueprintVersionSave(BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException {
        // A missing id is a validation error. Editability is then decided from the id alone by
        // BlueprintVersionsUtils, before any storage lookup.
        if (blueprintVersion.id == null)
            throw new ValidationException("blueprintVersion.id is required");

        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersion.id))
            throw new ValidationException("Cannot edit a non-custom blueprint version");

        // Unlike creation, the version must be present in both the version DAO and the trace DAO.
        // If it is missing from either, the result is NotFoundException.
        if(!blueprintVersionDAO.exists(blueprintVersion.id) || !blueprintVersionTraceDAO.exists(blueprintVersion.id))
            throw new NotFoundException("Blueprint version not found: " + blueprintVersion.id);

        blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);
        return blueprintsDataService.saveBlueprintVersion(blueprintVersion, dangerZoneAccepted);
    }

    private EnrichedBlueprintVersion performBlueprintVersionStatusUpdate(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException {
        if (blueprintVersionId == null)
            throw new ValidationException("blueprintVersion.id is required");

        if(StringUtils.isBlank(blueprintVersionId.blueprintId))
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        if(StringUtils.isBlank(blueprintVersionId.versionId))
            throw new ValidationException("blueprintVersion.id.versionId is required");
        if(blueprintVersionStatus == null)
            throw new ValidationException("blueprintVersionStatus is required");
        // DRAFT is refused, so no version is ever moved back to draft this way. Any other non-null
        // status goes to the data service.
        if(blueprintVersionStatus == BlueprintVersionStatus.DRAFT)
            throw new ValidationException("Cannot set back a blueprint version in draft mode");

        // The same both-DAO existence rule as save applies before the status is written.
        if(!blueprintVersionDAO.exists(blueprintVersionId) || !blueprintVersionTraceDAO.exists(blueprintVersionId))
            throw new NotFoundException("Blueprint version not found: " + blueprintVersionId);

        return blueprintsDataService.updateBlueprintVersionStatus(blueprintVersionId, blueprintVersionStatus);
    }

    private void performBlueprintVersionDeletion(BlueprintVersionId blueprintVersionId) throws IOException {
        // The id and both of its parts must be present before the editability and existence checks
        // can read them.
        if(blueprintVersionId == null)
            throw new ValidationException("blueprintVersion.id is required");
        if(StringUtils.isBlank(blueprintVersionId.blueprintId))
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        if(StringUtils.isBlank(blueprintVersionId.versionId))
            throw new ValidationException("blueprintVersion.id.versionId is required");

        // The same id-only editability rule as save applies, so a version that can't be edited
        // can't be deleted either.
        if(blueprintVersionIsNotEditable(blueprintVersionId))
            throw new ValidationException("Cannot delete a non-custom blueprint version");

        if(!blueprintVersionDAO.exists(blueprintVersionId) || !blueprintVersionTraceDAO.exists(blueprintVersionId))
            throw new NotFoundException("Blueprint version not found: " + blueprintVersionId);

        blueprintsDataService.deleteBlueprintVersion(blueprintVersionId);
    }

    private UIBlueprint mapToUIBlueprint(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException {
        // Roles and permissions are computed for this blueprint from the caller's context. The
        // NoFilter mapping then builds the UI model from that context.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);
        return assignedRolesAndPermissionsCtxService.mapEnrichedBlueprintToUIBlueprintNoFilter(assignedRolesAndPermissionsCtx, enrichedBlueprint);
    }

    /**
     * Keeps the input order. An empty list gives an empty list.
     */
    private List<UIBlueprint> mapToUIBlueprint(AuthCtx authCtx, List<EnrichedBlueprint> enrichedBlueprints) throws IOException {
        List<UIBlueprint> uiBlueprints = new ArrayList<>();
        for(EnrichedBlueprint enrichedBlueprint : enrichedBlueprints) {
            uiBlueprints.add(mapToUIBlueprint(authCtx, enrichedBlueprint));
        }
        return uiBlueprints;
    }

    private UIBlueprintVersion mapToUIBlueprintVersion(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
        // The same two steps as mapToUIBlueprint, with roles and permissions computed at
        // blueprint-version level.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
        return assignedRolesAndPermissionsCtxService.mapEnrichedBlueprintVersionToUIBlueprintVersionNoFilter(assignedRolesAndPermissionsCtx, enrichedBlueprintVersion);
    }

    /**
     * Maps one version at a time in input order, computing roles for each. An empty list gives an
     * empty list.
     */
    private List<UIBlueprintVersion> mapToUIBlueprintVersions(AuthCtx authCtx, List<EnrichedBlueprintVersion> enrichedBlueprintVersions) throws IOException {
        List<UIBlueprintVersion> uiBlueprintVersions = new ArrayList<>();
        for(EnrichedBlueprintVersion enrichedBlueprintVersion : enrichedBlueprintVersions) {
            uiBlueprintVersions.add(mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion));
        }
        return uiBlueprintVersions;
    }
}
