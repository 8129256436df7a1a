package com.daltetra.dip.testutil;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * One backend for the tests of the Python hand-offs, started once per test JVM and shared by their classes: started as the
 * README says (with the kernels' launchers) and with the plain stand-in of the product's Python runtime (DKUPYTHONBIN = Debian's python3, PYTHONPATH =
 * stubs/src/main/python) and an OpenAI-compatible connection "stub" (models openai:stub:chat and openai:stub:emb) to the
 * LLM stand-in; the front server (nginx, {@link BackendProcess#startFrontServer}) runs on its data dir, on {@link #frontPort}.
 * Each test makes its own project, with a key of its own.
 */
public final class SharedBackend {
    private static BackendProcess backend;
    private static ChildJvm llm;
    private static Process nginx;
    private static int frontPort;
    private static String apiKey;

    private SharedBackend() {
    }

    public static synchronized BackendProcess get() throws Exception {
        if (backend != null) return backend;
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        int llmPort = BackendProcess.freePort();
        frontPort = BackendProcess.freePort();
        llm = ChildJvm.start(Map.of(), "stubs.llm.OpenAICompatibleServer", Integer.toString(llmPort));
        backend = BackendProcess.start(Files.createTempDirectory("shared-backend").resolve("home"),
                Map.of("DKUPYTHONBIN", "/usr/bin/python3", "PYTHONPATH", root.resolve("stubs/src/main/python").toString(),
                        "CLASSPATH", System.getProperty("java.class.path"), "DKUJEKBIN", root.resolve("003_com/src/main/bin/jek").toString(),
                        "DKUFEKBIN", root.resolve("003_com/src/main/bin/fek").toString(), "DKUCAKBIN", root.resolve("003_com/src/main/bin/cak").toString(),
                        "DKU_NGINX_PORT", Integer.toString(frontPort)));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                backend.close();
            } catch (Exception e) {
                // the JVM ends anyway
            }
            llm.process.destroy();
            if (nginx != null) nginx.destroy();
        }));
        nginx = backend.startFrontServer(frontPort);
        llm.awaitPort(llmPort);
        String connection = "{\"name\":\"stub\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\",\"customURL\":\"http://127.0.0.1:"
                + llmPort + "/v1\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"},"
                + "{\"id\":\"emb\",\"providerId\":\"m2\",\"modelType\":\"TEXT_EMBEDDING_EXTRACTION\"}]}}";
        HttpResponse<String> saved = backend.post("api/admin/connections/save", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8));
        if (saved.statusCode() != 200) throw new AssertionError("connection not saved: " + saved.body());
        HttpResponse<String> key = backend.post("api/admin/publicapi/create-global-key",
                "key=" + URLEncoder.encode("{\"label\":\"shared\",\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8));
        if (key.statusCode() != 200) throw new AssertionError("no global key: " + key.body());
        apiKey = com.google.gson.JsonParser.parseString(key.body()).getAsJsonObject().get("key").getAsString();
        return backend;
    }

    /** The port of the shared backend's front server. */
    public static synchronized int frontPort() throws Exception {
        get();
        return frontPort;
    }

    /** A global API key of the shared backend (admin), sent as the Basic-auth user to /dip/publicapi/.... */
    public static synchronized String apiKey() throws Exception {
        get();
        return apiKey;
    }

    /**
     * A new project of its own (key: prefix and a unique suffix) holding the CSV dataset "dataset", read with its header row
     * from the files of folder; columns is the JSON array of its schema's columns.
     */
    public static String projectWithCsvDataset(String prefix, String dataset, Path folder, String columns) throws Exception {
        String key = prefix + Long.toString(System.nanoTime(), 36).toUpperCase();
        for (String[] call : new String[][] {
                {"projects/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + key + "\",\"owner\":\"admin\"}"},
                {"projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + dataset + "\",\"type\":\"Filesystem\","
                        + "\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + folder + "\",\"filesSelectionRules\":{\"mode\":\"ALL\"}},\"formatType\":\"csv\","
                        + "\"formatParams\":{\"style\":\"excel\",\"charset\":\"utf8\",\"separator\":\",\",\"parseHeaderRow\":true},"
                        + "\"schema\":{\"columns\":" + columns + "}}"}}) {
            HttpResponse<String> created = publicApi("POST", call[0], call[1]);
            if (created.statusCode() != 200) throw new AssertionError(created.body());
        }
        return key;
    }

    /** A public API call with the global key; body is JSON, or null for none. */
    public static HttpResponse<String> publicApi(String method, String path, String body) throws Exception {
        return get().publicApi(apiKey(), method, path, body);
    }
}
