/*
 * Wraps a Gson JsonObject so a tool can return it as a typed record result.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.google.gson.JsonObject;

public record JsonObjectResult(JsonObject value) {
}
