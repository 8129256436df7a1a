/*
 * Builds flat metadata objects, all public fields, that describe catalog items of many kinds,
 * together with a string key for matching them. Each static factory calls one nested constructor,
 * which passes a type index, id, project key, display name, merged description and tags to
 * AbstractItemMetadata and then copies or derives the fields specific to its kind. Tables,
 * workspaces and data collections are read from the source map of a Lucene hit. Every other kind
 * is read from an already loaded object. The private helpers at the bottom are shared by all
 * constructors: they merge descriptions, read typed values out of hit sources and resolve ids.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.savedmodels.agents.AgentSubtypeFormatter;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.model.EntityClass;
import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.wikis.Article;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holds only static factories, nested metadata types and helpers; the private constructor below
 * keeps it from being instantiated.
 */
public final class ItemMetadata {
    private static final DKULogger logger = DKULogger.getLogger(ItemMetadata.class);
    /**
     * Upper bound for ArticleMetadata.contentExcerpt. StringUtils.abbreviate cuts longer payloads
     * so that the result, including its trailing ellipsis, is at most this many characters.
     */
    private static final int MAX_ARTICLE_CONTENT_LENGTH = 8000;

    private ItemMetadata() {
    }

    /**
     * The data steward and the data collection flags are supplied by the caller and are not read
     * from the dataset itself.
     */
    public static AbstractItemMetadata fromDataset(SerializedDataset sd, String dataSteward, boolean isInDataCollection, int numDataCollections) {
        return new DatasetMetadata(sd, dataSteward, isInDataCollection, numDataCollections);
    }

    /**
     * The tags come from the caller rather than from the hit. Every other field is read from the
     * hit's source map.
     */
    public static AbstractItemMetadata fromTable(LuceneResponseWrapper.Hit tableHit, List<String> tags) {
        return new IndexedTableMetadata(tableHit, tags);
    }

    public static AbstractItemMetadata fromDashboard(Dashboard dashboard, boolean isInDataCollection) {
        return new DashboardMetadata(dashboard, isInDataCollection);
    }

    public static AbstractItemMetadata fromInsight(Insight insight, boolean isInDataCollection) {
        return new InsightMetadata(insight, isInDataCollection);
    }

    /**
     * Takes no isInDataCollection flag, unlike the factories for loaded objects; all values come
     * from the hit.
     */
    public static AbstractItemMetadata fromWorkspace(LuceneResponseWrapper.Hit workspaceHit) {
        return new WorkspaceMetadata(workspaceHit);
    }

    public static AbstractItemMetadata fromDataCollection(LuceneResponseWrapper.Hit dataCollectionHit) {
        return new DataCollectionMetadata(dataCollectionHit);
    }

    /**
     * The payload is the article body that gets abbreviated into the excerpt. When it is null, the
     * excerpt is null too.
     */
    public static AbstractItemMetadata fromArticle(Article article, @Nullable String payload, boolean isInDataCollection) {
        return new ArticleMetadata(article, payload, isInDataCollection);
    }

    /**
     * The tool summaries are stored exactly as passed; the constructor does not look them up from
     * the saved model.
     */
    public static AbstractItemMetadata fromAgent(SavedModel savedModel, boolean isInDataCollection, List<AgentToolSummary> agentTools) {
        return new AgentMetadata(savedModel, isInDataCollection, agentTools);
    }

    public static AbstractItemMetadata fromAgentTool(AgentTool agentTool, boolean isInDataCollection) {
        return new AgentToolMetadata(agentTool, isInDataCollection);
    }

    public static AbstractItemMetadata fromSemanticModel(SemanticModel semanticModel, boolean isInDataCollection) {
        return new SemanticModelMetadata(semanticModel, isInDataCollection);
    }

    public static AbstractItemMetadata fromSavedModel(SavedModel savedModel, boolean isInDataCollection) {
        return new SavedModelMetadata(savedModel, isInDataCollection);
    }

    public static AbstractItemMetadata fromFineTunedModel(SavedModel savedModel, boolean isInDataCollection) {
        return new FineTunedModelMetadata(savedModel, isInDataCollection);
    }

    public static AbstractItemMetadata fromManagedFolder(ManagedFolder managedFolder, boolean isInDataCollection) {
        return new ManagedFolderMetadata(managedFolder, isInDataCollection);
    }

    public static AbstractItemMetadata fromAgentSkill(AgentSkill agentSkill, boolean isInDataCollection) {
        return new AgentSkillMetadata(agentSkill, isInDataCollection);
    }

    public static AbstractItemMetadata fromKnowledgeBank(RetrievableKnowledge knowledgeBank, boolean isInDataCollection) {
        return new KnowledgeBankMetadata(knowledgeBank, isInDataCollection);
    }

    /**
     * Common fields of every kind. The type is an IndexableType index string. The project key is
     * null for every hit-based kind, because those constructors pass null. The tags list reference
     * is stored as given, without a copy.
     */
    public static abstract class AbstractItemMetadata {
        public final String type;
        public final String id;
        public final @Nullable String projectKey;
        public final String name;
        public final @Nullable String userDescription;
        public final List<String> tags;

        /**
         * Protected, so only the nested subclasses build instances; each supplies an already
         * merged userDescription from buildUserDescription.
         */
        protected AbstractItemMetadata(String type, String id, @Nullable String projectKey, String name, @Nullable String userDescription, List<String> tags) {
            this.type = type;
            this.id = id;
            this.projectKey = projectKey;
            this.name = name;
            this.userDescription = userDescription;
            this.tags = tags;
        }
    }

    /**
     * One schema column of a dataset, filled by buildSchema. The fields are mutable and a
     * no-argument constructor sits next to the full one.
     */
    public static class DatasetColumn {
        public String name;
        public String type;
        public String meaning;
        public String comment;

        public DatasetColumn() {
        }

        public DatasetColumn(String name, String type, String meaning, String comment) {
            this.name = name;
            this.type = type;
            this.meaning = meaning;
            this.comment = comment;
        }
    }

    public static class DatasetMetadata extends AbstractItemMetadata {
        public final List<DatasetColumn> columns;
        public final @Nullable String sourceType;
        public final String dataSteward;
        public final String connectionName;
        public final boolean isInDataCollection;
        public final int numDataCollections;
        public final boolean partitioned;

        /**
         * The dataset's name becomes the id, and its display name becomes the shown name.
         */
        DatasetMetadata(SerializedDataset sd, String dataSteward, boolean isInDataCollection, int numDataCollections) {
            super(IndexableType.DATASET.index(), sd.name, sd.getProjectKey(), sd.getDisplayName(), buildUserDescription(sd.shortDesc, sd.description), sd.tags);
            this.columns = buildSchema(sd);
            this.sourceType = sd.getSubtype();
            this.dataSteward = dataSteward;
            this.connectionName = sd.getParams().getConnection();
            this.isInDataCollection = isInDataCollection;
            this.numDataCollections = numDataCollections;
            this.partitioned = sd.isPartitioned();
        }

        /**
         * A missing schema or a missing column list gives an empty list instead of null. Otherwise
         * each schema column maps to one DatasetColumn in the same order, and toList() returns an
         * unmodifiable list.
         */
        private static List<DatasetColumn> buildSchema(SerializedDataset sd) {
            if (sd.getSchema() == null || sd.getSchema().getColumns() == null)
                return Collections.emptyList();
            return sd.getSchema().getColumns().stream().map(schemaCol ->
                new DatasetColumn(schemaCol.getName(), schemaCol.getTypeString(), schemaCol.getMeaning(), schemaCol.comment)
            ).toList();
        }
    }

    /**
     * Column entry filled by Gson from the table hit's "columns" array, matching JSON keys to
     * these field names.
     */
    public static class IndexedTableColumn {
        public String name;
        public String remarks;
        public String type;
    }

    /**
     * Every field is cast straight from the hit's source map, so each source value must have the
     * Java type named in its cast.
     */
    public static class IndexedTableMetadata extends AbstractItemMetadata {

        public final String connectionType;
        public final String connection;
        public final String catalog;
        public final String schema;
        public final List<IndexedTableColumn> columns;
        public final boolean partitioned;

        IndexedTableMetadata(
                LuceneResponseWrapper.Hit tableHit, List<String> tags) {
            // The hit's own _id is the id and the project key is null. This is the same id that
            // metadataKey(hit) picks for table hits.
            super(
                    IndexableType.TABLE.index(),
                    tableHit._id,
                    null,
                    (String) tableHit._source.get("name"),
                    buildUserDescription((String)tableHit._source.get("shortDesc"), (String)tableHit._source.get("description")),
                    tags);
            this.connectionType = (String) tableHit._source.get("connectionType");
            this.connection = (String) tableHit._source.get("connection");
            this.catalog = (String) tableHit._source.get("catalog");
            this.schema = (String) tableHit._source.get("schema");
            // The anonymous TypeToken subclass captures the generic type List<IndexedTableColumn>,
            // so Gson builds typed column objects rather than raw maps.
            this.columns = new Gson().fromJson((JsonArray) tableHit._source.get("columns"), new TypeToken<List<IndexedTableColumn>>() {}.getType());
            this.partitioned = (Boolean) tableHit._source.get("partitioned");
        }
    }

    public static class DashboardMetadata extends AbstractItemMetadata {
        public final boolean listed;
        public final int numPages;
        public final int numTiles;
        public final boolean isInDataCollection;

        DashboardMetadata(Dashboard dashboard, boolean isInDataCollection) {
            super(IndexableType.DASHBOARD.index(), dashboard.id, dashboard.projectKey, dashboard.name, buildUserDescription(dashboard.shortDesc, dashboard.description), dashboard.tags);
            this.listed = dashboard.listed;
            // No pages means zero pages, and also zero tiles on the next line, with no null
            // dereference.
            this.numPages = (dashboard.pages == null) ? 0 : dashboard.pages.size();
            // Tiles are counted after each page's tile list is flattened. For example, pages
            // holding 3 and 2 flattened tiles give numTiles 5.
            this.numTiles = (dashboard.pages == null) ? 0 : dashboard.pages.stream().mapToInt(page -> page.getFlattenedTileList().size()).sum();
            this.isInDataCollection = isInDataCollection;
        }
    }

    public static class InsightMetadata extends AbstractItemMetadata {

        public final @Nullable String insightType;
        public final boolean listed;
        public final boolean isInDataCollection;

        /**
         * The insight's own type field goes to insightType; the metadata type is always the
         * INSIGHT index.
         */
        InsightMetadata(Insight insight, boolean isInDataCollection) {
            super(IndexableType.INSIGHT.index(), insight.id, insight.projectKey, insight.name, buildUserDescription(insight.shortDesc, insight.description), insight.tags);
            this.insightType = insight.type;
            this.listed = insight.listed;
            this.isInDataCollection = isInDataCollection;
        }
    }

    public static class WorkspaceMetadata extends AbstractItemMetadata {
        public final @Nullable String color;
        public final List<String> objectNames;

        /**
         * The id comes from the source "id" field, or the hit _id when that is blank. A blank name
         * falls back to that id, so the name is never blank. Tags are read from the singular "tag"
         * field.
         */
        WorkspaceMetadata(LuceneResponseWrapper.Hit workspaceHit) {
            super(IndexableType.WORKSPACE.index(),
                    id(workspaceHit),
                    null,
                    StringUtils.defaultIfBlank(getStringField(workspaceHit, "name"), id(workspaceHit)),
                    buildUserDescription(getStringField(workspaceHit, "shortDesc"), getStringField(workspaceHit, "description")),
                    getStringListField(workspaceHit, "tag"));
            this.color = getStringField(workspaceHit, "color");
            // Names of the workspace's objects. Non-string entries are dropped and a missing field
            // gives an empty list.
            this.objectNames = getStringListField(workspaceHit, "workspaceObjectNames");
        }
    }

    public static class DataCollectionMetadata extends AbstractItemMetadata {
        public final @Nullable String color;

        /**
         * Built the same way as WorkspaceMetadata but keeps only the colour as extra data.
         */
        DataCollectionMetadata(LuceneResponseWrapper.Hit dataCollectionHit) {
            super(IndexableType.DATA_COLLECTION.index(),
                    id(dataCollectionHit),
                    null,
                    StringUtils.defaultIfBlank(getStringField(dataCollectionHit, "name"), id(dataCollectionHit)),
                    buildUserDescription(getStringField(dataCollectionHit, "shortDesc"), getStringField(dataCollectionHit, "description")),
                    getStringListField(dataCollectionHit, "tag"));
            this.color = getStringField(dataCollectionHit, "color");
        }
    }

    public static class ArticleMetadata extends AbstractItemMetadata {
        public final @Nullable String contentExcerpt;
        public final boolean isInDataCollection;

        /**
         * The article's own fields supply the shared data. Only the separately passed payload
         * feeds the excerpt.
         */
        ArticleMetadata(Article article, @Nullable String payload, boolean isInDataCollection) {
            super(IndexableType.ARTICLE.index(),
                    article.id,
                    article.projectKey,
                    article.name,
                    buildUserDescription(article.shortDesc, article.description),
                    article.tags);
            // A payload of 8000 characters or fewer is kept whole; a longer one is shortened to
            // 8000 characters ending in an ellipsis; null stays null.
            this.contentExcerpt = StringUtils.abbreviate(payload, MAX_ARTICLE_CONTENT_LENGTH);
            this.isInDataCollection = isInDataCollection;
        }
    }

    public static class AgentMetadata extends AbstractItemMetadata {
        public final SavedModel.@Nullable SavedModelHandlingType agentType;
        public final @Nullable String agentSubtype;
        public final @Nullable String pluginAgentType;
        public final List<AgentToolSummary> agentTools;
        public final boolean isPluginAgent;
        public final boolean isInDataCollection;

        /**
         * Shared fields come from the saved model, just as for SavedModelMetadata, but the type
         * index is AGENT.
         */
        AgentMetadata(SavedModel savedModel, boolean isInDataCollection, List<AgentToolSummary> agentTools) {
            super(IndexableType.AGENT.index(),
                    savedModel.id,
                    savedModel.projectKey,
                    savedModel.name,
                    buildUserDescription(savedModel.shortDesc, savedModel.description),
                    savedModel.tags);
            // Without a saved model type the agent type is null, and isPluginAgent below is false.
            this.agentType = (savedModel.savedModelType == null) ? null : savedModel.savedModelType.savedModelHandlingType;
            this.agentSubtype = AgentSubtypeFormatter.formatAgentSubtype(savedModel);
            // Only the first inline version is consulted. An empty version list gives null.
            this.pluginAgentType = savedModel.inlineVersions.isEmpty() ? null : savedModel.inlineVersions.get(0).pluginAgentType;
            this.agentTools = agentTools;
            // The null check short-circuits, so isPluginAgent() is only called on a present saved
            // model type.
            this.isPluginAgent = savedModel.savedModelType != null && savedModel.savedModelType.isPluginAgent();
            this.isInDataCollection = isInDataCollection;
        }
    }

    /**
     * Compact identity of one tool attached to an agent; a list of these is stored on
     * AgentMetadata.
     */
    public record AgentToolSummary(String id, String projectKey, String name, String type) {
    }

    public static class AgentToolMetadata extends AbstractItemMetadata {
        public final @Nullable String toolType;
        public final boolean isInDataCollection;

        AgentToolMetadata(AgentTool agentTool, boolean isInDataCollection) {
            super(IndexableType.AGENT_TOOL.index(),
                    agentTool.id,
                    agentTool.projectKey,
                    agentTool.name,
                    buildUserDescription(agentTool.shortDesc, agentTool.description),
                    agentTool.tags);
            this.toolType = agentTool.type;
            this.isInDataCollection = isInDataCollection;
        }
    }

    public static class SemanticModelMetadata extends AbstractItemMetadata {
        public final @Nullable String activeVersionId;
        public final List<SemanticModelContentItem> semanticModelContent;
        public final boolean isInDataCollection;

        /**
         * Content is taken only from the active version. Other versions of the semantic model are
         * ignored.
         */
        SemanticModelMetadata(SemanticModel semanticModel, boolean isInDataCollection) {
            super(IndexableType.SEMANTIC_MODEL.index(),
                    semanticModel.id,
                    semanticModel.projectKey,
                    semanticModel.name,
                    buildUserDescription(semanticModel.shortDesc, semanticModel.description),
                    semanticModel.tags);
            this.activeVersionId = semanticModel.activeVersionId;
            // No active id, or an id with no matching version, leaves activeVersion null, and the
            // content list ends up empty.
            SemanticModelVersion activeVersion = (semanticModel.activeVersionId == null) ? null : semanticModel.getVersionByIdOrNull(semanticModel.activeVersionId);
            this.semanticModelContent = activeVersion == null ? List.of() : buildSemanticModelContent(activeVersion);
            this.isInDataCollection = isInDataCollection;
        }

        /**
         * Flattens the version into a single list. Each entity adds its own item and then its
         * attributes, metrics and filters, in that order. For example, an entity with 2
         * attributes, 1 metric and no filters adds 4 items. Only entity items carry a datasetRef
         * and only attribute items carry a column. Every item repeats its entity's name.
         */
        private static List<SemanticModelContentItem> buildSemanticModelContent(SemanticModelVersion activeVersion) {
            List<SemanticModelContentItem> items = new ArrayList<>();
            for (EntityClass entity : activeVersion.entities) {
                items.add(new SemanticModelContentItem("entity", entity.name, entity.name, entity.description, entity.datasetRef, null));
                entity.attributes.forEach(attribute -> items.add(new SemanticModelContentItem("attribute", entity.name, attribute.name, attribute.description, null, attribute.column)));
                entity.metrics.forEach(metric -> items.add(new SemanticModelContentItem("metric", entity.name, metric.name, metric.description, null, null)));
                entity.filters.forEach(filter -> items.add(new SemanticModelContentItem("filter", entity.name, filter.name, filter.description, null, null)));
            }
            return items;
        }
    }

    /**
     * One flattened element of a semantic model. The kind is one of "entity", "attribute",
     * "metric" or "filter", as set in buildSemanticModelContent.
     */
    public static class SemanticModelContentItem {
        public String kind;
        public String entityName;
        public String name;
        public @Nullable String description;
        public @Nullable String datasetRef;
        public @Nullable String column;

        public SemanticModelContentItem(String kind, String entityName, String name, @Nullable String description, @Nullable String datasetRef, @Nullable String column) {
            this.kind = kind;
            this.entityName = entityName;
            this.name = name;
            this.description = description;
            this.datasetRef = datasetRef;
            this.column = column;
        }
    }
    public static class SavedModelMetadata extends AbstractItemMetadata {

        public final boolean isInDataCollection;
        public final boolean partitioned;
        public final MLTask.@Nullable MLTaskType taskType;
        public final MLTask.@Nullable BackendType backendType;
        public final PredictionMLTask.@Nullable PredictionType predictionType;
        public final @Nullable List<String> targetColumns;
        public final SavedModel.@Nullable SavedModelType savedModelType;
        public final SavedModel.@Nullable SavedModelHandlingType savedModelHandlingType;
        public final @Nullable String externalSavedModelType;

        /**
         * Shares its id, project key, name, description and tags with the other SavedModel-based
         * kinds and adds model task and type details.
         */
        SavedModelMetadata(SavedModel savedModel, boolean isInDataCollection) {
            super(IndexableType.SAVED_MODEL.index(),
                    savedModel.id,
                    savedModel.projectKey,
                    savedModel.name,
                    buildUserDescription(savedModel.shortDesc, savedModel.description),
                    savedModel.tags);
            this.isInDataCollection = isInDataCollection;
            this.partitioned = savedModel.isPartitioned();
            // Task type and backend are null when the model has no mini task.
            this.taskType = (savedModel.miniTask == null) ? null : savedModel.miniTask.taskType;
            this.backendType = (savedModel.miniTask == null) ? null : savedModel.miniTask.backendType;
            // The pattern match binds the task only when it is a PredictionMLTask, so other task
            // kinds and a null task both give null.
            this.predictionType = (savedModel.miniTask instanceof PredictionMLTask predictionMLTask && predictionMLTask.predictionType != null) ? predictionMLTask.predictionType : null;
            this.targetColumns = buildTargetColumns(savedModel);
            this.savedModelType = savedModel.savedModelType;
            this.savedModelHandlingType = (savedModel.savedModelType == null) ? null : savedModel.savedModelType.savedModelHandlingType;
            // Set only when the model has a proxy configuration, using that configuration's
            // protocol.
            this.externalSavedModelType = (savedModel.proxyModelConfiguration == null) ? null : savedModel.proxyModelConfiguration.protocol;
        }

        /**
         * Single-target tasks are checked before multi-target ones. A blank single target gives
         * null instead of a list holding one blank name. A multi-target list is returned as the
         * same reference, and null or empty gives null. Any other task, or none, gives null.
         */
        private static @Nullable List<String> buildTargetColumns(SavedModel savedModel) {
            if (savedModel.miniTask instanceof SingleTargetPredictionMLTask singleTargetPredictionMLTask) {
                return StringUtils.isBlank(singleTargetPredictionMLTask.targetVariable) ? null : List.of(singleTargetPredictionMLTask.targetVariable);
            } else if (savedModel.miniTask instanceof MultiTargetPredictionMLTask multiTargetPredictionMLTask) {
                return (multiTargetPredictionMLTask.multiTargetVariables == null || multiTargetPredictionMLTask.multiTargetVariables.isEmpty()) ? null : multiTargetPredictionMLTask.multiTargetVariables;
            } else {
                return null;
            }
        }
    }

    /**
     * Keeps only the saved model type and its handling type, with none of the task details that
     * SavedModelMetadata derives.
     */
    public static class FineTunedModelMetadata extends AbstractItemMetadata {
        public final boolean isInDataCollection;
        public final SavedModel.@Nullable SavedModelType savedModelType;
        public final SavedModel.@Nullable SavedModelHandlingType savedModelHandlingType;

        FineTunedModelMetadata(SavedModel savedModel, boolean isInDataCollection) {
            super(IndexableType.FINE_TUNED_MODEL.index(),
                    savedModel.id,
                    savedModel.projectKey,
                    savedModel.name,
                    buildUserDescription(savedModel.shortDesc, savedModel.description),
                    savedModel.tags);
            this.isInDataCollection = isInDataCollection;
            this.savedModelType = savedModel.savedModelType;
            this.savedModelHandlingType = (savedModel.savedModelType == null) ? null : savedModel.savedModelType.savedModelHandlingType;
        }
    }

    public static class ManagedFolderMetadata extends AbstractItemMetadata {
        public final boolean isInDataCollection;
        public final boolean partitioned;
        public final @Nullable String folderType;
        public final @Nullable String contentType;

        /**
         * The folder's own type field is stored as folderType, separate from the metadata type
         * index.
         */
        ManagedFolderMetadata(ManagedFolder managedFolder, boolean isInDataCollection) {
            super(IndexableType.MANAGED_FOLDER.index(),
                    managedFolder.id,
                    managedFolder.projectKey,
                    managedFolder.name,
                    buildUserDescription(managedFolder.shortDesc, managedFolder.description),
                    managedFolder.tags);
            this.isInDataCollection = isInDataCollection;
            this.partitioned = managedFolder.isPartitioned();
            this.folderType = managedFolder.type;
            this.contentType = managedFolder.contentType;
        }
    }

    public static class AgentSkillMetadata extends AbstractItemMetadata {
        public final boolean isInDataCollection;

        /**
         * Only the shared fields and the data collection flag are recorded for a skill.
         */
        AgentSkillMetadata(AgentSkill agentSkill, boolean isInDataCollection) {
            super(IndexableType.AGENT_SKILL.index(),
                    agentSkill.id,
                    agentSkill.projectKey,
                    agentSkill.name,
                    buildUserDescription(agentSkill.shortDesc, agentSkill.description),
                    agentSkill.tags);
            this.isInDataCollection = isInDataCollection;
        }
    }

    public static class KnowledgeBankMetadata extends AbstractItemMetadata {
        public final boolean isInDataCollection;
        public final RetrievableKnowledge.@Nullable RetrieverType retrieverType;
        public final RetrievableKnowledge.@Nullable VectorStoreType vectorStoreType;
        public final @Nullable String connection;
        public final @Nullable String embeddingLLMId;
        public final @Nullable String managedFolderId;
        public final boolean managed;

        /**
         * Retrieval settings are copied field by field from the knowledge bank. Any of the
         * nullable ones may be absent.
         */
        KnowledgeBankMetadata(RetrievableKnowledge knowledgeBank, boolean isInDataCollection) {
            super(IndexableType.KNOWLEDGE_BANK.index(),
                    knowledgeBank.id,
                    knowledgeBank.projectKey,
                    knowledgeBank.name,
                    buildUserDescription(knowledgeBank.shortDesc, knowledgeBank.description),
                    knowledgeBank.tags);
            this.isInDataCollection = isInDataCollection;
            this.retrieverType = knowledgeBank.retrieverType;
            this.vectorStoreType = knowledgeBank.vectorStoreType;
            this.connection = knowledgeBank.connection;
            this.embeddingLLMId = knowledgeBank.embeddingLLMId;
            this.managedFolderId = knowledgeBank.managedFolderId;
            this.managed = knowledgeBank.managed;
        }
    }

    /**
     * Joins type, project key and id with colons, and a null project key becomes an empty middle
     * segment. For example, type "a", project "P" and id "x" give "a:P:x"; with no project the
     * result is "a::x".
     */
    public static String metadataKey(String type, @Nullable String projectKey, String id) {
        return type + ":" + (projectKey == null ? "" : projectKey) + ":" + id;
    }

    public static String metadataKey(LuceneResponseWrapper.Hit hit) {
        // A source with no project key gives null here, and a non-null value is cast to String
        // below.
        var projectKey = hit._source.get("projectKey");
        // Table hits are keyed by the hit's own _id, which is also the id IndexedTableMetadata
        // stores. Every other type reads the "id" field of the source document, falling back to
        // the hit's _id the same way the workspace and data collection metadata do.
        var id = IndexableType.TABLE.index().equals(hit._type) ? hit._id : id(hit);
        return metadataKey(hit._type, projectKey == null ? null : (String) projectKey, id);
    }

    /**
     * Only null counts as missing, so an empty string is kept as a value. When both are present
     * they are merged into one labelled text. For example, "Sales" and "Monthly totals" give
     * "Short version:\nSales\n---\nLong version:\nMonthly totals". When only one is present it is
     * returned unchanged, and when neither is present the result is null.
     */
    private static @Nullable String buildUserDescription(@Nullable String shortDesc, @Nullable String description) {
        if (shortDesc != null && description != null) {
            return "Short version:\n" + shortDesc + "\n---\nLong version:\n" + description;
        } else if (shortDesc != null) {
            return shortDesc;
        } else if (description != null) {
            return description;
        }
        return null;
    }

    /**
     * Gives null for a missing hit, a missing source, an absent field or any value that is not a
     * String, such as a number or a list.
     */
    private static @Nullable String getStringField(LuceneResponseWrapper.Hit hit, String field) {
        if (hit == null || hit._source == null) {
            return null;
        }
        var value = hit._source.get(field);
        return value instanceof String string ? string : null;
    }

    /**
     * Prefers the source "id" field and falls back to the hit's _id when that field is missing,
     * blank or not a string.
     */
    private static String id(LuceneResponseWrapper.Hit hit) {
        return StringUtils.defaultIfBlank(getStringField(hit, "id"), hit._id);
    }

    /**
     * Anything other than a List gives an empty list. Non-string elements are filtered out, order
     * is kept and the result is unmodifiable.
     */
    private static List<String> getStringListField(LuceneResponseWrapper.Hit hit, String field) {
        if (hit == null || hit._source == null || !(hit._source.get(field) instanceof List<?> values)) {
            return List.of();
        }
        return values.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .toList();
    }

}
