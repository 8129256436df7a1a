/*
 * These tests feed hand-built tool-call chunks to the Anthropic and the OpenAI Responses streaming
 * managers, which write server-sent events through a MiniSSEEmitter into an in-memory byte buffer.
 * Each test then parses the "data: " lines back into JSON and checks the order of event types and
 * a few fields. The emitter's response is a dynamic proxy that only supplies an output stream. The
 * buffer is shared by every manager built in one test, so the third test resets it between its two
 * managers.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.api.anthropic.AnthropicStreamingManager;
import com.daltetra.dip.server.api.openai.OpenAIResponsesStreamingManager;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Streamed tool calls split in fragments, which the OpenAI-compatible stand-in never sends: fragments of one call (same index) continue one
 * block or item, another index opens the next one, in both the Anthropic and the OpenAI Responses event formats; without an index,
 * another id opens the next one.
 */
class StreamedToolCallsTest {
    /**
     * Collects every byte the emitter writes; events() parses all of it, so output from an earlier
     * manager stays visible until reset.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The proxy answers getOutputStream with a stream into out and returns null for every other
     * method, so the emitter must need nothing else from the response.
     */
    private final MiniSSEEmitter emitter = new MiniSSEEmitter((HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getOutputStream") ? new ServletOutputStream() {
                // Each byte goes straight into the buffer, and isReady always returns true, so
                // writes never wait and the listener is ignored.
                public void write(int b) { out.write(b); }
                public boolean isReady() { return true; }
                public void setWriteListener(WriteListener listener) { }
            } : null), 0L, false);

    @Test
    void anthropicToolUseBlocks() throws Exception {
        AnthropicStreamingManager manager = new AnthropicStreamingManager(emitter, "m");
        streamTwoCalls(manager::processChunk);
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        // Only this test sets TOOL_CALLS; the check on event 8 shows it comes out as stop_reason
        // "tool_use".
        footer.finishReason = LLMClient.FinishReason.TOOL_CALLS;
        manager.processFooter(footer);
        List<JsonObject> events = events();
        // Call 0 arrives as three chunks but gives one start and two deltas, because its first
        // chunk has no arguments; call 1's single chunk gives one start and one delta.
        assertEquals(List.of("message_start", "content_block_start", "content_block_delta", "content_block_delta", "content_block_stop",
                "content_block_start", "content_block_delta", "content_block_stop", "message_delta", "message_stop"), types(events), out.toString());
        assertEquals("call_a", events.get(1).getAsJsonObject("content_block").get("id").getAsString());
        // The first delta carries the second chunk's fragment unchanged.
        assertEquals("{\"city\":", events.get(2).getAsJsonObject("delta").get("partial_json").getAsString());
        assertEquals(1, events.get(5).get("index").getAsInt());
        assertEquals("lookup", events.get(5).getAsJsonObject("content_block").get("name").getAsString());
        assertEquals("tool_use", events.get(8).getAsJsonObject("delta").get("stop_reason").getAsString());
    }

    @Test
    void openAIResponsesFunctionCallItems() throws Exception {
        OpenAIResponsesStreamingManager manager = new OpenAIResponsesStreamingManager(emitter, "resp_1", "m");
        streamTwoCalls(manager::processChunk);
        manager.processFooter(new LLMClient.StreamedCompletionResponseFooter());
        List<JsonObject> events = events();
        assertEquals(List.of("response.created", "response.in_progress", "response.output_item.added", "response.function_call_arguments.delta",
                "response.function_call_arguments.delta", "response.function_call_arguments.done", "response.output_item.done",
                "response.output_item.added", "response.function_call_arguments.delta", "response.function_call_arguments.done",
                "response.output_item.done", "response.completed"), types(events), out.toString());
        // The done event carries both fragments joined: {"city": followed by "Paris"} gives
        // {"city":"Paris"}.
        assertEquals("{\"city\":\"Paris\"}", events.get(5).get("arguments").getAsString());
        assertEquals(1, events.get(7).get("output_index").getAsInt());
        // Event 11 is response.completed, whose output array holds both calls, with call_b second.
        JsonObject output = events.get(11).getAsJsonObject("response").getAsJsonArray("output").get(1).getAsJsonObject();
        assertEquals("call_b", output.get("call_id").getAsString());
        assertEquals("{}", output.get("arguments").getAsString());
    }

    @Test
    void callsWithoutIndexAreKeptApartByTheirIds() throws Exception {
        AnthropicStreamingManager anthropic = new AnthropicStreamingManager(emitter, "m");
        // With a null index, only the change of id from call_a to call_b can open a second block.
        anthropic.processChunk(chunk(null, "call_a", "weather", "{\"city\":\"Paris\"}"));
        anthropic.processChunk(chunk(null, "call_b", "lookup", "{}"));
        anthropic.processFooter(new LLMClient.StreamedCompletionResponseFooter());
        List<JsonObject> events = events();
        assertEquals(List.of("message_start", "content_block_start", "content_block_delta", "content_block_stop", "content_block_start",
                "content_block_delta", "content_block_stop", "message_delta", "message_stop"), types(events), out.toString());
        assertEquals("call_b", events.get(4).getAsJsonObject("content_block").get("id").getAsString(), out.toString());
        assertEquals("{}", events.get(5).getAsJsonObject("delta").get("partial_json").getAsString());

        // Clears the first manager's events so events() sees only the Responses manager's output,
        // which goes through the same emitter.
        out.reset();
        OpenAIResponsesStreamingManager responses = new OpenAIResponsesStreamingManager(emitter, "resp_1", "m");
        responses.processChunk(chunk(null, "call_a", "weather", "{\"city\":\"Paris\"}"));
        responses.processChunk(chunk(null, "call_b", "lookup", "{}"));
        responses.processFooter(new LLMClient.StreamedCompletionResponseFooter());
        events = events();
        // The last event is the completed response, whose output must hold one item per id.
        JsonArray outputs = events.get(events.size() - 1).getAsJsonObject("response").getAsJsonArray("output");
        assertEquals(2, outputs.size(), out.toString());
        JsonObject output = outputs.get(1).getAsJsonObject();
        assertEquals("call_b", output.get("call_id").getAsString());
        assertEquals("{}", output.get("arguments").getAsString());
    }

    /**
     * Stands in for Consumer so processChunk can be passed as a method reference although it
     * throws checked exceptions.
     */
    interface ChunkConsumer {
        void accept(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception;
    }

    /** Call 0 comes in three fragments (its name and id first), call 1 in one. */
    private static void streamTwoCalls(ChunkConsumer consumer) throws Exception {
        // The first fragment of call 0 names the call and gives its id but no argument text.
        consumer.accept(chunk(0, "call_a", "weather", null));
        // Later fragments of the same index carry only argument text, with id and name left null.
        consumer.accept(chunk(0, null, null, "{\"city\":"));
        consumer.accept(chunk(0, null, null, "\"Paris\"}"));
        consumer.accept(chunk(1, "call_b", "lookup", "{}"));
    }

    /**
     * Builds a chunk holding exactly one tool call; a null index means the call has no index at
     * all.
     */
    private static LLMClient.StreamedCompletionResponseChunk chunk(Integer index, String id, String name, String arguments) {
        LLMClient.FunctionToolCall call = new LLMClient.FunctionToolCall();
        call.index = index;
        call.id = id;
        call.function = new LLMClient.FunctionToolCallInfo();
        call.function.name = name;
        call.function.arguments = arguments;
        LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
        chunk.toolCalls = List.of(call);
        return chunk;
    }

    private List<JsonObject> events() {
        List<JsonObject> events = new ArrayList<>();
        // Lines not starting with "data: " are skipped; substring(6) drops that six-character
        // prefix, so each data line must hold one whole JSON object.
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("data: ")) events.add(JsonParser.parseString(line.substring(6)).getAsJsonObject());
        }
        return events;
    }

    private static List<String> types(List<JsonObject> events) {
        List<String> types = new ArrayList<>();
        for (JsonObject event : events) types.add(event.get("type").getAsString());
        return types;
    }
}
