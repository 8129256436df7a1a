/*
 * Serves the A2A agent protocol for one project agent at a time over HTTP, in a v1.0 form and in a
 * v0.3 form under a "/v1" suffix, through REST-style routes and one JSON-RPC endpoint. Every route
 * first calls authAndCheckPerm, and all but the agent-card routes then build a ServerCallContext
 * from the request headers. Each route then hands the work to a per-agent A2ARuntime that
 * getRuntimeForAgent fetches or creates, and whose SDK handlers produce the reply. Plain replies
 * are written in one go. Streaming replies are written as server-sent events while the request
 * thread blocks until the publisher ends. Runtimes are cached in a map keyed by project and agent
 * and shared by all requests; each one owns in-memory task and push-config stores, an event bus
 * and a thread pool.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.a2a.DSSA2AUser;
import com.daltetra.dip.server.a2a.DSSAgentExecutor;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadeliba2a.com.google.gson.JsonObject;
import com.daltetra.dss.shadeliba2a.com.google.protobuf.MessageOrBuilder;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.conversion.Convert_v0_3_To10RequestHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.json.JsonProcessingException_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.json.JsonUtil_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.AgentCapabilities_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.AgentCard_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.AgentInterface_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.AgentProvider_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.AgentSkill_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.CancelTaskRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.DeleteTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetAuthenticatedExtendedCardRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetTaskRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.JSONRPCMessage_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.ListTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendMessageRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendStreamingMessageRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendStreamingMessageResponse_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SetTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskResubscriptionRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.transport.jsonrpc.handler.JSONRPCHandler_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.transport.rest.handler.RestHandler_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.grpc.utils.JSONRPCUtils;
import com.daltetra.dss.shadeliba2a.io.a2a.grpc.utils.ProtoUtils;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.IdJsonMappingException;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.InvalidParamsJsonMappingException;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.JsonMappingException;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.JsonProcessingException;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.JsonUtil;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.json.MethodNotFoundJsonMappingException;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.A2AErrorResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.A2ARequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.A2AResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.CancelTaskRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.CreateTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.DeleteTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.GetExtendedAgentCardRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.GetTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.GetTaskRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.ListTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.ListTasksRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.SendMessageRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.SendStreamingMessageRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.SendStreamingMessageResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.SubscribeToTaskRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.server.ServerCallContext;
import com.daltetra.dss.shadeliba2a.io.a2a.server.agentexecution.AgentExecutor;
import com.daltetra.dss.shadeliba2a.io.a2a.server.events.InMemoryQueueManager;
import com.daltetra.dss.shadeliba2a.io.a2a.server.events.MainEventBus;
import com.daltetra.dss.shadeliba2a.io.a2a.server.events.MainEventBusProcessor;
import com.daltetra.dss.shadeliba2a.io.a2a.server.events.QueueManager;
import com.daltetra.dss.shadeliba2a.io.a2a.server.extensions.A2AExtensions;
import com.daltetra.dss.shadeliba2a.io.a2a.server.requesthandlers.DefaultRequestHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.BasePushNotificationSender;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.InMemoryPushNotificationConfigStore;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.InMemoryTaskStore;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.PushNotificationConfigStore;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.PushNotificationSender;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.A2AError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentCapabilities;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentCard;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentInterface;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentProvider;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentSkill;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.InvalidParamsError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.InvalidRequestError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.JSONParseError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.MethodNotFoundError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TransportProtocol;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.UnsupportedOperationError;
import com.daltetra.dss.shadeliba2a.io.a2a.transport.jsonrpc.handler.JSONRPCHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.transport.rest.handler.RestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.function.Function;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * logger and setHeader are used throughout but not declared here, so they come from
 * PublicAPIControllerBase; setHeader is always called before a status, content type or body is
 * written.
 */
@Controller
public class PublicAPIA2AController extends PublicAPIControllerBase {

    /**
     * Read only by A2ARuntime.buildAgentCard, which, being a non-static inner class, reaches it
     * through the controller instance that created the runtime.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    /**
     * Resolves the caller's identity from the request's ticket or key inside authAndCheckPerm; the
     * resulting AuthCtx is what every call context later carries.
     */
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private PermissionsService permissionsService;

    /**
     * Opens the read transaction that wraps authentication and project lookup in authAndCheckPerm;
     * A2ARuntime fetches the same service through SpringUtils instead of this field.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Loads the project whose agent-exposure settings decide whether the requested agent may be
     * reached through A2A.
     */
    @Autowired
    private ProjectsService projectsService;

    /**
     * Root of the v1.0 routes and of the JSON-RPC endpoint; the route constants below are appended
     * to it, so a v1.0 send is POST ".../a2a/message:send".
     */
    private static final String BASE_PATH = "/publicapi/projects/{projectKey}/agents/{agentId}/a2a";
    /**
     * The v0.3 root is the v1.0 root plus "/v1", so a v0.3 send is POST ".../a2a/v1/message:send";
     * buildAgentCard advertises the same split in its interface URLs.
     */
    private static final String BASE_PATH_V03 = "/publicapi/projects/{projectKey}/agents/{agentId}/a2a/v1";
    private static final String MESSAGE_SEND_PATH = "/message:send";
    private static final String MESSAGE_STREAM_PATH = "/message:stream";
    private static final String TASKS_PATH = "/tasks";
    private static final String TASK_PATH = "/tasks/{taskId}";
    private static final String TASK_CANCEL_PATH = "/tasks/{taskId}:cancel";
    private static final String TASK_SUBSCRIBE_PATH = "/tasks/{taskId}:subscribe";
    private static final String TASK_PUSH_CONFIGS_PATH = "/tasks/{taskId}/pushNotificationConfigs";
    private static final String TASK_PUSH_CONFIG_PATH = "/tasks/{taskId}/pushNotificationConfigs/{configId}";
    /**
     * Passed as the tenant argument to every v1.0 RestHandler call; the v0.3 handlers take no
     * tenant argument at all.
     */
    private static final String DEFAULT_TENANT = "";
    /**
     * Method labels stored under "method" in the call-context state by the v1.0 REST routes; the
     * v1.0 JSON-RPC path stores request.getMethod() instead, so these constants never reach that
     * path.
     */
    private static final String METHOD_SEND_MESSAGE_V10 = "SendMessage";
    private static final String METHOD_SEND_STREAMING_MESSAGE_V10 = "SendStreamingMessage";
    private static final String METHOD_GET_TASK_V10 = "GetTask";
    private static final String METHOD_CANCEL_TASK_V10 = "CancelTask";
    private static final String METHOD_SUBSCRIBE_TASK_V10 = "SubscribeToTask";
    private static final String METHOD_CREATE_TASK_PUSH_CONFIG_V10 = "CreateTaskPushNotificationConfig";
    private static final String METHOD_GET_TASK_PUSH_CONFIG_V10 = "GetTaskPushNotificationConfig";
    private static final String METHOD_LIST_TASK_PUSH_CONFIGS_V10 = "ListTaskPushNotificationConfigs";
    private static final String METHOD_DELETE_TASK_PUSH_CONFIG_V10 = "DeleteTaskPushNotificationConfig";
    private static final String METHOD_LIST_TASKS_V10 = "ListTasks";

    /**
     * Labels for the v0.3 REST routes, written in the v0.3 JSON-RPC naming style; no v0.3
     * list-tasks route exists here, so there is no counterpart to METHOD_LIST_TASKS_V10.
     */
    private static final String METHOD_SEND_MESSAGE_V03 = "message/send";
    private static final String METHOD_SEND_STREAMING_MESSAGE_V03 = "message/stream";
    private static final String METHOD_GET_TASK_V03 = "tasks/get";
    private static final String METHOD_CANCEL_TASK_V03 = "tasks/cancel";
    private static final String METHOD_SUBSCRIBE_TASK_V03 = "tasks/resubscribe";
    private static final String METHOD_CREATE_TASK_PUSH_CONFIG_V03 = "tasks/pushNotificationConfig/set";
    private static final String METHOD_GET_TASK_PUSH_CONFIG_V03 = "tasks/pushNotificationConfig/get";
    private static final String METHOD_LIST_TASK_PUSH_CONFIGS_V03 = "tasks/pushNotificationConfig/list";
    private static final String METHOD_DELETE_TASK_PUSH_CONFIG_V03 = "tasks/pushNotificationConfig/delete";

    // ------------------------------------------------------------------------
    // Inbound REST
    // ------------------------------------------------------------------------

    @RequestMapping(value = { BASE_PATH_V03 + "/.well-known/agent-card.json", BASE_PATH_V03 + "/.well-known/agent.json" }, method = RequestMethod.GET)
    public void getAgentCardV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId) throws IOException, DKUSecurityException {
        // Runs before the runtime lookup, so a refused caller gets a DKUSecurityException and
        // never causes an A2ARuntime to be built for that agent.
        authAndCheckPerm(req, projectKey, agentId);
        // Both ".well-known" file names map here; the card comes from the cached runtime, so it is
        // built once per agent rather than per request.
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.getAgentCard());
    }

    /**
     * Gate shared by every route. It throws DKUSecurityException when A2A is turned off, when the
     * caller lacks READ_CONF on the project, or when the project's settings do not expose this
     * agent. Otherwise it returns the caller's AuthCtx for building the call context.
     */
    private AuthCtx authAndCheckPerm(HttpServletRequest req, String projectKey, String agentId) throws DKUSecurityException, IOException {
        // Either the instance property or the general generative-AI setting turns the endpoint
        // off. The check comes before authentication, so even a request without credentials gets
        // this refusal.
        if (DKUApp.getProperty("dku.agents.tool.mcp-a2a-server.disabled", false)
                || !ApplicationConfigurator.getGeneralSettings().generativeAISettings.a2aEnabled) {
            throw new DKUSecurityException("A2A has been disabled for this instance.");
        }

        // Declared outside the transaction block so that the exposure decision below can use them
        // after the read transaction has been closed.
        AuthCtx authCtx = null;
        SerializedProject.DSSAgentProtocolServerSettings.ExposeAgentsTools exposeAgents = null;
        List<String> chosenAgentIds = null;

        // The try-with-resources closes the read transaction as soon as the caller, privilege and
        // project settings have been read; the switch below needs no transaction.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);

            // READ_CONF on the project is the only privilege checked, and it is checked before the
            // project is loaded.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            SerializedProject project = projectsService.getMandatory(projectKey);
            SerializedProject.DSSAgentProtocolServerSettings projectAgentProtocolSettings = project.settings.dssMcpServerSettings;
            exposeAgents = projectAgentProtocolSettings.exposeAgents;
            chosenAgentIds = projectAgentProtocolSettings.chosenAgentIds;
        }

        // exposeAgents chooses one of three outcomes: EXPOSE_NONE refuses any agent, CUSTOM admits
        // only agents listed in chosenAgentIds, and any other value admits every agent of the
        // project.
        switch (exposeAgents) {
            case EXPOSE_NONE:
                throw new DKUSecurityException("This agent is not available through A2A");
            case CUSTOM:
                // The path id is prefixed with "agent:" and decoded, so the comparison uses
                // savedModelSmartId, the form held in chosenAgentIds, rather than the raw path
                // segment.
                LLMStructuredRef llmRef = LLMStructuredRef.decodeId("agent:" + agentId);
                if (!chosenAgentIds.contains(llmRef.savedModelSmartId)) {
                    throw new DKUSecurityException("This agent is not available through A2A");
                }
                break;
            default: // Nothing to do
        }
        return authCtx;
    }

    /**
     * v1.0 counterpart of getAgentCardV03: same two file names and the same gate, but it serves
     * the runtime's v1.0 card through the v1.0 RestHandler.
     */
    @RequestMapping(value = { BASE_PATH + "/.well-known/agent-card.json", BASE_PATH + "/.well-known/agent.json" }, method = RequestMethod.GET)
    public void getAgentCard(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId) throws IOException, DKUSecurityException {
        authAndCheckPerm(req, projectKey, agentId);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.getAgentCard());
    }

    @RequestMapping(value = BASE_PATH + MESSAGE_SEND_PATH, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void sendMessageV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_SEND_MESSAGE_V10);
        // The body goes to the handler unparsed; the handler parses it and returns a status,
        // content type and body, which sendRestResponse copies out as they are. v1.0 handlers take
        // the context and tenant first, while v0.3 handlers take the payload first and the context
        // last.
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.sendMessage(context, DEFAULT_TENANT, body));
    }

    @RequestMapping(value = BASE_PATH_V03 + MESSAGE_SEND_PATH, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void sendMessageV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_SEND_MESSAGE_V03);
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.sendMessage(body, context));
    }

    @RequestMapping(value = BASE_PATH + MESSAGE_STREAM_PATH, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void sendStreamingMessageV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_SEND_STREAMING_MESSAGE_V10);
        // The handler returns either a streaming response or a plain one, for example an error.
        // streamRestResponse writes the first kind and returns false for the second without
        // touching resp, so the fallback write below is still possible.
        RestHandler.HTTPRestResponse response = getRuntimeForAgent(projectKey, agentId).restHandler.sendStreamingMessage(context, DEFAULT_TENANT, body);
        if (!streamRestResponse(resp, response)) {
            sendRestResponse(resp, response);
        }
    }

    @RequestMapping(value = BASE_PATH_V03 + MESSAGE_STREAM_PATH, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void sendStreamingMessageV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_SEND_STREAMING_MESSAGE_V03);
        // Same streaming-or-plain split as the v1.0 route, but with the v0.3 response types, so
        // the V03 helpers must be used; the v1.0 helpers take a different class.
        RestHandler_v0_3.HTTPRestResponse response = getRuntimeForAgent(projectKey, agentId).restHandlerV03.sendStreamingMessage(body, context);
        if (!streamRestResponseV03(resp, response)) {
            sendRestResponseV03(resp, response);
        }
    }

    @RequestMapping(value = BASE_PATH + TASK_PATH, method = RequestMethod.GET)
    public void getTaskV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable("taskId") String taskId, @RequestParam(value = "historyLength", required = false) Integer historyLength) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_GET_TASK_V10);
        // A missing historyLength is sent to the handler as 0; what 0 means is left to the
        // handler.
        int historyLengthValue = historyLength != null ? historyLength : 0;
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.getTask(context, DEFAULT_TENANT, taskId, historyLengthValue));
    }

    @RequestMapping(value = BASE_PATH_V03 + TASK_PATH, method = RequestMethod.GET)
    public void getTaskV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable("taskId") String taskId, @RequestParam(value = "historyLength", required = false) Integer historyLength) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_GET_TASK_V03);
        int historyLengthValue = historyLength != null ? historyLength : 0;
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.getTask(taskId, historyLengthValue, context));
    }

    /**
     * List-tasks exists only in v1.0. Every filter is optional and absent ones reach the handler
     * as null, unlike getTask, where a missing historyLength is replaced by 0.
     */
    @RequestMapping(value = BASE_PATH + TASKS_PATH, method = RequestMethod.GET)
    public void listTasksV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @RequestParam(value = "contextId", required = false) String contextId, @RequestParam(value = "status", required = false) String status, @RequestParam(value = "pageSize", required = false) Integer pageSize, @RequestParam(value = "pageToken", required = false) String pageToken, @RequestParam(value = "historyLength", required = false) Integer historyLength, @RequestParam(value = "statusTimestampAfter", required = false) String statusTimestampAfter, @RequestParam(value = "includeArtifacts", required = false) Boolean includeArtifacts) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_LIST_TASKS_V10);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.listTasks(context, DEFAULT_TENANT, contextId, status, pageSize, pageToken, historyLength, statusTimestampAfter, includeArtifacts));
    }

    @RequestMapping(value = BASE_PATH + TASK_CANCEL_PATH, method = RequestMethod.POST)
    public void cancelTaskV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_CANCEL_TASK_V10);
        // Only the taskId from the path identifies the task to cancel.
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.cancelTask(context, DEFAULT_TENANT, taskId));
    }

    @RequestMapping(value = BASE_PATH_V03 + TASK_CANCEL_PATH, method = RequestMethod.POST)
    public void cancelTaskV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_CANCEL_TASK_V03);
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.cancelTask(taskId, context));
    }

    @RequestMapping(value = BASE_PATH + TASK_SUBSCRIBE_PATH, method = RequestMethod.POST)
    public void resubscribeTaskV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_SUBSCRIBE_TASK_V10);
        // Subscribing to a task yields the same streaming-or-plain response as a streaming send,
        // so the same two-step write follows.
        RestHandler.HTTPRestResponse response = getRuntimeForAgent(projectKey, agentId).restHandler.subscribeToTask(context, DEFAULT_TENANT, taskId);
        if (!streamRestResponse(resp, response)) {
            sendRestResponse(resp, response);
        }
    }

    @RequestMapping(value = BASE_PATH_V03 + TASK_SUBSCRIBE_PATH, method = RequestMethod.POST)
    public void resubscribeTaskV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_SUBSCRIBE_TASK_V03);
        // The v0.3 handler calls this operation resubscribeTask, while the v1.0 one calls it
        // subscribeToTask; both are reached through the ":subscribe" path.
        RestHandler_v0_3.HTTPRestResponse response = getRuntimeForAgent(projectKey, agentId).restHandlerV03.resubscribeTask(taskId, context);
        if (!streamRestResponseV03(resp, response)) {
            sendRestResponseV03(resp, response);
        }
    }

    @RequestMapping(value = BASE_PATH + TASK_PUSH_CONFIGS_PATH, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void setPushNotificationConfigV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_CREATE_TASK_PUSH_CONFIG_V10);
        // The new config comes from the body, and the task it attaches to comes from the path;
        // both are passed to the handler for it to check.
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.createTaskPushNotificationConfiguration(context, DEFAULT_TENANT, body, taskId));
    }

    @RequestMapping(value = BASE_PATH_V03 + TASK_PUSH_CONFIGS_PATH, method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void setPushNotificationConfigV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_CREATE_TASK_PUSH_CONFIG_V03);
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.setTaskPushNotificationConfiguration(body, taskId, context));
    }

    @RequestMapping(value = BASE_PATH + TASK_PUSH_CONFIG_PATH, method = RequestMethod.GET)
    public void getPushNotificationConfigV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @PathVariable("configId") String configId) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_GET_TASK_PUSH_CONFIG_V10);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.getTaskPushNotificationConfiguration(context, DEFAULT_TENANT, taskId, configId));
    }

    @RequestMapping(value = BASE_PATH_V03 + TASK_PUSH_CONFIG_PATH, method = RequestMethod.GET)
    public void getPushNotificationConfigV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @PathVariable("configId") String configId) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_GET_TASK_PUSH_CONFIG_V03);
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.getTaskPushNotificationConfiguration(taskId, configId, context));
    }

    @RequestMapping(value = BASE_PATH + TASK_PUSH_CONFIGS_PATH, method = RequestMethod.GET)
    public void listPushNotificationConfigsV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @RequestParam(value = "pageSize", required = false) Integer pageSize, @RequestParam(value = "pageToken", required = false) String pageToken) throws Exception {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_LIST_TASK_PUSH_CONFIGS_V10);
        // A missing pageSize is sent as 0, and a missing pageToken as null.
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.listTaskPushNotificationConfigurations(context, DEFAULT_TENANT, taskId, pageSize != null ? pageSize : 0, pageToken));
    }

    @RequestMapping(value = BASE_PATH_V03 + TASK_PUSH_CONFIGS_PATH, method = RequestMethod.GET)
    public void listPushNotificationConfigsV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId) throws Exception {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_LIST_TASK_PUSH_CONFIGS_V03);
        // The v0.3 list route takes no paging parameters, so the handler lists the task's configs
        // in one reply.
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.listTaskPushNotificationConfigurations(taskId, context));
    }

    @RequestMapping(value = BASE_PATH + TASK_PUSH_CONFIG_PATH, method = RequestMethod.DELETE)
    public void deletePushNotificationConfigV10(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @PathVariable String configId) throws Exception {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_DELETE_TASK_PUSH_CONFIG_V10);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.deleteTaskPushNotificationConfiguration(context, DEFAULT_TENANT, taskId, configId));
    }

    @RequestMapping(value = BASE_PATH_V03 + TASK_PUSH_CONFIG_PATH, method = RequestMethod.DELETE)
    public void deletePushNotificationConfigV03(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @PathVariable String taskId, @PathVariable String configId) throws Exception {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_DELETE_TASK_PUSH_CONFIG_V03);
        sendRestResponseV03(resp, getRuntimeForAgent(projectKey, agentId).restHandlerV03.deleteTaskPushNotificationConfiguration(taskId, configId, context));
    }

    /**
     * A null handler result becomes 204 with no body. Any other result has its status, content
     * type and body copied verbatim, written through getWriter.
     */
    private void sendRestResponse(HttpServletResponse resp, RestHandler.HTTPRestResponse response) throws IOException {
        setHeader(resp);
        if (response == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            resp.setStatus(response.getStatusCode());
            resp.setContentType(response.getContentType());
            resp.getWriter().write(response.getBody());
        }
    }

    /**
     * Same logic as sendRestResponse, kept separate because the v0.3 response class is a distinct
     * type with the same shape.
     */
    private void sendRestResponseV03(HttpServletResponse resp, RestHandler_v0_3.HTTPRestResponse response) throws IOException {
        setHeader(resp);
        if (response == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            resp.setStatus(response.getStatusCode());
            resp.setContentType(response.getContentType());
            resp.getWriter().write(response.getBody());
        }
    }

    /**
     * Returns false before writing anything when the response does not stream. Otherwise the
     * status and content type are set before the first event, because they cannot change once the
     * body starts. The items are already strings from the handler, so each one is only framed as
     * an SSE "data:" block ending in a blank line.
     */
    private boolean streamRestResponseV03(HttpServletResponse resp, RestHandler_v0_3.HTTPRestResponse response) throws IOException {
        if (!(response instanceof RestHandler_v0_3.HTTPRestStreamingResponse)) {
            return false;
        }
        RestHandler_v0_3.HTTPRestStreamingResponse streamingResponse = (RestHandler_v0_3.HTTPRestStreamingResponse) response;

        setHeader(resp);
        resp.setStatus(response.getStatusCode());
        resp.setContentType(response.getContentType());

        // A null request id is passed, so this stream's log lines carry no request id.
        streamSseEvents(resp, streamingResponse.getPublisher(), item -> "data: " + item + "\n\n", "A2A v0.3 streaming", null);
        return true;
    }

    /**
     * v1.0 twin of streamRestResponseV03 with the same false-when-not-streaming contract and the
     * same "data: <item>\n\n" framing.
     */
    private boolean streamRestResponse(HttpServletResponse resp, RestHandler.HTTPRestResponse response) throws IOException {
        if (!(response instanceof RestHandler.HTTPRestStreamingResponse)) {
            return false;
        }
        RestHandler.HTTPRestStreamingResponse streamingResponse = (RestHandler.HTTPRestStreamingResponse) response;

        setHeader(resp);
        resp.setStatus(response.getStatusCode());
        resp.setContentType(response.getContentType());

        streamSseEvents(resp, streamingResponse.getPublisher(), item -> "data: " + item + "\n\n", "A2A streaming", null);
        return true;
    }

    // ------------------------------------------------------------------------
    //                                  JSON RPC
    // ------------------------------------------------------------------------

    @RequestMapping(value = { BASE_PATH, BASE_PATH_V03 },
        method = RequestMethod.POST,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    public void jsonRpc(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody String body) throws IOException, DKUSecurityException {
        // Authentication happens before the body is parsed, so a refused caller gets a
        // DKUSecurityException instead of a JSON-RPC error envelope.
        AuthCtx authCtx = authAndCheckPerm(req, projectKey, agentId);

        // Both are held outside the try so the catch blocks can echo the request id. They stay
        // null when the envelope itself fails to parse, and the error reply then carries a null
        // id.
        Object rpcId = null;
        String rpcMethod = null;
        try {
            // Both base paths map to this one method, so the protocol version is chosen from the
            // method name in the envelope and not from the URL. A v0.3 method name posted to the
            // v1.0 path still goes the v0.3 way.
            PublicAPIA2AJsonRpcCompat.JsonRpcEnvelope envelope = PublicAPIA2AJsonRpcCompat.parseJsonRpcEnvelope(body);
            rpcMethod = envelope.method;
            rpcId = envelope.id;

            logger.info("Received JSON-RPC request: id=" + A2ALogFormatter.logRequestField(envelope.id) + ", method=" + A2ALogFormatter.logRequestField(envelope.method) + ", isV03Method=" + envelope.isV03Method);
            // The legacy agent-card method is answered directly with the runtime's v0.3 card. No
            // call context is built and no handler is involved.
            if (PublicAPIA2AJsonRpcCompat.isLegacyAgentCardMethod(rpcMethod)) {
                sendLegacyJsonRpcResult(resp, rpcId, getRuntimeForAgent(projectKey, agentId).agentCardV03);
                return;
            }

            if (envelope.isV03Method) {
                // On the v0.3 path the context's method label is the raw envelope method, for
                // example "message/send".
                Object request = PublicAPIA2AJsonRpcCompat.parseV03Request(envelope);
                ServerCallContext context = createCallContext(req, authCtx, envelope.method);
                dispatchV03JsonRpcRequest(resp, projectKey, agentId, request, context);
            } else {
                // The v1.0 path parses the whole body again with the SDK, which raises the typed
                // mapping exceptions handled below.
                A2ARequest<?> request = JSONRPCUtils.parseRequestBody(body, "");
                ServerCallContext context = createCallContext(req, authCtx, request.getMethod());
                dispatchJsonRpcRequest(resp, projectKey, agentId, request, context);
            }
        } catch (InvalidParamsJsonMappingException e) {
            logger.warn("Invalid JSON-RPC params", e);
            sendJsonRpcError(resp, e.getId(), new InvalidParamsError(null, e.getMessage(), null));
        } catch (MethodNotFoundJsonMappingException e) {
            logger.warn("Unknown JSON-RPC method", e);
            sendJsonRpcError(resp, e.getId(), new MethodNotFoundError(null, e.getMessage(), null));
        } catch (IdJsonMappingException e) {
            logger.warn("Invalid JSON-RPC request id", e);
            sendJsonRpcError(resp, e.getId(), new InvalidRequestError(null, e.getMessage(), null));
        } catch (JsonMappingException e) {
            logger.warn("Invalid JSON-RPC request", e);
            sendJsonRpcError(resp, rpcId, new InvalidRequestError(null, e.getMessage(), null));
        } catch (JsonProcessingException e) {
            logger.warn("Failed to parse JSON-RPC payload", e);
            sendJsonRpcError(resp, rpcId, new JSONParseError(e.getMessage()));
        } catch (A2AError e) {
            logger.error("JSON-RPC error processing request", e);
            sendJsonRpcError(resp, rpcId, e);
        } catch (Exception e) {
            logger.error("Internal error processing JSON-RPC request", e);
            sendJsonRpcError(resp, rpcId, new com.daltetra.dss.shadeliba2a.io.a2a.spec.InternalError(e.getMessage()));
        }
    }

    /**
     * Picks the v0.3 handler call by the runtime class of the parsed request. The two streaming
     * kinds write SSE events tagged with the request id, and the rest write one JSON body. A type
     * matched by no branch throws instead of replying. The runtime is looked up once here, while
     * the v1.0 dispatcher looks it up in each branch.
     */
    private void dispatchV03JsonRpcRequest(HttpServletResponse resp, String projectKey, String agentId, Object request, ServerCallContext context) throws IOException, JsonProcessingException_v0_3 {
        A2ARuntime runtime = getRuntimeForAgent(projectKey, agentId);
        if (request instanceof SendMessageRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.onMessageSend((SendMessageRequest_v0_3) request, context));
        } else if (request instanceof SendStreamingMessageRequest_v0_3) {
            SendStreamingMessageRequest_v0_3 sendStreamingMessageRequest = (SendStreamingMessageRequest_v0_3) request;
            streamJsonRpcResponsesV03(resp, sendStreamingMessageRequest.getId(), runtime.jsonRpcHandlerV03.onMessageSendStream(sendStreamingMessageRequest, context));
        } else if (request instanceof CancelTaskRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.onCancelTask((CancelTaskRequest_v0_3) request, context));
        } else if (request instanceof GetTaskRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.onGetTask((GetTaskRequest_v0_3) request, context));
        } else if (request instanceof TaskResubscriptionRequest_v0_3) {
            TaskResubscriptionRequest_v0_3 taskResubscriptionRequest = (TaskResubscriptionRequest_v0_3) request;
            streamJsonRpcResponsesV03(resp, taskResubscriptionRequest.getId(), runtime.jsonRpcHandlerV03.onResubscribeToTask(taskResubscriptionRequest, context));
        } else if (request instanceof SetTaskPushNotificationConfigRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.setPushNotificationConfig((SetTaskPushNotificationConfigRequest_v0_3) request, context));
        } else if (request instanceof GetTaskPushNotificationConfigRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.getPushNotificationConfig((GetTaskPushNotificationConfigRequest_v0_3) request, context));
        } else if (request instanceof ListTaskPushNotificationConfigRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.listPushNotificationConfig((ListTaskPushNotificationConfigRequest_v0_3) request, context));
        } else if (request instanceof DeleteTaskPushNotificationConfigRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.deletePushNotificationConfig((DeleteTaskPushNotificationConfigRequest_v0_3) request, context));
        } else if (request instanceof GetAuthenticatedExtendedCardRequest_v0_3) {
            sendJsonRpcResponseV03(resp, runtime.jsonRpcHandlerV03.onGetAuthenticatedExtendedCardRequest((GetAuthenticatedExtendedCardRequest_v0_3) request, context));
        } else {
            logger.warn("Unknown v0.3 JSON-RPC request type: " + request.getClass().getName());
            throw new JsonProcessingException_v0_3("Unsupported v0.3 JSON-RPC request type: " + request.getClass().getName());
        }
    }

    /**
     * Picks the v1.0 handler call by request class. Task-valued results (cancel, get, list) go
     * through the proto-converting overload of sendJsonRpcResponse, and the rest are serialized
     * directly. An unmatched type is answered with MethodNotFoundError instead of an exception.
     */
    private void dispatchJsonRpcRequest(HttpServletResponse resp,
                                        String projectKey,
                                        String agentId,
                                        A2ARequest<?> request,
                                        ServerCallContext context) throws IOException, JsonProcessingException, A2AError {
        if (request instanceof SendMessageRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onMessageSend((SendMessageRequest) request, context));
        } else if (request instanceof SendStreamingMessageRequest) {
            SendStreamingMessageRequest sendStreamingMessageRequest = (SendStreamingMessageRequest) request;
            Flow.Publisher<SendStreamingMessageResponse> publisher =
                getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onMessageSendStream(sendStreamingMessageRequest, context);
            streamJsonRpcResponses(resp, sendStreamingMessageRequest.getId(), publisher);
        } else if (request instanceof CancelTaskRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onCancelTask((CancelTaskRequest) request, context), ProtoUtils.ToProto::task);
        } else if (request instanceof GetTaskRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onGetTask((GetTaskRequest) request, context), ProtoUtils.ToProto::task);
        } else if (request instanceof ListTasksRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onListTasks((ListTasksRequest) request, context), ProtoUtils.ToProto::listTasksResult);
        } else if (request instanceof SubscribeToTaskRequest) {
            SubscribeToTaskRequest subscribeToTaskRequest = (SubscribeToTaskRequest) request;
            Flow.Publisher<SendStreamingMessageResponse> publisher =
                getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onSubscribeToTask(subscribeToTaskRequest, context);
            streamJsonRpcResponses(resp, subscribeToTaskRequest.getId(), publisher);
        } else if (request instanceof CreateTaskPushNotificationConfigRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.setPushNotificationConfig((CreateTaskPushNotificationConfigRequest) request, context));
        } else if (request instanceof GetTaskPushNotificationConfigRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.getPushNotificationConfig((GetTaskPushNotificationConfigRequest) request, context));
        } else if (request instanceof ListTaskPushNotificationConfigRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.listPushNotificationConfig((ListTaskPushNotificationConfigRequest) request, context));
        } else if (request instanceof DeleteTaskPushNotificationConfigRequest) {
            sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.deletePushNotificationConfig((DeleteTaskPushNotificationConfigRequest) request, context));
        } else if (request instanceof GetExtendedAgentCardRequest) {
            // The extended card is served only when the runtime's v1.0 card has capabilities and
            // advertises extendedAgentCard; otherwise UnsupportedOperationError is returned with
            // the request's id.
            AgentCard card = getRuntimeForAgent(projectKey, agentId).agentCard;
            if (card.capabilities() != null && card.capabilities().extendedAgentCard()) {
                sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onGetExtendedCardRequest((GetExtendedAgentCardRequest) request, context));
            } else {
                sendJsonRpcError(resp, ((GetExtendedAgentCardRequest) request).getId(), new UnsupportedOperationError());
            }
        } else {
            logger.warn("Unknown JSON-RPC request type: " + request.getClass().getName());
            sendJsonRpcError(resp, request.getId(), new MethodNotFoundError());
        }
    }

    /**
     * Serializes the whole response object, whether result or error, with JsonUtil and always
     * sends HTTP 200.
     */
    private void sendJsonRpcResponse(HttpServletResponse resp, A2AResponse<?> response) throws IOException, JsonProcessingException {
        logger.info("Sending JSON-RPC response for request " + A2ALogFormatter.logRequestField(response.getId()));
        setHeader(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        resp.getWriter().write(JsonUtil.toJson(response));
    }

    /**
     * A result that is a bare Task (or holds Tasks) is written as the SDK's own JSON-RPC answers are, through its
     * proto form: JsonUtil wraps each Task in {"task":...}, which the SDK's client parser refuses for these methods.
     * An error answer goes the usual way.
     */
    private <T> void sendJsonRpcResponse(HttpServletResponse resp, A2AResponse<T> response, Function<T, ? extends MessageOrBuilder> toProto) throws IOException, JsonProcessingException {
        // An error response has no result to convert, so it is delegated to the plain overload;
        // the conversion runs only on success.
        if (response.getError() != null) {
            sendJsonRpcResponse(resp, response);
            return;
        }
        logger.info("Sending JSON-RPC response for request " + A2ALogFormatter.logRequestField(response.getId()));
        setHeader(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // toProto turns the result into its proto form, and the SDK wraps it with the request id
        // into a complete JSON-RPC result envelope.
        resp.getWriter().write(JSONRPCUtils.toJsonRPCResultResponse(response.getId(), toProto.apply(response.getResult())));
    }

    /**
     * Builds the JSON-RPC envelope by hand because the result, a v0.3 card, has no SDK response
     * wrapper here. The "id" key is always present, and the result is serialized with the SDK's
     * object mapper.
     */
    private void sendLegacyJsonRpcResult(HttpServletResponse resp, Object id, Object result) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        if (id == null) {
            // Adding a null element to a Gson-style JsonObject stores JSON null, so a request
            // without an id gets "id": null rather than losing the key.
            response.add("id", null);
        } else {
            response.add("id", JsonUtil.OBJECT_MAPPER.toJsonTree(id));
        }
        response.add("result", JsonUtil.OBJECT_MAPPER.toJsonTree(result));

        setHeader(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        resp.getWriter().write(response.toString());
    }

    private void sendJsonRpcResponseV03(HttpServletResponse resp, Object response) throws IOException, JsonProcessingException_v0_3 {
        // v0.3 handler results are untyped. The id is read only for logging, and only when the
        // object is a JSONRPCMessage_v0_3; otherwise null is logged.
        Object responseId = response instanceof JSONRPCMessage_v0_3 ? ((JSONRPCMessage_v0_3) response).getId() : null;
        logger.info("Sending v0.3 JSON-RPC response for request " + A2ALogFormatter.logRequestField(responseId));
        setHeader(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        resp.getWriter().write(JsonUtil_v0_3.toJson(response));
    }

    /**
     * Every JSON-RPC error, like every result, goes out with HTTP 200; only the body says it
     * failed. A serialization failure while writing the error is rethrown as IOException. The
     * SDK's error response takes a null, String or Integer id, so a numeric id goes as an Integer.
     */
    private void sendJsonRpcError(HttpServletResponse resp, Object id, A2AError error) throws IOException {
        try {
            // For example, a request id that parsed as the number 7.0 is sent back as the Integer
            // 7, while a String id passes through unchanged.
            sendJsonRpcResponse(resp, new A2AErrorResponse(id instanceof Number ? ((Number) id).intValue() : id, error));
        } catch (JsonProcessingException e) {
            throw new IOException(e);
        }
    }

    /**
     * No status is set, so the servlet default of 200 stands. Each item is a full v0.3 response
     * object serialized with JsonUtil_v0_3.
     */
    private void streamJsonRpcResponsesV03(HttpServletResponse resp, Object requestId, Flow.Publisher<SendStreamingMessageResponse_v0_3> publisher) throws IOException {
        setHeader(resp);
        resp.setContentType("text/event-stream");
        streamSseEvents(resp,
                publisher,
                item -> "data: " + JsonUtil_v0_3.toJson(item) + "\n\n",
                "A2A v0.3 JSON-RPC streaming",
                requestId);
    }

    /**
     * Each event is one complete JSON-RPC response. Error items are serialized whole with
     * JsonUtil, while result items pass through the proto task-or-message conversion, matching the
     * non-streaming Task replies.
     */
    private void streamJsonRpcResponses(HttpServletResponse resp, Object requestId, Flow.Publisher<SendStreamingMessageResponse> publisher) throws IOException {
        setHeader(resp);
        resp.setContentType("text/event-stream");
        streamSseEvents(resp,
                publisher,
                item -> "data: " + (item.getError() != null ? JsonUtil.toJson(item)
                        : JSONRPCUtils.toJsonRPCResultResponse(item.getId(), ProtoUtils.ToProto.taskOrMessageStream(item.getResult()))) + "\n\n",
                "A2A JSON-RPC streaming",
                requestId);
    }

    /**
     * Bridges a reactive publisher to the blocking servlet thread. It subscribes, pulls one item
     * at a time, and parks the caller until onComplete, onError or a write failure marks the
     * stream finished. It returns normally in all three cases; failures are only logged, since the
     * status has already been sent.
     */
    private <T> void streamSseEvents(HttpServletResponse resp,
                                     Flow.Publisher<T> publisher,
                                     SsePayloadFormatter<T> formatter,
                                     String streamDescription,
                                     @Nullable Object requestId) {
        // The flag, set only under the monitor, lets the waiter notice an end that was signalled
        // before wait() began, for example a publisher that finishes during subscribe. Checking it
        // in a loop also covers spurious wakeups.
        Object completedLatch = new Object();
        MutableBoolean completed = new MutableBoolean();
        publisher.subscribe(new Flow.Subscriber<>() {
            private Flow.Subscription subscription;
            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                this.subscription = subscription;
                // Only one item is requested up front; the next is requested only after the
                // previous one has been written.
                this.subscription.request(1);
            }

            @Override
            public void onNext(T item) {
                try {
                    // Each event is encoded as UTF-8 and flushed at once so the client sees it as
                    // it is produced. This path writes through getOutputStream, which the servlet
                    // API does not allow to be mixed with getWriter on the same response, so the
                    // getWriter-based helpers must not write to a response that streams.
                    resp.getOutputStream().write(formatter.format(item).getBytes("UTF-8"));
                    resp.getOutputStream().flush();
                } catch (Exception e) {
                    // A write or formatting failure cancels the subscription and requests nothing
                    // more. The waiting thread is released here, since no later signal may arrive.
                    logger.warn(withRequestId(streamDescription + " response failed to write", requestId), e);
                    if (subscription != null) {
                        subscription.cancel();
                    }
                    synchronized (completedLatch) {
                        completed.setTrue();
                        completedLatch.notifyAll();
                    }
                    return;
                }

                // Demand is renewed only after a successful write, so a slow client slows the
                // publisher instead of letting events pile up in memory.
                if (subscription != null) {
                    subscription.request(1);
                }

            }

            @Override
            public void onError(Throwable throwable) {
                // No error event is written to the client; the stream simply ends once the waiting
                // thread is released.
                logger.warn(withRequestId(streamDescription + " response failed", requestId), throwable);
                synchronized (completedLatch) {
                    completed.setTrue();
                    completedLatch.notifyAll();
                }
            }

            @Override
            public void onComplete() {
                // Completion is flagged and waiters are notified under the same monitor the
                // waiting thread holds, so the signal cannot be lost between its check and its
                // wait.
                synchronized (completedLatch) {
                    completed.setTrue();
                    completedLatch.notifyAll();
                }
                logger.info(withRequestId("Completed " + streamDescription + " response", requestId));
            }
        });

        try {
            // The request thread stays here for the whole life of the stream; the servlet response
            // stays open until the loop exits.
            synchronized (completedLatch) {
                while (!completed.isTrue()) {
                    completedLatch.wait();
                }
            }

        } catch (InterruptedException e) {
            logger.warn(withRequestId("Interrupted while waiting for " + streamDescription + " completion", requestId), e);
            // The interrupt status is restored so that code higher up the stack can still see the
            // interruption after this method returns.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Used instead of java.util.function.Function because formatting may throw checked exceptions
     * such as JSON serialization errors; onNext catches these like write failures.
     */
    @FunctionalInterface
    private interface SsePayloadFormatter<T> {
        String format(T item) throws Exception;
    }

    /**
     * Adds " for request <id>" only for a non-null id, so REST streams, which pass null, log plain
     * messages, and JSON-RPC streams name their request.
     */
    private String withRequestId(String message, @Nullable Object requestId) {
        return requestId == null ? message : message + " for request " + A2ALogFormatter.logRequestField(requestId);
    }

    /**
     * The state map carries every request header under "headers" and the method label under
     * "method". Extensions come from all A2A-Extensions header lines, and the A2A-Version header,
     * null when absent, becomes the requested protocol version. The caller's AuthCtx travels in
     * the context wrapped in a DSSA2AUser.
     */
    private ServerCallContext createCallContext(HttpServletRequest req, AuthCtx authCtx, String methodName) {
        Map<String, String> headers = new HashMap<>();
        for (String headerName : Collections.list(req.getHeaderNames())) {
            // getHeader returns only the first value of a repeated header, so the map holds one
            // value per header name.
            headers.put(headerName, req.getHeader(headerName));
        }
        Map<String, Object> state = new HashMap<>();
        state.put("headers", headers);
        state.put("method", methodName);
        List<String> extensionHeaders = Collections.list(req.getHeaders("A2A-Extensions"));
        Set<String> requestedExtensions = A2AExtensions.getRequestedExtensions(extensionHeaders);

        String requestedProtocolVersion = req.getHeader("A2A-Version");

        return new ServerCallContext(new DSSA2AUser(authCtx), state, requestedExtensions, requestedProtocolVersion);
    }

    /**
     * Guarded only by the synchronized getRuntimeForAgent. No code here removes entries, so a
     * runtime and its agent card, read from the saved model on first use, stay for the
     * controller's lifetime.
     */
    private Map<String, A2ARuntime> runtimes = new HashMap<>();

    /**
     * Synchronized on the controller, so two first requests for the same agent cannot build two
     * runtimes. Construction, which reads the database and starts the event processor, runs under
     * the lock and holds up lookups for other agents meanwhile.
     */
    private synchronized A2ARuntime getRuntimeForAgent(String projectKey, String agentId) {
        // Ids containing a dot are refused with IllegalArgumentException before any lookup or
        // caching, so no runtime is ever built for them.
        if (agentId.contains(".")) {
            throw new IllegalArgumentException("Shared agent cannot be used as a2a agent");
        }
        // For example, project "P1" and agent "abc" give the key "P1___DKU___abc".
        String key = projectKey + "___DKU___" + agentId;
        if (runtimes.containsKey(key)) {
            return runtimes.get(key);
        }
        // The map entry is added only after the constructor returns, so a runtime that fails to
        // build leaves nothing cached and the next request tries again.
        A2ARuntime runtime = new A2ARuntime(projectKey, agentId);
        runtimes.put(key, runtime);
        return runtime;
    }

    /**
     * Per-agent bundle wiring one DefaultRequestHandler to four transport front ends. It is a
     * non-static inner class so it can use the controller's savedModelsDAO and logger.
     */
    private final class A2ARuntime {
        /**
         * One cached thread pool serves as both executors of the request handler and as the
         * executor of each of the four transport handlers.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private final RestHandler restHandler;
        private final JSONRPCHandler jsonRpcHandler;
        private final JSONRPCHandler_v0_3 jsonRpcHandlerV03;
        private final RestHandler_v0_3 restHandlerV03;
        private final String projectKey;
        private final String agentId;
        /**
         * Public and assigned in the constructor; jsonRpc reads agentCardV03 for the legacy card
         * method, and the v1.0 dispatcher reads agentCard for the extended-card check.
         */
        public AgentCard agentCard;
        public AgentCard_v0_3 agentCardV03;
        
        private A2ARuntime(String projectKey, String agentId) {
            this.projectKey = projectKey;
            this.agentId = agentId;
            AgentExecutor executorImpl;
            
            // The agent executor is built inside a read transaction, and any failure is wrapped in
            // a RuntimeException that propagates out of getRuntimeForAgent.
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                executorImpl = new DSSAgentExecutor(projectKey, agentId);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create DSSAgentExecutor", e);
            }
            
            // The task store, queue manager and push-config store are all in-memory, so tasks and
            // push configs exist only inside this runtime object.
            InMemoryTaskStore taskStore = new InMemoryTaskStore();
            
            MainEventBus mainEventBus = new MainEventBus();
            QueueManager queueManager = new InMemoryQueueManager(taskStore, mainEventBus);
            
            PushNotificationConfigStore notificationConfigStore = new InMemoryPushNotificationConfigStore();
            PushNotificationSender notificationSender = new BasePushNotificationSender(notificationConfigStore);

            // The processor gets the same bus, task store, sender and queue manager as the request
            // handler, so the events it processes land in the stores the handler reads.
            MainEventBusProcessor mainEventBusProcessor = new MainEventBusProcessor(
                mainEventBus,
                taskStore,
                notificationSender,
                queueManager);

            // The processor's start method is not public, so it is invoked reflectively
            try {
                Method startMethod = MainEventBusProcessor.class.getDeclaredMethod("start");
                startMethod.setAccessible(true);
                startMethod.invoke(mainEventBusProcessor);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to start MainEventBusProcessor", e);
            }
            
            // The same pool is passed for both executor parameters.
            DefaultRequestHandler requestHandler = DefaultRequestHandler.create(
                executorImpl,
                taskStore,
                queueManager,
                notificationConfigStore,
                mainEventBusProcessor,
                executor,
                executor
            );

            // Override timeouts with configurable values
            try {
                // Both values come from instance parameters, with defaults of 150 and 1800
                // seconds, and are written into the handler's private fields. If either field
                // cannot be set, the failure is only logged and the handler keeps its own values,
                // while runtime creation continues.
                int consumptionTimeoutSeconds = DKUApp.getParams().getIntParam("dku.a2a.blocking.consumption.timeout.seconds", 150);
                Field f = DefaultRequestHandler.class.getDeclaredField("consumptionCompletionTimeoutSeconds");
                f.setAccessible(true);
                f.setInt(requestHandler, consumptionTimeoutSeconds);

                int agentTimeoutSeconds = DKUApp.getParams().getIntParam("dku.a2a.blocking.agent.timeout.seconds", 1800);
                f = DefaultRequestHandler.class.getDeclaredField("agentCompletionTimeoutSeconds");
                f.setAccessible(true);
                f.setInt(requestHandler, agentTimeoutSeconds);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.error("Failed to override A2A timeouts, using defaults", e);
            }
            
            try {
                // The v1.0 card is built first because the v0.3 card is derived from it. All four
                // handlers sit on the same requestHandler, the v0.3 ones through their own
                // conversion adapters, so they share one task store and a task created through one
                // protocol version can be read through the other.
                this.agentCard = buildAgentCard();
                this.agentCardV03 = buildAgentCardV03(agentCard);
                this.restHandler = new RestHandler(this.agentCard, requestHandler, executor);
                this.jsonRpcHandler = new JSONRPCHandler(this.agentCard, requestHandler, executor);
                this.jsonRpcHandlerV03 = new JSONRPCHandler_v0_3(agentCardV03, executor, new Convert_v0_3_To10RequestHandler(requestHandler));
                this.restHandlerV03 = new RestHandler_v0_3(agentCardV03, executor, new Convert_v0_3_To10RequestHandler(requestHandler));
            } catch (IOException e) {
                throw new RuntimeException("Failed to build agent handlers", e);
            }
        }
        
        /**
         * Loads the agent's saved model in a read transaction and turns it into a one-skill card.
         * For example, project "P1", id "abc", name "Helper", no description and no tags give
         * skill id "P1.abc", description "Helper" and a single fixed default tag.
         */
        private AgentCard buildAgentCard() throws IOException {
            AgentCapabilities capabilities = new AgentCapabilities(true, false, false, List.of());
            AgentProvider provider = new AgentProvider("Example Vendor", "https://www.vendor.example");
            
            SavedModel sm;
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                sm = savedModelsDAO.getMandatory(projectKey, agentId);
            }
            
            AgentSkill skill = new AgentSkill(
                sm.projectKey + "." + sm.id,
                sm.name,
                sm.description != null ? sm.description : sm.name,
                sm.tags.isEmpty() ? List.of("DSS agent") : sm.tags,
                List.of(),
                List.of("text"),
                List.of("text"),
                List.of()
            );
            
            String dssBaseUrl = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl;
            if (dssBaseUrl == null) {
                dssBaseUrl = RemoteRunNetworkingUtils.getBaseProtocol() + "://" + RemoteRunNetworkingUtils.getBackendHost() + ":" + RemoteRunNetworkingUtils.getBasePort();
            }
            String agentUrl = dssBaseUrl + "/dip/publicapi/projects/" + sm.projectKey + "/agents/" + sm.id + "/a2a";
            
            // The v1.0 JSON-RPC interface at the base URL is listed first, followed by HTTP_JSON
            // at the same URL and then both transports at "/v1" tagged with protocol "0.3",
            // matching the two route roots above.
            return new AgentCard(
                "DSS Agent " + sm.name,
                (sm.description != null ? sm.description : sm.name),
                provider,
                "0.1",
                "",
                capabilities,
                List.of("text"),
                List.of("text"),
                List.of(skill),
                Collections.emptyMap(),
                List.of(),
                "",
                List.of(
                    new AgentInterface(TransportProtocol.JSONRPC.asString(), agentUrl),
                    new AgentInterface(TransportProtocol.HTTP_JSON.asString(), agentUrl),
                    new AgentInterface(TransportProtocol.JSONRPC.asString(), agentUrl + "/v1", "", "0.3"),
                    new AgentInterface(TransportProtocol.HTTP_JSON.asString(), agentUrl + "/v1", "", "0.3")
                ),
                List.of()
            );
        }

        /**
         * Derives the v0.3 card from the v1.0 card. Only the streaming and push-notification
         * capabilities are carried over, and the URL gets "/v1" appended, so the URL of the card's
         * first interface must be the base agent URL. Unlike the v1.0 card, HTTP_JSON is the
         * preferred transport here.
         */
        private AgentCard_v0_3 buildAgentCardV03(AgentCard card) {
            AgentProvider provider = card.provider();
            // A missing provider is carried over as null instead of failing.
            AgentProvider_v0_3 providerV03 = provider == null ? null : new AgentProvider_v0_3(provider.organization(), provider.url());
            // Each skill is copied field by field, with an empty list in the last position.
            List<AgentSkill_v0_3> skillsV03 = card.skills().stream()
                    .map(skill -> new AgentSkill_v0_3(skill.id(), skill.name(), skill.description(), skill.tags(),
                            skill.examples(), skill.inputModes(), skill.outputModes(), List.of()))
                    .toList();
            AgentCapabilities capabilities = card.capabilities();
            // Missing v1.0 capabilities become false for both copied flags; the last two arguments
            // are always false and null.
            AgentCapabilities_v0_3 capabilitiesV03 = new AgentCapabilities_v0_3(
                    capabilities != null && capabilities.streaming(),
                    capabilities != null && capabilities.pushNotifications(),
                    false,
                    null
            );

            // The v1.0 extendedAgentCard flag is passed on as a plain boolean, false when
            // capabilities are missing. The v0.3 card declares protocol version "0.3.0", and its
            // two interfaces both point at the "/v1" URL.
            return new AgentCard_v0_3(
                    card.name(),
                    card.description(),
                    card.supportedInterfaces().get(0).url() + "/v1",
                    providerV03,
                    card.version(),
                    card.documentationUrl(),
                    capabilitiesV03,
                    card.defaultInputModes(),
                    card.defaultOutputModes(),
                    skillsV03,
                    capabilities != null && capabilities.extendedAgentCard(),
                    Collections.emptyMap(),
                    List.of(),
                    card.iconUrl(),
                        List.of(
                            new AgentInterface_v0_3(TransportProtocol.HTTP_JSON.asString(), card.supportedInterfaces().get(0).url() + "/v1"),
                            new AgentInterface_v0_3(TransportProtocol.JSONRPC.asString(), card.supportedInterfaces().get(0).url() + "/v1")
                        ),
                    TransportProtocol.HTTP_JSON.asString(),
                    "0.3.0",
                    List.of()
            );
        }
    }
}
