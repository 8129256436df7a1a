/*
 * Adapts a Java class supplied by a plugin to the FSProvider interface. Every file operation first
 * calls getCustomProvider, which caches the provider after first use. On that first use it loads
 * the class named by the descriptor's fsProviderClass through the plugin's class loader and
 * initializes it with the project key, expanded settings and root. Each call is then forwarded
 * unchanged. close shuts the cached instance and clears it, so a later call builds a fresh one.
 * enumerateRecursive turns failures into a result object instead of throwing.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.plugin.CustomFSProvider;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.log4j.Logger;

public class CustomJavaFSProvider implements FSProvider {
    public CustomJavaFSProvider(LoadedJavaFSProvider loaded, JsonObject config, String root, CustomJavaFSProvidersService customJavaFSProvidersService, AuthCtx authCtx, String projectKey) {
        this.loaded = loaded;
        this.config = config;
        this.root = root;
        this.customJavaFSProvidersService = customJavaFSProvidersService;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
    }

    private final AuthCtx authCtx;
    private final String projectKey;
    private final LoadedJavaFSProvider loaded;
    private final JsonObject config;
    private final String root;
    private final CustomJavaFSProvidersService customJavaFSProvidersService;
    /**
     * Null until the first successful initialization, and null again after close.
     */
    private CustomFSProvider customFSProvider;

    /**
     * The instance is stored only after init returns, so if loading or init throws, the field
     * stays null and the next call retries from scratch. Reflection failures are wrapped in an
     * IOException; other exceptions propagate unchanged.
     */
    private CustomFSProvider getCustomProvider() throws IOException, DKUSecurityException {
        if (customFSProvider == null) { // instantiated lazily on first use
            logger.info("Instantiate custom FS provider");
            try {
                ClassLoader classLoader = customJavaFSProvidersService.getClassloader(loaded.getType());
                CustomFSProvider provider = (CustomFSProvider) new PluginClazzLoader(classLoader).loadClazz(((CustomJavaFSProviderDesc)loaded.getDesc()).fsProviderClass);
                // Settings are resolved for this auth context and project from the dataset config,
                // and init receives the resolved config and pluginConfig rather than the raw
                // config.
                PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customJavaFSProvidersService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
                provider.init(projectKey, expandedPluginSettings.config, expandedPluginSettings.pluginConfig, root);
                customFSProvider = provider;
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                throw new IOException("Failed to instantiate custom FS provider", e);
            }
        }
        return customFSProvider;
    }

    @Override
    public void close() throws IOException {
        if (customFSProvider != null) {
            // Cleared after closing, so a later operation creates and initializes a new provider
            // instead of reusing the closed one; if close throws, the field stays set.
            customFSProvider.close();
            customFSProvider = null;
        }
    }

    @Override
    public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings enumerationSettings) {
        // Any exception, including one from instantiating the provider, is returned as a failed
        // result: isSuccessful false, getPaths null, getError the caught exception and
        // enumerationPrefixExists false. Callers therefore have to check isSuccessful before
        // iterating the paths.
        try {
            return getCustomProvider().enumerateRecursive(prefix, enumerationSettings);
        } catch (Exception e) {
            return new FSEnumerationResult() {
                @Override
                public boolean isSuccessful() {
                    return false;
                }
                @Override
                public Iterable<FSPath> getPaths() {
                    return null;
                }
                @Override
                public Throwable getError() {
                    return e;
                }
                @Override
                public boolean enumerationPrefixExists() {
                    return false;
                }
            };
        }
    }

    @Override
    public FSPathOrDirectory stat(String path) throws IOException, CodedException, DKUSecurityException {
        // This and the remaining operations forward directly, so an instantiation failure surfaces
        // as the IOException thrown by getCustomProvider.
        return getCustomProvider().stat(path);
    }

    @Override
    public EnrichedInputStream read(String path) throws IOException, CodedException, DKUSecurityException {
        return getCustomProvider().read(path);
    }

    @Override
    public OutputStream write(String path) throws IOException, CodedException, DKUSecurityException {
        return getCustomProvider().write(path);
    }

    @Override
    public void setLastModified(String path, long lastModified) throws IOException, CodedException, DKUSecurityException {
        getCustomProvider().setLastModified(path, lastModified);
    }

    @Override
    public void deleteRecursive(String path) throws IOException, CodedException, DKUSecurityException {
        getCustomProvider().deleteRecursive(path);
    }

    @Override
    public boolean deleteFile(String path) throws IOException, CodedException, DKUSecurityException {
        return getCustomProvider().deleteFile(path);
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException, CodedException, DKUSecurityException {
        return getCustomProvider().deleteDirectory(path);
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, CodedException, DKUSecurityException {
        getCustomProvider().moveDirectory(from, to);
    }

    @Override
    public void moveFile(String from, String to) throws IOException, CodedException, DKUSecurityException {
        getCustomProvider().moveFile(from, to);
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException, CodedException {
        return getCustomProvider().getAccessInfo(withSensitiveInfo);
    }

    @Override
    public FSBrowsePath browse(String path, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException, CodedException {
        return getCustomProvider().browse(path, strategy);
    }

    private static Logger logger = Logger.getLogger("dip.dataset.customfsprovider");


}
