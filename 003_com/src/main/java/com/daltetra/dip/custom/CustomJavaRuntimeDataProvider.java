/*
 * Abstracts the two lookups a Java element run needs, its class loader and its resolved plugin
 * settings, both addressed by a key; AbstractElementService has methods with the same signatures,
 * keyed by element type.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface CustomJavaRuntimeDataProvider {
    public ClassLoader getClassloader(String key) throws IOException;
    
    public PluginSettingsResolver.ResolvedSettings getExpandedPluginSettings(String key, AuthCtx authCtx, @Nullable String projectKey, JsonObject config)
    throws IOException, DKUSecurityException;
}
