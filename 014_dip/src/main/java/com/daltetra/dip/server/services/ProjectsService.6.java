package com.daltetra.dip.server.services;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectSettings;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DKUSecurityRuntimeException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingWriteAsUserUpdater;
import com.daltetra.dip.llm.retrieval.KnowledgeBankDataService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.projects.ProjectCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.notifications.backend.ProjectPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ProjectsService implements IProjectsService {
    @Autowired private LicenseEnforcementService limitsEnforcementService;
    @Autowired private PubSubService pubSub;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ITaggingService taggingService;
    @Autowired private TaggableObjectDiffService colaborativeMetadataDiffService;

    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private JupyterService jupyterService;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private TaggableObjectsService taggableObjectsService;

    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private LabelingTasksDAO labelingTasksDAO;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private KnowledgeBankDataService kbDataService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private AgentReviewCRUDService agentReviewCRUDService;

    @Autowired private ComputableFromRefService computableFromRefService;

    private static final DKULogger logger = DKULogger.getLogger("dku.projects");

    /**
     * Persists a project and emits the side effects of the edit. The previous version is read
     * before anything is written, because change detection, policy hooks, the metadata diff and
     * the event all compare against it. A null preExisting means the project is new.
     */
    private SerializedProject saveInternal(SerializedProject project,
            ProjectEditSubtype projectEditSubtype, boolean skipLicenseCheck) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        final SerializedProject preExisting = getOrNull(project.projectKey);
        RWTransactionRef t = TransactionContext.retrieveWrite();

        taggableObjectsService.handleUpdate(project, preExisting);

        Set<String> relatedProjects = null;

        boolean collectDownstream = false;
        boolean collectUpstream = false;
        // UNKNOWN collects links in both directions, PERMISSIONS_ONLY only upstream, and the
        // exposed/quick-share subtypes only downstream. Any other subtype leaves relatedProjects
        // null, so the event carries no related projects.
        switch (projectEditSubtype) {
        case UNKNOWN: collectDownstream = collectUpstream = true; break;
        case PERMISSIONS_ONLY: collectUpstream = true; break;
        case EXPOSED_ONLY:
        case QUICK_SHARE_ONLY:
        case LOCAL_SETTINGS_AND_EXPOSED_ONLY: collectDownstream = true; break;
        default: break;
        }

        if (collectDownstream || collectUpstream) {
            relatedProjects = collectRelatedProjects(project, collectDownstream, collectUpstream);
            if (preExisting != null) {
                // Links are collected from both the new and the previous version into one set. A
                // project that was linked before the edit, but no longer is, is still included.
                collectRelatedProjects(preExisting, collectDownstream, collectUpstream, relatedProjects);
            }
        }

        // Settings and tags are defaulted before they are read below. The equals() call and the
        // write-as-user update both dereference project.settings.
        if (project.settings == null) {
            project.settings = new ProjectSettings();
        }
        if (project.tags == null) {
            project.tags = new ArrayList<>();
        }

        SavedModel.LLMInteractionLoggingSelection preExistingAgentInteractionLoggingSelection = preExisting != null ?
                preExisting.settings.agentInteractionLoggingSelection :
                null;
        // This is computed before the write-as-user update, which mutates these settings in place.
        // The comparison therefore sees the selection as the caller supplied it.
        boolean agentInteractionLoggingSelectionChanged = !project.settings.agentInteractionLoggingSelection.equals(preExistingAgentInteractionLoggingSelection);

        // fix write-as-user to match the writing user, to remove ambiguity
        updateWriteAsUserInInteractionLoggingSettings(t.getUser(), project.settings, preExisting != null ? preExisting.settings : null);

        // UPGRADE saves skip permission normalization, custom policy hooks, the license check,
        // events and tagging. Only the DAO save and the cache invalidation apply.
        if (projectEditSubtype != ProjectEditSubtype.UPGRADE) {
            convertPendingUserEmailPermissionsIfMatchingUser(project);
            resolveInvitationEmailStatuses(project);
            // On failure the permissions are kept exactly as supplied, and the save continues.
            try {
                project.permissions = squashPermissions(project.permissions);
            } catch (Exception e) {
                // if anything goes wrong, don't change the permissions
                logger.warnV(e, "Failed to squash permissions for project %s", project.projectKey);
            }

            // Two null exposedObjects count as unchanged. The shared-items hook runs for an
            // existing project only when the shared set differs. For a new project it runs only
            // when at least one object is shared.
            boolean afterEONull = project.exposedObjects == null;
            if (preExisting != null) {
                boolean beforeEONull = preExisting.exposedObjects == null;
                boolean exposedObjectsEquals =
                    (beforeEONull && afterEONull) ||
                    (!beforeEONull && preExisting.exposedObjects.equals(project.exposedObjects));

                if (!exposedObjectsEquals) {
                    customPolicyHooksRegistry.onPreSharedItemsSave(t.getUser(), preExisting, project);
                }
            } else if (!afterEONull && !project.exposedObjects.objects.isEmpty()) {
                customPolicyHooksRegistry.onPreSharedItemsSave(t.getUser(), null, project);
            }

            // The policy hooks run before the DAO save, so an exception thrown by a hook prevents
            // the project from being persisted.
            customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, project);
        }
        projectsDAO.save(project);
        // The flow graph cache is invalidated only after the save, so it is rebuilt from the new
        // settings.
        if (agentInteractionLoggingSelectionChanged) {
            flowGraphService.invalidateCache(project.projectKey);
        }

        if (projectEditSubtype != ProjectEditSubtype.UPGRADE) {
            // The license check runs after the save, on the edit subtypes that may change
            // permissions. skipLicenseCheck also suppresses the permissions-changed event. The
            // event is published only if the check does not throw.
            if (!skipLicenseCheck && (projectEditSubtype == ProjectEditSubtype.PERMISSIONS_ONLY || projectEditSubtype == ProjectEditSubtype.UNKNOWN)) {
                limitsEnforcementService.checkPermissionChangeIsValid();
                pubSub.publishAfterTransaction(new ProjectPermissionsChangedEvent(project.projectKey, project.name));
            }

            TaggableObjectDiffService.TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(preExisting, project, t.getUser().getIdentifier());

            // Duplication and git imports never publish the metadata diff, even when metadata
            // differs.
            if (diff.metadataChanged() && projectEditSubtype != ProjectEditSubtype.DUPLICATION && projectEditSubtype != ProjectEditSubtype.GIT) {
                colaborativeMetadataDiffService.publishAfterTransaction(diff);
            }

            // We create an event unless it's a summary-only edit, a duplication, a git import
            // or a temporary app instance.
            if (projectEditSubtype != ProjectEditSubtype.SUMMARY_ONLY
                    && projectEditSubtype != ProjectEditSubtype.DUPLICATION
                    && projectEditSubtype != ProjectEditSubtype.GIT
                    && BooleanUtils.isNotTrue(project.isTemporaryAppInstance)) {
                TaggableObjectChangedEvent toce = new TaggableObjectChangedEvent(
                        TaggableType.PROJECT, project.projectKey, project.projectKey,
                        t.getUser(), ActionType.PROJECT_EDIT);
                toce.withProjectEditSubtype(projectEditSubtype);
                if (preExisting != null) {
                    // This is only set when there is a previous version to compare with. For a new
                    // project it keeps its default.
                    toce.libDocumentationChanged = preExisting.settings.autogeneratedDocumentationEnabled != project.settings.autogeneratedDocumentationEnabled;
                }
                if (relatedProjects != null) {
                    logger.info("Emitting TOCE with related projects: " + StringUtils.join(relatedProjects, ","));
                    toce.relatedProjectsBeforeAndAfter = relatedProjects;
                }
                pubSub.publishAfterTransaction(toce);
            }

            taggingService.onObjectSaved(project.projectKey, project.tags);
        }

        return project;
    }

    /** Updates `writeAsUser` field stored in settings to the actually used value, to avoid ambiguity */
    private void updateWriteAsUserInInteractionLoggingSettings(AuthCtx authCtx, ProjectSettings currentSettings, @Nullable ProjectSettings previousSettings) throws DKUSecurityRuntimeException {
        SavedModel.LLMInteractionLoggingSettings currentLoggingSettings = currentSettings.agentInteractionLoggingSelection.getExplicitSettings();
        if (currentLoggingSettings == null) {
            // we only update configuration if settings are explicitly present
            return;
        }

        SavedModel.LLMInteractionLoggingSettings previousLoggingSettings;
        if (previousSettings == null) {
            previousLoggingSettings = null;
        } else {
            previousLoggingSettings = previousSettings.agentInteractionLoggingSelection.getExplicitSettings();
        }

        try {
            LLMInteractionLoggingWriteAsUserUpdater.updateWriteAsUser(authCtx, currentLoggingSettings, previousLoggingSettings);
        } catch (DKUSecurityException e) {
            throw new DKUSecurityRuntimeException("Failed to update 'write-as-user' field in LLMInteractionLoggingSettings", e);
        }
    }

    /**
     * Pairs a reference with the recipe or labeling task that holds it, so the error message can
     * name the owner.
     */
    private record OwnedDep(TaggableObjectsService.TaggableObject owner, String dep) {
    }

    /**
     * Builds a deletion result. Each reference from another existing project to an object this
     * project shares adds a fatal message, and more than one message may be added. An unknown
     * project yields no such messages. The clear-up lists are filled only when no message was
     * recorded.
     */
    public TaggableObjectsDeletionService.DeletionResult checkProjectDeletability(String projectKey, boolean withDatasetsAndFolders) throws Exception {
        TaggableObjectsDeletionService.DeletionResult deletion = new TaggableObjectsDeletionService.DeletionResult();

        SerializedProject project = getOrNullUnsafe(projectKey);
        Map<String, Set<SmartObjectRef>> exposedObjectsByTargetProject = project == null
                ? Map.of()
                : project.exposedObjects.getByTargetProject();
        Set<String> existingProjectKeys = new HashSet<>(listProjectKeys());

        Map<AnyLoc, TaggableType> resolvedObjectTypesByLoc = new HashMap<>();
        Set<AnyLoc> unresolvedObjectTypesLocs = new HashSet<>();

        // Objects of other projects that reference objects shared by this project prevent its deletion.
        for (Map.Entry<String, Set<SmartObjectRef>> entry : exposedObjectsByTargetProject.entrySet()) {
            String targetProjectKey = entry.getKey();
            // Self-shares are skipped, as are shares targeting projects that no longer exist.
            if (StringUtils.equals(targetProjectKey, projectKey) || !existingProjectKeys.contains(targetProjectKey)) {
                continue;
            }

            Set<SmartObjectRef> exposedObjects = entry.getValue();
            Set<String> exposedObjectsIds = exposedObjects.stream().map(ref -> ref.objectId).collect(Collectors.toSet());
            // Both the inputs and the outputs of recipes and labeling tasks count as references.
            // Null refs are dropped.
            Stream.concat(
                recipesDAO.listUnsafe(targetProjectKey).stream().flatMap(recipe -> Stream.concat(
                    recipe.getFlatInputs().stream().map(ri -> ri.ref),
                    recipe.getFlatOutputs().stream().map(ro -> ro.ref)
                ).filter(Objects::nonNull).map(dep -> new OwnedDep(recipe, dep))),
                labelingTasksDAO.listUnsafe(targetProjectKey).stream().flatMap(task -> Stream.concat(
                    task.getFlatInputs().stream().map(input -> input.ref),
                    task.getFlatOutputs().stream().map(output -> output.ref)
                ).filter(Objects::nonNull).map(dep -> new OwnedDep(task, dep)))
            ).forEach(ownedDep -> {
                String dep = ownedDep.dep();
                TaggableObjectsService.TaggableObject owner = ownedDep.owner();
                // Refs are resolved relative to the target project. A local name there resolves to
                // the target project, so the project-key test below discards it.
                AnyLoc loc = AnyLoc.resolveSmart(targetProjectKey, dep);
                // Matching only on the id is a cheap pre-filter. The typed match below is what
                // decides, since different object types can share an id.
                if (!StringUtils.equals(loc.getProjectKey(), projectKey) || !exposedObjectsIds.contains(loc.getId()) || unresolvedObjectTypesLocs.contains(loc)) {
                    return;
                }

                try {
                    // Types are cached per location, so each shared object is resolved once,
                    // however many owners reference it.
                    TaggableType objectType = resolvedObjectTypesByLoc.get(loc);
                    if (objectType == null) {
                        objectType = computableFromRefService.getUnsafe(targetProjectKey, dep).getType().toTaggableType();
                        resolvedObjectTypesByLoc.put(loc, objectType);
                    }
                    SmartObjectRef objectRef = SmartObjectRef.localRef(objectType, loc.getId());
                    if (exposedObjects.contains(objectRef)) {
                        deletion.withFatalV(ProjectCodes.ERR_PROJECT_CANNOT_DELETE, "%s \"%s.%s\" references the %s \"%s\"",
                            StringUtils.capitalize(owner.getTaggableType().toHumanReadableString()), owner.getProjectKey(), owner.getDisplayName(),
                            objectRef.objectType.toHumanReadableString(), loc.getFullName());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // A location that failed to resolve is remembered and skipped afterwards. It
                    // is logged once and never blocks deletion.
                    unresolvedObjectTypesLocs.add(loc);
                    logger.warn("Failed to inspect shared object ref \"" + dep + "\" from project " + targetProjectKey + " while checking deletability of project " + projectKey, e);
                }
            });
        }

        // Datasets, output folders and managed knowledge banks are only gathered when requested.
        // Labeling tasks and agent reviews are gathered whenever no message was recorded.
        if (withDatasetsAndFolders && !deletion.anyMessage) {
            deletion.delayedClearManagedDatasets = datasetAccessService.list(projectKey);
            deletion.delayedClearOutputManagedFolders = getOutputManagedFolders(projectKey);
            deletion.delayedClearManagedKnowledgeBanks = getManagedKnowledgeBanks(projectKey);
        }
        if (!deletion.anyMessage) {
            deletion.delayedClearLabelingTasks = labelingTasksDAO.list(projectKey);
            deletion.delayedClearAgentReviews = agentReviewsDAO.list(projectKey);
        }
        return deletion;
    }

    /**
     * Only folders with at least one predecessor in the flow graph are kept, meaning folders
     * produced by a recipe. Folders without predecessors are left out.
     */
    private List<ManagedFolder> getOutputManagedFolders(String projectKey) throws IOException {
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraph(projectKey, true);
        return managedFolderDAO.list(projectKey).stream().filter(folder -> isOutputOfRecipe(folder, projectGraph)).collect(Collectors.toList());
    }

    private List<RetrievableKnowledge> getManagedKnowledgeBanks(String projectKey) throws IOException {
        return retrievableKnowledgeDAO.list(projectKey).stream().filter(kb -> kb.managed).toList();
    }

    private boolean isOutputOfRecipe(ManagedFolder folder, ProjectFlowGraph projectGraph) {
        FlowManagedFolder flowManagedFolder = projectGraph.getFolder(folder.projectKey, folder.id);
        return flowManagedFolder != null && !flowManagedFolder.getPredecessors().isEmpty();
    }

    /**
     * Runs over the datasets gathered by checkProjectDeletability. When clearManagedDatasets is
     * false, each dataset is still cleared, but with its data and metastore table kept. anyMessage
     * is tested only on entry, so messages merged from one dataset do not stop the rest.
     */
    private void clearProjectDatasets_NT(AuthCtx authCtx, TaggableObjectsDeletionService.DeletionResult deletion, boolean clearManagedDatasets) throws Exception {
        if (!deletion.anyMessage && deletion.delayedClearManagedDatasets != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete dataset data", deletion.delayedClearManagedDatasets.size(), FutureProgressState.StateUnit.NONE)) {
                for (Dataset dataset : deletion.delayedClearManagedDatasets) {
                    TaggableObjectsDeletionService.DeletionOptions options = new TaggableObjectsDeletionService.DeletionOptions();
                    options.dropMetastoreTable = clearManagedDatasets;
                    options.dropData = clearManagedDatasets;
                    TaggableObjectsDeletionService.PreDeletionContext preDeletionContext = new TaggableObjectsDeletionService.PreDeletionContext();
                    preDeletionContext.inProjectDeletion = true;
                    preDeletionContext.lastItemWithDQStatusFromThisProject = false;

                    TaggableObjectsDeletionService.DeletionResult datasetDeletion = datasetDeletionService.clearDatasetForDeletion_NT(
                            authCtx,
                            dataset,
                            options,
                            preDeletionContext
                    );
                    deletion.mergeFrom(datasetDeletion);
                    // Defaults to 0, which adds no delay. Any positive value sleeps that many
                    // milliseconds after each dataset.
                    long throttle = DKUApp.getParams().getLongParam("test.harness.datasetDeletion.throttleMS", 0L);
                    if (throttle > 0) {
                        DKUtils.unsafeSleep(throttle);
                    }
                    // Advances progress one unit per dataset. The total pushed above is the list
                    // size.
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    private void clearLabelingTasks_NT(TaggableObjectsDeletionService.DeletionResult deletion) throws Exception {
        if (!deletion.anyMessage && deletion.delayedClearLabelingTasks != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete labeling tasks data", deletion.delayedClearLabelingTasks.size(), FutureProgressState.StateUnit.NONE)) {
                for (LabelingTask labelingTask : deletion.delayedClearLabelingTasks) {
                    // The task is cleared first, then its metadata table is dropped.
                    labelingTasksCRUDService.clearLabelingTaskForDeletion(labelingTask);
                    labelingTasksCRUDService.dropMetadataTable(labelingTask);
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    private void clearProjectManagedKnowledgeBanks_NT(AuthCtx authCtx, TaggableObjectsDeletionService.DeletionResult deletion, boolean clearManagedKnowledgeBanks) throws Exception {
        // When the flag is false nothing is cleared, even if knowledge banks were gathered.
        if (!clearManagedKnowledgeBanks) return;
        if (!deletion.anyMessage && deletion.delayedClearManagedKnowledgeBanks != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete knowledge banks data", deletion.delayedClearManagedKnowledgeBanks.size(), FutureProgressState.StateUnit.NONE)) {
                for (RetrievableKnowledge kb : deletion.delayedClearManagedKnowledgeBanks) {
                    TaggableObjectsDeletionService.DeletionResult kbDeletion = kbDataService.delete(authCtx, kb);
                    deletion.mergeFrom(kbDeletion);
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Unlike the other clear-up steps, this one pushes no progress state.
     */
    private void clearAgentReview_NT(TaggableObjectsDeletionService.DeletionResult deletion) throws Exception {
        if (!deletion.anyMessage && deletion.delayedClearAgentReviews != null) {
            for (AgentReview agentReview : deletion.delayedClearAgentReviews) {
                agentReviewCRUDService.clearAgentReviewForDeletion(agentReview.projectKey, agentReview.id);
            }
        }
    }

    private void clearProjectManagedFolders_NT(AuthCtx authCtx, TaggableObjectsDeletionService.DeletionResult deletion, boolean clearOutputManagedFolders) throws Exception {
        // When the flag is false nothing is cleared, even if folders were gathered.
        if (!clearOutputManagedFolders) return;
        if (!deletion.anyMessage && deletion.delayedClearOutputManagedFolders != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete managed folders data", deletion.delayedClearOutputManagedFolders.size(), FutureProgressState.StateUnit.NONE)) {
                for (ManagedFolder folder : deletion.delayedClearOutputManagedFolders) {
                    TaggableObjectsDeletionService.DeletionResult folderDeletion = managedFoldersService.clear(authCtx, folder);
                    deletion.mergeFrom(folderDeletion);
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Active sessions of the project are unloaded before its outputs directory is deleted. Errors
     * while listing or unloading sessions propagate. Errors while deleting the directory are only
     * logged.
     */
    private void unloadAndDeleteProjectNotebooks(String projectKey) throws IOException {
        for (JupyterUtils.ActiveSession activeSession : jupyterService.listActiveSessions()) {
            if (activeSession.projectKey.equals(projectKey)) {
                jupyterService.unloadSession(activeSession.sessionId);
            }
        }

        try {
            File outputsDir = jupyterService.getNotebooksWithOutputsDir(projectKey);
            if (outputsDir.exists()) {
                DKUFileUtils.forceDelete(outputsDir);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete notebook with output cells files" + projectKey, e);
        }
    }
}
