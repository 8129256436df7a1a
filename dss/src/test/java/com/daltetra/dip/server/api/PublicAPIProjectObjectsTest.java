/*
 * Runs one backend in a temporary directory and checks project objects through its public API,
 * authenticated with a global admin key. start must run first: it launches the backend, has it
 * mint the key through an admin route, builds the Basic header into auth and creates project P1.
 * Each test then sends requests through call, which reads those two static fields and returns the
 * response unchecked, so every test asserts status and body itself. All tests share the one
 * backend and P1, so objects made by one test stay visible to the others.
 */
package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Objects through the public API with a global key: a managed folder's files and metrics, discussions, model evaluation stores,
 * workspaces, messaging channels. */
class PublicAPIProjectObjectsTest {
    /**
     * Shared by every test in the class and closed once in stop.
     */
    static BackendProcess backend;
    /**
     * Complete Authorization header value, built once in start and reused on every call; it stays
     * null until start has run.
     */
    static String auth;

    @BeforeAll
    static void start() throws Exception {
        backend = BackendProcess.start(Files.createTempDirectory("folders-dss"), Map.of());
        // The admin route takes the key definition as URL-encoded JSON in the form field key and
        // answers with JSON whose key field holds the secret.
        String key = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key", "key="
                + URLEncoder.encode("{\"label\":\"k\",\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8)).body())
                .getAsJsonObject().get("key").getAsString();
        // Basic auth with the key as user name and an empty password: a key abc becomes "Basic "
        // plus the Base64 of "abc:".
        auth = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
        // P1 is created through the admin route rather than the public API, so every
        // publicapi/projects/P1 path below has a project to address.
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check keeps a failed start from adding a NullPointerException on top of the
        // original failure.
        if (backend != null) backend.close();
    }

    /**
     * A null contentType sends no Content-Type header, and a null body becomes an empty body
     * publisher, so a plain GET is call("GET", path, null, null).
     */
    static HttpResponse<String> call(String method, String path, String contentType, byte[] body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(backend.uri(path)).header("Authorization", auth);
        if (contentType != null) r.header("Content-Type", contentType);
        return backend.send(r.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    @Test
    void uploadsListsAndDownloadsAFolderFileAndReadsItsMetrics() throws Exception {
        HttpResponse<String> created = call("POST", "publicapi/projects/P1/managedfolders/", "application/json",
                "{\"name\":\"box\",\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_folders\",\"path\":\"P1/box\"}}".getBytes());
        assertEquals(200, created.statusCode(), created.body());
        String id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();

        // Hand-built multipart body whose boundary b must match the one in the Content-Type below;
        // the file part runs up to the CRLF before --b--, so the stored content is exactly
        // a,b\n1,2\n, which the download compares against.
        byte[] upload = ("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.csv\"\r\n\r\na,b\n1,2\n\r\n--b--\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // The path after contents becomes the stored file path, so in/t.csv is listed as
        // /in/t.csv.
        HttpResponse<String> put = call("POST", "publicapi/projects/P1/managedfolders/" + id + "/contents/in/t.csv",
                "multipart/form-data; boundary=b", upload);
        assertEquals(200, put.statusCode(), put.body());
        assertTrue(call("GET", "publicapi/projects/P1/managedfolders/" + id + "/contents", null, null).body().contains("\"path\":\"/in/t.csv\""));
        assertEquals("a,b\n1,2\n", call("GET", "publicapi/projects/P1/managedfolders/" + id + "/contents/in/t.csv", null, null).body());

        // After the upload the latest metrics include the file count; a metric lookup that names
        // no known metric must give 404 rather than an empty history.
        assertTrue(call("GET", "publicapi/projects/P1/managedfolders/" + id + "/metrics/last", null, null).body().contains("basic:COUNT_FILES"));
        HttpResponse<String> unknown = call("GET", "publicapi/projects/P1/managedfolders/" + id + "/metrics/history?metricLookup=nope", null, null);
        assertEquals(404, unknown.statusCode(), unknown.body());
    }

    @Test
    void startsAndRepliesToADiscussionOnTheProject() throws Exception {
        // Discussions are addressed by the object they hang on, here the object type PROJECT with
        // id P1 inside project P1.
        String base = "publicapi/projects/P1/discussions/PROJECT/P1/";
        // The opening reply counts as the first entry, so one more reply brings the replies array
        // to 2.
        HttpResponse<String> created = call("POST", base, "application/json", "{\"topic\":\"Q1\",\"reply\":\"first\"}".getBytes());
        assertEquals(200, created.statusCode(), created.body());
        String id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();
        HttpResponse<String> reply = call("POST", base + id + "/replies/", "application/json", "{\"reply\":\"second\"}".getBytes());
        assertEquals(200, reply.statusCode(), reply.body());
        JsonObject d = JsonParser.parseString(call("GET", base + id, null, null).body()).getAsJsonObject();
        assertEquals("Q1", d.get("topic").getAsString());
        assertEquals(2, d.getAsJsonArray("replies").size());
    }

    @Test
    void createsAndListsAModelEvaluationStore() throws Exception {
        HttpResponse<String> created = call("POST", "publicapi/projects/P1/modelevaluationstores/", "application/json", "{\"name\":\"mes1\"}".getBytes());
        assertEquals(200, created.statusCode(), created.body());
        String id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();
        assertTrue(call("GET", "publicapi/projects/P1/modelevaluationstores/", null, null).body().contains("\"id\":\"" + id + "\""));
        // A freshly created store has no evaluations, and the listing must be exactly an empty
        // JSON array.
        assertEquals("[]", call("GET", "publicapi/projects/P1/modelevaluationstores/" + id + "/evaluations/", null, null).body());
    }

    @Test
    void createsAWorkspaceThatItsCreatorAdministers() throws Exception {
        HttpResponse<String> created = call("POST", "publicapi/workspaces/", "application/json",
                "{\"workspaceKey\":\"WS1\",\"displayName\":\"WS One\"}".getBytes());
        assertEquals(200, created.statusCode(), created.body());
        // Element 0 is read because this is the only workspace the class creates on its backend.
        JsonObject ws = JsonParser.parseString(call("GET", "publicapi/workspaces/", null, null).body()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("WS One", ws.get("displayName").getAsString());
        // The creator appears in the first permissions entry with admin set.
        assertTrue(ws.getAsJsonArray("permissions").get(0).getAsJsonObject().get("admin").getAsBoolean());
        // A second workspace under the same key is refused.
        assertEquals(400, call("POST", "publicapi/workspaces/", "application/json",
                "{\"workspaceKey\":\"WS1\",\"displayName\":\"again\"}".getBytes()).statusCode());
    }

    @Test
    void listsTheMailChannelsThatTheAdminSaved() throws Exception {
        // The channels are saved through the admin route, which backend.post calls without the
        // public API key; the definitions travel as URL-encoded JSON in the form field data.
        assertEquals(200, backend.post("api/admin/integration-channels/save-all", "data=" + URLEncoder.encode(
                "[{\"id\":\"m1\",\"type\":\"smtp\",\"configuration\":{\"sender\":\"dss@example.org\",\"host\":\"127.0.0.1\"}}]",
                StandardCharsets.UTF_8)).statusCode());
        // An exact string comparison: the public listing returns id, type and sender in that
        // order, adds family mail, and leaves host out.
        assertEquals("[{\"id\":\"m1\",\"type\":\"smtp\",\"sender\":\"dss@example.org\",\"family\":\"mail\"}]",
                call("GET", "publicapi/messaging-channels/?channelFamily=mail", null, null).body());
        // A channelType that names no known type is rejected with 400.
        assertEquals(400, call("GET", "publicapi/messaging-channels/?channelType=nope", null, null).statusCode());
    }
}
