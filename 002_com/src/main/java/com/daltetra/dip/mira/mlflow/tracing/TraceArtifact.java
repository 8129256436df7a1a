package com.daltetra.dip.mira.mlflow.tracing;

import com.google.gson.JsonArray;

/**
 * The stored data of an MLflow trace (get-trace-artifact): its spans, kept as the JSON objects
 * that MLflow returns.
 */
public class TraceArtifact {
    public JsonArray spans;
}
