/*
 * Holds the instance-wide Spark configuration as a mutable bean: named execution configs, image
 * build configs, generic overrides, and nested settings for YARN, Livy, Databricks and new-engine
 * defaults. The copy constructor behind deepCopy rebuilds each nested settings object and each
 * list, so a copy can be edited without touching the lists of the source. Lookups scan
 * executionConfigs by exact name, and getExecConfigByNameOrNull can fall back to the config named
 * by configForJupyter, configForSEK, configForInteractive or "default", depending on a
 * SparkConfigSelectionMode. encryptFields and decryptFields rewrite secret property values in
 * place and build the same secret context shape for both.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams.SparkExecutionEngine;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.spark.databricks.SparkDatabricksFilesUploader.DatabricksJarsUploadSettings;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkImageBuildConfig;
import com.google.common.collect.Lists;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SparkSettings {

    /**
     * Picks which fallback getExecConfigByNameOrNull returns when no config has the requested
     * name; NO_DEFAULT_IF_EMPTY, like a null mode, yields null.
     */
    public static enum SparkConfigSelectionMode {
        NO_DEFAULT_IF_EMPTY,
        WITH_DEFAULT_IF_EMPTY,
        WITH_JUPYTER_IF_EMPTY,
        WITH_SEK_IF_EMPTY,
        WITH_INTERACTIVE_IF_EMPTY
    }
    
    /**
     * Settings to be used when creating a new spark engine
     * They are used to fill the default config for a new spark engine.
     **/
    public static class GlobalSparkEngineCreationSettings {
        public SparkExecutionEngine executionEngine;
        public String executionConfig;
        public boolean useGlobalMetastore;

        /**
         * A new engine defaults to SPARK_SUBMIT without the global metastore, and executionConfig
         * stays null until it is set.
         */
        GlobalSparkEngineCreationSettings() {
            this.executionEngine = SparkExecutionEngine.SPARK_SUBMIT;
            this.useGlobalMetastore = false;
        }

        /**
         * The three fields are an enum, a String and a boolean, so copying them field by field
         * gives a fully independent copy.
         */
        GlobalSparkEngineCreationSettings(GlobalSparkEngineCreationSettings s) {
            this.executionEngine = s.executionEngine;
            this.executionConfig = s.executionConfig;
            this.useGlobalMetastore = s.useGlobalMetastore;
        }

        GlobalSparkEngineCreationSettings deepCopy() {
            return new GlobalSparkEngineCreationSettings(this);
        }
    }

    public static class YarnClusterSettings {
        public String connectionName;
        public String location;

        public String tunnelConnectionName;
        public String tunnelRemoteHost;

        public YarnClusterSettings() {
        }

        /**
         * All four fields are Strings, so this field-by-field copy is already a full deep copy.
         */
        YarnClusterSettings(YarnClusterSettings cs) {
            this.connectionName = cs.connectionName;
            this.location = cs.location;
            this.tunnelConnectionName = cs.tunnelConnectionName;
            this.tunnelRemoteHost = cs.tunnelRemoteHost;
        }

        YarnClusterSettings deepCopy() {
            return new YarnClusterSettings(this);
        }
    }

    /**
     * Settings of the Livy server that Spark jobs can go through.
     */
    public static class LivySettings {
        public String sparkVersion;
        public String blacklistedProperties;

        LivySettings deepCopy() {
            LivySettings copy = new LivySettings();
            copy.sparkVersion = sparkVersion;
            copy.blacklistedProperties = blacklistedProperties;
            return copy;
        }
    }

    public boolean sparkEnabled;
    public String sparkHome;

    /**
     * Copied with addAll in the copy constructor, because String entries need no per-item copy.
     */
    public List<String> additionalSparkSubmitJars = Lists.newArrayList();
    public List<SimpleKeyValue> environmentVariables = Lists.newArrayList();

    public ClusterPropertyList executionConfigsGenericOverrides = new ClusterPropertyList();

    public List<SparkExecRuntimeConfig> executionConfigs = new ArrayList<>();

    public List<SparkImageBuildConfig> buildConfigs = new ArrayList<>();

    /**
     * Config to use for jupyter notebooks
     **/
    public String configForJupyter = "default";

    /**
     * Config to use for SEK
     **/
    public String configForSEK = "default";

    /**
     * Config to use for interactive Spark (Interactive SQL, Prepare)
     **/
    public String configForInteractive = "default";

    public boolean useNativeProcessors = false;

    /**
     * Default settings added to the spark config when a new engine (spark config) is created.
     **/
    public GlobalSparkEngineCreationSettings engineCreationSettings = new GlobalSparkEngineCreationSettings();

    /**
     * Yarn cluster connection settings.
     */
    public YarnClusterSettings yarnClusterSettings = new YarnClusterSettings();

    /**
     * When set, this overrides the execution engine for interactive computations (Interactive SQL, Prepare).
     */
    public SparkExecutionEngine interactiveExecutionEngine = null;

    public LivySettings livy = new LivySettings();

    /** Settings of the Databricks integration: its URL, and a global token or each user's own credential */
    public static class DatabricksSettings {
        public boolean enabled;
        public String databricksURL;
        public DSSConnection.CredentialsMode credentialsMode = DSSConnection.CredentialsMode.GLOBAL;
        public String token;
        public boolean userSpecificClusters;
        /**
         * This is the only field that deepCopy copies through its own deepCopy; the other fields
         * are scalars, Strings or an enum and are assigned directly.
         */
        public DatabricksJarsUploadSettings uploadSettings = new DatabricksJarsUploadSettings();

        public DatabricksSettings deepCopy() {
            DatabricksSettings copy = new DatabricksSettings();
            copy.enabled = enabled;
            copy.databricksURL = databricksURL;
            copy.credentialsMode = credentialsMode;
            copy.token = token;
            copy.userSpecificClusters = userSpecificClusters;
            copy.uploadSettings = uploadSettings.deepCopy();
            return copy;
        }
    }

    public DatabricksSettings databricksSettings = new DatabricksSettings();

    public SparkSettings() {}

    /**
     * The target lists start empty from their field initialisers, so entries are appended rather
     * than the lists being assigned. Each environment variable goes through the SimpleKeyValue
     * copy constructor, and each exec and build config goes through its deepCopy, so the two
     * instances never share a list.
     */
    public SparkSettings(SparkSettings ss) {
        this.sparkEnabled = ss.sparkEnabled;
        this.sparkHome = ss.sparkHome;
        this.additionalSparkSubmitJars.addAll(ss.additionalSparkSubmitJars);
        ss.environmentVariables.forEach(kv -> this.environmentVariables.add(new SimpleKeyValue(kv)));
        this.executionConfigsGenericOverrides = ss.executionConfigsGenericOverrides.deepCopy();
        ss.executionConfigs.forEach(ec -> this.executionConfigs.add(ec.deepCopy()));
        ss.buildConfigs.forEach(bc -> this.buildConfigs.add(bc.deepCopy()));
        this.configForJupyter = ss.configForJupyter;
        this.configForSEK = ss.configForSEK;
        this.configForInteractive = ss.configForInteractive;
        this.useNativeProcessors = ss.useNativeProcessors;
        this.engineCreationSettings = ss.engineCreationSettings.deepCopy();
        this.yarnClusterSettings = ss.yarnClusterSettings.deepCopy();
        this.livy = ss.livy.deepCopy();
        this.databricksSettings = ss.databricksSettings.deepCopy();
        this.interactiveExecutionEngine = ss.interactiveExecutionEngine != null ? ss.interactiveExecutionEngine: null;
    }

    public SparkSettings deepCopy() {
        return new SparkSettings(this);
    }

    /**
     * java.beans.Transient marks this getter so bean introspection does not treat "default" as a
     * property of the settings.
     */
    @Transient
    public SparkExecRuntimeConfig getDefault() {
        // An empty list is an error rather than a null result, so any config returned here is a
        // real entry.
        if (executionConfigs.isEmpty()) {
            throw new IllegalStateException("No spark configuration exist");
        }

        // The first config named exactly "default" wins; otherwise the first one in list order is
        // used. For example, [big, default] gives default, and [a, b] gives a.
        for (SparkExecRuntimeConfig sec: executionConfigs) {
            if ("default".equals(sec.name)) {
                return sec;
            }
        }
        return executionConfigs.get(0);
    }

    @Transient
    public SparkExecRuntimeConfig getByName(String cfg) {
        // The match is exact and case-sensitive, and cfg must not be null because cfg.equals is
        // called. Unlike the OrNull variants, a miss throws IllegalArgumentException.
        for (SparkExecRuntimeConfig sec: executionConfigs) {
            if (cfg.equals(sec.name)) {
                return sec;
            }
        }
        throw new IllegalArgumentException("Spark Config not found: " + cfg);
    }

    @Transient
    public SparkExecRuntimeConfig getExecConfigByNameOrNull(String cfg, SparkConfigSelectionMode selectionMode) {
        SparkExecRuntimeConfig defaultConfig = null;
        SparkExecRuntimeConfig jupyterConfig = null;
        SparkExecRuntimeConfig sekConfig = null;
        SparkExecRuntimeConfig interactiveConfig = null;
        // An exact match on cfg returns at once. The four fallback variables keep the last entry
        // seen with each name, since a later match overwrites an earlier one. For example, with
        // configs [default, big], configForJupyter set to "big", cfg "missing" and
        // WITH_JUPYTER_IF_EMPTY, the loop sets defaultConfig to default and jupyterConfig to big,
        // and the method returns big.
        for (SparkExecRuntimeConfig sec: executionConfigs) {
            if (cfg.equals(sec.name)) {
                return sec;
            }
            // StringUtils.equals accepts nulls, so a null configFor* value matches a config whose
            // name is also null, and neither side throws.
            if (StringUtils.equals("default", sec.name)) {
                defaultConfig = sec;
            }
            if (StringUtils.equals(configForJupyter, sec.name)) {
                jupyterConfig = sec;
            }
            if (StringUtils.equals(configForSEK, sec.name)) {
                sekConfig = sec;
            }
            if (StringUtils.equals(configForInteractive, sec.name)) {
                interactiveConfig = sec;
            }
        }
        // The mode is consulted only when nothing matched cfg. A fallback whose name is absent
        // from the list is still null, so the result can be null even with a fallback mode.
        if (selectionMode == SparkConfigSelectionMode.WITH_DEFAULT_IF_EMPTY) {
            return defaultConfig;
        } else if (selectionMode == SparkConfigSelectionMode.WITH_JUPYTER_IF_EMPTY) {
            return jupyterConfig;
        } else if (selectionMode == SparkConfigSelectionMode.WITH_SEK_IF_EMPTY) {
            return sekConfig;
        } else if (selectionMode == SparkConfigSelectionMode.WITH_INTERACTIVE_IF_EMPTY) {
            return interactiveConfig;
        }
        return null;
    }

    @Transient
    public SparkExecRuntimeConfig getExecConfigByNameOrNull(String cfg) {
        for (SparkExecRuntimeConfig sec: executionConfigs) {
            if (cfg.equals(sec.name)) {
                return sec;
            }
        }
        return null;
    }

    /**
     * Build configs are searched in buildConfigs, which is separate from executionConfigs, so the
     * two can reuse the same names.
     */
    @Transient
    public SparkImageBuildConfig getImageBuildConfigByNameOrNull(String cfg) {
        for (SparkImageBuildConfig sbc: buildConfigs) {
            if (cfg.equals(sbc.name)) {
                return sbc;
            }
        }
        return null;
    }

    @Transient
    public SparkImageBuildConfig getImageBuildConfigByName(String cfg) throws NotFoundException {
        // Wraps the OrNull lookup and turns a miss into a NotFoundException that carries the
        // requested name.
        SparkImageBuildConfig configuration = this.getImageBuildConfigByNameOrNull(cfg);
        if (configuration == null) {
            throw new NotFoundException("Spark image build configuration not found: "+cfg);
        }
        return configuration;
    }

    /**
     * Only properties flagged secret are touched. Each one is scoped by "spark", the exec config
     * name and the property key, and its result is written back in place, so afterwards this
     * instance holds the processed values.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
        for (SparkExecRuntimeConfig executionConfig : executionConfigs) {
            for (ClusterProperty property : executionConfig.conf) {
                if (property.secret) {
                    property.value = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                                                                                                              .authCtx(authCtx)
                                                                                                              .cluster("spark", executionConfig.name)
                                                                                                              .field(property.key)
                                                                                                              .build(), property.value);
                }
            }
        }
    }

    /**
     * Mirrors encryptFields with VISIBLE visibility and the same cluster and field scope. The
     * scope therefore matches the one used at encryption only if the config name and the property
     * key have not changed in between.
     */
    public void decryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
        for (SparkExecRuntimeConfig executionConfig : executionConfigs) {
            for (ClusterProperty property : executionConfig.conf) {
                if (property.secret) {
                    property.value = passwordEncryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE)
                                                                                                    .authCtx(authCtx)
                                                                                                    .cluster("spark", executionConfig.name)
                                                                                                    .field(property.key)
                                                                                                    .build(), property.value);
                }
            }
        }
    }

}
