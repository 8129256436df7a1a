package com.daltetra.hproxy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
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

/** The Hadoop proxy starts on a free port, registers it with the backend, answers /ping to callers with the shared secret. */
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
        ChildJvm hproxy = ChildJvm.start(dipHome.toFile(), Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", dipHome.toString(),
                "DKU_CLUSTER_SETTINGS_FILE", dipHome.resolve("cluster.json").toString(), "HPROXY_SANDBOX_CLASSPATH", sandbox,
                "DKU_HPROXY_ID", "hp1", "DKU_BACKEND_PORT", Integer.toString(backend.getAddress().getPort())),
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

            // It lives as long as its standard input stays open
            hproxy.process.getOutputStream().close();
            assertTrue(hproxy.process.waitFor(30, TimeUnit.SECONDS), hproxy.output());
            assertEquals(0, hproxy.process.exitValue());
        } finally {
            hproxy.process.destroyForcibly();
            backend.stop(0);
        }
    }
}
