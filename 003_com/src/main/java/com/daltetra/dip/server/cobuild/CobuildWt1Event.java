/*
 * Immutable event made of a type string and a Gson JSON params object; the one-argument
 * constructor supplies an empty object, and NO_EVENT is null.
 */
package com.daltetra.dip.server.cobuild;

import com.google.gson.JsonObject;

public class CobuildWt1Event {
    public static final CobuildWt1Event NO_EVENT = null;

    public final String type;
    public final JsonObject params;
    public CobuildWt1Event(String type, JsonObject params) {
        this.type = type;
        this.params = params;
    }
    public CobuildWt1Event(String type) {
        this.type = type;
        this.params = new JsonObject();
    }
}
