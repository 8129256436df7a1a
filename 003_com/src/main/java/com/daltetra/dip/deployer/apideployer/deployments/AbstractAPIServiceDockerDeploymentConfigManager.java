/*
 * Supplies Docker image settings for API service deployments on container-based infrastructures.
 * Subclasses provide the deployment, its infra and the image version. Image names are read from
 * the infra's imageBuildConfig, and only the main image name uses the deployment id.
 * getConfigManager picks the concrete config manager from the pair of infra and deployment types
 * and passes the optional VariablesContext to every type except K8S.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDockerDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.variables.VariablesContext;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractAPIServiceDockerDeploymentConfigManager {
    protected abstract AbstractAPIServiceDockerDeployment getDeployment();

    protected abstract AbstractAPIDockerDeploymentInfra<?> getInfra();

    /**
     * Each platform builds its own version string; configuration it cannot use is reported as
     * IllegalConfigurationException.
     */
    public abstract String generateImageVersion() throws IllegalConfigurationException;

    /**
     * The name comes from the infra's build config applied to the deployment id; the declared
     * IllegalConfigurationException comes from that lookup.
     */
    public String getImageName() throws IllegalConfigurationException {
        return getInfra().imageBuildConfig.getImageName(getDeployment().id);
    }

    /**
     * Takes no deployment input; the code environment image name is read only from the infra's
     * build config.
     */
    public String getCodeEnvImageName() {
        return getInfra().imageBuildConfig.getCodeEnvImageName();
    }

    /**
     * Each branch needs infra and deployment of the same platform. K8S is built without vc. Any
     * other pairing, including infra types with no config manager here, throws
     * IllegalArgumentException naming both classes.
     */
    public static AbstractAPIServiceDockerDeploymentConfigManager getConfigManager(
            @NonNull AbstractAPIDockerDeploymentInfra<?> infra,
            @NonNull AbstractAPIServiceDockerDeployment deployment,
            @Nullable VariablesContext vc) {
        if (infra instanceof SageMakerAPIDeploymentInfra && deployment instanceof SageMakerAPIDeployment) {
            return new SageMakerDeploymentConfigManager((SageMakerAPIDeployment) deployment, (SageMakerAPIDeploymentInfra) infra, vc);
        } else if (infra instanceof AzureMLAPIDeploymentInfra && deployment instanceof AzureMLAPIDeployment) {
            return new AzureMLDeploymentConfigManager((AzureMLAPIDeployment) deployment, (AzureMLAPIDeploymentInfra) infra, vc);
        } else if (infra instanceof DatabricksAPIDeploymentInfra && deployment instanceof DatabricksAPIDeployment) {
            return new DatabricksDeploymentConfigManager((DatabricksAPIDeployment) deployment, (DatabricksAPIDeploymentInfra) infra, vc);
        } else if (infra instanceof VertexAIAPIDeploymentInfra && deployment instanceof VertexAIAPIDeployment) {
            return new VertexAIDeploymentConfigManager((VertexAIAPIDeployment) deployment, (VertexAIAPIDeploymentInfra) infra, vc);
        } else if (infra instanceof SnowparkAPIDeploymentInfra && deployment instanceof SnowparkAPIDeployment) {
            return new SnowparkDeploymentConfigManager((SnowparkAPIDeployment) deployment, (SnowparkAPIDeploymentInfra) infra, vc);
        } else if (infra instanceof K8SAPIDeploymentInfra && deployment instanceof K8SAPIServiceDeployment) {
            return new K8SDeploymentConfigManager((K8SAPIServiceDeployment) deployment, (K8SAPIDeploymentInfra) infra);
        }
        throw new IllegalArgumentException("Unsupported type combination: " + infra.getClass().getCanonicalName() + " and " + deployment.getClass().getCanonicalName());
    }
}
