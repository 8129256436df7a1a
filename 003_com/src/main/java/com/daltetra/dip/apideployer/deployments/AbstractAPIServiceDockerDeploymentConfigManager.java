/*
 * Picks the config manager for a Docker-based API service deployment from the runtime types of its
 * infrastructure and deployment. The static factory tests five infra/deployment class pairs in a
 * fixed order and builds the matching manager from the cast objects. The variables context is
 * handed to four of the five managers. Each returned manager is a subclass of this type, so
 * callers can ask any of them for the image name and a fresh image version without knowing the
 * target platform.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDockerDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.variables.VariablesContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractAPIServiceDockerDeploymentConfigManager {
	/** Name of the docker image, not including the version */
	public abstract String getImageName() throws IllegalConfigurationException;
	/** Generate the version for a new image */
	public abstract String generateImageVersion() throws IllegalConfigurationException;

	/** Create the deployment config manager matching the infra and deployment types */
	public static AbstractAPIServiceDockerDeploymentConfigManager getConfigManager(@Nonnull AbstractAPIDockerDeploymentInfra infra, @Nonnull AbstractAPIServiceDockerDeployment deployment, @Nullable VariablesContext vc) {
		// Both objects must be of the same platform's type. A mismatched pair, such as SageMaker
		// infra with a Kubernetes deployment, matches no branch and ends in the exception at the
		// bottom.
		if (infra instanceof SageMakerAPIDeploymentInfra && deployment instanceof SageMakerAPIDeployment) {
			// The constructors take the deployment first and the infra second, which is the
			// reverse of this method's parameter order.
			return new SageMakerDeploymentConfigManager((SageMakerAPIDeployment) deployment, (SageMakerAPIDeploymentInfra) infra, vc);
		} else if (infra instanceof AzureMLAPIDeploymentInfra && deployment instanceof AzureMLAPIDeployment) {
			return new AzureMLDeploymentConfigManager((AzureMLAPIDeployment) deployment, (AzureMLAPIDeploymentInfra) infra, vc);
		} else if (infra instanceof VertexAIAPIDeploymentInfra && deployment instanceof VertexAIAPIDeployment) {
			return new VertexAIDeploymentConfigManager((VertexAIAPIDeployment) deployment, (VertexAIAPIDeploymentInfra) infra, vc);
		} else if (infra instanceof SnowparkAPIDeploymentInfra && deployment instanceof SnowparkAPIDeployment) {
			return new SnowparkDeploymentConfigManager((SnowparkAPIDeployment) deployment, (SnowparkAPIDeploymentInfra) infra, vc);
		} else if (infra instanceof K8SAPIDeploymentInfra && deployment instanceof K8SAPIServiceDeployment) {
			// The Kubernetes manager is built from the deployment and infra only; the variables
			// context is not passed to it.
			return new K8SDeploymentConfigManager((K8SAPIServiceDeployment) deployment, (K8SAPIDeploymentInfra) infra);
		} else {
			// Uses canonical class names so the message shows exactly which pair of types reached
			// this point; callers get an unchecked exception rather than
			// IllegalConfigurationException.
			throw new IllegalArgumentException("Unsupported type combination: " + infra.getClass().getCanonicalName() + " and " + deployment.getClass().getCanonicalName());
		}
	}
}
