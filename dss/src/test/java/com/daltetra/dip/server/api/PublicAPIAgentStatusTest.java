/*
 * Creates a project and a tools-using agent on the shared backend, then reads the agent's status
 * with a bodiless GET and checks that the status names the agent and lists no kernels.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** An agent's status through the public API: a plain GET, with no body, answers for the active version. */
class PublicAPIAgentStatusTest {
    @Test
    void statusOfAnAgentWithNoKernelRunning() throws Exception {
        BackendProcess backend = SharedBackend.get();
        // The project key takes AS plus the base-36 nanosecond clock, so each run creates a
        // project of its own.
        String key = "AS" + Long.toString(System.nanoTime(), 36).toUpperCase();
        assertEquals(200, backend.post("api/projects/create", "projectKey=" + key + "&name=" + key).statusCode());
        HttpResponse<String> created = SharedBackend.publicApi("POST", "projects/" + key + "/agents", "{\"type\":\"TOOLS_USING_AGENT\",\"name\":\"Idle\"}");
        assertEquals(200, created.statusCode(), created.body());
        String agentId = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();

        HttpResponse<String> status = SharedBackend.publicApi("GET", "projects/" + key + "/agents/" + agentId + "/status", null);
        assertEquals(200, status.statusCode(), status.body());
        JsonObject body = JsonParser.parseString(status.body()).getAsJsonObject();
        assertEquals(agentId, body.get("agentId").getAsString());
        // The new agent has not been run, so kernels is an empty array; size() would throw if the
        // array were absent.
        assertEquals(0, body.getAsJsonArray("kernels").size());
    }
}
