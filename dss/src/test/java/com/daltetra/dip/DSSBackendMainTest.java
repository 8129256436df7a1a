package com.daltetra.dip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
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
        // on a free port, started again on another one if that port was taken before the backend bound it
        BackendProcess started = BackendProcess.start(dipHome, Map.of());
        backend = started.jvm;
        base = "http://127.0.0.1:" + started.port + "/dip/api/";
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
