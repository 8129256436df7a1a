/*
 * Starts a private backend and takes a code studio template and its objects from creation to
 * failed starts. It mixes the signed-in internal API (api/...) with the public API (publicapi/...)
 * under a global admin key. Long operations return a future, and awaitResult polls
 * api/futures/get-update once a second until hasResult is true, for up to five minutes. Objects
 * CS1 and CS2 are written directly as JSON under config/projects/CSP/code_studios. A second test
 * checks, in process, that the notebooks sync zone's filter accepts an .ipynb file.
 */
package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;

/**
 * Code studio objects through the backend: a template made by a signed-in admin and its image build (up to the
 * missing container config), an object on it (written as its DAO reads it: without a licence a signed-in user may
 * not create project content), listed, read and started with a global admin key; with no container config the start
 * fails with the code's own message, and the run's folder holds its log, listed by run and served in the diagnosis; a
 * start on a template that is gone fails and leaves the object stopped.
 */
class PublicAPICodeStudioObjectsControllerTest {

    @Test
    void anObjectOnATemplateIsListedAndItsStartRecordsARunWithoutAContainerConfig() throws Exception {
        // The backend runs in a temporary home and is closed by try-with-resources when the test
        // ends.
        try (BackendProcess backend = BackendProcess.start(Files.createTempDirectory("codestudio-dss"), Map.of())) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=CSP&name=CSP").statusCode());
            HttpResponse<String> template = backend.post("api/code-studio-templates/create", "label=TPL&type=block_based");
            assertEquals(200, template.statusCode(), template.body());
            String templateId = JsonParser.parseString(template.body()).getAsJsonObject().get("id").getAsString();
            // the image build runs up to the choice of a container config to build on, of which there is none
            HttpResponse<String> build = backend.post("api/code-studio-templates/build", "codeStudioTemplateId=" + templateId);
            assertEquals(200, build.statusCode(), build.body());
            // The build answer may already carry its result; awaitResult returns it as is, or
            // polls the job id.
            JsonObject built = awaitResult(backend, JsonParser.parseString(build.body()).getAsJsonObject());
            assertTrue(built.toString().contains("No configuration to build on has been selected"), built.toString());
            Path objects = Files.createDirectories(backend.dipHome.resolve("config/projects/CSP/code_studios"));
            // The object names the template by id, which is how the start below finds the
            // template.
            Files.writeString(objects.resolve("CS1.json"), "{\"name\":\"Studio\",\"templateId\":\"" + templateId
                    + "\",\"owner\":\"admin\",\"libName\":\"Studio\",\"params\":{}}");

            // A global key with only admin permission, created through the admin API; its JSON
            // settings travel URL-encoded in the form field key.
            String key = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key", "key="
                    + URLEncoder.encode("{\"label\":\"k\",\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8)).body())
                    .getAsJsonObject().get("key").getAsString();
            // Basic auth with the key as the user and an empty password, reused for every public
            // API call below.
            String auth = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
            // the template's settings, saved through the admin public API
            JsonObject settings = JsonParser.parseString(call(backend, auth, "GET", "publicapi/admin/code-studios/" + templateId).body())
                    .getAsJsonObject();
            // A round trip: one field is flipped, the whole settings object is PUT back, and a
            // fresh read shows the change was stored.
            settings.addProperty("allowContainerConfOverride", false);
            HttpResponse<String> saved = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/admin/code-studios/" + templateId))
                    .header("Authorization", auth).header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(settings.toString())));
            assertEquals(200, saved.statusCode(), saved.body());
            assertEquals(false, JsonParser.parseString(call(backend, auth, "GET", "publicapi/admin/code-studios/" + templateId).body())
                    .getAsJsonObject().get("allowContainerConfOverride").getAsBoolean());

            String list = call(backend, auth, "GET", "publicapi/projects/CSP/code-studios/").body();
            // Substring checks on the raw list, so field order and extra fields don't matter.
            assertTrue(list.contains("\"id\":\"CS1\"") && list.contains("\"templateId\":\"" + templateId + "\""), list);
            assertEquals("Studio", JsonParser.parseString(call(backend, auth, "GET", "publicapi/projects/CSP/code-studios/CS1").body())
                    .getAsJsonObject().get("name").getAsString());
            String status = call(backend, auth, "GET", "publicapi/projects/CSP/code-studios/CS1/status").body();
            assertEquals("STOPPED", JsonParser.parseString(status).getAsJsonObject().get("state").getAsString(), status);

            // call asserts no status, so the 200 is checked here.
            HttpResponse<String> start = call(backend, auth, "POST", "publicapi/projects/CSP/code-studios/CS1/restart");
            assertEquals(200, start.statusCode(), start.body());
            JsonObject update = awaitResult(backend, JsonParser.parseString(start.body()).getAsJsonObject());
            // The start fails for lack of a container config, but it still records a run, which
            // the logs below show.
            assertTrue(update.toString().contains("No container config to run Code Studio on"), update.toString());

            JsonObject logs = JsonParser.parseString(backend.get("api/code-studio-objects/list-logs?projectKey=CSP&codeStudioObjectId=CS1")
                    .body()).getAsJsonObject();
            // Exactly one run, from the restart above, with code_studio.log as its first log file;
            // its run id keys both the tail and the diagnosis entry.
            assertEquals(1, logs.get("runsCount").getAsInt(), logs.toString());
            JsonObject run = logs.getAsJsonArray("runs").get(0).getAsJsonObject();
            assertEquals("code_studio.log", run.getAsJsonArray("logFiles").get(0).getAsJsonObject().get("filename").getAsString(), logs.toString());
            String runId = run.get("runId").getAsString();
            HttpResponse<String> tail = backend.get("api/code-studio-objects/get-log-tail?projectKey=CSP&codeStudioObjectId=CS1&runId="
                    + runId + "&logFilename=code_studio.log");
            assertEquals(200, tail.statusCode(), tail.body());

            // The diagnosis is a zip, fetched as raw bytes through the underlying client.
            HttpResponse<byte[]> diag = backend.client.send(HttpRequest.newBuilder(
                    backend.uri("api/code-studio-objects/download-diagnosis?projectKey=CSP&codeStudioObjectId=CS1")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, diag.statusCode(), new String(diag.body(), StandardCharsets.UTF_8));
            List<String> entries = new ArrayList<>();
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(diag.body()))) {
                // Only entry names are collected; the entry contents are never read.
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) entries.add(e.getName());
            }
            // The run's log sits in a folder named by its run id, next to the object's CS1.json.
            assertTrue(entries.contains(runId + "/code_studio.log") && entries.contains("CS1.json"), entries.toString());

            // a start that fails before the run, on a template that is gone, ends the restart and leaves the object stopped
            Files.writeString(objects.resolve("CS2.json"), "{\"name\":\"Gone\",\"templateId\":\"GONE\",\"owner\":\"admin\",\"libName\":\"Gone\",\"params\":{}}");
            JsonObject failed = awaitResult(backend, JsonParser.parseString(call(backend, auth, "POST", "publicapi/projects/CSP/code-studios/CS2/restart")
                    .body()).getAsJsonObject());
            assertTrue(failed.toString().contains("Unable to start run"), failed.toString());
            // Read after the future has ended, so the state reflects the failed start.
            status = call(backend, auth, "GET", "publicapi/projects/CSP/code-studios/CS2/status").body();
            assertEquals("STOPPED", JsonParser.parseString(status).getAsJsonObject().get("state").getAsString(), status);
        }
    }

    @Test
    void theNotebooksZoneSyncsNotebookFiles() throws Exception {
        Path dir = Files.createTempDirectory("notebooks");
        // The app is configured on the temp directory, passed as both paths, before the filter is
        // used in process.
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        Files.writeString(dir.resolve("a.ipynb"), "{}");
        NativeFS fs = new NativeFS(dir.toFile());
        // The filter is asked about the relative path a.ipynb in a file system rooted at that
        // directory.
        assertTrue(CodeStudioSyncZones.NOTEBOOKS.fileFilter().accept(fs, new RelFile("a.ipynb")));
    }

    /** The future's last state, once it has its result (the backend reports it; the deadline is generous) */
    static JsonObject awaitResult(BackendProcess backend, JsonObject started) throws Exception {
        // A future that already carries its result is returned as is, without reading a jobId.
        if (started.has("hasResult") && started.get("hasResult").getAsBoolean()) return started;
        String futureId = started.get("jobId").getAsString();
        JsonObject update = null;
        // A deadline of 300000 ms (five minutes), polled once per second, so about 300 polls at
        // most.
        long deadline = System.currentTimeMillis() + 300_000;
        while (System.currentTimeMillis() < deadline) {
            update = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + futureId).body()).getAsJsonObject();
            if (update.has("hasResult") && update.get("hasResult").getAsBoolean()) return update;
            Thread.sleep(1000);
        }
        // The failure message carries the last update, or null if no poll ran.
        throw new AssertionError("future " + futureId + " never ended: " + update);
    }

    /**
     * A public API call with no body and no status check; callers assert whatever they need.
     */
    static HttpResponse<String> call(BackendProcess backend, String auth, String method, String path) throws Exception {
        return backend.send(HttpRequest.newBuilder(backend.uri(path)).header("Authorization", auth)
                .method(method, HttpRequest.BodyPublishers.noBody()));
    }
}
