/*
 * Base for fully managed API deployment infrastructures that build their images with Docker by
 * default. A static factory maps an InfraType to one of five concrete subclasses. It then calls
 * the subclass's trySetDefaultValues_NT and afterwards forces intermediate code-env images and pod
 * log redirection, so those two flags win over whatever the defaults step set.
 * applyCloudBuilderDefaults is a separate step that copies image naming and per-platform builder
 * settings from cloud settings onto an existing infra. Subclasses supply the endpoint type, which
 * isServerless reads.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.containers.images.APIDeployerImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractFullyManagedAPIDeploymentInfra
    extends AbstractAPIDockerDeploymentInfra<APIDeployerImageBuildConfig> {

    /**
     * When null, getDisplayedConnectionName shows a fixed fallback label instead of a connection
     * name.
     */
    public @Nullable String authConnection;
    public @NonNull List<SimpleKeyValue> environmentVars = new ArrayList<>();
    public @NonNull List<SimpleKeyValue> tags = new ArrayList<>();

    /**
     * Deployments read this together with their own override mask, and both must be true before a
     * deployment's own size and scaling values replace the infra's.
     */
    public boolean allowOverrideSizeAndScaling = false;
    public boolean allowOverrideTags = false;

    AbstractFullyManagedAPIDeploymentInfra() {
        // Set here as well as in the full constructor, so an instance built through either
        // constructor starts with a Docker-based image build config.
        imageBuildConfig = new APIDeployerImageBuildConfig(ImageBuilderUtils.ImageBuilderType.DOCKER);
    }

    AbstractFullyManagedAPIDeploymentInfra(String id, String stage, String userIdentifier,
                                           GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        imageBuildConfig = new APIDeployerImageBuildConfig(ImageBuilderUtils.ImageBuilderType.DOCKER);
        // Only the full constructor turns off query logging in the audit log; the no-argument
        // constructor leaves that setting as inherited.
        defaultApiNodeLogging.auditLog.logQueries = false;
    }

    public abstract void trySetDefaultValues_NT();

    @SuppressWarnings("rawtypes")
    private static AbstractFullyManagedAPIDeploymentInfra buildFullyManagedInfra(InfraType infraType, String id, String stage, String userIdentifier,
                                                                                 GovernCheckPolicy governCheckPolicy) {
        // Any type other than these five, including null, falls through to the error built by
        // ErrorContext.iae, which is thrown.
        if (InfraType.AZURE_ML.equals(infraType)) {
            return new AzureMLAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        } else if (InfraType.DATABRICKS.equals(infraType)) {
            return new DatabricksAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        } else if (InfraType.SAGEMAKER.equals(infraType)) {
            return new SageMakerAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        } else if (InfraType.VERTEX_AI.equals(infraType)) {
            return new VertexAIAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        } else if (InfraType.SNOWPARK.equals(infraType)) {
            return new SnowparkAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        }
        throw ErrorContext.iae("Unsupported infra type: " + infraType);
    }

    public static AbstractFullyManagedAPIDeploymentInfra buildFullyManagedInfraWithDefaultValues_NT(InfraType infraType, String id, String stage, String userIdentifier,
                                                                                                    GovernCheckPolicy governCheckPolicy) {
        AbstractFullyManagedAPIDeploymentInfra infra = buildFullyManagedInfra(infraType, id, stage, userIdentifier, governCheckPolicy);
        // Defaults run first, and the two assignments after this call then overwrite whatever the
        // subclass set for those flags.
        infra.trySetDefaultValues_NT();
        infra.imageBuildConfig.buildIntermediateImageWithCodeEnvs = true;
        infra.defaultApiNodeLogging.redirectToPod = true;
        return infra;
    }

    public static void applyCloudBuilderDefaults(AbstractFullyManagedAPIDeploymentInfra infra, GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings cloudSettings) {
        infra.imageBuildConfig.imagesNamePrefix = cloudSettings.imagesNamePrefix;
        infra.imageBuildConfig.baseImage = cloudSettings.baseImageTag;
        // Only four platforms have builder settings here. Any other type, such as DATABRICKS,
        // yields null, and the method returns after setting the name prefix and base image,
        // leaving the builder type chosen by the constructor.
        var builderSettings = switch (infra.getInfraType()) {
            case SAGEMAKER -> cloudSettings.sageMakerBuilderSettings;
            case AZURE_ML -> cloudSettings.azureMLBuilderSettings;
            case SNOWPARK -> cloudSettings.snowparkBuilderSettings;
            case VERTEX_AI -> cloudSettings.vertexAIBuilderSettings;
            default -> null;
        };
        if (builderSettings == null) return;
        // A missing builder type falls back to DOCKER; for example, SageMaker settings with
        // imageBuilderType null leave the infra on DOCKER.
        ImageBuilderUtils.ImageBuilderType builderType = Objects.requireNonNullElse(builderSettings.imageBuilderType, ImageBuilderUtils.ImageBuilderType.DOCKER);
        var inClusterConfig = builderSettings.dkuInClusterBuilderConfig;

        infra.imageBuildConfig.imageBuilderType = builderType;
        // Without in-cluster settings the infra keeps its existing in-cluster config. When
        // settings are present, the infra stores the result of deepCopy() rather than the
        // settings' own object.
        if (inClusterConfig != null) {
            infra.imageBuildConfig.dkuInClusterBuilderConfig = inClusterConfig.deepCopy();
        }
    }

    public enum EndpointType {
        REAL_TIME,
        SERVERLESS
    }

    abstract EndpointType getEndpointType();

    public boolean isServerless() {
        return getEndpointType().equals(EndpointType.SERVERLESS);
    }

    /**
     * For example, authConnection "prod-conn" is shown as is, while null shows "ENVIRONMENT".
     */
    public String getDisplayedConnectionName() {
        return authConnection != null ? authConnection : "ENVIRONMENT";
    }
}
