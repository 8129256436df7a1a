/*
 * Wraps one Gson, either built from the given builder or given ready, and forwards each call
 * unchanged. Output and parsing follow that Gson's configuration, and only the calls listed here
 * can be reached.
 */
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * A Gson built once from a builder, exposing only the calls the code makes on it.
 */
public class SafeGsonWrapper {
    /**
     * A Gson instance is thread-safe, so one wrapper can be shared across threads.
     */
    private final Gson gson;

    public SafeGsonWrapper(GsonBuilder builder) {
        this(builder.create());
    }

    public SafeGsonWrapper(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object o) {
        return gson.toJson(o);
    }

    public String toJson(Object o, Type type) {
        return gson.toJson(o, type);
    }

    public void toJson(Object o, Appendable writer) {
        // Gson reports failures of the appendable as JsonIOException.
        gson.toJson(o, writer);
    }

    public void toJson(JsonElement json, JsonWriter writer) {
        gson.toJson(json, writer);
    }

    public void toJson(Object o, Type type, JsonWriter writer) {
        gson.toJson(o, type, writer);
    }

    public JsonElement toJsonTree(Object o) {
        return gson.toJsonTree(o);
    }

    public JsonElement toJsonTree(Object o, Type type) {
        return gson.toJsonTree(o, type);
    }

    /**
     * Gson gives null for a null or empty string and throws JsonSyntaxException on malformed JSON.
     */
    public <T> T fromJson(String json, Class<T> clazz) throws JsonSyntaxException {
        return gson.fromJson(json, clazz);
    }

    public <T> T fromJson(String json, Type type) throws JsonSyntaxException {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(JsonElement json, Class<T> clazz) throws JsonSyntaxException {
        return gson.fromJson(json, clazz);
    }

    public <T> T fromJson(JsonElement json, Type type) throws JsonSyntaxException {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(Reader reader, Class<T> clazz) throws JsonSyntaxException {
        return gson.fromJson(reader, clazz);
    }

    public <T> T fromJson(Reader reader, Type type) throws JsonSyntaxException {
        return gson.fromJson(reader, type);
    }

    public <T> T fromJson(JsonReader reader, Class<T> clazz) throws JsonSyntaxException {
        return gson.fromJson(reader, clazz);
    }

    public <T> T fromJson(JsonReader reader, Type type) throws JsonSyntaxException {
        return gson.fromJson(reader, type);
    }

    /**
     * Gson caches the adapters it builds, so repeated calls for the same class reuse the same
     * adapter.
     */
    public <T> TypeAdapter<T> getAdapter(Class<T> clazz) {
        return gson.getAdapter(clazz);
    }

    /**
     * The writer takes this Gson's settings, such as pretty printing, HTML escaping and the
     * writing of nulls.
     */
    public JsonWriter newJsonWriter(Writer writer) throws IOException {
        return gson.newJsonWriter(writer);
    }
}
