/*
 * Defines the "VectorStoreSearch" agent tool: its parameter class and a META descriptor that reads
 * the tool's JSON params, reports the knowledge bank dependency and reranking LLM connections,
 * builds the descriptor and input schema shown to the LLM, and creates a runner. Every META method
 * begins with parseToolParams, which lifts the free-form "filter" object out before typed parsing.
 * toToolParamsJson puts that object back whenever params are rewritten. Knowledge bank lookups
 * happen inside a read transaction that lasts only for the lookup. The descriptor cache key comes
 * from building a runner and taking its kernel description's pool key.
 */
package com.daltetra.dip.agents.tools.vectorstore;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.filtering.SimpleFilter;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.retrieval.BaseVectorStoreQuerySettings;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class VectorStoreQueryTool {
    
    private static DKULogger logger = DKULogger.getLogger("dku.agents.tools.vectorstore");

    /**
     * Tool parameters: the base vector store query settings plus the knowledge bank to search.
     */
    @PyModel
    public static class VectorStoreQueryToolParams extends BaseVectorStoreQuerySettings implements AgentToolParams {
        /**
         * Resolved against the tool's project with AnyLoc.resolveSmart. getDependencies and
         * buildRunner treat a blank value as absent, while checkAccessDependency and
         * getResultingDescriptor test only for null.
         */
        public String knowledgeBankRef;
        public boolean includeMultimodalContent;
        
        // Raw "filter" JSON, kept out of parsing and written back as-is on serialization
        public transient JsonObject rawFilter;
    }
    
    /**
     * Works on a deep copy, so the tool's own params keep their "filter" key. The filter is
     * removed before JSON.parse so its arbitrary structure is never bound to the typed class. A
     * non-object filter, such as a string or an array, becomes null. Null tool.params parses as an
     * empty object, so every field gets its default.
     */
    static VectorStoreQueryToolParams parseToolParams(AgentTool tool) {
        JsonObject paramsJson = tool.params == null ? new JsonObject() : tool.params.deepCopy();
        JsonElement rawFilter = paramsJson.remove("filter");

        VectorStoreQueryToolParams parsedParams = JSON.parse(paramsJson, VectorStoreQueryToolParams.class);
        parsedParams.rawFilter = rawFilter != null && rawFilter.isJsonObject() ? rawFilter.getAsJsonObject() : null;
        return parsedParams;
    }

    /**
     * Maps a column's display name to its metadata key only when the name is non-blank and occurs
     * exactly once. For example, columns named "author", "author" and "year" yield only "year"
     * mapped to its key, because "author" is ambiguous. Keeping only names with a count of 1 also
     * stops toMap from hitting a duplicate key.
     */
    private static Map<String, String> getUniqueMetadataDisplayNameAliases(List<RetrievableKnowledge.Field> metadataColumnsSchema) {
        Map<String, Long> displayNameCounts = metadataColumnsSchema.stream()
                .filter(c -> StringUtils.isNotBlank(c.getName()))
                .collect(Collectors.groupingBy(SchemaColumn::getName, Collectors.counting()));

        return metadataColumnsSchema.stream()
                .filter(c -> StringUtils.isNotBlank(c.getName()) && displayNameCounts.get(c.getName()) == 1L)
                .collect(Collectors.toMap(SchemaColumn::getName, RetrievableKnowledge::getMetadataColumnKey));
    }

    /**
     * A name that is already a metadata key wins. Otherwise a unique display name is translated to
     * its key. Otherwise the name is returned unchanged, so an unknown column later shows type
     * UNKNOWN.
     */
    private static String resolveMetadataColumnKey(String columnName, Map<String, SchemaColumn> metadataColumnsByKey, Map<String, String> uniqueDisplayNameAliases) {
        if (metadataColumnsByKey.containsKey(columnName)) {
            return columnName;
        }
        return uniqueDisplayNameAliases.getOrDefault(columnName, columnName);
    }

    /**
     * Inverse of parseToolParams: rawFilter is transient, so the serializer skips it, and it is
     * re-added here as a deep copy.
     */
    private static JsonObject toToolParamsJson(VectorStoreQueryToolParams params) {
        JsonObject paramsJson = JSON.toJsonObject(params);
        if (params.rawFilter != null) {
            paramsJson.add("filter", params.rawFilter.deepCopy());
        }
        return paramsJson;
    }

    public static final AgentToolMeta META = new AgentToolMeta(false) {

        @Override
        public String getType() {
            return "VectorStoreSearch";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return VectorStoreQueryToolParams.class;
        }
        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            VectorStoreQueryToolParams p = parseToolParams(tool);
            if (StringUtils.isNotBlank(p.knowledgeBankRef)) {
                return Lists.newArrayList(new SavedModel.AgentDependency(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, p.knowledgeBankRef));
            } else {
                return new ArrayList<>();
            }
        }

        @Override
        public Set<String> listConnectionNames(AgentTool tool) {
            VectorStoreQueryToolParams p = parseToolParams(tool);
            Set<String> llmConnections = new HashSet<>();

            if (p == null) {
                return llmConnections;
            }

            if (p.reranking != null && p.reranking.enabled) {
                LLMRemappingUtils.registerConnection(p.reranking.llmId, llmConnections);
            }
            return llmConnections;
        }

        @Override
        public Set<String> listLLMIds(AgentTool tool) {
            // Same condition as listConnectionNames, plus a non-blank LLM id; the result is an
            // immutable set.
            VectorStoreQueryToolParams params = parseToolParams(tool);
            if (params != null && params.reranking != null && params.reranking.enabled
                    && !StringUtils.isBlank(params.reranking.llmId)) {
                return Set.of(params.reranking.llmId);
            }
            return Set.of();
        }

        @Override
        public boolean remapConnections(AgentTool tool, Map<String, String> replacements) {
            VectorStoreQueryToolParams p = parseToolParams(tool);
            if (p != null && p.reranking != null && p.reranking.enabled) {
                LLMRemappingUtils.getNewLLMId(p.reranking.llmId, replacements)
                        .ifPresent(llmId -> p.reranking.llmId = llmId);
                tool.params = toToolParamsJson(p);
                return true;
            }
            return false;
        }

        @Override
        public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws IOException, ForbiddenObjectException {
            VectorStoreQueryToolParams p = parseToolParams(tool);
            if (p.knowledgeBankRef == null) {
                logger.warn("No knowledge bank selected. Skipping access check to dependency.");
            } else {
                AnyLoc kbLoc = AnyLoc.resolveSmart(tool.projectKey, p.knowledgeBankRef);
                ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
                projectsService.failIfLocNotAvailableInProject(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, kbLoc, tool.projectKey);
            }
        }

        @Override
        public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws IOException {
            TransactionContext.assertNoAttachedTransaction();
            VectorStoreQueryToolParams p = parseToolParams(tool);

            ToolDescriptor td = new ToolDescriptor(tool.name);
            td.description = "Searches for relevant documents in the knowledge bank (vector store)";
            if (p.knowledgeBankRef == null) {
                td.description += " (error: no knowledge bank selected).";
                return td;
            }

            RetrievableKnowledgeDAO rkDAO = SpringUtils.getBean(RetrievableKnowledgeDAO.class);
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            RetrievableKnowledge kb = null;
            try (Transaction t = transactionService.beginRead()) {
                kb = rkDAO.getMandatory(AnyLoc.resolveSmart(tool.projectKey, p.knowledgeBankRef));
            }
            // The knowledge bank's name is appended after the fixed sentence, followed by a
            // newline that starts the column list below.
            td.description += " " + kb.name + ".\n";
            td.inputSchema = JsonSchema.newObject("https://daltetra.com/agents/tools/knowledge-banks/lookup/input",
                "Search settings for a knowledge bank");

            td.inputSchema.properties.put("searchQuery", JsonSchema.string("The search query in the knowledge bank / vector store"));
            td.inputSchema.withRequired("searchQuery");
            // The filter argument and the column list are added only when agent-inferred filtering
            // is allowed.
            if (p.allowAgentInferredFiltering) {
                List<RetrievableKnowledge.Field> metadataColumnsSchema = kb.metadataColumnsSchema == null ? List.of() : kb.metadataColumnsSchema;
                List<RetrievableKnowledge.Field> filterableMetadataColumns = metadataColumnsSchema.stream().filter(c -> c.filterable).toList();
                List<String> metadataColumnsNames = filterableMetadataColumns.stream().map(RetrievableKnowledge::getMetadataColumnKey).distinct().toList();
                // Holds every metadata column, not only filterable ones, so configured columns
                // still get their type; on duplicate keys the first column wins.
                Map<String, SchemaColumn> metadataColumnsByName = metadataColumnsSchema.stream().collect(Collectors.toMap(RetrievableKnowledge::getMetadataColumnKey, c -> c, (left, right) -> left));
                Map<String, String> uniqueDisplayNameAliases = getUniqueMetadataDisplayNameAliases(metadataColumnsSchema);

                // Configured column descriptions with a blank name are dropped before use.
                List<BaseVectorStoreQuerySettings.ColumnDescription> configuredColumns = p.columnsDescriptions == null ? List.of() : p.columnsDescriptions.stream()
                        .filter(c -> StringUtils.isNotBlank(c.name))
                        .collect(Collectors.toList());

                // Configured columns replace the default list of filterable keys, and each name is
                // resolved to a metadata key first.
                List<String> filterColumns = configuredColumns.isEmpty() ? metadataColumnsNames : configuredColumns.stream()
                        .map(c -> resolveMetadataColumnKey(c.name, metadataColumnsByName, uniqueDisplayNameAliases))
                        .toList();
                // If two configured entries resolve to the same key, the later description wins. A
                // null description becomes an empty string.
                Map<String, String> configuredDescriptionsByName = configuredColumns.stream()
                        .collect(Collectors.toMap(c -> resolveMetadataColumnKey(c.name, metadataColumnsByName, uniqueDisplayNameAliases), c -> StringUtils.defaultString(c.description), (left, right) -> right));
                // Each column adds one line. For example, key "year" with type BIGINT and
                // description "Publication year" gives "  * year (type: BIGINT) description:
                // Publication year".
                for (String col : filterColumns) {
                    SchemaColumn schemaColumn = metadataColumnsByName.get(col);
                    String columnType = schemaColumn == null ? "UNKNOWN" : String.valueOf(schemaColumn.getType());
                    td.description += "  * " + col + " (type: " + columnType + ")";
                    String description = configuredDescriptionsByName.get(col);
                    td.description += StringUtils.isBlank(description) ? "" : " description: " + description;
                    td.description += "\n";
                }
                // The filter schema is built from the same filterColumns list, so the schema and
                // the description name the same columns. The operators come from the knowledge
                // bank's filter capabilities.
                JsonSchemaElement filter = SimpleFilter.jsonSchemaElement("#/$defs/filter", kb.filterCapabilities.asStrOperators(), filterColumns);
                td.inputSchema.$defs = new HashMap<>();
                td.inputSchema.$defs.put("filter", filter);
                td.inputSchema.properties.put("filter", JsonSchemaElement.ref("#/$defs/filter"));
            }

            // Any extra text meant for the LLM goes last, after a blank line.
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                td.description += "\n\n" + tool.additionalDescriptionForLLM;
            }

            return td;
        }

        @Override
        public String getResultingDescriptorCacheKey(AuthCtx authCtx, String projectKey, AgentTool tool) throws Exception {
            try (AgentToolRunner runner = buildRunner(authCtx, projectKey, tool, false)) {
                VectorStoreQueryToolRunner typedRunner = (VectorStoreQueryToolRunner) runner;
                VectorStoreQueryToolServerKernelDesc kernelDesc = typedRunner.buildKernelDesc();
                return kernelDesc.getPoolKey();
            }
        }

        @Override
        public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) throws Exception {
            TransactionContext.assertNoAttachedTransaction();
            VectorStoreQueryToolParams p = parseToolParams(tool);

            RetrievableKnowledgeDAO rkDAO = SpringUtils.getBean(RetrievableKnowledgeDAO.class);
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            RetrievableKnowledge kb = null;
            try (Transaction t = transactionService.beginRead()) {
                kb = rkDAO.getMandatory(AnyLoc.resolveSmart(tool.projectKey, p.knowledgeBankRef));
            }
            TranslationService ts = SpringUtils.getBean(TranslationService.class);
            String description = ts.translate("AGENT_TOOLS.KB_SEARCH.CONFIRM_QUERY",
                    "I'm about to query knowledge bank <b>" + kb.name + "</b> with the following input.", "name", kb.name) + "\n";
            description += "\n";
            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");
            return new ToolCallDescription(description);
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) throws IOException {
            VectorStoreQueryToolParams p = parseToolParams(tool);

            RetrievableKnowledgeDAO rkDAO = SpringUtils.getBean(RetrievableKnowledgeDAO.class);
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);

            if (StringUtils.isBlank(p.knowledgeBankRef)) {
                throw new IllegalArgumentException("The knowledge bank to use is not specified in the tool");
            }
            RetrievableKnowledge kb = null;
            try (Transaction t = transactionService.beginRead()) {
                kb = rkDAO.getMandatory(AnyLoc.resolveSmart(tool.projectKey, p.knowledgeBankRef));
            }

            Params dkuParams = AbstractSQLConnection.CustomDatabaseProperty.toParams(tool.dkuProperties);
            boolean devMode = dkuParams.getBoolParam("dku.agents.tool.python.devMode", false);

            return new VectorStoreQueryToolRunner((DSSAuthCtx) authCtx, projectKey, kb, tool, p, devKernel, devMode);
        }
    };

}
