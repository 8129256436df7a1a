/*
 * Builds Gson JsonObject values through chained calls. obj() starts a builder around a fresh
 * JsonObject, each with method adds one member and returns the same builder, and get() returns the
 * object being built.
 */
package com.daltetra.dip.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Builder like form to create JsonObjects
 */
public class JF {
    public static class ObjectBuilder {
        JsonObject o = new JsonObject();
        /**
         * Returns the live object, not a copy, so later with calls still change an object that was
         * already handed out.
         */
        public JsonObject get() {
            return o;
        }
        public ObjectBuilder with(String k, String v) {
            o.addProperty(k, v);
            return this;
        }
        public ObjectBuilder with(String k, Number v) {
            o.addProperty(k, v);
            return this;
        }
        public ObjectBuilder with(String k, Boolean v) {
            o.addProperty(k, v);
            return this;
        }
        /**
         * A literal null value does not compile with with, since several overloads fit it; a typed
         * variable picks one.
         */
        public ObjectBuilder with(String k, JsonElement v) {
            o.add(k, v);
            return this;
        }
        /**
         * A list of strings is stored as a JSON array; a null list as JSON null.
         */
        public ObjectBuilder with(String k, List<String> v) {
            return with(k, JSON.toJsonElement(v));
        }
        public ObjectBuilder withJSON(String k, Object v) {
            return with(k, JSON.toJsonElement(v));
        }
    }

    public static ObjectBuilder obj() {
        return new ObjectBuilder();
    }
}
