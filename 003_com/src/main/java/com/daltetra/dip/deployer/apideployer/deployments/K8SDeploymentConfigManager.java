/*
 * Supplies the Kubernetes deployment and infra to the shared Docker configuration logic through
 * its two getters, and defines its own image tag rule.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDockerDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.utils.DKUDateUtils;

/**
 * Wrapper around deployment and infra config for a MANAGED_KUBERNETES deployment
 */
public class K8SDeploymentConfigManager extends AbstractAPIServiceDockerDeploymentConfigManager {

    private final K8SAPIServiceDeployment deployment;
    private final K8SAPIDeploymentInfra infra;

    public K8SDeploymentConfigManager(K8SAPIServiceDeployment deployment, K8SAPIDeploymentInfra infra) {
        this.deployment = deployment;
        this.infra = infra;
    }

    protected AbstractAPIServiceDockerDeployment getDeployment() {
        return this.deployment;
    }

    protected AbstractAPIDockerDeploymentInfra<?> getInfra() {
        return this.infra;
    }

    /**
     * The tag is "r-" plus a file-friendly local timestamp, without the service, generation or
     * length checks that fully managed deployments apply.
     */
    @Override
    public String generateImageVersion() {
        return "r-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
    }

}
