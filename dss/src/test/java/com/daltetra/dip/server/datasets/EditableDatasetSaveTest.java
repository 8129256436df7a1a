package com.daltetra.dip.server.datasets;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** An editable (inline) dataset saved and read back through the backend (shared, started as the README does) */
class EditableDatasetSaveTest {

    static void save(BackendProcess backend, String key, String query) throws Exception {
        HttpResponse<String> saved = backend.post("api/datasets/editable/save", "projectKey=" + key + "&dataset=grid&data="
                + URLEncoder.encode(query, StandardCharsets.UTF_8));
        assertEquals(200, saved.statusCode(), saved.body());
    }

    /** An existing row sent with fewer cells than the schema has columns is saved with the cells it has */
    @Test
    void anExistingRowShorterThanTheSchemaIsSaved() throws Exception {
        BackendProcess backend = SharedBackend.get();
        String key = "EDIT" + Long.toString(System.nanoTime(), 36).toUpperCase();
        String columns = "{\"columns\":[{\"name\":\"a\",\"type\":\"string\"},{\"name\":\"b\",\"type\":\"string\"}]}";
        for (String[] call : new String[][] {{"projects/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + key + "\",\"owner\":\"admin\"}"},
                {"projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"grid\",\"type\":\"Inline\",\"params\":{},\"schema\":" + columns + "}"}}) {
            HttpResponse<String> created = SharedBackend.publicApi("POST", call[0], call[1]);
            assertEquals(200, created.statusCode(), created.body());
        }
        save(backend, key, "{\"data\":[[\"1\",\"x\"]],\"rowMapping\":[-1],\"schema\":" + columns + ",\"force\":true}");
        save(backend, key, "{\"data\":[[\"2\"]],\"rowMapping\":[0],\"schema\":" + columns + ",\"force\":true}");
        JsonArray data = JsonParser.parseString(backend.get("api/datasets/editable/get?projectKey=" + key + "&dataset=grid").body())
                .getAsJsonObject().getAsJsonArray("data");
        assertEquals(1, data.size(), data.toString());
        assertEquals("2", data.get(0).getAsJsonArray().get(0).getAsString(), data.toString());
    }
}
