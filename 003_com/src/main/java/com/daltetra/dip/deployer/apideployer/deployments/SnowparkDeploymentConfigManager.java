/*
 * Adapts the shared fully managed deployment naming to Snowpark. Image names are placed under the
 * infrastructure's image repository path and lowercased, image versions are lowercased, and UDF
 * names are built from a service name. The overridden getters return the deployment and infra
 * passed to the constructor.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.variables.VariablesContext;

import org.apache.commons.lang3.StringUtils;

public class SnowparkDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {

    private final SnowparkAPIDeployment deployment;
    private final SnowparkAPIDeploymentInfra infra;

    public SnowparkDeploymentConfigManager(SnowparkAPIDeployment deployment,
                                           SnowparkAPIDeploymentInfra infra,
                                           VariablesContext vc) {
        super(vc);
        this.deployment = deployment;
        this.infra = infra;
    }

    @Override
    protected SnowparkAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected SnowparkAPIDeploymentInfra getInfra() {
        return infra;
    }

    /**
     * Appends "_UDF" and keeps the case, unlike the image names below; for example, "MY_SERVICE"
     * gives "MY_SERVICE_UDF".
     */
    public String generateUdfName(String serviceName) {
        return serviceName + "_UDF";
    }

    @Override
    public String getImageName() throws IllegalConfigurationException {
        // The repository path loses its slashes at both ends and the base name loses its leading
        // slashes, so the two join with exactly one slash; for example, "/db/schema/repo/" and
        // "/Svc" give "db/schema/repo/svc".
        String prefixAndName = super.getImageName();
        return String.format("%s/%s", StringUtils.strip(infra.imageRepositoryPath, "/"),
                StringUtils.stripStart(prefixAndName,"/")).toLowerCase();
    }

    @Override
    public String generateImageVersion() throws IllegalConfigurationException {
        return super.generateImageVersion().toLowerCase();
    }

    /**
     * Applies the same repository prefix and lowercasing as getImageName to the base code env
     * image name.
     */
    @Override
    public String getCodeEnvImageName() {
        String prefixAndName = super.getCodeEnvImageName();
        return String.format("%s/%s", StringUtils.strip(infra.imageRepositoryPath, "/"),
                StringUtils.stripStart(prefixAndName,"/")).toLowerCase();
    }
}
