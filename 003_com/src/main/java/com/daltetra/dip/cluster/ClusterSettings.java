/*
 * Groups the Hadoop, Hive, Impala, Spark and container settings used for one cluster under a
 * cluster id, built from general settings, from explicit parts, or as a copy of another instance.
 * It also carries a flag that is true when no implicit Kubernetes cluster is used and no default
 * cluster id is set. The Spark and container getters write that flag into each of their execution
 * configs on every call, so those configs see the current value. Calling k8sClusterDefined clears
 * the flag, and decryptFields hands the crypto service to each part in turn.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;

import org.apache.commons.lang.StringUtils;

public class ClusterSettings {

    /**
     * Text describing the state that the noImplicitK8sClusterAndNoDefaultClusterId flag stands
     * for.
     */
    public static final String NO_IMPLICIT_AND_NO_EXPLICIT_CLUSTER = "No default Kubernetes cluster selected and option `use builtin Kubernetes cluster` is disabled";

    private final String clusterId;
    private final HadoopSettings hadoopSettings;
    private final HiveSettings hiveSettings;
    private final ImpalaSettings impalaSettings;
    private final SparkSettings sparkSettings;
    private final ContainerSettings containerSettings;
    /** If set, that tells us this clusterSettings has been overriden from the corresponding K8S cluster id settings*/
    public transient String overridenFromK8SClusterId;
    /**
     * Starts false; only the constructors set it and only k8sClusterDefined changes it afterwards.
     */
    private boolean noImplicitK8sClusterAndNoDefaultClusterId = false;

    public ClusterSettings() {
        this.clusterId = null;
        this.hadoopSettings = new HadoopSettings();
        this.hiveSettings = new HiveSettings();
        this.impalaSettings = new ImpalaSettings();
        this.sparkSettings = new SparkSettings();
        this.containerSettings = new ContainerSettings();
    }

    /**
     * The parts are taken by reference from the general settings, so later changes to either side
     * are shared. The flag is true only when useImplicitK8sCluster is false and
     * defaultK8sClusterId is null, empty or whitespace; for example false with "  " gives true,
     * while true with any id gives false.
     */
    ClusterSettings(String clusterId, GeneralSettingsDAO.GeneralSettings generalSettings) {
        this.clusterId = clusterId;
        this.hadoopSettings = generalSettings.hadoopSettings;
        this.hiveSettings = generalSettings.hiveSettings;
        this.impalaSettings = generalSettings.impalaSettings;
        this.sparkSettings = generalSettings.sparkSettings;
        this.containerSettings = generalSettings.containerSettings;
        this.noImplicitK8sClusterAndNoDefaultClusterId =
                !generalSettings.useImplicitK8sCluster &&
                        StringUtils.isBlank(generalSettings.defaultK8sClusterId);
    }

    ClusterSettings(String clusterId, HadoopSettings hadoopSettings, HiveSettings hiveSettings, ImpalaSettings impalaSettings, SparkSettings sparkSettings, ContainerSettings containerSettings, boolean noImplicitK8sClusterAndNoDefaultClusterId) {
        this.clusterId = clusterId;
        this.hadoopSettings = hadoopSettings;
        this.hiveSettings = hiveSettings;
        this.impalaSettings = impalaSettings;
        this.sparkSettings = sparkSettings;
        this.containerSettings = containerSettings;
        this.noImplicitK8sClusterAndNoDefaultClusterId = noImplicitK8sClusterAndNoDefaultClusterId;
    }

    /**
     * Each part is copied through its own deepCopy when non-null and stays null otherwise; the
     * override id and the flag are carried over as they are.
     */
    public ClusterSettings(ClusterSettings clusterSettings) {
        this.clusterId = clusterSettings.clusterId;
        this.hadoopSettings = clusterSettings.hadoopSettings != null ? clusterSettings.hadoopSettings.deepCopy() : null;
        this.hiveSettings = clusterSettings.hiveSettings != null ? clusterSettings.hiveSettings.deepCopy() : null;
        this.impalaSettings = clusterSettings.impalaSettings != null ?  clusterSettings.impalaSettings.deepCopy() : null;
        this.sparkSettings = clusterSettings.sparkSettings != null ? clusterSettings.sparkSettings.deepCopy() : null;
        this.containerSettings = clusterSettings.containerSettings != null ? clusterSettings.containerSettings.deepCopy() : null;
        this.overridenFromK8SClusterId = clusterSettings.overridenFromK8SClusterId;
        this.noImplicitK8sClusterAndNoDefaultClusterId = clusterSettings.noImplicitK8sClusterAndNoDefaultClusterId;
    }

    public ClusterSettings deepCopy() {
        return new ClusterSettings(this);
    }

    /** Builds settings around the given hadoop settings, with defaults for the other sub objects and no implicit or default k8s cluster */
    public static ClusterSettings makeFromHadoopSettings(HadoopSettings hadoopSettings) {
        if (hadoopSettings == null) {
            hadoopSettings = new HadoopSettings();
        }
        // Uses the fixed id "__NOOP__" and sets the flag to true.
        return new ClusterSettings("__NOOP__", hadoopSettings, new HiveSettings(), new ImpalaSettings(), new SparkSettings(), new ContainerSettings(), true);
    }

    public HadoopSettings getHadoopSettings() {
        return hadoopSettings;
    }

    public HiveSettings getHiveSettings() {
        return hiveSettings;
    }

    public ImpalaSettings getImpalaSettings() {
        return impalaSettings;
    }

    /**
     * Before returning, writes the current flag into every Spark execution config's Kubernetes
     * settings, so a k8sClusterDefined call made earlier shows up here. The loop expects
     * executionConfigs and each kubernetesSettings to be non-null.
     */
    public SparkSettings getSparkSettings() {
        if (sparkSettings != null) {
            for (SparkExecRuntimeConfig conf : sparkSettings.executionConfigs) {
                conf.kubernetesSettings.noImplicitK8sClusterAndNoDefaultClusterId = noImplicitK8sClusterAndNoDefaultClusterId;
            }
        }
        return sparkSettings;
    }

    /**
     * Same push of the flag as for Spark, here into each container execution config's Kubernetes
     * runtime config.
     */
    public ContainerSettings getContainerSettings() {
        if (containerSettings != null) {
            for (ContainerExecRuntimeConfig conf : containerSettings.executionConfigs) {
                conf.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId = noImplicitK8sClusterAndNoDefaultClusterId;
            }
        }
        return containerSettings;
    }

    public String getClusterId() {
        return clusterId;
    }

    /**
     * Clears the flag; execution configs already handed out keep the old value until the Spark or
     * container getter is called again.
     */
    public void k8sClusterDefined() {
        noImplicitK8sClusterAndNoDefaultClusterId = false;
    }

    public boolean isNoImplicitK8sClusterAndNoDefaultClusterId() {
        return noImplicitK8sClusterAndNoDefaultClusterId;
    }

    /**
     * Calls each part in order without null checks, so all five parts must be non-null here,
     * although the copy constructor can leave them null. The container part is given only the
     * crypto service, not the auth context.
     */
    public void decryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        hadoopSettings.decryptFields(authCtx, cryptoService);
        hiveSettings.decryptFields(authCtx, cryptoService);
        impalaSettings.decryptFields(authCtx, cryptoService);
        sparkSettings.decryptFields(authCtx, cryptoService);
        containerSettings.decryptFields(cryptoService);
    }
}
