/*
 * Drives one backend, started once in a child JVM over a shared temporary home, through its UI,
 * public and MLflow-style HTTP APIs, and checks the answers of its ML features. setUpAndStart
 * starts the backend, creates project TRK with an admin project API key, and writes the scoring
 * and evaluation flows before any test runs; stop ends the process after the last test. The tests
 * share the static home, the signed-in client, the base URL and the key, and each writes the
 * configuration and data files the server reads straight into that home before calling it. The
 * helpers send, uiPost, get and form build the requests, and build runs a scenario and polls the
 * job list until its job ends.
 */
package com.daltetra.dip.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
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
import java.util.List;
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
    /**
     * One temporary directory serves the whole class because the field is static. Every test
     * writes into the same home the backend reads, so files one test writes, such as the saved
     * model or a deployer entry, are visible to the other tests, and JUnit does not fix their
     * order.
     */
    @TempDir
    static Path dipHome;
    /**
     * Child process of the backend, set by setUpAndStart. It stays null if the start failed, which
     * stop checks before ending it, and build reads its output to report a job that never ended.
     */
    static ChildJvm backend;
    /**
     * Base URL ending in the /dip/ prefix with its trailing slash, so callers append paths such as
     * api/... without a leading slash.
     */
    static String base;
    /**
     * Client for UI calls. setUpAndStart replaces it with the client BackendProcess returns,
     * signed in as admin, and get and uiPost go through it, so every UI call in every test shares
     * that session.
     */
    static HttpClient ui = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Runs after all tests: asks the backend to end, waits up to 60 seconds, then kills it
     * forcibly, so a hung shutdown cannot keep the child JVM alive past the run.
     */
    @AfterAll
    static void stop() throws Exception {
        if (backend != null) {
            backend.process.destroy();
            if (!backend.process.waitFor(60, TimeUnit.SECONDS)) backend.process.destroyForcibly();
        }
    }

    /**
     * Sends the built request and reads the whole body as a string. A non-2xx status does not
     * throw, so callers check statusCode themselves. A connection failure does throw IOException,
     * and the API node's start loop relies on that.
     */
    static HttpResponse<String> send(HttpClient client, HttpRequest.Builder req) throws Exception {
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a URL-encoded form body from alternating keys and values, encoding only the values,
     * so keys must already be form-safe. Example: form("a", "x y", "b", "1") gives "a=x+y&b=1". An
     * odd number of arguments fails with an index out of bounds on the missing value, and no
     * arguments give an empty string.
     */
    static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // The separator is left out before the first pair only, so there is no leading "&".
            // Joining two forms with "&", as the evaluation test does for fullIds, sends a
            // repeated parameter.
            sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Runs once before all tests. The project TRK must exist before its API key is asked for and
     * before flow files are written under its config. writeScoringFlows writes pricemdl through
     * writeSavedModel, and writeEvaluationFlow's recipe refers to that model.
     */
    @BeforeAll
    static void setUpAndStart() throws Exception {
        // written by the product's installer, not by the setup: a package records its conf version, which the API node checks
        Files.writeString(dipHome.resolve("dss-version.json"), "{\"product_version\":\"14.0.0\",\"conf_version\":\"15\"}");
        // Walks up from the working directory to the first ancestor that holds 003_com, whose bin
        // scripts are passed to the backend. The tests must therefore run from somewhere beneath
        // that directory.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        // as the README starts it, on a free port (started again on another one if that port was taken meanwhile), signed in as admin
        BackendProcess started = BackendProcess.start(dipHome, Map.of("DKUJEKBIN", root.resolve("003_com/src/main/bin/jek").toString(),
                "DKUFEKBIN", root.resolve("003_com/src/main/bin/fek").toString(), "CLASSPATH", System.getProperty("java.class.path")));
        // Keeps the child JVM for stop and for build's diagnostics. The port is read from the
        // started process, since BackendProcess may have restarted on another one.
        backend = started.jvm;
        base = "http://127.0.0.1:" + started.port + "/dip/";
        ui = started.client;
        // Project TRK, used by most tests, is created through the UI as admin before anything is
        // written under config/projects/TRK.
        assertEquals(200, uiPost(ui, base + "api/projects/create", form("projectKey", "TRK", "name", "Tracking")).statusCode());
        // Admin privileges on TRK let the key alone call the MLflow, saved model, API service and
        // lab endpoints. The key's JSON travels URL-encoded as one form value, and the key field
        // of the answer is kept in projectApiKey.
        HttpResponse<String> keyResp = uiPost(ui, base + "api/admin/publicapi/create-project-api-key", form("key",
                "{\"label\":\"mlflow\",\"projectKey\":\"TRK\",\"projectPrivileges\":{\"admin\":true}}"));
        assertEquals(200, keyResp.statusCode(), keyResp.body());
        projectApiKey = JsonParser.parseString(keyResp.body()).getAsJsonObject().get("key").getAsString();
        // Written here, before any scenario build, because the flow graph reads the binary model
        // only before its first build (see writeScoringFlows). writeSavedModel runs inside this
        // call.
        writeScoringFlows();
        writeEvaluationFlow();
    }

    /**
     * Secret of the TRK project key. It is sent as the Basic user name with an empty password, so
     * each Authorization header is Base64 of the key followed by a colon.
     */
    static String projectApiKey;

    /**
     * Experiment tracking as the MLflow client speaks it. The client's credential is a project API
     * key; the artifacts' managed folder is written as the project's config file.
     */
    @Test
    public void tracksAnExperimentAsTheMLflowClientDoes() throws Exception {
        // Managed folder runsfold, named by a header on every call below, is where the runs'
        // artifacts go. Its path pattern fills in the project key and the folder id.
        Path folders = dipHome.resolve("config/projects/TRK/managed_folders");
        Files.createDirectories(folders);
        Files.writeString(folders.resolve("runsfold.json"), "{\"id\":\"runsfold\",\"projectKey\":\"TRK\",\"name\":\"runs\","
                + "\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_folders\",\"path\":\"${projectKey}/${odbId}\"}}");

        // A fresh client without the UI session: the only credential is the Authorization header,
        // so these calls show that the project key alone is accepted.
        HttpClient client = HttpClient.newHttpClient();
        String auth = "Basic " + Base64.getEncoder().encodeToString((projectApiKey + ":").getBytes(StandardCharsets.UTF_8));
        String mlflow = base + "publicapi/api/2.0/mlflow/";
        // Builds a request on the MLflow REST prefix with the key, project and managed folder
        // headers. A null body leaves the builder's default GET, which get-history and runs/get
        // use; a body makes it a JSON POST.
        java.util.function.BiFunction<String, String, HttpRequest.Builder> call = (path, body) -> {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(mlflow + path)).header("Authorization", auth)
                    .header("x-dku-mlflow-project-key", "TRK").header("x-dku-mlflow-managed-folder-id", "runsfold")
                    .header("Content-Type", "application/json");
            return body == null ? b : b.POST(HttpRequest.BodyPublishers.ofString(body));
        };
        // experimentId comes back in camelCase, while the requests below use snake_case fields
        // such as experiment_id and run_id.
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
        // The artifact URI is built from the folder id, then the experiment id and the run id,
        // then "artifacts". For example, experiment 3 and run abc end in runsfold/3/abc/artifacts.
        assertEquals("dss-managed-folder://runsfold/" + experimentId + "/" + runId + "/artifacts", info.get("artifactUri").getAsString());

        // Parameter lr and metric auc at step 0 are logged one call each. log-batch then adds auc
        // at step 1 and parameter depth, so auc has two points and the run has parameters from two
        // different calls.
        assertEquals(200, send(client, call.apply("runs/log-parameter", "{\"run_id\":\"" + runId + "\",\"key\":\"lr\",\"value\":\"0.1\"}")).statusCode());
        assertEquals(200, send(client, call.apply("runs/log-metric", "{\"run_id\":\"" + runId
                + "\",\"key\":\"auc\",\"value\":0.81,\"timestamp\":1700000001000,\"step\":0}")).statusCode());
        assertEquals(200, send(client, call.apply("runs/log-batch", "{\"run_id\":\"" + runId
                + "\",\"metrics\":[{\"key\":\"auc\",\"value\":0.86,\"timestamp\":1700000002000,\"step\":1}],\"params\":[{\"key\":\"depth\",\"value\":\"4\"}]}")).statusCode());
        // The run is marked FINISHED with an end time, and runs/get below reads that status back.
        assertEquals(200, send(client, call.apply("runs/update", "{\"run_id\":\"" + runId
                + "\",\"status\":\"FINISHED\",\"end_time\":1700000009000}")).statusCode());

        // The history of auc keeps both 0.81 at step 0 and 0.86 at step 1; the newer value does
        // not replace the older one, so two entries come back.
        String history = send(client, call.apply("metrics/get-history?run_id=" + runId + "&metric_key=auc", null)).body();
        assertEquals(2, JsonParser.parseString(history).getAsJsonObject().getAsJsonArray("metrics").size(), history);
        JsonObject run = JsonParser.parseString(send(client, call.apply("runs/get?run_id=" + runId, null)).body())
                .getAsJsonObject().getAsJsonObject("run");
        assertEquals("FINISHED", run.getAsJsonObject("info").get("status").getAsString());
        String params = run.getAsJsonObject("data").getAsJsonArray("params").toString();
        // Matched as JSON text, which shows that each value stays a string ("0.1", "4") and that
        // key is serialised before value.
        assertTrue(params.contains("{\"key\":\"lr\",\"value\":\"0.1\"}") && params.contains("{\"key\":\"depth\",\"value\":\"4\"}"), params);

        // The same filter with 4 and then 5 shows that the search really filters on the
        // parameter's value rather than returning every run of the experiment.
        String found = send(client, call.apply("runs/search", "{\"experiment_ids\":[\"" + experimentId + "\"],\"filter\":\"params.depth = '4'\"}")).body();
        assertTrue(found.contains(runId), found);
        String none = send(client, call.apply("runs/search", "{\"experiment_ids\":[\"" + experimentId + "\"],\"filter\":\"params.depth = '5'\"}")).body();
        assertTrue(!none.contains(runId), none);
        // sorted by the run name, which the run keeps as its mlflow.runName tag
        String byName = send(client, call.apply("runs/search", "{\"experiment_ids\":[\"" + experimentId
                + "\"],\"filter\":\"params.depth = '4'\",\"order_by\":[\"attributes.run_name ASC\"]}")).body();
        assertTrue(byName.contains(runId), byName);
    }

    /**
     * POSTs a form body (see form) through the client passed in. The status is not checked here.
     */
    static HttpResponse<String> uiPost(HttpClient client, String url, String form) throws Exception {
        return send(client, HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** A published API service, a static infra and a deployment, then a published project bundle and its deployment, listed with their status. */
    @Test
    public void listsTheDeployersServicesInfrasAndDeployments() throws Exception {
        // The deployer's entries are written as one JSON file per published service, infra and
        // deployment under config/api-deployer, and each id comes from its file name (churn,
        // local, churn-on-local).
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

        // No package file is written for churn, and its versionsIds comes back empty. The name
        // comes from the file's content.
        String services = get("api/api-deployer/published-api-services/list-basic-info");
        assertTrue(services.contains("{\"versionsIds\":[],\"id\":\"churn\",\"name\":\"Churn scoring\"}"), services);
        // The infra's light status lists each node's URL alone, without the admin key written
        // beside it, and keeps the stage.
        String infras = get("api/api-deployer/infras/list-light-status");
        assertTrue(infras.contains("\"apiNodeUrls\":[{\"url\":\"http://127.0.0.1:1\"}]") && infras.contains("\"stage\":\"Development\""), infras);
        // Because the tests share a home, the list can also hold the packaging test's deployment
        // on infra thisnode. The loop keeps the entry on infra local, the last one if there are
        // several. If there is none, status stays null and the next line fails.
        JsonObject status = null;
        for (var e : JsonParser.parseString(get("api/api-deployer/deployments/list-light-status")).getAsJsonArray()) {
            if (e.getAsJsonObject().getAsJsonObject("infraBasicInfo").get("id").getAsString().equals("local")) status = e.getAsJsonObject();
        }
        assertEquals("churn", status.getAsJsonObject("serviceBasicInfo").get("id").getAsString());
        assertEquals("local", status.getAsJsonObject("infraBasicInfo").get("id").getAsString());
        // churn-on-local.json sets no auth method, yet its status reports PUBLIC.
        assertEquals("PUBLIC", status.get("authMethod").getAsString());
        // a project bundle published to the project deployer, an automation node infra and a deployment of the bundle
        Path projects = dipHome.resolve("config/project-deployer");
        Files.createDirectories(projects.resolve("projects"));
        Files.createDirectories(projects.resolve("infras"));
        Files.createDirectories(projects.resolve("deployments"));
        Files.writeString(projects.resolve("projects/CHURN.json"), "{\"type\":\"PROJECT\",\"name\":\"Churn project\",\"owner\":\"admin\"}");
        Path bundles = Files.createDirectories(dipHome.resolve("project-deployer/projects/CHURN/packages"));
        // The bundle is a zip holding only export-manifest.json. Closing the stream through
        // try-with-resources writes the zip's central directory, without which the file could not
        // be read as a zip.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(bundles.resolve("dss-published-bundle-b1.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("export-manifest.json"));
            zip.write("{\"bundleId\":\"b1\",\"originalProjectKey\":\"CHURN\",\"generatedWithDSSConfVersion\":\"15000\"}".getBytes(StandardCharsets.UTF_8));
        }
        Files.writeString(projects.resolve("infras/prod.json"), "{\"type\":\"AUTOMATION_NODE\",\"stage\":\"Production\",\"owner\":\"admin\","
                + "\"automationNodeUrl\":\"http://127.0.0.1:1\",\"adminApiKey\":\"k\"}");
        Files.writeString(projects.resolve("deployments/churn-on-prod.json"), "{\"type\":\"PROJECT\",\"infraId\":\"prod\",\"publishedProjectKey\":\"CHURN\","
                + "\"bundleId\":\"b1\",\"deployedProjectKey\":\"CHURN\"}");
        // get(0) takes the first published project. CHURN is the only one any test writes.
        JsonObject project = JsonParser.parseString(get("api/project-deployer/published-projects/list-light-status")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("[\"b1\"]", project.getAsJsonObject("projectBasicInfo").get("bundleIds").toString());
        assertEquals("churn-on-prod", project.getAsJsonArray("deployments").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("Production", project.getAsJsonArray("infras").get(0).getAsJsonObject().get("stage").getAsString());

        // creating one through the deployer is what the licence refuses
        HttpResponse<String> create = uiPost(ui, base + "api/api-deployer/published-api-services/create", form("serviceId", "other", "label", "Other"));
        assertTrue(create.body().contains("API deployer is not available in your license"), create.body());
    }

    /** The admin's listing of the model cache, computed in a future, and the feature store's search. */
    @Test
    public void listsTheModelCacheAndSearchesTheFeatureStore() throws Exception {
        // The cache directory's name is the percent-encoded model id, with %2F standing for the
        // slash, and the listing shows it as org/mini.
        Path model = dipHome.resolve("model_cache/hf/org%2Fmini");
        Files.createDirectories(model);
        Files.writeString(model.resolve("model_metadata.json"), "{\"version\":1,\"modelDefinition\":{\"key\":\"hf@org/mini\"},\"sizeInBytes\":3072}");
        // A 4096-byte weights file of zeros: the total size must exceed it. The per-model size
        // shown comes from the metadata's 3072 bytes and displays as 3 KB.
        Files.write(model.resolve("weights.bin"), new byte[4096]);
        // a future that ends at once answers with its result, as the frontend reads it; else it is followed by its id
        JsonObject update = JsonParser.parseString(get("api/admin/model-cache-details")).getAsJsonObject();
        long futureDeadline = System.currentTimeMillis() + 300_000;
        while (!update.get("hasResult").getAsBoolean()) {
            Thread.sleep(200);
            update = JsonParser.parseString(get("api/futures/get-update?futureId=" + update.get("jobId").getAsString())).getAsJsonObject();
            // The deadline is checked after each poll, so a five-minute overrun fails with the
            // last update in the message.
            assertTrue(System.currentTimeMillis() < futureDeadline, "the listing's future did not end: " + update);
        }
        JsonObject details = update.getAsJsonObject("result");
        assertEquals(1, details.get("modelCount").getAsInt());
        assertTrue(details.get("totalSizeInBytes").getAsLong() > 4096);
        assertEquals("{\"modelKey\":\"org/mini\",\"sizeToDisplay\":\"3 KB\"}", details.getAsJsonArray("models").get(0).toString());

        // the catalog's index is built after the start: until then the search answers 503
        HttpResponse<String> search;
        long deadline = System.currentTimeMillis() + 300_000;
        // Polls every half second while the answer is 503 and the five minutes have not passed. A
        // 503 still present at the deadline fails the 200 check below, with the body shown.
        while ((search = uiPost(ui, base + "api/feature-store/feature-groups/search", form("query", "", "facets", "{}"))).statusCode() == 503
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertEquals(200, search.statusCode(), search.body());
        // No feature group has been written, so an empty query with no facets finds zero hits.
        assertEquals(0, JsonParser.parseString(search.body()).getAsJsonObject().getAsJsonObject("hits")
                .getAsJsonObject("total").get("value").getAsInt());
    }

    /**
     * A saved model of two versions (a linear regression in the files that Java scoring reads), an API
     * service with a prediction endpoint on it, its package built by the backend's export code, then
     * loaded by the API node (started as the README starts it) and asked for predictions; the deployer's
     * status of its deployment on that node.
     */
    @Test
    public void packagesASavedModelThatTheAPINodeScores() throws Exception {
        // Returns at once here, since setUpAndStart already wrote the model through
        // writeScoringFlows.
        writeSavedModel();
        // v1 is active because pricemdl.json says so, and the scoring test sets it back to v1 in
        // its finally. The v2 name comes from that version's user_meta.json.
        String status = get("api/savedmodels/prediction/get-status?projectKey=TRK&savedModelSmartId=pricemdl");
        assertTrue(status.contains("\"activeVersionId\":\"v1\"") && status.contains("\"name\":\"linear v2\""), status);

        String auth = "Basic " + Base64.getEncoder().encodeToString((projectApiKey + ":").getBytes(StandardCharsets.UTF_8));
        // Package g1 of service prices is built by a POST with an empty body. The service's
        // endpoint comes from lambda_services/prices.json, which writeSavedModel writes.
        HttpResponse<String> built = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "publicapi/projects/TRK/apiservices/prices/packages/g1"))
                .header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals("{\"msg\":\"Created package g1\"}", built.body());
        // The test extracts package.zip into the sibling unzipped directory itself, creating each
        // entry's parent directories, and hands that directory to the API node below. Files.copy
        // reads only the current entry from the zip stream, and with no replace option it fails on
        // a file that already exists.
        Path pkg = dipHome.resolve("apinode-packages/TRK/prices/g1/unzipped");
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(Files.newInputStream(pkg.resolveSibling("package.zip")))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Files.createDirectories(pkg.resolve(e.getName()).getParent());
                Files.copy(zip, pkg.resolve(e.getName()));
            }
        }
        String config = Files.readString(pkg.resolve("config.json"));
        // The exported config records the version that was active at build time, v1, and the
        // endpoint's useJava flag.
        assertTrue(config.contains("\"originalSavedModelVersion\": \"v1\"") && config.contains("\"useJava\": true"), config);

        // The API node gets a home of its own under the test home: empty properties, an
        // install.ini with nodetype api, one admin key and an empty server.json.
        Path lambda = dipHome.resolve("apinode");
        Files.createDirectories(lambda.resolve("config"));
        Files.createDirectories(lambda.resolve("services"));
        Files.writeString(lambda.resolve("config/dip.properties"), "");
        Files.writeString(lambda.resolve("install.ini"), "[general]\nnodetype = api\n");
        Files.writeString(lambda.resolve("config/adminkeys.json"), "{\"keys\":[{\"key\":\"admin-key\"}]}");
        Files.writeString(lambda.resolve("config/server.json"), "{}");
        int port;
        // A free port is found by binding port 0 and closing the socket before the node starts;
        // the node is told this port through its environment.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        // The node runs in its own child JVM with a 1 GB heap limit and the main class named here.
        // The finally below ends it whatever the test's outcome.
        ChildJvm apinode = ChildJvm.start(Map.of("DIP_HOME", lambda.toString(), "DKU_LAMBDA_HOME", lambda.toString(), "DKU_APIMAIN_PORT", Integer.toString(port),
                "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(), "DKU_LAMBDA_DEVSERVER", "1", "JAVA_TOOL_OPTIONS", "-Xmx1g"),
                "com.daltetra.lambda.LambdaServerMain");
        try {
            String node = "http://127.0.0.1:" + port;
            HttpClient client = HttpClient.newHttpClient();
            String admin = "Basic " + Base64.getEncoder().encodeToString("admin-key:".getBytes(StandardCharsets.UTF_8));
            // Every admin and predict call is a JSON POST authenticated with the node's admin key
            // as the Basic user name. An empty body string still sends a POST.
            java.util.function.BiFunction<String, String, HttpRequest.Builder> call = (path, body) -> HttpRequest.newBuilder(URI.create(node + path))
                    .header("Authorization", admin).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
            // Waits up to five minutes for ping to answer 200. Each pass first fails, showing the
            // node's output, if its process has died or the time has run out; a refused connection
            // sleeps half a second before retrying.
            long deadline = System.currentTimeMillis() + 300_000;
            while (true) {
                assertTrue(apinode.process.isAlive() && System.currentTimeMillis() < deadline, apinode.output());
                try {
                    if (send(client, HttpRequest.newBuilder(URI.create(node + "/public/api/v1/ping"))).statusCode() == 200) break;
                } catch (java.io.IOException e) {
                    Thread.sleep(500);
                }
            }
            // The calls on the node run in order: create service prices, import g1 from the
            // unzipped directory, then switch to the newest generation. The import's answer is not
            // checked, but a switch naming g1 shows the import worked.
            assertEquals("{\"ok\":true}", send(client, call.apply("/admin/api/services", "{\"serviceId\":\"prices\"}")).body());
            send(client, call.apply("/admin/api/services/prices/generations/actions/importFromDirectory?dirPath=" + pkg, ""));
            assertEquals("{\"switchedToGeneration\":\"g1\"}", send(client, call.apply("/admin/api/services/prices/actions/switchToNewest", "")).body());
            // the active version v1: 100 + 20 * (60 - 50) * 0.1 + 5 * 3, then with rooms imputed to 2
            String full = send(client, call.apply("/public/api/v1/prices/price/predict", "{\"features\":{\"size\":60,\"rooms\":3}}")).body();
            assertTrue(full.startsWith("{\"result\":{\"prediction\":135.0,"), full);
            // Without rooms the imputed 2 is used: 100 + 20 * 1 + 5 * 2 = 130, which is 5 less
            // than the full request with 3 rooms.
            String missing = send(client, call.apply("/public/api/v1/prices/price/predict", "{\"features\":{\"size\":60}}")).body();
            assertTrue(missing.startsWith("{\"result\":{\"prediction\":130.0,"), missing);

            // the package published to the deployer, deployed on a static infra that is this API node: the deployer asks the node
            Path deployer = dipHome.resolve("config/api-deployer");
            Files.createDirectories(deployer.resolve("published-services"));
            Files.createDirectories(deployer.resolve("infras"));
            Files.createDirectories(deployer.resolve("deployments"));
            Files.writeString(deployer.resolve("published-services/prices.json"), "{\"type\":\"API_SERVICE\",\"name\":\"Prices\",\"owner\":\"admin\"}");
            Path published = Files.createDirectories(dipHome.resolve("api-deployer/published-services/prices/packages"));
            Files.copy(pkg.resolveSibling("package.zip"), published.resolve("dss-published-package-g1.zip"));
            Files.writeString(deployer.resolve("infras/thisnode.json"), "{\"type\":\"STATIC\",\"stage\":\"Development\",\"owner\":\"admin\","
                    + "\"apiNodes\":[{\"url\":\"" + node + "\",\"adminAPIKey\":\"admin-key\"}]}");
            Files.writeString(deployer.resolve("deployments/prices-on-thisnode.json"), "{\"type\":\"STATIC\",\"infraId\":\"thisnode\",\"publishedServiceId\":\"prices\","
                    + "\"deployedServiceId\":\"prices\",\"enabled\":true,\"generationsMapping\":{\"mode\":\"SINGLE_GENERATION\",\"generation\":\"g1\"}}");
            String heavy = "api/api-deployer/deployments/get-heavy-status?deploymentId=prices-on-thisnode&withPackageExtraInfo=false";
            // the node serves g1 by its newest-generation switch, not by the deployment's single-generation mapping
            JsonObject incomplete = JsonParser.parseString(get(heavy)).getAsJsonObject();
            assertEquals("WARNING", incomplete.get("health").getAsString(), incomplete.toString());
            assertEquals("[\"g1\"]", incomplete.getAsJsonArray("apiNodes").get(0).getAsJsonObject().get("knownGenerations").toString());
            send(client, call.apply("/admin/api/services/prices/actions/setMapping", "{\"mode\":\"SINGLE_GENERATION\",\"generation\":\"g1\"}"));
            JsonObject healthy = JsonParser.parseString(get(heavy)).getAsJsonObject();
            assertEquals("HEALTHY", healthy.get("health").getAsString(), healthy.toString());
            // The package's stdModels entry names the saved model version the package was built
            // from.
            assertEquals("v1", healthy.getAsJsonArray("packages").get(0).getAsJsonObject().getAsJsonArray("stdModels").get(0).getAsJsonObject()
                    .get("originalSavedModelVersion").getAsString());
        } finally {
            // Ends the node even when an assertion failed, waiting up to a minute before a forced
            // kill, as stop does for the backend.
            apinode.process.destroy();
            if (!apinode.process.waitFor(60, TimeUnit.SECONDS)) apinode.process.destroyForcibly();
        }
    }

    /** Saved model pricemdl of project TRK (the flow knows saved models by their 8-character ids): two versions of a linear regression, in the files that the backend and Java scoring read. */
    static synchronized void writeSavedModel() throws Exception {
        // The check on pricemdl.json makes later calls return at once, and synchronized keeps two
        // callers from writing the same files at the same time.
        if (Files.exists(dipHome.resolve("config/projects/TRK/saved_models/pricemdl.json"))) return;
        Path project = dipHome.resolve("config/projects/TRK");
        Files.createDirectories(project.resolve("saved_models"));
        Files.createDirectories(project.resolve("lambda_services"));
        Files.writeString(project.resolve("saved_models/pricemdl.json"), "{\"id\":\"pricemdl\",\"projectKey\":\"TRK\",\"name\":\"price model\",\"activeVersion\":\"v1\","
                + "\"miniTask\":{\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"predictionType\":\"REGRESSION\",\"targetVariable\":\"price\","
                + "\"modeling\":{\"metrics\":{\"evaluationMetric\":\"R2\"}}}}");
        Files.writeString(project.resolve("lambda_services/prices.json"),
                "{\"authMethod\":\"PUBLIC\",\"endpoints\":[{\"id\":\"price\",\"type\":\"STD_PREDICTION\",\"modelRef\":\"pricemdl\",\"useJava\":true}]}");
        // The two versions differ only in their user_meta name, their r2 (0.9 for v1, 0.7 for v2)
        // and their weights. The evaluation comparison reads v1's r2 back.
        for (String v : new String[] {"v1", "v2"}) {
            Path dir = dipHome.resolve("saved_models/TRK/pricemdl/versions/" + v);
            // split/split.json below goes into this subdirectory, so it is created along with the
            // version directory.
            Files.createDirectories(dir.resolve("split"));
            // The preprocessing runs two steps in order: a missing rooms becomes 2, then size is
            // rescaled to (size - 50) * 0.1, so 70 becomes 2 while rooms is left as is. The
            // pipeline columns, size then rooms, fix the order of the coefficients.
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
            // Map.ofEntries gives no iteration order, which does not matter here since each entry
            // is written to its own file.
            for (Map.Entry<String, String> f : files.entrySet()) Files.writeString(dir.resolve(f.getKey()), f.getValue());
            // The model is the gzipped JSON of a linear model. v1 gives 100 + 20 * s + 5 * rooms
            // and v2 gives s + rooms, where s is the rescaled size; for example, v2 with size 55
            // and 2 rooms gives 0.5 + 2 = 2.5. try-with-resources closes the stream, which writes
            // the gzip trailer.
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(Files.newOutputStream(dir.resolve("dss_pipeline_model.gz")))) {
                gz.write((v.equals("v1") ? "{\"intercept\":100,\"coefficients\":[20,5]}" : "{\"intercept\":0,\"coefficients\":[1,1]}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The dataset priced (with the price that the model predicts), evaluation store evalprcs (the flow knows stores by 8-character ids), the evaluation recipe of the price model into it and scenario BUILD_evalprcs */
    static void writeEvaluationFlow() throws Exception {
        Path project = dipHome.resolve("config/projects/TRK");
        Path data = Files.createDirectories(dipHome.resolve("priced-data"));
        // The target column price is in the data, which an evaluation needs in order to compare
        // predictions with it. The second row leaves rooms empty.
        Files.writeString(data.resolve("priced.csv"), "size,rooms,price\n60,3,140\n70,,150\n40,1,80\n");
        for (String dir : new String[] {"datasets", "recipes", "scenarios", "model_evaluation_stores"}) Files.createDirectories(project.resolve(dir));
        // The dataset points at the absolute data directory through the filesystem_root
        // connection. Its types for size and rooms match the saved model's split schema.
        Files.writeString(project.resolve("datasets/priced.json"), "{\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + data
                + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"},"
                + "\"schema\":{\"columns\":[{\"name\":\"size\",\"type\":\"double\"},{\"name\":\"rooms\",\"type\":\"bigint\"},{\"name\":\"price\",\"type\":\"double\"}]},"
                + "\"partitioning\":{\"dimensions\":[]}}");
        Files.writeString(project.resolve("model_evaluation_stores/evalprcs.json"), "{\"id\":\"evalprcs\",\"projectKey\":\"TRK\",\"name\":\"recipe evals\"}");
        // Recipe evaluate_prices takes main input priced and model pricemdl and outputs to store
        // evalprcs. Its .evaluation file holds the recipe's payload with the backend type.
        Files.writeString(project.resolve("recipes/evaluate_prices.json"), "{\"type\":\"evaluation\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"priced\"}]},"
                + "\"model\":{\"items\":[{\"ref\":\"pricemdl\"}]}},\"outputs\":{\"evaluationStore\":{\"items\":[{\"ref\":\"evalprcs\"}]}}}");
        Files.writeString(project.resolve("recipes/evaluate_prices.evaluation"), "{\"backendType\":\"PY_MEMORY\"}");
        // The scenario is named BUILD_evalprcs, the name build triggers. It runs as admin, and
        // with no triggers it runs only when started by hand.
        Files.writeString(project.resolve("scenarios/BUILD_evalprcs.json"), "{\"type\":\"step_based\",\"name\":\"evaluate\",\"active\":true,\"runAsUser\":\"admin\","
                + "\"params\":{\"steps\":[{\"id\":\"s1\",\"type\":\"build_flowitem\",\"params\":{\"builds\":[{\"type\":\"MODEL_EVALUATION_STORE\",\"itemId\":\"evalprcs\"}],"
                + "\"jobType\":\"RECURSIVE_BUILD\"}}]},\"triggers\":[]}");
    }

    /**
     * The evaluation recipe of the price model, built by a scenario: the job kernel sets the evaluation up in the store
     * (the model's version, the task, the data) and hands the scoring and the metrics to the product's Python process,
     * which is not in this repository, so the job stops there. Finished as the recipe finishes it (the metrics the Python
     * side writes, then evaluation.json), the evaluation is compared with the model's version on their metrics. Its flow is written before
     * the start (see writeEvaluationFlow).
     */
    @Test
    public void setsAnEvaluationUpForItsPythonSideThenComparesIt() throws Exception {
        // build returns FAILED followed by the recipe's log, and the DKUPYTHONBIN message in that
        // log shows where the job stopped.
        String state = build("evaluate_prices", "evalprcs");
        assertTrue(state.startsWith("FAILED") && state.contains("environment variable DKUPYTHONBIN not defined"), state);
        Path run;
        // The store's directory is expected to hold the single run this build made. findFirst
        // takes whichever entry Files.list yields first, orElseThrow fails if no run was created,
        // and try-with-resources closes the listing.
        try (var runs = Files.list(dipHome.resolve("model_evaluation_stores/TRK/evalprcs"))) {
            run = runs.findFirst().orElseThrow();
        }
        // The job leaves its setup as _evaluation.json: the model's active version v1, the
        // regression task and target from the saved model, and the input dataset's ref.
        JsonObject setUp = JsonParser.parseString(Files.readString(run.resolve("_evaluation.json"))).getAsJsonObject();
        assertEquals("SAVED_MODEL", setUp.get("modelType").getAsString(), setUp.toString());
        assertEquals("v1", setUp.getAsJsonObject("modelParams").get("versionId").getAsString());
        assertEquals("REGRESSION", setUp.get("predictionType").getAsString());
        assertEquals("price", setUp.get("targetVariable").getAsString());
        assertEquals("priced", setUp.getAsJsonObject("dataParams").get("ref").getAsString());
        assertTrue(Files.exists(run.resolve("rpreprocessing_params.json")), run.toString());

        // Finished by hand in the recipe's order: the metrics first, then the rename to
        // evaluation.json.
        Files.writeString(run.resolve("perf.json"), "{\"metrics\":{\"r2\":0.8}}");
        Files.move(run.resolve("_evaluation.json"), run.resolve("evaluation.json"));
        // An evaluation's full id is ME-<project>-<store>-<run directory>, and a saved model
        // version's is S-<project>-<model>-<version>. Both are sent as repeated fullIds
        // parameters.
        String evaluation = "ME-TRK-evalprcs-" + run.getFileName();
        HttpResponse<String> details = uiPost(ui, base + "api/modelcomparisons/get-details", form("fullIds", evaluation) + "&" + form("fullIds", "S-TRK-pricemdl-v1"));
        com.google.gson.JsonArray items = JsonParser.parseString(details.body()).getAsJsonArray();
        // The items come back in request order. The first is checked to be an object, so a failed
        // item shows the whole body.
        assertTrue(items.get(0).isJsonObject(), details.body());
        assertEquals(evaluation, items.get(0).getAsJsonObject().getAsJsonObject("ref").get("fullId").getAsString());
        // 0.8 is the r2 just written, and 0.9 is v1's r2 from writeSavedModel.
        assertEquals(0.8, items.get(0).getAsJsonObject().getAsJsonObject("metrics").get("r2").getAsDouble(), details.body());
        assertEquals(0.9, items.get(1).getAsJsonObject().getAsJsonObject("metrics").get("r2").getAsDouble(), details.body());
        assertEquals("SAVED_MODEL", items.get(1).getAsJsonObject().get("modelType").getAsString());
    }

    /**
     * Pretrained embedding models: the lab's listing needs a licensed profile, which no user has here (it answers 500);
     * the service behind it lists the models of the LLM connections by purpose, and a local Hugging Face connection's
     * settings are read without its API key.
     */
    @Test
    public void listsTheEmbeddingModelsOfTheConnections() throws Exception {
        // The connection holds two models, one per handling mode, plus an API key. It is saved
        // through the admin UI as a single JSON form value.
        String connection = "{\"name\":\"hflocal\",\"type\":\"HuggingFaceLocal\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"hf-secret\",\"models\":["
                + "{\"id\":\"clip\",\"huggingFaceId\":\"org/clip\",\"handlingMode\":\"IMAGE_EMBEDDING\"},"
                + "{\"id\":\"minilm\",\"huggingFaceId\":\"org/minilm\",\"handlingMode\":\"TEXT_EMBEDDING\"}]}}";
        assertEquals(200, uiPost(ui, base + "api/admin/connections/save", form("data", connection)).statusCode());
        // A GET with the UI session. The refusal comes back as a 500 that names the missing
        // permission.
        HttpResponse<String> refused = send(ui, HttpRequest.newBuilder(URI.create(base + "api/pretrained-models/image-embedding")));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("mayAdvancedVisualML"), refused.body());

        // Each listed id joins the lowercase connection type, the connection name and the model
        // id, e.g. huggingfacelocal:hflocal:clip. Image embedding lists only clip, and text
        // embedding only minilm.
        String images = get("api/llm/list-available-connection-llms?purpose=IMAGE_EMBEDDING_EXTRACTION");
        assertTrue(images.contains("\"id\":\"huggingfacelocal:hflocal:clip\"") && !images.contains("minilm"), images);
        String texts = get("api/llm/list-available-connection-llms?purpose=TEXT_EMBEDDING_EXTRACTION");
        assertTrue(texts.contains("\"id\":\"huggingfacelocal:hflocal:minilm\"") && !texts.contains(":clip\""), texts);
        // The non-sensitive settings still list the models but leave out the API key saved above.
        String params = get("api/llm/get-huggingface-connection-non-sensitive-params?connectionName=hflocal");
        assertTrue(params.contains("\"huggingFaceId\":\"org/clip\"") && !params.contains("hf-secret"), params);
    }

    /**
     * A scoring recipe, run by a scenario through the job kernel, scores a dataset in Java with the saved
     * model's active version; the active version switched through the public API changes the next build.
     */
    @Test
    public void scoresADatasetWithTheActiveVersionThroughTheJobKernel() throws Exception {
        // This is the managed output file. Each build rewrites it, so the second read sees v2's
        // scores.
        Path out = dipHome.resolve("managed_datasets/TRK/scored/out-s0.csv");
        // v1: 100 + 20 * (size - 50) * 0.1 + 5 * rooms, a missing rooms imputed to 2
        assertEquals("DONE", buildScored("scored"));
        // v1 rows: size 70 without rooms gives 100 + 20 * 2 + 5 * 2 = 150, size 40 with 1 room
        // gives 100 - 20 + 5 = 85, and size 55 with 2 gives 100 + 10 + 10 = 120. Every value is
        // quoted, while the missing rooms stays an empty, unquoted field.
        assertEquals("\"60.0\",\"3\",\"135.0\"\n\"70.0\",,\"150.0\"\n\"40.0\",\"1\",\"85.0\"\n\"55.0\",\"2\",\"120.0\"\n", Files.readString(out));

        String auth = "Basic " + Base64.getEncoder().encodeToString((projectApiKey + ":").getBytes(StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newHttpClient();
        String models = base + "publicapi/projects/TRK/savedmodels/pricemdl/";
        try {
            // setActive goes through the public API with the project key and answers schemaChanged
            // false.
            assertEquals("{\"schemaChanged\":false}", send(client, HttpRequest.newBuilder(URI.create(models + "versions/v2/actions/setActive"))
                    .header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody())).body());
            // The versions listing now shows v2 active and v1 inactive.
            assertEquals("[{\"id\":\"v1\",\"active\":false,\"trainDate\":0},{\"id\":\"v2\",\"active\":true,\"trainDate\":0}]",
                    send(client, HttpRequest.newBuilder(URI.create(models + "versions")).header("Authorization", auth)).body());
            // v2: (size - 50) * 0.1 + rooms
            assertEquals("DONE", buildScored("scored"));
            // v2 rows: 60 and 3 give 1 + 3 = 4, 70 without rooms gives 2 + 2 = 4, 40 and 1 give -1
            // + 1 = 0, and 55 and 2 give 0.5 + 2 = 2.5.
            assertEquals("\"60.0\",\"3\",\"4.0\"\n\"70.0\",,\"4.0\"\n\"40.0\",\"1\",\"0.0\"\n\"55.0\",\"2\",\"2.5\"\n", Files.readString(out));
        } finally {
            // v1 is restored even after a failure, because the packaging and evaluation tests
            // expect v1 to be active. The answer is not checked.
            send(client, HttpRequest.newBuilder(URI.create(models + "versions/v1/actions/setActive")).header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody()));
        }
    }

    /**
     * The scoring flows of the price model and of a binary logistic regression (which the flow graph only reads before its
     * first build): P(yes) = sigmoid((size - 50) * 0.1), with a threshold of 0.7 in its version
     */
    static void writeScoringFlows() throws Exception {
        writeSavedModel();
        // expenmdl v1 starts as a copy of pricemdl v1's files (preprocessing, split, metadata),
        // and the files that differ are overwritten below.
        Path version = dipHome.resolve("saved_models/TRK/expenmdl/versions/v1");
        Files.createDirectories(version.resolve("split"));
        // The walk is closed by try-with-resources and turned into an Iterable, so Files.copy's
        // IOException can propagate from a plain for loop, which a forEach lambda would not allow.
        // Each file keeps its path relative to the source version. With no replace option the
        // targets must not exist yet, so this must run only once, from setUpAndStart.
        try (var files = Files.walk(dipHome.resolve("saved_models/TRK/pricemdl/versions/v1"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.copy(f, version.resolve(dipHome.resolve("saved_models/TRK/pricemdl/versions/v1").relativize(f).toString()));
            }
        }
        // A JSON fragment of core params for a binary classification with target expensive,
        // wrapped into core_params.json below.
        String binary = "\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"prediction_type\":\"BINARY_CLASSIFICATION\",\"target_variable\":\"expensive\"";
        Files.writeString(dipHome.resolve("config/projects/TRK/saved_models/expenmdl.json"), "{\"id\":\"expenmdl\",\"projectKey\":\"TRK\",\"name\":\"expensive\","
                + "\"activeVersion\":\"v1\",\"miniTask\":{\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"predictionType\":\"BINARY_CLASSIFICATION\","
                + "\"targetVariable\":\"expensive\",\"modeling\":{\"metrics\":{\"evaluationMetric\":\"ROC_AUC\"}}}}");
        Files.writeString(version.resolve("core_params.json"), "{" + binary + ",\"executionParams\":{\"envSelection\":{\"envMode\":\"INHERIT\"}},\"partitionedModel\":{\"enabled\":false}}");
        Files.writeString(version.resolve("rmodeling_params.json"), "{\"algorithm\":\"LOGISTIC_REGRESSION\"}");
        // The threshold 0.7 kept here is the one scoresABinaryClassifierAtItsVersionsThreshold
        // checks the classes against.
        Files.writeString(version.resolve("user_meta.json"), "{\"name\":\"logit\",\"activeClassifierThreshold\":0.7}");
        // The class order no, yes matches the rows of the coefficient matrix below and the
        // proba_no, proba_yes columns of classified.
        Files.writeString(version.resolve("dss_pipeline_meta.json"), "{\"isValid\":true,\"type\":\"BINARY_CLASSIFICATION\",\"algorithm_name\":\"LOGISTIC\","
                + "\"columns\":[\"size\",\"rooms\"],\"classes\":[\"no\",\"yes\"]}");
        // P(yes) = sigmoid((size - 50) * 0.1)
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(Files.newOutputStream(version.resolve("dss_pipeline_model.gz")))) {
            // Multinomial with one row per class: no scores 0 and yes scores 1 * s + 0 * rooms, so
            // the softmax gives P(yes) = e^s / (1 + e^s), the sigmoid of s = (size - 50) * 0.1.
            // For size 60, s = 1 and P(yes) is about 0.7311.
            gz.write("{\"policy\":\"MULTINOMIAL\",\"intercept\":[0,0],\"coefficients\":[[0,0],[1,0]]}".getBytes(StandardCharsets.UTF_8));
        }
        // Both flows come from one helper. scored gets a double prediction, and classified gets
        // two probabilities and a string class, all placed after the input columns.
        writeScoringFlow("pricemdl", "scored", "{\"name\":\"prediction\",\"type\":\"double\"}");
        writeScoringFlow("expenmdl", "classified", "{\"name\":\"proba_no\",\"type\":\"double\"},{\"name\":\"proba_yes\",\"type\":\"double\"},"
                + "{\"name\":\"prediction\",\"type\":\"string\"}");
    }

    /** The dataset houses, a scoring recipe of it with the saved model into the dataset output, and the scenario BUILD_output that builds it */
    static void writeScoringFlow(String model, String output, String predictionColumns) throws Exception {
        Path project = dipHome.resolve("config/projects/TRK");
        Path data = Files.createDirectories(dipHome.resolve("houses-data"));
        // Four rows, the second with an empty rooms cell to exercise the imputation. Both calls
        // rewrite this file and the houses dataset with the same content.
        Files.writeString(data.resolve("houses.csv"), "size,rooms\n60,3\n70,\n40,1\n55,2\n");
        String columns = "{\"name\":\"size\",\"type\":\"double\"},{\"name\":\"rooms\",\"type\":\"bigint\"}";
        Files.createDirectories(project.resolve("datasets"));
        Files.createDirectories(project.resolve("recipes"));
        Files.createDirectories(project.resolve("scenarios"));
        Files.writeString(project.resolve("datasets/houses.json"), "{\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + data
                + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"},"
                + "\"schema\":{\"columns\":[" + columns + "]},\"partitioning\":{\"dimensions\":[]}}");
        // The output is managed, on filesystem_managed at TRK/<output>, and the tests read it back
        // at managed_datasets/TRK/<output>/out-s0.csv. Its schema is the input columns followed by
        // predictionColumns, so the caller's fragment must be JSON objects joined by commas.
        Files.writeString(project.resolve("datasets/" + output + ".json"), "{\"type\":\"Filesystem\",\"managed\":true,\"params\":{\"connection\":\"filesystem_managed\","
                + "\"path\":\"TRK/" + output + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"unix\",\"separator\":\",\",\"charset\":\"utf8\"},"
                + "\"schema\":{\"columns\":[" + columns + "," + predictionColumns + "]},\"partitioning\":{\"dimensions\":[]}}");
        // Recipe score_<output> takes main input houses and the saved model, and outputs to the
        // new dataset. Its .prediction_scoring file holds an empty payload. The names
        // score_<output> and BUILD_<output> are the ones buildScored and build use.
        Files.writeString(project.resolve("recipes/score_" + output + ".json"), "{\"type\":\"prediction_scoring\",\"params\":{},\"inputs\":{\"main\":{\"items\":[{\"ref\":\"houses\"}]},"
                + "\"model\":{\"items\":[{\"ref\":\"" + model + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + output + "\"}]}}}");
        Files.writeString(project.resolve("recipes/score_" + output + ".prediction_scoring"), "{}");
        // The scenario runs as admin, with a single step that builds the output dataset
        // recursively. It has no triggers, so it runs only when build starts it.
        Files.writeString(project.resolve("scenarios/BUILD_" + output + ".json"), "{\"type\":\"step_based\",\"name\":\"score\",\"active\":true,\"runAsUser\":\"admin\","
                + "\"params\":{\"steps\":[{\"id\":\"s1\",\"type\":\"build_flowitem\",\"params\":{\"builds\":[{\"type\":\"DATASET\",\"itemId\":\"" + output + "\"}],"
                + "\"jobType\":\"RECURSIVE_BUILD\"}}]},\"triggers\":[]}");
    }

    /**
     * A binary logistic regression (see writeScoringFlows) scored by a scoring recipe: the class comes from the threshold
     * that the model's version holds, 0.7, not from the middle of the probabilities.
     */
    @Test
    public void scoresABinaryClassifierAtItsVersionsThreshold() throws Exception {
        // The output has no header line, so row 0 is size 60 and row 2 is size 40.
        assertEquals("DONE", buildScored("classified"));
        List<String> rows = Files.readAllLines(dipHome.resolve("managed_datasets/TRK/classified/out-s0.csv"));
        // Size 60 gives s = 1 and P(yes) = 0.7311, which is at least 0.7, so the class is yes.
        assertEquals("\"60.0\",\"3\",\"0.2689414213699951\",\"0.7310585786300049\",\"yes\"", rows.get(0));
        // Size 40 gives s = -1, so P(yes) = 0.2689 and the class is no.
        assertTrue(rows.get(2).endsWith("\"0.2689414213699951\",\"no\""), rows.get(2));
        // P(yes) = 0.62 for a size of 55: under the threshold
        assertTrue(rows.get(3).endsWith("\"0.6224593312018546\",\"no\""), rows.get(3));
    }

    /**
     * Builds the dataset of the scoring flow writeScoringFlow wrote for this output.
     */
    static String buildScored(String output) throws Exception {
        return build("score_" + output, output);
    }

    /** Runs scenario BUILD_output by hand and returns the state of its job once it has ended, with the log of the recipe's activity if it failed */
    static String build(String recipe, String output) throws Exception {
        // Text snapshot of the last 50 jobs before the run. A job counts as this run's once its id
        // is absent from that text, so jobs already listed, including those of earlier builds, are
        // passed over.
        String before = get("api/flow/jobs/list-last-jobs?projectKey=TRK&nb=50");
        // Ended runs of this scenario before the manual run, compared with the count after the job
        // ends.
        int runsBefore = endedScenarioRuns(output);
        assertEquals(200, uiPost(ui, base + "api/scenarios/manual-run", form("projectKey", "TRK", "smartScenarioId", "BUILD_" + output)).statusCode());
        // Ten minutes for the whole build, with the job list polled once a second.
        long deadline = System.currentTimeMillis() + 600_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            for (var e : JsonParser.parseString(get("api/flow/jobs/list-last-jobs?projectKey=TRK&nb=50")).getAsJsonArray()) {
                JsonObject job = e.getAsJsonObject();
                String state = job.get("state").getAsString();
                String id = job.getAsJsonObject("def").get("id").getAsString();
                // Only DONE and FAILED end the wait; any other state keeps the polling going.
                if (!before.contains(id) && (state.equals("DONE") || state.equals("FAILED"))) {
                    // the scenario takes no other manual run until its run has ended
                    while (endedScenarioRuns(output) == runsBefore && System.currentTimeMillis() < deadline) Thread.sleep(500);
                    // On failure the answer is the state, a colon, a line break and the recipe's
                    // log jobs/TRK/<job id>/<recipe>_NP.log, so callers test the prefix and search
                    // the text.
                    return state.equals("DONE") ? state : state + ":\n" + Files.readString(dipHome.resolve("jobs/TRK/" + id + "/" + recipe + "_NP.log"));
                }
            }
        }
        // On timeout the error carries the scenario's last runs and at most the last 20000
        // characters of the backend's output.
        String log = backend.output();
        throw new AssertionError("the job of " + recipe + " did not end; the scenario's last runs: " + get("api/scenarios/get-last-scenario-runs?projectKey=TRK"
                + "&withFullScenario=false&smartScenarioId=BUILD_" + output) + "\n" + log.substring(Math.max(0, log.length() - 20000)));
    }

    /**
     * An evaluation store holding the evaluation of a binary classifier, as the evaluation recipe writes it; its listing
     * computes the metrics at the active threshold, the cost matrix gain and the drift summary.
     */
    @Test
    public void listsAnEvaluationStoreWithItsMetricsAndDrift() throws Exception {
        // Run run1 of store evalstor is written as a finished evaluation recipe leaves it, with
        // the store's config under the project config.
        Path run = Files.createDirectories(dipHome.resolve("model_evaluation_stores/TRK/evalstor/run1"));
        Files.createDirectories(dipHome.resolve("config/projects/TRK/model_evaluation_stores"));
        Files.writeString(dipHome.resolve("config/projects/TRK/model_evaluation_stores/evalstor.json"), "{\"id\":\"evalstor\",\"projectKey\":\"TRK\",\"name\":\"evals\"}");
        // The active threshold 0.5 selects the middle cut. The cost matrix weighs a true positive
        // at 1, a true negative at 0, a false positive at -0.5 and a false negative at -2.
        Files.writeString(run.resolve("evaluation.json"), "{\"type\":\"tabular\",\"created\":1700000000000,\"predictionType\":\"BINARY_CLASSIFICATION\","
                + "\"activeClassifierThreshold\":0.5,\"metricParams\":{\"costMatrixWeights\":{\"tpGain\":1,\"tnGain\":0,\"fpGain\":-0.5,\"fnGain\":-2}}}");
        // Three cuts. At index 1 (cut 0.5) the counts are tp 40, tn 50, fp 5 and fn 5, 100 rows in
        // all.
        Files.writeString(run.resolve("perf.json"), "{\"perCutData\":{\"cut\":[0.3,0.5,0.7],\"tp\":[45,40,30],\"tn\":[40,50,55],\"fp\":[10,5,0],"
                + "\"fn\":[5,5,15],\"precision\":[0.82,0.89,1.0],\"recall\":[0.9,0.89,0.67],\"accuracy\":[0.85,0.9,0.85],\"f1\":[0.86,0.89,0.8]}}");
        // Drift inputs: a drift model accuracy of 0.7 with bounds 0.6 and 0.75, and per-column PSI
        // and test p-values for two numerical columns and one categorical column.
        Files.writeString(run.resolve("data_metrics.json"), "{\"driftModelAccuracy\":{\"value\":0.7,\"lower\":0.6,\"upper\":0.75,\"pvalue\":0.01},"
                + "\"driftResult\":{\"univariateDriftResult\":{\"columns\":{\"size\":{\"type\":\"NUMERICAL\",\"populationStabilityIndex\":0.3,\"ksTestPvalue\":0.02},"
                + "\"rooms\":{\"type\":\"NUMERICAL\",\"populationStabilityIndex\":0.05,\"ksTestPvalue\":0.5},"
                + "\"city\":{\"type\":\"CATEGORICAL\",\"populationStabilityIndex\":0.1,\"chiSquareTestPvalue\":0.4}}}}}");

        JsonObject header = JsonParser.parseString(get("api/modelevaluationstores/list-evaluations?projectKey=TRK&smartId=evalstor")).getAsJsonObject()
                .getAsJsonArray("evaluationHeaders").get(0).getAsJsonObject();
        // The header's full id follows ME-<project>-<store>-<run directory>.
        assertEquals("ME-TRK-evalstor-run1", header.getAsJsonObject("evaluation").getAsJsonObject("ref").get("fullId").getAsString());
        JsonObject metrics = header.getAsJsonObject("metrics");
        // the cut at the active threshold 0.5: (40 * 1 + 50 * 0 - 5 * 0.5 - 5 * 2) / 100
        assertEquals(0.9, metrics.get("accuracy").getAsDouble());
        // 40 - 2.5 - 10 = 27.5, divided by the 100 rows, gives 0.275.
        assertEquals(0.275, metrics.get("costMatrixGain").getAsDouble(), 1e-6);
        // the drift model's deviation is its larger distance to a bound; the strongest drift of the columns is kept
        assertEquals(0.1, metrics.get("dataDriftDeviation").getAsDouble(), 1e-9);
        // minKs is the smaller KS p-value of min(0.02, 0.5), maxPsi is max(0.3, 0.05, 0.1) over
        // all three columns, and chi-square p-values appear only for the categorical city.
        assertEquals(0.02, metrics.get("minKs").getAsDouble());
        assertEquals(0.3, metrics.get("maxPsi").getAsDouble());
        assertEquals("{\"city\":0.4}", metrics.get("chiSquarePerFeature").toString());
    }

    /**
     * Visual ML through the lab's public API with a project key: prediction and clustering tasks created on a dataset,
     * with the task, the features' roles and types, the metric and the algorithms guessed from its data; settings saved.
     */
    @Test
    public void createsPredictionAndClusteringTasksWithTheirGuessedSettings() throws Exception {
        // Six rows, with each of three cities twice and a numeric price.
        Path data = Files.createDirectories(dipHome.resolve("homes-data"));
        Files.writeString(data.resolve("homes.csv"), "size,rooms,city,price\n60,3,Paris,300\n70,2,Lyon,250\n40,1,Paris,180\n80,4,Lyon,320\n55,2,Nice,210\n65,3,Nice,260\n");
        Files.createDirectories(dipHome.resolve("config/projects/TRK/datasets"));
        Files.writeString(dipHome.resolve("config/projects/TRK/datasets/homes.json"), "{\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_root\","
                + "\"path\":\"" + data + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"},"
                + "\"schema\":{\"columns\":[{\"name\":\"size\",\"type\":\"double\"},{\"name\":\"rooms\",\"type\":\"bigint\"},{\"name\":\"city\",\"type\":\"string\"},"
                + "{\"name\":\"price\",\"type\":\"double\"}]},\"partitioning\":{\"dimensions\":[]}}");
        String auth = "Basic " + Base64.getEncoder().encodeToString((projectApiKey + ":").getBytes(StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newHttpClient();
        // Calls TRK's lab public API with the project key: a GET for a null body, otherwise a JSON
        // POST. An empty answer gives null, and checked exceptions are wrapped so the lambda fits
        // BiFunction.
        java.util.function.BiFunction<String, String, JsonObject> lab = (path, body) -> {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + "publicapi/projects/TRK/models/lab/" + path)).header("Authorization", auth)
                    .header("Content-Type", "application/json");
            try {
                String answer = send(client, body == null ? b : b.POST(HttpRequest.BodyPublishers.ofString(body))).body();
                return answer.isEmpty() ? null : JsonParser.parseString(answer).getAsJsonObject();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        // the guess runs in the background after the creation: the task's status tells when it is done
        java.util.function.Function<JsonObject, String> task = ref -> {
            assertTrue(ref.has("mlTaskId"), ref.toString());
            String path = ref.get("analysisId").getAsString() + "/" + ref.get("mlTaskId").getAsString() + "/";
            long deadline = System.currentTimeMillis() + 300_000;
            JsonObject status;
            while ((status = lab.apply(path + "status", null)).get("guessing").getAsBoolean()) {
                assertTrue(System.currentTimeMillis() < deadline, "the guess did not end: " + status);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return path;
        };

        // With the numeric target price, the guess gives a regression with R2, random forest
        // enabled, price as TARGET, city as a category and size as numeric.
        String regression = task.apply(lab.apply("", "{\"inputDataset\":\"homes\",\"taskType\":\"PREDICTION\",\"targetVariable\":\"price\","
                + "\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"DEFAULT\"}"));
        JsonObject settings = lab.apply(regression + "settings", null);
        assertEquals("REGRESSION", settings.get("predictionType").getAsString());
        JsonObject features = settings.getAsJsonObject("preprocessing").getAsJsonObject("per_feature");
        assertEquals("TARGET", features.getAsJsonObject("price").get("role").getAsString());
        assertEquals("CATEGORY", features.getAsJsonObject("city").get("type").getAsString());
        assertEquals("NUMERIC", features.getAsJsonObject("size").get("type").getAsString());
        JsonObject modeling = settings.getAsJsonObject("modeling");
        assertEquals("R2", modeling.getAsJsonObject("metrics").get("evaluationMetric").getAsString());
        assertTrue(modeling.getAsJsonObject("random_forest_regression").get("enabled").getAsBoolean());

        // The fetched settings object is edited in place and POSTed whole, and reading it back
        // shows both edits kept.
        features.getAsJsonObject("rooms").addProperty("role", "REJECT");
        modeling.getAsJsonObject("metrics").addProperty("evaluationMetric", "MAE");
        lab.apply(regression + "settings", settings.toString());
        JsonObject saved = lab.apply(regression + "settings", null);
        assertEquals("REJECT", saved.getAsJsonObject("preprocessing").getAsJsonObject("per_feature").getAsJsonObject("rooms").get("role").getAsString());
        assertEquals("MAE", saved.getAsJsonObject("modeling").getAsJsonObject("metrics").get("evaluationMetric").getAsString());

        // three cities: a multiclass task
        String multiclass = task.apply(lab.apply("", "{\"inputDataset\":\"homes\",\"taskType\":\"PREDICTION\",\"targetVariable\":\"city\","
                + "\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"DEFAULT\"}"));
        assertEquals("MULTICLASS", lab.apply(multiclass + "settings", null).get("predictionType").getAsString());

        // Clustering has no target, so price stays an INPUT. The KMEANS guess policy enables
        // k-means with silhouette as the metric.
        String clustering = task.apply(lab.apply("", "{\"inputDataset\":\"homes\",\"taskType\":\"CLUSTERING\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"KMEANS\"}"));
        JsonObject clusters = lab.apply(clustering + "settings", null);
        assertEquals("INPUT", clusters.getAsJsonObject("preprocessing").getAsJsonObject("per_feature").getAsJsonObject("price").get("role").getAsString());
        assertTrue(clusters.getAsJsonObject("modeling").getAsJsonObject("kmeans_clustering").get("enabled").getAsBoolean());
        assertEquals("SILHOUETTE", clusters.getAsJsonObject("modeling").getAsJsonObject("metrics").get("evaluationMetric").getAsString());
        // Listing the lab with an empty path and a GET shows this test's three tasks; no other
        // test creates a lab task in TRK.
        assertEquals(3, lab.apply("", null).getAsJsonArray("mlTasks").size());
    }

    /** A forecasting task's quantiles are saved as given when each has at most four decimals (0.57 is 5699.999... ten-thousandths) */
    @Test
    public void savesTheQuantilesOfAForecastingTask() throws Exception {
        // Eight daily rows with ISO timestamps and one sales value each.
        Path data = Files.createDirectories(dipHome.resolve("sales-data"));
        Files.writeString(data.resolve("sales.csv"), "day,sales\n2024-01-01T00:00:00.000Z,10\n2024-01-02T00:00:00.000Z,12\n2024-01-03T00:00:00.000Z,9\n"
                + "2024-01-04T00:00:00.000Z,14\n2024-01-05T00:00:00.000Z,11\n2024-01-06T00:00:00.000Z,13\n2024-01-07T00:00:00.000Z,15\n2024-01-08T00:00:00.000Z,12\n");
        Files.createDirectories(dipHome.resolve("config/projects/TRQ/datasets"));
        Files.writeString(dipHome.resolve("config/projects/TRQ/datasets/sales.json"), "{\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_root\","
                + "\"path\":\"" + data + "\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"parseHeaderRow\":true,\"charset\":\"utf8\"},"
                + "\"schema\":{\"columns\":[{\"name\":\"day\",\"type\":\"date\"},{\"name\":\"sales\",\"type\":\"double\"}]},\"partitioning\":{\"dimensions\":[]}}");
        // a project of its own, so that the other tests' project keeps its own list of tasks
        assertEquals(200, uiPost(ui, base + "api/projects/create", form("projectKey", "TRQ", "name", "Quantiles")).statusCode());
        // A key with admin privileges on TRQ, used only by this test.
        HttpResponse<String> keyResp = uiPost(ui, base + "api/admin/publicapi/create-project-api-key", form("key",
                "{\"label\":\"quantiles\",\"projectKey\":\"TRQ\",\"projectPrivileges\":{\"admin\":true}}"));
        String auth = "Basic " + Base64.getEncoder().encodeToString((JsonParser.parseString(keyResp.body()).getAsJsonObject().get("key").getAsString() + ":")
                .getBytes(StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newHttpClient();
        // Unlike the other test's lab helper, this one returns the whole response, so the save's
        // status can be checked.
        java.util.function.BiFunction<String, String, HttpResponse<String>> lab = (path, body) -> {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + "publicapi/projects/TRQ/models/lab/" + path)).header("Authorization", auth)
                    .header("Content-Type", "application/json");
            try {
                return send(client, body == null ? b : b.POST(HttpRequest.BodyPublishers.ofString(body)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        // A time series forecast of sales over the day column, with the default time series guess.
        HttpResponse<String> created = lab.apply("", "{\"inputDataset\":\"sales\",\"taskType\":\"PREDICTION\",\"targetVariable\":\"sales\","
                + "\"predictionType\":\"TIMESERIES_FORECAST\",\"timeVariable\":\"day\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"TIMESERIES_DEFAULT\"}");
        JsonObject ref = JsonParser.parseString(created.body()).getAsJsonObject();
        assertTrue(ref.has("mlTaskId"), created.body());
        String task = ref.get("analysisId").getAsString() + "/" + ref.get("mlTaskId").getAsString() + "/";
        long deadline = System.currentTimeMillis() + 300_000;
        // Same wait for the guess as in the other lab test: 300 ms steps, for up to five minutes.
        while (JsonParser.parseString(lab.apply(task + "status", null).body()).getAsJsonObject().get("guessing").getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "the guess did not end");
            Thread.sleep(300);
        }
        JsonObject settings = JsonParser.parseString(lab.apply(task + "settings", null).body()).getAsJsonObject();
        assertEquals("TIMESERIES_FORECAST", settings.get("predictionType").getAsString());
        // The list mixes one- and two-decimal values. The read-back compares the JSON text, so any
        // rounding of 0.57 on save would show.
        settings.add("quantilesToForecast", JsonParser.parseString("[0.1,0.5,0.57,0.9]"));
        HttpResponse<String> saved = lab.apply(task + "settings", settings.toString());
        assertTrue(saved.statusCode() < 300, saved.body());
        assertEquals("[0.1,0.5,0.57,0.9]", JsonParser.parseString(lab.apply(task + "settings", null).body()).getAsJsonObject().get("quantilesToForecast").toString());
    }

    /**
     * Counts the "result" keys in the scenario's last runs as text. With limit -1, split keeps
     * trailing empty pieces, so n keys give n + 1 pieces; for example, two keys give three pieces
     * and a count of 2.
     */
    static int endedScenarioRuns(String output) throws Exception {
        return get("api/scenarios/get-last-scenario-runs?projectKey=TRK&withFullScenario=false&smartScenarioId=BUILD_" + output).split("\"result\"", -1).length - 1;
    }

    /**
     * A GET relative to base with the UI session, returning the body whatever the status.
     */
    static String get(String call) throws Exception {
        return send(ui, HttpRequest.newBuilder(URI.create(base + call))).body();
    }
}
