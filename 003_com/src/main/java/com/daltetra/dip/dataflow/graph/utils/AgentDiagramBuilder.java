/*
 * Builds a display tree of an agent, the tools it uses and the agents those tools depend on, and
 * describes each node's dependencies. buildTree_NT first loads every agent tool and saved model
 * the caller may read in the project into two maps, using one read transaction, and then recurses
 * through createTreeNode from the root agent. Agent nodes get tool children, and tool nodes get
 * agent children picked from their dependencies, so the levels alternate. A shared path set stops
 * cycles: an object already on the current path is emitted again but not expanded. A per-builder
 * counter makes node ids unique even when the same object appears several times.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds per-build state in instance fields, so every recursive call shares the same lookup maps
 * and counters; the DAO and service fields are injected by the constructor's autowire call.
 */
@SuppressWarnings("SpringJavaAutowiredFieldsWarningInspection")
public class AgentDiagramBuilder {
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AccessibleObjectsService accessibleObjectsService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Root project key: references are resolved against it, and only objects from this project are
     * expanded into children or dependencies.
     */
    private final String projectKey;
    /**
     * Id of the root agent whose tree is built.
     */
    private final String savedModelId;
    /**
     * Version used for the root agent only; nested agents use their active version.
     */
    private final String versionId;
    /**
     * When non-null, replaces the root version's own tool list as the root's children; null means
     * use the version's tools.
     */
    private final List<String> rootToolRefs;

    /**
     * Keyed by getFullId of each accessible tool; lookups rebuild the key as project key, a dot
     * and the id, so both forms must agree.
     */
    Map<String, AgentTool> agentToolsMap = new HashMap<>();
    /**
     * Saved models the caller can read, keyed the same way as agentToolsMap; it holds non-agent
     * models too.
     */
    Map<String, SavedModel> savedModelsMap = new HashMap<>();
    /**
     * Counts occurrences per node type and object id, without the project key; buildTree_NT never
     * resets it, so a second call on the same builder continues the numbering.
     */
    Map<String, Integer> instanceCountMap = new HashMap<>();

    @UIModel
    public enum NodeType {
        AGENT,
        AGENT_TOOL,
    }

    @UIModel
    public static abstract class TreeNode {
        /**
         * Fields stay null for objects that could not be found in the accessible maps; only
         * nodeType, objectId and id are then set.
         */
        public NodeType nodeType;
        /**
         * Unique within one tree, unlike objectId, which repeats when an object appears under
         * several parents.
         */
        public String id;
        public String objectId;
        public String projectKey;
        public List<TreeNode> children = new ArrayList<>();
        public String name;
        /**
         * Null unless computed: cross-project objects and agents that are not Python agents have
         * none.
         */
        @Nullable
        public List<TreeNodeDependency> dependencies;
    }

    @UIModel
    public static class AgentTreeNode extends TreeNode {
        public SavedModel.SavedModelType savedModelType;
        public String pluginAgentType;
        /**
         * Set only for nested agents from the root project, not for the root itself.
         */
        public SavedModel.@Nullable AgentSettings agentSettings;

        public AgentTreeNode() {
            this.nodeType = NodeType.AGENT;
        }
    }

    @UIModel
    public static class AgentToolTreeNode extends TreeNode {
        public String toolType;
        /**
         * Copied only for tools in the root project.
         */
        public JsonObject toolParams;
        

        /**
         * Comes from the using agent's tool entry, so the same tool can carry different text under
         * different agents; set only for tools listed in an agent version, not for root tool refs.
         */
        public String agentSpecificDescription;

        public AgentToolTreeNode() {
            this.nodeType = NodeType.AGENT_TOOL;
        }

        public boolean requireHumanApproval = false; 
        /**
         * Like agentSpecificDescription, taken from the using agent's tool entry.
         */
        public boolean disabled;
    }

    @UIModel
    public static class TreeNodeDependency {
        public String id;
        public String fullId;
        public String name;
        public String projectKey;
        public ITaggingService.TaggableType type;
        public String subtype;
    }

    public AgentDiagramBuilder(String projectKey, String savedModelId, String versionId, @Nullable List<String> rootToolRefs) {
        // Injects the @Autowired fields, which are all null until this runs.
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
        this.savedModelId = savedModelId;
        this.versionId = versionId;
        this.rootToolRefs = rootToolRefs;
    }

    /**
     * Must run with no transaction attached, since it opens its own read transactions here and
     * again in getDependencies. Returns the root agent node; if the root agent is not accessible,
     * that node carries only its ids.
     */
    public TreeNode buildTree_NT(AuthCtx authCtx) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<AgentTool> agentTools;
        List<SavedModel> agents;

        // collect all the agent tools and agents for hydration
        try (Transaction t = transactionService.beginRead()) {
            // Listing is limited to objects the caller can read, so later lookups in the maps
            // double as access checks.
            agentTools =  accessibleObjectsService.listAccessibleObjectsUnsafe(authCtx, projectKey, ITaggingService.TaggableType.AGENT_TOOL, SerializedProject.ReaderAuthorization.Mode.READ)
                .stream()
                .map(o -> (AgentTool) o.object)
                .toList();
            agents =  accessibleObjectsService.listAccessibleObjectsUnsafe(authCtx, projectKey, ITaggingService.TaggableType.SAVED_MODEL, SerializedProject.ReaderAuthorization.Mode.READ)
                .stream()
                .map(o -> (SavedModel) o.object)
                .toList();
        }
        // Collectors.toMap throws IllegalStateException if two objects share a full id. The maps
        // are built after the transaction closes, since they only hold objects already loaded.
        agentToolsMap = agentTools.stream().collect(Collectors.toMap(TaggableObjectsService.TaggableObject::getFullId, Function.identity()));
        savedModelsMap = agents.stream().collect(Collectors.toMap(TaggableObjectsService.TaggableObject::getFullId, Function.identity()));

        // Starts with an empty path; the root is the only node flagged as root, which selects the
        // requested version and the rootToolRefs override.
        return createTreeNode(NodeType.AGENT, this.projectKey, this.savedModelId, true, new HashSet<>());
    }

    /**
     * Depth-first builder for one node. currentPath holds the keys of the ancestors on the current
     * branch; the key is added before children are built and removed afterwards, so siblings
     * reusing the same object are not mistaken for cycles.
     */
    private TreeNode createTreeNode(NodeType nodeType, String objectProjectKey, String objectId, boolean isRootNode, Set<String> currentPath) throws Exception {

        // For an agent "a1" in project "P", the key is "AGENT_P_a1"; the type prefix keeps an
        // agent and a tool with the same id apart.
        String currentPathKey = nodeType + "_" + objectProjectKey + "_" + objectId;
        boolean isCycle = currentPath.contains(currentPathKey);
        // On a cycle the key is already present from an ancestor, so adding it changes nothing and
        // the ancestor removes it when it finishes.
        currentPath.add(currentPathKey);

        TreeNode node;
        switch (nodeType) {
            case AGENT: {
                AgentTreeNode agentNode = new AgentTreeNode();
                // A missing entry means the agent is absent or unreadable; the node is still
                // returned with only its ids set.
                SavedModel agent = savedModelsMap.get(objectProjectKey + "." + objectId);

                if (agent != null) {
                    agentNode.projectKey = agent.projectKey;
                    agentNode.name = agent.name;
                    agentNode.savedModelType = agent.savedModelType;
                    SavedModel.SavedModelInlineVersion agentVersion;
                    if (isRootNode) {
                        // The cast assumes the version is an inline version; a missing root
                        // version aborts the whole build with IllegalArgumentException.
                        agentVersion = (SavedModel.SavedModelInlineVersion) agent.getVersion(this.versionId).orElseThrow(() -> new IllegalArgumentException("Can't find model version: " + this.versionId));    
                    } else {
                        agentVersion = agent.getActiveSaveModelInlineVersion();
                    }
                    if (agent.savedModelType == SavedModel.SavedModelType.PLUGIN_AGENT) {
                        agentNode.pluginAgentType = agentVersion.pluginAgentType;
                    }

                    // Agents from other projects show name and type only, with no dependencies,
                    // settings or children.
                    if (agent.projectKey.equals(this.projectKey)) {
                        agentNode.dependencies = getAgentDependencies(agent, agentVersion);

                        if (!isRootNode) {
                            agentNode.agentSettings = agent.getAgentSettings(agentVersion);
                        }

                        // A repeated agent is still shown but not expanded, which ends the
                        // recursion; only tools-using agents have tool children.
                        if (!isCycle && agent.savedModelType.equals(SavedModel.SavedModelType.TOOLS_USING_AGENT)) {

                            // A non-null rootToolRefs wins even when the version lists its own
                            // tools.
                            if (isRootNode && rootToolRefs != null) {
                                agentNode.children.addAll(createAgentToolChildrenNodesFromRefs(rootToolRefs, agent.getFullId(), currentPath));
                            } else if (agentVersion.toolsUsingAgentSettings.tools != null) {
                                agentNode.children.addAll(createAgentToolChildrenNodes(agentVersion.toolsUsingAgentSettings.tools, agent.getFullId(), currentPath));
                            }
                        }
                    }
                }
                node = agentNode;
                break;
            }
            case AGENT_TOOL: {
                AgentToolTreeNode agentToolNode = new AgentToolTreeNode();
                AgentTool agentTool = agentToolsMap.get(objectProjectKey + "." + objectId);

                if (agentTool != null) {
                    agentToolNode.projectKey = agentTool.projectKey;
                    agentToolNode.name = agentTool.name;
                    agentToolNode.toolType = agentTool.type;
                    agentToolNode.requireHumanApproval = agentTool.requireHumanApproval;

                    // As with agents, tools from other projects are shown but not expanded.
                    if (agentTool.projectKey.equals(this.projectKey)) {
                        agentToolNode.toolParams = agentTool.params;
                        agentToolNode.dependencies = getAgentToolDependencies(agentTool);

                        // Dependencies are computed even on a cycle, but no child agents are built
                        // from them.
                        if (!isCycle) {
                            // Tool to agent recursion: saved-model dependencies that are agents
                            // become child agent nodes.
                            agentToolNode.children.addAll(createAgentDependencyNodes(agentToolNode.dependencies, agentTool.getFullId(), currentPath));
                        }
                    }

                }
                node = agentToolNode;
                break;
            }
            default:
                throw new IOException("Unknown node type: " + nodeType);
        }

        // merge returns the updated count, so the first "search" tool node gets id
        // "AGENT_TOOL_search_1" and a second occurrence anywhere in the tree gets
        // "AGENT_TOOL_search_2".
        Integer instanceCount = this.instanceCountMap.merge(node.nodeType + "_" + objectId, 1, Integer::sum);
        node.objectId = objectId;
        node.id =  node.nodeType + "_" + node.objectId + "_" + instanceCount;

        // Skipped on a cycle so the ancestor that first added the key still sees it until it
        // returns.
        if (!isCycle) {
            currentPath.remove(currentPathKey);
        }

        return node;
    }

    /**
     * Builds root tool children from raw refs, resolved against the root project. Null refs and
     * refs to tools not in agentToolsMap are dropped silently; build failures are logged and
     * dropped. The cast holds because AGENT_TOOL always yields an AgentToolTreeNode.
     */
    private List<AgentToolTreeNode> createAgentToolChildrenNodesFromRefs(List<String> toolRefs, String parentObjectId, Set<String> currentPath) {
        return toolRefs.stream()
            .map(toolRef -> {
                if (toolRef == null) {
                    return null;
                }
                
                AnyLoc loc = AnyLoc.resolveSmart(this.projectKey, toolRef);

                if (!this.agentToolsMap.containsKey(loc.getFullName())) {
                    return null;
                }

                try {
                    return (AgentToolTreeNode) createTreeNode(NodeType.AGENT_TOOL, loc.getProjectKey(), loc.getId(), false, currentPath);
                } catch (Exception e) {
                    logger.error("Failed to create graph node under " + parentObjectId + " for tool " + toolRef + " with tree path " + currentPath, e);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Same as the refs variant, but each entry also supplies the agent-specific description and
     * disabled flag. Null entries are skipped silently, while entries without a toolRef are
     * logged.
     */
    private List<AgentToolTreeNode> createAgentToolChildrenNodes(List<SavedModel.UsedTool> tools, String parentObjectId,  Set<String> currentPath) {
        return tools.stream()
            .filter(Objects::nonNull)
            .map(usedTool -> {
                if (usedTool.toolRef != null) {
                    AnyLoc loc = AnyLoc.resolveSmart(this.projectKey, usedTool.toolRef);
                    // only create nodes for tools that are accessible to the root agent
                    if (!this.agentToolsMap.containsKey(loc.getFullName())) {
                        return null;
                    }

                    try {
                        AgentToolTreeNode newNode = (AgentToolTreeNode) createTreeNode(NodeType.AGENT_TOOL, loc.getProjectKey(), loc.getId(), false, currentPath);
                        newNode.agentSpecificDescription = usedTool.additionalDescription;
                        newNode.disabled = usedTool.disabled;

                        return newNode;
                    } catch (Exception e) {
                        logger.error("Failed to create graph node under " + parentObjectId + " for tool " + usedTool.toolRef + " with tree path " + currentPath, e);
                        return null;
                    }
                }

                logger.error("Failed to create graph node under " + parentObjectId + " because tool has no toolRef. Tree path: " + currentPath);
                return null;
            })
                    
            .filter(Objects::nonNull)
            .toList();
    }

     // recursively create agent diagram tree nodes for any agents that are also tool dependencies  
    private List<TreeNode> createAgentDependencyNodes(List<TreeNodeDependency> dependencies, String parentObjectId, Set<String> currentPath) {
        // Only resolved dependencies have a type set, so unresolved entries are excluded by this
        // filter as well.
        return dependencies.stream()
            // dependencies include all accessible objects, filter to saved models
            .filter(dependency -> dependency.type == ITaggingService.TaggableType.SAVED_MODEL)
            .map(dependency -> createAgentNode(dependency.fullId, parentObjectId, currentPath))
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Returns a child agent node, or null after logging when the model is missing or unreadable,
     * is not an agent, or failed to build; a build failure logs both its own message and the
     * unavailable message.
     */
    private TreeNode createAgentNode(String smartId, String parentObjectId, Set<String> currentPath) {
        AnyLoc anyLoc = AnyLoc.resolveSmart(projectKey, smartId);

        if (savedModelsMap.containsKey(anyLoc.getFullName())) {
            SavedModel savedModel = savedModelsMap.get(anyLoc.getFullName());
            // dependencies include non-agent saved models, filter out
            if (savedModel.savedModelType.isAgent()) {
                try {
                    return createTreeNode(NodeType.AGENT, anyLoc.getProjectKey(), anyLoc.getId(), false, currentPath);
                } catch (Exception e) {
                    logger.error("Failed to create graph node under " + parentObjectId + " for agent " + smartId + " with tree path " + currentPath, e);
                }
            }
        }

        logger.error("Failed to create graph node under " + parentObjectId + " for agent " + smartId + " because agent is unavailable or inaccessible. Tree path: " + currentPath);
        return null;
    }

     // gets agent dependencies
    private List<TreeNodeDependency> getAgentDependencies(SavedModel agent, SavedModel.SavedModelInlineVersion agentVersion) {
        // Only Python agents of the root project declare dependencies here; every other agent gets
        // null.
        if (agent.projectKey.equals(this.projectKey) && agent.savedModelType.equals(SavedModel.SavedModelType.PYTHON_AGENT)) {
            List<SavedModel.AgentDependency> baseDependencies = agentVersion.pythonAgentSettings.dependencies;
            return getDependencies(baseDependencies);
        }

        return null;
    }

    private List<TreeNodeDependency> getAgentToolDependencies(AgentTool tool) throws IOException {
        // Dependency extraction depends on the tool type, through the registry's metadata for that
        // type.
        AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
        List<SavedModel.AgentDependency> baseDependencies = meta.getDependencies(tool);

        return getDependencies(baseDependencies);
    }

    /**
     * Turns declared dependency refs into display entries, resolved against the root project.
     * Saved models come from the preloaded, access-filtered map; the other supported types are
     * loaded one by one after checking that they are available in the root project. Unsupported
     * types and lookup failures are dropped, while supported but unresolved refs stay as empty
     * entries.
     */
    private List<TreeNodeDependency> getDependencies(List<SavedModel.AgentDependency> baseDependencies) {
        List<TreeNodeDependency> treeNodeDependencies = baseDependencies.stream().map(dependency -> {
            TaggableObjectsService.TaggableObject taggableObject = null;
            TreeNodeDependency treeNodeDependency = new TreeNodeDependency();
            AnyLoc loc = AnyLoc.resolveSmart(this.projectKey, dependency.ref);

            try {
                switch (dependency.type) {
                    case SAVED_MODEL:
                        taggableObject = savedModelsMap.get(loc.getFullName());
                        break;
                    case DATASET:
                        // Each lookup opens its own short read transaction because the one in
                        // buildTree_NT is already closed.
                        try (Transaction t = transactionService.beginRead()) {
                            if (projectsService.isObjectAvailableInProject(new SmartObjectRef(loc.getProjectKey(), dependency.type, loc.getId()), this.projectKey)) {
                                taggableObject = datasetsDAO.getOrNullUnsafe(loc);
                            }
                        }
                        break;
                    case RETRIEVABLE_KNOWLEDGE:
                        try (Transaction t = transactionService.beginRead()) {
                            if (projectsService.isObjectAvailableInProject(new SmartObjectRef(loc.getProjectKey(), dependency.type, loc.getId()), this.projectKey)) {
                                taggableObject = retrievableKnowledgeDAO.getOrNullUnsafe(loc);
                            }
                        }
                        break;
                    case STREAMING_ENDPOINT:
                        try (Transaction t = transactionService.beginRead()) {
                            if (projectsService.isObjectAvailableInProject(new SmartObjectRef(loc.getProjectKey(), dependency.type, loc.getId()), this.projectKey)) {
                                taggableObject = streamingEndpointsDAO.getOrNullUnsafe(loc);
                            }
                        }
                        break;
                    case MODEL_EVALUATION_STORE:
                        try (Transaction t = transactionService.beginRead()) {
                            if (projectsService.isObjectAvailableInProject(new SmartObjectRef(loc.getProjectKey(), dependency.type, loc.getId()), this.projectKey)) {
                                taggableObject = modelEvaluationStoresDAO.getOrNullUnsafe(loc);
                            }
                        }
                        break;
                    case MANAGED_FOLDER:
                        try (Transaction t = transactionService.beginRead()) {
                            if (projectsService.isObjectAvailableInProject(new SmartObjectRef(loc.getProjectKey(), dependency.type, loc.getId()), this.projectKey)) {
                                taggableObject = managedFolderDAO.getOrNullUnsafe(loc);
                            }
                        }
                        break;
                    default:
                        // Returning null from the mapper drops unsupported dependency types from
                        // the result.
                        return null;
                }
            } catch (Exception e) {
                logger.error("Failed to add agent dependency " + loc + " of type " + dependency.type +  " to graph node: ", e);
                return null;
            }

            if (taggableObject != null) {
                treeNodeDependency.id = taggableObject.getId();
                treeNodeDependency.fullId = taggableObject.getFullId();
                treeNodeDependency.name = taggableObject.getDisplayName();
                treeNodeDependency.projectKey = taggableObject.getProjectKey();
                treeNodeDependency.type = taggableObject.getTaggableType();
                if (taggableObject instanceof SavedModel) {
                    // Saved models use their upper-cased ML category as subtype, not getSubtype.
                    treeNodeDependency.subtype = ((SavedModel) taggableObject).getMLCategory().toUpperCase();
                } else {
                    treeNodeDependency.subtype = taggableObject.getSubtype();
                }
            }

            return treeNodeDependency;
        })
        .filter(Objects::nonNull) 
        .collect(Collectors.toList());
        return treeNodeDependencies;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.genai.agents.diagram");
}
