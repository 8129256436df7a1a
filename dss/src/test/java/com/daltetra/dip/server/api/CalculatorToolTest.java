package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The calculator agent tool (GRELCalculator) invoked through the public API: the maths functions that its description
 * offers to the LLM are known to the formula language, and an unknown function is refused.
 */
class CalculatorToolTest {
    static String key;

    @BeforeAll
    static void tool() throws Exception {
        BackendProcess backend = SharedBackend.get();
        key = "CALC" + Long.toString(System.nanoTime(), 36).toUpperCase();
        assertEquals(200, backend.post("api/projects/create", "projectKey=" + key + "&name=" + key).statusCode());
        // a signed-in user's tool creation needs a licensed profile: the tool is written as its DAO reads it
        Path tools = Files.createDirectories(backend.dipHome.resolve("config/projects/" + key + "/agent-tools"));
        Files.writeString(tools.resolve("calc.json"), "{\"name\":\"Calculator\",\"type\":\"GRELCalculator\",\"params\":{}}");
    }

    @Test
    void formulaWithTheOfferedFunctionsIsComputed() throws Exception {
        HttpResponse<String> r = invoke("pow(2,10) + sqrt(16) + abs(-3) + round(PI())");
        assertEquals(200, r.statusCode(), r::body);
        JsonObject output = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("output");
        assertEquals("1034.0", output.get("result").getAsString());
    }

    @Test
    void unknownFunctionIsRefused() throws Exception {
        HttpResponse<String> r = invoke("nosuch(2)");
        assertEquals(400, r.statusCode(), r::body);
        assertTrue(JsonParser.parseString(r.body()).getAsJsonObject().get("message").getAsString()
                .contains("Unknown function or control named 'nosuch'"), r::body);
    }

    private static HttpResponse<String> invoke(String formula) throws Exception {
        return SharedBackend.publicApi("POST", "projects/" + key + "/agents/tools/calc/invocations",
                "{\"input\":{\"input\":{\"formula\":\"" + formula + "\"}}}");
    }
}
