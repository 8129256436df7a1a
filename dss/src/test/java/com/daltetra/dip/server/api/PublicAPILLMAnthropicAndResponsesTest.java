/*
 * Checks the Anthropic Messages and OpenAI Responses routes under a project's LLM endpoints, plus
 * one reranking call, against a single backend shared by every test in the class. The setup starts
 * a stub OpenAI-compatible server in a child JVM on a free port and starts the backend. It waits
 * until the stub accepts connections, then creates project P1, an OpenAI connection to the stub
 * with one chat model, and a personal API key kept in a static field. Each test posts JSON through
 * call with that key. The streamed tests split the server-sent-event body with eventNames and
 * eventData.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Anthropic- and OpenAI Responses-compatible routes of the LLM Mesh public API, on an OpenAI connection to the stubs' stand-in. */
class PublicAPILLMAnthropicAndResponsesTest {
    @TempDir
    static Path tmp;
    /**
     * Set once in start and read by every test; stop checks both process handles for null so a
     * setup that failed partway still tears down what did start.
     */
    static ChildJvm stub;
    static BackendProcess dss;
    /**
     * Personal API key returned by the backend, sent as the Basic auth user name by call.
     */
    static String key;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the OS pick a free port; the probing socket is closed right away so
        // the stub can bind that port itself.
        int stubPort;
        try (ServerSocket s = new ServerSocket(0)) {
            stubPort = s.getLocalPort();
        }
        // The stub receives only its port here; the backend test in the sibling class passes a
        // second argument that sets a request limit, which this class leaves out.
        stub = ChildJvm.start(Map.of(), "stubs.llm.OpenAICompatibleServer", Integer.toString(stubPort));
        dss = BackendProcess.start(tmp.resolve("home"), Map.of());
        // Polls every 500 ms until a TCP connect to the stub succeeds; past 120 seconds it fails
        // and includes the stub's output so the cause is visible.
        for (long deadline = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
            try (Socket s = new Socket("127.0.0.1", stubPort)) {
                // Opening the connection is proof enough; try-with-resources closes the socket and
                // the loop ends.
                break;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("the stand-in does not listen:\n" + stub.output());
            }
        }
        assertEquals(200, dss.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        // The connection targets the stub's /v1 base URL with maxRetries 0. Its model id chat maps
        // to provider model m1, so with connection name stub the tests address it as
        // openai:stub:chat.
        String connection = "{\"name\":\"stub\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\",\"customURL\":\"http://127.0.0.1:"
                + stubPort + "/v1\",\"networkSettings\":{\"maxRetries\":0},\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"}]}}";
        assertEquals(200, dss.post("api/admin/connections/save", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8)).statusCode());
        // The create call's JSON body carries the new key under "key".
        key = JsonParser.parseString(dss.post("api/publicapi/create-personal-api-key", "label=t&description=t").body()).getAsJsonObject().get("key").getAsString();
    }

    @AfterAll
    static void stop() throws Exception {
        if (dss != null) dss.close();
        // Only the child process is destroyed; the backend is closed through its own close method
        // above.
        if (stub != null) stub.process.destroy();
    }

    @Test
    void anthropicMessageWithASystemPrompt() throws Exception {
        // The system prompt is sent in Anthropic's array-of-text-blocks form rather than as a
        // plain string.
        JsonObject message = json(call("anthropic/v1/messages", "{\"model\":\"openai:stub:chat\",\"max_tokens\":100,\"system\":[{\"type\":\"text\",\"text\":\"Be short\"}],"
                + "\"messages\":[{\"role\":\"user\",\"content\":\"Name three colours\"}]}"));
        // The stub answers by echoing the last user message after "You said: ", so the text shows
        // which message reached it last.
        assertEquals("You said: Name three colours", message.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString(), message.toString());
        // end_turn is the Anthropic stop reason for a normal finish; the input count checked next
        // is 2 words of "Be short" plus 3 of the user text.
        assertEquals("end_turn", message.get("stop_reason").getAsString());
        // the stand-in counts the words of every message: the system prompt went through
        assertEquals(5, message.getAsJsonObject("usage").get("input_tokens").getAsInt(), message.toString());
    }

    @Test
    void anthropicToolUseAndToolResultReachTheModel() throws Exception {
        // Tool declared in Anthropic form with input_schema; the same text is reused by the later
        // request that omits the tool name.
        String tools = "\"tools\":[{\"name\":\"get_weather\",\"input_schema\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}]";
        // A three-turn history: the user question, an assistant turn holding only a tool_use
        // block, and a user turn with the tool_result followed by text.
        JsonObject message = json(call("anthropic/v1/messages", "{\"model\":\"openai:stub:chat\",\"max_tokens\":100," + tools + ",\"messages\":["
                + "{\"role\":\"user\",\"content\":\"Weather in Paris?\"},"
                + "{\"role\":\"assistant\",\"content\":[{\"type\":\"tool_use\",\"id\":\"toolu_1\",\"name\":\"get_weather\",\"input\":{\"city\":\"Paris\"}}]},"
                + "{\"role\":\"user\",\"content\":[{\"type\":\"tool_result\",\"tool_use_id\":\"toolu_1\",\"content\":\"sunny and warm\"},{\"type\":\"text\",\"text\":\"Summarise it\"}]}]}"));
        // the tool result became a tool message before the last user message: 3 + 3 + 2 words
        assertEquals("You said: Summarise it", message.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString(), message.toString());
        // The assistant's tool_use turn has no text and adds nothing to the count: 3 for the
        // question, 3 for the tool result, 2 for "Summarise it".
        assertEquals(8, message.getAsJsonObject("usage").get("input_tokens").getAsInt(), message.toString());

        // tool_choice of type tool without a name is invalid; this request also has no max_tokens.
        HttpResponse<String> noName = call("anthropic/v1/messages", "{\"model\":\"openai:stub:chat\"," + tools + ",\"tool_choice\":{\"type\":\"tool\"},"
                + "\"messages\":[{\"role\":\"user\",\"content\":\"x\"}]}");
        assertEquals(400, noName.statusCode(), noName.body());
        // The error body follows the Anthropic shape, an "error" object whose "type" is
        // invalid_request_error.
        assertEquals("invalid_request_error", JsonParser.parseString(noName.body()).getAsJsonObject().getAsJsonObject("error").get("type").getAsString());

        // a web search tool is handed to the mesh as one, which this model refuses
        HttpResponse<String> webSearch = call("anthropic/v1/messages", "{\"model\":\"openai:stub:chat\",\"tools\":[{\"type\":\"web_search_20250305\",\"name\":\"web_search\","
                + "\"max_uses\":2}],\"messages\":[{\"role\":\"user\",\"content\":\"News?\"}]}");
        assertEquals(400, webSearch.statusCode(), webSearch.body());
        // The refusal names the tools setting as the one the model does not support.
        assertTrue(webSearch.body().contains("does not support the following setting: tools[type"), webSearch.body());
    }

    @Test
    void anthropicStreamedMessage() throws Exception {
        // stream true switches the reply to server-sent events instead of one JSON message.
        HttpResponse<String> response = call("anthropic/v1/messages", "{\"model\":\"openai:stub:chat\",\"max_tokens\":100,\"stream\":true,"
                + "\"messages\":[{\"role\":\"user\",\"content\":\"Hello there\"}]}");
        assertEquals(200, response.statusCode(), response.body());
        // One text block produces exactly one content_block_delta that carries the whole echoed
        // text.
        assertEquals(List.of("message_start", "content_block_start", "content_block_delta", "content_block_stop", "message_delta", "message_stop"),
                eventNames(response.body()), response.body());
        // The indexes used below assume each event carries exactly one JSON data line, so index 2
        // is content_block_delta and index 4 is message_delta.
        List<JsonObject> data = eventData(response.body());
        assertEquals("You said: Hello there", data.get(2).getAsJsonObject("delta").get("text").getAsString());
        assertEquals("end_turn", data.get(4).getAsJsonObject("delta").get("stop_reason").getAsString());
    }

    @Test
    void openAIResponseWithAFunctionCallInItsInput() throws Exception {
        // A Responses request: instructions, a function tool, and input mixing role messages with
        // typed function_call and function_call_output items tied by call_id c1.
        JsonObject response = json(call("openai/v1/responses", "{\"model\":\"openai:stub:chat\",\"instructions\":\"Be short\","
                + "\"tools\":[{\"type\":\"function\",\"name\":\"get_weather\",\"parameters\":{\"type\":\"object\"}}],\"input\":["
                + "{\"role\":\"user\",\"content\":\"Weather in Paris?\"},"
                + "{\"type\":\"function_call\",\"call_id\":\"c1\",\"name\":\"get_weather\",\"arguments\":\"{\\\"city\\\":\\\"Paris\\\"}\"},"
                + "{\"type\":\"function_call_output\",\"call_id\":\"c1\",\"output\":\"sunny and warm\"},"
                + "{\"role\":\"user\",\"content\":[{\"type\":\"input_text\",\"text\":\"Summarise it\"}]}]}"));
        assertEquals("completed", response.get("status").getAsString(), response.toString());
        // The answer sits in output[0].content[0].text, the Responses layout for a message item.
        assertEquals("You said: Summarise it", response.getAsJsonArray("output").get(0).getAsJsonObject().getAsJsonArray("content")
                .get(0).getAsJsonObject().get("text").getAsString());
        // instructions, user message and the function's output: 2 + 3 + 3 + 2 words
        assertEquals(10, response.getAsJsonObject("usage").get("input_tokens").getAsInt(), response.toString());

        // responses are not stored: a follow-up by id is refused
        HttpResponse<String> followUp = call("openai/v1/responses", "{\"model\":\"openai:stub:chat\",\"input\":\"x\",\"previous_response_id\":\"resp_1\"}");
        // Without stored responses, any previous_response_id is rejected with 400 before a model
        // call.
        assertEquals(400, followUp.statusCode(), followUp.body());
    }

    @Test
    void openAIStreamedResponse() throws Exception {
        // input may be a plain string in the Responses API, as here, instead of an item array.
        HttpResponse<String> response = call("openai/v1/responses", "{\"model\":\"openai:stub:chat\",\"input\":\"Hello there\",\"stream\":true}");
        assertEquals(200, response.statusCode(), response.body());
        // Nine events for a single text answer, from created through completed, in this fixed
        // order.
        assertEquals(List.of("response.created", "response.in_progress", "response.output_item.added", "response.content_part.added",
                "response.output_text.delta", "response.output_text.done", "response.content_part.done", "response.output_item.done",
                "response.completed"), eventNames(response.body()), response.body());
        List<JsonObject> data = eventData(response.body());
        // sequence_number must start at 0 and grow by one on every event, with no gaps.
        for (int i = 0; i < data.size(); i++) {
            assertEquals(i, data.get(i).get("sequence_number").getAsInt(), response.body());
        }
        // The last JSON event is response.completed, whose "response" holds the full final
        // response object.
        JsonObject completed = data.get(data.size() - 1).getAsJsonObject("response");
        assertEquals("You said: Hello there", completed.getAsJsonArray("output").get(0).getAsJsonObject().getAsJsonArray("content")
                .get(0).getAsJsonObject().get("text").getAsString());
        // "You said: Hello there" is 4 words, which the stub reports as 4 output tokens.
        assertEquals(4, completed.getAsJsonObject("usage").get("output_tokens").getAsInt());
        // The final [DONE] line is not JSON, so eventData skips it; it is checked here on the raw
        // body instead.
        assertTrue(response.body().trim().endsWith("data: [DONE]"), response.body());
    }

    @Test
    void rerankingOnAModelThatCannotRerank() throws Exception {
        // Reranking takes llmId and a list of queries with documents; the chat model cannot
        // rerank.
        JsonArray responses = json(call("rerankings", "{\"llmId\":\"openai:stub:chat\",\"queries\":[{\"query\":\"red\",\"documents\":[{\"text\":\"red car\"}]}]}"))
                .getAsJsonArray("responses");
        // The call still returns HTTP 200 (json asserts it); the failure is reported per query in
        // errorMessage.
        assertEquals("Reranking not supported on this LLM", responses.get(0).getAsJsonObject().get("errorMessage").getAsString(), responses.toString());
    }

    /**
     * Every path is relative to project P1's LLM endpoints; the API key goes as the Basic user
     * name with an empty password.
     */
    private static HttpResponse<String> call(String path, String body) throws Exception {
        return dss.send(HttpRequest.newBuilder(dss.uri("publicapi/projects/P1/llms/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Asserting 200 before parsing puts the response body in the failure message when a route
     * errors.
     */
    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Collects event names in stream order by taking the text after "event: " on each line.
     */
    private static List<String> eventNames(String sse) {
        List<String> names = new ArrayList<>();
        for (String line : sse.split("\n")) {
            if (line.startsWith("event: ")) names.add(line.substring(7));
        }
        return names;
    }

    /**
     * Keeps only data lines that start with a JSON object; substring(6) drops "data: " and keeps
     * the brace.
     */
    private static List<JsonObject> eventData(String sse) {
        List<JsonObject> data = new ArrayList<>();
        for (String line : sse.split("\n")) {
            if (line.startsWith("data: {")) {
                data.add(JsonParser.parseString(line.substring(6)).getAsJsonObject());
            }
        }
        return data;
    }
}
