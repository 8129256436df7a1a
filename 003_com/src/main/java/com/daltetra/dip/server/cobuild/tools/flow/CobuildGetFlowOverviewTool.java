/*
 * Builds a read-only snapshot of the current project's flow graph for a cobuild tool call. The
 * snapshot has per-zone membership lists, one node per computable and per non-implicit runnable
 * with its neighbours, and counts by object type. execute loads the graph once inside a read
 * transaction after a READ_CONF check. The zone, node and summary builders then work on that
 * in-memory graph with no transaction open. Ids are smart names relative to the current project.
 * Implicit recipes are left out as nodes but are bridged when neighbours are listed, so a dataset
 * fed through an implicit recipe lists that recipe's own predecessor instead.
 */
package com.daltetra.dip.server.cobuild.tools.flow;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.server.cobuild.CobuildWt1Event.NO_EVENT;
import static com.daltetra.dip.util.AnyLoc.resolveFull;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.FlowZone;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetFlowOverviewTool
    extends CobuildTool<NoInput, CobuildGetFlowOverviewTool.Result>
{

    public static final String TOOL_NAME = "get_flow_overview";

    public record Result(
        Summary summary,
        List<ZoneItem> zones,
        List<NodeItem> nodes)
    {
    }

    /**
     * Public counters with no accessors, all filled in by buildSummary and read by the completion
     * activity message.
     */
    public static final class Summary
    {
        public int zones;
        public int datasets;
        public int recipes;
        public int savedModels;
        public int managedFolders;
        public int knowledgeBanks;
        public int labelingTasks;
        public int streamingEndpoints;
        public int evaluationStores;
    }

    /**
     * items holds the smart names of the zone's computables, in the same form as NodeItem ids.
     * recipes holds the non-null names of the zone's runnables.
     */
    public static final class ZoneItem
    {
        public String id;
        public String name;
        public List<String> items;
        public List<String> recipes;
    }

    /**
     * id is a smart name relative to the current project. recipeType is set only for FlowRecipe
     * nodes and stays null otherwise. predecessors and successors hold neighbour ids with implicit
     * recipes bridged over.
     */
    public static final class NodeItem
    {
        public String id;
        public String name;
        public String type;
        public String recipeType;
        public List<String> predecessors;
        public List<String> successors;
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<NoInput, Result>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Return an overview of the current project's Flow graph, \
                including datasets, recipes, zones, and connectivity between items.""";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(READ_CONF);
        }

        @Override
        public List<Predicate<LicensedProfile>> requiredUserProfileCapabilities() {
            // Pairs with READ_CONF: the user's licensed profile must allow reading project
            // content.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildGetFlowOverviewTool();
        }
    };

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
        ToolExecutionContext context,
        NoInput request) {
        // The completion message reads the dataset, recipe and zone counts from the summary, so it
        // depends on the Result that execute built.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.GET_FLOW_OVERVIEW.STARTED", "**Inspecting** your flow"),
            result -> translate(context, "COBUILD.ACTIVITY.GET_FLOW_OVERVIEW.COMPLETED",
                "**Inspected** your flow (datasets: %d, recipes: %d, zones: %d)".formatted(
                    result.summary().datasets,
                    result.summary().recipes,
                    result.summary().zones),
                "datasets", result.summary().datasets, "recipes", result.summary().recipes, "zones", result.summary().zones));
    }

    @Override
    public CobuildWt1Event getWt1Event(
        ToolExecutionContext context,
        NoInput request,
        Result result) {
        // This tool emits no tracking event.
        return NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // The graph is loaded once and the same object feeds all three builders, so zones, nodes
        // and counts describe one consistent snapshot.
        ProjectFlowGraph graph = loadGraph(context);
        List<ZoneItem> zones = buildZones(context.projectKey(), graph);
        List<NodeItem> nodes = buildNodes(graph, context.projectKey());
        Summary summary = buildSummary(graph);
        return new Result(summary, zones, nodes);
    }

    private ProjectFlowGraph loadGraph(ToolExecutionContext context) throws Exception {
        ProjectFlowGraph graph;
        // The transaction closes when this block ends, so the builders read the returned graph
        // outside it.
        try (Transaction ignored = transactionService.beginRead()) {
            // The permission is checked before the graph is read, inside the same transaction.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), READ_CONF);
            graph = flowGraphService.getProjectGraphWithOrphansUnsafe(context.projectKey(), true);
        }
        return graph;
    }

    private List<ZoneItem> buildZones(String contextProjectKey, ProjectFlowGraph graph) {
        List<ZoneItem> zones = new ArrayList<>();
        // Returns an empty list, never null, when the graph reports no zones.
        if (!graph.hasZones) {
            return zones;
        }

        for (FlowZone flowZone : graph.getFlowZones()) {
            Zone zone = flowZone.getZone();
            ZoneItem zoneItem = new ZoneItem();
            zoneItem.id = zone.getId();
            zoneItem.name = zone.getName();
            // Computables are identified by the same smart-name form used for NodeItem ids, so
            // zone entries can be matched against nodes.
            zoneItem.items = flowZone.listComputables().stream()
                .map(c -> resolveFull(c.getFullId()).getSmartName(contextProjectKey))
                .toList();
            // Runnables without a name are dropped, so this list can be shorter than the zone's
            // runnables.
            zoneItem.recipes = flowZone.listRunnables().stream()
                .map(FlowRunnable::getName)
                .filter(Objects::nonNull)
                .toList();
            zones.add(zoneItem);
        }
        return zones;
    }

    private List<NodeItem> buildNodes(ProjectFlowGraph graph, String contextProjectKey) {
        List<NodeItem> nodes = new ArrayList<>();
        // Every computable yields a node. Runnables and labeling tasks go through mapRunnableNode,
        // which returns null for implicit recipes, hence the null check below.
        graph.listComputables().forEach(computable -> nodes.add(mapComputableNode(graph, contextProjectKey, computable)));

        // Labeling tasks are concatenated with the other runnables so that both are mapped by the
        // same method.
        Stream.concat(graph.listRunnables().stream(), graph.listLabelingTaks().stream())
            .forEach(runnable -> {
                NodeItem node = mapRunnableNode(graph, contextProjectKey, runnable);
                if (node != null) {
                    nodes.add(node);
                }
            });
        return nodes;
    }

    /**
     * Returns one name per input node, in input order. forPredecessors chooses which side of an
     * implicit recipe replaces it. With dataset A feeding an implicit recipe that feeds B, B's
     * predecessors list gives "A" and A's successors list gives "B".
     */
    private List<String> nodeNames(ProjectFlowGraph graph, String contextProjectKey, List<? extends GraphNode> nodes, boolean forPredecessors) {
        List<String> names = new ArrayList<>();
        for (GraphNode n : nodes) {
            GraphNode node = n;

            // unwrap FlowImplicitRecipe
            if (graph.getRunnable(n.getFullId()) instanceof FlowImplicitRecipe fir) {
                node = forPredecessors ? fir.getPredecessor() : fir.getSuccessor();
            }
            // The smart name is resolved relative to the current project, the same form used for
            // node ids.
            String nodeId = resolveFull(node.getFullId()).getSmartName(contextProjectKey);
            names.add(nodeId);
        }
        return names;
    }

    private NodeItem mapComputableNode(ProjectFlowGraph graph, String contextProjectKey, FlowComputable computable) {
        NodeItem node = new NodeItem();
        // The id comes from the location's smart name, while name comes from getComputableName's
        // type-specific rules.
        node.id = resolveFull(computable.getFullId()).getSmartName(contextProjectKey);
        node.name = getComputableName(contextProjectKey, computable);
        // type is the enum constant name returned by the computable's getType.
        node.type = computable.getType().name();
        node.predecessors = nodeNames(graph, contextProjectKey, computable.getPredecessors(), true);
        node.successors = nodeNames(graph, contextProjectKey, computable.getSuccessors(), false);

        return node;
    }

    private String getComputableName(String contextProjectKey, FlowComputable computable) {
        AnyLoc loc = resolveFull(computable.getFullId());
        // Objects owned by another project are prefixed with that project's key and a dot. For
        // example, dataset "orders" of project P2 seen from project P1 is named "P2.orders".
        String namePrefix = loc.getProjectKey().equals(contextProjectKey) ? "" : loc.getProjectKey() + ".";

        // Datasets and unmatched computable kinds use the location id. Saved models, evaluation
        // stores, knowledge banks and managed folders use their object's name, and streaming
        // endpoints use their object's id.
        if (computable instanceof FlowDataset) {
            return namePrefix + loc.getId();
        }
        else if (computable instanceof FlowSavedModel fsm) {
            return namePrefix + fsm.getSavedModel().name;
        }
        else if (computable instanceof FlowModelEvaluationStore fsm) {
            return namePrefix + fsm.getModelEvaluationStore().name;
        }
        else if (computable instanceof FlowRetrievableKnowledge) {
                RetrievableKnowledge rk = ((FlowRetrievableKnowledge)computable).getRetrievableKnowledge();
                return namePrefix + rk.name;
        }
        else if (computable instanceof FlowManagedFolder) {
            ManagedFolder odb = ((FlowManagedFolder)computable).getManagedFolder();
            return namePrefix + odb.name;
        }
        else if (computable instanceof  FlowStreamingEndpoint) {
            StreamingEndpoint se = ((FlowStreamingEndpoint)computable).getStreamingEndpoint();
            return namePrefix + se.id;
        }
        else {
            return namePrefix + loc.getId();
        }
    }

    private @Nullable NodeItem mapRunnableNode(ProjectFlowGraph graph, String contextProjectKey, FlowRunnable runnable) {
        NodeItem node = new NodeItem();
        AnyLoc loc = resolveFull(runnable.getFullId());
        // The id is assigned before the type checks, so every returned node has one.
        node.id = loc.getSmartName(contextProjectKey);

        if (runnable instanceof FlowLabelingTask flk) {
            // A labeling task from another project is prefixed with its project key, matching
            // getComputableName's rule for computables.
            node.name = flk.getProjectKey().equals(contextProjectKey) ? flk.getName() : (flk.getProjectKey() + "." + flk.getName());
            node.type = "LABELLING_TASK";
        }
        else if (runnable instanceof FlowRecipe) {
            node.name = runnable.getName();
            node.type = "RECIPE";
            // Only FlowRecipe nodes get a recipeType, normalized through SupportedRecipe.
            node.recipeType = SupportedRecipe.getNormalizedType(runnable.getType());
        }

        else if (runnable instanceof FlowImplicitRecipe) {
            // implicit recipes are skipped; nodeNames traverses through them
            return null;
        }

        // Runnables that are neither labeling tasks, recipes nor implicit recipes fall through
        // with name and type null but still get a node with neighbours.
        node.predecessors = nodeNames(graph, contextProjectKey, runnable.getPredecessors(), true);
        node.successors = nodeNames(graph, contextProjectKey, runnable.getSuccessors(), false);

        return node;
    }

    /**
     * Counts are taken from the graph collections, with recipes counting only FlowRecipe
     * runnables. zones reports 0 when hasZones is
     * false, matching the empty list from buildZones.
     */
    private Summary buildSummary(ProjectFlowGraph graph) {
        Summary summary = new Summary();
        summary.datasets = graph.datasets.size();
        summary.recipes = (int) graph.listRunnables().stream().filter(FlowRecipe.class::isInstance).count();
        summary.savedModels = graph.models.size();
        summary.managedFolders = graph.folders.size();
        summary.knowledgeBanks = graph.retrievableKnowledges.size();
        summary.labelingTasks = graph.labelingTasks.size();
        summary.streamingEndpoints = graph.streamingEndpoints.size();
        summary.evaluationStores = graph.evaluationStores.size();
        summary.zones = graph.hasZones ? graph.getFlowZones().size() : 0;
        return summary;
    }

}
