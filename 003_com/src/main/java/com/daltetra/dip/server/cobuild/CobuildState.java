/*
 * String-to-JSON map for state sent to the frontend, keeping insertion order; the copy constructor
 * treats a null map as empty.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class CobuildState extends LinkedHashMap<String, JsonElement> {
    public CobuildState() {
    }

    public CobuildState(@Nullable Map<String, JsonElement> state) {
        if (state != null) {
            this.putAll(state);
        }
    }
}
