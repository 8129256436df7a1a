/*
 * Drives one backend, started in a fresh temporary data dir, through its HTTP routes to check
 * administration and security jobs: API keys and their scopes, users, credentials, secrets,
 * plugins, settings, audit trail, sign-in routes, diagnostics and clusters. Requests go through
 * the backend helper, through withKey with an API key, or through a cookie-keeping client for a
 * signed-in user. finished polls long jobs until their future is done, and cli runs the command
 * line on the same data dir. All tests share the backend, so what one creates stays for the rest.
 */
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
    /**
     * Set once in start and shared by every test. Users, projects, keys and settings one test
     * makes remain visible to the tests that run after it.
     */
    static BackendProcess backend;

    @BeforeAll
    static void start() throws Exception {
        // A new temporary directory serves as the data dir, so each run starts with no users,
        // projects or settings left by an earlier run.
        backend = BackendProcess.start(Files.createTempDirectory("admin-dss"), Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        // JUnit still runs the after-all method when start fails, and backend is then still null,
        // so the guard skips close.
        if (backend != null) backend.close();
    }

    /**
     * Form bodies are application/x-www-form-urlencoded, so JSON and regex values must be encoded
     * to survive. For example, "{" becomes "%7B" and each quote becomes "%22".
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Sends a request signed with an API key. The key is the Basic auth user name with an empty
     * password, the content type is JSON, and a null json gives a request with no body, which the
     * GET and DELETE calls here rely on.
     */
    static HttpResponse<String> withKey(String key, String method, String path, String json) throws Exception {
        // The trailing colon leaves the password empty. For key "abc" the header value is "Basic "
        // followed by the Base64 of "abc:", which is "YWJjOg==".
        HttpRequest.Builder r = HttpRequest.newBuilder(backend.uri(path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes()))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return backend.send(r);
    }

    @Test
    void globalKeyManagesGroupsAndUsersWhoSignInWithTheirProfile() throws Exception {
        // The global key with admin rights is made through the helper's route, and the new key
        // comes back in the "key" member of the JSON answer.
        HttpResponse<String> created = backend.post("api/admin/publicapi/create-global-key",
                "key=" + enc("{\"label\":\"ops\",\"globalPermissions\":{\"admin\":true}}"));
        assertEquals(200, created.statusCode(), created.body());
        String key = JsonParser.parseString(created.body()).getAsJsonObject().get("key").getAsString();

        // The public API answers 201 for a creation, while the api/ routes used elsewhere answer
        // 200.
        assertEquals(201, withKey(key, "POST", "publicapi/admin/groups",
                "{\"name\":\"analysts\",\"sourceType\":\"LOCAL\",\"mayCreateProjects\":true}").statusCode());
        // The user joins the group made just before, and reading the user back checks that the
        // membership took.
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
        // A client of its own with a cookie manager keeps the session cookie that api/login sets,
        // so the later calls run as the new user and not through the helper.
        HttpResponse<String> login = aliceClient.send(HttpRequest.newBuilder(backend.uri("api/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("login=alice&password=alice-pw")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, login.statusCode(), login.body());
        // The signed-in user has no admin rights, so an admin route answers 403 to her session.
        assertEquals(403, aliceClient.send(HttpRequest.newBuilder(backend.uri("api/admin/get-general-settings"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // A personal key made in the user's session acts as that user: current-user shows her
        // login, and the admin routes refuse both the key and the session with 403.
        HttpResponse<String> personal = aliceClient.send(HttpRequest.newBuilder(backend.uri("api/publicapi/create-personal-api-key"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("label=mine&description=d")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, personal.statusCode(), personal.body());
        String aliceKey = JsonParser.parseString(personal.body()).getAsJsonObject().get("key").getAsString();
        assertTrue(withKey(aliceKey, "GET", "publicapi/current-user", null).body().contains("\"login\":\"alice\""));
        assertEquals(403, withKey(aliceKey, "GET", "publicapi/admin/users", null).statusCode());
        assertEquals(403, aliceClient.send(HttpRequest.newBuilder(backend.uri("api/admin/users/list"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

        // Deletes the group this test made. The user created here is not removed and stays for
        // later tests.
        assertEquals(200, withKey(key, "DELETE", "publicapi/admin/groups/analysts", null).statusCode());
    }

    @Test
    void adminCreatesAndListsUsersInTheUsersScreen() throws Exception {
        // The internal route takes the user as JSON in the form field "user" and answers 200. The
        // listing that follows checks that the login is there.
        HttpResponse<String> created = backend.post("api/admin/users/create", "user=" + enc("{\"login\":\"carol\",\"password\":\"carol-pw\","
                + "\"displayName\":\"Carol\",\"userProfile\":\"DATA_SCIENTIST\",\"groups\":[\"data_team\"],\"sourceType\":\"LOCAL\"}"));
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(backend.post("api/admin/users/list", "").body().contains("\"login\":\"carol\""));
    }

    @Test
    void sshCredentialIsGeneratedStoredEncryptedAndRemoved() throws Exception {
        // Asks for an ed25519 key named gitkey. The encoded regex ^.*$ lets any Git repository
        // match.
        String form = "sshKeyName=gitkey&order=1&algorithm=ed25519&gitReposWhitelistRegex=" + enc("^.*$");
        HttpResponse<String> generated = backend.post("api/myprofile/generate-ssh-credential", form);
        assertEquals(200, generated.statusCode(), generated.body());
        // The new key shows in the credentials list as an SSH credential whose connection name is
        // the key's name.
        assertTrue(backend.post("api/myprofile/list-connection-credentials", "").body().contains("\"type\":\"SSH\",\"connection\":\"gitkey\""));
        String users = Files.readString(backend.dipHome.resolve("config/users.json"));
        // Checks the stored users file: it holds the public key in OpenSSH form, the private key
        // under an "e:AES:" prefix, and no PEM "PRIVATE KEY" text anywhere.
        assertTrue(users.contains("ssh-ed25519 ") && users.contains("\"sshPrivateKey\": \"e:AES:") && !users.contains("PRIVATE KEY"), users);
        // a name already used is refused
        assertTrue(backend.post("api/myprofile/generate-ssh-credential", form).body().contains("already exists"));
        // Deleting by name removes the credential, so the listing that follows no longer mentions
        // it.
        assertEquals(200, backend.send(HttpRequest.newBuilder(backend.uri("api/myprofile/ssh-credentials/gitkey")).DELETE()).statusCode());
        assertFalse(backend.post("api/myprofile/list-connection-credentials", "").body().contains("gitkey"));
    }

    /**
     * Waits on a future and returns its "result" as JSON text for the caller to search.
     */
    static String future(HttpResponse<String> started) throws Exception {
        return finished(started).get("result").toString();
    }

    /** Follows a future until the backend reports it done (or failed: the error's answer), with a generous deadline. */
    static JsonObject finished(HttpResponse<String> started) throws Exception {
        // If the first answer has no "hasResult" member, or it is already true, the loop never
        // runs and that answer is returned as it stands, so an error body comes straight back.
        JsonObject f = JsonParser.parseString(started.body()).getAsJsonObject();
        // The deadline is 300 000 ms, five minutes, and with 500 ms pauses that allows about 600
        // polls.
        long deadline = System.currentTimeMillis() + 300_000;
        while (f.has("hasResult") && !f.get("hasResult").getAsBoolean()) {
            // Failing inside the loop puts the last polled state into the message.
            assertTrue(System.currentTimeMillis() < deadline, "the future did not end: " + f);
            Thread.sleep(500);
            // Each poll uses the jobId of the latest answer and replaces f, so the loop condition
            // always looks at the newest state.
            f = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + f.get("jobId").getAsString()).body()).getAsJsonObject();
        }
        return f;
    }

    @Test
    void pluginZipIsInstalledWithItsRecipeProcessorAndPresetThenUninstalled() throws Exception {
        // Builds the plugin zip in memory: a plugin.json with the id admin-tools, one custom
        // recipe, one cell processor and one parameter set, each written as one entry.
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            for (String[] e : new String[][]{
                    {"plugin.json", "{\"id\":\"admin-tools\",\"version\":\"0.1.0\",\"meta\":{\"label\":\"Tools\"}}"},
                    {"custom-recipes/double-it/recipe.json", "{\"meta\":{\"label\":\"Double\"},\"kind\":\"PYTHON\",\"params\":[{\"name\":\"factor\",\"type\":\"INT\"}]}"},
                    {"custom-recipes/double-it/recipe.py", "pass\n"},
                    {"jython-processors/upper-it/processor.json", "{\"meta\":{\"label\":\"Upper\"},\"mode\":\"CELL\",\"params\":[]}"},
                    {"jython-processors/upper-it/processor.py", "def process(row):\n    return row\n"},
                    {"parameter-sets/creds/parameter-set.json", "{\"meta\":{\"label\":\"Creds\"},\"params\":[{\"name\":\"token\",\"type\":\"STRING\"}]}"}}) {
                z.putNextEntry(new java.util.zip.ZipEntry(e[0]));
                z.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The body is multipart/form-data built by hand, so the boundary in the header must match
        // the one in the body. The parts are isUpdate=false and the zip under filename p.zip,
        // separated by CRLF.
        String boundary = "----boundary";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"isUpdate\"\r\n\r\nfalse\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes());
        body.write(zip.toByteArray());
        // The closing delimiter is the boundary followed by "--", which ends the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes());
        // The upload answers with a future, and future() waits for it and returns its result text.
        String installed = future(backend.send(HttpRequest.newBuilder(backend.uri("api/plugins/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))));
        assertTrue(installed.contains("\"success\":true"), installed);

        JsonObject plugin = JsonParser.parseString(backend.post("api/plugins/get", "pluginId=admin-tools").body()).getAsJsonObject();
        JsonObject desc = plugin.getAsJsonObject("installedDesc");
        // The counts of one recipe and one processor match the single entries of each kind put in
        // the zip.
        assertEquals(1, desc.getAsJsonArray("customCodeRecipes").size());
        assertEquals(1, desc.getAsJsonArray("customJythonProcessors").size());
        assertTrue(backend.post("api/plugins/list", "").body().contains("\"admin-tools\""));

        // Adds a preset by editing the settings the plugin returned. Its type joins the plugin id
        // and the parameter-set folder from the zip, admin-tools and creds.
        JsonObject settings = plugin.getAsJsonObject("settings");
        settings.add("presets", JsonParser.parseString("[{\"type\":\"parameter-set-admin-tools-creds\",\"name\":\"prod\","
                + "\"config\":{\"token\":\"abc\"},\"pluginConfig\":{},\"defaultPermission\":{\"use\":true},\"permissions\":[]}]"));
        assertEquals(200, backend.post("api/plugins/save-settings", "pluginId=admin-tools&data=" + enc(settings.toString())).statusCode());
        // elementId names the parameter set, so the preset saved just before must be listed under
        // it.
        String presets = backend.post("api/plugins/list-accessible-presets", "pluginId=admin-tools&elementId=creds").body();
        assertTrue(presets.contains("\"name\":\"prod\""), presets);

        // Uninstalling also answers a future, and the list checked next must no longer name the
        // plugin.
        assertTrue(future(backend.post("api/plugins/delete", "pluginId=admin-tools")).contains("\"success\":true"));
        assertFalse(backend.post("api/plugins/list", "").body().contains("\"admin-tools\""));
    }

    @Test
    void generalSettingsAreSavedAndReadBack() throws Exception {
        // Reads the whole settings object, changes one field and saves the whole object back. Then
        // it checks both the route and the file on disk, which is written with a space after each
        // colon.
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
        // Creates a secret, then checks that the list shows its ref and not its value, and that
        // the stored file holds only an "e:AES:" encrypted form.
        assertEquals(200, backend.post("api/admin/secrets-manager/create-secret",
                "data=" + enc("{\"ref\":\"db_pw\",\"description\":\"db\",\"secret\":\"s3cr3t-value\"}")).statusCode());
        String listed = backend.get("api/admin/secrets-manager/list").body();
        assertTrue(listed.contains("\"db_pw\"") && !listed.contains("s3cr3t-value"), listed);
        String stored = Files.readString(backend.dipHome.resolve("config/secrets.json"));
        assertTrue(stored.contains("db_pw") && stored.contains("e:AES:") && !stored.contains("s3cr3t-value"), stored);
        // The audit buffer must name the secret's creation. includeAllCalls=false still covers
        // that event.
        String audit = backend.post("api/security/get-audit-buffer", "includeAllCalls=false").body();
        assertTrue(audit.contains("secrets-manager-create-secret"), audit);
        // the stored value decrypts back with the data dir's key
        String encrypted = JsonParser.parseString(stored).getAsJsonObject().getAsJsonObject("secrets").getAsJsonObject("db_pw").get("secret").getAsString();
        // cli decrypts the stored string with the data dir's key, which shows that the encrypted
        // form round-trips to the original value.
        assertTrue(cli("get-cleartext-password", encrypted).contains("s3cr3t-value"));
    }

    /**
     * Cached by adminKey so that one admin global key serves every test that needs one.
     */
    static String adminKey;

    /**
     * Makes the key on first use only. Later calls return the cached key, which stays valid
     * because the backend is shared.
     */
    static String adminKey() throws Exception {
        if (adminKey == null) {
            adminKey = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key",
                    "key=" + enc("{\"label\":\"admin-ops\",\"globalPermissions\":{\"admin\":true}}")).body()).getAsJsonObject().get("key").getAsString();
        }
        return adminKey;
    }

    /** Runs the command line on the backend's data dir, as the README does, and returns its output. */
    static String cli(String... args) throws Exception {
        // Walks up from the working directory to the first ancestor that holds 003_com. If none
        // does, getParent eventually gives null and the loop fails there.
        java.nio.file.Path root = java.nio.file.Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        // The environment points the command line at the backend's data dir and port, and at the
        // install directory under the found root.
        Map<String, String> env = Map.of("DIP_HOME", backend.dipHome.toString(), "DKU_BACKEND_PORT", Integer.toString(backend.port),
                "DKUINSTALLDIR", root.resolve("003_com/src/main").toString());
        com.daltetra.dip.testutil.ChildJvm run = com.daltetra.dip.testutil.ChildJvm.run(null, env, 300, "com.daltetra.dip.cli.DKU", args);
        // A non-zero exit fails the test and shows the captured output.
        assertEquals(0, run.process.exitValue(), run.output());
        return run.output();
    }

    /**
     * Reads the whole general settings object. It pairs with saveGeneralSettings, which always
     * writes back a full object.
     */
    static JsonObject generalSettings() throws Exception {
        return JsonParser.parseString(backend.post("api/admin/get-general-settings", "").body()).getAsJsonObject();
    }

    /**
     * Sends the whole object as the form field data. The caller checks the status, since a refusal
     * does not throw.
     */
    static HttpResponse<String> saveGeneralSettings(JsonObject gs) throws Exception {
        return backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString()));
    }

    @Test
    void projectKeyReachesItsProjectReadOnlyAndAGlobalKeyWithoutAdminNoAdministration() throws Exception {
        // Creates two projects, then makes a project key scoped to KA with read rights only.
        backend.post("api/projects/create", "projectKey=KA&name=KA");
        backend.post("api/projects/create", "projectKey=KB&name=KB");
        String key = JsonParser.parseString(backend.post("api/admin/publicapi/create-project-api-key", "key=" + enc(
                "{\"projectKey\":\"KA\",\"label\":\"ro\",\"projectPrivileges\":{\"readProjectContent\":true}}")).body())
                .getAsJsonObject().get("key").getAsString();
        // The key can read KA but not KB, cannot write KA's metadata, and cannot reach the admin
        // user listing.
        assertEquals(200, withKey(key, "GET", "publicapi/projects/KA/", null).statusCode());
        assertEquals(403, withKey(key, "GET", "publicapi/projects/KB/", null).statusCode());
        assertEquals(403, withKey(key, "PUT", "publicapi/projects/KA/metadata", "{\"label\":\"x\",\"tags\":[]}").statusCode());
        assertEquals(403, withKey(key, "GET", "publicapi/admin/users/", null).statusCode());
        // The admin key reads KB, so the 403 before it comes from the project key's scope and not
        // from the project itself.
        assertEquals(200, withKey(adminKey(), "GET", "publicapi/projects/KB/", null).statusCode());

        // A global key with only a label carries no permissions, so both an admin route and
        // another project's content answer 403.
        String plain = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key", "key=" + enc("{\"label\":\"plain\"}")).body())
                .getAsJsonObject().get("key").getAsString();
        assertEquals(403, withKey(plain, "GET", "publicapi/admin/users/", null).statusCode());
        assertEquals(403, withKey(plain, "GET", "publicapi/projects/KB/", null).statusCode());
    }

    @Test
    void withoutLicenceOnlyTheNoneProfileIsLicensedAndAUsersContentWriteIsRefused() throws Exception {
        // Without a licence the status has hasLicense false and the stated message. The only
        // licensed profile is NONE, and it may do none of the four things checked.
        JsonObject status = JsonParser.parseString(withKey(adminKey(), "GET", "publicapi/admin/licensing/status", null).body()).getAsJsonObject();
        assertFalse(status.getAsJsonObject("base").get("hasLicense").getAsBoolean());
        assertEquals("No license found", status.getAsJsonObject("base").get("invalidMessage").getAsString());
        JsonObject profiles = status.getAsJsonObject("limits").getAsJsonObject("licensedProfiles");
        assertEquals(java.util.Set.of("NONE"), profiles.keySet());
        JsonObject none = profiles.getAsJsonObject("NONE");
        assertFalse(none.get("mayAdmin").getAsBoolean() || none.get("mayReadProjectContent").getAsBoolean()
                || none.get("mayWriteProjectContent").getAsBoolean() || none.get("mayPython").getAsBoolean());

        // The user is still created with the DATA_SCIENTIST profile, even though only NONE is
        // licensed.
        assertEquals(201, withKey(adminKey(), "POST", "publicapi/admin/users", "{\"login\":\"erin\",\"password\":\"erin-pw\","
                + "\"displayName\":\"Erin\",\"userProfile\":\"DATA_SCIENTIST\",\"groups\":[\"data_team\"],\"sourceType\":\"LOCAL\"}").statusCode());
        java.net.http.HttpClient erin = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        // Signs in, creates a project, then tries to write a wiki article, all in one cookie
        // session.
        for (String[] call : new String[][]{{"api/login", "login=erin&password=erin-pw"}, {"api/projects/create", "projectKey=EP&name=EP"},
                {"api/projects/wikis/create-article", "projectKey=EP&articleName=notes&parent="}}) {
            HttpResponse<String> r = erin.send(HttpRequest.newBuilder(backend.uri(call[0])).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(call[1])).build(), HttpResponse.BodyHandlers.ofString());
            // The call whose path ends in "article" must fail with a status of 400 or above, and
            // the sign-in and project creation must answer 200.
            assertTrue(call[0].endsWith("article") ? r.statusCode() >= 400 : r.statusCode() == 200, r.body());
        }
        // An empty article mapping shows that the refused write left nothing behind.
        String wiki = backend.post("api/projects/wikis/get-wiki", "projectKey=EP").body();
        assertTrue(wiki.contains("\"articleMapping\":{}"), wiki);
    }

    @Test
    void commandLineImpersonationRulesAreListedInTheSettings() throws Exception {
        // Enables impersonation through the command line with a user prefix. The rule checked maps
        // any login, for example "x", through ^(.*)$ and hd_$1 to the Unix user "hd_x".
        cli("__enable-impersonation", "--dss-users-prefix", "hd_");
        JsonObject gs = generalSettings();
        try {
            JsonObject imp = gs.getAsJsonObject("impersonation");
            assertTrue(imp.get("enabled").getAsBoolean());
            JsonObject rule = imp.getAsJsonArray("userRules").get(0).getAsJsonObject();
            assertEquals("^(.*)$", rule.get("ruleFrom").getAsString());
            assertEquals("hd_$1", rule.get("targetUnix").getAsString());
        } finally {
            // Turns impersonation off again and saves the object read after the cli call, so that
            // later settings saves don't carry it.
            gs.getAsJsonObject("impersonation").addProperty("enabled", false);
            saveGeneralSettings(gs);
        }
    }

    @Test
    void auditTrailIsWrittenToAFileTargetInTheDataDir() throws Exception {
        JsonObject gs = generalSettings();
        // Adds a file-based audit target on the managed filesystem connection, under audit-trail
        // and flushed every second, then creates a secret to produce an event.
        gs.getAsJsonObject("auditTrailSettings").getAsJsonArray("targets").add(JsonParser.parseString("{\"type\":\"FS_LIKE\","
                + "\"topicsFiltering\":\"ALL\",\"routingKeysFiltering\":\"ALL\",\"fileLikeConnectionName\":\"filesystem_managed\","
                + "\"fileLikePathWithinConnection\":\"audit-trail\",\"flushEveryS\":1}"));
        assertEquals(200, saveGeneralSettings(gs).statusCode());
        backend.post("api/admin/secrets-manager/create-secret", "data=" + enc("{\"ref\":\"audited_ref\",\"secret\":\"v\"}"));
        java.nio.file.Path dir = backend.dipHome.resolve("managed_datasets/audit-trail/generic");
        StringBuilder written = new StringBuilder();
        // Polls for up to 180 s, once a second, and stops as soon as the secret's ref appears in
        // what the target has written.
        for (long deadline = System.currentTimeMillis() + 180_000; written.indexOf("audited_ref") < 0 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(1000);
            // Each pass reads every file anew, since files may grow or appear between passes, so
            // the text from the last pass is cleared.
            written.setLength(0);
            // The directory only exists once the target has flushed something.
            if (!Files.isDirectory(dir)) continue;
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir)) {
                for (java.nio.file.Path f : files.filter(f -> f.toString().endsWith(".gz")).toList()) {
                    // Decompresses each .gz file under the directory and appends its text.
                    written.append(new String(new java.util.zip.GZIPInputStream(Files.newInputStream(f)).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // Expects the event's JSON with msgType immediately followed by secretRef.
        assertTrue(written.indexOf("\"msgType\":\"secrets-manager-create-secret\",\"secretRef\":\"audited_ref\"") >= 0, written.toString());
    }

    @Test
    void samlAndAzureAdSignInsStopAtTheirIdentityProviders() throws Exception {
        // Switches single sign-on to SAML with metadata naming one redirect endpoint and a service
        // provider entityId, then saves.
        JsonObject gs = generalSettings();
        JsonObject sso = gs.getAsJsonObject("ssoSettings");
        sso.addProperty("enabled", true);
        sso.addProperty("protocol", "SAML");
        sso.addProperty("samlIDPMetadata", "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"idp\"><IDPSSODescriptor>"
                + "<SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"http://127.0.0.1:1/sso\"/>"
                + "</IDPSSODescriptor></EntityDescriptor>");
        sso.getAsJsonObject("samlSPParams").addProperty("entityId", "dss");
        assertEquals(200, saveGeneralSettings(gs).statusCode());
        try {
            HttpResponse<String> saml = backend.post("api/get-saml-redirect-url", "redirectTo=/");
            // This build answers 500 with a message saying SAML sign-in is unavailable, and the
            // finally block switches SSO off again either way.
            assertTrue(saml.statusCode() == 500 && saml.body().contains("SAML sign-in is not available in this build"), saml.body());
        } finally {
            sso.addProperty("enabled", false);
            saveGeneralSettings(gs);
        }
        // The directory-sign-in test route is given settings and a login. It must answer
        // connectionOK false with a message that the login was not found.
        String azure = backend.post("api/admin/test-azure-ad-settings", "data=" + enc("{\"azureADSettings\":{\"enabled\":true},"
                + "\"userIdentity\":{\"login\":\"bob@example.com\"}}")).body();
        assertTrue(azure.contains("\"connectionOK\":false") && azure.contains("bob@example.com not found in Azure AD"), azure);
    }

    @Test
    void diagnosisZipIsMadeByTheInstallsAdminToolAndDownloaded() throws Exception {
        // the installer links the install's admin tool into the data dir, as the README's setup does
        java.nio.file.Path tool = backend.dipHome.resolve("bin/dssadmin");
        // Links the install's admin tool into the data dir's bin directory, which must exist
        // first. The exists check keeps the link from being created twice.
        Files.createDirectories(tool.getParent());
        java.nio.file.Path root = java.nio.file.Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        if (!Files.exists(tool)) Files.createSymbolicLink(tool, root.resolve("003_com/src/main/bin/dssadmin"));
        // Starts a diagnosis that includes the config dir. Its jobId is followed with finished,
        // starting from a first get-update call.
        String id = JsonParser.parseString(backend.post("api/admin/diagnostics/run", "options=" + enc("{\"includeConfigDir\":true}")).body())
                .getAsJsonObject().get("jobId").getAsString();
        JsonObject done = finished(backend.post("api/futures/get-update", "futureId=" + id));
        assertTrue(done.has("result") && done.toString().contains("Diagnosis written to"), done.toString());
        JsonObject latest = JsonParser.parseString(backend.post("api/admin/diagnostics/get-latest-diagnosis", "").body()).getAsJsonObject();
        assertTrue(latest.get("exists").getAsBoolean(), latest.toString());
        // The result is a zip, so it is fetched as bytes through the helper's client instead of as
        // a string.
        HttpResponse<byte[]> zip = backend.client.send(HttpRequest.newBuilder(backend.uri("api/admin/diagnostics/get-results")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        java.util.Set<String> entries = new java.util.HashSet<>();
        try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.body()))) {
            // Collects the names of all entries, so the checks that follow are about presence
            // only.
            for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // The install file and the general settings must be in the zip, and the config key file
        // must not be.
        assertTrue(entries.contains("diagnosis/install.ini") && entries.contains("diagnosis/config/general-settings.json"), entries.toString());
        // the crypto key stays out of what is sent for support
        assertFalse(entries.contains("diagnosis/config/configkey.json"), entries.toString());
    }

    @Test
    void kubernetesClusterIsListedAndItsMonitoringHandedToKubectlWithItsKubeconfig() throws Exception {
        // Opening a socket on port 0 gets a port that was free. Closing it leaves that port with
        // nothing listening for the kubeconfig to point at.
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        java.nio.file.Path kubeconfig = Files.writeString(backend.dipHome.resolve("kubeconfig"), "apiVersion: v1\nkind: Config\n"
                + "clusters:\n- name: c\n  cluster:\n    server: http://127.0.0.1:" + port + "\ncontexts:\n- name: c\n  context:\n    cluster: c\n"
                + "current-context: c\n");
        // The cluster JSON is a format string: %s takes the name, and the container settings point
        // at the kubeconfig just written.
        String cluster = "{\"name\":\"%s\",\"type\":\"manual\",\"architecture\":\"KUBERNETES\",\"params\":{},"
                + "\"overrideContainerSettings\":{\"enabled\":true,\"properties\":true},"
                + "\"containerSettings\":{\"executionConfigsGenericOverrides\":{\"kubeConfigPath\":\"" + kubeconfig + "\"}}}";
        HttpResponse<String> created = backend.post("api/clusters/create", "data=" + enc(String.format(cluster, "k8s-dev")));
        assertEquals(200, created.statusCode(), created.body());
        // a name that Kubernetes would not take is refused
        assertTrue(backend.post("api/clusters/create", "data=" + enc(String.format(cluster, "k8s dev"))).body().contains("not valid for Kubernetes"));
        assertTrue(backend.post("api/clusters/list", "").body().contains("\"id\":\"k8s-dev\",\"name\":\"k8s-dev\""));
        // The cluster is KUBERNETES, so a list filtered to HADOOP must not show it.
        assertFalse(backend.post("api/clusters/list-accessible", "architecture=HADOOP").body().contains("k8s-dev"));

        // no Kubernetes here: kubectl, run on the cluster's kubeconfig, finds no API server at its address (or there is no kubectl)
        JsonObject answer = finished(backend.post("api/clusters/k8s/monitoring/nodes", "clusterId=k8s-dev"));
        // An answer without a message member gives "", which then fails the assertion with the
        // full answer shown.
        String message = answer.has("message") ? answer.get("message").getAsString() : "";
        // Either kubectl reports that nothing answers at the chosen port, or kubectl is not
        // installed and starting it fails.
        assertTrue(message.contains("127.0.0.1:" + port) || message.contains("Cannot run program \"kubectl\""), answer.toString());
    }

    @Test
    void sanityCheckRunReportsItsFindingsLessTheExcludedOnes() throws Exception {
        // Runs the sanity check with one code excluded. The findings must contain another code but
        // never the excluded one.
        JsonObject done = finished(backend.post("api/admin/sanity-check/run", "exclusionList=WARN_SECURITY_NO_CGROUPS"));
        String found = done.getAsJsonObject("result").toString();
        assertTrue(found.contains("\"code\":\"WARN_SECURITY_UIF_NOT_ENABLED\"") && !found.contains("WARN_SECURITY_NO_CGROUPS"), done.toString());
        // The exclusions route answers exactly the list passed to the run.
        assertEquals("[\"WARN_SECURITY_NO_CGROUPS\"]", backend.post("api/admin/sanity-check/exclusions", "").body());
        assertTrue(backend.post("api/admin/sanity-check/latest-run", "").body().contains("WARN_SECURITY_UIF_NOT_ENABLED"));
    }

    @Test
    void gpuStatsWithoutNvidiaSmiAnswerItsCode() throws Exception {
        // No GPU tool is present here, so the route answers 500 with a JSON body whose code names
        // the missing tool.
        HttpResponse<String> stats = backend.get("api/system/gpustats");
        assertEquals(500, stats.statusCode());
        assertEquals("NVIDIA_SMI_NOT_FOUND", JsonParser.parseString(stats.body()).getAsJsonObject().get("code").getAsString(), stats.body());
    }

    @Test
    void systemMetricsAndInstanceInfoAreServed() throws Exception {
        // Reads the metrics with the admin key. More than 1000 loaded classes shows that the JVM
        // gauges are live.
        JsonObject metrics = JsonParser.parseString(withKey(adminKey(), "GET", "publicapi/internal-metrics", null).body()).getAsJsonObject();
        assertTrue(metrics.getAsJsonObject("gauges").getAsJsonObject("jvm.classes.loaded").get("value").getAsLong() > 1000);
        String prometheus = withKey(adminKey(), "GET", "publicapi/metrics-prometheus?name=jvm_classes", null).body();
        // The name filter keeps only matching families, so the classes gauge appears and no thread
        // metric does.
        assertTrue(prometheus.contains("# TYPE jvm_classes_loaded gauge") && !prometheus.contains("jvm_threads"), prometheus);
        JsonObject info = JsonParser.parseString(withKey(adminKey(), "GET", "publicapi/instance-info", null).body()).getAsJsonObject();
        // The instance info reports the backend's data dir and the DESIGN node type.
        assertEquals(backend.dipHome.toString(), info.get("dataDirPath").getAsString());
        assertEquals("DESIGN", info.get("nodeType").getAsString());
    }

    @Test
    void anInvalidGitBranchInTheGeneralSettingsIsRefusedAndNotWritten() throws Exception {
        JsonObject gs = generalSettings();
        // A branch name with a space must be refused with 400 and the stated message, and the
        // settings file must not contain it afterwards.
        gs.getAsJsonObject("git").addProperty("defaultBaseBranch", "feature x");
        HttpResponse<String> saved = saveGeneralSettings(gs);
        assertEquals(400, saved.statusCode());
        assertTrue(saved.body().contains("Default Git base branch name contains invalid characters"), saved.body());
        assertFalse(Files.readString(backend.dipHome.resolve("config/general-settings.json")).contains("feature x"));
    }

    @Test
    void withoutLicenceAndIdentityProviderTheSignInRoutesAnswerTheirErrors() throws Exception {
        // The limits status lists the NONE profile, and the LDAP test route refuses on licence
        // grounds without connecting.
        String limits = backend.post("api/admin/get-limits-status", "").body();
        assertTrue(limits.contains("\"NONE\""), limits);
        String ldap = backend.post("api/admin/test-ldap-settings", "data=" + enc("{\"enabled\":true,\"url\":\"ldap://127.0.0.1:1/dc=x\"}")).body();
        assertTrue(ldap.contains("\"connectionOK\":false") && ldap.contains("license does not allow"), ldap);
        // The SAML redirect route answers 500 with a message that SAML needs to be set up.
        HttpResponse<String> saml = backend.post("api/get-saml-redirect-url", "redirectTo=/");
        assertEquals(500, saml.statusCode());
        assertTrue(saml.body().contains("SAML should be setup correctly"), saml.body());
    }

    @Test
    void openIdSignInIsHandedToTheIdentityProviderAndItsRefusalAnswered() throws Exception {
        // The free port stands for an identity provider where nothing listens. The issuer and all
        // three endpoints are built on it.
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
            // The redirect URL must start at the configured authorization endpoint and carry the
            // client id and a PKCE code_challenge.
            JsonObject redirect = JsonParser.parseString(backend.get("api/get-openid-redirect-url?dssUrl=" + dssUrl).body()).getAsJsonObject();
            String url = redirect.get("url").getAsString();
            assertTrue(url.startsWith(base + "/auth?") && url.contains("client_id=dss") && url.contains("code_challenge="), url);
            // The callback returns the state from the redirect with a made-up code. Exchanging
            // that code at the token endpoint cannot succeed, and the answer must say so.
            String callback = backend.post("api/openid-callback", "code=abc&dssUrl=" + dssUrl + "&state=" + redirect.get("state").getAsString()).body();
            assertTrue(callback.contains("exchange the authorization code"), callback);
        } finally {
            // Turns SSO off again whatever happened, so that later tests don't run with OpenID
            // sign-in enabled.
            gs.getAsJsonObject("ssoSettings").addProperty("enabled", false);
            backend.post("api/admin/save-general-settings", "data=" + enc(gs.toString()));
        }
    }

    @Test
    void logsRunningTasksAndSanityCheckAnswer() throws Exception {
        // A quick pass over three admin routes: the log list answers 200, the running list has
        // jobs and futures, and the sanity-check codes include an audit-target code.
        assertEquals(200, backend.post("api/admin/logs/list", "").statusCode());
        JsonObject running = JsonParser.parseString(backend.post("api/running/list-all", "").body()).getAsJsonObject();
        assertTrue(running.has("jobs") && running.has("futures"), running.toString());
        assertTrue(backend.post("api/admin/sanity-check/codes", "").body().contains("WARN_MISC_AUDIT_NO_LOG4J_LOCAL_TARGET"));
    }
}
