/*
 * Holds a named Spark execution setup (Spark properties, a Databricks cluster definition,
 * Kubernetes container settings and per-cloud credential settings) and turns it into launch
 * inputs. The copy constructors chain through each nested deepCopy, so a copy gets its own
 * property list, Kubernetes settings and credential settings. Each conversion method builds a
 * SparkSubmitHelper from the project key, auth context and cluster settings, then fills either a
 * sparklyr map and jar list or a spark-submit argument list. The static variants do the same from
 * a plain key/value list instead of this instance's properties.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterPropertyList;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.databricks.DatabricksRESTClient;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SparkExecutionConfig {
    public static final String DEFAULT_CONFIG_NAME = "default";
    public String name;
    public String description;

    /**
     * Ordered Spark property entries; the conversion methods and hasConfKey all read them by
     * iteration.
     */
    public ClusterPropertyList conf = new ClusterPropertyList();
    public DatabricksRESTClient.DatabricksNewCluster databricksClusterDef = new DatabricksRESTClient.DatabricksNewCluster();

    public enum KubernetesAuthenticationMode {
        BUILTIN,
        PROXY_WITH_DSS_ACCOUNT,
        DYNAMIC_SERVICE_ACCOUNT
    }

    public static class SparkKubernetesSettings extends ContainerExecUtils.KubernetesAwareContainerConfig {
        @Override
        public String getRequestedKubernetesNamespace() {
            // Returns the stored namespace whatever managedKubernetes holds; unless a copy sets
            // it, it is the literal "default".
            return managedNamespace;
        }

        public boolean managedKubernetes;
        private String managedNamespace = "default";
        public KubernetesAuthenticationMode authenticationMode = KubernetesAuthenticationMode.BUILTIN;
        public String executorPodTemplate;
        public String executorPodTemplateContainerName;

        /**
         * Selects the Spark base image type for the parent container config.
         */
        protected SparkKubernetesSettings() {
            super(ContainerExecUtils.BaseImageType.SPARK);
        }

        /**
         * Parent state is copied by the parent copy constructor, then each field here; these are
         * booleans, an enum and strings, so plain assignment leaves the copy independent.
         */
        public SparkKubernetesSettings(SparkKubernetesSettings deepCopy) {
            super(deepCopy);

            this.managedKubernetes = deepCopy.managedKubernetes;
            this.managedNamespace = deepCopy.managedNamespace;
            this.authenticationMode = deepCopy.authenticationMode;
            this.executorPodTemplate = deepCopy.executorPodTemplate;
            this.executorPodTemplateContainerName = deepCopy.executorPodTemplateContainerName;
        }

        public SparkKubernetesSettings deepCopy() {
            return new SparkKubernetesSettings(this);
        }
    }

    public SparkKubernetesSettings kubernetesSettings = new SparkKubernetesSettings();

    public static class SparkCloudCredentialsSettings {
        public boolean enabled;

        public enum CloudCredentialsProvidingMode {
            NONE,
            FIRST_MATCH,
            ANY_MATCH,
        }

        public static class CloudCredentialsProvidingSettings {
            public CloudCredentialsProvidingMode mode = CloudCredentialsProvidingMode.NONE;
            public List<String> connections = new ArrayList<>();
            /**
             * Starts true, unlike the other flags in these settings, which start false.
             */
            public boolean provideGlueClientCredential = true;

            CloudCredentialsProvidingSettings() {}

            CloudCredentialsProvidingSettings(CloudCredentialsProvidingSettings cloudCredentialsProvidingSettings) {
                this.mode = cloudCredentialsProvidingSettings.mode;
                this.provideGlueClientCredential = cloudCredentialsProvidingSettings.provideGlueClientCredential;
                // A fresh list is filled rather than the source list reused, so changes to the
                // copy's connections do not reach the source.
                this.connections.addAll(cloudCredentialsProvidingSettings.connections);
            }

            CloudCredentialsProvidingSettings deepCopy() {
                return new CloudCredentialsProvidingSettings(this);
            }
        }
        /**
         * One separate block per cloud, each starting in NONE mode with an empty connection list.
         */
        public CloudCredentialsProvidingSettings aws = new CloudCredentialsProvidingSettings();
        public CloudCredentialsProvidingSettings azure = new CloudCredentialsProvidingSettings();
        public CloudCredentialsProvidingSettings gcp = new CloudCredentialsProvidingSettings();

        public SparkCloudCredentialsSettings() {}

        public SparkCloudCredentialsSettings(SparkCloudCredentialsSettings sparkCloudCredentialsSettings) {
            this.enabled = sparkCloudCredentialsSettings.enabled;
            this.aws = sparkCloudCredentialsSettings.aws.deepCopy();
            this.azure = sparkCloudCredentialsSettings.azure.deepCopy();
            this.gcp = sparkCloudCredentialsSettings.gcp.deepCopy();
        }

        SparkCloudCredentialsSettings deepCopy() {
            return new SparkCloudCredentialsSettings(this);
        }
    }
    public SparkCloudCredentialsSettings cloudCredentialsSettings = new SparkCloudCredentialsSettings();

    public static class SparklyrConfig {
        /**
         * Spark properties keyed by name, so a key appears at most once.
         */
        public Map<String, String> conf = new HashMap<>();
        public List<String> jars = new ArrayList<>();
    }

    public SparkExecutionConfig() {}
    public SparkExecutionConfig(SparkExecutionConfig sparkExecutionConfig) {
        this.name = sparkExecutionConfig.name;
        this.description = sparkExecutionConfig.description;
        this.conf = sparkExecutionConfig.conf.deepCopy();
        this.databricksClusterDef = sparkExecutionConfig.databricksClusterDef;

        // Both nested settings are copied through their own deepCopy, so later edits to either
        // config's Kubernetes or credential settings stay separate.
        this.kubernetesSettings = sparkExecutionConfig.kubernetesSettings.deepCopy();
        this.cloudCredentialsSettings = sparkExecutionConfig.cloudCredentialsSettings.deepCopy();
    }

    public SparkExecutionConfig deepCopy() {
        return new SparkExecutionConfig(this);
    }

    public SparklyrConfig toSparklyrConfig(SparkSettings sparkSettings, HadoopSettings hadoopSettings, AuthCtx authCtx, String projectKey) {
        SparklyrConfig ret = new SparklyrConfig();
        // Entries go into a HashMap, so a repeated key keeps the last value: entries
        // spark.executor.memory=2g then spark.executor.memory=4g leave 4g.
        for(ClusterProperty kv : conf) {
            ret.conf.put(kv.key, kv.value);
        }

        // The helper's jar files are turned into absolute path strings for sparklyr.
        for(File jar : SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings,  null, null).getJarsList(false, false)) {
            ret.jars.add(jar.getAbsolutePath());
        }
        return ret;
    }

    /**
     * Same as the instance method, but takes properties from the given list instead of this
     * config.
     */
    public static SparklyrConfig toSparklyrConfig(List<SimpleKeyValue> sconf, SparkSettings sparkSettings, HadoopSettings hadoopSettings, AuthCtx authCtx, String projectKey) {
        SparklyrConfig ret = new SparklyrConfig();
        for(SimpleKeyValue kv : sconf) {
            ret.conf.put(kv.key, kv.value);
        }

        for(File jar : SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings,  null, null).getJarsList(false, false)) {
            ret.jars.add(jar.getAbsolutePath());
        }
        return ret;
    }

    public List<String> toSparkSubmitArgs(SparkSettings sparkSettings, HadoopSettings hadoopSettings, AuthCtx authCtx,
                                          String projectKey) {
        SparkSubmitHelper helper = SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings, null, null);
        SparkSubmitJob sparkSubmitJob = new SparkSubmitJob();
        // buildCommandArgs fills the job's conf and submitArgs from this config's properties; the
        // argument list below is built from those results, not from conf itself.
        helper.buildCommandArgs(sparkSubmitJob, conf);

        List<String> sparkSubmit = new ArrayList<>();
        // Each resulting entry becomes two arguments: key spark.executor.memory with value 4g
        // gives "--conf" then "spark.executor.memory=4g".
        for(SimpleKeyValue entry : sparkSubmitJob.conf) {
            sparkSubmit.add("--conf");
            sparkSubmit.add(entry.key + "=" + entry.value);
        }
        // Output order is all --conf pairs, then the helper's other submit arguments, then --jars.
        sparkSubmit.addAll(sparkSubmitJob.submitArgs);

        // --jars is always appended, with the helper's jar string as its value.
        sparkSubmit.add("--jars");
        sparkSubmit.add(helper.getJars(false, false));

        return sparkSubmit;
    }

    public static List<String> toSparkSubmitArgs(List<SimpleKeyValue> sconf, List<String> pyFiles,
                                                 SparkSettings sparkSettings, HadoopSettings hadoopSettings,
                                                 AuthCtx authCtx, String projectKey) {
        // Static counterpart that reads properties from sconf and can also add Python files.
        SparkSubmitHelper helper = SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings, null, null);
        SparkSubmitJob sparkSubmitJob = new SparkSubmitJob();
        helper.buildCommandArgs(sparkSubmitJob, sconf);

        List<String> sparkSubmit = new ArrayList<>();
        for(SimpleKeyValue entry : sparkSubmitJob.conf) {
            sparkSubmit.add("--conf");
            sparkSubmit.add(entry.key + "=" + entry.value);
        }
        sparkSubmit.addAll(sparkSubmitJob.submitArgs);
        // The flag is added only when there are Python files; they are joined with commas, so a.py
        // and b.zip give "a.py,b.zip", placed before --jars.
        if (!pyFiles.isEmpty()) {
            sparkSubmit.add("--py-files");
            sparkSubmit.add(StringUtils.join(pyFiles, ","));
        }

        sparkSubmit.add("--jars");
        sparkSubmit.add(helper.getJars(false, false));

        return sparkSubmit;
    }

    /** Whether the Spark config contains one of the given keys
     * @param keys the keys to query configuration for
     * @return whether config contains one of the keys
     */
    public boolean hasConfKey(String... keys) {
        // The keys go into a set for lookup; repeated keys collapse, and with no keys or an empty
        // conf the method returns false.
        Set<String> keysToTest = Sets.newHashSet(keys);
        for (ClusterProperty kv : conf) {
            // Returns at the first property whose key matches, so later entries are not checked.
            if (keysToTest.contains(kv.key)) {
                return true;
            }
        }
        return false;
    }
}
