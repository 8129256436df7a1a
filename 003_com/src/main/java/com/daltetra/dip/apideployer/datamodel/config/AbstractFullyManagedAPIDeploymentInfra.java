/*
 * Holds the settings shared by fully managed deployment infras: an optional auth connection,
 * environment variables, tags, and flags that govern deployment-level overrides. A static factory
 * maps an InfraType to one of four concrete subclasses, lets the subclass fill its own defaults,
 * and then forces image and logging settings. Whether an infra is serverless follows from the
 * endpoint type each subclass reports.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractFullyManagedAPIDeploymentInfra extends AbstractAPIDockerDeploymentInfra {

    @Nullable
    public String authConnection;

    public List<SimpleKeyValue> environmentVars = new ArrayList<>();

    public List<SimpleKeyValue> tags = new ArrayList<>();
    public boolean allowOverrideSizeAndScaling = false;
    /**
     * Passed by AbstractFullyManagedAPIDeployment.getDeploymentTags when it merges deployment tags
     * with these infra tags.
     */
    public boolean allowOverrideTags = false;

    AbstractFullyManagedAPIDeploymentInfra() {
    }

    AbstractFullyManagedAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        // Query audit logging starts off for every infra built through this constructor.
        defaultApiNodeLogging.auditLog.logQueries = false;
    }

    public abstract void trySetDefaultValues_NT();

    private static AbstractFullyManagedAPIDeploymentInfra buildFullyManagedInfra(InfraType infraType, String id, String stage, String userIdentifier,
                                                                                 GovernCheckPolicy governCheckPolicy) {
        if (InfraType.AZURE_ML.equals(infraType)) {
            return new AzureMLAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        } else if (InfraType.SAGEMAKER.equals(infraType)) {
            return new SageMakerAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        } else if (InfraType.VERTEX_AI.equals(infraType)) {
            return new VertexAIAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        } else if (InfraType.SNOWPARK.equals(infraType)) {
            return new SnowparkAPIDeploymentInfra(id, stage, userIdentifier, governCheckPolicy);
        }
        // Also reached for a null infraType, because every check calls equals on a constant.
        throw ErrorContext.iae("Unsupported infra type: " + infraType);
    }

    public static AbstractFullyManagedAPIDeploymentInfra buildFullyManagedInfraWithDefaultValues_NT(InfraType infraType, String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        AbstractFullyManagedAPIDeploymentInfra infra = buildFullyManagedInfra(infraType, id, stage, userIdentifier, governCheckPolicy);
        // Subclass defaults are applied first, so the two assignments below win over anything
        // trySetDefaultValues_NT sets for those fields.
        infra.trySetDefaultValues_NT();
        infra.buildIntermediateImageWithCodeEnvs = true;
        infra.defaultApiNodeLogging.redirectToPod = true;
        return infra;
    }

    abstract EndpointType getEndpointType();

    public boolean isServerless() {
        // Throws NullPointerException if a subclass returns null.
        return getEndpointType().equals(EndpointType.SERVERLESS);
    }

    public enum EndpointType {
        REAL_TIME,
        SERVERLESS
    }

    public String getDisplayedConnectionName() {
        // Only null falls back to "ENVIRONMENT"; an empty connection name is returned unchanged.
        return authConnection != null ? authConnection : "ENVIRONMENT";
    }
}
