/*
 * Records which sections of SparkSettings an override object actually sets, so that only those
 * sections replace the base. fromJsonObject turns each non-null key of a JSON settings object into
 * a flag. apply then copies the base with JSON.deepCopy and assigns the flagged sections from the
 * overrides. Execution configs are merged by name rather than replaced, and environment variables
 * are appended.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SparkOverrideMask {
    /**
     * False only when the mask was built from null settings. In that case apply returns the base
     * copy unchanged.
     */
    public boolean enabled;

    public boolean jdbc;
    public boolean configForJupyter;
    public boolean configForSEK;
    public boolean configForInteractive;
    public boolean interactiveExecutionEngine;
    public boolean engineCreationSettings;
    public boolean properties;
    public boolean environmentVariables;
    public boolean yarnCluster;

    public static SparkOverrideMask fromJsonObject(JsonObject settings) {
        SparkOverrideMask mask = new SparkOverrideMask();
        if (settings == null) {
            return mask;
        }

        // Any non-null object enables the mask, even one with no recognised keys. apply then still
        // copies sparkEnabled, sparkHome and additionalSparkSubmitJars from the overrides.
        mask.enabled = true;

        // A key that is present but holds JSON null counts as absent. Note that the "livy" key
        // drives the jdbc flag.
        if (settings.has("livy") && !settings.get("livy").isJsonNull()) {
            mask.jdbc = true;
        }
        if (settings.has("interactiveExecutionEngine") && !settings.get("interactiveExecutionEngine").isJsonNull()) {
            mask.interactiveExecutionEngine = true;
        }
        if (settings.has("executionConfigs") && !settings.get("executionConfigs").isJsonNull()) {
            mask.properties = true;
        }
        // Either executionConfigs or executionConfigsGenericOverrides sets the same properties
        // flag, so both go through the merge below.
        if (settings.has("executionConfigsGenericOverrides") && !settings.get("executionConfigsGenericOverrides").isJsonNull()) {
            mask.properties = true;
        }
        if (settings.has("engineCreationSettings") && !settings.get("engineCreationSettings").isJsonNull()) {
            mask.engineCreationSettings = true;
        }
        if (settings.has("configForSEK") && !settings.get("configForSEK").isJsonNull()) {
            mask.configForSEK = true;
        }
        if (settings.has("configForJupyter") && !settings.get("configForJupyter").isJsonNull()) {
            mask.configForJupyter = true;
        }
        if (settings.has("configForInteractive") && !settings.get("configForInteractive").isJsonNull()) {
            mask.configForInteractive = true;
        }
        if (settings.has("environmentVariables") && !settings.get("environmentVariables").isJsonNull()) {
            mask.environmentVariables = true;
        }
        if (settings.has("yarnClusterSettings") && !settings.get("yarnClusterSettings").isJsonNull()) {
            mask.yarnCluster = true;
        }
        return mask;
    }

    public SparkSettings apply(SparkSettings base, SparkSettings overrides) {

        // Every assignment below targets this copy rather than base. Values taken from overrides
        // are assigned as they are.
        SparkSettings overriden = JSON.deepCopy(base);

        if (!enabled) {
            return overriden;
        }

        // Once the mask is enabled, these three fields always come from overrides, whatever the
        // other flags say.
        overriden.sparkEnabled = overrides.sparkEnabled;
        overriden.sparkHome = overrides.sparkHome;
        overriden.additionalSparkSubmitJars = overrides.additionalSparkSubmitJars;

        if (interactiveExecutionEngine) {
            overriden.interactiveExecutionEngine = overrides.interactiveExecutionEngine;
        }
        if (configForJupyter) {
            overriden.configForJupyter = overrides.configForJupyter;
        }
        if (configForSEK) {
            overriden.configForSEK = overrides.configForSEK;
        }
        if (configForInteractive) {
            overriden.configForInteractive = overrides.configForInteractive;
        }
        if (engineCreationSettings) {
            overriden.engineCreationSettings = overrides.engineCreationSettings;
        }
        if (jdbc) {
            overriden.livy = overrides.livy;
        }

        // having executionConfigs and executionConfigsGenericOverrides being maintained by the same container (SparkSettings) is a little awkward
        // between them, only executionConfigs are guaranteed to be overriden
        if (properties) {
            // Keyed by config name. If one list has two configs with the same name, the later one
            // wins.
            Map<String, SparkExecRuntimeConfig> baseConfigs = Maps.newHashMap();
            for (SparkExecRuntimeConfig config : base.executionConfigs) {
                baseConfigs.put(config.name, config);
            }
            Map<String, SparkExecRuntimeConfig> overridesConfigs = Maps.newHashMap();
            for (SparkExecRuntimeConfig config : overrides.executionConfigs) {
                overridesConfigs.put(config.name, config);
            }
            // the overriden spark configs should be a merge of the two
            Set<String> configNames = Sets.newHashSet();
            configNames.addAll(baseConfigs.keySet());
            configNames.addAll(overridesConfigs.keySet());
            List<SparkExecRuntimeConfig> configs = Lists.newArrayList();
            for (String name : configNames) {
                SparkExecRuntimeConfig baseConfig = baseConfigs.get(name);
                SparkExecRuntimeConfig overridesConfig = overridesConfigs.get(name);
                // Example: base has "a" and "b", overrides has "b" and "c". "b" becomes a new
                // config whose conf is base's conf overridden by overrides' conf, "a" is taken
                // from base, and "c" is taken from overrides.
                if (baseConfig != null && overridesConfig != null) {
                    // merge
                    SparkExecRuntimeConfig mergedConfig = new SparkExecRuntimeConfig();
                    mergedConfig.name = overridesConfig.name;
                    mergedConfig.conf = baseConfig.conf.getOverriden(overridesConfig.conf);
                    configs.add(mergedConfig);
                } else if (baseConfig != null) {
                    // from base
                    configs.add(baseConfig);
                } else {
                    // from overrides
                    configs.add(overridesConfig);
                }
            }
            // withGenericOverrides
            List<SparkExecRuntimeConfig> configsWithGenericOverrides = Lists.newArrayList();
            // Generic overrides are applied on top of every config, including ones that came only
            // from base. Each result is a new SparkExecRuntimeConfig.
            for (SparkExecRuntimeConfig config : configs) {
                SparkExecRuntimeConfig configWithGenericOverrides = new SparkExecRuntimeConfig();
                configWithGenericOverrides.name = config.name;
                // Uses only overrides.executionConfigsGenericOverrides. The copy's own
                // executionConfigsGenericOverrides field is left as it was in base.
                configWithGenericOverrides.conf = config.conf.getOverriden(overrides.executionConfigsGenericOverrides);
                configsWithGenericOverrides.add(configWithGenericOverrides);
            }
            overriden.executionConfigs = configsWithGenericOverrides;
        }

        if (environmentVariables) {
            // Appends rather than replaces, so base variables stay and the same name can appear
            // twice.
            overriden.environmentVariables.addAll(overrides.environmentVariables);
        }

        if (yarnCluster) {
            overriden.yarnClusterSettings = overrides.yarnClusterSettings;
        }
        return overriden;
    }
}
