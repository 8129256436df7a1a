/*
 * Gives placeholders read access to one project's flow, loading each piece lazily inside read
 * transactions and caching it for the life of the context. The flow graph is built on first use.
 * From it, a node order is computed once: a depth-first walk that places each node after its
 * still-unexplored predecessors, with nodes that are both sink and source appended last. Dataset
 * configurations are cached by full name and recipe payloads by recipe, and a payload can be
 * parsed into a recipe class once its type has been checked. The Spring fields are injected by the
 * constructor, so they are usable only after it has run.
 */
package com.daltetra.dip.docgen.flow;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class FlowDocumentContext {

    /**
     * This field and the two DAO fields below are filled by the autowire call in the constructor.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    public final String projectKey;
    public final SerializedProject serializedProject;
    /**
     * Both stay null until first requested, then keep the built graph and node order for the rest
     * of the context's life.
     */
    private ProjectFlowGraph projectFlowGraph;
    private List<GraphNode> sortedGraphNodes;

    public final DSSAuthCtx user;

    public Locale reportLocale = Locale.getDefault();

    private final Map<String, SerializedDataset> serializedDatasetsCache = new HashMap<>();
    /**
     * Keyed by the recipe object itself, so cache hits depend on SerializedRecipe's equals and
     * hashCode.
     */
    private final Map<SerializedRecipe, String> recipePayloadsCache = new HashMap<>();

    public FlowDocumentContext(SerializedProject serializedProject, DSSAuthCtx user) {
        // Runs first, so the injected fields are set before anything else can use them.
        SpringUtils.getInstance().autowire(this);
        this.serializedProject = serializedProject;
        this.projectKey = serializedProject.projectKey;
        this.user = user;
    }

    public ProjectFlowGraph getProjectFlowGraph() throws PlaceholderExpectedException {
        buildProjectFlowGraphIfNeeded();
        return this.projectFlowGraph;
    }

    @SuppressWarnings("unchecked")
    public <T extends GraphNode> List<T> getSortedFlowNodes(Class<T> clazzFilter) throws PlaceholderExpectedException {
        buildSortedGraphNodesIfNeeded();
        return this.sortedGraphNodes
                .stream()
                .filter(clazzFilter::isInstance)
                .map(node -> (T) node)
                .collect(Collectors.toList());
    }

    private void buildProjectFlowGraphIfNeeded() throws PlaceholderExpectedException {
        // The graph is assigned only after building succeeds, so a failed build leaves the field
        // null and the next call tries again.
        if (this.projectFlowGraph == null) {
            try (Transaction ignored = this.transactionService.beginRead()) {
                ProjectFlowGraph graph = new ProjectFlowGraph();
                graph.buildForProjectUnsafe(this.projectKey, true, true);
                this.projectFlowGraph = graph;
            } catch (IOException e) {
                throw PlaceholderExpectedException.createWithLog("Error while trying to read project configuration", e);
            }
        }
    }

    private void buildSortedGraphNodesIfNeeded() throws PlaceholderExpectedException {
        if (this.sortedGraphNodes != null) {
            return;
        }

        List<GraphNode> allNodes = new ArrayList<>();
        allNodes.addAll(this.getProjectFlowGraph().listComputables());
        allNodes.addAll(this.getProjectFlowGraph().listRunnables());

        List<GraphNode> isolatedNodes = new ArrayList<>();

        Set<GraphNode> unexploredNodes = new HashSet<>();
        this.sortedGraphNodes = new ArrayList<>();

        for (GraphNode node : allNodes) {
            // Nodes that are both sink and source are kept apart and appended at the end; all
            // others go into the unexplored set that the traversal drains.
            if (FlowGraph.isSink(node) && FlowGraph.isSource(node)) {
                isolatedNodes.add(node);
            } else {
                unexploredNodes.add(node);
            }
        }
        LinkedList<GraphNode> exploreCandidates = new LinkedList<>();

        // Each round finds a sink, emits it and everything still unexplored upstream of it, and
        // queues its unexplored successors as the next candidates. findNextSinkToExplore returns
        // empty only when both the candidate list and the unexplored set are empty.
        Optional<GraphNode> nextSinkToExplore = findNextSinkToExplore(unexploredNodes, exploreCandidates);
        while (nextSinkToExplore.isPresent()) {
            readAllPredecessors(nextSinkToExplore.get(), unexploredNodes, this.sortedGraphNodes, exploreCandidates);
            nextSinkToExplore = findNextSinkToExplore(unexploredNodes, exploreCandidates);
        }

        this.sortedGraphNodes.addAll(isolatedNodes);
    }

    private void readAllPredecessors(GraphNode from, Set<GraphNode> availableNodes, List<GraphNode> output, LinkedList<GraphNode> exploreCandidates) {
        // A node is removed before recursing, so other paths or a cycle reaching it again stop
        // here. It is added to the output only after its available predecessors, which gives a
        // predecessor-first order.
        if (availableNodes.contains(from)) {
            availableNodes.remove(from);
            for (GraphNode predecessor : from.getPredecessors()) {
                readAllPredecessors(predecessor, availableNodes, output, exploreCandidates);
            }
            output.add(from);
        }
        // Successors are queued even when this node was explored earlier, as long as they are
        // still unexplored.
        exploreCandidates.addAll(
                from.getSuccessors()
                        .stream()
                        .filter(availableNodes::contains)
                        .collect(Collectors.toList())
        );
    }

    private Optional<GraphNode> findNextSinkToExplore(Set<GraphNode> unexploredNodes, LinkedList<GraphNode> exploreCandidates) {
        GraphNode exploreCandidate = null;
        while (!exploreCandidates.isEmpty()) {
            // Candidates are taken from the end, so the most recently queued successors are
            // explored first, and ones explored since queuing are skipped. If the list runs out
            // without a match, the last one removed is still used as the start.
            exploreCandidate = exploreCandidates.removeLast();
            if (unexploredNodes.contains(exploreCandidate)) {
                break;
            }
        }
        if (exploreCandidate != null) {
            return Optional.of(findAnySink(exploreCandidate, new HashSet<>(), unexploredNodes).first);
        }

        // With no candidate, any unexplored node starts the search; the result is empty only when
        // no unexplored node remains.
        return unexploredNodes.stream().findFirst().map(node -> findAnySink(node, new HashSet<>(), unexploredNodes).first);
    }

    /**
     * Walks depth-first along successors inside the unexplored set and returns a sink paired with
     * true as soon as one is reached; for A→B→C with C a sink, starting at A gives (C, true). With
     * no reachable sink, it returns the last successor's result or, when no successor could be
     * visited, the start node paired with false; callers use only the node.
     */
    private Pair<GraphNode, Boolean> findAnySink(GraphNode from, Set<GraphNode> seen, Set<GraphNode> unexploredNodes) {
        if (FlowGraph.isSink(from)) {
            return new Pair<>(from, true);
        }
        seen.add(from);
        Pair<GraphNode, Boolean> found = null;
        for (GraphNode successor : from.getSuccessors()) {
            if (!seen.contains(successor) && unexploredNodes.contains(successor)) {
                found = findAnySink(successor, seen, unexploredNodes);
                if (Boolean.TRUE.equals(found.second)) {
                    return found;
                }
            }
        }
        if (found == null) {
            return new Pair<>(from, false);
        } else {
            return found;
        }
    }

    public List<SerializedDataset> getSerializedDatasets(Collection<FlowDataset> flowDatasets) throws PlaceholderExpectedException {
        // Only datasets missing from the cache are loaded, all within one read transaction. The
        // result keeps the input's order and size, duplicates included, and entries loaded before
        // a failure stay cached.
        List<FlowDataset> notInCacheYet = flowDatasets.stream()
                .filter(flowDataset -> !serializedDatasetsCache.containsKey(flowDataset.getFullName()))
                .collect(Collectors.toList());

        if (!notInCacheYet.isEmpty()) {
            try (Transaction ignored = this.transactionService.beginRead()) {
                for (FlowDataset flowDataset : notInCacheYet) {
                    try {
                        serializedDatasetsCache.put(flowDataset.getFullName(), flowDataset.getSerializedMandatoryUnsafe(this.datasetsDAO));
                    } catch (IOException e) {
                        throw PlaceholderExpectedException.createWithLog("Error while trying to read the configuration for the dataset " + flowDataset.getFullName(), e);
                    }
                }
            }
        }
        return flowDatasets.stream().map(flowDataset -> serializedDatasetsCache.get(flowDataset.getFullName())).collect(Collectors.toList());
    }

    private String getPayload(SerializedRecipe recipe) throws PlaceholderExpectedException {
        try (Transaction ignored = this.transactionService.beginRead()) {
            String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            if (payload == null) {
                throw new PlaceholderExpectedException("Recipe " + recipe.getDisplayName() + " has no payload");
            }
            return payload;
        } catch (IOException e) {
            throw PlaceholderExpectedException.createWithLog("Error while reading payload of recipe " + recipe.getDisplayName(), e);
        }
    }

    public String getCachedPayload(SerializedRecipe recipe) throws PlaceholderExpectedException {
        // Each recipe's payload is read at most once per context; getPayload either returns a
        // non-null payload or throws, so a failed read caches nothing and is retried next time.
        if (!recipePayloadsCache.containsKey(recipe)) {
            recipePayloadsCache.put(recipe, getPayload(recipe));
        }
        return recipePayloadsCache.get(recipe);
    }

    public <T> T getCachedPayloadAs(SerializedRecipe recipe, Class<T> recipeType, RecipeMeta meta) throws PlaceholderExpectedException {
        // The payload is parsed only when the recipe's type equals the meta's type; otherwise a
        // BadTemplatePlaceholderException names both types.
        if (meta.getType().equals(recipe.type)) {
            return JSON.parse(getCachedPayload(recipe), recipeType);
        } else {
            throw new BadTemplatePlaceholderException("Placeholder not available for recipe " + recipe.getDisplayName() + " (" + recipe.type + "). Expected type:" + meta.getType());
        }
    }
}
