/*
 * Feeds a fixed server-sent event stream through OpenAIChatCompletionOperation.stream and checks
 * what reaches the consumer. RawLLMTransport is implemented by a dynamic proxy that answers with
 * the event bytes, and the consumer collects chunk texts and footers into two lists that the
 * assertions then read. The stream gives the finish reason in its first event and the token usage
 * in a later event with no choices, so the single footer has to combine both.
 */
package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A streamed chat completion from an OpenAI-compatible server whose last chunk carries the usage alone, without a choices field. */
class OpenAIChatCompletionOperationTest {
    @Test
    void usageChunkWithoutChoicesEndsInTheFooter() throws Exception {
        // Three events, each a data line ended by a blank line: a content delta that also carries
        // finish_reason stop, a usage-only event totalling 4 tokens, and the [DONE] sentinel.
        String events = "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hello\"},\"finish_reason\":\"stop\"}]}\n\n"
                + "data: {\"usage\":{\"prompt_tokens\":3,\"completion_tokens\":1,\"total_tokens\":4}}\n\n"
                + "data: [DONE]\n\n";
        // Every method called on the proxy returns a new UTF-8 stream over the events and ignores
        // its arguments.
        RawLLMTransport transport = (RawLLMTransport) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RawLLMTransport.class},
                (proxy, method, args) -> new ByteArrayInputStream(events.getBytes(StandardCharsets.UTF_8)));
        List<String> texts = new ArrayList<>();
        List<LLMClient.StreamedCompletionResponseFooter> footers = new ArrayList<>();
        LLMClient.StreamedCompletionResponseConsumer consumer = new LLMClient.StreamedCompletionResponseConsumer() {
            public void onStreamStarted() { }
            public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) { texts.add(chunk.text); }
            public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter footer) { footers.add(footer); }
        };

        // The model, message list, map and settings passed here are all freshly constructed or
        // empty.
        new OpenAIChatCompletionOperation(OpenAIMode.OPENAI, false, "chat/completions", false)
                .stream(consumer, transport, new OpenAIConnection.OpenAIModel(), List.of(), Map.of(), new CoreCompletionSettings());

        assertEquals(List.of("Hello"), texts);
        // One footer only, although finish reason and usage arrive in separate events.
        assertEquals(1, footers.size());
        // The total comes from the usage-only event, while the finish reason checked next comes
        // from the first event.
        assertEquals(4, footers.get(0).totalTokens);
        assertEquals(LLMClient.FinishReason.STOP, footers.get(0).finishReason);
    }
}
