/*
 * Drives the ML lab end to end through the public API of a backend shared across tests, with plain
 * HTTP calls. send wraps each call and insists on status 200 and a JSON object body. One test
 * makes a task that must be refused, then lists the project's analyses. The other builds its own
 * project and dataset, creates a task, polls its status until guessing ends, starts training,
 * polls again until a model exists and training has stopped, then reads that model's train info.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ML lab's Python back end: a prediction task trained through the public API reaches the product's Python process
 * (the plain stand-in), which answers the training command with the protocol's error naming the stand-in. A named task whose
 * target is not in the dataset is refused before its analysis is written.
 */
class MLLabPythonBackendTest {
    /**
     * JUnit gives each test a fresh directory, so both tests can use the same CSV file name.
     */
    @TempDir
    Path tmp;

    /**
     * Any non-200 reply fails the test, and the message shows the method, path and response body.
     */
    static JsonObject send(String method, String path, String json) throws Exception {
        HttpResponse<String> r = SharedBackend.publicApi(method, path, json);
        assertEquals(200, r.statusCode(), () -> method + " " + path + ": " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    void aNamedTaskWithATargetMissingFromTheDatasetIsRefusedWithoutLeavingAnAnalysis() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("named"));
        // Only the columns a and label exist, so the target price used below matches none of them.
        Files.writeString(dir.resolve("rows.csv"), "a,label\n1,no\n2,yes\n");
        String key = SharedBackend.projectWithCsvDataset("ML", "rows", dir, "[{\"name\":\"a\",\"type\":\"double\"},{\"name\":\"label\",\"type\":\"string\"}]");
        HttpResponse<String> r = SharedBackend.publicApi("POST", "projects/" + key + "/models/lab/", "{\"inputDataset\":\"rows\",\"analysisName\":\"Named\","
                + "\"taskType\":\"PREDICTION\",\"targetVariable\":\"price\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"DEFAULT\"}");
        // The failing call is made directly because send would reject the 400.
        assertEquals(400, r.statusCode(), r::body);
        // Internal form-encoded API: an empty JSON array means the refused task left no analysis
        // behind.
        HttpResponse<String> analyses = SharedBackend.get().post("api/analysis/list-heads", "projectKey=" + key);
        assertEquals("[]", analyses.body().trim(), analyses::body);
    }

    @Test
    void trainingInThePythonBackEndReachesItAndFailsWithTheStandInsError() throws Exception {
        // nanoTime in base 36 gives a key that differs between runs on the shared backend.
        String key = "ML" + Long.toString(System.nanoTime(), 36).toUpperCase();
        StringBuilder csv = new StringBuilder("a,b,label\n");
        // 40 rows with a from 0 to 6, b from 0 to 19.5, and label alternating no and yes (20
        // each), so both classes are present.
        for (int i = 0; i < 40; i++) csv.append(i % 7).append(',').append(i * 0.5).append(',').append(i % 2 == 0 ? "no" : "yes").append('\n');
        Path dir = Files.createDirectories(tmp.resolve("rows"));
        Files.writeString(dir.resolve("rows.csv"), csv);
        send("POST", "projects/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + key + "\",\"owner\":\"admin\"}");
        send("POST", "projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"rows\",\"type\":\"Filesystem\",\"params\":"
                + "{\"connection\":\"filesystem_root\",\"path\":\"" + dir + "\",\"filesSelectionRules\":{\"mode\":\"ALL\"}},\"formatType\":\"csv\","
                + "\"formatParams\":{\"style\":\"excel\",\"charset\":\"utf8\",\"separator\":\",\",\"quoteChar\":\"\\\"\",\"parseHeaderRow\":true},"
                + "\"schema\":{\"columns\":[{\"name\":\"a\",\"type\":\"double\"},{\"name\":\"b\",\"type\":\"double\"},{\"name\":\"label\",\"type\":\"string\"}]}}");
        JsonObject task = send("POST", "projects/" + key + "/models/lab/", "{\"inputDataset\":\"rows\",\"taskType\":\"PREDICTION\",\"targetVariable\":"
                + "\"label\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"DEFAULT\",\"predictionType\":\"BINARY_CLASSIFICATION\"}");
        String lab = "projects/" + key + "/models/lab/" + task.get("analysisId").getAsString() + "/" + task.get("mlTaskId").getAsString();
        JsonObject status = send("GET", lab + "/status", null);
        // Up to 300 one-second polls; the loop stops as soon as guessing is false.
        for (int i = 0; i < 300 && status.get("guessing").getAsBoolean(); i++) {
            Thread.sleep(1000);
            status = send("GET", lab + "/status", null);
        }
        send("POST", lab + "/train", "{}");
        // Waits up to 600 seconds for at least one model id with training false. If the list is
        // still empty, get(0) below throws.
        for (int i = 0; i < 600 && (status.getAsJsonArray("fullModelIds").isEmpty() || status.get("training").getAsBoolean()); i++) {
            Thread.sleep(1000);
            status = send("GET", lab + "/status", null);
        }
        String model = status.getAsJsonArray("fullModelIds").get(0).getAsJsonObject().get("id").getAsString();
        JsonObject trainInfo = send("GET", lab + "/models/" + model + "/details", null).getAsJsonObject("trainInfo");
        assertEquals("FAILED", trainInfo.get("state").getAsString(), trainInfo::toString);
        String message = trainInfo.getAsJsonObject("failure").get("message").getAsString();
        assertTrue(message.contains("'train_prediction_models_nosave' is not done by the plain stand-in"), message);
    }
}
