/*
 * Projects traces from Vertex agent instrumentation by delegating to VertexUnifiedTraceConverter.
 * It then marks the result's root as OPENTELEMETRY through addRootAttributes. Only project is
 * implemented, so projectAll uses the interface default and returns at most one trace.
 */
package com.daltetra.dip.mira.universaltrace;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.infras.vertex.VertexUnifiedTraceConverter;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class VertexOtlpUnifiedTraceProjector implements OtlpUnifiedTraceProjector {

    @Override
    public boolean supports(JsonObject trace) {
        return containsVertexAttributes(trace);
    }

    @Override
    public JsonObject project(JsonObject trace) {
        JsonObject unifiedTrace = VertexUnifiedTraceConverter.convert(trace);
        MiraUnifiedTraceUtils.addRootAttributes(unifiedTrace, "OPENTELEMETRY");
        return unifiedTrace;
    }

    /**
     * Depth-first check that stops at the first match. A span matches when any attribute key
     * starts with gcp.vertex.agent. or its name is exactly call_llm or invoke_agent. Otherwise the
     * search continues into its children.
     */
    private boolean containsVertexAttributes(JsonObject span) {
        JsonObject attributes = span.has("attributes") && span.get("attributes").isJsonObject()
                ? span.getAsJsonObject("attributes") : null;
        if (attributes != null) {
            for (String key : attributes.keySet()) {
                if (key.startsWith("gcp.vertex.agent.")) return true;
            }
        }
        String name = MiraJSONUtils.getString(span, "name");
        if ("call_llm".equals(name) || "invoke_agent".equals(name)) return true;
        for (JsonElement child : MiraUnifiedTraceUtils.getChildSpans(span)) {
            if (child.isJsonObject() && containsVertexAttributes(child.getAsJsonObject())) return true;
        }
        return false;
    }
}
