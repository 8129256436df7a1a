/*
 * Runs a backend once to create a project, an API key impersonating admin with project admin
 * rights, and an agent, then stops it, writes a review file and an install.ini naming the agent
 * management product into the data dir, and starts a second backend whose JVM also runs
 * InsideBackend. That class creates the test, run and verdict through the service and prints a
 * REVIEWED line with the ids and the result's status, which the outer test reads from the child's
 * output before checking runs and results through the controller as the signed-in admin.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.DSSBackendMain;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.CookieManager;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An agent review's test, a run of it and a reviewer's verdict in the review database. A signed-in user's review needs a
 * licensed profile; the agent management product lets an API key through, so the services that the controller calls run
 * inside the backend's own JVM with the project key's identity, and the results are read through the controller.
 */
class AgentReviewServiceTest {
    @Test
    void aRunStoresOneResultPerTestAndTheVerdictDecidesItsStatus() throws Exception {
        // Both backends share this data dir, so the project, key and agent made by the first are
        // there when the second starts.
        Path home = Files.createTempDirectory("agent-review");
        String key;
        String agentId;
        int port;
        // Try-with-resources stops the first backend, so the second can bind the same port, kept
        // in port.
        try (BackendProcess first = BackendProcess.start(home, Map.of())) {
            port = first.port;
            assertEquals(200, first.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // The key's JSON is sent form-encoded as the key parameter; the response's key field
            // is the secret used below.
            key = JsonParser.parseString(first.post("api/admin/publicapi/create-project-api-key", "key=" + URLEncoder.encode(
                    "{\"projectKey\":\"P1\",\"label\":\"t\",\"dssUserForImpersonation\":\"admin\",\"projectPrivileges\":{\"admin\":true}}",
                    StandardCharsets.UTF_8)).body())
                    .getAsJsonObject().get("key").getAsString();
            // Basic authentication with the key as user name and an empty password.
            HttpResponse<String> agent = first.send(HttpRequest.newBuilder(first.uri("publicapi/projects/P1/agents"))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"TOOLS_USING_AGENT\",\"name\":\"Weather\"}")));
            assertEquals(200, agent.statusCode(), agent.body());
            agentId = JsonParser.parseString(agent.body()).getAsJsonObject().get("id").getAsString();
        }
        // creating a review needs a licence's Advanced LLM Mesh: the review is written as its DAO reads it
        Path reviews = Files.createDirectories(home.resolve("config/projects/P1/agent_reviews"));
        // r1 is the name that getMandatory asks for inside the second backend; the review points
        // at the agent just created.
        Files.writeString(reviews.resolve("r1.json"), "{\"projectKey\":\"P1\",\"name\":\"Weather review\",\"agentSmartId\":\"" + agentId + "\"}");
        Files.writeString(home.resolve("install.ini"), "[general]\nnodetype = design\nproduct = agent_management\n\n[git]\nmode = global\n");
        // Walks up from the working directory to the folder that contains 003_com, whose src/main
        // becomes the install dir.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        // Same port as the first backend, XSRF checks off, and the API key as InsideBackend's only
        // argument.
        ChildJvm backend = ChildJvm.start(Map.of("DIP_HOME", home.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(),
                "DKU_BACKEND_PORT", Integer.toString(port), "DKU_NO_XSRF", "1", "JAVA_TOOL_OPTIONS", "-Xmx2g --add-opens=java.base/java.lang=ALL-UNNAMED"),
                InsideBackend.class.getName(), key);
        try {
            String output = "";
            // Polls the child's output each second for up to ten minutes; a dead child or a passed
            // deadline fails with the output so far.
            for (long deadline = System.currentTimeMillis() + 600_000; !output.contains("REVIEWED "); Thread.sleep(1000)) {
                output = backend.output();
                if (!backend.process.isAlive() || System.currentTimeMillis() > deadline) throw new AssertionError(output);
            }
            // Tokens after the marker: reviewed[1] is the review id, [2] the run id, [3] the
            // result's status when it was read.
            String[] reviewed = output.substring(output.indexOf("REVIEWED ")).split("\\s+");
            // The cookie manager keeps the session from login for the two list calls.
            HttpClient ui = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            String base = "http://127.0.0.1:" + port + "/dip/api/";
            assertEquals(200, ui.send(HttpRequest.newBuilder(URI.create(base + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("login=admin&password=admin")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            String query = "?projectKey=P1&agentReviewId=" + reviewed[1] + "&runId=" + reviewed[2];
            String runs = ui.send(HttpRequest.newBuilder(URI.create(base + "agent-reviews/runs/list" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(runs.contains("\"name\":\"first run\""), runs);
            String body = ui.send(HttpRequest.newBuilder(URI.create(base + "agent-reviews/results/list" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
            JsonArray results = JsonParser.parseString(body).getAsJsonArray();
            assertEquals(1, results.size(), body);
            JsonObject result = results.get(0).getAsJsonObject();
            assertEquals("Will it rain in Oslo?", result.get("query").getAsString());
            // the agent's loop runs in the product's Python processes: the run keeps the test's result, and the verdict marks it
            assertEquals("Not what I asked", result.getAsJsonArray("humanReviews").get(0).getAsJsonObject().get("comment").getAsString(), body);
            // The status printed inside the backend was read before the verdict existed.
            assertEquals("EMPTY", reviewed[3]);
            // Read after the verdict, whose like is false, the result's status is FAIL.
            assertEquals("FAIL", result.get("status").getAsString(), body);
        } finally {
            // waitFor without a timeout blocks until the child ends.
            backend.process.destroy();
            backend.process.waitFor();
        }
    }

    /** The backend's main, then the review's test, run and verdict through its services as the controller makes them, as the API key. */
    public static class InsideBackend {
        /**
         * Sets an exit handler, starts the backend's main on its own thread so this one can wait
         * for ping to answer 200, then makes the calls as the API key.
         */
        public static void main(String[] args) throws Exception {
            // a failure here ends the JVM, which the test reports with its output
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
                e.printStackTrace();
                System.exit(1);
            });
            new Thread(() -> {
                try {
                    DSSBackendMain.main(new String[0]);
                } catch (Throwable e) {
                    e.printStackTrace();
                    System.exit(2);
                }
            }).start();
            HttpClient client = HttpClient.newHttpClient();
            // The port comes from the environment the outer test gave the child.
            URI ping = URI.create("http://127.0.0.1:" + System.getenv("DKU_BACKEND_PORT") + "/dip/api/ping");
            while (true) {
                try {
                    // Any status but 200 also waits another second.
                    if (client.send(HttpRequest.newBuilder(ping).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200) break;
                } catch (java.io.IOException e) {
                    // not listening yet
                }
                Thread.sleep(1000);
            }
            // Spring beans are looked up only after ping answers, once the backend is serving.
            TransactionService transactions = SpringUtils.getBean(TransactionService.class);
            AgentReviewService service = SpringUtils.getBean(AgentReviewService.class);
            DSSAuthCtx auth;
            AgentReview review;
            // The key lookup, permission check and review read share one read transaction, closed
            // before the writes.
            try (Transaction t = transactions.beginRead()) {
                // args[0] is the key's secret passed by the outer test.
                auth = DSSAuthCtx.forAPIKey(SpringUtils.getBean(PublicAPIKeysService.class).getKey(args[0]));
                service.checkAgentReviewWritePermission(auth, "P1");
                review = SpringUtils.getBean(AgentReviewCRUDService.class).getMandatory("P1", "r1");
            }
            AgentReviewTest test = new AgentReviewTest();
            test.projectKey = "P1";
            test.agentReviewId = review.id;
            test.query = "Will it rain in Oslo?";
            test.referenceAnswer = "Yes";
            // One test, so the run below yields one result.
            service.createTests(auth, List.of(test));
            // Its name, first run, is what the runs list is checked for.
            AgentReviewRun run = service.performRun_NT(auth, "P1", review.id, null, true, false, "first run");
            // block waits for the streamed results; the first is the single test's result.
            AgentReviewResult result = service.streamResults("P1", review.id, run.id).collectList().block().get(0);
            AgentReviewHumanReview verdict = new AgentReviewHumanReview();
            verdict.projectKey = "P1";
            verdict.agentReviewId = review.id;
            verdict.runId = run.id;
            // The verdict points at the run, test and result it judges.
            verdict.testId = result.testId;
            verdict.resultId = result.id;
            verdict.like = false;
            verdict.comment = "Not what I asked";
            service.createHumanReview(auth, verdict, false);
            // The marker line the outer test waits for and splits.
            System.out.println("REVIEWED " + review.id + " " + run.id + " " + result.status);
            // the backend serves the controller's reads until the test ends it
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
