/*
 * A Kubernetes API deployer build config that overrides where the push URL and registry host come
 * from. With the OpenShift builder the push URL is the OpenShift internal registry address;
 * otherwise the parent rules apply.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;

public class K8SAPIDeployerImageBuildConfig extends APIDeployerImageBuildConfig {
    public K8SAPIDeployerImageBuildConfig() {}

    public K8SAPIDeployerImageBuildConfig(ImageBuilderUtils.ImageBuilderType imageBuilderType) {
        super(imageBuilderType);
    }

    @Override
    public String getUniquePushConfigRepositoryUrlOrNull() {
        if (this.imageBuilderType == ImageBuilderUtils.ImageBuilderType.OPENSHIFT) {
            // Returns the raw internalRegistryUrl field, not getInternalRegistryUrl(), so no
            // namespace is appended and the push-config count is not checked.
            return this.openshiftBuilderConfig.internalRegistryUrl;
        }
        return super.getUniquePushConfigRepositoryUrlOrNull();
    }

    // Sets the registry host on both the Docker and the in-cluster builder push configs
    @Override
    public void setRegistryHost(String registryHost) {
        // The OpenShift builder's push configs are left unchanged by this method.
        ImagePushConfig pushConfig = getOrCreatePushConfig(dockerBuilderConfig.pushConfigs);
        pushConfig.repositoryURL = registryHost;
        pushConfig = getOrCreatePushConfig(dkuInClusterBuilderConfig.pushConfigs);
        pushConfig.repositoryURL = registryHost;
    }

}
