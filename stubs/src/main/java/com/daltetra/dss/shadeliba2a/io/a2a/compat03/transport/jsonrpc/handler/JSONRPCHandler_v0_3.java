// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: answers each 0.3 JSON-RPC request through
// the 0.3-to-1.0 converter, in 0.3 form; the push notification config methods answer the protocol's error.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.transport.jsonrpc.handler;

import com.daltetra.dss.shadeliba2a.io.a2a.compat03.conversion.Convert_v0_3_To10RequestHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.AgentCard_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.CancelTaskRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.DeleteTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetAuthenticatedExtendedCardRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.GetTaskRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.JSONRPCRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.JSONRPCResponse_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.ListTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendMessageRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendStreamingMessageRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SendStreamingMessageResponse_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.SetTaskPushNotificationConfigRequest_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskResubscriptionRequest_v0_3;
import com.daltetra.dss.shadeliba2a.mutiny.zero.ZeroPublisher;
import com.daltetra.dss.shadeliba2a.io.a2a.server.ServerCallContext;
import com.daltetra.dss.shadeliba2a.io.a2a.server.util.async.AsyncUtils;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.A2AError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.A2AErrorCodes;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.ExtendedAgentCardNotConfiguredError;

import java.util.concurrent.Executor;
import java.util.concurrent.Flow;
import java.util.function.Supplier;

public class JSONRPCHandler_v0_3 {
    private final AgentCard_v0_3 agentCard;
    private final Convert_v0_3_To10RequestHandler requestHandler;

    /** The executor is not needed here: the 1.0 request handler runs the agent on its own. */
    public JSONRPCHandler_v0_3(AgentCard_v0_3 agentCard, Executor executor, Convert_v0_3_To10RequestHandler requestHandler) {
        this.agentCard = agentCard;
        this.requestHandler = requestHandler;
    }

    public JSONRPCResponse_v0_3 onMessageSend(SendMessageRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> requestHandler.onMessageSend(request.getParams(), context));
    }

    public Flow.Publisher<SendStreamingMessageResponse_v0_3> onMessageSendStream(SendStreamingMessageRequest_v0_3 request, ServerCallContext context) {
        return stream(request, () -> requestHandler.onMessageSendStream(request.getParams(), context));
    }

    public JSONRPCResponse_v0_3 onCancelTask(CancelTaskRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> requestHandler.onCancelTask(request.getParams(), context));
    }

    public JSONRPCResponse_v0_3 onGetTask(GetTaskRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> requestHandler.onGetTask(request.getParams(), context));
    }

    public Flow.Publisher<SendStreamingMessageResponse_v0_3> onResubscribeToTask(TaskResubscriptionRequest_v0_3 request, ServerCallContext context) {
        return stream(request, () -> requestHandler.onResubscribeToTask(request.getParams(), context));
    }

    public JSONRPCResponse_v0_3 setPushNotificationConfig(SetTaskPushNotificationConfigRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> { throw Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/set"); });
    }

    public JSONRPCResponse_v0_3 getPushNotificationConfig(GetTaskPushNotificationConfigRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> { throw Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/get"); });
    }

    public JSONRPCResponse_v0_3 listPushNotificationConfig(ListTaskPushNotificationConfigRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> { throw Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/list"); });
    }

    public JSONRPCResponse_v0_3 deletePushNotificationConfig(DeleteTaskPushNotificationConfigRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> { throw Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/delete"); });
    }

    public JSONRPCResponse_v0_3 onGetAuthenticatedExtendedCardRequest(GetAuthenticatedExtendedCardRequest_v0_3 request, ServerCallContext context) {
        return respond(request, () -> {
            if (!agentCard.supportsAuthenticatedExtendedCard()) {
                throw new ExtendedAgentCardNotConfiguredError(A2AErrorCodes.EXTENDED_AGENT_CARD_NOT_CONFIGURED_ERROR_CODE, "Authenticated Extended Card not configured", null);
            }
            return agentCard;
        });
    }

    private JSONRPCResponse_v0_3 respond(JSONRPCRequest_v0_3<?> request, Supplier<Object> call) {
        try {
            return new JSONRPCResponse_v0_3(request.getId(), call.get(), null);
        } catch (A2AError e) {
            return new JSONRPCResponse_v0_3(request.getId(), null, Convert_v0_3_To10RequestHandler.error(e));
        }
    }

    private Flow.Publisher<SendStreamingMessageResponse_v0_3> stream(JSONRPCRequest_v0_3<?> request, Supplier<Flow.Publisher<Object>> call) {
        try {
            return AsyncUtils.convertingProcessor(call.get(), event -> new SendStreamingMessageResponse_v0_3(request.getId(), event, null));
        } catch (A2AError e) {
            return ZeroPublisher.fromItems(new SendStreamingMessageResponse_v0_3(request.getId(), null, Convert_v0_3_To10RequestHandler.error(e)));
        }
    }
}
