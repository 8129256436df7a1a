/*
 * Stores the inputs of a shaker MapReduce job in a Hadoop Configuration as JSON strings under
 * fixed keys, and reads them back. Each setter serializes one object with JSON.pretty under its
 * key. The matching getter calls ShakerEnvironment.setup(), reads the same key and parses it back
 * into the same type, so a getter only works on a configuration that its setter has filled. A
 * blank or absent value makes a getter throw a RuntimeException naming the key instead of
 * returning null.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.plugins.HadoopJavaPluginsHelper.PluginsWithJavaState;
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper.PluginsWithJythonState;
import com.daltetra.dip.plugins.HadoopPluginSettingsHelper.PluginsSettingsState;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

public class ShakerJobConfigurator {
    /**
     * Each key is written by one setter and read by the getter for the same object type, so both
     * must use the same constant.
     */
    public static final String SHAKER_JOB_RESOURCES = "dku.shaker.resources";
    public static final String SHAKER_JOB_SCRIPT = "dku.shaker.script";
    public static final String SHAKER_JOB_PLUGINSTATE = "dku.shaker.pluginsState";
    public static final String SHAKER_JOB_PLUGINSTEPSTATE = "dku.shaker.pluginStepsState";
    public static final String SHAKER_JOB_PLUGINSETTINGSSTATE = "dku.shaker.pluginSettingsState";

    /**
     * Plain holder of Python binary settings. The no-argument form starts with a null builtin
     * binary and two empty mutable maps; the other form keeps the passed map references as they
     * are, including null.
     */
    public static class YarnPythonBinsDefinition {
        public final String builtinYarnPythonBin;
        public final Map<String, String> yarnPythonBins;
        public final Map<String, String> pythonPachageZips;

        public YarnPythonBinsDefinition() {
            this.builtinYarnPythonBin = null;
            this.yarnPythonBins = new HashMap<>();
            this.pythonPachageZips = new HashMap<>();
        }

        public YarnPythonBinsDefinition(String builtinPythonBin, Map<String, String> pythonBins, Map<String, String> pythonPachageZips) {
            this.builtinYarnPythonBin = builtinPythonBin;
            this.yarnPythonBins = pythonBins;
            this.pythonPachageZips = pythonPachageZips;
        }
    }

    /**
     * Wrapper around a map of resource files, serialized as JSON. The field starts as an empty
     * map, and the no-argument constructor leaves it that way. The other constructor replaces it
     * with the given map, which may be null.
     */
    public static class ResourceMapping {
        public Map<String, String> resourceFiles = new HashMap<>();

        public ResourceMapping(Map<String, String> resourceFiles) {
            this.resourceFiles = resourceFiles;
        }

        public ResourceMapping() {
        }
    }

    public static void setJobResourceMapping(Configuration jobConf, ResourceMapping resourceFiles) {
        // Only the wrapper is checked, throwing NullPointerException; a wrapper whose map is null
        // still gets written.
        Preconditions.checkNotNull(resourceFiles);
        jobConf.set(SHAKER_JOB_RESOURCES, JSON.pretty(resourceFiles));
    }

    public static void setJobScript(Configuration jobConf, SerializedShakerScript shakerScript) {
        Preconditions.checkNotNull(shakerScript);
        jobConf.set(SHAKER_JOB_SCRIPT, JSON.pretty(shakerScript));
    }

    public static void setPluginsState(Configuration jobConf, PluginsWithJavaState state) {
        // Unlike the script and resource setters, the plugin-state setters do no null check and
        // pass the value straight to JSON.pretty.
        jobConf.set(SHAKER_JOB_PLUGINSTATE, JSON.pretty(state));
    }

    public static PluginsWithJavaState getPluginsState(Configuration jobConf) {
        // Setup runs before parsing in every getter. isBlank treats null, empty and
        // whitespace-only values alike, so an unset key and an empty one both throw.
        ShakerEnvironment.setup();
        String jsonified = jobConf.get(SHAKER_JOB_PLUGINSTATE);
        if (StringUtils.isBlank(jsonified)) {
            throw new RuntimeException(SHAKER_JOB_PLUGINSTATE + " isn't defined");
        }
        return JSON.parse(jsonified, PluginsWithJavaState.class);
    }


    public static void setPluginSettingsState(Configuration jobConf, PluginsSettingsState state) {
        jobConf.set(SHAKER_JOB_PLUGINSETTINGSSTATE, JSON.pretty(state));
    }

    public static PluginsSettingsState getPluginSettingsState(Configuration jobConf) {
        ShakerEnvironment.setup();
        String jsonified = jobConf.get(SHAKER_JOB_PLUGINSETTINGSSTATE);
        if (StringUtils.isBlank(jsonified)) {
            throw new RuntimeException(SHAKER_JOB_PLUGINSETTINGSSTATE + " isn't defined");
        }
        return JSON.parse(jsonified, PluginsSettingsState.class);
    }

    public static void setPluginStepsState(Configuration jobConf, PluginsWithJythonState state) {
        jobConf.set(SHAKER_JOB_PLUGINSTEPSTATE, JSON.pretty(state));
    }

    public static PluginsWithJythonState getPluginStepsState(Configuration jobConf) {
        ShakerEnvironment.setup();
        String jsonified = jobConf.get(SHAKER_JOB_PLUGINSTEPSTATE);
        if (StringUtils.isBlank(jsonified)) {
            throw new RuntimeException(SHAKER_JOB_PLUGINSTEPSTATE + " isn't defined");
        }
        return JSON.parse(jsonified, PluginsWithJythonState.class);
    }

    public static SerializedShakerScript getJobScript(Configuration jobConf) {
        ShakerEnvironment.setup();
        String jsonified = jobConf.get(SHAKER_JOB_SCRIPT);
        if (StringUtils.isBlank(jsonified)) {
            throw new RuntimeException(SHAKER_JOB_SCRIPT + " isn't defined");
        }
        return JSON.parse(jsonified, SerializedShakerScript.class);
    }

    public static ResourceMapping getJobResourceMapping(Configuration jobConf) {
        ShakerEnvironment.setup();
        String jsonified = jobConf.get(SHAKER_JOB_RESOURCES);
        if (StringUtils.isBlank(jsonified)) {
            throw new RuntimeException(SHAKER_JOB_RESOURCES+ " isn't defined");
        }
        return JSON.parse(jsonified, ResourceMapping.class);
    }

}
