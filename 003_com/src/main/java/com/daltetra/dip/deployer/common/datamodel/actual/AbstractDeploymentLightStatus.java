/*
 * Lightweight status for one deployment, part of the public API, combining its basic info, its
 * infrastructure basic info, its published packages and permission flags. Concrete subtypes exist
 * for API services and projects. The API service one also carries authentication settings and can
 * resolve, for a single-generation deployment, the bundled saved model version behind a given
 * prediction endpoint. The project one works out neverEverDeployed from a static set on the
 * project deployment manager instead of taking it as an argument.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.projectdeployer.deployments.AbstractProjectDeploymentManager;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

@PartOfPublicAPI
public abstract class AbstractDeploymentLightStatus {
    /**
     * Package-private, so only classes in this package, such as the nested subtypes, can call it.
     * deploymentBasicInfo must be non-null because its typeBadges list is read here and shared by
     * reference, not copied.
     */
    AbstractDeploymentLightStatus(AbstractDeploymentBasicInfo deploymentBasicInfo,
                                  AbstractInfraBasicInfo infraBasicInfo,
                                  List<PublishedPackageInfo> packageInfoList,
                                  boolean neverEverDeployed,
                                  boolean hasFullDeployPermissions,
                                  boolean isInfraAdmin) {
        this.infraBasicInfo = infraBasicInfo;
        this.deploymentBasicInfo = deploymentBasicInfo;
        this.packages = packageInfoList;
        this.neverEverDeployed = neverEverDeployed;
        this.hasFullDeployPermissions = hasFullDeployPermissions;
        this.isInfraAdmin = isInfraAdmin;
        this.typeBadges = deploymentBasicInfo.typeBadges;
    }

    public AbstractInfraBasicInfo infraBasicInfo;
    public AbstractDeploymentBasicInfo deploymentBasicInfo;
    public List<PublishedPackageInfo> packages;
    /**
     * Private and assigned only by this constructor.
     */
    private boolean neverEverDeployed;
    
    public boolean hasFullDeployPermissions;
    public boolean isInfraAdmin;

    public List<TypeBadge> typeBadges;

    public AbstractDeploymentBasicInfo getDeploymentBasicInfo() { return deploymentBasicInfo; }

    @UIModel
    @PartOfPublicAPI
    public static class APIServiceDeploymentLightStatus extends AbstractDeploymentLightStatus {
        AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo;
        public LambdaAuthMethod authMethod;
        public List<APIKeyBasicInfo> apiKeys;
        public OAuth2Config oauth2Config;
        public APIServiceDeploymentLightStatusInherited authorizationInherited;

        public APIServiceDeploymentLightStatus(AbstractDeploymentBasicInfo deploymentBasicInfo,
                                               AbstractInfraBasicInfo infraBasicInfo,
                                               List<PublishedPackageInfo> packageInfoList,
                                               boolean neverEverDeployed,
                                               AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo,
                                               boolean hasFullDeployPermissions,
                                               boolean isInfraAdmin) {
            super(deploymentBasicInfo, infraBasicInfo, packageInfoList, neverEverDeployed, hasFullDeployPermissions, isInfraAdmin);
            this.serviceBasicInfo = serviceBasicInfo;
            // apiKeys starts as an empty list; authMethod, oauth2Config and authorizationInherited
            // stay null until set from outside.
            this.apiKeys = new ArrayList<>();
        }

        public static class APIKeyBasicInfo {
            public String label;
            public String key;
        }

        public boolean isSingleGeneration() {
            // The cast throws ClassCastException if deploymentBasicInfo is not an API service
            // kind, and a null generationsMapping throws NullPointerException.
            GenerationsMapping generationsMapping = ((AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo) deploymentBasicInfo).generationsMapping;
            // Calling equals on the constant means a null mode returns false instead of throwing.
            return GenerationsMapping.GenerationsMappingMode.SINGLE_GENERATION.equals(generationsMapping.getMode());
        }

        public BundledSMVersion getSMVersion(String endpointId) {
            // Throws IllegalArgumentException unless the mode is single generation; the lookup
            // below reads only the first mapping entry.
            Preconditions.checkArgument(isSingleGeneration(), "The deployment must be with a single generation mode.");
            GenerationsMapping generationsMapping = ((AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo) deploymentBasicInfo).generationsMapping;
            List<GenerationsMapping.MappingEntry> entries = generationsMapping.getEntries();
            // Throws IndexOutOfBoundsException if the mapping has no entries.
            String serviceVersionId = entries.get(0).generation;
            // Resolution chain: the generation id selects a package, endpointId selects an
            // endpoint in it, and the endpoint's model id selects a stdModel; each missing link
            // throws IllegalArgumentException with its own message. Example: generation "v3"
            // matches package "v3", whose endpoint "predict" has modelId "m1", so the stdModel
            // with id "m1" is returned.
            PublishedPackageInfo publishedPackageInfo = this.packages.stream()
                .filter(pkg -> serviceVersionId.equals(pkg.id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("No package was found with service version id %s", serviceVersionId)));
            // The cast requires the matched package to be a PublishedApiServicePackageInfo; any
            // other kind throws ClassCastException.
            LambdaEndpointConfig lambdaEndpointConfig = ((PublishedApiServicePackageInfo) publishedPackageInfo).endpoints.stream()
                .filter(endpoint -> endpointId.equals(endpoint.id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("No endpoint with id %s was found in the published package information", endpointId)));
            // Only prediction endpoints carry a modelId, so every other endpoint type is rejected,
            // with its type named in the message.
            if (!(lambdaEndpointConfig instanceof PredictionEndpointConfig)) {
                throw new IllegalArgumentException(String.format("The endpoint %s is not a prediction endpoint. %s endpoints are not supported for automated monitoring", endpointId, lambdaEndpointConfig.type));
            }
            String smId = ((PredictionEndpointConfig) lambdaEndpointConfig).modelId;
            return ((PublishedApiServicePackageInfo) publishedPackageInfo).stdModels
                .stream()
                .filter(stdModel -> smId.equals(stdModel.id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("No saved model version was found for the model %s in the published package", smId)));
        }

    }

    /**
     * Holds the same three authentication fields as the API service status, in a separate object
     * referenced by authorizationInherited.
     */
    public static class APIServiceDeploymentLightStatusInherited {
        public LambdaAuthMethod authMethod;
        public List<APIServiceDeploymentLightStatus.APIKeyBasicInfo> apiKeys;
        public OAuth2Config oauth2Config;
    }

    @UIModel
    @PartOfPublicAPI
    public static class ProjectDeploymentLightStatus extends AbstractDeploymentLightStatus {
        AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo;

        public ProjectDeploymentLightStatus(AbstractDeploymentBasicInfo deploymentBasicInfo,
                                            AbstractInfraBasicInfo infraBasicInfo,
                                            List<PublishedPackageInfo> packageInfoList,
                                            AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo,
                                            boolean hasFullDeployPermissions,
                                            boolean isInfraAdmin) {
            // The static set is checked while the super arguments are built, so a null
            // deploymentBasicInfo throws NullPointerException before the base constructor runs.
            super(deploymentBasicInfo, infraBasicInfo, packageInfoList,
                    AbstractProjectDeploymentManager.neverEverDeployed.contains(deploymentBasicInfo.id), hasFullDeployPermissions,
                    isInfraAdmin);
            this.projectBasicInfo = projectBasicInfo;
        }
    }
}
