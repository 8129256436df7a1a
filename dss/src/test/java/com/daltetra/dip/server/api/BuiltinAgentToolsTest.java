/*
 * Creates a fresh project per test on the shared backend, writes a tool definition file straight
 * into that project's agent-tools directory, then invokes the tool or reads its descriptor through
 * the public API. project makes the key unique and tool fixes the tool id through the file name,
 * and each test builds its request paths from both.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Built-in agent tools through the public API (tools written as their DAO reads them: a signed-in user's tool creation
 * needs a licensed profile): the dataset row append tool, the dataset row lookup tool's filter schema and the API endpoint tool.
 */
class BuiltinAgentToolsTest {
    @Test
    void appendedFractionalNumberKeepsItsFraction() throws Exception {
        String key = project("APPEND");
        // The dataset path contains the project key, so runs on the shared connection do not write
        // into the same directory.
        assertEquals(200, SharedBackend.publicApi("POST", "projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"prices\","
                + "\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"/" + key + "/prices\"},\"formatType\":\"csv\","
                + "\"formatParams\":{\"style\":\"excel\",\"charset\":\"utf8\",\"separator\":\",\",\"parseHeaderRow\":true},"
                + "\"schema\":{\"columns\":[{\"name\":\"item\",\"type\":\"string\"},{\"name\":\"price\",\"type\":\"double\"}]}}").statusCode());
        tool(key, "append", "{\"name\":\"Append\",\"type\":\"DatasetRowAppend\",\"params\":{\"datasetRef\":\"prices\"}}");

        // price is sent as the JSON number 2.5 into a double column; the test fails if the row
        // comes back without its fraction.
        HttpResponse<String> r = SharedBackend.publicApi("POST", "projects/" + key + "/agents/tools/append/invocations",
                "{\"input\":{\"input\":{\"record\":{\"item\":\"pear\",\"price\":2.5}}}}");
        assertEquals(200, r.statusCode(), r::body);
        // The headerless TSV export gives one row per line with tab-separated values, so the
        // appended row reads pear, a tab, then 2.5.
        String data = SharedBackend.publicApi("GET", "projects/" + key + "/datasets/prices/data/?format=tsv-excel-noheader", null).body();
        assertTrue(data.contains("pear\t2.5"), data);
    }

    @Test
    void endpointToolWithNoEndpointSelectedSaysSo() throws Exception {
        String key = project("APIEP");
        // Empty params leave the tool without an endpoint; its descriptor still loads with status
        // 200 and reports the problem at the end of its description.
        tool(key, "ep", "{\"name\":\"Endpoint\",\"type\":\"ApiEndpoint\",\"params\":{}}");

        HttpResponse<String> r = SharedBackend.publicApi("GET", "projects/" + key + "/agents/tools/ep/descriptor", null);
        assertEquals(200, r.statusCode(), r::body);
        assertTrue(JsonParser.parseString(r.body()).getAsJsonObject().get("description").getAsString()
                .endsWith("(error: no endpoint selected)."), r::body);
    }

    @Test
    void lookupFilterValueMayBeAListOrANumber() throws Exception {
        String key = project("LOOKUP");
        assertEquals(200, SharedBackend.publicApi("POST", "projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"cities\","
                + "\"type\":\"Filesystem\",\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"/" + key + "/cities\"},\"formatType\":\"csv\","
                + "\"formatParams\":{\"style\":\"excel\",\"charset\":\"utf8\",\"separator\":\",\",\"parseHeaderRow\":true},"
                + "\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"}]}}").statusCode());
        tool(key, "lookup", "{\"name\":\"Lookup\",\"type\":\"DatasetRowLookup\",\"params\":{\"datasetRef\":\"cities\"}}");

        HttpResponse<String> r = SharedBackend.publicApi("GET", "projects/" + key + "/agents/tools/lookup/descriptor", null);
        assertEquals(200, r.statusCode(), r::body);
        // Walks the descriptor's input schema through $defs, filter, properties and value, keeping
        // that part as JSON text so both allowed types can be searched for.
        String value = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("inputSchema").getAsJsonObject("$defs")
                .getAsJsonObject("filter").getAsJsonObject("properties").get("value").toString();
        assertTrue(value.contains("\"array\"") && value.contains("\"number\""), value);
    }

    private static String project(String prefix) throws Exception {
        // The prefix followed by the nanosecond clock in base 36, upper-cased: with prefix APPEND
        // and a clock reading of 1000000 the key is APPENDLFLS.
        String key = prefix + Long.toString(System.nanoTime(), 36).toUpperCase();
        // Created through the backend's admin route, not the public API.
        assertEquals(200, SharedBackend.get().post("api/projects/create", "projectKey=" + key + "&name=" + key).statusCode());
        return key;
    }

    private static void tool(String key, String id, String json) throws Exception {
        // The tool id is the file name without .json, which the invocation and descriptor paths
        // use; the directory is created if missing.
        Path tools = Files.createDirectories(SharedBackend.get().dipHome.resolve("config/projects/" + key + "/agent-tools"));
        Files.writeString(tools.resolve(id + ".json"), json);
    }
}
