package com.daltetra.dip.mira.infras.vertex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Vertex trace builder turns a trace's spans and its Cloud Logging entries into one span tree. */
class VertexReasoningEngineTraceUtilsTest {
    @Test
    void spansWhoseParentsAreMissingStayInTheTree() {
        String spans = "{\"spans\": ["
                + "{\"span_id\": \"11\", \"parent_span_id\": \"1\", \"name\": \"first\"},"
                + "{\"span_id\": \"12\", \"parent_span_id\": \"2\", \"name\": \"second\"},"
                + "{\"span_id\": \"13\", \"parent_span_id\": \"12\", \"name\": \"third\"}]}";
        JsonObject trace = VertexReasoningEngineTraceUtils.buildTrace(spans, "[]", null).trace;
        List<String> names = new ArrayList<>();
        collectSpanNames(trace, names);
        assertEquals(List.of("first", "second", "third"), names, trace.toString());
    }

    @Test
    void logsGoToTheSpanWhoseHexIdHasLeadingZeros() {
        String spans = "{\"spans\": [{\"span_id\": \"255\", \"name\": \"step\"}]}";
        String logs = "[{\"spanId\": \"00000000000000ff\", \"timestamp\": \"2026-01-01T00:00:01Z\","
                + " \"labels\": {\"event.name\": \"note\"}}]";
        JsonObject trace = VertexReasoningEngineTraceUtils.buildTrace(spans, logs, null).trace;
        List<String> events = new ArrayList<>();
        for (JsonElement child : trace.getAsJsonArray("children")) {
            if ("event".equals(child.getAsJsonObject().get("type").getAsString())) {
                events.add(child.getAsJsonObject().get("name").getAsString());
            }
        }
        assertEquals(List.of("note"), events, trace.toString());
    }

    private static void collectSpanNames(JsonObject node, List<String> names) {
        if ("span".equals(node.get("type").getAsString())) {
            names.add(node.get("name").getAsString());
        }
        for (JsonElement child : node.getAsJsonArray("children")) {
            collectSpanNames(child.getAsJsonObject(), names);
        }
    }
}
