// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: answers each 0.3 HTTP+JSON call through
// the 0.3-to-1.0 converter. Bodies are the 0.3 JSON objects (a message send's body is its MessageSendParams; a cancel takes
// the path's task id), answers the 0.3 objects, errors {code, message, data} with an HTTP status; the push notification
// config calls answer the protocol's error.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.transport.rest.handler;

import com.daltetra.dss.shadeliba2a.io.a2a.compat03.conversion.Convert_v0_3_To10RequestHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.json.JsonProcessingException_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.json.JsonUtil_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.AgentCard_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.MessageSendParams_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskIdParams_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskQueryParams_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.server.ServerCallContext;
import com.daltetra.dss.shadeliba2a.io.a2a.server.util.async.AsyncUtils;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.A2AError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.JSONParseError;

import java.util.concurrent.Executor;
import java.util.concurrent.Flow;
import java.util.function.Supplier;

public class RestHandler_v0_3 {
    private final AgentCard_v0_3 agentCard;
    private final Convert_v0_3_To10RequestHandler requestHandler;

    /** The executor is not needed here: the 1.0 request handler runs the agent on its own. */
    public RestHandler_v0_3(AgentCard_v0_3 agentCard, Executor executor, Convert_v0_3_To10RequestHandler requestHandler) {
        this.agentCard = agentCard;
        this.requestHandler = requestHandler;
    }

    public HTTPRestResponse getAgentCard() {
        return respond(() -> agentCard);
    }

    public HTTPRestResponse sendMessage(String body, ServerCallContext context) {
        return respond(() -> requestHandler.onMessageSend(read(body, MessageSendParams_v0_3.class), context));
    }

    public HTTPRestResponse sendStreamingMessage(String body, ServerCallContext context) {
        return stream(() -> requestHandler.onMessageSendStream(read(body, MessageSendParams_v0_3.class), context));
    }

    public HTTPRestResponse getTask(String taskId, int historyLength, ServerCallContext context) {
        return respond(() -> requestHandler.onGetTask(new TaskQueryParams_v0_3(taskId, historyLength, null), context));
    }

    public HTTPRestResponse cancelTask(String taskId, ServerCallContext context) {
        return respond(() -> requestHandler.onCancelTask(new TaskIdParams_v0_3(taskId, null), context));
    }

    public HTTPRestResponse resubscribeTask(String taskId, ServerCallContext context) {
        return stream(() -> requestHandler.onResubscribeToTask(new TaskIdParams_v0_3(taskId, null), context));
    }

    public HTTPRestResponse setTaskPushNotificationConfiguration(String body, String taskId, ServerCallContext context) {
        return error(Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/set"));
    }

    public HTTPRestResponse getTaskPushNotificationConfiguration(String taskId, String configId, ServerCallContext context) {
        return error(Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/get"));
    }

    public HTTPRestResponse listTaskPushNotificationConfigurations(String taskId, ServerCallContext context) {
        return error(Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/list"));
    }

    public HTTPRestResponse deleteTaskPushNotificationConfiguration(String taskId, String configId, ServerCallContext context) {
        return error(Convert_v0_3_To10RequestHandler.notDone("tasks/pushNotificationConfig/delete"));
    }

    private static <T> T read(String body, Class<T> type) {
        try {
            return JsonUtil_v0_3.fromJson(body, type);
        } catch (JsonProcessingException_v0_3 e) {
            throw new JSONParseError(e.getMessage());
        }
    }

    private static String json(Object value) {
        try {
            return JsonUtil_v0_3.toJson(value);
        } catch (JsonProcessingException_v0_3 e) {
            throw new IllegalStateException(e);
        }
    }

    private static HTTPRestResponse respond(Supplier<Object> call) {
        try {
            return new HTTPRestResponse(200, "application/json", json(call.get()));
        } catch (A2AError e) {
            return error(e);
        }
    }

    private static HTTPRestResponse stream(Supplier<Flow.Publisher<Object>> call) {
        try {
            return new HTTPRestStreamingResponse(AsyncUtils.convertingProcessor(call.get(), RestHandler_v0_3::json));
        } catch (A2AError e) {
            return error(e);
        }
    }

    private static HTTPRestResponse error(A2AError e) {
        int status = switch (e.getCode() == null ? 0 : e.getCode()) {
            case -32001 -> 404; // task not found
            case -32002 -> 409; // task not cancelable
            case -32003, -32004, -32007 -> 501; // not supported
            case -32005, -32600, -32602, -32700 -> 400; // content type, request, params, JSON
            default -> 500;
        };
        return new HTTPRestResponse(status, "application/json", json(Convert_v0_3_To10RequestHandler.error(e)));
    }

    public static class HTTPRestResponse {
        private final int statusCode;
        private final String contentType;
        private final String body;

        public HTTPRestResponse(int statusCode, String contentType, String body) {
            this.statusCode = statusCode;
            this.contentType = contentType;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getContentType() {
            return contentType;
        }

        public String getBody() {
            return body;
        }
    }

    /** Each item of the publisher is one event's JSON. */
    public static class HTTPRestStreamingResponse extends HTTPRestResponse {
        private final Flow.Publisher<String> publisher;

        public HTTPRestStreamingResponse(Flow.Publisher<String> publisher) {
            super(200, "text/event-stream", null);
            this.publisher = publisher;
        }

        public Flow.Publisher<String> getPublisher() {
            return publisher;
        }
    }
}
