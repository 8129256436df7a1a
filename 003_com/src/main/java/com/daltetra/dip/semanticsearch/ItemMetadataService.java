/*
 * Turns one semantic search hit into the item metadata shown for it, choosing a builder by the
 * hit's indexed type and loading the backing object from the matching DAO with the hit's project
 * key and id. Datasets come from a map the caller supplies instead of a DAO, and tables read their
 * tags from the external catalog store. Agents also get a list of the tools they reference that
 * the caller may read. Every item built here also records whether it belongs to any data
 * collection, using the DataCollectionsByItem the caller passes in, and types outside the handled
 * set end in an IllegalArgumentException.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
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
     * The dataset map, collection lookup and steward map all come from the caller, so the DATASET
     * case does no store read of its own; every other case except TABLE loads its object through a
     * DAO.
     */
    public ItemMetadata.AbstractItemMetadata build(
        AuthCtx authCtx,
        LuceneResponseWrapper.Hit hit,
        Map<String, SerializedDataset> serializedDatasets,
        DataCollectionsByItem dataCollectionsByItem,
        Map<String, String> dataStewardByDataset)
        throws SQLException, IOException {

        // Built from the hit's projectKey and id source fields before the switch; only the
        // DAO-backed cases use it, while DATASET and TABLE ignore it.
        AnyLoc itemLoc = new AnyLoc((String) hit._source.get("projectKey"), (String) hit._source.get("id"));

        return switch (IndexableType.forName(hit._type)) {
            case DATASET -> {
                // The dataset map must be keyed by ItemMetadata.metadataKey; a hit whose key is
                // absent is rejected rather than skipped, which fails the whole call.
                String key = ItemMetadata.metadataKey(hit);
                SerializedDataset sd = serializedDatasets.get(key);
                if (sd == null) {
                    throw new IllegalArgumentException("Dataset not found for semantic search hit " + hit._id);
                }
                // The steward is looked up by the dataset's full name, so a dataset with no entry
                // in the steward map passes null.
                yield ItemMetadata.fromDataset(
                    sd,
                    dataStewardByDataset.get(sd.getFullName()),
                    dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.DATASET, sd.projectKey, sd.name));
            }
            case TABLE -> {
                // Table hits are described by the hit itself; tags come from the external catalog
                // metadata only when the hit carries enough fields to form a key, otherwise the
                // list stays empty.
                DatabaseObjectKey tableKey = extractTableKey(hit);
                List<String> tags = List.of();

                if (tableKey != null) {
                    ExternalCatalogInternalDB.ExternalTableDSSMetadata tableMetadata = externalTableDAO.getDSSMetadata(tableKey);

                    // Both a missing metadata record and a null tag list keep the empty default.
                    if (tableMetadata != null && tableMetadata.tags != null) {
                        tags = tableMetadata.tags;
                    }
                }

                yield ItemMetadata.fromTable(hit, tags);
            }
            case AGENT_TOOL -> {
                yield ItemMetadata.fromAgentTool(
                    agentToolsDAO.getMandatoryUnsafe(itemLoc),
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.AGENT_TOOL,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()));
            }
            case AGENT -> {
                // The saved model is loaded once and used both for the agent's own metadata and to
                // derive its tool list.
                SavedModel savedModel = savedModelsDAO.getMandatoryUnsafe(itemLoc);

                yield ItemMetadata.fromAgent(
                    savedModel,
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.AGENT,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()),
                    buildReadableAgentTools(authCtx, savedModel));
            }
            case SAVED_MODEL -> {
                yield ItemMetadata.fromSavedModel(
                    savedModelsDAO.getMandatoryUnsafe(itemLoc),
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.SAVED_MODEL,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()));
            }
            case FINE_TUNED_MODEL -> {
                yield ItemMetadata.fromFineTunedModel(
                    savedModelsDAO.getMandatoryUnsafe(itemLoc),
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.FINE_TUNED_MODEL,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()));
            }
            case MANAGED_FOLDER -> {
                yield ItemMetadata.fromManagedFolder(
                    managedFolderDAO.getMandatoryUnsafe(itemLoc),
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.MANAGED_FOLDER,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()));
            }
            case AGENT_SKILL -> {
                yield ItemMetadata.fromAgentSkill(
                    agentSkillsDAO.getMandatoryUnsafe(itemLoc),
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.AGENT_SKILL,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()));
            }
            case SEMANTIC_MODEL -> {
                yield ItemMetadata.fromSemanticModel(
                    semanticModelsDAO.getMandatoryUnsafe(itemLoc),
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.SEMANTIC_MODEL,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()));
            }
            case KNOWLEDGE_BANK -> {
                yield ItemMetadata.fromKnowledgeBank(
                    retrievableKnowledgeDAO.getMandatoryUnsafe(itemLoc),
                    dataCollectionsByItem.isItemInAnyDataCollection(
                        IndexableType.KNOWLEDGE_BANK,
                        itemLoc.getProjectKey(),
                        itemLoc.getId()));
            }
            // Reached for any IndexableType constant not listed above.
            default -> throw new IllegalArgumentException("Unsupported semantic search type " + hit._type);
        };
    }

    /**
     * Collects the tool references of the agent's active or latest inline version, turns them into
     * canonical names and returns summaries only for tools the caller can read and that resolve to
     * a tool. A missing version, a null model type, missing settings or an unsupported agent type
     * each yield an empty list.
     */
    private List<ItemMetadata.AgentToolSummary> buildReadableAgentTools(AuthCtx authCtx, SavedModel savedModel)
        throws IOException {
        SavedModel.SavedModelInlineVersion activeVersion =
            SavedModelsAgentsBaseService.getActiveOrLatestInlineVersion(savedModel);
        if (activeVersion == null || savedModel.savedModelType == null) {
            return List.of();
        }

        // The insertion-ordered set keeps the first occurrence of each raw reference and drops
        // repeated identical strings.
        Set<String> toolRefs = new LinkedHashSet<>();

        // Only these two agent kinds carry tool references; every other saved model type returns
        // an empty list.
        switch (savedModel.savedModelType) {
            case TOOLS_USING_AGENT -> {
                if (activeVersion.toolsUsingAgentSettings == null || activeVersion.toolsUsingAgentSettings.tools == null) {
                    return List.of();
                }
                for (SavedModel.UsedTool usedTool : activeVersion.toolsUsingAgentSettings.tools) {
                    // Disabled tools and blank references contribute nothing.
                    if (usedTool.disabled || StringUtils.isBlank(usedTool.toolRef)) {
                        continue;
                    }
                    toolRefs.add(usedTool.toolRef);
                }
            }
            case STRUCTURED_AGENT -> {
                if (activeVersion.structuredAgentSettings == null || activeVersion.structuredAgentSettings.blocks == null) {
                    return List.of();
                }
                for (SavedModel.BlocksGraphBlock block : activeVersion.structuredAgentSettings.blocks) {
                    // Blocks that cannot use tools are ignored, and within tool-using blocks only
                    // explicit tool references with a non-blank ref are kept; other reference
                    // types are dropped.
                    if (!(block instanceof SavedModel.ToolUsingBlock)) {
                        continue;
                    }
                    List<? extends SavedModel.BlockGraphTool> blockToolRefs = ((SavedModel.ToolUsingBlock) block).getToolRefs();
                    if (blockToolRefs == null) {
                        continue;
                    }
                    for (SavedModel.BlockGraphTool toolRef : blockToolRefs) {
                        if (toolRef == null) {
                            continue;
                        }
                        if (toolRef.type != SavedModel.BlockGraphTool.Type.EXPLICIT_TOOL) {
                            continue;
                        }
                        if (StringUtils.isBlank(toolRef.toolRef)) {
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

        // Toolrefs can be expressed in different formats, we convert everything to a canonical representation
        // to avoid duplicates.
        Set<String> resolvedToolRefs = new LinkedHashSet<>();
        for (String toolRef : toolRefs) {
            // Relative refs are resolved against the agent's own project. For example, two
            // distinct raw strings that resolve to the same full name become one entry, placed
            // where the first of them was.
            resolvedToolRefs.add(AnyLoc.resolveSmart(savedModel.projectKey, toolRef).getFullName());
        }

        List<ItemMetadata.AgentToolSummary> agentTools = new ArrayList<>();
        for (String toolRef : resolvedToolRefs) {
            // The canonical full name is parsed back into a location for the access check and the
            // lookup.
            AnyLoc toolLoc = AnyLoc.resolveFull(toolRef);
            // Access is checked per tool for the caller, with the agent's project passed as
            // context; a denied tool is logged and left out without failing the build.
            if (!projectsService.hasTaggableObjectReadUseAccess(
                authCtx,
                ITaggingService.TaggableType.AGENT_TOOL,
                toolLoc,
                savedModel.projectKey)) {
                logger.info("Skipping unreadable agent tool "
                    + toolLoc.getFullName()
                    + " while building semantic search metadata for agent "
                    + savedModel.id
                    + " in project "
                    + savedModel.projectKey);
                continue;
            }
            // A reference that passes the access check but finds no tool is skipped without
            // logging.
            AgentTool agentTool = agentToolsDAO.getOrNullUnsafe(toolLoc);
            if (agentTool == null) {
                continue;
            }
            agentTools.add(new ItemMetadata.AgentToolSummary(agentTool.id, agentTool.projectKey, agentTool.name, agentTool.type));
        }

        return agentTools;
    }

    /**
     * Returns null when the hit or its source is missing, or when connection, schema or name is
     * absent; catalog alone may be null and is passed through as it is.
     */
    private static DatabaseObjectKey extractTableKey(LuceneResponseWrapper.Hit tableHit) {
        if (tableHit == null || tableHit._source == null) {
            return null;
        }

        String connection = (String) tableHit._source.get("connection");
        String catalog = (String) tableHit._source.get("catalog");
        String schema = (String) tableHit._source.get("schema");
        String name = (String) tableHit._source.get("name");

        if (connection == null || schema == null || name == null) {
            return null;
        }

        return new DatabaseObjectKey(connection, catalog, schema, name);
    }
}
