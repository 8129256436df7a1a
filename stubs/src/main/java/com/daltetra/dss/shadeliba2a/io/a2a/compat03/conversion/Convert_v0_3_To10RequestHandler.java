// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: hands each 0.3 call to the 1.0
// request handler, converting its params to 1.0 and its answer back to 0.3. Push notification configs are not converted.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.conversion;

import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.Artifact_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.FileContent_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.JSONRPCError_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.MessageSendConfiguration_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.MessageSendParams_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.Message_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.Part_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskArtifactUpdateEvent_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskIdParams_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskQueryParams_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskStatusUpdateEvent_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.TaskStatus_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec.Task_v0_3;
import com.daltetra.dss.shadeliba2a.io.a2a.server.ServerCallContext;
import com.daltetra.dss.shadeliba2a.io.a2a.server.requesthandlers.RequestHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.server.util.async.AsyncUtils;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.A2AError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.A2AErrorCodes;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Artifact;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.DataPart;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.FilePart;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.FileWithBytes;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.FileWithUri;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.InvalidParamsError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Message;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.MessageSendConfiguration;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.MessageSendParams;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Part;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Task;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskArtifactUpdateEvent;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskIdParams;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskQueryParams;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskState;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskStatus;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskStatusUpdateEvent;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TextPart;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.UnsupportedOperationError;

import java.util.List;
import java.util.concurrent.Flow;
import java.util.function.Function;

public class Convert_v0_3_To10RequestHandler {
    private final RequestHandler requestHandler;

    public Convert_v0_3_To10RequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /** The agent's answer, a 0.3 task or message. */
    public Object onMessageSend(MessageSendParams_v0_3 params, ServerCallContext context) {
        return fromV10(requestHandler.onMessageSend(toV10(params), context));
    }

    /** The agent's events, each in 0.3 form. */
    public Flow.Publisher<Object> onMessageSendStream(MessageSendParams_v0_3 params, ServerCallContext context) {
        return AsyncUtils.convertingProcessor(requestHandler.onMessageSendStream(toV10(params), context), Convert_v0_3_To10RequestHandler::fromV10);
    }

    public Task_v0_3 onGetTask(TaskQueryParams_v0_3 params, ServerCallContext context) {
        return task(requestHandler.onGetTask(new TaskQueryParams(required(params).id(), params.historyLength()), context));
    }

    public Task_v0_3 onCancelTask(TaskIdParams_v0_3 params, ServerCallContext context) {
        return task(requestHandler.onCancelTask(new TaskIdParams(required(params).id()), context));
    }

    public Flow.Publisher<Object> onResubscribeToTask(TaskIdParams_v0_3 params, ServerCallContext context) {
        return AsyncUtils.convertingProcessor(requestHandler.onSubscribeToTask(new TaskIdParams(required(params).id()), context), Convert_v0_3_To10RequestHandler::fromV10);
    }

    /** The protocol's error for a 0.3 method that this stand-in does not convert. */
    public static A2AError notDone(String method) {
        return new UnsupportedOperationError(A2AErrorCodes.UNSUPPORTED_OPERATION_ERROR_CODE, method + " is not done by the A2A 0.3 compatibility stand-in", null);
    }

    public static JSONRPCError_v0_3 error(A2AError e) {
        return new JSONRPCError_v0_3(e.getCode(), e.getMessage(), e.getData());
    }

    private static <P> P required(P params) {
        if (params == null) {
            throw new InvalidParamsError("Missing params");
        }
        return params;
    }

    private static MessageSendParams toV10(MessageSendParams_v0_3 params) {
        Message_v0_3 m = required(params).message();
        if (m == null) {
            throw new InvalidParamsError("Missing message");
        }
        MessageSendConfiguration_v0_3 c = params.configuration();
        if (c != null && c.pushNotificationConfig() != null) {
            throw notDone("pushNotificationConfig");
        }
        Message message = new Message("agent".equals(m.role()) ? Message.Role.ROLE_AGENT : Message.Role.ROLE_USER,
                map(m.parts() == null ? List.of() : m.parts(), Convert_v0_3_To10RequestHandler::partV10),
                m.messageId(), m.contextId(), m.taskId(), m.referenceTaskIds(), m.metadata(), m.extensions());
        return new MessageSendParams(message, c == null ? null : new MessageSendConfiguration(c.acceptedOutputModes(), c.historyLength(), null, c.blocking()), params.metadata());
    }

    private static Part<?> partV10(Part_v0_3 p) {
        switch (String.valueOf(p.kind())) {
            case "text":
                return new TextPart(p.text(), p.metadata());
            case "data":
                return new DataPart(p.data(), p.metadata());
            case "file":
                FileContent_v0_3 f = p.file();
                return new FilePart(f.bytes() != null ? new FileWithBytes(f.mimeType(), f.name(), f.bytes()) : new FileWithUri(f.mimeType(), f.name(), f.uri()), p.metadata());
            default:
                throw new InvalidParamsError("Unknown part kind: " + p.kind());
        }
    }

    private static Object fromV10(Object event) {
        if (event instanceof Task t) {
            return task(t);
        } else if (event instanceof Message m) {
            return message(m);
        } else if (event instanceof TaskStatusUpdateEvent s) {
            return new TaskStatusUpdateEvent_v0_3(s.taskId(), s.contextId(), status(s.status()), s.isFinal(), s.metadata(), "status-update");
        } else if (event instanceof TaskArtifactUpdateEvent a) {
            return new TaskArtifactUpdateEvent_v0_3(a.taskId(), a.contextId(), artifact(a.artifact()), a.append(), a.lastChunk(), a.metadata(), "artifact-update");
        }
        throw new IllegalArgumentException("No 0.3 form for " + event.getClass().getSimpleName());
    }

    private static Task_v0_3 task(Task t) {
        return new Task_v0_3(t.id(), t.contextId(), status(t.status()), map(t.artifacts(), Convert_v0_3_To10RequestHandler::artifact),
                map(t.history(), Convert_v0_3_To10RequestHandler::message), t.metadata(), "task");
    }

    /** A 1.0 state such as TASK_STATE_INPUT_REQUIRED is "input-required" in 0.3. */
    private static TaskStatus_v0_3 status(TaskStatus s) {
        if (s == null) {
            return null;
        }
        String state = s.state() == TaskState.UNRECOGNIZED ? "unknown" : s.state().name().substring("TASK_STATE_".length()).toLowerCase().replace('_', '-');
        return new TaskStatus_v0_3(state, message(s.message()), s.timestamp() == null ? null : s.timestamp().toString());
    }

    private static Message_v0_3 message(Message m) {
        if (m == null) {
            return null;
        }
        return new Message_v0_3(m.role() == Message.Role.ROLE_AGENT ? "agent" : "user", map(m.parts(), Convert_v0_3_To10RequestHandler::part),
                m.messageId(), m.contextId(), m.taskId(), m.referenceTaskIds(), m.metadata(), m.extensions(), "message");
    }

    private static Artifact_v0_3 artifact(Artifact a) {
        return new Artifact_v0_3(a.artifactId(), a.name(), a.description(), map(a.parts(), Convert_v0_3_To10RequestHandler::part), a.metadata(), a.extensions());
    }

    private static Part_v0_3 part(Part<?> p) {
        if (p instanceof TextPart t) {
            return new Part_v0_3("text", t.text(), null, null, t.metadata());
        } else if (p instanceof DataPart d) {
            return new Part_v0_3("data", null, d.data(), null, d.metadata());
        }
        FilePart f = (FilePart) p;
        String bytes = f.file() instanceof FileWithBytes b ? b.bytes() : null;
        String uri = f.file() instanceof FileWithUri u ? u.uri() : null;
        return new Part_v0_3("file", null, null, new FileContent_v0_3(f.file().name(), f.file().mimeType(), bytes, uri), f.metadata());
    }

    private static <A, B> List<B> map(List<A> list, Function<A, B> f) {
        return list == null ? null : list.stream().map(f).toList();
    }
}
