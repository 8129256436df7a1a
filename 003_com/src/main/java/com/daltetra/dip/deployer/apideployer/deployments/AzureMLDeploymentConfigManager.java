/*
 * Exposes AzureML deployment and infrastructure settings to the code that builds Azure resources.
 * Resource names are derived from the deployment id through the inherited name generator, boolean
 * flags are mapped to the strings Azure expects, and instance sizing comes from the deployment
 * resolved against the infra. The transaction service and connection DAO are injected by the
 * autowire call in the constructor, so instances created with new still get them;
 * getAuthAzureConnection uses both to load and check the infra's Azure connection.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Wrapper around deployment and infra config for a FULLY_MANAGED deployment
 */
public class AzureMLDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {
    private final AzureMLAPIDeployment deployment;
    private final AzureMLAPIDeploymentInfra infra;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    public AzureMLDeploymentConfigManager(AzureMLAPIDeployment deployment, AzureMLAPIDeploymentInfra infra, VariablesContext vc) {
        super(vc);
        this.deployment = deployment;
        this.infra = infra;
        // Must come after the fields are set; without it the two @Autowired fields stay null and
        // getAuthAzureConnection cannot work.
        SpringUtils.getInstance().autowire(this);
    }

    protected AzureMLAPIDeployment getDeployment() {
        return this.deployment;
    }

    protected AzureMLAPIDeploymentInfra getInfra() {
        return this.infra;
    }

    public String generateModelName() {
        return generateDeploymentConfigName(255, DEFAULT_DSS_RESOURCE_PREFIX, DEFAULT_DSS_RESOURCE_SEPARATOR);
    }

    public String generateEnvironmentName() {
        return generateDeploymentConfigName(255, DEFAULT_DSS_RESOURCE_PREFIX, DEFAULT_DSS_RESOURCE_SEPARATOR);
    }

    /**
     * With a 13-digit millisecond timestamp, 32 - 4 for "dss-" - 13 - 1 leaves 14 characters of
     * the deployment id.
     */
    public String generateOnlineEndpointName() {
        return generateDeploymentConfigName(32, DEFAULT_DSS_RESOURCE_PREFIX, DEFAULT_DSS_RESOURCE_SEPARATOR);
    }

    /**
     * The empty separator leaves the prefix as "dss", and 16 - 3 - 13 - 0 leaves no room for the
     * id, so the name is "dss" followed by the timestamp alone.
     */
    public String generateOnlineDeploymentName() {
        return generateDeploymentConfigName(16, DEFAULT_DSS_RESOURCE_PREFIX, "");
    }

    /**
     * Inbound access maps to capitalized values, while outbound access below maps to lowercase
     * ones.
     */
    public String getMappedPublicInboundNetworkAccess() {
        return infra.publicInboundNetworkAccess ? "Enabled" : "Disabled";
    }

    public String getAuthMode() {
        return deployment.azAuthMode;
    }

    public String getInstanceType() {
        return deployment.getInstanceType(infra);
    }

    public int getInstanceCount() {
        return deployment.getInstanceCount(infra);
    }

    public boolean getAppInsightsEnabled() {
        return infra.appInsightsEnabled;
    }

    public String getMappedPublicOutboundNetworkAccess() {
        return infra.publicOutboundNetworkAccess ? "enabled" : "disabled";
    }

    public AzureMLOnlineDeployment.ProbeSettings getLivenessProbe() {
        return infra.livenessProbe;
    }

    public AzureMLOnlineDeployment.ProbeSettings getReadinessProbe() {
        return infra.readinessProbe;
    }

    /**
     * A blank connection name fails before any lookup. The connection is loaded inside a read
     * transaction that try-with-resources closes, and a connection the caller may not freely use
     * raises DKUSecurityException instead of being returned.
     */
    public AzureMLConnection getAuthAzureConnection(AuthCtx authCtx) throws DKUSecurityException, IOException {
        String azConnection = infra.authConnection;
        if (StringUtils.isBlank(azConnection)) {
            throw ErrorContext.iae("Azure connection not specified in the infrastructure.");
        }

        AzureMLConnection connection;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, azConnection, AzureMLConnection.class);

            if (!connection.isFreelyUsableBy(authCtx))
                throw new DKUSecurityException("User is not allowed to access connection " + azConnection);
        }

        return connection;
    }

}
