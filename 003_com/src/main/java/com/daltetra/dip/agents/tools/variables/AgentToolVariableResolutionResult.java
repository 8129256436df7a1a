/*
 * Maps variable ids to resolved string values in insertion order. It exposes them either as a Gson
 * JsonObject or as a VariableLookup. Each call builds a new object from the map as it stands at
 * that moment.
 */
package com.daltetra.dip.agents.tools.variables;

import com.daltetra.dip.server.notifications.VariableLookup;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentToolVariableResolutionResult {
    public final Map<String, String> resolvedVariables = new LinkedHashMap<>();

    public JsonObject asJsonObject() {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, String> entry : this.resolvedVariables.entrySet()) {
            // addProperty with a String stores every value as a JSON string, so a resolved 42
            // appears as "42".
            out.addProperty(entry.getKey(), entry.getValue());
        }
        return out;
    }

    public VariableLookup asLookup() {
        VariableLookup lookup = new VariableLookup();
        for (Map.Entry<String, String> entry : this.resolvedVariables.entrySet()) {
            lookup.addVariable(entry.getKey(), entry.getValue());
        }

        return lookup;
    }
}
