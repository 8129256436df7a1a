/*
 * Serves a custom Java runtime from values fixed at construction: the same class loader and plugin
 * settings are returned for every namespace, with no lookup or expansion.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.io.IOException;

public class RemoteCustomJavaRuntimeDataProvider implements CustomJavaRuntimeDataProvider {
    private final JsonObject pluginSettings;
    private final ClassLoader classLoader;

    public RemoteCustomJavaRuntimeDataProvider(JsonObject pluginSettings, ClassLoader classLoader) {
        this.pluginSettings = pluginSettings;
        this.classLoader = classLoader;
    }


    @Override
    public ClassLoader getClassloader(String namespace) throws IOException {
        // The namespace is ignored; every caller shares this one loader.
        return classLoader;
    }

    @Override
    public PluginSettingsResolver.ResolvedSettings getExpandedPluginSettings(String namespace, AuthCtx authCtx, String projectKey, JsonObject config) throws IOException, DKUSecurityException {
        // The caller's config is paired with the stored plugin settings as given; authCtx and
        // projectKey are not consulted.
        return new PluginSettingsResolver.ResolvedSettings(config, this.pluginSettings);
    }
}
