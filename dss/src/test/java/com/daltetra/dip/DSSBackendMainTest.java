package com.daltetra.dip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backend starts on a data dir made by the command line's setup, both in child JVMs as the
 * README runs them, answers ping and signs the setup's admin in. There is no licence: the calls
 * below are those that the code serves without one. XSRF tokens come with the UI configuration,
 * which needs a licensed profile, so the backend runs with DKU_NO_XSRF as API clients do.
 */
public class DSSBackendMainTest {
    @TempDir
    static Path dipHome;
    static ChildJvm backend;
    static String base;

    @BeforeAll
    static void setUpAndStart() throws Exception {
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = design\n\n[git]\nmode = global\n");
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) {
            root = root.getParent();
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Map<String, String> env = new HashMap<>(Map.of("DIP_HOME", dipHome.toString(),
                "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(), "DKU_BACKEND_PORT", Integer.toString(port)));
        ChildJvm setup = ChildJvm.run(null, env, 300, "com.daltetra.dip.cli.DKU", "__initial-setup-home");
        assertEquals(0, setup.process.exitValue(), setup.output());

        env.put("DKU_NO_XSRF", "1");
        env.put("JAVA_TOOL_OPTIONS", "-Xmx2g");
        backend = ChildJvm.start(env, DSSBackendMain.class.getName());
        base = "http://127.0.0.1:" + port + "/dip/api/";
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            assertTrue(backend.process.isAlive(), "the backend stopped:\n" + backend.output());
            try {
                if (get(HttpClient.newHttpClient(), "ping").statusCode() == 200) break;
            } catch (java.io.IOException e) {
                // not listening yet
            }
            assertTrue(System.currentTimeMillis() < deadline, "no answer to ping:\n" + backend.output());
            Thread.sleep(1000);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) {
            backend.process.destroy();
            if (!backend.process.waitFor(60, TimeUnit.SECONDS)) backend.process.destroyForcibly();
        }
    }

    static HttpResponse<String> get(HttpClient client, String call) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + call)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(HttpClient client, String call, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + call))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void signsTheAdminInAndCreatesAProject() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals("{\"pong\":true}", get(client, "ping").body());

        HttpResponse<String> login = post(client, "login", "login=admin&password=admin");
        assertEquals(200, login.statusCode(), login.body());
        assertTrue(login.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("dss_access_token_")));

        assertEquals("[]", get(client, "projects/list").body());
        HttpResponse<String> created = post(client, "projects/create", "projectKey=PROJ1&name=First+project");
        assertEquals(200, created.statusCode(), created.body());
        String projects = get(client, "projects/list").body();
        assertTrue(projects.contains("\"projectKey\":\"PROJ1\"") && projects.contains("\"ownerLogin\":\"admin\""), projects);
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> login = post(client, "login", "login=admin&password=not-the-password");
        assertEquals(401, login.statusCode());
        assertEquals("Authentication failed.", login.body());
        assertTrue(login.headers().allValues("Set-Cookie").isEmpty());
        // and no session came with it
        assertEquals(401, get(client, "projects/list").statusCode());
    }
}
