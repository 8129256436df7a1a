package com.daltetra.dip.webapps;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Standard webapps' Python backends, restarted through the public API and run by the plain stand-in of the product's
 * Python runtime (daltetra.webapps.backend, with Debian's python3-flask), on a dataset of the test's own; their routes are
 * reached through the shared backend's front server (nginx), whose locations the backend writes and reloads.
 */
class StandardWebAppBackendTest {
    @TempDir
    static Path tmp;
    static BackendProcess backend;
    static String key;

    @BeforeAll
    static void project() throws Exception {
        backend = SharedBackend.get();
        Path dir = Files.createDirectories(tmp.resolve("sales"));
        Files.writeString(dir.resolve("sales.csv"), "item,qty\napple,3\npear,4\nplum,10\n");
        key = SharedBackend.projectWithCsvDataset("WEB", "sales", dir, "[{\"name\":\"item\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"bigint\"}]");
    }

    static void ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
    }

    /** A new standard webapp with this backend code: its public API path, projects/P/webapps/ID. */
    static String webapp(String name, String python) throws Exception {
        HttpResponse<String> created = SharedBackend.publicApi("POST", "projects/" + key + "/webapps/", "{\"name\":\"" + name + "\",\"type\":\"STANDARD\"}");
        ok(created);
        String webapp = "projects/" + key + "/webapps/" + JsonParser.parseString(created.body()).getAsJsonObject().get("webAppId").getAsString();
        JsonObject settings = JsonParser.parseString(SharedBackend.publicApi("GET", webapp, null).body()).getAsJsonObject();
        settings.getAsJsonObject("params").addProperty("backendEnabled", true);
        settings.getAsJsonObject("params").addProperty("python", python);
        ok(SharedBackend.publicApi("PUT", webapp, settings.toString()));
        return webapp;
    }

    /** The webapp's backend restarted: the answer of the restart's future once it has one. */
    static HttpResponse<String> restart(String webapp) throws Exception {
        HttpResponse<String> restarted = SharedBackend.publicApi("PUT", webapp + "/backend/actions/restart", null);
        ok(restarted);
        String future = "futures/" + JsonParser.parseString(restarted.body()).getAsJsonObject().get("jobId").getAsString();
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            HttpResponse<String> state = SharedBackend.publicApi("GET", future, null);
            if (state.statusCode() != 200 || state.body().contains("\"hasResult\":true") || System.currentTimeMillis() > deadline) return state;
            Thread.sleep(500);
        }
    }

    /** The running Python processes of the webapp's backend, started under the backend. */
    static List<ProcessHandle> processes(String webapp) {
        String id = webapp.substring(webapp.lastIndexOf('/') + 1);
        return backend.jvm.process.descendants().filter(p -> p.info().commandLine().orElse("").contains("daltetra.webapps.backend")
                && p.info().commandLine().orElse("").contains(id)).toList();
    }

    /** The webapp's one running process: there is only one, and it is not previous (null for none). */
    static ProcessHandle runningAfter(String webapp, ProcessHandle previous) throws Exception {
        List<ProcessHandle> running = processes(webapp);
        assertEquals(1, running.size(), running.toString());
        assertNotEquals(previous, running.get(0));
        return running.get(0);
    }

    @Test
    void aBackendRouteAnswersFromTheRowsOfADatasetThroughTheFrontServer() throws Exception {
        String webapp = webapp("totals", "import daltetra\n\n@app.route(\"/total\")\ndef total():\n"
                + "    return {\"total\": sum(row[\"qty\"] for row in daltetra.Dataset(\"sales\").iter_rows())}\n");
        ok(restart(webapp));
        // the backend's route of the webapp, /web-apps-backends/P/ID/, on the front server, for the signed-in admin
        HttpResponse<String> total = backend.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + SharedBackend.frontPort()
                + "/web-apps-backends/" + webapp.substring("projects/".length()).replace("/webapps/", "/") + "/total")));
        assertEquals(200, total.statusCode(), total.body());
        assertEquals(17, JsonParser.parseString(total.body()).getAsJsonObject().get("total").getAsInt());
    }

    @Test
    void aRestartEndsThePreviousRunsProcess() throws Exception {
        String webapp = webapp("restarted", "");
        ok(restart(webapp));
        ProcessHandle first = runningAfter(webapp, null);
        ok(restart(webapp));
        first.onExit().get(30, TimeUnit.SECONDS);
        runningAfter(webapp, first);
    }

    @Test
    void aStopAnswers200AndEndsTheProcess() throws Exception {
        String webapp = webapp("stopped", "");
        ok(restart(webapp));
        ProcessHandle running = runningAfter(webapp, null);
        ok(SharedBackend.publicApi("PUT", webapp + "/backend/actions/stop", null));
        running.onExit().get(30, TimeUnit.SECONDS);
        assertEquals(List.of(), processes(webapp));
    }

    @Test
    void backendCodeThatRaisesFailsTheRestartWithItsError() throws Exception {
        HttpResponse<String> failed = restart(webapp("broken", "raise ValueError(\"no sales today\")\n"));
        assertEquals(500, failed.statusCode(), failed.body());
        assertTrue(failed.body().contains("Backend died before startup complete, caused by: APIErrorException: no sales today"), failed.body());
    }
}
