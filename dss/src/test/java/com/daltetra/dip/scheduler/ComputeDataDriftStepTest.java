package com.daltetra.dip.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * The scenario step compute_data_drift, run through the public API: it resolves the two evaluations named in its
 * settings and hands them to the drift computation, which refuses evaluations that are not comparable.
 */
class ComputeDataDriftStepTest {
    @Test
    void theDriftStepHandsItsEvaluationsToTheDriftComputation() throws Exception {
        assertEquals(200, SharedBackend.get().post("api/projects/create", "projectKey=DRIFTSTEP&name=DRIFTSTEP").statusCode());
        String path = "projects/DRIFTSTEP/scenarios/";
        assertEquals(200, SharedBackend.publicApi("POST", path, "{\"id\":\"DRIFT\",\"name\":\"drift\",\"type\":\"step_based\",\"params\":{\"steps\":[{\"id\":\"d1\","
                + "\"name\":\"d1\",\"type\":\"compute_data_drift\",\"params\":{\"currentDeterminationMethod\":\"EXPLICIT\",\"currentId\":\"ME-DRIFTSTEP-mes1-ev1\","
                + "\"referenceDeterminationMethod\":\"EXPLICIT\",\"referenceId\":\"ME-DRIFTSTEP-mes1-ev0\"}}]}}").statusCode());
        String fireId = JsonParser.parseString(SharedBackend.publicApi("POST", path + "DRIFT/run", null).body()).getAsJsonObject().get("runId").getAsString();
        JsonObject run = null;
        long deadline = System.currentTimeMillis() + 300_000;
        while (run == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            JsonElement r = JsonParser.parseString(SharedBackend.publicApi("GET", path + "DRIFT/get-run-for-trigger?triggerId=manual&triggerRunId=" + fireId, null).body());
            if (r.isJsonObject() && r.getAsJsonObject().has("scenarioRun") && r.getAsJsonObject().getAsJsonObject("scenarioRun").has("result")) {
                run = r.getAsJsonObject().getAsJsonObject("scenarioRun");
            }
        }
        assertEquals("FAILED", run.getAsJsonObject("result").get("outcome").getAsString(), String.valueOf(run));
        JsonObject details = JsonParser.parseString(SharedBackend.publicApi("GET", path + "DRIFT/" + run.get("runId").getAsString() + "/", null).body()).getAsJsonObject();
        JsonObject thrown = details.getAsJsonArray("stepRuns").get(0).getAsJsonObject().getAsJsonObject("result").getAsJsonObject("thrown");
        assertTrue(thrown.get("message").getAsString().endsWith("ME-DRIFTSTEP-mes1-ev0 is not compatible with ME-DRIFTSTEP-mes1-ev1"), thrown.toString());
        assertTrue(thrown.get("stack").getAsString().contains("DriftService.startDriftComputation"), thrown.toString());
    }
}
