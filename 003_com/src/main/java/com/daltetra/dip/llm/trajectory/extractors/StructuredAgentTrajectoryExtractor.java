/*
 * Turns the trace span tree of a structured visual agent call into a list of block elements for
 * trajectory display. extract walks the direct children of the agent call span, keeps only the
 * top-level block spans, and hands each one to processStructuredAgentBlock. That method reads the
 * block_id and block_type attributes and dispatches on the type. Logic blocks (for-each, parallel,
 * reflection) recurse into their sub-block spans through the same method, while acting blocks
 * reduce their LLM iterations to an agent loop via extractAgentIterationResult. Tool validation
 * requests and responses are matched once in the constructor and shared by every iteration
 * extraction during the walk.
 */
package com.daltetra.dip.llm.trajectory.extractors;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.ActingBlockElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.BlockChainElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.BlockElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.ForEachBlockChainElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.LogicBlockElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.ReflectionBlockChainElement;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.ReflectionBlockName;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks.StructuredAgentBlockType;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.StructuredAgentTrajectoryExtractionResult;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.ToolCallTrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryElement;
import com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils;
import com.daltetra.dip.llm.trajectory.utils.ToolValidationExtractionUtils;
import com.daltetra.dip.llm.utils.AvailableToolDescriptor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.llm.trajectory.extractors.AgentIterationTrajectoryExtractor.extractAgentIterationResult;
import static com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TraceType.STRUCTURED_VISUAL_AGENT;
import static com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils.getFirstChildWithName;

public final class StructuredAgentTrajectoryExtractor {

    StructuredAgentTrajectoryExtractor(
            LLMClient.@NonNull LLMMeshTraceSpan dkuAgentCall,
            @Nullable JsonObject completionSpanInput) {
        this.dkuAgentCall = dkuAgentCall;
        // The validation map is built once here from the completion span input, so every block
        // processed later, at any nesting depth, looks up ids in this same map.
        this.toolValidationRequestAndResponsesById = ToolValidationExtractionUtils.extractMatchingToolValidationRequestsAndResponses(completionSpanInput);
    }

    LLMClient.@NonNull LLMMeshTraceSpan dkuAgentCall;
    /**
     * Keyed by id; passed unchanged to every extractAgentIterationResult call made by the core
     * loop, LLM request, tool call, routing and reflection paths.
     */
    @NonNull Map<String, ToolValidationExtractionUtils.ToolValidationRequestAndResponse> toolValidationRequestAndResponsesById;

    /**
     * extract processes only direct children of the agent call whose name is in this set; any
     * other child is logged and dropped.
     */
    private static final Set<String> STRUCTURED_AGENT_TOP_LEVEL_BLOCK_NAMES = Set.of(
            "DKU_AGENT_BLOCK_RUN",
            "DKU_AGENT_PRE_BLOCK",
            "DKU_AGENT_POST_BLOCK"
    );
    /**
     * processStructuredAgentReflectionBlock filters reflection children by this set, so
     * processStructuredAgentReflectionSpan only receives these three names, and each of them has
     * its own branch there.
     */
    private static final Set<String> REFLECTION_TOP_LEVEL_BLOCK_NAMES = Set.of(
            "DKU_AGENT_REFLECTION_GENERATION",
            "DKU_AGENT_REFLECTION_SYNTHESIS",
            "DKU_AGENT_REFLECTION_CRITIQUE"
    );

    /**
     * The output keeps the order of the agent call's children. A kept child adds at most one
     * element, because processStructuredAgentBlock returns an empty list when block_id is missing.
     */
    public StructuredAgentTrajectoryExtractionResult extract() {

        var ret = new ArrayList<BlockElement>();
        for (var child : RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(dkuAgentCall)) {

            if (!STRUCTURED_AGENT_TOP_LEVEL_BLOCK_NAMES.contains(child.name)) {
                // Only block spans are expected as children of the DKU Agent call
                RawAgentTrajectoryExtractor.logger.warnV("Found non-block span inside structured visual agent call: %s", child);
                continue;
            }

            ret.addAll(processStructuredAgentBlock(child));
        }

        return new StructuredAgentTrajectoryExtractionResult(STRUCTURED_VISUAL_AGENT, ret);
    }

    /**
     * Intermediate result of one block's extraction, holding only its content; toBlockElement adds
     * the id, type and timing taken from the block span to build the displayed element.
     */
    abstract static sealed class BlockTrajectoryExtractionResult
            permits ActingBlockTrajectoryExtractionResult, LogicBlockTrajectoryExtractionResult {
        protected BlockTrajectoryExtractionResult() {}

        public abstract BlockElement toBlockElement(
                String blockId,
                StructuredAgentBlockType blockType,
                String begin,
                String end,
                Long duration);
    }

    /**
     * Result for blocks that act directly (LLM calls, tool calls, delegation), carrying the agent
     * loop plus the system prompt and tool set reported for it.
     */
    public static final class ActingBlockTrajectoryExtractionResult extends BlockTrajectoryExtractionResult {
        public final List<TrajectoryElement> agentLoop;
        public final String systemPrompt;
        public final Map<String, AvailableToolDescriptor> availableTools;

        public ActingBlockTrajectoryExtractionResult(
                List<TrajectoryElement> agentLoop,
                String systemPrompt,
                Map<String, AvailableToolDescriptor> availableTools) {
            this.systemPrompt = systemPrompt;
            this.availableTools = availableTools;
            this.agentLoop = agentLoop;
        }

        @Override
        public BlockElement toBlockElement(
                String blockId,
                StructuredAgentBlockType blockType,
                String begin,
                String end,
                Long duration) {
            // A null agentLoop, as produced for UNKNOWN blocks, becomes an empty list here.
            // systemPrompt and availableTools are passed through and may be null, as they are for
            // delegation and no-op blocks.
            return new ActingBlockElement(
                        blockId,
                        blockType,
                        begin,
                        end,
                        duration,
                        systemPrompt,
                        availableTools,
                        agentLoop == null ? List.of() : agentLoop);
        }
    }

    /**
     * Result for blocks that only orchestrate others: each child chain holds sub-blocks that were
     * themselves extracted recursively.
     */
    public static final class LogicBlockTrajectoryExtractionResult extends BlockTrajectoryExtractionResult {
        public final List<BlockChainElement> children;

        public LogicBlockTrajectoryExtractionResult(List<BlockChainElement> children) {
            this.children = children;
        }

        @Override
        public BlockElement toBlockElement(
                String blockId,
                StructuredAgentBlockType blockType,
                String begin,
                String end,
                Long duration) {
            return new LogicBlockElement(blockId, blockType, begin, end, duration, children);
        }
    }

    /**
     * Returns a list of zero or one element so that callers walking several spans can flatten the
     * results. Logic block types call back into this method for their nested blocks, so recursion
     * depth follows the nesting of the trace.
     */
    private List<BlockElement> processStructuredAgentBlock(LLMClient.LLMMeshTraceSpan blockRun) {

        String blockId = JsonUtils.getOrNullStr(blockRun.attributes, "block_id");
        // Without an id the block cannot be built, so the whole subtree under this span, including
        // any nested blocks, is left out of the trajectory.
        if (blockId == null) {
            RawAgentTrajectoryExtractor.logger.warnV("Missing block_id for structured agent block '%s', skipping block", blockRun);
            return List.of();
        }
        StructuredAgentBlockType blockType = getBlockType(blockRun);

        // As a switch expression over an enum, this must list every constant, so a new block type
        // needs a case here. A null type from getBlockType would throw NullPointerException at
        // this switch.
        var extractionResult = switch (blockType) {
            case FOR_EACH -> new LogicBlockTrajectoryExtractionResult(processStructuredAgentForEachBlock(blockRun));
            case PARALLEL -> new LogicBlockTrajectoryExtractionResult(processStructuredAgentParallelBlock(blockRun));
            case REFLECTION -> new LogicBlockTrajectoryExtractionResult(processStructuredAgentReflectionBlock(blockId, blockRun));
            case CORE_LOOP -> {

                // Only ReAct iteration children feed the core loop, in trace order; any other
                // child of the block span is ignored.
                List<LLMMeshTraceSpan> agentReactIterations = RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(blockRun)
                        .stream()
                        .filter(child -> Objects.equals(child.name, "DKU_AGENT_REACT_ITERATION"))
                        .toList();

                var coreLoopExtractionResult = extractAgentIterationResult(agentReactIterations, toolValidationRequestAndResponsesById);

                yield new ActingBlockTrajectoryExtractionResult(
                        coreLoopExtractionResult.agentLoop(),
                        coreLoopExtractionResult.agentSystemPrompt(),
                        coreLoopExtractionResult.availableTools());
            }
            // The delegation has no LLM iteration of its own, so it is shown as a single tool call
            // with a translated label. The block span's timing, inputs and outputs are used, along
            // with empty attributes.
            case DELEGATE_TO_OTHER_AGENT -> {

                // Represent the delegation as a tool call trajectory node
                TrajectoryElement toolCallAgent = new ToolCallTrajectoryElement(
                        SpringUtils.getBean(TranslationService.class).translate(
                                "AGENT_TRAJECTORY.DELEGATE_TO_SUB_AGENT",
                                "Delegate to sub-agent"),
                        blockRun.begin,
                        blockRun.end,
                        blockRun.duration,
                        blockRun.inputs,
                        blockRun.outputs,
                        new JsonObject(),
                        null,
                        null);
                yield new ActingBlockTrajectoryExtractionResult(List.of(toolCallAgent), null, null);
            }
            // We can safely process the following block types as empty ActingBlockTrajectoryExtractionResults
            case
                    SET_STATE_ENTRIES,
                    SET_SCRATCHPAD_ENTRIES,
                    CONTEXT_COMPRESSION,
                    PYTHON_CODE,
                    GENERATE_OUTPUT,
                    GENERATE_ARTIFACT -> new ActingBlockTrajectoryExtractionResult(List.of(), null, null);
            // The block span itself is treated as the single iteration, so its children must have
            // the shape extractAgentIterationResult expects from a ReAct iteration.
            case LLM_REQUEST, MANDATORY_TOOL_CALL, MANUAL_TOOL_CALL -> {

                // These cases can be processed as "normal" agent iterations
                var result = extractAgentIterationResult(List.of(blockRun), toolValidationRequestAndResponsesById);
                yield new ActingBlockTrajectoryExtractionResult(
                        result.agentLoop(),
                        result.agentSystemPrompt(),
                        result.availableTools());
            }
            case ROUTING -> {

                var llmCallSpan = getFirstChildWithName(blockRun, "DKU_AGENT_LLM_CALL");
                // yield ends this case, so the iteration extraction below runs only when an LLM
                // call child exists. That extraction is given the whole block span, not just the
                // LLM call child.
                if (llmCallSpan == null) {
                    // Routing block without LLM call - nothing to display in the trajectory
                    yield new ActingBlockTrajectoryExtractionResult(List.of(), null, null);
                }
                // Routing LLM call - process as a normal agent iteration
                var result = extractAgentIterationResult(List.of(blockRun), toolValidationRequestAndResponsesById);
                yield new ActingBlockTrajectoryExtractionResult(
                        result.agentLoop(),
                        result.agentSystemPrompt(),
                        result.availableTools());
            }
            case UNKNOWN -> {
                RawAgentTrajectoryExtractor.logger.warnV("Unknown structured agent block type '%s', not parsing it", blockRun);
                // The null loop is mapped to an empty list by toBlockElement, so an unknown block
                // still appears with its id and timing.
                yield new ActingBlockTrajectoryExtractionResult(null, null, null);
            }
        };

        return List.of(extractionResult.toBlockElement(
                blockId,
                blockType,
                blockRun.begin,
                blockRun.end,
                blockRun.duration));
    }

    private StructuredAgentBlockType getBlockType(@NonNull LLMMeshTraceSpan blockRun) {
        String rawBlockType = JsonUtils.getOrNullStr(blockRun.attributes, "block_type");
        return StructuredAgentBlockType.get(rawBlockType);
    }

    /**
     * Each for-each iteration child becomes one chain, in trace order.
     */
    private List<BlockChainElement> processStructuredAgentForEachBlock(LLMMeshTraceSpan blockRun) {

        List<BlockChainElement> children = new ArrayList<>();

        for (LLMMeshTraceSpan span : getFilteredChildSpans(blockRun, "DKU_AGENT_FOR_EACH_ITERATION")) {

            // Sub-blocks are extracted before the iteration number is checked, so this recursion
            // runs even for iterations that are then skipped.
            List<BlockElement> subBlocks = extractSubBlocks(span, "DKU_AGENT_FOR_EACH_SUB_BLOCK");
            JsonElement iterationNumber = JsonUtils.getOrNull(span.attributes, "iterationNumber");
            if (iterationNumber == null) {
                RawAgentTrajectoryExtractor.logger.warnV("Missing iterationNumber for structured agent block '%s', skipping block", blockRun);
                continue;
            }
            // Gson accepts a numeric or numeric-string primitive here: 3 and "3" both give 3. A
            // non-primitive value throws instead of skipping the iteration.
            Integer iterationVal = iterationNumber.getAsInt();

            children.add(new ForEachBlockChainElement(span.begin, span.end, span.duration, subBlocks, iterationVal));
        }

        return children;
    }

    /**
     * Each parallel sub-chain child becomes one chain of its sub-blocks. Unlike for-each chains,
     * no index is attached.
     */
    private List<BlockChainElement> processStructuredAgentParallelBlock(LLMMeshTraceSpan blockRun) {

        List<BlockChainElement> children = new ArrayList<>();

        for (LLMMeshTraceSpan span : getFilteredChildSpans(blockRun, "DKU_AGENT_PARALLEL_SUB_CHAIN")) {

            List<BlockElement> subBlocks = extractSubBlocks(span, "DKU_AGENT_PARALLEL_SUB_BLOCK");

            children.add(new BlockChainElement(span.begin, span.end, span.duration, subBlocks));
        }

        return children;
    }

    /**
     * Keeps trace order and returns an unmodifiable list; an empty list results when no child has
     * the given name.
     */
    private List<LLMMeshTraceSpan> getFilteredChildSpans(LLMMeshTraceSpan parentSpan, String childSpanName) {

        List<LLMMeshTraceSpan> children = RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(parentSpan).stream()
                .filter(child -> Objects.equals(child.name, childSpanName))
                .toList();

        return children;
    }

    /**
     * Each matching child span is processed as a full block, which may recurse further. Children
     * without block_id contribute nothing to the flattened list.
     */
    private List<BlockElement> extractSubBlocks(LLMMeshTraceSpan parentSpan, String childSpanName) {

        return getFilteredChildSpans(parentSpan, childSpanName).stream()
                .map(this::processStructuredAgentBlock)
                .flatMap(Collection::stream).toList();
    }

    private List<BlockChainElement> processStructuredAgentReflectionBlock(@NonNull String blockId, LLMMeshTraceSpan blockRun) {

        List<LLMMeshTraceSpan> topLevelReflectionSpans = RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(blockRun).stream()
                .filter(child -> REFLECTION_TOP_LEVEL_BLOCK_NAMES.contains(child.name))
                .toList();
        List<BlockChainElement> children = new ArrayList<>();

        for (LLMMeshTraceSpan reflectionSpan : topLevelReflectionSpans) {
            BlockChainElement reflectionChain = processStructuredAgentReflectionSpan(blockId, reflectionSpan);
            if (reflectionChain != null) {
                children.add(reflectionChain);
            }
        }

        return children;
    }

    private @Nullable BlockChainElement processStructuredAgentReflectionSpan(
            @NonNull String blockId,
            @NonNull LLMMeshTraceSpan reflectionSpan) {

        List<BlockElement> executedBlocks;
        ReflectionBlockName blockType;
        // Stays null for synthesis and critique spans, and for a generation span that lacks the
        // attribute.
        Integer iterationNumber = null;

        if (Objects.equals(reflectionSpan.name, "DKU_AGENT_REFLECTION_GENERATION")) {

            // Each generator block child is processed as an ordinary block, so a generation step
            // can contain any block type, including nested logic blocks.
            executedBlocks = RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(reflectionSpan).stream()
                    .filter(grandChild -> Objects.equals(grandChild.name, "DKU_AGENT_REFLECTION_GENERATOR_BLOCK"))
                    .map(this::processStructuredAgentBlock)
                    .flatMap(Collection::stream).toList();

            blockType = ReflectionBlockName.REFLECTION_GENERATION;
            JsonElement rawIterationNumber = JsonUtils.getOrNull(reflectionSpan.attributes, "iterationNumber");
            if (rawIterationNumber == null) {
                RawAgentTrajectoryExtractor.logger.warnV("Missing iterationNumber for structured agent reflection generation span: %s", reflectionSpan);
            } else {
                iterationNumber = rawIterationNumber.getAsInt();
            }
        } else if (Objects.equals(reflectionSpan.name, "DKU_AGENT_REFLECTION_SYNTHESIS")
                || Objects.equals(reflectionSpan.name, "DKU_AGENT_REFLECTION_CRITIQUE")) {
            // A synthesis or critique span is itself one LLM iteration. It is wrapped as a single
            // REFLECTION acting block that reuses the enclosing reflection block's id.
            executedBlocks = List.of(createReflectionIterationBlock(blockId, reflectionSpan));
            blockType = Objects.equals(reflectionSpan.name, "DKU_AGENT_REFLECTION_SYNTHESIS")
                    ? ReflectionBlockName.REFLECTION_SYNTHESIS
                    : ReflectionBlockName.REFLECTION_CRITIQUE;
        } else {
            RawAgentTrajectoryExtractor.logger.warnV("Unknown structured agent reflection block type '%s', not parsing it", reflectionSpan);
            return null;
        }

        return new ReflectionBlockChainElement(
                reflectionSpan.begin,
                reflectionSpan.end,
                reflectionSpan.duration,
                executedBlocks,
                iterationNumber,
                blockType);
    }

    /**
     * Builds the acting element directly instead of going through
     * ActingBlockTrajectoryExtractionResult, tagging it with the parent reflection block's id and
     * the REFLECTION type.
     */
    private BlockElement createReflectionIterationBlock(
            @NonNull String blockId,
            @NonNull LLMMeshTraceSpan reflectionSpan) {

        var extractionResult = extractAgentIterationResult(List.of(reflectionSpan), toolValidationRequestAndResponsesById);

        return new ActingBlockElement(
                blockId,
                StructuredAgentBlockType.REFLECTION,
                reflectionSpan.begin,
                reflectionSpan.end,
                reflectionSpan.duration,
                extractionResult.agentSystemPrompt(),
                extractionResult.availableTools(),
                extractionResult.agentLoop());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.trajectory");
}
