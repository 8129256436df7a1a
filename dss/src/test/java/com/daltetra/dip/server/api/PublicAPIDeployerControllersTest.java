package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API deployer's public API with a global API key: a published service, a static infra whose
 * API node runs on this machine (started as the README starts it), and a deployment, listed with
 * their settings and the deployment's status, which asks the infra's API node, and activity metrics pushed for
 * deployments, taken only on an infra set up for push. Without a licence
 * the deployer refuses writes, so these are written as the files that its DAOs read.
 */
public class PublicAPIDeployerControllersTest {
    @TempDir
    Path dipHome;

    @Test
    public void listsServicesInfrasDeploymentsAndTheirStatus() throws Exception {
        int apiNodePort;
        try (ServerSocket s = new ServerSocket(0)) {
            apiNodePort = s.getLocalPort();
        }
        Path node = dipHome.resolve("apinode");
        Files.createDirectories(node.resolve("config"));
        Files.createDirectories(node.resolve("services"));
        Files.writeString(node.resolve("config/dip.properties"), "");
        Files.writeString(node.resolve("install.ini"), "[general]\nnodetype = api\n");
        Files.writeString(node.resolve("config/adminkeys.json"), "{\"keys\":[{\"key\":\"k\"}]}");
        Files.writeString(node.resolve("config/server.json"), "{}");
        Path install = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(install.resolve("003_com"))) install = install.getParent();
        ChildJvm apiNode = ChildJvm.start(Map.of("DIP_HOME", node.toString(), "DKU_LAMBDA_HOME", node.toString(), "DKU_APIMAIN_PORT", Integer.toString(apiNodePort),
                "DKUINSTALLDIR", install.resolve("003_com/src/main").toString(), "DKU_LAMBDA_DEVSERVER", "1", "JAVA_TOOL_OPTIONS", "-Xmx1g"),
                "com.daltetra.lambda.LambdaServerMain");
        try (BackendProcess backend = BackendProcess.start(dipHome, Map.of())) {
            HttpResponse<String> created = backend.post("api/admin/publicapi/create-global-key",
                    "key=" + URLEncoder.encode("{\"label\":\"ops\",\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8));
            String auth = "Basic " + Base64.getEncoder().encodeToString((JsonParser.parseString(created.body()).getAsJsonObject()
                    .get("key").getAsString() + ":").getBytes(StandardCharsets.UTF_8));
            Path deployer = dipHome.resolve("config/api-deployer");
            for (String dir : new String[] {"published-services", "infras", "deployments"}) Files.createDirectories(deployer.resolve(dir));
            Files.writeString(deployer.resolve("published-services/churn.json"), "{\"type\":\"API_SERVICE\",\"name\":\"Churn scoring\",\"owner\":\"admin\"}");
            Files.writeString(deployer.resolve("infras/local.json"), "{\"type\":\"STATIC\",\"stage\":\"Development\",\"owner\":\"admin\","
                    + "\"apiNodes\":[{\"url\":\"http://127.0.0.1:" + apiNodePort + "\",\"adminAPIKey\":\"k\"}]}");
            Files.writeString(deployer.resolve("deployments/churn-on-local.json"), "{\"type\":\"STATIC\",\"infraId\":\"local\",\"publishedServiceId\":\"churn\","
                    + "\"deployedServiceId\":\"churn\",\"enabled\":true,\"generationsMapping\":{\"mode\":\"SINGLE_GENERATION\",\"entries\":[{\"generation\":\"v1\",\"proba\":1.0}]}}");
            java.util.function.Function<String, HttpResponse<String>> get = path -> {
                try {
                    return backend.send(HttpRequest.newBuilder(backend.uri("publicapi/api-deployer/" + path)).header("Authorization", auth));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };

            JsonArray services = JsonParser.parseString(get.apply("services").body()).getAsJsonArray();
            assertEquals("Churn scoring", services.get(0).getAsJsonObject().getAsJsonObject("serviceBasicInfo").get("name").getAsString());
            assertTrue(get.apply("services/churn/settings").body().contains("\"owner\":\"admin\""));
            String infras = get.apply("infras").body();
            assertTrue(infras.contains("\"apiNodeUrls\":[{\"url\":\"http://127.0.0.1:" + apiNodePort + "\"}]") && infras.contains("\"id\":\"local\""), infras);
            assertTrue(get.apply("infras/local/settings").body().contains("\"adminAPIKey\":\"k\""));
            JsonObject deployment = JsonParser.parseString(get.apply("deployments/churn-on-local").body()).getAsJsonObject();
            assertEquals("local", deployment.getAsJsonObject("infraBasicInfo").get("id").getAsString());
            // the status asks each API node of the infra: the service is there, with no version loaded
            apiNode.awaitPort(apiNodePort);
            assertEquals(200, backend.send(HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + apiNodePort + "/admin/api/services"))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("k:".getBytes(StandardCharsets.UTF_8)))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"serviceId\":\"churn\"}"))).statusCode());
            JsonObject status = JsonParser.parseString(get.apply("deployments/churn-on-local/status").body()).getAsJsonObject();
            JsonObject onNode = status.getAsJsonArray("apiNodes").get(0).getAsJsonObject();
            assertTrue(onNode.get("serviceExists").getAsBoolean() && !onNode.get("serviceEnabled").getAsBoolean(), status.toString());
            assertTrue(status.toString().contains("ERR_API_DEPLOYER_INVALID_GENERATIONS_MAPPING"), status.toString());
            assertEquals(404, get.apply("deployments/nope").statusCode());

            // pushed activity metrics: a line for a deployment on the pull infra is refused, and so is a second deployment's on the same infra
            Path pkg = dipHome.resolve("api-deployer/published-services/churn/packages/dss-published-package-v1.zip");
            Files.createDirectories(pkg.getParent());
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(pkg))) {
                zip.putNextEntry(new java.util.zip.ZipEntry("tag.json"));
                zip.write("{}".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new java.util.zip.ZipEntry("config.json"));
                zip.write("{\"endpoints\":[{\"id\":\"predict\",\"type\":\"STD_PREDICTION\"}]}".getBytes(StandardCharsets.UTF_8));
            }
            Files.writeString(deployer.resolve("infras/pushed.json"), "{\"type\":\"STATIC\",\"stage\":\"Development\",\"owner\":\"admin\",\"apiNodes\":[],"
                    + "\"activityMonitoringSettings\":{\"mode\":\"PUSH_TO_DEPLOYER_AUTO\"}}");
            for (String[] d : new String[][] {{"churn-two", "local"}, {"churn-pushed", "pushed"}}) {
                Files.writeString(deployer.resolve("deployments/" + d[0] + ".json"), "{\"type\":\"STATIC\",\"infraId\":\"" + d[1] + "\",\"publishedServiceId\":\"churn\","
                        + "\"deployedServiceId\":\"" + d[0] + "\",\"enabled\":true,\"generationsMapping\":{\"mode\":\"SINGLE_GENERATION\",\"generation\":\"v1\"}}");
            }
            long now = System.currentTimeMillis() / 1000;
            String payload = "churn-on-local.predict.allRequestsInCountPerSecond 1 " + now + "\nchurn-two.predict.allRequestsInCountPerSecond 1 " + now
                    + "\nchurn-pushed.predict.allRequestsInCountPerSecond 1 " + now;
            assertEquals(200, backend.send(HttpRequest.newBuilder(backend.uri("publicapi/admin/monitoring/activity-metrics")).header("Authorization", auth)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("graphitePayload=" + URLEncoder.encode(payload, StandardCharsets.UTF_8)))).statusCode());
            Path activity = dipHome.resolve("run/endpoint-activity-metrics/deployments");
            assertTrue(Files.exists(activity.resolve("churn-pushed/predict.rrd")));
            assertFalse(Files.exists(activity.resolve("churn-two")));

            HttpResponse<String> infra = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/api-deployer/infras")).header("Authorization", auth)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"id\":\"other\",\"stage\":\"Test\"}")));
            assertTrue(infra.body().contains("API Deployer is not available in your license"), infra.body());
        } finally {
            apiNode.process.destroy();
            apiNode.process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
        }
    }
}
