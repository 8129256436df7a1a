/*
 * Keeps an in-memory registry of plugin elements of one kind, keyed by a type string built by
 * makeType from the plugin id and the element id. reloadComponentTypeForOnePlugin first removes
 * every element owned by a plugin. It then scans
 * <pluginDir>/<getFolderName()>/<elementId>/<getPrefix()>.json, loading each element with the
 * subclass's load and recording failures instead of stopping. The other lookups (code file,
 * resource folder, expanded settings, class loader) all look the type up in loadedDescs and throw
 * ERR_PLUGIN_COMPONENT_NOT_INSTALLED when it is absent. Class loaders are cached per type and that
 * cache is invalidated whenever an element is removed or reloaded. Subclasses supply the folder,
 * prefix, code extension, type format, loading, validation and removal logic.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.exceptions.DuplicateComponentException;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.IsolatedClassLoaderBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractElementService<Desc extends Object, LoadedDesc extends IElementLoadedDesc> {
    
    public static final String ENV_VAR_DKU_CUSTOM_RECIPE_RESOURCE_FOLDER = "DKU_CUSTOM_RECIPE_RESOURCE_FOLDER"; // old legacy for recipes
    public static final String ENV_VAR_DKU_CUSTOM_RESOURCE_FOLDER = "DKU_CUSTOM_RESOURCE_FOLDER"; // new generic that works for all types
    public static final String ENV_VAR_DKU_PLUGIN_RESOURCES = "DKU_PLUGIN_RESOURCES";
    /**
     * This constant is only a path string; putResourceFolderEnvironmentVariable below uses the
     * resource subfolder when the element is not running locally.
     */
    public static final String DKU_CONTAINER_PLUGIN_FOLDER = "/home/daltetra/plugin";
    public static final String DKU_CONTAINER_PLUGIN_RESOURCE_FOLDER = "/home/daltetra/plugin/resource";
    
    /**
     * Names the subfolder of a plugin directory in which each element has its own directory named
     * by element id.
     */
    public abstract String getFolderName();

    /**
     * The file within each custom exporter subdirectory (e.g. recipe, exporter, plugininfo, etc.)
     * containing the configuration.
     */
    public abstract String getPrefix();
    
    /**
     * Appended to getPrefix() to name the code file inside an element directory, for example
     * prefix "step" with extension ".py" gives "step.py".
     */
    protected abstract String getCodeExtension(LoadedDesc lpd);
    
    /**
     * Called by removeComponentTypeForOnePlugin after the element has already left loadedDescs and
     * the class loader cache.
     */
    protected abstract void removeElement(LoadedDesc lpd);

    @Autowired protected IPluginsRegistryService pluginsService;

    public abstract Class<Desc> getDescClass();
    public abstract Class<LoadedDesc> getLoadedDescClass();

    /**
     * The returned string is the key of loadedDescs and classLoaderCache, so getOrNull(pluginId,
     * id) only finds an element if this matches the type given to load.
     */
    protected abstract String makeType(String pluginId, String elementId);
    
    protected abstract LoadedDesc load(String type, String pluginId, String elementId, File configurationFile) throws IOException, DuplicateComponentException;
    
    public abstract InfoMessage.InfoMessages validate(String pluginId, String elementId, Desc desc);
    
    /**
     * Keyed by element type, with no size or expiry limit, so entries leave only through the
     * explicit invalidate calls.
     */
    private final Cache<String, ClassLoader> classLoaderCache = CacheBuilder.newBuilder().build();

    /**
     * A synchronized map makes single calls atomic, but iterating it still requires holding the
     * map's own lock, which listDescs does.
     */
    protected Map<String, LoadedDesc> loadedDescs = Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns null when the type is not loaded.
     */
    public LoadedDesc getLoadedDescByElementType(String type) {
        return loadedDescs.get(type);
    }

    /**
     * Linear scan by element id, returning the first match in the map's iteration order, or null
     * if none matches.
     */
    public LoadedDesc getLoadedDescById(String id) {
        for (Map.Entry<String, LoadedDesc> e: loadedDescs.entrySet()) {
            if (e.getValue().getId().equals(id)) return e.getValue();
        }
        return null;
    }

    /**
     * Matching entries are collected first and removed afterwards, since removing from the map
     * while iterating its values view would fail; plugin must be non-null because equals is called
     * on it.
     */
    public synchronized void removeComponentTypeForOnePlugin(String plugin) {
        List<LoadedDesc> toRemove = new ArrayList<>();
        for (LoadedDesc desc: loadedDescs.values()) {
            if (plugin.equals(desc.getOwnerPluginId())) {
                toRemove.add(desc);
            }
        }
        for (LoadedDesc loaded: toRemove) {
            classLoaderCache.invalidate(loaded.getType());
            loadedDescs.remove(loaded.getType());
            
            removeElement(loaded);
        }
    }

    /**
     * Since all of the plugin's elements are removed first, any element whose directory or JSON
     * file no longer exists disappears. Failures are appended to the caller's loadingFailures list
     * and scanning continues. The returned list holds only the elements loaded successfully in
     * this call.
     */
    public synchronized List<LoadedDesc> reloadComponentTypeForOnePlugin(String pluginId, File pluginDir, String typeGroup, List<InstalledPluginDesc.ComponentLoadingFailure> loadingFailures) {
        removeComponentTypeForOnePlugin(pluginId);
        List<LoadedDesc> inPlugin = new ArrayList<LoadedDesc>();

        File dir = new File(pluginDir, getFolderName());
        if (logger.isTraceEnabled()) logger.trace("Loading elements of type " + this.getClass() + " from  " + dir);
        if (dir.isDirectory()) {
            for (File elementDirectory : dir.listFiles()) {
                File file = new File(elementDirectory, getPrefix() + ".json");
                // Entries without the configuration file, including plain files in the folder, are
                // skipped without any failure being recorded.
                if (file.isFile()) {
                    if (logger.isTraceEnabled()) logger.trace("Loading custom code element from " + elementDirectory);
                    String elementId = elementDirectory.getName();
                    String elementType = makeType(pluginId, elementId);
                    // Example: folder name "steps" and element directory "clean" give folderName
                    // "steps/clean", stored on the loaded element and in any failure record.
                    String folderName = getFolderName() + "/" + elementDirectory.getName();
                    try {
                        LoadedDesc loaded = load(elementType, pluginId, elementId, file);
                        loaded.setFolderName(folderName);
                        // Dropping a cached loader here prevents a previous load of the same type
                        // from handing out a class loader built for the old files.
                        classLoaderCache.invalidate(loaded.getType());
                        loadedDescs.put(loaded.getType(), loaded);
                        inPlugin.add(loaded);
                    } catch (DuplicateComponentException | JsonSyntaxException e) {
                        logger.warn("Loading code element from " + elementDirectory +" failed: " + ExceptionUtils.getMessageWithCauses(e));
                        loadingFailures.add(new InstalledPluginDesc.ComponentLoadingFailure(this.getPrefix(), typeGroup, elementType, elementId, folderName, e.getMessage()));
                    } catch (Exception e) {
                        logger.warn("Loading code element from " + elementDirectory +" failed", e);
                        loadingFailures.add(new InstalledPluginDesc.ComponentLoadingFailure(this.getPrefix(), typeGroup, elementType, elementId, folderName, e.getMessage()));
                    }
                }
            }
        }
        return inPlugin;
    }

    /**
     * Returns the map's live values view, not a copy, so callers iterating it must synchronize on
     * loadedDescs.
     */
    public Collection<LoadedDesc> list() {
        return loadedDescs.values();
    }
    
    /**
     * Reads <actual plugin folder>/<folder name>/<element id>/<prefix><extension> as UTF-8; the
     * path is built the same way by getCodeFile.
     */
    public synchronized String getCode(String type) throws IOException {
        if (!loadedDescs.containsKey(type)) throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + type + " not found.");
        LoadedDesc lpd = loadedDescs.get(type);
        File pluginDir = pluginsService.getActualPluginFolder(lpd.getOwnerPluginId());
        File exporterDirectory = new File(new File(pluginDir, getFolderName()), lpd.getId());
        return FileUtils.readFileToString(new File(exporterDirectory, getPrefix() + getCodeExtension(lpd)), "utf8");
    }

    public synchronized File getCodeFile(String type) {
        if (!loadedDescs.containsKey(type)) throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + type + " not found.");
        LoadedDesc lpd = loadedDescs.get(type);
        File pluginDir = pluginsService.getActualPluginFolder(lpd.getOwnerPluginId());
        File exporterDirectory = new File(new File(pluginDir, getFolderName()), lpd.getId());
        return new File(exporterDirectory, getPrefix() + getCodeExtension(lpd));
    }

    /**
     * Unlike getCodeFile, the result is relative to the plugin folder, e.g. "steps/clean/step.py",
     * using the platform's path separator.
     */
    public synchronized String getCodeFileRelativePathInPluginFolder(String type) {
        if (!loadedDescs.containsKey(type)) throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + type + " not found.");
        LoadedDesc lpd = loadedDescs.get(type);
        File elementFolder = new File(getFolderName(), lpd.getId());
        return new File(elementFolder, getPrefix() + getCodeExtension(lpd)).getPath();
    }

    /**
     * The folder is per plugin, not per element, and is returned as an absolute path.
     */
    public String getResourceFolder(String type) {
        if (!loadedDescs.containsKey(type)) throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + type + " not found.");
        LoadedDesc loadedDesc = loadedDescs.get(type);
        File resourceDir = pluginsService.getPluginResourceFolder(loadedDesc.getOwnerPluginId());
        return resourceDir.getAbsolutePath();
    }

    /**
     * Locally the host resource folder is used; otherwise the fixed container path. The same value
     * is stored under the caller's legacy variable name, such as
     * ENV_VAR_DKU_CUSTOM_RECIPE_RESOURCE_FOLDER, and under the generic name.
     */
    public void putResourceFolderEnvironmentVariable(Map<String, String> env, String type, boolean isRunningLocally, String legacyVariableName) {
        String resourceFolder = isRunningLocally ? getResourceFolder(type) : DKU_CONTAINER_PLUGIN_RESOURCE_FOLDER;
        if (Strings.isNotEmpty(resourceFolder)) {
            env.put(legacyVariableName, resourceFolder);
            env.put(ENV_VAR_DKU_CUSTOM_RESOURCE_FOLDER, resourceFolder);
        }
    }
    
    public PluginSettingsResolver.ResolvedSettings getExpandedPluginSettings(String type, AuthCtx authCtx, @Nullable String projectKey, JsonObject config)
            throws IOException, DKUSecurityException {
        LoadedDesc loadedDesc = loadedDescs.get(type);
        if (loadedDesc == null) throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + type + " not found.");
        // Work on a copy so that the caller's config is left untouched
        config = JSON.deepCopy(config);
        // Settings are resolved against the element's declared params, in the context of its owner
        // plugin and the optional project key.
        return new PluginSettingsResolver(authCtx, projectKey)
                .withPluginsRegistry(pluginsService)
                .getPluginSettings(loadedDesc.getParams(), config, loadedDesc.getOwnerPluginId());
    }
    
    /** Use this classloader when loading the element to be run. */
    public synchronized ClassLoader getClassloader(String type) throws IOException {
        if (!loadedDescs.containsKey(type)) throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + type + " not found.");
        // The check and the build run inside this synchronized method, so two callers cannot both
        // build a loader for the same type.
        ClassLoader classLoader = classLoaderCache.getIfPresent(type);
        if (classLoader == null) {
            classLoader = getClassloader(loadedDescs.get(type));
            classLoaderCache.put(type, classLoader);
        }
        return classLoader;
    }
    
    /** Prefer {@linkplain #getClassloader(String)}, as it keeps a cache of loader */
    public synchronized ClassLoader getClassloader(LoadedDesc lpd) throws IOException {
        IsolatedClassLoaderBuilder classLoaderBuilder = new IsolatedClassLoaderBuilder();
        // Take all the plugin-wide java libraries
        File libDir = pluginsService.getPluginJavalibFolder(lpd.getOwnerPluginId());
        classLoaderBuilder.withJarsInRecursiveDir(libDir);

        // take the jars of the element
        File pluginDir = pluginsService.getActualPluginFolder(lpd.getOwnerPluginId());
        File directory = new File(new File(pluginDir, getFolderName()), lpd.getId());
        File[] files = directory.listFiles(pathname -> pathname.getName().endsWith(".jar"));
        // listFiles returns null when the element directory is missing or unreadable, in which
        // case only the plugin-wide jars are used.
        if (files != null) {
            for (File file : files) {
                classLoaderBuilder.withJarFile(file);
            }
        }

        return classLoaderBuilder.build();
    }

    private static final Logger logger = Logger.getLogger("dku.plugins.code");

    public PluginDesc getPluginDesc(String pluginId) {
        return pluginsService.getDesc(pluginId);
    }

    /**
     * Returns a snapshot copy taken under the map's lock; StringUtils.equals is null-safe, so a
     * null pluginId matches elements whose owner id is null.
     */
    public List<LoadedDesc> listDescs(String pluginId) {
        List<LoadedDesc> ret = Lists.newArrayList();
        synchronized (loadedDescs) {
            for (LoadedDesc element : list()) {
                if (StringUtils.equals(pluginId, element.getOwnerPluginId())) {
                    ret.add(element);
                }
            }
        }
        return ret;
    }
    
    public LoadedDesc getOrNull(String presetType) {
        return loadedDescs.get(presetType);
    }

    /**
     * Builds the type key with makeType, so this finds exactly what load registered for that
     * plugin and element id.
     */
    public LoadedDesc getOrNull(String pluginId, String parameterSetId) {
        return getOrNull(makeType(pluginId, parameterSetId));
    }

}
