package com.daltetra.dip.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DSSBackendMain;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ML jobs through the backend started as the README starts it (setup, then DSSBackendMain, in child
 * JVMs), signed in as the setup's admin. There is no licence: what the code refuses without one
 * (writes of the deployer, of project content by a user) is not called; the deployer's and the model
 * cache's contents are written as the files their DAOs read.
 */
public class MLBackendJobsTest {
    @TempDir
    static Path dipHome;
    static ChildJvm backend;
    static String base;
    static HttpClient ui = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) {
            backend.process.destroy();
            if (!backend.process.waitFor(60, TimeUnit.SECONDS)) backend.process.destroyForcibly();
        }
    }

    static HttpResponse<String> send(HttpClient client, HttpRequest.Builder req) throws Exception {
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @BeforeAll
    static void setUpAndStart() throws Exception {
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = design\n\n[git]\nmode = global\n");
        // written by the product's installer, not by the setup: a package records its conf version, which the API node checks
        Files.writeString(dipHome.resolve("dss-version.json"), "{\"product_version\":\"14.0.0\",\"conf_version\":\"15\"}");
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Map<String, String> env = new HashMap<>(Map.of("DIP_HOME", dipHome.toString(),
                "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(), "DKU_BACKEND_PORT", Integer.toString(port)));
        ChildJvm setup = ChildJvm.run(null, env, 300, "com.daltetra.dip.cli.DKU", "__initial-setup-home");
        assertEquals(0, setup.process.exitValue(), setup.output());
        env.put("DKU_NO_XSRF", "1");
        env.put("JAVA_TOOL_OPTIONS", "-Xmx2g");
        backend = ChildJvm.start(env, DSSBackendMain.class.getName());
        base = "http://127.0.0.1:" + port + "/dip/";
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            assertTrue(backend.process.isAlive(), "the backend stopped:\n" + backend.output());
            try {
                if (send(ui, HttpRequest.newBuilder(URI.create(base + "api/ping"))).statusCode() == 200) break;
            } catch (java.io.IOException e) {
                // not listening yet
            }
            assertTrue(System.currentTimeMillis() < deadline, "no answer to ping:\n" + backend.output());
            Thread.sleep(1000);
        }
        assertEquals(200, uiPost(ui, base + "api/login", form("login", "admin", "password", "admin")).statusCode());
        assertEquals(200, uiPost(ui, base + "api/projects/create", form("projectKey", "TRK", "name", "Tracking")).statusCode());
        HttpResponse<String> keyResp = uiPost(ui, base + "api/admin/publicapi/create-project-api-key", form("key",
                "{\"label\":\"mlflow\",\"projectKey\":\"TRK\",\"projectPrivileges\":{\"admin\":true}}"));
        assertEquals(200, keyResp.statusCode(), keyResp.body());
        projectKey = JsonParser.parseString(keyResp.body()).getAsJsonObject().get("key").getAsString();
    }

    static String projectKey;

    /**
     * Experiment tracking as the MLflow client speaks it. The client's credential is a project API
     * key; the artifacts' managed folder is written as the project's config file, as the public
     * managed folder API is not in the build yet.
     */
    @Test
    public void tracksAnExperimentAsTheMLflowClientDoes() throws Exception {
        String key = projectKey;
        Path folders = dipHome.resolve("config/projects/TRK/managed_folders");
        Files.createDirectories(folders);
        Files.writeString(folders.resolve("runsfold.json"), "{\"id\":\"runsfold\",\"projectKey\":\"TRK\",\"name\":\"runs\","
                + "\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_folders\",\"path\":\"${projectKey}/${odbId}\"}}");

        HttpClient client = HttpClient.newHttpClient();
        String auth = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
        String mlflow = base + "publicapi/api/2.0/mlflow/";
        java.util.function.BiFunction<String, String, HttpRequest.Builder> call = (path, body) -> {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(mlflow + path)).header("Authorization", auth)
                    .header("x-dku-mlflow-project-key", "TRK").header("x-dku-mlflow-managed-folder-id", "runsfold")
                    .header("Content-Type", "application/json");
            return body == null ? b : b.POST(HttpRequest.BodyPublishers.ofString(body));
        };
        HttpResponse<String> exp = send(client, call.apply("experiments/create", "{\"name\":\"churn\"}"));
        assertEquals(200, exp.statusCode(), exp.body());
        String experimentId = JsonParser.parseString(exp.body()).getAsJsonObject().get("experimentId").getAsString();
        // a second active experiment of the same name is refused
        HttpResponse<String> dup = send(client, call.apply("experiments/create", "{\"name\":\"churn\"}"));
        assertEquals(400, dup.statusCode());
        assertTrue(dup.body().contains("An active experiment named churn already exists"), dup.body());

        HttpResponse<String> created = send(client, call.apply("runs/create", "{\"experiment_id\":\"" + experimentId
                + "\",\"user_id\":\"alice\",\"start_time\":1700000000000,\"run_name\":\"first\"}"));
        assertEquals(200, created.statusCode(), created.body());
        JsonObject info = JsonParser.parseString(created.body()).getAsJsonObject().getAsJsonObject("run").getAsJsonObject("info");
        String runId = info.get("runId").getAsString();
        assertEquals("dss-managed-folder://runsfold/" + experimentId + "/" + runId + "/artifacts", info.get("artifactUri").getAsString());

        assertEquals(200, send(client, call.apply("runs/log-parameter", "{\"run_id\":\"" + runId + "\",\"key\":\"lr\",\"value\":\"0.1\"}")).statusCode());
        assertEquals(200, send(client, call.apply("runs/log-metric", "{\"run_id\":\"" + runId
                + "\",\"key\":\"auc\",\"value\":0.81,\"timestamp\":1700000001000,\"step\":0}")).statusCode());
        assertEquals(200, send(client, call.apply("runs/log-batch", "{\"run_id\":\"" + runId
                + "\",\"metrics\":[{\"key\":\"auc\",\"value\":0.86,\"timestamp\":1700000002000,\"step\":1}],\"params\":[{\"key\":\"depth\",\"value\":\"4\"}]}")).statusCode());
        assertEquals(200, send(client, call.apply("runs/update", "{\"run_id\":\"" + runId
                + "\",\"status\":\"FINISHED\",\"end_time\":1700000009000}")).statusCode());

        String history = send(client, call.apply("metrics/get-history?run_id=" + runId + "&metric_key=auc", null)).body();
        assertEquals(2, JsonParser.parseString(history).getAsJsonObject().getAsJsonArray("metrics").size(), history);
        JsonObject run = JsonParser.parseString(send(client, call.apply("runs/get?run_id=" + runId, null)).body())
                .getAsJsonObject().getAsJsonObject("run");
        assertEquals("FINISHED", run.getAsJsonObject("info").get("status").getAsString());
        String params = run.getAsJsonObject("data").getAsJsonArray("params").toString();
        assertTrue(params.contains("{\"key\":\"lr\",\"value\":\"0.1\"}") && params.contains("{\"key\":\"depth\",\"value\":\"4\"}"), params);

        String found = send(client, call.apply("runs/search", "{\"experiment_ids\":[\"" + experimentId + "\"],\"filter\":\"params.depth = '4'\"}")).body();
        assertTrue(found.contains(runId), found);
        String none = send(client, call.apply("runs/search", "{\"experiment_ids\":[\"" + experimentId + "\"],\"filter\":\"params.depth = '5'\"}")).body();
        assertTrue(!none.contains(runId), none);
    }

    static HttpResponse<String> uiPost(HttpClient client, String url, String form) throws Exception {
        return send(client, HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** A published API service, a static infra on this machine and a deployment, listed with their status. */
    @Test
    public void listsTheDeployersServicesInfrasAndDeployments() throws Exception {
        Path deployer = dipHome.resolve("config/api-deployer");
        Files.createDirectories(deployer.resolve("published-services"));
        Files.createDirectories(deployer.resolve("infras"));
        Files.createDirectories(deployer.resolve("deployments"));
        Files.writeString(deployer.resolve("published-services/churn.json"), "{\"type\":\"API_SERVICE\",\"name\":\"Churn scoring\",\"owner\":\"admin\"}");
        Files.writeString(deployer.resolve("infras/local.json"), "{\"type\":\"STATIC\",\"stage\":\"Development\",\"owner\":\"admin\","
                + "\"apiNodes\":[{\"url\":\"http://127.0.0.1:1\",\"adminAPIKey\":\"k\"}]}");
        Files.writeString(deployer.resolve("deployments/churn-on-local.json"), "{\"type\":\"STATIC\",\"infraId\":\"local\","
                + "\"publishedServiceId\":\"churn\",\"deployedServiceId\":\"churn\",\"enabled\":true,"
                + "\"generationsMapping\":{\"mode\":\"SINGLE_GENERATION\",\"entries\":[{\"generation\":\"v1\",\"proba\":1.0}]}}");

        String services = get("api/api-deployer/published-api-services/list-basic-info");
        assertTrue(services.contains("{\"versionsIds\":[],\"id\":\"churn\",\"name\":\"Churn scoring\"}"), services);
        String infras = get("api/api-deployer/infras/list-light-status");
        assertTrue(infras.contains("\"apiNodeUrls\":[{\"url\":\"http://127.0.0.1:1\"}]") && infras.contains("\"stage\":\"Development\""), infras);
        JsonObject status = JsonParser.parseString(get("api/api-deployer/deployments/list-light-status"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("churn", status.getAsJsonObject("serviceBasicInfo").get("id").getAsString());
        assertEquals("local", status.getAsJsonObject("infraBasicInfo").get("id").getAsString());
        assertEquals("PUBLIC", status.get("authMethod").getAsString());
        // creating one through the deployer is what the licence refuses
        HttpResponse<String> create = uiPost(ui, base + "api/api-deployer/published-api-services/create", form("serviceId", "other", "label", "Other"));
        assertTrue(create.body().contains("API deployer is not available in your license"), create.body());
    }

    /** The admin's listing of the model cache, computed in a future, and the feature store's search. */
    @Test
    public void listsTheModelCacheAndSearchesTheFeatureStore() throws Exception {
        Path model = dipHome.resolve("model_cache/hf/org%2Fmini");
        Files.createDirectories(model);
        Files.writeString(model.resolve("model_metadata.json"), "{\"version\":1,\"modelDefinition\":{\"key\":\"hf@org/mini\"},\"sizeInBytes\":3072}");
        Files.write(model.resolve("weights.bin"), new byte[4096]);
        String future = JsonParser.parseString(get("api/admin/model-cache-details")).getAsJsonObject().get("jobId").getAsString();
        JsonObject update;
        do {
            Thread.sleep(200);
            update = JsonParser.parseString(get("api/futures/get-update?futureId=" + future)).getAsJsonObject();
        } while (!update.get("hasResult").getAsBoolean());
        JsonObject details = update.getAsJsonObject("result");
        assertEquals(1, details.get("modelCount").getAsInt());
        assertTrue(details.get("totalSizeInBytes").getAsLong() > 4096);
        assertEquals("{\"modelKey\":\"org/mini\",\"sizeToDisplay\":\"3 KB\"}", details.getAsJsonArray("models").get(0).toString());

        // the catalog's index is built after the start: until then the search answers 503
        HttpResponse<String> search;
        long deadline = System.currentTimeMillis() + 120_000;
        while ((search = uiPost(ui, base + "api/feature-store/feature-groups/search", form("query", "", "facets", "{}"))).statusCode() == 503
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertEquals(200, search.statusCode(), search.body());
        assertEquals(0, JsonParser.parseString(search.body()).getAsJsonObject().getAsJsonObject("hits")
                .getAsJsonObject("total").get("value").getAsInt());
    }

    /**
     * A saved model of two versions (a linear regression in the files that Java scoring reads), an API
     * service with a prediction endpoint on it, its package built by the backend's export code, then
     * loaded by the API node (started as the README starts it) and asked for predictions.
     */
    @Test
    public void packagesASavedModelThatTheAPINodeScores() throws Exception {
        writeSavedModel();
        String status = get("api/savedmodels/prediction/get-status?projectKey=TRK&savedModelSmartId=sm1");
        assertTrue(status.contains("\"activeVersionId\":\"v1\"") && status.contains("\"name\":\"linear v2\""), status);

        String auth = "Basic " + Base64.getEncoder().encodeToString((projectKey + ":").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> built = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "publicapi/projects/TRK/apiservices/prices/packages/g1"))
                .header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals("{\"msg\":\"Created package g1\"}", built.body());
        Path pkg = dipHome.resolve("apinode-packages/TRK/prices/g1/unzipped");
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(Files.newInputStream(pkg.resolveSibling("package.zip")))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Files.createDirectories(pkg.resolve(e.getName()).getParent());
                Files.copy(zip, pkg.resolve(e.getName()));
            }
        }
        String config = Files.readString(pkg.resolve("config.json"));
        assertTrue(config.contains("\"originalSavedModelVersion\": \"v1\"") && config.contains("\"useJava\": true"), config);

        Path lambda = dipHome.resolve("apinode");
        Files.createDirectories(lambda.resolve("config"));
        Files.createDirectories(lambda.resolve("services"));
        Files.writeString(lambda.resolve("config/dip.properties"), "");
        Files.writeString(lambda.resolve("install.ini"), "[general]\nnodetype = api\n");
        Files.writeString(lambda.resolve("config/adminkeys.json"), "{\"keys\":[{\"key\":\"admin-key\"}]}");
        Files.writeString(lambda.resolve("config/server.json"), "{}");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        ChildJvm apinode = ChildJvm.start(Map.of("DIP_HOME", lambda.toString(), "DKU_LAMBDA_HOME", lambda.toString(), "DKU_APIMAIN_PORT", Integer.toString(port),
                "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(), "DKU_LAMBDA_DEVSERVER", "1", "JAVA_TOOL_OPTIONS", "-Xmx1g"),
                "com.daltetra.lambda.LambdaServerMain");
        try {
            String node = "http://127.0.0.1:" + port;
            HttpClient client = HttpClient.newHttpClient();
            String admin = "Basic " + Base64.getEncoder().encodeToString("admin-key:".getBytes(StandardCharsets.UTF_8));
            java.util.function.BiFunction<String, String, HttpRequest.Builder> call = (path, body) -> HttpRequest.newBuilder(URI.create(node + path))
                    .header("Authorization", admin).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
            long deadline = System.currentTimeMillis() + 120_000;
            while (true) {
                assertTrue(apinode.process.isAlive() && System.currentTimeMillis() < deadline, apinode.output());
                try {
                    if (send(client, HttpRequest.newBuilder(URI.create(node + "/public/api/v1/ping"))).statusCode() == 200) break;
                } catch (java.io.IOException e) {
                    Thread.sleep(500);
                }
            }
            assertEquals("{\"ok\":true}", send(client, call.apply("/admin/api/services", "{\"serviceId\":\"prices\"}")).body());
            send(client, call.apply("/admin/api/services/prices/generations/actions/importFromDirectory?dirPath=" + pkg, ""));
            assertEquals("{\"switchedToGeneration\":\"g1\"}", send(client, call.apply("/admin/api/services/prices/actions/switchToNewest", "")).body());
            // the active version v1: 100 + 20 * (60 - 50) * 0.1 + 5 * 3, then with rooms imputed to 2
            String full = send(client, call.apply("/public/api/v1/prices/price/predict", "{\"features\":{\"size\":60,\"rooms\":3}}")).body();
            assertTrue(full.startsWith("{\"result\":{\"prediction\":135.0,"), full);
            String missing = send(client, call.apply("/public/api/v1/prices/price/predict", "{\"features\":{\"size\":60}}")).body();
            assertTrue(missing.startsWith("{\"result\":{\"prediction\":130.0,"), missing);
        } finally {
            apinode.process.destroy();
            if (!apinode.process.waitFor(60, TimeUnit.SECONDS)) apinode.process.destroyForcibly();
        }
    }

    /** Saved model sm1 of project TRK: two versions of a linear regression, in the files that the backend and Java scoring read. */
    static synchronized void writeSavedModel() throws Exception {
        if (Files.exists(dipHome.resolve("config/projects/TRK/saved_models/sm1.json"))) return;
        Path project = dipHome.resolve("config/projects/TRK");
        Files.createDirectories(project.resolve("saved_models"));
        Files.createDirectories(project.resolve("lambda_services"));
        Files.writeString(project.resolve("saved_models/sm1.json"), "{\"id\":\"sm1\",\"projectKey\":\"TRK\",\"name\":\"price model\",\"activeVersion\":\"v1\","
                + "\"miniTask\":{\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"predictionType\":\"REGRESSION\",\"targetVariable\":\"price\","
                + "\"modeling\":{\"metrics\":{\"evaluationMetric\":\"R2\"}}}}");
        Files.writeString(project.resolve("lambda_services/prices.json"),
                "{\"authMethod\":\"PUBLIC\",\"endpoints\":[{\"id\":\"price\",\"type\":\"STD_PREDICTION\",\"modelRef\":\"sm1\",\"useJava\":true}]}");
        for (String v : new String[] {"v1", "v2"}) {
            Path dir = dipHome.resolve("saved_models/TRK/sm1/versions/" + v);
            Files.createDirectories(dir.resolve("split"));
            Map<String, String> files = Map.ofEntries(Map.entry("sm_origin.json", "{}"), Map.entry("user_meta.json", "{\"name\":\"linear " + v + "\"}"),
                    Map.entry("train_info.json", "{\"state\":\"DONE\"}"), Map.entry("perf.json", "{\"metrics\":{\"r2\":" + (v.equals("v1") ? "0.9" : "0.7") + "}}"),
                    Map.entry("iperf.json", "{}"), Map.entry("actual_params.json", "{}"), Map.entry("preprocessing_report.json", "{}"),
                    Map.entry("core_params.json", "{\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"prediction_type\":\"REGRESSION\",\"target_variable\":\"price\","
                            + "\"executionParams\":{\"envSelection\":{\"envMode\":\"INHERIT\"}},\"partitionedModel\":{\"enabled\":false}}"),
                    Map.entry("rmodeling_params.json", "{\"algorithm\":\"LEASTSQUARE_REGRESSION\",\"metrics\":{\"evaluationMetric\":\"R2\"}}"),
                    Map.entry("rpreprocessing_params.json", "{\"reduce\":{\"enabled\":false},\"feature_generation\":{\"pairwise_linear\":{\"behavior\":\"DISABLED\"},"
                            + "\"polynomial_combinations\":{\"behavior\":\"DISABLED\"}},\"per_feature\":{\"size\":{\"role\":\"INPUT\",\"type\":\"NUMERIC\"},"
                            + "\"rooms\":{\"role\":\"INPUT\",\"type\":\"NUMERIC\"}}}"),
                    Map.entry("dss_pipeline_meta.json", "{\"isValid\":true,\"type\":\"REGRESSION\",\"algorithm_name\":\"LINEAR\",\"columns\":[\"size\",\"rooms\"]}"),
                    Map.entry("split/split.json", "{\"schema\":{\"columns\":[{\"name\":\"size\",\"type\":\"double\"},{\"name\":\"rooms\",\"type\":\"bigint\"}]},"
                            + "\"params\":{\"ttPolicy\":\"SPLIT_SINGLE_DATASET\"}}"),
                    Map.entry("dss_pipeline_preprocessing.json", "[{\"type\":\"ImputeWithValue\",\"columnMapping\":{\"rooms\":2}},"
                            + "{\"type\":\"Rescaler\",\"columns\":[\"size\"],\"shifts\":[50],\"inv_scales\":[0.1]}]"),
                    Map.entry("script.json", "{\"steps\":[]}"));
            for (Map.Entry<String, String> f : files.entrySet()) Files.writeString(dir.resolve(f.getKey()), f.getValue());
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(Files.newOutputStream(dir.resolve("dss_pipeline_model.gz")))) {
                gz.write((v.equals("v1") ? "{\"intercept\":100,\"coefficients\":[20,5]}" : "{\"intercept\":0,\"coefficients\":[1,1]}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Two versions of the saved model compared on the metrics of their training. */
    @Test
    public void comparesTwoVersionsOfASavedModel() throws Exception {
        writeSavedModel();
        HttpResponse<String> details = uiPost(ui, base + "api/modelcomparisons/get-details", form("fullIds", "S-TRK-sm1-v1") + "&" + form("fullIds", "S-TRK-sm1-v2"));
        com.google.gson.JsonArray items = JsonParser.parseString(details.body()).getAsJsonArray();
        assertEquals(0.9, items.get(0).getAsJsonObject().getAsJsonObject("metrics").get("r2").getAsDouble(), details.body());
        assertEquals(0.7, items.get(1).getAsJsonObject().getAsJsonObject("metrics").get("r2").getAsDouble(), details.body());
        assertEquals("SAVED_MODEL", items.get(1).getAsJsonObject().get("modelType").getAsString());
    }

    static String get(String call) throws Exception {
        return send(ui, HttpRequest.newBuilder(URI.create(base + call))).body();
    }
}
