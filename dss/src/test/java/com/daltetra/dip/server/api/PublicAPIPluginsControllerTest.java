/*
 * Covers plugin handling in two ways. Through the public API of a fresh backend with an admin
 * global key, it installs a minimal plugin from an in-memory zip, lists it, moves it to
 * development, reads its git branches and tries a fetch. In-process, it loads and then removes one
 * Java and one Python custom LLM type from a temp plugin folder, and checks that the registry no
 * longer resolves either. The package-visible helpers call and assertGone send a bodyless
 * authenticated request and assert that an LLM type is unknown.
 */
package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.llm.custom.CustomJavaLLMsService;
import com.daltetra.dip.llm.custom.CustomLLMTypesRegistry;
import com.daltetra.dip.llm.custom.CustomPythonLLMsService;
import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugins' public API (install from a zip, move to development, its git state), with a global API key. */
class PublicAPIPluginsControllerTest {

    @Test
    void installsAZipMovesItToDevAndReadsItsGitState() throws Exception {
        try (BackendProcess backend = BackendProcess.start(Files.createTempDirectory("plugins-dss"), Map.of())) {
            // A global key with admin permission, read from the "key" field of the response.
            String key = JsonParser.parseString(backend.post("api/admin/publicapi/create-global-key", "key="
                    + URLEncoder.encode("{\"label\":\"k\",\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8)).body())
                    .getAsJsonObject().get("key").getAsString();
            // Basic auth with the key as user name and an empty password.
            String auth = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));

            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The archive holds only plugin.json with id, version and label. Closing the zip
            // stream in try-with-resources writes the archive's end before its bytes are read
            // below.
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry("plugin.json"));
                z.write("{\"id\":\"demo\",\"version\":\"0.0.1\",\"meta\":{\"label\":\"Demo\"}}".getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A multipart body built by hand: boundary b, one file part named "file", the zip
            // bytes, then the closing "--b--". The boundary must match the Content-Type header.
            body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"demo.zip\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(zip.toByteArray());
            body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> installed = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/plugins/actions/installFromZip"))
                    .header("Authorization", auth).header("Content-Type", "multipart/form-data; boundary=b")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
            assertEquals(200, installed.statusCode(), installed.body());
            assertTrue(JsonParser.parseString(installed.body()).getAsJsonObject().get("success").getAsBoolean());
            // The plugin list must now include the id from plugin.json.
            assertTrue(call(backend, auth, "GET", "publicapi/plugins/").body().contains("\"id\":\"demo\""));

            assertEquals(200, call(backend, auth, "POST", "publicapi/plugins/demo/actions/moveToDev").statusCode());
            // A plugin moved to development has a git repository whose only branch is master,
            // returned as a JSON array.
            assertEquals("[\"master\"]", call(backend, auth, "GET", "publicapi/plugins/demo/gitBranches").body());
            // Without a remote, a fetch reports the git failure in its result.
            String fetch = call(backend, auth, "POST", "publicapi/plugins/demo/actions/fetch").body();
            assertTrue(fetch.contains("ERR_GIT_FETCH_FAILED"), fetch);
        }
    }

    @Test
    void removingAPluginDropsItsLLMTypes(@TempDir Path pluginDir) throws Exception {
        // A Java LLM type folder whose jllm.json names a client class, and a Python one whose
        // llm.json is an empty object.
        Files.createDirectories(pluginDir.resolve("java-llms/chat"));
        Files.writeString(pluginDir.resolve("java-llms/chat/jllm.json"), "{\"clientClass\":\"demo.Chat\"}");
        Files.createDirectories(pluginDir.resolve("python-llms/chat"));
        Files.writeString(pluginDir.resolve("python-llms/chat/llm.json"), "{}");
        CustomJavaLLMsService javaLLMs = new CustomJavaLLMsService();
        // Reloading finds one type for the single chat folder, given an empty list as its last
        // argument.
        assertEquals(1, javaLLMs.reloadComponentTypeForOnePlugin("demo", pluginDir.toFile(), "llm", new ArrayList<>()).size());
        javaLLMs.removeComponentTypeForOnePlugin("demo");
        // The Java type id is built from jllm, the plugin id and the folder name.
        assertGone("jllm_demo_chat");
        CustomPythonLLMsService pythonLLMs = new CustomPythonLLMsService();
        assertEquals(1, pythonLLMs.reloadComponentTypeForOnePlugin("demo", pluginDir.toFile(), "llm", new ArrayList<>()).size());
        pythonLLMs.removeComponentTypeForOnePlugin("demo");
        // The Python type id is built the same way with the prefix llm.
        assertGone("llm_demo_chat");
    }

    /**
     * Builds a model with only its type set and asks the registry for a client with every other
     * argument null. An unknown type must throw IllegalArgumentException with this message.
     */
    static void assertGone(String llmType) {
        CustomLLMConnection.LLMModel model = new CustomLLMConnection.LLMModel();
        model.type = llmType;
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> CustomLLMTypesRegistry.getClient(null, null, null, model, null, false));
        assertTrue(e.getMessage().contains("Custom LLM type does not exist"), e.getMessage());
    }

    /**
     * Sends no body with any method, which fits the GET and action POST calls above.
     */
    static HttpResponse<String> call(BackendProcess backend, String auth, String method, String path) throws Exception {
        return backend.send(HttpRequest.newBuilder(backend.uri(path)).header("Authorization", auth)
                .method(method, HttpRequest.BodyPublishers.noBody()));
    }
}
