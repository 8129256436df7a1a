/*
 * Decides from an override JSON which groups of Hive settings it specifies, and merges a base
 * HiveSettings with an override HiveSettings accordingly. fromJsonObject sets a group's flag when
 * any key tied to that group is present and non-null. apply starts from JSON.deepCopy(base) and
 * replaces only the flagged groups. Execution configs get a two-stage merge: first the two lists
 * are merged by name, then the generic overrides are applied to every resulting entry.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.hive.HiveExecutionConfig;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiveOverrideMask {

    /**
     * True for any non-null settings object, even an empty one; when true, apply also takes
     * overrides.enabled.
     */
    public boolean enabled;
    /**
     * Set by either useURL or hiveServer2Host; apply then copies all nine connection fields
     * together, so an override naming only one of them still replaces the others with the
     * override's values.
     */
    public boolean jdbc;
    /**
     * Set when either executionConfigs or executionConfigsGenericOverrides is given; both lists
     * then take part in the merge in apply.
     */
    public boolean properties;
    public boolean canChart;
    public boolean engineCreationSettings;
    public boolean overrideDatabaseInLocalMetastore;
    public boolean additionalUserToGrantAccessToWhenImpersonating;
    public boolean addWriteACLOnDataUsabilityACL;
    public boolean preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes;
    public boolean preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes;
    /**
     * Flagged only by the addCompressionCommands key, yet apply copies five fields under it,
     * including the jar lists and the init statements.
     */
    public boolean queryAlterations;
    public boolean configForHiveRuntime;

    public static HiveOverrideMask fromJsonObject(JsonObject settings) {
        HiveOverrideMask mask = new HiveOverrideMask();
        if (settings == null) return mask;

        // Set before any key check, so an empty object {} still gives enabled true with every
        // other flag false.
        mask.enabled = true;
        if (settings.has("useURL") && !settings.get("useURL").isJsonNull()) mask.jdbc = true;
        if (settings.has("hiveServer2Host") && !settings.get("hiveServer2Host").isJsonNull()) mask.jdbc = true;

        if (settings.has("executionConfigs") && !settings.get("executionConfigs").isJsonNull()) mask.properties = true;
        if (settings.has("executionConfigsGenericOverrides") && !settings.get("executionConfigsGenericOverrides").isJsonNull()) mask.properties = true;

        if (settings.has("canChart") && !settings.get("canChart").isJsonNull()) mask.canChart = true;
        if (settings.has("engineCreationSettings") && !settings.get("engineCreationSettings").isJsonNull()) mask.engineCreationSettings = true;

        if (settings.has("overrideDatabaseInLocalMetastore") && !settings.get("overrideDatabaseInLocalMetastore").isJsonNull()) mask.overrideDatabaseInLocalMetastore = true;
        if (settings.has("additionalUserToGrantAccessToWhenImpersonating") && !settings.get("additionalUserToGrantAccessToWhenImpersonating").isJsonNull()) mask.additionalUserToGrantAccessToWhenImpersonating = true;
        if (settings.has("addWriteACLOnDataUsabilityACL") && !settings.get("addWriteACLOnDataUsabilityACL").isJsonNull()) mask.addWriteACLOnDataUsabilityACL = true;
        if (settings.has("preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes") && !settings.get("preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes").isJsonNull()) mask.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes = true;
        if (settings.has("preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes") && !settings.get("preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes").isJsonNull()) mask.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes = true;
        if (settings.has("addCompressionCommands") && !settings.get("addCompressionCommands").isJsonNull()) mask.queryAlterations = true;
        if (settings.has("configForHiveRuntime") && !settings.get("configForHiveRuntime").isJsonNull()) mask.configForHiveRuntime = true;
        return mask;
    }

    public HiveSettings apply(HiveSettings base, HiveSettings overrides) {
        HiveSettings overriden = JSON.deepCopy(base);
        // With no override JSON, the base copy comes back unchanged and overrides is never read.
        if (!enabled) return overriden; // No override set (nothing to do)
        // Runs whenever enabled is true, so overrides must be non-null from here on.
        overriden.enabled = overrides.enabled;
        if (jdbc) {
            overriden.connectionProperties = overrides.connectionProperties;
            overriden.hiveServer2Host = overrides.hiveServer2Host;
            overriden.hiveServer2Port = overrides.hiveServer2Port;
            overriden.hiveServer2Principal = overrides.hiveServer2Principal;
            overriden.useURL = overrides.useURL;
            overriden.extraUrl = overrides.extraUrl;
            overriden.displayedUrl = overrides.displayedUrl;
            overriden.url = overrides.url;
            overriden.driver = overrides.driver;
        }
        if (this.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes) {
            overriden.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes = overrides.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes;
        }
        if (this.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes) {
            overriden.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes = overrides.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes;
        }
        if (this.additionalUserToGrantAccessToWhenImpersonating) {
            overriden.additionalUserToGrantAccessToWhenImpersonating = overrides.additionalUserToGrantAccessToWhenImpersonating;
        }
        if (this.engineCreationSettings) {
            overriden.engineCreationSettings = overrides.engineCreationSettings;
        }
        if (this.canChart) {
            overriden.canChart = overrides.canChart;
        }
        if (this.overrideDatabaseInLocalMetastore) {
            overriden.overrideDatabaseInLocalMetastore = overrides.overrideDatabaseInLocalMetastore;
        }
        if (this.addWriteACLOnDataUsabilityACL) {
            overriden.addWriteACLOnDataUsabilityACL = overrides.addWriteACLOnDataUsabilityACL;
        }
        if (this.queryAlterations) {
            overriden.auxJarsAndUdfs = overrides.auxJarsAndUdfs;
            overriden.initQueryPreStatements = overrides.initQueryPreStatements;
            overriden.initQueryPostStatements = overrides.initQueryPostStatements;
            overriden.addCompressionCommands = overrides.addCompressionCommands;
            overriden.hiveAdditionalJars = overrides.hiveAdditionalJars;
        }
        if (this.configForHiveRuntime) {
            overriden.configForHiveRuntime = overrides.configForHiveRuntime;
        }
        // Both base.executionConfigs and overrides.executionConfigs must be non-null when this
        // flag is set, since both are iterated.
        if (this.properties) {
            // executionConfigs are overriden individually per-conf, then the generic overrides are applied to each
            Map<String, HiveExecutionConfig> baseConfigs = Maps.newHashMap();
            // Keyed by name; if a list repeats a name, the later entry replaces the earlier one in
            // the map.
            for (HiveExecutionConfig config : base.executionConfigs) {
                baseConfigs.put(config.name, config);
            }
            Map<String, HiveExecutionConfig> overridesConfigs = Maps.newHashMap();
            for (HiveExecutionConfig config : overrides.executionConfigs) {
                overridesConfigs.put(config.name, config);
            }
            // The union of names from both lists; because it is a HashSet, the result list follows
            // neither input's order.
            Set<String> configNames = Sets.newHashSet();
            configNames.addAll(baseConfigs.keySet());
            configNames.addAll(overridesConfigs.keySet());

            List<HiveExecutionConfig> configs = Lists.newArrayList();
            // Example: base [a, b] and overrides [b, c] give a taken from base, b merged with
            // base's conf overridden by the override's conf, and c taken from overrides.
            for (String name : configNames) {
                HiveExecutionConfig baseConfig = baseConfigs.get(name);
                HiveExecutionConfig overridesConfig = overridesConfigs.get(name);
                if (baseConfig != null && overridesConfig != null) {
                    // The base conf is merged into a new entry, so the override entry is left as
                    // it is.
                    HiveExecutionConfig mergedConfig = new HiveExecutionConfig();
                    // The names are equal here, since both entries were found under the same key.
                    mergedConfig.name = overridesConfig.name;
                    mergedConfig.conf = baseConfig.conf.getOverriden(overridesConfig.conf);
                    configs.add(mergedConfig);
                    continue;
                }
                if (baseConfig != null) {
                    configs.add(baseConfig);
                    continue;
                }
                // Reached only when the name exists in overrides alone.
                configs.add(overridesConfig);
            }

            // The second pass wraps each entry in a new HiveExecutionConfig and passes its conf
            // through getOverriden with the generic overrides. Base-only and override-only entries
            // are therefore affected too, and none of the input HiveExecutionConfig objects end up
            // in the result.
            List<HiveExecutionConfig> configsWithGenericOverrides = Lists.newArrayList();
            for(HiveExecutionConfig config: configs) {
                HiveExecutionConfig configWithGenericOverrides = new HiveExecutionConfig();
                configWithGenericOverrides.name = config.name;
                configWithGenericOverrides.conf = config.conf.getOverriden(overrides.executionConfigsGenericOverrides);
                configsWithGenericOverrides.add(configWithGenericOverrides);
            }
            // Replaces whatever list the base copy held.
            overriden.executionConfigs = configsWithGenericOverrides;
        }

        return overriden;
    }

}
