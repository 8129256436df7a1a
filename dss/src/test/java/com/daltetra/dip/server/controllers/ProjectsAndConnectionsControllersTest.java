/*
 * Drives the running backend over HTTP to check project settings, permissions, discussions and
 * deletion, then the saving, listing and testing of connections and an external table preview. One
 * backend process is started before any test of the class and closed after all of them, so every
 * test shares its state; enc and json are the helpers most requests go through. PostgreSQL is
 * reached on the local default port, while the Milvus check talks to an HTTP server that the test
 * opens itself on a free port.
 */
package com.daltetra.dip.server.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Projects and connections through the backend started as the README does, signed in as admin.
 * The connection test needs PostgreSQL on 127.0.0.1:5432 (postgres/postgres); the Milvus one
 * runs against a small HTTP server started by the test.
 */
class ProjectsAndConnectionsControllersTest {
    /**
     * Shared by all tests of the class: set once by start and closed by stop, so projects and
     * connections a test creates stay visible to the others.
     */
    static BackendProcess backend;

    @BeforeAll
    static void start() throws Exception {
        backend = BackendProcess.start(Files.createTempDirectory("projects-dss"), Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check lets stop run even when start failed before the backend was assigned.
        if (backend != null) backend.close();
    }

    /**
     * Form values and JSON payloads go into URL-encoded bodies, so quotes, braces and spaces
     * survive form parsing; a space, for example, becomes "+".
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Checks the status first, with the body as the failure message, so a failing call reports the
     * server's error instead of a JSON parse error.
     */
    static JsonObject json(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    void projectSettingsPermissionsDiscussionAndDeletion() throws Exception {
        assertEquals(200, backend.post("api/projects/create", "projectKey=SALES&name=Sales").statusCode());

        // The settings are read back whole and only one field is changed, so save-settings
        // receives every other field as the server holds it.
        JsonObject settings = json(backend.get("api/projects/get-settings?projectKey=SALES")).getAsJsonObject("settings");
        settings.addProperty("gitCommitMode", "ALL_EXPLICIT");
        assertEquals(200, backend.post("api/projects/save-settings", "projectKey=SALES&data=" + enc(settings.toString())).statusCode());
        // Reading again after saving shows that the value was stored and not just echoed back.
        assertEquals("ALL_EXPLICIT", json(backend.get("api/projects/get-settings?projectKey=SALES"))
                .getAsJsonObject("settings").get("gitCommitMode").getAsString());

        // The permission sets only readProjectContent; the assertions below show that a flag left
        // out comes back as false.
        String project = "{\"projectKey\":\"SALES\",\"owner\":\"admin\",\"permissions\":[{\"group\":\"readers\",\"readProjectContent\":true}]}";
        assertEquals(200, backend.post("api/projects/save-permissions", "projectKey=SALES&project=" + enc(project)).statusCode());
        JsonObject perm = json(backend.get("api/projects/get-permissions?projectKey=SALES")).getAsJsonArray("permissions").get(0).getAsJsonObject();
        assertEquals("readers", perm.get("group").getAsString());
        assertTrue(perm.get("readProjectContent").getAsBoolean());
        assertFalse(perm.get("writeProjectContent").getAsBoolean());
        // a payload naming another project than the one checked is refused
        assertEquals(400, backend.post("api/projects/save-permissions", "projectKey=SALES&project=" + enc(project.replace("\"SALES\"", "\"OTHER\""))).statusCode());

        // The discussion is attached to the project object itself, with the project key as its
        // object id; the id it returns is matched against the listing.
        String id = json(backend.post("api/discussions/create", "projectKey=SALES&objectType=PROJECT&objectId=SALES&topic=Kickoff&reply=Hello+team"))
                .get("id").getAsString();
        JsonObject discussion = json(backend.get("api/discussions/get-for-object?projectKey=SALES&objectType=PROJECT&objectId=SALES"))
                .getAsJsonArray("discussions").get(0).getAsJsonObject();
        assertEquals(id, discussion.get("id").getAsString());
        assertEquals("Hello team", discussion.getAsJsonArray("replies").get(0).getAsJsonObject().get("text").getAsString());

        // Deletion answers before the project is gone, so the list is polled every half second for
        // up to 300000 ms, that is five minutes, until the quoted key no longer appears in its
        // body.
        assertEquals(200, backend.post("api/projects/delete", "projectKey=SALES").statusCode());
        long deadline = System.currentTimeMillis() + 300_000;
        while (backend.get("api/projects/list").body().contains("\"SALES\"")) {
            // Fails the test once the deadline passes with the project still listed.
            assertTrue(System.currentTimeMillis() < deadline, "the project was not deleted");
            Thread.sleep(500);
        }
    }

    @Test
    void postgresqlAndFilesystemConnections() throws Exception {
        String pg = "{\"name\":\"pg\",\"type\":\"PostgreSQL\",\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"postgres\","
                + "\"user\":\"postgres\",\"password\":\"postgres\"}}";
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc(pg)).statusCode());
        // The filesystem root lies inside the backend's home, so it goes away with the temporary
        // directory.
        String fs = "{\"name\":\"files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"" + backend.dipHome.resolve("files") + "\"}}";
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc(fs)).statusCode());

        // The list is an object keyed by connection name, so each saved connection is found under
        // the name it was given.
        JsonObject list = json(backend.get("api/admin/connections/list"));
        assertEquals("PostgreSQL", list.getAsJsonObject("pg").get("type").getAsString());
        assertEquals("Filesystem", list.getAsJsonObject("files").get("type").getAsString());

        // The same payload is tested directly without being saved; with the password changed,
        // connectionOK must be false and the message must carry the server's authentication error.
        assertTrue(json(backend.post("api/admin/connections/test-postgresql", "data=" + enc(pg))).get("connectionOK").getAsBoolean());
        JsonObject wrong = json(backend.post("api/admin/connections/test-postgresql", "data=" + enc(pg.replace("\"password\":\"postgres\"", "\"password\":\"wrong\""))));
        assertFalse(wrong.get("connectionOK").getAsBoolean());
        assertTrue(wrong.get("connectionErrorMsg").getAsString().contains("password authentication failed"), wrong.toString());
    }

    @Test
    void externalTablePreviewReturnsTheRequestedNumberOfRows() throws Exception {
        // The connection has its own name, so this test and the one above never save the same
        // name, whichever of them runs first.
        String pg = "{\"name\":\"pgpreview\",\"type\":\"PostgreSQL\",\"params\":{\"host\":\"127.0.0.1\",\"port\":5432,\"db\":\"postgres\","
                + "\"user\":\"postgres\",\"password\":\"postgres\"}}";
        assertEquals(200, backend.post("api/admin/connections/save", "creation=true&data=" + enc(pg)).statusCode());
        // pg_type of the system catalog holds far more than 5 rows, so maxSamples is what bounds
        // the rows returned.
        JsonObject preview = json(backend.get("api/external-table/preview?connection=pgpreview&schema=pg_catalog&table=pg_type&maxSamples=5"));
        assertEquals(5, preview.getAsJsonArray("rows").size(), preview.toString());
    }

    @Test
    void milvusTestReportsTheErrorThatTheServerAnswersWithStatus200() throws Exception {
        // Milvus answers a refused login with HTTP 200 and a body that carries a code and a message, no data
        HttpServer milvus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same answer: status 200 with a JSON body that holds only a code and
        // a message.
        milvus.createContext("/", exchange -> {
            byte[] body = "{\"code\":1800,\"message\":\"user hasn't authenticated\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length passed is the byte count of the body, so the response carries a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        milvus.start();
        try {
            // The URL uses the port the server actually got, since it was bound to port 0 and the
            // system picked a free one.
            String conn = "{\"name\":\"milvus\",\"type\":\"MilvusRemote\",\"params\":{\"url\":\"http://127.0.0.1:" + milvus.getAddress().getPort()
                    + "\",\"authType\":\"USER_PASS\",\"user\":\"root\",\"password\":\"wrong\"}}";
            JsonObject res = json(backend.post("api/admin/connections/test-milvus", "data=" + enc(conn)));
            // An answer with status 200 must still come out as ok false, with the server's message
            // passed through.
            assertFalse(res.get("ok").getAsBoolean(), res.toString());
            assertTrue(res.get("message").getAsString().contains("user hasn't authenticated"), res.toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; the 0 means no
            // waiting for open exchanges.
            milvus.stop(0);
        }
    }
}
