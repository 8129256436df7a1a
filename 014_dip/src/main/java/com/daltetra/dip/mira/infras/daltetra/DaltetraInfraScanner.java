/*
 * Finds agents on a remote DSS node reached through a named connection, lists that node's readable
 * projects as scope options or a scope preview, and enables or disables agents there. Each public
 * method looks up the connection inside a short read transaction, then opens a client with the
 * unified monitoring timeouts; try-with-resources closes it, and the abort hooks also close it on
 * cancel. A scan first picks a listing mode, from a dip.properties override or from the remote
 * version. It then lists agents through one bulk call or project by project, filters and renames
 * them, and adds them to the ScanResult. The infra object is shared state: it holds the project
 * selection and My Agent policy, and the scan writes the remote version onto it.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.APIError.APIErrorException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.LLMInteractionLoggingSelection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettings;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.DiscoveryScopePreview;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra.AgentHubMyAgentPolicy;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.nodeclients.RemoteNodeClient.DSSNodeInfo;
import com.daltetra.dip.nodeclients.RemoteNodeClient.PublicAPIAgentDTO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService.UIProject;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no scan state of its own besides the infra reference. Every public method reads the
 * connection again, so connection changes apply from the next call on.
 */
public class DaltetraInfraScanner extends InfraScanner {

    /**
     * Global dip.properties key for the listing mode. A per-infra key is this name plus a dot and
     * the infra name, and it is checked first.
     */
    private static final String DSS_AGENTS_LISTING_MODE_PARAM = "dku.mira.daltetra.agentListingMode";
    private static final String DSS_AGENTS_LISTING_MODE_PARAM_BY_INFRA_PREFIX = DSS_AGENTS_LISTING_MODE_PARAM + ".";
    /**
     * AUTO leaves the choice to the remote version, compared against
     * DSS_AGENTS_LISTING_MIN_VERSION.
     */
    private static final AgentListingMode DEFAULT_AGENT_LISTING_MODE = AgentListingMode.AUTO;
    /**
     * In AUTO mode a remote version at or above this uses the bulk agents API. A lower or unknown
     * version uses the project-by-project path.
     */
    private static final String DSS_AGENTS_LISTING_MIN_VERSION = "15.2.0";
    /**
     * A project key with this prefix marks an Agent Hub My Agent project, which the exclusion
     * policy checks. A project display name with this prefix is replaced by
     * AGENT_HUB_DEFAULT_DISPLAY_NAME.
     */
    public static final String AGENT_HUB_PROJECT_PREFIX = "ac_user_agent_";
    /** Name suffix of Agent Hub draft agents. */
    public static final String AGENT_HUB_DRAFT_AGENT_NAME_SUFFIX = "draft";
    /** Display name used instead of raw Agent Hub project names. */
    public static final String AGENT_HUB_DEFAULT_DISPLAY_NAME = "Agent Hub";

    /**
     * Filled by the autowire call in the constructor, not by container construction, so it is only
     * usable once the constructor has returned.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;

    /**
     * Read by every method for the connection name, scope selection, My Agent policy and
     * ignoreExternalAgent flag. scan also writes remoteDSSVersion onto it.
     */
    private final DaltetraDamInfra infra;

    /**
     * autowire runs last so the injected DAO and services are set before any method can be called
     * on the new instance.
     */
    public DaltetraInfraScanner(AuthCtx authCtx, DaltetraDamInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /** Lists the readable projects and their tags as scope options. */
    public DaltetraScopeOptions listScopeOptions() throws Exception {
        // Declared outside the transaction block so the read transaction covers only the DAO
        // lookup and is closed before any remote call is made.
        RemoteDSSNodeConnection connection;
        try (Transaction transaction = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
        }
        try (RemoteNodeClient client = connection.getClient(
                authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout()
        )) {
            // The remote list is unfiltered. Null entries, blank keys and projects whose content
            // the connection cannot read are dropped below.
            List<UIProject> projects = client.listProjects();
            DaltetraScopeOptions options = new DaltetraScopeOptions();
            for (UIProject project : projects) {
                if (project == null || StringUtils.isBlank(project.projectKey) || !project.canReadProjectContent) {
                    continue;
                }
                // A blank name falls back to the key, so a project "SALES" with no name is offered
                // as "SALES".
                options.projects.put(
                        project.projectKey,
                        StringUtils.defaultIfBlank(project.name, project.projectKey)
                );
                // Only non-blank tags are added. A project without a tag list adds nothing.
                if (project.tags != null) {
                    project.tags.stream().filter(StringUtils::isNotBlank).forEach(options.tags::add);
                }
            }
            return options;
        }
    }

    /** Lists the readable projects in scope without collecting agent metadata. */
    @Override
    public DiscoveryScopePreview previewScope(boolean browseAll) throws Exception {
        RemoteDSSNodeConnection connection;
        try (Transaction transaction = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx,
                    infra.connectionName,
                    RemoteDSSNodeConnection.class
            );
        }
        try (
                RemoteNodeClient client = connection.getClient(
                        authCtx,
                        DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                        DeployerUtils.getUnifiedMonitoringSocketTimeout()
                );
                AutoCloseableAbortHook ignoredCancel = FutureAborter.pushAutoCloseableHook(client::close);
                AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState(
                        "Listing Daltetra projects"
                )
        ) {
            DiscoveryScopePreview result = new DiscoveryScopePreview();
            List<UIProject> projects = browseAll ? client.listProjects() : listSelectedProjects(client);
            for (UIProject project : projects) {
                // Interruption is checked once per project. A cancel during a long list stops with
                // InterruptedException instead of building the rest of the preview.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Scope preview cancelled");
                }
                if (project == null
                        || StringUtils.isBlank(project.projectKey)
                        || !project.canReadProjectContent) {
                    continue;
                }
                result.nodes.add(new DiscoveryScopePreview.Node(
                        DiscoveryScopePreview.Kind.PROJECT,
                        project.projectKey,
                        StringUtils.defaultIfBlank(project.name, project.projectKey)
                ));
            }
            return result;
        }
    }

    @Override
    public void scan(@NonNull ScanResult result, @NonNull DamInfraScanResult operationResult) throws Exception {
        RemoteDSSNodeConnection connection;
        try (Transaction transaction = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
        }
        // Covers everything after the connection lookup, so any failure there is rewrapped below,
        // while a failed lookup propagates unchanged.
        try {
            try (RemoteNodeClient client = connection.getClient(
                    authCtx,
                    DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                    DeployerUtils.getUnifiedMonitoringSocketTimeout()
            );
                AutoCloseableAbortHook ignoredCancel = FutureAborter.pushAutoCloseableHook(client::close)) {
                result.reportProgress("Resolving Daltetra Agent Management agent listing mode through connection "
                        + infra.connectionName);
                // The node info is fetched here even when a property forces the mode, so the
                // version and node id always appear in the progress and the log.
                DSSAgentListingResolution resolution = resolveDSSAgentListingResolution(client);
                // Stored even when blank or null, so the infra reflects the last scan's view of
                // the remote version.
                infra.remoteDSSVersion = resolution.remoteDSSVersion();
                result.reportProgress("Remote Daltetra DSS version is "
                        + StringUtils.defaultIfBlank(resolution.remoteDSSVersion(), "unknown"));
                logger.infoV("Scanning Daltetra Agent Management agents for infra %s using %s (remote DSS node: %s, remote DSS version: %s, reason: %s) with ignoreExternalAgent=%s",
                        infra.name,
                        resolution.mode().logLabel,
                        StringUtils.defaultIfBlank(resolution.remoteDSSNodeId(), "unknown"),
                        StringUtils.defaultIfBlank(resolution.remoteDSSVersion(), "unknown"),
                        resolution.reason(),
                        infra.ignoreExternalAgent);
                // Copied into an ArrayList because listSelectedProjects returns an unmodifiable
                // Stream.toList result. The fallback path removes projects it can no longer read
                // from this same list, and the display-name map below is built only from what
                // remains.
                List<UIProject> selectedProjects = new ArrayList<>(listSelectedProjects(client));
                // Each list is empty when its toggle is off, so a stored key list is ignored while
                // key selection is disabled.
                List<String> selectedProjectKeys =
                        infra.selectProjectsToScan ? infra.projectKeysToScan : List.of();
                List<String> selectedProjectTags =
                        infra.selectProjectTagsToScan ? infra.projectTagsToScan : List.of();
                boolean scopeSelectionEnabled =
                        infra.selectProjectsToScan || infra.selectProjectTagsToScan;
                result.reportProgress("Listing Daltetra Agent Management agents using "
                        + resolution.mode().logLabel);
                List<DaltetraKnownAgent> agents;
                // Selection on but with no keys and no tags means nothing is listed. For example,
                // selectProjectsToScan true with an empty key list and the tag toggle off gives an
                // empty agent list and no listing call. With selection off, both lists are passed
                // empty.
                if (!scopeSelectionEnabled || !selectedProjectKeys.isEmpty() || !selectedProjectTags.isEmpty()) {
                    agents = switch (resolution.mode()) {
                        case DSS_AGENTS_PUBLIC_API -> client.listDSSAgents(
                                infra.ignoreExternalAgent,
                                selectedProjectKeys,
                                selectedProjectTags);
                        // The fallback path receives the already scoped and readable projects, so
                        // it only visits projects the selection allows.
                        case FALLBACK_PUBLIC_APIS -> listDSSAgentsThroughFallbackPublicAPIs(
                                client, result, selectedProjects, resolution.remoteDSSVersion());
                    };
                } else {
                    agents = List.of();
                }
                // Only the bulk call can yield null here, since the fallback path and the empty
                // branch both return a list.
                if (agents == null) {
                    throw new java.io.IOException("The remote DSS API returned no agent inventory");
                }
                // Insertion-ordered map from project key to the label used as the agent name
                // prefix. An agent whose project is absent, as after a fallback removal, is
                // prefixed with its raw key instead.
                Map<String, String> projectDisplayNameByKey = new LinkedHashMap<>();
                for (UIProject project : selectedProjects) {
                    String projectDisplayName = StringUtils.defaultIfBlank(project.name, project.projectKey);
                    // The test is on the display name, not the key. A project named
                    // "ac_user_agent_42" is shown as "Agent Hub", while an Agent Hub project with
                    // a custom name keeps that name.
                    boolean isRawAgentHubProjectName = projectDisplayName.startsWith(AGENT_HUB_PROJECT_PREFIX);
                    if (isRawAgentHubProjectName) {
                        // Show a generic name instead of the raw Agent Hub project name
                        projectDisplayName = AGENT_HUB_DEFAULT_DISPLAY_NAME;
                    }
                    projectDisplayNameByKey.put(project.projectKey, projectDisplayName);
                }
                result.reportProgress("Daltetra Agent Management listing returned " + agents.size() + " agent candidate(s)");
                // Used only for the progress message after the loop, which appears only when an
                // exclusion policy is set.
                int excludedAgentHubMyAgentsCount = 0;
                for (DaltetraKnownAgent agent : agents) {
                    // Built before validation so that log lines can name bad agents. Project "P"
                    // with a blank id gives "P.unknown".
                    String agentRef = agent == null ? "unknown" :
                            StringUtils.defaultIfBlank(agent.projectKey, "unknown") + "." + StringUtils.defaultIfBlank(agent.id, "unknown");
                    // A failing agent is logged and skipped without ending the scan. The finally
                    // block checks for abort after every agent, including those skipped by
                    // continue.
                    try {
                        if (agent == null || StringUtils.isBlank(agent.id) || StringUtils.isBlank(agent.projectKey)) {
                            throw new java.io.IOException("The remote DSS MIRA API returned an agent without a project or identifier");
                        }
                        // Exclusion comes before the type check, so an excluded My Agent is
                        // counted even if its type would be rejected.
                        if (shouldExcludeAgentHubMyAgent(agent)) {
                            excludedAgentHubMyAgentsCount++;
                            continue;
                        }
                        // Accepts a known agent type, or an unknown local type with a non-blank
                        // remote type string, which the fallback path keeps for types this version
                        // cannot parse. A known non-agent type, or no type at all, is rejected.
                        if ((agent.savedModelType != null && !agent.savedModelType.isAgent()) ||
                                (agent.savedModelType == null && StringUtils.isBlank(agent.remoteSavedModelType))) {
                            throw new java.io.IOException("The remote DSS MIRA API returned unsupported type "
                                    + StringUtils.defaultIfBlank(agent.remoteSavedModelType, String.valueOf(agent.savedModelType))
                                    + " for agent " + agentRef);
                        }
                        // Computed before the id is overwritten because it needs the remote id.
                        // Infra "prod", project "P", id "a1" gives full id "P.a1" and new id
                        // "prod.P.a1".
                        String savedModelFullId = agent.projectKey + "." + agent.id;
                        agent.infrastructureName = infra.name;
                        agent.id = infra.name + "." + savedModelFullId;
                        // The label falls back from display name to name to full id, for example
                        // "P.a1".
                        if (StringUtils.isBlank(agent.displayName)) {
                            agent.displayName = StringUtils.defaultIfBlank(agent.name, savedModelFullId);
                        }
                        // Prefixed with the project label, so an agent "helper" in project "Sales"
                        // is shown as "Sales > helper".
                        agent.displayName = StringUtils.defaultIfBlank(
                                projectDisplayNameByKey.get(agent.projectKey),
                                agent.projectKey
                        ) + " > " + agent.displayName;
                        result.addCandidate(agent);
                    } catch (Exception e) {
                        logger.warnV(e, "Could not add Daltetra Agent Management agent %s to the scan; skipping it", agentRef);
                    } finally {
                        result.throwIfAborted();
                    }
                }
                // Only the two removal policies report a count, worded per policy and singular for
                // exactly one agent.
                if (infra.agentHubMyAgentPolicy == AgentHubMyAgentPolicy.REMOVE_DRAFT_ONLY
                        || infra.agentHubMyAgentPolicy == AgentHubMyAgentPolicy.REMOVE_ALL) {
                    String agentKind = infra.agentHubMyAgentPolicy == AgentHubMyAgentPolicy.REMOVE_DRAFT_ONLY
                            ? "draft Agent Hub MyAgent"
                            : "Agent Hub My Agents";
                    result.reportProgress("Excluded " + excludedAgentHubMyAgentsCount + " " + agentKind + " "
                            + (excludedAgentHubMyAgentsCount == 1 ? "agent" : "agents") + " from the scan.");
                }
            }
        } catch (Exception e) {
            // Checking for abort first lets a cancelled scan surface as an abort rather than as
            // the listing failure built on the next line.
            result.throwIfAborted();
            throw new java.io.IOException("Failed to list Daltetra DSS agents for infra " + infra.name + ".", e);
        }
    }

    /**
     * Expects a non-null projectKey, which scan checks before calling. Because && binds tighter
     * than ||, REMOVE_ALL drops every agent in a prefixed project, while REMOVE_DRAFT_ONLY drops
     * only names ending in "draft" (case-sensitive), so "bot-draft" goes and "bot" stays.
     */
    private boolean shouldExcludeAgentHubMyAgent(DaltetraKnownAgent agent) {
        if (!agent.projectKey.startsWith(AGENT_HUB_PROJECT_PREFIX)) {
            return false;
        }
        return infra.agentHubMyAgentPolicy == AgentHubMyAgentPolicy.REMOVE_ALL
                || infra.agentHubMyAgentPolicy == AgentHubMyAgentPolicy.REMOVE_DRAFT_ONLY
                && agent.name != null
                && agent.name.endsWith(AGENT_HUB_DRAFT_AGENT_NAME_SUFFIX);
    }

    /**
     * Support and target are checked before the connection is opened, so those failures cause no
     * remote calls. Each agent then gets its own enable or disable POST, its in-memory state
     * update and a callback confirmation, in list order.
     */
    public void setPlatformActivationState(List<KnownAgent> agents,
                                           PlatformActivationState platformActivationState,
                                           AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        if (!infra.supportsPlatformActivation()) {
            throw new IllegalStateException("Daltetra agent activation requires remote DSS 15.0.2 or later");
        }
        if (platformActivationState != PlatformActivationState.ENABLED
                && platformActivationState != PlatformActivationState.DISABLED) {
            throw new IllegalArgumentException("Platform activation target must be ENABLED or DISABLED");
        }
        RemoteDSSNodeConnection connection;
        try (Transaction transaction = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName,
                RemoteDSSNodeConnection.class);
        }
        // Chooses both the remote action name and the progress label.
        boolean disabled = platformActivationState == PlatformActivationState.DISABLED;
        try (RemoteNodeClient client = connection.getClient(authCtx,
                 DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                 DeployerUtils.getUnifiedMonitoringSocketTimeout());
             AutoCloseableAbortHook ignoredAbortHook =
                 FutureAborter.pushAutoCloseableHook(client::close);
             AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState(
                 disabled ? "Disabling Daltetra agents" : "Enabling Daltetra agents", agents.size(),
                 FutureProgressState.StateUnit.NONE)) {
            // Each agent is confirmed through the callback right after its own remote call. A
            // failure or a non-Daltetra agent midway leaves the earlier agents changed and
            // confirmed.
            for (KnownAgent agent : agents) {
                // Checked before each agent. An interruption leaves the agents already processed
                // changed and confirmed.
                FutureProgressState.checkInterrupt();
                if (agent instanceof DaltetraKnownAgent daltetraAgent) {
                    // Uses savedModelId rather than id, because a scanned agent's id is rewritten
                    // to the infra-qualified form such as "prod.P.a1". The body is an empty JSON
                    // object.
                    client.postObject("public/api/projects/" + daltetraAgent.projectKey
                            + "/agents/" + daltetraAgent.savedModelId
                            + "/actions/" + (disabled ? "disable" : "enable"), Void.class, new JsonObject());
                    daltetraAgent.platformActivationState = platformActivationState;
                    callback.onConfirmed(List.of(daltetraAgent));
                    FutureProgress.incrementState(1.0);
                } else {
                    throw new IllegalArgumentException(
                        "Expected DaltetraKnownAgent for Daltetra infra: " + KnownAgent.describeAgent(agent));
                }
            }
        }
    }

    /**
     * Keeps readable projects with a key. When either toggle is on, a project passes if its key is
     * selected or any of its tags is. With keys ["A"] and tags ["ml"], a project "B" tagged "ml"
     * passes. The result is unmodifiable.
     */
    private List<UIProject> listSelectedProjects(RemoteNodeClient client) throws java.io.IOException {
        List<UIProject> projects = client.listProjects();
        List<String> selectedKeys =
                infra.selectProjectsToScan ? infra.projectKeysToScan : List.of();
        List<String> selectedTags =
                infra.selectProjectTagsToScan ? infra.projectTagsToScan : List.of();
        boolean scopeSelectionEnabled =
                infra.selectProjectsToScan || infra.selectProjectTagsToScan;
        return projects.stream()
                .filter(project -> project != null && StringUtils.isNotBlank(project.projectKey))
                .filter(project -> project.canReadProjectContent)
                .filter(project -> !scopeSelectionEnabled
                        || selectedKeys.contains(project.projectKey)
                        || (project.tags != null
                        && project.tags.stream().anyMatch(selectedTags::contains)))
                .toList();
    }

    /**
     * Lists agents one project at a time and builds a DaltetraKnownAgent for each. Agents whose
     * metadata cannot be collected are kept as unresolved, and projects the connection can no
     * longer read are removed from the caller's list.
     */
    private List<DaltetraKnownAgent> listDSSAgentsThroughFallbackPublicAPIs(RemoteNodeClient client,
                                                                           ScanResult result,
                                                                           List<UIProject> projects,
                                                                           String remoteDSSVersion)
            throws java.io.IOException, InterruptedException {
        List<DaltetraKnownAgent> agents = new ArrayList<>();
        DaltetraPublicAPIMetadataResolver metadataResolver =
                new DaltetraPublicAPIMetadataResolver(client, remoteDSSVersion);
        result.reportProgress("Daltetra project-by-project listing returned " + projects.size() + " project(s)");
        // Read once for the whole listing. Log datasets are resolved only when this is exactly
        // true. False or unknown leaves every agent's log settings empty.
        final Boolean remoteAgentInteractionLoggingEnabled = getRemoteAgentInteractionLoggingEnabled(client);
        final String remoteAgentInteractionLoggingState = remoteAgentInteractionLoggingEnabled == null
                ? "unknown; log datasets will not be collected"
                : remoteAgentInteractionLoggingEnabled ? "enabled" : "disabled";
        result.reportProgress("Remote Daltetra agent interaction logging is " + remoteAgentInteractionLoggingState);
        int processedProjectsCount = 0;
        int totalProjectsCount = projects.size();
        // An explicit iterator so an unreadable project can be removed from the caller's list
        // while iterating.
        for (var projectIterator = projects.iterator(); projectIterator.hasNext();) {
            var project = projectIterator.next();
            processedProjectsCount++;
            // scan passes a list already filtered on non-blank keys, so this holds for that
            // caller. Any other null or keyless entry ends the whole listing.
            if (project == null || StringUtils.isBlank(project.projectKey)) {
                throw new java.io.IOException("The remote DSS public API returned a project without a key");
            }
            // Name "Sales" with key "SALES" is labelled "Sales (SALES)". A blank name, or a name
            // equal to the key, gives just the key.
            String projectLabel = StringUtils.defaultIfBlank(project.name, project.projectKey);
            if (!projectLabel.equals(project.projectKey)) {
                projectLabel += " (" + project.projectKey + ")";
            }
            result.reportProgress("Daltetra project-by-project listing project "
                    + processedProjectsCount + "/" + totalProjectsCount + ": " + projectLabel);
            java.util.List<PublicAPIAgentDTO> projectAgents;
            try {
                projectAgents = listProjectAgentsThroughFallbackPublicAPI(client, project.projectKey);
            } catch (APIErrorException e) {
                if (!(e.error instanceof APIError error) ||
                        error.httpStatusCode == null ||
                        (error.httpStatusCode != 401 && error.httpStatusCode != 403)) {
                    throw e;
                }
                projectIterator.remove();
                logger.warnV(e, "Skipping project %s during the Daltetra scan because the connection can no longer read it",
                        project.projectKey);
                continue;
            }
            if (projectAgents == null || projectAgents.isEmpty()) {
                result.reportProgress("Daltetra project-by-project listing project " + projectLabel
                        + " returned no agent candidate");
                continue;
            }
            result.reportProgress("Daltetra project-by-project listing project " + projectLabel
                    + " returned " + projectAgents.size() + " raw agent candidate(s)");
            // Per-project lazy cache. The project's inherited logging selection is fetched at most
            // once, on the first version that inherits. A failed fetch makes later inheriting
            // versions in this project skip log resolution.
            SavedModel.LLMInteractionLoggingSelection remoteProjectInteractionLoggingSelection = null;
            boolean projectInteractionLoggingSelectionLoaded = false;
            boolean projectInteractionLoggingSelectionAvailable = true;
            int acceptedProjectAgentsCount = 0;
            int ignoredExternalProjectAgentsCount = 0;
            int skippedProjectAgentsCount = 0;
            for (PublicAPIAgentDTO projectAgent : projectAgents) {
                // An entry without an id cannot be addressed remotely, so it is counted as skipped
                // and not kept.
                if (projectAgent == null || StringUtils.isBlank(projectAgent.id)) {
                    skippedProjectAgentsCount++;
                    logger.warnV("Skipping an agent returned by Daltetra project %s without an identifier",
                            project.projectKey);
                    result.throwIfAborted();
                    continue;
                }
                SavedModel.SavedModelType projectAgentType = null;
                String remoteAgentType = projectAgent.type;
                // From here on, a failure does not drop the agent. The outer catch keeps it as
                // unresolved, built from the listing payload.
                try {
                    if (StringUtils.isBlank(remoteAgentType)) {
                        throw new java.io.IOException("Daltetra agent " + project.projectKey
                                + "." + projectAgent.id + " has no remote agent type");
                    }
                    // A type this code does not know leaves projectAgentType null and the agent is
                    // kept. Such agents skip log resolution, and scan's type check accepts them
                    // because the remote string is present.
                    try {
                        projectAgentType = SavedModel.SavedModelType.valueOf(
                                remoteAgentType.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        logger.warnV(e, "Preserving Daltetra Agent Management agent %s.%s with remote type %s unknown to this MIRA version",
                                project.projectKey, projectAgent.id, remoteAgentType);
                    }
                    // A known type that is not an agent is skipped and counted.
                    if (projectAgentType != null && !projectAgentType.isAgent()) {
                        skippedProjectAgentsCount++;
                        logger.warnV("Skipping Daltetra Agent Management agent %s.%s with unsupported remote agent type %s",
                                project.projectKey, projectAgent.id, remoteAgentType);
                        continue;
                    }
                    // Compares the raw remote string case-insensitively, so it applies even when
                    // local parsing of the type failed.
                    if (infra.ignoreExternalAgent &&
                            SavedModel.SavedModelType.EXTERNAL_AGENT.name().equalsIgnoreCase(remoteAgentType)) {
                        ignoredExternalProjectAgentsCount++;
                        logger.debugV("Ignoring external agent %s.%s during project-by-project Agent Management scan because ignoreExternalAgent=true",
                                project.projectKey, projectAgent.id);
                        continue;
                    }
                    JsonObject rawSavedModel;
                    try {
                        // The full saved model is preferred. If it cannot be loaded, a deep copy
                        // of the listing payload is used, so the resolvers never receive the DTO's
                        // own JSON object.
                        rawSavedModel = client.getSavedModel(project.projectKey, projectAgent.id);
                    } catch (Exception e) {
                        logger.warnV(e, "Could not load saved model %s.%s through the public API; using the agent listing payload",
                                project.projectKey, projectAgent.id);
                        rawSavedModel = projectAgent.rawAgent == null
                                ? new JsonObject()
                                : projectAgent.rawAgent.deepCopy();
                    }
                    DaltetraKnownAgent agent = toKnownAgentFromFallback(
                            project.projectKey, projectAgent, projectAgentType, remoteAgentType, rawSavedModel);
                    // A failure here reaches the outer catch and turns the agent into an
                    // unresolved entry.
                    agent.platformDeclaredConfiguration =
                            metadataResolver.resolve(project.projectKey, projectAgent.id, rawSavedModel);
                    // Needs a parsed type, because getSelection switches on it, and the remote
                    // logging flag must be explicitly true.
                    if (projectAgentType != null
                            && Boolean.TRUE.equals(remoteAgentInteractionLoggingEnabled)) {
                        try {
                            // Gson reads the "versions" key or its "inlineVersions" alternate. Any
                            // failure in this block keeps the agent and its metadata without log
                            // settings.
                            RemoteAgentLoggingSettings loggingSettings = JSON.gson().fromJson(
                                    rawSavedModel, RemoteAgentLoggingSettings.class);
                            for (RemoteAgentLoggingVersion version : loggingSettings.versions) {
                                if (version == null || StringUtils.isBlank(version.versionId)) {
                                    continue;
                                }
                                SavedModel.LLMInteractionLoggingSelection versionSelection =
                                        version.getSelection(projectAgentType);
                                if (versionSelection == null || versionSelection.mode == null) {
                                    continue;
                                }
                                // Only the first inheriting version triggers the remote fetch. The
                                // loaded flag is set before the call, so a failure is not retried
                                // for the next version.
                                if (versionSelection.mode == SavedModel.LLMInteractionLoggingSelection.LoggingMode.INHERIT
                                        && !projectInteractionLoggingSelectionLoaded) {
                                    projectInteractionLoggingSelectionLoaded = true;
                                    result.reportProgress("Loading inherited Daltetra interaction logging settings for project "
                                            + projectLabel);
                                    try {
                                        remoteProjectInteractionLoggingSelection =
                                                client.getProjectInteractionLoggingSelection(project.projectKey);
                                    } catch (Exception e) {
                                        projectInteractionLoggingSelectionAvailable = false;
                                        logger.warnV(e, "Could not read interaction logging settings for project %s; inherited log datasets will remain unresolved",
                                                project.projectKey);
                                    }
                                }
                                // Inheriting versions are skipped once the project fetch has
                                // failed. After a successful fetch the project selection is passed
                                // along, even if it is null.
                                if (versionSelection.mode == SavedModel.LLMInteractionLoggingSelection.LoggingMode.INHERIT
                                        && !projectInteractionLoggingSelectionAvailable) {
                                    continue;
                                }
                                DaltetraAgentLogSettings logSettings = resolveAgentLogSettings(
                                        new AnyLoc(agent.projectKey, agent.savedModelId),
                                        version.versionId,
                                        versionSelection,
                                        remoteProjectInteractionLoggingSelection);
                                if (logSettings != null) {
                                    // Keyed by version id. A repeated id keeps the later version's
                                    // settings.
                                    agent.agentLogSettingsByVersion.put(version.versionId, logSettings);
                                }
                            }
                        } catch (Exception e) {
                            logger.warnV(e, "Could not resolve log settings for Daltetra Agent Management agent %s.%s; preserving the agent and its platform metadata",
                                    project.projectKey, projectAgent.id);
                        }
                    }
                    agents.add(agent);
                    acceptedProjectAgentsCount++;
                } catch (Exception e) {
                    logger.warnV(e, "Could not collect metadata for Daltetra Agent Management agent %s.%s; preserving it as unresolved",
                            project.projectKey, projectAgent.id);
                    JsonObject listingPayload = projectAgent.rawAgent == null
                            ? new JsonObject()
                            : projectAgent.rawAgent.deepCopy();
                    DaltetraKnownAgent unresolvedAgent = toKnownAgentFromFallback(
                            project.projectKey, projectAgent, projectAgentType, remoteAgentType, listingPayload);
                    // Forces key and ids back to the listed values, because
                    // toKnownAgentFromFallback prefers "projectKey" and "id" from the payload JSON
                    // when present.
                    unresolvedAgent.projectKey = project.projectKey;
                    unresolvedAgent.savedModelId = projectAgent.id;
                    unresolvedAgent.id = projectAgent.id;
                    unresolvedAgent.markPlatformMetadataUnresolved(
                            new AnyLoc(unresolvedAgent.projectKey, unresolvedAgent.savedModelId).getFullName(),
                            PlatformDeclaredMetadataResolution.Error.UNAVAILABLE);
                    agents.add(unresolvedAgent);
                    acceptedProjectAgentsCount++;
                } finally {
                    // Checks for abort after every agent, including those left through continue.
                    result.throwIfAborted();
                }
            }
            result.reportProgress("Daltetra project-by-project listing project " + projectLabel
                    + " added " + acceptedProjectAgentsCount + " agent candidate(s)"
                    + ", ignoredExternal=" + ignoredExternalProjectAgentsCount
                    + ", skipped=" + skippedProjectAgentsCount
                    + ", totalCandidates=" + agents.size());
        }
        return agents;
    }

    /** {@code null} means the remote agent interaction logging flag could not be read. */
    private @Nullable Boolean getRemoteAgentInteractionLoggingEnabled(RemoteNodeClient client) {
        try {
            return parseAgentInteractionLoggingEnabled(client.getGeneralSettings());
        } catch (APIErrorException e) {
            if (e.error instanceof APIError error &&
                    error.httpStatusCode != null &&
                    (error.httpStatusCode == 401 || error.httpStatusCode == 403)) {
                logger.infoV(e, "The remote Daltetra connection cannot read the interaction logging flag; log datasets will not be collected");
                return null;
            }
            logger.warnV(e, "Could not read the remote Daltetra interaction logging flag; log datasets will not be collected");
            return null;
        } catch (java.io.IOException e) {
            logger.warnV(e, "Could not read the remote Daltetra interaction logging flag; log datasets will not be collected");
            return null;
        }
    }

    /**
     * Returns {@code null} when the settings block or the flag is missing or not a boolean.
     */
    static @Nullable Boolean parseAgentInteractionLoggingEnabled(JsonObject generalSettings) {
        var generativeAISettings = generalSettings == null ? null : generalSettings.get("generativeAISettings");
        if (!(generativeAISettings instanceof JsonObject settings)) {
            return null;
        }
        var enabled = settings.get("agentInteractionLoggingEnabled");
        return enabled != null
                && enabled.isJsonPrimitive()
                && enabled.getAsJsonPrimitive().isBoolean()
                ? enabled.getAsBoolean()
                : null;
    }

    /**
     * Only the error recognised by isRemoteNullSavedModelTypeAgentListingError becomes an
     * IOException with a clearer message. Other API errors are rethrown unchanged, so the caller
     * can still test them for 401 or 403.
     */
    private java.util.List<PublicAPIAgentDTO> listProjectAgentsThroughFallbackPublicAPI(RemoteNodeClient client, String projectKey)
            throws java.io.IOException {
        try {
            return client.listProjectAgents(projectKey);
        } catch (APIErrorException e) {
            if (!isRemoteNullSavedModelTypeAgentListingError(e)) {
                throw e;
            }
            throw new java.io.IOException(
                    "Could not list Daltetra Agent Management agents for project "
                            + projectKey
                            + " because the remote API returned a saved model without a type",
                    e);
        }
    }

    /**
     * Joins the exception message with the error's message and detailed message, then matches
     * text: both "sm.savedModelType" and "isAgent()", or both "NullPointerException" and "Internal
     * error". A null exception matches nothing.
     */
    private static boolean isRemoteNullSavedModelTypeAgentListingError(APIErrorException e) {
        String message = e == null ? "" : StringUtils.defaultString(e.getMessage());
        if (e != null && e.error != null) {
            message += "\n" + StringUtils.defaultString(e.error.message)
                    + "\n" + StringUtils.defaultString(e.error.detailedMessage);
        }
        return StringUtils.contains(message, "sm.savedModelType")
                && StringUtils.contains(message, "isAgent()")
                || StringUtils.contains(message, "NullPointerException")
                && StringUtils.contains(message, "Internal error");
    }

    /**
     * Each text field takes the trimmed non-blank string from the saved-model JSON first and falls
     * back to the listing DTO. projectKey falls back further to the argument.
     */
    private DaltetraKnownAgent toKnownAgentFromFallback(String projectKey,
                                                       PublicAPIAgentDTO projectAgent,
                                                       com.daltetra.dip.dao.SavedModel.SavedModelType savedModelType,
                                                       String remoteSavedModelType,
                                                       JsonObject rawSavedModel) {
        DaltetraKnownAgent agent = new DaltetraKnownAgent();
        agent.projectKey = StringUtils.defaultIfBlank(getString(rawSavedModel, "projectKey"), StringUtils.defaultIfBlank(projectAgent.projectKey, projectKey));
        agent.savedModelId = StringUtils.defaultIfBlank(getString(rawSavedModel, "id"), projectAgent.id);
        agent.id = agent.savedModelId;
        agent.name = StringUtils.defaultIfBlank(getString(rawSavedModel, "name"), projectAgent.name);
        agent.savedModelType = savedModelType;
        agent.remoteSavedModelType = remoteSavedModelType;
        agent.description = StringUtils.defaultIfBlank(getString(rawSavedModel, "description"), projectAgent.description);
        agent.activeVersion = StringUtils.defaultIfBlank(getString(rawSavedModel, "activeVersion"), projectAgent.activeVersion);
        // Activation state is set only from a JSON boolean. Otherwise it keeps the
        // DaltetraKnownAgent default.
        var rawDisabled = rawSavedModel.get("disabled");
        if (rawDisabled != null && rawDisabled.isJsonPrimitive()
                && rawDisabled.getAsJsonPrimitive().isBoolean()) {
            agent.platformActivationState = rawDisabled.getAsBoolean()
                    ? PlatformActivationState.DISABLED : PlatformActivationState.ENABLED;
        }
        agent.tags = new ArrayList<>();
        var rawTags = rawSavedModel.get("tags");
        // A JSON tags array wins even when empty, and non-string entries are dropped. DTO tags are
        // used only when the JSON has no array.
        if (rawTags != null && rawTags.isJsonArray()) {
            for (var rawTag : rawTags.getAsJsonArray()) {
                if (rawTag != null
                        && rawTag.isJsonPrimitive()
                        && rawTag.getAsJsonPrimitive().isString()) {
                    agent.tags.add(rawTag.getAsString());
                }
            }
        } else if (projectAgent.tags != null) {
            agent.tags.addAll(projectAgent.tags);
        }
        // Starts as the plain name. scan later fills any blank and adds the project prefix.
        agent.displayName = agent.name;
        agent.agentLogSettingsByVersion = new LinkedHashMap<>();
        return agent;
    }

    /**
     * Returns null for a missing, non-string or all-whitespace value, so "  " lets defaultIfBlank
     * fall through to the listing value.
     */
    private static String getString(JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        var value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? StringUtils.trimToNull(value.getAsString())
                : null;
        }

    /**
     * The settings service resolves the dataset from the version selection and the project
     * selection. No dataset means null, and the caller then records nothing for that version.
     */
    private DaltetraAgentLogSettings resolveAgentLogSettings(
            AnyLoc agentLoc,
            String agentVersion,
            LLMInteractionLoggingSelection versionInteractionLoggingSelection,
            LLMInteractionLoggingSelection remoteProjectInteractionLoggingSelection) {
        LLMInteractionLogProcessorSettings agentLogProcessorSettings = llmInteractionLogProcessorSettingsService.resolveLLMInteractionLogProcessorSettings(
                agentLoc,
                agentVersion,
                versionInteractionLoggingSelection,
                remoteProjectInteractionLoggingSelection
        );
        if (agentLogProcessorSettings.datasetLoc == null) {
            return null;
        }
        DaltetraAgentLogSettings logSettings = new DaltetraAgentLogSettings();
        logSettings.agentFullName = agentLoc.getFullName();
        logSettings.datasetFullName = agentLogProcessorSettings.datasetLoc.getFullName();
        logSettings.agentVersion = agentVersion;
        return logSettings;
    }

    /**
     * The list defaults to empty, so a saved model without either key yields no versions.
     */
    private static class RemoteAgentLoggingSettings {
        @SerializedName(value = "versions", alternate = "inlineVersions")
        public List<RemoteAgentLoggingVersion> versions = new ArrayList<>();
    }

    private static class RemoteAgentLoggingVersion {
        public String versionId;
        public RemoteAgentSettings pythonAgentSettings;
        public RemoteAgentSettings pluginAgentSettings;
        public RemoteAgentSettings toolsUsingAgentSettings;
        public RemoteAgentSettings structuredAgentSettings;
        public RemoteAgentSettings externalAgentSettings;

        /**
         * Requires a non-null type, since the switch would throw on null. A missing settings
         * block, a missing selection or another saved-model type all give an inherited selection.
         */
        private LLMInteractionLoggingSelection getSelection(SavedModel.SavedModelType savedModelType) {
            RemoteAgentSettings settings = switch (savedModelType) {
                case PYTHON_AGENT -> pythonAgentSettings;
                case PLUGIN_AGENT -> pluginAgentSettings;
                case TOOLS_USING_AGENT -> toolsUsingAgentSettings;
                case STRUCTURED_AGENT -> structuredAgentSettings;
                case EXTERNAL_AGENT -> externalAgentSettings;
                default -> null;
            };
            return settings == null || settings.interactionLoggingSelection == null
                    ? LLMInteractionLoggingSelection.inherited()
                    : settings.interactionLoggingSelection;
        }
    }

    private static class RemoteAgentSettings {
        /**
         * Defaults to inherited when the JSON block omits the field. getSelection also treats a
         * null here as inherited.
         */
        public LLMInteractionLoggingSelection interactionLoggingSelection =
                LLMInteractionLoggingSelection.inherited();
    }

    /**
     * A mode forced by property wins. Otherwise a blank or unreadable version picks the fallback
     * path, and a version compared at or above 15.2.0 picks the bulk API, so "15.1.3" goes to the
     * fallback and "15.2.0" to the bulk API. Only IOException is caught while reading the node
     * info.
     */
    private DSSAgentListingResolution resolveDSSAgentListingResolution(RemoteNodeClient client) {
        ConfiguredAgentListingMode configuredMode = getConfiguredAgentListingMode();
        String remoteDSSNodeId = null;
        String remoteDSSVersion = null;
        String versionLookupFailureReason = null;
        try {
            DSSNodeInfo nodeInfo = client.getDSSNodeInfo();
            remoteDSSNodeId = nodeInfo.nodeId;
            remoteDSSVersion = nodeInfo.dssVersion;
            if (StringUtils.isBlank(remoteDSSVersion)) {
                versionLookupFailureReason = "remote DSS version is missing from /publicapi/instance-info";
                logger.warnV("No dssVersion was returned by /publicapi/instance-info through connection %s while scanning infra %s.",
                        infra.connectionName,
                        infra.name);
            }
        } catch (java.io.IOException e) {
            versionLookupFailureReason = "remote DSS version could not be determined from /publicapi/instance-info";
            logger.warnV(e, "Failed to determine the remote DSS version from /publicapi/instance-info through connection %s while scanning infra %s",
                    infra.connectionName,
                    infra.name);
        }
        // A non-AUTO configured mode is used whatever the version. The reason names the property
        // and its raw value.
        if (configuredMode.mode != AgentListingMode.AUTO) {
            return new DSSAgentListingResolution(
                    configuredMode.mode.toExecutionMode(),
                    remoteDSSNodeId,
                    remoteDSSVersion,
                    "forced by dip.properties " + configuredMode.propertyName + "=" + configuredMode.rawValue
            );
        }
        // The version is passed on as null here, so a blank string is never stored as the remote
        // version.
        if (StringUtils.isBlank(remoteDSSVersion)) {
            return new DSSAgentListingResolution(
                    AgentListingExecutionMode.FALLBACK_PUBLIC_APIS,
                    remoteDSSNodeId,
                    null,
                    getAutoSelectionReason(configuredMode, versionLookupFailureReason == null
                            ? "remote DSS version could not be determined"
                            : versionLookupFailureReason)
            );
        }
        if (DaltetraDSSVersionUtils.isVersionAtLeast(remoteDSSVersion, DSS_AGENTS_LISTING_MIN_VERSION)) {
            return new DSSAgentListingResolution(
                    AgentListingExecutionMode.DSS_AGENTS_PUBLIC_API,
                    remoteDSSNodeId,
                    remoteDSSVersion,
                    getAutoSelectionReason(configuredMode, "remote DSS version is at least " + DSS_AGENTS_LISTING_MIN_VERSION)
            );
        }
        return new DSSAgentListingResolution(
                AgentListingExecutionMode.FALLBACK_PUBLIC_APIS,
                remoteDSSNodeId,
                remoteDSSVersion,
                getAutoSelectionReason(configuredMode, "remote DSS version is older than " + DSS_AGENTS_LISTING_MIN_VERSION)
        );
    }

    private ConfiguredAgentListingMode getConfiguredAgentListingMode() {
        // The per-infra key wins. For example, infra "prod" reads
        // "dku.mira.daltetra.agentListingMode.prod". An invalid per-infra value falls through to
        // the global key.
        String infraSpecificParamName = DSS_AGENTS_LISTING_MODE_PARAM_BY_INFRA_PREFIX + infra.name;
        String rawInfraSpecificMode = DKUApp.getParams().getParam(infraSpecificParamName, null, true);
        if (rawInfraSpecificMode != null) {
            AgentListingMode mode = AgentListingMode.fromPropertyValue(rawInfraSpecificMode);
            if (mode != null) {
                return new ConfiguredAgentListingMode(
                        mode,
                        infraSpecificParamName,
                        rawInfraSpecificMode,
                        true
                );
            }
            logger.warnV("Invalid value '%s' for dip.properties key %s. Supported values are: %s, %s, %s. Using %s instead.",
                    rawInfraSpecificMode,
                    infraSpecificParamName,
                    AgentListingMode.AUTO.propertyValue(),
                    AgentListingMode.DSS_AGENTS_PUBLIC_API.propertyValue(),
                    AgentListingMode.FALLBACK_PUBLIC_APIS.propertyValue(),
                    DSS_AGENTS_LISTING_MODE_PARAM);
        }
        // Reached when the per-infra key is absent or invalid.
        String rawMode = DKUApp.getParams().getParam(DSS_AGENTS_LISTING_MODE_PARAM, null, true);
        // No property means AUTO with explicit false, so reasons carry no configuration prefix.
        if (rawMode == null) {
            return new ConfiguredAgentListingMode(
                    DEFAULT_AGENT_LISTING_MODE,
                    DSS_AGENTS_LISTING_MODE_PARAM,
                    DEFAULT_AGENT_LISTING_MODE.propertyValue(),
                    false
            );
        }
        AgentListingMode mode = AgentListingMode.fromPropertyValue(rawMode);
        if (mode != null) {
            return new ConfiguredAgentListingMode(
                    mode,
                    DSS_AGENTS_LISTING_MODE_PARAM,
                    rawMode,
                    true
            );
        }
        // An unparseable global value also means AUTO with explicit false.
        logger.warnV("Invalid value '%s' for dip.properties key %s. Supported values are: %s, %s, %s. Using %s instead.",
                rawMode,
                DSS_AGENTS_LISTING_MODE_PARAM,
                AgentListingMode.AUTO.propertyValue(),
                AgentListingMode.DSS_AGENTS_PUBLIC_API.propertyValue(),
                AgentListingMode.FALLBACK_PUBLIC_APIS.propertyValue(),
                DEFAULT_AGENT_LISTING_MODE.propertyValue());
        return new ConfiguredAgentListingMode(
                DEFAULT_AGENT_LISTING_MODE,
                DSS_AGENTS_LISTING_MODE_PARAM,
                DEFAULT_AGENT_LISTING_MODE.propertyValue(),
                false
        );
    }

    /**
     * explicit can only be true here for an AUTO value actually set in dip.properties, which
     * yields "configured by dip.properties <key>=auto; remote DSS version is at least 15.2.0".
     */
    private String getAutoSelectionReason(ConfiguredAgentListingMode configuredMode, String reason) {
        if (!configuredMode.explicit) {
            return reason;
        }
        return "configured by dip.properties "
                + configuredMode.propertyName
                + "="
                + configuredMode.rawValue
                + "; "
                + reason;
    }

    /**
     * Values accepted from dip.properties. AUTO is never executed directly.
     */
    private enum AgentListingMode {
        AUTO("auto"),
        DSS_AGENTS_PUBLIC_API("dss_agents_public_api"),
        FALLBACK_PUBLIC_APIS("fallback_public_apis");

        private final String propertyValue;

        AgentListingMode(String propertyValue) {
            this.propertyValue = propertyValue;
        }

        private String propertyValue() {
            return propertyValue;
        }

        private AgentListingExecutionMode toExecutionMode() {
            return switch (this) {
                // Guards the order of steps: resolveDSSAgentListingResolution returns for non-AUTO
                // modes before calling this.
                case AUTO -> throw new IllegalStateException("AUTO must be resolved before execution");
                case DSS_AGENTS_PUBLIC_API -> AgentListingExecutionMode.DSS_AGENTS_PUBLIC_API;
                case FALLBACK_PUBLIC_APIS -> AgentListingExecutionMode.FALLBACK_PUBLIC_APIS;
            };
        }

        /**
         * " DSS-Agents-Public-API " normalises to "dss_agents_public_api". Blank input becomes ""
         * and matches nothing, so the result is null.
         */
        private static AgentListingMode fromPropertyValue(String rawValue) {
            String normalized = StringUtils.trimToEmpty(rawValue).toLowerCase(Locale.ROOT).replace('-', '_');
            for (AgentListingMode mode : values()) {
                if (mode.propertyValue.equals(normalized)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * The two ways a scan can list agents. logLabel appears in the progress messages and the scan
     * log line.
     */
    private enum AgentListingExecutionMode {
        DSS_AGENTS_PUBLIC_API("the dedicated DSS agents public API"),
        FALLBACK_PUBLIC_APIS("project-by-project public APIs");

        private final String logLabel;

        AgentListingExecutionMode(String logLabel) {
            this.logLabel = logLabel;
        }
    }

    /**
     * Result of mode resolution, carrying the node id, version and reason used in logging. The
     * version is null when AUTO found it blank.
     */
    private record DSSAgentListingResolution(AgentListingExecutionMode mode,
                                             String remoteDSSNodeId,
                                             String remoteDSSVersion,
                                             String reason) {
    }

    /**
     * explicit is true only when a property value was read and parsed successfully.
     */
    private record ConfiguredAgentListingMode(AgentListingMode mode,
                                              String propertyName,
                                              String rawValue,
                                              boolean explicit) {
    }

    /**
     * Field initialisers run before the constructor body, so the logger is set before any method
     * runs despite being declared last.
     */
    private final DKULogger logger = DKULogger.getLogger("dku.mira.daltetra.scanner");
}
