/*
 * Cobuild tool that forwards an agent-chat operation to the user's frontend and blocks until the
 * frontend reports a result. execute registers a pending execution and builds a request payload
 * carrying that execution's id. It then hands the payload to the run-state notifier and to
 * pub-sub, and waits on the pending future. The frontend's JSON answer is returned as a
 * JsonObjectResult. META describes the tool, its required privileges and license capability, and
 * creates handler instances.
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

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.agentic");

    public static final String TOOL_NAME = "agent_building_chat_control";

    @Autowired
    private CobuildFrontendSideToolExecutionService asyncToolsService;

    @Autowired
    private PubSubService pubSubService;

    public static class Request {

        /**
         * The operation is not checked in this class; it is forwarded unchanged inside toolArgs,
         * and the frontend interprets it.
         */
        @JsonSchemaDoc("Operation to perform. Valid values are 'resetChat', 'getMessages', 'sendMessageAndWaitForCompletion', 'retryLastAndWaitForCompletion', 'replaceLastMessageAndWaitForCompletion', 'getLog', 'getLastTrace']")
        @NotNull
        public String operation;

        @JsonSchemaDoc("Message to send (for operations that take one)")
        public String msg;
    }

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

        // Callers need WRITE_CONF on the project and a license profile with
        // mayWriteProjectContent.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<Request, JsonObjectResult> buildHandler() {
            return new CobuildAgentChatControlTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<JsonObjectResult>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Both activity messages embed the raw operation string in the English fallback and as the
        // "operation" translation argument.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.AGENT_CHAT_CONTROL.STARTED", "**Querying** current agent " + request.operation, "operation", request.operation),
                jsonResult -> translate(context, "COBUILD.ACTIVITY.AGENT_CHAT_CONTROL.COMPLETED", "**Queried** current agent " + request.operation, "operation", request.operation));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, JsonObjectResult result) {
        return new CobuildWt1Event("cobuild-agent-chat-control");
    }

    @Override
    public JsonObjectResult execute(ToolExecutionContext context, Request request) throws Exception {

        DSSAuthCtx authCtx = context.authCtx();

        // Register a future that will be completed when the frontend returns the result
        CobuildFrontendSideToolExecutionService.PendingFrontendSideToolExecution pendingFrontendSideToolExecution = asyncToolsService.register(context);

        // Send the request to the frontend
        CobuildBackendToFrontendPayload.FrontendSideToolExecutionRequestPayload frontendRequest = new CobuildBackendToFrontendPayload.FrontendSideToolExecutionRequestPayload();
        frontendRequest.frontendSideToolExecutionId = pendingFrontendSideToolExecution.frontendSideToolExecutionId();
        // This frontend tool name differs from TOOL_NAME; the frontend receives
        // "agent_chat_control".
        frontendRequest.toolName = "agent_chat_control";
        // The whole request is serialised, so both operation and msg reach the frontend.
        frontendRequest.toolArgs = JSON.toJsonObject(request);
        frontendRequest.frontendId = context.frontendId();

        var user = authCtx.getAssociatedDSSUser();
        var streamUpdateEvent = new CobuildStreamUpdateEvent(context.projectKey(), user, context.conversationId(), frontendRequest);
        // The same event is passed both to the run-state notifier for this user and to pub-sub.
        CobuildRunStateUpdateNotifier.notifyFrontend(streamUpdateEvent, user);
        pubSubService.publish(streamUpdateEvent);

        // Wait for the result coming from the frontend
        JsonObject result;
        try {
            // Blocks with no timeout until the future completes. The cast assumes the frontend's
            // result is a JsonObject.
            result = (JsonObject) pendingFrontendSideToolExecution.future().get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption, then
            // reports it as a validation error.
            Thread.currentThread().interrupt();
            throw new CobuildToolValidationException("Chat control interrupted.");
        } catch (ExecutionException e) {
            // An ExecutionException is logged and rethrown unchanged.
            logger.error("Chat control failed", e);
            throw e;
        }

        return new JsonObjectResult(result);
    }
}
