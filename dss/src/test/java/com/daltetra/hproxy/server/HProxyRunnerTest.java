/*
 * Runs the backend in a child process on a temporary home and creates a project. It then gets an
 * admin API key from the CLI and trades it for a ticket, which it uses to call the Pig check
 * route. The first check starts the proxy; the test reads the proxy's printed port from the
 * backend's output, so the ping calls at the end reach that same process. All of this happens in
 * one test and in this order, since each step needs what the one before it set up.
 */
package com.daltetra.hproxy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backend starts the Hadoop proxy when a Pig script is checked through its intercom route: the proxy prints its port,
 * which the backend reads, answers /hproxy/ping to callers with the shared secret, and checks the script with the Pig jars
 * that DKU_PIG_CP names (Pig's local mode).
 */
public class HProxyRunnerTest {
    @TempDir
    Path dipHome;

    @Test
    public void theBackendStartsTheProxyToCheckPigScripts() throws Exception {
        // The Pig jar is located from wherever PigServer was loaded on the test classpath, then
        // handed to the backend as DKU_PIG_CP.
        String pig = new File(Class.forName("org.apache.pig.PigServer").getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        try (BackendProcess backend = BackendProcess.start(dipHome, Map.of("DKU_PIG_CP", pig))) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            Path root = Path.of("").toAbsolutePath();
            // Climbs to the first ancestor that holds 003_com, from which the CLI gets its install
            // directory.
            while (!Files.isDirectory(root.resolve("003_com"))) {
                root = root.getParent();
            }
            ChildJvm dku = ChildJvm.run(null, Map.of("DIP_HOME", dipHome.toString(), "DKU_BACKEND_PORT", Integer.toString(backend.port),
                    "DKUINSTALLDIR", root.resolve("003_com/src/main").toString()), 300, "com.daltetra.dip.cli.DKU", "add-admin-api-key");
            // The key is the first line of CLI output made only of 32 letters and digits; the
            // multiline flag makes ^ and $ match at each line.
            Matcher key = Pattern.compile("(?m)^[A-Za-z0-9]{32}$").matcher(dku.output());
            assertTrue(key.find(), dku.output());
            // Basic auth sends the key as the user name with an empty password.
            HttpResponse<String> ticket = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/auth/ticket"))
                    .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((key.group() + ":").getBytes()))
                    .POST(HttpRequest.BodyPublishers.noBody()));
            assertEquals(200, ticket.statusCode(), ticket.body());
            // Pulls the ticket value out of the JSON body with a regex; since . stops at line
            // breaks, this works only if the body is one line.
            String t = ticket.body().replaceAll(".*\"ticket\":\"([^\"]+)\".*", "$1");

            // A valid script answers ok with the schema of each relation; B's dbl, computed as age
            // * 2, comes out as int.
            assertEquals("{\"ok\":true,\"errorLine\":0,\"errorOffset\":0,\"relationSchemas\":[{\"name\":\"A\",\"type\":\"relation\",\"fields\":"
                    + "[{\"name\":\"name\",\"type\":\"chararray\"},{\"name\":\"age\",\"type\":\"int\"}]},{\"name\":\"B\",\"type\":\"relation\",\"fields\":"
                    + "[{\"name\":\"name\",\"type\":\"chararray\"},{\"name\":\"dbl\",\"type\":\"int\"}]}]}",
                    pigCheck(backend, t, "A = LOAD 'x.csv' USING PigStorage(',') AS (name:chararray, age:int);\nB = FOREACH A GENERATE name, age * 2 AS dbl;\n"));
            String wrong = pigCheck(backend, t, "A = LOAD 'x.csv' AS (name:chararray);\nB = FILTER A BY nosuch > 3;\n");
            assertTrue(wrong.startsWith("{\"ok\":false,\"errorLine\":2,") && wrong.contains("Projected field [nosuch] does not exist"), wrong);

            // the port that the backend read from the proxy's output
            Matcher port = Pattern.compile("hproxy kernel registered on port : (\\d+)").matcher(backend.jvm.output());
            assertTrue(port.find(), backend.jvm.output());
            URI ping = URI.create("http://127.0.0.1:" + port.group(1) + "/hproxy/ping");
            // The shared secret is read from the backend's home; the ping answers ok with it and
            // 403 with any other value.
            String secret = Files.readString(dipHome.resolve("run/shared-secret.txt")).trim();
            assertEquals("{\"ok\":true}", backend.send(HttpRequest.newBuilder(ping).header("X-DKU-IPythonSharedSecret", secret)).body());
            assertEquals(403, backend.send(HttpRequest.newBuilder(ping).header("X-DKU-IPythonSharedSecret", "other")).statusCode());
        }
    }

    private static String pigCheck(BackendProcess backend, String ticket, String script) throws Exception {
        // Sends a form-encoded body with the script URL-encoded; the five-minute timeout leaves
        // room for the proxy to start on the first check.
        return backend.send(HttpRequest.newBuilder(backend.uri("api/tintercom/hproxy/check-pig-script")).header("X-DKU-APITicket", ticket)
                .timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("projectKey=P1&script=" + URLEncoder.encode(script, StandardCharsets.UTF_8)))).body();
    }
}
