package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The global usage summary that an admin reads through the public API: the flow roles of the datasets and the user-defined meanings. */
class PublicAPIGlobalUsageSummaryTest {
    @Test
    void countsADatasetBetweenTwoRecipesAndADetectableMeaningOnce() throws Exception {
        BackendProcess backend = SharedBackend.get();
        JsonObject before = summary();
        String key = "GUS" + Long.toString(System.nanoTime(), 36).toUpperCase();
        assertEquals(200, backend.post("api/projects/create", "projectKey=" + key + "&name=" + key).statusCode());
        // raw -> mid -> out, as the DAOs read them: mid is the output of one recipe and the input of the other
        Path project = backend.dipHome.resolve("config/projects/" + key);
        Files.createDirectories(project.resolve("datasets"));
        Files.createDirectories(project.resolve("recipes"));
        for (String name : new String[] {"raw", "mid", "out"}) {
            Files.writeString(project.resolve("datasets/" + name + ".json"), "{\"type\":\"Filesystem\",\"managed\":true,\"params\":"
                    + "{\"connection\":\"filesystem_managed\",\"path\":\"" + key + "/" + name + "\"},\"formatType\":\"csv\",\"schema\":{\"columns\":[]}}");
        }
        for (String[] io : new String[][] {{"raw", "mid"}, {"mid", "out"}}) {
            Files.writeString(project.resolve("recipes/compute_" + io[1] + ".json"), "{\"type\":\"sync\",\"params\":{},\"inputs\":{\"main\":"
                    + "{\"items\":[{\"ref\":\"" + io[0] + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + io[1] + "\"}]}}}");
        }
        HttpResponse<String> meaning = backend.post("api/meanings/udm/create", "userDefinedMeaning=" + URLEncoder.encode(
                "{\"id\":\"colour" + key.toLowerCase() + "\",\"label\":\"Colour\",\"type\":\"DECLARATIVE\",\"detectable\":true}", StandardCharsets.UTF_8));
        assertEquals(200, meaning.statusCode(), meaning.body());

        JsonObject after = summary();
        for (String role : new String[] {"flowIO", "flowInput"}) {
            assertEquals(count(before, "datasets", role) + 1, count(after, "datasets", role), after.getAsJsonObject("datasets")::toString);
        }
        for (String udms : new String[] {"nbUDM", "nbDetectable"}) {
            assertEquals(before.getAsJsonObject("udms").get(udms).getAsInt() + 1, after.getAsJsonObject("udms").get(udms).getAsInt(),
                    after.getAsJsonObject("udms")::toString);
        }
    }

    private static JsonObject summary() throws Exception {
        HttpResponse<String> got = SharedBackend.publicApi("GET", "admin/monitoring/global-usage-summary", null);
        assertEquals(200, got.statusCode(), got.body());
        return JsonParser.parseString(got.body()).getAsJsonObject();
    }

    /** The number of Filesystem datasets that the summary counts under this flow role (absent: none). */
    private static int count(JsonObject summary, String section, String role) {
        JsonObject byType = summary.getAsJsonObject(section).getAsJsonObject(role);
        return byType == null || !byType.has("Filesystem") ? 0 : byType.get("Filesystem").getAsInt();
    }
}
