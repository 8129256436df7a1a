/*
 * Defines the UI-facing models for data collections: input for creating a collection and adding
 * objects to it, summary and detailed views of a collection, and per-object cards for the project
 * objects a collection holds. The two card hierarchies, AbstractDataCollectionItemInfo and
 * RecentAssetInfo, are polymorphic JSON. Each abstract base maps every concrete subclass to that
 * subclass's TYPE string. Each concrete subclass has a public constructor that copies fields from
 * the source object and a private no-argument one. Item cards report usedInProjectCount as the
 * number of projects the object is exposed to plus one. Recent-asset cards collect, through
 * addObjectDataCollection, every collection an asset was added to and keep the latest time.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.BasePermissions.PermissionItem;
import com.daltetra.dip.security.BasePermissions.Permissions;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An interface used only as a namespace: its member classes and enum are implicitly public and
 * static, so they are built without any enclosing instance.
 */
public interface UIDataCollection {

    /**
     * UI view of a collection's completeness-check settings, copied field by field from the
     * DataCollection settings object.
     */
    @UIModel
    class MetadataCompletenessChecks {
        public DataCollection.CompletenessCheckType longDescriptionCheck;
        public DataCollection.CompletenessCheckType columnsDescriptionCheck;

        public MetadataCompletenessChecks(DataCollection.MetadataCompletenessChecks qualityChecksSettings) {
            // A null settings object turns both checks to DISABLED, so the UI never receives null
            // check types from this constructor.
            if (qualityChecksSettings == null) {
                this.longDescriptionCheck = DataCollection.CompletenessCheckType.DISABLED;
                this.columnsDescriptionCheck = DataCollection.CompletenessCheckType.DISABLED;
            } else {
                this.longDescriptionCheck = qualityChecksSettings.longDescriptionCheck;
                this.columnsDescriptionCheck = qualityChecksSettings.columnsDescriptionCheck;
            }
        }
    }

    /**
     * Body for creating a collection. The permissions list starts empty and the checks start as a
     * fresh default settings object, so both are non-null unless something sets them to null
     * afterwards.
     */
    @UIModel
    class CreationInfo {
        public String displayName;
        public String color;
        public String description;
        public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();
        public DataCollection.MetadataCompletenessChecks metadataCompletenessChecks = new DataCollection.MetadataCompletenessChecks();
    }

    /**
     * Editable metadata of a collection. The tags list is stored as the given reference, not
     * copied.
     */
    @UIModel
    class MetadataInfo {
        public String displayName;
        public String description;
        public String color;
        public List<String> tags;

        public MetadataInfo(String displayName, String description, String color, List<String> tags) {
            this.displayName = displayName;
            this.description = description;
            this.color = color;
            this.tags = tags;
        }
    }

    /**
     * Authorization summary for one project object, as shown when sharing it into a collection.
     */
    @UIModel
    class ObjectAuthorizations {

        public TaggableObjectRef ref;
        public String displayName;
        public String subtype;

        public @Nullable String mlCategory;
        public boolean isQuicklyShareable;
        public boolean canManageExposedElements;
        public boolean allAuthorized;
        public Set<SerializedProject.ReaderAuthorization.Mode> authorizations;

        public ObjectAuthorizations(TaggableObject to, boolean isQuicklyShareable, boolean canManageExposedElements, boolean allAuthorized,
                                    Set<SerializedProject.ReaderAuthorization.Mode> authorizations) {
            // The reference is rebuilt from the object's project key, taggable type and id rather
            // than reusing any reference the object may hold.
            this.ref = new TaggableObjectRef(to.getProjectKey(), to.getTaggableType(), to.getId());
            this.isQuicklyShareable = isQuicklyShareable;
            this.canManageExposedElements = canManageExposedElements;
            this.allAuthorized = allAuthorized;
            this.authorizations = authorizations;
            this.displayName = to.getDisplayName();
            this.subtype = to.getSubtype();
            // Only SavedModel instances set mlCategory. For every other object type the field
            // keeps its default null, which is why it is marked @Nullable.
            if (to instanceof SavedModel) {
                SavedModel sm = (SavedModel) to;
                this.mlCategory = sm.getMLCategory();
            }
        }
    }

    /**
     * Request to add one object to a collection. By default it asks for no reader authorizations
     * and no quick sharing.
     */
    @UIModel
    class AddObject {
        public TaggableObjectRef ref;
        public Set<SerializedProject.ReaderAuthorization.Mode> requestedReaderAuthorizations = new HashSet<SerializedProject.ReaderAuthorization.Mode>();
        public boolean requestQuickSharing = false;

        /**
         * Whitelist of the seven taggable types a collection accepts. A null type matches none of
         * the constants and returns false, and so does any type not listed, for example a type
         * other than these seven. DATASET returns true.
         */
        public static boolean isAddableToCollection(ITaggingService.@Nullable TaggableType type){
            return type == ITaggingService.TaggableType.DATASET ||
                    type == ITaggingService.TaggableType.SAVED_MODEL ||
                    type == ITaggingService.TaggableType.AGENT_TOOL ||
                    type == ITaggingService.TaggableType.SEMANTIC_MODEL ||
                    type == ITaggingService.TaggableType.MANAGED_FOLDER ||
                    type == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE ||
                    type == ITaggingService.TaggableType.AGENT_SKILL;
        }

        /**
         * Also returns false when ref is null, which keeps the static check from dereferencing a
         * missing reference.
         */
        public boolean isAddableToCollection(){
            return this.ref != null && isAddableToCollection(this.ref.type);
        }

    }

    /**
     * Result of adding objects: whether the collection changed, and the allDataStewardsDefined
     * flag as computed by the caller.
     */
    @UIModel
    class AddObjectsResponse {
        public boolean modified;
        public boolean allDataStewardsDefined;

        public AddObjectsResponse(boolean modified, boolean allDataStewardsDefined) {
            this.modified = modified;
            this.allDataStewardsDefined = allDataStewardsDefined;
        }
    }

    /**
     * Registers each item card class under its TYPE string. These names use hyphens, for example
     * "saved-model", while the recent-asset hierarchy below uses underscores. Both hierarchies use
     * "dataset", each within its own mapping.
     */
    @PolyJSON({
            @Mapping(value = DatasetInfo.class, type = DatasetInfo.TYPE),
            @Mapping(value = DiscoverableDatasetInfo.class, type = DiscoverableDatasetInfo.TYPE),
            @Mapping(value = SavedModelInfo.class, type = SavedModelInfo.TYPE),
            @Mapping(value = AgentToolInfo.class, type = AgentToolInfo.TYPE),
            @Mapping(value = SemanticModelInfo.class, type = SemanticModelInfo.TYPE),
            @Mapping(value = ManagedFolderInfo.class, type = ManagedFolderInfo.TYPE),
            @Mapping(value = KnowledgeBankInfo.class, type = KnowledgeBankInfo.TYPE),
            @Mapping(value = AgentSkillInfo.class, type = AgentSkillInfo.TYPE),
    })
    @UIModel
    abstract class AbstractDataCollectionItemInfo {
    }

    /**
     * Fields shared by every item card, taken from the project object and its source project.
     * canManageExposedElements and isQuicklyShareable have package access, unlike the public
     * fields next to them.
     */
    abstract class AbstractProjectTaggableObjectInfo extends AbstractDataCollectionItemInfo {
        public String id;
        public String displayName;
        public List<String> tags;

        public String sourceProjectKey;
        public String sourceProjectName;
        public String shortDescription;
        public String longDescription;
        public boolean isObjectSharingRequestEnabled;

        boolean canManageExposedElements;
        boolean isQuicklyShareable;

        protected AbstractProjectTaggableObjectInfo(TaggableObject taggableObject, SerializedProject sourceProject, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            this.id = taggableObject.getId();
            this.displayName = taggableObject.getDisplayName();
            // Tags are stored as whatever list getTags returns, without a copy.
            this.tags = taggableObject.getTags();
            this.sourceProjectKey = sourceProject.projectKey;
            this.sourceProjectName = sourceProject.name;
            // StringUtils.defaultIfBlank turns null, empty or whitespace-only descriptions into
            // "". For example, "  " becomes "" and "Sales" stays "Sales".
            this.shortDescription = StringUtils.defaultIfBlank(taggableObject.shortDesc, "");
            this.longDescription = StringUtils.defaultIfBlank(taggableObject.description, "");
            this.isObjectSharingRequestEnabled = isObjectSharingRequestEnabled;

            this.canManageExposedElements = canManageExposedElements;
            this.isQuicklyShareable = isQuicklyShareable;
        }

        /**
         * Leaves every field at its Java default. It is private but still reachable from the
         * nested subclasses, because they share the enclosing interface.
         */
        private AbstractProjectTaggableObjectInfo() {
        }

    }

    /**
     * Adds the dataset's type and a daily quality status, passed through exactly as the caller
     * gives it, to the shared card fields.
     */
    abstract class AbstractDatasetInfo extends AbstractProjectTaggableObjectInfo {

        public String datasetType;
        public DataQualityDailyStatus quality;

        protected AbstractDatasetInfo(SerializedDataset dataset, SerializedProject sourceProject, DataQualityDailyStatus quality, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            super(dataset, sourceProject, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            this.datasetType = dataset.type;
            this.quality = quality;
        }

        private AbstractDatasetInfo() {
        }

    }

    /**
     * Full dataset card with usage count, column figures, last build time and the schema itself.
     */
    class DatasetInfo extends AbstractDatasetInfo {
        public static final String TYPE = "dataset";
        public int usedInProjectCount;
        public int columnCount;
        /**
         * Boxed so it can be null. It is copied from the argument with no computation here.
         */
        public Integer emptyDescriptionColumnsCount;
        public long lastBuiltOn;
        public Schema schema;

        public DatasetInfo(SerializedDataset dataset, SerializedProject sourceProject, long lastBuiltOn, DataQualityDailyStatus quality, Integer emptyDescriptionColumnsCount, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            super(dataset, sourceProject, quality, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            // Must run after super, which sets this.id. The count is the exposure targets plus one
            // for the source project. For example, a dataset exposed to two other projects gets 3,
            // and one exposed nowhere gets 1.
            this.usedInProjectCount = sourceProject.exposedObjects.getProjectsExposedTo(TaggableType.DATASET, this.id).size() + 1;
            // Both columnCount and schema come from dataset.getSchema(), so a null schema or null
            // columns list fails here with a NullPointerException.
            this.columnCount = dataset.getSchema().columns.size();
            this.lastBuiltOn = lastBuiltOn;
            this.emptyDescriptionColumnsCount = emptyDescriptionColumnsCount;
            this.schema = dataset.getSchema();
        }

        private DatasetInfo() {
        }

    }

    /**
     * Lighter dataset card that carries only the shared and dataset-level fields: no usage count,
     * column count, schema or build time.
     */
    class DiscoverableDatasetInfo extends AbstractDatasetInfo {
        public static final String TYPE = "discoverable-dataset";

        public DiscoverableDatasetInfo(SerializedDataset dataset, SerializedProject sourceProject, DataQualityDailyStatus quality, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            super(dataset, sourceProject, quality, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
        }

        private DiscoverableDatasetInfo() {
        }

    }

    /**
     * Saved model card with model type, ML category, last build time and usage count.
     */
    class SavedModelInfo extends AbstractProjectTaggableObjectInfo {
        public static final String TYPE = "saved-model";
        public SavedModelType savedModelType;
        public String mlCategory;
        public long lastBuiltOn;
        public int usedInProjectCount;

        public SavedModelInfo(SavedModel savedModel, SerializedProject sourceProject, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable, long lastBuiltOn) {
            super(savedModel, sourceProject, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            this.mlCategory = savedModel.getMLCategory();
            this.savedModelType = savedModel.savedModelType;
            this.lastBuiltOn = lastBuiltOn;
            // Same counting rule as datasets, looked up under SAVED_MODEL: exposed projects plus
            // one for the source project.
            this.usedInProjectCount = sourceProject.exposedObjects.getProjectsExposedTo(TaggableType.SAVED_MODEL, this.id).size() + 1;
        }

        private SavedModelInfo() {
        }

    }

    /**
     * Agent tool card that adds the tool's type string and a usage count.
     */
    class AgentToolInfo extends AbstractProjectTaggableObjectInfo {
        public static final String TYPE = "agent-tool";
        public String agentToolType;
        public int usedInProjectCount;

        public AgentToolInfo(AgentTool agentTool, SerializedProject sourceProject, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            super(agentTool, sourceProject, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            this.agentToolType = agentTool.type;
            // Counted under AGENT_TOOL with the same plus-one rule.
            this.usedInProjectCount = sourceProject.exposedObjects.getProjectsExposedTo(TaggableType.AGENT_TOOL, this.id).size() + 1;
        }

        private AgentToolInfo() {
        }
    }

    /**
     * Semantic model card whose only extra field is the usage count.
     */
    class SemanticModelInfo extends AbstractProjectTaggableObjectInfo {
        public static final String TYPE = "semantic-model";
        public int usedInProjectCount;

        public SemanticModelInfo(SemanticModel semanticModel, SerializedProject sourceProject, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            super(semanticModel, sourceProject, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            // Counted under SEMANTIC_MODEL: exposed projects plus one.
            this.usedInProjectCount = sourceProject.exposedObjects.getProjectsExposedTo(TaggableType.SEMANTIC_MODEL, this.id).size() + 1;
        }

        private SemanticModelInfo() {
        }
    }

    /**
     * Managed folder card with usage count and the folder's type string.
     */
    class ManagedFolderInfo extends AbstractProjectTaggableObjectInfo {
        public static final String TYPE = "managed-folder";
        public int usedInProjectCount;
        public String managedFolderType;

        public ManagedFolderInfo(ManagedFolder managedFolder, SerializedProject sourceProject, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            super(managedFolder, sourceProject, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            // Counted under MANAGED_FOLDER with the same plus-one rule.
            this.usedInProjectCount = sourceProject.exposedObjects.getProjectsExposedTo(TaggableType.MANAGED_FOLDER, this.id).size() + 1;
            this.managedFolderType = managedFolder.type;
        }

        private ManagedFolderInfo() {
        }
    }

    /**
     * Card for a RetrievableKnowledge object, serialized as "knowledge-bank", with usage count and
     * last build time.
     */
    class KnowledgeBankInfo extends AbstractProjectTaggableObjectInfo {
        public static final String TYPE = "knowledge-bank";
        public int usedInProjectCount;
        public long lastBuiltOn;

        public KnowledgeBankInfo(RetrievableKnowledge knowledgeBank, SerializedProject sourceProject, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable, long lastBuiltOn) {
            super(knowledgeBank, sourceProject, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            // The exposure lookup uses RETRIEVABLE_KNOWLEDGE, the taggable type that corresponds
            // to this card.
            this.usedInProjectCount = sourceProject.exposedObjects.getProjectsExposedTo(TaggableType.RETRIEVABLE_KNOWLEDGE, this.id).size() + 1;
            this.lastBuiltOn = lastBuiltOn;
        }

        private KnowledgeBankInfo() {
        }
    }

    /**
     * Agent skill card whose only extra field is the usage count.
     */
    class AgentSkillInfo extends AbstractProjectTaggableObjectInfo {
        public static final String TYPE = "agent-skill";
        public int usedInProjectCount;

        public AgentSkillInfo(AgentSkill agentSkill, SerializedProject sourceProject, boolean isObjectSharingRequestEnabled, boolean canManageExposedElements, boolean isQuicklyShareable) {
            super(agentSkill, sourceProject, isObjectSharingRequestEnabled, canManageExposedElements, isQuicklyShareable);
            // Counted under AGENT_SKILL: exposed projects plus one.
            this.usedInProjectCount = sourceProject.exposedObjects.getProjectsExposedTo(TaggableType.AGENT_SKILL, this.id).size() + 1;
        }

        private AgentSkillInfo() {
        }
    }

    /**
     * Detailed view of one collection: its metadata, the item cards built by the caller, and
     * permission data for the current user.
     */
    @UIModel
    class DataCollectionInfo {
        public String id;
        public final String displayName;
        public final String color;
        public final String description;
        public final List<String> tags;
        public final List<AbstractDataCollectionItemInfo> items;
        public final List<PermissionItem> permissions;
        public final Permissions currentUserPermissions;
        public final MetadataCompletenessChecks metadataCompletenessChecks;
        public final DataCollectionColumnsCustomization columnsCustomizationSettings;

        public DataCollectionInfo(DataCollection collection, final List<AbstractDataCollectionItemInfo> items, Permissions currentUserPermissions) {
            this.id = collection.id;
            this.displayName = collection.displayName;
            this.color = collection.color;
            // A blank description becomes "" in this constructor only. The second constructor
            // keeps the description as given.
            this.description = StringUtils.defaultIfBlank(collection.description, "");
            this.tags = collection.tags;
            this.metadataCompletenessChecks = collection.getMetadataCompletenessChecks();
            this.columnsCustomizationSettings = collection.columnsCustomizationSettings;
            this.currentUserPermissions = currentUserPermissions;
            // Only admins receive the stored permission list. Non-admins, and admins of a
            // collection whose permissions are null, get a new empty list, so the field is never
            // null here.
            this.permissions = currentUserPermissions.admin && collection.permissions != null ? collection.permissions : new ArrayList<>() ;
            this.items = items;
        }

        /**
         * Builds a view without a DataCollection. Items start empty, the user's permissions are a
         * default Permissions object, and the checks and column settings are default objects. The
         * remaining arguments are stored unchanged.
         */
        public DataCollectionInfo(String id, String displayName, String color, String description, List<String> tags, List<PermissionItem> permissions) {
            this.id = id;
            this.displayName = displayName;
            this.color = color;
            this.description = description;
            this.tags = tags;
            this.permissions = permissions;
            this.items = new ArrayList<>();
            this.currentUserPermissions = new Permissions();
            // Goes through the UI constructor above with non-null settings, so the checks are
            // copied from a default settings object rather than set to DISABLED by the null
            // branch.
            this.metadataCompletenessChecks = new MetadataCompletenessChecks(new DataCollection.MetadataCompletenessChecks());
            this.columnsCustomizationSettings = new DataCollectionColumnsCustomization();
        }

    }

    /**
     * Minimal list entry: the collection id, its metadata and its completeness-check settings,
     * each read from the collection.
     */
    @UIModel
    class ListItem {
        public final String id;
        public final MetadataInfo metadata;
        public final MetadataCompletenessChecks metadataCompletenessChecks;

        public ListItem(DataCollection collection) {
            this.id = collection.id;
            this.metadata = collection.getMetadata();
            this.metadataCompletenessChecks = collection.getMetadataCompletenessChecks();
        }

    }

    /**
     * List entry with per-type counts, all supplied by the caller. Nothing here checks that they
     * add up to itemCount.
     */
    @UIModel
    class ListItemWithDetails {
        public final String id;
        public final String displayName;
        public final String color;
        public final @Nullable String description;
        public final List<String> tags;
        public final int itemCount;
        public final int datasetsCount;
        public final int savedModelsCount;
        public final int fineTunedModelsCount;
        public final int agentsCount;
        public final int agentToolsCount;
        public final int semanticModelsCount;
        public final int managedFoldersCount;
        public final int knowledgeBanksCount;
        public final int agentSkillsCount;
        public final long lastModifiedOn;

        public ListItemWithDetails(DataCollection collection, int datasetsCount, int savedModelsCount, int fineTunedModelsCount, int agentsCount,
                                   int agentToolsCount, int semanticModelsCount, int managedFoldersCount, int knowledgeBanksCount, int agentSkillsCount) {
            this.id = collection.id;
            this.displayName = collection.displayName;
            this.color = collection.color;
            // Unlike DataCollectionInfo, the description is not normalized, so it may be null, as
            // its @Nullable marker says.
            this.description = collection.description;
            this.tags = collection.tags;
            // Counts every entry in the collection's items list, whatever its type.
            this.itemCount = collection.items.size();
            this.datasetsCount = datasetsCount;
            this.savedModelsCount = savedModelsCount;
            this.fineTunedModelsCount = fineTunedModelsCount;
            this.agentsCount = agentsCount;
            this.agentToolsCount = agentToolsCount;
            this.semanticModelsCount = semanticModelsCount;
            this.managedFoldersCount = managedFoldersCount;
            this.knowledgeBanksCount = knowledgeBanksCount;
            this.agentSkillsCount = agentSkillsCount;
            // Uses -1 when the collection has no version tag, so consumers must treat -1 as
            // unknown rather than as a time.
            this.lastModifiedOn = collection.versionTag == null ? -1 : collection.versionTag.getLastModifiedOn();
        }
    }

    /**
     * One collection an asset was added to, together with the time it was added.
     */
    class RecentDataCollectionObjectInfo {

        public String id;
        public String displayName;
        public long lastAddedOn;

        public RecentDataCollectionObjectInfo(DataCollection collection, long lastAddedOn) {
            this.id = collection.id;
            this.displayName = collection.displayName;
            this.lastAddedOn = lastAddedOn;
        }

    }

    /**
     * Asset kinds in the recent-asset cards. KNOWLEDGE_BANK corresponds to
     * TaggableType.RETRIEVABLE_KNOWLEDGE, as mapped in getAssetTypeAsTaggableType.
     */
    enum AssetType {
        DATASET,
        SAVED_MODEL,
        AGENT_TOOL,
        SEMANTIC_MODEL,
        MANAGED_FOLDER,
        KNOWLEDGE_BANK,
        AGENT_SKILL
    }

    /**
     * Registers each recent-asset card under its TYPE string. These names use underscores, for
     * example "saved_model".
     */
    @PolyJSON({
            @Mapping(value = RecentDatasetInfo.class, type = RecentDatasetInfo.TYPE),
            @Mapping(value = RecentSavedModelInfo.class, type = RecentSavedModelInfo.TYPE),
            @Mapping(value = RecentAgentToolInfo.class, type = RecentAgentToolInfo.TYPE),
            @Mapping(value = RecentSemanticModelInfo.class, type = RecentSemanticModelInfo.TYPE),
            @Mapping(value = RecentManagedFolderInfo.class, type = RecentManagedFolderInfo.TYPE),
            @Mapping(value = RecentKnowledgeBankInfo.class, type = RecentKnowledgeBankInfo.TYPE),
            @Mapping(value = RecentAgentSkillInfo.class, type = RecentAgentSkillInfo.TYPE),
    })
    @UIModel
    abstract class RecentAssetInfo {
        // Identity fields are final and set once by a constructor. The project name, access flags
        // and authorizations stay mutable and are not set by any constructor shown, so they keep
        // their defaults until assigned.
        public final AssetType assetType;
        public final String id;
        public final String name;
        public final String sourceProjectKey;
        public String sourceProjectName;
        // -1 means no addition recorded yet. addObjectDataCollection raises it to the latest time
        // it receives.
        public long lastAddedOnDataCollection = -1;
        public boolean hasAnyProjectAccess;
        public boolean canRequestAccess;
        public final List<RecentDataCollectionObjectInfo> recentDataCollectionObjectInfos;
        public ExposedObjectsService.ObjectAuthorizations objectAuthorizations;

        // Starts with an empty list of collections. Callers add to it through
        // addObjectDataCollection.
        protected RecentAssetInfo(AssetType assetType, String id, String name, String projectKey) {
            this.assetType = assetType;
            this.id = id;
            this.name = name;
            this.sourceProjectKey = projectKey;
            this.recentDataCollectionObjectInfos = new ArrayList<>();
        }

        // Used by the private no-argument subclass constructors. Every final field gets a value,
        // with empty strings for the identity fields.
        protected RecentAssetInfo(AssetType assetType) {
            this.assetType = assetType;
            this.id = "";
            this.name = "";
            this.sourceProjectKey = "";
            this.recentDataCollectionObjectInfos = new ArrayList<>();
        }

        public void setProjectName(String projectName) {
            this.sourceProjectName = projectName;
        }

        // Keeps the maximum time and appends one entry per call without removing duplicates. For
        // example, calls with 100 and then 50 leave the field at 100 and the list holding two
        // entries, one at 100 and one at 50. Adding the same collection twice gives two entries.
        public void addObjectDataCollection(DataCollection collection, long lastAddedOnDataCollection) {
            this.lastAddedOnDataCollection = Math.max(this.lastAddedOnDataCollection, lastAddedOnDataCollection);
            this.recentDataCollectionObjectInfos.add(new RecentDataCollectionObjectInfo(collection, lastAddedOnDataCollection));
        }

        // Translates the asset kind to the tagging service's type. The seven listed cases cover
        // every current constant, so the IncompatibleClassChangeError default is unreachable as
        // the enum stands.
        public TaggableType getAssetTypeAsTaggableType() {
            switch (this.assetType) {
                case DATASET:
                    return TaggableType.DATASET;
                case SAVED_MODEL:
                    return TaggableType.SAVED_MODEL;
                case AGENT_TOOL:
                    return TaggableType.AGENT_TOOL;
                case SEMANTIC_MODEL:
                    return TaggableType.SEMANTIC_MODEL;
                case MANAGED_FOLDER:
                    return TaggableType.MANAGED_FOLDER;
                case KNOWLEDGE_BANK:
                    return TaggableType.RETRIEVABLE_KNOWLEDGE;
                case AGENT_SKILL:
                    return TaggableType.AGENT_SKILL;
                default:
                    throw new IncompatibleClassChangeError();
            }
        }


    }

    /**
     * Recent dataset card. The name comes from dataset.name and the card also carries the
     * dataset's type string.
     */
    class RecentDatasetInfo extends RecentAssetInfo {

        public static final String TYPE = "dataset";
        public final String datasetType;

        /**
         * Final fields must be assigned, so the no-argument path sets datasetType to "".
         */
        private RecentDatasetInfo() {
            super(AssetType.DATASET);
            this.datasetType = "";
        }

        protected RecentDatasetInfo(SerializedDataset dataset, String projectKey) {
            super(AssetType.DATASET, dataset.getId(), dataset.name, projectKey);
            this.datasetType = dataset.type;
        }

    }

    /**
     * Recent saved model card with model type and ML category.
     */
    class RecentSavedModelInfo extends RecentAssetInfo {

        public static final String TYPE = "saved_model";
        public final SavedModelType savedModelType;
        public final String mlCategory;

        /**
         * Assigns DSS_MANAGED and "" so that both final fields have values on the no-argument
         * path.
         */
        private RecentSavedModelInfo() {
            super(AssetType.SAVED_MODEL);
            this.savedModelType = SavedModelType.DSS_MANAGED;
            this.mlCategory = "";
        }

        protected RecentSavedModelInfo(SavedModel savedModel, String projectKey) {
            super(AssetType.SAVED_MODEL, savedModel.getId(), savedModel.name, projectKey);
            this.savedModelType = savedModel.savedModelType;
            this.mlCategory = savedModel.getMLCategory();
        }

    }

    /**
     * Recent agent tool card carrying the tool's type string. The no-argument path sets it to "".
     */
    class RecentAgentToolInfo extends RecentAssetInfo {

        public static final String TYPE = "agent_tool";
        public final String agentToolType;

        private RecentAgentToolInfo() {
            super(AssetType.AGENT_TOOL);
            this.agentToolType = "";
        }

        protected RecentAgentToolInfo(AgentTool agentTool, String projectKey) {
            super(AssetType.AGENT_TOOL, agentTool.getId(), agentTool.name, projectKey);
            this.agentToolType = agentTool.type;
        }

    }

    /**
     * Recent semantic model card with no fields beyond the base card.
     */
    class RecentSemanticModelInfo extends RecentAssetInfo {

        public static final String TYPE = "semantic_model";

        private RecentSemanticModelInfo() {
            super(AssetType.SEMANTIC_MODEL);
        }

        protected RecentSemanticModelInfo(SemanticModel semanticModel, String projectKey) {
            super(AssetType.SEMANTIC_MODEL, semanticModel.getId(), semanticModel.name, projectKey);
        }

    }

    /**
     * Recent managed folder card with no fields beyond the base card.
     */
    class RecentManagedFolderInfo extends RecentAssetInfo {

        public static final String TYPE = "managed_folder";

        private RecentManagedFolderInfo() {
            super(AssetType.MANAGED_FOLDER);
        }

        protected RecentManagedFolderInfo(ManagedFolder managedFolder, String projectKey) {
            super(AssetType.MANAGED_FOLDER, managedFolder.getId(), managedFolder.name, projectKey);
        }

    }

    /**
     * Recent card for a RetrievableKnowledge object, tagged with the KNOWLEDGE_BANK asset kind.
     */
    class RecentKnowledgeBankInfo extends RecentAssetInfo {

        public static final String TYPE = "knowledge_bank";

        private RecentKnowledgeBankInfo() {
            super(AssetType.KNOWLEDGE_BANK);
        }

        protected RecentKnowledgeBankInfo(RetrievableKnowledge knowledgeBank, String projectKey) {
            super(AssetType.KNOWLEDGE_BANK, knowledgeBank.getId(), knowledgeBank.name, projectKey);
        }

    }

    /**
     * Recent agent skill card with no fields beyond the base card.
     */
    class RecentAgentSkillInfo extends RecentAssetInfo {

        public static final String TYPE = "agent_skill";

        private RecentAgentSkillInfo() {
            super(AssetType.AGENT_SKILL);
        }

        protected RecentAgentSkillInfo(AgentSkill agentSkill, String projectKey) {
            super(AssetType.AGENT_SKILL, agentSkill.getId(), agentSkill.name, projectKey);
        }

    }

}
