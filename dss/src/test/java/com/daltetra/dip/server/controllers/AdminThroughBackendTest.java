package com.daltetra.dip.server.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Security and administration jobs, run as the admin (and a user the admin makes) through a backend started as the README does. */
class AdminThroughBackendTest {
    static BackendProcess backend;

    @BeforeAll
    static void start() throws Exception {
        backend = BackendProcess.start(Files.createTempDirectory("admin-dss"), Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static HttpResponse<String> withKey(String key, String method, String path, String json) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(backend.uri(path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes()))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return backend.send(r);
    }

    @Test
    void globalKeyManagesGroupsAndUsersWhoSignInWithTheirProfile() throws Exception {
        HttpResponse<String> created = backend.post("api/admin/publicapi/create-global-key",
                "key=" + enc("{\"label\":\"ops\",\"globalPermissions\":{\"admin\":true}}"));
        assertEquals(200, created.statusCode(), created.body());
        String key = JsonParser.parseString(created.body()).getAsJsonObject().get("key").getAsString();

        assertEquals(201, withKey(key, "POST", "publicapi/admin/groups",
                "{\"name\":\"analysts\",\"sourceType\":\"LOCAL\",\"mayCreateProjects\":true}").statusCode());
        HttpResponse<String> user = withKey(key, "POST", "publicapi/admin/users", "{\"login\":\"alice\",\"password\":\"alice-pw\","
                + "\"displayName\":\"Alice\",\"userProfile\":\"DATA_SCIENTIST\",\"groups\":[\"analysts\"],\"sourceType\":\"LOCAL\"}");
        assertEquals(201, user.statusCode(), user.body());
        JsonObject alice = JsonParser.parseString(withKey(key, "GET", "publicapi/admin/users/alice", null).body()).getAsJsonObject();
        assertEquals("analysts", alice.getAsJsonArray("groups").get(0).getAsString());
        // a short password is refused
        assertTrue(withKey(key, "POST", "publicapi/admin/users", "{\"login\":\"bob\",\"password\":\"pw\",\"displayName\":\"Bob\","
                + "\"sourceType\":\"LOCAL\",\"userProfile\":\"DATA_SCIENTIST\"}").body().contains("Password is too short"));

        // alice signs in; she is no admin, so the admin settings and the users' list stay closed to her and her own key
        java.net.http.HttpClient aliceClient = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        HttpResponse<String> login = aliceClient.send(HttpRequest.newBuilder(backend.uri("api/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("login=alice&password=alice-pw")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, login.statusCode(), login.body());
        assertEquals(403, aliceClient.send(HttpRequest.newBuilder(backend.uri("api/admin/get-general-settings"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpResponse<String> personal = aliceClient.send(HttpRequest.newBuilder(backend.uri("api/publicapi/create-personal-api-key"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("label=mine&description=d")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, personal.statusCode(), personal.body());
        String aliceKey = JsonParser.parseString(personal.body()).getAsJsonObject().get("key").getAsString();
        assertTrue(withKey(aliceKey, "GET", "publicapi/current-user", null).body().contains("\"login\":\"alice\""));
        assertEquals(403, withKey(aliceKey, "GET", "publicapi/admin/users", null).statusCode());
        assertEquals(403, aliceClient.send(HttpRequest.newBuilder(backend.uri("api/admin/users/list"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

        assertEquals(200, withKey(key, "DELETE", "publicapi/admin/groups/analysts", null).statusCode());
    }

    @Test
    void adminCreatesAndListsUsersInTheUsersScreen() throws Exception {
        HttpResponse<String> created = backend.post("api/admin/users/create", "user=" + enc("{\"login\":\"carol\",\"password\":\"carol-pw\","
                + "\"displayName\":\"Carol\",\"userProfile\":\"DATA_SCIENTIST\",\"groups\":[\"data_team\"],\"sourceType\":\"LOCAL\"}"));
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(backend.post("api/admin/users/list", "").body().contains("\"login\":\"carol\""));
    }

    @Test
    void sshCredentialIsGeneratedStoredEncryptedAndRemoved() throws Exception {
        String form = "sshKeyName=gitkey&order=1&algorithm=ed25519&gitReposWhitelistRegex=" + enc("^.*$");
        HttpResponse<String> generated = backend.post("api/myprofile/generate-ssh-credential", form);
        assertEquals(200, generated.statusCode(), generated.body());
        assertTrue(backend.post("api/myprofile/list-connection-credentials", "").body().contains("\"type\":\"SSH\",\"connection\":\"gitkey\""));
        String users = Files.readString(backend.dipHome.resolve("config/users.json"));
        assertTrue(users.contains("ssh-ed25519 ") && users.contains("\"sshPrivateKey\": \"e:AES:") && !users.contains("PRIVATE KEY"), users);
        // a name already used is refused
        assertTrue(backend.post("api/myprofile/generate-ssh-credential", form).body().contains("already exists"));
        assertEquals(200, backend.send(HttpRequest.newBuilder(backend.uri("api/myprofile/ssh-credentials/gitkey")).DELETE()).statusCode());
        assertFalse(backend.post("api/myprofile/list-connection-credentials", "").body().contains("gitkey"));
    }

    static String future(HttpResponse<String> started) throws Exception {
        JsonObject f = JsonParser.parseString(started.body()).getAsJsonObject();
        while (!f.get("hasResult").getAsBoolean()) {
            Thread.sleep(500);
            f = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + f.get("jobId").getAsString()).body()).getAsJsonObject();
        }
        return f.get("result").toString();
    }

    @Test
    void pluginZipIsInstalledWithItsRecipeProcessorAndPresetThenUninstalled() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            for (String[] e : new String[][]{
                    {"plugin.json", "{\"id\":\"h33-tools\",\"version\":\"0.1.0\",\"meta\":{\"label\":\"Tools\"}}"},
                    {"custom-recipes/double-it/recipe.json", "{\"meta\":{\"label\":\"Double\"},\"kind\":\"PYTHON\",\"params\":[{\"name\":\"factor\",\"type\":\"INT\"}]}"},
                    {"custom-recipes/double-it/recipe.py", "pass\n"},
                    {"jython-processors/upper-it/processor.json", "{\"meta\":{\"label\":\"Upper\"},\"mode\":\"CELL\",\"params\":[]}"},
                    {"jython-processors/upper-it/processor.py", "def process(row):\n    return row\n"},
                    {"parameter-sets/creds/parameter-set.json", "{\"meta\":{\"label\":\"Creds\"},\"params\":[{\"name\":\"token\",\"type\":\"STRING\"}]}"}}) {
                z.putNextEntry(new java.util.zip.ZipEntry(e[0]));
                z.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        String b = "----h33";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"isUpdate\"\r\n\r\nfalse\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes());
        body.write(zip.toByteArray());
        body.write(("\r\n--" + b + "--\r\n").getBytes());
        String installed = future(backend.send(HttpRequest.newBuilder(backend.uri("api/plugins/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))));
        assertTrue(installed.contains("\"success\":true"), installed);

        JsonObject plugin = JsonParser.parseString(backend.post("api/plugins/get", "pluginId=h33-tools").body()).getAsJsonObject();
        JsonObject desc = plugin.getAsJsonObject("installedDesc");
        assertEquals(1, desc.getAsJsonArray("customCodeRecipes").size());
        assertEquals(1, desc.getAsJsonArray("customJythonProcessors").size());
        assertTrue(backend.post("api/plugins/list", "").body().contains("\"h33-tools\""));

        JsonObject settings = plugin.getAsJsonObject("settings");
        settings.add("presets", JsonParser.parseString("[{\"type\":\"parameter-set-h33-tools-creds\",\"name\":\"prod\","
                + "\"config\":{\"token\":\"abc\"},\"pluginConfig\":{},\"defaultPermission\":{\"use\":true},\"permissions\":[]}]"));
        assertEquals(200, backend.post("api/plugins/save-settings", "pluginId=h33-tools&data=" + enc(settings.toString())).statusCode());
        String presets = backend.post("api/plugins/list-accessible-presets", "pluginId=h33-tools&elementId=creds").body();
        assertTrue(presets.contains("\"name\":\"prod\""), presets);

        assertTrue(future(backend.post("api/plugins/delete", "pluginId=h33-tools")).contains("\"success\":true"));
        assertFalse(backend.post("api/plugins/list", "").body().contains("\"h33-tools\""));
    }

    @Test
    void generalSettingsAreSavedAndReadBack() throws Exception {
        JsonObject gs = JsonParser.parseString(backend.post("api/admin/get-general-settings", "").body()).getAsJsonObject();
        gs.addProperty("maxRunningActivities", 7);
        assertEquals(200, backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString())).statusCode());
        JsonObject back = JsonParser.parseString(backend.post("api/admin/get-general-settings", "").body()).getAsJsonObject();
        assertEquals(7, back.get("maxRunningActivities").getAsInt());
        assertTrue(Files.readString(backend.dipHome.resolve("config/general-settings.json")).contains("\"maxRunningActivities\": 7"));
        // malformed settings are refused before anything is written
        assertTrue(backend.post("api/admin/save-general-settings", "data=" + enc("{\"maxRunningActivities\":")).statusCode() >= 400);
    }

    @Test
    void secretIsStoredEncryptedAndTheAuditTrailTellsOfIt() throws Exception {
        assertEquals(200, backend.post("api/admin/secrets-manager/create-secret",
                "data=" + enc("{\"ref\":\"db_pw\",\"description\":\"db\",\"secret\":\"s3cr3t-value\"}")).statusCode());
        String listed = backend.get("api/admin/secrets-manager/list").body();
        assertTrue(listed.contains("\"db_pw\"") && !listed.contains("s3cr3t-value"), listed);
        String stored = Files.readString(backend.dipHome.resolve("config/secrets.json"));
        assertTrue(stored.contains("db_pw") && stored.contains("e:AES:") && !stored.contains("s3cr3t-value"), stored);
        String audit = backend.post("api/security/get-audit-buffer", "includeAllCalls=false").body();
        assertTrue(audit.contains("secrets-manager-create-secret"), audit);
    }

    @Test
    void withoutLicenceAndIdentityProviderTheSignInRoutesAnswerTheirErrors() throws Exception {
        String limits = backend.post("api/admin/get-limits-status", "").body();
        assertTrue(limits.contains("\"NONE\""), limits);
        String ldap = backend.post("api/admin/test-ldap-settings", "data=" + enc("{\"enabled\":true,\"url\":\"ldap://127.0.0.1:1/dc=x\"}")).body();
        assertTrue(ldap.contains("\"connectionOK\":false") && ldap.contains("license does not allow"), ldap);
        HttpResponse<String> saml = backend.post("api/get-saml-redirect-url", "redirectTo=/");
        assertEquals(500, saml.statusCode());
        assertTrue(saml.body().contains("SAML should be setup correctly"), saml.body());
    }

    @Test
    void openIdSignInIsHandedToTheIdentityProviderAndItsRefusalAnswered() throws Exception {
        int idp;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            idp = free.getLocalPort();
        }
        String base = "http://127.0.0.1:" + idp;
        JsonObject gs = JsonParser.parseString(backend.post("api/admin/get-general-settings", "").body()).getAsJsonObject();
        gs.add("ssoSettings", JsonParser.parseString("{\"enabled\":true,\"protocol\":\"OPENID\",\"openIDParams\":{\"clientId\":\"dss\","
                + "\"clientSecret\":\"x\",\"issuer\":\"" + base + "\",\"authorizationEndpoint\":\"" + base + "/auth\",\"tokenEndpoint\":\""
                + base + "/token\",\"jwksUri\":\"" + base + "/jwks\"}}"));
        assertEquals(200, backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString())).statusCode());
        try {
            String dssUrl = enc("http://127.0.0.1:" + backend.port);
            JsonObject redirect = JsonParser.parseString(backend.get("api/get-openid-redirect-url?dssUrl=" + dssUrl).body()).getAsJsonObject();
            String url = redirect.get("url").getAsString();
            assertTrue(url.startsWith(base + "/auth?") && url.contains("client_id=dss") && url.contains("code_challenge="), url);
            String callback = backend.post("api/openid-callback", "code=abc&dssUrl=" + dssUrl + "&state=" + redirect.get("state").getAsString()).body();
            assertTrue(callback.contains("exchange the authorization code"), callback);
        } finally {
            gs.getAsJsonObject("ssoSettings").addProperty("enabled", false);
            backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString()));
        }
    }

    @Test
    void logsRunningTasksAndSanityCheckAnswer() throws Exception {
        assertEquals(200, backend.post("api/admin/logs/list", "").statusCode());
        JsonObject running = JsonParser.parseString(backend.post("api/running/list-all", "").body()).getAsJsonObject();
        assertTrue(running.has("jobs") && running.has("futures"), running.toString());
        assertTrue(backend.post("api/admin/sanity-check/codes", "").body().contains("WARN_MISC_AUDIT_NO_LOG4J_LOCAL_TARGET"));
        assertFalse(JsonParser.parseString(backend.post("api/admin/diagnostics/get-latest-diagnosis", "").body())
                .getAsJsonObject().get("exists").getAsBoolean());
    }
}
