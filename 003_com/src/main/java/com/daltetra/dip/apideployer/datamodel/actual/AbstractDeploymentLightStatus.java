/*
 * Carries the cheaply obtained status of a deployment: its basic info, the infrastructure it runs
 * on, its published packages and whether it has ever been deployed. Each subclass computes that
 * last flag from whether the matching manager's neverEverDeployed collection contains the
 * deployment id. The API service subclass also holds authentication data and, through
 * getSMVersion, walks from the deployment's single generation to the published package, then to a
 * prediction endpoint, then to the saved model version bundled in that package.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.deployments.AbstractAPIServiceDeploymentManager;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentManager;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Book-keeping information about deployments that is not too expensive to query.
 */
public abstract class AbstractDeploymentLightStatus {

    private AbstractInfraBasicInfo infraBasicInfo;
    public AbstractDeploymentBasicInfo deploymentBasicInfo;

    public List<PublishedPackageInfo> packages;

    /**
     * Fixed at construction; being private, subclasses cannot change it afterwards.
     */
    private boolean neverEverDeployed;
    
    /**
     * Package-private, so only classes in this package, such as the nested subclasses, can build a
     * light status; packages is stored by reference.
     */
    AbstractDeploymentLightStatus(
            AbstractDeploymentBasicInfo deploymentInfo,
            AbstractInfraBasicInfo infraBasicInfo,
            List<PublishedPackageInfo> packages,
            boolean neverEverDeployed) {
        this.infraBasicInfo = infraBasicInfo;
        this.deploymentBasicInfo = deploymentInfo;
        this.packages = packages;

        this.neverEverDeployed = neverEverDeployed;
    }

    public static class APIServiceDeploymentLightStatus extends AbstractDeploymentLightStatus {

        public static class APIKeyBasicInfo {
            public String label;
            public String key;
        }

        AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo;

        public LambdaAuthMethod authMethod;
        public List<APIKeyBasicInfo> apiKeys;
        public OAuth2Config oauth2Config;
        public APIServiceDeploymentLightStatusInherited authorizationInherited;

        /**
         * Reads deploymentInfo.id before storing anything, so a null deploymentInfo fails at once;
         * API keys start as an empty list while the other auth fields stay unset.
         */
        public APIServiceDeploymentLightStatus(AbstractDeploymentBasicInfo deploymentInfo,
                AbstractInfraBasicInfo infraBasicInfo,
                List<PublishedPackageInfo> packages,
                AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo) {

            // The flag is true only when the API service manager's neverEverDeployed collection
            // contains this deployment id.
            super(
                    deploymentInfo,
                    infraBasicInfo,
                    packages,
                    AbstractAPIServiceDeploymentManager.neverEverDeployed.contains(deploymentInfo.id)
            );

            this.serviceBasicInfo = serviceBasicInfo;

            this.apiKeys = new ArrayList<>();
        }
        
        /**
         * Requires deploymentBasicInfo to be an APIServiceDeploymentBasicInfo, and each lookup
         * that finds nothing throws IllegalArgumentException naming the missing id. Example:
         * generation "v3" selects package "v3"; its endpoint "predict" has modelId "m1"; the
         * stdModels entry with id "m1" is returned.
         */
        public BundledSMVersion getSMVersion(String endpointId) {
            GenerationsMapping generationsMapping = ((AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo) deploymentBasicInfo).generationsMapping;
            // Only with SINGLE_GENERATION is the first mapping entry taken as the version to
            // inspect; every other mode is rejected.
            if (generationsMapping.getMode() != GenerationsMapping.GenerationsMappingMode.SINGLE_GENERATION) {
                throw new IllegalArgumentException("Only deployments with single generation for Active Version Mode are handled for automated monitoring.");
            }
            List<GenerationsMapping.MappingEntry> entries = generationsMapping.getEntries();
            // The first entry's generation serves as the published package id; an empty entry list
            // makes get(0) fail instead of raising the IllegalArgumentException used below.
            String serviceVersionId = entries.get(0).generation;
            
            // Get the PublishedApiServicePackageInfo with the id
            PublishedPackageInfo publishedPkgInfo = packages.stream()
                    .filter(pkg -> serviceVersionId.equals(pkg.getId()))
                    .findFirst()
                    .orElseThrow(
                            () -> new IllegalArgumentException(
                                    String.format("No package was found with service version id %s", serviceVersionId)));

            // Get the LambdaEndpointConfig with the endpoint id
            LambdaEndpointConfig endpointConfig = ((PublishedApiServicePackageInfo) publishedPkgInfo).endpoints.stream()
                    .filter(endpoint -> endpointId.equals(endpoint.id))
                    .findFirst()
                    .orElseThrow(
                            () -> new IllegalArgumentException(
                                    String.format("No endpoint with id %s was found in the published package information", endpointId)));
            
            // The modelId is read from PredictionEndpointConfig, so any other endpoint type is
            // refused with its type in the message.
            if (! (endpointConfig instanceof PredictionEndpointConfig)) {
                throw new IllegalArgumentException(String.format(
                        "The endpoint %s is not a prediction endpoint. %s endpoints are not supported for automated monitoring",
                        endpointId, endpointConfig.type));
            }
            // Get the saved model id from the prediction endpoint
            String smId = ((PredictionEndpointConfig) endpointConfig).modelId;
            
            // Get the BundledSMVersion from the stdModels field of the package
            BundledSMVersion smVersion = ((PublishedApiServicePackageInfo) publishedPkgInfo).stdModels.stream()
                    .filter(stdModel -> smId.equals(stdModel.id))
                    .findFirst()
                    .orElseThrow(
                            () -> new IllegalArgumentException(
                                    String.format("No saved model version was found for the model %s in the published package", smId)));
            
            // The match is by saved model id alone, so the first stdModels entry with that id wins
            // if several share it.
            return smVersion;
        }

    }

    /**
     * Same three authentication fields as the API service status, grouped for its
     * authorizationInherited field.
     */
    public static class APIServiceDeploymentLightStatusInherited {

        public LambdaAuthMethod authMethod;
        public List< APIServiceDeploymentLightStatus.APIKeyBasicInfo > apiKeys;
        public OAuth2Config oauth2Config;

    }

    /**
     * Project counterpart: takes its never-deployed flag from ProjectDeploymentManager and keeps
     * the published project's basic info in a package-private field.
     */
    public static class ProjectDeploymentLightStatus extends AbstractDeploymentLightStatus {

        AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo;

        public ProjectDeploymentLightStatus(AbstractDeploymentBasicInfo deploymentInfo,
                    AbstractInfraBasicInfo infraBasicInfo,
                    List<PublishedPackageInfo> packages,
                    AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo) {
            super(
                    deploymentInfo,
                    infraBasicInfo,
                    packages,
                    ProjectDeploymentManager.neverEverDeployed.contains(deploymentInfo.id)
            );
            this.projectBasicInfo = projectBasicInfo;
        }
    }

}
