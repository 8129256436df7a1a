package com.daltetra.hproxy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Hadoop proxy starts on a free port, registers it with the backend, answers /ping to callers with the shared secret,
 * and checks Pig scripts with the Pig jars that DKU_PIG_CP names (Pig's local mode).
 */
public class HProxyRunnerTest {
    @TempDir
    Path dipHome;

    @Test
    public void registersWithTheBackendAndAnswersPing() throws Exception {
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "");
        Files.createDirectories(dipHome.resolve("run"));
        Files.writeString(dipHome.resolve("run/shared-secret.txt"), "s3cret");
        Files.writeString(dipHome.resolve("cluster.json"), "{}");

        // The backend's registration endpoint, played by a server of the test
        CompletableFuture<String> registration = new CompletableFuture<>();
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/dip/api/pintercom/recipes/hive-kernel-register", ex -> {
            registration.complete(ex.getRequestHeaders().getFirst("X-DKU-IPythonSharedSecret") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("null".getBytes());
            ex.close();
        });
        backend.start();
        String sandbox = new File(HProxyRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String pig = new File(Class.forName("org.apache.pig.PigServer").getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        ChildJvm hproxy = ChildJvm.start(dipHome.toFile(), Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", dipHome.toString(),
                "DKU_CLUSTER_SETTINGS_FILE", dipHome.resolve("cluster.json").toString(), "HPROXY_SANDBOX_CLASSPATH", sandbox,
                "DKU_PIG_CP", pig, "DKU_HPROXY_ID", "hp1", "DKU_BACKEND_PORT", Integer.toString(backend.getAddress().getPort())),
                HProxyRunner.class.getName());
        try {
            String reg = registration.get(120, TimeUnit.SECONDS);
            assertTrue(reg.startsWith("s3cret kernelId=hp1&port="), reg);
            String ping = "http://127.0.0.1:" + reg.substring(reg.lastIndexOf('=') + 1) + "/hproxy/ping";
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> ok = http.send(HttpRequest.newBuilder(URI.create(ping)).header("X-DKU-IPythonSharedSecret", "s3cret").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("{\"ok\":true}", ok.body());
            assertEquals(403, http.send(HttpRequest.newBuilder(URI.create(ping)).header("X-DKU-IPythonSharedSecret", "other").build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());

            String check = "http://127.0.0.1:" + reg.substring(reg.lastIndexOf('=') + 1) + "/pig/check";
            assertEquals("{\"ok\":true,\"errorLine\":0,\"errorOffset\":0,\"relationSchemas\":[{\"name\":\"A\",\"type\":\"relation\",\"fields\":"
                    + "[{\"name\":\"name\",\"type\":\"chararray\"},{\"name\":\"age\",\"type\":\"int\"}]},{\"name\":\"B\",\"type\":\"relation\",\"fields\":"
                    + "[{\"name\":\"name\",\"type\":\"chararray\"},{\"name\":\"dbl\",\"type\":\"int\"}]}]}",
                    pigCheck(http, check, "A = LOAD 'x.csv' USING PigStorage(',') AS (name:chararray, age:int);\nB = FOREACH A GENERATE name, age * 2 AS dbl;\n"));
            String wrong = pigCheck(http, check, "A = LOAD 'x.csv' AS (name:chararray);\nB = FILTER A BY nosuch > 3;\n");
            assertTrue(wrong.startsWith("{\"ok\":false,\"errorLine\":2,") && wrong.contains("Projected field [nosuch] does not exist"), wrong);

            // It lives as long as its standard input stays open
            hproxy.process.getOutputStream().close();
            assertTrue(hproxy.process.waitFor(30, TimeUnit.SECONDS), hproxy.output());
            assertEquals(0, hproxy.process.exitValue());
        } finally {
            hproxy.process.destroyForcibly();
            backend.stop(0);
        }
    }

    private static String pigCheck(HttpClient http, String url, String script) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("X-DKU-IPythonSharedSecret", "s3cret")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("query=" + URLEncoder.encode(script, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
