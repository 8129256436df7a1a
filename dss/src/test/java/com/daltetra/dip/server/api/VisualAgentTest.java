package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A visual agent with a dataset lookup tool and an LLM query tool: its loop runs in the Python LLM server (the plain
 * stand-in), asks the agent's LLM through the mesh with the tools' descriptors, runs the tool calls through the tool
 * invocation route and answers from their outputs; the trajectory drawn from its trace lists the tool calls.
 */
class VisualAgentTest {
    @Test
    void visualAgentAnswersFromItsToolCalls() throws Exception {
        BackendProcess backend = SharedBackend.get();
        String key = "VA" + Long.toString(System.nanoTime(), 36).toUpperCase();
        assertEquals(200, backend.post("api/projects/create", "projectKey=" + key + "&name=" + key).statusCode());
        send("POST", "projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"cities\",\"type\":\"UploadedFiles\",\"params\":"
                + "{\"uploadConnection\":\"filesystem_managed\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\","
                + "\"charset\":\"utf8\",\"parseHeaderRow\":true},\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},"
                + "{\"name\":\"country\",\"type\":\"string\"}]}}");
        assertEquals(200, backend.send(PublicAPIProjectsDatasetsSQLTest.upload(HttpRequest.newBuilder(backend.uri("publicapi/projects/" + key
                + "/datasets/cities/uploaded/files")).header("Authorization", "Basic " + Base64.getEncoder().encodeToString((SharedBackend.apiKey()
                + ":").getBytes(StandardCharsets.UTF_8))), "cities.csv", "city,country\nLyon,FR\nOslo,NO\n".getBytes(StandardCharsets.UTF_8))).statusCode());
        // a signed-in user's tool creation needs a licensed profile: the tools are written as their DAO reads them
        Path tools = Files.createDirectories(backend.dipHome.resolve("config/projects/" + key + "/agent-tools"));
        Files.writeString(tools.resolve("lookup.json"), "{\"name\":\"City lookup\",\"type\":\"DatasetRowLookup\",\"params\":{\"datasetRef\":\"cities\","
                + "\"usableLookupColumns\":[\"city\"],\"returnedColumns\":[\"city\",\"country\"]}}");
        Files.writeString(tools.resolve("ask.json"), "{\"name\":\"Ask\",\"type\":\"LLMMeshLLMQuery\",\"params\":{\"llmId\":\"openai:stub:chat\"}}");

        String agentId = JsonParser.parseString(send("POST", "projects/" + key + "/agents", "{\"type\":\"TOOLS_USING_AGENT\",\"name\":\"Cities\"}"))
                .getAsJsonObject().get("id").getAsString();
        JsonObject agent = JsonParser.parseString(send("GET", "projects/" + key + "/agents/" + agentId, null)).getAsJsonObject();
        agent.getAsJsonArray("versions").get(0).getAsJsonObject().add("toolsUsingAgentSettings", JsonParser.parseString(
                "{\"llmId\":\"openai:stub:chat\",\"tools\":[{\"toolRef\":\"lookup\"},{\"toolRef\":\"ask\"}]}"));
        send("PUT", "projects/" + key + "/agents/" + agentId, agent.toString());

        // the LLM stand-in calls each tool that the user's text names: with the JSON object that follows its name, else with the text
        String question = "City_lookup {\\\"filter\\\":{\\\"operator\\\":\\\"EQUALS\\\",\\\"column\\\":\\\"city\\\",\\\"value\\\":\\\"Oslo\\\"}}, then Ask";
        JsonObject response = JsonParser.parseString(send("POST", "projects/" + key + "/llms/completions", "{\"llmId\":\"agent:" + agentId
                + "\",\"queries\":[{\"messages\":[{\"role\":\"user\",\"content\":\"" + question + "\"}]}]}")).getAsJsonObject()
                .getAsJsonArray("responses").get(0).getAsJsonObject();
        assertTrue(response.get("text").getAsString().startsWith("The tools answered: {\"city\": \"Oslo\", \"country\": \"NO\"} {\"response\": \"You said: City_lookup"),
                response::toString);
        JsonArray loop = response.getAsJsonObject("additionalInformation").getAsJsonObject("trajectory").getAsJsonArray("agentLoop");
        assertEquals(2, loop.size(), loop::toString);
        assertEquals(key + ".lookup", loop.get(0).getAsJsonObject().get("toolName").getAsString());
        assertEquals("{\"city\":\"Oslo\",\"country\":\"NO\"}", loop.get(0).getAsJsonObject().get("outputContent").toString());
        assertEquals(key + ".ask", loop.get(1).getAsJsonObject().get("toolName").getAsString());
    }

    private static String send(String method, String path, String json) throws Exception {
        HttpResponse<String> r = SharedBackend.publicApi(method, path, json);
        assertEquals(200, r.statusCode(), () -> method + " " + path + ": " + r.body().substring(0, Math.min(500, r.body().length())));
        return r.body();
    }
}
