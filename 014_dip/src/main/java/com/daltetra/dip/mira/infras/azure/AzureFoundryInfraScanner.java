/*
 * Discovers agents in Microsoft Foundry on Azure for one configured infra and turns each into a
 * known-agent candidate. It also switches agents on or off and builds a browsable scope tree. A
 * scan walks subscriptions, then Foundry accounts, then projects, then agents, filtering each
 * level by the infra's discovery scope. Any entry that fails is logged and skipped so its siblings
 * still run. Resource-management calls list subscriptions, accounts, projects and model
 * deployments, while the project data-plane client lists agents and Application Insights
 * connections and changes agent state. Static helpers parse each agent's latest raw JSON
 * definition into kind-specific declared configuration, keeping fingerprints of instructions,
 * workflows and schemas rather than their text.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.DiscoveryScopePreview;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance serves one infra. The constructor fills the injected fields. The snapshot map is
 * cleared and refilled at the start of every scan call and read while that scan visits projects,
 * and the infra's per-project source map is replaced by each scan.
 */
public class AzureFoundryInfraScanner extends InfraScanner {
    /**
     * Filled by the autowire call in the constructor, not by a constructor argument. It is used
     * only by getConnection, inside a read transaction.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Read once per scan to snapshot the Application Insights resource id each stored Azure agent
     * had before this scan.
     */
    @Autowired
    private MiraAgentsDAO agentsDAO;

    /**
     * Opens the short read transactions around the DAO reads; the Azure network calls all run
     * outside them.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Supplies the name, connection name and subscription and resource-group scope filters. It
     * also receives the per-project Application Insights sources that scan rebuilds.
     */
    private final AzureFoundryDamInfra infra;

    /**
     * Maps a stored agent id to the Application Insights resource id that agent held before this
     * scan; ids of non-Azure agents are never added. scanProject reads it only when discovery for
     * a project was denied or failed, so the earlier reference survives such a failure. A missing
     * key yields null.
     */
    private final Map<String, String> previousApplicationInsightsResourceIds = new LinkedHashMap<>();

    public AzureFoundryInfraScanner(AuthCtx authCtx, AzureFoundryDamInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult result, DamInfraScanResult operationResult) throws Exception {
        // The connection is fetched before the map reset and the snapshot, so if the lookup
        // throws, the scan stops before the infra's source map is replaced.
        MicrosoftFoundryAgentsConnection connection = getConnection();
        // A fresh map replaces the previous scan's sources instead of keeping them. Projects that
        // vanished or fell out of scope therefore leave no entry behind; scanProject fills the map
        // as projects are visited.
        infra.applicationInsightsSourcesByProject = new LinkedHashMap<>();
        // The snapshot is taken in its own read transaction that closes before any Azure client is
        // created, so the long network walk does not keep a transaction open.
        try (Transaction t = transactionService.beginRead()) {
            previousApplicationInsightsResourceIds.clear();
            // Only Azure agents pass the instanceof pattern. The map is keyed by agent.id, the
            // same key scanProject looks up with the id that toKnownAgent builds through
            // buildAgentId.
            for (var agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                if (agent instanceof AzureFoundryKnownAgent azureAgent) {
                    previousApplicationInsightsResourceIds.put(agent.id, azureAgent.applicationInsightsResourceId);
                }
            }
        }

        // Both clients live for the whole walk and are closed when it ends, even if a subscription
        // fails. A failure of listSubscriptions itself is not caught here and ends the scan.
        try (
            AzureResourceManagementClient resourceManagementClient = new AzureResourceManagementClient(connection, authCtx);
            AzureFoundryProjectDataPlaneClient projectClient = new AzureFoundryProjectDataPlaneClient(connection, authCtx)
        ) {
            result.reportProgress("Listing Azure subscriptions");
            var allSubscriptions = resourceManagementClient.listSubscriptions();
            // Null entries are dropped before includesSubscription runs, then only subscriptions
            // the infra scope accepts are kept. For example, 5 listed with 2 in scope reports
            // "returned 5 subscription(s); 2 match the configured discovery scope".
            var subscriptions = allSubscriptions.stream()
                    .filter(candidate -> candidate != null && infra.includesSubscription(candidate.subscriptionId))
                    .toList();
            result.reportProgress("Azure subscription listing returned " + allSubscriptions.size()
                    + " subscription(s); " + subscriptions.size() + " match the configured discovery scope");

            // Each subscription runs inside its own try, so one failing subscription, including a
            // failed account listing, is logged and the remaining ones still run.
            for (var subscription : subscriptions) {
                try {
                    if (subscription == null) {
                        throw new IllegalArgumentException("Azure subscription entry is null (" + describeSubscription(infra.name, null) + ")");
                    }
                    // A blank subscriptionId is turned into an exception with describeSubscription
                    // context instead of being used to build per-subscription Azure calls.
                    if (StringUtils.isBlank(subscription.subscriptionId)) {
                        throw new IllegalArgumentException("Azure subscription entry has no subscriptionId (" + describeSubscription(infra.name, subscription) + ")");
                    }

                    scanSubscription(resourceManagementClient, projectClient, result, subscription);
                } catch (Exception e) {
                    // The null guards keep the log call itself from throwing while it reports a
                    // bad entry.
                    logger.warnV(e, "Skipping Azure subscription %s (%s) for infra %s",
                            subscription == null ? null : subscription.displayName,
                            subscription == null ? null : subscription.subscriptionId,
                            infra.name);
                }
            }
        }
    }

    /**
     * Switches each agent in list order and waits for Azure to report the new state before moving
     * to the next. The first agent that is not an Azure agent, fails its request or times out
     * throws and leaves the remaining agents untouched, while agents confirmed before it have
     * already had their callback. Any state other than ENABLED, including UNKNOWN, is sent as a
     * disable.
     */
    public void setPlatformActivationState(List<KnownAgent> agents, PlatformActivationState platformActivationState, AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        MicrosoftFoundryAgentsConnection connection = getConnection();
        boolean enabled = platformActivationState == PlatformActivationState.ENABLED;

        // The pushed progress state counts agents and gets one increment per confirmed agent. It
        // is popped when the block ends, whether or not an agent failed.
        try (
            AzureFoundryProjectDataPlaneClient projectClient = new AzureFoundryProjectDataPlaneClient(connection, authCtx);
            FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                enabled ? "Enabling Azure Foundry agents" : "Disabling Azure Foundry agents",
                agents.size(),
                FutureProgressState.StateUnit.NONE
            )
        ) {
            for (var agent : agents) {
                // checkInterrupt runs before every agent and before every poll below, so
                // cancellation is noticed between Azure calls rather than only after the whole
                // list.
                FutureProgressState.checkInterrupt();
                if (!(agent instanceof AzureFoundryKnownAgent azureAgent)) {
                    throw new IllegalArgumentException("Expected AzureFoundryKnownAgent for Azure Foundry infra");
                }

                // The project reference is rebuilt from the stored agent's fields. Subscription,
                // resource group, account and project name must therefore all have been filled, as
                // toKnownAgent does.
                var projectRef = new AzureFoundryProjectRef(azureAgent.subscriptionId, azureAgent.resourceGroupName, azureAgent.foundryResourceName, azureAgent.projectName);
                projectClient.setAgentEnabled(projectRef, azureAgent.agentName, enabled);
                String targetState = enabled ? "enabled" : "disabled";
                boolean confirmed = false;

                // Polls up to 120 times with a 500 ms pause, about one minute of waiting plus the
                // time each listAgents call takes. The agent is found by its object id or by its
                // name, and the state compare ignores case, so "Enabled" confirms an enable
                // request.
                for (int attempt = 0; attempt < 120; attempt++) {
                    FutureProgressState.checkInterrupt();
                    var refreshed = projectClient.listAgents(projectRef).stream()
                        .filter(candidate -> candidate != null && (StringUtils.equals(candidate.id, azureAgent.azureAgentObjectId) || StringUtils.equals(candidate.name, azureAgent.agentName)))
                        .findFirst()
                        .orElse(null);
                    if (refreshed != null && StringUtils.equalsIgnoreCase(targetState, refreshed.state)) {
                        // The confirmed flag is the only success signal. The check after the
                        // loop reads it to tell confirmation from timeout.
                        azureAgent.platformActivationState = platformActivationState;
                        confirmed = true;
                        break;
                    }
                    // Thread.sleep throws InterruptedException when the thread is interrupted,
                    // which also ends the wait for this agent and the whole call.
                    Thread.sleep(500);
                }

                if (!confirmed) {
                    throw new IllegalStateException("Azure Foundry agent " + azureAgent.agentName + " did not reach " + targetState + " state");
                }

                // The callback runs once per agent right after its confirmation, so a later
                // failure does not withdraw reports already made.
                callback.onConfirmed(List.of(azureAgent));
                FutureProgress.incrementState(1);
            }
        }
    }

    /**
     * Lists the Foundry accounts of one subscription and passes each account in scope to
     * scanAccount. A failing listAccounts call propagates to scan, which skips the whole
     * subscription, while a failure for one account only skips that account.
     */
    private void scanSubscription(
        AzureResourceManagementClient resourceManagementClient,
        AzureFoundryProjectDataPlaneClient projectClient,
        ScanResult result,
        AzureResourceManagementClient.Subscription subscription
    ) throws IOException {
        result.reportProgress("Listing Azure Foundry accounts for subscription " + subscription.subscriptionId);
        var accounts = resourceManagementClient.listAccounts(subscription.subscriptionId);
        result.reportProgress("Azure subscription " + subscription.subscriptionId + " returned " + accounts.size() + " Foundry account(s)");
        for (var account : accounts) {
            try {
                // Null, id-less and name-less entries are turned into exceptions so the shared
                // catch below logs them with describeAccount context.
                if (account == null) {
                    throw new IllegalArgumentException("Azure Foundry account entry is null (" + describeAccount(subscription, null) + ")");
                }
                if (StringUtils.isBlank(account.id)) {
                    throw new IllegalArgumentException("Azure Foundry account entry has no id (" + describeAccount(subscription, account) + ")");
                }
                if (StringUtils.isBlank(account.name)) {
                    throw new IllegalArgumentException("Azure Foundry account entry has no name (" + describeAccount(subscription, account) + ")");
                }
                // Accounts that are neither AIServices nor allow project management are dropped
                // silently, without a log line.
                if (!isPotentialFoundryAccount(account)) {
                    continue;
                }

                // The resource group comes from parsing the account's resource id. The scope check
                // then uses the subscription id together with that group name.
                AzureFoundryAccountRef accountRef = AzureFoundryAccountRef.fromResourceId(account.id);
                if (!infra.includesResourceGroup(subscription.subscriptionId, accountRef.resourceGroupName)) {
                    continue;
                }

                scanAccount(resourceManagementClient, projectClient, result, subscription, accountRef);
            } catch (Exception e) {
                logger.warnV(e, "Skipping Azure Foundry account %s (id=%s, subscription=%s) for infra %s",
                        account == null ? null : account.name,
                        account == null ? null : account.id,
                        subscription.subscriptionId,
                        infra.name);
            }
        }
    }

    /**
     * Builds a subscription, resource group and account tree for a scope picker. With browseAll
     * true, the infra's subscription and resource-group filters are ignored, so everything the
     * connection can see is listed. Projects and agents are not listed here: account nodes are
     * left unloaded and expanded later through previewScopeChildren.
     */
    @Override
    public DiscoveryScopePreview previewScope(boolean browseAll) throws Exception {
        try (
            var client = new AzureResourceManagementClient(getConnection(), authCtx);
            var abortHook = FutureAborter.pushAutoCloseableHook(() -> {
                try { client.close(); } catch (IOException e) { logger.warn("Could not close Foundry scope preview connection", e); }
            });
            var progress = FutureProgress.pushAutoCloseableState("Listing Azure subscriptions")
        ) {
            var result = new DiscoveryScopePreview();
            for (var subscription : client.listSubscriptions()) {
                // Cancellation is checked once per subscription. An interrupted thread ends the
                // preview with InterruptedException instead of returning a partial tree.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Scope preview cancelled");
                }
                // Null entries and blank ids are skipped silently here, unlike scan, which turns a
                // blank id into a logged error.
                if (subscription == null || StringUtils.isBlank(subscription.subscriptionId) || !(browseAll || infra.includesSubscription(subscription.subscriptionId))) {
                    continue;
                }

                // The label falls back to the subscription id when the display name is blank.
                var subscriptionNode = new DiscoveryScopePreview.Node(
                    DiscoveryScopePreview.Kind.SUBSCRIPTION,
                    subscription.subscriptionId,
                    StringUtils.defaultIfBlank(subscription.displayName, subscription.subscriptionId)
                );
                result.nodes.add(subscriptionNode);
                // This inner try isolates one subscription: a listing failure marks its node with
                // an error message, and the loop goes on to the next subscription.
                try (var subscriptionProgress = FutureProgress.pushAutoCloseableState("Listing Foundry accounts in " + subscriptionNode.label)) {
                    Map<String, DiscoveryScopePreview.Node> groups = new LinkedHashMap<>();
                    for (var account : client.listAccounts(subscription.subscriptionId)) {
                        if (!isPotentialFoundryAccount(account)) continue;
                        var ref = AzureFoundryAccountRef.fromResourceId(account.id);
                        if (!browseAll && !infra.includesResourceGroup(subscription.subscriptionId, ref.resourceGroupName)) continue;
                        // Groups are keyed by the name lower-cased with Locale.ROOT, so the key
                        // does not depend on the server locale. Accounts under "RG-A" and "rg-a"
                        // land in one node whose label keeps the casing seen first.
                        var group = groups.computeIfAbsent(ref.resourceGroupName.toLowerCase(Locale.ROOT),
                            name -> new DiscoveryScopePreview.Node(DiscoveryScopePreview.Kind.RESOURCE_GROUP, ref.resourceGroupName, ref.resourceGroupName));
                        // childrenLoaded false together with the full resource id lets the caller
                        // fetch this account's projects later through previewScopeChildren.
                        var accountNode = new DiscoveryScopePreview.Node(DiscoveryScopePreview.Kind.ACCOUNT, ref.resourceFoundryName, ref.resourceFoundryName);
                        accountNode.resourceId = account.id;
                        accountNode.childrenLoaded = false;
                        group.children.add(accountNode);
                    }
                    // Groups are attached only after every account has been listed, in first-seen
                    // order from the LinkedHashMap. A failure part-way through attaches no groups
                    // at all.
                    subscriptionNode.children.addAll(groups.values());
                } catch (Exception e) {
                    // A cancellation surfaces as InterruptedException instead of being recorded as
                    // a per-subscription error, so the preview stops rather than finishing with
                    // error nodes.
                    if (Thread.currentThread().isInterrupted() || FutureAborter.isAborted()) throw new InterruptedException("Scope preview cancelled");
                    logger.warnV(e, "Could not preview Foundry accounts in subscription %s", subscription.subscriptionId);
                    subscriptionNode.error = "Could not list Foundry accounts. Check connection access and retry.";
                }
            }
            return result;
        }
    }

    /**
     * Expands one node of the preview tree. An account id lists its projects through resource
     * management, and a project id lists its agents through the data plane. The id is validated
     * first because its parts are reused in child resource ids and in the project reference.
     */
    @Override
    public DiscoveryScopePreview previewScopeChildren(String resourceId) throws Exception {
        // StringUtils.split drops empty tokens, so a leading or doubled slash adds no segments.
        // "/subscriptions/s/resourceGroups/g/providers/p/accounts/a" splits into 8 parts.
        // Appending "/projects/x" gives 10 parts, with "projects" at index 8 and the project name
        // at index 9.
        var segments = StringUtils.split(resourceId, '/');
        if (segments == null || (segments.length != 8 && segments.length != 10)
                || (segments.length == 10 && !"projects".equalsIgnoreCase(segments[8]))) {
            throw new IllegalArgumentException("Expected a Foundry account or project resource ID");
        }
        for (var segment : segments) {
            // Each segment must consist of letters, digits, underscore, dot, parentheses or
            // hyphen, and "." or ".." on their own are refused. This keeps path-like segments out
            // of the child ids and references built below.
            if (!segment.matches("[\\p{L}\\p{N}_.()\\-]+") || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("Invalid Foundry resource ID segment");
            }
        }
        var ref = AzureFoundryAccountRef.fromResourceId(resourceId);
        var connection = getConnection();
        var result = new DiscoveryScopePreview();
        if (segments.length == 8) {
            try (var client = new AzureResourceManagementClient(connection, authCtx);
                 var abortHook = FutureAborter.pushAutoCloseableHook(() -> {
                     try { client.close(); } catch (IOException e) { logger.warn("Could not close Foundry projects preview connection", e); }
                 });
                 var progress = FutureProgress.pushAutoCloseableState("Listing Foundry projects")) {
                // Unlike agents below, a project without a name fails the whole listing with
                // IOException rather than being skipped.
                for (var project : client.listProjects(ref)) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Scope preview cancelled");
                    if (project == null || StringUtils.isBlank(project.name)) throw new IOException("Foundry returned a project without a name");
                    var name = AzureFoundryProjectRef.normalizeProjectName(project.name);
                    var node = new DiscoveryScopePreview.Node(DiscoveryScopePreview.Kind.PROJECT, name, name);
                    // The child id is the account id without a trailing slash plus
                    // "/projects/<name>", which splits into the 10 segments the project branch
                    // expects. For example, ".../accounts/a/" with project "p" gives
                    // ".../accounts/a/projects/p".
                    node.resourceId = StringUtils.removeEnd(resourceId, "/") + "/projects/" + name;
                    node.childrenLoaded = false;
                    result.nodes.add(node);
                }
            }
        } else {
            try (var client = new AzureFoundryProjectDataPlaneClient(connection, authCtx);
                 var abortHook = FutureAborter.pushAutoCloseableHook(() -> {
                     try { client.close(); } catch (IOException e) { logger.warn("Could not close Foundry agents preview connection", e); }
                 });
                 var progress = FutureProgress.pushAutoCloseableState("Listing Foundry agents")) {
                // The project name is taken directly from segments[9], which the checks above have
                // already validated.
                var project = new AzureFoundryProjectRef(ref.subscriptionId, ref.resourceGroupName, ref.resourceFoundryName, segments[9]);
                for (var agent : client.listAgents(project)) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Scope preview cancelled");
                    // Agents with no name are skipped. Agent nodes get no resource id, so they are
                    // leaves of the tree.
                    if (agent == null || StringUtils.isBlank(agent.name)) continue;
                    result.nodes.add(new DiscoveryScopePreview.Node(DiscoveryScopePreview.Kind.AGENT, agent.name, agent.name));
                }
            }
        }
        return result;
    }

    /**
     * Looks up the infra's named connection as the Foundry agents type inside a read transaction
     * that closes once the lookup returns. Each public entry point calls it and builds its Azure
     * clients from the result.
     */
    private MicrosoftFoundryAgentsConnection getConnection() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, MicrosoftFoundryAgentsConnection.class);
        }
    }

    /**
     * Lists model deployments once per account, before the projects, so the prompt agents of every
     * project are matched against the same name map. Each project is then scanned on its own.
     */
    private void scanAccount(
        AzureResourceManagementClient resourceManagementClient,
        AzureFoundryProjectDataPlaneClient projectClient,
        ScanResult result,
        AzureResourceManagementClient.Subscription subscription,
        AzureFoundryAccountRef azureFoundryAccountRef
    ) throws IOException {
        // Keyed by deployment name, which is what a prompt agent's "model" field holds. A repeated
        // name keeps the last deployment listed.
        Map<String, AzureResourceManagementClient.ModelDeployment> modelDeploymentsByName = new LinkedHashMap<>();
        boolean modelDeploymentsAvailable = true;
        try {
            for (var deployment : resourceManagementClient.listModelDeployments(azureFoundryAccountRef)) {
                if (deployment != null && StringUtils.isNotBlank(deployment.name)) {
                    modelDeploymentsByName.put(deployment.name, deployment);
                }
            }
        } catch (Exception e) {
            // The flag lets scanProject tell "listing failed" from "deployment not found", so a
            // failed listing does not produce one warning per prompt agent.
            modelDeploymentsAvailable = false;
            logger.warnV(e, "Could not list model deployments for Azure Foundry account %s on infra %s; preserving agent configuration without deployment metadata",
                    azureFoundryAccountRef.resourceFoundryName,
                    infra.name);
        }

        result.reportProgress("Listing Azure Foundry projects for account " + azureFoundryAccountRef.resourceFoundryName);
        // Unlike the deployments, a failure to list projects propagates, and scanSubscription then
        // skips the whole account.
        var projects = resourceManagementClient.listProjects(azureFoundryAccountRef);
        result.reportProgress("Azure Foundry account " + azureFoundryAccountRef.resourceFoundryName + " returned " + projects.size() + " project(s)");
        for (var project : projects) {
            try {
                // Null and nameless projects become exceptions so the catch below logs them with
                // describeProject context; the other projects keep going.
                if (project == null) {
                    throw new IllegalArgumentException("Azure Foundry project entry is null (" + describeProject(subscription, azureFoundryAccountRef, null) + ")");
                }
                if (StringUtils.isBlank(project.name)) {
                    throw new IllegalArgumentException("Azure Foundry project entry has no name (" + describeProject(subscription, azureFoundryAccountRef, project) + ")");
                }

                AzureFoundryProjectRef azureFoundryProjectRef = new AzureFoundryProjectRef(
                        azureFoundryAccountRef.subscriptionId,
                        azureFoundryAccountRef.resourceGroupName,
                        azureFoundryAccountRef.resourceFoundryName,
                        project.name
                );
                scanProject(
                        projectClient,
                        result,
                        subscription,
                        azureFoundryAccountRef,
                        azureFoundryProjectRef,
                        project,
                        modelDeploymentsByName,
                        modelDeploymentsAvailable
                );
            } catch (Exception e) {
                logger.warnV(e, "Skipping Azure Foundry project %s (id=%s, account=%s, subscription=%s) for infra %s",
                        project == null ? null : project.name,
                        project == null ? null : project.id,
                        azureFoundryAccountRef.resourceFoundryName,
                        azureFoundryAccountRef.subscriptionId,
                        infra.name);
            }
        }
    }

    /**
     * Works out the project's Application Insights source, records it on the infra, then lists the
     * project's agents and adds each one that converts cleanly as a candidate. No failure
     * propagates out. A failed agent listing abandons the project after its source has already
     * been recorded, and a failed agent is logged and skipped.
     */
    private void scanProject(
        AzureFoundryProjectDataPlaneClient projectClient,
        ScanResult result,
        AzureResourceManagementClient.Subscription subscription,
        AzureFoundryAccountRef azureFoundryAccountRef,
        AzureFoundryProjectRef azureFoundryProjectRef,
        AzureResourceManagementClient.FoundryProject project,
        Map<String, AzureResourceManagementClient.ModelDeployment> modelDeploymentsByName,
        boolean modelDeploymentsAvailable
    ) {
        AzureFoundryApplicationInsightsSource applicationInsightsSource;
        // There are three outcomes. resolve may return a source, possibly carrying its own
        // disabled reason, which is logged only at debug level. An access exception yields
        // ACCESS_DENIED, and any other failure yields DISCOVERY_FAILED; these last two carry no
        // resource id.
        try {
            List<AzureFoundryProjectDataPlaneClient.ProjectConnection> connections = projectClient.listApplicationInsightsConnections(azureFoundryProjectRef);
            applicationInsightsSource = AzureFoundryApplicationInsightsSource.resolve(connections);
            if (applicationInsightsSource.disabledReason() != null) {
                logger.debugV("Application Insights log source unavailable for Foundry project %s/%s on infra %s: %s; connections=%s",
                        azureFoundryProjectRef.resourceFoundryName(),
                        azureFoundryProjectRef.projectName(),
                        infra.name,
                        applicationInsightsSource.disabledReason(),
                        connections.stream().map(connection -> connection.name).toList());
            }
        } catch (AzureFoundryProjectDataPlaneClient.AzureFoundryProjectAccessException e) {
            applicationInsightsSource = new AzureFoundryApplicationInsightsSource(
                    null,
                    KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_ACCESS_DENIED
            );
            logger.warnV(e, "Could not read App Insights connections for Azure Foundry project %s/%s on infra %s",
                    azureFoundryProjectRef.resourceFoundryName(),
                    azureFoundryProjectRef.projectName(),
                    infra.name);
        } catch (Exception e) {
            applicationInsightsSource = new AzureFoundryApplicationInsightsSource(
                    null,
                    KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_DISCOVERY_FAILED
            );
            logger.warnV(e, "Could not resolve App Insights connection for Azure Foundry project %s/%s on infra %s",
                    azureFoundryProjectRef.resourceFoundryName(),
                    azureFoundryProjectRef.projectName(),
                    infra.name);
        }

        // Projects without an id are not recorded, since the key is derived from that id; their
        // agents still receive the source below.
        if (StringUtils.isNotBlank(project.id)) {
            var projectSource = new AzureFoundryDamInfra.ProjectApplicationInsightsSource();
            projectSource.resourceId = applicationInsightsSource.resourceId();
            projectSource.disabledReason = applicationInsightsSource.disabledReason();
            infra.applicationInsightsSourcesByProject.put(AzureFoundryDamInfra.getProjectSourceKey(project.id), projectSource);
        }
        // The progress line shows either "Log source available" or the disabled reason's message,
        // such as the access-denied one.
        result.reportProgress("Application Insights discovery for project " + azureFoundryProjectRef.projectName()
                + ": " + (applicationInsightsSource.disabledReason() == null
                    ? "Log source available"
                    : applicationInsightsSource.disabledReason().message));

        // The two catch blocks differ only in their log text. Both return, so the project
        // contributes no candidates.
        List<AzureFoundryProjectDataPlaneClient.ProjectAgent> agents;
        try {
            result.reportProgress("Listing Azure Foundry agents for project " + azureFoundryProjectRef.projectName());
            agents = projectClient.listAgents(azureFoundryProjectRef);
            result.reportProgress("Azure Foundry project " + azureFoundryProjectRef.projectName() + " returned " + agents.size() + " agent(s)");
        } catch (AzureFoundryProjectDataPlaneClient.AzureFoundryProjectAccessException e) {
            logger.warnV(e, "Skipping Azure Foundry project agent inventory for %s/%s on infra %s because the connection is missing Azure Foundry data-plane access. Grant the built-in Azure AI User role or a custom role including Microsoft.CognitiveServices/accounts/AIServices/agents/read. HTTP status=%d",
                    azureFoundryProjectRef.resourceFoundryName(),
                    azureFoundryProjectRef.projectName(),
                    infra.name,
                    e.statusCode);
            return;
        } catch (Exception e) {
            logger.warnV(e, "Could not list Azure Foundry project agents for %s/%s in infra %s",
                    azureFoundryProjectRef.resourceFoundryName(),
                    azureFoundryProjectRef.projectName(),
                    infra.name);
            return;
        }

        for (var projectAgent : agents) {
            try {
                AzureFoundryKnownAgent knownAgent = toKnownAgent(
                    infra.name,
                    subscription,
                    azureFoundryAccountRef,
                    project,
                    projectAgent,
                    applicationInsightsSource.resourceId()
                );
                // Every candidate carries the project's discovery outcome, which is null when a
                // source was found.
                knownAgent.applicationInsightsDiscoveryIssue = applicationInsightsSource.disabledReason();
                if (knownAgent.applicationInsightsDiscoveryIssue == KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_ACCESS_DENIED
                        || knownAgent.applicationInsightsDiscoveryIssue == KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_APPLICATION_INSIGHTS_DISCOVERY_FAILED) {
                    // Preserve the last known direct App Insights reference only when this scan could not definitively
                    // resolve the current source. A successful empty discovery remains authoritative.
                    knownAgent.applicationInsightsResourceId = previousApplicationInsightsResourceIds.get(knownAgent.id);
                }
                // Only a prompt configuration with at least one model is enriched, and only its
                // first model, which toKnownAgent creates from the definition's "model" field with
                // selection mode UNRESOLVED. When the deployment is found and has model
                // properties, the mode becomes EXPLICIT; otherwise it stays UNRESOLVED.
                if (knownAgent.platformDeclaredConfiguration instanceof PlatformDeclaredAzureFoundryPromptAgentConfiguration configuration
                        && modelDeploymentsAvailable
                        && !configuration.models.isEmpty()) {
                    var modelDeployment = modelDeploymentsByName.get(configuration.models.get(0).platformModelRef);
                    if (modelDeployment == null) {
                        logger.warnV("Could not resolve Azure Foundry model deployment %s for agent %s on infra %s; preserving agent configuration without deployment metadata",
                            configuration.models.get(0).platformModelRef,
                            knownAgent.azureAgentObjectId,
                            infra.name);
                    } else {
                        // The cast holds because toKnownAgent gives every prompt configuration it
                        // returns a deployment of this metadata type.
                        var deployment = (PlatformDeclaredAzureFoundryPromptDeploymentMetadata) configuration.deployment;
                        deployment.platformDeploymentRef = modelDeployment.id;
                        deployment.platformDeploymentName = modelDeployment.name;
                        // Without properties, only the deployment id and name are copied.
                        // Provisioning state needs properties, and model name, version and format
                        // also need properties.model.
                        if (modelDeployment.properties != null) {
                            deployment.platformProvisioningState = modelDeployment.properties.provisioningState;
                            if (modelDeployment.properties.model != null) {
                                deployment.platformModelName = modelDeployment.properties.model.name;
                                deployment.platformModelVersion = modelDeployment.properties.model.version;
                                deployment.platformModelFormat = modelDeployment.properties.model.format;
                                var model = configuration.models.get(0);
                                model.platformModelName = modelDeployment.properties.model.name;
                                model.platformModelVersion = modelDeployment.properties.model.version;
                                model.platformModelProvider = modelDeployment.properties.model.publisher;
                                model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                            }
                        }
                    }
                }
                // Candidates are added one at a time, so agents converted before a failing one are
                // kept.
                result.addCandidate(knownAgent);
            } catch (Exception e) {
                logger.warnV(e, "Skipping Azure Foundry agent %s/%s for infra %s",
                        azureFoundryProjectRef.projectName(),
                        projectAgent == null ? null : projectAgent.name,
                        infra.name);
            }
        }
    }

    /**
     * Accepts an account whose kind equals "AIServices" in any case, or whose
     * allowProjectManagement is Boolean true; a null flag counts as false. For example, kind
     * "aiservices" passes, kind "OpenAI" passes only with the flag set, and a null account fails.
     * Both scan and previewScope use it, so both see the same set of accounts.
     */
    static boolean isPotentialFoundryAccount(AzureResourceManagementClient.FoundryAccount account) {
        return account != null
            && (StringUtils.equalsIgnoreCase(account.kind, "AIServices")
                || (account.properties != null && account.properties.allowProjectManagement != null && account.properties.allowProjectManagement));
    }

    /**
     * Turns one listed agent into a known agent using only its latest version. It checks the entry
     * in a fixed order: present, name, id, latest version, definition. It then fills identity
     * fields, maps kind and state, builds the id and creates a kind-specific declared
     * configuration. Any missing or malformed required field throws IllegalArgumentException or
     * IllegalStateException, which scanProject catches per agent.
     */
    static AzureFoundryKnownAgent toKnownAgent(
        String infraName,
        AzureResourceManagementClient.Subscription subscription,
        AzureFoundryAccountRef azureFoundryAccountRef,
        AzureResourceManagementClient.FoundryProject project,
        AzureFoundryProjectDataPlaneClient.ProjectAgent projectAgent,
        String applicationInsightsResourceId
    ) {
        if (projectAgent == null) {
            throw new IllegalArgumentException(
                "Azure Foundry project agent entry is null (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, null) + ")"
            );
        }
        if (StringUtils.isBlank(projectAgent.name)) {
            throw new IllegalArgumentException(
                "Azure Foundry project agent entry has no name (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent) + ")"
            );
        }
        if (StringUtils.isBlank(projectAgent.id)) {
            throw new IllegalArgumentException(
                "Azure Foundry project agent entry has no id (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent) + ")"
            );
        }
        if (projectAgent.versions == null || projectAgent.versions.latest == null) {
            throw new IllegalArgumentException(
                "Azure Foundry project agent entry has no latest version (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent) + ")"
            );
        }

        AzureFoundryKnownAgent agent = new AzureFoundryKnownAgent();
        String normalizedProjectName = AzureFoundryProjectRef.normalizeProjectName(project.name);
        var latestVersion = projectAgent.versions.latest;
        if (latestVersion.definition == null) {
            throw new IllegalArgumentException(
                "Azure Foundry project agent latest version has no definition ("
                    + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent)
                    + ")"
            );
        }
        var definition = latestVersion.definition;
        agent.infrastructureName = infraName;
        agent.subscriptionId = azureFoundryAccountRef.subscriptionId;
        agent.resourceGroupName = azureFoundryAccountRef.resourceGroupName;
        agent.foundryResourceName = azureFoundryAccountRef.resourceFoundryName;
        agent.projectResourceId = project.id;
        agent.projectName = normalizedProjectName;
        agent.applicationInsightsResourceId = applicationInsightsResourceId;
        // Object id and name are trimmed. Both were checked non-blank above, so neither is null,
        // and buildAgentId can concatenate the id.
        agent.azureAgentObjectId = StringUtils.trimToNull(projectAgent.id);
        agent.azureAgentVersion = AzureFoundryProjectDataPlaneClient.getRunnableAgentVersion(projectAgent);
        agent.agentName = StringUtils.trimToNull(projectAgent.name);
        agent.platformAgentKind = StringUtils.trimToNull(definition.kind);
        // The kind is matched lower-cased, so "Prompt" and "PROMPT" both map to PROMPT. A missing
        // kind becomes the empty string and falls to UNKNOWN.
        agent.agentKind = switch (StringUtils.lowerCase(StringUtils.defaultString(agent.platformAgentKind))) {
            case "prompt" -> AzureFoundryKnownAgent.AgentKind.PROMPT;
            case "workflow" -> AzureFoundryKnownAgent.AgentKind.WORKFLOW;
            case "hosted" -> AzureFoundryKnownAgent.AgentKind.HOSTED;
            case "container_app" -> AzureFoundryKnownAgent.AgentKind.CONTAINER_APP;
            default -> AzureFoundryKnownAgent.AgentKind.UNKNOWN;
        };
        // State is trimmed and then lower-cased: " Enabled " maps to ENABLED, while null, blank or
        // any other value maps to UNKNOWN.
        agent.platformActivationState = switch (StringUtils.lowerCase(StringUtils.trimToEmpty(projectAgent.state))) {
            case "enabled" -> PlatformActivationState.ENABLED;
            case "disabled" -> PlatformActivationState.DISABLED;
            default -> PlatformActivationState.UNKNOWN;
        };
        // The id depends only on the infra name, resource group, normalized project name and
        // object id. Neither the agent's display name nor its version enters it.
        agent.id = buildAgentId(infraName, agent.resourceGroupName, agent.projectName, agent.azureAgentObjectId);
        agent.displayName = agent.agentName;

        // A declared configuration is built only when a runnable version was found and the raw
        // definition is present. Otherwise the final else rejects the agent, even for UNKNOWN
        // kinds.
        if (!StringUtils.isBlank(agent.azureAgentVersion) && definition.rawDefinition != null) {
            var rawDefinition = definition.rawDefinition;
            switch (agent.agentKind) {
                case PROMPT -> {
                    var configuration = new PlatformDeclaredAzureFoundryPromptAgentConfiguration();
                    populateCommonConfiguration(configuration, agent, rawDefinition);
                    // tool_choice may be a string, taken as is, or an object, where type wins over
                    // name and a non-blank function.name wins over both. For example,
                    // {"type":"function","function":{"name":"lookup"}} gives "lookup". Absent or
                    // JSON null leaves it unset, and arrays throw.
                    JsonElement toolChoice = rawDefinition.get("tool_choice");
                    if (toolChoice != null && toolChoice.isJsonPrimitive()) {
                        configuration.platformToolChoice = toolChoice.getAsString();
                    } else if (toolChoice != null && toolChoice.isJsonObject()) {
                        configuration.platformToolChoice = StringUtils.defaultIfBlank(
                            JsonUtils.getStringMemberOrNull(toolChoice.getAsJsonObject(), "type"),
                            JsonUtils.getStringMemberOrNull(toolChoice.getAsJsonObject(), "name")
                        );
                        JsonObject functionChoice = JsonUtils.getAsJsonObjectOrNull(toolChoice, "function");
                        if (functionChoice != null) {
                            configuration.platformToolChoice = StringUtils.defaultIfBlank(
                                JsonUtils.getStringMemberOrNull(functionChoice, "name"),
                                configuration.platformToolChoice
                            );
                        }
                    } else if (toolChoice != null && !toolChoice.isJsonNull()) {
                        throw new IllegalArgumentException("Azure Foundry prompt tool choice is neither a string nor an object");
                    }
                    // Only a fingerprint of the instructions is kept, so versions can be compared
                    // without storing the text. Absent instructions give null.
                    configuration.platformInstructionsFingerprint = fingerprintText(
                        JsonUtils.getStringMemberOrNull(rawDefinition, "instructions")
                    );
                    JsonElement reasoningElement = rawDefinition.get("reasoning");
                    if (reasoningElement != null && !reasoningElement.isJsonNull()) {
                        if (!reasoningElement.isJsonObject()) {
                            throw new IllegalArgumentException("Azure Foundry prompt reasoning configuration is not an object");
                        }
                        JsonObject reasoning = reasoningElement.getAsJsonObject();
                        configuration.platformReasoningEffort = JsonUtils.getStringMemberOrNull(reasoning, "effort");
                        // The summary falls back to generate_summary when summary is blank or
                        // missing.
                        configuration.platformReasoningSummary = StringUtils.defaultIfBlank(
                            JsonUtils.getStringMemberOrNull(reasoning, "summary"),
                            JsonUtils.getStringMemberOrNull(reasoning, "generate_summary")
                        );
                    }
                    JsonElement temperature = rawDefinition.get("temperature");
                    if (temperature != null && !temperature.isJsonNull()) {
                        // Only JSON numbers pass. A quoted value such as "0.7" is a string
                        // primitive and throws.
                        if (!temperature.isJsonPrimitive() || !temperature.getAsJsonPrimitive().isNumber()) {
                            throw new IllegalArgumentException("Azure Foundry prompt temperature is not a number");
                        }
                        configuration.platformTemperature = temperature.getAsDouble();
                    }
                    JsonElement topP = rawDefinition.get("top_p");
                    if (topP != null && !topP.isJsonNull()) {
                        if (!topP.isJsonPrimitive() || !topP.getAsJsonPrimitive().isNumber()) {
                            throw new IllegalArgumentException("Azure Foundry prompt top_p is not a number");
                        }
                        configuration.platformTopP = topP.getAsDouble();
                    }
                    // A primitive returned by getOrNull is stored as a string; any other non-null
                    // shape throws.
                    JsonElement responseFormat = JsonUtils.getOrNull(rawDefinition, "text", "format", "type");
                    if (responseFormat != null && responseFormat.isJsonPrimitive()) {
                        configuration.platformResponseFormat = responseFormat.getAsString();
                    } else if (responseFormat != null && !responseFormat.isJsonNull()) {
                        throw new IllegalArgumentException("Azure Foundry prompt response format type is not a string");
                    }
                    JsonElement structuredInputsElement = rawDefinition.get("structured_inputs");
                    if (structuredInputsElement != null && !structuredInputsElement.isJsonNull()) {
                        if (!structuredInputsElement.isJsonObject()) {
                            throw new IllegalArgumentException("Azure Foundry prompt structured inputs are not an object");
                        }
                        JsonObject structuredInputs = structuredInputsElement.getAsJsonObject();
                        // Only the input names are kept, sorted, so key order in the definition
                        // does not change the result.
                        structuredInputs.entrySet().stream()
                            .map(Map.Entry::getKey)
                            .sorted()
                            .forEach(configuration.platformStructuredInputNames::add);
                    }
                    // A prompt agent must name its model deployment. The name is stored both as
                    // the model reference and as the deployment name, and scanProject later
                    // resolves it against the account's deployments.
                    String modelDeploymentName = JsonUtils.getStringMemberOrNull(rawDefinition, "model");
                    if (StringUtils.isBlank(modelDeploymentName)) {
                        throw new IllegalStateException("Azure Foundry prompt agent " + agent.azureAgentObjectId + " has no model deployment");
                    }
                    var model = new PlatformDeclaredAgentModel();
                    model.platformModelRef = modelDeploymentName;
                    model.role = PlatformDeclaredAgentModel.Role.ORCHESTRATION;
                    model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.UNRESOLVED;
                    configuration.models.add(model);
                    var deployment = new PlatformDeclaredAzureFoundryPromptDeploymentMetadata();
                    deployment.platformDeploymentName = modelDeploymentName;
                    configuration.deployment = deployment;
                    // A tool failure here throws and rejects the whole agent, even though the
                    // model was already added.
                    collectDeclaredTools(rawDefinition, agent, configuration);
                    agent.platformDeclaredConfiguration = configuration;
                }
                // Workflow agents keep a fingerprint of the workflow text; tools are not collected
                // for this kind.
                case WORKFLOW -> {
                    var configuration = new PlatformDeclaredAzureFoundryWorkflowAgentConfiguration();
                    populateCommonConfiguration(configuration, agent, rawDefinition);
                    configuration.platformWorkflowFingerprint = fingerprintText(
                        JsonUtils.getStringMemberOrNull(rawDefinition, "workflow")
                    );
                    agent.platformDeclaredConfiguration = configuration;
                }
                case HOSTED -> {
                    var configuration = new PlatformDeclaredAzureFoundryHostedAgentConfiguration();
                    populateCommonConfiguration(configuration, agent, rawDefinition);
                    var deployment = new PlatformDeclaredAzureFoundryHostedDeploymentMetadata();
                    // Exactly one source is accepted: container_configuration with an image, or
                    // code_configuration with runtime, dependency resolution and a string-array
                    // entry_point. Having both is rejected, and having neither requires a
                    // top-level image.
                    JsonObject containerConfiguration = readOptionalObject(
                        rawDefinition,
                        "container_configuration",
                        "Azure Foundry hosted container configuration"
                    );
                    JsonObject codeConfiguration = readOptionalObject(
                        rawDefinition,
                        "code_configuration",
                        "Azure Foundry hosted code configuration"
                    );
                    if (containerConfiguration != null && codeConfiguration != null) {
                        throw new IllegalArgumentException(
                            "Azure Foundry hosted definition has both container and code configurations"
                        );
                    } else if (containerConfiguration != null) {
                        deployment.platformImageRef = JsonUtils.getStringMemberOrNull(containerConfiguration, "image");
                        if (StringUtils.isBlank(deployment.platformImageRef)) {
                            throw new IllegalStateException(
                                "Azure Foundry hosted container configuration has no image"
                            );
                        }
                    } else if (codeConfiguration != null) {
                        deployment.platformCodeRuntime = JsonUtils.getStringMemberOrNull(codeConfiguration, "runtime");
                        deployment.platformCodeDependencyResolution = JsonUtils.getStringMemberOrNull(
                            codeConfiguration,
                            "dependency_resolution"
                        );
                        if (StringUtils.isBlank(deployment.platformCodeRuntime)
                                || StringUtils.isBlank(deployment.platformCodeDependencyResolution)) {
                            throw new IllegalStateException(
                                "Azure Foundry hosted code configuration has no runtime or dependency resolution"
                            );
                        }
                        // content_hash is copied as given and may be null; nothing here recomputes
                        // it.
                        deployment.platformCodeContentFingerprint =
                            JsonUtils.getStringMemberOrNull(codeConfiguration, "content_hash");
                        JsonElement entryPointElement = codeConfiguration.get("entry_point");
                        if (entryPointElement == null || !entryPointElement.isJsonArray()) {
                            throw new IllegalArgumentException(
                                "Azure Foundry hosted code entry point is not an array"
                            );
                        }
                        for (JsonElement entryPointPart : entryPointElement.getAsJsonArray()) {
                            if (!entryPointPart.isJsonPrimitive()
                                    || !entryPointPart.getAsJsonPrimitive().isString()) {
                                throw new IllegalArgumentException(
                                    "Azure Foundry hosted code entry point contains a non-string value"
                                );
                            }
                            deployment.platformCodeEntryPoint.add(entryPointPart.getAsString());
                        }
                    } else {
                        deployment.platformImageRef = JsonUtils.getStringMemberOrNull(rawDefinition, "image");
                        if (StringUtils.isBlank(deployment.platformImageRef)) {
                            throw new IllegalStateException(
                                "Azure Foundry hosted definition has neither a container nor a code configuration"
                            );
                        }
                    }
                    // CPU and memory are required for every hosted agent, whatever its image or
                    // code source.
                    deployment.platformCpu = JsonUtils.getStringMemberOrNull(rawDefinition, "cpu");
                    deployment.platformMemory = JsonUtils.getStringMemberOrNull(rawDefinition, "memory");
                    if (StringUtils.isBlank(deployment.platformCpu) || StringUtils.isBlank(deployment.platformMemory)) {
                        throw new IllegalStateException("Azure Foundry hosted agent " + agent.azureAgentObjectId + " has no CPU or memory configuration");
                    }
                    JsonObject environmentVariables = readOptionalObject(
                        rawDefinition,
                        "environment_variables",
                        "Azure Foundry hosted environment variables"
                    );
                    if (environmentVariables != null) {
                        // Only the environment variable names are kept, sorted; their values are
                        // never copied.
                        environmentVariables.entrySet().stream()
                            .map(Map.Entry::getKey)
                            .sorted()
                            .forEach(deployment.platformEnvironmentVariableNames::add);
                    }
                    deployment.platformProtocolVersions.addAll(collectProtocolVersions(rawDefinition, agent));
                    configuration.deployment = deployment;
                    collectDeclaredTools(rawDefinition, agent, configuration);
                    agent.platformDeclaredConfiguration = configuration;
                }
                case CONTAINER_APP -> {
                    var configuration = new PlatformDeclaredAzureFoundryContainerAppAgentConfiguration();
                    populateCommonConfiguration(configuration, agent, rawDefinition);
                    var deployment = new PlatformDeclaredAzureFoundryContainerAppDeploymentMetadata();
                    // The Container App resource id must be non-blank, but the ingress suffix is
                    // only checked for null, so an empty string passes.
                    deployment.platformContainerAppResourceId = JsonUtils.getStringMemberOrNull(rawDefinition, "container_app_resource_id");
                    if (StringUtils.isBlank(deployment.platformContainerAppResourceId)) {
                        throw new IllegalStateException("Azure Foundry container app agent " + agent.azureAgentObjectId + " has no Container App resource ID");
                    }
                    deployment.platformIngressSubdomainSuffix = JsonUtils.getStringMemberOrNull(rawDefinition, "ingress_subdomain_suffix");
                    if (deployment.platformIngressSubdomainSuffix == null) {
                        throw new IllegalStateException("Azure Foundry container app agent " + agent.azureAgentObjectId + " has no ingress subdomain suffix");
                    }
                    deployment.platformProtocolVersions.addAll(collectProtocolVersions(rawDefinition, agent));
                    configuration.deployment = deployment;
                    agent.platformDeclaredConfiguration = configuration;
                }
                // Unknown kinds keep only their identity fields. The raw definition is not parsed,
                // so rai_config and tools are not read.
                case UNKNOWN -> {
                    var configuration = new PlatformDeclaredAzureFoundryDescriptiveAgentConfiguration();
                    configuration.platformConfigurationRef = agent.azureAgentObjectId;
                    configuration.platformVersionId = agent.azureAgentVersion;
                    configuration.platformName = agent.agentName;
                    configuration.platformAgentType = agent.platformAgentKind;
                    agent.platformDeclaredConfiguration = configuration;
                }
            }

            // Description and subscription display name are set only on configurations of the
            // Azure Foundry configuration type. Metadata is copied into any configuration that was
            // built.
            if (agent.platformDeclaredConfiguration instanceof PlatformDeclaredAzureFoundryAgentConfiguration configuration) {
                configuration.platformDescription = StringUtils.trimToNull(latestVersion.description);
                configuration.platformSubscriptionDisplayName = subscription.displayName;
            }
            if (agent.platformDeclaredConfiguration != null && latestVersion.metadata != null) {
                agent.platformDeclaredConfiguration.platformMetadata.putAll(latestVersion.metadata);
            }
        } else {
            throw new IllegalStateException("Could not identify the active Azure Foundry configuration for agent " + agent.azureAgentObjectId);
        }
        return agent;
    }

    /**
     * Copies the identity fields so every kind that calls it shares the same reference, version
     * and name. rai_config is optional, but when present it must be an object, from which only
     * rai_policy_name is kept.
     */
    private static void populateCommonConfiguration(
        PlatformDeclaredAzureFoundryAgentConfiguration configuration,
        AzureFoundryKnownAgent agent,
        JsonObject rawDefinition
    ) {
        configuration.platformConfigurationRef = agent.azureAgentObjectId;
        configuration.platformVersionId = agent.azureAgentVersion;
        configuration.platformName = agent.agentName;
        JsonElement raiConfigElement = rawDefinition.get("rai_config");
        if (raiConfigElement != null && !raiConfigElement.isJsonNull()) {
            if (!raiConfigElement.isJsonObject()) {
                throw new IllegalArgumentException("Azure Foundry RAI configuration is not an object");
            }
            JsonObject raiConfig = raiConfigElement.getAsJsonObject();
            configuration.platformRaiPolicyName = JsonUtils.getStringMemberOrNull(raiConfig, "rai_policy_name");
        }
    }

    /**
     * Absent and JSON null both mean "not configured" and return null. Any non-object value throws
     * with the given description, for example "Azure Foundry hosted code configuration is not an
     * object".
     */
    private static JsonObject readOptionalObject(
        JsonObject parent,
        String field,
        String description
    ) {
        JsonElement element = parent.get(field);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException(description + " is not an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Appends one tool per entry of the "tools" array to the configuration, in array order; an
     * absent or null tools field adds nothing. Any failure is rethrown as IllegalStateException
     * naming the agent kind, id and version, so scanProject skips the whole agent.
     */
    private static void collectDeclaredTools(
        JsonObject rawDefinition,
        AzureFoundryKnownAgent agent,
        PlatformDeclaredAgentConfiguration configuration
    ) {
        int toolIndex;
        try {
            JsonElement toolsElement = rawDefinition.get("tools");
            if (toolsElement == null || toolsElement.isJsonNull()) {
                return;
            }
            if (!toolsElement.isJsonArray()) {
                throw new IllegalArgumentException("tools definition is not an array");
            }

            PlatformDeclaredAgentTool unnamedWebSearchTool = null;
            toolIndex = 0;
            for (JsonElement toolElement : toolsElement.getAsJsonArray()) {
                // The index counts from 1 and appears in fallback names and refs, so an unnamed
                // "function" tool in third place becomes "function 3".
                toolIndex++;
                if (!toolElement.isJsonObject()) {
                    throw new IllegalArgumentException("tool definition is not an object");
                }

                JsonObject toolObject = toolElement.getAsJsonObject();
                String toolType = JsonUtils.getStringMemberOrNull(toolObject, "type");
                JsonElement functionElement = toolObject.get("function");
                if (functionElement != null
                        && !functionElement.isJsonNull()
                        && !functionElement.isJsonObject()) {
                    throw new IllegalArgumentException("function definition is not an object");
                }
                JsonObject function = functionElement == null || functionElement.isJsonNull()
                        ? null
                        : functionElement.getAsJsonObject();
                // Name and description come from the nested function object when there is one,
                // otherwise from the tool object itself.
                String toolName = function == null
                        ? JsonUtils.getStringMemberOrNull(toolObject, "name")
                        : JsonUtils.getStringMemberOrNull(function, "name");
                PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                tool.platformToolName = StringUtils.defaultIfBlank(
                        toolName,
                        StringUtils.defaultIfBlank(toolType, "tool") + " " + toolIndex
                );
                tool.platformToolType = toolType;
                // Remembered for the rename after the loop. If several web_search tools have no
                // name, the last one is kept.
                if (StringUtils.equals(toolType, "web_search") && StringUtils.isBlank(toolName)) {
                    unnamedWebSearchTool = tool;
                }
                tool.platformToolDescription = function == null
                        ? JsonUtils.getStringMemberOrNull(toolObject, "description")
                        : JsonUtils.getStringMemberOrNull(function, "description");

                // The schema is function.parameters for function tools. Otherwise it is
                // input_schema, falling back to parameters only when input_schema is absent; a
                // JSON null input_schema does not fall back.
                JsonElement inputSchema = function == null
                        ? toolObject.get("input_schema")
                        : function.get("parameters");
                if (inputSchema == null && function == null) {
                    inputSchema = toolObject.get("parameters");
                }
                if (inputSchema != null && !inputSchema.isJsonNull()) {
                    if (!inputSchema.isJsonObject()) {
                        throw new IllegalArgumentException(
                                "input schema for " + tool.platformToolName + " is not an object"
                        );
                    }
                    // The schema is canonicalized before hashing, so key order does not change the
                    // fingerprint.
                    tool.platformInputSchemaFingerprint = fingerprintText(
                            canonicalizeJson(inputSchema).toString()
                    );
                }

                String targetRef = null;
                // Fields are tried in this order, and the first non-blank one wins. A tool with
                // both server_url and name therefore gets its server_url.
                for (String field : List.of(
                        "project_connection_id",
                        "connection_id",
                        "connector_id",
                        "server_url",
                        "server_label",
                        "index_asset_id",
                        "index_name",
                        "vector_store_id",
                        "agent_id",
                        "base_url",
                        "name"
                )) {
                    targetRef = JsonUtils.getStringMemberOrNull(toolObject, field);
                    if (StringUtils.isNotBlank(targetRef)) {
                        break;
                    }
                }
                // A vector_store_ids array is used only when no field matched, and only its first
                // element, and only if that element is a primitive.
                JsonArray vectorStoreIds = JsonUtils.getAsJsonArrayOrNull(toolObject, "vector_store_ids");
                if (StringUtils.isBlank(targetRef) && vectorStoreIds != null && !vectorStoreIds.isEmpty()
                        && vectorStoreIds.get(0).isJsonPrimitive()) {
                    targetRef = vectorStoreIds.get(0).getAsString();
                }
                // Without a target, the ref falls back to "<version>:<type>:<index>", for example
                // "v3:code_interpreter:2" for a code_interpreter tool in second place. The target
                // keeps whatever was found, null or blank.
                tool.platformToolRef = StringUtils.defaultIfBlank(
                        targetRef,
                        agent.azureAgentVersion + ":" + StringUtils.defaultIfBlank(toolType, "tool") + ":" + toolIndex
                );
                PlatformDeclaredAzureFoundryToolTarget target = new PlatformDeclaredAzureFoundryToolTarget();
                target.platformTargetType = toolType;
                target.platformTargetRef = targetRef;
                tool.target = target;
                configuration.tools.add(tool);

            }
            // The rename happens only when exactly one tool counts as a web search, by type
            // web_search or by the name web.search. One unnamed web_search plus a tool already
            // named web.search counts 2, so the fallback name "web_search 1" stays.
            if (unnamedWebSearchTool != null
                    && configuration.tools.stream()
                            .filter(candidateTool -> StringUtils.equals(candidateTool.platformToolType, "web_search")
                                    || StringUtils.equals(candidateTool.platformToolName, "web.search"))
                            .count() == 1) {
                unnamedWebSearchTool.platformToolName = "web.search";
            }
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Could not collect platform-declared tools for Azure Foundry " + agent.platformAgentKind
                            + " agent " + agent.azureAgentObjectId + " version " + agent.azureAgentVersion,
                    e
            );
        }
    }

    /**
     * Reads protocol_versions, or container_protocol_versions only when the first is absent or
     * JSON null; a single non-array value is treated as a one-element list. Strings are trimmed,
     * and objects become "protocol version" or whichever part is present, so
     * {"protocol":"a2a","version":"0.3"} gives "a2a 0.3". Blank strings, objects with neither part
     * and other shapes are counted and reported in one warning naming the field read; they never
     * throw.
     */
    private static List<String> collectProtocolVersions(JsonObject rawDefinition, AzureFoundryKnownAgent agent) {
        String fieldName = "protocol_versions";
        JsonElement protocolsElement = rawDefinition.get(fieldName);
        if (protocolsElement == null || protocolsElement.isJsonNull()) {
            fieldName = "container_protocol_versions";
            protocolsElement = rawDefinition.get(fieldName);
        }
        if (protocolsElement == null || protocolsElement.isJsonNull()) {
            return List.of();
        }
        List<String> protocolVersions = new ArrayList<>();
        List<JsonElement> protocolElements = new ArrayList<>();
        if (protocolsElement.isJsonArray()) {
            protocolsElement.getAsJsonArray().forEach(protocolElements::add);
        } else {
            protocolElements.add(protocolsElement);
        }
        int ignoredProtocolCount = 0;
        for (JsonElement protocolElement : protocolElements) {
            if (protocolElement.isJsonPrimitive()
                    && protocolElement.getAsJsonPrimitive().isString()) {
                String protocolVersion = StringUtils.trimToNull(protocolElement.getAsString());
                if (protocolVersion == null) {
                    ignoredProtocolCount++;
                } else {
                    protocolVersions.add(protocolVersion);
                }
                continue;
            }
            if (!protocolElement.isJsonObject()) {
                ignoredProtocolCount++;
                continue;
            }
            JsonObject protocolObject = protocolElement.getAsJsonObject();
            JsonElement rawProtocol = protocolObject.get("protocol");
            String protocol = rawProtocol != null
                    && rawProtocol.isJsonPrimitive()
                    && rawProtocol.getAsJsonPrimitive().isString()
                    ? StringUtils.trimToNull(rawProtocol.getAsString())
                    : null;
            JsonElement rawVersion = protocolObject.get("version");
            String version = rawVersion != null
                    && rawVersion.isJsonPrimitive()
                    && rawVersion.getAsJsonPrimitive().isString()
                    ? StringUtils.trimToNull(rawVersion.getAsString())
                    : null;
            if (protocol == null && version == null) {
                ignoredProtocolCount++;
            } else if (protocol == null) {
                protocolVersions.add(version);
            } else if (version == null) {
                protocolVersions.add(protocol);
            } else {
                protocolVersions.add(protocol + " " + version);
            }
        }
        if (ignoredProtocolCount > 0) {
            logger.warnV(
                    "Ignored %d unreadable %s entries for Azure Foundry %s agent %s",
                    ignoredProtocolCount,
                    fieldName,
                    agent.platformAgentKind,
                    agent.azureAgentObjectId
            );
        }
        return protocolVersions;
    }

    /**
     * Hashes the string's UTF-8 bytes with SHA-256. The 32-byte digest becomes 43 URL-safe Base64
     * characters without padding, prefixed with "sha256_". Null input gives null, so an absent
     * field stays distinct from an empty one.
     */
    private static String fingerprintText(String content) {
        if (content == null) {
            return null;
        }
        return "sha256_" + Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(DigestUtils.sha256(content));
    }

    /**
     * Rebuilds objects with keys sorted at every level, keeps array order, and deep-copies
     * primitives and JSON null. So {"b":1,"a":2} and {"a":2,"b":1} serialize identically, while
     * [1,2] and [2,1] do not. The input element is left unchanged.
     */
    private static JsonElement canonicalizeJson(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject canonicalObject = new JsonObject();
            element.getAsJsonObject().entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .forEach(entry -> canonicalObject.add(entry.getKey(), canonicalizeJson(entry.getValue())));
            return canonicalObject;
        }
        if (element.isJsonArray()) {
            JsonArray canonicalArray = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                canonicalArray.add(canonicalizeJson(item));
            }
            return canonicalArray;
        }
        return element.deepCopy();
    }

    /**
     * Builds "<infra>.<resourceGroup>--<project>--<hash8>", where hash8 is the first 8 hex digits
     * of the MD5 of "<project>:<agentId>". For infra "prod", group "rg1", project "sales" and
     * agent id "a1", the result is "prod.rg1--sales--" followed by 8 hex digits of
     * md5("sales:a1"). Only the group and project are checked here; toKnownAgent passes a non-null
     * agent id.
     */
    private static String buildAgentId(String infraName, String resourceGroupName, String projectFoundryName, String agentId) {
        if (StringUtils.isBlank(resourceGroupName)) {
            throw new IllegalArgumentException("Cannot build Azure Foundry agent id: missing resourceGroupName");
        }
        if (StringUtils.isBlank(projectFoundryName)) {
            throw new IllegalArgumentException("Cannot build Azure Foundry agent id: missing projectFoundryName");
        }
        String projectAgentId = projectFoundryName.concat(":").concat(agentId);
        return infraName
                .concat(".")
                .concat(resourceGroupName)
                .concat("--")
                .concat(projectFoundryName)
                .concat("--")
                .concat(DigestUtils.md5Hex(projectAgentId).substring(0, 8));
    }

    /**
     * Builds the context suffix for entry-level error messages. Every part is null-safe, so
     * describing a null entry cannot itself throw.
     */
    private static String describeSubscription(String infraName, AzureResourceManagementClient.Subscription subscription) {
        return "infra=" + infraName
                + ", subscriptionId=" + (subscription == null ? null : subscription.subscriptionId)
                + ", subscriptionDisplayName=" + (subscription == null ? null : subscription.displayName);
    }

    private static String describeAccount(
        AzureResourceManagementClient.Subscription subscription,
        AzureResourceManagementClient.FoundryAccount account
    ) {
        return "subscriptionId=" + (subscription == null ? null : subscription.subscriptionId)
                + ", subscriptionDisplayName=" + (subscription == null ? null : subscription.displayName)
                + ", accountId=" + (account == null ? null : account.id)
                + ", accountName=" + (account == null ? null : account.name);
    }

    private static String describeProject(
        AzureResourceManagementClient.Subscription subscription,
        AzureFoundryAccountRef azureFoundryAccountRef,
        AzureResourceManagementClient.FoundryProject project
    ) {
        return "subscriptionId=" + (subscription == null ? null : subscription.subscriptionId)
                + ", accountName=" + (azureFoundryAccountRef == null ? null : azureFoundryAccountRef.resourceFoundryName)
                + ", resourceGroupName=" + (azureFoundryAccountRef == null ? null : azureFoundryAccountRef.resourceGroupName)
                + ", projectId=" + (project == null ? null : project.id)
                + ", projectName=" + (project == null ? null : project.name);
    }

    /**
     * Appends agent id, runnable version and name to the project description, for toKnownAgent's
     * rejection messages.
     */
    private static String describeProjectAgent(
        AzureResourceManagementClient.Subscription subscription,
        AzureFoundryAccountRef azureFoundryAccountRef,
        AzureResourceManagementClient.FoundryProject project,
        AzureFoundryProjectDataPlaneClient.ProjectAgent projectAgent
    ) {
        return describeProject(subscription, azureFoundryAccountRef, project)
                + ", agentObjectId=" + (projectAgent == null ? null : projectAgent.id)
                + ", agentVersion=" + AzureFoundryProjectDataPlaneClient.getRunnableAgentVersion(projectAgent)
                + ", agentName=" + (projectAgent == null ? null : projectAgent.name);
    }

    /**
     * Static so the static parsing helpers, such as collectProtocolVersions, can log warnings too.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.azurefoundry.scanner");
}
