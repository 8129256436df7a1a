/*
 * Scans one AWS region, through the Bedrock connection named by the infrastructure, for deployed
 * agents and adds a BedrockKnownAgent candidate to the ScanResult for each endpoint or alias
 * found. scan resolves the connection, then lists AgentCore Harness endpoints, then AgentCore
 * Runtime endpoints, then classic Bedrock Agent aliases. The two AgentCore passes share one
 * control-plane client and the agent pass opens its own; both clients are closed when their pass
 * ends. The Harness pass records the Runtime IDs it uses in a shared set, so the Runtime pass
 * skips those runtimes and only back-fills Harness candidates with Runtime ARN, name, status and
 * version. Every candidate carries a platform-declared configuration of models, tools and
 * deployment metadata from a build method, and a failure in any build method aborts its whole pass
 * with an IOException.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolDependency;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent.AgentCoreKind;
import com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent.BedrockAgentType;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.BedrockAgentClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ActionGroupSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.Agent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentActionGroup;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentAlias;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentAliasRoutingConfigurationListItem;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentAliasSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentCollaborator;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentCollaboratorSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentDescriptor;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentKnowledgeBaseSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.AgentVersion;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.GetAgentActionGroupRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.GetAgentAliasRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.GetAgentCollaboratorRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.GetAgentRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.GetAgentVersionRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.GetKnowledgeBaseRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.KnowledgeBase;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentActionGroupsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentAliasesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentCollaboratorsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentKnowledgeBasesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.AgentRuntime;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.AgentRuntimeEndpoint;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.FilesystemConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetAgentRuntimeResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.GetHarnessRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.Harness;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.HarnessAgentCoreRuntimeEnvironment;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.HarnessEndpoint;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.HarnessSkill;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.HarnessSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.HarnessTool;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.LifecycleConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimeEndpointsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessEndpointsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListTagsForResourceRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.NetworkConfiguration;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Built per scan with an auth context and an infrastructure definition rather than by Spring, so
 * its injected fields are filled by the explicit autowire call in the constructor.
 */
public class BedrockInfraScanner extends InfraScanner {

    /**
     * Version name that routing items and collaborators can point at; for this value the code
     * reads the foundation model from GetAgent on the agent itself instead of calling
     * GetAgentVersion.
     */
    private static final String BEDROCK_DRAFT_VERSION = "DRAFT";
    /**
     * Receives the warnings written when a Harness endpoint cannot be linked to its backing
     * Runtime or a Runtime protocol is not recognised.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras.bedrock.scanner");

    /**
     * Injected by the autowire call in the constructor, so it is null on an instance before that
     * call returns.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    /**
     * Provides the read transaction under which the connection is loaded in scan.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Builds the SDK client builders and HTTP client builders for both the AgentCore control-plane
     * client and the Bedrock Agent client.
     */
    @Autowired
    private AWSClientBrokerService awsClientBrokerService;

    /**
     * Supplies the connection name to load in scan and the name stamped on every candidate as
     * infrastructureName.
     */
    private final BedrockMiraInfra infra;

    /**
     * The super call stores authCtx, which later drives both the connection lookup and the
     * credentials provider of each AWS client.
     */
    public BedrockInfraScanner(AuthCtx authCtx, BedrockMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        // Autowiring comes last so the three injected fields are set before scan can use them;
        // calling scan on an object whose autowiring failed would hit null fields.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Throws instead of returning partial results when the connection is missing, has no region,
     * or either listing pass fails.
     */
    @Override
    public void scan(@NotNull ScanResult sr, @NotNull DamInfraScanResult operationResult) throws Exception {
        BedrockConnection connection;
        // The connection is read inside a read transaction that closes before any AWS call, so no
        // transaction stays open during network I/O.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockConnection.class);
        }

        // Region.of cannot build a usable client from a blank region, so the scan fails early with
        // a message that tells the user which connection to fix.
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException("Cannot scan Bedrock agents because connection " + connection.name + " has no AWS region configured. Set the region in the Bedrock connection settings and retry.");
        }

        // List AgentCore Harness/Runtime first, then classic Bedrock Agent aliases.
        // Harness endpoints carry backing Runtime identifiers so their metrics and interaction logs can be linked once the runtime is scanned.
        sr.reportProgress("Listing Bedrock AgentCore Harnesses and runtimes in region " + connection.params.region);
        // An IOException here propagates out of scan, so when AgentCore listing fails the classic
        // agent pass does not run at all.
        List<BedrockKnownAgent> agentCoreCandidates = listBedrockAgentCore(connection, sr);
        sr.reportProgress("Bedrock AgentCore listing returned " + agentCoreCandidates.size() + " endpoint candidate(s)");
        // AgentCore candidates are added before the classic agent pass starts, so if
        // listBedrockAgent later throws they are already in the ScanResult.
        sr.addCandidates(agentCoreCandidates);
        sr.reportProgress("Listing Bedrock agents in region " + connection.params.region);
        List<BedrockKnownAgent> agentCandidates = listBedrockAgent(connection, sr);
        sr.reportProgress("Bedrock agent listing returned " + agentCandidates.size() + " alias candidate(s)");
        sr.addCandidates(agentCandidates);
    }

    /**
     * Returns Harness candidates first, followed by one Runtime candidate per endpoint of each
     * runtime that no Harness uses; any exception, including one from a configuration builder,
     * becomes an IOException for the whole pass.
     */
    private List<BedrockKnownAgent> listBedrockAgentCore(BedrockConnection connection, ScanResult sr) throws IOException {
        List<BedrockKnownAgent> bedrockAgentCoreList = new ArrayList<>();
        // The one configured query timeout is passed as both timeout arguments of the HTTP client
        // builder.
        final int queryTimeout = connection.params.networkSettings.queryTimeoutMS;

        // try-with-resources closes the control-plane client when the method returns or throws, so
        // it cannot be used after this pass.
        try (BedrockAgentCoreControlClient agentCoreControlClient = awsClientBrokerService.createBedrockAgentCoreControlClientBuilder(
                awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), queryTimeout, queryTimeout),
                AWSClientUtils.createRetryStrategy(connection.params.networkSettings),
                Region.of(connection.params.region)
        ).credentialsProvider(connection.getCredentialsProvider(authCtx)).build()) {

            // Filled by the Harness pass with the Runtime IDs that back Harness endpoints, then
            // read below to skip those runtimes.
            Set<String> harnessRuntimeIds = new HashSet<>();
            // Must run before the Runtime loop below, because the skip test reads
            // harnessRuntimeIds and the back-fill loop reads the Harness candidates this call
            // returns.
            bedrockAgentCoreList.addAll(listBedrockAgentCoreHarnesses(agentCoreControlClient, connection.params.region, sr, harnessRuntimeIds));

            List<AgentRuntime> runtimes = new ArrayList<>();
            // The paginator fetches page after page, so runtimes ends up holding every runtime in
            // the region, not only the first page.
            agentCoreControlClient.listAgentRuntimesPaginator(ListAgentRuntimesRequest.builder().build())
                    .forEach(r -> runtimes.addAll(r.agentRuntimes()));
            sr.reportProgress("Bedrock AgentCore runtime listing returned " + runtimes.size() + " runtime(s); listing endpoints");
            // The merge function keeps the first runtime when two summaries share an ID, where a
            // plain toMap would throw on the duplicate key.
            Map<String, AgentRuntime> runtimesById = runtimes.stream()
                    .collect(Collectors.toMap(AgentRuntime::agentRuntimeId, runtime -> runtime, (a, b) -> a));
            // At this point the list holds only Harness candidates; the kind check keeps the
            // back-fill limited to Harness entries if the order ever changes.
            for (BedrockKnownAgent candidate : bedrockAgentCoreList) {
                if (candidate.agentCoreKind != AgentCoreKind.HARNESS) {
                    continue;
                }
                // A Harness whose environment gave no Runtime ID looks up a null key, finds
                // nothing and logs this warning in addition to the one written during the Harness
                // pass.
                AgentRuntime runtime = runtimesById.get(candidate.agentRuntimeId);
                if (runtime == null) {
                    logger.warnV(
                            "Could not resolve backing Bedrock AgentCore Runtime %s for Harness endpoint %s. " +
                                    "The Harness remains available, but its Runtime metrics and interaction logs are unavailable.",
                            candidate.agentRuntimeId,
                            candidate.id);
                    continue;
                }
                // ARN and name are filled only when blank, so values the Harness builder copied
                // from the runtime environment take precedence over the runtime summary.
                if (StringUtils.isBlank(candidate.agentRuntimeArn)) {
                    candidate.agentRuntimeArn = runtime.agentRuntimeArn();
                }
                if (StringUtils.isBlank(candidate.agentRuntimeName)) {
                    candidate.agentRuntimeName = runtime.agentRuntimeName();
                }
                // Status and version are overwritten unconditionally because the Harness builder
                // does not set these two fields.
                candidate.agentRuntimeStatus = runtime.statusAsString();
                candidate.agentRuntimeVersion = runtime.agentRuntimeVersion();
            }
            // A HashMap keyed by runtime object, so the order in which Runtime candidates are
            // produced is not defined.
            Map<AgentRuntime, List<AgentRuntimeEndpoint>> endpointsByAgent = new HashMap<>();
            for (AgentRuntime runtime : runtimes) {
                // Runtimes behind a Harness are skipped so their endpoints do not reappear as
                // separate Runtime candidates next to the Harness candidate that already covers
                // them.
                if (harnessRuntimeIds.contains(runtime.agentRuntimeId())) {
                    continue;
                }
                // computeIfAbsent runs per page, so a runtime gets a map entry once its first
                // endpoint page arrives, and later pages append to the same list.
                agentCoreControlClient.listAgentRuntimeEndpointsPaginator(ListAgentRuntimeEndpointsRequest.builder()
                        .agentRuntimeId(runtime.agentRuntimeId())
                        .build()
                ).forEach(r -> endpointsByAgent.computeIfAbsent(runtime, unused -> new ArrayList<>()).addAll(r.runtimeEndpoints()));
            }
            // Counts endpoints across all non-Harness runtimes for the progress message; it does
            // not include Harness endpoints.
            int endpointCount = endpointsByAgent.values().stream().mapToInt(List::size).sum();
            sr.reportProgress("Bedrock AgentCore endpoint listing returned " + endpointCount + " endpoint(s)");

            for (Map.Entry<AgentRuntime, List<AgentRuntimeEndpoint>> e : endpointsByAgent.entrySet()) {
                AgentRuntime runtime = e.getKey();
                for (AgentRuntimeEndpoint endpoint : e.getValue()) {
                    // One candidate per runtime endpoint, so a runtime with two endpoints yields
                    // two candidates that share runtime fields but differ in endpoint fields.
                    BedrockKnownAgent bedrockKnownAgent = new BedrockKnownAgent();
                    bedrockKnownAgent.infrastructureName = infra.name;
                    // For runtime name "support" and endpoint "DEFAULT" the display name is
                    // "support:DEFAULT".
                    bedrockKnownAgent.displayName = runtime.agentRuntimeName() + ":" + endpoint.name();
                    // Uses the endpoint ID, not its name: runtime "rt1" with endpoint ID "ep1"
                    // gives the candidate ID "rt1-ep1".
                    bedrockKnownAgent.id = runtime.agentRuntimeId() + "-" + endpoint.id();
                    bedrockKnownAgent.bedrockRegion = connection.params.region;
                    bedrockKnownAgent.bedrockAgentType = BedrockAgentType.AGENT_CORE;
                    bedrockKnownAgent.agentCoreKind = AgentCoreKind.RUNTIME;
                    bedrockKnownAgent.agentRuntimeId = runtime.agentRuntimeId();
                    bedrockKnownAgent.agentRuntimeArn = runtime.agentRuntimeArn();
                    bedrockKnownAgent.agentRuntimeName = runtime.agentRuntimeName();
                    bedrockKnownAgent.agentRuntimeStatus = runtime.statusAsString();
                    bedrockKnownAgent.agentRuntimeVersion = runtime.agentRuntimeVersion();
                    bedrockKnownAgent.agentRuntimeEndpointId = endpoint.id();
                    bedrockKnownAgent.agentRuntimeEndpointArn = endpoint.agentRuntimeEndpointArn();
                    bedrockKnownAgent.agentRuntimeEndpointName = endpoint.name();
                    bedrockKnownAgent.agentRuntimeEndpointStatus = endpoint.statusAsString();
                    bedrockKnownAgent.agentRuntimeEndpointLiveVersion = endpoint.liveVersion();
                    bedrockKnownAgent.agentRuntimeEndpointTargetVersion = endpoint.targetVersion();
                    // Built from the endpoint name, not its ID: runtime "rt1" with endpoint
                    // "DEFAULT" gives "/aws/bedrock-agentcore/runtimes/rt1-DEFAULT", the same form
                    // the Harness pass uses.
                    bedrockKnownAgent.logGroupName = "/aws/bedrock-agentcore/runtimes/" + runtime.agentRuntimeId() + "-" + endpoint.name();
                    // Must come after the fields above, since the builder reads the runtime ID,
                    // endpoint ID, endpoint name and live version from the candidate; it may also
                    // overwrite agentRuntimeArn and sets agentCoreRuntimeProtocol.
                    bedrockKnownAgent.platformDeclaredConfiguration = buildAgentCorePlatformDeclaredConfiguration(agentCoreControlClient, bedrockKnownAgent);

                    bedrockAgentCoreList.add(bedrockKnownAgent);
                }
            }
            return bedrockAgentCoreList;
        } catch (Exception e) {
            throw new IOException("Could not list Bedrock AgentCore Harnesses or runtimes in region " + connection.params.region + ". Check that the AWS credentials can access Bedrock AgentCore and that the configured region is correct.", e);
        }
    }

    /**
     * Produces one candidate per Harness endpoint and adds each backing Runtime ID to
     * harnessRuntimeIds; builder failures are not caught here and escape to the caller, while a
     * failed Runtime endpoint match is only logged.
     */
    private List<BedrockKnownAgent> listBedrockAgentCoreHarnesses(
            BedrockAgentCoreControlClient client,
            String region,
            ScanResult sr,
            Set<String> harnessRuntimeIds) {
        // Collects Harness summaries from every page before any endpoint listing starts, so the
        // progress count is complete.
        List<HarnessSummary> harnesses = new ArrayList<>();
        client.listHarnessesPaginator(ListHarnessesRequest.builder().build())
                .forEach(r -> harnesses.addAll(r.harnesses()));
        sr.reportProgress("Bedrock AgentCore Harness listing returned " + harnesses.size() + " Harness(es); listing endpoints");

        List<BedrockKnownAgent> candidates = new ArrayList<>();
        for (HarnessSummary harnessSummary : harnesses) {
            List<HarnessEndpoint> endpoints = new ArrayList<>();
            // Endpoints are listed per Harness and drained across pages into one list before
            // candidates are built.
            client.listHarnessEndpointsPaginator(ListHarnessEndpointsRequest.builder()
                    .harnessId(harnessSummary.harnessId())
                    .build())
                    .forEach(r -> endpoints.addAll(r.endpoints()));

            for (HarnessEndpoint endpoint : endpoints) {
                BedrockKnownAgent candidate = new BedrockKnownAgent();
                candidate.infrastructureName = infra.name;
                // For Harness name "helper" and endpoint "prod" the display name is "helper:prod".
                candidate.displayName = harnessSummary.harnessName() + ":" + endpoint.endpointName();
                // The "harness-" prefix and the endpoint name keep these IDs apart from Runtime
                // IDs: Harness "h1" with endpoint "prod" gives "harness-h1-prod".
                candidate.id = "harness-" + harnessSummary.harnessId() + "-" + endpoint.endpointName();
                candidate.bedrockRegion = region;
                candidate.bedrockAgentType = BedrockAgentType.AGENT_CORE;
                candidate.agentCoreKind = AgentCoreKind.HARNESS;
                // Has to run before the Runtime ID check below, because the builder is what copies
                // agentRuntimeId, ARN and name from the Harness runtime environment onto the
                // candidate.
                candidate.platformDeclaredConfiguration = buildAgentCoreHarnessPlatformDeclaredConfiguration(
                        client,
                        candidate,
                        harnessSummary.harnessId(),
                        endpoint);

                // A blank ID means the Harness has no AgentCore runtime environment in its
                // definition, so there is no Runtime to link and the candidate keeps no log group.
                if (StringUtils.isBlank(candidate.agentRuntimeId)) {
                    logger.warnV(
                            "Bedrock AgentCore Harness endpoint %s has no backing Runtime identifier. " +
                                    "The Harness remains available, but its Runtime metrics and interaction logs are unavailable.",
                            candidate.id);
                } else {
                    // Added before the endpoint lookup, so the Runtime pass skips this runtime
                    // even when the lookup below fails.
                    harnessRuntimeIds.add(candidate.agentRuntimeId);
                    // Failures while matching a Runtime endpoint are logged and swallowed, unlike
                    // builder failures, so the Harness candidate is still kept without Runtime
                    // links.
                    try {
                        List<AgentRuntimeEndpoint> runtimeEndpoints = new ArrayList<>();
                        client.listAgentRuntimeEndpointsPaginator(ListAgentRuntimeEndpointsRequest.builder()
                                .agentRuntimeId(candidate.agentRuntimeId)
                                .build())
                                .forEach(r -> runtimeEndpoints.addAll(r.runtimeEndpoints()));
                        // Picks the Runtime endpoint with the Harness endpoint's name, else one
                        // named "DEFAULT", else the only endpoint if there is exactly one; with
                        // endpoints "a" and "b" and Harness endpoint "c", the result is null.
                        AgentRuntimeEndpoint runtimeEndpoint = runtimeEndpoints.stream()
                                .filter(value -> endpoint.endpointName().equals(value.name()))
                                .findFirst()
                                .orElseGet(() -> runtimeEndpoints.stream()
                                        .filter(value -> "DEFAULT".equals(value.name()))
                                        .findFirst()
                                        .orElse(runtimeEndpoints.size() == 1 ? runtimeEndpoints.get(0) : null));
                        // No match means metrics and logs cannot be tied to a Runtime endpoint, so
                        // only a warning is written and the endpoint fields stay unset.
                        if (runtimeEndpoint == null) {
                            logger.warnV(
                                    "Could not unambiguously match Bedrock AgentCore Harness endpoint %s to a backing Runtime endpoint for %s. " +
                                            "The Harness remains available, but its Runtime metrics and interaction logs are unavailable.",
                                    endpoint.endpointName(),
                                    candidate.agentRuntimeId);
                        } else {
                            // Copies the matched Runtime endpoint's identity and versions so
                            // Harness candidates expose the same endpoint fields as Runtime
                            // candidates.
                            candidate.agentRuntimeEndpointId = runtimeEndpoint.id();
                            candidate.agentRuntimeEndpointArn = runtimeEndpoint.agentRuntimeEndpointArn();
                            candidate.agentRuntimeEndpointName = runtimeEndpoint.name();
                            candidate.agentRuntimeEndpointStatus = runtimeEndpoint.statusAsString();
                            candidate.agentRuntimeEndpointLiveVersion = runtimeEndpoint.liveVersion();
                            candidate.agentRuntimeEndpointTargetVersion = runtimeEndpoint.targetVersion();
                            // Uses the matched Runtime endpoint name, so Harness endpoint "prod"
                            // matched through the fallback to "DEFAULT" on runtime "rt1" gives
                            // ".../runtimes/rt1-DEFAULT".
                            candidate.logGroupName = "/aws/bedrock-agentcore/runtimes/" + candidate.agentRuntimeId + "-" + runtimeEndpoint.name();
                            // The builder returns this configuration type, so the match also
                            // records the Runtime endpoint ID inside the declared configuration.
                            if (candidate.platformDeclaredConfiguration instanceof PlatformDeclaredBedrockAgentCoreConfiguration configuration) {
                                configuration.platformRuntimeEndpointId = runtimeEndpoint.id();
                            }
                        }
                    } catch (Exception e) {
                        // The exception is passed to the logger so the cause of the failed lookup
                        // is kept with the warning.
                        logger.warnV(
                                e,
                                "Could not resolve a backing Runtime endpoint for Bedrock AgentCore Harness endpoint %s. " +
                                        "The Harness remains available, but its Runtime metrics and interaction logs are unavailable.",
                                candidate.id);
                    }
                }
                // Added whether or not Runtime linking succeeded, so the count below includes
                // unlinked Harness endpoints.
                candidates.add(candidate);
            }
        }
        sr.reportProgress("Bedrock AgentCore Harness endpoint listing returned " + candidates.size() + " endpoint(s)");
        return candidates;
    }

    /**
     * Reads the Harness at the endpoint's live version and turns it into models, tools, skills and
     * deployment metadata; it also writes the runtime environment's Runtime ID, ARN and name onto
     * the agent passed in.
     */
    private PlatformDeclaredBedrockAgentCoreConfiguration buildAgentCoreHarnessPlatformDeclaredConfiguration(
            BedrockAgentCoreControlClient client,
            BedrockKnownAgent agent,
            String harnessId,
            HarnessEndpoint endpoint
    ) {
        // Checked before the try block, so this exception reaches the caller unwrapped; without a
        // live version there is no Harness version to fetch.
        if (StringUtils.isAnyBlank(harnessId, endpoint.endpointName(), endpoint.liveVersion())) {
            throw new IllegalStateException("Could not identify the active Bedrock AgentCore Harness configuration for " + harnessId + ":" + endpoint.endpointName());
        }
        PlatformDeclaredBedrockAgentCoreConfiguration configuration = new PlatformDeclaredBedrockAgentCoreConfiguration();
        configuration.platformAgentCoreKind = AgentCoreKind.HARNESS;
        // Harness "h1" with endpoint "prod" gives the configuration ref "h1:prod".
        configuration.platformConfigurationRef = harnessId + ":" + endpoint.endpointName();
        configuration.platformVersionId = endpoint.liveVersion();
        configuration.platformHarnessId = harnessId;
        configuration.platformHarnessEndpointName = endpoint.endpointName();
        try {
            // Requests the version the endpoint currently serves, not the latest Harness version,
            // so the configuration matches what is deployed.
            Harness harness = client.getHarness(GetHarnessRequest.builder()
                    .harnessId(harnessId)
                    .harnessVersion(endpoint.liveVersion())
                    .build())
                    .harness();
            // Thrown inside the try block, so the catch below wraps it with the Harness ID and
            // version.
            if (harness == null) {
                throw new IllegalStateException("GetHarness returned no Harness");
            }
            // The has-check guards against an absent system prompt before testing for empty, so
            // both absent and empty give false.
            configuration.platformHasSystemPrompt = harness.hasSystemPrompt() && !harness.systemPrompt().isEmpty();
            // Tool names are sorted so the stored list does not depend on the order the service
            // returns them.
            configuration.platformAllowedTools.addAll(harness.allowedTools().stream().sorted().toList());
            // If both memory configurations are present, the AgentCore memory ARN wins over the
            // managed memory ARN.
            if (harness.memory() != null) {
                if (harness.memory().agentCoreMemoryConfiguration() != null) {
                    configuration.platformMemoryRef = harness.memory().agentCoreMemoryConfiguration().arn();
                } else if (harness.memory().managedMemoryConfiguration() != null) {
                    configuration.platformMemoryRef = harness.memory().managedMemoryConfiguration().arn();
                }
            }

            // With no model on the Harness nothing is added here, which makes the empty-models
            // check at the end of the try block throw.
            if (harness.model() != null) {
                PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                model.role = PlatformDeclaredAgentModel.Role.ORCHESTRATION;
                model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                model.platformModelTaskType = "LLM_GENERIC_RAW";
                model.platformModelType = "LLM";
                // Provider configs are tested in a fixed order and the first non-null one sets
                // both the model ID and the provider label.
                if (harness.model().bedrockModelConfig() != null) {
                    model.platformModelRef = harness.model().bedrockModelConfig().modelId();
                    model.platformModelProvider = "AMAZON_BEDROCK";
                } else if (harness.model().openAiModelConfig() != null) {
                    model.platformModelRef = harness.model().openAiModelConfig().modelId();
                    model.platformModelProvider = "OPENAI";
                } else if (harness.model().geminiModelConfig() != null) {
                    model.platformModelRef = harness.model().geminiModelConfig().modelId();
                    model.platformModelProvider = "GOOGLE_GEMINI";
                } else if (harness.model().liteLlmModelConfig() != null) {
                    model.platformModelRef = harness.model().liteLlmModelConfig().modelId();
                    model.platformModelProvider = "LITELLM";
                } else {
                    // For Harness "h1" at live version "4" the placeholder is
                    // "unknown:harness-model:h1:4", and the model is marked UNRESOLVED instead of
                    // EXPLICIT.
                    model.platformModelRef = "unknown:harness-model:" + harnessId + ":" + endpoint.liveVersion();
                    model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.UNRESOLVED;
                }
                // A provider config with a blank model ID is dropped here, so a Harness whose only
                // model has no ID ends with no models and fails the check below.
                if (StringUtils.isNotBlank(model.platformModelRef)) {
                    configuration.models.add(model);
                }
            }

            // Counts Harness tools in order so two tools with the same or empty name still get
            // distinct refs.
            int toolIndex = 0;
            for (HarnessTool harnessTool : harness.tools()) {
                PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                // At live version "4", the first tool named "search" gets "4:tool:0:search"; an
                // unnamed second tool gets "4:tool:1:".
                tool.platformToolRef = endpoint.liveVersion() + ":tool:" + toolIndex++ + ":"
                        + StringUtils.defaultString(harnessTool.name());
                // Falls back from the tool name to its type and then to "Unknown tool", so the
                // display name is never blank.
                tool.platformToolName = StringUtils.defaultIfBlank(
                        harnessTool.name(),
                        StringUtils.defaultIfBlank(harnessTool.typeAsString(), "Unknown tool"));
                tool.platformToolType = StringUtils.defaultIfBlank(harnessTool.typeAsString(), "UNKNOWN");
                PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                target.platformTargetType = tool.platformToolType;
                // Only the first non-null config kind sets the target; for the browser, gateway
                // and code interpreter kinds the ref is the resource ARN.
                if (harnessTool.config() != null) {
                    if (harnessTool.config().remoteMcp() != null) {
                        String remoteMcpUrl = harnessTool.config().remoteMcp().url();
                        if (StringUtils.isNotBlank(remoteMcpUrl)) {
                            URI uri = URI.create(remoteMcpUrl);
                            target.platformTargetRef = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
                        }
                    } else if (harnessTool.config().agentCoreBrowser() != null) {
                        target.platformTargetRef = harnessTool.config().agentCoreBrowser().browserArn();
                    } else if (harnessTool.config().agentCoreGateway() != null) {
                        target.platformTargetRef = harnessTool.config().agentCoreGateway().gatewayArn();
                    } else if (harnessTool.config().agentCoreCodeInterpreter() != null) {
                        target.platformTargetRef = harnessTool.config().agentCoreCodeInterpreter().codeInterpreterArn();
                    } else if (harnessTool.config().inlineFunction() != null) {
                        // Inline functions have no external resource, so the target keeps a null
                        // ref and only the description is recorded.
                        tool.platformToolDescription = harnessTool.config().inlineFunction().description();
                    }
                }
                tool.target = target;
                configuration.tools.add(tool);
            }

            // One counter for all skill refs of the Harness, incremented per ref rather than per
            // skill.
            int skillIndex = 0;
            for (HarnessSkill skill : harness.skills()) {
                List<String> skillRefs = new ArrayList<>();
                String skillType;
                // Kinds are tested in order (path, S3, Git, AWS skill paths) and the first usable
                // one sets the type and refs; an S3 or path entry with a blank value falls through
                // to the next kind.
                if (StringUtils.isNotBlank(skill.path())) {
                    skillType = "PATH";
                    skillRefs.add(skill.path());
                } else if (skill.s3() != null && StringUtils.isNotBlank(skill.s3().uri())) {
                    skillType = "S3";
                    skillRefs.add(skill.s3().uri());
                } else if (skill.git() != null) {
                    skillType = "GIT";
                    String gitRef = null;
                    if (StringUtils.isNotBlank(skill.git().url())) {
                        URI uri = URI.create(skill.git().url());
                        // Drops user info, query and fragment the same way as for remote MCP URLs.
                        gitRef = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
                    }
                    skillRefs.add(StringUtils.defaultIfBlank(gitRef, "git")
                            + (StringUtils.isBlank(skill.git().path()) ? "" : "#" + skill.git().path()));
                } else if (skill.awsSkills() != null && skill.awsSkills().hasPaths()) {
                    skillType = "AWS_SKILLS";
                    skillRefs.addAll(skill.awsSkills().paths());
                } else {
                    skillType = "UNKNOWN";
                    // Uses the counter's current value: at live version "4" with two refs already
                    // emitted this is "unknown:harness-skill:4:2".
                    skillRefs.add("unknown:harness-skill:" + endpoint.liveVersion() + ":" + skillIndex);
                }
                for (String skillRef : skillRefs) {
                    PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                    // Continuing that example gives "4:skill:2:unknown:harness-skill:4:2", and the
                    // counter moves to 3 for the next ref.
                    tool.platformToolRef = endpoint.liveVersion() + ":skill:" + skillIndex++ + ":" + skillRef;
                    tool.platformToolName = StringUtils.defaultIfBlank(skillRef, "Unknown skill");
                    // The "SKILL_" prefix keeps skill entries apart from ordinary tools, e.g.
                    // "SKILL_S3".
                    tool.platformToolType = "SKILL_" + skillType;
                    PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                    target.platformTargetType = tool.platformToolType;
                    target.platformTargetRef = skillRef;
                    tool.target = target;
                    configuration.tools.add(tool);
                }
            }

            // Harness-level and endpoint-level fields are kept separately so a failing endpoint
            // can be told apart from a failing Harness.
            PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment = new PlatformDeclaredBedrockAgentCoreDeploymentMetadata();
            deployment.platformHarnessArn = harness.arn();
            deployment.platformHarnessStatus = harness.statusAsString();
            deployment.platformEndpointArn = endpoint.arn();
            deployment.platformEndpointDescription = endpoint.description();
            deployment.platformEndpointStatus = endpoint.statusAsString();
            // Timestamps are stored as epoch milliseconds and stay null when the service gives
            // none.
            deployment.platformEndpointCreatedAt = endpoint.createdAt() == null ? null : endpoint.createdAt().toEpochMilli();
            deployment.platformEndpointLastUpdatedAt = endpoint.updatedAt() == null ? null : endpoint.updatedAt().toEpochMilli();
            // Whitespace runs are collapsed and the text is cut to at most 512 characters with an
            // ellipsis; a null reason stays null.
            deployment.platformEndpointFailureReason = StringUtils.abbreviate(StringUtils.normalizeSpace(endpoint.failureReason()), 512);
            deployment.platformExecutionRoleArn = harness.executionRoleArn();
            deployment.platformCreatedAt = harness.createdAt() == null ? null : harness.createdAt().toEpochMilli();
            deployment.platformLastUpdatedAt = harness.updatedAt() == null ? null : harness.updatedAt().toEpochMilli();
            deployment.platformFailureReason = StringUtils.abbreviate(StringUtils.normalizeSpace(harness.failureReason()), 512);
            deployment.platformMaxIterations = harness.maxIterations();
            deployment.platformMaxTokens = harness.maxTokens();
            deployment.platformInvocationTimeoutSeconds = harness.timeoutSeconds();
            // Only variable names are recorded, sorted, and their values are not copied into the
            // metadata.
            deployment.platformEnvironmentVariableNames.addAll(harness.environmentVariables().keySet().stream().sorted().toList());
            // A custom JWT authorizer is reported as "CUSTOM_JWT" whatever its type field holds;
            // otherwise the type is stringified.
            if (harness.authorizerConfiguration() != null) {
                deployment.platformAuthorizationType = harness.authorizerConfiguration().customJWTAuthorizer() == null
                        ? String.valueOf(harness.authorizerConfiguration().type())
                        : "CUSTOM_JWT";
            }
            if (harness.environmentArtifact() != null && harness.environmentArtifact().containerConfiguration() != null) {
                deployment.platformArtifactRef = harness.environmentArtifact().containerConfiguration().containerUri();
            }
            // These assignments are what give the candidate a Runtime ID for
            // listBedrockAgentCoreHarnesses to link; without a runtime environment the ID stays
            // unset and that method only warns.
            if (harness.environment() != null && harness.environment().agentCoreRuntimeEnvironment() != null) {
                HarnessAgentCoreRuntimeEnvironment runtimeEnvironment = harness.environment().agentCoreRuntimeEnvironment();
                configuration.platformRuntimeId = runtimeEnvironment.agentRuntimeId();
                deployment.platformRuntimeArn = runtimeEnvironment.agentRuntimeArn();
                agent.agentRuntimeId = runtimeEnvironment.agentRuntimeId();
                agent.agentRuntimeArn = runtimeEnvironment.agentRuntimeArn();
                agent.agentRuntimeName = runtimeEnvironment.agentRuntimeName();
                populateAgentCoreEnvironment(deployment,
                        runtimeEnvironment.networkConfiguration(),
                        runtimeEnvironment.lifecycleConfiguration(),
                        runtimeEnvironment.filesystemConfigurations());
            }
            configuration.deployment = deployment;
            // Inside the try, so this exception is wrapped by the catch below like any fetch
            // failure.
            if (configuration.models.isEmpty()) {
                throw new IllegalStateException("Bedrock AgentCore Harness " + harnessId + " version " + endpoint.liveVersion() + " has no declared model");
            }
            return configuration;
        } catch (Exception e) {
            throw new IllegalStateException("Could not collect platform-declared metadata for Bedrock AgentCore Harness " + harnessId + " version " + endpoint.liveVersion(), e);
        }
    }

    /**
     * Fetches the Runtime endpoint and the runtime at the endpoint's live version and records
     * deployment metadata; it also sets agentCoreRuntimeProtocol and may replace agentRuntimeArn
     * on the agent passed in.
     */
    private PlatformDeclaredBedrockAgentCoreConfiguration buildAgentCorePlatformDeclaredConfiguration(
            BedrockAgentCoreControlClient client,
            BedrockKnownAgent agent
    ) {
        // Checked outside the try so this exception reaches the caller unwrapped; the live version
        // is needed to choose which runtime version to describe.
        if (StringUtils.isAnyBlank(agent.agentRuntimeId, agent.agentRuntimeEndpointId, agent.agentRuntimeEndpointLiveVersion)) {
            throw new IllegalStateException(
                    "Could not identify the active Bedrock AgentCore configuration for runtime " + agent.agentRuntimeId
                            + " endpoint " + agent.agentRuntimeEndpointId + " because its live version is missing");
        }
        PlatformDeclaredBedrockAgentCoreConfiguration configuration = new PlatformDeclaredBedrockAgentCoreConfiguration();
        configuration.platformAgentCoreKind = AgentCoreKind.RUNTIME;
        // Runtime "rt1" with endpoint ID "ep1" gives the configuration ref "rt1:ep1".
        configuration.platformConfigurationRef = agent.agentRuntimeId + ":" + agent.agentRuntimeEndpointId;
        configuration.platformVersionId = agent.agentRuntimeEndpointLiveVersion;
        configuration.platformRuntimeId = agent.agentRuntimeId;
        configuration.platformRuntimeEndpointId = agent.agentRuntimeEndpointId;
        try {
            // Looked up by endpoint name, while the configuration ref above uses the endpoint ID.
            GetAgentRuntimeEndpointResponse endpoint = client.getAgentRuntimeEndpoint(GetAgentRuntimeEndpointRequest.builder()
                    .agentRuntimeId(agent.agentRuntimeId)
                    .endpointName(agent.agentRuntimeEndpointName)
                    .build());
            // Requests the version the endpoint serves, so an endpoint still on version 3 is
            // described as version 3 even after version 4 exists.
            GetAgentRuntimeResponse runtime = client.getAgentRuntime(GetAgentRuntimeRequest.builder()
                    .agentRuntimeId(agent.agentRuntimeId)
                    .agentRuntimeVersion(agent.agentRuntimeEndpointLiveVersion)
                    .build());

            PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment = new PlatformDeclaredBedrockAgentCoreDeploymentMetadata();
            deployment.platformRuntimeArn = runtime.agentRuntimeArn();
            // A blank ARN from the detail call does not erase the one taken from the runtime
            // summary.
            if (StringUtils.isNotBlank(runtime.agentRuntimeArn())) {
                agent.agentRuntimeArn = runtime.agentRuntimeArn();
            }
            // When the endpoint response is null, ARN and status fall back to the values from the
            // endpoint listing already on the agent.
            deployment.platformEndpointArn = endpoint == null
                    ? agent.agentRuntimeEndpointArn
                    : endpoint.agentRuntimeEndpointArn();
            deployment.platformDescription = runtime.description();
            deployment.platformEndpointDescription = endpoint == null ? null : endpoint.description();
            deployment.platformExecutionRoleArn = runtime.roleArn();
            deployment.platformRuntimeStatus = runtime.statusAsString();
            deployment.platformEndpointStatus = endpoint == null
                    ? agent.agentRuntimeEndpointStatus
                    : endpoint.statusAsString();
            deployment.platformCreatedAt = runtime.createdAt() == null ? null : runtime.createdAt().toEpochMilli();
            deployment.platformLastUpdatedAt = runtime.lastUpdatedAt() == null ? null : runtime.lastUpdatedAt().toEpochMilli();
            deployment.platformEndpointCreatedAt = endpoint == null || endpoint.createdAt() == null
                    ? null : endpoint.createdAt().toEpochMilli();
            deployment.platformEndpointLastUpdatedAt = endpoint == null || endpoint.lastUpdatedAt() == null
                    ? null : endpoint.lastUpdatedAt().toEpochMilli();
            // Whitespace runs are collapsed and the text is capped at 512 characters with an
            // ellipsis, matching the Harness builder.
            deployment.platformFailureReason = StringUtils.abbreviate(
                    StringUtils.normalizeSpace(runtime.failureReason()), 512);
            deployment.platformEndpointFailureReason = endpoint == null
                    ? null : StringUtils.abbreviate(StringUtils.normalizeSpace(endpoint.failureReason()), 512);
            if (runtime.workloadIdentityDetails() != null) {
                deployment.platformWorkloadIdentityArn = runtime.workloadIdentityDetails().workloadIdentityArn();
            }
            if (runtime.authorizerConfiguration() != null) {
                deployment.platformAuthorizationType = runtime.authorizerConfiguration().customJWTAuthorizer() == null
                        ? String.valueOf(runtime.authorizerConfiguration().type())
                        : "CUSTOM_JWT";
            }
            if (runtime.requestHeaderConfiguration() != null) {
                // Header names are sorted so stored metadata is stable across scans.
                deployment.platformRequestHeaderAllowlist.addAll(
                        runtime.requestHeaderConfiguration().requestHeaderAllowlist().stream().sorted().toList());
            }
            if (runtime.metadataConfiguration() != null) {
                deployment.platformRequireMmdsV2 = runtime.metadataConfiguration().requireMMDSV2();
            }
            // The same helper fills network, lifecycle and filesystem fields for Harness runtime
            // environments, so both kinds record them identically.
            populateAgentCoreEnvironment(deployment,
                    runtime.networkConfiguration(),
                    runtime.lifecycleConfiguration(),
                    runtime.filesystemConfigurations());
            // Sets the protocol enum in three ways: no protocol configuration or a blank value
            // gives UNKNOWN, a known value is mapped, and an unknown value gives UNKNOWN with a
            // warning.
            if (runtime.protocolConfiguration() != null) {
                deployment.platformProtocol = runtime.protocolConfiguration().serverProtocolAsString();
                if (StringUtils.isBlank(deployment.platformProtocol)) {
                    agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN;
                } else {
                    try {
                        // The value is upper-cased with Locale.ROOT before valueOf so matching
                        // does not depend on the server's default locale.
                        agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.valueOf(
                                deployment.platformProtocol.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        logger.warnV(
                                e,
                                "Unsupported Bedrock AgentCore Runtime protocol %s for runtime %s",
                                deployment.platformProtocol,
                                agent.agentRuntimeId);
                        agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN;
                    }
                }
            } else {
                agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN;
            }
            // A container URI wins; otherwise an S3 code location is used only when bucket and
            // prefix are both non-blank.
            if (runtime.agentRuntimeArtifact() != null) {
                if (runtime.agentRuntimeArtifact().containerConfiguration() != null) {
                    deployment.platformArtifactRef = runtime.agentRuntimeArtifact().containerConfiguration().containerUri();
                } else if (runtime.agentRuntimeArtifact().codeConfiguration() != null
                        && runtime.agentRuntimeArtifact().codeConfiguration().code() != null
                        && runtime.agentRuntimeArtifact().codeConfiguration().code().s3() != null
                        && StringUtils.isNoneBlank(
                                runtime.agentRuntimeArtifact().codeConfiguration().code().s3().bucket(),
                                runtime.agentRuntimeArtifact().codeConfiguration().code().s3().prefix())) {
                    deployment.platformArtifactRef = "s3://"
                            + runtime.agentRuntimeArtifact().codeConfiguration().code().s3().bucket()
                            + "/"
                            + runtime.agentRuntimeArtifact().codeConfiguration().code().s3().prefix();
                }
                // Runtime and entry point are read from any code configuration, even when a
                // container URI was chosen as the artifact ref.
                if (runtime.agentRuntimeArtifact().codeConfiguration() != null) {
                    deployment.platformCodeRuntime = runtime.agentRuntimeArtifact().codeConfiguration().runtimeAsString();
                    deployment.platformCodeEntryPoint.addAll(
                            runtime.agentRuntimeArtifact().codeConfiguration().entryPoint());
                }
            }
            // Only environment variable names are stored, sorted; values are not copied.
            deployment.platformEnvironmentVariableNames.addAll(
                    runtime.environmentVariables().keySet().stream().sorted().toList());
            // Tags need an extra call keyed by ARN, so a runtime without an ARN has no tags
            // recorded; the TreeMap orders them by key.
            if (StringUtils.isNotBlank(runtime.agentRuntimeArn())) {
                deployment.platformTags.putAll(new TreeMap<>(client.listTagsForResource(ListTagsForResourceRequest.builder()
                        .resourceArn(runtime.agentRuntimeArn())
                        .build()).tags()));
            }
            configuration.deployment = deployment;
            return configuration;
        } catch (Exception e) {
            // Wrapping adds the runtime ID and version; the caller's catch turns it into an
            // IOException that ends the AgentCore pass.
            throw new IllegalStateException("Could not collect platform-declared deployment metadata for Bedrock AgentCore runtime " + agent.agentRuntimeId + " version " + agent.agentRuntimeEndpointLiveVersion, e);
        }
    }

    /**
     * Shared by the Runtime and Harness builders; it only adds to the lists passed in and leaves
     * fields untouched when a configuration is null.
     */
    private void populateAgentCoreEnvironment(PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment,
                                              NetworkConfiguration networkConfiguration,
                                              LifecycleConfiguration lifecycleConfiguration,
                                              List<FilesystemConfiguration> filesystemConfigurations) {
        if (networkConfiguration != null) {
            deployment.platformNetworkMode = networkConfiguration.networkModeAsString();
            if (networkConfiguration.networkModeConfig() != null) {
                // Security group and subnet IDs are sorted before storage so metadata does not
                // change with service ordering.
                deployment.platformNetworkSecurityGroupIds.addAll(
                        networkConfiguration.networkModeConfig().securityGroups().stream().sorted().toList());
                deployment.platformNetworkSubnetIds.addAll(
                        networkConfiguration.networkModeConfig().subnets().stream().sorted().toList());
            }
        }

        if (lifecycleConfiguration != null) {
            // Both values are copied as returned; the field names label them as seconds.
            deployment.platformIdleRuntimeSessionTimeoutSeconds = lifecycleConfiguration.idleRuntimeSessionTimeout();
            deployment.platformMaxRuntimeLifetimeSeconds = lifecycleConfiguration.maxLifetime();
        }

        // The loop runs once per configured filesystem; the first non-null kind decides the type,
        // and an unknown kind is still recorded with type "UNKNOWN" and no path or ARN.
        for (FilesystemConfiguration filesystem : filesystemConfigurations) {
            PlatformDeclaredBedrockAgentCoreFilesystemMetadata filesystemMetadata = new PlatformDeclaredBedrockAgentCoreFilesystemMetadata();
            if (filesystem.sessionStorage() != null) {
                filesystemMetadata.platformFilesystemType = "SESSION_STORAGE";
                filesystemMetadata.platformMountPath = filesystem.sessionStorage().mountPath();
            } else if (filesystem.s3FilesAccessPoint() != null) {
                filesystemMetadata.platformFilesystemType = "S3_FILES_ACCESS_POINT";
                filesystemMetadata.platformResourceArn = filesystem.s3FilesAccessPoint().accessPointArn();
                filesystemMetadata.platformMountPath = filesystem.s3FilesAccessPoint().mountPath();
            } else if (filesystem.efsAccessPoint() != null) {
                filesystemMetadata.platformFilesystemType = "EFS_ACCESS_POINT";
                filesystemMetadata.platformResourceArn = filesystem.efsAccessPoint().accessPointArn();
                filesystemMetadata.platformMountPath = filesystem.efsAccessPoint().mountPath();
            } else {
                filesystemMetadata.platformFilesystemType = "UNKNOWN";
            }
            deployment.platformFilesystems.add(filesystemMetadata);
        }
    }

    /**
     * Produces one candidate per agent alias, with agent and alias details fetched for every
     * alias; any failure, including one from the configuration builder, becomes an IOException for
     * the whole pass.
     */
    private List<BedrockKnownAgent> listBedrockAgent(BedrockConnection connection, ScanResult sr) throws IOException {
        List<BedrockKnownAgent> bedrockAgentList = new ArrayList<>();
        final int queryTimeout = connection.params.networkSettings.queryTimeoutMS;
        try (BedrockAgentClient bedrockAgentClient = awsClientBrokerService.createBedrockAgentClientBuilder(
                awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), queryTimeout, queryTimeout),
                AWSClientUtils.createRetryStrategy(connection.params.networkSettings),
                Region.of(connection.params.region)
        ).credentialsProvider(connection.getCredentialsProvider(authCtx)).build()) {

            // Drains every page of agent summaries before aliases are listed, so the progress
            // count is complete.
            List<AgentSummary> agents = new ArrayList<>();
            bedrockAgentClient.listAgentsPaginator(ListAgentsRequest.builder().build()).forEach(r -> agents.addAll(r.agentSummaries()));
            sr.reportProgress("Bedrock agent listing returned " + agents.size() + " agent(s); listing aliases");

            // A HashMap keyed by summary, so candidates are produced in no defined order; an agent
            // gets an entry once its first alias page arrives.
            Map<AgentSummary, List<AgentAliasSummary>> aliasesByAgent = new HashMap<>();
            agents.forEach(agentSummary -> {
                bedrockAgentClient.listAgentAliasesPaginator(ListAgentAliasesRequest.builder().agentId(agentSummary.agentId()).build())
                        .forEach(r -> aliasesByAgent.computeIfAbsent(agentSummary, unused -> new ArrayList<>()).addAll(r.agentAliasSummaries()));
            });
            int aliasCount = aliasesByAgent.values().stream().mapToInt(List::size).sum();
            sr.reportProgress("Bedrock agent alias listing returned " + aliasCount + " alias(es); loading details");

            // GetAgent is called once per alias, so an agent with three aliases is fetched three
            // times, each time paired with that alias's details.
            aliasesByAgent.forEach((agentSummary, aliases) -> {
                aliases.forEach(alias -> {
                    Agent agent = bedrockAgentClient.getAgent(GetAgentRequest.builder().agentId(agentSummary.agentId()).build()).agent();
                    AgentAlias agentAlias = bedrockAgentClient.getAgentAlias(GetAgentAliasRequest.builder().agentId(agentSummary.agentId()).agentAliasId(alias.agentAliasId()).build()).agentAlias();

                    BedrockKnownAgent bedrockKnownAgent = new BedrockKnownAgent();
                    bedrockKnownAgent.infrastructureName = infra.name;
                    // Agent "billing" with alias "live" gives the display name "billing:live".
                    bedrockKnownAgent.displayName = agentSummary.agentName() + ":" + alias.agentAliasName();
                    // Agent "A1" with alias "L1" gives the candidate ID "A1-L1".
                    bedrockKnownAgent.id = agentSummary.agentId() + "-" + alias.agentAliasId();
                    bedrockKnownAgent.bedrockRegion = connection.params.region;
                    bedrockKnownAgent.bedrockAgentType = BedrockAgentType.AGENT;
                    bedrockKnownAgent.bedrockAgentId = agentSummary.agentId();
                    bedrockKnownAgent.bedrockAgentArn = agent.agentArn();
                    bedrockKnownAgent.bedrockAgentName = agentSummary.agentName();
                    bedrockKnownAgent.bedrockAgentStatus = agentSummary.agentStatusAsString();
                    // Read from GetAgent rather than the summary, so this is the agent's own
                    // version, which can differ from the version the alias routes to.
                    bedrockKnownAgent.bedrockAgentVersion = agent.agentVersion();
                    bedrockKnownAgent.bedrockAgentAliasId = alias.agentAliasId();
                    bedrockKnownAgent.bedrockAgentAliasArn = agentAlias.agentAliasArn();
                    bedrockKnownAgent.bedrockAgentAliasName = alias.agentAliasName();
                    bedrockKnownAgent.bedrockAgentAliasStatus = alias.agentAliasStatusAsString();
                    bedrockKnownAgent.bedrockAgentAliasInvocationState = agentAlias.aliasInvocationStateAsString();
                    // Records the first routing item's version only; the builder below throws for
                    // an empty routing list, so such an alias fails the pass either way.
                    bedrockKnownAgent.bedrockAgentAliasRoutingVersion = agentAlias.routingConfiguration().isEmpty()
                            ? null
                            : agentAlias.routingConfiguration().get(0).agentVersion();
                    // The builder reads the agent and alias IDs set above on the candidate, so
                    // this call must come after them.
                    bedrockKnownAgent.platformDeclaredConfiguration = buildBedrockAgentPlatformDeclaredConfiguration(bedrockAgentClient, bedrockKnownAgent, agent, agentAlias);

                    bedrockAgentList.add(bedrockKnownAgent);
                });
            });
            return bedrockAgentList;
        } catch (Exception e) {
            throw new IOException("Could not list Bedrock agents in region " + connection.params.region + ". Check that the AWS credentials can access Bedrock Agent APIs and that the configured region is correct.", e);
        }
    }

    /**
     * Builds models and tools for every agent version the alias routes to, then enriches knowledge
     * bases with names and embedding models; any failure throws an IllegalStateException naming
     * the agent and version.
     */
    private PlatformDeclaredBedrockAgentConfiguration buildBedrockAgentPlatformDeclaredConfiguration(
            BedrockAgentClient client,
            BedrockKnownAgent agent,
            Agent agentDetails,
            AgentAlias alias
    ) {
        // Checked before any calls, since models and tools are gathered per routing item and none
        // could be found without one.
        if (alias == null || alias.routingConfiguration() == null || alias.routingConfiguration().isEmpty()) {
            throw new IllegalStateException("Could not identify the active Bedrock routing configuration for agent "
                    + agent.bedrockAgentId + " alias " + agent.bedrockAgentAliasId);
        }
        PlatformDeclaredBedrockAgentConfiguration configuration = new PlatformDeclaredBedrockAgentConfiguration();
        // Agent "A1" with alias "L1" gives the configuration ref "A1:L1".
        configuration.platformConfigurationRef = agent.bedrockAgentId + ":" + agent.bedrockAgentAliasId;
        // Non-blank versions are sorted as strings and joined: items "2" and "DRAFT" give
        // "2,DRAFT", and "10" sorts before "2".
        configuration.platformVersionId = alias.routingConfiguration().stream()
                .map(AgentAliasRoutingConfigurationListItem::agentVersion)
                .filter(StringUtils::isNotBlank)
                .sorted()
                .collect(Collectors.joining(","));
        // One routing target per item, including a provisioned throughput ref when the item has
        // one.
        for (AgentAliasRoutingConfigurationListItem item : alias.routingConfiguration()) {
            PlatformDeclaredBedrockRoutingTarget target = new PlatformDeclaredBedrockRoutingTarget();
            target.platformAgentVersion = item.agentVersion();
            target.platformProvisionedThroughputRef = item.provisionedThroughput();
            configuration.routingTargets.add(target);
        }

        PlatformDeclaredBedrockAgentDeploymentMetadata deployment = new PlatformDeclaredBedrockAgentDeploymentMetadata();
        deployment.platformAliasArn = alias.agentAliasArn();
        deployment.platformAliasStatus = alias.agentAliasStatusAsString();
        deployment.platformAliasInvocationState = alias.aliasInvocationStateAsString();
        configuration.deployment = deployment;

        // One orchestration model per routing item, tagged with that item's version so two routed
        // versions give two model entries.
        for (AgentAliasRoutingConfigurationListItem item : alias.routingConfiguration()) {
            try {
                String foundationModel;
                // For DRAFT the model comes from the GetAgent result passed in, saving a
                // GetAgentVersion call.
                if (BEDROCK_DRAFT_VERSION.equals(item.agentVersion())) {
                    foundationModel = agentDetails.foundationModel();
                } else {
                    AgentVersion version = client.getAgentVersion(GetAgentVersionRequest.builder()
                            .agentId(agent.bedrockAgentId)
                            .agentVersion(item.agentVersion())
                            .build()).agentVersion();
                    foundationModel = version == null ? null : version.foundationModel();
                }
                // A version without a foundation model is an error here, caught below and rethrown
                // with the agent ID and version.
                if (StringUtils.isBlank(foundationModel)) {
                    throw new IllegalStateException("Bedrock agent version has no foundation model");
                }
                PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                model.platformModelRef = foundationModel;
                model.role = PlatformDeclaredAgentModel.Role.ORCHESTRATION;
                model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                model.sourcePlatformAgentRef = item.agentVersion();
                configuration.models.add(model);
            } catch (Exception e) {
                throw new IllegalStateException("Could not collect platform-declared model metadata for Bedrock agent " + agent.bedrockAgentId + " version " + item.agentVersion(), e);
            }
        }

        // Keyed by tool ref and kept in insertion order, so knowledge base lookups below run in
        // the order the tools were found.
        Map<String, AgentKnowledgeBaseSummary> knowledgeBasesByToolRef = new LinkedHashMap<>();
        // Action groups, knowledge bases and collaborators are listed per routed version, so the
        // same resource linked to two versions becomes two tools.
        for (AgentAliasRoutingConfigurationListItem item : alias.routingConfiguration()) {
            try {
                client.listAgentActionGroupsPaginator(ListAgentActionGroupsRequest.builder()
                        .agentId(agent.bedrockAgentId)
                        .agentVersion(item.agentVersion())
                        .build()
                ).forEach(page -> {
                    for (ActionGroupSummary actionGroup : page.actionGroupSummaries()) {
                        // The detail call supplies the executor and schema used to classify the
                        // target; summary values are the fallback when it returns null.
                        AgentActionGroup actionGroupDetails = client.getAgentActionGroup(GetAgentActionGroupRequest.builder()
                                .agentId(agent.bedrockAgentId)
                                .agentVersion(item.agentVersion())
                                .actionGroupId(actionGroup.actionGroupId())
                                .build()).agentActionGroup();
                        PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                        // Version "2" with action group "AG9" gives "2:action-group:AG9".
                        tool.platformToolRef = item.agentVersion() + ":action-group:" + actionGroup.actionGroupId();
                        tool.platformToolName = actionGroupDetails == null
                                ? actionGroup.actionGroupName()
                                : StringUtils.defaultIfBlank(actionGroupDetails.actionGroupName(), actionGroup.actionGroupName());
                        tool.platformToolDescription = actionGroupDetails == null
                                ? actionGroup.description()
                                : StringUtils.defaultIfBlank(actionGroupDetails.description(), actionGroup.description());
                        tool.platformToolType = "ACTION_GROUP";
                        tool.platformToolState = actionGroupDetails == null
                                ? actionGroup.actionGroupStateAsString()
                                : actionGroupDetails.actionGroupStateAsString();
                        PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                        target.platformTargetType = "ACTION_GROUP";
                        target.platformTargetRef = actionGroup.actionGroupId();
                        // Classified by the first match among Lambda executor, custom control,
                        // built-in parent signature, S3 schema, inline schema and function schema;
                        // with no match the type stays "ACTION_GROUP" with the action group ID as
                        // ref.
                        if (actionGroupDetails != null) {
                            if (actionGroupDetails.actionGroupExecutor() != null && StringUtils.isNotBlank(actionGroupDetails.actionGroupExecutor().lambda())) {
                                target.platformTargetType = "LAMBDA";
                                target.platformTargetRef = actionGroupDetails.actionGroupExecutor().lambda();
                            } else if (actionGroupDetails.actionGroupExecutor() != null
                                    && StringUtils.isNotBlank(actionGroupDetails.actionGroupExecutor().customControlAsString())) {
                                target.platformTargetType = "RETURN_CONTROL";
                                target.platformTargetRef = actionGroupDetails.actionGroupExecutor().customControlAsString();
                            } else if (StringUtils.isNotBlank(actionGroupDetails.parentActionSignatureAsString())) {
                                target.platformTargetType = "BUILT_IN";
                                target.platformTargetRef = actionGroupDetails.parentActionSignatureAsString();
                            } else if (actionGroupDetails.apiSchema() != null && actionGroupDetails.apiSchema().s3() != null
                                    && StringUtils.isNoneBlank(actionGroupDetails.apiSchema().s3().s3BucketName(), actionGroupDetails.apiSchema().s3().s3ObjectKey())) {
                                target.platformTargetType = "OPENAPI_S3";
                                target.platformTargetRef = "s3://" + actionGroupDetails.apiSchema().s3().s3BucketName()
                                        + "/" + actionGroupDetails.apiSchema().s3().s3ObjectKey();
                            } else if (actionGroupDetails.apiSchema() != null && StringUtils.isNotBlank(actionGroupDetails.apiSchema().payload())) {
                                // Inline schema and function schema keep the action group ID as
                                // ref, since they have no external location.
                                target.platformTargetType = "OPENAPI_INLINE";
                            } else if (actionGroupDetails.functionSchema() != null) {
                                target.platformTargetType = "FUNCTIONS";
                            }
                        }
                        tool.target = target;
                        configuration.tools.add(tool);
                    }
                });

                client.listAgentKnowledgeBasesPaginator(ListAgentKnowledgeBasesRequest.builder()
                        .agentId(agent.bedrockAgentId)
                        .agentVersion(item.agentVersion())
                        .build()
                ).forEach(page -> {
                    for (AgentKnowledgeBaseSummary knowledgeBase : page.agentKnowledgeBaseSummaries()) {
                        PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                        // Version "2" with knowledge base "KB1" gives "2:knowledge-base:KB1"; the
                        // name starts as the ID and is replaced after GetKnowledgeBase below.
                        tool.platformToolRef = item.agentVersion() + ":knowledge-base:" + knowledgeBase.knowledgeBaseId();
                        tool.platformToolName = knowledgeBase.knowledgeBaseId();
                        tool.platformToolDescription = knowledgeBase.description();
                        tool.platformToolType = "KNOWLEDGE_BASE";
                        tool.platformToolState = knowledgeBase.knowledgeBaseStateAsString();
                        PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                        target.platformTargetType = "KNOWLEDGE_BASE";
                        target.platformTargetRef = knowledgeBase.knowledgeBaseId();
                        tool.target = target;
                        configuration.tools.add(tool);
                        // Remembered for the second pass, so knowledge base details are fetched
                        // once per tool ref after all versions are collected.
                        knowledgeBasesByToolRef.put(tool.platformToolRef, knowledgeBase);
                    }
                });

                // Each collaborator becomes a tool with an agent dependency plus a sub-agent model
                // with its own model dependency.
                client.listAgentCollaboratorsPaginator(ListAgentCollaboratorsRequest.builder()
                        .agentId(agent.bedrockAgentId)
                        .agentVersion(item.agentVersion())
                        .build()
                ).forEach(page -> {
                    for (AgentCollaboratorSummary collaborator : page.agentCollaboratorSummaries()) {
                        AgentCollaborator collaboratorDetails = client.getAgentCollaborator(
                                GetAgentCollaboratorRequest.builder()
                                        .agentId(agent.bedrockAgentId)
                                        .agentVersion(item.agentVersion())
                                        .collaboratorId(collaborator.collaboratorId())
                                        .build()).agentCollaborator();
                        // Without the collaborator's agent ID and version its foundation model
                        // cannot be looked up, so the collaborator is treated as an error.
                        if (collaboratorDetails == null || StringUtils.isAnyBlank(
                                collaboratorDetails.agentId(), collaboratorDetails.agentVersion())) {
                            throw new IllegalStateException("Bedrock collaborator " + collaborator.collaboratorId()
                                    + " has no resolvable agent version");
                        }
                        String collaboratorFoundationModel;
                        // A collaborator on DRAFT is resolved through GetAgent on the
                        // collaborator's own agent ID, mirroring the handling of routing items.
                        if (BEDROCK_DRAFT_VERSION.equals(collaboratorDetails.agentVersion())) {
                            Agent collaboratorDraft = client.getAgent(GetAgentRequest.builder()
                                    .agentId(collaboratorDetails.agentId())
                                    .build()).agent();
                            collaboratorFoundationModel = collaboratorDraft == null
                                    ? null
                                    : collaboratorDraft.foundationModel();
                        } else {
                            AgentVersion collaboratorVersion = client.getAgentVersion(
                                            GetAgentVersionRequest.builder()
                                                    .agentId(collaboratorDetails.agentId())
                                                    .agentVersion(collaboratorDetails.agentVersion())
                                                    .build())
                                    .agentVersion();
                            collaboratorFoundationModel = collaboratorVersion == null
                                    ? null
                                    : collaboratorVersion.foundationModel();
                        }
                        // A collaborator without a model fails the whole version, and through the
                        // wrapper the whole classic agent pass.
                        if (StringUtils.isBlank(collaboratorFoundationModel)) {
                            throw new IllegalStateException("Bedrock collaborator " + collaborator.collaboratorId()
                                    + " has no resolvable foundation model");
                        }
                        PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                        // Version "2" with collaborator "C7" gives "2:collaborator:C7".
                        tool.platformToolRef = item.agentVersion() + ":collaborator:" + collaborator.collaboratorId();
                        tool.platformToolName = collaboratorDetails == null
                                ? collaborator.collaboratorName()
                                : StringUtils.defaultIfBlank(collaboratorDetails.collaboratorName(), collaborator.collaboratorName());
                        tool.platformToolType = "COLLABORATOR";
                        PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                        target.platformTargetType = "AGENT_ALIAS";
                        // Prefers the detail descriptor, then the summary descriptor; the target
                        // ref falls back to the collaborator ID when there is no alias ARN.
                        AgentDescriptor collaboratorTarget = collaboratorDetails == null || collaboratorDetails.agentDescriptor() == null
                                ? collaborator.agentDescriptor()
                                : collaboratorDetails.agentDescriptor();
                        target.platformTargetRef = collaboratorTarget == null
                                ? collaborator.collaboratorId()
                                : StringUtils.defaultIfBlank(collaboratorTarget.aliasArn(), collaborator.collaboratorId());
                        tool.target = target;
                        // The agent dependency copies the target's ref and type, so it points at
                        // the same collaborator alias as the tool target.
                        PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                        dependency.kind = PlatformDeclaredToolDependency.Kind.AGENT;
                        dependency.platformTargetRef = target.platformTargetRef;
                        dependency.platformTargetType = target.platformTargetType;
                        dependency.platformTargetRole = "COLLABORATOR";
                        tool.dependencies.add(dependency);

                        PlatformDeclaredAgentModel collaboratorModel = new PlatformDeclaredAgentModel();
                        collaboratorModel.platformModelRef = collaboratorFoundationModel;
                        collaboratorModel.role = PlatformDeclaredAgentModel.Role.SUB_AGENT;
                        collaboratorModel.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                        collaboratorModel.sourcePlatformToolRef = tool.platformToolRef;
                        // Collaborator agent "B2" at version "5" gives "B2:5", tying the sub-agent
                        // model to the agent version it came from.
                        collaboratorModel.sourcePlatformAgentRef = collaboratorDetails.agentId() + ":" + collaboratorDetails.agentVersion();
                        configuration.models.add(collaboratorModel);
                        // The model dependency names the same foundation model as the sub-agent
                        // model entry, linking tool and model in both directions.
                        PlatformDeclaredToolDependency modelDependency = new PlatformDeclaredToolDependency();
                        modelDependency.kind = PlatformDeclaredToolDependency.Kind.MODEL;
                        modelDependency.platformTargetRef = collaboratorFoundationModel;
                        modelDependency.platformTargetRole = PlatformDeclaredAgentModel.Role.SUB_AGENT.name();
                        tool.dependencies.add(modelDependency);
                        configuration.tools.add(tool);
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException("Could not collect all platform-declared tools for Bedrock agent " + agent.bedrockAgentId + " version " + item.agentVersion(), e);
            }
        }
        // Runs after all versions so every knowledge base tool exists; one GetKnowledgeBase call
        // is made per tool ref, so a knowledge base on two versions is fetched twice.
        for (Map.Entry<String, AgentKnowledgeBaseSummary> entry : knowledgeBasesByToolRef.entrySet()) {
            try {
                KnowledgeBase knowledgeBase = client.getKnowledgeBase(GetKnowledgeBaseRequest.builder()
                        .knowledgeBaseId(entry.getValue().knowledgeBaseId())
                        .build()).knowledgeBase();
                if (knowledgeBase == null) {
                    throw new IllegalStateException("GetKnowledgeBase returned no knowledge base");
                }
                // Only the tool with this entry's ref is updated; blank name or description from
                // the service keeps the earlier value.
                for (PlatformDeclaredAgentTool tool : configuration.tools) {
                    if (StringUtils.equals(tool.platformToolRef, entry.getKey())) {
                        tool.platformToolName = StringUtils.defaultIfBlank(knowledgeBase.name(), tool.platformToolName);
                        tool.platformToolDescription = StringUtils.defaultIfBlank(knowledgeBase.description(), tool.platformToolDescription);
                    }
                }
                // Knowledge bases without a vector configuration or embedding model ARN keep their
                // refreshed name and description but gain no model or dependency.
                if (knowledgeBase.knowledgeBaseConfiguration() == null
                        || knowledgeBase.knowledgeBaseConfiguration().vectorKnowledgeBaseConfiguration() == null
                        || StringUtils.isBlank(knowledgeBase.knowledgeBaseConfiguration().vectorKnowledgeBaseConfiguration().embeddingModelArn())) {
                    continue;
                }
                String embeddingModelArn = knowledgeBase.knowledgeBaseConfiguration().vectorKnowledgeBaseConfiguration().embeddingModelArn();
                // An embedding model is added per tool ref, so knowledge base "KB1" on versions
                // "1" and "2" yields two embedding entries with refs "1:knowledge-base:KB1" and
                // "2:knowledge-base:KB1".
                PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                model.platformModelRef = embeddingModelArn;
                model.role = PlatformDeclaredAgentModel.Role.EMBEDDING;
                model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                model.sourcePlatformToolRef = entry.getKey();
                configuration.models.add(model);
                // The dependency is attached to the matching tool so the embedding model can be
                // traced from the knowledge base that uses it.
                for (PlatformDeclaredAgentTool tool : configuration.tools) {
                    if (StringUtils.equals(tool.platformToolRef, entry.getKey())) {
                        PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                        dependency.kind = PlatformDeclaredToolDependency.Kind.MODEL;
                        dependency.platformTargetRef = embeddingModelArn;
                        dependency.platformTargetRole = PlatformDeclaredAgentModel.Role.EMBEDDING.name();
                        tool.dependencies.add(dependency);
                    }
                }
            } catch (Exception e) {
                // Names the knowledge base and agent in the message; the caller wraps it again
                // into the IOException for the pass.
                throw new IllegalStateException("Could not collect platform-declared dependencies for Bedrock knowledge base "
                        + entry.getValue().knowledgeBaseId() + " used by agent " + agent.bedrockAgentId, e);
            }
        }
        return configuration;
    }
}
