/*
 * Tool that sends a chat-control operation to the user's frontend and blocks until the frontend
 * replies. execute registers a pending frontend-side execution and builds a request carrying its
 * id, the request fields as JSON and the frontend id. It pushes that request to the user's
 * frontend directly and through the pub/sub service, then waits on the pending future. The
 * frontend's JSON answer is returned as-is inside a JsonObjectResult. META supplies the tool name,
 * description, request class, required privileges and a handler factory.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildFrontendSideToolExecutionService;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.JsonObjectResult;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildAgentChatControlTool extends CobuildTool<CobuildAgentChatControlTool.Request, JsonObjectResult> {

    public static class Request {
        @JsonSchemaDoc("Operation to perform. Valid values are 'resetChat', 'getMessages', 'sendMessageAndWaitForCompletion', 'retryLastAndWaitForCompletion', 'replaceLastMessageAndWaitForCompletion', 'getLog', 'getLastTrace']")
        @NotNull
        public String operation;

        @JsonSchemaDoc("Message to send (for operations that take one)")
        public String msg;
    }

    /**
     * Requires the WRITE_CONF project privilege and a profile that may write project content; each
     * buildHandler call returns a new handler.
     */
    public static CobuildToolMeta<Request, JsonObjectResult> META = new CobuildToolMeta<Request, JsonObjectResult>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Interacts with the frontend-side chat with an agent. Allows you to both send messages to the agent, get responses, or inspect the chat history, and errors if any. Refer to the building-agents skill for more";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<Request, JsonObjectResult> buildHandler() {
            return new CobuildAgentChatControlTool();
        }
    };

    public static final String TOOL_NAME = "agent_building_chat_control";

    /**
     * Source of the pending execution whose id is sent out and whose future execute waits on.
     */
    @Autowired
    private CobuildFrontendSideToolExecutionService asyncToolsService;
    @Autowired
    private PubSubService pubSubService;

    /**
     * Start and completion texts use translation keys with the operation as a parameter; the
     * English fallback embeds the same operation.
     */
    @Override
    public Optional<LifecycleActivities<JsonObjectResult>> getLifecycleActivities(ToolExecutionContext context,
            Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.AGENT_CHAT_CONTROL.STARTED",
                "**Querying** current agent " + request.operation, "operation", request.operation),
            result -> translate(context, "COBUILD.ACTIVITY.AGENT_CHAT_CONTROL.COMPLETED",
                "**Queried** current agent " + request.operation, "operation", request.operation)
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, JsonObjectResult result) {
        return new CobuildWt1Event("cobuild-agent-chat-control");
    }

    @Override
    public JsonObjectResult execute(ToolExecutionContext context, Request request) throws Exception {
        DSSAuthCtx authCtx = context.authCtx();
        // Registered before anything is sent, so its id can go into the request and its future can
        // receive the answer.
        var pendingFrontendSideToolExecution = asyncToolsService.register(context);
        var frontendSideToolRequest = new CobuildBackendToFrontendPayload.FrontendSideToolExecutionRequestPayload();
        frontendSideToolRequest.frontendSideToolExecutionId = pendingFrontendSideToolExecution.frontendSideToolExecutionId();
        // Tool name used on the frontend side, sent separately from TOOL_NAME.
        frontendSideToolRequest.toolName = "agent_chat_control";
        frontendSideToolRequest.toolArgs = JSON.toJsonObject(request);
        frontendSideToolRequest.frontendId = context.frontendId();

        String user = authCtx.getAssociatedDSSUser();
        var streamUpdateEvent = new CobuildStreamUpdateEvent(
            context.conversationScopeKey(),
            user,
            context.conversationId(),
            frontendSideToolRequest
        );

        // The same event goes out through two channels: a direct notification to the user and a
        // pub/sub publish.
        CobuildRunStateUpdateNotifier.notifyFrontend(streamUpdateEvent, user);
        pubSubService.publish(streamUpdateEvent);

        JsonObject result;
        try {
            // Blocks the calling thread, with no timeout, until the frontend completes the future.
            result = pendingFrontendSideToolExecution.future().get();
        } catch (InterruptedException e) {
            // Restore the interrupt flag before failing the tool call
            Thread.currentThread().interrupt();
            throw new CobuildToolValidationException("Chat control interrupted.");
        } catch (ExecutionException e) {
            // Failures reported through the future are logged here, then rethrown unchanged as
            // ExecutionException.
            logger.error("Chat control failed", e);
            throw e;
        }
        return new JsonObjectResult(result);
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.agentic");
}
