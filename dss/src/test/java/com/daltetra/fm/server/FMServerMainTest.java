/*
 * Starts FMServerMain in a child JVM on a temp DIP_HOME whose settings.json points at a file-based
 * H2 database, then drives the server over HTTP. A login against the empty database is retried
 * until the server answers, which also makes it create its tables. Seed then runs in another JVM
 * and inserts a tenant, an admin group, a user and an API key. After that the test checks logins,
 * user creation, the public tenant API, SSO settings and the fetching of an OpenID configuration.
 * The helpers at the end build form-encoded POSTs and plain GETs against base and send them
 * through one shared HttpClient.
 */
package com.daltetra.fm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.testutil.ChildJvm;
import com.daltetra.dip.util.PasswordUtils;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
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
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fleet manager serves its users and tenant calls from its database (H2 here), to logged-in users and API keys,
 * and its SSO settings from its config folder.
 */
public class FMServerMainTest {
    /**
     * JUnit makes a fresh folder for each test, used both as DIP_HOME and as DKUINSTALLDIR.
     */
    @TempDir
    Path dipHome;

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Set only once the test knows its port, so the helpers work only after that.
     */
    private String base;

    /**
     * Stands for the setup of a fleet manager, which the code does not hold: a tenant, its admin group
     * and user, and a personal API key of that user.
     */
    public static class Seed {
        /**
         * Runs in its own JVM with the server's env. args[0] is the JDBC URL, opened with an empty
         * user and password.
         */
        public static void main(String[] args) throws Exception {
            ApplicationConfigurator.autoconfigure();
            try (Connection c = DriverManager.getConnection(args[0], "", "")) {
                exec(c, "insert into tenant(id) values (?)", "t1");
                // The fixed id 1000 ties the group, user, membership and key rows together, all
                // under tenant t1.
                exec(c, "insert into fmgroup(id, groupId, admin, read, write, tenant_id) values (1000, ?, true, true, true, ?)", "admins", "t1");
                // The password is stored as PasswordUtils.encryptPassword output, which is the
                // form the later admin login accepts.
                exec(c, "insert into fmuser(id, emailAddress, sourceType, password, creationDate, tenant_id) values (1000, ?, ?, ?, 0, ?)",
                        "admin@x.com", "LOCAL", PasswordUtils.encryptPassword("adminpass"), "t1");
                exec(c, "insert into fmuser_fmgroup(users_id, groups_id) values (1000, 1000)");
                // Key id k1 with this secret makes up the X-DKU-APIKey value k1:apisecret used in
                // the test.
                exec(c, "insert into fmpersonalapikey(keyId, hashedSecret, user_id) values (?, ?, 1000)", "k1", PasswordUtils.encryptPassword("apisecret"));
            }
        }

        private static void exec(Connection c, String sql, String... params) throws Exception {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                // JDBC parameters are numbered from 1, hence i + 1, and every value is bound as a
                // string.
                for (int i = 0; i < params.length; i++) {
                    ps.setString(i + 1, params[i]);
                }
                // No commit call is made, so the rows are kept by a JDBC connection's default
                // auto-commit.
                ps.executeUpdate();
            }
        }
    }

    @Test
    public void servesUsersAndTenantCalls() throws Exception {
        // AUTO_SERVER=TRUE is H2's mixed mode, so the seeding JVM can open the file while the
        // server holds it open.
        String jdbcUrl = "jdbc:h2:" + dipHome.resolve("fmdb") + ";AUTO_SERVER=TRUE";
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = fm\n\n[git]\nmode = global\n");
        // At first settings.json holds only databaseSettings. The SSO save later must keep dbURL
        // alongside its new settings.
        Files.writeString(dipHome.resolve("config/settings.json"), "{\"databaseSettings\": {\"dbURL\": \"" + jdbcUrl + "\", \"dbDriver\": \"org.h2.Driver\"}}");
        int port;
        // Binding port 0 gets a free port from the OS, and the port is released at once for the
        // server to take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        Map<String, String> env = Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", dipHome.toString(), "DKU_FMMAIN_PORT", Integer.toString(port));
        ChildJvm fm = ChildJvm.start(env, FMServerMain.class.getName());
        try {
            // The first call opens the database, which creates its tables
            HttpResponse<String> unknown = null;
            // Up to 120 tries 500 ms apart, about a minute. An IOException means the server is not
            // listening yet, and the test stops early if the server process has died.
            for (int i = 0; i < 120 && unknown == null; i++) {
                try {
                    unknown = login("admin@x.com", "adminpass");
                } catch (java.io.IOException e) {
                    assertTrue(fm.process.isAlive(), fm.output());
                    Thread.sleep(500);
                }
            }
            // The first answer is 401 because no user exists yet. If no try got an answer, unknown
            // stays null and this call throws.
            assertEquals(401, unknown.statusCode(), fm.output());
            // Seeding comes only after the server has answered, so the inserts go into the tables
            // the server created.
            ChildJvm seed = ChildJvm.run(null, env, 60, Seed.class.getName(), jdbcUrl);
            assertEquals(0, seed.process.exitValue(), seed.output());

            HttpResponse<String> admin = login("admin@x.com", "adminpass");
            assertEquals(200, admin.statusCode(), admin.body());
            // A successful login sets a cookie whose name starts with dss_access_token_.
            assertTrue(admin.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("dss_access_token_")), admin.headers().toString());

            String key = "k1:apisecret";
            HttpResponse<String> created = send(post("/api/ui/users/create", "user=" + URLEncoder.encode(
                    "{\"emailAddress\": \"bob@x.com\", \"displayName\": \"Bob\", \"password\": \"bobpass1\"}", StandardCharsets.UTF_8)).header("X-DKU-APIKey", key));
            // The answer holds only displayName, emailAddress and sourceType LOCAL, in that order,
            // with no password.
            assertEquals("{\"displayName\":\"Bob\",\"emailAddress\":\"bob@x.com\",\"sourceType\":\"LOCAL\"}", created.body());
            assertTrue(send(get("/api/ui/users/list").header("X-DKU-APIKey", key)).body().contains("\"emailAddress\":\"bob@x.com\""));
            assertEquals(200, login("bob@x.com", "bobpass1").statusCode());
            // Bob's own password works and the admin's password is refused for him.
            assertEquals(401, login("bob@x.com", "adminpass").statusCode());
            // The same key id with a wrong secret is refused.
            assertEquals(401, send(get("/api/ui/users/list").header("X-DKU-APIKey", "k1:other")).statusCode());

            // Public API: the key's secret as basic user, on its own tenant only
            String basic = "Basic " + Base64.getEncoder().encodeToString("apisecret:".getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> put = send(HttpRequest.newBuilder(URI.create(base + "/api/public/tenants/t1/cloud-tags"))
                    .PUT(HttpRequest.BodyPublishers.ofString("{\"team\": \"data\"}")).header("Content-Type", "application/json").header("Authorization", basic));
            assertEquals(200, put.statusCode(), put.body());
            // The stored tags come back as a JSON string inside msg, serialized again without
            // spaces.
            assertEquals("{\"msg\":\"{\\\"team\\\":\\\"data\\\"}\"}", send(get("/api/public/tenants/t1/cloud-tags").header("Authorization", basic)).body());
            // The key is valid, but tenant t2 is not its tenant, so the answer is 403 rather than
            // 401.
            assertEquals(403, send(get("/api/public/tenants/t2/cloud-tags").header("Authorization", basic)).statusCode());
            // An unknown secret gets 401.
            assertEquals(401, send(get("/api/public/tenants/t1/cloud-tags").header("Authorization", "Basic " + Base64.getEncoder().encodeToString("x:".getBytes()))).statusCode());
            // No futures exist on t1 yet, so the list is empty.
            assertEquals("[]", send(get("/api/public/tenants/t1/futures").header("Authorization", basic)).body());
            assertEquals(403, send(get("/api/public/tenants/t2/futures").header("Authorization", basic)).statusCode());

            // SSO settings: saved in settings.json through a committed transaction, read back
            HttpResponse<String> sso = send(HttpRequest.newBuilder(URI.create(base + "/api/ui/sso/settings")).header("X-DKU-APIKey", key)
                    .header("Content-Type", "application/x-www-form-urlencoded").PUT(HttpRequest.BodyPublishers.ofString("ssoSettings="
                    + URLEncoder.encode("{\"enabled\": true, \"protocol\": \"OPENID\", \"openIDParams\": {\"clientId\": \"fm-client\"}}", StandardCharsets.UTF_8))));
            assertEquals(200, sso.statusCode(), sso.body());
            // The save rewrites settings.json with the new OpenID params and keeps the existing
            // dbURL.
            assertTrue(Files.readString(dipHome.resolve("config/settings.json")).contains("\"clientId\": \"fm-client\""));
            assertTrue(Files.readString(dipHome.resolve("config/settings.json")).contains("\"dbURL\""));
            assertTrue(send(get("/api/ui/sso/settings").header("X-DKU-APIKey", key)).body().contains("\"clientId\":\"fm-client\""));
            // Without a key the settings are refused with 401.
            assertEquals(401, send(get("/api/ui/sso/settings")).statusCode());

            // An OpenID provider's configuration, fetched from the issuer that the well-known URL names
            HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A local HTTP server on a free port serves a fixed well-known document.
            provider.createContext("/realm/.well-known/openid-configuration", ex -> {
                byte[] conf = "{\"issuer\":\"http://idp/realm\"}".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, conf.length);
                ex.getResponseBody().write(conf);
                ex.close();
            });
            provider.start();
            try {
                String wellKnown = "http://127.0.0.1:" + provider.getAddress().getPort() + "/realm/.well-known/openid-configuration";
                // The answer must be the provider's JSON as served, once surrounding whitespace is
                // stripped.
                assertEquals("{\"issuer\":\"http://idp/realm\"}", send(post("/api/ui/sso/fetch-openid-config",
                        "wellKnownURL=" + URLEncoder.encode(wellKnown, StandardCharsets.UTF_8)).header("X-DKU-APIKey", key)).body().strip());
            } finally {
                // The provider is stopped with no delay, even when the assertion fails.
                provider.stop(0);
            }
        } finally {
            // The server JVM is destroyed and waited for even when an assertion fails, so it does
            // not outlive the test or its temp folder.
            fm.process.destroy();
            fm.process.waitFor();
        }
    }

    private HttpResponse<String> login(String login, String password) throws Exception {
        // Logins always target tenant t1.
        return send(post("/api/ui/login", "tenantId=t1&login=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + "&password=" + password));
    }

    /**
     * Returns a builder so callers can add headers before send builds the request.
     */
    private HttpRequest.Builder post(String path, String form) {
        return HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
    }

    private HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    /**
     * Bodies are read as strings, and status codes are not checked here, so callers assert them.
     */
    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
