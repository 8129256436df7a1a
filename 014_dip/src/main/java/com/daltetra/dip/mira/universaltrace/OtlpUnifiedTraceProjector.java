package com.daltetra.dip.mira.universaltrace;

import com.google.gson.JsonObject;

import java.util.List;

interface OtlpUnifiedTraceProjector {

    boolean supports(JsonObject trace);

    /**
     * Returns the first projected trace.
     */
    JsonObject project(JsonObject trace);

    /**
     * Returns all projected traces found in an OTLP document. By default, this delegates to {@link #project(JsonObject)}.
     */
    default List<JsonObject> projectAll(JsonObject trace) {
        // A null from project becomes an empty list, so callers of projectAll never see a null
        // element.
        JsonObject projected = project(trace);
        return projected == null ? List.of() : List.of(projected);
    }
}
