/*
 * Defines the detail payloads that a data catalog sends to the UI, one concrete class per kind of
 * catalogued object, all under a polymorphic root whose PolyJSON mappings tie each class to a type
 * string. Each public constructor passes the project, the source object, the caller's
 * authorizations and the data collections up to AbstractProjectTaggableItemDetails, which fills
 * the shared identity, description, tag and collection fields. The two dataset variants add a
 * middle layer, AbstractDatasetDetails, for partitioning, repetition, stewardship and quality
 * status. Subclasses then copy kind-specific values, turn a missing creation or version tag into
 * -1, and start several list fields empty so callers can fill them after construction.
 */
package com.daltetra.dip.datacatalog;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.llm.retrieval.RAGLLMSettings;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.partitioning.DimensionType;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.datasets.DatasetsCRUDController;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Holder for the nested detail types. It has no state of its own, and every type it groups is a
 * static nested class or record.
 */
public class UIDataCatalog {
    /**
     * Immutable name and type pair for one partition dimension. Lists of these are passed in by
     * callers as partitioningDimensions for datasets and saved models.
     */
    @UIModel
    public static class DetailsDimension {
        public final String name;
        public final DimensionType type;

        public DetailsDimension(String name, DimensionType type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * One object an agent tool depends on, identified by display name, id, project key and
     * taggable type. The fields and constructor are package-private, and instances are made by
     * AgentToolDetails.addDependency for any dependency that is not a SavedModel.
     */
    public static class AgentToolDependency {
        final String name;
        final String id;
        final String projectKey;
        final ITaggingService.TaggableType taggableType;
        AgentToolDependency(String name, String id, String projectKey, ITaggingService.TaggableType taggableType)  {
            this.name = name;
            this.id = id;
            this.projectKey = projectKey;
            this.taggableType = taggableType;
        }
    }

    /**
     * Dependency variant for saved models that also records the saved model type.
     * AgentToolDetails.addDependency builds it whenever the dependency is a SavedModel, including
     * when it arrives through the TaggableObject overload.
     */
    @UIModel
    public static class AgentToolSavedModelDependency extends AgentToolDependency {
        final SavedModel.SavedModelType savedModelType;
        public AgentToolSavedModelDependency(String name, String id, String projectKey, ITaggingService.TaggableType taggableType, SavedModel.SavedModelType savedModelType)  {
            super(name, id, projectKey, taggableType);
            this.savedModelType = savedModelType;
        }
    }

    /**
     * Each type string selects the concrete class to serialize or read, and the strings are
     * matched exactly as written. Renaming one, or changing the hyphen in DISCOVERABLE-DATASET to
     * match the underscore style of the others, changes the wire format. The two abstract
     * intermediate classes have no mapping, so only these eight concrete classes can appear.
     */
    @PolyJSON(value = {
            @Mapping(value = DatasetDetails.class, type = "DATASET"),
            @Mapping(value = DiscoverableDatasetDetails.class, type = "DISCOVERABLE-DATASET"),
            @Mapping(value = SavedModelDetails.class, type = "SAVED_MODEL"),
            @Mapping(value = AgentToolDetails.class, type = "AGENT_TOOL"),
            @Mapping(value = SemanticModelDetails.class, type = "SEMANTIC_MODEL"),
            @Mapping(value = ManagedFolderDetails.class, type = "MANAGED_FOLDER"),
            @Mapping(value = KnowledgeBankDetails.class, type = "KNOWLEDGE_BANK"),
            @Mapping(value = AgentSkillDetails.class, type = "AGENT_SKILL")
    })
    @UIModel
    public static abstract class AbstractDataCatalogItemDetails {
    }

    /**
     * Fields shared by every catalog item that belongs to a project and is taggable. They are
     * filled once by the protected constructor from the project and the taggable object.
     */
    public static abstract class AbstractProjectTaggableItemDetails extends AbstractDataCatalogItemDetails {
        public String id;
        public String name;
        public String sourceProjectKey;
        public String sourceProjectName;
        public ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        public List<String> tags;
        public String shortDesc;
        public String description;

        public List<TaggableObjectsService.TaggableObjectRefWithName> dataCollections;
        /**
         * Taken as given rather than computed from dataCollections, so nothing here ties this
         * count to the size of that list.
         */
        public int totalDataCollectionCount;

        private AbstractProjectTaggableItemDetails() {}

        /**
         * Precondition: project, taggableObject and dataCollections must be non-null, because each
         * is dereferenced. The id and name come from the taggable object, while the key and
         * display name come from the owning project.
         */
        protected AbstractProjectTaggableItemDetails(SerializedProject project, TaggableObjectsService.TaggableObject taggableObject, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, List<DataCollection> dataCollections, int totalDataCollectionCount) {
            this.id = taggableObject.getId();
            this.name = taggableObject.getDisplayName();
            this.sourceProjectKey = project.getProjectKey();
            this.sourceProjectName = project.getDisplayName();
            this.objectAuthorizations = objectAuthorizations;
            // defaultIfBlank maps null, empty and whitespace-only text to the empty string. For
            // example, a shortDesc of "   " becomes "", so the UI never receives null for either
            // description.
            this.shortDesc = StringUtils.defaultIfBlank(taggableObject.shortDesc, "");
            this.description = StringUtils.defaultIfBlank(taggableObject.description, "");
            // The object's tag list is assigned by reference, not rebuilt, and a null there stays
            // null.
            this.tags = taggableObject.tags;

            // Each DataCollection is reduced to its ref and display name. Stream.toList returns an
            // unmodifiable list, so later code cannot add to this field in place.
            this.dataCollections = dataCollections.stream()
                    .map(dataCollection -> new TaggableObjectsService.TaggableObjectRefWithName(dataCollection.getRef(), dataCollection.displayName))
                    .toList();
            this.totalDataCollectionCount = totalDataCollectionCount;
        }
    }

    /**
     * Adds the fields common to catalogued datasets. The full DatasetDetails and the lighter
     * DiscoverableDatasetDetails share this layer.
     */
    public static abstract class AbstractDatasetDetails extends AbstractProjectTaggableItemDetails {
        public String datasetType;
        public boolean isPartitioned;
        /**
         * Stays false unless the dataset has a variables-expansion loop config that reports itself
         * enabled.
         */
        public boolean isRepeating;
        /**
         * Either steward may be null, and the UI model is told so through UINullable.
         */
        @UINullable
        public PublicUser dataSteward;
        @UINullable
        public PublicUser defaultDataSteward;
        public DataQualityDailyStatus dataQualityStatus;

        private AbstractDatasetDetails() {}

        /**
         * Runs the shared taggable setup first, then reads the type, partitioned flag and loop
         * config from the dataset, and stores the stewards and quality status as passed.
         */
        protected AbstractDatasetDetails(SerializedProject project, SerializedDataset dataset, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, PublicUser dataSteward, PublicUser defaultDataSteward, DataQualityDailyStatus dataQualityStatus, List<DataCollection> dataCollections, int totalDataCollectionCount) {
            super(project, dataset, objectAuthorizations, dataCollections, totalDataCollectionCount);
            this.datasetType = dataset.type;
            this.isPartitioned = dataset.isPartitioned();
            // The lookup can return null when the dataset params carry no loop config. The check
            // below leaves isRepeating at its default false in that case, instead of throwing.
            VariablesExpansionLoopConfig veLoopConfig = DatasetUtils.getDatasetVeLoopConfig(dataset.getParams());
            if (veLoopConfig != null) {
                this.isRepeating = veLoopConfig.isEnabled();
            }
            this.dataSteward = dataSteward;
            this.defaultDataSteward = defaultDataSteward;
            this.dataQualityStatus = dataQualityStatus;
        }
    }

    /**
     * Full dataset detail view, with interest, export rights, lineage maps, usages, dates, build
     * status, schema and partitioning.
     */
    public static class DatasetDetails extends AbstractDatasetDetails {
        public InterestsInternalDB.Interest interest;
        public boolean canExportData;
        public boolean isFeatureGroup;
        /**
         * Keyed by taggable type. Both maps start empty and mutable in the constructor, so any
         * inputs or outputs must be added by the caller after construction.
         */
        public Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> splitInputsByType;
        public Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> splitOutputsByType;
        public Usages usages;
        public long creationDate;
        public long lastModificationDate;
        public DatasetMetricsStatusService.DatasetSummaryStatus status;
        public Schema schema;
        public List<DetailsDimension> partitioningDimensions;
        public long lastBuiltOn;

        public PublicUser createdBy;
        public PublicUser lastModifiedBy;

        private DatasetDetails() {}

        /**
         * Every argument is stored as given except the dataset-derived values. The lineage maps
         * start empty, the two user fields start null, and the dates fall back to -1.
         */
        public DatasetDetails(SerializedProject project, SerializedDataset dataset, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, PublicUser dataSteward, PublicUser defaultDataSteward, InterestsInternalDB.Interest interest, boolean canExportData, DatasetMetricsStatusService.DatasetSummaryStatus status, Usages usages, List<DetailsDimension> partitioningDimensions,
                long lastBuiltOn, DataQualityDailyStatus dataQualityStatus, List<DataCollection> dataCollections, int totalDataCollectionCount) {
            super(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, dataQualityStatus, dataCollections, totalDataCollectionCount);
            this.interest = interest;
            this.canExportData = canExportData;
            this.isFeatureGroup = dataset.featureGroup;
            this.status = status;
            this.splitOutputsByType = new HashMap<>();
            this.splitInputsByType = new HashMap<>();
            this.usages = usages;
            // The value -1 marks a missing version tag. Otherwise this is the tag's last-modified
            // time, so consumers must handle -1 before treating the value as a timestamp.
            this.lastModificationDate = dataset.versionTag == null ? -1 : dataset.versionTag.getLastModifiedOn();
            // The creation date is read from the creation tag's last-modified value, with -1 when
            // the dataset has no creation tag.
            this.creationDate = dataset.creationTag == null ? -1 : dataset.creationTag.getLastModifiedOn();
            this.schema = dataset.getSchema();
            this.partitioningDimensions = partitioningDimensions;
            this.lastBuiltOn = lastBuiltOn;
            // Neither user is derived from the tags here. Both remain null unless assigned after
            // construction.
            this.createdBy = null;
            this.lastModifiedBy = null;
        }
    }

    /**
     * Dataset entry that carries only the shared dataset and taggable fields, with no lineage,
     * schema, dates or usages. It serializes under DISCOVERABLE-DATASET.
     */
    public static class DiscoverableDatasetDetails extends AbstractDatasetDetails {
        private DiscoverableDatasetDetails() {}

        public DiscoverableDatasetDetails(SerializedProject project, SerializedDataset dataset, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, PublicUser dataSteward, PublicUser defaultDataSteward, DataQualityDailyStatus dataQualityStatus, List<DataCollection> dataCollections, int totalDataCollectionCount) {
            super(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, dataQualityStatus, dataCollections, totalDataCollectionCount);
        }
    }

    /**
     * Saved model detail view. It combines fields set in the constructor with nullable "active"
     * sections, such as LLM, knowledge bank, plugin agent, tool settings and RAG settings, which
     * the constructor leaves null.
     */
    public static class SavedModelDetails extends AbstractProjectTaggableItemDetails {
        public SavedModel.SavedModelType savedModelType;
        public String mlCategory;
        public InterestsInternalDB.Interest interest;
        public Usages usages;
        public List<DetailsDimension> partitioningDimensions;
        public long creationDate;
        public long lastModificationDate;
        public long lastBuiltOn;
        public PublicUser createdBy;
        public PublicUser lastModifiedBy;
        /**
         * Null until a caller assigns a build.
         */
        @UINullable
        public ReadOnlyJobsInternalDB.ObjectBuild lastBuild;
        /**
         * Always built in the constructor from the saved model itself, so it is never null right
         * after construction.
         */
        public SavedModelTypeInfo typeInfo;
        public List<SavedModelVersionInfo> versions;
        @UINullable
        public SavedModelSourceAnalysisInfo sourceAnalysis;

        @UINullable
        public SavedModelLLMInfo activeLlmInfo;

        @UINullable
        public SavedModelKnowledgeBankInfo activeKnowledgeBankInfo;

        @UINullable
        public String activePluginAgentType;

        @UINullable
        public SavedModel.ToolsUsingAgentSettings activeToolsUsingAgentSettings;

        /**
         * Starts as an empty mutable list, paired with hiddenActiveToolsUsingAgentCount, which
         * starts at 0. The code here sets no relation between the two.
         */
        public List<SavedModelAgentToolInfo> activeToolsUsingAgentSummary;
        public int hiddenActiveToolsUsingAgentCount;

        @UINullable
        public RAGLLMSettings activeRagllmSettings;


        /**
         * Reduces a saved model's kind to a few UI fields. Only taskType is always present, and
         * each other field is null when its source is missing.
         */
        @UIModel
        public static class SavedModelTypeInfo {
            public final MLTask.MLTaskType taskType;
            @UINullable
            public final MLTask.BackendType backendType;
            @UINullable
            public final PredictionMLTask.PredictionType predictionType;
            @UINullable
            public final String proxyModelProtocol;

            /**
             * The backend type needs a non-null miniTask, the prediction type needs a
             * PredictionMLTask, and the protocol needs a proxy configuration. Any of these missing
             * yields null for that field alone.
             */
            public SavedModelTypeInfo(SavedModel savedModel) {
                this.taskType = savedModel.getType();
                this.backendType = savedModel.miniTask == null ? null : savedModel.miniTask.backendType;
                // The pattern test is false for null as well as for other task classes. A null
                // miniTask therefore also yields a null predictionType, with no separate null
                // check.
                if (savedModel.miniTask instanceof PredictionMLTask predictionTask) {
                    this.predictionType = predictionTask.predictionType;
                } else {
                    this.predictionType = null;
                }
                this.proxyModelProtocol = savedModel.proxyModelConfiguration == null ? null : savedModel.proxyModelConfiguration.protocol;
            }
        }

        /**
         * One version of a saved model. fullModelId may be null, so both the UI model and the
         * nullness annotation mark it.
         */
        @UIModel
        public record SavedModelVersionInfo(
                String versionId,
                boolean active,
                String displayName,
                @UINullable
                @Nullable
                String fullModelId,
                long versionDate
        ) {
        }

        /**
         * Points to the project, analysis and ML task a saved model came from. It is used only
         * through the nullable sourceAnalysis field.
         */
        @UIModel
        public record SavedModelSourceAnalysisInfo(
                String projectKey,
                String analysisId,
                String mlTaskId
        ) {
        }

        /**
         * The active LLM's id and display name, with an optional saved model smart id that may be
         * null.
         */
        @UIModel
        public record SavedModelLLMInfo(
                String id,
                String displayName,
                @UINullable
                @Nullable
                String savedModelSmartId
        ) {
        }

        /**
         * Identifies the active knowledge bank by id, name and project key.
         */
        @UIModel
        public record SavedModelKnowledgeBankInfo(
                String id,
                String name,
                String projectKey
        ) {
        }

        /**
         * Summary of one tool used by the active agent, including whether it is local to the
         * project and whether it is disabled.
         */
        @UIModel
        public record SavedModelAgentToolInfo(
                String toolRef,
                String id,
                String projectKey,
                String smartName,
                String type,
                boolean isLocal,
                String additionalDescription,
                boolean disabled
        ) {
        }

        private SavedModelDetails() {}

        /**
         * The base fields come from the shared constructor, and the kind fields come from the
         * saved model and the arguments. Missing tags become -1. versions and the tool summary
         * start as empty mutable lists, and every UINullable section stays null for the caller to
         * fill.
         */
        public SavedModelDetails(SerializedProject project, SavedModel savedModel, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, InterestsInternalDB.Interest interest, Usages usages, List<DetailsDimension> partitioningDimensions, List<DataCollection> dataCollections, int totalDataCollectionCount, long lastBuiltOn) {
            super(project, savedModel, objectAuthorizations, dataCollections, totalDataCollectionCount);
            this.savedModelType = savedModel.savedModelType;
            this.mlCategory = savedModel.getMLCategory();
            this.interest = interest;
            this.usages = usages;
            this.lastModificationDate = savedModel.versionTag == null ? -1 : savedModel.versionTag.getLastModifiedOn();
            this.partitioningDimensions = partitioningDimensions;
            this.creationDate = savedModel.creationTag == null ? -1 : savedModel.creationTag.getLastModifiedOn();
            this.createdBy = null;
            this.lastModifiedBy = null;
            this.lastBuiltOn = lastBuiltOn;
            this.typeInfo = new SavedModelTypeInfo(savedModel);
            this.versions = new ArrayList<>();
            this.activeToolsUsingAgentSummary = new ArrayList<>();
            this.hiddenActiveToolsUsingAgentCount = 0;
        }
    }

    /**
     * Agent tool detail view. Its dependency list is built up through addDependency after
     * construction.
     */
    public static class AgentToolDetails extends AbstractProjectTaggableItemDetails {
        public String agentToolType;
        public InterestsInternalDB.Interest interest;
        public Usages usages;
        public long creationDate;
        public long lastModificationDate;
        public PublicUser createdBy;
        public PublicUser lastModifiedBy;
        public boolean requireHumanApproval;
        public List<AgentToolDependency> agentToolDependencies;
        /**
         * Not set by the constructor, so it is null until a caller assigns it.
         */
        public List<SavedModel> agentToolUsages;

        private AgentToolDetails() {}

        public AgentToolDetails(SerializedProject project, AgentTool agentTool, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, InterestsInternalDB.Interest interest, Usages usages, List<DataCollection> dataCollections, int totalDataCollectionCount) {
            super(project, agentTool, objectAuthorizations, dataCollections, totalDataCollectionCount);
            this.agentToolType = agentTool.type;
            this.interest = interest;
            this.usages = usages;
            this.creationDate = agentTool.creationTag == null ? -1 : agentTool.creationTag.getLastModifiedOn();
            this.lastModificationDate = agentTool.versionTag == null ? -1 : agentTool.versionTag.getLastModifiedOn();
            this.createdBy = null;
            this.lastModifiedBy = null;
            this.requireHumanApproval = agentTool.requireHumanApproval;
            // Must exist before any addDependency call, since both overloads append to it
            // directly.
            this.agentToolDependencies = new ArrayList<>();
        }

        /**
         * Appends a saved-model dependency that keeps the model's type. Each call appends, so the
         * same model added twice appears twice.
         */
        public void addDependency(SavedModel sm) {
                agentToolDependencies.add(new AgentToolSavedModelDependency(sm.getDisplayName(), sm.getId(), sm.getProjectKey(), sm.getTaggableType(), sm.savedModelType));
        }

        /**
         * Dispatches on the runtime class, so a SavedModel passed as a plain TaggableObject still
         * gets the saved-model variant with its type. Every other object gets the base dependency.
         */
        public void addDependency(TaggableObjectsService.TaggableObject to) {
            if (to instanceof SavedModel sm) {
                addDependency(sm);
            } else {
                agentToolDependencies.add(new AgentToolDependency(to.getDisplayName(), to.getId(), to.getProjectKey(), to.getTaggableType()));
            }
        }
    }

    /**
     * Semantic model detail view. Its versions list starts empty for the caller to fill.
     */
    public static class SemanticModelDetails extends AbstractProjectTaggableItemDetails {
        public InterestsInternalDB.Interest interest;
        public Usages usages;
        public long creationDate;
        public long lastModificationDate;
        public PublicUser createdBy;
        public PublicUser lastModifiedBy;

        /**
         * One semantic model version, with its id, an active flag and its creation time.
         */
        @UIModel
        public record SemanticModelVersionInfo(
                String id,
                boolean active,
                long createdTimestamp
        ) {
        }
        public List<SemanticModelVersionInfo> versions;

        private SemanticModelDetails() {}

        public SemanticModelDetails(SerializedProject project, SemanticModel semanticModel, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, InterestsInternalDB.Interest interest, Usages usages, List<DataCollection> dataCollections, int totalDataCollectionCount) {
            super(project, semanticModel, objectAuthorizations, dataCollections, totalDataCollectionCount);
            this.interest = interest;
            this.usages = usages;
            this.creationDate = semanticModel.creationTag == null ? -1 : semanticModel.creationTag.getLastModifiedOn();
            this.lastModificationDate = semanticModel.versionTag == null ? -1 : semanticModel.versionTag.getLastModifiedOn();
            this.createdBy = null;
            this.lastModifiedBy = null;
            // A mutable list, so versions can be appended after construction.
            this.versions = new ArrayList<>();
        }
    }

    /**
     * Managed folder detail view, with its storage connection, the recipes and labeling task that
     * create it, and the recipes linked to it.
     */
    public static class ManagedFolderDetails extends AbstractProjectTaggableItemDetails {
        public InterestsInternalDB.Interest interest;
        public Usages usages;
        /**
         * Null when the folder has no params.
         */
        @UINullable
        public String storageConnection;
        public DatasetsCRUDController.RecipeLink creatingRecipe;
        public DatasetsCRUDController.RecipeLink creatingContinuousRecipe;
        public DatasetsCRUDController.RecipeLink creatingLabelingTask;
        public List<DatasetsCRUDController.RecipeLink> recipes;
        public long creationDate;
        public long lastModificationDate;
        public PublicUser createdBy;
        public PublicUser lastModifiedBy;

        private ManagedFolderDetails() {}

        /**
         * The three creating links are stored as passed and may be null. The recipe set is turned
         * into a list, and dates fall back to -1 when a tag is missing.
         */
        public ManagedFolderDetails(SerializedProject project, ManagedFolder managedFolder, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, InterestsInternalDB.Interest interest, Usages usages, DatasetsCRUDController.RecipeLink creatingRecipe, DatasetsCRUDController.RecipeLink creatingContinuousRecipe, DatasetsCRUDController.RecipeLink creatingLabelingTask, Set<DatasetsCRUDController.RecipeLink> recipes,
                List<DataCollection> dataCollections, int totalDataCollectionCount) {
            super(project, managedFolder, objectAuthorizations, dataCollections, totalDataCollectionCount);
            this.interest = interest;
            this.usages = usages;
            this.storageConnection = managedFolder.params == null ? null : managedFolder.params.connection;
            this.creatingRecipe = creatingRecipe;
            this.creatingContinuousRecipe = creatingContinuousRecipe;
            this.creatingLabelingTask = creatingLabelingTask;
            // A null set becomes an immutable empty list. Otherwise the set is copied into a new
            // ArrayList in the set's iteration order, so list order depends on the set
            // implementation the caller passes.
            this.recipes = recipes == null ? Collections.emptyList() : new ArrayList<>(recipes);
            this.creationDate = managedFolder.creationTag == null ? -1 : managedFolder.creationTag.getLastModifiedOn();
            this.lastModificationDate = managedFolder.versionTag == null ? -1 : managedFolder.versionTag.getLastModifiedOn();
            this.createdBy = null;
            this.lastModifiedBy = null;
        }
    }

    /**
     * Knowledge bank detail view, with build time and the objects it reads from.
     */
    public static class KnowledgeBankDetails extends AbstractProjectTaggableItemDetails {
        public InterestsInternalDB.Interest interest;
        public Usages usages;
        public long creationDate;
        public long lastModificationDate;
        public PublicUser createdBy;
        public PublicUser lastModifiedBy;
        public long lastBuiltOn;

        /**
         * One input to a knowledge bank, identified by type, project and id, with display names
         * and a direct-access flag.
         */
        @UIModel
        public record KnowledgeBankInputInfo(
                ITaggingService.TaggableType type,
                String projectKey,
                String id,
                String name,
                String projectName,
                boolean directAccessOnOriginal
        ) { }
        public List<KnowledgeBankInputInfo> inputs;

        private KnowledgeBankDetails() {}

        public KnowledgeBankDetails(SerializedProject project, RetrievableKnowledge knowledgeBank, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, InterestsInternalDB.Interest interest, Usages usages, List<KnowledgeBankInputInfo> inputs,
                List<DataCollection> dataCollections, int totalDataCollectionCount, long lastBuiltOn) {
            super(project, knowledgeBank, objectAuthorizations, dataCollections, totalDataCollectionCount);
            this.interest = interest;
            this.usages = usages;
            this.creationDate = knowledgeBank.creationTag == null ? -1 : knowledgeBank.creationTag.getLastModifiedOn();
            this.lastModificationDate = knowledgeBank.versionTag == null ? -1 : knowledgeBank.versionTag.getLastModifiedOn();
            this.createdBy = null;
            this.lastModifiedBy = null;
            this.lastBuiltOn = lastBuiltOn;
            // Assigned as passed, so a null inputs argument stays null.
            this.inputs = inputs;
        }
    }

    /**
     * Agent skill detail view. It carries only the shared fields, interest, usages and the two
     * dates, with -1 for a missing tag.
     */
    public static class AgentSkillDetails extends AbstractProjectTaggableItemDetails {
        public InterestsInternalDB.Interest interest;
        public Usages usages;
        public long creationDate;
        public long lastModificationDate;
        public PublicUser createdBy;
        public PublicUser lastModifiedBy;

        private AgentSkillDetails() {}

        public AgentSkillDetails(SerializedProject project, AgentSkill agentSkill, ExposedObjectsService.ObjectAuthorizations objectAuthorizations, InterestsInternalDB.Interest interest, Usages usages, List<DataCollection> dataCollections, int totalDataCollectionCount) {
            super(project, agentSkill, objectAuthorizations, dataCollections, totalDataCollectionCount);
            this.interest = interest;
            this.usages = usages;
            this.creationDate = agentSkill.creationTag == null ? -1 : agentSkill.creationTag.getLastModifiedOn();
            this.lastModificationDate = agentSkill.versionTag == null ? -1 : agentSkill.versionTag.getLastModifiedOn();
            this.createdBy = null;
            this.lastModifiedBy = null;
        }
    }
}
