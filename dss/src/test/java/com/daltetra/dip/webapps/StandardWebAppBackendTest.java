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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Standard webapps' Python backends, restarted through the public API and run by the plain stand-in of the product's
 * Python runtime (daltetra.webapps.backend, with Debian's python3-flask), on a dataset of the test's own.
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

    /** A standard webapp with this backend code, its backend restarted: the answer of the restart's future once it has one. */
    static HttpResponse<String> restart(String name, String python) throws Exception {
        HttpResponse<String> created = SharedBackend.publicApi("POST", "projects/" + key + "/webapps/", "{\"name\":\"" + name + "\",\"type\":\"STANDARD\"}");
        ok(created);
        String webapp = "projects/" + key + "/webapps/" + JsonParser.parseString(created.body()).getAsJsonObject().get("webAppId").getAsString();
        JsonObject settings = JsonParser.parseString(SharedBackend.publicApi("GET", webapp, null).body()).getAsJsonObject();
        settings.getAsJsonObject("params").addProperty("backendEnabled", true);
        settings.getAsJsonObject("params").addProperty("python", python);
        ok(SharedBackend.publicApi("PUT", webapp, settings.toString()));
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

    @Test
    void aBackendRouteAnswersFromTheRowsOfADataset() throws Exception {
        String id = JsonParser.parseString(restart("totals", "import daltetra\n\n@app.route(\"/total\")\ndef total():\n"
                + "    return {\"total\": sum(row[\"qty\"] for row in daltetra.Dataset(\"sales\").iter_rows())}\n").body())
                .getAsJsonObject().getAsJsonObject("result").get("webAppId").getAsString();
        // the backend's route of the webapp, /web-apps-backends/P/ID/, in the location that it writes for its front server
        String locations = Files.readString(backend.dipHome.resolve("install-support/backends.d/" + key + "/" + id + ".conf"));
        Matcher proxied = Pattern.compile("location \\^~ /web-apps-backends/" + key + "/" + id + "/ \\{.*?proxy_pass (\\S+);", Pattern.DOTALL).matcher(locations);
        assertTrue(proxied.find(), locations);
        HttpResponse<String> total = backend.send(HttpRequest.newBuilder(URI.create(proxied.group(1) + "total")));
        assertEquals(200, total.statusCode(), total.body());
        assertEquals(17, JsonParser.parseString(total.body()).getAsJsonObject().get("total").getAsInt());
    }

    @Test
    void backendCodeThatRaisesFailsTheRestartWithItsError() throws Exception {
        HttpResponse<String> failed = restart("broken", "raise ValueError(\"no sales today\")\n");
        assertEquals(500, failed.statusCode(), failed.body());
        assertTrue(failed.body().contains("Backend died before startup complete, caused by: APIErrorException: no sales today"), failed.body());
    }
}
