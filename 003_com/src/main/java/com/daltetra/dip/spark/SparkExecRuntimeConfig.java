/*
 * Named Spark execution configuration layered on the container runtime base config: a list of
 * Spark properties plus Kubernetes and cloud-credential settings. Each nested settings class has a
 * copy constructor and a deepCopy, and the outer copy constructor chains these to copy every
 * nested settings object. Callers turn a config into runnable forms by building a
 * SparkSubmitHelper from cluster settings. The result is either a sparklyr map of properties plus
 * jar paths, or a spark-submit argument list of --conf pairs, submit arguments and --jars. Static
 * variants do the same from a bare key-value list instead of this instance's conf.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterPropertyList;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SparkExecRuntimeConfig extends ContainerExecUtils.ContainerExecRuntimeBaseConfig {
    public static final String DEFAULT_CONFIG_NAME = "default";
    public String name;
    public String description;
    /**
     * Spark properties for jobs using this config, iterated in order when building sparklyr or
     * spark-submit output.
     */
    public ClusterPropertyList conf = new ClusterPropertyList();

    public enum KubernetesAuthenticationMode {
        BUILTIN, PROXY_WITH_DSS_ACCOUNT, DYNAMIC_SERVICE_ACCOUNT
    }

    public static class SparkKubernetesSettings extends ContainerExecUtils.KubernetesRuntimeConfig {
        public boolean managedKubernetes;
        /**
         * Private, so the namespace is exposed only through getRequestedKubernetesNamespace;
         * defaults to "default".
         */
        private String managedNamespace = "default";

        @Override
        public String getRequestedKubernetesNamespace() {
            return managedNamespace;
        }

        public KubernetesAuthenticationMode authenticationMode = KubernetesAuthenticationMode.BUILTIN;
        public String executorPodTemplate;
        public String executorPodTemplateContainerName;

        /**
         * Protected no-arg constructor, reached by the outer class's field initializer.
         */
        protected SparkKubernetesSettings() {
            super();
        }

        /**
         * Copies the Spark-specific fields after the base copy, including the inherited
         * noImplicitK8sClusterAndNoDefaultClusterId flag; a field added to this class must be
         * copied here too, or deepCopy will drop it.
         */
        public SparkKubernetesSettings(SparkKubernetesSettings sparkKubernetesSettings) {
            super(sparkKubernetesSettings);
            this.managedKubernetes = sparkKubernetesSettings.managedKubernetes;
            this.managedNamespace = sparkKubernetesSettings.managedNamespace;
            this.authenticationMode = sparkKubernetesSettings.authenticationMode;
            this.executorPodTemplate = sparkKubernetesSettings.executorPodTemplate;
            this.executorPodTemplateContainerName = sparkKubernetesSettings.executorPodTemplateContainerName;
            this.noImplicitK8sClusterAndNoDefaultClusterId = sparkKubernetesSettings.noImplicitK8sClusterAndNoDefaultClusterId;
        }

        @Override
        public SparkKubernetesSettings deepCopy() {
            return new SparkKubernetesSettings(this);
        }
    }
    public SparkKubernetesSettings kubernetesSettings = new SparkKubernetesSettings();

    /**
     * Credential provisioning per cloud provider, each with its own mode and connection list;
     * enabled is one switch over all three.
     */
    public static class SparkCloudCredentialsSettings {
        public boolean enabled;

        public enum CloudCredentialsProvidingMode {
            NONE, FIRST_MATCH, ANY_MATCH
        }

        /**
         * Defaults to mode NONE, no connections, and a Glue client credential provided.
         */
        public static class CloudCredentialsProvidingSettings {
            public CloudCredentialsProvidingMode mode = CloudCredentialsProvidingMode.NONE;
            public List<String> connections = new ArrayList<>();
            public boolean provideGlueClientCredential = true;

            /**
             * Reassigns the same values as the field initializers, so the defaults live in two
             * places and must be kept in step.
             */
            CloudCredentialsProvidingSettings() {
                connections = new ArrayList<>();
                mode = CloudCredentialsProvidingMode.NONE;
                provideGlueClientCredential = true;
            }

            /**
             * Connections are added into the fresh list from the field initializer rather than
             * aliased, so later edits to one copy's list do not reach the other.
             */
            CloudCredentialsProvidingSettings(CloudCredentialsProvidingSettings settings) {
                this.mode = settings.mode;
                this.provideGlueClientCredential = settings.provideGlueClientCredential;
                this.connections.addAll(settings.connections);
            }

            CloudCredentialsProvidingSettings deepCopy() {
                return new CloudCredentialsProvidingSettings(this);
            }

        }

        public CloudCredentialsProvidingSettings aws = new CloudCredentialsProvidingSettings();
        public CloudCredentialsProvidingSettings azure = new CloudCredentialsProvidingSettings();
        public CloudCredentialsProvidingSettings gcp = new CloudCredentialsProvidingSettings();

        public SparkCloudCredentialsSettings() {
        }

        /**
         * Each provider is deep-copied, so the source must have non-null aws, azure and gcp.
         */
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

    /**
     * Shape handed to sparklyr: a flat property map plus absolute jar paths.
     */
    public static class SparklyrConfig {
        public Map<String, String> conf = new HashMap<>();
        public List<String> jars = new ArrayList<>();
    }

    public SparkExecRuntimeConfig() {
        super();
    }

    public SparkExecRuntimeConfig(String imageBuildConfig) {
        super(imageBuildConfig);
    }

    /**
     * Copy that keeps the source's imageBuildConfig.
     */
    public SparkExecRuntimeConfig(SparkExecRuntimeConfig sparkExecRuntimeConfig) {
        this(sparkExecRuntimeConfig.imageBuildConfig, sparkExecRuntimeConfig);
    }

    /**
     * Only name, description, conf and the two nested settings objects are copied; other
     * base-class state is whatever super(imageBuildConfig) sets up.
     */
    public SparkExecRuntimeConfig(String imageBuildConfig, SparkExecRuntimeConfig sparkExecRuntimeConfig) {
        super(imageBuildConfig);
        this.name = sparkExecRuntimeConfig.name;
        this.description = sparkExecRuntimeConfig.description;
        this.conf = sparkExecRuntimeConfig.conf.deepCopy();
        this.kubernetesSettings = sparkExecRuntimeConfig.kubernetesSettings.deepCopy();
        this.cloudCredentialsSettings = sparkExecRuntimeConfig.cloudCredentialsSettings.deepCopy();
    }

    public SparkExecRuntimeConfig deepCopy() {
        return new SparkExecRuntimeConfig(this);
    }

    /**
     * Properties go into a HashMap, so with a repeated key the last entry wins and order is lost.
     * Jars come from the helper built with its two trailing arguments null and listed with both
     * flags false.
     */
    public SparklyrConfig toSparklyrConfig(
            SparkSettings sparkSettings,
            HadoopSettings hadoopSettings,
            AuthCtx authCtx,
            String projectKey
    ) {
        SparklyrConfig ret = new SparklyrConfig();

        for (ClusterProperty kv : conf) {
            ret.conf.put(kv.key, kv.value);
        }

        SparkSubmitHelper helper = SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings, null, null);
        for (File f: helper.getJarsList(false, false)) {
           ret.jars.add(f.getAbsolutePath());
        }

        return ret;
    }

    /**
     * Same as the instance form, but reads properties from sconf, which must be non-null.
     */
    public static SparklyrConfig toSparklyrConfig(
            List<SimpleKeyValue> sconf,
            SparkSettings sparkSettings,
            HadoopSettings hadoopSettings,
            AuthCtx authCtx,
            String projectKey
    ) {
        SparklyrConfig ret = new SparklyrConfig();

        for (SimpleKeyValue kv : sconf) {
            ret.conf.put(kv.key, kv.value);
        }

        SparkSubmitHelper helper = SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings, null, null);
        for (File f: helper.getJarsList(false, false)) {
            ret.jars.add(f.getAbsolutePath());
        }

        return ret;
    }

    /**
     * Output order is one --conf key=value pair per property the helper placed in job.conf, then
     * the helper's submit arguments, then --jars with the helper's joined jar string. Values are
     * expanded against global variables, leaving unresolved references in place;
     * spark.executor.memory with value 4g becomes "--conf", "spark.executor.memory=4g".
     */
    public List<String> toSparkSubmitArgs(
            SparkSettings sparkSettings,
            HadoopSettings hadoopSettings,
            AuthCtx authCtx,
            String projectKey
    ) {
        SparkSubmitHelper helper = SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings, null, null);
        SparkSubmitJob job = new SparkSubmitJob();
        helper.buildCommandArgs(job, this.conf);

        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForGlobal();

        List<String> ret = new ArrayList<>();
        for (SimpleKeyValue kv : job.conf) {
            ret.add("--conf");
            ret.add(kv.key + "=" + vc.expandAllowUnresolved(kv.value));
        }
        ret.addAll(job.submitArgs);
        ret.add("--jars");
        ret.add(helper.getJars(false, false));

        return ret;
    }

    /**
     * pyFiles must be non-null. When it has entries they are joined by commas into one --py-files
     * value placed after the submit arguments and before --jars; a.py and b.py give "a.py,b.py".
     */
    public static List<String> toSparkSubmitArgs(
            List<SimpleKeyValue> sconf,
            List<String> pyFiles,
            SparkSettings sparkSettings,
            HadoopSettings hadoopSettings,
            AuthCtx authCtx,
            String projectKey
    ) {
        SparkSubmitHelper helper = SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings, null, null);
        SparkSubmitJob job = new SparkSubmitJob();
        helper.buildCommandArgs(job, sconf);

        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForGlobal();

        List<String> ret = new ArrayList<>();
        for (SimpleKeyValue kv : job.conf) {
            ret.add("--conf");
            ret.add(kv.key + "=" + vc.expandAllowUnresolved(kv.value));
        }
        ret.addAll(job.submitArgs);
        if (!pyFiles.isEmpty()) {
            ret.add("--py-files");
            ret.add(StringUtils.join(pyFiles, ","));
        }
        ret.add("--jars");
        ret.add(helper.getJars(false, false));

        return ret;
    }

    /**
     * True if any property key equals any of the given keys; with no keys it returns false.
     */
    public boolean hasConfKey(String... keys) {
        Set<String> keysToTest = Sets.newHashSet(keys);
        for (ClusterProperty kv : conf) {
            if (keysToTest.contains(kv.key)) {
                return true;
            }
        }
        return false;
    }
}
