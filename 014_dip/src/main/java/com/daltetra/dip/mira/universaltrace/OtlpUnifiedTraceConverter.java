/*
 * Static entry point for turning a trace into unified traces. The PROJECTORS order sets the
 * priority: OpenInference is tried before GenAI, then Vertex. convertAll returns the complete list
 * of the first projector that supports the trace. It returns an empty list for null input or when
 * no projector accepts the trace. convert keeps only the first result, or null.
 */
package com.daltetra.dip.mira.universaltrace;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Converts OTLP/OpenInference/OpenTelemetry/Vertex spans into the Universal Trace format,
 * using the first projector that supports them.
 */
public final class OtlpUnifiedTraceConverter {

    private static final List<OtlpUnifiedTraceProjector> PROJECTORS = List.of(
            new OpenInferenceOtlpUnifiedTraceProjector(),
            new GenAiOtlpUnifiedTraceProjector(),
            new VertexOtlpUnifiedTraceProjector());

    private OtlpUnifiedTraceConverter() {
    }

    public static JsonObject convert(JsonObject trace) {
        List<JsonObject> converted = convertAll(trace);
        return converted.isEmpty() ? null : converted.get(0);
    }

    public static List<JsonObject> convertAll(JsonObject trace) {
        if (trace == null) return List.of();
        for (OtlpUnifiedTraceProjector projector : PROJECTORS) {
            if (projector.supports(trace)) return projector.projectAll(trace);
        }
        return List.of();
    }
}
