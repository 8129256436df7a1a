/*
 * Turns raw agent execution trajectories, extracted from LLM trace spans, into enriched
 * trajectories that carry the agent tool definitions they call and, for structured agents, the
 * block graph definitions they ran. enrichTrajectories works in four steps: it gathers every
 * (project key, tool id) pair named by tool-call elements, loads those tools once under a read
 * transaction with a per-project permission check, loads the saved model's blocks when needed, and
 * then builds one enriched trajectory per raw one. Two entry points attach the result under a
 * "trajectory" key: one on a non-streamed completion response, one on a streamed footer.
 * Unreadable tools, agents or elements are logged, and the trajectory falls back to data from the
 * trace alone.
 */
package com.daltetra.dip.llm.trajectory;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.BlocksGraphBlock;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.StructuredAgentSettings;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.trajectory.EnrichedTrajectory.LinearEnrichedTrajectory;
import com.daltetra.dip.llm.trajectory.EnrichedTrajectory.StructuredEnrichedTrajectory;
import com.daltetra.dip.llm.trajectory.EnrichedTrajectory.ToolCall;
import com.daltetra.dip.llm.trajectory.EnrichedTrajectory.TriggeredGuardrail;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.ActingBlockElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.BlockChainElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.BlockElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.ForEachBlockChainElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.LogicBlockElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.ReflectionBlockChainElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.GuardrailTrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.LinearRawAgentTrajectory;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.RawAgentTrajectory;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.StructuredRawAgentTrajectory;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.ToolCallTrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TraceType;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryElement;
import com.daltetra.dip.llm.utils.AvailableToolDescriptor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentTrajectoryService {
    private final AgentToolsCRUDService agentToolsCRUDService;
    private final TransactionService transactionService;
    private final ProjectsService projectsService;
    private final SavedModelsDAO savedModelsDAO;

    @Autowired
    public AgentTrajectoryService(AgentToolsCRUDService agentToolsCRUDService, TransactionService transactionService, ProjectsService projectsService, SavedModelsDAO savedModelsDAO) {
        this.agentToolsCRUDService = agentToolsCRUDService;
        this.transactionService = transactionService;
        this.projectsService = projectsService;
        this.savedModelsDAO = savedModelsDAO;
    }

    /**
     * Returns one enriched trajectory per raw trajectory, in input order. Each raw trajectory
     * typed STRUCTURED_VISUAL_AGENT must be a StructuredRawAgentTrajectory, and every other one
     * must be a LinearRawAgentTrajectory, or the casts throw. Side effect: when
     * agentRef.savedModelVersionId is null and the saved model can be read, it is set on the
     * caller's ref to the active version.
     */
    public List<EnrichedTrajectory> enrichTrajectories(AuthCtx authCtx, String contextProjectKey, @NonNull LLMStructuredRef agentRef, List<RawAgentTrajectory> rawTrajectories) {
        var result = new ArrayList<EnrichedTrajectory>();

        // 1. Collect the tools to fetch
        var projectAndToolIdToFetch = new HashSet<Pair<String, String>>();
        // Becomes true if any one trajectory is structured, which is enough to make step 3 load
        // block definitions.
        var isStructuredAgent = false;
        for (var rowTrajectory: rawTrajectories) {
            if (rowTrajectory.traceType() == TraceType.STRUCTURED_VISUAL_AGENT) {
                StructuredRawAgentTrajectory structuredTrajectory = (StructuredRawAgentTrajectory) rowTrajectory;
                isStructuredAgent = true;
                // A set is used so a tool called many times, in one trajectory or across several,
                // is fetched only once.
                projectAndToolIdToFetch.addAll(collectToolIdsFromExecutedBlocks(structuredTrajectory.executedBlocks()));
            } else {
                var linearTrajectory = (LinearRawAgentTrajectory) rowTrajectory;
                projectAndToolIdToFetch.addAll(collectToolIdsFromAgentLoop(linearTrajectory.agentLoop()));
            }
        }
        // 2. Load tools
        var toolByProjectAndToolId = loadTools(authCtx, projectAndToolIdToFetch);
        Map<String, BlocksGraphBlock> blockById = new HashMap<>();
        // The saved model is read only when the version id must be resolved or block definitions
        // are needed. A linear-only batch with a known version skips it, and blockById stays
        // empty.
        if (agentRef.savedModelVersionId == null || isStructuredAgent) {
        // 3. Load agent settings
            var savedModelLoc = AnyLoc.resolveSmart(contextProjectKey, agentRef.savedModelSmartId);
            SavedModel sm = null;
            // The permission check and the read share one read transaction. Any failure, including
            // a refused permission, is only logged and leaves sm null, so enrichment continues
            // without blocks and without a resolved version.
            try (var t = transactionService.beginRead()) {
                projectsService.checkPerm(authCtx, savedModelLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                sm = savedModelsDAO.getOrNullUnsafe(savedModelLoc);
            } catch (Exception e) {
                logger.errorV(e, "Can't read agent \"%s\", it won't be present in the enriched trajectory", agentRef.id);
            }
            if (sm != null) {
                if (agentRef.savedModelVersionId == null) {
                    // Written into the caller's ref before the blocks load, because
                    // loadAgentBlocks looks the version up by this id and each enriched trajectory
                    // copies it.
                    agentRef.savedModelVersionId = sm.activeVersion;
                }
                // Runs outside the try above, so an IllegalArgumentException for an unknown
                // version propagates out of enrichTrajectories.
                blockById = loadAgentBlocks(agentRef, sm);
            }
        }
        // 4. Craft enriched trajectories
        for (var rawTrajectory: rawTrajectories) {
            var enrichedTrajectory = craftEnrichedTrajectory(contextProjectKey, agentRef, rawTrajectory, toolByProjectAndToolId, blockById);
            result.add(enrichedTrajectory);
        }

        return result;
    }

    /**
     * Each pair is checked and fetched on its own, so a permission or lookup failure drops only
     * that pair from the map. Whatever getOrNullUnsafe returns is stored; a null value then
     * behaves like a missing key in getEnrichedToolCall.
     */
    private Map<Pair<String, String>, AgentTool> loadTools(AuthCtx authCtx, @NonNull Set<Pair<String, String>> projectAndToolIdToFetch) {
        var toolByProjectAndToolId = new HashMap<Pair<String, String>, AgentTool>();

        // One read transaction spans every fetch rather than one transaction per tool.
        try (final Transaction t = transactionService.beginRead()) {
            for (var projectAndToolId: projectAndToolIdToFetch) {
                try {
                    // Pair.first is the tool's project key and Pair.second the tool id, matching
                    // how the collectors build the pairs.
                    projectsService.checkPerm(authCtx, projectAndToolId.first, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    AgentTool tool = agentToolsCRUDService.getOrNullUnsafe(projectAndToolId.first, projectAndToolId.second);
                    toolByProjectAndToolId.put(projectAndToolId, tool);
                } catch (Exception e) {
                    logger.error("Can't read tool \"" + projectAndToolId.second + "\", it won't be present in the enriched trajectory", e);
                }
            }
        }
        return toolByProjectAndToolId;
    }

    /**
     * Requires agentRef.savedModelVersionId to name an existing version of sm, and that version is
     * cast to SavedModelInlineVersion. Settings that are not StructuredAgentSettings yield an
     * empty map.
     */
    private Map<String, BlocksGraphBlock> loadAgentBlocks(@NonNull LLMStructuredRef agentRef, SavedModel sm) {
        Map<String, BlocksGraphBlock> blockById = new HashMap<>();
        var inlineVersion = (SavedModelInlineVersion) sm.getVersion(agentRef.savedModelVersionId).orElseThrow(
                () -> new IllegalArgumentException("Can't find saved model version " + agentRef.savedModelVersionId + " for agent " + agentRef.id));
        var agentSettings =  sm.getAgentSettings(inlineVersion);
        if (agentSettings instanceof StructuredAgentSettings structuredAgentSettings) {
            // Blocks without an id are dropped. On duplicate ids the merge function keeps the
            // first block, so blocks [b1(A), b1(B)] map b1 to A.
            blockById = structuredAgentSettings.blocks.stream()
                    .filter(block -> block.id != null)
                    .collect(Collectors.toMap(block -> block.id, Function.identity(), (left, right) -> left));
        }
        return blockById;
    }

    /**
     * Dispatches on the trace type with the same cast rules as enrichTrajectories. Block
     * definitions are passed only to the structured path, since linear trajectories have no
     * blocks.
     */
    private EnrichedTrajectory craftEnrichedTrajectory(String contextProjectKey,
                                                       @NonNull LLMStructuredRef agentRef,
                                                       RawAgentTrajectory rawTrajectory,
                                                       Map<Pair<String, String>, AgentTool> toolByProjectAndToolId,
                                                       Map<String, BlocksGraphBlock> blockById) {
        if (rawTrajectory.traceType() == TraceType.STRUCTURED_VISUAL_AGENT) {
            StructuredRawAgentTrajectory structuredRawTrajectory = (StructuredRawAgentTrajectory) rawTrajectory;
            return craftStructuredEnrichedTrajectory(contextProjectKey, agentRef, structuredRawTrajectory, toolByProjectAndToolId, blockById);
        } else {
            LinearRawAgentTrajectory linearRawTrajectory = (LinearRawAgentTrajectory) rawTrajectory;
            return craftLinearEnrichedTrajectory(contextProjectKey, agentRef, linearRawTrajectory, toolByProjectAndToolId);
        }
    }

    private EnrichedTrajectory craftLinearEnrichedTrajectory(
            String contextProjectKey,
            @NonNull LLMStructuredRef agentRef,
            @NonNull LinearRawAgentTrajectory linearRawTrajectory,
            @NonNull Map<Pair<String, String>, AgentTool> toolByProjectAndToolId) {
        // Tool descriptions come from the trajectory's own availableTools map, keyed by function
        // name, while the tool objects come from the shared map loaded in step 2.
        var agentLoop = getEnrichedAgentLoop(linearRawTrajectory.agentLoop(), linearRawTrajectory.availableTools(), toolByProjectAndToolId);

        return new LinearEnrichedTrajectory(
                1,
                agentRef.id,
                agentRef.savedModelSmartId,
                agentRef.savedModelVersionId,
                contextProjectKey,
                linearRawTrajectory.begin(),
                linearRawTrajectory.end(),
                linearRawTrajectory.duration(),
                linearRawTrajectory.inputs(),
                linearRawTrajectory.outputs(),
                linearRawTrajectory.error(),
                linearRawTrajectory.agentSystemPrompt(),
                linearRawTrajectory.llmId(),
                linearRawTrajectory.availableTools() != null ? new ArrayList<>(linearRawTrajectory.availableTools().values()) : null,
                agentLoop);
    }

    private EnrichedTrajectory craftStructuredEnrichedTrajectory(
            String contextProjectKey,
            @NonNull LLMStructuredRef agentRef,
            StructuredRawAgentTrajectory structuredRawTrajectory,
            Map<Pair<String, String>, AgentTool> toolByProjectAndToolId,
            Map<String, BlocksGraphBlock> blockById) {
        // Agent-level guardrails are wrapped one by one after the blocks are enriched. The loop
        // below needs agentGuardrails() to be non-null.
        var executedBlocks = getEnrichedExecutedBlocks(structuredRawTrajectory.executedBlocks(), toolByProjectAndToolId, blockById);
        List<TriggeredGuardrail> agentGuardrails = new ArrayList<>();
        for (var agentGuardrail: structuredRawTrajectory.agentGuardrails()) {
            agentGuardrails.add(new TriggeredGuardrail(agentGuardrail));
        }

        return new StructuredEnrichedTrajectory(
                1,
                agentRef.id,
                agentRef.savedModelSmartId,
                agentRef.savedModelVersionId,
                contextProjectKey,
                structuredRawTrajectory.begin(),
                structuredRawTrajectory.end(),
                structuredRawTrajectory.duration(),
                structuredRawTrajectory.inputs(),
                structuredRawTrajectory.outputs(),
                structuredRawTrajectory.error(),
                executedBlocks,
                agentGuardrails);
    }

    /**
     * Walks the executed-block tree depth first. Acting blocks contribute the tools called in
     * their agent loop, logic blocks recurse into each child chain's executed blocks, and any
     * other block kind contributes nothing.
     */
    private static Set<Pair<String, String>> collectToolIdsFromExecutedBlocks(
            @NonNull List<BlockElement> rawExecutedBlocks) {
        var projectAndToolIdToFetch = new HashSet<Pair<String, String>>();

        for (var blockElement : rawExecutedBlocks) {
            if (blockElement instanceof ActingBlockElement actingBlockElement) {
                projectAndToolIdToFetch.addAll(collectToolIdsFromAgentLoop(actingBlockElement.agentLoop));
            } else if (blockElement instanceof LogicBlockElement logicBlockElement) {
                for (var childElement : logicBlockElement.children) {
                    projectAndToolIdToFetch.addAll(collectToolIdsFromExecutedBlocks(childElement.executedBlocks));
                }
            }
        }
        return projectAndToolIdToFetch;
    }

    /**
     * Only tool-call elements with a non-null toolId attribute count. Example: attributes {toolId:
     * "t1", toolProjectKey: "P"} add the pair (P, t1).
     */
    private static Set<Pair<String, String>> collectToolIdsFromAgentLoop(
            @NonNull List<TrajectoryElement> rawAgentLoop) {
        var projectAndToolIdToFetch = new HashSet<Pair<String, String>>();

        for (var element : rawAgentLoop) {
            // The try is per element, so a malformed element, such as one with a toolId but no
            // toolProjectKey, is logged and skipped while the remaining elements are still
            // collected.
            try {
                if (element instanceof ToolCallTrajectoryElement toolCall) {
                    if (toolCall.attributes != null && toolCall.attributes.get("toolId") != null) {
                        var projectKey = toolCall.attributes.get("toolProjectKey").getAsString();
                        var toolId = toolCall.attributes.get("toolId").getAsString();
                        projectAndToolIdToFetch.add(new Pair<>(projectKey, toolId));
                    }
                }
            } catch (Exception e) {
                logger.errorV(e, "Can't parse trajectory element \"%s\", it won't be present in the enriched trajectory", element.name);
            }
        }
        return projectAndToolIdToFetch;
    }

    /**
     * Keeps only tool calls and guardrails, in their original order. Every other element type in
     * the raw loop is left out of the enriched loop.
     */
    private static List<EnrichedTrajectory.Element> getEnrichedAgentLoop(
            @NonNull List<TrajectoryElement> rawAgentLoop,
            Map<String, AvailableToolDescriptor> availableTools,
            Map<Pair<String, String>, AgentTool> toolByProjectAndToolId) {
        List<EnrichedTrajectory.Element> enrichedAgentLoop = new ArrayList<>();

        for (var element : rawAgentLoop) {
            if (element instanceof ToolCallTrajectoryElement toolCall) {
                enrichedAgentLoop.add(getEnrichedToolCall(toolCall, availableTools, toolByProjectAndToolId));
            } else if (element instanceof GuardrailTrajectoryElement guardrail) {
                enrichedAgentLoop.add(new TriggeredGuardrail(guardrail));
            }
        }
        return enrichedAgentLoop;
    }

    /**
     * Has three outcomes. A call with no toolId, with no loaded tool, or with attributes that fail
     * to parse becomes a ToolCall carrying the raw name. Otherwise it carries the loaded tool and,
     * when available, the description of the matching function.
     */
    private static ToolCall getEnrichedToolCall(
            ToolCallTrajectoryElement toolCall,
            Map<String, AvailableToolDescriptor> availableTools,
            Map<Pair<String, String>, AgentTool> toolByProjectAndToolId) {
        if (toolCall.attributes == null || toolCall.attributes.getAsJsonPrimitive("toolId") == null) {
            return new ToolCall(toolCall, toolCall.name);
        }
        try {
            var projectKey = toolCall.attributes.get("toolProjectKey").getAsString();
            var toolId = toolCall.attributes.get("toolId").getAsString();
            var projectAndToolId = new Pair<>(projectKey, toolId);
            // toolFunctionName must also be present. If it is missing, getAsString throws and the
            // call falls back to the raw name even when the tool itself was loaded.
            var toolFunctionName = toolCall.attributes.get("toolFunctionName").getAsString();
            var tool = toolByProjectAndToolId.get(projectAndToolId);
            if (tool != null) {
                // The descriptor is looked up by function name, not by tool id. The description is
                // null when the trajectory has no availableTools map or the map has no entry for
                // that name.
                AvailableToolDescriptor descriptor = availableTools != null ? availableTools.get(toolFunctionName) : null;
                return new ToolCall(toolCall, tool, descriptor == null ? null : descriptor.description);
            } else {
                return new ToolCall(toolCall, toolCall.name);
            }
        } catch (Exception e) {
            logger.warnV("Error parsing toolCall %s, falling back to raw name", toolCall.name);
            return new ToolCall(toolCall, toolCall.name);
        }
    }

    /**
     * Rebuilds the block tree recursively, keeping the block order of each level. A block id
     * missing from blocksById only logs a warning, and the block is still emitted with a null
     * definition.
     */
    private static List<EnrichedStructuredBlocks.Block> getEnrichedExecutedBlocks(
            @NonNull List<BlockElement> rawExecutedBlocks,
            @NonNull Map<Pair<String, String>, AgentTool> toolByProjectAndToolId,
            @NonNull Map<String, BlocksGraphBlock> blocksById) {
        List<EnrichedStructuredBlocks.Block> enrichedExecutedBlocks = new ArrayList<>();

        for (var blockElement: rawExecutedBlocks) {
            var blockGraphDefinition = blocksById.get(blockElement.blockId);
            if (blockGraphDefinition == null) {
                logger.warn("Can't read block \"" + blockElement.blockId + "\", trajectory enrichment will use data from trace only.");
            }
            if (blockElement instanceof LogicBlockElement logicBlockElement) {
                List<EnrichedStructuredBlocks.BlockChain> enrichedChildren = new ArrayList<>();
                for (var childElement: logicBlockElement.children) {
                    // Children are enriched before their parent is built, so each logic block
                    // receives complete nested chains.
                    List<EnrichedStructuredBlocks.Block> nestedBlocks = getEnrichedExecutedBlocks(childElement.executedBlocks, toolByProjectAndToolId, blocksById);
                    enrichedChildren.add(toEnrichedChain(childElement, nestedBlocks));
                }
                enrichedExecutedBlocks.add(new EnrichedStructuredBlocks.LogicBlock(logicBlockElement, enrichedChildren, blockGraphDefinition));
            } else if (blockElement instanceof ActingBlockElement actingBlockElement) {
                // An acting block takes its tool descriptions from its own blockExecutionInfo
                // rather than from an agent-wide map, so blockExecutionInfo must be non-null.
                var enrichedAgentLoop = getEnrichedAgentLoop(actingBlockElement.agentLoop, actingBlockElement.blockExecutionInfo.availableTools, toolByProjectAndToolId);
                enrichedExecutedBlocks.add(new EnrichedStructuredBlocks.ActingBlock(actingBlockElement, enrichedAgentLoop, blockGraphDefinition));
            } else {
                // A block that is neither logic nor acting is not added to the result, so the
                // enriched list can be shorter than the raw one.
                logger.warn("Error while extracting agent trajectory from trace. It will be empty.");
            }
        }
        return enrichedExecutedBlocks;
    }

    /**
     * Picks the enriched chain kind from the raw chain's runtime type. Any chain that is neither a
     * reflection nor a for-each chain becomes a ParallelBlockChain.
     */
    private static EnrichedStructuredBlocks.BlockChain toEnrichedChain(BlockChainElement childElement, List<EnrichedStructuredBlocks.Block> nestedBlocks) {
        if (childElement instanceof ReflectionBlockChainElement reflectionBlockChainElement) {
            return new EnrichedStructuredBlocks.ReflectionBlockChain(reflectionBlockChainElement, nestedBlocks);
        } else if (childElement instanceof ForEachBlockChainElement  iterationBlockChainElement) {
            return new EnrichedStructuredBlocks.ForEachBlockChain(iterationBlockChainElement, nestedBlocks);
        } else {
            return new EnrichedStructuredBlocks.ParallelBlockChain(childElement, nestedBlocks);
        }
    }

    /**
     * Acts only for saved-model agents that have a trace, and mutates result in place before
     * returning the same object. Extraction and enrichment each have their own catch, so a failure
     * in either is logged as a warning and the response is returned without a trajectory.
     */
    public LLMClient.SimpleCompletionResponseOrError enrichResponseWithTrajectoryIfNeeded(AuthCtx authCtx, String contextProjectKey, LLMClient.SimpleCompletionResponseOrError result, LLMClient.LLMMeshTraceSpan trace, LLMStructuredRef llmRef) {
        if (llmRef.type == LLMStructuredRef.LLMType.SAVED_MODEL_AGENT && trace != null) {
            RawAgentTrajectory rawTrajectory;
            try {
                rawTrajectory = RawAgentTrajectoryExtractor.toTrajectory(result, trace);
            } catch (Exception e) {
                logger.warnV("Error while extracting agent trajectory from trace: %s", e.getMessage());
                return result;
            }
            EnrichedTrajectory trajectory;
            try {
                // This call can set llmRef.savedModelVersionId as a side effect. get(0) is used
                // because exactly one raw trajectory was passed in.
                trajectory = enrichTrajectories(authCtx, contextProjectKey, llmRef, List.of(rawTrajectory)).get(0);
            } catch (Exception e) {
                logger.warnV("Error while enriching agent trajectory: %s", e.getMessage());
                return result;
            }
            // additionalInformation is created lazily. An existing "trajectory" member is
            // replaced, because JsonObject.add overwrites a member with the same name.
            if (result.additionalInformation == null) {
                result.additionalInformation = new JsonObject();
            }
            result.additionalInformation.add("trajectory", JSON.gson().toJsonTree(trajectory));
            return result;
        }
        return result;
    }

    /**
     * The streamed path has no completion response, so a blank one is built with only its ok flag
     * copied from the trace's completionResponse attribute. If that attribute or its ok member is
     * absent, this throws, and the caller logs the error.
     */
    private EnrichedTrajectory trajectoryFromTrace(
            AuthCtx authCtx,
            String contextProjectKey,
            LLMClient.LLMMeshTraceSpan trace,
            LLMStructuredRef llmRef) {
        var screForTrajectory = LLMClient.SimpleCompletionResponseOrError.blank();
        screForTrajectory.ok = trace.attributes.get("completionResponse").getAsJsonObject().get("ok").getAsBoolean();
        var rawTrajectory = RawAgentTrajectoryExtractor.toTrajectory(screForTrajectory, trace);
        return enrichTrajectories(authCtx, contextProjectKey, llmRef, List.of(rawTrajectory)).get(0);
    }

    /**
     * The streamed counterpart of enrichResponseWithTrajectoryIfNeeded writes onto the footer
     * instead of returning a value. A single try covers extraction, enrichment and the write, so
     * on any failure the footer simply gets no trajectory.
     */
    public void enrichFooterWithTrajectoryIfNeeded(
            AuthCtx authCtx,
            String contextProjectKey,
            LLMClient.StreamedCompletionResponseFooter footer,
            LLMClient.LLMMeshTraceSpan trace,
            LLMStructuredRef llmRef) {
        if (llmRef.type == LLMStructuredRef.LLMType.SAVED_MODEL_AGENT && trace != null) {
            try {
                var trajectory = trajectoryFromTrace(authCtx, contextProjectKey, trace, llmRef);
                if (footer.additionalInformation == null) {
                    footer.additionalInformation = new JsonObject();
                }
                footer.additionalInformation.add("trajectory", JSON.gson().toJsonTree(trajectory));
            } catch (Exception e) {
                logger.warnV("Error while extracting agent trajectory from trace: %s", e.getMessage());
            }
        }
    }
    /**
     * A static logger, because the static collection and enrichment helpers log too. It is
     * initialised with the class, before any method can run, despite being declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.trajectory");
}
