/*
 * Holds the raw structured-block model read from agent trace spans, before
 * EnrichedStructuredBlocks enriches it. Blocks and chains nest alternately: a LogicBlockElement
 * holds BlockChainElements, each chain holds BlockElements, and ActingBlockElements are the
 * leaves, carrying the raw agent loop with the block's system prompt and available tools. Every
 * element carries begin, end and duration through TimespanTrajectoryElement.
 * StructuredAgentBlockType turns a raw trace block-type string into an enum constant and falls
 * back to UNKNOWN.
 */
package com.daltetra.dip.llm.trajectory;

import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor;
import com.daltetra.dip.llm.utils.AvailableToolDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The class RawStructuredBlocks contains all structured blocks entities
 * to describe how the agents are interacting with the blocks.
 */

public class RawStructuredBlocks {
    
    /**
     * Every named constant uses its own name as traceBlockType; UNKNOWN uses null, so no trace
     * string can select it directly.
     */
    public enum StructuredAgentBlockType {
        // Parent blocks
        CORE_LOOP("CORE_LOOP"),

        // Base and general steps
        LLM_REQUEST("LLM_REQUEST"),

        // Agent framework
        DELEGATE_TO_OTHER_AGENT("DELEGATE_TO_OTHER_AGENT"),
        MANDATORY_TOOL_CALL("MANDATORY_TOOL_CALL"),

        // UI steps
        MANUAL_TOOL_CALL("MANUAL_TOOL_CALL"),

        // Builtin loop blocks
        FOR_EACH("FOR_EACH"),
        PARALLEL("PARALLEL"),
        REFLECTION("REFLECTION"),
        ROUTING("ROUTING"),

        // Builtin general purpose blocks
        CONTEXT_COMPRESSION("CONTEXT_COMPRESSION"),
        SET_STATE_ENTRIES("SET_STATE_ENTRIES"),
        SET_SCRATCHPAD_ENTRIES("SET_SCRATCHPAD_ENTRIES"),
        GENERATE_OUTPUT("GENERATE_OUTPUT"),
        GENERATE_ARTIFACT("GENERATE_ARTIFACT"),

        // Integrations
        PYTHON_CODE("PYTHON_CODE"),

        // Fallback for missing or unrecognized raw block types
        UNKNOWN(null);

        // Matched against the raw block type found in the trace
        public final @Nullable String traceBlockType;

        StructuredAgentBlockType(@Nullable String traceBlockType) {
            this.traceBlockType = traceBlockType;
        }

        /**
         * Scans values() in declaration order with an exact, case-sensitive comparison. For
         * example, "PARALLEL" gives PARALLEL, while "parallel" or an unlisted string gives
         * UNKNOWN. The null check returns UNKNOWN early; the loop would reach the same result
         * through UNKNOWN's null traceBlockType.
         */
        public static @NonNull StructuredAgentBlockType get(@Nullable String rawBlockType) {
            if (rawBlockType == null) { return UNKNOWN; }
            for (StructuredAgentBlockType type: StructuredAgentBlockType.values()) {
                if (Objects.equals(type.traceBlockType, rawBlockType)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Names the step within a reflection chain, stored in
     * ReflectionBlockChainElement.reflectionBlockStep.
     */
    public enum ReflectionBlockName { REFLECTION_GENERATION, REFLECTION_SYNTHESIS, REFLECTION_CRITIQUE }


    /**
     * The timing base for raw chains and blocks; the enriched TimeSpan receives duration as
     * durationMs.
     */
    public static abstract class TimespanTrajectoryElement {
        public @NonNull String begin;
        public @NonNull String end;
        public @NonNull Long duration;

        public TimespanTrajectoryElement () { }

        public TimespanTrajectoryElement(@NonNull String begin, @NonNull String end, @NonNull Long duration) {
            this.begin = begin;
            this.end = end;
            this.duration = duration;
        }
    }

    /**
     * Used directly for parallel chains, which carry no extra fields; for-each and reflection
     * chains extend it.
     */
    public static class BlockChainElement extends TimespanTrajectoryElement {
        public @NonNull List<BlockElement> executedBlocks;

        public BlockChainElement () {}

        public BlockChainElement (
                @NonNull String begin,
                @NonNull String end,
                @NonNull Long duration,
                @NonNull List<BlockElement> executedBlocks
        ) {
            super(begin, end, duration);
            this.executedBlocks = executedBlocks;
        }
    }

    public static class ForEachBlockChainElement extends BlockChainElement {
        /**
         * Required for every for-each chain.
         */
        public @NonNull Integer iterationNumber;

        public ForEachBlockChainElement () {}

        public ForEachBlockChainElement (
                @NonNull String begin,
                @NonNull String end,
                @NonNull Long duration,
                @NonNull List<BlockElement> executedBlocks,
                @NonNull Integer iterationNumber
        ) {
           super(begin, end, duration, executedBlocks);
           this.iterationNumber = iterationNumber;
        }
    }

    public static class ReflectionBlockChainElement extends BlockChainElement {
        public @NonNull ReflectionBlockName reflectionBlockStep;
        /**
         * Optional here, while the reflection step is required.
         */
        public @Nullable Integer iterationNumber;

        public ReflectionBlockChainElement () {}

        public ReflectionBlockChainElement (
                @NonNull String begin,
                @NonNull String end,
                @NonNull Long duration,
                @NonNull List<BlockElement> executedBlocks,
                @Nullable Integer iterationNumber,
                @NonNull ReflectionBlockName reflectionBlockStep
        ) {
           super(begin, end, duration, executedBlocks);
           this.reflectionBlockStep = reflectionBlockStep;
           this.iterationNumber = iterationNumber;
        }
    }


    /**
     * The tool map is keyed by string; both the prompt and the map may be null.
     */
    public static class BlockExecutionInfo {
        public @Nullable String systemPrompt;
        public @Nullable Map<String, AvailableToolDescriptor> availableTools;

        public BlockExecutionInfo() { }

        public BlockExecutionInfo(@Nullable String systemPrompt, @Nullable Map<String, AvailableToolDescriptor> availableTools) {
            this.systemPrompt = systemPrompt;
            this.availableTools = availableTools;
        }
    }

    /**
     * Sealed to the logic and acting kinds; EnrichedStructuredBlocks.Block mirrors this split.
     */
    public static sealed abstract class BlockElement extends TimespanTrajectoryElement permits LogicBlockElement, ActingBlockElement {
        public @NonNull String blockId;

        public @NonNull StructuredAgentBlockType blockType;

        public BlockElement() { }

        public BlockElement(@NonNull String blockId, @NonNull StructuredAgentBlockType blockType, @NonNull String begin, @NonNull String end, @NonNull Long duration) {
            super(begin, end, duration);
            this.blockId = blockId;
            this.blockType = blockType;
        }
    }

    public static final class LogicBlockElement extends BlockElement {
        /**
         * Each child chain holds further BlockElements, so logic blocks can nest to any depth.
         */
        public @NonNull List<BlockChainElement> children;

        public LogicBlockElement() {}

        public LogicBlockElement(
                @NonNull String blockId,
                @NonNull StructuredAgentBlockType blockType,
                @NonNull String begin,
                @NonNull String end,
                @NonNull Long duration,
                @NonNull List<BlockChainElement> children
        ) {
            super(blockId, blockType, begin, end, duration);
            this.children = children;
        }
    }

    public static final class ActingBlockElement extends BlockElement {
        public @NonNull BlockExecutionInfo blockExecutionInfo;
        /**
         * The raw trajectory elements this acting block ran, later enriched into
         * EnrichedTrajectory elements.
         */
        public @NonNull List<RawAgentTrajectoryExtractor.TrajectoryElement> agentLoop;

        public ActingBlockElement() {}
        public ActingBlockElement(
                @NonNull String blockId,
                @NonNull StructuredAgentBlockType blockType,
                @NonNull String begin,
                @NonNull String end,
                @NonNull Long duration,
                @Nullable String agentSystemPrompt,
                @Nullable Map<String, AvailableToolDescriptor> agentAvailableTools,
                @NonNull List<RawAgentTrajectoryExtractor.TrajectoryElement> agentLoop
        ) {
            super(blockId, blockType, begin, end, duration);
            // Wraps the prompt and the tools into a new BlockExecutionInfo, so through this
            // constructor the field is never null even when both arguments are null.
            this.blockExecutionInfo = new BlockExecutionInfo(agentSystemPrompt, agentAvailableTools);
            this.agentLoop = agentLoop;
        }
    }
}
