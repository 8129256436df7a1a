/*
 * Turns one semantic search hit into an item metadata object, choosing the builder from the hit's
 * indexed type. Workspace and data collection hits are built from the hit alone. Dataset hits are
 * looked up in a caller-supplied map of serialized datasets, table hits read tags from the
 * external catalog, and the remaining types load the stored item through its DAO by project key
 * and id. Data collection membership comes from the caller's DataCollectionsByItem index. Agent
 * hits also list the tools that their active version references, keeping only those the caller may
 * read.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.savedmodels.SavedModelsAgentsBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.wikis.ArticlesDAO;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemMetadataService {
    private static final DKULogger logger = DKULogger.getLogger(ItemMetadataService.class);

    @Autowired
    private SavedModelsDAO savedModelsDAO;
    /**
     * Declared as not required, so this field stays null when the context holds no such bean; the
     * same holds for the insights and articles DAOs below.
     */
    @Autowired(required = false)
    private DashboardsDAO dashboardsDAO;
    @Autowired(required = false)
    private InsightsDAO insightsDAO;
    @Autowired(required = false)
    private ArticlesDAO articlesDAO;

    @Autowired
    private ExternalCatalogInternalDB externalTableDAO;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private SemanticModelsDAO semanticModelsDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Builds the metadata for one hit. The caller prepares the dataset map, the data collection
     * index and the steward map once for a whole result page. SQL errors from the table catalog
     * lookup and IO errors from the agent tool lookup propagate unchanged.
     */
    public ItemMetadata.AbstractItemMetadata build(AuthCtx authCtx, LuceneResponseWrapper.Hit hit,
                                      Map<String, SerializedDataset> serializedDatasets,
                                      DataCollectionsByItem dataCollectionsByItem,
                                      Map<String, String> dataStewardByDataset) throws SQLException, IOException {
        // These two types are matched on the raw index name before the hit's project key and id
        // are read, because their builders need only the hit.
        if (IndexableType.WORKSPACE.index().equals(hit._type)) {
            return ItemMetadata.fromWorkspace(hit);
        }

        if (IndexableType.DATA_COLLECTION.index().equals(hit._type)) {
            return ItemMetadata.fromDataCollection(hit);
        }

        // The source fields are cast to String, so a non-string value fails here with a
        // ClassCastException. A missing field yields a null part in the location.
        var itemLoc = new AnyLoc((String) hit._source.get("projectKey"), (String) hit._source.get("id"));
        // The type name is mapped to the enum, and each case below picks the DAO for that type.
        // Any type without its own case reaches the default branch and is rejected.
        return switch (IndexableType.forName(hit._type)) {
            case DATASET -> {
                // The key built from the hit must match the keys the caller used for the
                // serialized dataset map. A hit with no matching entry aborts the whole build with
                // an exception instead of returning partial metadata.
                var key = ItemMetadata.metadataKey(hit);
                var sd = serializedDatasets.get(key);
                if (sd == null) {
                    throw new IllegalArgumentException("Dataset not found for semantic search hit " + hit._id);
                }

                // The steward lookup may return null when the dataset has none. The data
                // collection count is used only when the source holds a Number of any kind,
                // narrowed to int. A missing or non-numeric value counts as 0.
                yield ItemMetadata.fromDataset(
                    sd,
                    dataStewardByDataset.get(sd.getFullName()),
                    dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.DATASET, sd.projectKey, sd.name),
                    hit._source.get("numDataCollections") instanceof Number count ? count.intValue() : 0
                );
            }
            case TABLE -> {
                // The key is null when the hit lacks a connection, schema or name. The tag list
                // then stays empty without touching the catalog.
                var tableKey = extractTableKey(hit);
                List<String> tags = List.of();
                if (tableKey != null) {
                    // Tags are read from the stored catalog metadata, not from the hit. Either a
                    // missing metadata row or a null tag list leaves the empty list in place.
                    var tableMetadata = externalTableDAO.getDSSMetadata(tableKey);
                    if (tableMetadata != null && tableMetadata.tags != null) {
                        tags = tableMetadata.tags;
                    }
                }

                yield ItemMetadata.fromTable(hit, tags);
            }
            case AGENT_TOOL -> ItemMetadata.fromAgentTool(
                agentToolsDAO.getMandatoryUnsafe(itemLoc),
                dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.AGENT_TOOL, itemLoc.getProjectKey(), itemLoc.getId())
            );
            // The saved model is loaded once and used both for the agent metadata and for
            // collecting its tool references.
            case AGENT -> {
                var savedModel = savedModelsDAO.getMandatoryUnsafe(itemLoc);
                yield ItemMetadata.fromAgent(
                    savedModel,
                    dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.AGENT, itemLoc.getProjectKey(), itemLoc.getId()),
                    buildReadableAgentTools(authCtx, savedModel)
                );
            }
            case SAVED_MODEL -> ItemMetadata.fromSavedModel(
                savedModelsDAO.getMandatoryUnsafe(itemLoc),
                dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.SAVED_MODEL, itemLoc.getProjectKey(), itemLoc.getId())
            );
            case FINE_TUNED_MODEL -> ItemMetadata.fromFineTunedModel(
                savedModelsDAO.getMandatoryUnsafe(itemLoc),
                dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.FINE_TUNED_MODEL, itemLoc.getProjectKey(), itemLoc.getId())
            );
            case MANAGED_FOLDER -> ItemMetadata.fromManagedFolder(
                managedFolderDAO.getMandatoryUnsafe(itemLoc),
                dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.MANAGED_FOLDER, itemLoc.getProjectKey(), itemLoc.getId())
            );
            case AGENT_SKILL -> ItemMetadata.fromAgentSkill(
                agentSkillsDAO.getMandatoryUnsafe(itemLoc),
                dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.AGENT_SKILL, itemLoc.getProjectKey(), itemLoc.getId())
            );
            case SEMANTIC_MODEL -> ItemMetadata.fromSemanticModel(
                semanticModelsDAO.getMandatoryUnsafe(itemLoc),
                dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.SEMANTIC_MODEL, itemLoc.getProjectKey(), itemLoc.getId())
            );
            case DASHBOARD -> {
                var dashboard = dashboardsDAO.getMandatoryUnsafe(itemLoc);

                boolean hasAttachedDataCollections = false;

                yield ItemMetadata.fromDashboard(dashboard, hasAttachedDataCollections);
            }
            case INSIGHT -> {
                var insight = insightsDAO.getMandatoryUnsafe(itemLoc);

                boolean hasAttachedDataCollections = false;

                yield ItemMetadata.fromInsight(insight, hasAttachedDataCollections);
            }
            case ARTICLE -> {
                var article = articlesDAO.getMandatoryUnsafe(itemLoc);

                boolean hasAttachedDataCollections = false;

                yield ItemMetadata.fromArticle(article, articlesDAO.getPayloadOrNull(itemLoc.getProjectKey(), itemLoc.getId()), hasAttachedDataCollections);
            }
            case KNOWLEDGE_BANK -> ItemMetadata.fromKnowledgeBank(
                retrievableKnowledgeDAO.getMandatoryUnsafe(itemLoc),
                dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.KNOWLEDGE_BANK, itemLoc.getProjectKey(), itemLoc.getId())
            );
            default -> throw new IllegalArgumentException("Unsupported semantic search type " + hit._type);
        };
    }

    /**
     * Collects the tools that the agent's active version, or its latest inline version, uses
     * explicitly. References are normalized to full names and then filtered by the caller's read
     * access. Any missing version, unset model type, missing settings or other model type yields
     * an empty list.
     */
    private List<ItemMetadata.AgentToolSummary> buildReadableAgentTools(AuthCtx authCtx, SavedModel savedModel) throws IOException {
        var activeVersion = SavedModelsAgentsBaseService.getActiveOrLatestInlineVersion(savedModel);
        if (activeVersion == null || savedModel.savedModelType == null) {
            return List.of();
        }

        // A linked set drops repeated references but keeps the order in which each was first seen,
        // and the returned list follows that order.
        Set<String> toolRefs = new LinkedHashSet<>();
        switch (savedModel.savedModelType) {
            case TOOLS_USING_AGENT -> {
                if (activeVersion.toolsUsingAgentSettings == null || activeVersion.toolsUsingAgentSettings.tools == null) {
                    return List.of();
                }
                for (var usedTool : activeVersion.toolsUsingAgentSettings.tools) {
                    // Tools that are null, disabled or have a blank reference are left out.
                    if (usedTool != null && !usedTool.disabled && !StringUtils.isBlank(usedTool.toolRef)) {
                        toolRefs.add(usedTool.toolRef);
                    }
                }
            }
            case STRUCTURED_AGENT -> {
                if (activeVersion.structuredAgentSettings == null || activeVersion.structuredAgentSettings.blocks == null) {
                    return List.of();
                }
                for (var block : activeVersion.structuredAgentSettings.blocks) {
                    // Only blocks of the tool-using kind carry tool references; any other block is
                    // passed over.
                    if (!(block instanceof SavedModel.ToolUsingBlock)) {
                        continue;
                    }

                    var blockToolRefs = ((SavedModel.ToolUsingBlock) block).getToolRefs();
                    if (blockToolRefs == null) {
                        continue;
                    }

                    for (var toolRef : blockToolRefs) {
                        // Only references of the explicit tool type are kept, and null or blank
                        // ones are dropped.
                        if (toolRef == null || toolRef.type != SavedModel.BlockGraphTool.Type.EXPLICIT_TOOL || StringUtils.isBlank(toolRef.toolRef)) {
                            continue;
                        }
                        toolRefs.add(toolRef.toolRef);
                    }
                }
            }
            default -> {
                return List.of();
            }
        }

        // Each reference is resolved against the agent's own project and stored by full name.
        // References written in different forms that resolve to the same tool therefore collapse
        // into one entry.
        Set<String> resolvedToolRefs = new LinkedHashSet<>();
        for (var toolRef : toolRefs) {
            resolvedToolRefs.add(AnyLoc.resolveSmart(savedModel.projectKey, toolRef).getFullName());
        }

        List<ItemMetadata.AgentToolSummary> agentTools = new ArrayList<>();
        for (var toolRef : resolvedToolRefs) {
            var toolLoc = AnyLoc.resolveFull(toolRef);
            // Access is checked per tool, with the agent's project as context. A tool the caller
            // cannot read is logged and skipped, so it never fails the whole hit.
            if (!projectsService.hasTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_TOOL, toolLoc, savedModel.projectKey)) {
                logger.info("Skipping unreadable agent tool " + toolLoc.getFullName()
                    + " while building semantic search metadata for agent " + savedModel.id
                    + " in project " + savedModel.projectKey);
                continue;
            }

            // A reference whose tool no longer exists is skipped without a log entry.
            var agentTool = agentToolsDAO.getOrNullUnsafe(toolLoc);
            if (agentTool == null) {
                continue;
            }

            agentTools.add(new ItemMetadata.AgentToolSummary(
                agentTool.id,
                agentTool.projectKey,
                agentTool.name,
                agentTool.type
            ));
        }

        return agentTools;
    }

    /**
     * Builds the catalog key from the hit's source fields. It returns null for a null hit or
     * source, or when a required field is absent.
     */
    private static DatabaseObjectKey extractTableKey(LuceneResponseWrapper.Hit tableHit) {
        if (tableHit == null || tableHit._source == null) {
            return null;
        }

        var connection = (String) tableHit._source.get("connection");
        var catalog = (String) tableHit._source.get("catalog");
        var schema = (String) tableHit._source.get("schema");
        var name = (String) tableHit._source.get("name");

        // The catalog may be null and is passed through as is. Connection, schema and name are all
        // required.
        if (connection == null || schema == null || name == null) {
            return null;
        }

        return new DatabaseObjectKey(connection, catalog, schema, name);
    }
}
