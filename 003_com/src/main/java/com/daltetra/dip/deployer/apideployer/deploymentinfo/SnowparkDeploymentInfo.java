/*
 * Describes the Snowflake service behind a Snowpark API deployment: its database, schema and
 * service name, the scoring UDF and the endpoint URL. The full constructor copies the service
 * location from the detailed service returned by Snowpark and passes the container image tag to
 * the base class, while the endpoint identifier is built from the location alone.
 */
package com.daltetra.dip.deployer.apideployer.deploymentinfo;

import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.savedmodels.externalmodelidentifier.SnowparkEndpointIdentifier;

import org.jspecify.annotations.Nullable;

/**
 * Representation of a Snowpark deployment
 */
public class SnowparkDeploymentInfo extends AbstractDeploymentInfo {
    /** Snowflake database of the Snowpark service */
    public @Nullable String snowflakeDatabaseName;

    /** Snowpark service schema */
    public @Nullable String snowflakeSchemaName;

    /** Snowpark service name */
    public @Nullable String snowparkServiceName;

    /** Snowpark scoring UDF name */
    public @Nullable String snowparkUdfName;

    /** Snowpark endpoint for scoring requests */
    public @Nullable String snowparkEndpointUrl;

    public SnowparkDeploymentInfo() {}

    /**
     * Sets only the ids with a null image tag, so the identifier then holds nulls plus the fixed
     * endpoint name.
     */
    public SnowparkDeploymentInfo(SnowparkAPIDeploymentInfra infra, SnowparkAPIDeployment deployment) {
        super(infra.id, deployment.id, null);
    }

    public SnowparkDeploymentInfo(SnowparkAPIDeploymentInfra infra, SnowparkAPIDeployment deployment,
                                  String containerImageTag, SnowparkDetailedService detailedService,
                                  String udfName, String endpointUrl) {
        super(infra.id, deployment.id, containerImageTag);
        this.snowparkServiceName = detailedService.name;
        this.snowflakeDatabaseName = detailedService.databaseName;
        this.snowflakeSchemaName = detailedService.schemaName;
        // The UDF name and URL are taken from the caller, not from the detailed service.
        this.snowparkUdfName = udfName;
        this.snowparkEndpointUrl = endpointUrl;
    }

    @Override
    public SnowparkEndpointIdentifier getExternalEndpointIdentifier() {
        // The endpoint name is the fixed "prediction-endpoint"; the UDF name and URL are not part
        // of the identifier.
        return new SnowparkEndpointIdentifier(this.snowflakeDatabaseName, this.snowflakeSchemaName,
                                              this.snowparkServiceName, "prediction-endpoint");
    }

}
