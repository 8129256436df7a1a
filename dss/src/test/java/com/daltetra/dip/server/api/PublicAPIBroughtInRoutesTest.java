/*
 * Exercises three public API routes against the shared backend, each on a project it creates under
 * a fixed key. Datasets and saved models are written as JSON files straight into the config tree
 * under dipHome rather than through the API, and the routes must find them there. All calls go
 * through SharedBackend.publicApi, and answers are parsed with Gson.
 */
package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Public API routes run with the global key: a dataset's data quality rules run on demand, the project standards
 * scopes (whose writes and runs the licence refuses), and the agents known to the agent management API.
 */
class PublicAPIBroughtInRoutesTest {

    @Test
    void runChecksRunsTheDatasetsDataQualityRules(@TempDir Path data) throws Exception {
        BackendProcess dss = SharedBackend.get();
        assertEquals(200, dss.post("api/projects/create", "projectKey=RUNCHECKS&name=RUNCHECKS").statusCode());
        // Three data rows, one of which (south) has an empty qty; that empty cell is what makes
        // the not-empty rule fail.
        Files.writeString(data.resolve("sales.csv"), "region,qty\nnorth,3\nsouth,\nsouth,4\n");
        Path datasets = Files.createDirectories(dss.dipHome.resolve("config/projects/RUNCHECKS/datasets"));
        // An unmanaged filesystem dataset on the temp directory, read as CSV with a header row,
        // with two checks: a row count between 1 and 5, and qty entirely non-empty.
        Files.writeString(datasets.resolve("sales.json"), "{\"type\":\"Filesystem\",\"managed\":false,\"params\":{\"connection\":\"filesystem_root\",\"path\":\""
                + data + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"},"
                + "\"schema\":{\"columns\":[{\"name\":\"region\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"bigint\"}]},\"partitioning\":{\"dimensions\":[]},"
                + "\"metricsChecks\":{\"monitor\":true,\"checks\":["
                + "{\"type\":\"RecordCountInRangeRule\",\"id\":\"rows\",\"minimumEnabled\":true,\"minimum\":1,\"maximumEnabled\":true,\"maximum\":5},"
                + "{\"type\":\"ColumnNotEmptyRule\",\"id\":\"qty\",\"columns\":[\"qty\"],\"thresholdType\":\"ENTIRE_COLUMN_NOT_EMPTY\"}]}}");

        // runChecks is posted with no body, and its report sits under result.
        HttpResponse<String> run = SharedBackend.publicApi("POST", "projects/RUNCHECKS/datasets/sales/actions/runChecks", null);
        assertEquals(200, run.statusCode(), run.body());
        JsonObject report = JsonParser.parseString(run.body()).getAsJsonObject().getAsJsonObject("result");
        // NP is the partition the report names for a dataset whose partitioning has no dimensions.
        assertEquals("NP", report.get("partition").getAsString());
        // Outcomes are joined as id=outcome with a trailing space, in the order of results. The
        // expected string fixes that order as rows, then qty.
        StringBuilder outcomes = new StringBuilder();
        for (var r : report.getAsJsonArray("results")) {
            JsonObject result = r.getAsJsonObject();
            outcomes.append(result.getAsJsonObject("check").get("id").getAsString()).append('=')
                    .append(result.getAsJsonObject("value").get("outcome").getAsString()).append(' ');
        }
        // 3 rows are within range; the empty cell of qty fails its rule
        assertEquals("rows=OK qty=ERROR ", outcomes.toString());
    }

    @Test
    void projectStandardsScopesAreReadAndTheirWritesStopAtTheLicence() throws Exception {
        BackendProcess dss = SharedBackend.get();
        assertEquals(200, dss.post("api/projects/create", "projectKey=STANDARDS&name=STANDARDS").statusCode());
        JsonArray scopes = JsonParser.parseString(SharedBackend.publicApi("GET", "project-standards/bundle-scopes", null).body()).getAsJsonArray();
        // The check relies on the route listing Default as the last scope.
        assertEquals("Default", scopes.get(scopes.size() - 1).getAsJsonObject().get("name").getAsString());
        HttpResponse<String> scope = SharedBackend.publicApi("GET", "project-standards/bundle-scopes/actions/scope-for-project?projectKey=STANDARDS", null);
        // The new project's scope reports selectionMethod ALL.
        assertEquals("ALL", JsonParser.parseString(scope.body()).getAsJsonObject().get("selectionMethod").getAsString(), scope.body());

        // Creating scope S1 is refused by the licence; only the message in the body is checked,
        // not the status.
        HttpResponse<String> created = SharedBackend.publicApi("POST", "project-standards/bundle-scopes/S1",
                "{\"selectionMethod\":\"BY_PROJECT\",\"selectedProjects\":[\"STANDARDS\"]}");
        assertTrue(created.body().contains("Project standards is not available in your license."), created.body());
    }

    @Test
    void agentManagementListsTheAgentsOfTheSelectedProjects() throws Exception {
        BackendProcess dss = SharedBackend.get();
        assertEquals(200, dss.post("api/projects/create", "projectKey=AGENTLIST&name=AGENTLIST").statusCode());
        Path savedModels = Files.createDirectories(dss.dipHome.resolve("config/projects/AGENTLIST/saved_models"));
        // A saved model of type PYTHON_AGENT, written as ag1.json, must come back as the project's
        // single agent.
        Files.writeString(savedModels.resolve("ag1.json"), "{\"id\":\"ag1\",\"name\":\"helper\",\"savedModelType\":\"PYTHON_AGENT\","
                + "\"miniTask\":{\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\"}}");

        // projectKeys is a JSON array, URL-encoded into the query string.
        HttpResponse<String> list = SharedBackend.publicApi("GET", "agent-management/dss/agents/list?projectKeys="
                + URLEncoder.encode("[\"AGENTLIST\"]", StandardCharsets.UTF_8), null);
        assertEquals(200, list.statusCode(), list.body());
        JsonArray agents = JsonParser.parseString(list.body()).getAsJsonArray();
        // Exactly one agent: the saved model above, with its id and type carried into the list.
        assertEquals(1, agents.size(), list.body());
        assertEquals("ag1", agents.get(0).getAsJsonObject().get("savedModelId").getAsString());
        assertEquals("PYTHON_AGENT", agents.get(0).getAsJsonObject().get("savedModelType").getAsString());
    }
}
