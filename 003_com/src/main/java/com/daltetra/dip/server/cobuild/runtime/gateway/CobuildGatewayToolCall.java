/*
 * Holds one tool call that a model requested: its id, the tool name and the JSON arguments.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.google.gson.JsonElement;

import org.jspecify.annotations.Nullable;

public class CobuildGatewayToolCall {
    public static final String TYPE = "tool_call";

    public String id;
    public String name;
    public JsonElement args;
    public @Nullable String type;

    public CobuildGatewayToolCall() {
    }
    /**
     * Sets type to "tool_call"; the no-arg constructor leaves it null.
     */
    public CobuildGatewayToolCall(String id, String name, JsonElement args) {
        this.id = id;
        this.name = name;
        this.args = args;
        this.type = TYPE;
    }
}
