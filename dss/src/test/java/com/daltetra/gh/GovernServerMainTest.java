/*
 * Runs end-to-end tests against one Govern server in a child JVM, which all tests share:
 * startServer makes a fresh PostgreSQL database, seeds it and starts the server, and stopServer
 * stops the server and drops that database and the one the reload test makes. The tests drive the
 * server over HTTP through call, form and signIn, and check status codes and substrings of the
 * JSON bodies. A request with an API key authenticates as that key. A request without one relies
 * on the session cookie that the shared client kept from an earlier api/login in the same test.
 * Since the server and database are shared, each test creates the artifacts it checks and finds
 * them by the ids returned.
 */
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

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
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
    /**
     * Maintenance database used only to create and drop the per-run test databases, since a
     * database cannot be created or dropped while connected to it.
     */
    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    /**
     * Raw key values sent as Basic credentials; they match the "key" entries that startServer
     * writes to public-apikeys.json under the ids approver, other and reader.
     */
    private static final String APPROVER = "approver-key", OTHER = "other-key", READER = "reader-key";
    /**
     * Unique per run and shared by startServer, reloadDbLoadsADumpIntoANewDatabaseOnly (which
     * appends "_reloaded") and stopServer, which drops both names.
     */
    private static String database;
    /**
     * Stays null if startServer fails before the child JVM is launched; stopServer checks for
     * that.
     */
    private static ChildJvm server;
    /**
     * The server's HTTP port. call, form, signIn and the DSS-node test build every URL from it.
     */
    private static int port;
    /**
     * The cookie handler makes this client keep the session from any api/login call. Every later
     * call with a null key reuses that session, and the cookie stays across tests because the
     * client is static.
     */
    private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Runs once before all tests. The server must answer an authenticated request before any test
     * starts, otherwise the tests would see connection errors.
     */
    @BeforeAll
    public static void startServer() throws Exception {
        // The hyphens are removed so that the lowercase hex UUID plus underscores forms a valid
        // unquoted SQL identifier. CREATE DATABASE and DROP DATABASE concatenate it without
        // quoting.
        database = "gh_server_test_" + UUID.randomUUID().toString().replace("-", "");
        // Binding port 0 lets the operating system pick a free port. The socket is closed straight
        // away so the server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Creates the database and runs "__initial-setup-home" and then "init-db" against it. The
        // tables exist before the seeding below, and the returned environment is reused to start
        // the server.
        Map<String, String> env = newDataDir(database, "__initial-setup-home", "init-db");
        Path dipHome = Path.of(env.get("DIP_HOME"));
        // The approver and other keys both have admin rights, but only the id "approver" is named
        // as a sign-off approver below. This lets onlyAnApproverSignsOffAStartedStep refuse the
        // other key. The reader key has no admin right, and the admin-only routes refuse it.
        Files.writeString(dipHome.resolve("config/public-apikeys.json"), "[{\"id\": \"approver\", \"label\": \"Approver\", \"key\": \"" + APPROVER
                + "\", \"globalPermissions\": {\"admin\": true}}, {\"id\": \"other\", \"label\": \"Other\", \"key\": \"" + OTHER + "\", \"globalPermissions\": {\"admin\": true}}, "
                + "{\"id\": \"reader\", \"label\": \"Reader\", \"key\": \"" + READER + "\", \"globalPermissions\": {\"admin\": false}}]");
        // Id objects spliced into several rows. v1 of bp.reviewed gets an ACTIVE trace, a "review"
        // step and the sign-off configuration. v2 only gets a DRAFT trace, which
        // noArtifactOnADraftBlueprintVersion relies on.
        String version = "{\"blueprintId\": \"bp.reviewed\", \"versionId\": \"v1\"}", draft = "{\"blueprintId\": \"bp.reviewed\", \"versionId\": \"v2\"}";
        // Seeds straight into the tables init-db created. The bp.hooked version carries a
        // CREATE-phase Python hook that raises for the name "refused" and otherwise upper-cases
        // the name. The ac.plugin.tools.greet action builds "Hello " plus params['who'], which
        // aPluginActionRunsItsScriptInThePythonKernel checks.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "postgres")) {
            // Each row holds one SQL statement and one JSON string. The two bp.migrated rows with
            // two placeholders insert a pair: the same string is bound twice, and the second copy
            // goes through replace(…, 'one', 'two'). So "bv.one" named "one" also yields "bv.two"
            // named "two", the pair the migration-path test uses.
            String[][] rows = {
                {"INSERT INTO blueprints(blueprint_json) VALUES (?::jsonb)", "{\"id\": \"bp.reviewed\", \"name\": \"Reviewed item\"}"},
                {"INSERT INTO blueprint_versions(blueprint_version_json) VALUES (?::jsonb)", "{\"id\": " + version + ", \"name\": \"V1\", "
                        + "\"workflowDefinition\": {\"stepDefinitions\": [{\"id\": \"review\", \"name\": \"Review\"}]}, \"uiDefinition\": {\"uiStepDefinitions\": {\"review\": {}}}}"},
                {"INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES (?::jsonb)", "{\"status\": \"ACTIVE\", \"blueprintVersionId\": " + version + "}"},
                {"INSERT INTO custom_pages(custom_page_json) VALUES (?::jsonb)", "{\"type\": \"custom-html\", \"id\": \"cp.churn_board\", \"name\": \"Churn board\", \"visible\": true}"},
                {"INSERT INTO blueprint_versions(blueprint_version_json) VALUES (?::jsonb)", "{\"id\": " + draft + ", \"name\": \"V2\"}"},
                {"INSERT INTO instance_actions(instance_action_json) VALUES (?::jsonb)", "{\"id\": \"ac.notify\", \"name\": \"Notify\", \"script\": \"print(1)\"}"},
                {"INSERT INTO instance_actions(instance_action_json) VALUES (?::jsonb)", "{\"id\": \"ac.plugin.tools.greet\", \"name\": \"Greet\", \"script\": \"message = 'Hello ' + params['who']\"}"},
                {"INSERT INTO blueprints(blueprint_json) VALUES (?::jsonb)", "{\"id\": \"bp.hooked\", \"name\": \"Hooked\"}"},
                {"INSERT INTO blueprint_versions(blueprint_version_json) VALUES (?::jsonb)", "{\"id\": {\"blueprintId\": \"bp.hooked\", \"versionId\": \"v1\"}, \"name\": \"V1\", "
                        + "\"logicalHookList\": [{\"name\": \"upper\", \"phases\": [\"CREATE\"], \"script\": \"if artifact['name'] == 'refused':\\n    raise ValueError('this name is refused')"
                        + "\\nartifact['name'] = artifact['name'].upper()\"}]}"},
                {"INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES (?::jsonb)", "{\"status\": \"ACTIVE\", \"blueprintVersionId\": {\"blueprintId\": \"bp.hooked\", \"versionId\": \"v1\"}}"},
                {"INSERT INTO blueprints(blueprint_json) VALUES (?::jsonb)", "{\"id\": \"bp.migrated\", \"name\": \"Migrated item\"}"},
                {"INSERT INTO blueprint_versions(blueprint_version_json) VALUES (?::jsonb), (replace(?, 'one', 'two')::jsonb)", "{\"id\": {\"blueprintId\": \"bp.migrated\", \"versionId\": \"bv.one\"}, \"name\": \"one\"}"},
                {"INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES (?::jsonb), (replace(?, 'one', 'two')::jsonb)",
                        "{\"status\": \"DRAFT\", \"blueprintVersionId\": {\"blueprintId\": \"bp.migrated\", \"versionId\": \"bv.one\"}}"},
                {"INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES (?::jsonb)", "{\"status\": \"DRAFT\", \"blueprintVersionId\": " + draft + "}"},
                {"INSERT INTO blueprint_version_signoff_configurations(blueprint_version_signoff_configurations_json) VALUES (?::jsonb)",
                        "{\"blueprintVersionId\": " + version + ", \"signoffConfigurationHolders\": [{\"stepId\": \"review\", \"signoffConfiguration\": {\"id\": "
                        + "{\"blueprintVersionId\": " + version + ", \"stepId\": \"review\"}, \"title\": \"Review\", \"approvers\": "
                        + "[{\"usersContainer\": {\"type\": \"global-api-key\", \"globalAPIKeyId\": \"approver\"}}]}}]}"}};
            // Statements run in array order, so blueprints exist before the versions, traces and
            // sign-off rows that name them.
            for (String[] row : rows) {
                try (PreparedStatement ps = c.prepareStatement(row[0])) {
                    // The placeholder count comes from the statement's parameter metadata, and
                    // each placeholder gets the same JSON. A one-placeholder row inserts one row;
                    // a two-placeholder row inserts the pair described above.
                    for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++) ps.setString(i, row[1]);
                    ps.executeUpdate();
                }
            }
        }
        // These entries are added to the map that newDataDir returned, which is why that method
        // builds a mutable HashMap.
        env.put("DKU_GOVERNSERVER_PORT", Integer.toString(port));
        env.put("JAVA_TOOL_OPTIONS", "-Xmx1g");
        env.put("DKU_NO_XSRF", "1");
        env.put("DKUPYTHONBIN", "/usr/bin/python3");
        // The path resolves three levels above DKUINSTALLDIR. With DKUINSTALLDIR at
        // ROOT/003_com/src/main, normalize() gives ROOT/stubs/src/main/python.
        env.put("PYTHONPATH", Path.of(env.get("DKUINSTALLDIR"), "../../../stubs/src/main/python").normalize().toString());
        server = ChildJvm.start(env, "com.daltetra.gh.GovernServerMain");
        // The server gets up to 300 000 ms to come up, polled once a second.
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            // Checked on every round so that a server that exits early fails at once with its
            // output, instead of waiting out the deadline.
            assertTrue(server.process.isAlive(), () -> "the server stopped:\n" + output());
            try {
                // The loop only ends on a 200 for an authenticated request. Any other status also
                // leads to another round until the deadline.
                if (call("GET", "publicapi/auth/info", APPROVER, null).statusCode() == 200) break;
            } catch (java.io.IOException e) {
                // not listening yet
            }
            // Reached after a refused connection or a non-200 answer. Past the deadline the test
            // setup fails and shows the server output.
            assertTrue(System.currentTimeMillis() < deadline, () -> "no answer:\n" + output());
            Thread.sleep(1000);
        }
    }

    /** A new data dir on a new database, as the README makes it, then the given Govern commands run on it. */
    static Map<String, String> newDataDir(String db, String... commands) throws Exception {
        // Each call gets its own temporary data dir, so the reload test's second data dir never
        // shares files with the server's.
        Path dipHome = Files.createTempDirectory("govern-server");
        Files.createDirectories(dipHome.resolve("config"));
        // Points the data dir at the given database with the same postgres credentials the test
        // uses on its own connections.
        Files.writeString(dipHome.resolve("config/dip.properties"), "psql.jdbc.url=jdbc:postgresql://127.0.0.1:5432/" + db
                + "\npsql.jdbc.user=postgres\npsql.jdbc.password=postgres\n");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = govern\n");
        Files.writeString(dipHome.resolve("dss-version.json"), "{\"product_version\": \"15.1.0\", \"conf_version\": \"15100\"}");
        // Walks up from the working directory until it reaches a directory holding 003_com. If no
        // ancestor has one, getParent returns null at the filesystem root and the next resolve
        // throws a NullPointerException.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) {
            root = root.getParent();
        }
        // Copied into a HashMap because Map.of is immutable and callers add entries. DKUINSTALLDIR
        // is ROOT/003_com/src/main.
        Map<String, String> env = new HashMap<>(Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString()));
        try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement st = c.createStatement()) {
            // The database must exist before the CLI commands run, since dip.properties already
            // names it.
            st.execute("CREATE DATABASE " + db);
        }
        for (String command : commands) {
            // The commands run one at a time in the order given. The returned child has finished,
            // since exitValue is read next.
            ChildJvm cli = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", command);
            // The CLI output becomes the failure message, so a failing setup command shows why it
            // failed.
            assertEquals(0, cli.process.exitValue(), cli.output());
        }
        return env;
    }

    /**
     * Runs even when some tests failed, so the server process and both databases do not outlive
     * the run.
     */
    @AfterAll
    public static void stopServer() throws Exception {
        if (server != null) {
            // destroy asks the process to end. If it has not exited within 60 seconds,
            // destroyForcibly kills it.
            server.process.destroy();
            if (!server.process.waitFor(60, TimeUnit.SECONDS)) server.process.destroyForcibly();
        }
        try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", "postgres"); Statement st = c.createStatement()) {
            // IF EXISTS covers a setup that failed before CREATE DATABASE. WITH (FORCE) ends any
            // connections still open, such as a server that did not exit.
            st.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            // This database exists only if the reload test ran far enough, hence IF EXISTS.
            st.execute("DROP DATABASE IF EXISTS " + database + "_reloaded WITH (FORCE)");
        }
    }

    /**
     * Builds assertion messages. Any exception from reading the output becomes its text, so
     * building a message cannot itself throw.
     */
    private static String output() {
        try {
            return server.output();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Sends every request of the tests under /dip/ on the chosen port through the shared cookie
     * client. A null json sends no body with a form content type. A key is sent as Basic
     * credentials with an empty password: "approver-key" becomes the Base64 of "approver-key:". A
     * null key sends no Authorization header, so the cookie session applies.
     */
    private static HttpResponse<String> call(String method, String path, String apiKey, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/" + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", json == null ? "application/x-www-form-urlencoded" : "application/json");
        if (apiKey != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Creates an artifact as the approver key and returns its id. status is a raw JSON fragment
     * spliced after "fields": either "" or one starting with a comma, such as ", \"status\":
     * {\"stepId\": \"review\"}". The leading greedy .* makes the regex take the last "artifactId"
     * in the body. With no match, replaceAll returns the whole body unchanged.
     */
    private static String createArtifact(String blueprintId, String versionId, String name, String status) throws Exception {
        HttpResponse<String> created = call("POST", "publicapi/artifacts", APPROVER, "{\"blueprintVersionId\": {\"blueprintId\": \"" + blueprintId
                + "\", \"versionId\": \"" + versionId + "\"}, \"name\": \"" + name + "\", \"fields\": {}" + status + "}");
        assertEquals(200, created.statusCode(), created.body());
        return created.body().replaceAll(".*\"artifactId\":\"([^\"]+)\".*", "$1");
    }

    /**
     * A wrong password gives 401 and the right one 200, and the latter leaves a session cookie on
     * the shared client. The next two calls send no key and run as that session. Listing
     * blueprints as the signed-in admin still hits the licence refusal.
     */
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

    /**
     * An unknown key is refused with an error status. The approver key lists both a system
     * blueprint and the bp.reviewed seeded in startServer, and bp.reviewed's versions show v1 with
     * its "review" step.
     */
    @Test
    public void publicApiRefusesAnUnknownKeyAndListsBlueprintsAndTheirVersions() throws Exception {
        HttpResponse<String> unknown = call("GET", "publicapi/blueprints", "no-such-key", null);
        assertTrue(unknown.statusCode() >= 400 && unknown.body().contains("Unknown API Key"), unknown.body());
        HttpResponse<String> blueprints = call("GET", "publicapi/blueprints", APPROVER, null);
        assertTrue(blueprints.body().contains("\"bp.system.govern_project\"") && blueprints.body().contains("\"bp.reviewed\""), blueprints.body());
        HttpResponse<String> versions = call("GET", "publicapi/blueprint/bp.reviewed/versions", APPROVER, null);
        assertTrue(versions.body().contains("\"versionId\":\"v1\"") && versions.body().contains("\"id\":\"review\""), versions.body());
    }

    /**
     * The CONTAINS filter on "churn" must return "Lower churn" but not "Raise margin", which was
     * created in the same test. Matching by id keeps the check independent of artifacts left by
     * other tests.
     */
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

    /**
     * Wraps one filter object in an artifactFilters array, runs the search as the approver key and
     * returns the raw body.
     */
    private static String search(String filter) throws Exception {
        return call("POST", "publicapi/artifacts/search", APPROVER, "{\"artifactFilters\": [" + filter + "]}").body();
    }

    /**
     * name is left without its closing brace so that options can be appended before closing it. By
     * default "DUNE" with START_WITH matches "Dune review" and not "Dusk review"; with
     * caseSensitive true it matches neither. The OR of name and id returns both. Neither artifact
     * passes both parts, so the negated AND also returns both. The plain AND excludes dusk, whose
     * name fails.
     */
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
        // A key created by the API comes back with both its id and its generated key value. Both
        // are pulled out with greedy regexes, which take the last occurrence of each field.
        String created = call("POST", "publicapi/admin/global-api-keys", APPROVER, "{\"label\": \"Reader\", \"globalPermissions\": {\"admin\": false}}").body();
        String id = created.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"), key = created.replaceAll(".*\"key\":\"([^\"]+)\".*", "$1");
        // The new key has admin false, so it can authenticate but is refused on the admin key
        // routes.
        assertTrue(call("GET", "publicapi/admin/global-api-keys", key, null).body().contains("you are not admin"));
        // The PUT sends the whole created body back with only the label changed from "Reader" to
        // "Reader two". The GET after it shows the label was stored.
        assertEquals(200, call("PUT", "publicapi/admin/global-api-keys/" + id, APPROVER, created.replace("\"Reader\"", "\"Reader two\"")).statusCode());
        assertTrue(call("GET", "publicapi/admin/global-api-keys/" + id, APPROVER, null).body().contains("\"label\":\"Reader two\""));
        assertEquals(200, call("DELETE", "publicapi/admin/global-api-keys/" + id, APPROVER, null).statusCode());
        // After deletion the key's own value is no longer recognised at all.
        assertTrue(call("GET", "publicapi/auth/info", key, null).body().contains("Unknown API Key"));
    }

    @Test
    public void artifactIsExportedAsCsvAndPdf() throws Exception {
        String id = createArtifact("bp.system.business_initiative", "bv.system.default", "Cut costs, fast", "");
        HttpResponse<String> csv = call("GET", "publicapi/artifact/" + id + "/export?exportType=CSV", APPROVER, null);
        // The header row ends in CRLF. The name holds a comma, so the CSV writes it in double
        // quotes: "Cut costs, fast".
        assertTrue(csv.body().startsWith("Section,Name,Id,Type,Value\r\n") && csv.body().contains("Item name," + id + ",Item,\"Cut costs, fast\""), csv.body());
        HttpResponse<String> pdf = call("GET", "publicapi/artifact/" + id + "/export?exportType=PDF", APPROVER, null);
        // The body is read as a string here, which is enough to check the "%PDF-" prefix. The next
        // test reads it as bytes to parse it.
        assertTrue(pdf.body().startsWith("%PDF-") && pdf.headers().firstValue("Content-Type").orElse("").equals("application/pdf"), pdf.body());
    }

    @Test
    public void aPdfExportKeepsTheEuroSign() throws Exception {
        String id = createArtifact("bp.system.business_initiative", "bv.system.default", "Cost in \\u20ac", "");
        HttpRequest export = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/publicapi/artifact/" + id + "/export?exportType=PDF"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((APPROVER + ":").getBytes(StandardCharsets.UTF_8))).build();
        // The PDF is fetched as bytes because it is binary, then PDFBox extracts its text to check
        // that the euro sign survived the export.
        try (PDDocument pdf = Loader.loadPDF(client.send(export, HttpResponse.BodyHandlers.ofByteArray()).body())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Cost in \u20ac"), text);
        }
    }

    /**
     * The artifact is created at the "review" step but the step starts NOT_STARTED. The lazy .*?
     * in the regex keeps only the "artifact" object, ending at the first lastModificationRevision
     * object. The two replaces set the step as current and mark it ONGOING before the artifact is
     * saved back. The sign-off then goes through three checks: approval is refused while the step
     * is not yet waiting, it is refused for the "other" key, and it succeeds for "approver".
     */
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
        // The "other" key cannot approve but can still read the sign-off and the approver's
        // comment.
        assertTrue(call("GET", signoff, OTHER, null).body().contains("\"comment\":\"fine\""));
        assertTrue(search("{\"type\": \"signoff\", \"stepId\": \"review\", \"status\": \"APPROVED\"}").contains("\"id\":\"" + id + "\""));
        // Both the sign-off status and the step status are searchable. The step stays ONGOING
        // after approval, and the NOT_STARTED search no longer returns the artifact.
        assertTrue(search("{\"type\": \"workflow-step\", \"stepId\": \"review\", \"status\": \"ONGOING\"}").contains("\"id\":\"" + id + "\""));
        assertTrue(!search("{\"type\": \"workflow-step\", \"status\": \"NOT_STARTED\"}").contains("\"id\":\"" + id + "\""));
    }

    @Test
    public void anAdminKeyManagesRolesAndTheirBlueprintPermissions() throws Exception {
        // The role id is the given identifier with the "ro." prefix, so "reviewer" becomes
        // ro.reviewer. A second create of the same name is refused, and so is "bad.id", which
        // holds a dot.
        HttpResponse<String> created = call("POST", "publicapi/admin/roles?newIdentifier=reviewer", APPROVER, "{}");
        assertTrue(created.body().contains("\"id\":\"ro.reviewer\""), created.body());
        // Listing roles on the non-admin route works for the reader key, while creating one on the
        // admin route is refused below.
        assertTrue(call("GET", "publicapi/roles", READER, null).body().contains("\"id\":\"ro.reviewer\""));
        assertTrue(call("POST", "publicapi/admin/roles?newIdentifier=reviewer", APPROVER, "{}").body().contains("Role ID already exists"));
        assertTrue(call("POST", "publicapi/admin/roles?newIdentifier=bad.id", APPROVER, "{}").body().contains("Invalid role ID"));
        HttpResponse<String> refused = call("POST", "publicapi/admin/roles?newIdentifier=writer", READER, "{}");
        assertTrue(refused.body().contains("you are not admin"), refused.body());
        // "ROLE" is a template token. Replacing it gives ro.nobody, which is refused as unknown,
        // or ro.reviewer, which is accepted.
        String permissions = "{\"blueprintId\": \"bp.system.govern_bundle\", \"rolePermissions\": {\"ro.ROLE\": {\"artifactPermissionsItem\": {\"write\": true}}}}";
        HttpResponse<String> unknownRole = call("POST", "publicapi/admin/blueprint-permissions", APPROVER, permissions.replace("ROLE", "nobody"));
        assertTrue(unknownRole.body().contains("Role does not exist: ro.nobody"), unknownRole.body());
        assertEquals(200, call("POST", "publicapi/admin/blueprint-permissions", APPROVER, permissions.replace("ROLE", "reviewer")).statusCode());
        // Deleting a role takes it out of the blueprints' permissions
        assertEquals(200, call("DELETE", "publicapi/admin/role/ro.reviewer", APPROVER, null).statusCode());
        assertTrue(!call("GET", "publicapi/admin/roles", APPROVER, null).body().contains("ro.reviewer"));
        // After the role is deleted, the bundle blueprint's permissions come back with an empty
        // rolePermissions map.
        HttpResponse<String> cleaned = call("GET", "publicapi/admin/blueprint-permissions/bp.system.govern_bundle", APPROVER, null);
        assertTrue(cleaned.body().contains("\"rolePermissions\":{}"), cleaned.body());
    }

    @Test
    public void defaultBlueprintPermissionsNamingAnUnknownRoleAreRefused() throws Exception {
        // The same unknown-role check applies to the default blueprint permissions that a PUT
        // sets.
        HttpResponse<String> refused = call("PUT", "publicapi/admin/blueprint-permissions/default", APPROVER,
                "{\"rolePermissions\": {\"ro.nobody\": {\"artifactPermissionsItem\": {\"write\": true}}}}");
        assertTrue(refused.body().contains("Role does not exist: ro.nobody"), refused.body());
    }

    /**
     * Uses a new client without a cookie handler, so signing in here never replaces the shared
     * client's session. Only the status is returned: 200 for success, 401 for a bad or disabled
     * login.
     */
    private static int signIn(String login, String password) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/api/login?login=" + login + "&password=" + password))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    public void anAdminKeyManagesUsersWhoThenSignIn() throws Exception {
        // The JSON is left open so that each call can close it with either a password or an
        // "enabled" flag.
        String user = "{\"login\": \"alice\", \"displayName\": \"Alice\", \"sourceType\": \"LOCAL\", \"groups\": [\"administrators\"]";
        assertTrue(call("POST", "publicapi/admin/users", READER, user + ", \"password\": \"alice-pw\"}").body().contains("you are not admin"));
        HttpResponse<String> created = call("POST", "publicapi/admin/users", APPROVER, user + ", \"password\": \"alice-pw\"}");
        // Creating a user through the public API returns 201, not the 200 the other creates
        // return.
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(call("GET", "publicapi/admin/users/alice", APPROVER, null).body().contains("\"displayName\":\"Alice\""));
        assertEquals(200, signIn("alice", "alice-pw"));
        // The PUT sends the user without a password and with enabled false. Sign-in with the
        // still-valid password then gets 401.
        assertEquals(200, call("PUT", "publicapi/admin/users/alice", APPROVER, user + ", \"enabled\": false}").statusCode());
        assertEquals(401, signIn("alice", "alice-pw"));
        assertEquals(200, call("DELETE", "publicapi/admin/users/alice", APPROVER, null).statusCode());
        HttpResponse<String> gone = call("GET", "publicapi/admin/users/alice", APPROVER, null);
        assertTrue(gone.body().contains("NotFoundException"), gone.body());
    }

    @Test
    public void noArtifactOnADraftBlueprintVersion() throws Exception {
        // v2 of bp.reviewed has only a DRAFT trace, seeded in startServer, so no artifact can be
        // created on it.
        HttpResponse<String> refused = call("POST", "publicapi/artifacts", APPROVER, "{\"blueprintVersionId\": {\"blueprintId\": \"bp.reviewed\", \"versionId\": \"v2\"}, \"name\": \"Early\", \"fields\": {}}");
        assertTrue(refused.body().contains("Cannot create an artifact on a draft blueprint version"), refused.body());
    }

    @Test
    public void reloadDbLoadsADumpIntoANewDatabaseOnly() throws Exception {
        String id = createArtifact("bp.system.business_initiative", "bv.system.default", "Kept in the dump", "");
        // The dump as psql's \copy writes it: TABLE.csv and SEQUENCE.csv with a header line
        Path dump = Files.createTempDirectory("govern-dump");
        // Dumps every base table and every sequence of the public schema of the live test
        // database, one CSV file each, with a header line.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "postgres")) {
            org.postgresql.copy.CopyManager copy = c.unwrap(org.postgresql.PGConnection.class).getCopyAPI();
            // The first query returns one column, so the column count picks table_name both as the
            // file name and as the COPY target. The second returns two columns. For a sequence
            // "s", column 2 names the file s.csv and column 1 gives "(SELECT * FROM s)", which
            // makes COPY read the sequence's row through a query.
            for (String query : new String[] {"SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' AND table_type = 'BASE TABLE'",
                    "SELECT '(SELECT * FROM ' || sequence_name || ')', sequence_name FROM information_schema.sequences WHERE sequence_schema = 'public'"}) {
                try (Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        try (java.io.Writer out = Files.newBufferedWriter(dump.resolve(rs.getString(rs.getMetaData().getColumnCount()) + ".csv"))) {
                            copy.copyOut("COPY " + rs.getString(1) + " TO STDOUT WITH (FORMAT csv, HEADER)", out);
                        }
                    }
                }
            }
        }
        // Only "__initial-setup-home" is run, without init-db, so the reload starts on an empty
        // database whose schema version is none.
        Map<String, String> env = newDataDir(database + "_reloaded", "__initial-setup-home");
        ChildJvm reload = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", "__reload-db", "-s", dump.toString());
        assertEquals(0, reload.process.exitValue(), reload.output());
        // A single query returns two values: the dumped artifact's name, and the flag the reload
        // records in govern_configuration.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database + "_reloaded", "postgres", "postgres");
                Statement st = c.createStatement();
                java.sql.ResultSet rs = st.executeQuery("SELECT (SELECT artifact_json->>'name' FROM artifacts WHERE artifact_id = '" + id + "'), "
                        + "(SELECT configuration_item_json->>'databaseImportedFromDiagnosis' FROM govern_configuration WHERE configuration_item_id = 'dku-internal-settings')")) {
            rs.next();
            assertEquals("Kept in the dump", rs.getString(1));
            assertEquals("true", rs.getString(2));
        }
        // A second reload into the now-filled database must fail, because its schema version is no
        // longer none.
        ChildJvm again = ChildJvm.run(null, env, 300, "com.daltetra.gh.cli.GovernCLI", "__reload-db", "-s", dump.toString());
        assertTrue(again.process.exitValue() != 0 && again.output().contains("The schema version is not none"), again.output());
    }

    @Test
    public void customPagesAreListedAndExportedWithTemplatedIds() throws Exception {
        HttpResponse<String> pages = call("GET", "publicapi/admin/custom-pages", APPROVER, null);
        // Both the built-in home page and the cp.churn_board page seeded in startServer are
        // listed.
        assertTrue(pages.body().contains("\"id\":\"cp.system.home\"") && pages.body().contains("\"id\":\"cp.churn_board\""), pages.body());
        // Designing custom pages needs the licence
        HttpResponse<String> refused = call("POST", "publicapi/admin/custom-pages?newIdentifier=other_board", APPROVER, "{\"type\": \"custom-html\", \"name\": \"Other\"}");
        assertTrue(refused.body().contains("does not allow you to use the Govern blueprint designer"), refused.body());
        // The admin login leaves a session on the shared client, so the key-less export call below
        // runs as that user.
        assertEquals(200, call("POST", "api/login?login=admin&password=admin", null, null).statusCode());
        HttpResponse<String> export = call("POST", "api/admin/custom-pages/export?customPageIds="
                + java.net.URLEncoder.encode("[\"cp.churn_board\", \"cp.system.home\"]", StandardCharsets.UTF_8), null, null);
        // The export turns the id of the non-system page into the ${SOURCE} template, while the
        // system page keeps its plain id.
        assertTrue(export.body().contains("\"id\":\"cp.${SOURCE}.churn_board\"") && export.body().contains("\"id\":\"cp.system.home\""), export.body());
    }

    /** A form POST to the UI routes, with the client's own session cookies. */
    private static HttpResponse<String> form(HttpClient session, String path, String... namesAndValues) throws Exception {
        // Takes names and values in pairs and joins them as an urlencoded form body. Only values
        // are encoded, and an odd number of arguments throws ArrayIndexOutOfBoundsException on the
        // missing value. With no pairs the body is empty.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(java.net.URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return session.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/" + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void anAdminManagesUsersInTheUiAndAUserChangesTheirPassword() throws Exception {
        // Two clients with separate cookie handlers, so the admin and the user carol each keep
        // their own session, apart from the shared client.
        HttpClient admin = HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), carol = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(200, form(admin, "api/login", "login", "admin", "password", "admin").statusCode());
        HttpResponse<String> created = form(admin, "api/admin/users/create", "user", "{\"login\": \"carol\", \"password\": \"carol-pw\", \"displayName\": \"Carol\", \"sourceType\": \"LOCAL\", \"groups\": []}");
        assertEquals(200, created.statusCode(), created.body());
        assertEquals(200, form(carol, "api/login", "login", "carol", "password", "carol-pw").statusCode());
        HttpResponse<String> refused = form(carol, "api/admin/users/list");
        assertTrue(refused.body().contains("You are not admin"), refused.body());
        // Changing one's own password needs the old one. Afterwards only the new password signs
        // in.
        HttpResponse<String> edited = form(carol, "api/myprofile/edit", "user", "{\"login\": \"carol\", \"displayName\": \"Carol\", \"oldPassword\": \"carol-pw\", \"password\": \"carol-pw2\"}");
        assertEquals(200, edited.statusCode(), edited.body());
        assertEquals(401, signIn("carol", "carol-pw"));
        assertEquals(200, signIn("carol", "carol-pw2"));
        // logins is a JSON array. Disabling makes even the current password fail with 401.
        assertEquals(200, form(admin, "api/admin/users/enable-or-disable", "logins", "[\"carol\"]", "enable", "false").statusCode());
        assertEquals(401, signIn("carol", "carol-pw2"));
        assertEquals(200, form(admin, "api/admin/users/delete", "logins", "[\"carol\"]").statusCode());
        HttpResponse<String> users = form(admin, "api/admin/users/list");
        // The list, after the delete, must still hold admin and no longer any trace of carol.
        assertTrue(users.body().contains("\"login\":\"admin\"") && !users.body().contains("carol"), users.body());
    }

    /**
     * Used for JSON values passed in query strings, where braces, quotes and spaces must be
     * percent-encoded.
     */
    private static String enc(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    public void anInstanceActionIsExportedWithATemplatedIdAndItsDesignNeedsTheLicence() throws Exception {
        // Signs in first, because the key-less api/ calls below run as the session on the shared
        // client.
        assertEquals(200, call("POST", "api/login?login=admin&password=admin", null, null).statusCode());
        HttpResponse<String> export = call("POST", "api/admin/actions/export?instanceActionId=ac.notify", null, null);
        // As with custom pages, the export turns ac.notify into ac.${SOURCE}.notify.
        assertTrue(export.body().contains("\"instanceActions\":[{\"id\":\"ac.${SOURCE}.notify\",\"name\":\"Notify\""), export.body());
        HttpResponse<String> refused = call("POST", "api/admin/actions/create?newIdentifier=other&instanceAction=" + enc("{\"name\": \"Other\"}"), null, null);
        assertTrue(refused.body().contains("does not allow you to design Govern actions"), refused.body());
    }

    @Test
    public void aMigrationPathIsCreatedActivatedGuardedExportedAndDeleted() throws Exception {
        assertEquals(200, call("POST", "api/login?login=admin&password=admin", null, null).statusCode());
        // "TO" is a token for the target version id. Only bv.one and bv.two were seeded for
        // bp.migrated, so bv.three is refused and bv.two is accepted. The new path gets the id
        // "mp." plus the newIdentifier.
        String paths = "api/admin/blueprint-version-migration-paths/", path = "{\"name\": \"One to two\", \"script\": \"pass\", \"status\": \"DRAFT\", "
                + "\"blueprintVersionIdFrom\": {\"blueprintId\": \"bp.migrated\", \"versionId\": \"bv.one\"}, \"blueprintVersionIdTo\": {\"blueprintId\": \"bp.migrated\", \"versionId\": \"TO\"}}";
        HttpResponse<String> missing = call("POST", paths + "create?newIdentifier=upgrade&blueprintVersionMigrationPath=" + enc(path.replace("TO", "bv.three")), null, null);
        assertTrue(missing.body().contains("Target blueprint version target does not exists"), missing.body());
        HttpResponse<String> created = call("POST", paths + "create?newIdentifier=upgrade&blueprintVersionMigrationPath=" + enc(path.replace("TO", "bv.two")), null, null);
        assertTrue(created.body().contains("\"id\":\"mp.upgrade\""), created.body());
        HttpResponse<String> active = call("PUT", paths + "update-status?blueprintVersionMigrationPathId=mp.upgrade&migrationPathStatus=ACTIVE", null, null);
        assertTrue(active.body().contains("\"status\":\"ACTIVE\""), active.body());
        // Changing an active path needs the danger zone accepted
        String renamed = enc(active.body().replace("One to two", "Renamed"));
        HttpResponse<String> guarded = call("PUT", paths + "save?blueprintVersionMigrationPath=" + renamed, null, null);
        assertTrue(guarded.body().contains("This migration path is active: mp.upgrade"), guarded.body());
        HttpResponse<String> saved = call("PUT", paths + "save?dangerZoneAccepted=true&blueprintVersionMigrationPath=" + renamed, null, null);
        assertTrue(saved.body().contains("\"name\":\"Renamed\""), saved.body());
        HttpResponse<String> export = call("POST", paths + "export?blueprintVersionMigrationPathId=mp.upgrade", null, null);
        // The export turns the path id into mp.${SOURCE}.upgrade, in the same way as pages and
        // actions.
        assertTrue(export.body().contains("\"migrationPaths\":[{\"id\":\"mp.${SOURCE}.upgrade\""), export.body());
        assertEquals(200, call("DELETE", paths + "delete?blueprintVersionMigrationPathId=mp.upgrade", null, null).statusCode());
        HttpResponse<String> list = call("GET", paths + "list", null, null);
        assertTrue(list.statusCode() == 200 && !list.body().contains("mp.upgrade"), list.body());
    }

    @Test
    public void aMultiExportIsImportedOnceAndItsActionsNeedTheLicence() throws Exception {
        assertEquals(200, call("POST", "api/login?login=admin&password=admin", null, null).statusCode());
        // VID is a token: "a" and "b" give two versions. Version b also gets originVersionId
        // bv.${SOURCE}.a, inserted before its "status" key. Both are ACTIVE and are joined by the
        // a_to_b migration path.
        String version = "{\"blueprintVersion\": {\"id\": {\"blueprintId\": \"bp.${SOURCE}.imported\", \"versionId\": \"bv.${SOURCE}.VID\"}, \"name\": \"VID\"}, \"status\": \"ACTIVE\"}";
        String entities = "\"blueprints\": [{\"id\": \"bp.${SOURCE}.imported\", \"name\": \"Imported\", \"icon\": \"icon-x\", \"color\": \"#aa0000\"}], \"blueprintVersions\": ["
                + version.replace("VID", "a") + ", " + version.replace("VID", "b").replace("}, \"status", "}, \"originVersionId\": \"bv.${SOURCE}.a\", \"status") + "], "
                + "\"migrationPaths\": [{\"id\": \"mp.${SOURCE}.a_to_b\", \"name\": \"A to B\", \"script\": \"pass\", \"status\": \"ACTIVE\", "
                + "\"blueprintVersionIdFrom\": {\"blueprintId\": \"bp.${SOURCE}.imported\", \"versionId\": \"bv.${SOURCE}.a\"}, \"blueprintVersionIdTo\": {\"blueprintId\": \"bp.${SOURCE}.imported\", \"versionId\": \"bv.${SOURCE}.b\"}}]";
        String url = "api/admin/multi-import/import?entity=";
        // With an instance action included, the import reports a licence error for the actions.
        HttpResponse<String> withAction = call("POST", url + enc("{\"dssVersion\": 15100, \"entities\": {\"instanceActions\": [{\"id\": \"ac.${SOURCE}.ping\", \"name\": \"Ping\"}], " + entities + "}}"), null, null);
        assertTrue(withAction.body().contains("Error importing Instance Actions: Your license does not allow you to design Govern actions"), withAction.body());
        HttpResponse<String> imported = call("POST", url + enc("{\"dssVersion\": 15100, \"entities\": {" + entities + "}}"), null, null);
        // Without actions the import succeeds, and ${SOURCE}. drops out of the ids:
        // mp.${SOURCE}.a_to_b is reported as mp.a_to_b and the blueprint becomes bp.imported.
        assertTrue(imported.body().contains("\"title\":\"Imported Migration Paths\",\"details\":\"mp.a_to_b\\n\""), imported.body());
        HttpResponse<String> versions = call("GET", "publicapi/blueprint/bp.imported/versions", APPROVER, null);
        assertTrue(versions.body().contains("\"versionId\":\"bv.a\"},\"status\":\"ACTIVE\""), versions.body());
        assertTrue(call("GET", "api/admin/blueprint-version-migration-paths/list", null, null).body().contains("\"id\":\"mp.a_to_b\""));
        // Importing the same entities again is refused, because bp.imported now exists.
        HttpResponse<String> again = call("POST", url + enc("{\"dssVersion\": 15100, \"entities\": {" + entities + "}}"), null, null);
        assertTrue(again.body().contains("Blueprint ID already exists: bp.imported"), again.body());
    }

    @Test
    public void aReferenceIsReadBackSearchedAndShownAsABackreferenceUntilItIsRemoved() throws Exception {
        assertEquals(200, call("POST", "api/login?login=admin&password=admin", null, null).statusCode());
        // "target" is a stored reference field. "pointedBy" is a computed field listing the
        // bp.linked artifacts whose "target" points at this one, which makes the back-reference.
        String fields = "{\"target\": {\"label\": \"Target\", \"fieldType\": \"REFERENCE\", \"sourceType\": \"STORE\"}, \"pointedBy\": {\"label\": \"Pointed by\", "
                + "\"fieldType\": \"REFERENCE\", \"sourceType\": \"COMPUTE\", \"references\": [{\"blueprintId\": \"bp.linked\", \"fieldId\": \"target\"}]}}";
        // The blueprint is imported rather than designed, because designing blueprints needs the
        // licence. ${SOURCE}. drops out, which gives bp.linked with version bv.one.
        HttpResponse<String> imported = call("POST", "api/admin/multi-import/import?entity=" + enc("{\"dssVersion\": 15100, \"entities\": {\"blueprints\": "
                + "[{\"id\": \"bp.${SOURCE}.linked\", \"name\": \"Linked\", \"icon\": \"icon-x\", \"color\": \"#aa0000\"}], \"blueprintVersions\": [{\"blueprintVersion\": "
                + "{\"id\": {\"blueprintId\": \"bp.${SOURCE}.linked\", \"versionId\": \"bv.${SOURCE}.one\"}, \"name\": \"one\", \"fieldDefinitions\": " + fields + "}, \"status\": \"ACTIVE\"}]}}"), null, null);
        assertTrue(imported.body().contains("\"maxSeverity\":\"SUCCESS\""), imported.body());
        String target = createArtifact("bp.linked", "bv.one", "Target", "");
        String version = "\"blueprintVersionId\": {\"blueprintId\": \"bp.linked\", \"versionId\": \"bv.one\"}, \"name\": \"Source\"";
        // Source is created with its target field set to the target artifact's id. The id is
        // extracted the same way as in createArtifact.
        HttpResponse<String> created = call("POST", "publicapi/artifacts", APPROVER, "{" + version + ", \"fields\": {\"target\": \"" + target + "\"}}");
        String source = created.body().replaceAll(".*\"artifactId\":\"([^\"]+)\".*", "$1");
        assertTrue(call("GET", "publicapi/artifact/" + source, APPROVER, null).body().contains("\"target\":\"" + target + "\""), created.body());
        assertTrue(call("GET", "publicapi/artifact/" + target, APPROVER, null).body().contains("\"pointedBy\":[\"" + source + "\"]"));
        assertTrue(search("{\"type\": \"field\", \"fieldId\": \"target\", \"conditionType\": \"EQUALS\", \"condition\": \"" + target + "\"}").contains("\"id\":\"" + source + "\""));
        // Saving source with empty fields clears the reference, so target's computed pointedBy no
        // longer lists anything.
        HttpResponse<String> saved = call("PUT", "publicapi/artifact/" + source, APPROVER, "{\"id\": \"" + source + "\", " + version + ", \"fields\": {}}");
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(!call("GET", "publicapi/artifact/" + target, APPROVER, null).body().contains("\"pointedBy\":["));
    }

    @Test
    public void pluginsAreListedToAnAdminAndTheirLoadNeedsTheLicence() throws Exception {
        // Reads the log the server wrote while starting, where it skipped loading plugins because
        // of the licence.
        assertTrue(output().contains("Skipping plugins load because licence does not allow plugins"), output());
        assertEquals(200, call("POST", "api/login?login=admin&password=admin", null, null).statusCode());
        assertEquals("{\"plugins\":[]}", call("GET", "api/admin/plugins/list", null, null).body());
        HttpResponse<String> refused = call("POST", "api/admin/plugins/reload", null, null);
        assertTrue(refused.body().contains("does not allow you to use the Govern blueprint designer"), refused.body());
    }

    /** A DSS project as the DSS node sends it: "ID" stands for the dataset, bundle and saved model version. */
    private static String dssProject(String node, String key, String datasets, String metrics) {
        // Builds the JSON a DSS node sends for one project with one bundle "b1" and one saved
        // model "sm1", which has a single version "v1". The key goes into the name as "KEY
        // project" and into the version id as "S-KEY-sm1-v1". datasets and metrics are spliced in
        // raw, so "" gives empty arrays. For example, key "CHURN" gives "S-CHURN-sm1-v1".
        return "{\"dssProjectIdentifier\": {\"type\": \"project\", \"nodeId\": \"" + node + "\", \"projectKey\": \"" + key + "\"}, \"name\": \"" + key
                + " project\", \"projectCreationDate\": \"1700000000000\", \"datasets\": [" + datasets + "], \"bundles\": [{\"bundleId\": \"b1\"}], "
                + "\"savedModels\": [{\"savedModelId\": \"sm1\", \"name\": \"Model\", \"savedModelVersions\": [{\"fullModelVersionId\": \"S-" + key
                + "-sm1-v1\", \"name\": \"v1\", \"evaluationMetrics\": [" + metrics + "]}]}]}";
    }

    private static String dataset(String name) {
        // A dataset entry for dssProject's datasets array. Several entries are joined by the
        // caller with ", ".
        return "{\"datasetName\": \"" + name + "\", \"datasetCreationDate\": \"1700000000001\"}";
    }

    /** The Govern artifact of a DSS item, from the governance status that DSS asks for (null when not synced). */
    private static String syncedArtifactId(String identifier) throws Exception {
        // Takes one identifier object. When the status shows synced, a greedy regex returns the
        // last governArtifactId in the body; otherwise the method returns null.
        String status = call("POST", "publicapi/dss/governance-status", APPROVER, "{\"dssItemItentifiers\": [" + identifier + "]}").body();
        return status.contains("\"synced\":true") ? status.replaceAll(".*\"governArtifactId\":\"([^\"]+)\".*", "$1") : null;
    }

    private static HttpResponse<String> dss(String route, String key, String body) throws Exception {
        // Posts under publicapi/dss/ with the given key, so tests can choose the admin or the
        // reader key.
        return call("POST", "publicapi/dss/" + route, key, body);
    }

    private static boolean archived(String artifactId) throws Exception {
        // Looks only for a status object that begins with archived true, as the artifact is read
        // back by the approver key.
        return call("GET", "publicapi/artifact/" + artifactId, APPROVER, null).body().contains("\"status\":{\"archived\":true");
    }

    @Test
    public void aFullSyncOfADSSProjectMakesLinkedArtifactsAndEvaluationMetricsAddPoints() throws Exception {
        // The sync carries one "customers" dataset and one AUC metric with a single point of 0.8.
        String project = dssProject("node-sync", "CHURN", dataset("customers"), "{\"metricId\": \"evaluation_metrics_auc\", \"datapoints\": [{\"timestamp\": 1, \"value\": 0.8}]}");
        // The reader key is refused a sync, so syncing needs an admin key.
        HttpResponse<String> refused = dss("project/full-sync", READER, project);
        assertTrue(refused.body().contains("you are not admin"), refused.body());
        assertEquals(200, dss("project/full-sync", APPROVER, project).statusCode());
        String version = "{\"type\": \"saved-model-version\", \"nodeId\": \"node-sync\", \"projectKey\": \"CHURN\", \"savedModelId\": \"sm1\", \"fullModelVersionId\": \"S-CHURN-sm1-v1\"}";
        // The saved-model identifier is the version identifier with its type renamed. The version
        // artifact is then expected to link to the model artifact.
        String versionId = syncedArtifactId(version), modelId = syncedArtifactId(version.replace("saved-model-version", "saved-model"));
        String read = call("GET", "publicapi/artifact/" + versionId, APPROVER, null).body();
        assertTrue(read.contains("\"daltetra_saved_model\":\"" + modelId + "\"") && read.contains("\"blueprintId\":\"bp.system.daltetra_saved_model_version\""), read);
        // The metric field of the version holds a time-series id, which names the series route.
        String series = "publicapi/time-series/" + read.replaceAll(".*\"evaluation_metrics_auc\":\"([^\"]+)\".*", "$1");
        assertTrue(call("GET", series, APPROVER, null).body().contains("\"value\":0.8"));
        String found = search("{\"type\": \"field\", \"fieldId\": \"project_key\", \"conditionType\": \"EQUALS\", \"condition\": \"CHURN\"}");
        assertTrue(found.contains("\"name\":\"customers\"") && found.contains("\"name\":\"CHURN project\"") && found.contains("\"name\":\"b1\""), found);
        HttpResponse<String> metrics = dss("saved-model-version/evaluation-metrics/partial-sync", APPROVER, "{\"dssSavedModelVersionIdentifier\": " + version
                + ", \"evaluationMetrics\": [{\"metricId\": \"evaluation_metrics_auc\", \"datapoints\": [{\"timestamp\": 2, \"value\": 0.85}]}]}");
        assertEquals(200, metrics.statusCode(), metrics.body());
        String points = call("GET", series, APPROVER, null).body();
        // The partial sync adds the timestamp-2 point 0.85 next to the first point instead of
        // replacing it. "0.8}" makes sure 0.8 itself is still there and not just the prefix of
        // 0.85.
        assertTrue(points.contains("\"value\":0.8}") && points.contains("\"value\":0.85"), points);
        // Renaming -v1 to -v9 names a model version that was never synced, so the partial sync
        // cannot find its artifact.
        HttpResponse<String> unknown = dss("saved-model-version/evaluation-metrics/partial-sync", APPROVER, "{\"dssSavedModelVersionIdentifier\": "
                + version.replace("-v1", "-v9") + ", \"evaluationMetrics\": []}");
        assertTrue(unknown.body().contains("find an artifact corresponding to the savedModelIdentifier"), unknown.body());
    }

    @Test
    public void aPartialSyncKeepsWhatAFullSyncArchivesAndAnUnchangedItemIsNotRewritten() throws Exception {
        // a and b are identifiers of datasets "a" and "b" of project DIFF on node-diff.
        String a = "{\"type\": \"dataset\", \"nodeId\": \"node-diff\", \"projectKey\": \"DIFF\", \"datasetName\": \"a\"}", b = a.replace("\"a\"", "\"b\"");
        assertEquals(200, dss("project/full-sync", APPROVER, dssProject("node-diff", "DIFF", dataset("a"), "")).statusCode());
        // The partial sync with only b adds b without archiving a.
        assertEquals(200, dss("project/partial-sync", APPROVER, dssProject("node-diff", "DIFF", dataset("b"), "")).statusCode());
        String aId = syncedArtifactId(a), bId = syncedArtifactId(b);
        assertTrue(!archived(aId) && !archived(bId));
        // A full sync with only b archives a, which it no longer lists.
        assertEquals(200, dss("project/full-sync", APPROVER, dssProject("node-diff", "DIFF", dataset("b"), "")).statusCode());
        String stored = call("GET", "publicapi/artifact/" + bId, APPROVER, null).body();
        assertTrue(archived(aId) && !archived(bId), stored);
        // Repeating the same full sync must not rewrite b: the body read back matches the one
        // stored before byte for byte.
        assertEquals(200, dss("project/full-sync", APPROVER, dssProject("node-diff", "DIFF", dataset("b"), "")).statusCode());
        assertEquals(stored, call("GET", "publicapi/artifact/" + bId, APPROVER, null).body());
        // A full sync listing a again brings a back from the archive under the same artifact id.
        assertEquals(200, dss("project/full-sync", APPROVER, dssProject("node-diff", "DIFF", dataset("a") + ", " + dataset("b"), "")).statusCode());
        assertTrue(!archived(aId) && aId.equals(syncedArtifactId(a)));
        // The project identifier has no projectKey, and the sync is refused with a message naming
        // the missing field.
        HttpResponse<String> noKey = dss("project/full-sync", APPROVER, "{\"dssProjectIdentifier\": {\"type\": \"project\", \"nodeId\": \"node-diff\"}}");
        assertTrue(noKey.body().contains("dssProject.dssProjectIdentifier.projectKey must be set"), noKey.body());
    }

    @Test
    public void theProjectListArchivesTheProjectsANodeNoLongerHasAndADeletedModelTakesItsVersions() throws Exception {
        // GONE exists on two nodes, so it can show that the diff only touches projects of the node
        // it names.
        for (String[] project : new String[][] {{"node-list", "KEEP"}, {"node-list", "GONE"}, {"node-else", "GONE"}}) {
            assertEquals(200, dss("project/full-sync", APPROVER, dssProject(project[0], project[1], dataset("d"), "")).statusCode());
        }
        String gone = "{\"type\": \"project\", \"nodeId\": \"node-list\", \"projectKey\": \"GONE\"}", keep = gone.replace("GONE", "KEEP");
        // The dataset identifier is the project one with its type turned into "dataset" and
        // datasetName "d" added.
        String goneId = syncedArtifactId(gone), goneDataset = syncedArtifactId(gone.replace("\"project\",", "\"dataset\", \"datasetName\": \"d\","));
        // Only KEEP is listed for node-list, so node-list's GONE project and its dataset are
        // archived and KEEP is left alone.
        assertEquals(200, dss("project-list/delete-diff", APPROVER, "{\"nodeId\": \"node-list\", \"projects\": [" + keep + "]}").statusCode());
        assertTrue(archived(goneId) && archived(goneDataset) && !archived(syncedArtifactId(keep)));
        assertTrue(!archived(syncedArtifactId(gone.replace("node-list", "node-else"))));
        String model = "{\"type\": \"saved-model\", \"nodeId\": \"node-list\", \"projectKey\": \"KEEP\", \"savedModelId\": \"sm1\"}";
        // The version identifier is the model one with its type turned into "saved-model-version"
        // and fullModelVersionId added.
        String versionId = syncedArtifactId(model.replace("saved-model\",", "saved-model-version\", \"fullModelVersionId\": \"S-KEEP-sm1-v1\","));
        // Deleting the saved model also archives its version, while the project stays live.
        assertEquals(200, dss("delete", APPROVER, model).statusCode());
        assertTrue(archived(syncedArtifactId(model)) && archived(versionId) && !archived(syncedArtifactId(keep)));
    }

    @Test
    public void aDeployerSyncLinksDeploymentsToTheirInfrastructureBundleAndModelVersions() throws Exception {
        // The project has no datasets and no metrics, but it brings the bundle b1 and the model
        // version S-DEP-sm1-v1 that the deployments below point at.
        assertEquals(200, dss("project/full-sync", APPROVER, dssProject("node-dep", "DEP", "", "")).statusCode());
        // auto is derived from api by string replacement. The type becomes
        // "project-deployer-infra", and the infraId goes from "api-prod" to "project-prod" to
        // "auto-prod".
        String api = "{\"type\": \"api-deployer-infra\", \"nodeId\": \"node-dep\", \"infraId\": \"api-prod\"}", auto = api.replace("api-", "project-").replace("project-prod", "auto-prod");
        String items = "{\"nodeId\": \"node-dep\", \"apiInfras\": [{\"dssAPIDeployerInfraIdentifier\": " + api + "}], \"projectInfras\": [{\"dssProjectDeployerInfraIdentifier\": " + auto + "}], "
                + "\"apiDeployments\": [{\"dssAPIDeployerDeploymentIdentifier\": {\"type\": \"api-deployer-deployment\", \"nodeId\": \"node-dep\", \"deploymentId\": \"churn-api\"}, "
                + "\"dssAPIDeployerInfraIdentifier\": " + api + ", \"savedModelVersionIdentifiers\": [{\"type\": \"saved-model-version\", \"nodeId\": \"node-dep\", \"projectKey\": \"DEP\", "
                + "\"savedModelId\": \"sm1\", \"fullModelVersionId\": \"S-DEP-sm1-v1\"}]}], \"projectDeployments\": [{\"dssProjectDeployerDeploymentIdentifier\": {\"type\": "
                + "\"project-deployer-deployment\", \"nodeId\": \"node-dep\", \"deploymentId\": \"churn-auto\"}, \"dssProjectDeployerInfraIdentifier\": " + auto + ", "
                + "\"bundleIdentifier\": {\"type\": \"bundle\", \"nodeId\": \"node-dep\", \"projectKey\": \"DEP\", \"bundleId\": \"b1\"}}]}";
        // One API deployment on the api infra serving model version S-DEP-sm1-v1, and one project
        // deployment on the auto infra using bundle b1.
        HttpResponse<String> synced = dss("deployer/full-sync", APPROVER, items);
        assertEquals(200, synced.statusCode(), synced.body());
        String deployments = search("{\"type\": \"field\", \"fieldId\": \"deployment_id\", \"conditionType\": \"EQUALS\", \"condition\": \"churn-api\"}");
        String bundleId = syncedArtifactId("{\"type\": \"bundle\", \"nodeId\": \"node-dep\", \"projectKey\": \"DEP\", \"bundleId\": \"b1\"}");
        String smvId = syncedArtifactId("{\"type\": \"saved-model-version\", \"nodeId\": \"node-dep\", \"projectKey\": \"DEP\", \"savedModelId\": \"sm1\", \"fullModelVersionId\": \"S-DEP-sm1-v1\"}");
        assertTrue(deployments.contains("\"daltetra_saved_model_versions\":[\"" + smvId + "\"]"), deployments);
        assertTrue(search("{\"type\": \"field\", \"fieldId\": \"daltetra_bundle\", \"conditionType\": \"EQUALS\", \"condition\": \"" + bundleId + "\"}").contains("\"name\":\"churn-auto\""));
        // Takes the id that directly precedes the api_deployer_deployment blueprint in the search
        // result, which is the churn-api deployment artifact.
        String deploymentId = deployments.replaceAll(".*\"id\":\"([^\"]+)\",\"blueprintVersionId\":\\{\"blueprintId\":\"bp.system.api_deployer_deployment\".*", "$1");
        // An infra identifier is refused on the project-item delete route. Deployer items go
        // through delete-deployer.
        HttpResponse<String> wrongRoute = dss("delete", APPROVER, api);
        assertTrue(wrongRoute.body().contains("Not a project item identifier"), wrongRoute.body());
        assertEquals(200, dss("delete-deployer", APPROVER, "{\"type\": \"api-deployer-deployment\", \"nodeId\": \"node-dep\", \"deploymentId\": \"churn-api\"}").statusCode());
        assertTrue(archived(deploymentId), deployments);
    }

    @Test
    public void aDSSNodeSyncsItsProjectIntoGovern() throws Exception {
        // Starts a separate design node in its own temporary home, with a node id that the synced
        // project's identifier later names.
        Path dipHome = Files.createTempDirectory("dss-node");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = design\nnodeid = dss-node\n\n[git]\nmode = global\n");
        try (com.daltetra.dip.testutil.BackendProcess dss = com.daltetra.dip.testutil.BackendProcess.start(dipHome, Map.of())) {
            com.google.gson.JsonObject settings = com.google.gson.JsonParser.parseString(dss.post("api/admin/get-general-settings", "").body()).getAsJsonObject();
            // Points the node's Govern integration at this test's server and port, with the
            // approver key, so the node's sync runs as that admin key.
            settings.add("governIntegrationSettings", com.google.gson.JsonParser.parseString("{\"enabled\": true, \"nodeUrl\": \"http://127.0.0.1:" + port
                    + "\", \"apiKey\": \"" + APPROVER + "\"}"));
            assertEquals(200, dss.post("api/admin/save-general-settings", "data=" + enc(settings.toString())).statusCode());
            assertEquals(200, dss.post("api/projects/create", "projectKey=NODE&name=Node").statusCode());
            // The sync answers with a future. Its jobId is polled every 500 ms until hasResult is
            // no longer false, for at most 300 000 ms.
            String future = dss.post("api/admin/govern-integration-sync", "projectKey=NODE").body();
            long deadline = System.currentTimeMillis() + 300_000;
            while (future.contains("\"hasResult\":false")) {
                assertTrue(System.currentTimeMillis() < deadline, "the sync did not end: " + future);
                Thread.sleep(500);
                future = dss.post("api/futures/get-update", "futureId=" + future.replaceAll(".*\"jobId\":\"([^\"]+)\".*", "$1")).body();
            }
            assertTrue(future.contains("\"syncedProjects\":1"), future);
        }
        // Checked after the DSS node is closed, so the artifact is read from what Govern stored
        // and shows the project's name "Node".
        String project = syncedArtifactId("{\"type\": \"project\", \"nodeId\": \"dss-node\", \"projectKey\": \"NODE\"}");
        assertTrue(call("GET", "publicapi/artifact/" + project, APPROVER, null).body().contains("\"name\":\"Node\""), project);
    }

    @Test
    public void metricsArePrintedForPrometheusToAnAdminKeyOnly() throws Exception {
        // The name parameter limits the output to jvm_memory metrics, so no "dku_" metric may
        // appear.
        HttpResponse<String> metrics = call("GET", "publicapi/metrics-prometheus?name=jvm_memory", APPROVER, null);
        assertTrue(metrics.body().contains("# TYPE jvm_memory_heap_committed gauge") && !metrics.body().contains("dku_"), metrics.body());
        // The reader key, without admin rights, gets 403.
        assertEquals(403, call("GET", "publicapi/metrics-prometheus", READER, null).statusCode());
    }

    @Test
    public void aPluginActionRunsItsScriptInThePythonKernel() throws Exception {
        // The route names plugin "tools" and action "greet", matching the ac.plugin.tools.greet
        // action seeded in startServer. Its script turns who "Ada" into the message "Hello Ada".
        HttpResponse<String> run = call("POST", "publicapi/plugins/tools/actions/greet/run", APPROVER, "{\"who\": \"Ada\"}");
        assertEquals("{\"status\":\"SUCCESS\",\"message\":\"Hello Ada\"}", run.body());
    }

    @Test
    public void aCreationHookRunsInThePythonKernelAndItsFailureRefusesTheArtifact() throws Exception {
        // The bp.hooked CREATE hook upper-cases the name, so "quiet one" is stored as "QUIET ONE".
        String id = createArtifact("bp.hooked", "v1", "quiet one", "");
        HttpResponse<String> read = call("GET", "publicapi/artifact/" + id, APPROVER, null);
        assertTrue(read.body().contains("\"name\":\"QUIET ONE\""), read.body());
        // The name "refused" makes the hook raise ValueError. The creation fails with an error
        // status and the hook's message.
        HttpResponse<String> refused = call("POST", "publicapi/artifacts", APPROVER, "{\"blueprintVersionId\": {\"blueprintId\": \"bp.hooked\", \"versionId\": \"v1\"}, \"name\": \"refused\", \"fields\": {}}");
        assertTrue(refused.statusCode() >= 400 && refused.body().contains("this name is refused"), refused.body());
    }
}
