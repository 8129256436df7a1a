/*
 * Tests the Govern jobs for items synced from DSS nodes, with a server child JVM whose main is
 * this class. A test first syncs items through the public API using the admin key as Basic
 * credentials, then runs a job through behindTheCheck, which writes one tab-separated line to the
 * child's standard input and scrapes the matching "RESULT <job> " line from the child's output.
 * Artifact ids and fields are read back with regular expressions over the public API responses.
 * All tests share the database, the child process and the port, and each uses its own node id so
 * their synced items do not collide.
 */
package com.daltetra.gh;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.dss.GovernSettings;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationGovernService;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Governing the DSS items that a DSS node synced into Govern (the UI routes /api/dss/govern, set-visibility,
 * list-related-projects, get-daltetra-sources, get-daltetra-deployment-sources). Without a licence these routes refuse a
 * signed-in user, and that check stays in force; their jobs are run from behind it: the server runs in a child JVM whose
 * main is {@link #main}, which starts GovernServerMain there and, for each line of its standard input, calls the service
 * that the controller calls, as the admin global API key (which the code does not hold to a user profile). The DSS
 * items come in as a DSS node sends them, through the public API. Needs PostgreSQL on 127.0.0.1:5432 (postgres/postgres).
 */
public class DSSIntegrationGovernTest {
    /**
     * Written into public-apikeys.json with admin global permission; call() sends it as the Basic
     * user, and the child's job runner looks it up to build its auth context.
     */
    static final String KEY = "admin-key";
    /**
     * An unclosed JSON prefix: callers close projectSettings and the outer object themselves, e.g.
     * CREATE_PROJECT + "}}" gives a complete settings object with only project settings.
     */
    static final String CREATE_PROJECT = "{\"projectSettings\": {\"type\": \"create\", \"versionId\": \"bv.system.default\"";
    static final HttpClient client = HttpClient.newHttpClient();
    /**
     * A fresh random name each run; stopServer drops it.
     */
    static String database;
    static ChildJvm server;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Hyphens are removed so the name can stand unquoted in the DROP DATABASE statement.
        database = "gov_gd_" + UUID.randomUUID().toString().replace("-", "");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Map<String, String> env = GovernServerMainTest.newDataDir(database, "__initial-setup-home", "init-db");
        Files.writeString(Path.of(env.get("DIP_HOME"), "config/public-apikeys.json"),
                "[{\"id\": \"admin\", \"label\": \"Admin\", \"key\": \"" + KEY + "\", \"globalPermissions\": {\"admin\": true}}]");
        env.put("DKU_GOVERNSERVER_PORT", Integer.toString(port));
        // The child JVM picks up JAVA_TOOL_OPTIONS at startup, so this sets its heap limit.
        env.put("JAVA_TOOL_OPTIONS", "-Xmx1g");
        env.put("DKU_NO_XSRF", "1");
        server = ChildJvm.start(env, DSSIntegrationGovernTest.class.getName());
        // Polls every second; the assertion fails at once if the child died, or after 300 s,
        // building its message from the output only when it fails.
        for (long deadline = System.currentTimeMillis() + 300_000; ; Thread.sleep(1000)) {
            assertTrue(server.process.isAlive() && System.currentTimeMillis() < deadline, () -> "the server did not start:\n" + output());
            try {
                // A 200 here means the server is listening and has accepted the admin key.
                if (call("GET", "publicapi/auth/info", null).statusCode() == 200) break;
            } catch (java.io.IOException e) {
                // not listening yet
            }
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        // server is null when startup failed before the child was created; otherwise it gets 60 s
        // to exit before being killed.
        if (server != null) {
            server.process.destroy();
            if (!server.process.waitFor(60, TimeUnit.SECONDS)) server.process.destroyForcibly();
        }
        // The database is dropped from the postgres maintenance database; WITH (FORCE) ends any
        // connections still open to it.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
    }

    /** The server, then for each line of the standard input a job's name and its arguments (tab separated): prints the result */
    public static void main(String[] args) throws Exception {
        // The server runs on its own thread so that this thread can read jobs; a startup failure
        // exits the JVM with 1, which the parent's liveness check sees.
        new Thread(() -> {
            try {
                GovernServerMain.main(args);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading ends when the parent closes the pipe; System.exit is then needed because the
        // server's threads would keep the JVM alive.
        for (String line; (line = in.readLine()) != null;) {
            // Element 0 is the job name and the rest are its arguments, so arguments must not
            // contain tabs or newlines.
            String[] call = line.split("\t");
            String result;
            try {
                result = JSON.json(call(call));
            } catch (Exception e) {
                // A failure becomes text starting with "failed: " and carrying the messages of its
                // causes, which tests compare word for word.
                result = "failed: " + ExceptionUtils.getMessageWithCauses(e);
            }
            // Newlines are flattened so that each result is a single line, which is how
            // behindTheCheck finds its end.
            System.out.println("RESULT " + call[0] + " " + result.replace('\n', ' '));
        }
        System.exit(0);
    }

    static Object call(String[] call) throws Exception {
        AuthCtx admin;
        // The admin key is looked up inside a read transaction that closes before the job runs;
        // the job opens whatever it needs itself.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            admin = DSSAuthCtx.forAPIKey(SpringUtils.getBean(PublicAPIKeysService.class).getKey(KEY));
        }
        IDSSIntegrationGovernService service = SpringUtils.getBean(IDSSIntegrationGovernService.class);
        // each route's action, as the controller's @GovernAction attaches it
        ActionType action = call[0].equals("govern") ? ActionType.GOVERN_ARTIFACT : call[0].equals("set-visibility") ? ActionType.GOVERN_VISIBILITY_UPDATE : ActionType.UNKNOWN;
        try (GovernActionContext.ContextContainer context = GovernActionContext.attachNewContext(action, admin)) {
            switch (call[0]) {
                case "govern":
                    // After governing, the item's artifact is read again so the result shows the
                    // governed_by link that was just set.
                    service.governArtifact(admin, call[1], JSON.parse(call[2], GovernSettings.class));
                    return SpringUtils.getBean(IArtifactsService.class).getArtifact(admin, call[1]);
                case "set-visibility":
                    service.setArtifactVisibility(admin, call[1], Boolean.parseBoolean(call[2]));
                    return SpringUtils.getBean(IArtifactsService.class).getArtifact(admin, call[1]);
                case "list-related-projects":
                    return service.listRelatedProjects(admin, call[1]);
                case "get-daltetra-sources":
                    return service.getDaltetraSources(admin, call[1]);
                case "get-daltetra-deployment-sources":
                    return service.getDaltetraDeploymentSources(admin, call[1]);
                default:
                    // An unknown job name throws, which main prints as a "failed: " result.
                    throw new IllegalArgumentException("No job " + call[0]);
            }
        }
    }

    @Test
    void aSyncedProjectIsGovernedOnceWithItsBundlesAndItsSourcesAreListed() throws Exception {
        sync("node-a", "{\"bundleId\": \"b1\"}", "");
        String project = artifactId("node-a", "\"type\": \"project\""), bundle = artifactId("node-a", "\"type\": \"bundle\", \"bundleId\": \"b1\"");
        // autoGovernBundles makes governing the project also govern its synced bundle b1 with the
        // given bundleSettings.
        String governed = behindTheCheck("govern", project, CREATE_PROJECT + ", \"autoGovernBundles\": true}, \"bundleSettings\": {\"versionId\": \"bv.system.default\"}}");
        String governProject = governedBy(project), governBundle = governedBy(bundle);
        assertTrue(governed.contains("\"governed_by\":\"" + governProject + "\""), governed);
        assertTrue(fields(governProject).contains("\"daltetra_item\":[\"" + project + "\"]"), fields(governProject));
        assertTrue(fields(governBundle).contains("\"govern_project\":\"" + governProject + "\",\"daltetra_item\":[\"" + bundle + "\"]"), fields(governBundle));
        // Governing an item a second time fails, and the exact message names the existing Govern
        // project.
        assertEquals("failed: Item " + project + " is already governed by " + governProject, behindTheCheck("govern", project, CREATE_PROJECT + "}}"));
        String sources = behindTheCheck("get-daltetra-sources", governProject);
        assertTrue(sources.contains("\"projectSourceArtifactId\":\"" + project + "\",\"daltetraBundlesArtifactsIds\":[\"" + bundle + "\"]"), sources);
        // a signed-in user has no licensed profile: the UI route refuses
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The login response is ignored; the CookieManager keeps its session cookie for the next
        // request.
        browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/api/login?login=admin&password=admin")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        String refused = browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/api/dss/get-daltetra-sources?artifactId=" + governProject)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(refused.contains("does not allow you to read Govern content"), refused);
    }

    @Test
    void aGovernedModelGovernsItsVersionsASyncGovernsNewOnesAndADeletedBundleArchivesItsGovernArtifact() throws Exception {
        sync("node-m", "{\"bundleId\": \"b1\"}", "{\"fullModelVersionId\": \"v1\", \"name\": \"v1\"}");
        String project = artifactId("node-m", "\"type\": \"project\""), model = artifactId("node-m", "\"type\": \"saved-model\", \"savedModelId\": \"sm1\"");
        // the project is governed first, as project settings are given
        behindTheCheck("govern", model, CREATE_PROJECT + "}, \"modelSettings\": {\"versionId\": \"bv.system.default\", \"autoGovernVersions\": true}, "
                + "\"modelVersionSettings\": {\"versionId\": \"bv.system.default\"}}");
        String governProject = governedBy(project), governModel = governedBy(model), version = "\"type\": \"saved-model-version\", \"savedModelId\": \"sm1\", \"fullModelVersionId\": ";
        assertTrue(fields(governModel).contains("\"govern_project\":\"" + governProject + "\""), fields(governModel));
        // artifactId returns the Govern artifact once an item is governed, so v1's Govern artifact
        // is expected to point at the governed model.
        assertTrue(fields(artifactId("node-m", version + "\"v1\"")).contains("\"govern_model\":\"" + governModel + "\""));
        // The second sync adds bundle b2 and version v2; with autoGovernVersions set, v2 is
        // expected to be governed under the same model.
        sync("node-m", "{\"bundleId\": \"b1\"}, {\"bundleId\": \"b2\"}", "{\"fullModelVersionId\": \"v1\", \"name\": \"v1\"}, {\"fullModelVersionId\": \"v2\", \"name\": \"v2\"}");
        assertTrue(fields(artifactId("node-m", version + "\"v2\"")).contains("\"govern_model\":\"" + governModel + "\""));
        String governBundle = artifactId("node-m", "\"type\": \"bundle\", \"bundleId\": \"b2\"");
        assertTrue(fields(governBundle).contains("\"govern_project\":\"" + governProject + "\""), fields(governBundle));
        assertEquals(200, call("POST", "publicapi/dss/delete", "{\"type\": \"bundle\", \"nodeId\": \"node-m\", \"projectKey\": \"P\", \"bundleId\": \"b2\"}").statusCode());
        // After the DSS bundle is deleted, its Govern artifact is archived and its fields are
        // emptied.
        assertEquals("\"status\":{\"archived\":true},\"fields\":{}", fields(governBundle));
    }

    @Test
    void automationCopiesAreRelatedToTheirOriginalAndOnlyItemsWithTheFieldAreHidden() throws Exception {
        sync("node-d", "", "{\"fullModelVersionId\": \"v1\", \"name\": \"v1\"}");
        // Both copies declare node-d's project P as their original through the automation details.
        for (String copy : new String[] {"node-auto1", "node-auto2"}) {
            assertEquals(200, call("POST", "publicapi/dss/project/full-sync", "{\"dssProjectIdentifier\": {\"type\": \"project\", \"nodeId\": \"" + copy + "\", \"projectKey\": \"P\"}, "
                    + "\"name\": \"copy\", \"details\": {\"automation_node\": true, \"original_node_id\": \"node-d\", \"original_project_key\": \"P\"}}").statusCode());
        }
        String design = artifactId("node-d", "\"type\": \"project\""), copy1 = artifactId("node-auto1", "\"type\": \"project\""), copy2 = artifactId("node-auto2", "\"type\": \"project\"");
        behindTheCheck("govern", design, CREATE_PROJECT + "}}");
        String governProject = governedBy(design), existing = "{\"projectSettings\": {\"type\": \"existing\", \"artifactId\": \"";
        // An existing Govern project must be given by its Govern artifact id; the synced DSS
        // project's own artifact is refused.
        assertTrue(behindTheCheck("govern", copy1, existing + design + "\"}}").contains("doesn't reference a Daltetra Govern Project but a bp.system.daltetra_project"));
        behindTheCheck("govern", copy1, existing + governProject + "\"}}");
        // Both synced projects now sit in the Govern project's daltetra_item list, accepted in
        // either order.
        assertTrue(fields(governProject).contains("\"daltetra_item\":[\"" + design + "\",\"" + copy1 + "\"]") || fields(governProject).contains("[\"" + copy1 + "\",\"" + design + "\"]"));
        behindTheCheck("govern", copy2, CREATE_PROJECT + "}}");
        String related = behindTheCheck("list-related-projects", design);
        // Splitting on "artifact": yields three pieces when there are exactly two related entries:
        // the Govern project and copy2's own Govern project.
        assertTrue(related.split("\"artifact\":").length == 3 && related.contains("{\"id\":\"" + governProject + "\"") && related.contains("{\"id\":\"" + governedBy(copy2) + "\""), related);
        assertTrue(behindTheCheck("set-visibility", design, "true").contains("\"hidden_in_governable_items_table\":true"));
        String version = artifactId("node-d", "\"type\": \"saved-model-version\", \"savedModelId\": \"sm1\", \"fullModelVersionId\": \"v1\"");
        // A model version's artifact has no hidden_in_governable_items_table field, so it cannot
        // be hidden.
        assertEquals("failed: The Artifact '" + version + "' does not have a correct 'hidden_in_governable_items_table' field", behindTheCheck("set-visibility", version, "true"));
    }

    @Test
    void theDeploymentsOfAGovernedBundleAreListedWithTheStageOfTheirInfrastructure() throws Exception {
        sync("node-dep", "{\"bundleId\": \"b1\"}", "");
        String bundle = artifactId("node-dep", "\"type\": \"bundle\", \"bundleId\": \"b1\"");
        behindTheCheck("govern", bundle, CREATE_PROJECT + "}, \"bundleSettings\": {\"versionId\": \"bv.system.default\"}}");
        // The same infra identifier is sent both as the infra's own identifier and as the
        // deployment's infra reference.
        String infra = "{\"type\": \"project-deployer-infra\", \"nodeId\": \"node-dep\", \"infraId\": \"prod\"}";
        HttpResponse<String> synced = call("POST", "publicapi/dss/deployer/full-sync", "{\"nodeId\": \"node-dep\", \"projectInfras\": [{\"dssProjectDeployerInfraIdentifier\": "
                + infra + ", \"details\": {\"stage\": \"Production\"}}], \"projectDeployments\": [{\"dssProjectDeployerDeploymentIdentifier\": {\"type\": \"project-deployer-deployment\", "
                + "\"nodeId\": \"node-dep\", \"deploymentId\": \"churn-auto\"}, \"dssProjectDeployerInfraIdentifier\": " + infra + ", \"bundleIdentifier\": {\"type\": \"bundle\", "
                + "\"nodeId\": \"node-dep\", \"projectKey\": \"P\", \"bundleId\": \"b1\"}}]}");
        assertEquals(200, synced.statusCode(), synced.body());
        String deployments = behindTheCheck("get-daltetra-deployment-sources", governedBy(bundle));
        // The deployment is listed under the stage taken from its infra's details.
        assertTrue(deployments.startsWith("{\"deployments\":[{\"stageId\":\"Production\"") && deployments.contains("\"name\":\"churn-auto\""), deployments);
        String project = artifactId("node-dep", "\"type\": \"project\"");
        // Deployments are read from a governed bundle; a synced project's artifact is refused.
        assertTrue(behindTheCheck("get-daltetra-deployment-sources", project).startsWith("failed: Invalid artifact to get deployments from"));
    }

    /**
     * Any exception is turned into text so that this can serve in assertion message suppliers.
     */
    static String output() {
        try {
            return server.output();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Basic credentials are KEY as user with an empty password; the JSON content type is sent even
     * when there is no body.
     */
    static HttpResponse<String> call(String method, String path, String json) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/" + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((KEY + ":").getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Calls a job of {@link #call} in the server's JVM and returns the result it prints ("failed: ..." when it threw) */
    static synchronized String behindTheCheck(String... call) throws Exception {
        // Including the job name means that results of other jobs are not counted.
        String prefix = "RESULT " + call[0] + " ";
        // Counts earlier results for this job before writing; the -1 limit keeps trailing empty
        // pieces, so with none printed yet the count is 1.
        int before = output().split(prefix, -1).length;
        // synchronized keeps two callers from interleaving their lines on the shared stdin or
        // taking each other's result.
        OutputStream stdin = server.process.getOutputStream();
        stdin.write((String.join("\t", call) + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        for (long deadline = System.currentTimeMillis() + 300_000; ; Thread.sleep(500)) {
            String[] results = output().split(prefix, -1);
            // the result counts once its whole line is written
            if (results.length > before && results[results.length - 1].contains("\n")) return results[results.length - 1].split("\n")[0];
            assertTrue(System.currentTimeMillis() < deadline, () -> "no result of " + call[0] + ":\n" + output());
        }
    }

    /** A full sync of a DSS project with a dataset, the given bundles and a saved model with the given versions, as a DSS node sends it */
    static void sync(String node, String bundles, String versions) throws Exception {
        // bundles and versions are comma-joined JSON objects pasted into the arrays; "" gives an
        // empty array.
        HttpResponse<String> synced = call("POST", "publicapi/dss/project/full-sync", "{\"dssProjectIdentifier\": {\"type\": \"project\", \"nodeId\": \"" + node
                + "\", \"projectKey\": \"P\"}, \"name\": \"" + node + "\", \"datasets\": [{\"datasetName\": \"customers\"}], \"bundles\": [" + bundles
                + "], \"savedModels\": [{\"savedModelId\": \"sm1\", \"name\": \"Model\", \"savedModelVersions\": [" + versions + "]}]}");
        assertEquals(200, synced.statusCode(), synced.body());
    }

    /** The artifact of a synced DSS item of project P (its "type" and identifying fields given), its Govern artifact once it is governed */
    static String artifactId(String node, String item) throws Exception {
        // The key is spelled dssItemItentifiers as the route expects; the item must already be
        // synced, or the assertion fails.
        String status = call("POST", "publicapi/dss/governance-status", "{\"dssItemItentifiers\": [{\"nodeId\": \"" + node + "\", \"projectKey\": \"P\", " + item + "}]}").body();
        assertTrue(status.contains("\"synced\":true"), status);
        // The greedy .* takes the last governArtifactId in the body; if there is none, the whole
        // body is returned unchanged.
        return status.replaceAll(".*\"governArtifactId\":\"([^\"]+)\".*", "$1");
    }

    static String fields(String artifactId) throws Exception {
        String read = call("GET", "publicapi/artifact/" + artifactId, null).body();
        // Keeps only the first status object and the first fields object, joined by a comma; [^}]*
        // stops at the first closing brace, so a nested object is cut short.
        return read.replaceAll(".*?(\"status\":\\{[^}]*}).*?(\"fields\":\\{[^}]*}).*", "$1,$2");
    }

    static String governedBy(String artifactId) throws Exception {
        // Extracts governed_by from those fields; if it is absent, the fields text is returned
        // unchanged.
        return fields(artifactId).replaceAll(".*\"governed_by\":\"([^\"]+)\".*", "$1");
    }
}
