/*
 * Links Daltetra items to Govern artifacts and resolves those links in both directions.
 * governArtifact checks the license, read permission and settings, then reloads the item's whole
 * project and builds a matching container of the Govern artifacts already linked. It then recurses
 * through internalGovernArtifact, which creates Govern artifacts, writes governed_by back and
 * re-points or auto-governs children. handleAfterSyncAutoGovern reuses that recursion for newly
 * synced bundles and model versions whose parent is already governed. The two containers act as
 * shared mutable state for one call, so each step sees what earlier steps created. The read
 * methods (related projects, sources, deployments) drop anything the caller cannot read.
 */
package com.daltetra.gh.core.services.dss.govern;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.DaltetraDeploymentSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects.DaltetraSourceProject;
import com.daltetra.gh.core.models.dss.GovernProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.GovernSettings;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.BooleanFieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.ArchivedStatusArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.ArtifactsArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig.AllArtifactSearchSource;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIGetArtifactsResult;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.artifacts.migrator.IArtifactFixStrategy;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationArtifactsSearchQueryBuilder;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationUtils;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.roles.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.BUSINESS_INITIATIVE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_DATASET;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.isDaltetraProjectItemBlueprint;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.isGovernBlueprint;

/**
 * Links Daltetra item artifacts (projects, bundles, saved models and their versions) to their
 * Govern artifacts through the "governed_by" field. It also creates Govern artifacts and resolves
 * sources and deployments for either side.
 */
@Service
public class DSSIntegrationGovernService implements IDSSIntegrationGovernService {
    /**
     * Logs only the after-sync cases where no blueprint version could be picked, and the
     * deployable Govern artifacts that point to more than one Daltetra item.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.dss-integration-govern");

    /**
     * Loads every artifact of one Daltetra project into a DSSProjectArtifactsContainer, keyed by
     * kind; both governing entry points start from it.
     */
    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationSearchArtifactsService;

    /**
     * Performs every write in this class: creation of Govern artifacts, updates of a whole
     * artifact, and updates by id through a patch callback that receives the stored enriched
     * artifact.
     */
    @Autowired
    private ISystemArtifactService systemArtifactService;

    /**
     * Reads single artifacts by id and runs filtered searches that return streams; each stream is
     * closed by a try-with-resources block.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Turns enriched artifacts into UI artifacts or per-artifact exceptions, applying the caller's
     * access, for the related-projects and deployment results.
     */
    @Autowired
    private IArtifactsService artifactsService;

    /**
     * Applied once to each newly created Govern artifact; when it returns true the artifact was
     * changed and is saved again.
     */
    @Autowired
    private IArtifactFixStrategy artifactFixStrategy;

    /**
     * Computes the caller's effective permissions, either on an existing artifact or on a
     * blueprint version for artifacts not created yet.
     */
    @Autowired
    private IAssignedRolesAndPermissionsCtxService assignedRolesAndPermissionsCtxService;

    /**
     * Checks or tests read and create permissions on the computed permission contexts; the
     * _NoLicenseCheck variants leave the license check to the caller.
     */
    @Autowired
    private IGovernPermissionsService governPermissionsService;

    /**
     * Lists or loads Govern blueprint versions, used to pick auto-govern versions and to check
     * create permission.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    /**
     * Enforces that the current license allows Govern writes before any write path starts.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Governs one Daltetra item on a user's request: the steps run in order as license,
     * permission, validation, project reload, and then the recursive governing.
     */
    @Override
    @GHWriteTransaction
    public void governArtifact(AuthCtx authCtx, String daltetraItemArtifactId, GovernSettings governSettings)
            throws IOException, DKUSecurityException {
        // Checked first, so an unlicensed call fails before any artifact is read.
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);

        EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(daltetraItemArtifactId);

        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.
                computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, daltetraItemToGovernEnrichedArtifact);
        // Only read permission on the Daltetra item is checked here; create permission on the
        // Govern blueprints is checked inside validateGovernArtifact for each blueprint version
        // named in the settings.
        governPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, daltetraItemToGovernEnrichedArtifact.artifact.id);


        // Runs before any search or write, so a rejected request leaves no Govern artifact and no
        // governed_by link behind.
        validateGovernArtifact(authCtx, daltetraItemToGovernEnrichedArtifact, governSettings);

        // The whole project is loaded, not only the item, because governing may also govern the
        // parent project or saved model and re-point sibling Govern artifacts.
        DSSProjectArtifactsContainer dssArtifacts = dssIntegrationSearchArtifactsService.findDSSProjectArtifacts(
                DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(daltetraItemToGovernEnrichedArtifact.artifact));

        // Built from governed_by links of the reloaded items; ungoverned items add nothing, so
        // these lists can be shorter than the Daltetra maps.
        GovernProjectArtifactsContainer governArtifacts = dssProjectToGovernProjectContainer(dssArtifacts);

        // Receives the loaded Artifact object itself, so the governed_by written during recursion
        // is visible through the containers afterwards.
        internalGovernArtifact(dssArtifacts, governArtifacts, daltetraItemToGovernEnrichedArtifact.artifact, governSettings);
    }

    /**
     * Called after a project sync with the synced items; auto-governs new bundles and saved model
     * versions when their parent is already governed.
     */
    @Override
    @GHWriteTransaction
    public void handleAfterSyncAutoGovern(DSSProjectArtifactsContainer syncedDSSProjectArtifacts) throws IOException {
        // Only saved model versions and bundles are auto-governed here, so a sync that brought
        // neither returns before any search.
        if(syncedDSSProjectArtifacts.getDSSSavedModelVersions().isEmpty() && syncedDSSProjectArtifacts.getDSSBundles().isEmpty()){
            return;
        }

        // The project is reloaded instead of using the synced container, so the current
        // governed_by values of parents and siblings are seen.
        DSSProjectArtifactsContainer daltetraArtifacts = dssIntegrationSearchArtifactsService.findDSSProjectArtifacts(
                DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(syncedDSSProjectArtifacts.getDSSProject().artifact));

        // Shared by both passes below, so a Govern artifact created in the model version pass is
        // already present in the bundle pass.
        GovernProjectArtifactsContainer governArtifacts = dssProjectToGovernProjectContainer(daltetraArtifacts);

        // Only the non-draft blueprint versions of Govern model version are candidates
        List<EnrichedBlueprintVersion> bpVersionsGovernModelVersions = blueprintsDataService.listBlueprintVersionsByBlueprint(GOVERN_MODEL_VERSION.blueprintId).stream()
                .filter(enrichedBlueprintVersion -> enrichedBlueprintVersion.blueprintVersionTrace.status != BlueprintVersionStatus.DRAFT)
                .collect(Collectors.toList());

        // Auto-governing needs exactly one non-draft Govern model version blueprint version; with
        // zero or several, no version can be picked and only an info line is written. For example
        // two published versions and one draft give a size of 2 and the else branch.
        if (bpVersionsGovernModelVersions.size() == 1) {
            // If we have a matching blueprintVersionId for Govern Model Version then we autoGovern the Model Versions
            GovernSettings governSettingsForSavedModelVersions = GovernSettings.build(
                    null,
                    null,
                    null,
                    GovernSettings.ModelVersionSettings.build(bpVersionsGovernModelVersions.get(0).blueprintVersion.id.versionId));
            // The parent of a model version is the saved model named by its "daltetra_saved_model"
            // field. A version whose parent is missing from the reloaded project throws
            // ValidationException, which ends the whole after-sync handling.
            internalHandleAfterSyncAutoGovern(daltetraArtifacts, governArtifacts, syncedDSSProjectArtifacts.getDSSSavedModelVersions(),
                    dssModelVersionArtifactContainer -> findArtifactInList((String)dssModelVersionArtifactContainer.artifact.fields.get("daltetra_saved_model"), daltetraArtifacts.getDSSSavedModels().values().stream()
                            .map(DSSArtifactContainer::getArtifact).collect(Collectors.toList())).orElseThrow(
                            () -> new ValidationException("Can't find the parent model for model version " + dssModelVersionArtifactContainer.artifact.id)
                            ),
                    governSettingsForSavedModelVersions
            );
        } else {
            // Model versions stay ungoverned until a user governs them through governArtifact.
            logger.info("Saved model versions were not automatically governed because of multiple available blueprint versions");
        }

        // Same selection as for model versions, applied to the Govern bundle blueprint.
        List<EnrichedBlueprintVersion> bpVersionsGovernBundles = blueprintsDataService.listBlueprintVersionsByBlueprint(GOVERN_BUNDLE.blueprintId).stream()
                .filter(enrichedBlueprintVersion -> enrichedBlueprintVersion.blueprintVersionTrace.status != BlueprintVersionStatus.DRAFT)
                .collect(Collectors.toList());

        // Exactly one non-draft version picks the bundle blueprint version; the settings carry
        // nothing else, so no project or model recursion can happen from these calls.
        if (bpVersionsGovernBundles.size() == 1) {
            // If we have a matching blueprintVersionId for Govern Bundle then we autoGovern the Bundles
            GovernSettings governSettingsForBundles = GovernSettings.build(
                    null,
                    GovernSettings.BundleSettings.build(bpVersionsGovernBundles.get(0).blueprintVersion.id.versionId),
                    null,
                    null);
            // A bundle's parent is the project itself, so new bundles are auto-governed only when
            // the reloaded project already has a governed_by link.
            internalHandleAfterSyncAutoGovern(daltetraArtifacts, governArtifacts, syncedDSSProjectArtifacts.getDSSBundles(),
                    dssBundleArtifactContainer -> daltetraArtifacts.getDSSProject().artifact,
                    governSettingsForBundles
            );
        } else {
            // Bundles stay ungoverned until a user governs them through governArtifact.
            logger.info("Bundles were not automatically governed because of multiple available blueprint versions");
        }
    }

    /**
     * Sets the "hidden_in_governable_items_table" flag of an item; the caller must be able to
     * create the artifact that would govern it.
     */
    @Override
    @GHWriteTransaction
    public void setArtifactVisibility(AuthCtx authCtx, String artifactId, boolean hidden) throws IOException, DKUSecurityException
    {
        // License check comes first, as for the other write paths.
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);

        EnrichedArtifact autoImportedEnrichedArtifact = artifactsDataService.getArtifact(artifactId);

        // Lists every version of the blueprint that would govern this item, as chosen by
        // DSSIntegrationUtils from the item.
        List<EnrichedBlueprintVersion> enrichedBlueprintVersionList = blueprintsDataService.listBlueprintVersionsByBlueprint(DSSIntegrationUtils.getDefaultGoverningBlueprintIdForDSSArtifact(autoImportedEnrichedArtifact));

        // Stays false when the list is empty, which leads to the UnauthorizedException below.
        boolean hasPermission = false;
        for (EnrichedBlueprintVersion governingEnrichedBlueprintVersion : enrichedBlueprintVersionList){

            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.
                    computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, governingEnrichedBlueprintVersion);
            // Create permission on any one governing blueprint version is enough; the loop breaks
            // at the first version that grants it.
            hasPermission = governPermissionsService.hasArtifactCreatePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem);
            if (hasPermission) {
                break;
            }
        }

        if (!hasPermission) {
            throw new UnauthorizedException("Permission denied: unable to change this item visibility " + autoImportedEnrichedArtifact.artifact.name, "governable-items-visibility-change-denied");
        }

        // The flag is only written when the item's blueprint version declares it as a boolean
        // field; a missing definition gives null, fails the instanceof test and is rejected before
        // the write.
        FieldDefinition hiddenFieldDefinition = autoImportedEnrichedArtifact.blueprintVersion.fieldDefinitions.get("hidden_in_governable_items_table");
        if (!(hiddenFieldDefinition instanceof BooleanFieldDefinition)) {
            throw new ValidationException(String.format("The Artifact '%s' does not have a correct '%s' field", artifactId, "hidden_in_governable_items_table"));
        }

        // Stored as a boxed Boolean in the field map.
        autoImportedEnrichedArtifact.artifact.fields.put("hidden_in_governable_items_table", hidden);

        // Saves the whole artifact object with the changed field.
        systemArtifactService.updateSystemArtifact(autoImportedEnrichedArtifact.artifact, null);


    }

    /**
     * Archives a Govern artifact and clears its links to a business initiative, a Govern project
     * and a Govern model.
     */
    @Override
    @GHWriteTransaction
    public void archiveGovernArtifact(String id) throws IOException {
        // The patch runs on the stored artifact loaded by id, so only these fields and the
        // archived status change.
        systemArtifactService.updateSystemArtifact(id, enrichedArtifact -> {
                Artifact artifact = enrichedArtifact.artifact;
                artifact.status.archived = true;
                artifact.fields.remove("business_initiative");
                artifact.fields.remove("govern_project");
                artifact.fields.remove("govern_project");
                artifact.fields.remove("govern_project");
                artifact.fields.remove("govern_model");
            }, null
        );
    }

    /**
     * Lists the Govern projects governing a Daltetra project and its automation copies, or the
     * original project and sibling copies when called on an automation copy.
     */
    @Override
    @GHWriteTransaction
    public List<UIArtifact> listRelatedProjects(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.
                computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        // This variant takes authCtx and, unlike the _NoLicenseCheck calls, leaves the license
        // check to the permission service.
        governPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);
        // Only Daltetra projects carry node_id, project_key and the automation fields used below.
        if (!DALTETRA_PROJECT.matchBlueprint(enrichedArtifact.blueprintVersion.id)) {
            throw new ValidationException("Cannot list related projects of a non-project: " + enrichedArtifact.blueprintVersion.id);
        }

        Object isAutomationFieldValue = enrichedArtifact.artifact.fields.get("automation_node");
        // A missing or non-Boolean automation_node value counts as false, so the project is
        // treated as an original.
        boolean isAutomation = (isAutomationFieldValue instanceof Boolean) ? (Boolean) isAutomationFieldValue : false;

        String nodeId = null;
        String projectKey = null;
        List<EnrichedArtifact> daltetraProjects = Lists.newArrayList();

        // An automation copy records its origin in original_node_id and original_project_key.
        if (isAutomation) {
            Object originalNodeId = enrichedArtifact.artifact.fields.get("original_node_id");
            Object originalProjectKey = enrichedArtifact.artifact.fields.get("original_project_key");

            // If we have original node id and original project key
            if (originalNodeId instanceof String && originalProjectKey instanceof String
                    && StringUtils.isNotBlank((String) originalNodeId) && StringUtils.isNotBlank((String) originalProjectKey)) {
                // Original automation, AND "duplicated" version on the automation node
                nodeId = (String) originalNodeId;
                // Both origin values must be non-blank strings; if either is missing, the else
                // branch keeps only the copy itself and nodeId stays null, so the later search is
                // skipped.
                projectKey = (String) originalProjectKey;

                // Looks for the original project by its node_id and project_key, among
                // non-archived Daltetra projects, narrowed by an automation_node filter.
                List<ArtifactFilter> filters = new ArrayList<>();
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(DALTETRA_PROJECT));
                filters.add(ArchivedStatusArtifactFilter.build(false));
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("node_id", nodeId, false));
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("project_key", projectKey, false));
                // The last argument here is true, while the copy search below passes false with
                // the same field and value.
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("automation_node", "true", true));

                // The search is fully collected before the stream is closed.
                try (Stream<EnrichedArtifact> searchResult = artifactsDataService.searchArtifactsStream(AllArtifactSearchSource.build(), filters, null, null)) {
                    // List all daltetra projects matching these fields
                    daltetraProjects.addAll(
                            searchResult
                                    .collect(Collectors.toList())
                    );
                }
            } else {
                // Original automation
                daltetraProjects.add(enrichedArtifact);
            }
        } else {
            // An original project is identified by its own node_id and project_key, which copies
            // record as their origin.
            nodeId = (String)enrichedArtifact.artifact.fields.get("node_id");
            projectKey = (String)enrichedArtifact.artifact.fields.get("project_key");

            // This project is not the automation node, so we'll search all copies of it on automation nodes
            daltetraProjects.add(enrichedArtifact);
        }

        // Runs for an original project and for a copy with origin fields. For example node "n1"
        // and key "P" find every non-archived automation copy whose original_node_id is "n1" and
        // original_project_key is "P"; for a copy, this also finds that copy again and its
        // siblings.
        if (StringUtils.isNotBlank(nodeId) && StringUtils.isNotBlank(projectKey)) {
            List<ArtifactFilter> filters = new ArrayList<>();
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(DALTETRA_PROJECT));
            filters.add(ArchivedStatusArtifactFilter.build(false));
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("original_node_id", nodeId, false));
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("original_project_key", projectKey, false));
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("automation_node", "true", false));

            try (Stream<EnrichedArtifact> searchResult = artifactsDataService.searchArtifactsStream(AllArtifactSearchSource.build(), filters, null, null)) {
                // List all daltetra projects matching these fields
                daltetraProjects.addAll(
                        searchResult
                                .collect(Collectors.toList())
                );
            }
        }

        // Null or blank governed_by values are dropped, and as a set, projects governed by the
        // same Govern project yield one id.
        Set<String> governProjectArtifactIds = daltetraProjects.stream()
                .map(ea -> (String)ea.artifact.fields.get("governed_by"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        // No governed project found, so no artifact lookup is made.
        if (CollectionUtils.isEmpty(governProjectArtifactIds)) {
            return Collections.emptyList();
        }

        // The ids are resolved with the caller's access applied, and only the uiArtifacts list of
        // the built result is returned.
        return UIGetArtifactsResult.build(artifactsService.getArtifactsOrExceptions(authCtx, Lists.newArrayList(governProjectArtifactIds), false)).uiArtifacts;
    }

    /**
     * For a Govern artifact, each of its "daltetra_item" entries is resolved to its project's
     * readable items. For a Daltetra item, its own project is used. The roles cache context lets
     * the many permission checks share computed roles until the try block ends.
     */
    @Override
    @GHWriteTransaction
    public DaltetraSourceObjects getDaltetraSources(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // Loaded before the roles cache is attached; only the permission work inside the try block
        // uses the cache.
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        DaltetraSourceObjects daltetraSourceObjects = new DaltetraSourceObjects();
        // The try-with-resources detaches the cache context when the block ends, also on
        // exceptions.
        try (UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = this.assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
            // Read permission on the requested artifact is checked before any linked item is
            // searched.
            this.governPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);
            if (isGovernBlueprint(enrichedArtifact.blueprint.id)) {
                // A missing daltetra_item field gives an empty id list.
                List<String> daltetraArtifactsIds = (List)enrichedArtifact.artifact.fields.getOrDefault("daltetra_item", Collections.emptyList());
                // Archived Daltetra items are left out, so they add no project.
                try (Stream<EnrichedArtifact> searchResult = this.artifactsDataService.searchArtifactsStream(AllArtifactSearchSource.build(), Arrays.asList(ArtifactFilter.ArtifactsArtifactFilter.build(daltetraArtifactsIds), ArchivedStatusArtifactFilter.build(false)), null, null)) {
                    List<EnrichedArtifact> daltetraArtifacts = searchResult.collect(Collectors.toList());

                    for (EnrichedArtifact daltetraUIArtifact : daltetraArtifacts) {
                        // Each linked item contributes its whole project; two linked items from
                        // the same project each add a project entry, as nothing here merges them.
                        DaltetraSourceObjects.DaltetraSourceProject daltetraSourceProjectFromDaltetraObjectWithReadPermissions = this.getDaltetraSourceProjectFromDaltetraObjectWithReadPermissions(authCtx, daltetraUIArtifact.artifact);
                        // Null means the caller can read no item of that project, so nothing is
                        // added.
                        if (daltetraSourceProjectFromDaltetraObjectWithReadPermissions != null) {
                            daltetraSourceObjects.daltetraSourceProjects.add(daltetraSourceProjectFromDaltetraObjectWithReadPermissions);
                        }
                    }
                }
            } else {
                // Outside Govern artifacts, only Daltetra project items have a project identifier
                // to search by.
                if (!isDaltetraProjectItemBlueprint(enrichedArtifact.blueprint.id)) {
                    throw new ValidationException("Invalid artifact to get Daltetra sources from, blueprint ID: " + enrichedArtifact.blueprint.id);
                }

                DaltetraSourceObjects.DaltetraSourceProject daltetraSourceProjectFromDaltetraObjectWithReadPermissions = this.getDaltetraSourceProjectFromDaltetraObjectWithReadPermissions(authCtx, enrichedArtifact.artifact);
                if (daltetraSourceProjectFromDaltetraObjectWithReadPermissions != null) {
                    daltetraSourceObjects.daltetraSourceProjects.add(daltetraSourceProjectFromDaltetraObjectWithReadPermissions);
                }
            }
        }

        return daltetraSourceObjects;
    }

    /**
     * Lists all non-archived items of the project that this Daltetra item belongs to, keeping only
     * those the caller can read. Returns null when none are readable.
     */
    @Nullable
    private DaltetraSourceProject getDaltetraSourceProjectFromDaltetraObjectWithReadPermissions(AuthCtx authCtx, Artifact daltetraArtifact) throws IOException {
        List<EnrichedArtifact> artifactsWithReadPermissions = new ArrayList<>();
        // Filters by the item's project identifier, by every Daltetra project-item blueprint, and
        // by not archived.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(daltetraArtifact), Lists.newArrayList(DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()), Lists.newArrayList(ArchivedStatusArtifactFilter.build(false)));

        try (Stream<EnrichedArtifact> searchResults = this.artifactsDataService.searchArtifactsStream(AllArtifactSearchSource.build(), filters, null, null)) {
            // Permission is tested per artifact inside the stream; the helper wraps IOException
            // because a lambda cannot throw a checked exception.
            searchResults.filter((enrichedArtifact) -> {
                return this.hasArtifactReadPermission_UncheckedIOException(authCtx, enrichedArtifact);
            }).forEach(artifactsWithReadPermissions::add);
        } catch (UncheckedIOException uncheckedIOException) {
            // Unwraps back to the original IOException, which matches the method's throws clause.
            throw uncheckedIOException.getCause();
        }

        if (artifactsWithReadPermissions.isEmpty()) {
            return null;
        } else {
            // Groups the readable artifacts by kind first, then converts that container to the
            // source project shape.
            DSSProjectArtifactsContainer container = DSSIntegrationUtils.mapSearchResultToDSSContainer(artifactsWithReadPermissions);
            return DSSIntegrationUtils.mapDSSProjectContainerToDaltetraObjectSources(container);
        }
    }

    /**
     * A deployable Govern artifact is first resolved to its Daltetra item, and the deployments are
     * then read from that item's "deployments" field.
     */
    @Override
    @GHWriteTransaction
    public DaltetraDeploymentSourceObjects getDaltetraDeploymentSources(AuthCtx authCtx, String artifactId) throws DKUSecurityException, IOException {
        // Reassigned below when it is a Govern artifact, so later steps always work on the
        // Daltetra item.
        EnrichedArtifact deployableArtifact = artifactsDataService.getArtifact(artifactId);
        try (UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {

            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, deployableArtifact);

            // The read check is made on the requested artifact, before it is resolved to its
            // Daltetra item.
            governPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

            DaltetraDeploymentSourceObjects daltetraDeploymentSourceObjects = new DaltetraDeploymentSourceObjects();
            // Govern deployable artifacts are resolved through their daltetra_item links; Daltetra
            // deployable artifacts are used as they are.
            if (SystemProvidedConstants.isGovernDeployableBlueprint(deployableArtifact.blueprint.id)) {
                List<String> daltetraArtifactIdList = (List<String>)deployableArtifact.artifact.fields.getOrDefault("daltetra_item", Collections.emptyList());
                // A deployable Govern artifact without a Daltetra link has no deployments to
                // resolve, so this fails instead of returning an empty result.
                if (daltetraArtifactIdList.isEmpty()) {
                    throw new IllegalStateException("Impossible to retrieve the link to the related daltetra item for artifact: " + deployableArtifact.artifact.id);
                }
                if (daltetraArtifactIdList.size() > 1) {
                    // Only the first Daltetra item is used. The others are ignored apart from this
                    // warning.
                    logger.warnV("Found more than one daltetra item for this govern artifact: " + deployableArtifact.artifact.id);
                }

                // Taking only the (supposed unique) Daltetra Item
                String daltetraArtifactId = daltetraArtifactIdList.get(0);
                // Resolving the first link only; if the linked item is not a Daltetra deployable
                // type it is rejected below.
                deployableArtifact = artifactsDataService.getArtifact(daltetraArtifactId);
                // Guards the deployments read below, which only Daltetra deployable blueprints are
                // handled for.
                if (!SystemProvidedConstants.isDaltetraDeployableBlueprint(deployableArtifact.blueprint.id)) {
                    throw new ValidationException("Invalid related daltetra artifact to get deployments from, related daltetra blueprint ID: " + deployableArtifact.blueprint.id +
                            ", related daltetra artifact ID: " + deployableArtifact.artifact.id + ", requested govern artifact ID: " + artifactId);
                }
            } else if (!SystemProvidedConstants.isDaltetraDeployableBlueprint(deployableArtifact.blueprint.id)) {
                // A Daltetra artifact that is not of a deployable type is rejected.
                throw new ValidationException("Invalid artifact to get deployments from, blueprint ID: " + deployableArtifact.blueprint.id);
            }

            // Getting the basic information required for getting the result of the service
            List<String> deploymentArtifactIds = (List<String>) deployableArtifact.artifact.fields.getOrDefault("deployments", Collections.emptyList());
            // A missing deployments field gives an empty list and the empty result object.
            if (deploymentArtifactIds.isEmpty()) {
                // In case we have no deployments: return the empty result now
                return daltetraDeploymentSourceObjects;
            }

            // Extracting the info needed to link Deployments to infrastructures
            List<Pair<UIArtifact, String>> deploymentArtifacts;
            // Filled inside the try block and used after it, when the infrastructure search runs.
            Set<String> infraArtifactIds;
            // Loads only non-archived deployments among the listed ids.
            try (Stream<EnrichedArtifact> deploymentsResults = artifactsDataService.searchArtifactsStream(AllArtifactSearchSource.build(), Arrays.asList(
                    ArtifactsArtifactFilter.build(deploymentArtifactIds),
                    ArchivedStatusArtifactFilter.build(false)
            ), null, null)
            ) {
                // Each deployment is paired with its "infrastructure" field value; deployments the
                // caller cannot access are dropped.
                deploymentArtifacts = deploymentsResults
                        .map(enrichedArtifact -> ImmutablePair.of(
                                artifactsService.mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, enrichedArtifact, null),
                                (String)enrichedArtifact.artifact.fields.get("infrastructure")
                        ))
                        // We keep only the accessible results of the previous map:
                        // each element is a Pair<Either<artifact exception, UIArtifact>, infrastructure id>
                        // and is replaced by a (UIArtifact, infrastructure id) pair by mapping on the Either objects.
                        .filter(pair -> pair.getLeft().isRight()) // Keep only accessible UIDeployments
                        .map(pair -> ImmutablePair.of(pair.getLeft().getRight(), pair.getRight())) // Remove the Either left pair (now only deployment)
                        .collect(Collectors.toList());

                // Get the infrastructures from all the deployments
                infraArtifactIds = deploymentArtifacts.stream()
                        .map(Pair::getRight)
                        .collect(Collectors.toSet());
            } catch (UncheckedIOException uncheckedException) {
                // Bubbling up the UncheckedIOException
                throw uncheckedException.getCause();
            }


            // Retrieve the infrastructures, keeping only readable and non-archived ones
            Map<String, UIArtifact> infraMap;
            // Loads the infrastructures named by the kept deployments, keeping non-archived ones
            // the caller can access.
            try (Stream<EnrichedArtifact> infrastructureResults = artifactsDataService.searchArtifactsStream(AllArtifactSearchSource.build(), Arrays.asList(
                    ArtifactsArtifactFilter.build(Lists.newArrayList(infraArtifactIds)),
                    ArchivedStatusArtifactFilter.build(false)
            ), null, null)) {
                // Keyed by artifact id, so each deployment finds its infrastructure with one map
                // lookup.
                infraMap = infrastructureResults
                        .map(enrichedArtifact -> artifactsService.mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, enrichedArtifact, null))
                        .filter(Either::isRight)
                        .map(Either::getRight)
                        .collect(Collectors.toMap(
                                infra -> infra.artifact.id,
                                Function.identity())
                        );
            }

            // Link each deployment to its infrastructure and stage
            for (Pair<UIArtifact, String> deploymentArtifact : deploymentArtifacts) {
                // Built for every deployment, but added to the result only when the checks below
                // pass.
                DaltetraDeploymentSourceObjects.UIDeployment uiDeployment = new DaltetraDeploymentSourceObjects.UIDeployment();
                // Null when the deployment's infrastructure was archived, unreadable, missing, or
                // not named at all.
                UIArtifact relatedInfra = infraMap.get(deploymentArtifact.getRight());

                // A deployment is kept only when its infrastructure is present and has a String
                // "stage"; for example an infrastructure without stage drops every deployment on
                // it.
                if (relatedInfra != null && relatedInfra.artifact.fields.get("stage") instanceof String) {
                    uiDeployment.stageId = (String)relatedInfra.artifact.fields.get("stage");
                    uiDeployment.infrastructure = relatedInfra;
                    uiDeployment.deployment = deploymentArtifact.getLeft();
                    daltetraDeploymentSourceObjects.deployments.add(uiDeployment);
                }
            }

            // Deployments keep the order of the search results.
            return daltetraDeploymentSourceObjects;
        } catch (UncheckedIOException uncheckedException) {
            // Bubbling up the UncheckedIOException
            throw uncheckedException.getCause();
        }
    }

    /**
     * Lets a stream filter test read permission: an IOException becomes UncheckedIOException, and
     * the callers unwrap it back to IOException.
     */
    private boolean hasArtifactReadPermission_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) {
        try {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.
                    computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
            // Returns a boolean instead of throwing, so unreadable artifacts are just filtered
            // out.
            return governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates or reuses the Govern artifact for one Daltetra item, links the item to it through
     * governed_by, then re-links or auto-governs the item's children. A parent is governed before
     * its child, so the child can point to the parent's Govern artifact.
     */
    private void internalGovernArtifact(DSSProjectArtifactsContainer dssArtifacts, GovernProjectArtifactsContainer governArtifacts,
                                        Artifact daltetraItemToGovernArtifact, GovernSettings governSettings) throws IOException {
        // Either loaded for an existing Govern project or created below; used for the governed_by
        // link and the child updates.
        EnrichedArtifact governEnrichedArtifact;
        // Decides which of the child-handling blocks at the end run.
        BlueprintVersionId governBlueprintVersionId;
        // Only a Daltetra project with ExistingProjectSettings reuses an existing Govern artifact.
        // This branch creates nothing and skips the already-governed recheck; the item is still
        // linked and the project's governed children are re-pointed below.
        if (DALTETRA_PROJECT.matchBlueprint(daltetraItemToGovernArtifact.blueprintVersionId) &&
                governSettings.projectSettings instanceof GovernSettings.ExistingProjectSettings) {
            // existing govern project
            governEnrichedArtifact = artifactsDataService.getArtifact(((GovernSettings.ExistingProjectSettings)governSettings.projectSettings).artifactId);
            // Keeps the existing Govern project's blueprint version, so the project block below
            // still re-points datasets, models and bundles to it.
            governBlueprintVersionId = governEnrichedArtifact.blueprintVersion.id;
        } else{
            // Throws ValidationException for item kinds other than project, bundle, saved model
            // and saved model version.
            governBlueprintVersionId = getGoverningBlueprintVersionForNewArtifact(daltetraItemToGovernArtifact, governSettings);

            // The new Govern artifact takes the Daltetra item's name; its id is assigned on
            // creation.
            Artifact artifact = new Artifact();
            artifact.blueprintVersionId = governBlueprintVersionId;
            artifact.name = daltetraItemToGovernArtifact.name;

            // Only a new Govern project can carry a business initiative, and only when
            // CreateProjectSettings names a non-blank one.
            if (GOVERN_PROJECT.matchBlueprint(governBlueprintVersionId)) {
                if (governSettings.projectSettings instanceof GovernSettings.CreateProjectSettings) {
                    String businessInitiativeArtifactId = ((GovernSettings.CreateProjectSettings)governSettings.projectSettings).businessInitiativeArtifactId;
                    if (StringUtils.isNotBlank(businessInitiativeArtifactId)) {
                        artifact.fields.put("business_initiative", businessInitiativeArtifactId);
                    }
                }
            } else {
                // The recursive call records the new Govern project in governArtifacts, which the
                // check just below reads. With null project settings a child keeps no
                // govern_project unless the project was governed earlier.
                if (governSettings.projectSettings != null && !DSSIntegrationUtils.isGoverned(dssArtifacts.getDSSProject().artifact)) {
                    // Govern the parent project first when project settings are given
                    internalGovernArtifact(dssArtifacts, governArtifacts, dssArtifacts.getDSSProject().artifact, governSettings);
                }
                // govern project may be created now
                if (governArtifacts.governProject != null) {
                    // Datasets, bundles and models link to the Govern project through
                    // govern_project; a model version gets no govern_project and links only
                    // through govern_model below.
                    if (GOVERN_DATASET.matchBlueprint(governBlueprintVersionId)) {
                        artifact.fields.put("govern_project", governArtifacts.governProject.id);
                    } else if (GOVERN_BUNDLE.matchBlueprint(governBlueprintVersionId)) {
                        artifact.fields.put("govern_project", governArtifacts.governProject.id);
                    } else if (GOVERN_MODEL.matchBlueprint(governBlueprintVersionId)) {
                        artifact.fields.put("govern_project", governArtifacts.governProject.id);
                    }
                }
                if (GOVERN_MODEL_VERSION.matchBlueprint(governBlueprintVersionId)) {
                    // The parent saved model is looked up by id in the reloaded project; an
                    // unknown id gives an empty Optional and no govern_model.
                    String daltetraSavedModelArtifactId = (String)daltetraItemToGovernArtifact.fields.get("daltetra_saved_model");
                    Optional<Artifact> dssSavedModel = findArtifactInList(daltetraSavedModelArtifactId, dssArtifacts.getDSSSavedModels().values()
                            .stream()
                            .map(DSSArtifactContainer::getArtifact)
                            .collect(Collectors.toList()));
                    // Requires model settings, so the auto-govern calls from a model, whose
                    // settings carry only model version settings, never recurse back to the model.
                    if (governSettings.modelSettings != null && dssSavedModel.isPresent() && !DSSIntegrationUtils.isGoverned(dssSavedModel.get())) {
                        // Govern the parent saved model first when model settings are given
                        internalGovernArtifact(dssArtifacts, governArtifacts, dssSavedModel.get(), governSettings);
                    }
                    // The recursive call writes governed_by into this same Artifact object, so a
                    // model just governed is found here. The id must also be in
                    // governArtifacts.governModels, otherwise govern_model stays unset.
                    Optional<String> governModelId = dssSavedModel.map(savedModel -> (String)savedModel.fields.get("governed_by"))
                            .flatMap(modelId -> findArtifactInList(modelId, governArtifacts.governModels))
                            .map(governModel -> governModel.id);
                    governModelId.ifPresent(modelId -> artifact.fields.put("govern_model", modelId));
                }
            }

            // This check comes after the parent recursion, so a parent can be governed even when
            // this item turns out to be already governed and nothing is created for it.
            DSSArtifactContainer dkuArtifact = DSSIntegrationUtils.getDSSContainerFromDSSArtifact(daltetraItemToGovernArtifact, dssArtifacts);
            // Check if the Daltetra item is already governed
            if (DSSIntegrationUtils.isGoverned(dkuArtifact.artifact)) {
                // Stop there, nothing to do
                return;
            }

            // Created with the fields gathered above: business_initiative, govern_project or
            // govern_model as applicable.
            governEnrichedArtifact = systemArtifactService.createSystemArtifact(governBlueprintVersionId, artifact, null);

            // The fix step may change the new artifact; only then is a second save made, and the
            // saved result replaces the local one.
            if (artifactFixStrategy.fixArtifact(governEnrichedArtifact)) {
                // Update newly created artifact
                governEnrichedArtifact = systemArtifactService.updateSystemArtifact(governEnrichedArtifact.artifact, null);
            }
        }

        // Recorded in the shared container so later steps in the same recursion, such as a child
        // looking up govern_model, can find it.
        DSSIntegrationUtils.addGovernArtifactToGovernContainer(governEnrichedArtifact, governArtifacts);

        // Link from the Daltetra item to its Govern artifact; the returned saved artifact replaces
        // the local one.
        daltetraItemToGovernArtifact.fields.put("governed_by", governEnrichedArtifact.artifact.id);
        daltetraItemToGovernArtifact = systemArtifactService.updateSystemArtifact(daltetraItemToGovernArtifact, null).artifact;

        // Keeps the container's copy of the item in step with the saved version.
        DSSIntegrationUtils.updateDSSArtifactInDSSContainer(daltetraItemToGovernArtifact, dssArtifacts);
        // Runs for new and reused Govern projects alike.
        if (GOVERN_PROJECT.matchBlueprint(governBlueprintVersionId)) {
            String governArtifactId = governEnrichedArtifact.artifact.id;

            // batch update of the govern items of the project
            batchUpdateArtifact(governArtifacts.governDatasets, a -> a.fields.put("govern_project", governArtifactId));
            batchUpdateArtifact(governArtifacts.governModels, a -> a.fields.put("govern_project", governArtifactId));
            batchUpdateArtifact(governArtifacts.governBundles, a -> a.fields.put("govern_project", governArtifactId));

            // Needs both the autoGovernBundles flag and bundle settings; validateGovernArtifact
            // enforces bundle settings when the flag is set for a user call.
            if (governSettings.projectSettings != null && governSettings.projectSettings.autoGovernBundles && governSettings.bundleSettings != null) {
                // Carries only the bundle version, so the recursion for each bundle sees null
                // project settings and does not govern the project again.
                GovernSettings governSettingsForBundles = GovernSettings.build(
                        null,
                        GovernSettings.BundleSettings.build(governSettings.bundleSettings.versionId),
                        null,
                        null);
                // Children are read from the project's "daltetra_bundles" field; bundles already
                // governed get "daltetra_project" on their Govern artifact set to this Govern
                // project id.
                autoGovernChildArtifacts(governEnrichedArtifact.artifact.id, dssArtifacts, governArtifacts, daltetraItemToGovernArtifact, "daltetra_bundles", "daltetra_project",
                        governSettingsForBundles, DSSProjectArtifactsContainer::getDSSBundles, c -> c.governBundles);
            }
        }
        // Saved model versions that are already governed belong to this model when their
        // "daltetra_saved_model" equals the model's id. Their Govern versions are re-pointed to the
        // new Govern model.
        if (GOVERN_MODEL.matchBlueprint(governBlueprintVersionId)) {
            // Id of the new Govern model, written into each already-governed version's Govern
            // artifact.
            String governArtifactId = governEnrichedArtifact.artifact.id;
            String daltetraModelArtifactId = daltetraItemToGovernArtifact.id;
            List<Artifact> dssSavedModelVersionChildren = dssArtifacts.getDSSSavedModelVersions().values()
                    .stream()
                    .filter(dkusmv -> Objects.equals(dkusmv.getArtifact().fields.get("daltetra_saved_model"), daltetraModelArtifactId)
                        && DSSIntegrationUtils.isGoverned(dkusmv.getArtifact()))
                    .map(DSSArtifactContainer::getArtifact)
                    .collect(Collectors.toList());
            for (Artifact dssSavedModelVersionChild : dssSavedModelVersionChildren) {
                // only for already governed model version
                // non governed children are handled in the next block
                String governModelVersionArtifactId = (String)dssSavedModelVersionChild.fields.get("governed_by");
                // Patched by id on the stored artifact; only govern_model changes.
                systemArtifactService.updateSystemArtifact(governModelVersionArtifactId, a -> a.artifact.fields.put("govern_model", governArtifactId), null);
            }

            // Needs the autoGovernVersions flag and model version settings; validateGovernArtifact
            // enforces the latter when the flag is set for a user call.
            if (governSettings.modelSettings != null && governSettings.modelSettings.autoGovernVersions
                    && governSettings.modelVersionSettings != null) {
                // Carries only the model version version, so each version's recursion finds null
                // model settings and does not govern the saved model again.
                GovernSettings governSettingsForSavedModelVersions = GovernSettings.build(
                        null,
                        null,
                        null,
                        GovernSettings.ModelVersionSettings.build(governSettings.modelVersionSettings.versionId));
                // Children come from the saved model's "daltetra_saved_model_versions" field;
                // already-governed ones get "daltetra_saved_model" on their Govern artifact set to
                // this Govern model id.
                autoGovernChildArtifacts(governEnrichedArtifact.artifact.id, dssArtifacts, governArtifacts, daltetraItemToGovernArtifact,
                        "daltetra_saved_model_versions", "daltetra_saved_model", governSettingsForSavedModelVersions, DSSProjectArtifactsContainer::getDSSSavedModelVersions,
                        c -> c.governModelVersions);
            }
        }
    }

    /**
     * Maps a Daltetra item type to its Govern blueprint: project to project, bundle to bundle,
     * saved model to model, version to model version. The version comes from the settings, or the
     * blueprint default when the settings have none. Any other type, such as a dataset, is
     * rejected.
     */
    private BlueprintVersionId getGoverningBlueprintVersionForNewArtifact(Artifact daltetraItemToGovernArtifact, GovernSettings governSettings) {
        // The blueprint of the Daltetra item alone decides which Govern blueprint is used.
        BlueprintVersionId daltetraItemBlueprintVersionId = daltetraItemToGovernArtifact.blueprintVersionId;
        BlueprintVersionId governingBlueprintVersionId;

        if (DALTETRA_PROJECT.matchBlueprint(daltetraItemBlueprintVersionId)) {
            // A project reaches this method only without ExistingProjectSettings, since that case
            // reuses the given Govern project instead.
            if (governSettings.projectSettings instanceof GovernSettings.CreateProjectSettings) {
                governingBlueprintVersionId = BlueprintVersionId.build(
                        GOVERN_PROJECT.blueprintId,
                        ((GovernSettings.CreateProjectSettings)governSettings.projectSettings).versionId
                );
            } else {
                // Taken for project settings that are not CreateProjectSettings.
                governingBlueprintVersionId = GOVERN_PROJECT.getSingleDefaultBlueprintVersionId();
            }
        } else if (DALTETRA_BUNDLE.matchBlueprint(daltetraItemBlueprintVersionId)) {
            // For example bundle settings with version "v2" give the Govern bundle blueprint at
            // version "v2".
            if (governSettings.bundleSettings != null) {
                governingBlueprintVersionId = BlueprintVersionId.build(
                        GOVERN_BUNDLE.blueprintId,
                        governSettings.bundleSettings.versionId
                );
            } else {
                governingBlueprintVersionId = GOVERN_BUNDLE.getSingleDefaultBlueprintVersionId();
            }
        } else if (DALTETRA_SAVED_MODEL.matchBlueprint(daltetraItemBlueprintVersionId)) {
            if (governSettings.modelSettings != null) {
                governingBlueprintVersionId = BlueprintVersionId.build(
                        GOVERN_MODEL.blueprintId,
                        governSettings.modelSettings.versionId
                );
            } else {
                governingBlueprintVersionId = GOVERN_MODEL.getSingleDefaultBlueprintVersionId();
            }
        } else if (DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(daltetraItemBlueprintVersionId)) {
            if (governSettings.modelVersionSettings != null) {
                governingBlueprintVersionId = BlueprintVersionId.build(
                        GOVERN_MODEL_VERSION.blueprintId,
                        governSettings.modelVersionSettings.versionId
                );
            } else {
                governingBlueprintVersionId = GOVERN_MODEL_VERSION.getSingleDefaultBlueprintVersionId();
            }
        } else {
            // Dataset and any other item kinds reach here, so internalGovernArtifact cannot create
            // Govern artifacts for them.
            throw new ValidationException("Cannot Govern an item other than: project, bundle, saved model, or saved model version");
        }

        return governingBlueprintVersionId;
    }

    /**
     * Handles the children of a parent just governed: children already governed have their Govern
     * artifact's parentArtifactKey field set to createdArtifactId, and the others are governed
     * through internalGovernArtifact with the given settings.
     */
    private void autoGovernChildArtifacts(String createdArtifactId, DSSProjectArtifactsContainer dssArtifacts, GovernProjectArtifactsContainer governArtifacts,
                                          Artifact daltetraItemToGovernArtifact, String childArtifactsKey, String parentArtifactKey, GovernSettings governSettings,
                                          Function<DSSProjectArtifactsContainer, Map<String, DSSArtifactContainer>> dssArtifactGetter,
                                          Function<GovernProjectArtifactsContainer, List<Artifact>> governArtifactGetter) throws IOException {
        // Child ids come from the parent's own field; a missing field gives an empty list and the
        // method ends.
        List<String> dssArtifactIds = (List<String>)daltetraItemToGovernArtifact.fields.getOrDefault(childArtifactsKey, Lists.newArrayList());
        if (CollectionUtils.isEmpty(dssArtifactIds)) {
            return;
        }

        // Candidates come from the reloaded project container of the matching kind.
        List<Artifact> dssArtifactsList = dssArtifactGetter.apply(dssArtifacts).values()
                .stream()
                .map(DSSArtifactContainer::getArtifact)
                .collect(Collectors.toList());
        // Each listed id is expected in the container; Optional::get throws NoSuchElementException
        // for one not found there. For example children [a, b, c] with only a governed give true
        // to [a] and false to [b, c].
        Map<Boolean, List<Artifact>> dssArtifactsMap = dssArtifactIds.stream()
                .map(dssArtifactId -> findArtifactInList(dssArtifactId, dssArtifactsList))
                .map(Optional::get)
                .collect(Collectors.groupingBy(DSSIntegrationUtils::isGoverned));
        List<Artifact> governedDSSArtifacts = dssArtifactsMap.getOrDefault(true, Collections.emptyList());
        List<Artifact> notGovernedDSSArtifacts = dssArtifactsMap.getOrDefault(false, Collections.emptyList());

        // Update already governed artifacts
        if (CollectionUtils.isNotEmpty(governedDSSArtifacts)) {
            // List govern artifacts
            List<Artifact> governModelVersionArtifacts = governedDSSArtifacts.stream()
                    .map(a -> (String)a.fields.get("governed_by"))
                    .map(aId -> findArtifactInList(aId, governArtifactGetter.apply(governArtifacts)))
                    .map(Optional::get)
                    .collect(Collectors.toList());
            // One update per Govern artifact, patched by id.
            batchUpdateArtifact(governModelVersionArtifacts, a -> a.fields.put(parentArtifactKey, createdArtifactId));
        }

        // Govern the children that are not governed yet
        for (Artifact notGovernedDSSArtifact : notGovernedDSSArtifacts) {
            internalGovernArtifact(dssArtifacts, governArtifacts, notGovernedDSSArtifact, governSettings);
        }
    }

    /**
     * Governs each synced child that is not archived, not yet governed, and whose parent, as
     * returned by the getter, is governed; the reloaded containers are passed to every recursion.
     */
    private void internalHandleAfterSyncAutoGovern(DSSProjectArtifactsContainer dssArtifacts, GovernProjectArtifactsContainer governArtifacts,
                                                   Map<String, DSSArtifactContainer> dssChildArtifacts, Function<DSSArtifactContainer, Artifact> dssArtifactParentGetter,
                                                   GovernSettings governSettings) throws IOException {
        for (DSSArtifactContainer dssArtifact : dssChildArtifacts.values()) {
            // The parent check runs on the parent returned by the getter; for model versions that
            // parent comes from the reloaded project, so its governed_by is current.
            if (!dssArtifact.artifact.status.archived && !DSSIntegrationUtils.isGoverned(dssArtifact.artifact)
                  && DSSIntegrationUtils.isGoverned(dssArtifactParentGetter.apply(dssArtifact))) {
                internalGovernArtifact(dssArtifacts, governArtifacts, dssArtifact.artifact, governSettings);
            }
        }
    }

    /**
     * Rules: the item must be a Daltetra project, saved model, saved model version or bundle, and
     * must not be governed yet. Each item type and each auto-govern flag needs its matching
     * settings. Create permission is required on every blueprint version named in the settings,
     * even ones this item does not use. Referenced initiative and project artifacts must have the
     * expected blueprint.
     */
    private void validateGovernArtifact(AuthCtx authCtx, EnrichedArtifact daltetraItemToGovernEnrichedArtifact, GovernSettings governSettings) throws IOException, DKUSecurityException {
        // Null for any blueprint that is not system provided, which the check below rejects as
        // well.
        SystemProvidedEnrichedBlueprint dssSystemContainer = SYSTEM_BLUEPRINT_BY_ID.get(daltetraItemToGovernEnrichedArtifact.blueprint.id);
        if (dssSystemContainer == null || !Lists.newArrayList(
                DALTETRA_PROJECT,
                DALTETRA_SAVED_MODEL,
                DALTETRA_SAVED_MODEL_VERSION,
                DALTETRA_BUNDLE
        ).contains(dssSystemContainer)) {
            throw new ValidationException("Item " + daltetraItemToGovernEnrichedArtifact.artifact.id + " can't be governed as it's not a 'daltetra_project', a 'daltetra_saved_model'," +
                    " a 'daltetra_saved_model_version', or a 'daltetra_bundle' system Blueprint");
        }
        // Governing twice would create a second Govern artifact, so an existing governed_by link
        // is rejected with its value in the message.
        if (DSSIntegrationUtils.isGoverned(daltetraItemToGovernEnrichedArtifact.artifact)) {
            throw new ValidationException("Item " + daltetraItemToGovernEnrichedArtifact.artifact.id + " is already governed by "
                    + daltetraItemToGovernEnrichedArtifact.artifact.fields.get("governed_by"));
        }
        // Each item kind needs its own settings: a project needs project settings, a bundle bundle
        // settings, and so on down this list.
        if (DALTETRA_PROJECT.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && governSettings.projectSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a project: projectSettings required");
        }
        // Auto-govern flags also need the child settings the recursion will use, even when the
        // item itself is not a project or model.
        if (governSettings.projectSettings != null && governSettings.projectSettings.autoGovernBundles && governSettings.bundleSettings == null) {
            throw new ValidationException("Invalid Govern Setting for auto-governing bundles: bundleSettings required");
        }
        if (DALTETRA_BUNDLE.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && governSettings.bundleSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a bundle: bundleSettings required");
        }
        if (DALTETRA_SAVED_MODEL.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && governSettings.modelSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a saved model: modelSettings required");
        }
        if (governSettings.modelSettings != null && governSettings.modelSettings.autoGovernVersions && governSettings.modelVersionSettings == null) {
            throw new ValidationException("Invalid Govern Setting for auto-governing model versions: modelVersionSettings required");
        }
        if (DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && governSettings.modelVersionSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a saved model version: modelVersionSettings required");
        }
        // Create permission is checked for every settings entry that is present, whatever the item
        // kind; for example a bundle request that also carries model settings needs create
        // permission on the Govern model version too.
        if (governSettings.projectSettings instanceof GovernSettings.CreateProjectSettings) {
            checkGovernPermission_NoLicenseCheck(authCtx, BlueprintVersionId.build(
                    GOVERN_PROJECT.blueprintId,
                    ((GovernSettings.CreateProjectSettings)governSettings.projectSettings).versionId));
        }
        if (governSettings.bundleSettings != null) {
            checkGovernPermission_NoLicenseCheck(authCtx, BlueprintVersionId.build(
                    GOVERN_BUNDLE.blueprintId,
                    governSettings.bundleSettings.versionId));
        }
        if (governSettings.modelSettings != null) {
            checkGovernPermission_NoLicenseCheck(authCtx, BlueprintVersionId.build(
                    GOVERN_MODEL.blueprintId,
                    governSettings.modelSettings.versionId));
        }
        if (governSettings.modelVersionSettings != null) {
            checkGovernPermission_NoLicenseCheck(authCtx, BlueprintVersionId.build(
                    GOVERN_MODEL_VERSION.blueprintId,
                    governSettings.modelVersionSettings.versionId));
        }
        // A blank business initiative id is allowed and skips the lookup.
        if (governSettings.projectSettings instanceof GovernSettings.CreateProjectSettings) {
            // check existing business initiative artifact
            String artifactId = ((GovernSettings.CreateProjectSettings) governSettings.projectSettings).businessInitiativeArtifactId;
            if (StringUtils.isNotBlank(artifactId)) {
                EnrichedArtifact businessInitiativeEnrichedArtifact = artifactsDataService.getArtifact(artifactId);
                // Compared by blueprint id, so any version of the business initiative blueprint is
                // accepted.
                if (!StringUtils.equals(businessInitiativeEnrichedArtifact.blueprint.id, BUSINESS_INITIATIVE.blueprintId)) {
                    throw new ValidationException("The artifactId given for the Daltetra Govern Initiative doesn't reference a Daltetra Govern Initiative" +
                            " but a " + businessInitiativeEnrichedArtifact.blueprint.id);
                }
            }
        }
        // The reused Govern project must really be a Govern project, since its blueprint version
        // decides the project block in internalGovernArtifact.
        if (governSettings.projectSettings instanceof GovernSettings.ExistingProjectSettings) {
            String artifactId = ((GovernSettings.ExistingProjectSettings) governSettings.projectSettings).artifactId;
            EnrichedArtifact governProjectArtifact = artifactsDataService.getArtifact(artifactId);
            if (!StringUtils.equals(governProjectArtifact.blueprint.id, GOVERN_PROJECT.blueprintId)) {
                throw new ValidationException("The artifactId given for the Daltetra Govern Project doesn't reference a Daltetra Govern Project" +
                        " but a " + governProjectArtifact.blueprint.id);
            }
        }
    }

    /**
     * Loads the named Govern blueprint version and checks the caller may create artifacts of its
     * blueprint there; the license is checked separately by the caller.
     */
    private void checkGovernPermission_NoLicenseCheck(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        EnrichedBlueprintVersion governingEnrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.
                computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, governingEnrichedBlueprintVersion);
        governPermissionsService.checkArtifactCreatePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, blueprintVersionId.blueprintId);
    }

    /**
     * Resolves governed_by of the project and of each bundle, dataset, saved model and saved model
     * version; datasets are included so a new Govern project can re-point their Govern datasets.
     */
    private GovernProjectArtifactsContainer dssProjectToGovernProjectContainer(DSSProjectArtifactsContainer dssArtifacts) throws IOException {
        try {
            GovernProjectArtifactsContainer governContainer = new GovernProjectArtifactsContainer();
            // Null when the project is not governed; the item blocks in internalGovernArtifact
            // test this before writing govern_project.
            governContainer.governProject = getGovernArtifact_UncheckedIOException(dssArtifacts.getDSSProject()).orElse(null);
            governContainer.governBundles = dssArtifacts.getDSSBundles().values().stream()
                    .map(this::getGovernArtifact_UncheckedIOException)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            governContainer.governDatasets = dssArtifacts.getDSSDatasets().values().stream()
                    .map(this::getGovernArtifact_UncheckedIOException)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            governContainer.governModels = dssArtifacts.getDSSSavedModels().values().stream()
                    .map(this::getGovernArtifact_UncheckedIOException)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            governContainer.governModelVersions = dssArtifacts.getDSSSavedModelVersions().values().stream()
                    .map(this::getGovernArtifact_UncheckedIOException)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            return governContainer;
        } catch (UncheckedIOException uncheckedIOException) {
            // Returns the IOException wrapped by getGovernArtifact_UncheckedIOException while the
            // streams ran.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Empty when governed_by is missing or null; otherwise loads the Govern artifact, wrapping
     * IOException so it can run inside stream maps.
     */
    private Optional<Artifact> getGovernArtifact_UncheckedIOException(DSSArtifactContainer governedArtifact) {
        return Optional.ofNullable((String)governedArtifact.artifact.fields.get("governed_by"))
                .map(id -> {
                    try {
                        return artifactsDataService.getArtifact(id).artifact;
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
    }

    /**
     * Linear search by id; findAny on this sequential stream returns the first match, and a null
     * artifactId matches nothing.
     */
    private Optional<Artifact> findArtifactInList(String artifactId, List<Artifact> list) {
        return list.stream()
                .filter(artifact -> artifact.id.equals(artifactId))
                .findAny();
    }

    /**
     * Applies the patch to each artifact's stored version, loaded again by id, with one save per
     * artifact; an IOException stops the loop at that artifact.
     */
    private void batchUpdateArtifact(List<Artifact> artifactsToUpdate,  FunctionUtils.ConsumerCanThrowsException<Artifact, IOException> patch) throws IOException {
        for (Artifact artifactToUpdate : artifactsToUpdate) {
            systemArtifactService.updateSystemArtifact(artifactToUpdate.id, enrichedArtifact -> patch.accept(enrichedArtifact.artifact), null);
        }
    }
}
