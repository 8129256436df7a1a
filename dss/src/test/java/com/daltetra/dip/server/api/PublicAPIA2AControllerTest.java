/*
 * Drives the A2A routes of the public API against a shared backend. A once-per-class setup creates
 * a project with one tools-using agent and exposes that agent for A2A, and each test then posts to
 * the base path it stores. Requests go through call, which fails the test on any status other than
 * 200 and shows up to 500 characters of the body. json parses a body as an object, and answer
 * pulls out the first text part of the first artifact. Answers are checked both as raw JSON and
 * through the A2A SDK's own parsing utilities, so the wire form must be one its 1.0 client
 * accepts.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.SharedBackend;
import com.daltetra.dss.shadeliba2a.io.a2a.grpc.StreamResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.grpc.TaskState;
import com.daltetra.dss.shadeliba2a.io.a2a.grpc.utils.JSONRPCUtils;
import com.daltetra.dss.shadeliba2a.io.a2a.jsonrpc.common.wrappers.GetTaskResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Task;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TextPart;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A project's visual agent served to A2A clients (protocol 1.0, and 0.3 under .../a2a/v1): its cards, a JSON-RPC and a
 * REST send whose task completes with the agent's answer, the task read back, a streamed send and a 0.3 send; then the
 * JSON-RPC route's dispatch by method name and its errors; a 0.3 REST cancel of the task its path names. The project exposes its
 * agent and one missing id.
 */
class PublicAPIA2AControllerTest {
    private static String base;

    @BeforeAll
    static void exposedAgent() throws Exception {
        // A new project key on each run: AA followed by the nanosecond clock in base 36,
        // upper-cased, which keeps keys apart across runs on the shared backend.
        String key = "AA" + Long.toString(System.nanoTime(), 36).toUpperCase();
        assertEquals(200, SharedBackend.get().post("api/projects/create", "projectKey=" + key + "&name=" + key).statusCode());
        String agentId = JsonParser.parseString(call("POST", "projects/" + key + "/agents", "{\"type\":\"TOOLS_USING_AGENT\",\"name\":\"Echo\"}").body())
                .getAsJsonObject().get("id").getAsString();
        // The agent is read back and its first version gets toolsUsingAgentSettings with an LLM id
        // and no tools; the whole object is then PUT, so the write carries every other field as it
        // was read.
        JsonObject agent = json(call("GET", "projects/" + key + "/agents/" + agentId, null));
        agent.getAsJsonArray("versions").get(0).getAsJsonObject().add("toolsUsingAgentSettings",
                JsonParser.parseString("{\"llmId\":\"openai:stub:chat\",\"tools\":[]}"));
        call("PUT", "projects/" + key + "/agents/" + agentId, agent.toString());
        JsonObject settings = json(call("GET", "projects/" + key + "/settings", null));
        // Exposure is CUSTOM with two chosen ids: the agent and GONE, which names no agent; the
        // dispatch test relies on GONE being exposed but unresolvable.
        settings.getAsJsonObject("settings").add("dssMcpServerSettings", JsonParser.parseString("{\"exposeAgents\":\"CUSTOM\",\"chosenAgentIds\":[\""
                + agentId + "\",\"GONE\"]}"));
        call("PUT", "projects/" + key + "/settings", settings.toString());
        base = "projects/" + key + "/agents/" + agentId + "/a2a";
    }

    @Test
    void agentAnswersA2AClients() throws Exception {
        // Two cards: the 1.0 card at the base, and the 0.3 card under /v1, whose url must end with
        // that /v1 path.
        assertEquals("DSS Agent Echo", json(call("GET", base + "/.well-known/agent-card.json", null)).get("name").getAsString());
        assertTrue(json(call("GET", base + "/v1/.well-known/agent-card.json", null)).get("url").getAsString().endsWith(base + "/v1"));

        // A blocking JSON-RPC SendMessage in 1.0 form (ROLE_USER, parts with no kind) answers
        // result.task once the task has ended, and the agent echoes the text after "You said: ".
        JsonObject task = json(call("POST", base, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"SendMessage\",\"params\":{\"message\":{\"messageId\":\"m1\","
                + "\"role\":\"ROLE_USER\",\"parts\":[{\"text\":\"Hello agent\"}]},\"configuration\":{\"blocking\":true}}}")).getAsJsonObject("result")
                .getAsJsonObject("task");
        // The supplier prints the whole task only when the assertion fails.
        assertEquals("TASK_STATE_COMPLETED", task.getAsJsonObject("status").get("state").getAsString(), task::toString);
        assertEquals("You said: Hello agent", answer(task));
        // read back as the SDK's own 1.0 client reads the answer
        Task read = ((GetTaskResponse) JSONRPCUtils.parseResponseBody(call("POST", base, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"GetTask\",\"params\":{\"id\":\""
                + task.get("id").getAsString() + "\"}}").body(), "GetTask")).getResult();
        // The cast holds only if the SDK parsed the first part as a TextPart.
        assertEquals("You said: Hello agent", ((TextPart) read.artifacts().get(0).parts().get(0)).text());

        // The REST binding: message:send takes the same message with no JSON-RPC envelope and
        // answers with task at the top level.
        JsonObject rest = json(call("POST", base + "/message:send", "{\"message\":{\"messageId\":\"m2\",\"role\":\"ROLE_USER\",\"parts\":[{\"text\":\"By REST\"}]},"
                + "\"configuration\":{\"blocking\":true}}")).getAsJsonObject("task");
        assertEquals("You said: By REST", answer(rest));

        // A streaming send answers as server-sent events: each event is "data: " plus one JSON-RPC
        // response, with a blank line between events.
        String stream = call("POST", base, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"SendStreamingMessage\",\"params\":{\"message\":{\"messageId\":\"m3\","
                + "\"role\":\"ROLE_USER\",\"parts\":[{\"text\":\"Streamed\"}]}}}").body();
        assertTrue(stream.startsWith("data: ") && stream.contains("\"artifactUpdate\"") && stream.contains("TASK_STATE_COMPLETED")
                && stream.contains("You said: Streamed"), stream);
        // each event read as the SDK's own 1.0 streaming client reads it
        StreamResponse last = null;
        // Every event must parse, but only the last one is kept; that final event holds either a
        // whole task or a status update, so the state is read from whichever is present.
        for (String event : stream.split("\n\n")) {
            last = JSONRPCUtils.parseResponseEvent(event.substring("data: ".length()));
        }
        assertEquals(TaskState.TASK_STATE_COMPLETED, last.hasTask() ? last.getTask().getStatus().getState() : last.getStatusUpdate().getStatus().getState(), stream);

        // The 0.3 protocol under /v1 uses message/send, kind fields and a lower-case role, and its
        // result is the task itself, with the state "completed" rather than TASK_STATE_COMPLETED.
        JsonObject old = json(call("POST", base + "/v1", "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"message/send\",\"params\":{\"message\":{\"kind\":\"message\","
                + "\"messageId\":\"m4\",\"role\":\"user\",\"parts\":[{\"kind\":\"text\",\"text\":\"Old client\"}]},\"configuration\":{\"blocking\":true}}}"))
                .getAsJsonObject("result");
        assertEquals("completed", old.getAsJsonObject("status").get("state").getAsString(), old::toString);
        assertEquals("You said: Old client", answer(old));
    }

    @Test
    void jsonRpcDispatchesByMethodNameAndAnswersItsErrors() throws Exception {
        // a 0.3 method posted to the 1.0 route is answered in 0.3 form
        JsonObject old = json(call("POST", base, "{\"jsonrpc\":\"2.0\",\"id\":\"a\",\"method\":\"message/send\",\"params\":{\"message\":{\"kind\":\"message\","
                + "\"messageId\":\"m5\",\"role\":\"user\",\"parts\":[{\"kind\":\"text\",\"text\":\"Either route\"}]},\"configuration\":{\"blocking\":true}}}"));
        assertEquals("task", old.getAsJsonObject("result").get("kind").getAsString(), old::toString);
        // The string id "a" must come back unchanged.
        assertEquals("a", old.get("id").getAsString());

        JsonObject unknown = json(call("POST", base, "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"tasks/list\",\"params\":{}}"));
        // tasks/list is not dispatched, so the answer is JSON-RPC -32601 (method not found) and
        // still echoes the numeric id 5.
        assertEquals(-32601, unknown.getAsJsonObject("error").get("code").getAsInt(), unknown::toString);
        assertEquals(5, unknown.get("id").getAsInt());

        // A truncated body cannot be parsed, so no id can be recovered; only the -32700
        // parse-error code is checked.
        JsonObject malformed = json(call("POST", base + "/v1", "{\"jsonrpc\":\"2.0\",\"id\":6,"));
        assertEquals(-32700, malformed.getAsJsonObject("error").get("code").getAsInt(), malformed::toString);

        // an exposed id that names no agent: the runtime can't be built, and the error keeps the request's numeric id
        JsonObject gone = json(call("POST", base.replaceAll("/agents/[^/]+/", "/agents/GONE/"), "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"GetTask\","
                + "\"params\":{\"id\":\"t\"}}"));
        // -32603 is the JSON-RPC internal error code.
        assertEquals(-32603, gone.getAsJsonObject("error").get("code").getAsInt(), gone::toString);
        assertEquals(7, gone.get("id").getAsInt());

        // OTHER is not among the chosen ids, so its card is refused with a message. publicApi is
        // called directly here, so no status is asserted.
        HttpResponse<String> hidden = SharedBackend.publicApi("GET", base.replaceAll("/agents/[^/]+/", "/agents/OTHER/") + "/.well-known/agent-card.json", null);
        assertTrue(hidden.body().contains("This agent is not available through A2A"), hidden::body);
    }

    @Test
    void theV03RestCancelActsOnTheTaskItsPathNames() throws Exception {
        // A blocking REST send yields a completed task, and the cancel path names that task's id.
        String id = json(call("POST", base + "/message:send", "{\"message\":{\"messageId\":\"m6\",\"role\":\"ROLE_USER\",\"parts\":[{\"text\":\"Done\"}]},"
                + "\"configuration\":{\"blocking\":true}}")).getAsJsonObject("task").get("id").getAsString();
        // the task has completed: the cancel finds it, and answers that it can't be cancelled
        HttpResponse<String> cancel = SharedBackend.publicApi("POST", base + "/v1/tasks/" + id + ":cancel", "{\"name\":\"tasks/" + id + "\"}");
        // 409 together with code -32002 in the body shows that the task was found and that its
        // final state refuses the cancel.
        assertEquals(409, cancel.statusCode(), cancel::body);
        assertEquals(-32002, json(cancel).get("code").getAsInt(), cancel::body);
    }

    /**
     * Reads artifacts[0].parts[0].text. It throws if the task has no artifacts array or if the
     * first part has no text.
     */
    private static String answer(JsonObject task) {
        return task.getAsJsonArray("artifacts").get(0).getAsJsonObject().getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
    }

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Every call made through here must answer 200. The failure message is the method, the path
     * and the first 500 characters of the body; Math.min keeps substring within a shorter body.
     */
    private static HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpResponse<String> r = SharedBackend.publicApi(method, path, json);
        assertEquals(200, r.statusCode(), () -> method + " " + path + ": " + r.body().substring(0, Math.min(500, r.body().length())));
        return r;
    }
}
