/*
 * Supplies image naming for Kubernetes deployments. The image name is an optional "prefix/"
 * followed by "apimodel-" and the sanitized deployment id, with no prefix validation or length
 * check here. The version is "r-" plus a file-friendly local timestamp, so each call yields a new
 * time-based tag.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.utils.DKUDateUtils;

import org.apache.commons.lang.StringUtils;

public class K8SDeploymentConfigManager extends AbstractAPIServiceDockerDeploymentConfigManager {

	private final K8SAPIServiceDeployment deployment;
	private final K8SAPIDeploymentInfra infra;

	public K8SDeploymentConfigManager(K8SAPIServiceDeployment deployment, K8SAPIDeploymentInfra infra) {
		this.deployment = deployment;
		this.infra = infra;
	}


	@Override
	public String getImageName() {
		return (StringUtils.isBlank(infra.imagesNamePrefix) ? "" : infra.imagesNamePrefix + "/") + "apimodel-" + APIDeployerImageBuilderService.sanitizeDeploymentId(deployment.id);
	}

	@Override
	public String generateImageVersion() {
		return "r-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
	}
}
