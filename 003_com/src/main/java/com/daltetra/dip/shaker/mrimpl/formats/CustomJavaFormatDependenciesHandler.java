/*
 * Carries a custom Java format from the job-submitting side to Hadoop workers in two steps. On the
 * submitting side, registerDependencies writes the format's loaded descriptor and its expanded
 * plugin settings into job config keys. It also collects the jars of the format's classloader that
 * workers don't already have. On the worker side, loadDependencies reads the same keys back and
 * registers a format type backed by a remote runtime data provider. Both calls must get the same
 * suffix, or the worker looks for keys that were never written.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.CustomJavaRuntimeDataProvider;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.custom.RemoteCustomJavaRuntimeDataProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.custom.CustomJavaFormatMeta;
import com.daltetra.dip.formats.custom.CustomJavaFormatParams;
import com.daltetra.dip.formats.custom.LoadedJavaFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Holds no state; the two static methods communicate only through the Hadoop configuration keys
 * below.
 */
public class CustomJavaFormatDependenciesHandler {
    private static Logger logger = Logger.getLogger("dip.mrimpl.formats.custom.deps");

    // Hadoop config settings for MR jobs
    private static final String LOADED_DESC_CONF_NAME = "dip.custom.format.java.desc";
    private static final String LOADED_DESC_CONF_PLUGIN_SETTINGS = "dip.custom.format.java.plugin.settings";

    /**
     * Computes the dependencies needed to run a given custom java format on hadoop workers.
     *
     * @param suffix suffix appended to the config keys, to distinguish input and output formats
     * @param dataset The dataset object related to this custom format implementation.
     * @param configKeys receives the serialized format descriptor and the expanded plugin settings
     * @param resourceJars receives the classpath entries of the format's classloader that are not
     * already distributed to the workers
     * @throws IOException
     */
    public static void registerDependencies(AuthCtx authCtx, String suffix, Dataset dataset, List<SimpleKeyValue> configKeys, List<File> resourceJars) throws IOException, DKUSecurityException {
        // The cast assumes the dataset's format type is registered as a custom Java format; any
        // other meta throws ClassCastException here.
        CustomJavaFormatMeta formatMeta = (CustomJavaFormatMeta) FormatFactory.getMeta(dataset.getFormatType());
        String loadedType = formatMeta.getLoadedDesc().getType();
        // The key is the base name plus the suffix, for example
        // "dip.custom.format.java.desc.input" when called by the input adapter, so an input and an
        // output format in the same job keep separate descriptors.
        configKeys.add(new SimpleKeyValue(LOADED_DESC_CONF_NAME + suffix, JSON.json(formatMeta.getLoadedDesc())));

        CustomJavaFormatParams formatParams = dataset.getFormatParamsAs(CustomJavaFormatParams.class);

        // Settings are expanded here with the caller's auth context and project key; the worker
        // receives only the resulting JSON.
        PluginSettingsResolver.ResolvedSettings resolvedSettings = formatMeta.getService().getExpandedPluginSettings(loadedType, authCtx, dataset.getProjectKey(), formatParams.config);
        JsonObject pluginSettings = resolvedSettings.pluginConfig;
        // A null plugin config is written as an empty JSON object, so the worker always finds
        // parsable settings under the key.
        if (pluginSettings == null) pluginSettings = new JsonObject();
        configKeys.add(new SimpleKeyValue(LOADED_DESC_CONF_PLUGIN_SETTINGS + suffix, JSON.json(pluginSettings)));

        // The cast assumes the format's classloader is a URLClassLoader, since its URL list is
        // what gets shipped.
        URLClassLoader classLoader = (URLClassLoader) formatMeta.getService().getClassloader(loadedType);

        // Absolute path prefixes under the install folder whose contents the log calls already
        // distributed to workers; a classloader entry such as "<install>/lib/shadelib/x.jar"
        // starts with one of them and is skipped.
        List<String> urlPathsToSkip = Lists.newArrayList();
        urlPathsToSkip.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/daltetra-core.jar").getAbsolutePath());
        urlPathsToSkip.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/ivy/common-run").getAbsolutePath());
        urlPathsToSkip.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/shadelib").getAbsolutePath());

        for (URL url : classLoader.getURLs()) {

            File file;
            try {
                // A URL that cannot be turned into a URI is logged and skipped, and the remaining
                // entries are still processed.
                file = new File(url.toURI());

                boolean skip = false;
                for (String urlPathToSkip : urlPathsToSkip) {
                    // The loop keeps going after a match, but skip only ever goes from false to
                    // true, so one matching prefix is enough.
                    if (file.getAbsolutePath().startsWith(urlPathToSkip)) {
                        skip = true;
                    }
                }
                if (skip) {
                    logger.info("File is already distributed to workers as a jar");
                } else {
                    logger.info("Adding " + url.toString() + " as resource");
                    resourceJars.add(file);
                }
            } catch (URISyntaxException e) {
                logger.warn("Cannot get file for resource", e);
            }
        }

    }

    public static void loadDependencies(String suffix, Configuration hadoopJobConf) throws IOException {
        // Expects registerDependencies to have stored a descriptor under the same suffix in this
        // job configuration.
        LoadedJavaFormat loaded = JSON.parse(hadoopJobConf.get(LOADED_DESC_CONF_NAME + suffix), LoadedJavaFormat.class);
        // When the type is already registered in this JVM, nothing is rebuilt, so a repeated call
        // with the same descriptor registers the type only once.
        if (!FormatFactory.has(loaded.getType())) {
            JsonObject pluginSettings = JSON.parse(hadoopJobConf.get(LOADED_DESC_CONF_PLUGIN_SETTINGS + suffix), JsonObject.class);
            // Format classes are resolved through the loader that loaded this class on the worker,
            // not through a per-plugin loader.
            ClassLoader classLoader = CustomJavaFormatDependenciesHandler.class.getClassLoader();
            CustomJavaRuntimeDataProvider service = new RemoteCustomJavaRuntimeDataProvider(pluginSettings, classLoader);
            CustomJavaFormatMeta meta = new CustomJavaFormatMeta(loaded, service);
            // After this, FormatFactory.getMeta(type) in the adapters returns this meta.
            FormatFactory.registerFormatType(meta);
        }
    }

}
