package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Project content through the backend: chart insights and their data, dashboards and their export, SQL and Jupyter
 * notebooks, webapps, workspaces, app templates and their instances, dev plugins, code studio templates, container
 * configurations. Content is written with a project or global API key (a signed-in user needs a licensed profile);
 * the SQL notebook uses the PostgreSQL of 127.0.0.1:5432.
 */
class ProjectContentThroughBackendTest {
    static BackendProcess backend;
    static String key;
    static String global;

    @BeforeAll
    static void start() throws Exception {
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        // chart data is computed in the future kernel, started through the install's launcher
        Path dipHome = Files.createTempDirectory("content-dss");
        // the installer's version file: an app instance is made by exporting its template and importing the export
        Files.writeString(dipHome.resolve("dss-version.json"), "{\"product_version\": \"15.1.0\", \"conf_version\": \"15100\"}");
        int basePort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            basePort = s.getLocalPort();
        }
        // DKU_BASE_PORT: the install's front port, from which the export renderer would load a dashboard
        backend = BackendProcess.start(dipHome, Map.of("DKUFEKBIN", root.resolve("003_com/src/main/bin/fek").toString(),
                "CLASSPATH", System.getProperty("java.class.path"), "DKU_BASE_PORT", Integer.toString(basePort)));
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        key = body(backend.post("api/admin/publicapi/create-project-api-key",
                "key=" + enc("{\"projectKey\":\"P1\",\"label\":\"t\",\"projectPrivileges\":{\"admin\":true}}"))).get("key").getAsString();
        global = body(backend.post("api/admin/publicapi/create-global-key", "key=" + enc("{\"label\":\"g\",\"globalPermissions\":{\"admin\":true}}")))
                .get("key").getAsString();
        send(key, "POST", "projects/P1/datasets/", "{\"projectKey\":\"P1\",\"name\":\"cities\",\"type\":\"UploadedFiles\","
                + "\"params\":{\"uploadConnection\":\"filesystem_managed\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\","
                + "\"separator\":\",\",\"charset\":\"utf8\",\"parseHeaderRow\":true},\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},"
                + "{\"name\":\"country\",\"type\":\"string\"}]}}");
        HttpResponse<String> up = backend.send(PublicAPIProjectsDatasetsSQLTest.upload(HttpRequest.newBuilder(backend.uri(
                "publicapi/projects/P1/datasets/cities/uploaded/files")).header("Authorization", auth(key)), "cities.csv",
                "city,country\nLyon,FR\nParis,FR\nOslo,NO\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, up.statusCode(), up.body());
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
    }

    @Test
    void chartInsightIsSavedAndItsDataComputedByThePivotEngine() throws Exception {
        String def = "{\"type\":\"grouped_columns\",\"variant\":\"normal\",\"genericDimension0\":[{\"column\":\"country\",\"type\":\"ALPHANUM\"}],"
                + "\"genericMeasures\":[{\"column\":\"__COUNT__\",\"function\":\"COUNT\"}]}";
        send(key, "POST", "projects/P1/insights/", "{\"insightPrototype\":{\"id\":\"by_country\",\"name\":\"By country\",\"type\":\"chart\","
                + "\"params\":{\"datasetSmartName\":\"cities\",\"def\":" + def + "}}}");
        JsonObject insight = JsonParser.parseString(send(key, "GET", "projects/P1/insights/by_country", null)).getAsJsonObject();
        assertEquals("cities", insight.getAsJsonObject("params").get("datasetSmartName").getAsString());

        JsonObject future = body(backend.post("api/shaker/charts/get-pivot-response", "projectKey=P1&dataSpec=" + enc("{\"datasetProjectKey\":\"P1\","
                + "\"datasetName\":\"cities\",\"script\":{\"steps\":[]},\"sampleSettings\":{\"selection\":{\"samplingMethod\":\"FULL\"}},\"engineType\":\"LINO\"}")
                + "&request=" + enc("{\"type\":\"AGGREGATED_ND\",\"counts\":true,\"aggregations\":[],\"axes\":[{\"column\":\"country\",\"type\":\"ALPHANUM\","
                + "\"sortPrune\":{\"sortType\":\"NATURAL\",\"sortAscending\":true,\"maxValues\":10}}]}")));
        for (long deadline = System.currentTimeMillis() + 300_000; !future.get("hasResult").getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < deadline, "the future did not end: " + future);
            Thread.sleep(300);
            future = body(backend.post("api/futures/get-update", "futureId=" + future.get("jobId").getAsString()));
        }
        JsonObject pivot = future.getAsJsonObject("result").getAsJsonObject("pivotResponse");
        assertEquals("[[{\"label\":\"FR\"},{\"label\":\"NO\"}]]", pivot.get("axisLabels").toString());
        assertEquals("[2,1]", pivot.getAsJsonObject("counts").get("tensor").toString());
    }

    @Test
    void dashboardPagesAndTilesAreSavedAndReadBack() throws Exception {
        JsonObject created = JsonParser.parseString(send(key, "POST", "projects/P1/dashboards/", "{\"name\":\"Sales\",\"pages\":["
                + "{\"title\":\"Overview\",\"grid\":{\"tiles\":[{\"tileType\":\"TEXT\",\"titleOptions\":{\"title\":\"Welcome\"}}]}},"
                + "{\"title\":\"Details\",\"grid\":{\"tiles\":[]}}]}")).getAsJsonObject();
        String id = created.get("id").getAsString();
        created.getAsJsonArray("pages").get(1).getAsJsonObject().addProperty("title", "Countries");
        send(key, "PUT", "projects/P1/dashboards/" + id, created.toString());

        JsonArray pages = JsonParser.parseString(send(key, "GET", "projects/P1/dashboards/" + id, null)).getAsJsonObject().getAsJsonArray("pages");
        assertEquals(2, pages.size());
        assertEquals("Countries", pages.get(1).getAsJsonObject().get("title").getAsString());
        JsonObject tile = pages.get(0).getAsJsonObject().getAsJsonObject("grid").getAsJsonArray("tiles").get(0).getAsJsonObject();
        assertEquals("Welcome", tile.getAsJsonObject("titleOptions").get("title").getAsString());
        assertTrue(tile.has("id") && tile.has("box"), tile.toString());
    }

    @Test
    void dashboardExportIsHandedToTheRenderer() throws Exception {
        String id = JsonParser.parseString(send(key, "POST", "projects/P1/dashboards/", "{\"name\":\"Export\",\"pages\":[{\"grid\":{\"tiles\":[]}}]}"))
                .getAsJsonObject().get("id").getAsString();
        JsonObject gs = body(backend.post("api/admin/get-general-settings", ""));
        gs.addProperty("graphicsExportsEnabled", true);
        body(backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString())));
        // the export renders as a user: a global key that impersonates one
        String asAdmin = body(backend.post("api/admin/publicapi/create-global-key", "key=" + enc("{\"label\":\"export\","
                + "\"globalPermissions\":{\"admin\":true},\"dssUserForImpersonation\":\"admin\"}"))).get("key").getAsString();
        HttpResponse<String> export = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/projects/P1/dashboards/" + id + "/actions/export"))
                .header("Authorization", auth(asAdmin)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"paperSize\":\"A4\",\"fileType\":\"PDF\"}")));
        // the renderer is the product's Node.js program of the install's resources/graphics-export, not part of this repository
        assertTrue(export.body().contains("Cannot run program \\\"node\\\" (in directory"), export.body());
    }

    @Test
    void sqlNotebookCellsAndHistoryAreSavedAndReadBack() throws Exception {
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc("{\"name\":\"pg\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"postgres\",\"user\":\"postgres\",\"password\":\"postgres\"}}")).statusCode());
        JsonObject notebook = JsonParser.parseString(send(key, "POST", "projects/P1/sql-notebooks/", "{\"projectKey\":\"P1\",\"name\":\"nb\","
                + "\"connection\":\"pg\",\"cells\":[{\"id\":\"c1\",\"type\":\"QUERY\",\"name\":\"q1\",\"code\":\"select 1\"}]}")).getAsJsonObject();
        String id = notebook.get("id").getAsString();
        notebook.getAsJsonArray("cells").get(0).getAsJsonObject().addProperty("code", "select 2 as two");
        send(key, "PUT", "projects/P1/sql-notebooks/" + id, notebook.toString());
        send(key, "PUT", "projects/P1/sql-notebooks/" + id + "/history", "{\"c1\":[{\"id\":\"r1\",\"sql\":\"select 2 as two\",\"state\":\"DONE\"}]}");

        JsonObject back = JsonParser.parseString(send(key, "GET", "projects/P1/sql-notebooks/" + id, null)).getAsJsonObject();
        assertEquals("select 2 as two", back.getAsJsonArray("cells").get(0).getAsJsonObject().get("code").getAsString());
        assertTrue(send(key, "GET", "projects/P1/sql-notebooks/", null).contains("\"name\":\"nb\""));
        assertTrue(send(key, "GET", "projects/P1/sql-notebooks/" + id + "/history", null).contains("\"sql\":\"select 2 as two\""));
    }

    @Test
    void containerExecConfigurationIsSavedAndListedByName() throws Exception {
        JsonObject gs = body(backend.post("api/admin/get-general-settings", ""));
        gs.getAsJsonObject("containerSettings").add("executionConfigs",
                JsonParser.parseString("[{\"name\":\"k8s\",\"type\":\"KUBERNETES\",\"imageBuildConfig\":\"build\"}]"));
        gs.getAsJsonObject("containerSettings").add("buildConfigs", JsonParser.parseString("[{\"name\":\"build\",\"type\":\"KUBERNETES\"}]"));
        body(backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString())));
        assertEquals("[\"k8s\"]", send(global, "GET", "container-exec/list-names", null));
    }

    @Test
    void jupyterNotebookIsSavedReadBackAndItsExportHandedToPython() throws Exception {
        // notebooks are active web content: a project key may not create them, an admin's global key may
        String notebook = "{\"metadata\":{\"kernelspec\":{\"name\":\"python3\",\"display_name\":\"Python 3\",\"language\":\"python\"}},"
                + "\"nbformat\":4,\"nbformat_minor\":2,\"cells\":[{\"cell_type\":\"code\",\"source\":[\"print(1)\"],\"metadata\":{},\"outputs\":[]}]}";
        send(global, "POST", "projects/P1/jupyter-notebooks/explore", notebook);
        send(global, "PUT", "projects/P1/jupyter-notebooks/explore", notebook.replace("print(1)", "print(2)"));
        assertTrue(send(global, "GET", "projects/P1/jupyter-notebooks/explore", null).contains("\"source\":[\"print(2)\"]"));
        assertTrue(send(global, "GET", "projects/P1/jupyter-notebooks/", null).contains("\"name\":\"explore\",\"tags\":[]"));
        // the export runs nbconvert in the product's Python environment
        assertTrue(backend.post("api/jupyter/export/create", "projectKey=P1&notebookSmartName=explore").body()
                .contains("environment variable DKUPYTHONBIN not defined"));
    }

    @Test
    void notebookUnloadRefusesASessionThatIsNotOneOfTheNotebook() throws Exception {
        send(global, "POST", "projects/P1/jupyter-notebooks/scratch", "{\"metadata\":{\"kernelspec\":{\"name\":\"python3\","
                + "\"display_name\":\"Python 3\",\"language\":\"python\"}},\"nbformat\":4,\"nbformat_minor\":2,\"cells\":[]}");
        // the project's admin key names a session that the notebook doesn't run: it is not handed to Jupyter to be stopped
        HttpResponse<String> r = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/projects/P1/notebooks/?notebookName=scratch&sessionId=s1"))
                .header("Authorization", auth(key)).DELETE());
        assertEquals(404, r.statusCode(), r.body());
    }

    @Test
    void workspaceSharesADatasetOfTheProject() throws Exception {
        assertEquals(200, backend.post("api/workspaces/create", "workspace=" + enc("{\"workspaceKey\":\"TEAM\",\"displayName\":\"Team\",\"permissions\":[]}")).statusCode());
        JsonObject ws = body(backend.post("api/workspaces/add-objects", "workspaceKey=TEAM&workspaceObjects="
                + enc("[{\"reference\":{\"type\":\"DATASET\",\"projectKey\":\"P1\",\"id\":\"cities\"}}]")));
        JsonObject shared = ws.getAsJsonArray("workspaceObjects").get(0).getAsJsonObject();
        assertEquals("cities", shared.get("displayName").getAsString());
        assertEquals(2, shared.getAsJsonObject("metadata").get("totalColumns").getAsInt());
        assertTrue(backend.get("api/workspaces/list").body().contains("\"workspaceKey\":\"TEAM\""));
    }

    @Test
    void appTemplateIsInstantiatedAsANewProject() throws Exception {
        assertEquals(200, backend.post("api/projects/create", "projectKey=TPL&name=Template").statusCode());
        assertEquals(200, backend.post("api/projects/switch-app-type", "projectKey=TPL&appType=APP_TEMPLATE").statusCode());
        assertTrue(backend.get("api/apps/list-templates").body().contains("\"appId\":\"PROJECT_TPL\""));

        JsonObject future = body(backend.post("api/apps/instantiate", "appId=PROJECT_TPL&targetProjectKey=INST&targetProjectLabel=Instance"));
        for (long deadline = System.currentTimeMillis() + 300_000; !future.get("hasResult").getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < deadline, "the future did not end: " + future);
            Thread.sleep(300);
            future = body(backend.post("api/futures/get-update", "futureId=" + future.get("jobId").getAsString()));
        }
        assertTrue(future.getAsJsonObject("result").get("done").getAsBoolean(), future.toString());
        assertTrue(backend.get("api/projects/list").body().contains("\"projectKey\":\"INST\",\"ownerLogin\":\"admin\",\"projectType\":\"REGULAR\",\"projectAppType\":\"APP_INSTANCE\""));
    }

    @Test
    void standardWebappSettingsAndFilesAreSaved() throws Exception {
        // webapps are active web content: created with an admin's global key
        String id = JsonParser.parseString(send(global, "POST", "projects/P1/webapps/", "{\"name\":\"hello\",\"type\":\"STANDARD\"}"))
                .getAsJsonObject().get("webAppId").getAsString();
        JsonObject webapp = JsonParser.parseString(send(global, "GET", "projects/P1/webapps/" + id, null)).getAsJsonObject();
        webapp.getAsJsonObject("params").addProperty("html", "<b>Hello</b>");
        webapp.getAsJsonObject("params").addProperty("js", "console.log(1)");
        send(global, "PUT", "projects/P1/webapps/" + id, webapp.toString());

        JsonObject params = JsonParser.parseString(send(global, "GET", "projects/P1/webapps/" + id, null)).getAsJsonObject().getAsJsonObject("params");
        assertEquals("<b>Hello</b>", params.get("html").getAsString());
        assertEquals("<b>Hello</b>", Files.readString(backend.dipHome.resolve("config/projects/P1/web_apps/" + id + "/body.html")));
        assertTrue(send(global, "GET", "projects/P1/webapps/", null).contains("\"id\":\"" + id + "\",\"name\":\"hello\""));
    }

    @Test
    void devPluginIsCreatedAndEditedWithItsGitHistory() throws Exception {
        JsonObject future = body(backend.post("api/plugins/dev/create", "pluginId=my-tools&bootstrapMode=EMPTY&gitRepository=&gitCheckout=&gitPath="));
        for (long deadline = System.currentTimeMillis() + 300_000; !future.get("hasResult").getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < deadline, "the future did not end: " + future);
            Thread.sleep(300);
            future = body(backend.post("api/futures/get-update", "futureId=" + future.get("jobId").getAsString()));
        }
        assertTrue(backend.post("api/plugins/dev/list", "").body().contains("\"id\":\"my-tools\",\"version\":\"0.0.1\",\"meta\":{\"label\":\"My tools\""));
        String file = "pluginId=my-tools&path=python-lib/my-tools/util.py";
        assertEquals(200, backend.post("api/plugins/dev/create-content", file + "&isFolder=false").statusCode());
        assertEquals(200, backend.post("api/plugins/dev/set-content", file + "&data=" + enc("def double(x):\n    return 2 * x\n")).statusCode());
        assertEquals("def double(x):\n    return 2 * x\n", body(backend.post("api/plugins/dev/get-content", file + "&sendAnyway=true")).get("data").getAsString());
        // each edit is committed to the plugin's own git repository
        String log = backend.post("api/plugins-git/git-log", "pluginId=my-tools").body();
        assertTrue(log.contains("Edited file \\u0027python-lib/my-tools/util.py\\u0027"), log);
    }

    @Test
    void codeStudioTemplateIsCreatedAndListed() throws Exception {
        JsonObject template = JsonParser.parseString(send(global, "POST", "admin/code-studios/", "{\"type\":\"manual\",\"label\":\"My studio\"}")).getAsJsonObject();
        assertEquals("My_studio", template.get("id").getAsString());
        assertTrue(send(global, "GET", "admin/code-studios/", null).contains("\"label\":\"My studio\""));
    }

    static String send(String apiKey, String method, String path, String json) throws Exception {
        HttpResponse<String> r = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/" + path)).header("Authorization", auth(apiKey))
                .header("Content-Type", "application/json").method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json)));
        assertEquals(200, r.statusCode(), () -> method + " " + path + ": " + r.body().substring(0, Math.min(500, r.body().length())));
        return r.body();
    }

    static JsonObject body(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    static String auth(String apiKey) {
        return "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
