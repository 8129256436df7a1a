/*
 * Records what a Databricks API deployment created: the registered model name and version, the
 * experiment and run it came from, the serving endpoint and the workspace host. The full
 * constructor fills these from the platform objects returned after deployment, and
 * getExternalEndpointIdentifier turns the endpoint fields into the identifier shared across
 * infrastructures.
 */
package com.daltetra.dip.deployer.apideployer.deploymentinfo;

import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.savedmodels.externalmodelidentifier.DatabricksEndpointIdentifier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksDeploymentInfo extends AbstractDeploymentInfo{

    public @Nullable String dbxModelName;
    public @Nullable String dbxModelVersion;
    public @Nullable String dbxExperimentName;
    public @Nullable String dbxExperimentId;
    public @Nullable String dbxExperimentRunId;
    public @Nullable String dbxEndpointName;
    public @Nullable String dbxEndpointId;
    public @Nullable String dbxHostBaseUrl;
    /**
     * Primitive, so it stays false whenever the full constructor was not used.
     */
    public boolean usesUnityCatalog;

    public DatabricksDeploymentInfo() {
    }

    /**
     * Passes null as the third value to the base class and leaves every Databricks field unset.
     */
    public DatabricksDeploymentInfo(DatabricksAPIDeploymentInfra infra, DatabricksAPIDeployment deployment) {
        super(infra.id, deployment.id, null);
    }

    public DatabricksDeploymentInfo(DatabricksAPIDeploymentInfra infra,
                                    DatabricksAPIDeployment deployment,
                                    @Nullable String hostBaseUrl,
                                    @NonNull DatabricksRegisteredModelVersion modelVersion,
                                    @NonNull String experimentName,
                                    @Nullable String experimentId,
                                    @NonNull DatabricksServingEndpointDetails endpointDetails) {
        // Chaining first sets the ids through the two-argument constructor; the remaining lines
        // only copy values.
        this(infra, deployment);
        this.dbxHostBaseUrl = hostBaseUrl;
        this.dbxModelName = modelVersion.name;
        this.dbxModelVersion = modelVersion.version;
        this.dbxEndpointName = endpointDetails.name;
        this.dbxEndpointId = endpointDetails.id;
        // Decided by the deployment config against this infra rather than read from the model
        // version.
        this.usesUnityCatalog = deployment.usesUnityCatalog(infra);
        this.dbxExperimentName = experimentName;
        this.dbxExperimentId = experimentId;
        // The run id comes from the registered model version, not from the experiment arguments.
        this.dbxExperimentRunId = modelVersion.runId;
    }

    @Override
    public @Nullable DatabricksEndpointIdentifier getExternalEndpointIdentifier() {
        // Any of the three values can be null, for example after the two-argument constructor.
        return new DatabricksEndpointIdentifier(this.dbxEndpointId, this.dbxHostBaseUrl, this.dbxEndpointName);
    }

}
