/*
 * Builds the user-facing views of data collections by joining each collection item with the object
 * it references and with per-user permission and sharing data. For one collection, a read
 * transaction loads the referenced objects, project sharing flags, object visibility and the
 * caller's collection privileges into one SummarizeContext. Data quality statuses and build times
 * are then queried outside that transaction, and each item summarizes itself from the filled
 * context. Single-item detail requests are routed by item type to the internal catalog service. A
 * recent-assets list merges items from every readable collection by typed id, sorts them newest
 * first, drops assets the user cannot see and stops at a fixed cap.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state in fields, only injected collaborators, so every call works from its
 * arguments and what the DAOs and services return.
 */
@Service
public class DataCollectionEnrichedItemsService {

    /**
     * Maximum size of the listRecentAssetsUnsafe result; only assets that pass the visibility
     * filter count toward it, so hidden assets never use up a slot.
     */
    private static final int RECENT_ASSET_LIMIT = 25;

    @Autowired
    private DataCollectionsDAO dataCollectionsDAO;
    @Autowired
    private DataCollectionsService dataCollectionsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    @Autowired
    private SemanticModelsDAO semanticModelsDAO;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private AgentSkillsDAO agentSkillsDAO;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private TransactionService transactionService;
    /**
     * Used only for latest-build-time lookups, which getDataCollectionInfo_NT runs after its read
     * transaction has closed.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDBService;
    /**
     * Answers the ADMIN, WRITE and READ privilege checks on a whole collection, as opposed to the
     * project-level checks done through permissionsService.
     */
    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DataQualityService dataQualityService;
    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private ExposedObjectsService exposedObjectsService;
    /**
     * Target of all per-item detail requests; this class only picks the right typed method and
     * unpacks project key and id from the ref.
     */
    @Autowired
    private IInternalDataCatalogService catalogService;


    /**
     * Returns the collection with one summary per item that could be built plus the caller's
     * admin, write and read flags; must be called with no transaction attached, since it opens its
     * own read transaction and later runs SQL queries outside it.
     */
    public UIDataCollection.DataCollectionInfo getDataCollectionInfo_NT(AuthCtx authCtx, String dataCollectionId) throws IOException, DKUSecurityException {
        // Fails fast if a transaction is already attached, because the quality and build-time
        // lookups below are meant to run after the read transaction has ended.
        TransactionContext.assertNoAttachedTransaction();
        Preconditions.checkNotNull(dataCollectionId);

        DataCollection dataCollection;
        // One context is shared by every phase below: project maps, per-object maps, then quality
        // and build-time maps, and finally it is passed to each item's summarize.
        AbstractDataCollectionItem.SummarizeContext context = new AbstractDataCollectionItem.SummarizeContext();

        // Created before the transaction so the flags computed inside it are still available for
        // the result after the try block closes.
        BasePermissions.Permissions currentUserPermissions = new BasePermissions.Permissions();
        try (Transaction transaction = transactionService.beginRead()) {
            // No authCtx is passed to this lookup; the caller's privileges on the collection are
            // computed at the end of the block and returned in the result.
            dataCollection = dataCollectionsDAO.getMandatoryUnsafe(dataCollectionId);

            // Get object references
            Set<String> projectKeys = dataCollection.items
                    .stream()
                    .map(item -> switch (item.getType()) {
                        case DATASET -> ((DataCollectionDataset) item).reference.getProjectKey();
                        case SAVED_MODEL -> ((DataCollectionSavedModel) item).reference.getProjectKey();
                        case AGENT_TOOL -> ((DataCollectionAgentTool) item).reference.getProjectKey();
                        case SEMANTIC_MODEL -> ((DataCollectionSemanticModel) item).reference.getProjectKey();
                        case MANAGED_FOLDER -> ((DataCollectionManagedFolder) item).reference.getProjectKey();
                        case KNOWLEDGE_BANK -> ((DataCollectionKnowledgeBank) item).reference.getProjectKey();
                        case AGENT_SKILL -> ((DataCollectionAgentSkill) item).reference.getProjectKey();
                    })
                    .collect(Collectors.toSet());

            // Prepare projects info for global permission
            for (String projectKey : projectKeys) {
                // A project that no longer exists is skipped, leaving its key absent from all
                // three project maps; its items are still handled below if the referenced object
                // itself loads.
                SerializedProject sp = projectsDAO.getOrNullUnsafe(projectKey);
                if (sp != null) {
                    context.projects.put(projectKey, sp);

                    // Records per project whether the caller holds MANAGE_EXPOSED_ELEMENTS, stored
                    // for the item summaries rather than enforced here.
                    context.projectCanManageShare.put(projectKey,
                            permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS));

                    // Depends only on the project's settings, not on the caller, so it is the same
                    // for every user viewing the collection.
                    context.projectCanRequestShare.put(projectKey,
                            projectsService.isObjectSharingRequestEnabled(sp));
                }
            }

            // Get Items info to summarize in each item concrete class
            for (AbstractDataCollectionItem item: dataCollection.items) {
                // As a statement switch with no default, an item type not listed here compiles and
                // simply gets no context entries.
                switch (item.getType()) {
                    case DATASET:
                        AnyLoc datasetLoc = ((DataCollectionDataset) item).reference;
                        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(datasetLoc);
                        if (dataset == null) {
                            continue;
                        }
                        context.datasets.put(datasetLoc, dataset);

                        // Visibility is evaluated per object for the current user, so two users
                        // can see the same collection item with different visibility.
                        context.objectVisibility.put(
                                datasetLoc,
                                projectsService.getDataCollectionObjectVisibility(authCtx, datasetLoc.getProjectKey(), ITaggingService.TaggableType.DATASET, datasetLoc.getId())
                        );

                        // Reads the project loaded in the previous loop, so that loop must run
                        // before this one.
                        context.objectIsQuickShareable.put(
                                datasetLoc,
                                exposedObjectsService.isQuickSharingEnabled(context.projects.get(datasetLoc.getProjectKey()), ITaggingService.TaggableType.DATASET, datasetLoc.getId())
                        );
                        break;
                    // Same three steps as the dataset branch: load or skip, store object, then
                    // store visibility and quick-share status under SAVED_MODEL.
                    case SAVED_MODEL:
                        AnyLoc savedModelLoc = ((DataCollectionSavedModel) item).reference;
                        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(savedModelLoc);
                        if (savedModel == null) {
                            continue;
                        }
                        context.savedModels.put(savedModelLoc, savedModel);

                        context.objectVisibility.put(
                                savedModelLoc,
                                projectsService.getDataCollectionObjectVisibility(authCtx, savedModelLoc.getProjectKey(), ITaggingService.TaggableType.SAVED_MODEL, savedModelLoc.getId())
                        );

                        context.objectIsQuickShareable.put(
                                savedModelLoc,
                                exposedObjectsService.isQuickSharingEnabled(context.projects.get(savedModelLoc.getProjectKey()), ITaggingService.TaggableType.SAVED_MODEL, savedModelLoc.getId())
                        );
                        break;
                    // Agent tools follow the same load, store, visibility and quick-share pattern,
                    // tagged as AGENT_TOOL.
                    case AGENT_TOOL:
                        AnyLoc agentToolLoc = ((DataCollectionAgentTool) item).reference;
                        AgentTool agentTool = agentToolsDAO.getOrNullUnsafe(agentToolLoc);
                        if (agentTool == null) {
                            continue;
                        }
                        context.agentTools.put(agentToolLoc, agentTool);

                        context.objectVisibility.put(
                                agentToolLoc,
                                projectsService.getDataCollectionObjectVisibility(authCtx, agentToolLoc.getProjectKey(), ITaggingService.TaggableType.AGENT_TOOL, agentToolLoc.getId())
                        );

                        context.objectIsQuickShareable.put(
                                agentToolLoc,
                                exposedObjectsService.isQuickSharingEnabled(context.projects.get(agentToolLoc.getProjectKey()), ITaggingService.TaggableType.AGENT_TOOL, agentToolLoc.getId())
                        );
                        break;
                    // Semantic models follow the same pattern, tagged as SEMANTIC_MODEL.
                    case SEMANTIC_MODEL:
                        AnyLoc semanticModelLoc = ((DataCollectionSemanticModel) item).reference;
                        SemanticModel semanticModel = semanticModelsDAO.getOrNullUnsafe(semanticModelLoc);
                        if (semanticModel == null) {
                            continue;
                        }
                        context.semanticModels.put(semanticModelLoc, semanticModel);

                        context.objectVisibility.put(
                                semanticModelLoc,
                                projectsService.getDataCollectionObjectVisibility(authCtx, semanticModelLoc.getProjectKey(), ITaggingService.TaggableType.SEMANTIC_MODEL, semanticModelLoc.getId())
                        );

                        context.objectIsQuickShareable.put(
                                semanticModelLoc,
                                exposedObjectsService.isQuickSharingEnabled(context.projects.get(semanticModelLoc.getProjectKey()), ITaggingService.TaggableType.SEMANTIC_MODEL, semanticModelLoc.getId())
                        );
                        break;
                    // Managed folders follow the same pattern, tagged as MANAGED_FOLDER.
                    case MANAGED_FOLDER:
                        AnyLoc managedFolderLoc = ((DataCollectionManagedFolder) item).reference;
                        ManagedFolder managedFolder = managedFolderDAO.getOrNullUnsafe(managedFolderLoc);
                        if (managedFolder == null) {
                            continue;
                        }
                        context.managedFolders.put(managedFolderLoc, managedFolder);

                        context.objectVisibility.put(
                                managedFolderLoc,
                                projectsService.getDataCollectionObjectVisibility(authCtx, managedFolderLoc.getProjectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderLoc.getId())
                        );

                        context.objectIsQuickShareable.put(
                                managedFolderLoc,
                                exposedObjectsService.isQuickSharingEnabled(context.projects.get(managedFolderLoc.getProjectKey()), ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderLoc.getId())
                        );
                        break;
                    // The item type is KNOWLEDGE_BANK, but visibility and quick sharing are both
                    // looked up with the RETRIEVABLE_KNOWLEDGE taggable type.
                    case KNOWLEDGE_BANK:
                        AnyLoc knowledgeBankLoc = ((DataCollectionKnowledgeBank) item).reference;
                        RetrievableKnowledge knowledgeBank = retrievableKnowledgeDAO.getOrNullUnsafe(knowledgeBankLoc);
                        if (knowledgeBank == null) {
                            continue;
                        }
                        context.knowledgeBanks.put(knowledgeBankLoc, knowledgeBank);

                        context.objectVisibility.put(
                                knowledgeBankLoc,
                                projectsService.getDataCollectionObjectVisibility(authCtx, knowledgeBankLoc.getProjectKey(), ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, knowledgeBankLoc.getId())
                        );

                        context.objectIsQuickShareable.put(
                                knowledgeBankLoc,
                                exposedObjectsService.isQuickSharingEnabled(context.projects.get(knowledgeBankLoc.getProjectKey()), ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, knowledgeBankLoc.getId())
                        );
                        break;
                    // Agent skills follow the same pattern, tagged as AGENT_SKILL.
                    case AGENT_SKILL:
                        AnyLoc agentSkillLoc = ((DataCollectionAgentSkill) item).reference;
                        AgentSkill agentSkill = agentSkillsDAO.getOrNullUnsafe(agentSkillLoc);
                        if (agentSkill == null) {
                            continue;
                        }
                        context.agentSkills.put(agentSkillLoc, agentSkill);

                        context.objectVisibility.put(
                                agentSkillLoc,
                                projectsService.getDataCollectionObjectVisibility(authCtx, agentSkillLoc.getProjectKey(), ITaggingService.TaggableType.AGENT_SKILL, agentSkillLoc.getId())
                        );

                        context.objectIsQuickShareable.put(
                                agentSkillLoc,
                                exposedObjectsService.isQuickSharingEnabled(context.projects.get(agentSkillLoc.getProjectKey()), ITaggingService.TaggableType.AGENT_SKILL, agentSkillLoc.getId())
                        );
                        break;
                }
            }

            // Summarize permission
            currentUserPermissions.admin = dataCollectionPermissionsService
                    .hasDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
            // Write is implied by admin, and the short-circuit skips the WRITE lookup when admin
            // is already true.
            currentUserPermissions.write = currentUserPermissions.admin
                    || dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.WRITE);
            // Read is implied by write; for an admin user all three flags come out true after a
            // single privilege lookup.
            currentUserPermissions.read = currentUserPermissions.write
                    || dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ);
        }

        // Get remaining info for item summarize
        try {
            // Runs on the datasets that loaded above; a SQL failure is only logged, leaving
            // datasetQualityStatuses as the context had it, and summaries are still built.
            context.datasetQualityStatuses = dataQualityService.getDatasetsStatusLast_NT(context.datasets.values());
        } catch (SQLException e) {
            logger.warn("Failed to compute aggregated checks for datasets", e);
        }
        // Get last build time for applicable items
        try {
            // The three build-time queries share one try, so if the saved-model query fails,
            // dataset times are already set while saved-model and knowledge-bank times stay as the
            // context had them.
            context.lastDatasetBuildTimes = jobsDBService.getLatestBuildTimeForDatasets(context.datasets.keySet());
            context.lastSavedModelBuildTimes = jobsDBService.getLatestBuildTimeForSavedModels(context.savedModels.keySet());
            // This result is keyed by full-name strings, not AnyLoc, so the next step re-keys it
            // to match the other context maps.
            Map<String, Long> lastKnowledgeBankBuildTimes = jobsDBService.getLatestBuildTimeForKnowledgeBanks(context.knowledgeBanks.keySet());
            // Every loaded bank gets an entry; a bank whose full name has no recorded build gets
            // -1L, so a never-built bank still has a value rather than a missing key.
            context.knowledgeBanks.keySet().forEach( bankLoc -> context.lastKnowledgeBankBuildTimes.put(
                    bankLoc,
                    lastKnowledgeBankBuildTimes.getOrDefault(bankLoc.getFullName(), -1L)
            ));
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for data collection " + dataCollectionId, e);
        }

        // Summarize
        List<UIDataCollection.AbstractDataCollectionItemInfo> summarizedItems = dataCollection.items
                .stream()
                .map(item -> item.summarize(context))
                .filter(Objects::nonNull)
                .toList();

        // The item summaries keep the order of dataCollection.items with null summaries filtered
        // out, so the list can be shorter than the collection's item list.
        return new UIDataCollection.DataCollectionInfo(dataCollection, summarizedItems, currentUserPermissions);
    }

    /**
     * Dispatches on the ref's type to the matching readable-details method, unpacking project key
     * and id from the typed ref; the switch expression must list every type, and any exception
     * from the catalog call propagates.
     */
    public UIDataCatalog.AbstractDataCatalogItemDetails getReadableCollectionItemDetails(AuthCtx authCtx, AbstractDataCollectionItemRef itemRef) throws Exception {
        return switch (itemRef.getType()) {
            case DATASET -> catalogService.getReadableDatasetItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.DatasetRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.DatasetRef) itemRef).id);
            case SAVED_MODEL -> catalogService.getReadableSavedModelItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.SavedModelRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.SavedModelRef) itemRef).id);
            case AGENT_TOOL -> catalogService.getReadableAgentToolItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.AgentToolRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.AgentToolRef) itemRef).id);
            case SEMANTIC_MODEL -> catalogService.getReadableSemanticModelItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.SemanticModelRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.SemanticModelRef) itemRef).id);
            case MANAGED_FOLDER -> catalogService.getReadableManagedFolderItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.ManagedFolderRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.ManagedFolderRef) itemRef).id);
            case KNOWLEDGE_BANK -> catalogService.getReadableKnowledgeBankItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.KnowledgeBankRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.KnowledgeBankRef) itemRef).id);
            case AGENT_SKILL -> catalogService.getReadableAgentSkillItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.AgentSkillRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.AgentSkillRef) itemRef).id);
        };
    }

    /**
     * Only datasets have a discoverable-details path; a ref of any other type is logged and
     * rejected with the not-authorized exception.
     */
    public UIDataCatalog.AbstractDataCatalogItemDetails getDiscoverableCollectionItemDetails(AuthCtx authCtx, AbstractDataCollectionItemRef itemRef) throws Exception {
        return switch (itemRef.getType()) {
            case DATASET -> catalogService.getDiscoverableDatasetItemDetails_NT(authCtx, ((AbstractDataCollectionItemRef.DatasetRef) itemRef).projectKey, ((AbstractDataCollectionItemRef.DatasetRef) itemRef).id);

            // Only datasets can be discoverable
            case SAVED_MODEL, AGENT_TOOL, SEMANTIC_MODEL, MANAGED_FOLDER, KNOWLEDGE_BANK, AGENT_SKILL -> {
                // The message relies on the ref's string form to identify the object.
                logger.warn("Requested object " + itemRef + " is not visible for user");
                throw DataCollectionPermissionsService.notAuthorizedItemException(itemRef);
            }
        };
    }

    /**
     * Gathers every asset from the collections the user can read, orders them by most recent
     * addition to any collection, keeps those the user may see and enriches each with project name
     * and access data, stopping at RECENT_ASSET_LIMIT.
     */
    public List<UIDataCollection.RecentAssetInfo> listRecentAssetsUnsafe(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Caches projects by key so an asset-heavy project is loaded once, however many of its
        // assets are listed.
        Map<String, SerializedProject> serializedProjectMap = new HashMap<>();
        Map<String, UIDataCollection.RecentAssetInfo> recentAssetInfoMap = listAllAssetsFromReadableCollections(authCtx);
        // Value inversion, so we keep latest first
        List<UIDataCollection.RecentAssetInfo> recentAssetOrdered = recentAssetInfoMap.values()
            .stream()
                .sorted(Comparator.comparing(asset -> -asset.lastAddedOnDataCollection))
                .toList();
        // We have an ordered list of recent assets
        List<UIDataCollection.RecentAssetInfo> res = new ArrayList<>();

        // Visibility is checked one asset at a time in sorted order, so the loop can stop early
        // and skip the checks for older assets.
        for (UIDataCollection.RecentAssetInfo recentAssetInfo : recentAssetOrdered) {
            ITaggingService.TaggableType assetTaggableType = recentAssetInfo.getAssetTypeAsTaggableType();
            ProjectsService.ObjectVisibility visibility = projectsService.getDataCollectionObjectVisibility(
                    authCtx, recentAssetInfo.sourceProjectKey, assetTaggableType, recentAssetInfo.id, false, true
            );
            // NONE always drops the asset, and DISCOVER keeps it only for datasets, matching
            // getDiscoverableCollectionItemDetails; for example a discoverable saved model is
            // dropped while a discoverable dataset is kept.
            if (visibility.equals(ProjectsService.ObjectVisibility.NONE) ||
                    (
                            assetTaggableType != ITaggingService.TaggableType.DATASET &&
                                    visibility == ProjectsService.ObjectVisibility.DISCOVER
                    )
            ){
                continue;
            }
            // Loads the project only on its first appearance; later assets of the same project
            // reuse the cached value.
            if (!serializedProjectMap.containsKey(recentAssetInfo.sourceProjectKey)) {
                serializedProjectMap.put(recentAssetInfo.sourceProjectKey, projectsService.getMandatoryUnsafe(recentAssetInfo.sourceProjectKey));
            }
            SerializedProject sp = serializedProjectMap.get(recentAssetInfo.sourceProjectKey);
            recentAssetInfo.setProjectName(sp.name);
            // Evaluated per asset even when the project is cached, since the result is stored on
            // each asset info.
            recentAssetInfo.hasAnyProjectAccess = permissionsService.hasAnyProjectAccess(authCtx, sp);
            // The final argument is true only when visibility is READ, so a dataset seen through
            // DISCOVER is passed false.
            recentAssetInfo.objectAuthorizations = exposedObjectsService.getObjectAuthorizations(
                    recentAssetInfo.sourceProjectKey, recentAssetInfo.id, assetTaggableType, authCtx, visibility.equals(ProjectsService.ObjectVisibility.READ)
            );
            // General settings are read again for each kept asset, at most RECENT_ASSET_LIMIT
            // times.
            recentAssetInfo.canRequestAccess = projectsService.isAccessRequestsEnabled(sp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
            res.add(recentAssetInfo);
            // Since the list is sorted newest first, stopping here returns the 25 most recently
            // added visible assets.
            if (res.size() >= RECENT_ASSET_LIMIT) {
                break;
            }
        }
        return res;
    }

    /**
     * Maps each typed full id to one RecentAssetInfo covering every readable collection that
     * contains the asset; an item whose object lookup throws IOException is logged and skipped
     * while the rest are still processed.
     */
    private Map<String, UIDataCollection.RecentAssetInfo> listAllAssetsFromReadableCollections(AuthCtx authCtx) throws IOException {
        Map<String, UIDataCollection.RecentAssetInfo> recentAssetInfoMap = new HashMap<>();
        // An asset may appear in several collections, so entries are merged by typed full id
        // Note: recentAssetInfoMap may require a lock if we try to parallelize this part
        dataCollectionsService.listAccessibleUnsafe(authCtx, Privileges.DataCollectionLevelPrivilegeType.READ)
                .forEach(dataCollection ->
                    dataCollection.items.forEach( dataCollectionItem -> {
                        try {
                            // Each helper wraps the loaded object and the item's added-on time and
                            // gives a uniform way to get the typed id and build the info, whatever
                            // the item type.
                            var assetHelper = switch (dataCollectionItem.getType()) {
                                case DATASET -> {
                                    var item = (DataCollectionDataset) dataCollectionItem;
                                    yield new DataCollectionDataset.BuildRecentAssetHelper(
                                    datasetsDAO.getMandatoryUnsafe(item.reference.getProjectKey(), item.reference.getId()),
                                    item.dataCollectionAddedOn
                                    );
                                }
                                case SAVED_MODEL -> {
                                    var item = (DataCollectionSavedModel) dataCollectionItem;
                                    yield new DataCollectionSavedModel.BuildRecentAssetHelper(
                                    savedModelsDAO.getMandatoryUnsafe(item.reference.getProjectKey(), item.reference.getId()),
                                    item.dataCollectionAddedOn
                                    );
                                }
                                case AGENT_TOOL -> {
                                    var item = (DataCollectionAgentTool) dataCollectionItem;
                                    yield new DataCollectionAgentTool.BuildRecentAssetHelper(
                                    agentToolsDAO.getMandatoryUnsafe(item.reference.getProjectKey(), item.reference.getId()),
                                    item.dataCollectionAddedOn
                                    );
                                }
                                case SEMANTIC_MODEL -> {
                                    var item = (DataCollectionSemanticModel) dataCollectionItem;
                                    yield new DataCollectionSemanticModel.BuildRecentAssetHelper(
                                    semanticModelsDAO.getMandatoryUnsafe(item.reference.getProjectKey(), item.reference.getId()),
                                    item.dataCollectionAddedOn
                                    );
                                }
                                case MANAGED_FOLDER -> {
                                    var item = (DataCollectionManagedFolder) dataCollectionItem;
                                    yield new DataCollectionManagedFolder.BuildRecentAssetHelper(
                                    managedFolderDAO.getMandatoryUnsafe(item.reference.getProjectKey(), item.reference.getId()),
                                    item.dataCollectionAddedOn
                                    );
                                }
                                case KNOWLEDGE_BANK -> {
                                    var item = (DataCollectionKnowledgeBank) dataCollectionItem;
                                    yield new DataCollectionKnowledgeBank.BuildRecentAssetHelper(
                                    retrievableKnowledgeDAO.getMandatoryUnsafe(item.reference.getProjectKey(), item.reference.getId()),
                                    item.dataCollectionAddedOn
                                    );
                                }
                                case AGENT_SKILL -> {
                                    var item = (DataCollectionAgentSkill) dataCollectionItem;
                                    yield new DataCollectionAgentSkill.BuildRecentAssetHelper(
                                    agentSkillsDAO.getMandatoryUnsafe(item.reference.getProjectKey(), item.reference.getId()),
                                    item.dataCollectionAddedOn
                                    );
                                }
                            };
                            // The time comes from this collection's item, so the same asset can
                            // carry a different added-on time in each collection.
                            long dataCollectionAddedOn = assetHelper.getDataCollectionAddedOn();
                            // buildRecentAssetInfo runs for every occurrence, because
                            // putIfAbsent's argument is evaluated first, but only the first
                            // collection's result is kept.
                            recentAssetInfoMap.putIfAbsent(assetHelper.getTypedFullId(), assetHelper.buildRecentAssetInfo());
                            // Each collection containing the asset is recorded on the shared entry
                            // together with its own added-on time.
                            recentAssetInfoMap.get(assetHelper.getTypedFullId()).addObjectDataCollection(dataCollection, dataCollectionAddedOn);
                        } catch (IOException e) {
                            // Only IOException is caught; any other exception leaves the forEach
                            // and ends the whole listing.
                            logger.error("Issue while reading information of the asset: " + dataCollectionItem.getRef(), e);
                        }
                    })
                );
        return recentAssetInfoMap;
    }
    
    /**
     * Logs under the data-collections category; used for the warnings and errors of every method
     * in this class.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.data-collections");

}
