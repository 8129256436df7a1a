/*
 * Gives OpenAIFineTuningOperation a proxy transport that serves two event pages and records the
 * query parameters of each call. The first page, asked for with no parameters, holds only a
 * message event and says more follow. The second page, asked for after that event, holds the
 * metrics. The test checks the queries sent, the metrics read and the step count.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Training metrics of a fine-tuning job, read from its event pages: the next page starts after the last event of the page before, whatever its type. */
class OpenAIFineTuningOperationTest {
    @Test
    void pageWithoutMetricsMovesOnToTheNextPage() throws Exception {
        List<List<Object>> asked = new ArrayList<>();
        // Every RawLLMTransport method reaches this handler, which takes its third argument as the
        // query parameter array.
        RawLLMTransport transport = (RawLLMTransport) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RawLLMTransport.class},
                (proxy, method, args) -> {
                    List<Object> query = List.of((Object[]) args[2]);
                    asked.add(query);
                    // A third request is still recorded in asked before it throws, so the check on
                    // asked below would catch it.
                    if (asked.size() > 2) {
                        throw new IOException("events asked again with " + query);
                    }
                    // An empty query gets the first page. Any other query gets the metrics page,
                    // which ends the listing with has_more false.
                    return JsonParser.parseString(query.isEmpty()
                            ? "{\"data\":[{\"id\":\"ftevent-2\",\"type\":\"message\"}],\"has_more\":true}"
                            : "{\"data\":[{\"id\":\"ftevent-1\",\"type\":\"metrics\",\"data\":{\"step\":1,\"train_loss\":0.5,\"total_steps\":1}}],\"has_more\":false}")
                            .getAsJsonObject();
                });
        LLMStepwiseTrainingMetrics metrics = new LLMStepwiseTrainingMetrics();
        LLMSavedModelInfo smi = new LLMSavedModelInfo();

        new OpenAIFineTuningOperation(transport).fillLLMStepwiseTrainingMetrics("ftjob-1", metrics, smi);

        // The second request asks for events after ftevent-2, the last event of the first page,
        // even though that event was a message.
        assertEquals(List.of(List.of(), List.of("after", "ftevent-2")), asked);
        assertEquals(Set.of(1), metrics.metrics.keySet());
        // totalSteps is 1, taken from total_steps of the metrics event.
        assertEquals(1, smi.totalSteps);
    }
}
