package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.BlockGraphTool;
import com.daltetra.dip.dao.SavedModel.BlocksGraphBlock;
import com.daltetra.dip.dao.SavedModel.LLMBlock;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModel.ToolUsingBlock;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentToolUsage;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolDependency;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentDependenciesCollector;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose collaborators are injected into fields, so instances are meant to
 * come from the container. Apart from those collaborators it keeps no state between calls: all
 * resolution state lives in locals and in the per-agent context object.
 */
@Service
public class PublicAPIDSSAgentsService {

    /**
     * Shared limit used in three places. It caps the number of distinct agent tools keyed by full
     * name after the direct tools are de-duplicated, the size of that map before a nested tool is
     * queued, and the count of sub-agent resolutions started through one context. Reaching it
     * throws IllegalStateException. Inside one tool's resolution that marks the tool UNRESOLVED;
     * elsewhere in toKnownAgent it is rethrown as an IOException for the whole agent.
     */
    private static final int MAX_PLATFORM_DECLARED_AGENT_TOOLS = 1000;

    /**
     * Used for the project-level READ_CONF checks that gate both project selection and agent
     * listing.
     */
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    /**
     * Source of the agent definitions and of every saved model that a dependency points to; each
     * of its reads in this class runs inside a read transaction opened here.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    /**
     * Within this class, consulted only by collectEnabledAgentLogSettings.
     */
    @Autowired
    private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;
    /**
     * Each read block in this class takes its transaction from here in a try-with-resources, so
     * the transaction is closed even when resolution throws.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsDAO projectsDAO;
    /**
     * Supplies the failIfNo...ReadUseAccess checks, which throw instead of returning a flag;
     * callers turn a DKUSecurityException from them into PERMISSION_DENIED markers.
     */
    @Autowired
    private ProjectsService projectsService;

    /**
     * Emits the agents of allProjectKeys in project order. concatMap subscribes to one project's
     * inner Flux at a time, so all of a project's agents are emitted before the next project is
     * examined. A security or I/O failure while selecting or listing a project becomes an error
     * signal wrapping an IOException, and in Reactor that terminates the whole stream. A failure
     * on a single agent is instead absorbed by listProjectAgents. Both selection lists must be
     * non-null; when both are empty, every project the caller can read is selected.
     */
    public Flux<DaltetraKnownAgent> streamAllAgents(AuthCtx authCtx,
            List<String> allProjectKeys,
            boolean ignoreExternalAgent,
            List<String> selectedProjectKeys,
            List<String> selectedProjectTags) {
        return Flux.fromIterable(allProjectKeys)
                .concatMap(projectKey -> {
                    try {
                        // Selection is decided before any listing, and listProjectAgentDefinitions
                        // repeats the READ_CONF check in its own transaction.
                        if (!isProjectSelected(authCtx, projectKey, selectedProjectKeys, selectedProjectTags)) {
                            return Flux.empty();
                        }
                        return Flux.fromIterable(listProjectAgents(authCtx, projectKey, ignoreExternalAgent));
                    } catch (DKUSecurityException | IOException e) {
                        // The project key goes into the message, and the original security or I/O
                        // exception is kept as the cause.
                        return Flux.error(new IOException("Could not collect DSS agents for project " + projectKey, e));
                    }
                });
    }

    /**
     * Returns true when the caller has READ_CONF on the project and either no key or tag filter is
     * given, the key is listed, or the project carries at least one selected tag. The project is
     * read only when the privilege, empty-filter and key tests have not already decided. Example:
     * keys [] and tags ["prod"] with project tags ["prod","x"] gives true. Keys ["A"] and tags []
     * for project "B" gives false, because no tag can match an empty tag list.
     */
    private boolean isProjectSelected(AuthCtx authCtx,
            String projectKey,
            List<String> selectedProjectKeys,
            List<String> selectedProjectTags)
            throws IOException, DKUSecurityException {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                return false;
            }
            if (selectedProjectKeys.isEmpty() && selectedProjectTags.isEmpty()) {
                return true;
            }
            if (selectedProjectKeys.contains(projectKey)) {
                return true;
            }
            // A project that cannot be read, or that has no tags, is not selected once a filter is
            // active.
            SerializedProject project = projectsDAO.getOrNullUnsafe(projectKey);
            return project != null
                    && project.tags != null
                    && project.tags.stream().anyMatch(selectedProjectTags::contains);
        }
    }

    /**
     * Converts each definition through the two-argument toKnownAgent, so every agent gets a fresh
     * resolution context and no cache or cycle state crosses agents. Any Throwable from one agent,
     * including Errors, is logged and replaced by a bare DaltetraKnownAgent marked unresolved, so
     * the list keeps one entry per definition. For agent "a1" in project "P" the entry gets the
     * reference "P:a1". The error is PERMISSION_DENIED only when the thrown object is itself a
     * DKUSecurityException; the IOException wrappers built inside toKnownAgent yield UNAVAILABLE.
     */
    private List<DaltetraKnownAgent> listProjectAgents(AuthCtx authCtx,
            String projectKey,
            boolean ignoreExternalAgent)
            throws DKUSecurityException, IOException {
        List<SavedModel> projectAgents = listProjectAgentDefinitions(authCtx, projectKey, ignoreExternalAgent);
        List<DaltetraKnownAgent> agents = new ArrayList<>();
        for (SavedModel projectAgent : projectAgents) {
            try {
                agents.add(toKnownAgent(authCtx, projectAgent));
            } catch (Throwable e) {
                logger.warnV(e, "Could not collect metadata for DSS agent %s; preserving it as unresolved",
                        projectAgent.getFullName());
                DaltetraKnownAgent unresolvedAgent = new DaltetraKnownAgent(projectAgent);
                unresolvedAgent.markPlatformMetadataUnresolved(
                        projectAgent.projectKey + ":" + projectAgent.id,
                        e instanceof DKUSecurityException ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                                : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE);
                agents.add(unresolvedAgent);
            }
        }
        return agents;
    }

    /**
     * Lists the project's saved models whose type reports isAgent(), dropping EXTERNAL_AGENT ones
     * when ignoreExternalAgent is true; a model with a null type is excluded rather than treated
     * as an agent. Without READ_CONF the result is an empty list, not an error. The list comes
     * from Stream.toList and is unmodifiable.
     */
    private List<SavedModel> listProjectAgentDefinitions(AuthCtx authCtx,
            String projectKey,
            boolean ignoreExternalAgent)
            throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                logger.debugV("Skipping DSS agent listing for project %s because the caller lacks READ_CONF", projectKey);
                return List.of();
            }
            return savedModelsDAO.listUnsafe(projectKey)
                    .stream()
                    .filter(sm -> sm.savedModelType != null && sm.savedModelType.isAgent())
                    .filter(sm -> !ignoreExternalAgent || sm.savedModelType != SavedModelType.EXTERNAL_AGENT)
                    .toList();
        }
    }

    /**
     * Top-level entry point: a new context for this agent, and log settings collected. Sub-agents
     * reached through mergeTransitiveAgentMetadata use the four-argument form with the shared
     * context and false, so they carry no log settings.
     */
    private DaltetraKnownAgent toKnownAgent(AuthCtx authCtx, SavedModel sm) throws IOException {
        return toKnownAgent(authCtx, sm, new PlatformDeclaredMetadataResolutionContext(), true);
    }

    /**
     * Builds the known agent and its configuration from the active inline version in fixed phases:
     * models by agent type, direct tools by agent type, usage edges for direct tools,
     * de-duplication and the transitive tool closure, then the lookup of retrieval-augmented
     * models. An exception escaping the model, tool or closure phase is rethrown as an IOException
     * that names the agent and version. A failure on a single dependency inside these phases is
     * recorded as a marker and resolution goes on.
     */
    private DaltetraKnownAgent toKnownAgent(AuthCtx authCtx,
            SavedModel sm,
            PlatformDeclaredMetadataResolutionContext resolutionContext,
            boolean collectLogSettings) throws IOException {
        // Marks this agent as being resolved, so a sub-agent graph that leads back to it is cut
        // off in mergeTransitiveAgentMetadata. Both normal returns remove the mark again; after an
        // exception, mergeTransitiveAgentMetadata removes it for a sub-agent.
        resolutionContext.resolvingAgentRefs.add(sm.getFullName());
        // Every access check below passes this key as the context project; for a sub-agent
        // resolved recursively it is the sub-agent's own project, not the top-level agent's.
        String metadataContextProjectKey = sm.projectKey;
        DaltetraKnownAgent agent = new DaltetraKnownAgent(sm);
        // The LinkedHashMap keeps versions in the order of sm.inlineVersions; it stays empty when
        // there are no inline versions or log settings are not collected.
        agent.agentLogSettingsByVersion = new LinkedHashMap<>();
        // activeVersion stays null when the definition has no inline versions, which sends the
        // agent into the UNRESOLVED branch below.
        SavedModelInlineVersion activeVersion = sm.inlineVersions == null ? null : sm.getActiveSaveModelInlineVersion();
        PlatformDeclaredDaltetraAgentConfiguration configuration = new PlatformDeclaredDaltetraAgentConfiguration();
        // The "projectKey:id" form matches the reference that listProjectAgents gives to agents it
        // could not convert, so resolved and unresolved entries use one key scheme.
        configuration.platformConfigurationRef = sm.projectKey + ":" + sm.id;
        configuration.platformVersionId = sm.activeVersion;
        configuration.platformName = sm.name;
        configuration.platformDescription = sm.description;
        if (sm.tags != null) {
            configuration.platformTags.addAll(sm.tags);
        }
        // savedModelType must be non-null here: listProjectAgentDefinitions filters out null
        // types, and mergeTransitiveAgentMetadata is reached only for loaded models whose type is
        // non-null.
        configuration.platformSavedModelType = sm.savedModelType.name();
        agent.platformDeclaredConfiguration = configuration;
        // Without a usable active version nothing is resolved, but the agent is still returned,
        // and log settings are still collected when inline versions exist.
        if (activeVersion == null || StringUtils.isBlank(activeVersion.versionId)) {
            configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
            configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
            logger.warnV("Could not identify the active configuration of DSS agent %s; preserving the agent without resolved platform metadata",
                    sm.getFullName());
        } else if (sm.savedModelType != SavedModelType.EXTERNAL_AGENT) {
            // EXTERNAL_AGENT definitions with an active version get no models, tools or usages;
            // their resolution status stays whatever the new configuration object starts with.
            try {
                // Models are derived per agent type, and types without a case add none. Any
                // exception in this block, including one raised by a settings object absent for
                // the declared type, is rethrown below as an IOException.
                switch (sm.savedModelType) {
                    // The single orchestration LLM; a blank id adds nothing because
                    // addPlatformDeclaredModel returns early.
                    case TOOLS_USING_AGENT:
                        addPlatformDeclaredModel(configuration,
                                activeVersion.toolsUsingAgentSettings.llmId,
                                PlatformDeclaredAgentModel.Role.ORCHESTRATION,
                                null,
                                null);
                        break;
                    case STRUCTURED_AGENT:
                        // The smart-mode next-turn LLM is recorded as ROUTING, then each LLM block
                        // adds an ORCHESTRATION entry. Entries are not merged, so two blocks using
                        // the same id produce two models.
                        if (StringUtils.isNotBlank(activeVersion.structuredAgentSettings.nextTurnSmartModeLLMId)) {
                            addPlatformDeclaredModel(configuration,
                                    activeVersion.structuredAgentSettings.nextTurnSmartModeLLMId,
                                    PlatformDeclaredAgentModel.Role.ROUTING,
                                    null,
                                    null);
                        }
                        for (BlocksGraphBlock block : activeVersion.structuredAgentSettings.blocks) {
                            if (block instanceof LLMBlock llmBlock && StringUtils.isNotBlank(llmBlock.getLlmId())) {
                                addPlatformDeclaredModel(configuration,
                                        llmBlock.getLlmId(),
                                        PlatformDeclaredAgentModel.Role.ORCHESTRATION,
                                        null,
                                        null);
                            }
                        }
                        break;
                    // Plugin agents declare their dependencies through parameters of their custom
                    // agent type, so the registry meta for pluginAgentType is needed to read
                    // pluginAgentConfig. LLM parameters become ORCHESTRATION models, and
                    // saved-model parameters are handled in the loop below.
                    case PLUGIN_AGENT:
                        CustomAgentMeta customAgentMeta = AgentTypesRegistry.getMeta(activeVersion.pluginAgentType);
                        for (LLMStructuredRef llmRef : CustomAgentDependenciesCollector.collectLlmDependencies(customAgentMeta.getAgentDesc().params,
                                activeVersion.pluginAgentConfig).values()) {
                            addPlatformDeclaredModel(configuration,
                                    llmRef.encodeToId(),
                                    PlatformDeclaredAgentModel.Role.ORCHESTRATION,
                                    null,
                                    null);
                        }
                        // Saved-model dependencies that are not agents become OTHER models. Agent
                        // dependencies are left for the tool phase, and other dependency types are
                        // skipped here.
                        try (Transaction t = transactionService.retrieveOrBeginRead()) {
                            for (SavedModel.AgentDependency dependency : CustomAgentDependenciesCollector.collect(
                                    customAgentMeta.getAgentDesc().params,
                                    activeVersion.pluginAgentConfig)) {
                                if (dependency == null
                                        || dependency.type != ITaggingService.TaggableType.SAVED_MODEL
                                        || StringUtils.isBlank(dependency.ref)) {
                                    continue;
                                }
                                SavedModel dependencySavedModel;
                                try {
                                    // A denied or missing dependency becomes an UNRESOLVED OTHER
                                    // model named by its raw ref, the configuration turns PARTIAL,
                                    // and the loop moves on to the next dependency.
                                    dependencySavedModel = getSavedModelDependency(authCtx,
                                            sm.projectKey,
                                            dependency,
                                            metadataContextProjectKey);
                                } catch (DKUSecurityException | IOException e) {
                                    logger.warnV(e, "Could not resolve dependency %s of DSS agent %s; preserving it as unresolved",
                                            dependency.ref,
                                            sm.getFullName());
                                    PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                                    model.platformModelRef = AnyLoc.resolveSmart(sm.projectKey, dependency.ref).getFullName();
                                    model.platformModelName = dependency.ref;
                                    model.role = PlatformDeclaredAgentModel.Role.OTHER;
                                    model.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                                    model.resolutionError = e instanceof DKUSecurityException
                                            ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                                            : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                    configuration.models.add(model);
                                    configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                    // Error precedence: PERMISSION_DENIED replaces whatever was
                                    // recorded, while UNAVAILABLE fills only an empty slot.
                                    // Example: UNAVAILABLE then PERMISSION_DENIED yields
                                    // PERMISSION_DENIED, and the reverse order also keeps
                                    // PERMISSION_DENIED. The same rule recurs below for tool,
                                    // dependency and retrieval-augmented model failures.
                                    if (configuration.resolutionError == null
                                            || model.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
                                        configuration.resolutionError = model.resolutionError;
                                    }
                                    continue;
                                }
                                // getSavedModelDependency returns null only for dependencies that
                                // the filter above already skipped, so a model is left out here
                                // only when its type is null or reports isAgent().
                                if (dependencySavedModel != null
                                        && dependencySavedModel.savedModelType != null
                                        && !dependencySavedModel.savedModelType.isAgent()) {
                                    addPlatformDeclaredSavedModel(configuration,
                                            AnyLoc.resolveSmart(sm.projectKey, dependency.ref),
                                            dependencySavedModel,
                                            PlatformDeclaredAgentModel.Role.OTHER,
                                            null,
                                            null);
                                }
                            }
                        }
                        break;
                    // Python agents list their dependencies directly in pythonAgentSettings, and
                    // these are handled the same way as the plugin dependencies above.
                    case PYTHON_AGENT:
                        try (Transaction t = transactionService.retrieveOrBeginRead()) {
                            for (SavedModel.AgentDependency dependency : activeVersion.pythonAgentSettings.dependencies) {
                                if (dependency == null
                                        || dependency.type != ITaggingService.TaggableType.SAVED_MODEL
                                        || StringUtils.isBlank(dependency.ref)) {
                                    continue;
                                }
                                SavedModel dependencySavedModel;
                                try {
                                    dependencySavedModel = getSavedModelDependency(authCtx,
                                            sm.projectKey,
                                            dependency,
                                            metadataContextProjectKey);
                                } catch (DKUSecurityException | IOException e) {
                                    logger.warnV(e, "Could not resolve dependency %s of DSS agent %s; preserving it as unresolved",
                                            dependency.ref,
                                            sm.getFullName());
                                    PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                                    model.platformModelRef = AnyLoc.resolveSmart(sm.projectKey, dependency.ref).getFullName();
                                    model.platformModelName = dependency.ref;
                                    model.role = PlatformDeclaredAgentModel.Role.OTHER;
                                    model.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                                    model.resolutionError = e instanceof DKUSecurityException
                                            ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                                            : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                    configuration.models.add(model);
                                    configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                    if (configuration.resolutionError == null
                                            || model.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
                                        configuration.resolutionError = model.resolutionError;
                                    }
                                    continue;
                                }
                                if (dependencySavedModel != null
                                        && dependencySavedModel.savedModelType != null
                                        && !dependencySavedModel.savedModelType.isAgent()) {
                                    addPlatformDeclaredSavedModel(configuration,
                                            AnyLoc.resolveSmart(sm.projectKey, dependency.ref),
                                            dependencySavedModel,
                                            PlatformDeclaredAgentModel.Role.OTHER,
                                            null,
                                            null);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception from model collection, checked or not, becomes an IOException that
                // names the agent and version. For a top-level agent, listProjectAgents then keeps
                // it as unresolved; for a sub-agent the exception reaches the code that asked for
                // the merge.
                throw new IOException("Could not collect platform-declared models for DSS agent " + sm.getFullName()
                        + " version " + activeVersion.versionId, e);
            }
            // Direct tools by agent type. Tool references are resolved against the agent's
            // project, and platformToolRef is replaced by the resolved full name, so the usage
            // edges recorded later carry canonical names.
            try {
                if (sm.savedModelType == SavedModelType.TOOLS_USING_AGENT && activeVersion.toolsUsingAgentSettings.tools != null) {
                    for (SavedModel.UsedTool usedTool : activeVersion.toolsUsingAgentSettings.tools) {
                        if (usedTool == null || StringUtils.isBlank(usedTool.toolRef)) {
                            continue;
                        }
                        PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                        tool.platformToolRef = usedTool.toolRef;
                        // The name starts as the raw reference and is replaced by the registry
                        // name if the tool resolves in the closure below.
                        tool.platformToolName = usedTool.toolRef;
                        tool.platformToolDescription = usedTool.additionalDescription;
                        // A disabled tool is still listed, with the state DISABLED.
                        tool.platformToolState = usedTool.disabled ? "DISABLED" : "ENABLED";
                        PlatformDeclaredDaltetraToolTarget target = new PlatformDeclaredDaltetraToolTarget();
                        target.platformTargetType = ITaggingService.TaggableType.AGENT_TOOL.name();
                        AnyLoc toolLoc = AnyLoc.resolveSmart(sm.projectKey, usedTool.toolRef);
                        tool.platformToolRef = toolLoc.getFullName();
                        target.platformProjectKey = toolLoc.getProjectKey();
                        target.platformToolId = toolLoc.getId();
                        tool.target = target;
                        configuration.tools.add(tool);
                    }
                } else if (sm.savedModelType == SavedModelType.STRUCTURED_AGENT) {
                    // Tools come from ToolUsingBlocks with a non-null list. A SUB_AGENT tool with
                    // an agentId targets a saved model, any other tool with a toolRef targets an
                    // agent tool, and a tool with neither is dropped.
                    for (BlocksGraphBlock block : activeVersion.structuredAgentSettings.blocks) {
                        if (!(block instanceof ToolUsingBlock toolUsingBlock)
                                || toolUsingBlock.getToolRefs() == null) {
                            continue;
                        }
                        for (BlockGraphTool blockTool : toolUsingBlock.getToolRefs()) {
                            if (blockTool == null) {
                                continue;
                            }
                            PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                            // Holds the block tool type name for now; for agent-tool targets it is
                            // overwritten with the registry type during resolution.
                            tool.platformToolType = blockTool.type.name();
                            PlatformDeclaredDaltetraToolTarget target = new PlatformDeclaredDaltetraToolTarget();
                            if (blockTool.type == BlockGraphTool.Type.SUB_AGENT
                                    && blockTool instanceof SavedModel.BlockGraphReactTool reactTool
                                    && StringUtils.isNotBlank(reactTool.agentId)) {
                                // Sub-agent targets fill platformSavedModelId and leave
                                // platformToolId empty, which keeps them out of the tool map and
                                // sends them through the saved-model pass after de-duplication.
                                AnyLoc subAgentLoc = AnyLoc.resolveSmart(sm.projectKey, reactTool.agentId);
                                tool.platformToolRef = subAgentLoc.getFullName();
                                tool.platformToolName = reactTool.agentId;
                                target.platformTargetType = ITaggingService.TaggableType.SAVED_MODEL.name();
                                target.platformProjectKey = subAgentLoc.getProjectKey();
                                target.platformSavedModelId = subAgentLoc.getId();
                            } else if (StringUtils.isNotBlank(blockTool.toolRef)) {
                                tool.platformToolRef = blockTool.toolRef;
                                tool.platformToolName = blockTool.toolRef;
                                target.platformTargetType = ITaggingService.TaggableType.AGENT_TOOL.name();
                                AnyLoc toolLoc = AnyLoc.resolveSmart(sm.projectKey, blockTool.toolRef);
                                tool.platformToolRef = toolLoc.getFullName();
                                target.platformProjectKey = toolLoc.getProjectKey();
                                target.platformToolId = toolLoc.getId();
                            } else {
                                continue;
                            }
                            tool.target = target;
                            configuration.tools.add(tool);
                        }
                    }
                } else if (sm.savedModelType == SavedModelType.PYTHON_AGENT) {
                    // Agent-tool and sub-agent dependencies of Python agents are exposed as tools.
                    // An inaccessible dependency is skipped rather than failing the whole agent.
                    try (Transaction t = transactionService.retrieveOrBeginRead()) {
                        for (SavedModel.AgentDependency agentDependency : activeVersion.pythonAgentSettings.dependencies) {
                            if (agentDependency == null
                                    || agentDependency.type == null
                                    || StringUtils.isBlank(agentDependency.ref)) {
                                continue;
                            }
                            SavedModel dependencySavedModel;
                            try {
                                dependencySavedModel = getSavedModelDependency(authCtx,
                                        sm.projectKey,
                                        agentDependency,
                                        metadataContextProjectKey);
                            } catch (DKUSecurityException | IOException ignored) {
                                continue;
                            }
                            // Worked cases: an AGENT_TOOL ref passes whatever the lookup returned,
                            // since getSavedModelDependency gives null for it. A SAVED_MODEL ref
                            // naming a non-agent model fails the isAgent test and is skipped. A
                            // DATASET ref also gets null from the lookup and is skipped.
                            if (agentDependency.type != ITaggingService.TaggableType.AGENT_TOOL
                                    && (dependencySavedModel == null
                                    || dependencySavedModel.savedModelType == null
                                    || !dependencySavedModel.savedModelType.isAgent())) {
                                continue;
                            }
                            PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                            tool.platformToolRef = agentDependency.ref;
                            tool.platformToolName = dependencySavedModel == null
                                    ? agentDependency.ref
                                    : StringUtils.defaultIfBlank(dependencySavedModel.name, agentDependency.ref);
                            tool.platformToolType = agentDependency.type.name();
                            PlatformDeclaredDaltetraToolTarget target = new PlatformDeclaredDaltetraToolTarget();
                            target.platformTargetType = agentDependency.type.name();
                            AnyLoc dependencyLoc = AnyLoc.resolveSmart(sm.projectKey, agentDependency.ref);
                            tool.platformToolRef = dependencyLoc.getFullName();
                            target.platformProjectKey = dependencyLoc.getProjectKey();
                            // Agent-tool dependencies target a tool id. Agent dependencies target
                            // a saved model id and carry an AGENT dependency whose type comes from
                            // the loaded model, which the filter above guarantees is non-null
                            // here.
                            if (agentDependency.type == ITaggingService.TaggableType.AGENT_TOOL) {
                                target.platformToolId = dependencyLoc.getId();
                            } else {
                                target.platformSavedModelId = dependencyLoc.getId();
                                PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                                dependency.kind = PlatformDeclaredToolDependency.Kind.AGENT;
                                dependency.platformTargetRef = dependencyLoc.getFullName();
                                dependency.platformTargetType = dependencySavedModel.savedModelType.name();
                                tool.dependencies.add(dependency);
                            }
                            tool.target = target;
                            configuration.tools.add(tool);
                        }
                    }
                } else if (sm.savedModelType == SavedModelType.PLUGIN_AGENT) {
                    // Plugin agent dependencies are collected from the configuration of the custom
                    // agent type. An inaccessible dependency is skipped rather than failing the parent agent.
                    CustomAgentMeta customAgentMeta = AgentTypesRegistry.getMeta(activeVersion.pluginAgentType);
                    // Same selection as in the Python branch, applied to the dependencies that
                    // CustomAgentDependenciesCollector reads from the plugin configuration.
                    try (Transaction t = transactionService.retrieveOrBeginRead()) {
                        for (SavedModel.AgentDependency agentDependency : CustomAgentDependenciesCollector.collect(
                                customAgentMeta.getAgentDesc().params,
                                activeVersion.pluginAgentConfig)) {
                            if (agentDependency == null
                                    || agentDependency.type == null
                                    || StringUtils.isBlank(agentDependency.ref)) {
                                continue;
                            }
                            SavedModel dependencySavedModel;
                            try {
                                dependencySavedModel = getSavedModelDependency(authCtx,
                                        sm.projectKey,
                                        agentDependency,
                                        metadataContextProjectKey);
                            } catch (DKUSecurityException | IOException ignored) {
                                continue;
                            }
                            if (agentDependency.type != ITaggingService.TaggableType.AGENT_TOOL
                                    && (dependencySavedModel == null
                                    || dependencySavedModel.savedModelType == null
                                    || !dependencySavedModel.savedModelType.isAgent())) {
                                continue;
                            }
                            PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                            tool.platformToolRef = agentDependency.ref;
                            tool.platformToolName = dependencySavedModel == null
                                    ? agentDependency.ref
                                    : StringUtils.defaultIfBlank(dependencySavedModel.name, agentDependency.ref);
                            tool.platformToolType = agentDependency.type.name();
                            PlatformDeclaredDaltetraToolTarget target = new PlatformDeclaredDaltetraToolTarget();
                            target.platformTargetType = agentDependency.type.name();
                            AnyLoc dependencyLoc = AnyLoc.resolveSmart(sm.projectKey, agentDependency.ref);
                            tool.platformToolRef = dependencyLoc.getFullName();
                            target.platformProjectKey = dependencyLoc.getProjectKey();
                            if (agentDependency.type == ITaggingService.TaggableType.AGENT_TOOL) {
                                target.platformToolId = dependencyLoc.getId();
                            } else {
                                target.platformSavedModelId = dependencyLoc.getId();
                                PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                                dependency.kind = PlatformDeclaredToolDependency.Kind.AGENT;
                                dependency.platformTargetRef = dependencyLoc.getFullName();
                                dependency.platformTargetType = dependencySavedModel.savedModelType.name();
                                tool.dependencies.add(dependency);
                            }
                            tool.target = target;
                            configuration.tools.add(tool);
                        }
                    }
                }
            } catch (Exception e) {
                // Keeps the agent and version in the message for failures in the direct-tool
                // phase.
                throw new IOException("Could not collect platform-declared tools for DSS agent " + sm.getFullName()
                        + " version " + activeVersion.versionId, e);
            }
            // Record the usages of the directly declared tools before transitive tools get added.
            List<PlatformDeclaredAgentTool> directlyDeclaredPlatformTools = new ArrayList<>(configuration.tools);
            // The copy fixes the direct tools before configuration.tools is rebuilt and extended,
            // and it is used again for the saved-model pass. Duplicates survive in it, so a tool
            // listed twice gets two usage edges even though de-duplication keeps one tool. Tools
            // without a reference get no edge.
            for (PlatformDeclaredAgentTool tool : directlyDeclaredPlatformTools) {
                if (StringUtils.isBlank(tool.platformToolRef)) {
                    continue;
                }
                PlatformDeclaredAgentToolUsage usage = new PlatformDeclaredAgentToolUsage();
                usage.platformToolRef = tool.platformToolRef;
                configuration.toolUsages.add(usage);
            }
            // One read transaction covers de-duplication, the saved-model pass and the whole tool
            // closure, including recursive sub-agent resolution that opens its own read blocks.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                Map<String, PlatformDeclaredAgentTool> platformDeclaredAgentToolsByFullName = new LinkedHashMap<>();
                List<PlatformDeclaredAgentTool> normalizedPlatformDeclaredAgentTools = new ArrayList<>();
                // De-duplication: tools that target an agent tool are keyed by project and tool
                // id, and only the first occurrence stays. Tools without such a target, such as
                // sub-agent targets, are kept as they are. Example: a tools-using agent listing
                // the same tool twice ends with one tool in the list and one map entry.
                for (PlatformDeclaredAgentTool tool : configuration.tools) {
                    if (tool.target instanceof PlatformDeclaredDaltetraToolTarget target
                            && StringUtils.isNotBlank(target.platformProjectKey)
                            && StringUtils.isNotBlank(target.platformToolId)) {
                        String platformDeclaredAgentToolFullName = new AnyLoc(target.platformProjectKey,
                                target.platformToolId).getFullName();
                        if (platformDeclaredAgentToolsByFullName.putIfAbsent(platformDeclaredAgentToolFullName, tool) == null) {
                            normalizedPlatformDeclaredAgentTools.add(tool);
                        }
                        continue;
                    }
                    normalizedPlatformDeclaredAgentTools.add(tool);
                }
                // The limit counts distinct agent tools only, not sub-agent targets.
                if (platformDeclaredAgentToolsByFullName.size() > MAX_PLATFORM_DECLARED_AGENT_TOOLS) {
                    throw new IllegalStateException("Too many platform-declared agent tools to resolve for " + sm.getFullName());
                }
                // The list is refilled in place, keeping the original order minus duplicates.
                configuration.tools.clear();
                configuration.tools.addAll(normalizedPlatformDeclaredAgentTools);
                // The work queue is seeded with the distinct direct agent tools; nested tools are
                // appended during the closure.
                List<PlatformDeclaredAgentTool> platformDeclaredAgentToolsToResolve = new ArrayList<>(
                        platformDeclaredAgentToolsByFullName.values());
                // Saved-model pass over direct tools that target a saved model, which here are the
                // sub-agent tools from structured, Python or plugin agents. The tool's dependency
                // list is replaced by one entry built from the loaded model, discarding the one
                // added when the tool was created.
                for (PlatformDeclaredAgentTool directlyDeclaredTool : directlyDeclaredPlatformTools) {
                    if (directlyDeclaredTool.target instanceof PlatformDeclaredDaltetraToolTarget target
                            && StringUtils.isNotBlank(target.platformProjectKey)
                            && StringUtils.isNotBlank(target.platformSavedModelId)) {
                        SavedModel dependencySavedModel;
                        try {
                            dependencySavedModel = getSavedModelDependency(authCtx,
                                    target.platformProjectKey,
                                    target.platformSavedModelId,
                                    metadataContextProjectKey);
                        } catch (DKUSecurityException | IOException e) {
                            logger.warnV(e,
                                    "Could not resolve saved model %s.%s used by DSS agent tool %s; preserving it as unresolved",
                                    target.platformProjectKey,
                                    target.platformSavedModelId,
                                    directlyDeclaredTool.platformToolRef);
                            PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                            dependency.kind = PlatformDeclaredToolDependency.Kind.AGENT;
                            dependency.platformTargetRef = new AnyLoc(target.platformProjectKey, target.platformSavedModelId).getFullName();
                            dependency.platformTargetType = ITaggingService.TaggableType.SAVED_MODEL.name();
                            dependency.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                            dependency.resolutionError = e instanceof DKUSecurityException
                                    ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                                    : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                            // On failure the tool keeps a single UNRESOLVED dependency and becomes
                            // PARTIAL with the lookup error.
                            directlyDeclaredTool.dependencies.clear();
                            directlyDeclaredTool.dependencies.add(dependency);
                            directlyDeclaredTool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                            directlyDeclaredTool.resolutionError = dependency.resolutionError;
                            configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                            if (configuration.resolutionError == null
                                    || dependency.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
                                configuration.resolutionError = dependency.resolutionError;
                            }
                            continue;
                        }
                        if (dependencySavedModel != null && dependencySavedModel.savedModelType != null) {
                            PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                            // A sub-agent tool can still point at a non-agent model, for example a
                            // structured SUB_AGENT id naming a prediction model; it is then
                            // recorded as a MODEL dependency and as a TOOL-role model.
                            dependency.kind = dependencySavedModel.savedModelType.isAgent()
                                    ? PlatformDeclaredToolDependency.Kind.AGENT
                                    : PlatformDeclaredToolDependency.Kind.MODEL;
                            dependency.platformTargetRef = dependencySavedModel.getFullName();
                            dependency.platformTargetType = dependencySavedModel.savedModelType.name();
                            directlyDeclaredTool.dependencies.clear();
                            directlyDeclaredTool.dependencies.add(dependency);
                            // Agents are merged recursively, which can add the sub-agent's tools,
                            // usages and models to this configuration.
                            if (dependencySavedModel.savedModelType.isAgent()) {
                                mergeTransitiveAgentMetadata(authCtx,
                                        dependencySavedModel,
                                        configuration,
                                        directlyDeclaredTool,
                                        dependency,
                                        platformDeclaredAgentToolsByFullName,
                                        resolutionContext);
                            } else {
                                addPlatformDeclaredSavedModel(configuration,
                                        new AnyLoc(target.platformProjectKey, target.platformSavedModelId),
                                        dependencySavedModel,
                                        PlatformDeclaredAgentModel.Role.TOOL,
                                        directlyDeclaredTool.platformToolRef,
                                        directlyDeclaredTool.platformToolType);
                            }
                        } else {
                            // The lookup throws rather than returning null for a missing model, so
                            // this branch is reached for a model loaded without a type, and the
                            // dependency becomes UNKNOWN.
                            PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                            dependency.kind = PlatformDeclaredToolDependency.Kind.UNKNOWN;
                            dependency.platformTargetRef = new AnyLoc(target.platformProjectKey, target.platformSavedModelId).getFullName();
                            dependency.platformTargetType = ITaggingService.TaggableType.SAVED_MODEL.name();
                            directlyDeclaredTool.dependencies.clear();
                            directlyDeclaredTool.dependencies.add(dependency);
                        }
                    }
                }
                // Full names already processed, so a name queued twice is resolved once. The loop
                // below is index-based because a for-each over the growing list would throw
                // ConcurrentModificationException. Tools merged from sub-agents enter the map but
                // not this queue, so they are not resolved again here; their metadata comes from
                // the sub-agent's own run.
                Set<String> resolvedPlatformDeclaredAgentToolRefs = new HashSet<>();
                // The list grows when an agent tool depends on another agent tool. Continue until
                // the closure is complete.
                for (int toolIndex = 0; toolIndex < platformDeclaredAgentToolsToResolve.size(); toolIndex++) {
                    PlatformDeclaredAgentTool tool = platformDeclaredAgentToolsToResolve.get(toolIndex);
                    if (!(tool.target instanceof PlatformDeclaredDaltetraToolTarget target)
                            || (StringUtils.isBlank(target.platformProjectKey)
                            || StringUtils.isBlank(target.platformToolId))) {
                        continue;
                    }
                    String platformDeclaredAgentToolFullName = new AnyLoc(target.platformProjectKey, target.platformToolId).getFullName();
                    // add returns false for a name processed before.
                    if (!resolvedPlatformDeclaredAgentToolRefs.add(platformDeclaredAgentToolFullName)) {
                        continue;
                    }
                    AnyLoc agentToolLoc = new AnyLoc(target.platformProjectKey, target.platformToolId);
                    try {
                        // Access check first, then a mandatory read. Either failure lands in the
                        // Throwable catch of this iteration and marks only this tool UNRESOLVED.
                        projectsService.failIfNoAgentToolReadUseAccess(authCtx, agentToolLoc, metadataContextProjectKey);
                        AgentTool agentTool = agentToolsDAO.getMandatoryUnsafe(target.platformProjectKey, target.platformToolId);
                        // Registry name and description win when they are non-blank. The type is
                        // replaced by agentTool.type, which is later passed as the source tool
                        // type to addPlatformDeclaredSavedModel.
                        tool.platformToolName = StringUtils.defaultIfBlank(agentTool.name, tool.platformToolName);
                        tool.platformToolType = agentTool.type;
                        tool.platformToolDescription = StringUtils.defaultIfBlank(agentTool.additionalDescriptionForLLM,
                                tool.platformToolDescription);
                        AgentToolMeta toolMeta = AgentToolsRegistry.getMeta(agentTool.type);
                        // LLM ids are gathered from any "llmId" key at any depth of the tool
                        // parameters.
                        Set<String> toolLlmIds = new HashSet<>();
                        collectLlmIds(agentTool.params, toolLlmIds);
                        Set<String> toolLlmSavedModelRefs = new HashSet<>();
                        // Ids that decode to an LLM backed by a saved model contribute that
                        // model's full name, resolved against the tool's project. A decode failure
                        // only keeps the id out of this set; the id itself stays in toolLlmIds.
                        for (String llmId : toolLlmIds) {
                            try {
                                LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
                                if (llmRef != null && StringUtils.isNotBlank(llmRef.savedModelSmartId)) {
                                    toolLlmSavedModelRefs.add(AnyLoc.resolveSmart(target.platformProjectKey, llmRef.savedModelSmartId).getFullName());
                                }
                            } catch (RuntimeException ignored) {
                                // Malformed LLM references are skipped here.
                            }
                        }
                        // Each dependency reported by the tool's registry meta becomes one
                        // PlatformDeclaredToolDependency on the tool, with one branch for saved
                        // models, one for agent tools and one for the other types.
                        for (SavedModel.AgentDependency dependency : toolMeta.getDependencies(agentTool)) {
                            if (dependency == null || dependency.type == null || StringUtils.isBlank(dependency.ref)) {
                                continue;
                            }
                            PlatformDeclaredToolDependency platformDependency = new PlatformDeclaredToolDependency();
                            platformDependency.platformTargetType = dependency.type.name();
                            // Example: a tool whose params hold an llmId backed by saved model X,
                            // and whose dependencies list SAVED_MODEL X, records X once, as an LLM
                            // model dependency, not also as a saved-model dependency.
                            if (dependency.type == ITaggingService.TaggableType.SAVED_MODEL) {
                                AnyLoc dependencyLoc = AnyLoc.resolveSmart(target.platformProjectKey, dependency.ref);
                                // Saved models referenced through an LLM id of the tool are recorded
                                // as LLM dependencies below instead.
                                if (toolLlmSavedModelRefs.contains(dependencyLoc.getFullName())) {
                                    continue;
                                }
                                SavedModel dependencySavedModel;
                                try {
                                    // On failure the dependency is added inside the catch, and the
                                    // continue skips the common add below, so it is listed once.
                                    dependencySavedModel = getSavedModelDependency(authCtx,
                                            target.platformProjectKey,
                                            dependency,
                                            metadataContextProjectKey);
                                } catch (DKUSecurityException | IOException e) {
                                    logger.warnV(e, "Could not resolve dependency %s of DSS agent tool %s; preserving it as unresolved",
                                            dependencyLoc.getFullName(),
                                            tool.platformToolRef);
                                    platformDependency.kind = PlatformDeclaredToolDependency.Kind.UNKNOWN;
                                    platformDependency.platformTargetRef = dependencyLoc.getFullName();
                                    platformDependency.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                                    platformDependency.resolutionError = e instanceof DKUSecurityException
                                            ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                                            : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                    tool.dependencies.add(platformDependency);
                                    tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                    tool.resolutionError = platformDependency.resolutionError;
                                    configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                    if (configuration.resolutionError == null
                                            || platformDependency.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
                                        configuration.resolutionError = platformDependency.resolutionError;
                                    }
                                    continue;
                                }
                                // Kind from the loaded model: AGENT when it is an agent, MODEL
                                // otherwise, UNKNOWN when it has no type.
                                platformDependency.kind = dependencySavedModel == null || dependencySavedModel.savedModelType == null
                                        ? PlatformDeclaredToolDependency.Kind.UNKNOWN
                                        : dependencySavedModel.savedModelType.isAgent()
                                        ? PlatformDeclaredToolDependency.Kind.AGENT
                                        : PlatformDeclaredToolDependency.Kind.MODEL;
                                platformDependency.platformTargetRef = dependencyLoc.getFullName();
                                if (dependencySavedModel != null && dependencySavedModel.savedModelType != null) {
                                    if (dependencySavedModel.savedModelType.isAgent()) {
                                        // The shared tool map is passed along, so agent tools the
                                        // sub-agent brings in are not added a second time.
                                        mergeTransitiveAgentMetadata(authCtx,
                                                dependencySavedModel,
                                                configuration,
                                                tool,
                                                platformDependency,
                                                platformDeclaredAgentToolsByFullName,
                                                resolutionContext);
                                    } else {
                                        // Non-agent saved models become TOOL-role models
                                        // attributed to this tool, with the tool's registry type
                                        // available for the task-type fallback.
                                        addPlatformDeclaredSavedModel(configuration,
                                                dependencyLoc,
                                                dependencySavedModel,
                                                PlatformDeclaredAgentModel.Role.TOOL,
                                                tool.platformToolRef,
                                                agentTool.type);
                                    }
                                }
                            } else if (dependency.type == ITaggingService.TaggableType.AGENT_TOOL) {
                                // Agent-tool dependencies are recorded as TOOL kind with the full
                                // name resolved against the tool's project.
                                platformDependency.kind = PlatformDeclaredToolDependency.Kind.TOOL;
                                AnyLoc dependencyLoc = AnyLoc.resolveSmart(target.platformProjectKey, dependency.ref);
                                platformDependency.platformTargetRef = dependencyLoc.getFullName();
                                // Queue a nested tool not seen yet so that its own metadata is resolved too.
                                if (!platformDeclaredAgentToolsByFullName.containsKey(dependencyLoc.getFullName())) {
                                    // Reached only for names not yet in the map, whether they
                                    // would come from direct, nested or merged tools. Checking
                                    // with >= before the put keeps this step from growing the map
                                    // past the limit.
                                    if (platformDeclaredAgentToolsByFullName.size() >= MAX_PLATFORM_DECLARED_AGENT_TOOLS) {
                                        throw new IllegalStateException("Too many platform-declared agent tools to resolve for " + sm.getFullName());
                                    }
                                    // A new nested tool is added to the map, the queue and the
                                    // configuration at once, but it gets no usage edge, since
                                    // edges were recorded only for direct tools.
                                    PlatformDeclaredAgentTool dependentTool = new PlatformDeclaredAgentTool();
                                    dependentTool.platformToolRef = dependencyLoc.getFullName();
                                    dependentTool.platformToolName = dependency.ref;
                                    dependentTool.platformToolType = ITaggingService.TaggableType.AGENT_TOOL.name();
                                    PlatformDeclaredDaltetraToolTarget dependentTarget = new PlatformDeclaredDaltetraToolTarget();
                                    dependentTarget.platformTargetType = ITaggingService.TaggableType.AGENT_TOOL.name();
                                    dependentTarget.platformProjectKey = dependencyLoc.getProjectKey();
                                    dependentTarget.platformToolId = dependencyLoc.getId();
                                    dependentTool.target = dependentTarget;
                                    platformDeclaredAgentToolsByFullName.put(dependencyLoc.getFullName(), dependentTool);
                                    platformDeclaredAgentToolsToResolve.add(dependentTool);
                                    configuration.tools.add(dependentTool);
                                }
                            } else {
                                // Other dependency types are checked for access but not loaded,
                                // and a type without a case gets kind UNKNOWN and no check. A
                                // failed check marks the dependency UNRESOLVED, but unlike the
                                // saved-model branch it still falls through to the common add
                                // below.
                                AnyLoc dependencyLoc = AnyLoc.resolveSmart(target.platformProjectKey, dependency.ref);
                                PlatformDeclaredToolDependency.Kind kind = switch (dependency.type) {
                                    case DATASET -> PlatformDeclaredToolDependency.Kind.DATASET;
                                    case RETRIEVABLE_KNOWLEDGE -> PlatformDeclaredToolDependency.Kind.KNOWLEDGE_BANK;
                                    case MANAGED_FOLDER -> PlatformDeclaredToolDependency.Kind.MANAGED_FOLDER;
                                    default -> PlatformDeclaredToolDependency.Kind.UNKNOWN;
                                };
                                platformDependency.kind = kind;
                                platformDependency.platformTargetRef = dependencyLoc.getFullName();
                                try {
                                    switch (dependency.type) {
                                        case DATASET -> projectsService.failIfNoDatasetReadUseAccess(authCtx,
                                                dependencyLoc,
                                                metadataContextProjectKey);
                                        case RETRIEVABLE_KNOWLEDGE -> projectsService.failIfNoRetrievableKnowledgeReadUseAccess(authCtx,
                                                dependencyLoc,
                                                metadataContextProjectKey);
                                        case MANAGED_FOLDER -> projectsService.failIfNoManagedFolderReadUseAccess(authCtx,
                                                dependencyLoc,
                                                metadataContextProjectKey);
                                        default -> {
                                        }
                                    }
                                } catch (DKUSecurityException | IOException e) {
                                    logger.warnV(e, "Could not access dependency %s of DSS agent tool %s; preserving it as unresolved",
                                            dependencyLoc.getFullName(),
                                            tool.platformToolRef);
                                    platformDependency.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                                    platformDependency.resolutionError = e instanceof DKUSecurityException
                                            ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                                            : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                    tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                    tool.resolutionError = platformDependency.resolutionError;
                                    configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                    if (configuration.resolutionError == null
                                            || platformDependency.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
                                        configuration.resolutionError = platformDependency.resolutionError;
                                    }
                                }
                            }
                            tool.dependencies.add(platformDependency);
                        }
                        // Each collected LLM id becomes a TOOL-role model attributed to this tool
                        // plus a MODEL dependency of type "LLM". addPlatformDeclaredModel decodes
                        // the id again without a guard, so an id whose decoding threw above throws
                        // here too and ends in the catch for this tool.
                        for (String llmId : toolLlmIds) {
                            addPlatformDeclaredModel(configuration,
                                    llmId,
                                    PlatformDeclaredAgentModel.Role.TOOL,
                                    tool.platformToolRef,
                                    null);
                            PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                            dependency.kind = PlatformDeclaredToolDependency.Kind.MODEL;
                            dependency.platformTargetRef = llmId;
                            dependency.platformTargetType = "LLM";
                            dependency.platformTargetRole = PlatformDeclaredAgentModel.Role.TOOL.name();
                            tool.dependencies.add(dependency);
                        }
                    } catch (Throwable e) {
                        // Catches Throwable, so limit errors and failures from recursive sub-agent
                        // resolution also end here. Fields already set on the tool before the
                        // failure, such as its name, type or some dependencies, are kept.
                        logger.warnV(e, "Could not resolve DSS agent tool %s; preserving it as unresolved",
                                agentToolLoc.getFullName());
                        tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                        tool.resolutionError = e instanceof DKUSecurityException
                                ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                                : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                        configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                        if (configuration.resolutionError == null
                                || tool.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
                            configuration.resolutionError = tool.resolutionError;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures outside a single tool's resolution, such as the limit check after
                // de-duplication or an escaping error from the saved-model pass, fail the whole
                // agent.
                throw new IOException("Could not collect platform-declared tool dependencies for DSS agent "
                        + sm.getFullName() + " version " + activeVersion.versionId, e);
            }
            // Retrieval-augmented LLM references point to another saved model, whose active or
            // pinned version gives the underlying LLM.
            resolveRetrievalAugmentedModelReferences(authCtx, metadataContextProjectKey, configuration);

        }
        // Definitions without inline versions return here without log settings. The in-progress
        // mark is removed on both returns, so the context holds only agents whose resolution has
        // not finished.
        if (sm.inlineVersions == null) {
            resolutionContext.resolvingAgentRefs.remove(sm.getFullName());
            return agent;
        }
        if (collectLogSettings) {
            collectEnabledAgentLogSettings(agent, sm);
        }
        resolutionContext.resolvingAgentRefs.remove(sm.getFullName());
        return agent;
    }

    /**
     * Adds log settings for each inline version with a non-blank id whose log processor settings
     * name a dataset, not only for the active version; versions without a dataset are left out. A
     * version id seen twice overwrites the earlier entry. sm.inlineVersions must be non-null,
     * which toKnownAgent checks before calling.
     */
    void collectEnabledAgentLogSettings(DaltetraKnownAgent agent, SavedModel sm) throws IOException {
        for (SavedModel.SavedModelInlineVersion version : sm.inlineVersions) {
            if (version == null || StringUtils.isBlank(version.versionId)) {
                continue;
            }
            LLMInteractionLogProcessorSettingsService.AgentInfo agentInfo = llmInteractionLogProcessorSettingsService.getAgentLogProcessorInfo(sm,
                    version.versionId);
            if (agentInfo.settings().datasetLoc == null) {
                continue;
            }
            DaltetraAgentLogSettings logSettings = new DaltetraAgentLogSettings();
            logSettings.agentFullName = sm.getFullName();
            logSettings.datasetFullName = agentInfo.settings().datasetLoc.getFullName();
            logSettings.agentVersion = version.versionId;
            agent.agentLogSettingsByVersion.put(version.versionId, logSettings);
        }
    }

    /**
     * Returns null only when the dependency is absent, is not a SAVED_MODEL, or has a blank ref.
     * Otherwise the ref is resolved relative to projectKey and the read-use access check runs with
     * contextProjectKey as context. A model that does not exist raises an IOException, so a
     * non-null result is a loaded model that passed the check.
     */
    private SavedModel getSavedModelDependency(AuthCtx authCtx,
            String projectKey,
            SavedModel.AgentDependency dependency,
            String contextProjectKey) throws IOException, DKUSecurityException {
        if (dependency == null
                || dependency.type != ITaggingService.TaggableType.SAVED_MODEL
                || StringUtils.isBlank(dependency.ref)) {
            return null;
        }
        AnyLoc dependencyLoc = AnyLoc.resolveSmart(projectKey, dependency.ref);
        projectsService.failIfNoSavedModelReadUseAccess(authCtx, dependencyLoc, contextProjectKey);
        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(dependencyLoc.getProjectKey(), dependencyLoc.getId());
        if (savedModel == null) {
            throw new IOException("Could not read required saved model " + dependencyLoc.getFullName());
        }
        return savedModel;
    }

    /**
     * Same rules for an explicit project key and id; a blank part yields null without any access
     * check.
     */
    private SavedModel getSavedModelDependency(AuthCtx authCtx,
            String projectKey,
            String savedModelId,
            String contextProjectKey) throws IOException, DKUSecurityException {
        if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(savedModelId)) {
            return null;
        }
        projectsService.failIfNoSavedModelReadUseAccess(authCtx, new AnyLoc(projectKey, savedModelId), contextProjectKey);
        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(projectKey, savedModelId);
        if (savedModel == null) {
            throw new IOException("Could not read required saved model "
                    + new AnyLoc(projectKey, savedModelId).getFullName());
        }
        return savedModel;
    }

    /**
     * Folds a sub-agent's configuration into the parent's. It resolves the sub-agent once per
     * context and hands the result to propagateSubAgentResolution with the dependency, owning tool
     * and parent configuration. Then it copies the sub-agent's models, adds usage edges naming the
     * source agent, and adds its tools that the parent does not have yet. External agents and
     * agents still in progress higher in the chain contribute nothing. Example: if A uses B and B
     * uses A, resolving B reaches A, finds it marked and returns, so B gets no contribution from
     * A.
     */
    private void mergeTransitiveAgentMetadata(AuthCtx authCtx,
            SavedModel dependencySavedModel,
            PlatformDeclaredDaltetraAgentConfiguration configuration,
            PlatformDeclaredAgentTool owningTool,
            PlatformDeclaredToolDependency dependency,
            Map<String, PlatformDeclaredAgentTool> platformDeclaredAgentToolsByFullName,
            PlatformDeclaredMetadataResolutionContext resolutionContext)
            throws IOException {
        if (dependencySavedModel.savedModelType == SavedModelType.EXTERNAL_AGENT) {
            return;
        }
        String dependencyAgentRef = dependencySavedModel.getFullName();
        if (resolutionContext.resolvingAgentRefs.contains(dependencyAgentRef)) {
            // Stop on cyclic agent graphs.
            return;
        }
        PlatformDeclaredAgentConfiguration dependencyConfiguration =
                resolutionContext.resolvedConfigurationsByAgentRef.get(dependencyAgentRef);
        if (dependencyConfiguration == null) {
            // The counter counts sub-agent resolutions started through this context, including
            // failed ones, which are not cached; a failed sub-agent reached again is retried and
            // counted again.
            if (resolutionContext.resolvedAgentCount >= MAX_PLATFORM_DECLARED_AGENT_TOOLS) {
                throw new IllegalStateException("Too many platform-declared agent dependencies to resolve");
            }
            resolutionContext.resolvedAgentCount++;
            try {
                dependencyConfiguration = toKnownAgent(authCtx, dependencySavedModel, resolutionContext, false)
                        .platformDeclaredConfiguration;
            } finally {
                // toKnownAgent removes its own mark on a normal return; this finally covers the
                // exception path, so a failed sub-agent does not stay marked as in progress.
                resolutionContext.resolvingAgentRefs.remove(dependencyAgentRef);
            }
            // Cached by full name, so a sub-agent reached through several tools is resolved once
            // and its configuration reused.
            resolutionContext.resolvedConfigurationsByAgentRef.put(dependencyAgentRef, dependencyConfiguration);
        }
        // toKnownAgent always builds a PlatformDeclaredDaltetraAgentConfiguration. Anything else in
        // the cache cannot have its tools merged.
        if (!(dependencyConfiguration instanceof PlatformDeclaredDaltetraAgentConfiguration daltetraDependencyConfiguration)) {
            throw new IllegalStateException("Could not resolve the active configuration of sub-agent "
                    + dependencyAgentRef);
        }
        PlatformDeclaredMetadataResolution.propagateSubAgentResolution(
                daltetraDependencyConfiguration,
                dependency,
                owningTool,
                configuration);
        // The dependency itself is not a tool of the parent agent, but every model required by
        // the nested agent is required while the parent agent is used.
        for (PlatformDeclaredAgentModel dependencyModel : daltetraDependencyConfiguration.models) {
            // Models are copied again on every merge, so a sub-agent reached through two tools
            // contributes its models twice.
            configuration.models.add(copyTransitiveAgentModel(dependencyModel, dependencyAgentRef));
        }
        // Without explicit usage edges, treat every direct tool of the child agent as used by
        // that child rather than as a tool of the parent.
        if (daltetraDependencyConfiguration.toolUsages.isEmpty()) {
            for (PlatformDeclaredAgentTool dependencyTool : daltetraDependencyConfiguration.tools) {
                PlatformDeclaredAgentToolUsage usage = new PlatformDeclaredAgentToolUsage();
                usage.platformToolRef = dependencyTool.platformToolRef;
                usage.sourcePlatformAgentRef = dependencyAgentRef;
                configuration.toolUsages.add(usage);
            }
        } else {
            for (PlatformDeclaredAgentToolUsage dependencyUsage : daltetraDependencyConfiguration.toolUsages) {
                PlatformDeclaredAgentToolUsage usage = new PlatformDeclaredAgentToolUsage();
                usage.platformToolRef = dependencyUsage.platformToolRef;
                // Usages already attributed to a deeper agent keep that source; only unattributed
                // ones are credited to this sub-agent. Example: a usage of C carried up through B
                // into A still names C.
                usage.sourcePlatformAgentRef = StringUtils.defaultIfBlank(
                        dependencyUsage.sourcePlatformAgentRef,
                        dependencyAgentRef);
                configuration.toolUsages.add(usage);
            }
        }
        // Tools with an agent-tool target are added when the shared map does not hold their full
        // name yet. Other tools, such as sub-agent targets, are added when no tool with the same
        // platformToolRef is present. The tool objects themselves are added, not copies, so the
        // cached child configuration and the parent share them.
        for (PlatformDeclaredAgentTool dependencyTool : daltetraDependencyConfiguration.tools) {
            String dependencyToolRef = dependencyTool.target instanceof PlatformDeclaredDaltetraToolTarget target
                    && StringUtils.isNotBlank(target.platformProjectKey)
                    && StringUtils.isNotBlank(target.platformToolId)
                    ? new AnyLoc(target.platformProjectKey, target.platformToolId).getFullName()
                    : null;
            if (dependencyToolRef == null) {
                if (configuration.tools.stream().noneMatch(tool -> StringUtils.equals(
                        tool.platformToolRef,
                        dependencyTool.platformToolRef))) {
                    configuration.tools.add(dependencyTool);
                }
                continue;
            }
            if (platformDeclaredAgentToolsByFullName.putIfAbsent(dependencyToolRef, dependencyTool) == null) {
                configuration.tools.add(dependencyTool);
            }
        }
    }

    /**
     * TOOL, EMBEDDING and RERANKING keep their role, and any other role, such as ORCHESTRATION,
     * ROUTING or OTHER, becomes SUB_AGENT. The source agent keeps the deepest known one. Example:
     * an ORCHESTRATION model of C copied into B becomes SUB_AGENT with source C, and copied again
     * into A it stays SUB_AGENT with source C.
     */
    private static PlatformDeclaredAgentModel copyTransitiveAgentModel(PlatformDeclaredAgentModel model,
            String dependencyAgentRef) {
        PlatformDeclaredAgentModel copy = new PlatformDeclaredAgentModel();
        copy.platformModelRef = model.platformModelRef;
        copy.platformModelName = model.platformModelName;
        copy.platformModelTaskType = model.platformModelTaskType;
        copy.platformModelType = model.platformModelType;
        // Preserve the underlying LLM of retrieval-augmented models.
        copy.platformUnderlyingModelRef = model.platformUnderlyingModelRef;
        copy.platformModelProvider = model.platformModelProvider;
        copy.platformModelVersion = model.platformModelVersion;
        copy.role = model.role == PlatformDeclaredAgentModel.Role.TOOL
                || model.role == PlatformDeclaredAgentModel.Role.EMBEDDING
                || model.role == PlatformDeclaredAgentModel.Role.RERANKING
                ? model.role
                : PlatformDeclaredAgentModel.Role.SUB_AGENT;
        copy.selectionMode = model.selectionMode;
        copy.resolutionStatus = model.resolutionStatus;
        copy.resolutionError = model.resolutionError;
        copy.sourcePlatformToolRef = model.sourcePlatformToolRef;
        copy.sourcePlatformAgentRef = StringUtils.defaultIfBlank(model.sourcePlatformAgentRef, dependencyAgentRef);
        return copy;
    }

    /**
     * Records a saved model as an EXPLICIT model with a task type derived from its saved-model
     * type, appending without de-duplication. sourcePlatformToolType only feeds the task-type
     * fallback and is not stored.
     */
    private static void addPlatformDeclaredSavedModel(PlatformDeclaredDaltetraAgentConfiguration configuration,
            AnyLoc savedModelLoc,
            SavedModel savedModel,
            PlatformDeclaredAgentModel.Role role,
            String sourcePlatformToolRef,
            String sourcePlatformToolType) {
        PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
        model.platformModelRef = savedModelLoc.getFullName();
        // The name falls back to the id when blank.
        model.platformModelName = StringUtils.defaultIfBlank(savedModel.name, savedModelLoc.getId());
        model.platformModelType = savedModel.savedModelType == null ? null : savedModel.savedModelType.name();
        // Saved-model types without a branch below leave the task type unset. A
        // RETRIEVAL_AUGMENTED_LLM model stores that name as its type, which does not equal
        // "RETRIEVAL_AUGMENTED", so resolveRetrievalAugmentedModelReferences leaves it alone.
        if (savedModel.savedModelType == SavedModelType.DSS_MANAGED) {
            if (savedModel.miniTask != null && savedModel.miniTask.taskType != null) {
                model.platformModelTaskType = savedModel.miniTask.taskType.name();
            } else if ("ClassicalPredictionModelPredict".equals(sourcePlatformToolType)) {
                // Without a recorded task type, fall back on the type of the using tool.
                model.platformModelTaskType = "PREDICTION";
            }
        } else if (savedModel.savedModelType == SavedModelType.MLFLOW_PYFUNC
                || savedModel.savedModelType == SavedModelType.PROXY_MODEL) {
            // MLflow and proxy models are treated as prediction models.
            model.platformModelTaskType = "PREDICTION";
        } else if (savedModel.savedModelType == SavedModelType.LLM_GENERIC) {
            model.platformModelTaskType = "LLM_GENERIC_RAW";
        } else if (savedModel.savedModelType == SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
            // Record the underlying LLM of the active version, or mark the model as unresolved.
            model.platformModelTaskType = "LLM_GENERIC_RAW";
            // Only the active version is consulted here; a version pinned in an LLM reference is
            // handled in resolveRetrievalAugmentedModelReferences.
            SavedModel.SavedModelInlineVersion activeVersion = savedModel.getActiveSaveModelInlineVersion();
            if (activeVersion != null
                    && activeVersion.ragllmSettings != null
                    && !StringUtils.isBlank(activeVersion.ragllmSettings.llmId)) {
                model.platformUnderlyingModelRef = activeVersion.ragllmSettings.llmId;
            } else {
                model.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                model.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                // UNAVAILABLE fills only an empty error slot, so an earlier PERMISSION_DENIED is
                // kept.
                if (configuration.resolutionError == null) {
                    configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                }
            }
        }
        model.role = role;
        model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
        model.sourcePlatformToolRef = sourcePlatformToolRef;
        configuration.models.add(model);
    }

    /**
     * One instance per top-level agent, passed down through every recursive sub-agent resolution
     * for that agent.
     */
    private static class PlatformDeclaredMetadataResolutionContext {

        /**
         * Full names of agents whose toKnownAgent call is in progress; a hit in
         * mergeTransitiveAgentMetadata means a cycle.
         */
        private final Set<String> resolvingAgentRefs = new HashSet<>();
        /**
         * Finished sub-agent configurations by full name; a resolution that threw stores nothing.
         */
        private final Map<String, PlatformDeclaredAgentConfiguration> resolvedConfigurationsByAgentRef = new HashMap<>();
        /**
         * Sub-agent resolutions started, checked against the limit before each new one.
         */
        private int resolvedAgentCount;
    }

    /**
     * Blank ids are ignored; otherwise the decoded id is stored as the model reference with the
     * task type "LLM_GENERIC_RAW" and the selection mode EXPLICIT. The name falls back from model
     * to deployment to savedModelSmartId, and the provider from connection to the type name.
     * Example: a reference with a blank model, deployment "d" and connection "c" yields the name
     * "d" and the provider "c". platformModelType holds the reference type name that
     * resolveRetrievalAugmentedModelReferences matches later.
     */
    private static void addPlatformDeclaredModel(PlatformDeclaredDaltetraAgentConfiguration configuration,
            String llmId,
            PlatformDeclaredAgentModel.Role role,
            String sourcePlatformToolRef,
            String sourcePlatformAgentRef) {
        if (StringUtils.isBlank(llmId)) {
            return;
        }
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
        PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
        model.platformModelRef = llmId;
        model.platformModelName = StringUtils.defaultIfBlank(llmRef.model,
                StringUtils.defaultIfBlank(llmRef.deployment, llmRef.savedModelSmartId));
        model.platformModelProvider = StringUtils.defaultIfBlank(llmRef.connection,
                llmRef.type == null ? null : llmRef.type.name());
        model.platformModelType = llmRef.type == null ? null : llmRef.type.name();
        model.platformModelTaskType = "LLM_GENERIC_RAW";
        model.platformModelVersion = llmRef.savedModelVersionId;
        model.role = role;
        model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
        model.sourcePlatformToolRef = sourcePlatformToolRef;
        model.sourcePlatformAgentRef = sourcePlatformAgentRef;
        configuration.models.add(model);
    }

    /**
     * For each model whose type is "RETRIEVAL_AUGMENTED" and that has no underlying reference yet,
     * it decodes the model id and loads the referenced saved model relative to the agent's
     * project. It records the LLM of the version pinned in the reference, or of the active version
     * when none is pinned. Each model gets its own read transaction. Any failure, including the
     * IllegalStateExceptions for unusable references, marks only that model UNRESOLVED and the
     * configuration PARTIAL. A DKUSecurityException from the access check becomes
     * PERMISSION_DENIED, and everything else UNAVAILABLE.
     */
    private void resolveRetrievalAugmentedModelReferences(AuthCtx authCtx,
            String contextProjectKey,
            PlatformDeclaredDaltetraAgentConfiguration configuration) {
        for (PlatformDeclaredAgentModel model : configuration.models) {
            if (StringUtils.isNotBlank(model.platformUnderlyingModelRef)
                    || !"RETRIEVAL_AUGMENTED".equals(model.platformModelType)) {
                continue;
            }
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                LLMStructuredRef llmRef = LLMStructuredRef.decodeId(model.platformModelRef);
                if (llmRef == null || StringUtils.isBlank(llmRef.savedModelSmartId)) {
                    throw new IllegalStateException("The retrieval-augmented LLM reference cannot be resolved");
                }
                AnyLoc savedModelLoc = AnyLoc.resolveSmart(contextProjectKey, llmRef.savedModelSmartId);
                SavedModel savedModel = getSavedModelDependency(authCtx,
                        savedModelLoc.getProjectKey(),
                        savedModelLoc.getId(),
                        contextProjectKey);
                if (savedModel == null || savedModel.savedModelType != SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                    throw new IllegalStateException("The referenced Saved Model is not a retrieval-augmented LLM");
                }
                // A pinned version id that getVersion does not find gives null, which the check
                // below turns into a failure for this model.
                SavedModel.SavedModelInlineVersion version = StringUtils.isBlank(llmRef.savedModelVersionId)
                        ? savedModel.getActiveSaveModelInlineVersion()
                        : (SavedModel.SavedModelInlineVersion) savedModel.getVersion(llmRef.savedModelVersionId).orElse(null);
                if (version == null
                        || version.ragllmSettings == null
                        || StringUtils.isBlank(version.ragllmSettings.llmId)) {
                    throw new IllegalStateException("The retrieval-augmented LLM has no resolvable underlying LLM");
                }
                // Keep the retrieval-augmented model as reference and record its underlying LLM.
                model.platformUnderlyingModelRef = version.ragllmSettings.llmId;
                // The reference stays the LLM id, and the name prefers the saved model's name when
                // it is non-blank.
                model.platformModelName = StringUtils.defaultIfBlank(savedModel.name, model.platformModelName);
            } catch (Exception e) {
                logger.warnV(e, "Could not resolve retrieval-augmented model %s; preserving it as unresolved",
                        model.platformModelRef);
                model.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                model.resolutionError = e instanceof DKUSecurityException
                        ? PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED
                        : PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                if (configuration.resolutionError == null
                        || model.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
                    configuration.resolutionError = model.resolutionError;
                }
            }
        }
    }

    /**
     * Walks a JSON tree depth-first and collects the non-blank string values stored under a key
     * equal to "llmId", ignoring case. A matching key with a non-string value is walked like any
     * other value, and primitives elsewhere are ignored. Example:
     * {"a":[{"LLMID":"x"}],"llmId":{"llmId":"y"}} collects "x" and "y". Duplicates collapse
     * because the result is a Set.
     */
    private static void collectLlmIds(JsonElement element, Set<String> llmIds) {
        // A Java null and a JSON null both end the walk for this branch.
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectLlmIds(child, llmIds);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (StringUtils.equalsIgnoreCase(entry.getKey(), "llmId")
                        && entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsJsonPrimitive().isString()
                        && StringUtils.isNotBlank(entry.getValue().getAsString())) {
                    llmIds.add(entry.getValue().getAsString());
                } else {
                    collectLlmIds(entry.getValue(), llmIds);
                }
            }
        }
    }

    /**
     * The single static logger for the class; the recorded failures above are logged through it at
     * warn level, and a project skipped for lacking READ_CONF at debug level.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.api.dss.agents");
}
