/*
 * Models a structured agent's executed blocks after enrichment, built from the raw elements in
 * RawStructuredBlocks. Each Block copies its id, type and timing from its raw BlockElement and can
 * carry a saved block definition, which may be null. The tree alternates by level: a LogicBlock
 * holds BlockChains, and each BlockChain holds the Blocks it ran. ActingBlocks are the leaves and
 * hold enriched agent-loop elements instead of child chains. The PolyJSON mappings tie each
 * concrete subclass to a type name, and blocks are keyed by their category field.
 */
package com.daltetra.dip.llm.trajectory;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds nested types only; the protected constructor limits instantiation to the package and
 * subclasses.
 */
public class EnrichedStructuredBlocks {
    protected EnrichedStructuredBlocks() {}

    /**
     * The constant names match the type strings "LOGIC" and "ACTING" in Block's PolyJSON mappings.
     */
    public enum BlockCategory { LOGIC, ACTING }
    /**
     * Sealed so that only the two mapped subclasses can exist; begin, end and durationMs come from
     * TimeSpan.
     */
    @UIModel
    @PolyJSON(
        value = {
            @Mapping(value = LogicBlock.class, type = "LOGIC"),
            @Mapping(value = ActingBlock.class, type = "ACTING"),
        },
        typeProperty = "category", enumClass = BlockCategory.class
    )
    public static sealed abstract class Block extends EnrichedTrajectory.TimeSpan permits LogicBlock, ActingBlock {
        // Each subclass constructor passes its own constant here, so through those constructors
        // the category always agrees with the concrete class and the serialized discriminator.
        public @NonNull BlockCategory category;
        public @NonNull String blockId;
        public RawStructuredBlocks.@NonNull StructuredAgentBlockType blockType;
        /**
         * The block definition associated to the block.
         * Note: can be null.
         */
        public SavedModel.@Nullable BlocksGraphBlock blockDefinition;
        
        protected Block() { }

        // The raw element's duration field lands in TimeSpan.durationMs; id and type are copied by
        // reference from the raw element.
        protected Block(@NonNull BlockCategory category, RawStructuredBlocks.@NonNull BlockElement blockElement, SavedModel.@Nullable BlocksGraphBlock blockDefinition) {
            super(blockElement.begin, blockElement.end, blockElement.duration);
            this.category = category;
            this.blockId = blockElement.blockId;
            this.blockType = blockElement.blockType;
            this.blockDefinition = blockDefinition;
        }
    }

    /**
     * The constant names match the type strings in the PolyJSON mappings of BlockChain below.
     */
    public enum BlockChainType {PARALLEL, FOR_EACH, REFLECTION}
    @PolyJSON(
        value = {
            @Mapping(value = ParallelBlockChain.class, type = "PARALLEL"),
            @Mapping(value = ForEachBlockChain.class, type = "FOR_EACH"),
            @Mapping(value = ReflectionBlockChain.class, type = "REFLECTION"),
        },
        enumClass = BlockChainType.class
    )
    public static abstract class BlockChain extends EnrichedTrajectory.TimeSpan {
        // The caller supplies these already-enriched blocks; the raw chain's own executedBlocks
        // list is not read by this constructor.
        public @NonNull List<Block> executedBlocks;

        protected BlockChain() { }

        public BlockChain(RawStructuredBlocks.@NonNull BlockChainElement blockChainElement, @NonNull List<Block> executedBlocks) {
            super(blockChainElement.begin, blockChainElement.end, blockChainElement.duration);
            this.executedBlocks = executedBlocks;
        }
    }
    /**
     * Built from a plain BlockChainElement, because a parallel chain has no extra raw fields.
     */
    public static class ParallelBlockChain extends BlockChain {
        protected ParallelBlockChain() { }
        public ParallelBlockChain(RawStructuredBlocks.@NonNull BlockChainElement blockChainElement, @NonNull List<Block> executedBlocks) {
           super(blockChainElement, executedBlocks);
        }
    }
    public static class ForEachBlockChain extends BlockChain {
        public @NonNull Integer iterationNumber;
        protected ForEachBlockChain() { }
        public ForEachBlockChain(RawStructuredBlocks.@NonNull ForEachBlockChainElement blockChainElement, @NonNull List<Block> executedBlocks) {
            super(blockChainElement, executedBlocks);
            // Non-null in both the raw and the enriched form, unlike the optional iteration number
            // of a reflection chain.
            this.iterationNumber = blockChainElement.iterationNumber;
        }
    }
    public static class ReflectionBlockChain extends BlockChain {
        public RawStructuredBlocks.@NonNull ReflectionBlockName reflectionBlockSequence;
        public @Nullable Integer iterationNumber;
        protected ReflectionBlockChain() { }
        public ReflectionBlockChain(RawStructuredBlocks.@NonNull ReflectionBlockChainElement blockChainElement, @NonNull List<Block> executedBlocks) {
            super(blockChainElement, executedBlocks);
            // The raw field reflectionBlockStep is stored under the name reflectionBlockSequence,
            // so the serialized form uses that name.
            this.reflectionBlockSequence = blockChainElement.reflectionBlockStep;
            // May be null, as in the raw ReflectionBlockChainElement.
            this.iterationNumber = blockChainElement.iterationNumber;            
        }
    }

    public static final class LogicBlock extends Block {
        public @NonNull List<BlockChain> children;

        protected LogicBlock() { }

        public LogicBlock(RawStructuredBlocks.@NonNull LogicBlockElement blockElement, @NonNull List<BlockChain> children, SavedModel.@Nullable BlocksGraphBlock blockDefinition) {
            super(BlockCategory.LOGIC, blockElement, blockDefinition);
            // Child chains are enriched by the caller; this constructor keeps the list reference
            // without copying it.
            this.children = children;
        }
    }

    public static final class ActingBlock extends Block {
        public RawStructuredBlocks.@NonNull BlockExecutionInfo blockExecutionInfo;
        public @NonNull List<EnrichedTrajectory.Element> agentLoop;

        protected ActingBlock() { }

        public ActingBlock(RawStructuredBlocks.@NonNull ActingBlockElement blockElement, @NonNull List<EnrichedTrajectory.Element> agentLoop, SavedModel.@Nullable BlocksGraphBlock blockDefinition) {
            super(BlockCategory.ACTING, blockElement, blockDefinition);
            // The same BlockExecutionInfo object as the raw element, so the raw and enriched
            // blocks share one system prompt and tool map.
            this.blockExecutionInfo = blockElement.blockExecutionInfo;
            this.agentLoop = agentLoop;
        }
    }
}
