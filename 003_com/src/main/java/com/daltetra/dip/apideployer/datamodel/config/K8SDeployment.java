/*
 * Configures the Kubernetes deployment of an API service. On top of the base deployment fields it
 * has its own exposition, scaling, pod YAML modifier, container limits, server sizing and node
 * logging. K8SDeploymentOverrideMask decides which of these the infra defaults replace.
 * getContainerExecRuntimeConfig combines the cluster settings of a K8SDeploymentInfra with this
 * deployment's container limits into a runtime config. getNodeLogging exposes the deployment's
 * logging settings, so they may have been reset to the infra default.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class K8SDeployment extends AbstractAPIServiceDeployment {

    public String annotations;

    /**
     * Each flag set to true keeps the deployment's own value, and each false flag lets
     * applyToDeployment overwrite it. All flags start false.
     */
    public static class K8SDeploymentOverrideMask {
        /** over override K8SDeploymentInfra default serviceExposition */
        public boolean serviceExposition;
        /** over override on K8SDeploymentInfra default deploymentScaling */
        public boolean deploymentScaling;
        /** over override on K8SDeploymentInfra default deploymentModifier */
        public boolean podSetup;
        /** over override on K8SDeploymentInfra default containerLimits */
        public boolean containerLimits;
        /**
         * over override on K8SDeploymentInfra default apiNodeServerSizing
         */
        public boolean apiNodeServerSizing;

        public boolean apiNodeLogging;

        /**
         * Replaces each section whose flag is false with a deep copy of the infra default, so
         * later edits to the deployment do not reach the infra's objects. With a fresh mask, all
         * six sections are reset. Note that podSetup is the flag that guards deploymentModifier.
         */
        public void applyToDeployment(K8SDeployment target, K8SDeploymentInfra source) {
            if (!serviceExposition)
                target.serviceExposition = JSON.deepCopy(source.defaultServiceExposition);

            if (!deploymentScaling)
                target.deploymentScaling = JSON.deepCopy(source.defaultDeploymentScaling);

            if (!podSetup)
                target.deploymentModifier = JSON.deepCopy(source.defaultDeploymentModifier);

            if(!containerLimits)
                target.containerLimits = JSON.deepCopy(source.defaultContainerLimits);

            if(!apiNodeServerSizing)
                target.apiNodeServerSizing = JSON.deepCopy(source.defaultApiNodeServerSizing);

            if(!apiNodeLogging)
                target.apiNodeLogging = JSON.deepCopy(source.defaultApiNodeLogging);
        }
    }

    /**
     * Per-deployment key/value properties, empty by default. They are not read by
     * getContainerExecRuntimeConfig, which takes the infra's k8sProperties instead.
     */
    public List<SimpleKeyValue> properties = new ArrayList<>();

    /**
     * Starts from the same default exposition the infra builds.
     */
    public Exposition serviceExposition = K8SDeploymentInfra.makeDefaultExposition();

    public K8SDeploymentInfra.K8SDeploymentScaling deploymentScaling = new K8SDeploymentInfra.K8SDeploymentScaling();

    public K8SDeploymentInfra.K8SYamlModifier deploymentModifier = new K8SDeploymentInfra.K8SYamlModifier();
    public K8SDeploymentInfra.K8SContainerLimits containerLimits = new K8SDeploymentInfra.K8SContainerLimits();
    public K8SDeploymentInfra.K8SAPINodeServerSizing apiNodeServerSizing = new K8SDeploymentInfra.K8SAPINodeServerSizing();
    public K8SDeploymentInfra.K8SAPINodeLogging apiNodeLogging = new K8SDeploymentInfra.K8SAPINodeLogging();

    public K8SDeploymentOverrideMask overrideSettings = new K8SDeploymentOverrideMask();

    /**
     * containerLimits comes from the deployment, possibly overridden, copied into the runtime
     * config's limits of the same shape. Every other value comes from the infra. hostPathVolumes
     * is always null. The base image and pre-push settings belong to the image push, which reads
     * them from the infra, not to the runtime config.
     */
    public ContainerExecRuntimeConfig getContainerExecRuntimeConfig(K8SDeploymentInfra infra) {
        // Creates a new runtime config on each call, so callers can change it without touching
        // this deployment.
        ContainerExecRuntimeConfig runtimeConfig = new ContainerExecRuntimeConfig();

        runtimeConfig.kubernetesRuntimeConfig.kubeConfigPath = infra.k8sConfigPath;
        runtimeConfig.kubernetesRuntimeConfig.kubeCtlContext = infra.k8sContext;
        runtimeConfig.kubernetesRuntimeConfig.kubernetesNamespace = infra.k8sNamespace;
        // Converts the limits by a JSON round trip, so the two classes must share JSON field names
        // for values to carry over.
        runtimeConfig.kubernetesRuntimeConfig.kubernetesResources = JSON.parse(JSON.json(containerLimits), ContainerExecUtils.K8SContainerLimits.class);
        // Assigns the infra's list itself, so the runtime config and the infra share it.
        runtimeConfig.properties = infra.k8sProperties;
        runtimeConfig.kubernetesRuntimeConfig.hostPathVolumes = null;
        runtimeConfig.kubernetesRuntimeConfig.pullRepositoryURL = infra.registryHost;
        runtimeConfig.kubernetesRuntimeConfig.imagePullSecretName = infra.imagePullSecretName;

        return runtimeConfig;
    }

    /**
     * Leaves the base fields unset and the Kubernetes sections at their field defaults.
     */
    private K8SDeployment() {
        super();
    }

    public K8SDeployment(String id, String infraId, String publishedServiceId, String version,
            boolean enabled, VersionTag creationTag) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
    }

    /**
     * Only the base fields come from existingDeployment. Every Kubernetes section and the override
     * mask start at their field defaults.
     */
    public K8SDeployment(AbstractAPIServiceDeployment existingDeployment, String deploymentId, String infraId,
            boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);
    }

    /**
     * Returns the deployment's apiNodeLogging, which K8SAPINodeLogging makes usable as an
     * APINodeLogging.
     */
    @Override
    public AbstractAPIDeploymentInfra.APINodeLogging getNodeLogging() {
        return apiNodeLogging;
    }

}
