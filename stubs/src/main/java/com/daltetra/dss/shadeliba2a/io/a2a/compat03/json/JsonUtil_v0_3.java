// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: reads and writes the 0.3 types as JSON (the relocated Gson; absent values are left out, whole numbers stay whole).
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.json;

import com.daltetra.dss.shadeliba2a.com.google.gson.Gson;
import com.daltetra.dss.shadeliba2a.com.google.gson.GsonBuilder;
import com.daltetra.dss.shadeliba2a.com.google.gson.ToNumberPolicy;

public final class JsonUtil_v0_3 {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private JsonUtil_v0_3() {
    }

    public static String toJson(Object value) throws JsonProcessingException_v0_3 {
        try {
            return GSON.toJson(value);
        } catch (RuntimeException e) {
            throw new JsonProcessingException_v0_3(e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) throws JsonProcessingException_v0_3 {
        T value;
        try {
            value = GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            throw new JsonProcessingException_v0_3(e.getMessage(), e);
        }
        if (value == null) {
            throw new JsonProcessingException_v0_3("Empty JSON for " + type.getSimpleName());
        }
        return value;
    }
}
