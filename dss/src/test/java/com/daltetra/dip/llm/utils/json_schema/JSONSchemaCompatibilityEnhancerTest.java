/*
 * Checks how JSONSchemaCompatibilityEnhancer.enhance rewrites an object schema for the Snowflake
 * Cortex OpenAI provider: the plain property becomes required, while the property marked nullable
 * stays out of the required list and loses its nullable flag.
 */
package com.daltetra.dip.llm.utils.json_schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer.Provider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON schema of a structured output, as rewritten for what a provider accepts. */
class JSONSchemaCompatibilityEnhancerTest {

    @BeforeAll
    static void configure(@TempDir Path home) {
        // Runs once before the tests, with both configureNoConfig arguments pointing at a JUnit
        // temporary folder that is shared by the class.
        DKUApp.configureNoConfig(home.toString(), home.toString());
    }

    @Test
    void cortexOpenAIKeepsANullablePropertyOptional() {
        JsonObject schema = JsonParser.parseString("{\"type\": \"object\", \"properties\": {"
                + "\"name\": {\"type\": \"string\"}, \"nickname\": {\"type\": \"string\", \"nullable\": true}}}").getAsJsonObject();
        JsonObject enhanced = JSONSchemaCompatibilityEnhancer.enhance(schema, Provider.SNOWFLAKE_CORTEX_OPENAI);
        // Gson compares JsonElements by value, so this checks the exact content and order of the
        // required array: only name.
        assertEquals(JsonParser.parseString("[\"name\"]"), enhanced.get("required"));
        // The nickname property must come back as a bare string schema, without the nullable key.
        assertEquals(JsonParser.parseString("{\"type\": \"string\"}"), enhanced.getAsJsonObject("properties").get("nickname"));
    }
}
