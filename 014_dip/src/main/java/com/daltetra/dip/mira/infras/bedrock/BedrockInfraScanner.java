/*
 * Discovers Bedrock agents in one AWS region and turns each invokable unit into a
 * BedrockKnownAgent candidate for the scan result. scan loads the connection, then runs AgentCore
 * discovery and then Agents Classic discovery. AgentCore discovery handles Harness endpoints first
 * and then runtime endpoints that do not back a Harness. Agents Classic discovery yields one
 * candidate per alias. Each phase hands per-resource work to a bounded thread pool and gathers the
 * results on the calling thread. Each candidate also gets a platform-declared configuration built
 * from detail calls: models, tools, dependencies, deployment metadata and tags. Partial failures
 * become warnings and clear canDetectMissingAgents instead of stopping the scan.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolDependency;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentActionGroupsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentAliasesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentAliasesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentCollaboratorsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentCollaboratorsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentKnowledgeBasesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentKnowledgeBasesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListAgentsResponse;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimeEndpointsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListAgentRuntimesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessEndpointsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessEndpointsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListHarnessesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.ListTagsForResourceRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model.NetworkConfiguration;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Created with the caller's auth context and the infra being scanned. Its only fields are the
 * injected services, the infra and constants. All state for one scan lives in local variables and
 * collections passed between the private methods, so one instance holds nothing that depends on an
 * earlier scan.
 */
public class BedrockInfraScanner extends InfraScanner {
    /**
     * Version label compared against routing and collaborator agent versions. When a version
     * equals it, the foundation model is read from the fetched Agent object instead of through
     * GetAgentVersion.
     */
    private static final String BEDROCK_DRAFT_VERSION = "DRAFT";
    /**
     * Configuration key for the worker count used by all three thread pools. scan reads it with
     * DEFAULT_AGENT_SCAN_THREADS as the fallback and clamps it to at least 1. Each pool then
     * shrinks further to the number of resources it has to process.
     */
    private static final String AGENT_SCAN_THREADS_PARAM = "dku.mira.bedrock.agentScan.maxThreads";
    private static final int DEFAULT_AGENT_SCAN_THREADS = 3;

    /**
     * Ignored resources and warnings are written here as well as being reported through ScanResult
     * progress and the operation's warning list, so the same text appears in both places.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras.bedrock.scanner");

    /**
     * Set by the autowire call at the end of the constructor, not by construction itself. It is
     * used only to load the connection inside scan's read transaction.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Supplies the read transaction in which the connection and its resolved network settings are
     * loaded before any AWS call is made.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Builds the HTTP client, the AgentCore control client and the Agents Classic client. Each
     * listing method creates its own client from it and closes that client when the method
     * returns.
     */
    @Autowired
    private AWSClientBrokerService awsClientBrokerService;

    /**
     * Supplies the connection name loaded in scan and the infrastructure name stamped on every
     * candidate built in any of the three phases.
     */
    private final BedrockMiraInfra infra;

    /**
     * The autowire call comes last, so the injected fields stay null until the constructor has run
     * to its end. Nothing called before that point may use connectionsDAO, transactionService or
     * awsClientBrokerService.
     */
    public BedrockInfraScanner(AuthCtx authCtx, BedrockMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Runs AgentCore discovery before Agents Classic discovery and adds each phase's batch to sr
     * right after that phase returns. Between the steps there are abort checks, so an abort stops
     * the scan before the next phase begins. A missing connection or region throws before any AWS
     * client is built. Failures inside a phase do not propagate; each one becomes a warning, and
     * only interruption, aborts and Errors escape.
     */
    @Override
    public void scan(@NotNull ScanResult sr, @NotNull DamInfraScanResult operationResult) throws Exception {
        BedrockAgentsConnection connection;
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
        // Both the connection and its network settings are read inside one read transaction. Only
        // the resolved objects are used afterwards, so the transaction is already closed when the
        // long-running AWS calls start.
        try(Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockAgentsConnection.class);
            networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        }
        // The retry count is set on the resolved settings before they reach
        // AWSClientUtils.createRetryStrategy in both listing methods. Both the AgentCore client
        // and the Agents Classic client are therefore built from settings that carry this value.
        networkSettings.maxRetries = 8;
        // Region.of is called with this value in both listing methods. A blank region is therefore
        // rejected here with a message naming the connection, before any client or thread pool
        // exists.
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException(String.format("Cannot scan Bedrock resources because connection %s has no AWS region configured. Set the region in the Bedrock connection settings and retry.", connection.name));
        }
        // A configured 0 or a negative value becomes 1, and an unset parameter gives 3. Each phase
        // then uses min(maxThreads, number of resources) workers, with a floor of 1.
        int maxThreads = Math.max(1, DKUApp.getParams().getIntParam(AGENT_SCAN_THREADS_PARAM, DEFAULT_AGENT_SCAN_THREADS));
        // Everything below runs with the scan's log context attached to the current thread, and
        // the context is closed when scanning returns or throws. Worker threads cannot inherit it.
        // Instead, each listing method captures this thread's name and tags worker MDC entries
        // with it.
        try(MiraLogsService.AttachedLogContext ignored = MiraLogsService.appendCurrentThreadLogs(sr.logFile)) {
            sr.throwIfAborted();
            sr.reportProgress("Listing Bedrock AgentCore Harnesses and runtimes in region " + connection.params.region);
            // Returns a list object even when discovery fails, because listBedrockAgentCore turns
            // failures into warnings and clears canDetectMissingAgents. The count reported next
            // can therefore be 0 without the scan failing.
            List<BedrockKnownAgent> agentCoreCandidates = listBedrockAgentCore(connection, networkSettings, sr, operationResult, maxThreads);
            sr.reportProgress("Bedrock AgentCore listing returned " + agentCoreCandidates.size() + " endpoint candidate(s)");
            sr.addCandidates(agentCoreCandidates);
            sr.throwIfAborted();

            sr.reportProgress("Listing Bedrock Agents Classic agents in region " + connection.params.region);
            // Agents Classic discovery uses its own client and its own thread pool. It runs only
            // after the AgentCore pools have fully terminated, so the two phases never run at the
            // same time.
            List<BedrockKnownAgent> agentCandidates = listBedrockAgent(connection, networkSettings, sr, operationResult, maxThreads);
            sr.reportProgress("Bedrock Agents Classic listing returned " + agentCandidates.size() + " alias candidate(s)");
            sr.addCandidates(agentCandidates);
            sr.throwIfAborted();
        }
    }

    /**
     * An agent is the endpoint as it's the "invokable" resource of AgentCore.
     * Runtimes are ignored as they are only the endpoint (plural) support(s).
     * The name is the runtime name followed by the endpoint name.
     * The id is the runtime id followed by the endpoint name.
     */
    private List<BedrockKnownAgent> listBedrockAgentCore(BedrockAgentsConnection connection,
                                                         AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                                                         ScanResult sr,
                                                         DamInfraScanResult operationResult,
                                                         int maxThreads) throws InterruptedException {
        // Written only on the calling thread. Harness candidates are added first; runtime
        // candidates follow as each worker finishes. Across runtimes, the order therefore follows
        // completion order, not the order in which runtimes were listed.
        List<BedrockKnownAgent> bedrockAgentCoreList = new ArrayList<>();
        int queryTimeout = networkSettings.queryTimeoutMS;
        // The client lives for the whole method, and the worker tasks use it too. The inner
        // finally waits until the pool has terminated, so every worker has exited before this
        // try-with-resources closes the client.
        try (BedrockAgentCoreControlClient agentCoreControlClient = awsClientBrokerService.createBedrockAgentCoreControlClientBuilder(
                awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), queryTimeout, queryTimeout, connection.params.trustAnySSLCertificate),
                AWSClientUtils.createRetryStrategy(networkSettings),
                Region.of(connection.params.region)
                ).credentialsProvider(connection.getCredentialsProvider(authCtx))
                .build()) {
            List<AgentRuntime> runtimes = new ArrayList<>();
            sr.reportProgress("Listing Bedrock AgentCore runtimes in region " + connection.params.region);
            // The paginator fetches further pages as the loop advances. If fetching page 3 fails,
            // the runtimes from pages 1 and 2 are kept and processed. Because the list may then be
            // incomplete, the catch switches off missing-agent detection.
            try {
                int pageNumber = 0;
                for (ListAgentRuntimesResponse runtimePage : agentCoreControlClient.listAgentRuntimesPaginator(ListAgentRuntimesRequest.builder().build())) {
                    sr.throwIfAborted();
                    pageNumber++;
                    sr.reportProgress("Bedrock AgentCore runtimes page " + pageNumber + ": " + runtimePage.agentRuntimes().size() + " runtime(s)");
                    runtimes.addAll(runtimePage.agentRuntimes());
                }
            } catch (Exception e) {
                // Interruption and aborts are not turned into warnings here. An
                // InterruptedException is rethrown as is, and throwIfAborted throws when the scan
                // has been aborted. Only genuine listing failures reach the warning below. The
                // same two-step guard comes before every warning in this class.
                if (e instanceof InterruptedException) throw (InterruptedException) e;
                sr.throwIfAborted();
                sr.canDetectMissingAgents = false; // prevent deletion of existing runtimes.
                String warning = "Could not list Bedrock AgentCore runtimes in region " + connection.params.region
                        + ": " + ExceptionUtils.getMessageWithCauses(e) + "; continuing with the available resources";
                operationResult.warnings.add(warning);
                sr.reportProgress("Warning: " + warning);
                logger.warnV(e, "%s", warning);
            }
            sr.reportProgress("Bedrock AgentCore runtime listing returned " + runtimes.size() + " runtime(s); listing endpoints");
            // Index used by the Harness phase to find the runtime behind each Harness endpoint. If
            // the same id is listed twice, the runtime listed last replaces the earlier one.
            Map<String, AgentRuntime> runtimesById = new HashMap<>();
            for (AgentRuntime runtime : runtimes) {
                runtimesById.put(runtime.agentRuntimeId(), runtime);
            }
            // Harness workers and runtime workers call computeIfAbsent on it from pool threads, so
            // it must be a concurrent map. It caches one activation state per runtime ARN across
            // both phases. A runtime reached from several endpoints or Harnesses therefore has its
            // policy read at most once per scan.
            Map<String, PlatformActivationState> activationStatesByRuntimeArn = new ConcurrentHashMap<>();
            // Filled on this thread by the Harness phase's collecting loop and only read later by
            // runtime workers. Those workers are submitted after listBedrockAgentCoreHarnesses has
            // returned and its pool has terminated. That ordering lets a plain HashSet be used
            // here.
            Set<String> harnessRuntimeIds = new HashSet<>();
            // Must run before the runtime tasks below are submitted, because those tasks read
            // harnessRuntimeIds. A runtime that backs a collected Harness endpoint is then not
            // emitted a second time as a runtime candidate.
            bedrockAgentCoreList.addAll(listBedrockAgentCoreHarnesses(agentCoreControlClient, connection.params.region, sr, harnessRuntimeIds, operationResult, runtimesById, activationStatesByRuntimeArn, maxThreads));
            // The progress total is the number of listed runtimes. The collecting loop increments
            // it once per taken future, successful or not, so the bar always reaches its total
            // when the loop completes.
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Scanning Bedrock AgentCore runtimes", runtimes.size(), FutureProgressState.StateUnit.RECORDS)) {
                String scanThreadName = Thread.currentThread().getName();
                // One worker per runtime, up to maxThreads, and never fewer than one so the pool
                // can still be created when nothing was listed. For example, 0 runtimes gives 1
                // worker, 2 runtimes with maxThreads 3 gives 2, and 10 runtimes gives 3.
                int threadCount = Math.max(1, Math.min(maxThreads, runtimes.size()));
                ExecutorService executor = Executors.newFixedThreadPool(threadCount,
                        new ThreadFactoryBuilder().setNameFormat("bedrock-runtime-scan-%d").build());
                // Maps each future back to its runtime id. Futures come out of the completion
                // service in completion order, not submission order, so the id cannot be derived
                // from a counter. The map is also the list of tasks that the finally cancels.
                Map<Future<AgentScanResult>, String> resourcesByFuture = new HashMap<>();
                try {
                    // take() on this service hands back futures in the order their tasks finish. A
                    // slow runtime therefore does not hold up collecting the results of faster
                    // ones.
                    ExecutorCompletionService<AgentScanResult> completionService = new ExecutorCompletionService<>(executor);
                    sr.reportProgress("Collecting Bedrock AgentCore runtimes with up to " + threadCount + " workers");
                    for (AgentRuntime runtime : runtimes) {
                        sr.throwIfAborted();
                        // Each task fills only its own candidate and warning lists and returns
                        // them in an AgentScanResult. It never writes operationResult,
                        // bedrockAgentCoreList or canDetectMissingAgents; the collecting loop
                        // applies the result on the calling thread.
                        Future<AgentScanResult> future = completionService.submit(() -> {
                                // Tags this worker's log events with the scanning thread's name
                                // under that MDC key. The finally removes the entry, so the pooled
                                // thread does not keep it when it runs another runtime's task.
                                MDC.put("__dku_unfiltered", scanThreadName);
                                List<BedrockKnownAgent> taskCandidates = new ArrayList<>();
                                List<String> warnings = new ArrayList<>();
                            // Stays true only when the runtime was not skipped, its endpoints were
                            // listed without error and every endpoint produced a candidate. Any
                            // skip or failure clears it, and the collector then disables
                            // missing-agent detection for the whole scan.
                            boolean complete = true;
                                // Opens a child progress state named after the runtime id for the
                                // duration of this task. Try-with-resources closes it even when
                                // the task throws.
                                try (FutureProgress.AutocloseableFutureProgressState current = FutureProgress.pushAutoCloseableState(runtime.agentRuntimeId())) {
                                    sr.throwIfAborted();
                                    sr.reportProgress("Collecting Bedrock AgentCore runtime " + runtime.agentRuntimeId() + " (status=" + runtime.statusAsString() + ")");
                                // A runtime whose creation failed yields no candidate. It is
                                // counted as incomplete rather than absent, so agents already
                                // known from it are not treated as gone.
                                if ("CREATE_FAILED".equals(runtime.statusAsString())) {
                                    complete = false;
                                    logger.infoV("Ignored Bedrock AgentCore runtime %s in region %s: status=%s",
                                            runtime.agentRuntimeId(), connection.params.region, runtime.statusAsString());
                                } else if (!harnessRuntimeIds.contains(runtime.agentRuntimeId())) {
                                    // Reached only for runtimes not recorded by the Harness phase.
                                    // A runtime that backs a collected Harness endpoint is
                                    // represented by that Harness candidate instead.
                                    List<AgentRuntimeEndpoint> endpoints = new ArrayList<>();
                                    try {
                                        int endpointPageNumber = 0;
                                        for (ListAgentRuntimeEndpointsResponse endpointPage : agentCoreControlClient.listAgentRuntimeEndpointsPaginator(
                                                ListAgentRuntimeEndpointsRequest.builder().agentRuntimeId(runtime.agentRuntimeId()).build())) {
                                            sr.throwIfAborted();
                                            endpointPageNumber++;
                                            sr.reportProgress("Bedrock AgentCore runtime " + runtime.agentRuntimeId() + " endpoints page "
                                                    + endpointPageNumber + ": " + endpointPage.runtimeEndpoints().size() + " endpoint(s)");
                                            endpoints.addAll(endpointPage.runtimeEndpoints());
                                        }
                                    } catch (Exception e) {
                                        // When endpoint listing fails part way, the endpoints from
                                        // earlier pages are still processed below. The runtime is
                                        // marked incomplete, and the warning goes into the task's
                                        // own list rather than straight into operationResult.
                                        if (e instanceof InterruptedException) throw (InterruptedException) e;
                                        sr.throwIfAborted();
                                        complete = false;
                                        String warning = "Could not list endpoints for Bedrock AgentCore runtime " + runtime.agentRuntimeId()
                                                + " in region " + connection.params.region + ": " + ExceptionUtils.getMessageWithCauses(e);
                                        warnings.add(warning);
                                        sr.reportProgress("Warning: " + warning);
                                        logger.warnV(e, "%s", warning);
                                    }
                                    // Resolved for the first endpoint that gets past the status
                                    // check and then reused for the runtime's other endpoints. A
                                    // runtime whose endpoints all failed creation never has its
                                    // policy read.
                                    PlatformActivationState resolvedRuntimeActivationState = null;
                                    for (AgentRuntimeEndpoint endpoint : endpoints) {
                                        sr.throwIfAborted();
                                        // Used only in progress and warning text, with a colon
                                        // between the parts. The candidate id below joins the same
                                        // parts with a hyphen instead.
                                        String endpointRef = runtime.agentRuntimeId() + ":" + endpoint.name();
                                        sr.reportProgress("Loading Bedrock AgentCore runtime endpoint " + endpointRef
                                                + " (status=" + endpoint.statusAsString() + ", liveVersion=" + endpoint.liveVersion() + ")");
                                        // An endpoint that failed creation is skipped without a
                                        // candidate. It still marks the runtime incomplete, so an
                                        // agent built earlier from that endpoint is not treated as
                                        // deleted.
                                        if ("CREATE_FAILED".equals(endpoint.statusAsString())) {
                                            complete = false;
                                            logger.infoV("Ignored Bedrock AgentCore runtime endpoint %s in region %s: status=%s, targetVersion=%s",
                                                    endpointRef, connection.params.region, endpoint.statusAsString(), endpoint.targetVersion());
                                            continue;
                                        }
                                        try {
                                            BedrockKnownAgent bedrockKnownAgent = new BedrockKnownAgent();
                                            bedrockKnownAgent.infrastructureName = infra.name;
                                            // For a runtime "rt-abc" named "support" with an
                                            // endpoint "DEFAULT", this gives the display name
                                            // "support:DEFAULT", the id "rt-abc-DEFAULT" and the
                                            // log group
                                            // "/aws/bedrock-agentcore/runtimes/rt-abc-DEFAULT".
                                            bedrockKnownAgent.displayName = runtime.agentRuntimeName() + ":" + endpoint.name();
                                            bedrockKnownAgent.id = runtime.agentRuntimeId() + "-" + endpoint.name();
                                            bedrockKnownAgent.bedrockRegion = connection.params.region;
                                            bedrockKnownAgent.bedrockAgentType = BedrockKnownAgent.BedrockAgentType.AGENT_CORE;
                                            bedrockKnownAgent.agentCoreKind = BedrockKnownAgent.AgentCoreKind.RUNTIME;
                                            bedrockKnownAgent.agentRuntimeId = runtime.agentRuntimeId();
                                            bedrockKnownAgent.agentRuntimeArn = runtime.agentRuntimeArn();
                                            bedrockKnownAgent.agentRuntimeName = runtime.agentRuntimeName();
                                            bedrockKnownAgent.agentRuntimeEndpointId = endpoint.id();
                                            bedrockKnownAgent.agentRuntimeEndpointArn = endpoint.agentRuntimeEndpointArn();
                                            bedrockKnownAgent.agentRuntimeEndpointName = endpoint.name();
                                            // The runtime id, endpoint id and live version set
                                            // above are preconditions of
                                            // buildAgentCorePlatformDeclaredConfiguration, which
                                            // throws when any of them is blank. They must
                                            // therefore be assigned before the call below.
                                            bedrockKnownAgent.agentRuntimeEndpointLiveVersion = endpoint.liveVersion();
                                            bedrockKnownAgent.logGroupName = "/aws/bedrock-agentcore/runtimes/" + runtime.agentRuntimeId() + "-" + endpoint.name();
                                            // Besides building the configuration, this call
                                            // replaces agentRuntimeArn with the ARN returned by
                                            // GetAgentRuntime when one comes back, and it sets
                                            // agentCoreRuntimeProtocol. A throw here drops only
                                            // this endpoint.
                                            bedrockKnownAgent.platformDeclaredConfiguration = buildAgentCorePlatformDeclaredConfiguration(agentCoreControlClient, bedrockKnownAgent, runtime, endpoint);
                                            if (resolvedRuntimeActivationState == null) {
                                                // Looks up the policy with the ARN from the listed
                                                // runtime summary, not the value that the
                                                // configuration call may just have written onto the
                                                // candidate.
                                                resolvedRuntimeActivationState = getRuntimeActivationState(agentCoreControlClient, runtime.agentRuntimeArn(), activationStatesByRuntimeArn);
                                            }
                                            bedrockKnownAgent.platformActivationState = resolvedRuntimeActivationState;

                                            taskCandidates.add(bedrockKnownAgent);
                                        } catch (Exception e) {
                                            // Any failure while building this endpoint's
                                            // candidate, including a metadata collection error,
                                            // drops just this endpoint and marks the runtime
                                            // incomplete. The warning records the endpoint's
                                            // status, live version and target version together
                                            // with the cause chain.
                                            sr.throwIfAborted();
                                            complete = false;
                                            String warning = "Could not collect Bedrock AgentCore runtime endpoint " + endpointRef
                                                    + " in region " + connection.params.region
                                                    + " (status=" + endpoint.statusAsString()
                                                    + ", liveVersion=" + endpoint.liveVersion()
                                                    + ", targetVersion=" + endpoint.targetVersion()
                                                    + "): " + ExceptionUtils.getMessageWithCauses(e);
                                            warnings.add(warning);
                                            sr.reportProgress("Warning: " + warning);
                                            logger.warnV(e, "%s", warning);
                                        }
                                    }
                                }
                            } finally {
                                MDC.remove("__dku_unfiltered");
                            }
                            // A result is returned even when complete is false, so candidates for
                            // the runtime's healthy endpoints still reach the scan while detection
                            // of missing agents is disabled.
                            return new AgentScanResult(taskCandidates, warnings, complete);
                        });
                        // Registered right after submission. The collecting loop starts only after
                        // every task has been submitted, so each future it takes is already in the
                        // map.
                        resourcesByFuture.put(future, runtime.agentRuntimeId());
                    }
                    // Takes exactly one completed future for each listed runtime. If an abort
                    // check throws while tasks are still being submitted, this loop is never
                    // reached and the finally cancels the tasks already submitted.
                    for (int processed = 0; processed < runtimes.size(); processed++) {
                        sr.throwIfAborted();
                        // Blocks until the next task finishes. An interrupt here propagates as
                        // InterruptedException, and the finally then cancels the remaining tasks.
                        Future<AgentScanResult> future = completionService.take();
                        String resourceId = resourcesByFuture.get(future);
                        try {
                            AgentScanResult result = future.get();
                            bedrockAgentCoreList.addAll(result.candidates());
                            operationResult.warnings.addAll(result.warnings());
                            // One incomplete runtime is enough to disable missing-agent detection
                            // for the whole scan. Its candidates and warnings are still merged
                            // first.
                            if (!result.complete()) {
                                sr.canDetectMissingAgents = false;
                            }
                        } catch (ExecutionException ee) {
                            // A failure that escaped the task's own handlers arrives here wrapped,
                            // for example an exception from an abort check. Interruptions and
                            // Errors are rethrown, an aborted scan is rethrown by throwIfAborted,
                            // and anything else becomes a warning naming the runtime.
                            Throwable cause = ee.getCause();
                            if (cause instanceof InterruptedException) throw (InterruptedException) cause;
                            if (cause instanceof Error) throw (Error) cause;
                            sr.throwIfAborted();
                            sr.canDetectMissingAgents = false; // prevent deletion of continuously failing or unlisted runtimes.
                            String warning = "Could not collect Bedrock AgentCore runtime " + resourceId
                                    + " in region " + connection.params.region + ": " + ExceptionUtils.getMessageWithCauses(cause);
                            operationResult.warnings.add(warning);
                            sr.reportProgress("Warning: " + warning);
                            logger.warnV(cause, "%s", warning);
                        }
                        // Incremented whether the task succeeded or failed, so the progress state
                        // advances once per runtime.
                        progress.increment(1.0);
                        sr.reportProgress("Completed Bedrock AgentCore runtime " + (processed + 1) + "/" + runtimes.size() + ": " + resourceId);
                    }
                } finally {
                    // Also runs after normal completion, when cancelling an already finished
                    // future has no effect. After an abort or error, pending tasks are cancelled
                    // with interruption so workers stop at their next blocking call or abort
                    // check.
                    for (Future<AgentScanResult> future : resourcesByFuture.keySet()) {
                        future.cancel(true);
                    }
                    // Waits in one-second steps until every worker has exited, because workers
                    // still use the client and the shared maps. An interrupt during the wait is
                    // remembered and turned into an abort request so workers stop at their next
                    // throwIfAborted. The interrupt flag is restored after the loop so callers
                    // still see it.
                    executor.shutdownNow();
                    boolean interrupted = false;
                    while (!executor.isTerminated()) {
                        try {
                            executor.awaitTermination(1, TimeUnit.SECONDS);
                        } catch (InterruptedException ie) {
                            interrupted = true;
                            sr.requestAbort();
                            executor.shutdownNow();
                        }
                    }
                    if (interrupted) Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            // Covers client creation and any other failure outside the per-runtime handlers.
            // Candidates already added to bedrockAgentCoreList, such as Harness results, are still
            // returned.
            if (e instanceof InterruptedException) throw (InterruptedException) e;
            sr.throwIfAborted();
            sr.canDetectMissingAgents = false; // prevent deletion of existing agents when AgentCore discovery is unavailable.
            String warning = "Could not discover Bedrock AgentCore resources in region " + connection.params.region
                    + ": " + ExceptionUtils.getMessageWithCauses(e);
            operationResult.warnings.add(warning);
            sr.reportProgress("Warning: " + warning);
            logger.warnV(e, "%s", warning);
        }
        return bedrockAgentCoreList;
    }

    /**
     * A blank ARN returns UNKNOWN without touching the cache. Otherwise the state is computed once
     * per ARN in the shared map. It is DISABLED when BedrockRuntimeInvocationPolicy judges the
     * runtime's policy disabled and ENABLED otherwise. It is UNKNOWN when reading or judging the
     * policy throws, and that UNKNOWN is cached as well, so other endpoints of the same runtime in
     * this scan do not retry the read.
     */
    private PlatformActivationState getRuntimeActivationState(BedrockAgentCoreControlClient agentCoreControlClient,
                                                              String runtimeArn,
                                                              Map<String, PlatformActivationState> activationStatesByRuntimeArn) {
        if (StringUtils.isBlank(runtimeArn)) return PlatformActivationState.UNKNOWN;
        return activationStatesByRuntimeArn.computeIfAbsent(runtimeArn, arn -> {
            try {
                var resourcePolicy = BedrockRuntimeInvocationPolicy.read(agentCoreControlClient, arn);
                return BedrockRuntimeInvocationPolicy.isDisabled(resourcePolicy, arn)
                        ? PlatformActivationState.DISABLED
                        : PlatformActivationState.ENABLED;
            } catch (Exception e) {
                logger.warnV(e, "Could not read platform activation policy for Bedrock Runtime %s", arn);
                return PlatformActivationState.UNKNOWN;
            }
        });
    }

    /**
     * Follows the runtime phase's structure for Harnesses: it lists every Harness, then collects
     * each Harness's endpoints in a worker pool. Besides the returned candidates, it fills
     * harnessRuntimeIds, which the runtime phase reads, and adds policy lookups to
     * activationStatesByRuntimeArn. A Harness candidate borrows runtime ARN, name, endpoint and
     * log group fields from its backing runtime. When that runtime cannot be resolved, the
     * candidate is still returned, just without those fields.
     */
    private List<BedrockKnownAgent> listBedrockAgentCoreHarnesses(BedrockAgentCoreControlClient agentCoreControlClient,
                                                                  String region,
                                                                  ScanResult sr,
                                                                  Set<String> harnessRuntimeIds,
                                                                  DamInfraScanResult operationResult,
                                                                  Map<String, AgentRuntime> runtimesById,
                                                                  Map<String, PlatformActivationState> activationStatesByRuntimeArn,
                                                                  int maxThreads) throws InterruptedException {
        List<HarnessSummary> harnesses = new ArrayList<>();
        try {
            int pageNumber = 0;
            // Same partial paging rule as for runtimes: a failure on a later page keeps the
            // Harnesses already fetched and continues with them.
            for (ListHarnessesResponse harnessPage : agentCoreControlClient.listHarnessesPaginator(ListHarnessesRequest.builder().build())) {
                sr.throwIfAborted();
                pageNumber++;
                sr.reportProgress("Bedrock AgentCore Harnesses page " + pageNumber + ": " + harnessPage.harnesses().size() + " Harness(es)");
                harnesses.addAll(harnessPage.harnesses());
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) throw (InterruptedException) e;
            sr.throwIfAborted();
            sr.canDetectMissingAgents = false; // prevent deletion of unlisted Harness endpoints.
            String warning = "Could not list Bedrock AgentCore Harnesses in region " + region + ": " + ExceptionUtils.getMessageWithCauses(e) + "; continuing with the available resources";
            operationResult.warnings.add(warning);
            sr.reportProgress("Warning: " + warning);
            logger.warnV(e, "%s", warning);
        }

        sr.reportProgress("Bedrock AgentCore Harness listing returned " + harnesses.size() + " Harness(es); listing endpoints");
        List<BedrockKnownAgent> candidates = new ArrayList<>();
        try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Scanning Bedrock AgentCore Harnesses", harnesses.size(), FutureProgressState.StateUnit.RECORDS)) {
            String scanThreadName = Thread.currentThread().getName();
            // Sized exactly like the runtime pool. For example, 5 Harnesses with maxThreads 3
            // gives 3 workers, and no Harnesses gives 1 worker that never receives a task.
            int threadCount = Math.max(1, Math.min(maxThreads, harnesses.size()));
            ExecutorService executor = Executors.newFixedThreadPool(threadCount,
                    new ThreadFactoryBuilder().setNameFormat("bedrock-harness-scan-%d").build());
            Map<Future<AgentScanResult>, String> resourcesByFuture = new HashMap<>();
            try {
                ExecutorCompletionService<AgentScanResult> completionService = new ExecutorCompletionService<>(executor);
                sr.reportProgress("Collecting Bedrock AgentCore Harnesses with up to " + threadCount + " workers");
                for (HarnessSummary harnessSummary : harnesses) {
                    sr.throwIfAborted();
                    // Each task returns its own lists in an AgentScanResult. The backing runtime
                    // ids are not recorded by the task; the collecting loop records them on the
                    // calling thread so that harnessRuntimeIds is only ever written by one thread.
                    Future<AgentScanResult> future = completionService.submit(() -> {
                        MDC.put("__dku_unfiltered", scanThreadName);
                        List<BedrockKnownAgent> taskCandidates = new ArrayList<>();
                        List<String> warnings = new ArrayList<>();
                        boolean complete = true;
                        try (FutureProgress.AutocloseableFutureProgressState current = FutureProgress.pushAutoCloseableState(harnessSummary.harnessId())) {
                            sr.throwIfAborted();
                            sr.reportProgress("Collecting Bedrock AgentCore Harness " + harnessSummary.harnessId() + " (status=" + harnessSummary.statusAsString() + ")");
                            // A Harness whose creation failed gets no endpoint listing at all. It
                            // is marked incomplete so its previously known endpoints are not
                            // treated as deleted.
                            if ("CREATE_FAILED".equals(harnessSummary.statusAsString())) {
                                complete = false;
                                logger.infoV("Ignored Bedrock AgentCore Harness %s in region %s: status=%s",
                                        harnessSummary.harnessId(), region, harnessSummary.statusAsString());
                            } else {
                                List<HarnessEndpoint> endpoints = new ArrayList<>();
                                try {
                                    int endpointPageNumber = 0;
                                    for (ListHarnessEndpointsResponse endpointPage : agentCoreControlClient.listHarnessEndpointsPaginator(
                                            ListHarnessEndpointsRequest.builder().harnessId(harnessSummary.harnessId()).build())) {
                                        sr.throwIfAborted();
                                        endpointPageNumber++;
                                        sr.reportProgress("Bedrock AgentCore Harness " + harnessSummary.harnessId() + " endpoints page "
                                                + endpointPageNumber + ": " + endpointPage.endpoints().size() + " endpoint(s)");
                                        endpoints.addAll(endpointPage.endpoints());
                                    }
                                } catch (Exception e) {
                                    // A failed endpoint listing keeps the endpoints fetched from
                                    // earlier pages and marks the Harness incomplete. The warning
                                    // is added to the task's own list.
                                    if (e instanceof InterruptedException) throw (InterruptedException) e;
                                    sr.throwIfAborted();
                                    complete = false;
                                    String warning = "Could not list endpoints for Bedrock AgentCore Harness " + harnessSummary.harnessId()
                                            + " in region " + region + ": " + ExceptionUtils.getMessageWithCauses(e);
                                    warnings.add(warning);
                                    sr.reportProgress("Warning: " + warning);
                                    logger.warnV(e, "%s", warning);
                                }
                                for (HarnessEndpoint endpoint : endpoints) {
                                    sr.throwIfAborted();
                                    String endpointRef = harnessSummary.harnessId() + ":" + endpoint.endpointName();
                                    sr.reportProgress("Loading Bedrock AgentCore Harness endpoint " + endpointRef
                                            + " (status=" + endpoint.statusAsString() + ", liveVersion=" + endpoint.liveVersion() + ")");
                                    // A failed Harness endpoint is skipped and marks the Harness
                                    // incomplete. The info log includes the failure reason
                                    // returned for it, or the fixed fallback text when that reason
                                    // is blank.
                                    if ("CREATE_FAILED".equals(endpoint.statusAsString())) {
                                        complete = false;
                                        logger.infoV("Ignored Bedrock AgentCore Harness endpoint %s in region %s: status=%s, targetVersion=%s; %s",
                                                endpointRef, region, endpoint.statusAsString(), endpoint.targetVersion(),
                                                StringUtils.defaultIfBlank(endpoint.failureReason(), "No failure reason returned by AWS"));
                                        continue;
                                    }
                                    try {
                                        BedrockKnownAgent candidate = new BedrockKnownAgent();
                                        candidate.infrastructureName = infra.name;
                                        // For a Harness "h1" named "helper" with an endpoint
                                        // "prod", this gives the display name "helper:prod" and
                                        // the id "harness-h1-prod". The prefix distinguishes these
                                        // ids from runtime endpoint ids of the form
                                        // runtimeId-endpointName.
                                        candidate.displayName = harnessSummary.harnessName() + ":" + endpoint.endpointName();
                                        candidate.id = "harness-" + harnessSummary.harnessId() + "-" + endpoint.endpointName();
                                        candidate.bedrockRegion = region;
                                        candidate.bedrockAgentType = BedrockKnownAgent.BedrockAgentType.AGENT_CORE;
                                        candidate.agentCoreKind = BedrockKnownAgent.AgentCoreKind.HARNESS;
                                        // The default for this candidate. It is replaced below by
                                        // a policy lookup unless the backing runtime is known to
                                        // have failed creation.
                                        candidate.platformActivationState = PlatformActivationState.UNKNOWN;
                                        // Besides building the configuration, this call sets
                                        // candidate.agentRuntimeId, agentRuntimeArn and
                                        // agentRuntimeName from the Harness's AgentCore runtime
                                        // environment. The runtime lookup and endpoint matching
                                        // below read those fields, so this call must come first.
                                        candidate.platformDeclaredConfiguration = buildAgentCoreHarnessPlatformDeclaredConfiguration(
                                                agentCoreControlClient, candidate, harnessSummary.harnessId(), endpoint);

                                        // When the Harness declares no runtime environment,
                                        // agentRuntimeId is still null. The HashMap lookup then
                                        // returns null, and the candidate takes the warning path.
                                        AgentRuntime backingRuntime = runtimesById.get(candidate.agentRuntimeId);
                                        if (backingRuntime == null) {
                                            logger.warnV("Could not resolve backing Bedrock AgentCore Runtime %s for Harness endpoint %s. "
                                                            + "The Harness remains in the scan, but its Runtime metrics and interaction logs are unavailable.",
                                                    candidate.agentRuntimeId, candidate.id);
                                        } else {
                                            // Only blank values are filled from the listed
                                            // runtime, so the ARN and name taken from the
                                            // Harness's own runtime environment take precedence.
                                            if (StringUtils.isBlank(candidate.agentRuntimeArn)) candidate.agentRuntimeArn = backingRuntime.agentRuntimeArn();
                                            if (StringUtils.isBlank(candidate.agentRuntimeName)) candidate.agentRuntimeName = backingRuntime.agentRuntimeName();
                                            PlatformDeclaredDeploymentMetadata deploymentMetadata =
                                                    candidate.platformDeclaredConfiguration.deployment;
                                            // The deployment metadata was built by
                                            // buildAgentCoreHarnessPlatformDeclaredConfiguration.
                                            // Adding the runtime's status and version links the
                                            // Harness candidate to the runtime that actually
                                            // executes it.
                                            if (deploymentMetadata instanceof PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment) {
                                                deployment.platformRuntimeStatus = backingRuntime.statusAsString();
                                                deployment.platformRuntimeVersion = backingRuntime.agentRuntimeVersion();
                                            }
                                        }
                                        // The policy lookup is skipped only when the backing
                                        // runtime is known and failed creation. An unresolved
                                        // runtime still attempts the lookup, and if its ARN is
                                        // blank the result is UNKNOWN.
                                        if (backingRuntime == null || !"CREATE_FAILED".equals(backingRuntime.statusAsString())) {
                                            candidate.platformActivationState = getRuntimeActivationState(agentCoreControlClient,
                                                    candidate.agentRuntimeArn, activationStatesByRuntimeArn);
                                        }

                                        // Without a runtime id there is nothing to match, so only
                                        // a log line is written. This adds no operation warning
                                        // and does not clear complete.
                                        if (StringUtils.isBlank(candidate.agentRuntimeId)) {
                                            logger.warnV("Bedrock AgentCore Harness endpoint %s has no backing Runtime identifier. "
                                                            + "The Harness remains in the scan, but its Runtime metrics and interaction logs are unavailable.",
                                                    candidate.id);
                                        } else if (backingRuntime == null || !"CREATE_FAILED".equals(backingRuntime.statusAsString())) {
                                            // Runs for a resolvable runtime id whose runtime is
                                            // unknown or did not fail creation. Any failure in
                                            // this block only adds a warning; the candidate itself
                                            // is kept below.
                                            try {
                                                List<AgentRuntimeEndpoint> runtimeEndpoints = new ArrayList<>();
                                                int runtimeEndpointPageNumber = 0;
                                                // Collects the non-failed endpoints of the backing
                                                // runtime across all pages before matching, so a
                                                // match can come from any page.
                                                for (ListAgentRuntimeEndpointsResponse runtimeEndpointPage : agentCoreControlClient.listAgentRuntimeEndpointsPaginator(
                                                        ListAgentRuntimeEndpointsRequest.builder().agentRuntimeId(candidate.agentRuntimeId).build())) {
                                                    sr.throwIfAborted();
                                                    runtimeEndpointPageNumber++;
                                                    sr.reportProgress("Bedrock AgentCore Harness endpoint " + candidate.id
                                                            + ": backing Runtime " + candidate.agentRuntimeId + " endpoints page "
                                                            + runtimeEndpointPageNumber + ": " + runtimeEndpointPage.runtimeEndpoints().size() + " endpoint(s)");
                                                    for (AgentRuntimeEndpoint runtimeEndpoint : runtimeEndpointPage.runtimeEndpoints()) {
                                                        if (!"CREATE_FAILED".equals(runtimeEndpoint.statusAsString())) {
                                                            runtimeEndpoints.add(runtimeEndpoint);
                                                        }
                                                    }
                                                }
                                                // Picks the runtime endpoint with the Harness
                                                // endpoint's name, else the one named "DEFAULT",
                                                // else the only endpoint if exactly one exists. For
                                                // Harness endpoint "prod": [DEFAULT, staging] gives
                                                // DEFAULT, [staging] gives staging, and [staging,
                                                // qa] gives no match.
                                                AgentRuntimeEndpoint runtimeEndpoint = runtimeEndpoints.stream()
                                                        .filter(value -> endpoint.endpointName().equals(value.name()))
                                                        .findFirst()
                                                        .orElseGet(() -> runtimeEndpoints.stream()
                                                                .filter(value -> "DEFAULT".equals(value.name()))
                                                                .findFirst()
                                                                .orElse(runtimeEndpoints.size() == 1 ? runtimeEndpoints.get(0) : null));
                                                // With no unambiguous match, only a log line is
                                                // written. The candidate is kept without runtime
                                                // endpoint fields or a log group, and it still
                                                // counts as complete.
                                                if (runtimeEndpoint == null) {
                                                    logger.warnV("Could not unambiguously match Bedrock AgentCore Harness endpoint %s to a backing Runtime endpoint for %s. "
                                                            + "The Harness remains in the scan, but its Runtime metrics and interaction logs are unavailable.",
                                                            endpoint.endpointName(), candidate.agentRuntimeId);
                                                } else {
                                                    // Copies the matched runtime endpoint's identity
                                                    // onto the Harness candidate. With runtime "rt1" and
                                                    // endpoint "DEFAULT", the log group becomes
                                                    // "/aws/bedrock-agentcore/runtimes/rt1-DEFAULT".
                                                    candidate.agentRuntimeEndpointId = runtimeEndpoint.id();
                                                    candidate.agentRuntimeEndpointArn = runtimeEndpoint.agentRuntimeEndpointArn();
                                                    candidate.agentRuntimeEndpointName = runtimeEndpoint.name();
                                                    candidate.agentRuntimeEndpointLiveVersion = runtimeEndpoint.liveVersion();
                                                    candidate.logGroupName = "/aws/bedrock-agentcore/runtimes/"
                                                            + candidate.agentRuntimeId + "-" + runtimeEndpoint.name();
                                                    PlatformDeclaredAgentConfiguration declaredConfiguration =
                                                            candidate.platformDeclaredConfiguration;
                                                    // Both type checks succeed when the configuration
                                                    // and deployment came from
                                                    // buildAgentCoreHarnessPlatformDeclaredConfiguration.
                                                    // The endpoint id, status and target version
                                                    // recorded here then describe the runtime endpoint,
                                                    // not the Harness endpoint.
                                                    if (declaredConfiguration instanceof PlatformDeclaredBedrockAgentCoreConfiguration configuration) {
                                                        configuration.platformRuntimeEndpointId = runtimeEndpoint.id();
                                                        PlatformDeclaredDeploymentMetadata configurationDeployment =
                                                                configuration.deployment;
                                                        if (configurationDeployment instanceof PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment) {
                                                            deployment.platformEndpointStatus = runtimeEndpoint.statusAsString();
                                                            deployment.platformEndpointTargetVersion = runtimeEndpoint.targetVersion();
                                                        }
                                                    }
                                                }
                                            } catch (Exception resolveException) {
                                                // Failing to resolve the backing endpoint adds a
                                                // warning but does not clear complete. The Harness
                                                // candidate is still added as fully collected.
                                                if (resolveException instanceof InterruptedException) throw (InterruptedException) resolveException;
                                                sr.throwIfAborted();
                                                String warning = "Could not resolve a backing Runtime endpoint for Bedrock AgentCore Harness endpoint "
                                                        + candidate.id + " in region " + region + ": "
                                                        + ExceptionUtils.getMessageWithCauses(resolveException)
                                                        + ". The Harness remains in the scan, but its Runtime metrics and interaction logs are unavailable.";
                                                warnings.add(warning);
                                                sr.reportProgress("Warning: " + warning);
                                                logger.warnV(resolveException, "%s", warning);
                                            }
                                        }

                                        // Added whether or not the backing runtime and its
                                        // endpoint were resolved. Only a throw from the
                                        // configuration builder or from the code above keeps a
                                        // Harness endpoint out.
                                        taskCandidates.add(candidate);
                                    } catch (Exception collectException) {
                                        // Dropping this endpoint marks the Harness incomplete. The
                                        // warning records the endpoint's status, versions and
                                        // failure reason together with the cause chain.
                                        if (collectException instanceof InterruptedException) throw (InterruptedException) collectException;
                                        sr.throwIfAborted();
                                        complete = false;
                                        String warning = "Could not collect Bedrock AgentCore Harness endpoint " + endpointRef
                                                + " in region " + region
                                                + " (status=" + endpoint.statusAsString()
                                                + ", liveVersion=" + endpoint.liveVersion()
                                                + ", targetVersion=" + endpoint.targetVersion()
                                                + ", failureReason=" + endpoint.failureReason() + "): "
                                                + ExceptionUtils.getMessageWithCauses(collectException);
                                        warnings.add(warning);
                                        sr.reportProgress("Warning: " + warning);
                                        logger.warnV(collectException, "%s", warning);
                                    }
                                }
                            }
                        } finally {
                            MDC.remove("__dku_unfiltered");
                        }
                        return new AgentScanResult(taskCandidates, warnings, complete);
                    });
                    resourcesByFuture.put(future, harnessSummary.harnessId());
                }
                for (int processed = 0; processed < harnesses.size(); processed++) {
                    sr.throwIfAborted();
                    Future<AgentScanResult> future = completionService.take();
                    String resourceId = resourcesByFuture.get(future);
                    try {
                        AgentScanResult result = future.get();
                        candidates.addAll(result.candidates());
                        operationResult.warnings.addAll(result.warnings());
                        if (!result.complete()) sr.canDetectMissingAgents = false;
                        // Only candidates from successful tasks contribute runtime ids. When a
                        // Harness task failed or its endpoint was dropped, its backing runtime is
                        // not recorded and may therefore still appear as a separate runtime
                        // candidate in the next phase.
                        for (BedrockKnownAgent candidate : result.candidates()) {
                            if (StringUtils.isNotBlank(candidate.agentRuntimeId)) harnessRuntimeIds.add(candidate.agentRuntimeId);
                        }
                    } catch (ExecutionException ee) {
                        Throwable cause = ee.getCause();
                        if (cause instanceof InterruptedException) throw (InterruptedException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        sr.throwIfAborted();
                        sr.canDetectMissingAgents = false; // prevent deletion when a Harness endpoint cannot be collected.
                        String warning = "Could not collect Bedrock AgentCore Harness " + resourceId
                                + " in region " + region + ": " + ExceptionUtils.getMessageWithCauses(cause);
                        operationResult.warnings.add(warning);
                        sr.reportProgress("Warning: " + warning);
                        logger.warnV(cause, "%s", warning);
                    }
                    progress.increment(1.0);
                    sr.reportProgress("Completed Bedrock AgentCore Harness " + (processed + 1) + "/" + harnesses.size() + ": " + resourceId);
                }
            } finally {
                // Same shutdown sequence as in the runtime phase. It guarantees that no Harness
                // worker is still running when listBedrockAgentCore goes on to submit the runtime
                // tasks.
                for (Future<AgentScanResult> future : resourcesByFuture.keySet()) {
                    future.cancel(true);
                }
                executor.shutdownNow();
                boolean interrupted = false;
                while (!executor.isTerminated()) {
                    try {
                        executor.awaitTermination(1, TimeUnit.SECONDS);
                    } catch (InterruptedException ie) {
                        interrupted = true;
                        sr.requestAbort();
                        executor.shutdownNow();
                    }
                }
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
        sr.reportProgress("Bedrock AgentCore Harness endpoint listing returned " + candidates.size() + " endpoint(s)");
        return candidates;
    }

    /**
     * Reads the Harness at the endpoint's live version and maps it to a HARNESS configuration
     * whose ref joins the Harness id and endpoint name, for example "h1:prod". It throws
     * IllegalStateException when the id, endpoint name or live version is blank. Every later
     * failure, including a Harness without a declared model, is wrapped in an
     * IllegalStateException naming the Harness and version. As a side effect it copies the runtime
     * environment's id, ARN and name onto the agent.
     */
    private PlatformDeclaredBedrockAgentCoreConfiguration buildAgentCoreHarnessPlatformDeclaredConfiguration(
            BedrockAgentCoreControlClient agentCoreControlClient,
            BedrockKnownAgent agent,
            String harnessId,
            HarnessEndpoint endpoint) {
        if (StringUtils.isAnyBlank(harnessId, endpoint.endpointName(), endpoint.liveVersion())) {
            throw new IllegalStateException("Could not identify the active Bedrock AgentCore Harness configuration for " + harnessId + ":" + endpoint.endpointName());
        }
        PlatformDeclaredBedrockAgentCoreConfiguration configuration = new PlatformDeclaredBedrockAgentCoreConfiguration();
        configuration.platformAgentCoreKind = BedrockKnownAgent.AgentCoreKind.HARNESS;
        configuration.platformConfigurationRef = harnessId + ":" + endpoint.endpointName();
        configuration.platformVersionId = endpoint.liveVersion();
        configuration.platformHarnessId = harnessId;
        configuration.platformHarnessEndpointName = endpoint.endpointName();
        try {
            Harness harness = agentCoreControlClient.getHarness(GetHarnessRequest.builder()
                    .harnessId(harnessId)
                    .harnessVersion(endpoint.liveVersion())
                    .build()).harness();
            // A response without a Harness is treated as a failure. The catch below wraps it, and
            // the caller then drops this endpoint.
            if (harness == null) throw new IllegalStateException("GetHarness returned no Harness");
            configuration.platformName = harness.harnessName();
            // A tag lookup failure does not fail the configuration. collectResourceTags only marks
            // it PARTIAL and lets the remaining fields be collected.
            collectResourceTags(configuration, () -> agentCoreControlClient.listTagsForResource(
                    ListTagsForResourceRequest.builder().resourceArn(harness.arn()).build()).tags());
            // True only when the system prompt field is present and not empty. The prompt's
            // content itself is not recorded.
            configuration.platformHasSystemPrompt = harness.hasSystemPrompt() && !harness.systemPrompt().isEmpty();
            // Tool names are sorted so that the stored order does not depend on the order in which
            // the API returns them.
            configuration.platformAllowedTools.addAll(harness.allowedTools().stream().sorted().toList());
            // When both kinds of memory are configured, the AgentCore memory ARN is preferred over
            // the managed memory ARN.
            if (harness.memory() != null) {
                if (harness.memory().agentCoreMemoryConfiguration() != null) {
                    configuration.platformMemoryRef = harness.memory().agentCoreMemoryConfiguration().arn();
                } else if (harness.memory().managedMemoryConfiguration() != null) {
                    configuration.platformMemoryRef = harness.memory().managedMemoryConfiguration().arn();
                }
            }

            // Produces at most one ORCHESTRATION model, taken from the first non-null provider
            // config in the order Bedrock, OpenAI, Gemini, LiteLLM. A Harness without any model
            // block adds none, which makes the no-model check at the end throw.
            if (harness.model() != null) {
                com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel model = new com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel();
                model.role = com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel.Role.ORCHESTRATION;
                model.selectionMode = com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                model.platformModelTaskType = "LLM_GENERIC_RAW";
                model.platformModelType = "LLM";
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
                    // An unrecognised provider still yields a model, with a synthetic ref and
                    // UNRESOLVED selection. For Harness "h1" at live version "3", the ref is
                    // "unknown:harness-model:h1:3", and the no-model check then passes.
                    model.platformModelRef = "unknown:harness-model:" + harnessId + ":" + endpoint.liveVersion();
                    model.selectionMode = com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel.SelectionMode.UNRESOLVED;
                }
                // A known provider whose model id is blank is not added. If it was the only model,
                // the no-model check at the end throws.
                if (StringUtils.isNotBlank(model.platformModelRef)) {
                    configuration.models.add(model);
                }
            }

            // The index counts every tool, so the refs stay unique even when names repeat or are
            // blank. For live version "5", the first tool named "search" gets the ref
            // "5:tool:0:search".
            int toolIndex = 0;
            for (HarnessTool harnessTool : harness.tools()) {
                com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool tool =
                        new com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool();
                tool.platformToolRef = endpoint.liveVersion() + ":tool:" + (toolIndex++) + ":" + StringUtils.defaultString(harnessTool.name());
                // The display name falls back from the tool name to its type, then to "Unknown
                // tool". The type falls back to "UNKNOWN", and the target copies that type.
                tool.platformToolName = StringUtils.defaultIfBlank(harnessTool.name(), StringUtils.defaultIfBlank(harnessTool.typeAsString(), "Unknown tool"));
                tool.platformToolType = StringUtils.defaultIfBlank(harnessTool.typeAsString(), "UNKNOWN");
                PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                target.platformTargetType = tool.platformToolType;
                if (harnessTool.config() != null) {
                    if (harnessTool.config().remoteMcp() != null) {
                        // The URL is rebuilt from scheme, host, port and path only, which drops
                        // any user info, query and fragment. A port of -1, meaning none was given,
                        // is left out. A malformed URL throws, and that fails the whole
                        // configuration.
                        String remoteMcpUrl = harnessTool.config().remoteMcp().url();
                        if (StringUtils.isNotBlank(remoteMcpUrl)) {
                            URI uri = URI.create(remoteMcpUrl);
                            target.platformTargetRef = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                                    uri.getPath(), null, null).toString();
                        }
                    } else if (harnessTool.config().agentCoreBrowser() != null) {
                        // Browser, gateway and code interpreter tools are identified by their
                        // ARNs. The first config variant that is non-null decides which ARN is
                        // used.
                        target.platformTargetRef = harnessTool.config().agentCoreBrowser().browserArn();
                    } else if (harnessTool.config().agentCoreGateway() != null) {
                        target.platformTargetRef = harnessTool.config().agentCoreGateway().gatewayArn();
                    } else if (harnessTool.config().agentCoreCodeInterpreter() != null) {
                        target.platformTargetRef = harnessTool.config().agentCoreCodeInterpreter().codeInterpreterArn();
                    } else if (harnessTool.config().inlineFunction() != null) {
                        // An inline function has no target ref. Only its description is recorded,
                        // and the target keeps just the tool type.
                        tool.platformToolDescription = harnessTool.config().inlineFunction().description();
                    }
                }
                tool.target = target;
                configuration.tools.add(tool);
            }

            // The index is shared by every skill and every ref within a skill. An AWS_SKILLS entry
            // with two paths takes indices 0 and 1, and the next skill starts at 2.
            int skillIndex = 0;
            for (HarnessSkill skill : harness.skills()) {
                String skillType;
                List<String> skillRefs = new ArrayList<>();
                // The first source present decides the type: path, then S3 URI, then git, then AWS
                // skill paths, with UNKNOWN otherwise. A skill carrying both a path and an S3 URI
                // is therefore recorded as PATH.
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
                        // The git URL is cut down the same way as remote MCP URLs. A blank URL is
                        // replaced by the word "git", and a non-blank sub-path is appended after
                        // "#", for example "…/repo#skills/review".
                        gitRef = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
                    }
                    skillRefs.add(StringUtils.defaultIfBlank(gitRef, "git") + (StringUtils.isBlank(skill.git().path()) ? "" : "#" + skill.git().path()));
                } else if (skill.awsSkills() != null && skill.awsSkills().hasPaths()) {
                    skillType = "AWS_SKILLS";
                    skillRefs.addAll(skill.awsSkills().paths());
                } else {
                    skillType = "UNKNOWN";
                    // An unidentifiable skill still gets a tool entry. Its ref embeds the current
                    // index, so each such skill stays distinct, for example
                    // "unknown:harness-skill:5:2".
                    skillRefs.add("unknown:harness-skill:" + endpoint.liveVersion() + ":" + skillIndex);
                }
                for (String skillRef : skillRefs) {
                    com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool tool =
                            new com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool();
                    // For live version "5", a skill path "skills/review" at index 0 gives the ref
                    // "5:skill:0:skills/review" and the type "SKILL_PATH". The ref is also stored
                    // as the target.
                    tool.platformToolRef = endpoint.liveVersion() + ":skill:" + skillIndex++ + ":" + skillRef;
                    tool.platformToolName = StringUtils.defaultIfBlank(skillRef, "Unknown skill");
                    tool.platformToolType = "SKILL_" + skillType;
                    PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                    target.platformTargetType = tool.platformToolType;
                    target.platformTargetRef = skillRef;
                    tool.target = target;
                    configuration.tools.add(tool);
                }
            }

            PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment =
                    new PlatformDeclaredBedrockAgentCoreDeploymentMetadata();
            deployment.platformHarnessArn = harness.arn();
            deployment.platformHarnessStatus = harness.statusAsString();
            deployment.platformEndpointArn = endpoint.arn();
            deployment.platformEndpointDescription = endpoint.description();
            deployment.platformEndpointStatus = endpoint.statusAsString();
            // Timestamps are stored as epoch milliseconds, with null kept as null when the API
            // returns no time.
            deployment.platformEndpointCreatedAt = endpoint.createdAt() == null ? null
                    : endpoint.createdAt().toEpochMilli();
            deployment.platformEndpointLastUpdatedAt = endpoint.updatedAt() == null ? null
                    : endpoint.updatedAt().toEpochMilli();
            // Whitespace runs are collapsed to single spaces, and anything longer than 512
            // characters is shortened to 512 including the ellipsis. A null reason stays null.
            deployment.platformEndpointFailureReason = StringUtils.abbreviate(
                    StringUtils.normalizeSpace(endpoint.failureReason()), 512);
            deployment.platformExecutionRoleArn = harness.executionRoleArn();
            deployment.platformCreatedAt = harness.createdAt() == null ? null : harness.createdAt().toEpochMilli();
            deployment.platformLastUpdatedAt = harness.updatedAt() == null ? null : harness.updatedAt().toEpochMilli();
            deployment.platformFailureReason = StringUtils.abbreviate(
                    StringUtils.normalizeSpace(harness.failureReason()), 512);
            deployment.platformMaxIterations = harness.maxIterations();
            deployment.platformMaxTokens = harness.maxTokens();
            deployment.platformInvocationTimeoutSeconds = harness.timeoutSeconds();
            // Only environment variable names are kept, sorted; their values are not copied into
            // the deployment metadata.
            deployment.platformEnvironmentVariableNames.addAll(
                    harness.environmentVariables().keySet().stream().sorted().toList());
            // Reported as CUSTOM_JWT whenever a JWT authorizer is configured. Otherwise the
            // configured authorizer type is converted to a string.
            if (harness.authorizerConfiguration() != null) {
                deployment.platformAuthorizationType =
                        harness.authorizerConfiguration().customJWTAuthorizer() == null
                                ? String.valueOf(harness.authorizerConfiguration().type()) : "CUSTOM_JWT";
            }
            if (harness.environmentArtifact() != null && harness.environmentArtifact().containerConfiguration() != null) {
                deployment.platformArtifactRef = harness.environmentArtifact().containerConfiguration().containerUri();
            }
            // This is where the agent gets its runtime id, ARN and name. The caller uses them to
            // look up the backing runtime and its endpoints.
            if (harness.environment() != null && harness.environment().agentCoreRuntimeEnvironment() != null) {
                HarnessAgentCoreRuntimeEnvironment runtimeEnvironment =
                        harness.environment().agentCoreRuntimeEnvironment();
                configuration.platformRuntimeId = runtimeEnvironment.agentRuntimeId();
                deployment.platformRuntimeArn = runtimeEnvironment.agentRuntimeArn();
                agent.agentRuntimeId = runtimeEnvironment.agentRuntimeId();
                agent.agentRuntimeArn = runtimeEnvironment.agentRuntimeArn();
                agent.agentRuntimeName = runtimeEnvironment.agentRuntimeName();
                populateAgentCoreEnvironment(deployment, runtimeEnvironment.networkConfiguration(),
                        runtimeEnvironment.lifecycleConfiguration(), runtimeEnvironment.filesystemConfigurations());
            }
            configuration.deployment = deployment;
            // The check comes after every other field is set, but the catch discards the
            // configuration anyway. A Harness without a usable model therefore produces no
            // candidate.
            if (configuration.models.isEmpty()) {
                throw new IllegalStateException("Bedrock AgentCore Harness " + harnessId + " version "
                        + endpoint.liveVersion() + " has no declared model");
            }
            return configuration;
        } catch (Exception e) {
            // Every failure in the block, including the IllegalStateException thrown for a missing
            // model, is wrapped again with the Harness id and version. The original failure stays
            // available as the cause.
            throw new IllegalStateException("Could not collect platform-declared metadata for Bedrock AgentCore Harness "
                    + harnessId + " version " + endpoint.liveVersion(), e);
        }
    }

    /**
     * Builds the RUNTIME configuration for one runtime endpoint by fetching the endpoint by name
     * and the runtime at the endpoint's live version, the version the endpoint currently serves.
     * The configuration ref joins runtime id and endpoint id, for example "rt1:ep9". It throws on
     * blank identifiers and wraps every later failure, like the Harness builder does. Its side
     * effects on the agent are the ARN refresh and agentCoreRuntimeProtocol.
     */
    private PlatformDeclaredBedrockAgentCoreConfiguration buildAgentCorePlatformDeclaredConfiguration(
            BedrockAgentCoreControlClient agentCoreControlClient,
            BedrockKnownAgent agent,
            AgentRuntime runtimeSummary,
            AgentRuntimeEndpoint endpointSummary) {
        if (StringUtils.isAnyBlank(agent.agentRuntimeId, agent.agentRuntimeEndpointId, agent.agentRuntimeEndpointLiveVersion)) {
            throw new IllegalStateException("Could not identify the active Bedrock AgentCore configuration for runtime "
                    + agent.agentRuntimeId + " endpoint " + agent.agentRuntimeEndpointId + " because its live version is missing");
        }

        PlatformDeclaredBedrockAgentCoreConfiguration configuration =
                new PlatformDeclaredBedrockAgentCoreConfiguration();
        configuration.platformAgentCoreKind = BedrockKnownAgent.AgentCoreKind.RUNTIME;
        configuration.platformConfigurationRef = agent.agentRuntimeId + ":" + agent.agentRuntimeEndpointId;
        configuration.platformVersionId = agent.agentRuntimeEndpointLiveVersion;
        configuration.platformRuntimeId = agent.agentRuntimeId;
        configuration.platformRuntimeEndpointId = agent.agentRuntimeEndpointId;

        try {
            // When the endpoint response is null, the endpoint ARN, status and target version fall
            // back to the listed summary and the agent's fields, and the endpoint's description
            // and timestamps stay null.
            GetAgentRuntimeEndpointResponse endpoint = agentCoreControlClient.getAgentRuntimeEndpoint(
                    GetAgentRuntimeEndpointRequest.builder()
                            .agentRuntimeId(agent.agentRuntimeId)
                            .endpointName(agent.agentRuntimeEndpointName)
                            .build());
            GetAgentRuntimeResponse runtime = agentCoreControlClient.getAgentRuntime(GetAgentRuntimeRequest.builder()
                    .agentRuntimeId(agent.agentRuntimeId)
                    .agentRuntimeVersion(agent.agentRuntimeEndpointLiveVersion)
                    .build());

            PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment =
                    new PlatformDeclaredBedrockAgentCoreDeploymentMetadata();
            deployment.platformRuntimeArn = runtime.agentRuntimeArn();
            // Overwrites the ARN from the listing only when GetAgentRuntime returned one. A blank
            // response leaves the earlier value in place.
            if (StringUtils.isNotBlank(runtime.agentRuntimeArn())) {
                agent.agentRuntimeArn = runtime.agentRuntimeArn();
            }
            deployment.platformEndpointArn = endpoint == null ? agent.agentRuntimeEndpointArn : endpoint.agentRuntimeEndpointArn();
            configuration.platformName = runtime.agentRuntimeName();
            configuration.platformDescription = runtime.description();
            deployment.platformDescription = runtime.description();
            deployment.platformEndpointDescription = endpoint == null ? null : endpoint.description();
            deployment.platformExecutionRoleArn = runtime.roleArn();
            deployment.platformRuntimeStatus = runtime.statusAsString();
            // Taken from the listed runtime summary, whereas the other runtime fields come from
            // the live-version fetch. The two versions can therefore differ.
            deployment.platformRuntimeVersion = runtimeSummary.agentRuntimeVersion();
            deployment.platformEndpointTargetVersion = endpoint == null
                    ? endpointSummary.targetVersion()
                    : endpoint.targetVersion();
            deployment.platformEndpointStatus = endpoint == null
                    ? endpointSummary.statusAsString()
                    : endpoint.statusAsString();
            deployment.platformCreatedAt =
                    runtime.createdAt() == null ? null : runtime.createdAt().toEpochMilli();
            deployment.platformLastUpdatedAt =
                    runtime.lastUpdatedAt() == null ? null : runtime.lastUpdatedAt().toEpochMilli();
            deployment.platformEndpointCreatedAt = endpoint == null || endpoint.createdAt() == null
                    ? null : endpoint.createdAt().toEpochMilli();
            deployment.platformEndpointLastUpdatedAt = endpoint == null || endpoint.lastUpdatedAt() == null
                    ? null : endpoint.lastUpdatedAt().toEpochMilli();
            // Failure reasons are normalised and capped at 512 characters, the same way as in the
            // Harness builder.
            deployment.platformFailureReason = StringUtils.abbreviate(
                    StringUtils.normalizeSpace(runtime.failureReason()), 512);
            deployment.platformEndpointFailureReason = endpoint == null ? null : StringUtils.abbreviate(
                    StringUtils.normalizeSpace(endpoint.failureReason()), 512);
            if (runtime.workloadIdentityDetails() != null) {
                deployment.platformWorkloadIdentityArn = runtime.workloadIdentityDetails().workloadIdentityArn();
            }
            if (runtime.authorizerConfiguration() != null) {
                deployment.platformAuthorizationType =
                        runtime.authorizerConfiguration().customJWTAuthorizer() == null
                                ? String.valueOf(runtime.authorizerConfiguration().type()) : "CUSTOM_JWT";
            }
            // Header names are sorted so that the stored allowlist does not depend on the API's
            // ordering.
            if (runtime.requestHeaderConfiguration() != null) {
                deployment.platformRequestHeaderAllowlist.addAll(
                        runtime.requestHeaderConfiguration().requestHeaderAllowlist().stream().sorted().toList());
            }
            if (runtime.metadataConfiguration() != null) {
                deployment.platformRequireMmdsV2 = runtime.metadataConfiguration().requireMMDSV2();
            }
            populateAgentCoreEnvironment(deployment, runtime.networkConfiguration(),
                    runtime.lifecycleConfiguration(), runtime.filesystemConfigurations());
            // The protocol string is upper-cased and passed to valueOf. A value matching no
            // AgentCoreRuntimeProtocol constant is logged and becomes UNKNOWN, while a blank value
            // or a missing protocol configuration becomes UNKNOWN without a log line.
            if (runtime.protocolConfiguration() != null) {
                deployment.platformProtocol = runtime.protocolConfiguration().serverProtocolAsString();
                if (StringUtils.isBlank(deployment.platformProtocol)) {
                    agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN;
                } else {
                    try {
                        agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.valueOf(
                                deployment.platformProtocol.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        logger.warnV(e, "Unsupported Bedrock AgentCore Runtime protocol %s for runtime %s",
                                deployment.platformProtocol, agent.agentRuntimeId);
                        agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN;
                    }
                }
            } else {
                agent.agentCoreRuntimeProtocol = BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN;
            }
            if (runtime.agentRuntimeArtifact() != null) {
                if (runtime.agentRuntimeArtifact().containerConfiguration() != null) {
                    deployment.platformArtifactRef =
                            runtime.agentRuntimeArtifact().containerConfiguration().containerUri();
                } else if (runtime.agentRuntimeArtifact().codeConfiguration() != null
                        && runtime.agentRuntimeArtifact().codeConfiguration().code() != null
                        && runtime.agentRuntimeArtifact().codeConfiguration().code().s3() != null
                        && StringUtils.isNoneBlank(
                        runtime.agentRuntimeArtifact().codeConfiguration().code().s3().bucket(),
                        runtime.agentRuntimeArtifact().codeConfiguration().code().s3().prefix())) {
                    deployment.platformArtifactRef = "s3://"
                            + runtime.agentRuntimeArtifact().codeConfiguration().code().s3().bucket()
                            + "/" + runtime.agentRuntimeArtifact().codeConfiguration().code().s3().prefix();
                }
                // The code runtime and entry point are recorded whenever a code configuration
                // exists, independently of which artifact ref was chosen above.
                if (runtime.agentRuntimeArtifact().codeConfiguration() != null) {
                    deployment.platformCodeRuntime =
                            runtime.agentRuntimeArtifact().codeConfiguration().runtimeAsString();
                    deployment.platformCodeEntryPoint.addAll(
                            runtime.agentRuntimeArtifact().codeConfiguration().entryPoint());
                }
            }
            deployment.platformEnvironmentVariableNames.addAll(
                    runtime.environmentVariables().keySet().stream().sorted().toList());
            // Tags are fetched only when the runtime has an ARN, and they are copied into the
            // deployment as well. If the fetch fails, the copy holds whatever platformTagValues
            // already contained and the configuration is marked PARTIAL.
            if (StringUtils.isNotBlank(runtime.agentRuntimeArn())) {
                collectResourceTags(configuration, () -> agentCoreControlClient.listTagsForResource(
                        ListTagsForResourceRequest.builder().resourceArn(runtime.agentRuntimeArn()).build()).tags());
                deployment.platformTags.putAll(configuration.platformTagValues);
            }
            configuration.deployment = deployment;
            return configuration;
        } catch (Exception e) {
            // Wraps any failure with the runtime id and live version. The caller turns it into a
            // warning and drops this endpoint's candidate.
            throw new IllegalStateException("Could not collect platform-declared deployment metadata for Bedrock AgentCore runtime "
                    + agent.agentRuntimeId + " version " + agent.agentRuntimeEndpointLiveVersion, e);
        }
    }

    /**
     * Shared by the Harness builder and the runtime builder, so both report network, lifecycle and
     * filesystem settings in the same shape. A null network or lifecycle configuration leaves
     * those fields unset, and the security group and subnet lists are stored sorted.
     */
    private void populateAgentCoreEnvironment(
            PlatformDeclaredBedrockAgentCoreDeploymentMetadata deployment,
            NetworkConfiguration networkConfiguration,
            LifecycleConfiguration lifecycleConfiguration,
            List<FilesystemConfiguration> filesystemConfigurations) {
        if (networkConfiguration != null) {
            deployment.platformNetworkMode = networkConfiguration.networkModeAsString();
            if (networkConfiguration.networkModeConfig() != null) {
                deployment.platformNetworkSecurityGroupIds.addAll(
                        networkConfiguration.networkModeConfig().securityGroups().stream().sorted().toList());
                deployment.platformNetworkSubnetIds.addAll(
                        networkConfiguration.networkModeConfig().subnets().stream().sorted().toList());
            }
        }
        if (lifecycleConfiguration != null) {
            deployment.platformIdleRuntimeSessionTimeoutSeconds = lifecycleConfiguration.idleRuntimeSessionTimeout();
            deployment.platformMaxRuntimeLifetimeSeconds = lifecycleConfiguration.maxLifetime();
        }
        // Adds one metadata entry per filesystem configuration. The first non-null variant decides
        // the type: session storage, then S3 files access point, then EFS access point. An entry
        // with none of these is recorded as UNKNOWN with no path or ARN.
        for (FilesystemConfiguration filesystem : filesystemConfigurations) {
            PlatformDeclaredBedrockAgentCoreFilesystemMetadata filesystemMetadata =
                    new PlatformDeclaredBedrockAgentCoreFilesystemMetadata();
            if (filesystem.sessionStorage() != null) {
                filesystemMetadata.platformFilesystemType = "SESSION_STORAGE";
                filesystemMetadata.platformMountPath = filesystem.sessionStorage().mountPath();
            } else if (filesystem.s3FilesAccessPoint() != null) {
                filesystemMetadata.platformFilesystemType = "S3_FILES_ACCESS_POINT";
                filesystemMetadata.platformResourceArn =
                        filesystem.s3FilesAccessPoint().accessPointArn();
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
     * Has the same two-stage shape as the AgentCore phase, with agents as the unit of work and
     * aliases as the candidates. Each worker lists one agent's aliases, fetches the agent and
     * alias details for each alias and builds one AGENT candidate per alias. Failures become
     * warnings and clear canDetectMissingAgents; only interruption, aborts and Errors propagate.
     */
    private List<BedrockKnownAgent> listBedrockAgent(BedrockAgentsConnection connection,
                                                     AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                                                     ScanResult sr,
                                                     DamInfraScanResult operationResult,
                                                     int maxThreads) throws InterruptedException {
        List<BedrockKnownAgent> bedrockAgentList = new ArrayList<>();
        int queryTimeout = networkSettings.queryTimeoutMS;
        // Built the same way as the AgentCore client and closed only after this method's pool has
        // terminated, because every worker calls it.
        try (BedrockAgentClient bedrockAgentClient = awsClientBrokerService.createBedrockAgentClientBuilder(
                awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), queryTimeout, queryTimeout, connection.params.trustAnySSLCertificate),
                AWSClientUtils.createRetryStrategy(networkSettings),
                Region.of(connection.params.region)
        ).credentialsProvider(connection.getCredentialsProvider(authCtx))
                .build()
        ) {
            List<AgentSummary> agents = new ArrayList<>();
            try {
                int pageNumber = 0;
                // a single request does not return all resources
                for (ListAgentsResponse agentPage : bedrockAgentClient.listAgentsPaginator(ListAgentsRequest.builder().build())) {
                    sr.throwIfAborted();
                    pageNumber++;
                    sr.reportProgress("Bedrock Agents Classic agents page " + pageNumber + ": " + agentPage.agentSummaries().size() + " agent(s)");
                    agents.addAll(agentPage.agentSummaries());
                }
            } catch (Exception e) {
                // Agents listed before a paging failure are still scanned, and missing-agent
                // detection is switched off because the list may be incomplete.
                if (e instanceof InterruptedException) throw (InterruptedException) e;
                sr.throwIfAborted();
                sr.canDetectMissingAgents = false; // prevent deletion of existing agents.
                String warning = "Could not list Bedrock Agents Classic agents in region " + connection.params.region
                        + ": " + ExceptionUtils.getMessageWithCauses(e) + "; continuing with the available resources";
                operationResult.warnings.add(warning);
                sr.reportProgress("Warning: " + warning);
                logger.warnV(e, "%s", warning);
            }

            sr.reportProgress("Bedrock Agents Classic listing returned " + agents.size() + " agent(s); listing aliases");
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Scanning Bedrock Agents Classic agents", agents.size(), FutureProgressState.StateUnit.RECORDS)) {
                String scanThreadName = Thread.currentThread().getName();
                // One worker per agent, up to maxThreads and never fewer than one. For example, 1
                // agent gives 1 worker and 7 agents with the default give 3.
                int threadCount = Math.max(1, Math.min(maxThreads, agents.size()));
                ExecutorService executor = Executors.newFixedThreadPool(threadCount,
                        new ThreadFactoryBuilder().setNameFormat("bedrock-classic-scan-%d").build());
                Map<Future<AgentScanResult>, String> resourcesByFuture = new HashMap<>();
                try {
                    ExecutorCompletionService<AgentScanResult> completionService = new ExecutorCompletionService<>(executor);
                    sr.reportProgress("Collecting Bedrock Agents Classic agents with up to " + threadCount + " workers");
                    for (AgentSummary agent : agents) {
                        sr.throwIfAborted();
                        // A task handles one agent and all of its aliases. Its output goes into
                        // the task's own lists and is merged by the collecting loop on the calling
                        // thread.
                        Future<AgentScanResult> future = completionService.submit(() -> {
                                MDC.put("__dku_unfiltered", scanThreadName);
                                List<BedrockKnownAgent> taskCandidates = new ArrayList<>();
                                List<String> warnings = new ArrayList<>();
                            // Cleared when alias listing fails or any alias cannot be collected.
                            // An agent without any aliases stays complete and simply yields no
                            // candidates.
                            boolean complete = true;
                                try (FutureProgress.AutocloseableFutureProgressState current = FutureProgress.pushAutoCloseableState(agent.agentId())) {
                                    sr.throwIfAborted();
                                    sr.reportProgress("Collecting Bedrock Agents Classic agent " + agent.agentId() + " (status=" + agent.agentStatusAsString() + ")");
                                // Aliases from the pages fetched before a failure are still
                                // processed. The failure marks the agent incomplete.
                                List<AgentAliasSummary> aliases = new ArrayList<>();
                                try {
                                    int aliasPageNumber = 0;
                                    for (ListAgentAliasesResponse aliasPage : bedrockAgentClient.listAgentAliasesPaginator(
                                            ListAgentAliasesRequest.builder().agentId(agent.agentId()).build())) {
                                        sr.throwIfAborted();
                                        aliasPageNumber++;
                                        sr.reportProgress("Bedrock Agents Classic agent " + agent.agentId() + " aliases page "
                                                + aliasPageNumber + ": " + aliasPage.agentAliasSummaries().size() + " alias(es)");
                                        aliases.addAll(aliasPage.agentAliasSummaries());
                                    }
                                } catch (Exception e) {
                                    if (e instanceof InterruptedException) throw (InterruptedException) e;
                                    sr.throwIfAborted();
                                    complete = false;
                                    String warning = "Could not list aliases for Bedrock Agents Classic agent " + agent.agentId()
                                            + " in region " + connection.params.region + ": " + ExceptionUtils.getMessageWithCauses(e);
                                    warnings.add(warning);
                                    sr.reportProgress("Warning: " + warning);
                                    logger.warnV(e, "%s", warning);
                                }
                                for (AgentAliasSummary alias : aliases) {
                                    sr.throwIfAborted();
                                    String aliasRef = agent.agentId() + ":" + alias.agentAliasId();
                                    sr.reportProgress("Loading Bedrock Agents Classic alias " + aliasRef);
                                    try {
                                        // Both detail calls happen inside the per-alias try, so a
                                        // failure in either one drops only this alias and marks
                                        // the agent incomplete.
                                        Agent agentDetails = bedrockAgentClient.getAgent(GetAgentRequest.builder().agentId(agent.agentId()).build()).agent();
                                        AgentAlias agentAlias = bedrockAgentClient.getAgentAlias(GetAgentAliasRequest.builder().agentId(agent.agentId()).agentAliasId(alias.agentAliasId()).build()).agentAlias();
                                        BedrockKnownAgent bedrockKnownAgent = new BedrockKnownAgent();
                                        bedrockKnownAgent.infrastructureName = infra.name;
                                        // For an agent "A1" named "triage" with an alias "Z9"
                                        // named "live", this gives the display name "triage:live"
                                        // and the id "A1-Z9".
                                        bedrockKnownAgent.displayName = agent.agentName() + ":" + alias.agentAliasName();
                                        bedrockKnownAgent.id = agent.agentId() + "-" + alias.agentAliasId();
                                        bedrockKnownAgent.bedrockRegion = connection.params.region;
                                        bedrockKnownAgent.bedrockAgentType = BedrockKnownAgent.BedrockAgentType.AGENT;
                                        bedrockKnownAgent.bedrockAgentId = agent.agentId();
                                        bedrockKnownAgent.bedrockAgentAliasId = alias.agentAliasId();
                                        bedrockKnownAgent.bedrockAgentAliasArn = agentAlias.agentAliasArn();
                                        bedrockKnownAgent.bedrockAgentAliasInvocationState = agentAlias.aliasInvocationStateAsString();
                                        // The invocation state is trimmed and upper-cased before
                                        // matching. " accept_invocations " gives ENABLED,
                                        // REJECT_INVOCATIONS gives DISABLED, and a null or
                                        // unrecognised value gives UNKNOWN.
                                        bedrockKnownAgent.platformActivationState =
                                                switch (StringUtils.upperCase(
                                                StringUtils.trimToEmpty(bedrockKnownAgent.bedrockAgentAliasInvocationState))) {
                                            case "ACCEPT_INVOCATIONS" -> PlatformActivationState.ENABLED;
                                            case "REJECT_INVOCATIONS" -> PlatformActivationState.DISABLED;
                                            default -> PlatformActivationState.UNKNOWN;
                                        };
                                        // Throws when the alias has no routing configuration or
                                        // when any model, tool or knowledge base detail cannot be
                                        // collected. The catch then drops this alias.
                                        bedrockKnownAgent.platformDeclaredConfiguration =
                                                buildBedrockAgentPlatformDeclaredConfiguration(
                                                        bedrockAgentClient, bedrockKnownAgent, agentDetails, agentAlias, sr);
                                        taskCandidates.add(bedrockKnownAgent);
                                    } catch (Exception e) {
                                        // Interruption propagates out of the task. Other failures
                                        // become warnings and mark the agent incomplete.
                                        if (e instanceof InterruptedException) throw (InterruptedException) e;
                                        sr.throwIfAborted();
                                        complete = false;
                                        String warning = "Could not collect Bedrock Agents Classic alias " + aliasRef
                                                + " in region " + connection.params.region + ": "
                                                + ExceptionUtils.getMessageWithCauses(e);
                                        warnings.add(warning);
                                        sr.reportProgress("Warning: " + warning);
                                        logger.warnV(e, "%s", warning);
                                    }
                                }
                                } finally {
                                    MDC.remove("__dku_unfiltered");
                                }
                                return new AgentScanResult(taskCandidates, warnings, complete);
                        });
                        // Registered before the collecting loop starts, so every future it takes
                        // can be mapped back to its agent id.
                        resourcesByFuture.put(future, agent.agentId());
                    }
                    // Collects one completed future per listed agent, in completion order, merging
                    // candidates and warnings on this thread.
                    for (int processed = 0; processed < agents.size(); processed++) {
                        sr.throwIfAborted();
                        Future<AgentScanResult> future = completionService.take();
                        String resourceId = resourcesByFuture.get(future);
                        try {
                            AgentScanResult result = future.get();
                            bedrockAgentList.addAll(result.candidates());
                            operationResult.warnings.addAll(result.warnings());
                            if (!result.complete()) {
                                sr.canDetectMissingAgents = false;
                            }
                        } catch (ExecutionException ee) {
                            // Handled like the AgentCore phases: interruptions and Errors are
                            // rethrown, aborts are rethrown by throwIfAborted, and anything else
                            // becomes a warning naming the agent.
                            Throwable cause = ee.getCause();
                            if (cause instanceof InterruptedException) throw (InterruptedException) cause;
                            if (cause instanceof Error) throw (Error) cause;
                            sr.throwIfAborted();
                            sr.canDetectMissingAgents = false; // prevent deletion of continuously failing or unlisted agents.
                            String warning = "Could not collect Bedrock Agents Classic agent " + resourceId
                                    + " in region " + connection.params.region + ": " + ExceptionUtils.getMessageWithCauses(cause);
                            operationResult.warnings.add(warning);
                            sr.reportProgress("Warning: " + warning);
                            logger.warnV(cause, "%s", warning);
                        }
                        progress.increment(1.0);
                        sr.reportProgress("Completed Bedrock Agents Classic agent " + (processed + 1) + "/" + agents.size() + ": " + resourceId);
                    }
                } finally {
                    // Cancels any pending tasks and waits for every worker to exit before the
                    // client is closed. An interrupt received while waiting is turned into an
                    // abort request and restored afterwards.
                    for (Future<AgentScanResult> future : resourcesByFuture.keySet()) {
                        future.cancel(true);
                    }
                    executor.shutdownNow();
                    boolean interrupted = false;
                    while (!executor.isTerminated()) {
                        try {
                            executor.awaitTermination(1, TimeUnit.SECONDS);
                        } catch (InterruptedException ie) {
                            interrupted = true;
                            sr.requestAbort();
                            executor.shutdownNow();
                        }
                    }
                    if (interrupted) Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            // Covers client creation and any other failure outside the per-agent handlers.
            // Candidates collected so far are still returned to scan.
            if (e instanceof InterruptedException) throw (InterruptedException) e;
            sr.throwIfAborted();
            sr.canDetectMissingAgents = false; // prevent deletion of existing agents when Bedrock Agents discovery is unavailable.
            String warning = "Could not discover Bedrock Agents Classic agents in region " + connection.params.region
                    + ": " + ExceptionUtils.getMessageWithCauses(e) + "; retaining the collected candidates";
            operationResult.warnings.add(warning);
            sr.reportProgress("Warning: " + warning);
            logger.warnV(e, "%s", warning);
        }
        return bedrockAgentList;
    }

    /**
     * Merges the tags returned by fetchTags into configuration.platformTagValues. When the fetch
     * throws, the failure is logged and the configuration is marked PARTIAL with error UNAVAILABLE
     * instead of failing, so the caller keeps all other metadata. The method is static and uses
     * only its arguments and the class logger.
     */
    static void collectResourceTags(PlatformDeclaredAgentConfiguration configuration,
                                    Supplier<Map<String, String>> fetchTags) {
        try {
            configuration.platformTagValues.putAll(fetchTags.get());
        } catch (Exception e) {
            logger.warnV(e, "Could not collect resource tags for %s; retaining the remaining platform metadata", configuration.platformConfigurationRef);
            configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
            configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
        }
    }

    /**
     * Builds the Agents Classic configuration for one alias from its routing configuration. It
     * records one routing target and one ORCHESTRATION model per route, then each routed version's
     * action groups, knowledge bases and collaborators as tools, then each knowledge base's
     * embedding model. Any failure except interruption and abort becomes an IllegalStateException
     * naming the agent and the version or knowledge base, and the caller then drops the alias.
     */
    private PlatformDeclaredBedrockAgentConfiguration buildBedrockAgentPlatformDeclaredConfiguration(
            BedrockAgentClient bedrockAgentClient,
            BedrockKnownAgent bedrockKnownAgent,
            Agent agent,
            AgentAlias alias,
            ScanResult sr
    ) throws InterruptedException {
        // Without routes there is no version to read models or tools from, so the alias cannot be
        // described and is rejected up front.
        if (alias == null || alias.routingConfiguration() == null || alias.routingConfiguration().isEmpty()) {
            throw new IllegalStateException("Could not identify the active Bedrock routing configuration for agent "
                    + bedrockKnownAgent.bedrockAgentId + " alias " + bedrockKnownAgent.bedrockAgentAliasId);
        }

        PlatformDeclaredBedrockAgentConfiguration configuration = new PlatformDeclaredBedrockAgentConfiguration();
        // For agent "A1" and alias "Z9", the ref is "A1:Z9", matching the parts of the candidate
        // id.
        configuration.platformConfigurationRef = bedrockKnownAgent.bedrockAgentId + ":" + bedrockKnownAgent.bedrockAgentAliasId;
        configuration.platformName = agent.agentName();
        configuration.platformDescription = agent.description();
        // Tags are fetched only when the agent has an ARN. A failed fetch marks the configuration
        // PARTIAL but does not drop the alias.
        if (StringUtils.isNotBlank(agent.agentArn())) {
            collectResourceTags(configuration, () -> bedrockAgentClient.listTagsForResource(
                    com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.model.ListTagsForResourceRequest.builder()
                            .resourceArn(agent.agentArn())
                            .build()).tags());
        }
        // Blank versions are skipped, and the rest are sorted as strings and joined with commas.
        // Routes to versions "2" and "10" give "10,2", and a DRAFT route contributes "DRAFT".
        configuration.platformVersionId = alias.routingConfiguration().stream()
                .map(AgentAliasRoutingConfigurationListItem::agentVersion)
                .filter(StringUtils::isNotBlank)
                .sorted()
                .collect(Collectors.joining(","));

        // One routing target per route in route order, including blank versions that the version
        // id skips. Each target records the provisioned throughput reference that goes with it.
        for (AgentAliasRoutingConfigurationListItem route : alias.routingConfiguration()) {
            PlatformDeclaredBedrockRoutingTarget target = new PlatformDeclaredBedrockRoutingTarget();
            target.platformAgentVersion = route.agentVersion();
            target.platformProvisionedThroughputRef = route.provisionedThroughput();
            configuration.routingTargets.add(target);
        }

        PlatformDeclaredBedrockAgentDeploymentMetadata deployment = new PlatformDeclaredBedrockAgentDeploymentMetadata();
        deployment.platformAgentArn = agent.agentArn();
        deployment.platformAgentStatus = agent.agentStatusAsString();
        deployment.platformAgentVersion = agent.agentVersion();
        deployment.platformAliasName = alias.agentAliasName();
        deployment.platformAliasArn = alias.agentAliasArn();
        deployment.platformAliasStatus = alias.agentAliasStatusAsString();
        deployment.platformAliasInvocationState = alias.aliasInvocationStateAsString();
        configuration.deployment = deployment;

        for (AgentAliasRoutingConfigurationListItem route : alias.routingConfiguration()) {
            try {
                String modelIdentifier;
                if (BEDROCK_DRAFT_VERSION.equals(route.agentVersion())) {
                    // The DRAFT version uses the agent-level foundation model of the fetched Agent object.
                    modelIdentifier = agent.foundationModel();
                } else {
                    // A non-draft version has its foundation model read through GetAgentVersion. A
                    // null version object leaves the model blank, and the check below then throws.
                    AgentVersion agentVersion = bedrockAgentClient.getAgentVersion(GetAgentVersionRequest.builder()
                            .agentId(bedrockKnownAgent.bedrockAgentId)
                            .agentVersion(route.agentVersion())
                            .build()).agentVersion();
                    modelIdentifier = agentVersion == null ? null : agentVersion.foundationModel();
                }
                if (StringUtils.isBlank(modelIdentifier)) {
                    throw new IllegalStateException("Bedrock Agents Classic agent version has no foundation model");
                }
                PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                model.platformModelRef = modelIdentifier;
                model.role = PlatformDeclaredAgentModel.Role.ORCHESTRATION;
                model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                // Links the model to the routed version it came from, for example "3" or "DRAFT".
                model.sourcePlatformAgentRef = route.agentVersion();
                configuration.models.add(model);
            } catch (Exception e) {
                throw new IllegalStateException("Could not collect platform-declared model metadata for Bedrock Agents Classic agent "
                        + bedrockKnownAgent.bedrockAgentId + " version " + route.agentVersion(), e);
            }
        }

        // Keyed by tool ref so that each version's use of a knowledge base is resolved separately.
        // A base attached to versions 1 and 2 appears under "1:knowledge-base:kb1" and
        // "2:knowledge-base:kb1". The linked map keeps discovery order for the resolution loop at
        // the end.
        Map<String, AgentKnowledgeBaseSummary> knowledgeBasesByToolRef = new LinkedHashMap<>();
        for (AgentAliasRoutingConfigurationListItem route : alias.routingConfiguration()) {
            try {
                int pageNumber = 0;
                // Lists the action groups of one routed version page by page and fetches each
                // group's details. The summary values serve as fallbacks when the detail call
                // returns no group or blank fields.
                for (ListAgentActionGroupsResponse actionGroupPage : bedrockAgentClient.listAgentActionGroupsPaginator(
                    ListAgentActionGroupsRequest.builder()
                            .agentId(bedrockKnownAgent.bedrockAgentId)
                            .agentVersion(route.agentVersion())
                            .build()
                )) {
                    sr.throwIfAborted();
                    pageNumber++;
                    sr.reportProgress("Bedrock Agents Classic agent " + bedrockKnownAgent.bedrockAgentId + " version "
                            + route.agentVersion() + " action groups page " + pageNumber + ": "
                            + actionGroupPage.actionGroupSummaries().size() + " item(s)");
                    for (ActionGroupSummary summary : actionGroupPage.actionGroupSummaries()) {
                        AgentActionGroup actionGroup = bedrockAgentClient.getAgentActionGroup(GetAgentActionGroupRequest.builder()
                                .agentId(bedrockKnownAgent.bedrockAgentId)
                                .agentVersion(route.agentVersion())
                                .actionGroupId(summary.actionGroupId())
                                .build()).agentActionGroup();
                        PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                        // For version "3" and action group "ag7", the ref is "3:action-group:ag7",
                        // so the same group routed under two versions gets two tools.
                        tool.platformToolRef = route.agentVersion() + ":action-group:" + summary.actionGroupId();
                        tool.platformToolName = actionGroup == null ? summary.actionGroupName()
                                : StringUtils.defaultIfBlank(actionGroup.actionGroupName(), summary.actionGroupName());
                        tool.platformToolDescription = actionGroup == null ? summary.description()
                                : StringUtils.defaultIfBlank(actionGroup.description(), summary.description());
                        tool.platformToolType = "ACTION_GROUP";
                        tool.platformToolState = actionGroup == null ? summary.actionGroupStateAsString()
                                : actionGroup.actionGroupStateAsString();
                        PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                        target.platformTargetType = "ACTION_GROUP";
                        target.platformTargetRef = summary.actionGroupId();
                        if (actionGroup != null) {
                            if (actionGroup.actionGroupExecutor() != null && StringUtils.isNotBlank(actionGroup.actionGroupExecutor().lambda())) {
                                target.platformTargetType = "LAMBDA";
                                target.platformTargetRef = actionGroup.actionGroupExecutor().lambda();
                            } else if (actionGroup.actionGroupExecutor() != null && StringUtils.isNotBlank(actionGroup.actionGroupExecutor().customControlAsString())) {
                                target.platformTargetType = "RETURN_CONTROL";
                                target.platformTargetRef = actionGroup.actionGroupExecutor().customControlAsString();
                            } else if (StringUtils.isNotBlank(actionGroup.parentActionSignatureAsString())) {
                                target.platformTargetType = "BUILT_IN";
                                target.platformTargetRef = actionGroup.parentActionSignatureAsString();
                            } else if (actionGroup.apiSchema() != null && actionGroup.apiSchema().s3() != null
                                    && StringUtils.isNoneBlank(actionGroup.apiSchema().s3().s3BucketName(),
                                    actionGroup.apiSchema().s3().s3ObjectKey())) {
                                target.platformTargetType = "OPENAPI_S3";
                                target.platformTargetRef = "s3://" + actionGroup.apiSchema().s3().s3BucketName()
                                        + "/" + actionGroup.apiSchema().s3().s3ObjectKey();
                            } else if (actionGroup.apiSchema() != null && StringUtils.isNotBlank(actionGroup.apiSchema().payload())) {
                                // An inline schema is only flagged. The target ref remains the
                                // action group id, because the schema payload itself is not
                                // copied.
                                target.platformTargetType = "OPENAPI_INLINE";
                            } else if (actionGroup.functionSchema() != null) {
                                target.platformTargetType = "FUNCTIONS";
                            }
                        }
                        tool.target = target;
                        configuration.tools.add(tool);
                    }
                }
                // Page numbers are reset for each listing, but they are only used in progress
                // messages.
                pageNumber = 0;
                for (ListAgentKnowledgeBasesResponse knowledgeBasePage : bedrockAgentClient.listAgentKnowledgeBasesPaginator(
                        ListAgentKnowledgeBasesRequest.builder()
                                .agentId(bedrockKnownAgent.bedrockAgentId)
                                .agentVersion(route.agentVersion())
                                .build()
                )) {
                    sr.throwIfAborted();
                    pageNumber++;
                    sr.reportProgress("Bedrock Agents Classic agent " + bedrockKnownAgent.bedrockAgentId + " version "
                            + route.agentVersion() + " knowledge bases page " + pageNumber + ": "
                            + knowledgeBasePage.agentKnowledgeBaseSummaries().size() + " item(s)");
                    for (AgentKnowledgeBaseSummary knowledgeBase : knowledgeBasePage.agentKnowledgeBaseSummaries()) {
                        PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                        // The name starts as the knowledge base id. The resolution loop at the end
                        // replaces the name and description with the knowledge base's own when
                        // those are not blank.
                        tool.platformToolRef = route.agentVersion() + ":knowledge-base:" + knowledgeBase.knowledgeBaseId();
                        tool.platformToolName = knowledgeBase.knowledgeBaseId();
                        tool.platformToolDescription = knowledgeBase.description();
                        tool.platformToolType = "KNOWLEDGE_BASE";
                        tool.platformToolState = knowledgeBase.knowledgeBaseStateAsString();
                        PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                        target.platformTargetType = "KNOWLEDGE_BASE";
                        target.platformTargetRef = knowledgeBase.knowledgeBaseId();
                        tool.target = target;
                        configuration.tools.add(tool);
                        knowledgeBasesByToolRef.put(tool.platformToolRef, knowledgeBase);
                    }
                }
                pageNumber = 0;
                for (ListAgentCollaboratorsResponse collaboratorPage : bedrockAgentClient.listAgentCollaboratorsPaginator(
                        ListAgentCollaboratorsRequest.builder()
                                .agentId(bedrockKnownAgent.bedrockAgentId)
                                .agentVersion(route.agentVersion())
                                .build()
                )) {
                    sr.throwIfAborted();
                    pageNumber++;
                    sr.reportProgress("Bedrock Agents Classic agent " + bedrockKnownAgent.bedrockAgentId + " version "
                            + route.agentVersion() + " collaborators page " + pageNumber + ": "
                            + collaboratorPage.agentCollaboratorSummaries().size() + " item(s)");
                    for (AgentCollaboratorSummary collaboratorSummary : collaboratorPage.agentCollaboratorSummaries()) {
                        AgentCollaborator collaborator = bedrockAgentClient.getAgentCollaborator(GetAgentCollaboratorRequest.builder()
                                .agentId(bedrockKnownAgent.bedrockAgentId)
                                .agentVersion(route.agentVersion())
                                .collaboratorId(collaboratorSummary.collaboratorId())
                                .build()).agentCollaborator();
                        // A collaborator without an agent id or version cannot have its model
                        // resolved. It fails the whole configuration, and with it the alias.
                        if (collaborator == null || StringUtils.isAnyBlank(collaborator.agentId(), collaborator.agentVersion())) {
                            throw new IllegalStateException("Bedrock collaborator "
                                    + collaboratorSummary.collaboratorId() + " has no resolvable agent version");
                        }
                        final String collaboratorModel;
                        // A DRAFT collaborator has its model read from its Agent object; any other
                        // version has it read from that version. Either way, a blank result throws
                        // below.
                        if (BEDROCK_DRAFT_VERSION.equals(collaborator.agentVersion())) {
                            Agent collaboratorAgent = bedrockAgentClient.getAgent(GetAgentRequest.builder()
                                    .agentId(collaborator.agentId())
                                    .build()).agent();
                            collaboratorModel = collaboratorAgent == null
                                    ? null : collaboratorAgent.foundationModel();
                        } else {
                            AgentVersion collaboratorVersion = bedrockAgentClient.getAgentVersion(GetAgentVersionRequest.builder()
                                    .agentId(collaborator.agentId())
                                    .agentVersion(collaborator.agentVersion())
                                    .build()).agentVersion();
                            collaboratorModel = collaboratorVersion == null
                                    ? null : collaboratorVersion.foundationModel();
                        }
                        if (StringUtils.isBlank(collaboratorModel)) {
                            throw new IllegalStateException("Bedrock collaborator "
                                    + collaboratorSummary.collaboratorId() + " has no resolvable foundation model");
                        }

                        PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                        tool.platformToolRef = route.agentVersion() + ":collaborator:" + collaboratorSummary.collaboratorId();
                        tool.platformToolName = collaborator == null ? collaboratorSummary.collaboratorName()
                                : StringUtils.defaultIfBlank(collaborator.collaboratorName(), collaboratorSummary.collaboratorName());
                        tool.platformToolType = "COLLABORATOR";
                        PlatformDeclaredBedrockToolTarget target = new PlatformDeclaredBedrockToolTarget();
                        target.platformTargetType = "AGENT_ALIAS";
                        // The alias ARN from the detailed descriptor is preferred over the
                        // summary's. When neither descriptor gives one, the target ref falls back
                        // to the collaborator id.
                        AgentDescriptor descriptor = collaborator != null && collaborator.agentDescriptor() != null
                                ? collaborator.agentDescriptor() : collaboratorSummary.agentDescriptor();
                        target.platformTargetRef = descriptor == null ? collaboratorSummary.collaboratorId()
                                : StringUtils.defaultIfBlank(descriptor.aliasArn(), collaboratorSummary.collaboratorId());
                        tool.target = target;
                        // Each collaborator tool has two dependencies: an AGENT dependency on the
                        // collaborator's alias and a MODEL dependency on its foundation model with
                        // role SUB_AGENT.
                        PlatformDeclaredToolDependency collaboratorDependency = new PlatformDeclaredToolDependency();
                        collaboratorDependency.kind = PlatformDeclaredToolDependency.Kind.AGENT;
                        collaboratorDependency.platformTargetRef = target.platformTargetRef;
                        collaboratorDependency.platformTargetType = target.platformTargetType;
                        collaboratorDependency.platformTargetRole = "COLLABORATOR";
                        tool.dependencies.add(collaboratorDependency);
                        // Collaborator models sit in configuration.models next to the
                        // orchestration models. They are distinguished by the SUB_AGENT role and
                        // by sourcePlatformAgentRef, for example "A2:4" for agent A2 at version 4.
                        PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                        model.platformModelRef = collaboratorModel;
                        model.role = PlatformDeclaredAgentModel.Role.SUB_AGENT;
                        model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                        model.sourcePlatformToolRef = tool.platformToolRef;
                        model.sourcePlatformAgentRef = collaborator.agentId() + ":" + collaborator.agentVersion();
                        configuration.models.add(model);

                        PlatformDeclaredToolDependency modelDependency = new PlatformDeclaredToolDependency();
                        modelDependency.kind = PlatformDeclaredToolDependency.Kind.MODEL;
                        modelDependency.platformTargetRef = collaboratorModel;
                        modelDependency.platformTargetRole = PlatformDeclaredAgentModel.Role.SUB_AGENT.name();
                        tool.dependencies.add(modelDependency);
                        configuration.tools.add(tool);
                    }
                }
            } catch (Exception e) {
                // Any failure while listing or resolving one version's tools fails the whole
                // configuration with the agent id and version attached.
                if (e instanceof InterruptedException) throw (InterruptedException) e;
                sr.throwIfAborted();
                throw new IllegalStateException("Could not collect all platform-declared tools for Bedrock Agents Classic agent "
                        + bedrockKnownAgent.bedrockAgentId + " version " + route.agentVersion(), e);
            }
        }

        // Runs after every route is processed, so all tools are already in configuration.tools.
        // Each entry calls GetKnowledgeBase, even when several entries point to the same knowledge
        // base.
        for (Map.Entry<String, AgentKnowledgeBaseSummary> entry : knowledgeBasesByToolRef.entrySet()) {
            try {
                KnowledgeBase knowledgeBase = bedrockAgentClient.getKnowledgeBase(GetKnowledgeBaseRequest.builder()
                        .knowledgeBaseId(entry.getValue().knowledgeBaseId())
                        .build()).knowledgeBase();
                if (knowledgeBase == null) throw new IllegalStateException("GetKnowledgeBase returned no knowledge base");
                // Updates every tool whose ref matches this entry. Blank values from the knowledge
                // base keep the id-based name and the summary description.
                for (PlatformDeclaredAgentTool tool : configuration.tools) {
                    if (StringUtils.equals(tool.platformToolRef, entry.getKey())) {
                        tool.platformToolName = StringUtils.defaultIfBlank(knowledgeBase.name(), tool.platformToolName);
                        tool.platformToolDescription = StringUtils.defaultIfBlank(knowledgeBase.description(), tool.platformToolDescription);
                    }
                }
                // An embedding model is recorded only for vector knowledge bases with a non-blank
                // embedding model ARN. Other kinds of knowledge base add no model and no
                // dependency.
                if (knowledgeBase.knowledgeBaseConfiguration() != null
                        && knowledgeBase.knowledgeBaseConfiguration().vectorKnowledgeBaseConfiguration() != null
                        && StringUtils.isNotBlank(knowledgeBase.knowledgeBaseConfiguration().vectorKnowledgeBaseConfiguration().embeddingModelArn())) {
                    String embeddingModelArn = knowledgeBase.knowledgeBaseConfiguration()
                            .vectorKnowledgeBaseConfiguration().embeddingModelArn();
                    PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
                    model.platformModelRef = embeddingModelArn;
                    model.role = PlatformDeclaredAgentModel.Role.EMBEDDING;
                    model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
                    model.sourcePlatformToolRef = entry.getKey();
                    configuration.models.add(model);
                    // Each matching tool gets a MODEL dependency with role EMBEDDING pointing to
                    // the same ARN as the model entry added above.
                    for (PlatformDeclaredAgentTool tool : configuration.tools) {
                        if (StringUtils.equals(tool.platformToolRef, entry.getKey())) {
                            PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
                            dependency.kind = PlatformDeclaredToolDependency.Kind.MODEL;
                            dependency.platformTargetRef = embeddingModelArn;
                            dependency.platformTargetRole = PlatformDeclaredAgentModel.Role.EMBEDDING.name();
                            tool.dependencies.add(dependency);
                        }
                    }
                }
            } catch (Exception e) {
                // A knowledge base that cannot be resolved fails the whole configuration, and the
                // caller then drops the alias.
                throw new IllegalStateException("Could not collect platform-declared dependencies for Bedrock knowledge base "
                        + entry.getValue().knowledgeBaseId() + " used by agent " + bedrockKnownAgent.bedrockAgentId, e);
            }
        }
        return configuration;
    }

    /**
     * The unit of work handed from a worker to the collecting thread: the candidates it built, its
     * warnings, and whether everything was collected. A result with complete set to false makes
     * the collector disable missing-agent detection for the scan.
     */
    private record AgentScanResult(List<BedrockKnownAgent> candidates,
                                   List<String> warnings,
                                   boolean complete) {
    }
}
