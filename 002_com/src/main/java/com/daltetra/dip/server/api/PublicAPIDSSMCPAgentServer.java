/*
 * Serves a per-project MCP endpoint over HTTP. Each POST authenticates the caller and checks
 * project access, then builds a fresh stateless MCP server whose tools are the project's agents
 * and agent tools, as allowed by the instance policies and the project settings. It hands the
 * request to that server's transport and closes the server afterwards. A HEAD on the same path
 * returns identifying headers, which toolIsMe uses while building to skip remote MCP client tools
 * that point back at this same endpoint. Tool descriptors are loaded in parallel into a static
 * cache shared by all requests, and call handlers turn outputs into MCP text, image and structured
 * content.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolMeta.ToolDescriptor;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.AgentToolsInvocationService;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.agents.tools.mcp.RemoteMCPClientTool;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.RemoteMCPConnection;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.DSSAgentProtocolServerSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.GenerativeAISettings.MCPExposurePolicy;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInputQuerySizeLimiter;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStatelessServerTransport;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.ServerCapabilities;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import tools.jackson.databind.json.JsonMapper;

@Controller
public class PublicAPIDSSMCPAgentServer extends PublicAPIControllerBase {

    /*
    This class exposes project tools and agents over MCP.
     */

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SavedModelsService savedModelsService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Used only by the agent call handler, to report the compute usage of each completion after it
     * finishes.
     */
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;

    /**
     * Runs tool invocations for both single tools and subtools in runTool, after the
     * human-approval and access checks have passed.
     */
    @Autowired
    private AgentToolsInvocationService agentToolsInvocationService;

    /**
     * The HEAD probe sets this header and toolIsMe reads it back. A remote server is treated as
     * this DSS MCP server only if the value equals DSS_MCP_SERVER_NAME.
     */
    private static final String DSS_MCP_SERVER_NAME_HEADER = "X-DKU-DSS-MCP-Server-Name";
    private static final String DSS_MCP_SERVER_NAME = "dss-mcp-server";
    /**
     * Carries the value from getMcpServerId. toolIsMe compares it with the id of the current
     * project, so a remote tool pointing at another project or another instance is not flagged as
     * a loop.
     */
    private static final String DSS_MCP_SERVER_ID_HEADER = "X-DKU-DSS-MCP-Server-Id";
    /**
     * Limits each self-loop HEAD probe, so an unreachable remote delays server building by at most
     * about this long per remote MCP tool. A timeout falls into toolIsMe's catch and counts as
     * "not me".
     */
    private static final Duration DSS_MCP_SELF_SNIFF_TIMEOUT = Duration.ofSeconds(2);

    /**
     * Both cache settings are static finals, so they are read once when the class is initialized;
     * changing the parameters later has no effect on the cache below.
     */
    private static final long TOOL_DESCRIPTOR_CACHE_EXPIRATION_MINUTES = DKUApp.getParams().getLongParam("dku.agents.tool.dss-mcp.toolDescriptorCacheExpirationMinutes", 10);
    private static final long TOOL_DESCRIPTOR_CACHE_MAX_SIZE = DKUApp.getParams().getLongParam("dku.agents.tool.dss-mcp.toolDescriptorCacheMaxSize", 1000);
    /**
     * Text put in place of an inline image inside structured content and filtered sources or
     * artifacts, after the image bytes have been moved into a separate MCP image content entry.
     */
    private static final String MOVED_INLINE_IMAGE_PLACEHOLDER_TEXT = "Inline image moved to MCP image content.";

    /**
     * One mapper shared by every transport, tool input schema and structured-content conversion in
     * this class, across all requests.
     */
    private static final JacksonMcpJsonMapper MCP_JSON_MAPPER = new JacksonMcpJsonMapper(new JsonMapper());

    /**
     * Static, so entries survive across requests and projects. Keys come from each tool meta's
     * getResultingDescriptorCacheKey. With the defaults, an entry expires 10 minutes after it was
     * written, and the cache holds at most 1000 descriptors before evicting.
     */
    private static final Cache<String, AgentToolMeta.ToolDescriptor> toolDescriptorCache = CacheBuilder.newBuilder()
            .maximumSize(TOOL_DESCRIPTOR_CACHE_MAX_SIZE)
            .expireAfterWrite(TOOL_DESCRIPTOR_CACHE_EXPIRATION_MINUTES, TimeUnit.MINUTES)
            .build();

    /**
     * Build a stateless DSS MCP server for the requested project and delegate the HTTP request to it.
     *
     * <p>The exposure of agents/tools is static: this builds a new MCP server on each request and
     * exposes the tools that are currently exposed in the project settings, and closes the server
     * after the request is handled.</p>
     *
     * Setting {@code dku.agents.tool.mcp-a2a-server.disabled} to `true` disables the DSS MCP server.
     */
    @AuditedCall(value = { "msgType", "mcp", "projectKey", "${projectKey}" })
    @RequestMapping(value={"/publicapi/mcp/{projectKey}"}, method=RequestMethod.POST)
    public void handleDssMcpServerRequest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Declared outside the transaction so the caller's context outlives it. Server building
        // and every call handler closure created later capture this context.
        AuthCtx authCtx;
        // This read transaction covers only authentication, the project access check and the usage
        // context. It is closed before the server is built, and building opens its own short
        // transactions.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            authCtx = authCtxUsage.getAuthCtx();

            permissionsService.checkAnyProjectAccess(authCtx, projectKey);

            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
        }
        // Checked only after the caller has authenticated and passed the project access check. The
        // flag defaults to false, so the server is enabled unless the property is set.
        if (DKUApp.getProperty("dku.agents.tool.mcp-a2a-server.disabled", false)) {
            throw new IllegalStateException("The DSS MCP server has been disabled for this instance.");
        }

        // The endpoint is the servlet path of this request, used as the transport's message
        // endpoint. Try-with-resources closes the sync server after the transport has handled the
        // request, even if handling throws.
        try (StatelessServerContext serverContext = buildStatelessServerContext(authCtx, projectKey, req.getServletPath())) {
            // Delegate the request to the MCP server
            serverContext.transport.service(req, resp);
        }
    }

    @AuditedCall(value = { "msgType", "mcp-head", "projectKey", "${projectKey}" })
    @RequestMapping(value={"/publicapi/mcp/{projectKey}"}, method=RequestMethod.HEAD)
    public void sniffDssMcpServer(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Lightweight probe used for self-loop detection: no server context is built, we only
        // answer with headers identifying this DSS MCP server.
        try (Transaction tx = transactionService.beginRead()) {
            // The probe needs only the auth context, unlike POST, which also sets up compute-usage
            // context for the thread.
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
        }

        // 204 with headers and no body; toolIsMe accepts it as a 2xx response and then checks the
        // two identification headers.
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        resp.setHeader(DSS_MCP_SERVER_NAME_HEADER, DSS_MCP_SERVER_NAME);
        resp.setHeader(DSS_MCP_SERVER_ID_HEADER, getMcpServerId(projectKey));
    }

    private String getMcpServerId(String projectKey) {
        // Install id plus project key, joined by a double underscore; for example install "i1" and
        // project "P" give "i1__P". The same install serving a different project therefore
        // produces a different id.
        return DKUApp.getInstallId() + "__" + projectKey;
    }

    /**
     * Set up the DSS MCP server for the given project and return the resources to dispose of at the
     * end of the invocation.
     *
     * @param endpoint the message endpoint of the transport
     */
    private StatelessServerContext buildStatelessServerContext(AuthCtx authCtx, String projectKey, String endpoint) throws Exception {
        logger.info("Building MCP server");
        // A new transport per request, tied to the request's servlet path so MCP messages are
        // answered on the same URL.
        HttpServletStatelessServerTransport transport = HttpServletStatelessServerTransport.builder()
                .jsonMapper(MCP_JSON_MAPPER)
                .messageEndpoint(endpoint)
                .build();

        // Only the tools capability is advertised; agents are exposed as ordinary MCP tools too,
        // so clients see no separate agent feature.
        McpStatelessSyncServer syncServer = McpServer.sync(transport)
                .serverInfo(DSS_MCP_SERVER_NAME, DKUApp.getDSSVersion().product_version)
                .capabilities(ServerCapabilities.builder().tools(true).build())
                .build();

        // Read inside the transaction below but used after it, for the CUSTOM id lists of agents
        // and tools.
        DSSAgentProtocolServerSettings projectAgentProtocolSettings;

        final DSSAgentProtocolServerSettings.ExposeAgentsTools exposeAgents;
        final DSSAgentProtocolServerSettings.ExposeAgentsTools exposeTools;

        try (Transaction tx = transactionService.beginRead()) {

            SerializedProject project = projectsService.getMandatory(projectKey);
            projectAgentProtocolSettings = project.settings.dssMcpServerSettings;

            GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
            MCPExposurePolicy agentsPolicy = generalSettings.generativeAISettings.exposeAgentsMcpPolicy;
            MCPExposurePolicy toolsPolicy = generalSettings.generativeAISettings.exposeToolsMcpPolicy;

            // Refused only when both instance policies are NEVER. If just one is NEVER, the server
            // is still built with the other kind exposed.
            if ((agentsPolicy == MCPExposurePolicy.NEVER) && (toolsPolicy == MCPExposurePolicy.NEVER)) {
                throw new IllegalStateException("The DSS MCP server has been disabled by the instance admin.");
            }

            // An instance-level NEVER forces EXPOSE_NONE whatever the project chose. Any other
            // policy value defers to the project's EXPOSE_ALL, EXPOSE_NONE or CUSTOM setting. For
            // example, agents policy NEVER with project exposeAgents EXPOSE_ALL gives no agents.
            exposeAgents = (agentsPolicy == MCPExposurePolicy.NEVER)
                    ? DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_NONE
                    : projectAgentProtocolSettings.exposeAgents;
            exposeTools = (toolsPolicy == MCPExposurePolicy.NEVER)
                    ? DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_NONE
                    : projectAgentProtocolSettings.exposeTools;
        }

        if (exposeAgents == DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_ALL) {
            logger.info("Exposing all agents in the project");
        } else if (exposeAgents == DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_NONE) {
            logger.info("Not exposing any agents from the project");
        } else {
            // CUSTOM
            logger.info(String.format("Exposing %d agents chosen from the project", projectAgentProtocolSettings.chosenAgentIds.size()));
        }

        // CUSTOM still lists every available saved model, and the loop filters them by
        // chosenAgentIds against each ref's savedModelSmartId.
        if ((exposeAgents == DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_ALL) || (exposeAgents == DSSAgentProtocolServerSettings.ExposeAgentsTools.CUSTOM)) {
            List<EnrichedLLMStructuredRef> allSavedModels;
            try (Transaction tx = transactionService.beginRead()) {
                // Only saved models offered for generic completion are listed; the agent type
                // check happens after each one is loaded.
                allSavedModels = savedModelsService.listAvailableSMLLMs(
                        authCtx,
                        projectKey,
                        AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION);
                logger.info(String.format("Found %d total saved models in the project", allSavedModels.size()));
            }

            for (EnrichedLLMStructuredRef llmRef : allSavedModels) {
                if (exposeAgents == DSSAgentProtocolServerSettings.ExposeAgentsTools.CUSTOM && !projectAgentProtocolSettings.chosenAgentIds.contains(llmRef.savedModelSmartId)) {
                    // Skip this saved model. Not to be exposed.
                    continue;
                }
                // Each saved model is handled in its own try, so an access failure or a load error
                // is logged and skips only that model; the server is still built with the rest.
                try {
                    logger.info("Loading saved model " + llmRef.id);
                    // Cross-project saved models are access-checked before their context is
                    // loaded.
                    checkAccessSavedModel(authCtx, projectKey, llmRef.savedModelSmartId);
                    SavedModel savedModel = LLMClientFactory.loadSavedModelContext(projectKey, llmRef, transactionService).sm();
                    // Saved models that are not agents are skipped without a log line, so
                    // EXPOSE_ALL exposes only the agent-type models among those listed.
                    if (savedModel.savedModelType.isAgent()) {
                        logger.info("Loading agent " + llmRef.id);
                        syncServer.addTool(getDSSAgentSpecification(authCtx, projectKey, llmRef, savedModel));
                        logger.info("Loaded agent " + llmRef.id);
                    }
                } catch (Exception e) {
                    logger.error("Failed to load saved model " + llmRef.id, e);
                }
            }
        }

        if (exposeTools == DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_ALL) {
            logger.info("Exposing all tools in the project");
        } else if (exposeTools == DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_NONE) {
            logger.info("Not exposing any tools from the project");
        } else {
            // CUSTOM
            logger.info(String.format("Exposing %d tools chosen from the project", projectAgentProtocolSettings.chosenToolIds.size()));
        }

        // Tools go through three steps: a filter and access check per tool, descriptor loading in
        // parallel, and then registration on the server in order.
        if ((exposeTools == DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_ALL) || (exposeTools == DSSAgentProtocolServerSettings.ExposeAgentsTools.CUSTOM)) {
            List<AgentTool> allTools;

            try (Transaction tx = transactionService.beginRead()) {
                List<AccessibleObjectsService.AccessibleObject> objects = accessibleObjectsService.listAccessibleObjectsUnsafe(
                        authCtx,
                        projectKey,
                        ITaggingService.TaggableType.AGENT_TOOL,
                        SerializedProject.ReaderAuthorization.Mode.READ
                );
                // Every listed object is cast to AgentTool, since the list was asked for the
                // AGENT_TOOL taggable type.
                allTools = objects.stream().map(o -> (AgentTool) o.object).toList();
                if (exposeTools == DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_ALL) {
                    logger.info(String.format("Found %d tools to expose in the project", allTools.size()));
                }
            }

            List<Callable<Optional<Pair<AgentTool, AgentToolMeta.ToolDescriptor>>>> descriptorTasks = new ArrayList<>();
            for (AgentTool tool : allTools) {
                AnyLoc toolLoc = new AnyLoc(tool.projectKey, tool.id);
                // Smart name relative to the current project. It is the form matched against
                // chosenToolIds when exposure is CUSTOM.
                String toolSmartId = toolLoc.getSmartName(projectKey);
                if (exposeTools == DSSAgentProtocolServerSettings.ExposeAgentsTools.CUSTOM && !projectAgentProtocolSettings.chosenToolIds.contains(toolSmartId)) {
                    // Skip this tool. Not to be exposed.
                    continue;
                }

                try {
                    logger.info("Loading tool " + tool.id + " " + tool.name);
                    // Tools shared from another project need access checked here; a failure lands
                    // in the catch below and skips only this tool.
                    checkAccessSharedTool(authCtx, projectKey, toolLoc);

                    AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);

                    // Check that the user may access the tool's dependencies
                    try (Transaction tx = transactionService.beginRead()) {
                        // Besides the tool itself, the caller must be allowed to use whatever the
                        // tool's meta counts as dependencies; a refusal is caught below and the
                        // tool is skipped.
                        meta.checkAccessDependency(authCtx, tool);
                    }

                    // Runs a blocking HEAD probe for each remote MCP client tool, one after
                    // another, before any descriptor task is queued. A tool that resolves to this
                    // same project endpoint is dropped.
                    if (toolIsMe(authCtx, projectKey, tool, meta)) {
                        logger.warn(
                                String.format(
                                        "Possible MCP server loop detected. " +
                                                "Tool %s appears to call itself via DSS MCP server. " +
                                                "Ignoring this tool.",
                                        tool.id
                                )
                        );
                        continue;
                    }

                    // Retrieve descriptor of parameters to expose them to the user:
                    // we use caching so we don't need to fetch them again for each query /
                    // response.
                    descriptorTasks.add(() -> {
                        try {
                            AgentToolMeta.ToolDescriptor descriptor = getCachedToolDescriptor(authCtx, projectKey, tool, meta);
                            return Optional.of(new Pair<>(tool, descriptor));
                        } catch (Exception e) {
                            logger.error("Failed to load tool descriptor " + tool.id + " " + tool.name, e);
                            return Optional.empty();
                        }
                    });
                } catch (Exception e) {
                    logger.error("Failed to load tool " + tool.id + " " + tool.name, e);
                }
            }

            // Phase 1 — load tool descriptors concurrently.
            // We use a plain Callable (not CompletableFuture) and submit via executor.invokeAll()
            int TOOL_DESCRIPTOR_LOADING_THREADS = DKUApp.getParams().getIntParam("dku.agents.tool.dss-mcp.maxToolDescriptorThreads", 4);
            List<Pair<AgentTool, AgentToolMeta.ToolDescriptor>> toolsAndDescriptors = new ArrayList<>();
            if (!descriptorTasks.isEmpty()) {
                // No more threads than tasks; for example 3 tasks with the default of 4 give 3
                // threads, and 10 tasks give 4.
                int threadCount = Math.min(descriptorTasks.size(), TOOL_DESCRIPTOR_LOADING_THREADS);
                ExecutorService executor = Executors.newFixedThreadPool(threadCount,
                        new ThreadFactoryBuilder().setNameFormat("dss-mcp-tool-descriptor-%d").build());
                try {
                    // invokeAll blocks until every task has finished and returns the futures in
                    // submission order. toolsAndDescriptors therefore keeps the listing order,
                    // whichever thread finished first. Empty results from failed tasks are
                    // dropped.
                    for (Future<Optional<Pair<AgentTool, AgentToolMeta.ToolDescriptor>>> future : executor.invokeAll(descriptorTasks)) {
                        future.get().ifPresent(toolsAndDescriptors::add);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                } finally {
                    // The pool belongs to this request alone and is shut down whether loading
                    // succeeded or not, so no threads are left behind.
                    executor.shutdownNow();
                }
            }

            // Phase 2 — add tools to the sync server sequentially
            for (Pair<AgentTool, AgentToolMeta.ToolDescriptor> toolAndDescriptor : toolsAndDescriptors) {
                AgentTool tool = toolAndDescriptor.first;
                AgentToolMeta.ToolDescriptor descriptor = toolAndDescriptor.second;
                try {
                    // A null multiple flag counts as a single tool.
                    if (descriptor.multiple != null && descriptor.multiple) {
                        // Only enabled subtools are exposed, each as its own MCP tool; a
                        // multi-tool with no enabled subtools adds nothing but is still logged as
                        // loaded.
                        List<AgentToolMeta.SubtoolDescriptor> enabledSubtools = descriptor.subtools.stream().filter(subtoolDescriptor -> subtoolDescriptor.enabled).toList();
                        logger.info(String.format("Loading %d enabled subtools for tool %s %s", enabledSubtools.size(), tool.id, tool.name));
                        for (AgentToolMeta.SubtoolDescriptor subtoolDescriptor : enabledSubtools) {
                            logger.info(String.format("Loading subtool %s for tool %s %s", subtoolDescriptor.name, tool.id, tool.name));
                            syncServer.addTool(getDSSSubToolSpecification(authCtx, projectKey, tool, subtoolDescriptor));
                            logger.info(String.format("Loaded subtool %s for tool %s %s", subtoolDescriptor.name, tool.id, tool.name));
                        }
                    } else {
                        // Registration happens on this request thread, one tool after another,
                        // after the parallel phase has finished.
                        syncServer.addTool(getDSSToolSpecification(authCtx, projectKey, tool, descriptor));
                    }
                    logger.info("Loaded tool " + tool.id + " " + tool.name);
                } catch (Exception e) {
                    logger.error("Failed to load tool " + tool.id + " " + tool.name, e);
                }
            }
        }

        // Ownership passes to the caller, which must close it to release the sync server.
        return new StatelessServerContext(transport, syncServer);
    }

    private void checkAccessSharedTool(AuthCtx authCtx, String projectKey, AnyLoc toolRef) throws IOException, DKUSecurityException {
        // A null reference or a tool from the current project needs no extra check.
        if (toolRef == null || Objects.equals(toolRef.getProjectKey(), projectKey)) {
            return;
        }

        try (Transaction tx = transactionService.beginRead()) {
            try {
                // Full access to the tool's own project is enough. Without it, the fallback checks
                // that the tool is shared for read and use into this project, and that fallback
                // throws when it is not.
                permissionsService.checkAnyProjectAccess(authCtx, toolRef.getProjectKey());
            } catch (DKUSecurityException e) {
                projectsService.failIfNoAgentToolReadUseAccess(authCtx, toolRef, projectKey);
            }
        }
    }

    private void checkAccessSavedModel(AuthCtx authCtx, String projectKey, String savedModelSmartId) throws IOException, DKUSecurityException {
        // Resolved against the current project, so a plain id stays local and a qualified one may
        // name another project.
        AnyLoc smartId = AnyLoc.resolveSmart(projectKey, savedModelSmartId);

        // If the saved model is coming from another project, we need to check that the user has
        // the permission on the other project to use it
        String sourceProjectKey = smartId.getProjectKey();
        // Same two-step rule as for shared tools: access to the source project, or else the saved
        // model must be shared into this project for read and use.
        if (!Objects.equals(sourceProjectKey, projectKey)) {
            try (Transaction tx = transactionService.beginRead()) {
                try {
                    permissionsService.checkAnyProjectAccess(authCtx, sourceProjectKey);
                } catch (DKUSecurityException e) {
                    projectsService.failIfNoSavedModelReadUseAccess(authCtx, smartId, projectKey);
                }
            }
        }
    }

    private ToolDescriptor getCachedToolDescriptor(
            AuthCtx authCtx,
            String projectKey,
            AgentTool tool,
            AgentToolMeta meta
    ) throws Exception {
        // A null key marks the descriptor as not cacheable, and it is rebuilt on every request.
        // Whether the key depends on the caller is up to each meta.
        String cacheKey = meta.getResultingDescriptorCacheKey(authCtx, projectKey, tool);

        if (cacheKey == null) {
            logger.debug(String.format("Resolving uncached descriptor for tool %s %s", tool.id, tool.name));
            return meta.getResultingDescriptor(authCtx, projectKey, tool, null);
        }

        // The loader runs only on a miss. An entry loaded with one caller's context is reused by
        // any later request that yields the same key, until it expires or is evicted. Loader
        // failures surface as Guava's checked exception, which the descriptor task catches.
        return toolDescriptorCache.get(
                cacheKey,
                () -> {
                    logger.debug(String.format("Resolving descriptor for tool %s %s", tool.id, tool.name));
                    return meta.getResultingDescriptor(authCtx, projectKey, tool, null);
                }
        );
    }

    private boolean toolIsMe(AuthCtx authCtx, String projectKey, AgentTool tool, AgentToolMeta meta) {
        // Only remote MCP client tools can point back to this DSS MCP server.
        if (!meta.getType().equals(RemoteMCPClientTool.META.getType())) {
            return false;
        }

        // Params are read from a typed copy to get the connection name.
        RemoteMCPClientTool.Params params = tool.getParamsCopyAs(RemoteMCPClientTool.Params.class);

        try {
            DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, params.connectionName);
            if (!(c instanceof RemoteMCPConnection)) {
                return false;
            }

            RemoteMCPConnection connection = (RemoteMCPConnection) c;
            // The resolved target supplies the HTTP client, a request builder and the server URI,
            // all configured by the connection for this caller and project.
            RemoteMCPConnection.ResolvedHttpTarget target = connection.resolveHttpTarget(authCtx, projectKey);
            HttpRequest request = target.requestBuilder()
                    .uri(target.serverURI())
                    .timeout(DSS_MCP_SELF_SNIFF_TIMEOUT)
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .build();
            // Blocking send, limited by DSS_MCP_SELF_SNIFF_TIMEOUT; the response body is discarded
            // because only status and headers matter.
            HttpResponse<Void> response = target.httpClient().send(request, HttpResponse.BodyHandlers.discarding());

            // Any non-2xx response is treated as "not me".
            if ((response.statusCode() < 200) || (response.statusCode() >= 300)) {
                return false;
            }

            String mcpServerHeaderValue = response.headers().firstValue(DSS_MCP_SERVER_NAME_HEADER).orElse(null);
            String mcpInstallIdHeader = response.headers().firstValue(DSS_MCP_SERVER_ID_HEADER).orElse(null);
            // Both headers must match. A DSS MCP server of another install, or another project of
            // this install, has a different id and returns false.
            if (!DSS_MCP_SERVER_NAME.equals(mcpServerHeaderValue)) {
                return false;
            }
            if (getMcpServerId(projectKey).equals(mcpInstallIdHeader)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.debug("Could not sniff remote MCP connection for self-loop detection", e);
            return false;
        }
    }

    /**
     * The transport is kept so the request can be delegated to it, and the server is kept so it
     * can be closed; close releases only the server.
     */
    private record StatelessServerContext(
            HttpServletStatelessServerTransport transport,
            McpStatelessSyncServer syncServer) implements AutoCloseable {

        /**
         * Close the server and release associated resources.
         */
        @Override
        public void close() {
            this.syncServer.close();
        }
    }

    /**
     * Sanitize an MCP tool name to only allow characters [a-zA-Z0-9_-.]
     * @param unsanitizedToolName the unsanitized tool name
     * @return the tool name with all invalid characters replaced with "_", suffixed with a short
     *         hash of the original name when any character was replaced
     */
    private String sanitizeMcpToolName(final String unsanitizedToolName) {
        // Any character other than letters, digits, underscore, hyphen or dot becomes an
        // underscore; for example "my tool" becomes "my_tool".
        String sanitizedName = unsanitizedToolName.replaceAll("[^a-zA-Z0-9_\\-.]", "_");
        // When anything was replaced, the last 6 hex characters of the SHA-256 of the original
        // name are appended. Names that collapse to the same form, such as "a b" and "a/b", then
        // still differ. Names that were already valid are returned unchanged.
        if (!unsanitizedToolName.equals(sanitizedName)) {
            String uniquenessHash = DigestUtils.sha256Hex(unsanitizedToolName);
            sanitizedName = sanitizedName + "_" + uniquenessHash.substring(uniquenessHash.length() - 6);
        }
        return sanitizedName;
    }

    private McpStatelessServerFeatures.SyncToolSpecification getDSSAgentSpecification(
            AuthCtx authCtx, String projectKey, EnrichedLLMStructuredRef llmRef, SavedModel savedModel) {
        // Agents take a single required string field, sent as the only user message of a
        // one-message chat.
        final String agentInputSchema = """
                {
                  "type": "object",
                  "properties": {
                    "query": {
                      "type": "string",
                      "description": "The query to send to the DSS agent"
                    }
                  },
                  "required": ["query"]
                }
                """;
        final String description = getMcpAgentDescription(llmRef, savedModel);
        return McpStatelessServerFeatures.SyncToolSpecification
                .builder()
                .tool(Tool.builder()
                        .name(sanitizeMcpToolName(llmRef.id.replace(':', '_')))
                        .title("Query " + llmRef.id + " " + savedModel.name)
                        .description(description)
                        .inputSchema(MCP_JSON_MAPPER, agentInputSchema)
                        .build()
                )
                .callHandler((transportContext, request) -> {
                    logger.info("Running agent " + llmRef.id);
                    String query = (String) request.arguments().get("query");
                    LLMClient.SingleCompletionQuery singleQuery = new LLMClient.SingleCompletionQuery();
                    // The MCP query becomes one user message; no history or system message is
                    // added.
                    singleQuery.messages.add(new LLMClient.ChatMessage("user", query));

                    LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
                    try {
                        // Oversized input is refused before guardrail settings are read or a
                        // client is opened; the exception becomes an error result through the
                        // catch below.
                        LLMInputQuerySizeLimiter.failIfTooLarge(singleQuery);
                        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
                        // The mesh client is closed when this block exits, after the usage, audit
                        // and logging steps that read from it.
                        try (
                                LLMMeshClient llmMeshClient =
                                        LLMMeshClientFactory.get(
                                                authCtx,
                                                projectKey,
                                                llmRef,
                                                guardrailsPipelineSettings,
                                                null,
                                                1);
                        ) {
                            List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(List.of(singleQuery), settings);
                            McpSchema.CallToolResult.Builder resultBuilder = McpSchema.CallToolResult.builder();
                            // No response at all is reported to the MCP client as an error result,
                            // not an exception.
                            if (responses.isEmpty()) {
                                String errorMessage = String.format("DSS agent %s returned no response", llmRef.id);
                                logger.error(errorMessage);
                                return resultBuilder
                                        .addTextContent(errorMessage)
                                        .isError(true)
                                        .build();
                            }
                            if (responses.size() > 1) {
                                logger.warn(String.format("DSS agent %s returned more than one response. Using the first one.", llmRef.id));
                            }
                            LLMClient.SimpleCompletionResponseOrError response = responses.get(0);
                            // Usage is read from the client after the completion, tagged from the
                            // query and reported. When the client reports no usage, nothing is
                            // sent.
                            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
                            if (cru != null) {
                                LLMAllocationTagsUtils.addAllocationTagsToCRU(singleQuery, cru);
                                cruReportingService.reportComplete(cru);
                            }
                            // Audit and interaction logging run before the ok check, so failed
                            // completions are recorded as well.
                            LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, llmRef, llmMeshClient.getConnection(), singleQuery, response);
                            LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, llmRef, singleQuery, response);
                            if (!response.ok) {
                                String errorMessage = "Error running DSS agent: " + response.errorMessage;
                                logger.error(errorMessage);
                                return resultBuilder
                                        .addTextContent(errorMessage)
                                        .isError(true)
                                        .build();
                            }

                            // An agent that pauses for tool approval cannot go on, because MCP
                            // offers no way to approve here, so the call is reported as an error.
                            if ((response.toolValidationRequests != null) && !response.toolValidationRequests.isEmpty()) {
                                logger.warn(String.format("DSS agent %s requested human validation for a tool call. This is not supported through the MCP server", llmRef.id));
                                return resultBuilder
                                        .addTextContent("This agent requested human validation for a tool call, but human validation is not supported through the DSS MCP server.")
                                        .isError(true)
                                        .build();
                            }

                            // Content order is the response text, then images moved from
                            // artifacts, then images moved from sources.
                            if (response.text != null) {
                                resultBuilder.addTextContent(response.text);
                            }
                            List<LLMClient.Artifact> filteredArtifacts = moveInlineImageArtifactsToMcpContent(resultBuilder, response.artifacts);
                            List<AgentToolRunner.Source> filteredSources = moveInlineImageSourcesToMcpContent(resultBuilder, response.additionalInformation);
                            // Built from the filtered copies, so base64 image data appears only
                            // once, as image content, and not again in the structured JSON.
                            JsonObject structuredContent = buildFilteredAgentStructuredContent(response.text, filteredArtifacts, filteredSources);

                            return resultBuilder
                                    .structuredContent(MCP_JSON_MAPPER, JSON.json(structuredContent))
                                    .build();
                        } // release the mesh client
                    } catch (Exception e) {
                        logger.warn("DSS MCP tool call failed for DSS agent: " + llmRef.id, e);
                        return toolErrorResult("DSS agent call failed", e);
                    }
                })
                .build();
    }

    private String getMcpAgentDescription(EnrichedLLMStructuredRef llmRef, SavedModel savedModel) {
        final String generatedDescription = "Query DSS agent: " + llmRef.id + " " + savedModel.name;
        final SavedModel.SavedModelInlineVersion activeVersion = savedModel.getActiveSaveModelInlineVersion();
        // The active version's description is added on a new line only when it is non-blank;
        // otherwise just the generated line is used.
        if (activeVersion != null && StringUtils.isNotBlank(activeVersion.description)) {
            return generatedDescription + "\n" + activeVersion.description;
        } else {
            return generatedDescription;
        }
    }

    private JsonObject buildFilteredAgentStructuredContent(
            final String responseText,
            final List<LLMClient.Artifact> filteredArtifacts,
            final List<AgentToolRunner.Source> filteredSources
    ) {
        // Keys are left out when there is nothing to put in them; for example a response with text
        // and no artifacts or sources yields only a "text" key.
        JsonObject structuredContent = new JsonObject();
        if (responseText != null) {
            structuredContent.addProperty("text", responseText);
        }
        if (!filteredArtifacts.isEmpty()) {
            structuredContent.add("artifacts", JSON.toJsonArray(filteredArtifacts));
        }
        if (!filteredSources.isEmpty()) {
            structuredContent.add("sources", JSON.toJsonArray(filteredSources));
        }
        return structuredContent;
    }

    private List<AgentToolRunner.Source> moveInlineImageSourcesToMcpContent(
            final McpSchema.CallToolResult.Builder resultBuilder,
            final JsonObject additionalInformation
    ) {
        // No sources array means no sources in the structured content. A non-array "sources" value
        // is ignored too, not treated as an error.
        if ((additionalInformation == null)
                || !additionalInformation.has("sources")
                || !additionalInformation.get("sources").isJsonArray()) {
            return List.of();
        }

        List<AgentToolRunner.Source> filteredSources = new ArrayList<>();
        for (JsonElement sourceElement : additionalInformation.getAsJsonArray("sources")) {
            AgentToolRunner.Source source = parseAgentSource(sourceElement);
            // Entries that fail to parse are left out after the warning, so the other sources are
            // still kept.
            if (source != null) {
                filteredSources.add(moveInlineImageSourceToMcpContent(resultBuilder, source));
            }
        }
        return filteredSources;
    }

    private AgentToolRunner.Source parseAgentSource(final JsonElement sourceElement) {
        try {
            return (AgentToolRunner.Source) JSON.parse(sourceElement.toString(), AgentToolRunner.Source.class);
        } catch (Exception e) {
            logger.warn("Failed to parse source from DSS agent response", e);
            return null;
        }
    }

    private AgentToolRunner.Source moveInlineImageSourceToMcpContent(
            final McpSchema.CallToolResult.Builder resultBuilder,
            final AgentToolRunner.Source source
    ) {
        AgentToolRunner.Source filteredSource;
        // A new source is built without items; the hierarchy is deep-copied so the filtered copy
        // shares no mutable JSON with the original.
        filteredSource = source.duplicateWithoutItems();
        if (source.hierarchy != null) {
            filteredSource.hierarchy = JSON.deepCopy(source.hierarchy);
        }
        // A source with null items is returned with no items, and no images are moved.
        if (source.items == null) {
            return filteredSource;
        }
        for (LLMClient.SourceItem item : source.items) {
            // The image bytes go to MCP image content, and a text placeholder keeps the item's
            // position, filename and MIME type in the filtered source.
            if (isInlineImagePart(item)) {
                addImageContentIfMissing(resultBuilder, item.dataBase64, item.mimeType);
                filteredSource.items.add(createMovedImagePlaceholder(item));
            } else {
                filteredSource.items.add(item);
            }
        }
        return filteredSource;
    }

    private List<LLMClient.Artifact> moveInlineImageArtifactsToMcpContent(
            final McpSchema.CallToolResult.Builder resultBuilder,
            final List<LLMClient.Artifact> artifacts
    ) {
        // A null artifact list gives an empty list, so the caller's isEmpty check simply leaves
        // the key out.
        List<LLMClient.Artifact> filteredArtifacts = new ArrayList<>();
        if (artifacts == null) {
            return filteredArtifacts;
        }
        for (LLMClient.Artifact artifact : artifacts) {
            // The artifact is deep-copied and its parts rebuilt, so the response's own artifacts
            // are not changed; null parts become an empty list.
            LLMClient.Artifact filteredArtifact = JSON.deepCopy(artifact);
            filteredArtifact.parts = new ArrayList<>();
            if (artifact.parts != null) {
                for (LLMClient.SourceItem part : artifact.parts) {
                    if (isInlineImagePart(part)) {
                        addImageContentIfMissing(resultBuilder, part.dataBase64, part.mimeType);
                        filteredArtifact.parts.add(createMovedImagePlaceholder(part));
                    } else {
                        filteredArtifact.parts.add(part);
                    }
                }
            }
            filteredArtifacts.add(filteredArtifact);
        }
        return filteredArtifacts;
    }

    private boolean isInlineImagePart(final LLMClient.SourceItem part) {
        // Only inline data with an image MIME type counts; for example "image/png" matches and
        // "application/pdf" stays in place.
        return (part != null)
                && "DATA_INLINE".equals(part.type)
                && (part.mimeType != null)
                && part.mimeType.startsWith("image/");
    }

    private LLMClient.SourceItem createMovedImagePlaceholder(final LLMClient.SourceItem originalPart) {
        LLMClient.SourceItem placeholder = new LLMClient.SourceItem();
        // TEXT type with the fixed placeholder text; filename and MIME type are copied so clients
        // can still tell which image was moved.
        placeholder.type = "TEXT";
        placeholder.filename = originalPart.filename;
        placeholder.mimeType = originalPart.mimeType;
        placeholder.text = MOVED_INLINE_IMAGE_PLACEHOLDER_TEXT;
        return placeholder;
    }

    private void addImageContentIfMissing(
            final McpSchema.CallToolResult.Builder resultBuilder,
            final String dataBase64,
            final String mimeType
    ) {
        // A blank payload adds no image content, but the caller still puts the placeholder in
        // place of the part.
        if (StringUtils.isBlank(dataBase64)) {
            return;
        }
        // The builder is built just to read the content gathered so far. An image with the same
        // data and MIME type, for example one in both an artifact and a source, is added only
        // once.
        if (!containsImageContent(resultBuilder.build().content(), dataBase64, mimeType)) {
            resultBuilder.addContent(new McpSchema.ImageContent(null, dataBase64, mimeType));
        }
    }

    private boolean containsImageContent(
            final List<McpSchema.Content> content,
            final String dataBase64,
            final String mimeType
    ) {
        // A null content list means no image has been added yet.
        if (content == null) {
            return false;
        }
        return content.stream().anyMatch(existingContent ->
                (existingContent instanceof McpSchema.ImageContent)
                        && (StringUtils.equals(((McpSchema.ImageContent) existingContent).data(), dataBase64))
                        && (StringUtils.equals(((McpSchema.ImageContent) existingContent).mimeType(), mimeType))
        );
    }

    private McpStatelessServerFeatures.SyncToolSpecification getDSSToolSpecification(
            AuthCtx authCtx, String projectKey, AgentTool tool, ToolDescriptor descriptor) {
        String foreignProjectPrefix = "";
        // Tools from another project get a "PROJECT:" prefix. The colon is then replaced during
        // sanitizing, which also appends the hash suffix, so names of foreign tools always end in
        // six hex characters.
        if (!projectKey.equals(tool.projectKey)) {
            foreignProjectPrefix = tool.projectKey + ":";
        }
        return McpStatelessServerFeatures.SyncToolSpecification
                .builder()
                .tool(Tool.builder()
                        .name(sanitizeMcpToolName(foreignProjectPrefix + tool.name + "_" + tool.id))
                        .title("Run tool " + foreignProjectPrefix + tool.name + " " + tool.id)
                        .description(descriptor.description)
                        .inputSchema(MCP_JSON_MAPPER, JSON.json(descriptor.inputSchema))
                        .build()
                )
                .callHandler((transportContext, request) -> {
                    logger.info("Running tool " + tool.id);
                    AgentToolRunner.AgentToolInput input = new AgentToolRunner.AgentToolInput();
                    // MCP arguments are passed through as JSON without checking them against the
                    // declared input schema here.
                    input.input = JSON.toJsonElement(request.arguments());
                    return runTool(authCtx, projectKey, tool, input);
                })
                .build();
    }

    private McpStatelessServerFeatures.SyncToolSpecification getDSSSubToolSpecification(
            AuthCtx authCtx, String projectKey, AgentTool tool, AgentToolMeta.SubtoolDescriptor subtoolDescriptor) {
        String foreignProjectPrefix = "";
        if (!projectKey.equals(tool.projectKey)) {
            foreignProjectPrefix = tool.projectKey + ":";
        }
        return McpStatelessServerFeatures.SyncToolSpecification
                .builder()
                .tool(Tool.builder()
                        .name(sanitizeMcpToolName(foreignProjectPrefix + tool.name + "_" + tool.id + "_" + subtoolDescriptor.name))
                        .title("Run tool " + foreignProjectPrefix + tool.name + " " + tool.id + " " + subtoolDescriptor.name)
                        .description(subtoolDescriptor.description)
                        .inputSchema(MCP_JSON_MAPPER, JSON.json(subtoolDescriptor.inputSchema))
                        .build()
                )
                .callHandler((transportContext, request) -> {
                    logger.info(String.format("Running subtool %s for tool %s", subtoolDescriptor.name, tool.id));
                    AgentToolRunner.AgentToolInput input = new AgentToolRunner.AgentToolInput();
                    input.input = JSON.toJsonElement(request.arguments());
                    // Tells the invocation which subtool of the multi-tool to run.
                    input.subtoolName = subtoolDescriptor.name;
                    return runTool(authCtx, projectKey, tool, input);
                })
                .build();
    }

    private McpSchema.CallToolResult runTool(AuthCtx authCtx, String projectKey, AgentTool tool, AgentToolRunner.AgentToolInput input) {
        // Refused before any access check or invocation, so a tool marked as needing approval
        // never runs through MCP.
        if (tool.requireHumanApproval) {
            logger.warn(String.format("DSS MCP tool %s requires human validation. This is not supported through the MCP server", tool.id));
            return McpSchema.CallToolResult.builder()
                    .addTextContent("This tool requires human validation, but human validation is not supported through the DSS MCP server.")
                    .isError(true)
                    .build();
        }
        try {
            String toolSmartId = new AnyLoc(tool.projectKey, tool.id).getSmartName(projectKey);

            // Re-check access to the shared tool at call time, in addition to the check done
            // while building the server
            checkAccessSharedTool(authCtx, projectKey, new AnyLoc(tool.projectKey, tool.id));

            AgentToolRunner.AgentToolOutput toolOutput = agentToolsInvocationService.invokeTool(authCtx, projectKey, toolSmartId, input);
            McpSchema.CallToolResult.Builder resultBuilder = McpSchema.CallToolResult.builder();
            // A non-blank error wins; any parts or output in the same result are ignored.
            if (StringUtils.isNotBlank(toolOutput.error)) {
                return resultBuilder
                        .addTextContent(toolOutput.error)
                        .isError(true)
                        .build();
            }
            // Nested approval requests cannot be answered over MCP, so the call is reported as
            // failed.
            if ((toolOutput.toolValidationRequests != null) && !toolOutput.toolValidationRequests.isEmpty()) {
                logger.warn(String.format("DSS MCP tool %s requested human validation for a nested tool call. This is not supported through the MCP server", tool.id));
                return resultBuilder
                        .addTextContent("This tool requested human validation for a nested tool call, but human validation is not supported through the DSS MCP server.")
                        .isError(true)
                        .build();
            }

            JsonObject structuredContent = new JsonObject();
            if ((toolOutput.parts != null) && !toolOutput.parts.isEmpty()) {
                // Content parts keep their original image data. A part of an unsupported type
                // makes partToMcpContent throw, which fails the whole call through the catch.
                for (LLMClient.ToolOutputPart part : toolOutput.parts) {
                    resultBuilder.addContent(partToMcpContent(authCtx, part));
                }
                // The structured copy uses sanitized parts, so inline base64 images are not
                // repeated inside the JSON.
                List<LLMClient.ToolOutputPart> sanitizedToolOutputParts = toolOutput.parts.stream()
                        .map(this::sanitizeToolOutputPartForStructuredContent)
                        .toList();
                structuredContent.add("parts", JSON.toJsonArray(sanitizedToolOutputParts));
            }
            if (toolOutput.output != null) {
                // A primitive output becomes text and is kept as-is under "output"; for example
                // the number 3 gives the text "3".
                if (toolOutput.output.isJsonPrimitive()) {
                    JsonPrimitive primitiveOutput = toolOutput.output.getAsJsonPrimitive();
                    resultBuilder.addTextContent(primitiveOutput.getAsString());
                    structuredContent.add("output", primitiveOutput.deepCopy());
                } else if (toolOutput.output.isJsonObject()
                        && (toolOutput.output.getAsJsonObject().size() == 1)
                        && toolOutput.output.getAsJsonObject().has("text")
                        && toolOutput.output.getAsJsonObject().get("text").isJsonPrimitive()) {
                    String textContent = toolOutput.output.getAsJsonObject().get("text").getAsString();
                    resultBuilder.addTextContent(textContent);
                    structuredContent.addProperty("text", textContent);
                } else {
                    // Any other output, such as an array or a larger object, is shown as its JSON
                    // string and also copied under "output".
                    resultBuilder.addTextContent(JSON.json(toolOutput.output));
                    structuredContent.add("output", JSON.toJsonElement(toolOutput.output));
                }
            }

            return resultBuilder
                    .structuredContent(MCP_JSON_MAPPER, JSON.json(structuredContent))
                    .build();
        } catch (Exception e) {
            // The message includes the subtool when there is one; for example "tool ID: t1,
            // subtool ID: search".
            String subtoolIdMessage = "";
            if (input.subtoolName != null) {
                subtoolIdMessage += ", subtool ID: " + input.subtoolName;
            }
            String toolIdMessage = "tool ID: " + tool.id + subtoolIdMessage;
            logger.warn("DSS MCP tool call failed (" + toolIdMessage + ")", e);
            return toolErrorResult("DSS tool call failed (" + toolIdMessage + ")", e);
        }
    }

    private LLMClient.ToolOutputPart sanitizeToolOutputPartForStructuredContent(final LLMClient.ToolOutputPart part) {
        // Works on a copy so the parts already added as MCP content keep their image data.
        LLMClient.ToolOutputPart sanitized = new LLMClient.ToolOutputPart(part);
        switch (sanitized.type) {
            // Only inline images are stripped; URI and reference image parts stay unchanged in the
            // structured content.
            case IMAGE_INLINE -> {
                sanitized.inlineImage = null;
                sanitized.text = MOVED_INLINE_IMAGE_PLACEHOLDER_TEXT;
            }
            default -> {
            }
        }
        return sanitized;
    }

    private McpSchema.Content partToMcpContent(AuthCtx authCtx, LLMClient.ToolOutputPart part) throws Exception {
        switch(part.type) {
            case IMAGE_INLINE -> {
                return new McpSchema.ImageContent(null, part.inlineImage, part.imageMimeType);
            }
            case IMAGE_URI -> {
                // A URI that already carries image data is sent as inline image content. Any other
                // URI becomes a resource link the client has to fetch.
                if (part.containsImageData()) {
                    LLMClient.Base64Image image = part.getBase64Image();
                    return new McpSchema.ImageContent(null, image.base64Data, image.mimeType);
                }
                return McpSchema.ResourceLink
                        .builder()
                        .name("image")
                        .uri(part.imageUrl)
                        .mimeType(part.imageMimeType)
                        .build();
            }
            case IMAGE_REF ->{
                // The image reference is resolved with the caller's context, so the caller must be
                // able to read it; a failure fails the tool call.
                LLMClient.ChatMessagePart inlineImagePart = part.toInlineImage(authCtx);
                return new McpSchema.ImageContent(null, inlineImagePart.inlineImage, inlineImagePart.imageMimeType);
            }
            case TEXT -> {
                return new McpSchema.TextContent(part.text);
            }
            default -> {
                // Any part type without a mapping aborts the call; runTool catches this and turns
                // it into an error result.
                throw new UnsupportedOperationException("Unsupported tool output part type: " + part.type);
            }
        }
    }

    private static McpSchema.CallToolResult toolErrorResult(String message, Exception e) {
        String exceptionMessage = e.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank; for
        // example a bare NullPointerException gives "...: NullPointerException".
        if ((exceptionMessage == null) || exceptionMessage.isBlank()) {
            exceptionMessage = e.getClass().getSimpleName();
        }
        return McpSchema.CallToolResult.builder()
                .content(List.of(new McpSchema.TextContent(message + ": " + exceptionMessage)))
                .isError(true)
                .build();
    }

    /**
     * Declared last, which is fine because no earlier static initializer uses it; every log line
     * in this class goes to this category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.genai.agents.tools.mcp-server");
}
