/*
 * Reconciles the objects a source node reports (a project with its bundles, datasets, saved models
 * and saved model versions, or deployer infrastructures and deployments) with the system artifacts
 * stored here. Each sync maps the payload to artifact containers, loads the matching stored
 * artifacts and asks the diff solver to split them into create, update, up-to-date and delete
 * groups. Each kind is then written parent first, so children can reference the stored ids of
 * parents already written in the same call. Full syncs also archive artifacts missing from the
 * payload and duplicates found by the search, while partial syncs only upsert. Archiving marks an
 * artifact archived, strips its reference fields and archives the govern artifact it pointed to.
 * Saved model version metrics are pushed as time series whose ids live in the artifact's fields.
 */
package com.daltetra.gh.core.services.dss.sync;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.API_DEPLOYER_INFRA;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_DATASET;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.PROJECT_DEPLOYER_INFRA;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSMetricDatapoint;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationGovernService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationArtifactsSearchQueryBuilder;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.ISystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.time_series.ITimeSeriesDataService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSIntegrationSyncService implements IDSSIntegrationSyncService {

    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationSearchArtifactsService;

    /**
     * Every create, update and archive of an artifact in this class goes through this service.
     */
    @Autowired
    private ISystemArtifactService systemArtifactService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private ITimeSeriesDataService timeSeriesDataService;

    @Autowired
    private IDSSIntegrationGovernService dssIntegrationGovernService;

    /**
     * Read only by syncTimeseries, to find which fields of an artifact's blueprint version hold
     * time series ids.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IDSSObjectsToArtifactMapperService dssObjectsToArtifactMapperService;

    /**
     * Splits stored and incoming containers into the create, update, up-to-date and delete groups
     * that drive every sync here.
     */
    @Autowired
    private IDSSArtifactsDiffSolverService dssArtifactsDiffSolverService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Supplies the default blueprint version whose reference fields are stripped when an artifact
     * is archived.
     */
    @Autowired
    private ISystemProvidedBlueprintVersionsCacheService systemProvidedCacheService;


    /**
     * Archives each project that has a DALTETRA_PROJECT artifact here for the payload's node but
     * is absent from the node's list, together with all of its sub-items. Projects listed by the
     * node but unknown here are left alone. Admin rights are checked again inside deleteDSSItem
     * for each project.
     */
    @Override
    @GHWriteTransaction
    public void projectListDeleteDiff(AuthCtx authCtx, DSSProjectList dssProjectList) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        List<DSSProjectIdentifier> existingProjectsInDSS = dssProjectList.projects;
        List<DSSProjectIdentifier> existingProjectsInGH = findAllProjectsIds(dssProjectList.nodeId);
        DSSArtifactsDiffSolverService.ProjectListDiffResult diffResult = dssArtifactsDiffSolverService.diffProjectList(existingProjectsInDSS, existingProjectsInGH);
        // TODO the following could be optimized to only delete nested objects without deleting the project itself. Would need adding an option in the deleteDSSItem method to not delete the DSSProject artifact itself
        for (DSSProjectIdentifier dssProjectIdentifier : diffResult.projectsToDeleteInGH) {
            // Only nodeId and projectKey are copied into a fresh identifier, and this identifier
            // is what deleteDSSItem uses to find the project and its sub-items.
            DSSProjectIdentifier deleteIdentifier = new DSSProjectIdentifier();
            deleteIdentifier.nodeId = dssProjectIdentifier.nodeId;
            deleteIdentifier.projectKey = dssProjectIdentifier.projectKey;
            deleteDSSItem(authCtx, deleteIdentifier);
        }
    }


    /**
     * Upserts the project and its items without archiving anything, so artifacts for objects that
     * vanished from the node stay as they are.
     */
    @Override
    @GHWriteTransaction
    public DSSProjectArtifactsContainer partialSync(AuthCtx authCtx, DSSProject dssProject) throws IOException, UnauthorizedException {
        // TODO: maybe add a time filter
        permissionsService.checkAdmin(authCtx);
        return syncDSSProject(dssProject, false);
    }


    /**
     * Same write path as the partial sync, but artifacts absent from the payload and duplicated
     * artifacts are archived as well.
     */
    @Override
    @GHWriteTransaction
    public DSSProjectArtifactsContainer fullSync(AuthCtx authCtx, DSSProject dssProject) throws IOException, UnauthorizedException {
        // TODO: do we really need to do a diff ? It is heavy and we might just need to upsert the whole project
        permissionsService.checkAdmin(authCtx);
        return syncDSSProject(dssProject, true);
    }

    /**
     * Full sync of deployer items for one node: artifacts for infrastructures and deployments that
     * are no longer reported are archived, and the stored containers are returned.
     */
    @Override
    @GHWriteTransaction
    public DSSDeployerArtifactsContainer deployerFullSync(AuthCtx authCtx, DSSDeployerItems dssDeployerItems) throws UnauthorizedException, IOException {
        permissionsService.checkAdmin(authCtx);
        return syncDSSDeployerItems(dssDeployerItems, true);
    }

    /**
     * Partial deployer sync: only upserts, and the stored containers built by the sync are
     * discarded.
     */
    @Override
    @GHWriteTransaction
    public void deployerPartialSync(AuthCtx authCtx, DSSDeployerItems dssDeployerItems) throws UnauthorizedException, IOException {
        permissionsService.checkAdmin(authCtx);
        syncDSSDeployerItems(dssDeployerItems, false);
    }

    /**
     * Archives the item found for the identifier together with every sub-item the search returns,
     * in the order used by archiveArtifacts.
     */
    @Override
    @GHWriteTransaction
    public void deleteDSSItem(AuthCtx authCtx, DSSItemIdentifier dssItemIdentifier) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        DSSProjectArtifactsContainer existingArtifacts = dssIntegrationSearchArtifactsService.findDSSItemWithSubItems(dssItemIdentifier);
        archiveArtifacts(existingArtifacts);
    }

    /**
     * Archives each artifact the search returns for the deployer item, one at a time, each also
     * releasing its govern artifact if one is set.
     */
    @Override
    @GHWriteTransaction
    public void deleteDeployerItem(AuthCtx authCtx, DSSItemIdentifier deployerItemIdentifier) throws UnauthorizedException, IOException {
        permissionsService.checkAdmin(authCtx);
        List<Artifact> artifacts = dssIntegrationSearchArtifactsService.findDeployerItemArtifacts(deployerItemIdentifier);
        for (Artifact artifact : artifacts) {
            archiveDSSArtifact(artifact.id);
        }
    }

    /**
     * Appends evaluation metric points to the time series of one existing saved model version
     * artifact; existing series are not cleared, since isFullSync is false.
     */
    @Override
    @GHWriteTransaction
    public void partialSync(AuthCtx authCtx, DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        Artifact dssSavedModelVersionArtifact = dssIntegrationSearchArtifactsService.findDSSSavedModelVersionArtifact(dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier);
        if (dssSavedModelVersionArtifact == null) {
            throw new ValidationException("Can't find an artifact corresponding to the savedModelIdentifier " + dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier);
        }
        // The artifact itself is written back only when syncTimeseries had to create a new series
        // and store its id in a field; new points alone need no artifact update.
        boolean artifactChanged = syncTimeseries(DSSArtifactContainer.buildSavedModelVersion(dssSavedModelVersionArtifact, dssSavedModelVersionEvaluationMetrics.evaluationMetrics), false);
        if (artifactChanged) {
            systemArtifactService.updateSystemArtifact(dssSavedModelVersionArtifact, null);
        }
    }


    /**
     * Writes the project's artifacts in dependency order, filling storedArtifacts as it goes. The
     * project comes first because the bundle, dataset and saved model link functions read
     * storedArtifacts.getDSSProject(); saved models come before saved model versions because each
     * version looks its parent up in storedArtifacts.getDSSSavedModels(). Reordering these calls
     * would make those lookups fail. The returned container holds the artifacts as stored after
     * this call.
     */
    private DSSProjectArtifactsContainer syncDSSProject(DSSProject dssProject, boolean withDeletion) throws IOException {
        DSSProjectArtifactsContainer newArtifacts = dssObjectsToArtifactMapperService.mapDSSProjectItemsToArtifacts(dssProject);
        DSSProjectArtifactsContainer existingArtifacts = dssIntegrationSearchArtifactsService.findDSSProjectArtifacts(dssProject.dssProjectIdentifier);
        DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> result = dssArtifactsDiffSolverService.diffOldAndNewProjectItemsArtifacts(existingArtifacts, newArtifacts);
        DSSProjectArtifactsContainer storedArtifacts = new DSSProjectArtifactsContainer();

        // Sets the project in storedArtifacts from whichever diff group holds it, before any child
        // is linked to it.
        upsertDSSProject(result, storedArtifacts);
        upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSBundles().values(),
                () -> result.artifactsToUpdate.getDSSBundles().values(),
                () -> result.artifactsUpToDate.getDSSBundles().values(),
                () -> result.artifactsToDelete.getDSSBundles().values(),
                storedArtifacts::getDSSBundles,
                linkBundleToParent(storedArtifacts),
                DALTETRA_BUNDLE,
                this::archiveDSSArtifact,
                withDeletion
        );
        upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSDatasets().values(),
                () -> result.artifactsToUpdate.getDSSDatasets().values(),
                () -> result.artifactsUpToDate.getDSSDatasets().values(),
                () -> result.artifactsToDelete.getDSSDatasets().values(),
                storedArtifacts::getDSSDatasets,
                linkDatasetToParent(storedArtifacts),
                DALTETRA_DATASET,
                this::archiveDSSArtifact,
                withDeletion
        );
        upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSSavedModels().values(),
                () -> result.artifactsToUpdate.getDSSSavedModels().values(),
                () -> result.artifactsUpToDate.getDSSSavedModels().values(),
                () -> result.artifactsToDelete.getDSSSavedModels().values(),
                storedArtifacts::getDSSSavedModels,
                linkSavedModelToParent(storedArtifacts),
                DALTETRA_SAVED_MODEL,
                this::archiveDSSArtifact,
                withDeletion
        );
        // Besides linking each version to its saved model, this link function also pushes the
        // version's metric points, clearing old series first on a full sync.
        upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSSavedModelVersions().values(),
                () -> result.artifactsToUpdate.getDSSSavedModelVersions().values(),
                () -> result.artifactsUpToDate.getDSSSavedModelVersions().values(),
                () -> result.artifactsToDelete.getDSSSavedModelVersions().values(),
                storedArtifacts::getDSSSavedModelVersions,
                linkSavedModelVersionToParentAndFillTimeSeries(storedArtifacts, withDeletion),
                DALTETRA_SAVED_MODEL_VERSION,
                this::archiveDSSArtifact,
                withDeletion
        );
        // Duplicates are reported by the search of stored artifacts, not by the diff, and are
        // archived only on a full sync.
        if (withDeletion && CollectionUtils.isNotEmpty(existingArtifacts.duplicatedArtifacts)) {
            for (DSSArtifactContainer duplicatedArtifact : existingArtifacts.duplicatedArtifacts) {
                archiveDSSArtifact(duplicatedArtifact.getArtifact().id);
            }
        }

        return storedArtifacts;
    }


    /**
     * Writes deployer artifacts for one node, infrastructures before deployments, because each
     * deployment link function looks its infrastructure up by infrastructure_id in storedArtifacts
     * and throws ValidationException when it is missing. The bundle and saved model version maps
     * are built up front from artifacts already stored here, not from this payload.
     */
    private DSSDeployerArtifactsContainer syncDSSDeployerItems(DSSDeployerItems dssDeployerItems, boolean withDeletion) throws IOException {
        DSSDeployerArtifactsContainer newArtifacts = dssObjectsToArtifactMapperService.mapDSSDeployerItemsToArtifacts(dssDeployerItems);
        DSSDeployerArtifactsContainer existingArtifacts = dssIntegrationSearchArtifactsService.findDSSDeployerArtifacts(dssDeployerItems.nodeId);
        DSSArtifactsDiffSolverService.DiffResult<DSSDeployerArtifactsContainer> result = dssArtifactsDiffSolverService.diffOldAndNewDeployerArtifacts(existingArtifacts, newArtifacts);
        // Maps each project deployment id to the id of its bundle artifact, or to an empty
        // Optional when none could be found.
        Map<String, Optional<String>> bundlesMap = getDeploymentsToBundleArtifactsIdsMap(dssDeployerItems.projectDeployments);
        // Maps each API deployment id to the ids of its saved model version artifacts; deployments
        // with no match get no entry.
        Map<String, Set<String>> smvMap = getDeploymentsToSavedModelVersionArtifactIds(dssDeployerItems.apiDeployments);
        DSSDeployerArtifactsContainer storedArtifacts = new DSSDeployerArtifactsContainer();

        // Infrastructures reference nothing, so doNothing() is passed and up-to-date
        // infrastructures are never rewritten.
        upsertDSSObjects(
            () -> result.artifactsToCreate.getAPIInfras().values(),
            () -> result.artifactsToUpdate.getAPIInfras().values(),
            () -> result.artifactsUpToDate.getAPIInfras().values(),
            () -> result.artifactsToDelete.getAPIInfras().values(),
            storedArtifacts::getAPIInfras,
            doNothing(),
            API_DEPLOYER_INFRA,
            this::archiveDSSArtifact,
            withDeletion
        );
        upsertDSSObjects(
            () -> result.artifactsToCreate.getProjectInfras().values(),
            () -> result.artifactsToUpdate.getProjectInfras().values(),
            () -> result.artifactsUpToDate.getProjectInfras().values(),
            () -> result.artifactsToDelete.getProjectInfras().values(),
            storedArtifacts::getProjectInfras,
            doNothing(),
            PROJECT_DEPLOYER_INFRA,
            this::archiveDSSArtifact,
            withDeletion
        );
        upsertDSSObjects(
            () -> result.artifactsToCreate.getAPIDeployments().values(),
            () -> result.artifactsToUpdate.getAPIDeployments().values(),
            () -> result.artifactsUpToDate.getAPIDeployments().values(),
            () -> result.artifactsToDelete.getAPIDeployments().values(),
            storedArtifacts::getAPIDeployments,
            linkAPIDeploymentToInfraAndSavedModelsVersions(storedArtifacts, smvMap),
            API_DEPLOYER_DEPLOYMENT,
            this::archiveDSSArtifact,
            withDeletion
        );
        upsertDSSObjects(
            () -> result.artifactsToCreate.getProjectDeployments().values(),
            () -> result.artifactsToUpdate.getProjectDeployments().values(),
            () -> result.artifactsUpToDate.getProjectDeployments().values(),
            () -> result.artifactsToDelete.getProjectDeployments().values(),
            storedArtifacts::getProjectDeployments,
            linkProjectDeploymentToInfraAndBundle(storedArtifacts, bundlesMap),
            PROJECT_DEPLOYER_DEPLOYMENT,
            this::archiveDSSArtifact,
            withDeletion
        );

        if (withDeletion && CollectionUtils.isNotEmpty(existingArtifacts.duplicatedArtifacts)) {
            for (DSSArtifactContainer duplicatedArtifact : existingArtifacts.duplicatedArtifacts) {
                archiveDSSArtifact(duplicatedArtifact.getArtifact().id);
            }
        }

        return storedArtifacts;
    }

    /**
     * Applies one diff result for one artifact kind. Creates and updates run addRelativeLinks
     * first so the written artifact already carries its references, then store the returned
     * artifact. Up-to-date containers are rewritten only when addRelativeLinks reports a change:
     * for example an up-to-date bundle whose daltetra_project already holds the stored project id
     * returns false and is kept unchanged. Deletes are applied only when withDeletion is true. The
     * suppliers are evaluated only here, when each loop starts.
     */
    private void upsertDSSObjects(
        Supplier<Collection<DSSArtifactContainer>> toCreateSupplier,
        Supplier<Collection<DSSArtifactContainer>> toUpdateSupplier,
        Supplier<Collection<DSSArtifactContainer>> toUpToDateSupplier,
        Supplier<Collection<DSSArtifactContainer>> toDeleteSupplier,
        Supplier<Map<String, DSSArtifactContainer>> storedArtifactsSupplier,
        FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> addRelativeLinks,
        SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint,
        FunctionUtils.ConsumerCanThrowsException<String, IOException> archiveArtifact,
        boolean withDeletion
    ) throws IOException {
        for (DSSArtifactContainer toCreate : toCreateSupplier.get()) {
            addRelativeLinks.apply(toCreate);
            // The blueprint version for the new artifact is found in the system blueprint by the
            // version id carried on the incoming artifact.
            DSSArtifactContainer storedContainer = toCreate.cloneWith(
                systemArtifactService.createSystemArtifact(systemProvidedEnrichedBlueprint.findByVersionId(toCreate.artifact.blueprintVersionId.versionId), toCreate.artifact, null).artifact
            );
            // The map from the supplier is the live one inside storedArtifacts, so later link
            // functions of the same sync can find this stored container by its identifier.
            storedArtifactsSupplier.get().put(storedContainer.getIdentifier(), storedContainer);
        }
        for (DSSArtifactContainer toUpdate : toUpdateSupplier.get()) {
            addRelativeLinks.apply(toUpdate);
            DSSArtifactContainer storedContainer = toUpdate.cloneWith(
                systemArtifactService.updateSystemArtifact(toUpdate.artifact, null).artifact
            );
            storedArtifactsSupplier.get().put(storedContainer.getIdentifier(), storedContainer);
        }
        for (DSSArtifactContainer upToDate : toUpToDateSupplier.get()) {
            // The return value of addRelativeLinks is used only in this loop; for creates and
            // updates the artifact is written either way.
            boolean artifactModified = addRelativeLinks.apply(upToDate);
            if (artifactModified) {
                upToDate = upToDate.cloneWith(
                    systemArtifactService.updateSystemArtifact(upToDate.artifact, null).artifact
                );
            }
            storedArtifactsSupplier.get().put(upToDate.getIdentifier(), upToDate);
        }
        if (withDeletion) {
            for (DSSArtifactContainer toDelete : toDeleteSupplier.get()) {
                archiveArtifact.accept(toDelete.artifact.id);
            }
        }
    }

    /**
     * At most one branch runs, checked in the order create, update, up-to-date; if the diff holds
     * no project in any group, storedArtifacts keeps no project. Created projects use the single
     * default blueprint version of DALTETRA_PROJECT.
     */
    private void upsertDSSProject(DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> result, DSSProjectArtifactsContainer storedArtifacts) throws IOException {
        if (result.artifactsToCreate.getDSSProject() != null) {
            EnrichedArtifact createdEnrichedArtifact = systemArtifactService.createSystemArtifact(DALTETRA_PROJECT.getSingleDefaultBlueprintVersionId(), result.artifactsToCreate.getDSSProject().artifact, null);
            storedArtifacts.setProject(createdEnrichedArtifact.artifact);
        } else if (result.artifactsToUpdate.getDSSProject() != null) {
            EnrichedArtifact updatedEnrichedArtifact = systemArtifactService.updateSystemArtifact(result.artifactsToUpdate.getDSSProject().artifact, null);
            storedArtifacts.setProject(updatedEnrichedArtifact.artifact);
        } else if (result.artifactsUpToDate.getDSSProject() != null) {
            storedArtifacts.setProject(result.artifactsUpToDate.getDSSProject());
        }
    }

    /**
     * Resolves API deployments to saved model version artifact ids. Identifiers are grouped by
     * (nodeId, projectKey) so that each pair costs one search, and each identifier is then matched
     * by full_model_version_id. Example: a deployment D using versions A and B, both under (n1,
     * p1), triggers one search; if only A matches an artifact x, the result is D to {x}, with a
     * warning for B. When several artifacts match one identifier, a warning is logged and only the
     * first id from the HashSet iterator is kept.
     */
    private Map<String, Set<String>> getDeploymentsToSavedModelVersionArtifactIds(List<DSSAPIDeployerDeployment> apiDeployments) throws IOException {
        Map<Pair<String, String>, List<String>> candidateSMVIdsForEachUniquePairOfNodeIdAndProjectKey = new HashMap<>();

        // List the Saved Model Versions full IDs extracted from the deployment, by node id/project key pair
        apiDeployments.forEach(
            deployment -> deployment.savedModelVersionIdentifiers.forEach(
                savedModelVersion -> candidateSMVIdsForEachUniquePairOfNodeIdAndProjectKey.computeIfAbsent(
                    Pair.of(savedModelVersion.nodeId, savedModelVersion.projectKey),
                    key -> new ArrayList<>()
                ).add(savedModelVersion.fullModelVersionId)
        ));

        // Search the saved model version artifacts, required to relate the object built from the deployment to its saved model versions
        Map<Pair<String, String>, List<Pair<String, String>>> candidatesArtifactsForEachPair = new HashMap<>();
        // One search per (nodeId, projectKey) pair, for non-archived DALTETRA_SAVED_MODEL_VERSION
        // artifacts of that node whose project_key equals the pair's key.
        for (Map.Entry<Pair<String, String>, List<String>> uniqueProjectAndRelatedSMVs : candidateSMVIdsForEachUniquePairOfNodeIdAndProjectKey.entrySet()) {
            List<ArtifactFilter> smvFilter = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                uniqueProjectAndRelatedSMVs.getKey().getLeft(),
                Collections.singletonList(DALTETRA_SAVED_MODEL_VERSION),
                Lists.newArrayList(
                    DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(
                        "project_key", uniqueProjectAndRelatedSMVs.getKey().getRight(), false
                    ),
                    ArtifactFilter.ArchivedStatusArtifactFilter.build(false)
                )
            );
            // try-with-resources closes the search stream once it has been consumed.
            try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                smvFilter,
                null,
                null
            )) {
                // The instanceof check guards the casts below and also drops artifacts where the
                // field is null or missing.
                searchResults
                    .filter(enrichedArtifact -> enrichedArtifact.artifact.fields.get("full_model_version_id") instanceof String)
                    .filter(
                        enrichedArtifact -> uniqueProjectAndRelatedSMVs.getValue().contains((String) enrichedArtifact.artifact.fields.get("full_model_version_id"))
                    )
                    .forEach(enrichedArtifact -> candidatesArtifactsForEachPair.computeIfAbsent(
                        uniqueProjectAndRelatedSMVs.getKey(), key -> new ArrayList<>())
                        .add(Pair.of(
                            enrichedArtifact.artifact.id,
                            (String) enrichedArtifact.artifact.fields.get("full_model_version_id")
                        ))
                    );
            }
        }

        Map<String, Set<String>> deploymentsMapToModelVersionArtifacts = new HashMap<>();
        for (DSSAPIDeployerDeployment apiDeployment : apiDeployments) {
            for (DSSSavedModelVersionIdentifier savedModelVersionIdentifier : apiDeployment.savedModelVersionIdentifiers) {
                List<Pair<String, String>> candidateSavedModelVersions = candidatesArtifactsForEachPair.get(
                    Pair.of(savedModelVersionIdentifier.nodeId, savedModelVersionIdentifier.projectKey)
                );
                // No artifact matched anything for this project pair, so this identifier adds
                // nothing to the deployment's set.
                if (candidateSavedModelVersions == null) {
                    logger.warnV(
                        "Cannot find the associated daltetra saved model version for deployment: %s of saved model: %s",
                        apiDeployment, savedModelVersionIdentifier
                    );
                    continue;
                }
                Set<String> savedModelVersionIds = candidateSavedModelVersions
                    .stream()
                    .filter(modelVersion -> Objects.equals(modelVersion.getRight(), savedModelVersionIdentifier.fullModelVersionId))
                    .map(Pair::getLeft)
                    .collect(Collectors.toSet());
                Iterator<String> iterator = savedModelVersionIds.iterator();
                if (!iterator.hasNext()) {
                    logger.warnV(
                        "Cannot find the associated daltetra saved model version for deployment: %s of saved model: %s",
                        apiDeployment, savedModelVersionIdentifier
                    );
                    continue;
                }
                String artifactId = iterator.next();
                if (iterator.hasNext()) {
                    logger.warnV(
                        "Found more than one associated daltetra saved model version for deployment: %s of saved model: %s",
                        apiDeployment, savedModelVersionIdentifier
                    );
                }
                // Entries are created lazily, so a deployment whose identifiers all fail to match
                // has no key in the map at all, and the API deployment link function then leaves
                // daltetra_saved_model_versions unchanged.
                deploymentsMapToModelVersionArtifacts
                    .computeIfAbsent(apiDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId, key -> new HashSet<>())
                    .add(artifactId);
            }
        }
        return deploymentsMapToModelVersionArtifacts;
    }

    /**
     * Same lookup as for saved model versions, applied to the bundle of each project deployment
     * and matched on bundle_id. Unlike the saved model version map, every project deployment gets
     * an entry, holding an empty Optional when the bundle identifier is missing or nothing
     * matches.
     */
    private Map<String, Optional<String>> getDeploymentsToBundleArtifactsIdsMap(List<DSSProjectDeployerDeployment> projectDeployments) throws IOException {
        Map<Pair<String, String>, List<String>> candidateBundleIdsForEachUniquePairOfNodeIdAndProjectKey = new HashMap<>();

        // List the Bundle full IDs extracted from the deployment, by node id/project key pair
        projectDeployments.forEach(
            deployment -> {
                if (deployment.bundleIdentifier != null) {
                    // ImmutablePair.of here and Pair.of in the lookup below build equal keys,
                    // since Pair equality compares the left and right values.
                    candidateBundleIdsForEachUniquePairOfNodeIdAndProjectKey.computeIfAbsent(
                            ImmutablePair.of(deployment.bundleIdentifier.nodeId, deployment.bundleIdentifier.projectKey),
                            key -> new ArrayList<>()
                    ).add(deployment.bundleIdentifier.bundleId);
                }
            }
        );

        // Search the bundle artifacts, required to relate the object built from the deployment to a bundle
        Map<Pair<String, String>, List<Pair<String, String>>> candidatesArtifactsForEachPair = new HashMap<>();
        for (Map.Entry<Pair<String, String>, List<String>> uniqueProjectAndRelatedBundles : candidateBundleIdsForEachUniquePairOfNodeIdAndProjectKey.entrySet()) {
            List<ArtifactFilter> bundlesFilter = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                uniqueProjectAndRelatedBundles.getKey().getLeft(),
                Collections.singletonList(DALTETRA_BUNDLE),
                Lists.newArrayList(
                    DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(
                        "project_key", uniqueProjectAndRelatedBundles.getKey().getRight(), false
                    ),
                    ArtifactFilter.ArchivedStatusArtifactFilter.build(false)
                )
            );
            try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                bundlesFilter,
                null,
                null
            )) {
                searchResults
                    .filter(enrichedArtifact -> enrichedArtifact.artifact.fields.get("bundle_id") instanceof String)
                    .filter(
                        enrichedArtifact -> uniqueProjectAndRelatedBundles.getValue().contains((String) enrichedArtifact.artifact.fields.get("bundle_id"))
                    )
                    .forEach(enrichedArtifact -> candidatesArtifactsForEachPair.computeIfAbsent(
                        uniqueProjectAndRelatedBundles.getKey(), key -> new ArrayList<>())
                        .add(Pair.of(
                            enrichedArtifact.artifact.id,
                            (String) enrichedArtifact.artifact.fields.get("bundle_id")
                        ))
                    );
            }
        }

        // When several bundle artifacts match, a warning is logged and the first id from the
        // HashSet iterator is stored.
        Map<String, Optional<String>> deploymentsMapToArtifactBundles = new HashMap<>();
        for (DSSProjectDeployerDeployment projectDeployment : projectDeployments) {
            if (projectDeployment.bundleIdentifier == null) {
                logger.warnV(
                    "Cannot find the associated daltetra bundle because of missing information for deployment: %s",
                    projectDeployment
                );
                deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.empty());
                continue;
            }
            List<Pair<String, String>> candidateBundles = candidatesArtifactsForEachPair.get(
                Pair.of(projectDeployment.bundleIdentifier.nodeId, projectDeployment.bundleIdentifier.projectKey)
            );
            if (candidateBundles == null) {
                logger.warnV(
                    "Cannot find the associated daltetra bundle for deployment: %s",
                    projectDeployment
                );
                deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.empty());
                continue;
            }
            Set<String> artifactIds = candidateBundles
                .stream()
                .filter(bundle -> Objects.equals(bundle.getRight(), projectDeployment.bundleIdentifier.bundleId))
                .map(Pair::getLeft)
                .collect(Collectors.toSet());
            Iterator<String> iterator = artifactIds.iterator();
            if (!iterator.hasNext()) {
                logger.warnV(
                    "Cannot find the associated daltetra bundle for deployment: %s",
                    projectDeployment
                );
                deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.empty());
                continue;
            }
            String artifactId = iterator.next();
            if (iterator.hasNext()) {
                logger.warnV(
                    "Found more than one associated daltetra bundle for deployment: %s",
                    projectDeployment
                );
            }
            deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.of(artifactId));
        }
        return deploymentsMapToArtifactBundles;
    }

    /**
     * Points the bundle's daltetra_project field at the id of the project stored earlier in this
     * sync and reports whether the value changed.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkBundleToParent(DSSProjectArtifactsContainer storedArtifacts) {
        return bundle -> setArtifactKeyIsModified(bundle.artifact, "daltetra_project", storedArtifacts.getDSSProject().artifact.id);
    }

    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkDatasetToParent(DSSProjectArtifactsContainer storedArtifacts) {
        return dataset -> setArtifactKeyIsModified(dataset.artifact, "daltetra_project", storedArtifacts.getDSSProject().artifact.id);
    }

    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkSavedModelToParent(DSSProjectArtifactsContainer storedArtifacts) {
        return savedModel -> setArtifactKeyIsModified(
            savedModel.artifact, "daltetra_project", storedArtifacts.getDSSProject().artifact.id
        );
    }

    /**
     * Both steps are evaluated into separate variables before being combined, so the time series
     * are synced even when the parent link already changed. For creates this runs before the
     * artifact is written, so ids of newly created series are saved with it.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkSavedModelVersionToParentAndFillTimeSeries(
        DSSProjectArtifactsContainer storedArtifacts, boolean withDeletion
    ) {
        return savedModelVersion -> {
            boolean parentModified = linkSavedModelVersionToParent(storedArtifacts, savedModelVersion.artifact);
            boolean tsUpdated = syncTimeseries(
                (DSSArtifactContainer.DSSSavedModelVersionArtifactContainer) savedModelVersion, withDeletion
            );
            return parentModified || tsUpdated;
        };
    }

    /**
     * The infrastructure is found by infrastructure_id among the project infrastructures stored
     * earlier in this sync, and a missing one aborts the sync with ValidationException. The bundle
     * is looked up by deployment_id in the precomputed map.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkProjectDeploymentToInfraAndBundle(DSSDeployerArtifactsContainer storedArtifacts, Map<String, Optional<String>> bundleMap) {
        return deployment -> {
            String searchedInfra = (String) deployment.artifact.fields.get("infrastructure_id");
            Artifact infra = Optional.ofNullable(storedArtifacts.getProjectInfras().get(searchedInfra))
                .map(DSSArtifactContainer::getArtifact)
                .orElseThrow(() -> new ValidationException("Can't find associated infra " + searchedInfra));
            boolean infraModified = setArtifactKeyIsModified(deployment.artifact, "infrastructure", infra.id);
            // The map holds an entry for each project deployment in this payload. An empty value
            // leaves daltetra_bundle as it was.
            if (bundleMap.get((String) deployment.artifact.fields.get("deployment_id")).isPresent()) {
                boolean bundleModified = setArtifactKeyIsModified(deployment.artifact, "daltetra_bundle", bundleMap.get((String) deployment.artifact.fields.get("deployment_id")).get());
                return bundleModified || infraModified;
            }
            return infraModified;
        };
    }

    /**
     * An API deployment without an entry in smvMap keeps its daltetra_saved_model_versions field
     * as it was; with an entry, the field is replaced by that set.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkAPIDeploymentToInfraAndSavedModelsVersions(DSSDeployerArtifactsContainer storedArtifacts, Map<String, Set<String>> smvMap) {
        return deployment -> {
            String searchedInfra = (String) deployment.artifact.fields.get("infrastructure_id");
            Artifact infra = Optional.ofNullable(storedArtifacts.getAPIInfras().get(searchedInfra))
                .map(DSSArtifactContainer::getArtifact)
                .orElseThrow(() -> new ValidationException("Can't find associated infra " + searchedInfra));
            boolean infraModified = setArtifactKeyIsModified(deployment.artifact, "infrastructure", infra.id);
            if (smvMap.get((String) deployment.artifact.fields.get("deployment_id")) != null) {
                boolean bundleModified = setArtifactUnsortedListIsModified(deployment.artifact, "daltetra_saved_model_versions", smvMap.get((String) deployment.artifact.fields.get("deployment_id")));
                return bundleModified || infraModified;
            }
            return infraModified;
        };
    }

    /**
     * Link function that leaves the artifact untouched and reports no change.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> doNothing() {
        return deployment -> false;
    }

    /**
     * Finds the parent among saved models stored earlier in this sync by saved_model_id, throws
     * ValidationException when it is absent, and sets daltetra_saved_model to the parent's id.
     */
    private boolean linkSavedModelVersionToParent(DSSProjectArtifactsContainer storedArtifacts, Artifact savedModelVersion) {
        String searchedSavedModelId = (String) savedModelVersion.fields.get("saved_model_id");

        Artifact parent = Optional.ofNullable(storedArtifacts.getDSSSavedModels().get(searchedSavedModelId))
            .map(DSSArtifactContainer::getArtifact)
            .orElseThrow(() -> new ValidationException("Can't find parent for saved_model_version " + searchedSavedModelId));

        return setArtifactKeyIsModified(savedModelVersion, "daltetra_saved_model", parent.id);
    }

    // Return true if the key was modified
    private boolean setArtifactKeyIsModified(Artifact artifact, String key, String value) {
        // Map.put returns the previous value, so setting "a1" over "a1" gives false, while setting
        // it on an absent key compares against null and gives true. The field is written in both
        // cases.
        Object oldValue = artifact.fields.put(key, value);
        return !Objects.equals(oldValue, value);
    }

    // Return true if the list was modified
    private boolean setArtifactUnsortedListIsModified(Artifact artifact, String key, Set<String> newValue) {
        // A missing field counts as an empty list. Order is ignored: old [x, y] against new {y, x}
        // gives false. Old [x, x] against {x} gives true because the sizes differ, even though the
        // elements agree.
        List<String> oldValue = (List<String>) artifact.fields.getOrDefault(key, Lists.newArrayList());
        boolean modified = oldValue.size() != newValue.size();
        if (!modified) {
            modified = !SetUtils.isEqualSet(Sets.newHashSet(oldValue), newValue);
        }
        // The field is always replaced by a list copy of the new set, so its order follows set
        // iteration.
        artifact.fields.put(key, Lists.newArrayList(newValue));
        return modified;
    }


    /**
     * Archives the project first, then bundles, datasets, saved models and saved model versions;
     * the project step is skipped when the container holds no project or no project artifact.
     */
    private void archiveArtifacts(DSSProjectArtifactsContainer artifactsToArchive) throws IOException {
        if (artifactsToArchive.getDSSProject() != null && artifactsToArchive.getDSSProject().artifact != null) {
            archiveDSSArtifact(artifactsToArchive.getDSSProject().artifact.id);
        }
        for (DSSArtifactContainer dssBundle : artifactsToArchive.getDSSBundles().values()) {
            archiveDSSArtifact(dssBundle.artifact.id);
        }
        for (DSSArtifactContainer dssDataset : artifactsToArchive.getDSSDatasets().values()) {
            archiveDSSArtifact(dssDataset.artifact.id);
        }
        for (DSSArtifactContainer dssSavedModel : artifactsToArchive.getDSSSavedModels().values()) {
            archiveDSSArtifact(dssSavedModel.artifact.id);
        }
        for (DSSArtifactContainer dssSavedModelVersion : artifactsToArchive.getDSSSavedModelVersions().values()) {
            archiveDSSArtifact(dssSavedModelVersion.artifact.id);
        }
    }

    private void archiveDSSArtifact(String id) throws IOException {
        // A one-element array lets the update lambda hand governed_by back out, since a lambda
        // cannot assign a local variable.
        String[] governedBy = {null};
        systemArtifactService.updateSystemArtifact(id, (enrichedArtifact -> {
            // Keep the governedBy value so that the govern artifact can be archived once the update is done
            governedBy[0] = (String) enrichedArtifact.artifact.fields.remove("governed_by");
            archiveArtifactsAndRemoveReferenceFields(enrichedArtifact.artifact);
        }), null);
        // The govern artifact is archived only after the update has returned and only when the
        // removed value is not blank.
        if (StringUtils.isNotBlank(governedBy[0])) {
            dssIntegrationGovernService.archiveGovernArtifact(governedBy[0]);
        }
    }

    /**
     * Marks the artifact archived and removes each field that is of REFERENCE type in the default
     * version of its system blueprint, which drops its links to parents, infrastructures and other
     * artifacts.
     */
    private void archiveArtifactsAndRemoveReferenceFields(Artifact artifact) throws IOException {
        EnrichedBlueprintVersion enrichedBlueprintVersion = systemProvidedCacheService.getSystemEnrichedDefaultBlueprintVersion(
            SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(artifact.blueprintVersionId.blueprintId)
        );
        artifact.status.archived = true;
        enrichedBlueprintVersion.blueprintVersion.fieldDefinitions
            .entrySet()
            .stream()
            .filter(es -> es.getValue().fieldType == FieldType.REFERENCE)
            .map(Map.Entry::getKey)
            .forEach(key -> artifact.fields.remove(key));
    }

    /**
     * Returns one project identifier per DALTETRA_PROJECT artifact of the node. try-with-resources
     * closes the search stream.
     */
    private List<DSSProjectIdentifier> findAllProjectsIds(String nodeId) throws IOException {
        // Only the node id and the DALTETRA_PROJECT blueprint are passed to the filter builder
        // here.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(nodeId, Collections.singletonList(SystemProvidedConstants.DALTETRA_PROJECT));

        try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(
            ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
            filters,
            null,
            null
        )) {
            return searchResults
                .map(enrichedArtifact -> DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(enrichedArtifact.artifact))
                .collect(Collectors.toList());
        }
    }

    /**
     * @return Returns whether the artifact changed
     */
    private boolean syncTimeseries(
        DSSArtifactContainer.DSSSavedModelVersionArtifactContainer artifactContainer, boolean isFullSync
    ) throws IOException {
        boolean artifactChanged = false;
        SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(artifactContainer.artifact.blueprintVersionId.blueprintId);
        // Only artifacts of a system blueprint are accepted; anything else aborts with
        // ValidationException.
        if (systemProvidedEnrichedBlueprint == null) {
            throw new ValidationException("Unexpected Blueprint " + artifactContainer.artifact.blueprintVersionId);
        }
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(artifactContainer.artifact.blueprintVersionId);
        Set<String> metricsIds = enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.entrySet()
            .stream()
            .filter(es -> es.getValue().fieldType == FieldType.TIME_SERIES)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());

        artifactContainer.metricPointsList
            .stream()
            .map(p -> p.metricId)
            .filter(unknownMetricId -> !metricsIds.contains(unknownMetricId))
            .forEach(unknownMetricId -> logger.error("Metric id " + unknownMetricId + " does not exist in the BlueprintVersion " + artifactContainer.artifact.blueprintVersionId + " or is of type a TIMESERIES"));

        // Lets create a timeseries for every timeseries field. If it is a full sync we first need to delete the existing timeseries
        Set<TimeSeriesDatapoint> allDatapoints = Sets.newHashSet();
        for (String metricId : metricsIds) {
            String timeseriesId = (String) artifactContainer.artifact.fields.get(metricId);
            // On a full sync an existing series is cleared through timeSeriesDataService.delete
            // before new points are added. The field keeps the id, so the new points are written
            // under that same id, and the artifact does not change. This clearing also happens for
            // metrics that receive no points in this payload.
            if (StringUtils.isNotBlank(timeseriesId) && isFullSync) {
                timeSeriesDataService.delete(timeseriesId, null, null);
            }

            // findAny takes a single entry for the metric, so when the payload repeats a metric id
            // only one of its point lists is used.
            List<DSSMetricDatapoint> datapoints = artifactContainer.metricPointsList.stream()
                .filter(mpl -> StringUtils.equals(mpl.metricId, metricId))
                .findAny()
                .map(metricPoint -> metricPoint.datapoints)
                .orElse(new ArrayList<>());
            if (CollectionUtils.isNotEmpty(datapoints)) {
                // A metric with points but no series yet gets a new empty series, whose id is
                // stored in the field; this is what makes the method return true.
                if (StringUtils.isBlank(timeseriesId)) {
                    timeseriesId = timeSeriesDataService.create(Sets.newHashSet());
                    artifactContainer.artifact.fields.put(metricId, timeseriesId);
                    artifactChanged = true;
                }
                // Lambda expressions need a final variable for timeseriesId
                String finalTimeseriesId = timeseriesId;
                // Each payload point is copied into a datapoint bound to this metric's series id,
                // keeping its timestamp and value.
                Set<TimeSeriesDatapoint> timeseriesDatapoints = datapoints.stream().map(datapoint -> {
                    TimeSeriesDatapoint timeseriesDatapoint = new TimeSeriesDatapoint();
                    timeseriesDatapoint.timeSeriesId = finalTimeseriesId;
                    timeseriesDatapoint.timestamp = datapoint.timestamp;
                    timeseriesDatapoint.value = datapoint.value;
                    return timeseriesDatapoint;
                }).collect(Collectors.toSet());
                allDatapoints.addAll(timeseriesDatapoints);
            }
        }
        // push all new datapoints
        timeSeriesDataService.push(allDatapoints, true);

        // true only when at least one new series id was stored in the artifact's fields during
        // this call.
        return artifactChanged;
    }

    /**
     * Shared by all instances, for the missing or ambiguous link warnings and the unknown metric
     * errors.
     */
    private final static DKULogger logger = DKULogger.getLogger("gh.services.dss-integration-sync");
}
