/*
 * Builds a Graphviz DOT drawing of an agent's block graph, renders it to SVG through the inherited
 * cleanSVGCache, and returns the DOT text, the SVG and the blocks that were drawn. serialize
 * writes a fixed header, then calls appendChain for the post, start and pre chain heads.
 * appendChain calls handleChainRec, which draws each block and recurses into its successors
 * according to the block type. Nodes come from getBlockTemplate, createConditionNode and
 * createTextNode, and edges come from the link helpers. Every drawn element gets an entry in the
 * inherited labelsRemapping list, whose index becomes the element's DOT id, and cleanupNodeText
 * later reads that index back from the SVG. For-each, parallel and reflection blocks become
 * subgraph clusters with invisible entry and exit points, and collectChainTails finds the ends of
 * their inner chains so those ends can be linked back. headSB, labelsRemapping and usedBlocks only
 * grow, so each instance serializes once.
 */
package com.daltetra.dip.agents.diagram;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.utils.GraphSerializerCommon;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.j2ts.annotations.UIModel;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.fishtank.css.selectors.NodeSelectorException;
import se.fishtank.css.selectors.dom.DOMNodeSelector;

public class BlockGraphSerializer extends GraphSerializerCommon {

    /**
     * Caps how many tool references a core-loop block lists as rows in its label; getBlockMetadata
     * applies it with Stream.limit.
     */
    private static final int METADATA_LIMIT = 5;


    /**
     * Result of serialize: the DOT source, the rendered SVG (empty until cleanSVGCache fills it)
     * and every drawn block keyed by block id.
     */
    @UIModel
    public static class SerializedGraph {
        public String dot;
        public String svg = "";
        public Map<String, SavedModel.BlocksGraphBlock> blocks = new HashMap<>();
    }

    /**
     * One drawn occurrence of a block. The same block can be drawn several times, for example
     * inside different clusters, different parallel branches or the disconnected section, so the
     * node id is built from the whole path rather than the block id alone.
     */
    public static class BlockNode {
        public String id;
        public SavedModel.BlocksGraphBlock block;
        public List<BlockPathEntry> blockPath;

        /**
         * Copies the caller's path before appending, because callers pass shared lists such as
         * List.of() or a parent node's own path. The path always ends with this block's entry,
         * which shouldRenderAsCluster relies on when it strips the last element.
         */
        public BlockNode(SavedModel.BlocksGraphBlock block, List<BlockPathEntry> blockPath, String identifier) {
            this.block = block;
            this.blockPath = new ArrayList<>(blockPath);
            this.blockPath.add(new BlockPathEntry(block.id, identifier));
            this.id = buildNodeId(this.blockPath);
        }

        
        /**
         * Joins the segments with "_". For example, entries (P, "") and (A, "1") give escaped P,
         * then "_", then escaped A followed by "1".
         */
        private String buildNodeId(List<BlockPathEntry> blockPath) {
            return blockPath.stream().map(BlockPathEntry::getNodeIdSegment).collect(Collectors.joining("_"));
        }
    }


    /**
     * One step of a node's path: the block id plus an identifier that tells apart repeated
     * occurrences, namely the parallel branch index or "__disconnected__".
     */
    record BlockPathEntry(String blockId, String identifier) {
        BlockPathEntry(String blockId, String identifier) {
            this.blockId = blockId;
            // A null identifier is stored as "", so node ids never contain the text "null".
            this.identifier = StringUtils.defaultString(identifier);
        }


        /**
         * Escapes the block id with graphVizEscape so it can be used inside a DOT node name.
         */
        String getEscapedBlockId() {
            return graphVizEscape(blockId);
        }


        /**
         * The identifier is appended with no separator; the "_" separators come only from
         * buildNodeId.
         */
        String getNodeIdSegment() {
            return getEscapedBlockId() + identifier;
        }
    }


    /**
     * Must stay declared above the two templates. Static initializers run in textual order, and
     * loadTemplate reads this field while those templates are being built.
     */
    private static final Configuration FREEMARKER_CONFIG =
        new Configuration(Configuration.VERSION_2_3_30);

    /**
     * Loaded once when the class is initialized. If loading fails, loadTemplate's RuntimeException
     * surfaces as a class initialization error.
     */
    private static final Template BLOCK_NODE_TEMPLATE =
        loadTemplate("blockGraphvizNode", "block-node.ftl");

    private static final Template CONDITION_NODE_TEMPLATE =
        loadTemplate("conditionGraphvizNode", "condition-node.ftl");

    /**
     * Holds the whole DOT document. serialize writes the header and the closing brace, appendChain
     * appends each chain, and appendDisconnectedBlocks inserts its section at a recorded offset.
     */
    private final StringBuilder headSB = new StringBuilder();
    private final SavedModel.StructuredAgentSettings agentSettings;
    private final boolean showDisconnectedNodes;
    /**
     * Block id to block, filled once in the constructor; if two blocks share an id, the later one
     * wins. isBlockValid and getBlockMand read only this map.
     */
    private final Map<String, SavedModel.BlocksGraphBlock> blocksMap = new HashMap<>();

    /**
     * Every block that received a node, keyed by block id. It becomes SerializedGraph.blocks and
     * tells appendDisconnectedBlocks which blocks no chain reached.
     */
    public Map<String, SavedModel.BlocksGraphBlock> usedBlocks = new HashMap<>();

    /**
     * agentSettings.blocks must be non-null, because it is iterated here. Spring autowiring runs
     * first, so injected fields are set before any other use of the instance.
     */
    public BlockGraphSerializer(SavedModel.StructuredAgentSettings settings, boolean showDisconnectedNodes) throws IOException {
        SpringUtils.getInstance().autowire(this);
        agentSettings = settings;
        this.showDisconnectedNodes = showDisconnectedNodes;

        // Preprocess the blocks to build a map of block id to block.
        for (SavedModel.BlocksGraphBlock block : agentSettings.blocks) {
            blocksMap.put(block.id, block);
        }
    }

    @Override
    protected String getCacheKeyPrefix() {
        return "???";
    }

    /**
     * Throws IllegalArgumentException for an unknown id. Most callers first check isBlockValid;
     * collectChainTails checks only for a blank id, so a non-blank unknown id throws there.
     */
    private SavedModel.BlocksGraphBlock getBlockMand(String blockId) {
        SavedModel.BlocksGraphBlock block = this.blocksMap.get(blockId);
        if (block == null) {
            throw new IllegalArgumentException("Block with id " + blockId + " not found -- cannot render diagram");
        }
        return block;
    }

    /**
     * Overridable factory for the result object that serialize fills.
     */
    protected SerializedGraph createSerializedGraph() {
        return new SerializedGraph();
    }


    /**
     * Entry stored in labelsRemapping. Its list index is written as the DOT id attribute and read
     * back in cleanupNodeText. Text nodes set only nodeId and nodeType.
     */
    protected static class BlockNodeRemapping implements GraphSerializerCommon.LabelRemapping {
        String nodeId;
        String blockId;
        String type;
        NodeType nodeType;
    }

    /**
     * Written to the SVG as data-node-type, so the UI can tell block nodes, condition nodes and
     * chain-start text nodes apart.
     */
    @UIModel
    private enum NodeType {
        BLOCK,
        CONDITION,
        TEXT
    }


    /**
     * Merges the lists into a DOT attribute suffix, or returns "" when there is nothing to add.
     * For example, ["lhead=cluster_x"] with "style=dashed" gives " [lhead=cluster_x,
     * style=dashed]".
     */
    private String linkProperties(List<String> l1, String... l2) {
        List<String> allProperties = new ArrayList<>();
        allProperties.addAll(l1);
        allProperties.addAll(Arrays.asList(l2));

        String propertiesStr = "";
        if (!allProperties.isEmpty()) {
            propertiesStr = " [" + String.join(", ", allProperties) + "]";
        }
        return propertiesStr;
    }

    /**
     * A cluster is a subgraph, not a node, so edges into it must target its invisible "_in" point.
     * Plain blocks use "block_" plus the node id, the name that getBlockTemplate gives them.
     */
    private String nodeIdForBlockInput(BlockNode node) {
        if (shouldRenderAsCluster(node)) {
            return node.id + "_in";
        }
        return "block_" + node.id;
    }


    /**
     * Same choice as nodeIdForBlockInput, using the invisible "_out" point when the block is drawn
     * as a cluster.
     */
    private String nodeIdForBlockOutput(BlockNode node) {
        if (shouldRenderAsCluster(node)) {
            return node.id + "_out";
        }
        return "block_" + node.id;
    }


    /**
     * ltail makes Graphviz clip the edge at the cluster border; this depends on compound=true in
     * the header that serialize writes.
     */
    private List<String> propertiesForLinkingFromBlock(BlockNode node) {
        if (shouldRenderAsCluster(node)) {
            return Lists.newArrayList("ltail=cluster_" + node.id);
        }
        return new ArrayList<>();
    }


    /**
     * lhead clips the incoming edge at the cluster border, under the same compound=true
     * requirement as ltail.
     */
    private List<String> propertiesForLinkingToBlock(BlockNode node) {
        if (shouldRenderAsCluster(node)) {
            return Lists.newArrayList("lhead=cluster_" + node.id);
        }
        return new ArrayList<>();
    }


    /**
     * Only these three kinds can be drawn as clusters; the other conditions are checked in
     * shouldRenderAsCluster.
     */
    private boolean isClusterBlock(SavedModel.BlocksGraphBlock block) {
        return block instanceof SavedModel.ForEachBlock ||
               block instanceof SavedModel.ParallelBlock ||
               block instanceof SavedModel.ReflectionBlock;
    }

    /**
     * Compares raw block ids along the path. A container whose inner chain leads back to itself is
     * therefore not expanded a second time, which stops the nesting from recursing without end.
     */
    private boolean clusterAlreadyVisited(String clusterBlockId, List<BlockPathEntry> blockPath) {
        return blockPath.stream().anyMatch(pathEntry -> clusterBlockId.equals(pathEntry.blockId));
    }

    /**
     * A container is expanded only if its inner entry resolves to a known block; a parallel block
     * needs at least one valid branch, and a null branch list counts as none.
     */
    private boolean clusterHasValidInnerBlock(SavedModel.BlocksGraphBlock block) {
        if (block instanceof SavedModel.ForEachBlock feb) {
            return isBlockValid(feb.blockIdToRepeat);
        } else if (block instanceof SavedModel.ReflectionBlock rb) {
            return this.isBlockValid(rb.generatorBlockId);
        } else if (block instanceof SavedModel.ParallelBlock pb) {
            return pb.blockIds != null && pb.blockIds.stream().anyMatch(this::isBlockValid);
        }
        return false;
    }


    /**
     * The last path entry is always the node itself, so it is removed before the check. Otherwise
     * every container would find itself on its own path. For example, with path [P, X, P], the
     * second P is drawn as a plain box inside P's cluster.
     */
    private boolean shouldRenderAsCluster(BlockNode node) {
        if (isClusterBlock(node.block) && clusterHasValidInnerBlock(node.block)) {
            // Check that this block has not been visited in the parent path
            List<BlockPathEntry> parentPath = node.blockPath.subList(0, node.blockPath.size() - 1);
            return !clusterAlreadyVisited(node.block.id, parentPath);
        }
        return false;
    }


    private int registerBlockNode(BlockNode node, SavedModel.BlocksGraphBlock block) {
        // The index is read before the add, so it equals the position of the new entry; the caller
        // writes it as the node's DOT id.
        int idx = labelsRemapping.size();
        BlockNodeRemapping bnr = new BlockNodeRemapping();
        bnr.nodeId = node.id;
        bnr.blockId = block.id;
        bnr.type = block.getType();
        bnr.nodeType = NodeType.BLOCK;
        labelsRemapping.add(bnr);
        this.usedBlocks.put(block.id, block);
        return idx;
    }


    /**
     * The edge is written even when the next block was already drawn. The recursive call then
     * returns at the visited check, so converging branches produce several edges into one node but
     * only one node.
     */
    private void linkAndRecurse(StringBuilder chainData, Set<String> visitedBlockIds,
                                BlockNode currentNode, String nextBlockId,
                                List<BlockPathEntry> blockPath, String identifier) {
        if (this.isBlockValid(nextBlockId)) {
            BlockNode nextNode = new BlockNode(getBlockMand(nextBlockId), blockPath, identifier);
            chainData.append(this.linkBlocks(currentNode, nextNode));
            this.handleChainRec(chainData, visitedBlockIds, nextBlockId, blockPath, identifier);
        }
    }


    private void linkAndRecurseWithCondition(StringBuilder chainData, Set<String> visitedBlockIds,
                                             BlockNode currentNode, String nextBlockId, String conditionType,
                                             List<BlockPathEntry> blockPath, String identifier) {
        if (this.isBlockValid(nextBlockId)) {
            BlockNode nextNode = new BlockNode(getBlockMand(nextBlockId), blockPath, identifier);
            // Read before createConditionNode adds its entry, so this id equals that entry's index
            // in labelsRemapping.
            String conditionId = String.valueOf(labelsRemapping.size());
            chainData.append(this.createConditionNode(currentNode, conditionId, "", conditionType));
            chainData.append(this.linkBlocksWithConditionNode(currentNode, nextNode, conditionId));
            visitedBlockIds.add(currentNode.id);
            this.handleChainRec(chainData, visitedBlockIds, nextBlockId, blockPath, identifier);
        }
    }


    /**
     * Draws a container's inner chain inside the cluster that getBlockTemplate opened. The inner
     * chain uses the container's own path, so inner node ids carry the container prefix and never
     * collide with occurrences of the same blocks outside the cluster. It then links the cluster's
     * "_in" point to the chain's entry, and each chain tail to the cluster's "_out" point.
     */
    private void linkAndRecurseSubgraph(StringBuilder chainData, Set<String> visitedBlockIds,
                                        BlockNode currentNode, String clusterBlockId, String subBlockId,
                                        List<BlockPathEntry> blockPath, String identifier, boolean linkIsVisible) {
        if (this.isBlockValid(subBlockId) && !this.clusterAlreadyVisited(clusterBlockId, blockPath)) {
            StringBuilder subChainData = new StringBuilder();
            // The same set object, not a copy. Inner nodes marked here stay marked for the rest of
            // the render, which is safe only because their ids carry the container's path prefix.
            Set<String> visitedSubBlockIds = visitedBlockIds;
            this.handleChainRec(subChainData, visitedSubBlockIds, subBlockId,
                                currentNode.blockPath, identifier);

            // Blank when nothing new was drawn, for example when the entry node was already
            // visited under this same path; no connecting edges are added then.
            if (!StringUtils.isBlank(subChainData)) {
                chainData.append("\n// Content of the subblock " + subBlockId + "\n");
                chainData.append(subChainData.toString());
                chainData.append("\n// END OF Content of the subblock" + subBlockId + "\n");

                // For-each and reflection pass false, so these edges only shape the layout;
                // parallel passes true, so each branch shows a dashed edge.
                String linkStyle = linkIsVisible ? "dashed" : "invis";

                // Connect the node to the entry of the sub-chain
                BlockNode branchStartingNode = new BlockNode(this.getBlockMand(subBlockId), currentNode.blockPath, identifier);
                String linkProps = this.linkProperties(this.propertiesForLinkingToBlock(branchStartingNode), "style=" + linkStyle);
                chainData.append(String.format("%s -> %s %s;\n",
                                               this.nodeIdForBlockInput(currentNode),
                                               this.nodeIdForBlockInput(branchStartingNode),
                                               linkProps));

                // Now connect the tail of each chain
                Set<BlockNode> chainTails = new HashSet<>();
                // A fresh set is required here, because the shared visited set already holds every
                // node the render pass just drew.
                Set<String> visitedForTails = new HashSet<>();
                this.collectChainTails(chainTails, visitedForTails, subBlockId, currentNode.blockPath, identifier);

                // Connect all tails to the current node
                for (BlockNode tailNode : chainTails) {
                    String linkProps1 = this.linkProperties(this.propertiesForLinkingFromBlock(tailNode), "style=" + linkStyle);
                    chainData.append(String.format("%s -> %s %s;\n",
                                                   this.nodeIdForBlockOutput(tailNode),
                                                   this.nodeIdForBlockOutput(currentNode),
                                                   linkProps1));
                }
            }
        }
    }


    /**
     * Turns FreeMarker's checked exceptions into a RuntimeException that names the template.
     */
    private String renderTemplate(Template template, Map<String, Object> templateVariables) {
        try {
            StringWriter swr = new StringWriter();
            template.process(templateVariables, swr);
            return swr.toString();
        } catch (IOException | TemplateException e) {
            throw new RuntimeException("Failed to render template: " + template.getName(), e);
        }
    }


    /**
     * Produces the node text for one block. The label is HTML-like, which is why the block id is
     * HTML-escaped first. idx becomes the id attribute that links the SVG element back to
     * labelsRemapping.
     */
    private String getBlockTemplate(BlockNode node, SavedModel.BlocksGraphBlock bgb, int idx, boolean isCluster) {
        List<String> metadata = this.getBlockMetadata(bgb);

        Map<String, Object> templateVariables = new HashMap<>();
        templateVariables.put("blockName", StringEscapeUtils.escapeHtml(bgb.id));
        templateVariables.put("isFixedSize", !isCluster);
        templateVariables.put("metadata", metadata);

        String graphvizLabel = renderTemplate(BLOCK_NODE_TEMPLATE, templateVariables);

        // The cluster branch opens "subgraph cluster_<id> {" and leaves it open; handleChainRec
        // closes it after the inner chain, so the inner nodes fall inside the cluster. The
        // "cluster_" prefix is what makes Graphviz draw a box, and the zero-size invisible points
        // serve as edge endpoints.
        if (isCluster) {
            return String.format("""
                                 subgraph cluster_%s {
                                     label=<%s>;
                                     id=%s;
                                     %s_in  [shape=point, style=invis; label="";  width=0; height=0; fixedsize=true];
                                     %s_out [shape=point, style=invis; label=""];
                                 """,
                                 node.id, graphvizLabel, idx, node.id, node.id);
        } else {
            return String.format("""
                                 block_%s [
                                     label=<%s>;
                                     margin=0;
                                     id=%s;
                                 ];""", node.id, graphvizLabel, idx);
        }
    }


    /**
     * Draws one labelled entry chain. A text node named previousEscapedNodeId points at the head
     * block, and then the chain is drawn from there. It uses an empty path and identifier, so
     * top-level node ids are just escaped block ids. The visited set is shared with the other
     * chains, so a head block drawn by an earlier chain gets only the text-node edge.
     */
    private void appendChain(String label, String previousEscapedNodeId, String currentBlockId,
                             Set<String> visitedBlockIds) {
        if (!this.isBlockValid(currentBlockId)) {
            return;
        }

        StringBuilder chainData = new StringBuilder();
        BlockNode node = new BlockNode(this.getBlockMand(currentBlockId), List.of(), "");
        String startLinkProps = this.linkProperties(this.propertiesForLinkingToBlock(node));
        // The head's lhead property is passed in, so the arrow stops at the cluster border when
        // the head block is a container.
        chainData.append(this.createTextNode(label, previousEscapedNodeId, this.nodeIdForBlockInput(node), startLinkProps));
        this.handleChainRec(chainData, visitedBlockIds, currentBlockId, List.of(), "");
        headSB.append(chainData);
    }


    /**
     * Starts a chain from every block that no earlier chain reached; usedBlocks is re-read on each
     * iteration, so blocks pulled in by an earlier disconnected root are not started again. The
     * "__disconnected__" identifier gives these nodes distinct ids. Successors are drawn inside
     * this section under that identifier even when they also appear in a connected chain.
     */
    private void appendDisconnectedBlocks(Set<String> visitedBlockIds, int insertionIndex) {
        StringBuilder disconnectedData = new StringBuilder();

        for (SavedModel.BlocksGraphBlock block : this.agentSettings.blocks) {
            if (block != null && !StringUtils.isBlank(block.id) && !this.usedBlocks.containsKey(block.id)) {
                this.handleChainRec(disconnectedData, visitedBlockIds, block.id, List.of(), "__disconnected__");
            }
        }

        if (!disconnectedData.isEmpty()) {
            StringBuilder disconnectedSection = new StringBuilder();
            disconnectedSection.append("\n// Disconnected blocks\n");
            disconnectedSection.append("subgraph disconnected_blocks {\n");
            // These class attributes carry into the SVG elements, so the disconnected part can be
            // styled as a group.
            disconnectedSection.append("    graph [class=\"disconnected\"];\n");
            disconnectedSection.append("    node [class=\"disconnected\"];\n");
            disconnectedSection.append("    edge [class=\"disconnected\"];\n");
            disconnectedSection.append(disconnectedData);
            disconnectedSection.append("}\n");
            // The section is inserted at the offset recorded right after the header, so it comes
            // before all chains in the DOT text.
            headSB.insert(insertionIndex, disconnectedSection);
        }
    }

    /**
     * Applies ltail when the source is a cluster and lhead when the target is a cluster, together
     * with any extra attributes.
     */
    private String linkBlocks(BlockNode from, BlockNode to, String... additionalProperties) {
        return String.format("%s -> %s %s\n", this.nodeIdForBlockOutput(from), this.nodeIdForBlockInput(to),
                             this.getLinkPropertiesString(from, to, additionalProperties));
    }

    /**
     * dir=none removes the arrowhead on the first half. The path from block to condition to block
     * then reads as one arrow, with its head only on the second half.
     */
    private String linkBlockToConditionNode(BlockNode from, String id) {
        return String.format("%s -> %s %s\n",
                             this.nodeIdForBlockOutput(from),
                             this.getConditionNodeId(from, id),
                             this.linkProperties(this.propertiesForLinkingFromBlock(from), "dir=none"));
    }

    /**
     * The condition node name is built from the source block, not the target, so it matches the
     * name used by linkBlockToConditionNode.
     */
    private String linkBlockFromConditionNode(BlockNode from, BlockNode to, String id) {
        return String.format("%s -> %s %s\n",
                             this.getConditionNodeId(from, id),
                             this.nodeIdForBlockInput(to),
                             this.linkProperties(this.propertiesForLinkingToBlock(to)));
    }

    private String linkBlocksWithConditionNode(BlockNode from, BlockNode to, String id) {
        return this.linkBlockToConditionNode(from, id) + this.linkBlockFromConditionNode(from, to, id);
    }

    /**
     * Unique because id is a labelsRemapping index. For example, id "7" and a plain source whose
     * node id is n give "condition_7_block_n".
     */
    private String getConditionNodeId(BlockNode from, String id) {
        return "condition_" + id + "_" + this.nodeIdForBlockOutput(from);
    }

    /**
     * Same output format as linkProperties, but combines the clipping attributes of both ends.
     */
    private String getLinkPropertiesString(BlockNode from, BlockNode to, String... additionalProperties) {
        List<String> allProperties = new ArrayList<>();
        allProperties.addAll(this.propertiesForLinkingFromBlock(from));
        allProperties.addAll(this.propertiesForLinkingToBlock(to));
        allProperties.addAll(Arrays.asList(additionalProperties));

        String propertiesStr = "";
        if (!allProperties.isEmpty()) {
            propertiesStr = " [" + String.join(", ", allProperties) + "]";
        }

        return propertiesStr;
    }


    /**
     * Gate used before getBlockMand: the id must be non-blank and present in blocksMap.
     */
    private boolean isBlockValid(String blockId) {
        return StringUtils.isNotBlank(blockId) && this.blocksMap.get(blockId) != null;
    }

    /**
     * Short label text for a core-loop exit condition; unrecognized condition types give "". Tool
     * counts take a plural, so 1 gives "1 tool" and 3 gives "3 tools".
     */
    private String getReactBlockExitConditionDescription(SavedModel.CoreLoopBlockExitCondition condition) {
        String description = "";
        if (condition instanceof SavedModel.StateHasKeysExitCondition sc) {
            description = String.join(", ", sc.stateKeys);
        } else if (condition instanceof SavedModel.ScratchpadHasKeysExitCondition sp) {
            description = String.join(", ", sp.scratchpadKeys);
        } else if (condition instanceof SavedModel.ToolsCalledExitCondition tc) {
            description = tc.toolRefs.size() + " tool" + (tc.toolRefs.size() != 1 ? "s" : "");
        } else if (condition instanceof SavedModel.ExpressionExitCondition ec) {
            description = ec.expression.expression;
        }
        return description;
    }

    /**
     * Same idea for routing clauses. And and Or clauses show only their sub-clause count, and an
     * LLM-based clause shows the routing block's llmId.
     */
    private String getRoutingBlockConditionClauseDescription(SavedModel.RoutingBlock rb, SavedModel.RoutingConditionClause condition) {
        String description = "";
        if (condition instanceof SavedModel.StateHasKeysRoutingConditionClause sc) {
            description = String.join(", ", sc.stateKeys);
        } else if (condition instanceof SavedModel.ScratchpadHasKeysRoutingConditionClause sp) {
            description = String.join(", ", sp.scratchpadKeys);
        } else if (condition instanceof SavedModel.ExpressionRoutingConditionClause ec) {
            description = ec.expression.expression;
        } else if (condition instanceof SavedModel.ToolsCalledInHistoryRoutingConditionClause tc) {
            description = tc.toolRefs.size() + " tool" + (tc.toolRefs.size() != 1 ? "s" : "");
        } else if (condition instanceof SavedModel.AndRoutingConditionClause ac) {
            description = ac.clauses.size() + " sub-clause" + (ac.clauses.size() != 1 ? "s" : "");
        } else if (condition instanceof SavedModel.OrRoutingConditionClause oc) {
            description = oc.clauses.size() + " sub-clause" + (oc.clauses.size() != 1 ? "s" : "");
        } else if (condition instanceof SavedModel.LLMBasedDecisionRoutingConditionClause llmc) {
            description = rb.llmId;
        }
        return description;
    }

    /**
     * For example, CONTAINS with case-insensitive matching and key yes gives: contains "yes" (case
     * insensitive). A null key prints as empty quotes.
     */
    private String getRoutingResultDispatchDescription(SavedModel.RoutingBlock rb, SimpleKeyValue skv) {
        String operator = rb.resultDispatchMatchOperator == SavedModel.RoutingBlock.ResultDispatchMatchOperator.CONTAINS
            ? "contains" : "is exactly";
        String caseSensitivity = rb.resultDispatchCaseSensitive ? "case sensitive" : "case insensitive";
        return operator + " \"" + StringUtils.defaultString(skv.key) + "\" (" + caseSensitivity + ")";
    }

    /**
     * id must be the current labelsRemapping size, read by the caller just before this call, so
     * the id written into the DOT text equals the index of the entry added here. blockId holds the
     * node name because there is no block. The description variable is left out when blank, so the
     * template can test whether it exists.
     */
    private String createConditionNode(BlockNode currentNode, String id, String description, String type) {
        String nodeId = this.getConditionNodeId(currentNode, id);

        BlockNodeRemapping conditionNode = new BlockNodeRemapping();
        conditionNode.nodeId = nodeId;
        conditionNode.blockId = nodeId;
        conditionNode.type = type;
        conditionNode.nodeType = NodeType.CONDITION;
        labelsRemapping.add(conditionNode);

        Map<String, Object> templateVariables = new HashMap<>();
        templateVariables.put("type", type);
        if (StringUtils.isNotBlank(description)) {
            templateVariables.put("description", StringEscapeUtils.escapeHtml(description));
        }

        String graphvizLabel = renderTemplate(CONDITION_NODE_TEMPLATE, templateVariables);

        return String.format("""
            %s [
                label=<%s>;
                 id=%s;
                 margin=0;
                 width=0;
                 height=0;
            ]
            """, nodeId, graphvizLabel, id);
    }

    /**
     * The text node's DOT name is previousEscapedNodeId, and the edge enters the head block
     * through its ":w" west port, which suits the left-to-right rankdir. The label is inserted
     * into the HTML table unescaped; serialize passes only the fixed words After, Start and
     * Before.
     */
    private String createTextNode(String label, String previousEscapedNodeId, String inputBlockId, String linkProps) {
        BlockNodeRemapping textNode = new BlockNodeRemapping();
        String id = String.valueOf(labelsRemapping.size());
        textNode.nodeId = id;
        textNode.nodeType = NodeType.TEXT;
        labelsRemapping.add(textNode);

        return String.format("""
            %s [
                label=<
                    <TABLE BORDER="0" CELLBORDER="0" CELLSPACING="0" CELLPADDING="6">
                         <TR>
                            <TD>%s</TD>
                         </TR>
                    </TABLE>
                >;
                id=%s;
                width=0.65; height=0.35; fixedsize=true;
            ];

            %s -> %s:w %s
            """, previousEscapedNodeId, label, id, previousEscapedNodeId, inputBlockId, linkProps);
    }


    /**
     * Walks an inner chain the way handleChainRec does and collects its tails, meaning the nodes
     * with no valid successor. It uses the same path and identifier as the render pass, so the
     * collected node ids match drawn nodes. The visited set stops cycles: a branch that loops back
     * to a visited node contributes no tail.
     */
    private void collectChainTails(Set<BlockNode> chainTails, Set<String> visitedBlockIds,
                                   String currentBlockId, List<BlockPathEntry> blockPath, String identifier) {
        if (StringUtils.isBlank(currentBlockId)) {
            return;
        }

        SavedModel.BlocksGraphBlock bgb = this.getBlockMand(currentBlockId);
        BlockNode currentNode = new BlockNode(bgb, blockPath, identifier);
        if (visitedBlockIds.contains(currentNode.id)) {
            return;
        }
        visitedBlockIds.add(currentNode.id);  // See note in handleChainRec

        // A core-loop block is a tail only if neither its default next block nor any exit
        // condition's next block is valid.
        if (bgb instanceof SavedModel.CoreLoopBlock srb) {
            // If there are no valid next blocks to analyze, it's a tail
            boolean hasValidNextBlock = this.isBlockValid(srb.defaultNextBlock)
                || srb.exitConditions.stream().anyMatch(rbec -> this.isBlockValid(rbec.nextBlock));
            if (!hasValidNextBlock) {
                chainTails.add(currentNode);
                return;
            }
            // We have at least one block - recursively collect tails from each next block
            for (SavedModel.CoreLoopBlockExitCondition rbec : srb.exitConditions) {
                if (this.isBlockValid(rbec.nextBlock)) {
                    this.collectChainTails(chainTails, visitedBlockIds, rbec.nextBlock, blockPath, identifier);
                }
            }
            if (this.isBlockValid(srb.defaultNextBlock)) {
                this.collectChainTails(chainTails, visitedBlockIds, srb.defaultNextBlock, blockPath, identifier);
            }
        } else if (bgb instanceof SavedModel.BasicLinearBlock blb) {
            // Only a blank next id marks a tail here; any non-blank id is followed and must exist
            // in blocksMap.
            String nextBlockId = blb.getSingleNextBlock();
            if (StringUtils.isBlank(nextBlockId)) {
                chainTails.add(currentNode);
                return;
            }
            this.collectChainTails(chainTails, visitedBlockIds, blb.getSingleNextBlock(), blockPath, identifier);
        } else if (bgb instanceof SavedModel.PythonCodeBlock pcb) {
            this.collectTailsFromNextBlocks(chainTails, visitedBlockIds, currentNode, pcb.defaultNextBlock,
                                            pcb.validNextBlocksFromCode, blockPath, identifier);
        } else if (bgb instanceof SavedModel.CustomBlock cb) {
            this.collectTailsFromNextBlocks(chainTails, visitedBlockIds, currentNode, cb.defaultNextBlock,
                                            cb.validNextBlocks, blockPath, identifier);
        } else if (bgb instanceof SavedModel.RoutingBlock rb) {
            // Invalid decision targets are still passed down, which returns early only for blank
            // ids, and hasValidNextBlock is set only by valid targets, so the block becomes a tail
            // only if no route is valid.
            boolean hasValidNextBlock;
            switch (rb.routingMode) {
                case CLAUSES:
                    hasValidNextBlock = false;
                    for (SavedModel.RoutingClauseBasedDecision decision : rb.clausesBasedDecisions) {
                        if (this.isBlockValid(decision.nextBlock)) {
                            hasValidNextBlock = true;
                        }
                        visitedBlockIds.add(currentNode.id);  // See note in handleChainRec
                        this.collectChainTails(chainTails, visitedBlockIds, decision.nextBlock, blockPath, identifier);
                    }
                    if (this.isBlockValid(rb.defaultNextBlock)) {
                        hasValidNextBlock = true;
                        this.collectChainTails(chainTails, visitedBlockIds, rb.defaultNextBlock, blockPath, identifier);
                    }
                    if (!hasValidNextBlock) {
                        chainTails.add(currentNode);
                        return;
                    }
                    break;
                case LLM_DISPATCH:
                    hasValidNextBlock = false;
                    for (SimpleKeyValue skv : rb.resultDispatch) {
                        if (this.isBlockValid(skv.value)) {
                            hasValidNextBlock = true;
                        }
                        visitedBlockIds.add(currentNode.id);  // See note in handleChainRec
                        this.collectChainTails(chainTails, visitedBlockIds, skv.value, blockPath, identifier);
                    }
                    if (this.isBlockValid(rb.defaultNextBlock)) {
                        hasValidNextBlock = true;
                        this.collectChainTails(chainTails, visitedBlockIds, rb.defaultNextBlock, blockPath, identifier);
                    }
                    if (!hasValidNextBlock) {
                        chainTails.add(currentNode);
                        return;
                    }
                    break;
                case EXPRESSION_DISPATCH:
                    throw new NotImplementedException();
                default:
                    break;
            }
        } else if (bgb instanceof SavedModel.ForEachBlock feb) {
            if (feb.nextBlock == null) {
                chainTails.add(currentNode);
                return;
            }
            this.collectChainTails(chainTails, visitedBlockIds, feb.nextBlock, blockPath, identifier);
        } else if (bgb instanceof SavedModel.ParallelBlock pb) {
            if (pb.nextBlock == null) {
                chainTails.add(currentNode);
                return;
            }
            this.collectChainTails(chainTails, visitedBlockIds, pb.nextBlock, blockPath, identifier);
        } else if (bgb instanceof SavedModel.ReflectionBlock rb) {
            boolean hasValidNextBlock = false;
            if (this.isBlockValid(rb.nextBlockIfPass)) {
                hasValidNextBlock = true;
                this.collectChainTails(chainTails, visitedBlockIds, rb.nextBlockIfPass, blockPath, identifier);
            }
            // Mirrors the render pass: the FAIL route is followed only outside SYNTHESIZE mode and
            // when failOnMaxIterations is off.
            boolean hasFailRoute = rb.mode != SavedModel.ReflectionMode.SYNTHESIZE && !rb.failOnMaxIterations;
            if (hasFailRoute && this.isBlockValid(rb.nextBlockIfFail)) {
                hasValidNextBlock = true;
                this.collectChainTails(chainTails, visitedBlockIds, rb.nextBlockIfFail, blockPath, identifier);
            }
            if (!hasValidNextBlock) {
                chainTails.add(currentNode);
                return;
            }
        }
    }


    /**
     * Shared by Python and custom blocks: the default next block and every listed id are followed,
     * invalid ones are skipped, and the node is a tail only when none was valid.
     */
    private void collectTailsFromNextBlocks(Set<BlockNode> chainTails, Set<String> visitedBlockIds, BlockNode currentNode,
                                            String defaultNextBlock, Iterable<String> nextBlockIds,
                                            List<BlockPathEntry> blockPath, String identifier) {
        boolean hasValidNextBlock = false;
        if (this.isBlockValid(defaultNextBlock)) {
            hasValidNextBlock = true;
            this.collectChainTails(chainTails, visitedBlockIds, defaultNextBlock, blockPath, identifier);
        }
        for (String blockId : nextBlockIds) {
            if (this.isBlockValid(blockId)) {
                hasValidNextBlock = true;
                this.collectChainTails(chainTails, visitedBlockIds, blockId, blockPath, identifier);
            }
        }
        if (!hasValidNextBlock) {
            chainTails.add(currentNode);
        }
    }


    /**
     * Draws currentBlockId and everything reachable from it into chainData, choosing edges by
     * block type. Recursion depth grows with chain length. Conditional routes go through condition
     * nodes, while linear successors are linked directly.
     */
    private void handleChainRec(StringBuilder chainData, Set<String> visitedBlockIds,
                                String currentBlockId, List<BlockPathEntry> blockPath, String identifier) {
        // Invalid or blank ids end the branch silently; the callers that loop over targets log a
        // warning instead.
        if (!isBlockValid(currentBlockId)) {
            return;
        }
        SavedModel.BlocksGraphBlock bgb = getBlockMand(currentBlockId);
        BlockNode currentNode = new BlockNode(bgb, blockPath, identifier);

        // /!\ Here, we set visitedBlockIds once. Importantly, we mutate that data structure
        // and pass it down to all branches. Blocks can be reachable by the various branches of a
        // routing node: if we were to redo the analysis for each branch, we'd have an exponential
        // (or at least a combinatorial) number of rendering.
        if (visitedBlockIds.contains(currentNode.id)) {
            return;
        }
        // The block is registered before it is rendered, so its index is known, and before the
        // visited add, so every drawn node gets exactly one entry.
        int idx = this.registerBlockNode(currentNode, bgb);
        visitedBlockIds.add(currentNode.id);

        // Determine if this block should be rendered as a cluster
        boolean renderAsCluster = shouldRenderAsCluster(currentNode);
        chainData.append(this.getBlockTemplate(currentNode, bgb, idx, renderAsCluster));

        // Each valid exit condition gets its own condition node. The default successor, by
        // contrast, is linked directly without an ELSE node.
        if (bgb instanceof SavedModel.CoreLoopBlock clb) {
            for (SavedModel.CoreLoopBlockExitCondition rbec : clb.exitConditions) {
                if (!this.isBlockValid(rbec.nextBlock)) {
                    logger.warn("Ignoring invalid exit condition with no next block in block " + JSON.log(bgb));
                    continue;
                }
                String type = rbec.getType();
                String description = this.getReactBlockExitConditionDescription(rbec);
                // Index of the entry that createConditionNode is about to add.
                String id = String.valueOf(labelsRemapping.size());
                String exitConditionNode = this.createConditionNode(currentNode, id, description, type);
                chainData.append(exitConditionNode);

                BlockNode nextNode = new BlockNode(this.getBlockMand(rbec.nextBlock), blockPath, identifier);
                chainData.append(this.linkBlocksWithConditionNode(currentNode, nextNode, id));
                this.handleChainRec(chainData, visitedBlockIds, rbec.nextBlock, blockPath, identifier);
            }

            // Handle ELSE condition
            this.linkAndRecurse(chainData, visitedBlockIds, currentNode, clb.defaultNextBlock, blockPath, identifier);
        } else if (bgb instanceof SavedModel.BasicLinearBlock blb) {
            this.linkAndRecurse(chainData, visitedBlockIds, currentNode, blb.getSingleNextBlock(), blockPath, identifier);
        } else if (bgb instanceof SavedModel.PythonCodeBlock pcb) {
            this.linkAndRecurse(chainData, visitedBlockIds, currentNode, pcb.defaultNextBlock, blockPath, identifier);
            for (String blockId : pcb.validNextBlocksFromCode) {
                this.linkAndRecurse(chainData, visitedBlockIds, currentNode, blockId, blockPath, identifier);
            }
        } else if (bgb instanceof SavedModel.CustomBlock cb) {
            this.linkAndRecurse(chainData, visitedBlockIds, currentNode, cb.defaultNextBlock, blockPath, identifier);
            for (String blockId : cb.validNextBlocks) {
                this.linkAndRecurse(chainData, visitedBlockIds, currentNode, blockId, blockPath, identifier);
            }
        } else if (bgb instanceof SavedModel.RoutingBlock rb) {
            switch (rb.routingMode) {
                case CLAUSES:
                    // One condition node per valid clause, labelled with the clause type and
                    // description. Afterwards the default successor gets an ELSE condition node.
                    for (SavedModel.RoutingClauseBasedDecision decision : rb.clausesBasedDecisions) {
                        if (!this.isBlockValid(decision.nextBlock)) {
                            logger.warn("Ignoring invalid clause-based decision with no valid next block in block " + JSON.log(bgb));
                            continue;
                        }
                        BlockNode nextNode = new BlockNode(this.getBlockMand(decision.nextBlock), blockPath, identifier);

                        String type = decision.clause.getType();
                        String description = this.getRoutingBlockConditionClauseDescription(rb, decision.clause);
                        String id = String.valueOf(labelsRemapping.size());
                        String exitConditionNode = this.createConditionNode(currentNode, id, description, type);
                        chainData.append(exitConditionNode);

                        chainData.append(this.linkBlocksWithConditionNode(currentNode, nextNode, id));
                        this.handleChainRec(chainData, visitedBlockIds, decision.nextBlock, blockPath, identifier);
                    }
                    // Handle ELSE condition
                    this.linkAndRecurseWithCondition(chainData, visitedBlockIds, currentNode,
                                                     rb.defaultNextBlock, "ELSE", blockPath, identifier);
                    break;
                case LLM_DISPATCH:
                    // Each dispatch entry maps a result key to a next block id. The key becomes
                    // the condition description, and the value is the target.
                    for (SimpleKeyValue skv : rb.resultDispatch) {
                        if (!this.isBlockValid(skv.value)) {
                            logger.warn("Ignoring invalid LLM dispatch next block in block " + JSON.log(bgb));
                            continue;
                        }
                        BlockNode nextNode = new BlockNode(this.getBlockMand(skv.value), blockPath, identifier);

                        String description = this.getRoutingResultDispatchDescription(rb, skv);
                        String id = String.valueOf(labelsRemapping.size());
                        String exitConditionNode = this.createConditionNode(currentNode, id, description, "LLM_DISPATCH");
                        chainData.append(exitConditionNode);

                        chainData.append(this.linkBlocksWithConditionNode(currentNode, nextNode, id));
                        this.handleChainRec(chainData, visitedBlockIds, skv.value, blockPath, identifier);
                    }

                    // Handle ELSE condition
                    this.linkAndRecurseWithCondition(chainData, visitedBlockIds, currentNode,
                                                     rb.defaultNextBlock, "ELSE", blockPath, identifier);
                    break;

                case EXPRESSION_DISPATCH:
                    // All targets share one condition node: one undirected edge into it, then one
                    // arrowed edge out per valid target. The node is drawn even when no target is
                    // valid.
                    String description = rb.expression;
                    String id = String.valueOf(labelsRemapping.size());
                    String exitConditionNode = this.createConditionNode(currentNode, id, description, "EXPRESSION_DISPATCH");
                    chainData.append(exitConditionNode);
                    chainData.append(this.linkBlockToConditionNode(currentNode, id));
                    for (String blockId : rb.validNextBlocksFromExpression) {
                        if (!this.isBlockValid(blockId)) {
                            logger.warn("Ignoring invalid expression-dispatch next block in block " + JSON.log(bgb));
                            continue;
                        }
                        BlockNode nextNode = new BlockNode(this.getBlockMand(blockId), blockPath, identifier);
                        chainData.append(this.linkBlockFromConditionNode(currentNode, nextNode, id));
                        this.handleChainRec(chainData, visitedBlockIds, blockId, blockPath, identifier);
                    }
                    break;
                default:
                    break;
            }
        } else if (bgb instanceof SavedModel.ForEachBlock feb) {
            // The closing brace ends the subgraph opened by getBlockTemplate; the next block is
            // linked after it, so it sits outside the cluster. When the block is not drawn as a
            // cluster, its repeated block is not traversed at all.
            if (renderAsCluster) {
                this.linkAndRecurseSubgraph(chainData, visitedBlockIds, currentNode, currentBlockId, feb.blockIdToRepeat,
                                            blockPath, identifier, false); // Link is not visible
                chainData.append("}\n\n");
            }
            this.linkAndRecurse(chainData, visitedBlockIds, currentNode, feb.nextBlock, blockPath, identifier);
        } else if (bgb instanceof SavedModel.ParallelBlock pb) {
            if (renderAsCluster) {
                int count = 0;
                // The branch index replaces the identifier for the inner chains, so two branches
                // starting at the same block get two nodes. For example, branches [A, A] give ids
                // ending in "A0" and "A1". The next block keeps the outer identifier.
                for (String branchStartingBlockId : pb.blockIds) {
                    this.linkAndRecurseSubgraph(chainData, visitedBlockIds, currentNode, currentBlockId, branchStartingBlockId,
                                                blockPath, String.valueOf(count), true); // Link is visible
                    count += 1;
                }
                chainData.append("}\n\n");
            }
            this.linkAndRecurse(chainData, visitedBlockIds, currentNode, pb.nextBlock, blockPath, identifier);
        } else if (bgb instanceof SavedModel.ReflectionBlock rb) {
            // The generator block forms the cluster body; the PASS and FAIL successors are drawn
            // outside it through condition nodes.
            if (renderAsCluster) {
                this.linkAndRecurseSubgraph(chainData, visitedBlockIds, currentNode, currentBlockId, rb.generatorBlockId,
                                            blockPath, identifier, false); // Link is not visible
                chainData.append("}\n\n");
            }

            // Handle PASS condition
            this.linkAndRecurseWithCondition(chainData, visitedBlockIds, currentNode,
                                             rb.nextBlockIfPass, "PASS", blockPath, identifier);

            // Handle FAIL condition (not in SYNTHESIZE mode, and only when not failing on max iterations)
            boolean hasFailRoute = rb.mode != SavedModel.ReflectionMode.SYNTHESIZE && !rb.failOnMaxIterations;
            if (hasFailRoute) {
                this.linkAndRecurseWithCondition(chainData, visitedBlockIds, currentNode,
                                                 rb.nextBlockIfFail, "FAIL", blockPath, identifier);
            }
        }
    }

    public SerializedGraph serialize() throws Exception {
        // compound=true is required for the lhead and ltail clipping used on cluster edges, and
        // rankdir=LR is why text nodes attach at the west port.
        headSB.append("""
            digraph g {
                  rankdir=LR;
                  compound=true;
                  splines=true;
                  nodesep=0.6;
                  ranksep=0.8;
                  fontname="Helvetica";

                  node [fontname="Helvetica", shape=box];
                  edge [fontname="Helvetica"];
            """);

        SerializedGraph serializedGraph = this.createSerializedGraph();

        Set<String> visitedBlockIds = new HashSet<>();
        // Recorded before any chain is appended, so the disconnected section lands directly after
        // the header.
        final int disconnectedInsertionIndex = headSB.length();
        // The post chain is drawn first. With the shared visited set, a block reachable from
        // several chains is drawn in the first one processed, and the later chains only link to
        // it.
        this.appendChain("After", "___POST___", this.agentSettings.postChainHeadBlockId, visitedBlockIds);
        this.appendChain("Start", "___START___", this.agentSettings.startingBlockId, visitedBlockIds);
        this.appendChain("Before", "___PRE___", this.agentSettings.preChainHeadBlockId, visitedBlockIds);

        if (showDisconnectedNodes) {
            this.appendDisconnectedBlocks(visitedBlockIds, disconnectedInsertionIndex);
        }

        headSB.append("}\n");

        serializedGraph.dot = headSB.toString();
        // usedBlocks is passed by reference and by then holds every block drawn by the chains and
        // the disconnected section.
        serializedGraph.blocks = this.usedBlocks;

        // Asserts that no transaction is attached before the SVG is rendered.
        TransactionContext.assertNoAttachedTransaction();
        serializedGraph.svg = this.cleanSVGCache(serializedGraph.dot, "dot", false ,false);

        return serializedGraph;
    }


    @Override
    protected void cleanupNodeText(Node nodeTextNode, String id, boolean replaceTextContent) throws NodeSelectorException {
        BlockNodeRemapping text = (BlockNodeRemapping) labelsRemapping.get(Integer.parseInt(id));
        Element parentNode = (Element) nodeTextNode.getParentNode();

        // Store the block ID and types as data attributes, and the node ID as the id attribute
        parentNode.setAttribute("data-id", text.blockId);
        parentNode.setAttribute("data-type", text.type);
        parentNode.setAttribute("data-node-type", text.nodeType.toString());
        parentNode.setAttribute("id", text.nodeId);

        // Also update the title element to use the block ID
        DOMNodeSelector ds = new DOMNodeSelector(parentNode);
        // The title text becomes the block id. For condition nodes, blockId holds the node name.
        ds.querySelector("title").setTextContent(text.blockId);
    }


    /**
     * Rows for the block label template. A core-loop block lists up to five tool refs (null refs
     * become ""), then one blank row, plus another blank row when it has no tools. So 0 tools give
     * two blanks, and 7 tools give five refs and one blank. Set-entry blocks list each key and
     * value concatenated and HTML-escaped. Mandatory-tool-call and reflection blocks get two
     * blanks. Routing, Python and parallel blocks get none, and every other block gets one.
     */
    private List<String> getBlockMetadata(SavedModel.BlocksGraphBlock bgb) {
        List<String> metadata = new ArrayList<>();
        if (bgb instanceof SavedModel.CoreLoopBlock clb) {
            metadata = clb.tools.stream()
                .limit(METADATA_LIMIT)
                .map(tool -> tool.toolRef == null ? "" : tool.toolRef)
                .collect(Collectors.toList());

            // Insert a placeholder row
            metadata.add("");

            // If there are no tools, add another placeholder entry
            if (clb.tools.isEmpty()) {
                metadata.add("");
            }
        } else if (bgb instanceof SavedModel.SetScratchpadEntriesBlock ||
                   bgb instanceof SavedModel.SetStateEntriesBlock) {
            List<SimpleKeyValue> entriesToSet = new ArrayList<>();
            if (bgb instanceof SavedModel.SetScratchpadEntriesBlock sspb) {
                entriesToSet = sspb.entriesToSet;
            } else if (bgb instanceof SavedModel.SetStateEntriesBlock ssb) {
                entriesToSet = ssb.entriesToSet;
            }

            metadata = entriesToSet.stream()
                .map(entry -> StringEscapeUtils.escapeHtml(entry.key + entry.value))
                .toList();
        } else if (bgb instanceof SavedModel.MandatoryToolCallBlock || bgb instanceof SavedModel.ReflectionBlock) {
            // Two placeholder rows for these blocks
            metadata.add("");
            metadata.add("");
        } else if (blockHasMetadata(bgb)) {
            metadata.add("");
        }
        return metadata;
    }

    /**
     * False only for routing, Python code and parallel blocks, which get no metadata rows.
     */
    private boolean blockHasMetadata(SavedModel.BlocksGraphBlock bgb) {
        return !(bgb instanceof SavedModel.RoutingBlock) &&
               !(bgb instanceof SavedModel.PythonCodeBlock) &&
               !(bgb instanceof SavedModel.ParallelBlock);
    }


    /**
     * Reads the template from the application's saved-models/agents resource directory as UTF-8
     * and parses it with the shared configuration; an IOException becomes a RuntimeException
     * naming the file.
     */
    private static Template loadTemplate(String name, String fileName) {
        try {
            File file = DKUApp.getResourceFile("saved-models", "agents", fileName);
            String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            return new Template(name, new StringReader(content), FREEMARKER_CONFIG);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load template: " + fileName, e);
        }
    }

    /**
     * Used only from instance methods, so its position after the static templates has no effect on
     * initialization; it receives the warnings for ignored routes.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.graph");


}
