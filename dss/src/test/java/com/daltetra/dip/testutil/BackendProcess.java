package com.daltetra.dip.testutil;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The DSS backend as the README starts it: the command line's setup makes the data dir, then DSSBackendMain
 * runs on a free port, both in child JVMs; {@link #client} is signed in as the setup's admin.
 * Paths given to {@link #get} and {@link #post} are relative to {@code /dip/} (e.g. {@code api/projects/list}).
 */
public class BackendProcess implements AutoCloseable {
    public final Path dipHome;
    public final int port;
    public final ChildJvm jvm;
    public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private BackendProcess(Path dipHome, int port, ChildJvm jvm) {
        this.dipHome = dipHome;
        this.port = port;
        this.jvm = jvm;
    }

    /** Sets up dipHome (keeping an install.ini already there), starts the backend with extraEnv added to its environment, and signs admin in. */
    public static BackendProcess start(Path dipHome, Map<String, String> extraEnv) throws Exception {
        return start(dipHome, extraEnv, "com.daltetra.dip.DSSBackendMain");
    }

    /** The same, with a main class of the tests that runs the backend's main in its own JVM. */
    public static BackendProcess start(Path dipHome, Map<String, String> extraEnv, String mainClass) throws Exception {
        Files.createDirectories(dipHome.resolve("config"));
        // the update checks (plugins, tutorials and applications lists) go to dku.update.url: the setting points them at this machine
        Files.writeString(dipHome.resolve("config/dip.properties"), "dku.update.url=http://127.0.0.1:9\n");
        if (!Files.exists(dipHome.resolve("install.ini"))) Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = design\n\n[git]\nmode = global\n");
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) {
            root = root.getParent();
        }
        Map<String, String> env = new HashMap<>(Map.of("DIP_HOME", dipHome.toString(),
                "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(), "DKU_BACKEND_PORT", Integer.toString(freePort())));
        ChildJvm setup = ChildJvm.run(null, env, 300, "com.daltetra.dip.cli.DKU", "__initial-setup-home");
        if (setup.process.exitValue() != 0) throw new AssertionError("setup failed:\n" + setup.output());

        env.put("DKU_NO_XSRF", "1");
        env.put("JAVA_TOOL_OPTIONS", "-Xmx2g --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED");
        env.putAll(extraEnv);
        // the base port reaches the backend from outside (RemoteRunNetworkingUtils); with no front server, it is the backend's own port
        env.putIfAbsent("DKU_BASE_PORT", env.get("DKU_BACKEND_PORT"));
        BackendProcess backend = new BackendProcess(dipHome, Integer.parseInt(env.get("DKU_BACKEND_PORT")), ChildJvm.start(env, mainClass));
        long deadline = System.currentTimeMillis() + 300_000;
        for (int attempt = 1; true; ) {
            // the free port picked above may be taken by another process before the backend binds it: start again on another one
            if (!backend.jvm.process.isAlive() && attempt++ < 3 && backend.jvm.output().contains("Address already in use")) {
                String port = Integer.toString(freePort());
                env.replace("DKU_BASE_PORT", env.get("DKU_BACKEND_PORT"), port);
                env.put("DKU_BACKEND_PORT", port);
                backend = new BackendProcess(dipHome, Integer.parseInt(env.get("DKU_BACKEND_PORT")), ChildJvm.start(env, mainClass));
            }
            if (!backend.jvm.process.isAlive()) throw new AssertionError("the backend stopped:\n" + backend.jvm.output());
            try {
                if (backend.get("api/ping").statusCode() == 200) break;
            } catch (java.io.IOException e) {
                // not listening yet
            }
            if (System.currentTimeMillis() > deadline) {
                backend.close();
                throw new AssertionError("no answer to ping:\n" + backend.jvm.output());
            }
            Thread.sleep(1000);
        }
        HttpResponse<String> login = backend.post("api/login", "login=admin&password=admin");
        if (login.statusCode() != 200) throw new AssertionError("login failed: " + login.body());
        return backend;
    }

    /**
     * The front server as the installer sets it up and the README starts it: Debian's nginx on install-support/nginx.conf
     * (pid in run/nginx/nginx.pid, temp and log paths under run/nginx/), one server on frontPort that includes the locations that
     * the backend writes in backends.d (and the legacy python-backends.d) and proxies everything else to the backend.
     * It runs in the foreground, as the returned process, until it is destroyed.
     */
    public Process startFrontServer(int frontPort) throws Exception {
        Files.createDirectories(dipHome.resolve("run/nginx"));
        Files.createDirectories(dipHome.resolve("install-support"));
        Files.writeString(dipHome.resolve("install-support/nginx.conf"), String.format("pid run/nginx/nginx.pid;\nerror_log run/nginx/error.log;\n"
                + "events {}\nhttp {\n  access_log run/nginx/access.log;\n  client_body_temp_path run/nginx/body;\n  proxy_temp_path run/nginx/proxy;\n"
                + "  fastcgi_temp_path run/nginx/fastcgi;\n  uwsgi_temp_path run/nginx/uwsgi;\n  scgi_temp_path run/nginx/scgi;\n  server {\n"
                + "    listen %d;\n    set $custom_basehref false;\n    include backends.d/*/*.conf;\n    include python-backends.d/*.conf;\n"
                + "    location / {\n      proxy_pass http://127.0.0.1:%d;\n    }\n  }\n}\n", frontPort, port));
        Process nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", dipHome.toString(), "-c", "install-support/nginx.conf", "-g", "daemon off;")
                .redirectErrorStream(true).redirectOutput(dipHome.resolve("run/nginx/output.log").toFile()).start();
        for (long deadline = System.currentTimeMillis() + 30_000; !Files.exists(dipHome.resolve("run/nginx/nginx.pid")); Thread.sleep(100)) {
            if (!nginx.isAlive() || System.currentTimeMillis() > deadline) {
                nginx.destroy();
                throw new AssertionError("nginx did not start:\n" + Files.readString(dipHome.resolve("run/nginx/output.log")));
            }
        }
        return nginx;
    }

    static int freePort() throws java.io.IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + "/dip/" + path);
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)));
    }

    public HttpResponse<String> post(String path, String form) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** A public API call with an API key, sent as the Basic-auth user; body is JSON, or null for none. */
    public HttpResponse<String> publicApi(String key, String method, String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(uri("publicapi/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    @Override
    public void close() throws Exception {
        jvm.process.destroy();
        if (!jvm.process.waitFor(60, TimeUnit.SECONDS)) jvm.process.destroyForcibly();
    }
}
