package com.daltetra.dip.security.audit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * An audit message: its data, the topic it is published on, and an optional routing key that
 * targets use to select the messages they record.
 */
public class AuditObj {
    public String topic;
    public String routingKey;
    private JsonObject data = new JsonObject();

    public AuditObj(String topic) {
        this.topic = topic;
    }

    public AuditObj(String topic, String msgType) {
        this(topic);
        with("msgType", msgType);
    }

    public AuditObj with(String key, String val) {
        data.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, Number val) {
        data.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, boolean val) {
        data.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, JsonObject val) {
        data.add(key, val);
        return this;
    }

    public AuditObj with(String key, JsonElement val) {
        data.add(key, val);
        return this;
    }

    /**
     * Copies all entries of other, replacing values already set under the same keys.
     */
    public AuditObj withAll(JsonObject other) {
        for (Map.Entry<String, JsonElement> e : other.entrySet()) {
            data.add(e.getKey(), e.getValue());
        }
        return this;
    }

    public AuditObj without(String... keys) {
        for (String key : keys) {
            data.remove(key);
        }
        return this;
    }

    /**
     * Whether all the given keys are set; true when no key is given.
     */
    public boolean has(String... keys) {
        for (String key : keys) {
            if (!data.has(key)) return false;
        }
        return true;
    }

    /**
     * The data itself, not a copy.
     */
    public JsonObject get() {
        return data;
    }
}
