/*
 * Checks, without calling any model, that what a saved model's active version depends on can be
 * found and used: LLMs, connections, tools, knowledge banks, sub-agents, code environments and the
 * links between structured-agent blocks. getDiagnostics loads the model and picks a validator for
 * its type. The validators share validateLLM, validateConnection, validateTool,
 * validateKnowledgeBankCodeEnv and validateSelectedEnv. Each load runs inside loadInTransaction,
 * and its outcome, including failure or lack of access, is kept in per-instance caches, so a
 * reference met many times is loaded once. Missing permissions become warnings, while load or
 * configuration failures become errors in the returned InfoMessages.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.agents.external.ExternalAgentSettings;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryTool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryTool.VectorStoreQueryToolParams;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.BlockGraphReactTool;
import com.daltetra.dip.dao.SavedModel.BlockGraphTool;
import com.daltetra.dip.dao.SavedModel.BlocksGraphBlock;
import com.daltetra.dip.dao.SavedModel.CoreLoopBlockExitCondition;
import com.daltetra.dip.dao.SavedModel.RoutingClauseBasedDecision;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.StructuredAgentSettings;
import com.daltetra.dip.dao.SavedModel.StructuredAgentSettings.NextTurnBehaviour;
import com.daltetra.dip.dao.SavedModel.UsedTool;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsConnectionRemapper;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentDependenciesCollector;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

class GenAISavedModelDiagnosticsCollector {

    /**
     * Holds each loaded object by location, or by name for connections, including failed and
     * unauthorized outcomes. A broken reference met twice is therefore loaded once but still
     * reported at each use.
     */
    private static class LoadedObjectsCache {
        private final Map<AnyLoc, LoadedValue<SavedModel>> savedModels = new HashMap<>();
        private final Map<AnyLoc, LoadedValue<AgentTool>> tools = new HashMap<>();
        private final Map<AnyLoc, LoadedValue<RetrievableKnowledge>> knowledgeBanks = new HashMap<>();
        private final Map<String, LoadedValue<DSSConnection>> connections = new HashMap<>();
    }

    /**
     * Holds the result of checking each code environment name. Two selections that resolve to the
     * same name share one existence check.
     */
    private static class ValidationCache {
        private final Map<String, ValidationStatus> codeEnvironment = new HashMap<>();
    }

    /**
     * Result of a check that yields no value; a null error means success.
     */
    private record ValidationStatus(@Nullable String error) {
        /**
         * One shared instance serves every success, since a success carries no state.
         */
        private static final ValidationStatus OK = new ValidationStatus(null);

        private static ValidationStatus ok() {
            return OK;
        }

        private static ValidationStatus ko(String error) {
            return new ValidationStatus(error);
        }

        /**
         * Runs the action with the error text only when the check failed; a success does nothing.
         */
        public void ifKo(Consumer<String> action) {
            if (error != null) {
                action.accept(error);
            }
        }
    }

    /**
     * Three-state load result: ok carries a value and authorized true, ko carries an error text
     * and authorized true, unauthorized carries neither and authorized false. Callers test
     * isUnauthorized and isKo before calling getValue, because getValue and getError throw
     * NoSuchElementException when their field is null.
     */
    private record LoadedValue<T>(@Nullable T value, @Nullable String error, boolean authorized) {
        private static <T> LoadedValue<T> ok(T value) {
            return new LoadedValue<>(value, null, true);
        }

        private static <T> LoadedValue<T> ko(String error) {
            return new LoadedValue<>(null, error, true);
        }

        private static <T> LoadedValue<T> unauthorized() {
            return new LoadedValue<>(null, null, false);
        }

        private boolean isKo() {
            return error != null;
        }

        private boolean isUnauthorized() {
            return !authorized;
        }

        private String getError() {
            if (error == null) {
                throw new NoSuchElementException("No error present");
            }
            return error;
        }

        private T getValue() {
            if (value == null) {
                throw new NoSuchElementException("No value present");
            }
            return value;
        }
    }

    /**
     * Caller identity passed to every access check in loadTool, loadKnowledgeBank, loadSavedModel
     * and loadConnection.
     */
    private final AuthCtx authCtx;
    private final SavedModelsDAO savedModelsDAO;
    private final AgentToolsDAO agentToolsDAO;
    private final RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    private final ConnectionsDAO connectionsDAO;
    private final CodeEnvResolutionService codeEnvResolutionService;
    private final TransactionService transactionService;
    private final CodeEnvSelector codeEnvSelector;
    private final ProjectsService projectsService;
    /**
     * Both caches are plain HashMaps with no eviction that live as long as this instance. A
     * collector keeps answering from the objects as they were first loaded, so later edits are
     * seen only by a new collector.
     */
    private final LoadedObjectsCache loadedObjectsCache = new LoadedObjectsCache();
    private final ValidationCache validationCache = new ValidationCache();

    /**
     * Supplies a new default CodeEnvSelector; the other constructor lets a caller pass its own.
     */
    GenAISavedModelDiagnosticsCollector(AuthCtx authCtx, SavedModelsDAO savedModelsDAO, AgentToolsDAO agentToolsDAO,
            RetrievableKnowledgeDAO retrievableKnowledgeDAO, ConnectionsDAO connectionsDAO,
            CodeEnvResolutionService codeEnvResolutionService,
            TransactionService transactionService, ProjectsService projectsService) {
        this(authCtx, savedModelsDAO, agentToolsDAO, retrievableKnowledgeDAO, connectionsDAO, codeEnvResolutionService,
                transactionService, projectsService, new CodeEnvSelector());
    }

    GenAISavedModelDiagnosticsCollector(AuthCtx authCtx, SavedModelsDAO savedModelsDAO, AgentToolsDAO agentToolsDAO,
            RetrievableKnowledgeDAO retrievableKnowledgeDAO, ConnectionsDAO connectionsDAO,
            CodeEnvResolutionService codeEnvResolutionService,
            TransactionService transactionService, ProjectsService projectsService,
            CodeEnvSelector codeEnvSelector) {
        this.authCtx = authCtx;
        this.savedModelsDAO = savedModelsDAO;
        this.agentToolsDAO = agentToolsDAO;
        this.retrievableKnowledgeDAO = retrievableKnowledgeDAO;
        this.connectionsDAO = connectionsDAO;
        this.codeEnvResolutionService = codeEnvResolutionService;
        this.transactionService = transactionService;
        this.codeEnvSelector = codeEnvSelector;
        this.projectsService = projectsService;
    }

    /**
     * Runs a loader inside the transaction returned by retrieveOrBeginRead, which
     * try-with-resources closes afterwards. Any exception from opening the transaction, from the
     * loader or from closing it becomes a ko holding the message with its causes. Loaders
     * therefore only have to turn permission failures into unauthorized themselves.
     */
    private <T> LoadedValue<T> loadInTransaction(Callable<LoadedValue<T>> loader) {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return loader.call();
        } catch (Exception e) {
            return LoadedValue.ko(ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Inspects the saved model configuration without invoking any LLM. Results are cached only for the lifetime of the
     * collector instance.
     */
    public InfoMessages getDiagnostics(String projectKey, String savedModelId) {
        // This cache is the same one used for models reached through LLM references. A model that
        // was first referenced and is diagnosed afterwards reuses that load, including the access
        // result computed with the project key of whichever lookup came first.
        AnyLoc savedModelLoc = AnyLoc.resolveSmart(projectKey, savedModelId);
        LoadedValue<SavedModel> loadedSavedModel = loadedObjectsCache.savedModels.computeIfAbsent(savedModelLoc,
                loc -> loadSavedModel(loc, projectKey));

        // A new message list is built on every call; only loaded objects and code environment
        // results are reused between calls.
        InfoMessages messages = new InfoMessages();
        // An unauthorized model yields only an access warning, and a failed load yields only an
        // error; the content of the model is not inspected in either case.
        if (loadedSavedModel.isUnauthorized()) {
            addAccessWarning(messages, "saved model", savedModelLoc);
            return messages;
        }
        if (loadedSavedModel.isKo()) {
            addError(messages, "Failed to load saved model", loadedSavedModel.getError());
            return messages;
        }

        return getDiagnosticsOfActiveVersion(loadedSavedModel.getValue(), messages);
    }

    /**
     * Diagnoses each id in turn against the same caches, so models that share dependencies load
     * them once. The LinkedHashMap keeps the input order; a repeated id keeps its first position
     * and holds the result of its last call.
     */
    public Map<String, InfoMessages> getDiagnosticsForSavedModels_NT(String projectKey, List<String> savedModelIds) {
        Map<String, InfoMessages> diagnosticsBySavedModelId = new LinkedHashMap<>();

        for (String savedModelId : savedModelIds) {
            diagnosticsBySavedModelId.put(savedModelId, getDiagnostics(projectKey, savedModelId));
        }
        return diagnosticsBySavedModelId;
    }

    private InfoMessages getDiagnosticsOfActiveVersion(SavedModel savedModel, InfoMessages messages) {
        // Types not compatible with interaction logging and metrics are rejected before any
        // version is read.
        if (!savedModel.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()) {
            addError(messages, "Saved model type is not supported",
                    String.format("Saved model %s has unsupported type %s for LLM health checks.", savedModel.id,
                            savedModel.savedModelType));
            return messages;
        }

        // Any failure not handled inside a validator is reported as a single "Saved model
        // configuration is invalid" error, and messages added before the failure are kept. This
        // includes a ClassCastException when the active version is not an inline version, and a
        // null settings object dereferenced by a validator that has no catch of its own.
        try {
            SavedModelInlineVersion version = (SavedModelInlineVersion) savedModel.getVersion(savedModel.activeVersion).orElse(null);
            if (version == null) {
                addError(messages, "Active version is missing",
                        "Saved model " + savedModel.id + " has no active inline version.");
                return messages;
            } else {
                // Guardrails are checked for every supported type before the type-specific checks,
                // so their messages come first in the list.
                validateGuardrailsDependencies(savedModel.projectKey, version.guardrailsPipelineSettings, messages);

                // Each case checks only the dependencies its type uses; the default branch reports
                // a compatible type for which no static check exists here.
                switch (savedModel.savedModelType) {
                case PYTHON_AGENT ->
                    validatePythonAgent(savedModel.projectKey, version, messages);
                case PLUGIN_AGENT ->
                    validatePluginAgentLLMs(savedModel.projectKey, version, messages);
                case TOOLS_USING_AGENT ->
                    validateToolsUsingAgent(savedModel, version, messages);
                case STRUCTURED_AGENT ->
                    validateStructuredAgent(savedModel, version, messages);
                case EXTERNAL_AGENT ->
                    validateExternalAgent(version, messages);
                case RETRIEVAL_AUGMENTED_LLM ->
                    validateRag(savedModel.projectKey, version, messages);
                default ->
                    addError(messages, "Saved model type is not supported",
                            "Saved model " + savedModel.id + " cannot be statically health-checked.");
                }
            }
        } catch (Exception e) {
            addError(messages, "Saved model configuration is invalid", ExceptionUtils.getMessageWithCauses(e));
        }
        return messages;
    }

    /**
     * The Python agent has no LLM to check here; only its selected code environment is resolved
     * and checked for existence.
     */
    private void validatePythonAgent(String projectKey, SavedModelInlineVersion version, InfoMessages messages) {
        validatePythonRecipeCodeEnv(projectKey, version.pythonAgentSettings.codeEnvSelection, "Python agent", messages);
    }

    /**
     * Stops at the first missing piece, in this order: type, config, connection support,
     * connection name. At most one configuration error is reported, and the connection itself is
     * checked only when all four are present.
     */
    private void validateExternalAgent(SavedModelInlineVersion version, InfoMessages messages) {
        ExternalAgentSettings settings = version.externalAgentSettings;
        if (settings == null || StringUtils.isBlank(settings.externalAgentType)) {
            addError(messages, "External agent configuration is invalid", "External agent type is not configured.");
            return;
        }

        if (settings.config == null) {
            addError(messages, "External agent configuration is invalid", "External agent configuration is missing.");
            return;
        }

        if (!settings.config.supportsConnection()) {
            addError(messages, "External agent configuration is invalid",
                    "External agent configuration should hold a connection.");
            return;
        }

        String connectionName = settings.config.getConnectionName();
        if (StringUtils.isBlank(connectionName)) {
            addError(messages, "External agent configuration is invalid", "External agent has no connection selected.");
            return;
        }

        validateConnection(connectionName, "External agent", messages);
    }

    /**
     * Each LLM id and connection name collected from the guardrails settings is checked on its
     * own. A connection name that appears again hits the connection cache instead of loading
     * again, but still adds its message again.
     */
    private void validateGuardrailsDependencies(String projectKey, GuardrailsPipelineSettings settings,
            InfoMessages messages) {
        for (String llmId : GuardrailsConnectionRemapper.collectLLMIds(settings)) {
            validateLLM(projectKey, llmId, "Guardrails", messages);
        }

        for (String connectionName : GuardrailsConnectionRemapper.collectConnections(settings)) {
            validateConnection(connectionName, "Guardrails", messages);
        }
    }

    /**
     * Collects the LLM references that the plugin agent type's declared parameters hold in the
     * version's config, and checks each non-null one under a context naming its parameter. Any
     * failure while resolving the type or collecting the references becomes a single "Plugin agent
     * configuration is invalid" error.
     */
    private void validatePluginAgentLLMs(String projectKey, SavedModelInlineVersion version, InfoMessages messages) {
        try {
            CustomAgentMeta meta = AgentTypesRegistry.getMeta(version.pluginAgentType);
            CustomAgentDependenciesCollector.collectLlmDependencies(meta.getAgentDesc().params, version.pluginAgentConfig)
                    .forEach((parameterName, llmRef) -> {
                        if (llmRef != null) {
                            validateLLM(projectKey, llmRef, "Plugin agent parameter " + parameterName, messages);
                        }
                    });
        } catch (Exception e) {
            addError(messages, "Plugin agent configuration is invalid", ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Checks the code environment selected for LLM agents, then the agent's LLM, then each
     * enabled, non-null tool. A null tool list skips only the tool checks.
     */
    private void validateToolsUsingAgent(SavedModel savedModel, SavedModelInlineVersion version, InfoMessages messages) {
        validateSelectedEnv(codeEnvSelector::selectForLLMAgent, "Visual agent", messages);
        validateLLM(savedModel.projectKey, version.toolsUsingAgentSettings.llmId, "Visual agent", messages);
        if (version.toolsUsingAgentSettings.tools == null) return;
        for (UsedTool tool : version.toolsUsingAgentSettings.tools) {
            if (tool != null && !tool.disabled) {
                validateTool(savedModel.projectKey, tool.toolRef, messages);
            }
        }
    }

    /**
     * Block ids must be collected before any starting id or link is checked, since every reference
     * is tested against that set.
     */
    private void validateStructuredAgent(SavedModel savedModel, SavedModelInlineVersion version, InfoMessages messages) {
        StructuredAgentSettings settings = version.structuredAgentSettings;
        validateSelectedEnv(() -> codeEnvSelector.selectForAdvancedLLMAgent(savedModel.projectKey, settings.codeEnvSelection),
                "Structured agent", messages);

        // Example: blocks with ids "a", "b" and "a" give the set {a, b} and one duplicate-id
        // error.
        Set<String> validBlockIds = collectValidBlockIds(settings.blocks, messages);
        validateRequiredBlockId(settings.startingBlockId, validBlockIds, "Structured agent startingBlockId", messages);
        validateOptionalBlockId(settings.preChainHeadBlockId, validBlockIds,
                "Structured agent preChainHeadBlockId", messages);
        validateOptionalBlockId(settings.postChainHeadBlockId, validBlockIds,
                "Structured agent postChainHeadBlockId", messages);

        // The smart next-turn LLM is needed only in SMART mode; other modes skip this check.
        if (settings.nextTurnBehaviour == NextTurnBehaviour.SMART) {
            validateLLM(savedModel.projectKey, settings.nextTurnSmartModeLLMId,
                    "Structured agent smart next turn", messages);
        }

        // A null block list counts as empty and null blocks are skipped. The instanceof tests are
        // independent rather than exclusive, so a block of several matching kinds gets every
        // matching check.
        for (BlocksGraphBlock block : settings.blocks == null ? List.<BlocksGraphBlock>of() : settings.blocks) {
            if (block == null)
                continue;
            String context = "Structured agent block " + block.id;
            // The LLM is checked only when the block reports it in use, so an unused blank LLM id
            // raises no error.
            if (block instanceof SavedModel.LLMBlock llmBlock && llmBlock.isLlmInUse()) {
                validateLLM(savedModel.projectKey, llmBlock.getLlmId(), context, messages);
            }
            if (block instanceof SavedModel.ToolUsingBlock toolUsingBlock) {
                validateStructuredBlockTools(savedModel.projectKey, toolUsingBlock, context, messages);
            }
            if (block instanceof SavedModel.DelegateToOtherAgentBlock delegateBlock) {
                validateAgentReference(savedModel.projectKey, delegateBlock.agentRef, context, messages);
            }
            validateStructuredBlockLinks(block, validBlockIds, messages);
        }
    }

    /**
     * A blank sub-agent id is an error of its own. Otherwise the id is wrapped as an LLM reference
     * so the same saved model and connection checks as any other model reference apply.
     */
    private void validateAgentReference(String projectKey, String agentRef, String context, InfoMessages messages) {
        if (StringUtils.isBlank(agentRef)) {
            addError(messages, "Sub-agent is unavailable", context + " has no sub-agent selected.");
        } else {
            validateLLM(projectKey, LLMStructuredRef.forAgentSavedModel(agentRef), context, messages);
        }
    }

    /**
     * Explicit tools are loaded and checked as tools. Sub-agent entries are checked only when the
     * entry is a BlockGraphReactTool, and entries of any other type are left unchecked.
     */
    private void validateStructuredBlockTools(String projectKey, SavedModel.ToolUsingBlock toolUsingBlock,
            String context, InfoMessages messages) {
        for (BlockGraphTool toolRef : toolUsingBlock.getToolRefs()) {
            if (toolRef == null) {
                continue;
            } else if (toolRef.type == BlockGraphTool.Type.EXPLICIT_TOOL) {
                validateTool(projectKey, toolRef.toolRef, messages);
            } else if (toolRef instanceof BlockGraphReactTool reactTool
                    && toolRef.type == BlockGraphTool.Type.SUB_AGENT) {
                validateAgentReference(projectKey, reactTool.agentId, context, messages);
            }
        }
    }

    /**
     * Builds the set of ids that links may point to. Blank ids are reported and left out of the
     * set; a duplicate id is reported once for each extra occurrence and kept once.
     */
    private static Set<String> collectValidBlockIds(@Nullable List<BlocksGraphBlock> blocks, InfoMessages messages) {
        Set<String> validBlockIds = new HashSet<>();
        if (blocks == null) {
            return validBlockIds;
        }
        for (BlocksGraphBlock block : blocks) {
            if (block == null) {
                continue;
            } else if (StringUtils.isBlank(block.id)) {
                addError(messages, "Structured agent configuration is invalid",
                        "Structured agent contains a block without an id.");
            } else if (!validBlockIds.add(block.id)) {
                addError(messages, "Structured agent configuration is invalid",
                        "Structured agent contains duplicate block id: " + block.id + ".");
            }
        }
        return validBlockIds;
    }

    /**
     * A required id must be non-blank and must also pass the known-id test. The optional variant
     * accepts blank ids.
     */
    private static void validateRequiredBlockId(String blockId, Set<String> validBlockIds, String context,
            InfoMessages messages) {
        if (StringUtils.isBlank(blockId)) {
            addError(messages, "Structured agent configuration is invalid", context + " is not set.");
        } else {
            validateOptionalBlockId(blockId, validBlockIds, context, messages);
        }
    }

    private static void validateOptionalBlockId(@Nullable String blockId, Set<String> validBlockIds,
            String context, InfoMessages messages) {
        // Example: a startingBlockId of "x" with blocks "a" and "b" gives "Structured agent
        // startingBlockId references an unknown block: x.", while a null or blank id gives no
        // message here.
        if (StringUtils.isNotBlank(blockId) && !validBlockIds.contains(blockId)) {
            addError(messages, "Structured agent configuration is invalid",
                    context + " references an unknown block: " + blockId + ".");
        }
    }

    /**
     * Checks every outgoing link of one block according to its kind. Targets are only checked to
     * exist; cycles and unreachable blocks are not looked for.
     */
    private static void validateStructuredBlockLinks(BlocksGraphBlock block, Set<String> validBlockIds,
            InfoMessages messages) {
        String context = "Structured agent block " + block.id;
        if (block instanceof SavedModel.BasicLinearBlock linearBlock) {
            validateOptionalBlockId(linearBlock.getSingleNextBlock(), validBlockIds, context + " nextBlock", messages);
        }
        if (block instanceof SavedModel.CoreLoopBlock coreLoopBlock) {
            validateOptionalBlockId(coreLoopBlock.defaultNextBlock, validBlockIds, context + " defaultNextBlock", messages);
            if (coreLoopBlock.exitConditions != null) {
                for (CoreLoopBlockExitCondition exitCondition : coreLoopBlock.exitConditions) {
                    if (exitCondition != null) {
                        validateOptionalBlockId(exitCondition.nextBlock, validBlockIds,
                                context + " exitCondition.nextBlock", messages);
                    }
                }
            }
        }
        if (block instanceof SavedModel.RoutingBlock routingBlock) {
            validateOptionalBlockId(routingBlock.defaultNextBlock, validBlockIds,
                    context + " defaultNextBlockIfNoClauseMatch", messages);
            if (routingBlock.clausesBasedDecisions != null) {
                for (RoutingClauseBasedDecision decision : routingBlock.clausesBasedDecisions) {
                    if (decision != null) {
                        validateOptionalBlockId(decision.nextBlock, validBlockIds,
                                context + " clausesBasedDecisions.nextBlock", messages);
                    }
                }
            }
            // Dispatch values name target blocks only in LLM dispatch mode, so the list is ignored
            // in every other mode.
            if (routingBlock.routingMode == SavedModel.RoutingBlock.RoutingMode.LLM_DISPATCH
                    && routingBlock.resultDispatch != null) {
                for (SimpleKeyValue dispatch : routingBlock.resultDispatch) {
                    if (dispatch != null) {
                        validateOptionalBlockId(dispatch.value, validBlockIds,
                                context + " resultDispatch", messages);
                    }
                }
            }
            // Expression-based target lists are checked only in expression dispatch mode.
            if (routingBlock.routingMode == SavedModel.RoutingBlock.RoutingMode.EXPRESSION_DISPATCH) {
                validateOptionalBlockIds(routingBlock.validNextBlocksFromExpression, validBlockIds,
                        context + " validNextBlocksFromExpression", messages);
            }
        }
        if (block instanceof SavedModel.ParallelBlock parallelBlock) {
            validateOptionalBlockIds(parallelBlock.blockIds, validBlockIds, context + " blockIds", messages);
            validateOptionalBlockId(parallelBlock.nextBlock, validBlockIds, context + " nextBlock", messages);
        }
        // The repeated block is required, while nextBlock may be left empty.
        if (block instanceof SavedModel.ForEachBlock forEachBlock) {
            validateRequiredBlockId(forEachBlock.blockIdToRepeat, validBlockIds,
                    context + " blockIdToRepeat", messages);
            validateOptionalBlockId(forEachBlock.nextBlock, validBlockIds, context + " nextBlock", messages);
        }
        if (block instanceof SavedModel.PythonCodeBlock pythonCodeBlock) {
            validateOptionalBlockId(pythonCodeBlock.defaultNextBlock, validBlockIds, context + " defaultNextBlock", messages);
            validateOptionalBlockIds(pythonCodeBlock.validNextBlocksFromCode, validBlockIds,
                    context + " validNextBlocksFromCode", messages);
        }
        if (block instanceof SavedModel.CustomBlock customBlock) {
            validateOptionalBlockId(customBlock.defaultNextBlock, validBlockIds, context + " defaultNextBlock", messages);
            validateOptionalBlockIds(customBlock.validNextBlocks, validBlockIds, context + " validNextBlocks", messages);
        }
        // A reflection block must name its generator; the pass and fail targets are optional.
        if (block instanceof SavedModel.ReflectionBlock reflectionBlock) {
            validateRequiredBlockId(reflectionBlock.generatorBlockId, validBlockIds,
                    context + " generatorBlockId", messages);
            validateOptionalBlockId(reflectionBlock.nextBlockIfPass, validBlockIds, context + " nextBlockIfPass", messages);
            validateOptionalBlockId(reflectionBlock.nextBlockIfFail, validBlockIds, context + " nextBlockIfFail", messages);
        }
    }

    /**
     * A null list means no links. Each entry goes through the optional check, so blank entries are
     * ignored.
     */
    private static void validateOptionalBlockIds(@Nullable List<String> blockIds, Set<String> validBlockIds,
            String context, InfoMessages messages) {
        if (blockIds == null) {
            return;
        }
        for (String blockId : blockIds) {
            validateOptionalBlockId(blockId, validBlockIds, context, messages);
        }
    }

    /**
     * Checks the RAG LLM and the RAG's own guardrails, on top of the version-level guardrails
     * already checked. It then checks the guardrails models and the reranker only when they are
     * enabled, and the knowledge bank last.
     */
    private void validateRag(String projectKey, SavedModelInlineVersion version, InfoMessages messages) {
        validateLLM(projectKey, version.ragllmSettings.llmId, "Retrieval-augmented LLM", messages);
        validateGuardrailsDependencies(projectKey, version.ragllmSettings.guardrailsPipelineSettings, messages);
        // With guardrails enabled, both the embedding model and the guardrails LLM must be set;
        // validateLLM reports a blank id as not configured.
        if (version.ragllmSettings.hasGuardrailsEnabled()) {
            validateLLM(projectKey, version.ragllmSettings.ragSpecificGuardrails.embeddingModelId,
                    "Retrieval-augmented LLM guardrails embedding model", messages);
            validateLLM(projectKey, version.ragllmSettings.ragSpecificGuardrails.llmId,
                    "Retrieval-augmented LLM guardrails", messages);
        }
        if (version.ragllmSettings.reranking != null && version.ragllmSettings.reranking.enabled) {
            validateLLM(projectKey, version.ragllmSettings.reranking.llmId,
                    "Retrieval-augmented LLM reranker", messages);
        }
        validateKnowledgeBankCodeEnv(projectKey, version.ragllmSettings.kbRef, "Knowledge bank", messages);
    }

    /**
     * A blank reference is reported without any load. Otherwise the tool is cached by resolved
     * location, so the project key of the first lookup decides the access result for later ones.
     */
    private void validateTool(String projectKey, String toolRef, InfoMessages messages) {
        if (StringUtils.isBlank(toolRef)) {
            addError(messages, "Tool is unavailable", "No tool is selected.");
            return;
        }

        AnyLoc toolLoc = AnyLoc.resolveSmart(projectKey, toolRef);
        LoadedValue<AgentTool> tool = loadedObjectsCache.tools.computeIfAbsent(toolLoc, loc -> loadTool(loc, projectKey));
        if (tool.isUnauthorized()) {
            addAccessWarning(messages, "tool", toolLoc);
            return;
        }
        if (tool.isKo()) {
            addError(messages, "Tool is unavailable", tool.getError());
            return;
        }

        // Only a loaded, authorized tool has its own dependencies inspected.
        validateTool(tool.getValue(), messages);
    }

    /**
     * Without a registered meta the tool's LLMs and connections cannot be listed, so a warning
     * replaces all further checks of this tool.
     */
    private void validateTool(AgentTool tool, InfoMessages messages) {
        try {
            AgentToolMeta meta = AgentToolsRegistry.findMeta(tool.type);
            if (meta == null) {
                messages.addMessage(InfoMessage.warning("Tool type is unavailable",
                        "Tool " + tool.name + " cannot be statically inspected because its type is unavailable."));
                return;
            }

            // validateSelectedEnv already turns selector failures into messages, so this catch
            // only sees an UnsupportedOperationException thrown by tool.getCodeEnvSelection()
            // itself.
            try {
                validatePythonRecipeCodeEnv(tool.projectKey, tool.getCodeEnvSelection(), "Tool " + tool.name, messages);
            } catch (UnsupportedOperationException ignored) {
                // Some tools are not backed by Python recipes.
            }
            // Vector store query tools also depend on a knowledge bank, which is checked through
            // its code environment and connection.
            if (VectorStoreQueryTool.META.getType().equals(tool.type)) {
                VectorStoreQueryToolParams params = tool.getParamsCopyAs(VectorStoreQueryToolParams.class);
                validateKnowledgeBankCodeEnv(tool.projectKey, params.knowledgeBankRef, "Vector Store Search tool " + tool.name, messages);
            }

            // The meta lists the LLM ids and connection names the tool's configuration uses. A
            // failure from the meta or from the params copy ends the checks of this tool with one
            // "Tool is unavailable" error.
            for (String llmId : meta.listLLMIds(tool)) {
                validateLLM(tool.projectKey, llmId, "Tool " + tool.name, messages);
            }
            for (String connectionName : meta.listConnectionNames(tool)) {
                validateConnection(connectionName, "Tool " + tool.name, messages);
            }
        } catch (Exception e) {
            addError(messages, "Tool is unavailable", ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * The tool is read before the access checks, so a failed read becomes a ko. A
     * DKUSecurityException from the read-use check, or from the type's dependency check when a
     * meta exists, becomes unauthorized.
     */
    private LoadedValue<AgentTool> loadTool(AnyLoc toolLoc, String contextProjectKey) {
        return loadInTransaction(() -> {
            AgentTool tool = agentToolsDAO.getMandatoryUnsafe(toolLoc);
            try {
                projectsService.failIfNoAgentToolReadUseAccess(authCtx, toolLoc, contextProjectKey);
                AgentToolMeta meta = AgentToolsRegistry.findMeta(tool.type);
                if (meta != null) {
                    meta.checkAccessDependency(authCtx, tool);
                }
            } catch (DKUSecurityException e) {
                return LoadedValue.unauthorized();
            }
            return LoadedValue.ok(tool);
        });
    }

    /**
     * A blank id is reported as not configured. decodeId runs outside the try of the overload
     * below, so a failure while decoding reaches the caller's own handler.
     */
    private void validateLLM(String projectKey, String llmId, String context, InfoMessages messages) {
        if (StringUtils.isBlank(llmId)) {
            addError(messages, "LLM is not configured", context + " has no LLM selected.");
            return;
        }

        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
        validateLLM(projectKey, llmRef, context, messages);
    }

    /**
     * Project-bound references are also checked as saved model references. The connection is then
     * checked whenever one is named, and is required only for types outside requiresConnection's
     * exceptions.
     */
    private void validateLLM(String projectKey, LLMStructuredRef llmRef, String context, InfoMessages messages) {
        try {
            if (llmRef.isProjectBound()) {
                validateSavedModelReference(projectKey, llmRef.savedModelSmartId, llmRef.savedModelVersionId,
                        context, messages);
            }
            // Example: a SAVED_MODEL_AGENT reference without a connection gives no message, while
            // a reference of any other non-RAG type with a blank connection gives "has no
            // connection selected".
            if (requiresConnection(llmRef) && StringUtils.isBlank(llmRef.connection)) {
                addError(messages, "LLM is not configured", context + " has no connection selected.");
            } else if (StringUtils.isNotBlank(llmRef.connection)) {
                validateConnection(llmRef.connection, context, messages);
            }
        } catch (Exception e) {
            addError(messages, "LLM is unavailable", context + ": " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * SAVED_MODEL_AGENT and RETRIEVAL_AUGMENTED references are the only ones that may lack a
     * connection.
     */
    private static boolean requiresConnection(LLMStructuredRef llmRef) {
        return switch (llmRef.type) {
        case SAVED_MODEL_AGENT, RETRIEVAL_AUGMENTED -> false;
        default -> true;
        };
    }

    /**
     * Cached by connection name. The access warning names the connection without the context,
     * while load errors are prefixed with the context.
     */
    private void validateConnection(String connectionName, String context, InfoMessages messages) {
        LoadedValue<DSSConnection> loadedConnection = loadedObjectsCache.connections.computeIfAbsent(connectionName,
                this::loadConnection);
        if (loadedConnection.isUnauthorized()) {
            addAccessWarning(messages, "connection", connectionName);
        } else if (loadedConnection.isKo()) {
            addError(messages, "Connection is unavailable", context + ": " + loadedConnection.getError());
        }
    }

    /**
     * Confirms the referenced model loads, is accessible and has the requested version, where a
     * null versionId means the model's active version. A failed load or a missing version is
     * thrown to the local catch, so both share one message with the context prefix.
     */
    private void validateSavedModelReference(String projectKey, String smId, @Nullable String versionId, String context,
            InfoMessages messages) {
        try {
            if (StringUtils.isBlank(smId)) {
                addError(messages, "LLM is not configured", context + " has no LLM selected.");
                return;
            }

            AnyLoc savedModelLoc = AnyLoc.resolveSmart(projectKey, smId);
            LoadedValue<SavedModel> loadedSavedModel = loadedObjectsCache.savedModels.computeIfAbsent(savedModelLoc,
                    loc -> loadSavedModel(loc, projectKey));
            if (loadedSavedModel.isUnauthorized()) {
                addAccessWarning(messages, "saved model", savedModelLoc);
                return;
            }
            if (loadedSavedModel.isKo()) {
                throw new IllegalArgumentException(loadedSavedModel.getError());
            }

            SavedModel sm = loadedSavedModel.getValue();
            // Example: with versionId null and an active version "v2", the check is that "v2"
            // exists.
            String resolvedVersionId = versionId == null ? sm.activeVersion : versionId;
            if (sm.getVersion(resolvedVersionId).isEmpty()) {
                throw new IllegalArgumentException("Saved model " + sm.id + " has no inline version " + resolvedVersionId + ".");
            }
        } catch (Exception e) {
            String details = ExceptionUtils.getMessageWithCauses(e);
            addError(messages, "Saved model is unavailable", context + ": " + details);
        }
    }

    private void validatePythonRecipeCodeEnv(String projectKey, CodeEnvSelection selection, String context,
            InfoMessages messages) {
        validateSelectedEnv(() -> codeEnvSelector.selectForPythonRecipe(projectKey, selection), context, messages);
    }

    /**
     * A blank reference is an error and nothing is loaded; otherwise the bank is loaded once per
     * resolved location.
     */
    private void validateKnowledgeBankCodeEnv(String projectKey, String knowledgeBankRef, String context,
            InfoMessages messages) {
        if (StringUtils.isBlank(knowledgeBankRef)) {
            addError(messages, "Knowledge bank is unavailable", context + ": " + "No knowledge bank is selected.");
            return;
        }

        AnyLoc knowledgeBankLoc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
        LoadedValue<RetrievableKnowledge> kb = loadedObjectsCache.knowledgeBanks.computeIfAbsent(knowledgeBankLoc,
                loc -> loadKnowledgeBank(loc, projectKey));
        if (kb.isUnauthorized()) {
            addAccessWarning(messages, "knowledge bank", knowledgeBankLoc);
        } else if (kb.isKo()) {
            addError(messages, "Knowledge bank is unavailable", context + ": " + kb.getError());
        } else {
            RetrievableKnowledge knowledgeBank = kb.getValue();
            // The bank's own project key is used for its code environment, and that key may differ
            // from the referring project.
            validatePythonRecipeCodeEnv(knowledgeBank.projectKey, knowledgeBank.getCodeEnvSelection(), context, messages);
            if (StringUtils.isNotBlank(knowledgeBank.connection)) {
                validateConnection(knowledgeBank.connection, context, messages);
            }
        }
    }

    /**
     * As with tools, a failed read becomes a ko and only a DKUSecurityException from the access
     * check becomes unauthorized.
     */
    private LoadedValue<RetrievableKnowledge> loadKnowledgeBank(AnyLoc knowledgeBankLoc, String contextProjectKey) {
        return loadInTransaction(() -> {
            RetrievableKnowledge retrievableKnowledge = retrievableKnowledgeDAO.getMandatoryUnsafe(knowledgeBankLoc);
            try {
                projectsService.failIfNoRetrievableKnowledgeReadUseAccess(authCtx, knowledgeBankLoc, contextProjectKey);
            } catch (DKUSecurityException e) {
                return LoadedValue.unauthorized();
            }
            return LoadedValue.ok(retrievableKnowledge);
        });
    }

    /**
     * Loads by name with the caller's identity. Only a connection that is not freely usable by the
     * caller becomes unauthorized; any exception from the lookup becomes a ko.
     */
    private LoadedValue<DSSConnection> loadConnection(String connectionName) {
        return loadInTransaction(() -> {
            DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (!connection.isFreelyUsableBy(authCtx)) {
                return LoadedValue.unauthorized();
            }
            return LoadedValue.ok(connection);
        });
    }

    /**
     * The callable lets each caller choose the selector. The environment name is resolved again on
     * every call, and only the existence check for that name is cached.
     */
    private void validateSelectedEnv(Callable<String> envNameCallable, String context, InfoMessages messages) {
        try {
            String envName = envNameCallable.call();
            ValidationStatus environmentStatus = validationCache.codeEnvironment.computeIfAbsent(envName,
                    ignored -> evaluateCodeEnvironment(envName));
            environmentStatus.ifKo(error -> addError(messages, "Code environment is unavailable", context + ": " + error));
        } catch (Exception e) {
            addError(messages, "Code environment is unavailable", context + ": " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Environments are always checked as Python environments; any exception becomes a ko holding
     * its message with causes.
     */
    private ValidationStatus evaluateCodeEnvironment(String envName) {
        try {
            codeEnvResolutionService.checkEnvExists(EnvLang.PYTHON, envName);
            return ValidationStatus.ok();
        } catch (Exception e) {
            return ValidationStatus.ko(ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * The model is read before the access check, which uses the project of the lookup that first
     * filled the cache entry.
     */
    private LoadedValue<SavedModel> loadSavedModel(AnyLoc savedModelLoc, String contextProjectKey) {
        return loadInTransaction(() -> {
            SavedModel savedModel = savedModelsDAO.getMandatoryUnsafe(savedModelLoc);
            try {
                projectsService.failIfNoSavedModelReadUseAccess(authCtx, savedModelLoc, contextProjectKey);
            } catch (DKUSecurityException e) {
                return LoadedValue.unauthorized();
            }
            return LoadedValue.ok(savedModel);
        });
    }

    private static void addError(InfoMessages messages, String title, String details) {
        messages.addMessage(InfoMessage.error(title, details));
    }

    /**
     * Formats a location as project key, a dot, then id; for example project "P" and id "m1" give
     * "P.m1".
     */
    private static void addAccessWarning(InfoMessages messages, String objectType, AnyLoc objectLoc) {
        addAccessWarning(messages, objectType, objectLoc.getProjectKey() + "." + objectLoc.getId());
    }

    /**
     * Access problems are reported as warnings titled "Could not check …", which keeps them apart
     * from the errors that addError builds.
     */
    private static void addAccessWarning(InfoMessages messages, String objectType, String objectReference) {
        messages.addMessage(InfoMessage.warning(
                "Could not check " + objectType,
                "User does not have permission to access " + objectType + " \"" + objectReference + "\"."));
    }
}
