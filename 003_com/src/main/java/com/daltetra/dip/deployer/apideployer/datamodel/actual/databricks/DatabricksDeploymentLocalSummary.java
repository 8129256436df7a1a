/*
 * Holds what local configuration says should exist for a Databricks deployment: a model version
 * and an endpoint, either of which may be null. buildFromLocalConfig fills both through
 * DatabricksDataModelBuilder. It takes names from the deployment info, while the deployment, infra
 * and variables context shape the endpoint config.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksModelVersion;
import com.daltetra.dip.variables.VariablesContext;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksDeploymentLocalSummary {

    /**
     * Null when the deployment info lacks a non-blank model name or version.
     */
    public final @Nullable DatabricksModelVersion modelVersion;
    /**
     * Null when the deployment info has no non-blank endpoint name.
     */
    public final @Nullable DatabricksEndpoint endpoint;

    public DatabricksDeploymentLocalSummary(@Nullable DatabricksModelVersion modelVersion, @Nullable DatabricksEndpoint endpoint) {
        this.modelVersion = modelVersion;
        this.endpoint = endpoint;
    }

    public static DatabricksDeploymentLocalSummary buildFromLocalConfig(DatabricksAPIDeployment deployment, DatabricksAPIDeploymentInfra infra, VariablesContext vc, @NonNull DatabricksDeploymentInfo deploymentInfo) {
        // The two lookups are independent, so a summary can have a model version without an
        // endpoint, or the reverse.
        DatabricksModelVersion modelVersion = DatabricksDataModelBuilder.buildModelVersion(deploymentInfo);
        DatabricksEndpoint endpoint = DatabricksDataModelBuilder.buildKnownEndpoint(deployment, infra, vc, deploymentInfo);

        return new DatabricksDeploymentLocalSummary(modelVersion, endpoint);
    }
}
