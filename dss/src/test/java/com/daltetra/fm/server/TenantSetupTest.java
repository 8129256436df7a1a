/*
 * Tests tenant settings and licensing routes over HTTP against a server started from FMServerMain
 * in a child JVM, backed by an H2 database file in a temporary home directory. start() writes the
 * config files, waits until the first login call is answered, and only then runs the seed mains in
 * further child JVMs, because those inserts need the tables that first call creates. All tests
 * share the static base URL, the child process and one HttpClient. The helpers ui(), get(), send()
 * and json() build each request, send it synchronously and, for json(), check for 200 before
 * parsing.
 */
package com.daltetra.fm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fleet manager's tenant setup and licensing calls, on a tenant with no license: the license
 * checks refuse, and the summaries report the sublicenses and instances from the database.
 */
public class TenantSetupTest {
    /**
     * JUnit fills this static field with one directory shared by every test of the class; it
     * becomes both DIP_HOME and DKUINSTALLDIR of the child and holds the database file.
     */
    @TempDir
    static Path dipHome;

    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Sent as the X-DKU-APIKey header on each UI route request built by ui() and on the proxy
     * settings PUT.
     */
    private static final String KEY = "k1:apisecret";
    /**
     * Basic credentials with "apisecret" as user and an empty password, used on the /api/public
     * routes.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("apisecret:".getBytes(StandardCharsets.UTF_8));
    /**
     * Set once by start() from the chosen port; every helper prepends it to the route path.
     */
    private static String base;
    private static ChildJvm fm;

    /** Two instances of tenant t1, as instance creation (not in this build) would leave them: a design node on a sublicense, a Govern node */
    public static class InstancesSeed {
        /**
         * Run by start() in its own JVM with the JDBC URL as args[0]; it connects with an empty
         * user and password.
         */
        public static void main(String[] args) throws Exception {
            ApplicationConfigurator.autoconfigure();
            try (Connection c = DriverManager.getConnection(args[0], "", "")) {
                // The sublicense row is inserted first because instance li-1 names sl-seed.
                c.createStatement().executeUpdate("insert into sublicense(id, label, sublicense, tenant_id) values ('sl-seed', 'Seeded', null, 't1')");
                // Only li-1 carries a sublicense; li-2 uses GLOBAL_LICENSE with a null sublicense,
                // which is why the licensing summary test expects a single entry.
                c.createStatement().executeUpdate("insert into logicalinstance(id, label, dssNodeType, licenseSelectionMode, sublicense_id, tenant_id)"
                        + " values ('li-1', 'Design 1', 'design', 'SUBLICENSE', 'sl-seed', 't1'), ('li-2', 'Govern 1', 'govern', 'GLOBAL_LICENSE', null, 't1')");
            }
        }
    }

    @BeforeAll
    public static void start() throws Exception {
        // AUTO_SERVER=TRUE lets the seed JVMs open the same H2 file while the server child holds
        // it.
        String jdbcUrl = "jdbc:h2:" + dipHome.resolve("fmdb") + ";AUTO_SERVER=TRUE";
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "");
        // Marks the home as an fm node with git in global mode, in the ini layout the child reads.
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = fm\n\n[git]\nmode = global\n");
        // The database settings written here must still be present after the proxy test saves its
        // settings into the same file.
        Files.writeString(dipHome.resolve("config/settings.json"), "{\"databaseSettings\": {\"dbURL\": \"" + jdbcUrl + "\", \"dbDriver\": \"org.h2.Driver\"}}");
        int port;
        // Binding port 0 asks the OS for a free port; the socket is closed so the child can bind
        // that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        Map<String, String> env = Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", dipHome.toString(), "DKU_FMMAIN_PORT", Integer.toString(port));
        // ChildJvm.start returns while the server keeps running; fm.output() supplies its console
        // text for failure messages.
        fm = ChildJvm.start(env, FMServerMain.class.getName());
        // The first call opens the database, which creates its tables
        HttpResponse<String> first = null;
        // Retries for up to 180 s; an IOException means nothing is listening yet, and the liveness
        // assertion makes a crashed child fail at once with its output instead of waiting out the
        // deadline.
        for (long deadline = System.currentTimeMillis() + 180_000; first == null && System.currentTimeMillis() < deadline; ) {
            try {
                first = send(HttpRequest.newBuilder(URI.create(base + "/api/ui/login")).header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("tenantId=t1&login=nobody&password=none")));
            } catch (java.io.IOException e) {
                assertTrue(fm.process.isAlive(), fm.output());
                Thread.sleep(500);
            }
        }
        // A 401 for the unknown user proves the server answered; -1 stands for no response before
        // the deadline.
        assertEquals(401, first == null ? -1 : first.statusCode(), fm.output());
        // Each seed runs to completion in its own JVM against the same database, in this order,
        // and must exit with 0.
        for (String seed : new String[] {FMServerMainTest.Seed.class.getName(), InstancesSeed.class.getName()}) {
            ChildJvm run = ChildJvm.run(null, env, 120, seed, jdbcUrl);
            assertEquals(0, run.process.exitValue(), run.output());
        }
    }

    @AfterAll
    public static void stop() throws Exception {
        // Waiting for the process to end keeps it from holding the H2 file while JUnit removes the
        // temporary directory.
        fm.process.destroy();
        fm.process.waitFor();
    }

    @Test
    public void cloudCredentialsAreSavedOnlyWithoutAnInvalidLicense() throws Exception {
        // The license is JSON text nested inside the credentials JSON: it has content but no
        // signature, so it is refused as not validly signed.
        HttpResponse<String> unsigned = send(ui("/api/ui/tenant/set-cloud-credentials", "cloudCredentials",
                "{\"awsAccessKeyId\": \"AK1\", \"license\": \"{\\\"content\\\": {\\\"licenseId\\\": \\\"l1\\\"}}\"}"));
        assertEquals(400, unsigned.statusCode(), unsigned.body());
        assertTrue(unsigned.body().contains("\"errorType\":\"Bad license\"") && unsigned.body().contains("not validly signed"), unsigned.body());
        // A license string that is not JSON at all is refused with 400 as well.
        HttpResponse<String> unreadable = send(ui("/api/ui/tenant/set-cloud-credentials", "cloudCredentials", "{\"license\": \"not a license\"}"));
        assertEquals(400, unreadable.statusCode(), unreadable.body());
        // The public API's route stores no license that the UI route would refuse
        HttpResponse<String> unsignedByApi = send(HttpRequest.newBuilder(URI.create(base + "/api/public/tenants/t1/cloud-credentials"))
                .header("Authorization", BASIC).PUT(HttpRequest.BodyPublishers.ofString("{\"license\": \"{\\\"content\\\": {}}\"}")));
        assertTrue(unsignedByApi.statusCode() >= 400 && unsignedByApi.body().contains("not validly signed"), unsignedByApi.body());
        // After the three refused saves, the stored credentials are still the empty object, so
        // none of those calls wrote anything.
        assertEquals("{}", send(ui("/api/ui/tenant/get-cloud-credentials")).body());

        // Credentials without a license field are accepted, and the read returns them compacted
        // with keys in the order given.
        assertEquals(200, send(ui("/api/ui/tenant/set-cloud-credentials", "cloudCredentials", "{\"awsAuthenticationMode\": \"KEYPAIR\", \"awsAccessKeyId\": \"AK2\"}")).statusCode());
        assertEquals("{\"awsAuthenticationMode\":\"KEYPAIR\",\"awsAccessKeyId\":\"AK2\"}", send(ui("/api/ui/tenant/get-cloud-credentials")).body());
    }

    @Test
    public void cloudTagsAndProxySettings() throws Exception {
        // Tags are stored and read back as compact JSON.
        assertEquals(200, send(ui("/api/ui/tenant/set-cloud-tags", "cloudTags", "[{\"key\": \"team\", \"value\": \"data\"}]")).statusCode());
        assertEquals("[{\"key\":\"team\",\"value\":\"data\"}]", send(ui("/api/ui/tenant/get-cloud-tags")).body());

        // This route is called with PUT, so the request is built here rather than through ui(),
        // which always POSTs; the JSON value is form-encoded by hand.
        HttpResponse<String> put = send(HttpRequest.newBuilder(URI.create(base + "/api/ui/tenant/set-proxy-settings")).header("X-DKU-APIKey", KEY)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .PUT(HttpRequest.BodyPublishers.ofString("proxySettings=" + URLEncoder.encode("{\"host\": \"proxy.local\", \"port\": 3128}", StandardCharsets.UTF_8))));
        assertEquals(200, put.statusCode(), put.body());
        assertEquals("{\"host\":\"proxy.local\",\"port\":3128}", send(ui("/api/ui/tenant/get-proxy-settings")).body());
        // Proxy settings are written into config/settings.json beside the database settings, which
        // must survive the write.
        String settings = Files.readString(dipHome.resolve("config/settings.json"));
        assertTrue(settings.contains("\"proxy.local\"") && settings.contains("\"dbURL\""), settings);
    }

    @Test
    public void sublicensesAreCreatedAndSavedWithinTheTenant() throws Exception {
        // The create call returns the new sublicense with a generated id prefixed "sl-".
        JsonObject created = json(send(ui("/api/ui/tenant/sublicenses/create", "sublicense", "{\"label\": \"Team A\", \"sublicense\": {\"maxDesigners\": 3}}"))).getAsJsonObject();
        String id = created.get("id").getAsString();
        assertTrue(id.startsWith("sl-"), created.toString());
        // Reads on the server's threads, then a save: every later read sees it
        for (int i = 0; i < 8; i++) {
            send(ui("/api/ui/tenant/sublicenses/get", "sublicenseId", id));
        }
        assertEquals(200, send(ui("/api/ui/tenant/sublicenses/save", "sublicense", "{\"id\": \"" + id + "\", \"label\": \"Team B\"}")).statusCode());
        for (int i = 0; i < 8; i++) {
            // The save sent only an id and a label, yet the read still shows maxDesigners 3, so a
            // save replaces the label and keeps the stored sublicense body.
            assertEquals("{\"id\":\"" + id + "\",\"label\":\"Team B\",\"sublicense\":{\"maxDesigners\":3}}",
                    send(ui("/api/ui/tenant/sublicenses/get", "sublicenseId", id)).body());
        }
        assertTrue(send(ui("/api/ui/tenant/sublicenses/list")).body().contains("\"label\":\"Team B\""));
        HttpResponse<String> unknown = send(ui("/api/ui/tenant/sublicenses/get", "sublicenseId", "sl-none"));
        // An unknown id gives an error status whose body names the missing sublicense.
        assertTrue(unknown.statusCode() >= 400 && unknown.body().contains("Sublicense does not exist"), unknown.body());
    }

    @Test
    public void licensingSummaryAndUsageWithoutALicense() throws Exception {
        // Instances' stored licenses only: the Govern node is left out, the design node shows its sublicense
        JsonObject summary = json(send(get("/api/public/tenants/t1/licensing-summary").header("Authorization", BASIC))).getAsJsonObject();
        JsonArray perInstance = summary.getAsJsonArray("perInstance");
        assertEquals(1, perInstance.size(), summary.toString());
        assertEquals("li-1", perInstance.get(0).getAsJsonObject().get("instanceId").getAsString());
        assertEquals("sl-seed", perInstance.get(0).getAsJsonObject().get("sublicenseId").getAsString());
        // With no global license, the summary has no globalStatus key at all.
        assertFalse(summary.has("globalStatus"), summary.toString());
        // The UI route must return a JSON tree equal to the public API's, compared with Gson's
        // structural equality.
        assertEquals(summary, json(send(ui("/api/ui/tenant/get-licensing-summary"))));
        // The key is refused with 403 for tenant t2, a tenant other than the one it serves.
        assertEquals(403, send(get("/api/public/tenants/t2/licensing-summary").header("Authorization", BASIC)).statusCode());

        // The usage fetch is a future of the tenant, which fails with no global license
        String jobId = json(send(HttpRequest.newBuilder(URI.create(base + "/api/public/licensing-usage/fetch")).header("Authorization", BASIC)
                .POST(HttpRequest.BodyPublishers.noBody()))).getAsJsonObject().get("jobId").getAsString();
        HttpResponse<String> state = null;
        // Polls every 500 ms for up to 120 s until the future no longer reports hasResult false;
        // if the deadline passes, the last response is what the assertion below reports.
        for (long deadline = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < deadline; Thread.sleep(500)) {
            state = send(get("/api/public/tenants/t1/futures/" + URLEncoder.encode(jobId, StandardCharsets.UTF_8)).header("Authorization", BASIC));
            if (!state.body().contains("\"hasResult\":false")) {
                break;
            }
        }
        assertTrue(state.body().contains("Global license is undefined"), state.body());

        HttpResponse<String> refresh = send(ui("/api/ui/tenant/refresh-license"));
        // Refreshing the license needs a licensing server, so it fails with 500.
        assertEquals(500, refresh.statusCode(), refresh.body());
        assertTrue(refresh.body().contains("No licensing server can be reached"), refresh.body());
    }

    /**
     * Asserts 200 before parsing so that a failed call shows its body rather than a parse error.
     */
    private static com.google.gson.JsonElement json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body());
    }

    /**
     * The varargs are name/value pairs: ("sublicenseId", "sl-1") gives the body
     * "sublicenseId=sl-1", and no pairs gives an empty POST. Values are URL-encoded but names are
     * not, and an odd count throws at form[i + 1].
     */
    private static HttpRequest.Builder ui(String path, String... form) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return HttpRequest.newBuilder(URI.create(base + path)).header("X-DKU-APIKey", KEY)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    }

    private static HttpRequest.Builder get(String path) {
        // No method is set, so the builder sends a GET.
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Sends synchronously and reads the body as a string without checking the status.
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
