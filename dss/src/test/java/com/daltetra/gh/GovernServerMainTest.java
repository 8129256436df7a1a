package com.daltetra.gh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Govern server as the README starts it: the command line's setup and init-db on a new data
 * dir and database (PostgreSQL on 127.0.0.1:5432, user postgres), then GovernServerMain in a child
 * JVM. Without a licence no user profile may read Govern content, so the Govern jobs are tried with
 * global API keys, which the code does not hold to a profile; the keys file, and a blueprint with a
 * "review" step whose sign-off the key "approver" approves, are written as the stores read them
 * (designing blueprints needs the licence).
 */
public class GovernServerMainTest {
    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    private static final String APPROVER = "approver-key", OTHER = "other-key";
    private static String database;
    private static ChildJvm server;
    private static int port;
    private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    public static void startServer() throws Exception {
        Path dipHome = Files.createTempDirectory("govern-server");
        database = "gh_server_test_" + UUID.randomUUID().toString().replace("-", "");
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "psql.jdbc.url=jdbc:postgresql://127.0.0.1:5432/" + database
                + "\npsql.jdbc.user=postgres\npsql.jdbc.password=postgres\n");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = govern\n");
        Files.writeString(dipHome.resolve("dss-version.json"), "{\"product_version\": \"15.1.0\", \"conf_version\": \"15100\"}");
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) {
            root = root.getParent();
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Map<String, String> env = new HashMap<>(Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString()));
        try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + database);
        }
        for (String command : new String[] {"__initial-setup-home", "init-db"}) {
            ChildJvm cli = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", command);
            assertEquals(0, cli.process.exitValue(), cli.output());
        }
        Files.writeString(dipHome.resolve("config/public-apikeys.json"), "[{\"id\": \"approver\", \"label\": \"Approver\", \"key\": \"" + APPROVER
                + "\", \"globalPermissions\": {\"admin\": true}}, {\"id\": \"other\", \"label\": \"Other\", \"key\": \"" + OTHER + "\", \"globalPermissions\": {\"admin\": true}}]");
        String version = "{\"blueprintId\": \"bp.reviewed\", \"versionId\": \"v1\"}";
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "postgres")) {
            String[][] rows = {
                {"INSERT INTO blueprints(blueprint_json) VALUES (?::jsonb)", "{\"id\": \"bp.reviewed\", \"name\": \"Reviewed item\"}"},
                {"INSERT INTO blueprint_versions(blueprint_version_json) VALUES (?::jsonb)", "{\"id\": " + version + ", \"name\": \"V1\", "
                        + "\"workflowDefinition\": {\"stepDefinitions\": [{\"id\": \"review\", \"name\": \"Review\"}]}, \"uiDefinition\": {\"uiStepDefinitions\": {\"review\": {}}}}"},
                {"INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES (?::jsonb)", "{\"status\": \"ACTIVE\", \"blueprintVersionId\": " + version + "}"},
                {"INSERT INTO blueprint_version_signoff_configurations(blueprint_version_signoff_configurations_json) VALUES (?::jsonb)",
                        "{\"blueprintVersionId\": " + version + ", \"signoffConfigurationHolders\": [{\"stepId\": \"review\", \"signoffConfiguration\": {\"id\": "
                        + "{\"blueprintVersionId\": " + version + ", \"stepId\": \"review\"}, \"title\": \"Review\", \"approvers\": "
                        + "[{\"usersContainer\": {\"type\": \"global-api-key\", \"globalAPIKeyId\": \"approver\"}}]}}]}"}};
            for (String[] row : rows) {
                try (PreparedStatement ps = c.prepareStatement(row[0])) {
                    ps.setString(1, row[1]);
                    ps.executeUpdate();
                }
            }
        }
        env.put("DKU_GOVERNSERVER_PORT", Integer.toString(port));
        env.put("JAVA_TOOL_OPTIONS", "-Xmx1g");
        env.put("DKU_NO_XSRF", "1");
        server = ChildJvm.start(env, "com.daltetra.gh.GovernServerMain");
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            assertTrue(server.process.isAlive(), () -> "the server stopped:\n" + output());
            try {
                if (call("GET", "publicapi/auth/info", APPROVER, null).statusCode() == 200) break;
            } catch (java.io.IOException e) {
                // not listening yet
            }
            assertTrue(System.currentTimeMillis() < deadline, () -> "no answer:\n" + output());
            Thread.sleep(1000);
        }
    }

    @AfterAll
    public static void stopServer() throws Exception {
        if (server != null) {
            server.process.destroy();
            if (!server.process.waitFor(60, TimeUnit.SECONDS)) server.process.destroyForcibly();
        }
        try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
    }

    private static String output() {
        try {
            return server.output();
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static HttpResponse<String> call(String method, String path, String apiKey, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/" + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", json == null ? "application/x-www-form-urlencoded" : "application/json");
        if (apiKey != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String createArtifact(String blueprintId, String versionId, String name, String status) throws Exception {
        HttpResponse<String> created = call("POST", "publicapi/artifacts", APPROVER, "{\"blueprintVersionId\": {\"blueprintId\": \"" + blueprintId
                + "\", \"versionId\": \"" + versionId + "\"}, \"name\": \"" + name + "\", \"fields\": {}" + status + "}");
        assertEquals(200, created.statusCode(), created.body());
        return created.body().replaceAll(".*\"artifactId\":\"([^\"]+)\".*", "$1");
    }

    @Test
    public void signInShowsTheCurrentUserAndTheLicenceCheckStaysInForce() throws Exception {
        HttpResponse<String> wrong = call("POST", "api/login?login=admin&password=wrong", null, null);
        assertEquals(401, wrong.statusCode());
        assertEquals(200, call("POST", "api/login?login=admin&password=admin", null, null).statusCode());
        HttpResponse<String> me = call("GET", "publicapi/auth/info-from-browser", null, null);
        assertTrue(me.body().contains("\"authIdentifier\":\"admin\"") && me.body().contains("\"administrators\""), me.body());
        // Without a licence no user profile may read Govern content.
        HttpResponse<String> blueprints = call("GET", "api/blueprints/list", null, null);
        assertTrue(blueprints.body().contains("does not allow you to read Govern content"), blueprints.body());
    }

    @Test
    public void publicApiRefusesAnUnknownKeyAndListsBlueprintsAndTheirVersions() throws Exception {
        HttpResponse<String> unknown = call("GET", "publicapi/blueprints", "no-such-key", null);
        assertTrue(unknown.statusCode() >= 400 && unknown.body().contains("Unknown API Key"), unknown.body());
        HttpResponse<String> blueprints = call("GET", "publicapi/blueprints", APPROVER, null);
        assertTrue(blueprints.body().contains("\"bp.system.govern_project\"") && blueprints.body().contains("\"bp.reviewed\""), blueprints.body());
        HttpResponse<String> versions = call("GET", "publicapi/blueprint/bp.reviewed/versions", APPROVER, null);
        assertTrue(versions.body().contains("\"versionId\":\"v1\"") && versions.body().contains("\"id\":\"review\""), versions.body());
    }

    @Test
    public void artifactIsCreatedReadBackAndFound() throws Exception {
        String id = createArtifact("bp.system.business_initiative", "bv.system.default", "Lower churn", "");
        HttpResponse<String> read = call("GET", "publicapi/artifact/" + id, APPROVER, null);
        assertTrue(read.body().contains("\"name\":\"Lower churn\""), read.body());
        createArtifact("bp.system.business_initiative", "bv.system.default", "Raise margin", "");
        HttpResponse<String> found = call("POST", "publicapi/artifacts/search", APPROVER,
                "{\"artifactFilters\": [{\"type\": \"field\", \"conditionType\": \"CONTAINS\", \"condition\": \"churn\"}]}");
        assertTrue(found.body().contains("\"id\":\"" + id + "\"") && !found.body().contains("Raise margin"), found.body());
    }

    private static String search(String filter) throws Exception {
        return call("POST", "publicapi/artifacts/search", APPROVER, "{\"artifactFilters\": [" + filter + "]}").body();
    }

    @Test
    public void searchFiltersByNameAndIdAndCombinesFilters() throws Exception {
        String dune = createArtifact("bp.system.business_initiative", "bv.system.default", "Dune review", "");
        String dusk = createArtifact("bp.system.business_initiative", "bv.system.default", "Dusk review", "");
        String name = "{\"type\": \"name\", \"conditionType\": \"START_WITH\", \"condition\": \"DUNE\"";
        assertTrue(search(name + "}").contains("\"id\":\"" + dune + "\"") && !search(name + "}").contains("\"id\":\"" + dusk + "\""));
        assertTrue(!search(name + ", \"caseSensitive\": true}").contains("\"id\":\"" + dune + "\""));
        String id = "{\"type\": \"id-as-text\", \"conditionType\": \"EQUALS\", \"condition\": \"" + dusk + "\"}";
        String or = search("{\"type\": \"or\", \"artifactFilters\": [" + name + "}, " + id + "]}");
        assertTrue(or.contains("\"id\":\"" + dune + "\"") && or.contains("\"id\":\"" + dusk + "\""), or);
        String and = search("{\"type\": \"and\", \"negateCondition\": true, \"artifactFilters\": [" + name + "}, " + id + "]}");
        assertTrue(and.contains("\"id\":\"" + dune + "\"") && and.contains("\"id\":\"" + dusk + "\""), and);
        assertTrue(!search("{\"type\": \"and\", \"artifactFilters\": [" + name + "}, " + id + "]}").contains("\"id\":\"" + dusk + "\""));
    }

    @Test
    public void anAdminKeyManagesGlobalApiKeys() throws Exception {
        String created = call("POST", "publicapi/admin/global-api-keys", APPROVER, "{\"label\": \"Reader\", \"globalPermissions\": {\"admin\": false}}").body();
        String id = created.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"), key = created.replaceAll(".*\"key\":\"([^\"]+)\".*", "$1");
        assertTrue(call("GET", "publicapi/admin/global-api-keys", key, null).body().contains("you are not admin"));
        assertEquals(200, call("PUT", "publicapi/admin/global-api-keys/" + id, APPROVER, created.replace("\"Reader\"", "\"Reader two\"")).statusCode());
        assertTrue(call("GET", "publicapi/admin/global-api-keys/" + id, APPROVER, null).body().contains("\"label\":\"Reader two\""));
        assertEquals(200, call("DELETE", "publicapi/admin/global-api-keys/" + id, APPROVER, null).statusCode());
        assertTrue(call("GET", "publicapi/auth/info", key, null).body().contains("Unknown API Key"));
    }

    @Test
    public void artifactIsExportedAsCsvAndPdf() throws Exception {
        String id = createArtifact("bp.system.business_initiative", "bv.system.default", "Cut costs, fast", "");
        HttpResponse<String> csv = call("GET", "publicapi/artifact/" + id + "/export?exportType=CSV", APPROVER, null);
        assertTrue(csv.body().startsWith("Section,Name,Id,Type,Value\r\n") && csv.body().contains("Item name," + id + ",Item,\"Cut costs, fast\""), csv.body());
        HttpResponse<String> pdf = call("GET", "publicapi/artifact/" + id + "/export?exportType=PDF", APPROVER, null);
        assertTrue(pdf.body().startsWith("%PDF-") && pdf.headers().firstValue("Content-Type").orElse("").equals("application/pdf"), pdf.body());
    }

    @Test
    public void onlyAnApproverSignsOffAStartedStep() throws Exception {
        String id = createArtifact("bp.reviewed", "v1", "Model card", ", \"status\": {\"stepId\": \"review\"}");
        String stored = call("GET", "publicapi/artifact/" + id, APPROVER, null).body();
        String artifact = stored.replaceAll("^\\{\"artifact\":(\\{.*?\"lastModificationRevision\":\\{[^}]*\\}\\}).*", "$1")
                .replace("\"status\":{\"archived\":false}", "\"status\":{\"archived\":false,\"stepId\":\"review\"}")
                .replace("\"review\":{\"status\":\"NOT_STARTED\"", "\"review\":{\"status\":\"ONGOING\"");
        HttpResponse<String> saved = call("PUT", "publicapi/artifact/" + id, APPROVER, artifact);
        assertTrue(saved.body().contains("\"review\":{\"status\":\"ONGOING\""), saved.body());
        String signoff = "publicapi/artifact/" + id + "/workflow/step/review/signoff";
        HttpResponse<String> early = call("POST", signoff + "/add-approval", APPROVER, "{\"status\": \"APPROVED\"}");
        assertTrue(early.body().contains("must be at least waiting for approval"), early.body());
        assertTrue(call("POST", signoff + "/update-status", APPROVER, "{\"targetStatus\": \"WAITING_FOR_APPROVAL\"}").body().contains("\"status\":\"WAITING_FOR_APPROVAL\""));
        HttpResponse<String> other = call("POST", signoff + "/add-approval", OTHER, "{\"status\": \"APPROVED\"}");
        assertTrue(other.body().contains("is not an approver"), other.body());
        HttpResponse<String> approved = call("POST", signoff + "/add-approval", APPROVER, "{\"status\": \"APPROVED\", \"comment\": \"fine\"}");
        assertTrue(approved.body().contains("\"status\":\"APPROVED\""), approved.body());
        assertTrue(call("GET", signoff, OTHER, null).body().contains("\"comment\":\"fine\""));
        assertTrue(search("{\"type\": \"signoff\", \"stepId\": \"review\", \"status\": \"APPROVED\"}").contains("\"id\":\"" + id + "\""));
        assertTrue(search("{\"type\": \"workflow-step\", \"stepId\": \"review\", \"status\": \"ONGOING\"}").contains("\"id\":\"" + id + "\""));
        assertTrue(!search("{\"type\": \"workflow-step\", \"status\": \"NOT_STARTED\"}").contains("\"id\":\"" + id + "\""));
    }
}
