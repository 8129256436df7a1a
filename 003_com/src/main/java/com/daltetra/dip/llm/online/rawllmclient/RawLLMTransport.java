/*
 * Defines the HTTP calls the operations use, plus per-request header resolution from a JSON
 * context.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * close is redeclared without a checked exception, so try-with-resources on a transport needs no
 * catch for Exception.
 */
public interface RawLLMTransport extends AutoCloseable {
    <T> T get(String endpoint, Class<T> responseClass, Object... queryParams) throws IOException;

    <T> T post(String endpoint, Map<String, String> additionalHeaders, Class<T> responseClass, Object payload) throws IOException;

    <T> T post(String endpoint, Class<T> responseClass, Object payload) throws IOException;

    <T> T delete(String endpoint, Class<T> responseClass, Object... queryParams) throws IOException;

    <T> T postMultipart(String endpoint, Class<T> responseClass, File file, String filename, Object... formFields) throws IOException;

    /**
     * The caller must close the returned stream.
     */
    InputStream postStream(String endpoint, Map<String, String> additionalHeaders, Object payload) throws IOException;

    /**
     * A null context means only the configured headers are expanded.
     */
    Map<String, String> resolveHeaders(@Nullable JsonObject context);

    @Override
    void close();
}
