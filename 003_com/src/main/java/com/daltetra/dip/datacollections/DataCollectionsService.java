/*
 * Manages data collections, which group objects from several projects, each with display metadata,
 * tags, a color and a permissions list. Every change to a stored collection, including creation,
 * goes through saveInternal, which merges the permissions, passes the old and new versions to the
 * tagging service, writes through the DAO and queues a DataCollectionChangedEvent naming the
 * impacted items. Adding objects resolves each reference through the DAO for its type into a
 * helper, checks metadata completeness and then appends the items. Reads for the public API filter
 * items by asset type and by the caller's visibility, while the list-building path caches saved
 * model types across collections so each model is looked up at most once per call.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.PermissionsWatchersService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.notifications.backend.DataCollectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; the methods ending in Unsafe delegate to the matching DAO Unsafe calls, and
 * callers choose them where privilege checks are done separately or not needed.
 */
@Service
public class DataCollectionsService {

    /**
     * Fallback palette of seven colors; createDataCollection picks one from the hash of the id
     * when no usable color is given.
     */
    private static final String[] DATA_COLLECTION_STOCK_COLORS = { "#540d6e", "#ee4266", "#ffd23f", "#3bceac", "#43aa8b", "#118ab2", "#073b4c" };

    private static final DKULogger logger = DKULogger.getLogger("dku.data-collections");

    @Autowired
    private DataCollectionsDAO dataCollectionsDAO;
    @Autowired
    private UsersService usersService;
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
    private TaggableObjectsService taggableObjectsService;

    /**
     * Decides item visibility and collection privileges, and validates that every user and group
     * in a permissions list can be added.
     */
    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private PermissionsWatchersService permissionsWatchersService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private TransactionService transactionService;

    /**
     * Accepts exactly eight ASCII letters or digits, such as "abc12345"; "abc-1234" and "abc1234"
     * fail. The blank check runs first, so a null id returns false instead of reaching matches.
     */
    public static boolean isValidDataCollectionId(String dataCollectionId) {
        return StringUtils.isNotBlank(dataCollectionId) && dataCollectionId.matches("^[A-Za-z0-9]{8}$");
    }

    /**
     * Builds a DataCollection from the UI creation info and hands it to the overload that
     * validates, fills defaults and saves.
     */
    public DataCollection createDataCollection(
            DSSAuthCtx authCtx,
            UIDataCollection.CreationInfo creationInfo) throws IOException, DKUSecurityException {
        DataCollection collection = new DataCollection(creationInfo);
        return createDataCollection(authCtx, collection);
    }

    /**
     * Requires a non-null collection with a non-blank id that no stored collection already uses
     * and a non-blank display name; Preconditions throws before anything is written otherwise.
     */
    public DataCollection createDataCollection(
            DSSAuthCtx authCtx,
            DataCollection dataCollection) throws IOException, DKUSecurityException {
        Preconditions.checkNotNull(dataCollection, "Data collection cannot be null");
        Preconditions.checkArgument(!StringUtils.isBlank(dataCollection.getId()), "Data collection id cannot be null or empty");
        Preconditions.checkArgument(!dataCollectionsDAO.exists(dataCollection.getId()), "A data collection with the specified id already exists.");
        Preconditions.checkArgument(!StringUtils.isBlank(dataCollection.getDisplayName()), "Data collection name cannot be empty");

        // A blank description is replaced by a generated one naming the creator: the public
        // display name of the associated DSS user if there is one, else the raw identifier of the
        // auth context.
        if (StringUtils.isBlank(dataCollection.description)) {
            String associatedDSSUser = authCtx.getAssociatedDSSUser();
            String userDisplayName = associatedDSSUser != null ? usersService.getPublicUser(associatedDSSUser).displayName : authCtx.getIdentifier();
            dataCollection.description = ProjectsService.generateDefaultDescription("data collection", dataCollection.displayName, userDisplayName);
        }
        // A color not starting with "#" is treated as missing. The remainder of the hash by 7 lies
        // in -6..6, and Math.abs brings it into 0..6, a valid index; an id whose hashCode is -15
        // gives -15 % 7 = -1, so index 1.
        if (StringUtils.isBlank(dataCollection.color) || !dataCollection.color.startsWith("#")) {
            dataCollection.color = DATA_COLLECTION_STOCK_COLORS[Math.abs(dataCollection.id.hashCode() % DATA_COLLECTION_STOCK_COLORS.length)];
        }

        {   // User creating the Data Collection starts with admin privileges
            String userId = authCtx.getIdentifier();
            // The creator is added with all three flags set, so the collection never starts
            // without an administrator; the user/group check then runs on the full list, including
            // any permissions supplied by the caller.
            dataCollection.permissions.add(BasePermissions.PermissionItem.ofUser(userId, true, true, true));
            dataCollectionPermissionsService.checkAllUserGroupCanBeAdded(dataCollection);
        }

        // All initial items are passed as impacted so listeners see every object the new
        // collection contains.
        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_CREATE, dataCollection.items);
        return dataCollection;
    }

    /**
     * Reads every stored collection through the unsafe listing, skipping null collections and null
     * tag sets; the HashSet removes duplicate tags across collections.
     */
    public Set<String> listAllTags() throws IOException {
        Set<String> tags = new HashSet<>();
        for (DataCollection dataCollection : dataCollectionsDAO.listUnsafe()) {
            if (dataCollection != null && dataCollection.tags != null) {
                tags.addAll(dataCollection.tags);
            }
        }
        return tags;
    }

    /**
     * The id must be non-null and name an existing collection, and the list must be non-null with
     * no null entries.
     */
    public UIDataCollection.AddObjectsResponse addObjects(
            String dataCollectionId,
            List<TaggableObjectsService.TaggableObjectRef> objectsToAdd) throws IOException {
        Preconditions.checkNotNull(dataCollectionId, "Data collection id cannot be null");
        Preconditions.checkArgument(dataCollectionsDAO.exists(dataCollectionId), "Data collection doesn't exist");
        Preconditions.checkNotNull(objectsToAdd, "No objects to add to Data Collection");
        Preconditions.checkArgument(!objectsToAdd.contains(null), "Data collection cannot contain null objects");

        // Each reference is resolved into a helper before the collection is loaded, so an
        // unsupported type throws IllegalArgumentException before anything changes. Helpers go
        // into a HashSet, so helpers that compare equal are kept once and items are appended in
        // set order, not request order.
        Set<AbstractDataCollectionItem.AbstractAddToCollectionHelper> itemsToAddHelpers = new HashSet<>();
        for (TaggableObjectsService.TaggableObjectRef objectToAdd : objectsToAdd) {
            AbstractDataCollectionItem.AbstractAddToCollectionHelper helper;
            switch (objectToAdd.type) {
                case DATASET -> {
                    helper = new DataCollectionDataset.AddToCollectionHelper(datasetsDAO.getMandatoryUnsafe(objectToAdd.projectKey, objectToAdd.id));
                }
                case SAVED_MODEL -> {
                    helper = new DataCollectionSavedModel.AddToCollectionHelper(savedModelsDAO.getMandatoryUnsafe(objectToAdd.projectKey, objectToAdd.id));
                }
                case AGENT_TOOL -> {
                    helper = new DataCollectionAgentTool.AddToCollectionHelper(agentToolsDAO.getMandatoryUnsafe(objectToAdd.projectKey, objectToAdd.id));
                }
                case SEMANTIC_MODEL -> {
                    helper = new DataCollectionSemanticModel.AddToCollectionHelper(semanticModelsDAO.getMandatoryUnsafe(objectToAdd.projectKey, objectToAdd.id));
                }
                case MANAGED_FOLDER -> {
                    helper = new DataCollectionManagedFolder.AddToCollectionHelper(managedFolderDAO.getMandatoryUnsafe(objectToAdd.projectKey, objectToAdd.id));
                }
                case RETRIEVABLE_KNOWLEDGE -> {
                    // RETRIEVABLE_KNOWLEDGE objects become knowledge bank items in the collection.
                    helper = new DataCollectionKnowledgeBank.AddToCollectionHelper(retrievableKnowledgeDAO.getMandatoryUnsafe(objectToAdd.projectKey, objectToAdd.id));
                }
                case AGENT_SKILL -> {
                    helper = new DataCollectionAgentSkill.AddToCollectionHelper(agentSkillsDAO.getMandatoryUnsafe(objectToAdd.projectKey, objectToAdd.id));
                }
                default -> throw new IllegalArgumentException("Object type not supported in data collection");
            }

            itemsToAddHelpers.add(helper);
        }

        DataCollection dataCollection = dataCollectionsDAO.getMandatory(dataCollectionId);
        boolean missingDataSteward = false;

        // Completeness is checked against the settings of this collection; the |= keeps
        // missingDataSteward true once any helper reports a missing steward.
        for (AbstractDataCollectionItem.AbstractAddToCollectionHelper addItemHelper : itemsToAddHelpers) {
            addItemHelper.checkMetadataCompleteness(dataCollection.metadataCompletenessChecks);
            missingDataSteward |= addItemHelper.missingDataSteward();
        }

        List<AbstractDataCollectionItem> itemsToAdd = itemsToAddHelpers.stream()
                .map(AbstractDataCollectionItem.AbstractAddToCollectionHelper::getItem).toList();
        // isAnyItemAdded is what addAll on the items collection reports, while every requested
        // item is still passed to saveInternal as impacted.
        boolean isAnyItemAdded = dataCollection.items.addAll(itemsToAdd);
        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_EDIT_ITEMS, itemsToAdd);

        // The second flag is true only when no added object lacked a data steward.
        return new UIDataCollection.AddObjectsResponse(isAnyItemAdded, !missingDataSteward);
    }

    /**
     * Applies reader authorizations and quick sharing requested for objects of one project and
     * saves the project only when something changed; returns true exactly when a save happened. An
     * empty item collection loads the project but saves nothing and returns false.
     */
    public boolean saveObjectsAuthorizationAndSharing_T(String projectKey, Collection<UIDataCollection.AddObject> items)
            throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {

        SerializedProject project = null;
        boolean hasReaderAuthBeenChanged = false;

        boolean hasExposedBeenChanged = false;
        project = projectsService.getMandatory(projectKey);

        // Apply reader authorizations and computing what exposed items are to be changed
        for (UIDataCollection.AddObject item : items) {
            // Removes DISCOVER from the caller's own set for every non-dataset object, before the
            // set is applied below.
            if (item.ref.type != ITaggingService.TaggableType.DATASET && item.requestedReaderAuthorizations != null) {// DISCOVER is only kept for datasets
                item.requestedReaderAuthorizations.remove(SerializedProject.ReaderAuthorization.Mode.DISCOVER);
            }

            if (item.requestedReaderAuthorizations != null && !item.requestedReaderAuthorizations.isEmpty()) {
                // The |= keeps the flag set once any authorization call reports a change; null or
                // empty requested sets are skipped.
                hasReaderAuthBeenChanged |= project.dashboardAuthorizations.addAuthorization(new SmartObjectRef(item.ref.type, item.ref.id), item.requestedReaderAuthorizations);
            }
            if (item.requestQuickSharing) {
                TaggableObjectsService.TaggableObjectRef tor = item.ref;
                hasExposedBeenChanged |= project.exposedObjects.setQuickSharing(tor.type, tor.id, true);
            }
        }

        // Save project where applicable
        if (hasExposedBeenChanged) {
            // Both kinds of change give UNKNOWN; only sharing changes give QUICK_SHARE_ONLY. For
            // example, a dataset gaining quick sharing with no new reader authorizations is saved
            // as QUICK_SHARE_ONLY.
            TaggableObjectChangedEvent.ProjectEditSubtype changeType = hasReaderAuthBeenChanged
                    ? TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN
                    : TaggableObjectChangedEvent.ProjectEditSubtype.QUICK_SHARE_ONLY;
            // Only saves that change exposed objects run between startProjectWatch and stop; a
            // save with only reader authorization changes uses PERMISSIONS_ONLY and no watcher.
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
            projectsService.save(project, changeType);
            pw.stop();
        } else if (hasReaderAuthBeenChanged) {
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
        }

        return hasExposedBeenChanged || hasReaderAuthBeenChanged;
    }

    /**
     * Base of the public API item views, carrying the project key and id of the referenced object.
     * PolyJSON picks the concrete class from the TYPE constant of each subclass, so a new item
     * view needs both a TYPE constant and a Mapping entry here.
     */
    @PolyJSON({
            @Mapping(type = DataCollectionItemAgentToolPublicAPI.TYPE, value = DataCollectionItemAgentToolPublicAPI.class),
            @Mapping(type = DataCollectionItemDatasetPublicAPI.TYPE, value = DataCollectionItemDatasetPublicAPI.class),
            @Mapping(type = DataCollectionItemKnowledgeBankPublicAPI.TYPE, value = DataCollectionItemKnowledgeBankPublicAPI.class),
            @Mapping(type = DataCollectionItemSavedModelPublicAPI.TYPE, value = DataCollectionItemSavedModelPublicAPI.class),
            @Mapping(type = DataCollectionItemSemanticModelPublicAPI.TYPE, value = DataCollectionItemSemanticModelPublicAPI.class),
            @Mapping(type = DataCollectionItemAgentSkillPublicAPI.TYPE, value = DataCollectionItemAgentSkillPublicAPI.class),
            @Mapping(type = DataCollectionItemManagedFolderPublicAPI.TYPE, value = DataCollectionItemManagedFolderPublicAPI.class)
    })
    public static abstract class DataCollectionItemPublicAPI {
        public final String projectKey;
        public final String id;

        protected DataCollectionItemPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref) {
            projectKey = ref.projectKey;
            id = ref.id;
        }

        protected DataCollectionItemPublicAPI() {
            projectKey = "";
            id = "";
        }
    }

    public static class DataCollectionItemAgentToolPublicAPI extends DataCollectionItemPublicAPI {

        public static final String TYPE = "AGENT_TOOL";

        public DataCollectionItemAgentToolPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref) {
            super(ref);
        }

        private DataCollectionItemAgentToolPublicAPI() {}
    }

    public static class DataCollectionItemDatasetPublicAPI extends DataCollectionItemPublicAPI {


        public static final String TYPE = "DATASET";

        public DataCollectionItemDatasetPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref) {
            super(ref);
        }

        private DataCollectionItemDatasetPublicAPI() {}
    }

    public static class DataCollectionItemSavedModelPublicAPI extends DataCollectionItemPublicAPI {

        public static final String TYPE = "SAVED_MODEL";
        /**
         * Saved model views also expose the model type, which lets API callers tell plain models
         * from agents and fine-tuned models.
         */
        public final SavedModel.SavedModelType savedModelType;

        public DataCollectionItemSavedModelPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref, SavedModel.SavedModelType savedModelType) {
            super(ref);
            this.savedModelType = savedModelType;
        }

        private DataCollectionItemSavedModelPublicAPI() {
            savedModelType = null;
        }
    }

    public static class DataCollectionItemSemanticModelPublicAPI extends DataCollectionItemPublicAPI {

        public static final String TYPE = "SEMANTIC_MODEL";

        public DataCollectionItemSemanticModelPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref) {
            super(ref);
        }

        private DataCollectionItemSemanticModelPublicAPI() {}
    }

    public static class DataCollectionItemKnowledgeBankPublicAPI extends DataCollectionItemPublicAPI {

        /**
         * The public type name is KNOWLEDGE_BANK, the same name as the collection item type.
         */
        public static final String TYPE = "KNOWLEDGE_BANK";

        public DataCollectionItemKnowledgeBankPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref) {
            super(ref);
        }

        private DataCollectionItemKnowledgeBankPublicAPI() {}
    }

    public static class DataCollectionItemAgentSkillPublicAPI extends DataCollectionItemPublicAPI {

        public static final String TYPE = "AGENT_SKILL";


        public DataCollectionItemAgentSkillPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref) {
            super(ref);
        }

        private DataCollectionItemAgentSkillPublicAPI() {}
    }


    public static class DataCollectionItemManagedFolderPublicAPI extends DataCollectionItemPublicAPI {

        public static final String TYPE = "MANAGED_FOLDER";

        public DataCollectionItemManagedFolderPublicAPI(AbstractDataCollectionItemRef.ProjectTaggableObjectRef ref) {
            super(ref);
        }

        private DataCollectionItemManagedFolderPublicAPI() {}
    }

    /**
     * The first group of filter values shares names with the collection item types and is
     * converted by valueOf; SAVED_MODEL, AGENT and FINE_TUNED_MODEL all select saved model items
     * and are narrowed later by the type of the loaded model.
     */
    public enum AssetTypePublicAPI {
        DATASET, SAVED_MODEL, AGENT_TOOL, SEMANTIC_MODEL, KNOWLEDGE_BANK, AGENT, FINE_TUNED_MODEL, AGENT_SKILL, MANAGED_FOLDER
    }

    public List<DataCollectionItemPublicAPI> getDataCollectionItemsRefFiltered_T(AuthCtx authCtx, DataCollection dataCollection) throws IOException, DKUSecurityException {
        // Same as the filtering overload with no type filter, so every visible item is returned.
        return  getDataCollectionItemsRefFiltered_T(authCtx, dataCollection, null);
    }

    public List<DataCollectionItemPublicAPI> getDataCollectionItemsRefFiltered_T(AuthCtx authCtx, DataCollection dataCollection, AssetTypePublicAPI itemTypeFilter) throws IOException, DKUSecurityException {
        // Requires an attached transaction; the saved model lookups made while building views run
        // inside it.
        TransactionContext.assertAttachedTransaction();
        List<DataCollectionItemPublicAPI> result = new ArrayList<>();
        for (AbstractDataCollectionItem item : dataCollection.items) {
            // Apply the filter itemTypeFilter if any
            if (itemTypeFilter != null) {
                switch (itemTypeFilter) {
                    case DATASET, AGENT_TOOL, SEMANTIC_MODEL, KNOWLEDGE_BANK, AGENT_SKILL, MANAGED_FOLDER -> {
                        // valueOf(name) works only because each value of this group has a
                        // same-named item type; a new value without one would make valueOf throw
                        // IllegalArgumentException.
                        if (!item.getType().equals(AbstractDataCollectionItemRef.DataCollectionItemType.valueOf(itemTypeFilter.name()))) continue;
                    }
                    case SAVED_MODEL, AGENT, FINE_TUNED_MODEL -> {
                        // All three saved-model filters keep any saved model item here; the exact
                        // model type is checked when the view is built.
                        if (item.getType() != AbstractDataCollectionItemRef.DataCollectionItemType.SAVED_MODEL) continue;
                    }
                }
            }
            // Items the caller cannot see are dropped silently, so the result can be shorter than
            // the collection with no error.
            if (dataCollectionPermissionsService.isDataCollectionObjectVisible(authCtx, item.getRef())) {
                DataCollectionItemPublicAPI ref = getDataCollectionItemPublicAPI(item, itemTypeFilter);
                // A null view means the saved model could not be loaded or did not match the
                // filter, and the item is skipped.
                if (ref != null) {
                    result.add(ref);
                }
            }
        }
        return result;
    }

    /**
     * Builds the view matching the item type, casting the ref to the class that type carries;
     * returns null only for saved models that are missing or excluded by the filter.
     */
    private @Nullable DataCollectionItemPublicAPI getDataCollectionItemPublicAPI(AbstractDataCollectionItem item, AssetTypePublicAPI itemTypeFilter) throws IOException {
        DataCollectionItemPublicAPI ref = switch (item.getType()) {
            case AGENT_TOOL -> new DataCollectionItemAgentToolPublicAPI((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) item.getRef());
            case DATASET -> new DataCollectionItemDatasetPublicAPI((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) item.getRef());
            case SEMANTIC_MODEL -> new DataCollectionItemSemanticModelPublicAPI((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) item.getRef());
            case MANAGED_FOLDER -> new DataCollectionItemManagedFolderPublicAPI((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) item.getRef());
            case KNOWLEDGE_BANK -> new DataCollectionItemKnowledgeBankPublicAPI((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) item.getRef());
            case AGENT_SKILL -> new DataCollectionItemAgentSkillPublicAPI((AbstractDataCollectionItemRef.ProjectTaggableObjectRef) item.getRef());
            case SAVED_MODEL -> {
                AbstractDataCollectionItemRef.SavedModelRef savedModelRef = (AbstractDataCollectionItemRef.SavedModelRef) item.getRef();
                // The model is loaded to read its type, so a saved model item whose model cannot
                // be found yields no view.
                SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(savedModelRef.projectKey, savedModelRef.id);
                 yield savedModel == null ? null
                         : (itemTypeFilter != null && savedModelDoesNotMatchFilterType(savedModel, itemTypeFilter)) ? null : new DataCollectionItemSavedModelPublicAPI(savedModelRef, savedModel.savedModelType);
            }
        };
        return ref;
    }

    /**
     * Returns true when the loaded model's type rules it out under the filter. SAVED_MODEL rejects
     * agents, fine-tuned models and retrieval-augmented LLMs; AGENT keeps agents and
     * retrieval-augmented LLMs; FINE_TUNED_MODEL keeps fine-tuned models; any other filter rejects
     * nothing. A retrieval-augmented LLM is kept under AGENT and rejected under SAVED_MODEL.
     */
    private boolean savedModelDoesNotMatchFilterType(SavedModel savedModel, AssetTypePublicAPI itemTypeFilter) {
        if (itemTypeFilter == AssetTypePublicAPI.SAVED_MODEL && (savedModel.savedModelType.isAgent() || savedModel.savedModelType.isFineTunedModel() || savedModel.savedModelType.isRetrievalAugmentedLlm())) {
            return true;
        } else if (itemTypeFilter == AssetTypePublicAPI.AGENT && !savedModel.savedModelType.isAgent() && !savedModel.savedModelType.isRetrievalAugmentedLlm()) {
            return true;
        } else if (itemTypeFilter == AssetTypePublicAPI.FINE_TUNED_MODEL && !savedModel.savedModelType.isFineTunedModel()) {
            return true;
        }

        return false;
    }

    public void updateMetadata(
            DataCollection dataCollection,
            UIDataCollection.MetadataInfo metadata) throws IOException {
        // The collection must already be stored, and every metadata field must be non-null, with a
        // non-blank name; description, color and tags may be blank or empty.
        Preconditions.checkArgument(dataCollectionsDAO.exists(dataCollection.id));
        Preconditions.checkArgument(StringUtils.isNotBlank(metadata.displayName), "Data collection name cannot be empty");
        Preconditions.checkNotNull(metadata.description, "Data collection description cannot be null");
        Preconditions.checkNotNull(metadata.color, "Data collection color cannot be null");
        Preconditions.checkNotNull(metadata.tags, "Data collection tags cannot be null");

        // All four fields are replaced together; a field cannot be left unchanged by passing null.
        dataCollection.displayName = metadata.displayName;
        dataCollection.description = metadata.description;
        dataCollection.tags = metadata.tags;
        dataCollection.color = metadata.color;

        // No items change, so an empty impacted set is passed.
        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_EDIT, Set.of());
    }

    public void updateColumnsCustomization(
            DataCollection dataCollection,
            DataCollectionColumnsCustomization columnsCustomizationSettings) throws IOException {
        Preconditions.checkArgument(dataCollectionsDAO.exists(dataCollection.id));
        Preconditions.checkNotNull(columnsCustomizationSettings, "Data collection column customization settings cannot be null");

        // The settings object is stored as given and replaces any earlier customization.
        dataCollection.columnsCustomizationSettings = columnsCustomizationSettings;

        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_EDIT, Set.of());
    }

    public void updateMetadataCompletenessChecks(
            DataCollection dataCollection,
            UIDataCollection.MetadataCompletenessChecks metadataCompletenessChecks
    ) throws IOException {
        Preconditions.checkArgument(dataCollectionsDAO.exists(dataCollection.id));
        Preconditions.checkNotNull(metadataCompletenessChecks, "Data collection metadata completeness cannot be null");
        Preconditions.checkNotNull(metadataCompletenessChecks.longDescriptionCheck, "Long description check cannot be null");
        Preconditions.checkNotNull(metadataCompletenessChecks.columnsDescriptionCheck, "Columns description check cannot be null");

        // Both checks must be non-null, and the UI form is converted into the stored form through
        // the DataCollection constructor.
        dataCollection.metadataCompletenessChecks = new DataCollection.MetadataCompletenessChecks(metadataCompletenessChecks);

        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_EDIT, Set.of());
    }

    public void renameDatasetInDataCollection(
            String dataCollectionId,
            AbstractDataCollectionItemRef.DatasetRef oldDataset,
            AbstractDataCollectionItemRef.DatasetRef newDataset
    ) throws IOException {
        // An unknown collection id makes this a no-op instead of an error.
        DataCollection dataCollection = getOrNull(dataCollectionId);
        if (dataCollection == null) {
            return;
        }

        // Only the first matching item is repointed, and it is cast to DataCollectionDataset, so
        // oldDataset must match only dataset items.
        dataCollection.items.stream()
                .filter(oldDataset::refersTo)
                .findFirst()
                .map(DataCollectionDataset.class::cast)
                .ifPresent(foundDataset -> foundDataset.reference = new AnyLoc(newDataset.projectKey, newDataset.id));

        // The collection is saved, and an event with no impacted items is published, even when no
        // item matched.
        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_EDIT_ITEMS, Set.of());
    }

    public void updatePermissions(
            DataCollection dataCollection,
            List<BasePermissions.PermissionItem> permissions
    ) throws IOException, DKUSecurityException {
        // The list replaces the old permissions before the check, and saveInternal later merges
        // duplicate entries.
        dataCollection.permissions = permissions;
        // At least one entry with a user or group and the admin flag is required; a list of only
        // read or write entries throws ApplicativeException before saving.
        if (dataCollection.permissions.stream().noneMatch(permission -> (permission.user != null || permission.group != null) && permission.admin)) {
            throw new ApplicativeException("Configuration error", "A data collection must have at least one administrator.");
        }
        dataCollectionPermissionsService.checkAllUserGroupCanBeAdded(dataCollection);
        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_EDIT, Set.of());
    }

    /**
     * Normalizes a permissions list: each entry gets write if admin and read if write, and entries
     * for the same user or group are merged into one, keeping first-seen order through the
     * LinkedHashMap. A null list gives an empty list, and the input entries themselves are
     * modified.
     */
    List<BasePermissions.PermissionItem> mergePermissions(List<BasePermissions.PermissionItem> permissions) {
        //
        // The idea is to enforce the logic of permissions themselves.
        //   For instance, to avoid having read=false and write=true.
        //
        Map<Pair<String, String>, BasePermissions.PermissionItem> result = new LinkedHashMap<>();
        if (permissions != null) {
            for (BasePermissions.PermissionItem item : permissions) {
                if (item == null) {
                    continue;
                }
                // Permissions logic: if a user has 'admin' permission, they have to have 'write' permission,
                // if they have 'write' permission then they have to have 'read' permission.
                item.write |= item.admin;
                item.read |= item.write;

                Pair<String, String> pair;
                // A non-blank user takes precedence, so an entry with both user and group is keyed
                // by the user; entries with neither are dropped.
                if (StringUtils.isNotBlank(item.user)) {
                    pair = new Pair<>("USER", item.user);
                }
                else if (StringUtils.isNotBlank(item.group)) {
                    pair = new Pair<>("GROUP", item.group);
                }
                else {
                    continue;
                }
                BasePermissions.PermissionItem existing = result.get(pair);
                if (existing == null) {
                    result.put(pair, item);
                }
                else {
                    // Merging ORs the flags into the first entry and reapplies the implications.
                    // For [{user a, admin}, {user a, read only}] the result is a single entry for
                    // a with admin, write and read all true; {group g, write, no read} alone
                    // becomes write and read.
                    existing.admin |= item.admin;
                    existing.write |= item.write || existing.admin;
                    existing.read |= item.read || existing.write;
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    public void removeItemFromAllCollections(
            AbstractDataCollectionItemRef itemRef
    ) throws IOException {
        // Scans all collections unfiltered and reloads each matching one with getMandatory before
        // removing the item from it.
        for (DataCollection dataCollection : listUnsafe()) {
            if (dataCollection.contains(itemRef)) {
                removeItem(getMandatory(dataCollection.getId()), itemRef);
            }
        }
    }

    /**
     * Removes only the first item referring to itemRef; when none matches, nothing is saved and no
     * event is published.
     */
    public void removeItem(
            DataCollection dataCollection,
            AbstractDataCollectionItemRef itemRef
    ) throws IOException {
        AbstractDataCollectionItem itemToRemove = dataCollection.items.stream()
                .filter(itemRef::refersTo)
                .findFirst()
                .orElse(null);

        if (itemToRemove == null) return;

        dataCollection.items.remove(itemToRemove);

        // The removed item is the only impacted item reported.
        saveInternal(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_EDIT_ITEMS,
                Set.of(itemToRemove));
    }

    /**
     * The stored collection is deleted directly, without saveInternal, and the event lists all its
     * items as impacted.
     */
    public void delete(DataCollection dataCollection) throws IOException {
        Preconditions.checkArgument(dataCollection != null);
        dataCollectionsDAO.delete(dataCollection.id);
        pubSub.publishAfterTransaction(
                new DataCollectionChangedEvent(dataCollection, TaggableObjectChangedEvent.ActionType.DATA_COLLECTION_DELETE, dataCollection.items));
    }

    /**
     * Common save path for every change to a stored collection. Any permission with a pending user
     * email rejects the save before anything is written.
     */
    private void saveInternal(
            DataCollection dataCollection,
            TaggableObjectChangedEvent.ActionType action,
            Iterable<AbstractDataCollectionItem> impactedItems) throws IOException {
        Preconditions.checkArgument(!dataCollection.permissions.stream()
                .anyMatch(permission -> StringUtils.isNotBlank(permission.pendingUserEmail)),
                "A data collection cannot have pending email permissions.");

        // The previous version is read before the new one is written, so handleUpdate can compare
        // old and new; for a new collection it receives null.
        DataCollection preExisting = dataCollectionsDAO.getOrNullUnsafe(dataCollection.id);
        dataCollection.permissions = mergePermissions(dataCollection.permissions);

        taggableObjectsService.handleUpdate(dataCollection, preExisting);
        dataCollectionsDAO.save(dataCollection);
        // The change event is queued with publishAfterTransaction after the DAO save.
        pubSub.publishAfterTransaction(new DataCollectionChangedEvent(dataCollection, action, impactedItems));
    }

    /**
     * Records, for each collection holding the item, either its id and display name when the
     * caller may read it, or only an MD5 Base64 of its id, so unreadable collections are counted
     * without their id being listed.
     */
    public void computeDeletionImpact(
            TaggableObjectsDeletionService.DeletionImpact di,
            AbstractDataCollectionItemRef itemRef,
            AuthCtx authCtx
    ) throws IOException, DKUSecurityException {
        for (DataCollection dataCollection : listUnsafe()) {
            if (dataCollection.items.stream().anyMatch(itemRef::refersTo)) {
                if (dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ)) {
                    di.impactedDataCollections.add(new TaggableObjectsDeletionService.ImpactedDataCollection(dataCollection.id, dataCollection.displayName));
                } else {
                    di.impactedUnaccessibleDataCollections.add(DKUtils.md5Base64(dataCollection.id));
                }
            }
        }
    }

    public List<DataCollection> list() throws IOException {
        return dataCollectionsDAO.list();
    }

    public List<DataCollection> listUnsafe() throws IOException {
        return dataCollectionsDAO.listUnsafe();
    }

    /**
     * Loads every collection and keeps those for which the permissions service grants the
     * privilege to this auth context.
     */
    public List<DataCollection> listAccessibleUnsafe(AuthCtx authCtx, Privileges.DataCollectionLevelPrivilegeType privilege) throws IOException {
        return listUnsafe().stream().filter((dataCollection) -> {
            return dataCollectionPermissionsService.filterOnHasDataCollectionPrivileges(authCtx, dataCollection, privilege);
        }).toList();
    }

    public List<DataCollection> listReadableUnsafe(AuthCtx authCtx) throws IOException {
        return listAccessibleUnsafe(authCtx, Privileges.DataCollectionLevelPrivilegeType.READ);
    }

    /**
     * The two caches are shared across all collections in the call, so a saved model found in
     * three collections is looked up once, and a missing one is also looked up only once.
     */
    public List<UIDataCollection.ListItemWithDetails> buildListItemsWithDetails(
            Collection<DataCollection> dataCollections
    ) throws IOException {
        var savedModelTypesByRef = new HashMap<AnyLoc, SavedModel.SavedModelType>();
        var missingSavedModelRefs = new HashSet<AnyLoc>();
        var result = new ArrayList<UIDataCollection.ListItemWithDetails>(dataCollections.size());

        for (DataCollection dataCollection : dataCollections) {
            result.add(buildListItemWithDetails(dataCollection, savedModelTypesByRef, missingSavedModelRefs));
        }

        return result;
    }

    /**
     * Uses contains on each collection and returns the collections in listing order.
     */
    public List<DataCollection> listForItemUnsafe(AbstractDataCollectionItemRef itemRef) throws IOException {
        return listUnsafe()
                .stream()
                .filter((dataCollection) ->
                    dataCollection.contains(itemRef)
                )
                .toList();
    }

    /**
     * Maps each item ref to the collections that hold it, relying on the equality of refs; a
     * collection appears once per matching item, in listing order.
     */
    public DataCollectionsByItem listByItemUnsafe() throws IOException {
        List<DataCollection> allDataCollections = listUnsafe();
        Map<AbstractDataCollectionItemRef, List<DataCollection>> dataCollectionsByItem = new HashMap<>();
        listUnsafe().forEach((dataCollection) -> {
            dataCollection.items.forEach((dataCollectionItem) -> {
                dataCollectionsByItem.putIfAbsent(dataCollectionItem.getRef(), new LinkedList<>());
                dataCollectionsByItem.get(dataCollectionItem.getRef()).add(dataCollection);
            });
        });
        return new DataCollectionsByItem(allDataCollections, dataCollectionsByItem);
    }

    /**
     * An IOException is logged and replaced by an empty result, so callers cannot tell failure
     * from having no collections.
     */
    public DataCollectionsByItem listByItemNoThrowsUnsafe() {
        try {
            return listByItemUnsafe();
        } catch (IOException e) {
            logger.error("Failed to retrieve data collections", e);
            return new DataCollectionsByItem(List.of(), Map.of());
        }
    }

    public DataCollection getOrNull(String id) throws IOException {
        return dataCollectionsDAO.getOrNull(id);
    }

    public DataCollection getOrNullUnsafe(String id) throws IOException {
        return dataCollectionsDAO.getOrNullUnsafe(id);
    }

    /**
     * Returns null both for a missing collection and after a logged IOException.
     */
    public DataCollection getOrNullNoThrowsUnsafe(String id) {
        try {
            return getOrNullUnsafe(id);
        } catch (IOException e) {
            logger.errorV(e, "Failed to retrieve data collection [%s]", id);
            return null;
        }
    }

    public DataCollection getMandatoryUnsafe(String id) throws IOException {
        return dataCollectionsDAO.getMandatoryUnsafe(id);
    }

    public DataCollection getMandatory(String id) throws IOException {
        return dataCollectionsDAO.getMandatory(id);
    }

    /**
     * Loads the collection without checks and then raises DKUSecurityException through the
     * permissions service if the privilege is missing.
     */
    public void checkPerm(AuthCtx authCtx, String id, Privileges.DataCollectionLevelPrivilegeType privilege) throws IOException, DKUSecurityException {
        dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, getMandatoryUnsafe(id), privilege);
    }

    private UIDataCollection.ListItemWithDetails buildListItemWithDetails(
            DataCollection dataCollection,
            Map<AnyLoc, SavedModel.SavedModelType> savedModelTypesByRef,
            Set<AnyLoc> missingSavedModelRefs
    ) throws IOException {
        int datasetsCount = 0;
        int savedModelsCount = 0;
        int fineTunedModelsCount = 0;
        int agentsCount = 0;
        int agentToolsCount = 0;
        int semanticModelsCount = 0;
        int managedFoldersCount = 0;
        int knowledgeBanksCount = 0;
        int agentSkillsCount = 0;

        for (AbstractDataCollectionItem item : dataCollection.items) {
            switch (item.getType()) {
                case DATASET -> datasetsCount++;
                case AGENT_TOOL -> agentToolsCount++;
                case SEMANTIC_MODEL -> semanticModelsCount++;
                case KNOWLEDGE_BANK -> knowledgeBanksCount++;
                case AGENT_SKILL -> agentSkillsCount++;
                case MANAGED_FOLDER -> managedFoldersCount++;
                // Saved models are split by the type of the loaded model; a model that cannot be
                // found has a null type and is counted as a plain saved model.
                case SAVED_MODEL -> {
                    AnyLoc savedModelRef = ((DataCollectionSavedModel) item).reference;
                    SavedModel.SavedModelType savedModelType = getSavedModelType(savedModelRef, savedModelTypesByRef, missingSavedModelRefs);
                    // Agents and retrieval-augmented LLMs are counted together as agents, and the
                    // check runs before the fine-tuned check, so a type answering both counts as
                    // an agent.
                    if (savedModelType != null && savedModelType.isAgentOrRetrievalAugmentedLlm()) {
                        agentsCount++;
                    } else if (savedModelType != null && savedModelType.isFineTunedModel()) {
                        fineTunedModelsCount++;
                    } else {
                        savedModelsCount++;
                    }
                }
            }
        }

        return new UIDataCollection.ListItemWithDetails(
                dataCollection,
                datasetsCount,
                savedModelsCount,
                fineTunedModelsCount,
                agentsCount,
                agentToolsCount,
                semanticModelsCount,
                managedFoldersCount,
                knowledgeBanksCount,
                agentSkillsCount
        );
    }

    /**
     * Returns the cached type when present and null for refs already found missing; otherwise
     * loads the model in its own transaction and records either the type or the miss.
     */
    private SavedModel.@Nullable SavedModelType getSavedModelType(
            AnyLoc savedModelRef,
            Map<AnyLoc, SavedModel.SavedModelType> savedModelTypesByRef,
            Set<AnyLoc> missingSavedModelRefs
    ) throws IOException {
        if (savedModelTypesByRef.containsKey(savedModelRef)) {
            return savedModelTypesByRef.get(savedModelRef);
        }
        if (missingSavedModelRefs.contains(savedModelRef)) {
            return null;
        }
        SavedModel savedModel = transactionService.runInTransaction(() ->
                savedModelsDAO.getOrNullUnsafe(savedModelRef.getProjectKey(), savedModelRef.getId()));
        if (savedModel == null) {
            missingSavedModelRefs.add(savedModelRef);
            return null;
        }
        savedModelTypesByRef.put(savedModelRef, savedModel.savedModelType);
        return savedModel.savedModelType;
    }

}
