/*
 * Finds Vertex reasoning engines in Google Cloud projects for one configured infra and reports
 * them as scan candidates, and also previews which projects a scan would cover. Both paths start
 * in resolveScope. It builds the project and organization list from explicit IDs or, when none are
 * set, from every project and organization the connection can see, then gives each project an
 * agent platform status through Cloud Asset Inventory or direct per-project probes. testScope
 * resolves with real direct probes and returns the ScopeTestResult for display. scan resolves
 * without probes, keeps the projects whose status allows scanning, and lists their reasoning
 * engines in a bounded thread pool under a shared rate limiter. All HTTP goes through one request
 * factory built from the infra's connection, and the region must be set before any request is
 * sent.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.AbstractHttpContent;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcpmira.com.google.auth.http.HttpCredentialsAdapter;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

public class VertexInfraScanner extends InfraScanner {
    /**
     * OAuth scope applied in createRequestFactory only when the resolved credentials report that a
     * scope is required.
     */
    private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    /**
     * Service name searched for in Cloud Asset Inventory and matched again inside result names; it
     * also appears in the capability messages shown for each project.
     */
    private static final String AGENT_PLATFORM_SERVICE_NAME = "aiplatform.googleapis.com";
    /**
     * The four status strings below are stored per project in ProjectAgentCapability and in
     * ScopeTestResult.projectAgentCapabilityStatuses. ENABLED means an organization-level Cloud
     * Asset lookup found the service enabled for the project; scan always includes these projects.
     */
    private static final String AGENT_PLATFORM_ENABLED_STATUS = "AGENT_PLATFORM_ENABLED";
    /**
     * Given to projects that could not be judged through an organization lookup and are scanned
     * one by one; scan always includes them.
     */
    private static final String AGENT_PLATFORM_DIRECT_SCAN_STATUS = "AGENT_PLATFORM_DIRECT_SCAN";
    /**
     * The organization lookup succeeded but did not report the service enabled for the project;
     * scan never includes these projects.
     */
    private static final String AGENT_PLATFORM_NOT_ENABLED_STATUS = "AGENT_PLATFORM_NOT_ENABLED";
    /**
     * Default when no capability was recorded or a direct probe failed; scan includes such
     * projects only when projects or organizations are configured explicitly.
     */
    private static final String AGENT_PLATFORM_UNKNOWN_STATUS = "AGENT_PLATFORM_UNKNOWN";
    /**
     * Prefix for the progress state that carries the direct-check warning, so the warning text
     * shows in the progress display while direct checks run.
     */
    private static final String PROGRESS_WARNING_PREFIX = "Warning: ";
    /**
     * Parameter capping worker threads for both the scan and the direct project checks; values
     * under 1 are raised to 1, and a pool never has more threads than projects.
     */
    private static final String PROJECT_SCAN_THREADS_PARAM = "dku.mira.vertex.projectScan.maxThreads";
    private static final int DEFAULT_PROJECT_SCAN_THREADS = 20;
    /**
     * Name under which the rate limiter is requested from RateLimiterRegistry, for both the scan
     * and the direct checks; it is also printed in the wait log lines.
     */
    private static final String PROJECT_SCAN_RATE_LIMITER_NAME = "miraVertexProjectScan";
    /**
     * Permits per second for that limiter. Each project task takes one permit before its first
     * request, so the default of 50 lets about 50 project tasks start per second.
     */
    private static final String PROJECT_SCAN_RATE_LIMIT_PER_SECOND_PARAM =
            "dku.mira.vertex.projectScan.rateLimitPerSecond";
    private static final double DEFAULT_PROJECT_SCAN_RATE_LIMIT_PER_SECOND = 50.0;
    /**
     * Permission tested on each organization scope in broad mode, since
     * listAgentPlatformEnabledProjectIds calls searchAllResources on those scopes; a missing entry
     * becomes a scope error, not a failure.
     */
    private static final List<String> REQUIRED_CLOUD_ASSET_SCOPE_PERMISSIONS = List.of(
            "cloudasset.assets.searchAllResources"
    );
    /**
     * Permissions tested, in broad mode only, on each project found enabled; the second matches
     * the reasoning engines list call that scan makes for each project.
     */
    private static final List<String> REQUIRED_VERTEX_PROJECT_SCAN_PERMISSIONS = List.of(
            "resourcemanager.projects.get",
            "aiplatform.reasoningEngines.list"
    );

    /**
     * Injected by the autowire call in the constructor, so it is null until that call has run;
     * createRequestFactory loads the connection through it.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Injected the same way; its read transaction wraps only the connection lookup.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Infra configuration read throughout: its name for logs, connectionName, region, projectIds
     * and organizationIds. Its lists are normalized on each read and never changed here.
     */
    private final VertexMiraInfra infra;

    /**
     * The superclass keeps authCtx, which is later used for the connection lookup and for
     * credential resolution.
     */
    public VertexInfraScanner(AuthCtx authCtx, VertexMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        // Fills the @Autowired fields of this object; createRequestFactory depends on this having
        // run, so it must stay in the constructor.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Previews the scan scope for display. Resolution runs with direct project probes enabled, so
     * projects without organization coverage are actually queried. Any exception, including a
     * missing region or a failure to build credentials, is logged and answered with
     * testConfiguredScopeOnly plus one error of type infra carrying the full cause chain, so the
     * caller always gets a result instead of an exception.
     */
    public ScopeTestResult testScope() {
        try {
            // Checked first so a missing region fails before any connection or credential work is
            // done.
            validateRegion();
            return resolveScope(createRequestFactory(), true);
        } catch (Exception e) {
            logger.error(String.format("Failed to test Vertex DAM scan scope for infra %s", infra.name), e);
            ScopeTestResult result = testConfiguredScopeOnly();
            addScopeError(result, "infra", infra.name, ExceptionUtils.getMessageWithCauses(e));
            return result;
        }
    }

    /**
     * Resolves scope without direct probes, picks the projects to scan from the resulting
     * statuses, lists each project's reasoning engines in parallel and adds every engine found to
     * result as a candidate. A missing region, or a failure to build the request factory or to
     * resolve scope, throws; a failure in one project is logged and only that project is left out.
     */
    @Override
    public void scan(ScanResult result, DamInfraScanResult operationResult) throws Exception {
        validateRegion();
        logger.infoV(
                "Starting Vertex DAM scan for infra %s (connection=%s, region=%s)",
                infra.name,
                infra.connectionName,
                infra.region
        );
        HttpRequestFactory requestFactory = createRequestFactory();
        // With false, projects needing a direct check are marked DIRECT_SCAN without any request,
        // since the listing below queries them anyway.
        ScopeTestResult scopeTestResult = resolveScope(requestFactory, false);
        List<String> configuredProjectIds = normalizeIds(infra.projectIds);
        List<String> configuredOrganizationIds = normalizeIds(infra.organizationIds);
        // Same rule resolveScope uses for broadScan: no explicit project and no explicit
        // organization after normalization.
        boolean automaticDetection = configuredProjectIds.isEmpty() && configuredOrganizationIds.isEmpty();
        List<String> projectsToScan = new ArrayList<>();
        // projects and projectAgentCapabilityStatuses are filled in lockstep by
        // fillScopeTestResult, so index i names one project's status; the size check treats a
        // missing status as UNKNOWN instead of failing.
        for (int i = 0; i < scopeTestResult.projects.size(); i++) {
            String projectId = scopeTestResult.projects.get(i);
            String status = i < scopeTestResult.projectAgentCapabilityStatuses.size()
                    ? scopeTestResult.projectAgentCapabilityStatuses.get(i)
                    : AGENT_PLATFORM_UNKNOWN_STATUS;
            // Example: in automatic mode with statuses a=ENABLED, b=NOT_ENABLED, c=UNKNOWN and
            // d=DIRECT_SCAN, only a and d are scanned; with any project or organization
            // configured, c is scanned as well. NOT_ENABLED is never scanned.
            if (
                    AGENT_PLATFORM_ENABLED_STATUS.equals(status)
                            || AGENT_PLATFORM_DIRECT_SCAN_STATUS.equals(status)
                            || (!automaticDetection && AGENT_PLATFORM_UNKNOWN_STATUS.equals(status))
            ) {
                projectsToScan.add(projectId);
            }
        }
        logger.infoV(
                "Final Vertex project scan scope for infra %s: automaticDetection=%s, discoveredProjects=%d, scannedProjects=%d, projects=%s",
                infra.name,
                automaticDetection,
                scopeTestResult.projects.size(),
                projectsToScan.size(),
                JSON.log(projectsToScan)
        );
        // Counts only candidates from projects whose listing succeeded; it is read for the
        // completion log.
        int totalAgents = 0;
        // One progress step per selected project; each step is counted in the finally below
        // whether the project succeeded, was skipped or failed.
        try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState(
                "Scanning Vertex projects",
                projectsToScan.size(),
                FutureProgressState.StateUnit.NONE
        )) {
            // With nothing to scan no pool is created, and the scan completes with zero
            // candidates.
            if (!projectsToScan.isEmpty()) {
                // Example: with the default of 20 and 5 projects the pool gets 5 threads; a
                // configured 0 or negative value still yields 1 thread.
                int maxThreads = Math.max(
                        1,
                        DKUApp.getParams().getIntParam(
                                PROJECT_SCAN_THREADS_PARAM,
                                DEFAULT_PROJECT_SCAN_THREADS
                        )
                );
                int threadCount = Math.min(maxThreads, projectsToScan.size());
                // The direct checks request the limiter under the same name, so its rate, not the
                // thread count, bounds how fast project requests start.
                RateLimiter projectScanRateLimiter = getProjectScanRateLimiter();
                logger.infoV(
                        "Scanning Vertex projects for infra %s with %d thread(s), configured max %s=%d, rateLimitPerSecond=%s",
                        infra.name,
                        threadCount,
                        PROJECT_SCAN_THREADS_PARAM,
                        maxThreads,
                        projectScanRateLimiter.getRate()
                );
                // Threads are named vertex-project-scan-N, which sets them apart from the
                // vertex-project-check-N threads of the direct checks.
                ExecutorService executor = Executors.newFixedThreadPool(
                        threadCount,
                        new ThreadFactoryBuilder().setNameFormat("vertex-project-scan-%d").build()
                );
                try {
                    ExecutorCompletionService<List<VertexKnownAgent>> completionService =
                            new ExecutorCompletionService<>(executor);
                    // The completion service hands futures back in completion order, not
                    // submission order, so this map recovers the project ID for each one.
                    Map<Future<List<VertexKnownAgent>>, String> projectIdsByFuture = new LinkedHashMap<>();
                    for (String projectId : projectsToScan) {
                        // Each task pushes a progress state named after its project, waits for a
                        // permit, then lists every page of reasoning engines with collectAgents
                        // true. requestFactory and the limiter are captured by the lambda and
                        // shared by all tasks.
                        Future<List<VertexKnownAgent>> future = completionService.submit(() -> {
                            try (FutureProgress.AutocloseableFutureProgressState ignoredProjectState =
                                         FutureProgress.pushAutoCloseableState(projectId)) {
                                // acquire blocks until a permit is free and returns the seconds
                                // spent waiting, 0 when there was no wait; only actual waits are
                                // logged.
                                double waited = projectScanRateLimiter.acquire();
                                if (waited > 0) {
                                    logger.infoV(
                                            "Waited %.3f seconds before scanning Vertex project %s in infra %s (rate-limited by %s)",
                                            waited,
                                            projectId,
                                            infra.name,
                                            PROJECT_SCAN_RATE_LIMITER_NAME
                                    );
                                }
                                return listProjectAgents(projectId, requestFactory, true);
                            }
                        });
                        projectIdsByFuture.put(future, projectId);
                    }
                    // Takes exactly one finished future per submitted project, so the loop ends
                    // once all have completed; take blocks until the next one is done.
                    for (int i = 0; i < projectsToScan.size(); i++) {
                        Future<List<VertexKnownAgent>> future = completionService.take();
                        String projectId = projectIdsByFuture.get(future);
                        try {
                            List<VertexKnownAgent> projectAgents = future.get();
                            logger.infoV(
                                    "Vertex project %s in infra %s produced %d reasoning engine candidate(s)",
                                    projectId,
                                    infra.name,
                                    projectAgents.size()
                            );
                            totalAgents += projectAgents.size();
                            // Candidates are added from this calling thread only, so the workers
                            // never touch result.
                            result.addCandidates(projectAgents);
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            // Errors from a worker are rethrown unchanged; the finally below still
                            // counts progress, and the outer finally stops the pool.
                            if (cause instanceof Error) {
                                throw (Error) cause;
                            }
                            // A checked or runtime exception is used as it is; any other Throwable
                            // is wrapped so the classification and logging below work on an
                            // Exception.
                            Exception projectException = cause instanceof Exception
                                    ? (Exception) cause
                                    : new RuntimeException(cause);
                            // A disabled API or missing permission is recognized from the message
                            // built in formatVertexReasoningEnginesError and only logged at debug
                            // level; any other failure is logged as an error. Either way the
                            // project adds no candidates and the scan goes on.
                            if (isExpectedVertexReasoningEnginesFailure(projectException)) {
                                logger.debugV(
                                        projectException,
                                        "Skipping Vertex project %s in infra %s: %s",
                                        projectId,
                                        infra.name,
                                        ExceptionUtils.getMessageWithCauses(projectException)
                                );
                                // The finally block still runs on continue, so the progress step
                                // is counted.
                                continue;
                            }
                            logger.error(
                                    String.format(
                                            "Failed to list Vertex reasoning engines for project %s in infra %s, continuing without that project",
                                            projectId,
                                            infra.name
                                    ),
                                    projectException
                            );
                        } finally {
                            FutureProgress.incrementState(1.0);
                        }
                    }
                } finally {
                    // Interrupts tasks still running or waiting for a permit when the loop above
                    // exits early through an Error or an interrupt; after a normal loop every task
                    // has already finished.
                    executor.shutdownNow();
                }
            }
        }
        logger.infoV(
                "Completed Vertex DAM scan for infra %s: scannedProjects=%d, totalCandidates=%d",
                infra.name,
                projectsToScan.size(),
                totalAgents
        );
    }

    /**
     * Builds the HTTP request factory used for every call in this class. It loads the infra's
     * Vertex connection as the current user, resolves its Google credentials, scopes them if
     * needed, and attaches them to a transport that follows the connection's proxy settings. A
     * missing connection, a connection of another type, or a credential failure propagates to the
     * caller.
     */
    private HttpRequestFactory createRequestFactory() throws Exception {
        VertexAIModelDeploymentConnection connection;
        // The read transaction covers only the connection lookup; credential resolution runs after
        // it is closed.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx,
                    infra.connectionName,
                    VertexAIModelDeploymentConnection.class
            );
        }
        // Resolution context for the current user, used both to resolve the stored credentials and
        // to turn them into GoogleCredentials.
        var ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds =
                connection.getFullyResolvedCredentials_fsLike(
                        ctx,
                        ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class
                );
        GoogleCredentials rawCreds = creds.toGoogleCredentials(ctx, connection);
        // Only credentials that report a required scope get the cloud-platform scope; others are
        // used as they are.
        if (rawCreds.createScopedRequired()) {
            rawCreds = rawCreds.createScoped(new String[]{CLOUD_PLATFORM_SCOPE});
        }
        HttpTransport transport = createNetHttpTransport(connection.getProxySettings());
        // Each request built from this factory goes through the credentials adapter, which adds
        // the authorization header from the credentials returned by VertexGoogleCredentialsBridge.
        return transport.createRequestFactory(
                new HttpCredentialsAdapter(VertexGoogleCredentialsBridge.createRefreshableMiraCredentials(rawCreds))
        );
    }

    /**
     * Returns a plain transport when proxySettings is null or has no proxy, a transport with a
     * fixed proxy when the proxy needs no credentials, and otherwise a transport whose connections
     * use the proxy together with a per-connection authenticator.
     */
    private static NetHttpTransport createNetHttpTransport(ProxySettings proxySettings) {
        NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        if (proxySettings != null && proxySettings.hasProxy()) {
            if (proxySettings.hasAuthentication()) {
                // The credentials answer only the proxy's own challenge, on the tunnel's CONNECT
                // request in the schemes that the JVM allows for tunnels, and are never sent to the
                // remote host inside the tunnel.
                final Authenticator proxyAuthenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY
                                ? new PasswordAuthentication(proxySettings.username, proxySettings.password.toCharArray())
                                : null;
                    }
                };
                // With authentication, a custom connection factory opens each connection through
                // the proxy with that authenticator. setProxy alone sends no proxy credentials.
                builder.setConnectionFactory(url -> {
                    HttpURLConnection connection =
                            (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    // The authenticator is set on this connection rather than as the JVM-wide
                    // default, so other connections in the process are not given these
                    // credentials.
                    connection.setAuthenticator(proxyAuthenticator);
                    return connection;
                });
            } else {
                builder.setProxy(proxySettings.getProxy());
            }
        }
        return builder.build();
    }

    /**
     * Throws IllegalArgumentException when the region is null or blank; the trimmed value is
     * discarded here.
     */
    private void validateRegion() {
        getMandatoryRegion();
    }

    /**
     * Trims the configured region and rejects null, empty or whitespace-only values.
     * listProjectAgents calls it again for each project, so the trimmed value is what goes into
     * URLs and agent IDs; example: ' us-central1 ' gives 'us-central1'.
     */
    private String getMandatoryRegion() {
        String region = StringUtils.trim(infra.region);
        if (StringUtils.isBlank(region)) {
            throw new IllegalArgumentException(
                    "Missing Vertex region. Configure a region before testing or scanning Vertex infras."
            );
        }
        return region;
    }

    /**
     * Builds a fallback result from the configured IDs alone, with no network calls: projects and
     * organizations sorted case-insensitively, each project labelled by its own ID and given
     * UNKNOWN status with a fixed message. In automatic mode both lists are empty, so the result
     * holds only the error testScope adds.
     */
    private ScopeTestResult testConfiguredScopeOnly() {
        ScopeTestResult result = new ScopeTestResult();
        List<String> configuredProjectIds = normalizeIds(infra.projectIds);
        List<String> configuredOrganizationIds = normalizeIds(infra.organizationIds);
        configuredProjectIds.sort(String.CASE_INSENSITIVE_ORDER);
        configuredOrganizationIds.sort(String.CASE_INSENSITIVE_ORDER);
        result.projects.addAll(configuredProjectIds);
        result.projectLabels.addAll(configuredProjectIds);
        result.organizations.addAll(configuredOrganizationIds);
        // One status and one message per project keep the four project lists the same length, as
        // fillScopeTestResult does.
        for (int i = 0; i < configuredProjectIds.size(); i++) {
            result.projectAgentCapabilityStatuses.add(AGENT_PLATFORM_UNKNOWN_STATUS);
            result.projectAgentCapabilityMessages.add(
                    "Could not determine whether Agent Platform API is enabled."
            );
        }
        return result;
    }

    /**
     * Returns a new mutable list, so callers may sort it without changing infra. Null gives an
     * empty list; null, empty and whitespace-only entries are dropped and the rest trimmed,
     * keeping order and duplicates. Example: [' p1 ', '', null, 'p2', 'p1'] gives ['p1', 'p2',
     * 'p1'].
     */
    private List<String> normalizeIds(List<String> ids) {
        List<String> normalizedIds = new ArrayList<>();
        if (ids == null) {
            return normalizedIds;
        }
        for (String id : ids) {
            if (StringUtils.isBlank(id)) {
                continue;
            }
            normalizedIds.add(id.trim());
        }
        return normalizedIds;
    }

    /**
     * Works out the project and organization scope and each project's status, recording problems
     * as warnings and errors in the returned result instead of throwing. Order matters: projects
     * are collected before the Cloud Asset permission check and the capability lookup, the lookup
     * finishes before enabled projects are permission-checked, and fillScopeTestResult runs last
     * because it reads the finished capability map. validateDirectProjectAccess decides whether
     * uncovered projects are probed with a real request or only marked DIRECT_SCAN.
     */
    private ScopeTestResult resolveScope(HttpRequestFactory requestFactory, boolean validateDirectProjectAccess) throws Exception {
        ScopeResolution resolution = new ScopeResolution();
        resolution.configuredProjectIds = normalizeIds(infra.projectIds);
        resolution.configuredOrganizationIds = normalizeIds(infra.organizationIds);
        // Broad mode applies only when both normalized lists are empty; a single configured
        // organization turns it off.
        resolution.broadScan = resolution.configuredProjectIds.isEmpty() && resolution.configuredOrganizationIds.isEmpty();
        logger.infoV(
                "Vertex scope resolution input for infra %s: configuredProjects=%s, configuredOrganizations=%s",
                infra.name,
                JSON.log(resolution.configuredProjectIds),
                JSON.log(resolution.configuredOrganizationIds)
        );
        // Only the collection phase runs under this progress state; the later checks push their
        // own states.
        try (FutureProgress.AutocloseableFutureProgressState ignored =
                     FutureProgress.pushAutoCloseableState("Resolving Vertex scan scope")) {
            if (resolution.broadScan) {
                collectBroadScope(requestFactory, resolution);
            } else {
                collectConfiguredScope(requestFactory, resolution);
            }
        }
        // Permission checks run only in broad mode; with explicit IDs no permission is tested in
        // advance.
        if (resolution.broadScan) {
            checkCloudAssetScopePermissions(requestFactory, resolution.getOrganizationCloudAssetScopes(), resolution.result);
        }
        Map<String, ProjectAgentCapability> projectCapabilitiesById = lookupProjectAgentCapabilities(
                requestFactory,
                resolution,
                validateDirectProjectAccess,
                resolution.result
        );
        // These counts only feed the log line below. Example: statuses a=ENABLED, b=NOT_ENABLED,
        // c=DIRECT_SCAN and d=UNKNOWN give enabled 1, Cloud Asset checked 2 and direct 1, while d
        // is counted nowhere.
        Set<String> agentPlatformEnabledProjectIds = new LinkedHashSet<>();
        int cloudAssetCheckedProjects = 0;
        int directCheckProjects = 0;
        for (var entry : projectCapabilitiesById.entrySet()) {
            String status = entry.getValue().status;
            if (AGENT_PLATFORM_ENABLED_STATUS.equals(status)) {
                agentPlatformEnabledProjectIds.add(entry.getKey());
                cloudAssetCheckedProjects++;
            } else if (AGENT_PLATFORM_NOT_ENABLED_STATUS.equals(status)) {
                cloudAssetCheckedProjects++;
            } else if (AGENT_PLATFORM_DIRECT_SCAN_STATUS.equals(status)) {
                directCheckProjects++;
            }
        }
        // Only projects the Cloud Asset lookup found enabled are tested here; projects marked
        // DIRECT_SCAN are not.
        if (resolution.broadScan) {
            checkEnabledProjectScanPermissions(requestFactory, agentPlatformEnabledProjectIds, resolution.result);
        }
        fillScopeTestResult(resolution, projectCapabilitiesById);
        logger.infoV(
                "Resolved Vertex project scan scope for infra %s: discoveredProjects=%d, agentPlatformEnabledProjects=%d, cloudAssetCheckedProjects=%d, directCheckProjects=%d",
                infra.name,
                resolution.result.projects.size(),
                agentPlatformEnabledProjectIds.size(),
                cloudAssetCheckedProjects,
                directCheckProjects
        );
        return resolution.result;
    }

    /**
     * Fills resolution from everything the credentials can see: first every project from an
     * unfiltered project search, then every organization and, for each one, the projects whose
     * parent it is. Each listing failure becomes a scope error and discovery goes on with what it
     * has, so a connection without organization access still yields its directly visible projects.
     * A project seen both ways is kept once because projectIds is a set.
     */
    private void collectBroadScope(HttpRequestFactory requestFactory, ScopeResolution resolution) throws InterruptedException {
        logger.infoV(
                "No Vertex projects or organizations configured for infra %s, scanning all accessible projects and organizations",
                infra.name
        );
        try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                     FutureProgress.pushAutoCloseableState("Listing accessible Vertex projects")) {
            // An empty query adds no query parameter, so the project search is not filtered.
            ResourceSearchResult accessibleProjects = listProjectIds("", requestFactory, "all accessible projects");
            resolution.projectIds.addAll(accessibleProjects.ids);
            logger.infoV(
                    "Accessible Vertex projects returned by unfiltered project search for infra %s: count=%d, projects=%s",
                    infra.name,
                    accessibleProjects.ids.size(),
                    JSON.log(accessibleProjects.ids)
            );
        } catch (Exception e) {
            logger.error(
                    String.format(
                            "Failed to list accessible Vertex projects for infra %s, continuing without accessible project discovery",
                            infra.name
                    ),
                    e
            );
            addScopeError(
                    resolution.result,
                    "projects",
                    "accessible projects",
                    ExceptionUtils.getMessageWithCauses(e)
            );
        }
        try {
            ResourceSearchResult accessibleOrganizations;
            try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                         FutureProgress.pushAutoCloseableState("Listing accessible Vertex organizations")) {
                accessibleOrganizations = listOrganizationIds(requestFactory);
            }
            // Organization labels from the search, such as 'Research (42)', are stored before any
            // project listing, so they are kept even if every per-organization listing fails.
            addOrganizations(resolution, accessibleOrganizations);
            logger.infoV(
                    "Accessible Vertex organizations for infra %s: count=%d, organizations=%s",
                    infra.name,
                    accessibleOrganizations.ids.size(),
                    JSON.log(accessibleOrganizations.ids)
            );
            try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                         FutureProgress.pushAutoCloseableState(
                                 "Listing Vertex projects by organization",
                                 accessibleOrganizations.ids.size(),
                                 FutureProgressState.StateUnit.NONE
                         )) {
                for (String organizationId : accessibleOrganizations.ids) {
                    // The scope entry is created before its projects are listed, so an
                    // organization whose listing fails still has an entry with no projects; its
                    // permissions are still tested, while the capability lookup skips it.
                    OrganizationCloudAssetScope cloudAssetScope =
                            resolution.getOrAddOrganizationCloudAssetScope(organizationId);
                    try {
                        ResourceSearchResult organizationProjects = listProjectIds(
                                "parent=organizations/" + organizationId,
                                requestFactory,
                                "organization " + organizationId
                        );
                        // The same projects go into the overall set and into the organization's
                        // own scope, so lookupProjectAgentCapabilities can tell projects covered
                        // by an organization lookup from those needing a direct check.
                        resolution.projectIds.addAll(organizationProjects.ids);
                        cloudAssetScope.projectIds.addAll(organizationProjects.ids);
                        cloudAssetScope.projectIdsByCloudAssetReference.putAll(organizationProjects.idsByCloudAssetReference);
                        logger.infoV(
                                "Accessible Vertex projects for organization %s in infra %s: count=%d, projects=%s",
                                organizationId,
                                infra.name,
                                organizationProjects.ids.size(),
                                JSON.log(organizationProjects.ids)
                        );
                    } catch (Exception e) {
                        logger.error(
                                String.format(
                                        "Failed to list Vertex projects for organization %s in infra %s, continuing without that organization scope",
                                        organizationId,
                                        infra.name
                                ),
                                e
                        );
                        addScopeError(
                                resolution.result,
                                "organization",
                                organizationId,
                                ExceptionUtils.getMessageWithCauses(e)
                        );
                    } finally {
                        FutureProgress.incrementState(1.0);
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interruption is rethrown instead of being recorded as a scope error, so a
            // cancelled resolution stops here.
            throw e;
        } catch (Exception e) {
            logger.error(
                    String.format(
                            "Failed to list accessible Vertex organizations for infra %s, continuing without organization discovery",
                            infra.name
                    ),
                    e
            );
            addScopeError(
                    resolution.result,
                    "organizations",
                    "accessible organizations",
                    ExceptionUtils.getMessageWithCauses(e)
            );
        }
    }

    /**
     * Builds the scope from explicit IDs: the configured organizations with resolved labels, the
     * configured projects, and every project whose parent is a configured organization. Configured
     * projects stay in scope even when an organization listing fails, and a failed organization
     * becomes a scope error without stopping the others.
     */
    private void collectConfiguredScope(HttpRequestFactory requestFactory, ScopeResolution resolution) throws InterruptedException {
        // Configured organizations appear in the result even when their labels or projects cannot
        // be resolved.
        resolution.organizationIds.addAll(resolution.configuredOrganizationIds);
        resolveConfiguredOrganizationLabels(requestFactory, resolution);
        // Added before organization expansion, so configured projects come first in the set;
        // fillScopeTestResult sorts the final list anyway.
        resolution.projectIds.addAll(resolution.configuredProjectIds);
        if (!resolution.configuredProjectIds.isEmpty()) {
            logger.infoV(
                    "Vertex DAM scan for infra %s includes explicitly configured projects: count=%d, projects=%s",
                    infra.name,
                    resolution.configuredProjectIds.size(),
                    JSON.log(resolution.configuredProjectIds)
            );
        }
        try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                     FutureProgress.pushAutoCloseableState(
                             "Listing Vertex projects by organization",
                             resolution.configuredOrganizationIds.size(),
                             FutureProgressState.StateUnit.NONE
                     )) {
            for (String organizationId : resolution.configuredOrganizationIds) {
                OrganizationCloudAssetScope cloudAssetScope =
                        resolution.getOrAddOrganizationCloudAssetScope(organizationId);
                try {
                    ResourceSearchResult organizationProjects = listProjectIds(
                            "parent=organizations/" + organizationId,
                            requestFactory,
                            "organization " + organizationId
                    );
                    resolution.projectIds.addAll(organizationProjects.ids);
                    cloudAssetScope.projectIds.addAll(organizationProjects.ids);
                    cloudAssetScope.projectIdsByCloudAssetReference.putAll(organizationProjects.idsByCloudAssetReference);
                    logger.infoV(
                            "Resolved configured organization %s for infra %s to %d project(s): %s",
                            organizationId,
                            infra.name,
                            organizationProjects.ids.size(),
                            JSON.log(organizationProjects.ids)
                    );
                } catch (Exception e) {
                    logger.error(
                            String.format(
                                    "Failed to list Vertex projects for configured organization %s in infra %s, continuing without that organization scope",
                                    organizationId,
                                    infra.name
                            ),
                            e
                    );
                    addScopeError(
                            resolution.result,
                            "organization",
                            organizationId,
                            ExceptionUtils.getMessageWithCauses(e)
                    );
                } finally {
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Looks up the display name of each configured organization one at a time and stores 'Name
     * (ID)' or the bare ID. The ID is stored first, so a failed lookup, which becomes an error
     * entry, still leaves a usable label.
     */
    private void resolveConfiguredOrganizationLabels(
            HttpRequestFactory requestFactory,
            ScopeResolution resolution
    ) throws InterruptedException {
        try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                     FutureProgress.pushAutoCloseableState(
                             "Resolving Vertex organization names",
                             resolution.configuredOrganizationIds.size(),
                             FutureProgressState.StateUnit.NONE
                     )) {
            for (String organizationId : resolution.configuredOrganizationIds) {
                resolution.organizationLabelsById.put(organizationId, organizationId);
                try {
                    GenericUrl url = new GenericUrl(
                            "https://cloudresourcemanager.googleapis.com/v3/organizations/" + organizationId
                    );
                    logger.infoV(
                            "Resolving Vertex organization display name for infra %s: organization=%s, url=%s",
                            infra.name,
                            organizationId,
                            url
                    );
                    HttpRequest request = requestFactory.buildGetRequest(url);
                    HttpResponseData response = execute(request);
                    // execute does not throw on HTTP error statuses, so a non-success status is
                    // turned into an exception here to reach the shared error handling below.
                    if (!response.success) {
                        throw new IOException(
                                "Failed to resolve Vertex organization " + organizationId
                                        + ": HTTP " + response.statusCode + " body=" + response.body
                        );
                    }
                    // A body that parses to null keeps the ID label stored above.
                    Organization organization = JSON.parse(response.body, Organization.class);
                    if (organization != null) {
                        resolution.organizationLabelsById.put(
                                organizationId,
                                formatResourceLabel(organization.displayName, organizationId)
                        );
                    }
                } catch (Exception e) {
                    logger.error(
                            String.format(
                                    "Failed to resolve Vertex organization display name for organization %s in infra %s, continuing with its ID",
                                    organizationId,
                                    infra.name
                            ),
                            e
                    );
                    addScopeError(
                            resolution.result,
                            "organization",
                            organizationId,
                            "Failed to resolve display name: " + ExceptionUtils.getMessageWithCauses(e)
                    );
                } finally {
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Copies the resolved scope into the parallel lists of the result. Organizations are sorted by
     * label case-insensitively, with the ID as tie-breaker; example: labels 'beta (7)' and 'Alpha
     * (9)' put organization 9 first. Projects are sorted by ID case-insensitively, and each gets
     * its label, status and message at the same index.
     */
    private void fillScopeTestResult(
            ScopeResolution resolution,
            Map<String, ProjectAgentCapability> projectCapabilitiesById
    ) {
        List<String> organizationIds = new ArrayList<>(resolution.organizationIds);
        organizationIds.sort(
                Comparator.comparing(
                        (String organizationId) -> StringUtils.defaultIfBlank(
                                resolution.organizationLabelsById.get(organizationId),
                                organizationId
                        ),
                        String.CASE_INSENSITIVE_ORDER
                ).thenComparing(Comparator.naturalOrder())
        );
        for (String organizationId : organizationIds) {
            resolution.result.organizations.add(organizationId);
            resolution.result.organizationLabels.add(
                    StringUtils.defaultIfBlank(
                            resolution.organizationLabelsById.get(organizationId),
                            organizationId
                    )
            );
        }
        // Projects use their ID as label; display names from the project search are not carried
        // into the scope.
        List<String> projectIds = new ArrayList<>(resolution.projectIds);
        projectIds.sort(String.CASE_INSENSITIVE_ORDER);
        for (String projectId : projectIds) {
            resolution.result.projects.add(projectId);
            resolution.result.projectLabels.add(projectId);
            addProjectCapability(resolution.result, projectCapabilitiesById, projectId);
        }
    }

    /**
     * Appends one status and one message for the project, falling back to UNKNOWN with no message
     * when the project has no capability entry. A blank message is replaced by a default text for
     * its status; Cloud Asset results are stored with a null message and so always get the
     * default, while direct checks supply their own text.
     */
    private void addProjectCapability(
            ScopeTestResult result,
            Map<String, ProjectAgentCapability> projectCapabilitiesById,
            String projectId
    ) {
        ProjectAgentCapability capability = projectCapabilitiesById.get(projectId);
        String status = capability == null ? AGENT_PLATFORM_UNKNOWN_STATUS : capability.status;
        String message = capability == null ? null : capability.message;
        result.projectAgentCapabilityStatuses.add(status);
        if (AGENT_PLATFORM_ENABLED_STATUS.equals(status)) {
            result.projectAgentCapabilityMessages.add(
                    StringUtils.defaultIfBlank(
                            message,
                            "Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME
                                    + ") is enabled. DAM will scan this project in automatic discovery mode."
                    )
            );
        } else if (AGENT_PLATFORM_DIRECT_SCAN_STATUS.equals(status)) {
            result.projectAgentCapabilityMessages.add(
                    StringUtils.defaultIfBlank(
                            message,
                            "DAM will scan this project directly because Cloud Asset Inventory could not determine whether Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME
                                    + ") is enabled."
                    )
            );
        } else if (AGENT_PLATFORM_NOT_ENABLED_STATUS.equals(status)) {
            result.projectAgentCapabilityMessages.add(
                    StringUtils.defaultIfBlank(
                            message,
                            "Cloud Asset Inventory did not report Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME
                                    + ") as enabled for this project."
                    )
            );
        } else {
            result.projectAgentCapabilityMessages.add(
                    StringUtils.defaultIfBlank(
                            message,
                            "Could not determine whether Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME
                                    + ") is enabled. Check Cloud Asset Inventory permissions on the relevant scope."
                    )
            );
        }
    }

    /**
     * Organization IDs go into a set, so an organization returned twice is kept once, and a later
     * label for the same ID replaces the earlier one.
     */
    private void addOrganizations(ScopeResolution resolution, ResourceSearchResult organizationResult) {
        resolution.organizationIds.addAll(organizationResult.ids);
        resolution.organizationLabelsById.putAll(organizationResult.labelsById);
    }

    /**
     * Errors are appended in the order they occur; objectType names the kind of object that
     * objectName refers to, such as organization or project permissions.
     */
    private void addScopeError(
            ScopeTestResult result,
            String objectType,
            String objectName,
            String errorMessage
    ) {
        ScopeError error = new ScopeError();
        error.objectType = objectType;
        error.objectName = objectName;
        error.error = errorMessage;
        result.errors.add(error);
    }

    /**
     * Sends the request with the shared monitoring connect and read timeouts and returns the
     * status, the success flag and the full body as a UTF-8 string. Because exceptions on HTTP
     * error statuses are turned off, a 4xx or 5xx response comes back as data and each caller
     * builds its own message from the body; network failures and timeouts still throw IOException.
     * The response is disconnected in the finally even if reading the body fails.
     */
    private HttpResponseData execute(HttpRequest request) throws IOException {
        request.setConnectTimeout(DeployerUtils.getUnifiedMonitoringConnectTimeout());
        request.setReadTimeout(DeployerUtils.getUnifiedMonitoringSocketTimeout());
        request.setThrowExceptionOnExecuteError(false);
        HttpResponse response = request.execute();
        try {
            HttpResponseData responseData = new HttpResponseData();
            responseData.statusCode = response.getStatusCode();
            responseData.success = response.isSuccessStatusCode();
            responseData.body = new String(response.getContent().readAllBytes(), StandardCharsets.UTF_8);
            return responseData;
        } finally {
            response.disconnect();
        }
    }

    /**
     * Pages through organizations:search with no filter until a page has no next token or its body
     * parses to null. Entries without a name are skipped; the ID is the last path segment, so
     * 'organizations/42' gives '42', and the label comes from formatResourceLabel. Any non-success
     * page aborts the whole listing with an IOException.
     */
    private ResourceSearchResult listOrganizationIds(
            HttpRequestFactory requestFactory
    ) throws IOException {
        ResourceSearchResult organizationResult = new ResourceSearchResult();
        String pageToken = null;
        int pageIndex = 0;
        while (true) {
            pageIndex++;
            GenericUrl url = new GenericUrl("https://cloudresourcemanager.googleapis.com/v3/organizations:search");
            // The URL is logged before the page token is added to it, so the log shows the base
            // URL and hasPageToken tells whether a token follows.
            logger.infoV(
                    "Querying Vertex organizations API for infra %s: page=%d, hasPageToken=%s, url=%s",
                    infra.name,
                    pageIndex,
                    StringUtils.isNotBlank(pageToken),
                    url
            );
            if (StringUtils.isNotBlank(pageToken)) {
                url.put("pageToken", pageToken);
            }
            HttpRequest request = requestFactory.buildGetRequest(url);
            HttpResponseData response = execute(request);
            if (!response.success) {
                throw new IOException(
                        "Failed to list accessible Vertex organizations: HTTP "
                                + response.statusCode + " body=" + response.body
                );
            }
            OrganizationsSearchResponse parsed = JSON.parse(response.body, OrganizationsSearchResponse.class);
            int organizationsFoundInPage = 0;
            if (parsed != null && parsed.organizations != null) {
                for (Organization organization : parsed.organizations) {
                    if (organization == null || StringUtils.isBlank(organization.name)) {
                        continue;
                    }
                    String organizationId = extractOrganizationId(organization.name);
                    organizationResult.ids.add(organizationId);
                    organizationResult.labelsById.put(
                            organizationId,
                            formatResourceLabel(organization.displayName, organizationId)
                    );
                    organizationsFoundInPage++;
                }
            }
            logger.infoV(
                    "Vertex organizations API page result for infra %s: page=%d, organizationsFound=%d, totalOrganizationsSoFar=%d, nextPageTokenPresent=%s",
                    infra.name,
                    pageIndex,
                    organizationsFoundInPage,
                    organizationResult.ids.size(),
                    parsed != null && StringUtils.isNotBlank(parsed.nextPageToken)
            );
            if (parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
                return organizationResult;
            }
            pageToken = parsed.nextPageToken;
        }
    }

    /**
     * Pages through projects:search with an optional query, such as 'parent=organizations/42',
     * until no next token is returned, and throws IOException on any non-success page. Projects
     * without a projectId are skipped. When the project segment of the resource name differs from
     * the ID the pair is kept for Cloud Asset mapping; example: name 'projects/123' with projectId
     * 'proj-a' stores '123' to 'proj-a'.
     */
    private ResourceSearchResult listProjectIds(
            String query,
            HttpRequestFactory requestFactory,
            String scopeLabel
    ) throws IOException {
        ResourceSearchResult projectResult = new ResourceSearchResult();
        String pageToken = null;
        int pageIndex = 0;
        while (true) {
            pageIndex++;
            GenericUrl url = new GenericUrl("https://cloudresourcemanager.googleapis.com/v3/projects:search");
            logger.infoV(
                    "Querying Vertex projects API for infra %s and scope [%s]: page=%d, query=%s, hasPageToken=%s, url=%s",
                    infra.name,
                    scopeLabel,
                    pageIndex,
                    StringUtils.defaultIfBlank(query, "<empty>"),
                    StringUtils.isNotBlank(pageToken),
                    url
            );
            if (StringUtils.isNotBlank(query)) {
                url.put("query", query);
            }
            if (StringUtils.isNotBlank(pageToken)) {
                url.put("pageToken", pageToken);
            }
            HttpRequest request = requestFactory.buildGetRequest(url);
            HttpResponseData response = execute(request);
            if (!response.success) {
                throw new IOException(
                        "Failed to list Vertex projects for " + scopeLabel + ": HTTP " + response.statusCode
                                + " body=" + response.body
                );
            }
            ProjectsSearchResponse parsed = JSON.parse(response.body, ProjectsSearchResponse.class);
            int projectsFoundInPage = 0;
            if (parsed != null && parsed.projects != null) {
                for (Project project : parsed.projects) {
                    if (project == null || StringUtils.isBlank(project.projectId)) {
                        continue;
                    }
                    String projectReference = extractProjectReference(project.name);
                    projectResult.ids.add(project.projectId);
                    // No mapping is stored when the segment equals the ID, because
                    // listAgentPlatformEnabledProjectIds already accepts a reference that is
                    // itself a project ID of the scope.
                    if (StringUtils.isNotBlank(projectReference) && !projectReference.equals(project.projectId)) {
                        projectResult.idsByCloudAssetReference.put(projectReference, project.projectId);
                    }
                    projectsFoundInPage++;
                }
            }
            logger.infoV(
                    "Vertex projects API page result for infra %s and scope [%s]: page=%d, projectsFound=%d, totalProjectsSoFar=%d, nextPageTokenPresent=%s",
                    infra.name,
                    scopeLabel,
                    pageIndex,
                    projectsFoundInPage,
                    projectResult.ids.size(),
                    parsed != null && StringUtils.isNotBlank(parsed.nextPageToken)
            );
            if (parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
                return projectResult;
            }
            pageToken = parsed.nextPageToken;
        }
    }

    /**
     * For each organization scope such as 'organizations/42', asks which required Cloud Asset
     * permissions are granted and records one error naming the missing ones, with the part after
     * the first slash ('42') as object name. A failed check becomes an error too, so one scope
     * never stops the others; with no scopes the method returns at once.
     */
    private void checkCloudAssetScopePermissions(
            HttpRequestFactory requestFactory,
            Set<String> cloudAssetScopes,
            ScopeTestResult result
    ) throws InterruptedException {
        if (cloudAssetScopes.isEmpty()) {
            return;
        }
        try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                     FutureProgress.pushAutoCloseableState(
                             "Checking Cloud Asset Inventory permissions",
                             cloudAssetScopes.size(),
                             FutureProgressState.StateUnit.NONE
                     )) {
            for (String scope : cloudAssetScopes) {
                try (FutureProgress.AutocloseableFutureProgressState ignoredResourceState =
                             FutureProgress.pushAutoCloseableState("Checking permissions on " + scope)) {
                    try {
                        List<String> grantedPermissions = testIamPermissions(scope, REQUIRED_CLOUD_ASSET_SCOPE_PERMISSIONS, requestFactory);
                        Set<String> grantedPermissionSet = new LinkedHashSet<>(grantedPermissions);
                        List<String> missingPermissions = new ArrayList<>();
                        for (String permission : REQUIRED_CLOUD_ASSET_SCOPE_PERMISSIONS) {
                            if (!grantedPermissionSet.contains(permission)) {
                                missingPermissions.add(permission);
                            }
                        }
                        if (!missingPermissions.isEmpty()) {
                            logger.warnV(
                                    "Missing Cloud Asset Inventory permissions for Vertex DAM scan on %s in infra %s: %s",
                                    scope,
                                    infra.name,
                                    JSON.log(missingPermissions)
                            );
                            addScopeError(
                                    result,
                                    scope.startsWith("organizations/") ? "organization permissions" : "project permissions",
                                    scope.substring(scope.indexOf('/') + 1),
                                    "Missing Cloud Asset Inventory permissions on " + scope + ": "
                                            + StringUtils.join(missingPermissions, ", ")
                            );
                        }
                    } catch (Exception e) {
                        logger.error(
                                String.format(
                                        "Failed to check Cloud Asset Inventory permissions on %s in infra %s, continuing scope resolution",
                                        scope,
                                        infra.name
                                ),
                                e
                        );
                        addScopeError(
                                result,
                                scope.startsWith("organizations/") ? "organization permissions" : "project permissions",
                                scope.substring(scope.indexOf('/') + 1),
                                "Failed to check required permissions: " + ExceptionUtils.getMessageWithCauses(e)
                        );
                    }
                } finally {
                    // Counted after the per-scope state is closed, whether permissions were
                    // granted, missing or could not be checked.
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Same pattern per project: tests both scan permissions on 'projects/ID' and records a project
     * permissions error naming any that are missing, or the failure text when the check itself
     * fails. Nothing here changes a project's status, so scan still includes the project; the
     * error only informs.
     */
    private void checkEnabledProjectScanPermissions(
            HttpRequestFactory requestFactory,
            Set<String> projectIds,
            ScopeTestResult result
    ) throws InterruptedException {
        if (projectIds.isEmpty()) {
            return;
        }
        try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                     FutureProgress.pushAutoCloseableState(
                             "Checking Vertex project scan permissions",
                             projectIds.size(),
                             FutureProgressState.StateUnit.NONE
                     )) {
            for (String projectId : projectIds) {
                String projectResource = "projects/" + projectId;
                try (FutureProgress.AutocloseableFutureProgressState ignoredResourceState =
                             FutureProgress.pushAutoCloseableState("Checking permissions on project " + projectId)) {
                    try {
                        List<String> grantedPermissions = testIamPermissions(
                                projectResource,
                                REQUIRED_VERTEX_PROJECT_SCAN_PERMISSIONS,
                                requestFactory
                        );
                        Set<String> grantedPermissionSet = new LinkedHashSet<>(grantedPermissions);
                        List<String> missingPermissions = new ArrayList<>();
                        for (String permission : REQUIRED_VERTEX_PROJECT_SCAN_PERMISSIONS) {
                            if (!grantedPermissionSet.contains(permission)) {
                                missingPermissions.add(permission);
                            }
                        }
                        if (!missingPermissions.isEmpty()) {
                            logger.warnV(
                                    "Missing Vertex project scan permissions on %s in infra %s: %s",
                                    projectResource,
                                    infra.name,
                                    JSON.log(missingPermissions)
                            );
                            addScopeError(
                                    result,
                                    "project permissions",
                                    projectId,
                                    "Missing Vertex project scan permissions on " + projectResource + ": "
                                            + StringUtils.join(missingPermissions, ", ")
                            );
                        }
                    } catch (Exception e) {
                        logger.error(
                                String.format(
                                        "Failed to check Vertex project scan permissions on %s in infra %s, continuing scope resolution",
                                        projectResource,
                                        infra.name
                                ),
                                e
                        );
                        addScopeError(
                                result,
                                "project permissions",
                                projectId,
                                "Failed to check required permissions: " + ExceptionUtils.getMessageWithCauses(e)
                        );
                    }
                } finally {
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * POSTs a body of the form {"permissions": [...]} to the resource's testIamPermissions
     * endpoint on Cloud Resource Manager v3 and returns the granted permissions from the response.
     * A missing or null permissions field gives an empty list, which callers read as none granted.
     * resource must already carry its collection prefix, such as 'projects/proj-a'.
     */
    private List<String> testIamPermissions(
            String resource,
            List<String> permissions,
            HttpRequestFactory requestFactory
    ) throws IOException {
        GenericUrl url = new GenericUrl("https://cloudresourcemanager.googleapis.com/v3/" + resource + ":testIamPermissions");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("permissions", permissions);
        logger.infoV(
                "Testing IAM permissions for Vertex DAM infra %s: resource=%s, permissions=%s, url=%s",
                infra.name,
                resource,
                JSON.log(permissions),
                url
        );
        HttpRequest request = requestFactory.buildPostRequest(url, new JsonHttpContent(body));
        HttpResponseData response = execute(request);
        if (!response.success) {
            throw new IOException(
                    "Failed to test IAM permissions on " + resource + ": HTTP " + response.statusCode
                            + " body=" + response.body
            );
        }
        TestIamPermissionsResponse parsed = JSON.parse(response.body, TestIamPermissionsResponse.class);
        return parsed != null && parsed.permissions != null ? parsed.permissions : new ArrayList<>();
    }

    /**
     * Gives each project a status. Projects listed under an organization scope are judged by one
     * Cloud Asset search per organization: found enabled means ENABLED, otherwise NOT_ENABLED.
     * Configured projects, projects outside every organization scope, and projects of a scope
     * whose search failed are checked directly unless a Cloud Asset result already exists for
     * them. Direct checks either just mark DIRECT_SCAN or, when validateDirectProjectAccess is
     * set, probe each project in parallel under the shared rate limiter and record DIRECT_SCAN or
     * UNKNOWN.
     */
    private Map<String, ProjectAgentCapability> lookupProjectAgentCapabilities(
            HttpRequestFactory requestFactory,
            ScopeResolution resolution,
            boolean validateDirectProjectAccess,
            ScopeTestResult result
    ) throws InterruptedException {
        Map<String, ProjectAgentCapability> projectCapabilitiesById = new LinkedHashMap<>();
        List<OrganizationCloudAssetScope> organizationCloudAssetScopes = resolution.organizationCloudAssetScopes;
        Set<String> projectsResolvedByOrganization = new LinkedHashSet<>();
        for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
            projectsResolvedByOrganization.addAll(cloudAssetScope.projectIds);
        }
        // Configured projects are seeded first so they are checked directly unless an organization
        // lookup gives them a status. Example: configured organization 42 holds a and b,
        // configured projects are a and c; the direct set starts as a, c, and after the lookup
        // only c is checked while a keeps its Cloud Asset status.
        Set<String> projectsNeedingDirectCheck = new LinkedHashSet<>(resolution.configuredProjectIds);
        for (String projectId : resolution.projectIds) {
            if (!projectsResolvedByOrganization.contains(projectId)) {
                projectsNeedingDirectCheck.add(projectId);
            }
        }
        String directCheckWarning = null;
        // The general warning is set only in broad mode; with explicit IDs, checking configured
        // projects directly raises no warning of its own.
        if (resolution.broadScan && !projectsNeedingDirectCheck.isEmpty()) {
            directCheckWarning = "Some projects could not be checked with an organization-level Cloud Asset Inventory lookup, "
                    + "likely because the organization-level resource catalog is not fully visible with current permissions; "
                    + "falling back to direct project-by-project checks.";
        }
        try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                     FutureProgress.pushAutoCloseableState(
                             "Checking Agent Platform API status with Cloud Asset Inventory",
                             organizationCloudAssetScopes.size(),
                             FutureProgressState.StateUnit.NONE
                     )) {
            for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
                try {
                    // A scope with no projects, for example after its project listing failed, is
                    // skipped without a request and gives no statuses.
                    if (cloudAssetScope.projectIds.isEmpty()) {
                        logger.infoV(
                                "Skipping Cloud Asset Inventory Agent Platform API lookup for infra %s and scope %s because no projects were resolved for that scope",
                                infra.name,
                                cloudAssetScope.resource()
                        );
                        continue;
                    }
                    Set<String> enabledProjectIds = listAgentPlatformEnabledProjectIds(
                            cloudAssetScope.resource(),
                            requestFactory,
                            cloudAssetScope.projectIdsByCloudAssetReference,
                            cloudAssetScope.projectIds
                    );
                    // Every project of the scope gets a status, so a project absent from the
                    // search results becomes NOT_ENABLED rather than UNKNOWN.
                    for (String projectId : cloudAssetScope.projectIds) {
                        String status = enabledProjectIds.contains(projectId)
                                ? AGENT_PLATFORM_ENABLED_STATUS
                                : AGENT_PLATFORM_NOT_ENABLED_STATUS;
                        projectCapabilitiesById.put(projectId, new ProjectAgentCapability(status, null));
                    }
                    logger.infoV(
                            "Cloud Asset Inventory Agent Platform API lookup for infra %s and scope %s: scopeProjects=%d, enabledProjects=%d",
                            infra.name,
                            cloudAssetScope.resource(),
                            cloudAssetScope.projectIds.size(),
                            enabledProjectIds.size()
                    );
                } catch (Exception e) {
                    // A failed search sends all of the scope's projects to direct checks, adds its
                    // warning to the result once, and replaces the general warning, so the
                    // progress display below shows this failure.
                    if (!cloudAssetScope.projectIds.isEmpty()) {
                        String warning = "Cloud Asset Inventory lookup failed on " + cloudAssetScope.resource()
                                + "; falling back to direct project-by-project scan.";
                        if (!result.warnings.contains(warning)) {
                            result.warnings.add(warning);
                        }
                        projectsNeedingDirectCheck.addAll(cloudAssetScope.projectIds);
                        directCheckWarning = warning;
                        logger.warnV(
                                e,
                                "%s Infra=%s, projects=%s, error=%s",
                                warning,
                                infra.name,
                                JSON.log(cloudAssetScope.projectIds),
                                ExceptionUtils.getMessageWithCauses(e)
                        );
                        continue;
                    }
                    logger.error(
                            String.format(
                                    "Failed to query Cloud Asset Inventory for Agent Platform API status on %s in infra %s, continuing without API status for that scope",
                                    cloudAssetScope.resource(),
                                    infra.name
                            ),
                            e
                    );
                    addScopeError(
                            result,
                            "organization cloud assets",
                            cloudAssetScope.organizationId,
                            ExceptionUtils.getMessageWithCauses(e)
                    );
                } finally {
                    FutureProgress.incrementState(1.0);
                }
            }
        }
        // Projects that already have a status from Cloud Asset are dropped, keeping set order.
        Set<String> projectsToCheck = new LinkedHashSet<>();
        for (String projectId : projectsNeedingDirectCheck) {
            if (projectCapabilitiesById.containsKey(projectId)) {
                continue;
            }
            projectsToCheck.add(projectId);
        }
        // With nothing to check directly, no warning is added and no pool is created.
        if (projectsToCheck.isEmpty()) {
            return projectCapabilitiesById;
        }
        // The contains check keeps a failure warning from being added twice, since the catch above
        // already added it.
        if (StringUtils.isNotBlank(directCheckWarning) && !result.warnings.contains(directCheckWarning)) {
            result.warnings.add(directCheckWarning);
        }
        logger.infoV(
                "Vertex scope resolution for infra %s will check %d project(s) directly: %s",
                infra.name,
                projectsToCheck.size(),
                JSON.log(projectsToCheck)
        );
        // The warning state is null when there is no warning; try-with-resources skips closing a
        // null resource, so only the direct check state is pushed then.
        try (
                FutureProgress.AutocloseableFutureProgressState ignoredWarningState =
                        StringUtils.isBlank(directCheckWarning)
                                ? null
                                : FutureProgress.pushAutoCloseableState(PROGRESS_WARNING_PREFIX + directCheckWarning);
                FutureProgress.AutocloseableFutureProgressState ignoredDirectScanState =
                        FutureProgress.pushAutoCloseableState(
                                validateDirectProjectAccess ? "Checking projects directly" : "Preparing direct project scan",
                                projectsToCheck.size(),
                                FutureProgressState.StateUnit.NONE
                        )
        ) {
            // Without validation no request is made: every project is marked DIRECT_SCAN and scan
            // learns the outcome by listing it. testScope is the only caller that validates.
            if (!validateDirectProjectAccess) {
                for (String projectId : projectsToCheck) {
                    projectCapabilitiesById.put(
                            projectId,
                            new ProjectAgentCapability(
                                    AGENT_PLATFORM_DIRECT_SCAN_STATUS,
                                    "DAM will scan this project directly."
                            )
                    );
                    FutureProgress.incrementState(1.0);
                }
            } else {
                // Thread count and rate limiter follow the same rules as in scan.
                int maxThreads = Math.max(
                        1,
                        DKUApp.getParams().getIntParam(
                                PROJECT_SCAN_THREADS_PARAM,
                                DEFAULT_PROJECT_SCAN_THREADS
                        )
                );
                int threadCount = Math.min(maxThreads, projectsToCheck.size());
                RateLimiter projectScanRateLimiter = getProjectScanRateLimiter();
                logger.infoV(
                        "Checking Vertex projects directly for infra %s with %d thread(s), configured max %s=%d, rateLimitPerSecond=%s",
                        infra.name,
                        threadCount,
                        PROJECT_SCAN_THREADS_PARAM,
                        maxThreads,
                        projectScanRateLimiter.getRate()
                );
                ExecutorService executor = Executors.newFixedThreadPool(
                        threadCount,
                        new ThreadFactoryBuilder().setNameFormat("vertex-project-check-%d").build()
                );
                try {
                    ExecutorCompletionService<ProjectAgentCapability> completionService =
                            new ExecutorCompletionService<>(executor);
                    Map<Future<ProjectAgentCapability>, String> projectIdsByFuture = new LinkedHashMap<>();
                    for (String projectId : projectsToCheck) {
                        Future<ProjectAgentCapability> future = completionService.submit(() -> {
                            try (FutureProgress.AutocloseableFutureProgressState ignoredProjectState =
                                         FutureProgress.pushAutoCloseableState(projectId)) {
                                double waited = projectScanRateLimiter.acquire();
                                if (waited > 0) {
                                    logger.infoV(
                                            "Waited %.3f seconds before checking Vertex project %s in infra %s (rate-limited by %s)",
                                            waited,
                                            projectId,
                                            infra.name,
                                            PROJECT_SCAN_RATE_LIMITER_NAME
                                    );
                                }
                                // Probe mode asks for one engine and reads only the first page;
                                // only success or failure matters, and the returned list is empty.
                                listProjectAgents(projectId, requestFactory, false);
                                return new ProjectAgentCapability(
                                        AGENT_PLATFORM_DIRECT_SCAN_STATUS,
                                        "Direct project check succeeded. DAM will scan this project directly."
                                );
                            }
                        });
                        projectIdsByFuture.put(future, projectId);
                    }
                    for (int i = 0; i < projectsToCheck.size(); i++) {
                        Future<ProjectAgentCapability> future = completionService.take();
                        String projectId = projectIdsByFuture.get(future);
                        try {
                            // Results are written from this calling thread only; the workers
                            // return values instead of writing the map.
                            projectCapabilitiesById.put(projectId, future.get());
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            if (cause instanceof Error) {
                                throw (Error) cause;
                            }
                            Exception projectException = cause instanceof Exception
                                    ? (Exception) cause
                                    : new RuntimeException(cause);
                            // Any failed probe is recorded as UNKNOWN with the cause in its
                            // message, so the preview shows why. Expected failures stop there,
                            // while others are also logged as errors and added as a project scope
                            // error.
                            projectCapabilitiesById.put(
                                    projectId,
                                    new ProjectAgentCapability(
                                            AGENT_PLATFORM_UNKNOWN_STATUS,
                                            "Direct project check could not list Vertex reasoning engines. DAM will not scan this project automatically: "
                                                    + ExceptionUtils.getMessageWithCauses(projectException)
                                    )
                            );
                            if (isExpectedVertexReasoningEnginesFailure(projectException)) {
                                logger.debugV(
                                        projectException,
                                        "Skipping Vertex project %s in infra %s during direct project check: %s",
                                        projectId,
                                        infra.name,
                                        ExceptionUtils.getMessageWithCauses(projectException)
                                );
                                continue;
                            }
                            logger.error(
                                    String.format(
                                            "Failed to check Vertex reasoning engines for project %s in infra %s during direct project check",
                                            projectId,
                                            infra.name
                                    ),
                                    projectException
                            );
                            addScopeError(
                                    result,
                                    "project",
                                    projectId,
                                    ExceptionUtils.getMessageWithCauses(projectException)
                            );
                        } finally {
                            FutureProgress.incrementState(1.0);
                        }
                    }
                } finally {
                    // Stops the check pool on every exit path, interrupting any task still waiting
                    // or running.
                    executor.shutdownNow();
                }
            }
        }
        return projectCapabilitiesById;
    }

    /**
     * Reads the rate parameter on each call and asks RateLimiterRegistry for the limiter under one
     * fixed name.
     */
    private static RateLimiter getProjectScanRateLimiter() {
        double rateLimitPerSecond = DKUApp.getParams().getDoubleParam(
                PROJECT_SCAN_RATE_LIMIT_PER_SECOND_PARAM,
                DEFAULT_PROJECT_SCAN_RATE_LIMIT_PER_SECOND
        );
        return RateLimiterRegistry.forName(PROJECT_SCAN_RATE_LIMITER_NAME, rateLimitPerSecond);
    }

    /**
     * Searches one organization scope in Cloud Asset Inventory for Service Usage service assets
     * matching the agent platform service and returns the scope projects that have it enabled.
     * Pages of up to 500 results are read until no next token is returned; a non-success page
     * throws with the body cut to 1000 characters, which the caller turns into direct checks.
     */
    private Set<String> listAgentPlatformEnabledProjectIds(
            String scope,
            HttpRequestFactory requestFactory,
            Map<String, String> projectIdsByCloudAssetReference,
            Set<String> scopeProjectIds
    ) throws IOException {
        Set<String> enabledProjectIds = new LinkedHashSet<>();
        String pageToken = null;
        int pageIndex = 0;
        while (true) {
            pageIndex++;
            GenericUrl url = new GenericUrl(
                    "https://cloudasset.googleapis.com/v1/" + scope + ":searchAllResources"
            );
            url.put("assetTypes", "serviceusage.googleapis.com/Service");
            url.put("query", "name:" + AGENT_PLATFORM_SERVICE_NAME);
            url.put("readMask", "name,project,state");
            url.put("pageSize", 500);
            if (StringUtils.isNotBlank(pageToken)) {
                url.put("pageToken", pageToken);
            }
            logger.infoV(
                    "Querying Cloud Asset Inventory for Vertex Agent Platform API status in infra %s: scope=%s, page=%d, hasPageToken=%s, url=%s",
                    infra.name,
                    scope,
                    pageIndex,
                    StringUtils.isNotBlank(pageToken),
                    url
            );
            HttpRequest request = requestFactory.buildGetRequest(url);
            HttpResponseData response = execute(request);
            if (!response.success) {
                throw new IOException(
                        "Failed to query Cloud Asset Inventory for " + scope + ": HTTP " + response.statusCode
                                + " body=" + StringUtils.abbreviate(response.body, 1000)
                );
            }
            CloudAssetSearchAllResourcesResponse parsed = JSON.parse(response.body, CloudAssetSearchAllResourcesResponse.class);
            int servicesFoundInPage = 0;
            if (parsed != null && parsed.results != null) {
                for (CloudAssetResourceSearchResult result : parsed.results) {
                    // The query is a search, so results are filtered again by the exact service
                    // segment in the name.
                    if (result == null || StringUtils.isBlank(result.name) || !result.name.contains("/services/" + AGENT_PLATFORM_SERVICE_NAME)) {
                        continue;
                    }
                    // A blank state counts as enabled; any state other than ENABLED, compared
                    // without case, is skipped.
                    if (StringUtils.isNotBlank(result.state) && !"ENABLED".equalsIgnoreCase(result.state)) {
                        continue;
                    }
                    // The project field is preferred over the asset name. Example: project
                    // 'projects/123' and name
                    // '//serviceusage.googleapis.com/projects/123/services/aiplatform.googleapis.com'
                    // both give reference '123'.
                    String projectReference = StringUtils.defaultIfBlank(
                            extractProjectReference(result.project),
                            extractProjectReference(result.name)
                    );
                    String projectId = null;
                    // The reference goes through the name-segment map first; if that gives
                    // nothing, a reference that is itself a project ID of the scope is used as is.
                    // Example: with map {'123': 'proj-a'}, '123' gives 'proj-a', and 'proj-b'
                    // gives 'proj-b' when the scope holds proj-b.
                    if (StringUtils.isNotBlank(projectReference)) {
                        projectId = projectIdsByCloudAssetReference.get(projectReference);
                        if (StringUtils.isBlank(projectId) && scopeProjectIds.contains(projectReference)) {
                            projectId = projectReference;
                        }
                    }
                    // When a result carries no project reference but the scope holds exactly one
                    // project, the result is attributed to that project.
                    if (StringUtils.isBlank(projectReference) && StringUtils.isBlank(projectId) && scopeProjectIds.size() == 1) {
                        projectId = scopeProjectIds.iterator().next();
                    }
                    // Results resolving to no project, or to a project outside this scope, are
                    // ignored, so the set holds only IDs from scopeProjectIds.
                    if (StringUtils.isNotBlank(projectId) && scopeProjectIds.contains(projectId)) {
                        enabledProjectIds.add(projectId);
                        servicesFoundInPage++;
                    }
                }
            }
            logger.infoV(
                    "Cloud Asset Inventory Agent Platform API page result for infra %s and scope %s: page=%d, enabledServicesFound=%d, enabledProjectsSoFar=%d, nextPageTokenPresent=%s",
                    infra.name,
                    scope,
                    pageIndex,
                    servicesFoundInPage,
                    enabledProjectIds.size(),
                    parsed != null && StringUtils.isNotBlank(parsed.nextPageToken)
            );
            if (parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
                return enabledProjectIds;
            }
            pageToken = parsed.nextPageToken;
        }
    }

    private List<VertexKnownAgent> listProjectAgents(
            String projectId,
            HttpRequestFactory requestFactory,
            boolean collectAgents
    ) throws IOException {
        List<VertexKnownAgent> agents = new ArrayList<>();
        String region = getMandatoryRegion();
        String parent = String.format("projects/%s/locations/%s", projectId, region);
        logger.infoV(
                "Listing Vertex reasoning engines for infra %s, project %s, region %s",
                infra.name,
                projectId,
                region
        );
        String pageToken = null;
        int pageIndex = 0;
        while (true) {
            pageIndex++;
            GenericUrl url = new GenericUrl(
                    String.format("https://%s-aiplatform.googleapis.com/v1/%s/reasoningEngines", region, parent)
            );
            if (!collectAgents) {
                url.put("pageSize", 1);
            }
            if (StringUtils.isNotBlank(pageToken)) {
                url.put("pageToken", pageToken);
            }
            logger.infoV(
                    "Querying Vertex reasoning engines API for infra %s, project %s: page=%d, hasPageToken=%s, url=%s",
                    infra.name,
                    projectId,
                    pageIndex,
                    StringUtils.isNotBlank(pageToken),
                    url
            );
            HttpRequest request = requestFactory.buildGetRequest(url);
            HttpResponseData response = execute(request);
            if (!response.success) {
                // The message comes from formatVertexReasoningEnginesError, and
                // isExpectedVertexReasoningEnginesFailure matches on its phrases, so the two must
                // change together.
                throw new IOException(formatVertexReasoningEnginesError(projectId, region, response.statusCode, response.body));
            }
            ReasoningEnginesResponse parsed = JSON.parse(response.body, ReasoningEnginesResponse.class);
            int agentsFoundInPage = 0;
            if (collectAgents && parsed != null && parsed.reasoningEngines != null) {
                for (ReasoningEngine engine : parsed.reasoningEngines) {
                    if (engine == null || StringUtils.isBlank(engine.name)) {
                        continue;
                    }
                    VertexKnownAgent knownAgent = new VertexKnownAgent();
                    knownAgent.infrastructureName = infra.name;
                    // googleId keeps the full resource name; reasoningEngineId is its last
                    // segment, for example 987 from a name ending in '/reasoningEngines/987'.
                    knownAgent.googleId = engine.name;
                    knownAgent.reasoningEngineId = extractReasoningEngineId(engine.name);
                    // Example: project proj-a, region us-central1 and engine 987 give
                    // 'proj-a_us-central1_987'.
                    knownAgent.id = makeInternalAgentId(projectId, region, knownAgent.reasoningEngineId);
                    // An engine without a display name is shown by its engine ID.
                    knownAgent.displayName = StringUtils.defaultIfBlank(engine.displayName, knownAgent.reasoningEngineId);
                    knownAgent.vertexAgentFramework = parseFramework(
                            engine.spec == null ? null : engine.spec.agentFramework
                    );
                    agents.add(knownAgent);
                    agentsFoundInPage++;
                }
            }
            logger.infoV(
                    "Vertex reasoning engines API page result for infra %s, project %s: page=%d, agentsFound=%d, totalAgentsSoFar=%d, nextPageTokenPresent=%s",
                    infra.name,
                    projectId,
                    pageIndex,
                    agentsFoundInPage,
                    agents.size(),
                    parsed != null && StringUtils.isNotBlank(parsed.nextPageToken)
            );
            // Probe mode returns after the first page even when more pages exist.
            if (!collectAgents || parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
                return agents;
            }
            pageToken = parsed.nextPageToken;
        }
    }

    /**
     * Maps the engine's framework string by case-insensitive substring: one containing adk gives
     * ADK, else one containing langchain gives LANGCHAIN, else null. adk is tested first, so a
     * string containing both gives ADK; null input gives null.
     */
    private static VertexKnownAgent.VertexAgentFramework parseFramework(String framework) {
        if (framework == null) {
            return null;
        }
        String normalized = framework.toLowerCase();
        if (normalized.contains("adk")) {
            return VertexKnownAgent.VertexAgentFramework.ADK;
        }
        if (normalized.contains("langchain")) {
            return VertexKnownAgent.VertexAgentFramework.LANGCHAIN;
        }
        return null;
    }

    /**
     * Last path segment of a resource name, or the whole string when it has no slash; fullName
     * must not be null, which callers ensure by skipping blank names.
     */
    private static String extractReasoningEngineId(String fullName) {
        int slash = fullName.lastIndexOf('/');
        return slash < 0 ? fullName : fullName.substring(slash + 1);
    }

    /**
     * Same rule for organization names: 'organizations/42' gives '42'.
     */
    private static String extractOrganizationId(String fullName) {
        int slash = fullName.lastIndexOf('/');
        return slash < 0 ? fullName : fullName.substring(slash + 1);
    }

    /**
     * Returns the segment after projects/ in a resource name, looking first for '/projects/'
     * anywhere, as in full asset names, then for a leading 'projects/'. Example:
     * '//serviceusage.googleapis.com/projects/123/services/x' and 'projects/123' both give '123';
     * blank input or a name without a projects segment gives null.
     */
    private static String extractProjectReference(String resourceName) {
        if (StringUtils.isBlank(resourceName)) {
            return null;
        }
        String marker = "/projects/";
        int markerIndex = resourceName.indexOf(marker);
        if (markerIndex >= 0) {
            String afterProjectMarker = resourceName.substring(markerIndex + marker.length());
            int slash = afterProjectMarker.indexOf('/');
            return slash < 0 ? afterProjectMarker : afterProjectMarker.substring(0, slash);
        }
        if (resourceName.startsWith("projects/")) {
            String afterProjectMarker = resourceName.substring("projects/".length());
            int slash = afterProjectMarker.indexOf('/');
            return slash < 0 ? afterProjectMarker : afterProjectMarker.substring(0, slash);
        }
        return null;
    }

    /**
     * Returns the ID alone when the display name is blank or equals it; otherwise name Research
     * with ID 42 gives 'Research (42)'.
     */
    private static String formatResourceLabel(String displayName, String id) {
        if (StringUtils.isBlank(displayName) || displayName.equals(id)) {
            return id;
        }
        return String.format("%s (%s)", displayName, id);
    }

    /**
     * Builds the message for a failed reasoning engines listing. A body with a SERVICE_DISABLED or
     * accessNotConfigured reason, in either JSON spacing, or with one of the disabled-API phrases
     * gives the disabled message; otherwise 403 gives the permission message and any other status
     * the generic one. The body is appended, cut to 1000 characters, and a null body counts as
     * empty.
     */
    private static String formatVertexReasoningEnginesError(
            String projectId,
            String region,
            int statusCode,
            String body
    ) {
        String normalizedBody = StringUtils.defaultString(body);
        String responseDetails = " HTTP " + statusCode + " body=" + StringUtils.abbreviate(normalizedBody, 1000);
        if (
                normalizedBody.contains("\"reason\": \"SERVICE_DISABLED\"")
                        || normalizedBody.contains("\"reason\":\"SERVICE_DISABLED\"")
                        || normalizedBody.contains("\"reason\": \"accessNotConfigured\"")
                        || normalizedBody.contains("\"reason\":\"accessNotConfigured\"")
                        || normalizedBody.contains("has not been used")
                        || normalizedBody.contains("it is disabled")
        ) {
            return "Agent Platform API is disabled for project " + projectId + "." + responseDetails;
        }
        if (statusCode == 403) {
            return "Missing permission to list Vertex reasoning engines for project " + projectId
                    + " in region " + region + ", or Agent Platform API is disabled for that project."
                    + responseDetails;
        }
        return "Failed to list Vertex reasoning engines for project " + projectId
                + " in region " + region + "."
                + responseDetails;
    }

    /**
     * True for the disabled-API and permission messages built above, or for the raw reason codes
     * anywhere in the messages of the cause chain; callers log such failures at debug level and
     * raise no scope error for them. A generic failure, such as a 404 or 500 without those codes,
     * returns false.
     */
    private static boolean isExpectedVertexReasoningEnginesFailure(Exception e) {
        String message = ExceptionUtils.getMessageWithCauses(e);
        return StringUtils.contains(message, "Agent Platform API is disabled")
                || StringUtils.contains(message, "Missing permission to list Vertex reasoning engines")
                || StringUtils.contains(message, "SERVICE_DISABLED")
                || StringUtils.contains(message, "accessNotConfigured");
    }

    /**
     * Project and region are part of the ID, so the same engine number in two projects or regions
     * gives two different IDs.
     */
    private static String makeInternalAgentId(String projectId, String region, String reasoningEngineId) {
        return String.format("%s_%s_%s", projectId, region, reasoningEngineId);
    }

    /**
     * The response classes below are filled by JSON.parse through their public fields, whose names
     * must match the API's JSON keys; fields absent from a response stay null, and every reader
     * checks for that.
     */
    private static class ReasoningEnginesResponse {
        public List<ReasoningEngine> reasoningEngines;
        public String nextPageToken;
    }

    /**
     * One page of projects:search; nextPageToken drives the paging loop in listProjectIds.
     */
    private static class ProjectsSearchResponse {
        public List<Project> projects;
        public String nextPageToken;
    }

    /**
     * name holds the resource name whose project segment feeds the Cloud Asset reference map.
     */
    private static class Project {
        public String name;
        public String projectId;
        public String displayName;
    }

    /**
     * One page of organizations:search; nextPageToken drives the paging loop in
     * listOrganizationIds.
     */
    private static class OrganizationsSearchResponse {
        public List<Organization> organizations;
        public String nextPageToken;
    }

    /**
     * name is the resource name, such as 'organizations/42', from which the ID is taken.
     */
    private static class Organization {
        public String name;
        public String displayName;
    }

    /**
     * Shared result of the two listing methods: ids keeps API order and may repeat across pages,
     * labelsById is filled only for organizations, and idsByCloudAssetReference only for projects.
     */
    private static class ResourceSearchResult {
        public List<String> ids = new ArrayList<>();
        public Map<String, String> labelsById = new LinkedHashMap<>();
        public Map<String, String> idsByCloudAssetReference = new LinkedHashMap<>();
    }

    /**
     * Plain copy of an HTTP response, so callers can inspect a failed status and its body after
     * the connection is closed.
     */
    private static class HttpResponseData {
        public int statusCode;
        public boolean success;
        public String body;
    }

    /**
     * One organization's unit for the Cloud Asset lookup: the projects listed under it and their
     * name-segment to ID mapping, both fed from listProjectIds.
     */
    private static class OrganizationCloudAssetScope {
        public String organizationId;
        public Set<String> projectIds = new LinkedHashSet<>();
        public Map<String, String> projectIdsByCloudAssetReference = new LinkedHashMap<>();

        private OrganizationCloudAssetScope(String organizationId) {
            this.organizationId = organizationId;
        }

        /**
         * Resource path used both as the Cloud Asset search scope and as the testIamPermissions
         * resource.
         */
        public String resource() {
            return "organizations/" + organizationId;
        }
    }

    /**
     * Working state of one resolveScope call. result collects warnings and errors as the steps run
     * and gets its lists only in fillScopeTestResult; projectIds and organizationIds are sets, so
     * an ID found several ways appears once.
     */
    private static class ScopeResolution {
        public ScopeTestResult result = new ScopeTestResult();
        public List<String> configuredProjectIds = new ArrayList<>();
        public List<String> configuredOrganizationIds = new ArrayList<>();
        public Set<String> projectIds = new LinkedHashSet<>();
        public Set<String> organizationIds = new LinkedHashSet<>();
        public Map<String, String> organizationLabelsById = new LinkedHashMap<>();
        public List<OrganizationCloudAssetScope> organizationCloudAssetScopes = new ArrayList<>();
        public boolean broadScan;

        /**
         * The linear search keeps one scope per organization ID, so an organization configured
         * twice is listed and looked up once.
         */
        public OrganizationCloudAssetScope getOrAddOrganizationCloudAssetScope(String organizationId) {
            for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
                if (cloudAssetScope.organizationId.equals(organizationId)) {
                    return cloudAssetScope;
                }
            }
            OrganizationCloudAssetScope cloudAssetScope = new OrganizationCloudAssetScope(organizationId);
            organizationCloudAssetScopes.add(cloudAssetScope);
            return cloudAssetScope;
        }

        /**
         * Resource strings in insertion order for the permission check; scopes with no projects
         * are included.
         */
        public Set<String> getOrganizationCloudAssetScopes() {
            Set<String> scopes = new LinkedHashSet<>();
            for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
                scopes.add(cloudAssetScope.resource());
            }
            return scopes;
        }
    }

    /**
     * Granted subset of the requested permissions; it may be null, which testIamPermissions turns
     * into an empty list.
     */
    private static class TestIamPermissionsResponse {
        public List<String> permissions;
    }

    /**
     * status is one of the four status constants; message may be null, in which case
     * addProjectCapability supplies a default text.
     */
    private static class ProjectAgentCapability {
        public String status;
        public String message;

        private ProjectAgentCapability(String status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    /**
     * One page of searchAllResources, limited by the readMask to name, project and state.
     */
    private static class CloudAssetSearchAllResourcesResponse {
        public List<CloudAssetResourceSearchResult> results;
        public String nextPageToken;
    }

    private static class CloudAssetResourceSearchResult {
        public String name;
        public String project;
        public String state;
    }

    /**
     * Request body for testIamPermissions: the value is serialized to JSON once at construction
     * and written as UTF-8 each time writeTo is called.
     */
    private static class JsonHttpContent extends AbstractHttpContent {
        private final String data;

        private JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            this.data = JSON.json(data);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returned by testScope and read by scan. projects, projectLabels,
     * projectAgentCapabilityStatuses and projectAgentCapabilityMessages are parallel lists, as are
     * organizations and organizationLabels when filled by fillScopeTestResult; warnings and errors
     * are independent.
     */
    @UIModel
    public static class ScopeTestResult {
        public List<String> warnings = new ArrayList<>();
        public List<ScopeError> errors = new ArrayList<>();
        public List<String> organizations = new ArrayList<>();
        public List<String> organizationLabels = new ArrayList<>();
        public List<String> projects = new ArrayList<>();
        public List<String> projectLabels = new ArrayList<>();
        public List<String> projectAgentCapabilityStatuses = new ArrayList<>();
        public List<String> projectAgentCapabilityMessages = new ArrayList<>();
    }

    /**
     * One problem found during resolution; objectName is an ID or a short description such as
     * accessible projects.
     */
    @UIModel
    public static class ScopeError {
        public String objectType;
        public String objectName;
        public String error;
    }

    /**
     * name is the full resource name; entries with a blank name are skipped in listProjectAgents.
     */
    private static class ReasoningEngine {
        public String name;
        public String displayName;
        public ReasoningEngineSpec spec;
    }

    /**
     * agentFramework is passed to parseFramework; spec itself may be null, which gives a null
     * framework.
     */
    private static class ReasoningEngineSpec {
        public String agentFramework;
    }

    /**
     * Static logger shared by all instances and by the worker threads of both pools.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.mira.infras.vertex.scanner");
}
