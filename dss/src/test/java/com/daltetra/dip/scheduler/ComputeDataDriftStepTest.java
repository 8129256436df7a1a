package com.daltetra.dip.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The scenario step compute_data_drift, run through the public API: it resolves the two evaluations named in its
 * settings and hands them to the drift computation, which refuses evaluations that are not comparable, and otherwise
 * streams their samples to the drift kernel (the Python stand-in's daltetra.modelevaluation.server).
 */
class ComputeDataDriftStepTest {
    /** Runs a scenario of the steps in a new project, and gives the run's details once it has ended */
    private static JsonObject runScenario(String projectKey, String steps) throws Exception {
        assertEquals(200, SharedBackend.get().post("api/projects/create", "projectKey=" + projectKey + "&name=" + projectKey).statusCode());
        String path = "projects/" + projectKey + "/scenarios/";
        assertEquals(200, SharedBackend.publicApi("POST", path, "{\"id\":\"DRIFT\",\"name\":\"drift\",\"type\":\"step_based\",\"params\":{\"steps\":[" + steps + "]}}").statusCode());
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
        return JsonParser.parseString(SharedBackend.publicApi("GET", path + "DRIFT/" + run.get("runId").getAsString() + "/", null).body()).getAsJsonObject();
    }

    private static String driftStep(String projectKey) {
        return "{\"id\":\"d1\",\"name\":\"d1\",\"type\":\"compute_data_drift\",\"params\":{\"currentDeterminationMethod\":\"EXPLICIT\",\"currentId\":\"ME-"
                + projectKey + "-mes1-ev1\",\"referenceDeterminationMethod\":\"EXPLICIT\",\"referenceId\":\"ME-" + projectKey + "-mes1-ev0\"}}";
    }

    @Test
    void theDriftStepHandsItsEvaluationsToTheDriftComputation() throws Exception {
        JsonObject details = runScenario("DRIFTSTEP", driftStep("DRIFTSTEP"));
        assertEquals("FAILED", details.getAsJsonObject("scenarioRun").getAsJsonObject("result").get("outcome").getAsString(), String.valueOf(details));
        JsonObject thrown = details.getAsJsonArray("stepRuns").get(0).getAsJsonObject().getAsJsonObject("result").getAsJsonObject("thrown");
        assertTrue(thrown.get("message").getAsString().endsWith("ME-DRIFTSTEP-mes1-ev0 is not compatible with ME-DRIFTSTEP-mes1-ev1"), thrown.toString());
        assertTrue(thrown.get("stack").getAsString().contains("DriftService.startDriftComputation"), thrown.toString());
    }

    /**
     * Two evaluations of an evaluation store (scored samples of six rows, tab-separated, the prediction column left out of
     * the drift): the step computes the drift of their columns in the drift kernel, and a next step keeps its output in a
     * project variable. The drift model is not computed, which the step passes over.
     */
    @Test
    void theDriftStepComputesTheDriftOfTwoEvaluations() throws Exception {
        Path dipHome = SharedBackend.get().dipHome;
        Path stores = Files.createDirectories(dipHome.resolve("config/projects/DRIFTRESULT/model_evaluation_stores"));
        Files.writeString(stores.resolve("mes1.json"), "{\"id\":\"mes1\",\"projectKey\":\"DRIFTRESULT\",\"name\":\"evals\"}");
        String[] samples = {"1.0\tthin\t10\n2\tthick\t20\n3\tthin\t30\n4\tthin\t40\n5\tthick\t50\n6\tthin\t60\n",
                            "3\tthin\t30\n4\tthick\t40\n5\tthick\t50\n6\tthin\t60\n7\tthick\t70\n\tthin\t80\n"};
        for (int i = 0; i < 2; i++) {
            Path evaluation = Files.createDirectories(dipHome.resolve("model_evaluation_stores/DRIFTRESULT/mes1/ev" + i));
            Files.writeString(evaluation.resolve("evaluation.json"), "{\"type\":\"tabular\",\"created\":" + (1700000000000L + i)
                    + ",\"predictionType\":\"REGRESSION\",\"predictionVariable\":\"prediction\"}");
            Files.writeString(evaluation.resolve("sample_scored_schema.json"), "{\"columns\":[{\"name\":\"weight\",\"type\":\"double\"},"
                    + "{\"name\":\"crust\",\"type\":\"string\"},{\"name\":\"prediction\",\"type\":\"double\"}]}");
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(evaluation.resolve("sample_scored.csv.gz")))) {
                out.write(samples[i].getBytes(StandardCharsets.UTF_8));
            }
        }
        JsonObject details = runScenario("DRIFTRESULT", driftStep("DRIFTRESULT") + ",{\"id\":\"v1\",\"name\":\"v1\",\"type\":\"set_project_vars\","
                + "\"params\":{\"evaluateValues\":true,\"definitions\":[{\"key\":\"drift\",\"value\":\"stepOutput_d1\"}]}}");
        assertEquals("SUCCESS", details.getAsJsonObject("scenarioRun").getAsJsonObject("result").get("outcome").getAsString(),
                details.getAsJsonArray("stepRuns").get(0).getAsJsonObject().get("result").toString());

        JsonObject drift = JsonParser.parseString(SharedBackend.publicApi("GET", "projects/DRIFTRESULT/variables/", null).body()).getAsJsonObject()
                .getAsJsonObject("standard").getAsJsonObject("drift");
        assertEquals(6, drift.get("referenceSampleSize").getAsInt());
        JsonObject columns = drift.getAsJsonObject("univariateDriftResult").getAsJsonObject("columns");
        assertEquals(Set.of("weight", "crust"), columns.keySet());
        // weight: 1..6 against 3..7 and a missing value; the largest gap of their distribution functions is 1/3 (at 2 and at 6)
        JsonObject weight = columns.getAsJsonObject("weight");
        assertEquals(1.0 / 3, weight.get("ksTestStatistic").getAsDouble(), 1e-9);
        assertEquals(1, weight.getAsJsonObject("histogram").get("nbMissingValuesCurrent").getAsInt());
        // crust: 3 thin, 3 thick against the reference's 4 and 2: (3 - 4)² / 4 + (3 - 2)² / 2
        JsonObject crust = columns.getAsJsonObject("crust");
        assertEquals(0.75, crust.get("chiSquareTestStatistic").getAsDouble(), 1e-9);
    }
}
