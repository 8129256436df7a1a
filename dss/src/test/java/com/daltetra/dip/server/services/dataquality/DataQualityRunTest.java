/*
 * Runs data quality rules end to end against a running backend, in two ways. The first test starts
 * a private backend on a temporary home, writes a CSV dataset carrying two rules and a one-step
 * scenario straight into the project's config files, and starts the scenario. It then polls the
 * per-partition status until it reads ERROR, and compares the status breakdown and the rule
 * history. The second test works on the shared backend through the public API. It copies a dataset
 * with a sync recipe, sets a record-count rule on the copy twice with different minimums, and
 * checks the build state, project status and history after each build, using the build and ok
 * helpers.
 */
package com.daltetra.dip.server.services.dataquality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A dataset's data quality rules run by a scenario's check step (the UI's own run needs a licensed profile):
 * the metrics that the rules read are computed, each rule's outcome is saved, and the dataset's status and rule
 * history answer them. A build runs the dataset's auto-run rules the same way, also on a metric that builds don't compute.
 */
class DataQualityRunTest {
    /**
     * Everything the scenario needs is written as JSON under the backend's home, so the only API
     * calls are the project creation, the scenario start and the reads.
     */
    @Test
    void aScenarioRunsTheRulesAndTheStatusAndHistoryFollow(@TempDir Path dipHome, @TempDir Path data) throws Exception {
        // The loop climbs from the working directory to the first ancestor holding 003_com, so the
        // test runs from any module folder; if none holds it, getParent reaches null and the next
        // resolve throws.
        Path bin = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(bin.resolve("003_com"))) bin = bin.getParent();
        // The fek and jek launchers handed to the backend live in this folder.
        bin = bin.resolve("003_com/src/main/bin");
        // The try-with-resources closes the backend process even when an assertion fails;
        // CLASSPATH passes the test's own class path on to the child processes.
        try (BackendProcess backend = BackendProcess.start(dipHome, Map.of("DKUFEKBIN", bin.resolve("fek").toString(),
                "DKUJEKBIN", bin.resolve("jek").toString(), "CLASSPATH", System.getProperty("java.class.path")))) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // There are three data rows, and the second has an empty qty cell, which is what the
            // ColumnNotEmptyRule later reports.
            Files.writeString(data.resolve("sales.csv"), "region,qty\nnorth,3\nsouth,\nsouth,4\n");
            // Items of project P1 are defined by files under config/projects/P1 in the backend's
            // home.
            Path project = dipHome.resolve("config/projects/P1");
            Files.createDirectories(project.resolve("datasets"));
            // An unmanaged filesystem dataset reads the data folder with a parsed header row. With
            // no partition dimensions, its only partition id is NP, and NP is what the scenario
            // and the status use. The rule ids "rows" and "qty" are what the history assertions
            // search for.
            Files.writeString(project.resolve("datasets/sales.json"), "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\""
                    + data + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"},"
                    + "\"schema\":{\"columns\":[{\"name\":\"region\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"bigint\"}]},\"partitioning\":{\"dimensions\":[]},"
                    + "\"metricsChecks\":{\"monitor\":true,\"checks\":["
                    + "{\"type\":\"RecordCountInRangeRule\",\"id\":\"rows\",\"minimumEnabled\":true,\"minimum\":1,\"maximumEnabled\":true,\"maximum\":5},"
                    + "{\"type\":\"ColumnNotEmptyRule\",\"id\":\"qty\",\"columns\":[\"qty\"],\"thresholdType\":\"ENTIRE_COLUMN_NOT_EMPTY\"}]}}");
            Files.createDirectories(project.resolve("scenarios"));
            // The single check_dataset step targets dataset sales at partition NP, runs as admin,
            // and has no triggers, so only the manual run below starts it.
            Files.writeString(project.resolve("scenarios/DQ.json"), "{\"type\":\"step_based\",\"name\":\"dq\",\"runAsUser\":\"admin\",\"params\":{\"steps\":[{\"id\":\"s1\","
                    + "\"type\":\"check_dataset\",\"params\":{\"checks\":[{\"type\":\"DATASET\",\"itemId\":\"sales\",\"partition\":\"NP\"}]}}]},\"triggers\":[]}");

            // The response only confirms that the run started; its outcome is read through the
            // polling below.
            assertEquals(200, backend.post("api/scenarios/manual-run", "projectKey=P1&smartScenarioId=DQ").statusCode());
            // The status starts empty, so the loop body runs at least once.
            String status = "";
            // A five-minute ceiling, polled once a second.
            long deadline = System.currentTimeMillis() + 300_000;
            // The wait is for ERROR specifically, the expected final outcome; when the deadline
            // passes first, the assertion below fails and shows the last status read.
            while (!status.contains("\"outcome\":\"ERROR\"") && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
                status = backend.get("api/data-quality/dataset/get-dataset-status-last-each-partition?projectKey=P1&datasetName=sales").body();
            }
            assertEquals("[{\"partitionId\":\"NP\",\"outcome\":\"ERROR\"}]", status);
            // One error comes from qty and one ok from rows, with no warning, empty or
            // not-computed rule.
            assertEquals("{\"outcome\":{\"errorCount\":1,\"warningCount\":0,\"okCount\":1,\"emptyCount\":0},\"notComputedCount\":0,\"monitoringScope\":\"RULE\"}",
                    backend.get("api/data-quality/dataset/get-current-status-breakdown?projectKey=P1&datasetName=sales").body());

            // No rule, partition or outcome restriction, the first page of 10, and a window from 0
            // to Long.MAX_VALUE, so every run is listed; the JSON is URL-encoded because it
            // travels as a form field.
            String filters = URLEncoder.encode("{\"rules\":[],\"partitions\":[],\"outcomes\":[],\"page\":0,\"pageSize\":10,\"startTime\":0,\"endTime\":" + Long.MAX_VALUE + "}",
                    StandardCharsets.UTF_8);
            String history = backend.post("api/data-quality/dataset/get-dataset-rule-history", "projectKey=P1&datasetName=sales&filters=" + filters).body();
            // the empty cell of qty fails its rule; the 3 rows are within range
            assertTrue(history.contains("\"id\":\"qty\",\"displayName\":\"\",\"message\":\"1 empty value\",") && history.contains("\"outcome\":\"ERROR\""), history);
            // A passing record count's message is the bare count, without the bound that a failing
            // one shows in the build test.
            assertTrue(history.contains("\"id\":\"rows\",\"displayName\":\"\",\"message\":\"3\","), history);
        }
    }

    /**
     * Fails with the response body as the message, so a refused call shows why, and returns the
     * response so a call can be wrapped inline.
     */
    static HttpResponse<String> ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return r;
    }

    /** Builds the dataset in a job started with the API key and gives the job's state once it has ended */
    static String build(String key, String dataset) throws Exception {
        // Starts a job with the dataset as its single output, and reads the job id from the JSON
        // answer.
        String id = JsonParser.parseString(ok(SharedBackend.publicApi("POST", "projects/" + key + "/jobs/",
                "{\"outputs\":[{\"id\":\"" + dataset + "\",\"type\":\"DATASET\"}]}")).body()).getAsJsonObject().get("id").getAsString();
        // The same five-minute deadline, polled once a second.
        long deadline = System.currentTimeMillis() + 300_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            // Any space in the id is escaped as %20 because the id goes into the URL path; the
            // state sits under baseStatus.
            String state = JsonParser.parseString(ok(SharedBackend.publicApi("GET", "projects/" + key + "/jobs/" + id.replace(" ", "%20") + "/", null)).body())
                    .getAsJsonObject().getAsJsonObject("baseStatus").get("state").getAsString();
            // DONE, FAILED and ABORTED end the wait; any other state keeps polling.
            if (state.equals("DONE") || state.equals("FAILED") || state.equals("ABORTED")) return state;
        }
        // An AssertionError makes the calling test fail and name the job.
        throw new AssertionError("job " + id + " did not end");
    }

    /**
     * With 3 rows in the source, minimum 1 passes and minimum 5 fails, and both builds land in the
     * same history.
     */
    @Test
    void aBuildRunsTheAutoRunRulesOnTheRecordCountAndFailsOnAnError(@TempDir Path data) throws Exception {
        Files.writeString(data.resolve("docs.csv"), "text\nalpha\nbeta\ngamma\n");
        // The returned project key prefixes every later call.
        String key = SharedBackend.projectWithCsvDataset("DQB", "docs", data, "[{\"name\":\"text\",\"type\":\"string\"}]");
        // The sync recipe copies docs into a new docs_copy created on filesystem_managed as CSV.
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/recipes/", "{\"recipePrototype\":{\"projectKey\":\"" + key + "\",\"type\":\"sync\",\"name\":\"copy\","
                + "\"inputs\":{\"main\":{\"items\":[{\"ref\":\"docs\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"docs_copy\"}]}}},"
                + "\"creationSettings\":{\"createOutputDataset\":true,\"outputDatasetSettings\":{\"connectionId\":\"filesystem_managed\",\"formatOptionId\":\"csv\"}}}"));
        String path = "projects/" + key + "/datasets/docs_copy";
        // The order matters: the passing run comes first, so the history checked after the loop
        // holds both messages.
        for (int minimum : new int[] {1, 5}) {
            // The current settings are read back and only metricsChecks is replaced, so the PUT
            // keeps the rest of the dataset's definition.
            JsonObject settings = JsonParser.parseString(ok(SharedBackend.publicApi("GET", path, null)).body()).getAsJsonObject();
            // The rule has autoRun and enabled set and only a minimum, so no maximum is checked.
            settings.add("metricsChecks", JsonParser.parseString("{\"monitor\":true,\"checks\":[{\"type\":\"RecordCountInRangeRule\",\"id\":\"rows\","
                    + "\"autoRun\":true,\"enabled\":true,\"minimumEnabled\":true,\"minimum\":" + minimum + "}]}"));
            ok(SharedBackend.publicApi("PUT", path, settings.toString()));
            // the record count is not computed on builds by the dataset's own settings, but the rule reads it
            assertEquals(minimum == 1 ? "DONE" : "FAILED", build(key, "docs_copy"));
            // The project status maps the dataset to the outcome of its latest rule run.
            assertEquals("{\"docs_copy\":\"" + (minimum == 1 ? "OK" : "ERROR") + "\"}", ok(SharedBackend.publicApi("GET", "projects/" + key + "/data-quality/status", null)).body());
        }
        String filters = URLEncoder.encode("{\"rules\":[],\"partitions\":[],\"outcomes\":[],\"page\":0,\"pageSize\":10,\"startTime\":0,\"endTime\":" + Long.MAX_VALUE + "}",
                StandardCharsets.UTF_8);
        // The rule history goes through the internal API on the shared backend's own post, since
        // the form call matches the first test's.
        String history = ok(SharedBackend.get().post("api/data-quality/dataset/get-dataset-rule-history", "projectKey=" + key + "&datasetName=docs_copy&filters=" + filters)).body();
        assertTrue(history.contains("\"message\":\"3 (\\u003c 5.0)\",") && history.contains("\"message\":\"3\",") && history.contains("\"type\":\"BUILD\""), history);
        // After both builds, the settings still list the records metric with computeOnBuildMode
        // NO, so running the rule did not switch its metric on.
        assertTrue(ok(SharedBackend.publicApi("GET", path, null)).body().contains("{\"type\":\"records\",\"enabled\":true,\"computeOnBuildMode\":\"NO\""));
    }
}
