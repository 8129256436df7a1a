/*
 * Ties a Databricks proxied model version to a serving endpoint name. It fetches that endpoint's
 * details through the connection named in the parent proxy configuration and snapshots them into
 * DSSDatabricksConsolidatedEndpointInfo. computeDifferences treats its receiver as the snapshot
 * taken when the version was created and its argument as the current remote state. It returns
 * warnings or errors, or a single INFO message when everything matches.
 */
package com.daltetra.dip.savedmodels.proxymodelversions;

import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.externalinfras.databricks.DatabricksInputValidator;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointTrafficRoute;
import com.daltetra.dip.savedmodels.proxymodels.DatabricksProxyConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * The type of a version of a Proxy model exposed in a Databricks infrastructure.
 */
public class DatabricksProxyModelVersionConfiguration extends ProxyModelVersionConfiguration {

    public String endpointName;

    /**
     * See {@link DatabricksServingEndpointDetails} for more details.
     */
    public static class DSSDatabricksConsolidatedEndpointInfo extends ConsolidatedEndpointInfo {
        public String id;
        public String host;
        public String endpointName;

        public @NonNull List<DatabricksServedModel> servedModels = new ArrayList<>();
        /**
         * Keyed by served model name, with the traffic percentage as value. If several routes
         * share a name, the last one wins.
         */
        public Map<String, Long> trafficSplit = new HashMap<>();
        /**
         * Compared in computeDifferences to detect that the remote endpoint was reconfigured.
         */
        public long configVersion;

        /**
         * Reads details.config without a null check; getConsolidatedEndpointInfo_NT only calls it
         * after checking that config is non-null.
         */
        DSSDatabricksConsolidatedEndpointInfo(DatabricksServingEndpointDetails details, DatabricksModelDeploymentConnection connection) {
            id = details.id;
            endpointName = details.name;
            // The host comes from the connection parameters, not from the endpoint details.
            host = connection.params.host;
            servedModels = details.config.servedModels;
            // Without a traffic config or routes, trafficSplit stays empty.
            if (null != details.config.trafficConfig && null != details.config.trafficConfig.routes) {

                for (DatabricksServingEndpointTrafficRoute route : details.config.trafficConfig.routes) {
                    trafficSplit.put(route.servedModelName, route.trafficPercentage);
                }
            }
            configVersion = details.config.configVersion;
        }

        /**
         * Leaves the defaults: an empty list and map, and configVersion 0.
         */
        public DSSDatabricksConsolidatedEndpointInfo() {
        }

        @Override
        public InfoMessage.InfoMessages computeDifferences(final @NonNull ConsolidatedEndpointInfo other) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            // The exact class is compared. A remote error stops the comparison and reports the
            // error message only.
            if (other.getClass() == ErrorEndpointInfo.class) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Remote endpoint error", ((ErrorEndpointInfo) other).errorMessage));
                return ret;
            }
            // Any other snapshot subtype, for example an Azure ML one, is reported as a mismatch.
            if (getClass() != other.getClass()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Wrong type", "Type mismatch between configuration and remote endpoint"));
                return ret;
            }

            DSSDatabricksConsolidatedEndpointInfo dbxOther = (DSSDatabricksConsolidatedEndpointInfo) other;

            // A version change is only a warning, and the checks go on.
            if (configVersion != dbxOther.configVersion) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Configuration version differs", "The configuration of the endpoint changed since its creation"));
            }

            // Check model deployments
            // Code below checks that initial served models are the same than the remote ones, regardless of ordering and of the served model name
            String initialDep = servedModels.stream().map(s -> s.modelName).sorted().collect(Collectors.joining(", "));
            // Only modelName is compared, sorted and joined. For example, [b, a] and [a, b] both
            // give "a, b" and count as equal, whatever the served model names are.
            String currentDep = dbxOther.servedModels.stream().map(s -> s.modelName).sorted().collect(Collectors.joining(", "));
            if (!initialDep.equals(currentDep)) {
                String msg = String.format("At version creation: '%s'.%nCurrently on remote endpoint: '%s'.", initialDep, currentDep);
                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Deployments differ", msg));
            } else if (!trafficSplit.equals(dbxOther.trafficSplit)) {
                String msg = String.format("At version creation: '%s'.%nCurrently on remote endpoint: '%s'.", trafficSplit.entrySet().stream().map(e -> e.getKey() + " -> " + e.getValue()).collect(Collectors.joining(", ")), dbxOther.trafficSplit.entrySet().stream().map(e -> e.getKey() + " -> " + e.getValue()).collect(Collectors.joining(", ")));
                ret.addMessage(new InfoMessage(InfoMessage.Severity.WARNING, "Traffic configuration differs", msg));
            }
            // The INFO message is added only when no warning or error was added, so the returned
            // list is never empty.
            if (ret.messages.isEmpty()) {
                ret.addMessage(new InfoMessage(InfoMessage.Severity.INFO, "Information matches", "The endpoint has the same configuration as when this DSS saved model version was created"));
            }
            return ret;
        }
    }

    @Override
    public void validate() {
        super.validate();
        DatabricksInputValidator.validateEndpointName(endpointName);
    }

    @Override
    public ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(AuthCtx authCtx) throws IOException, DKUSecurityException, URISyntaxException {
        // Casting a null value succeeds, so the null check below is still reached.
        DatabricksProxyConfiguration proxyConfiguration = (DatabricksProxyConfiguration) proxyModelConfiguration;

        if (proxyModelConfiguration == null) {
            throw new IllegalArgumentException("Missing proxyModelConfiguration");
        }
        // An empty or null name returns null before any remote call.
        if (StringUtils.isEmpty(endpointName)) {
            logger.warn("Endpoint name should be defined");
            return null;
        }

        // A null result is treated as a connection that is missing or of the wrong type.
        DatabricksModelDeploymentConnection connection = (DatabricksModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, proxyConfiguration.connection);
        if (null == connection) {
            throw new IllegalArgumentException("Connection " + proxyConfiguration.connection + " not found or not a " +
                    DatabricksModelDeploymentConnection.class.getSimpleName());
        }

        DatabricksHTTPClient client = connection.getClient(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        DatabricksServingEndpointDetails servingEndpointDetails = client.getServingEndpointDetails(endpointName);
        // A missing endpoint, or one without config, yields null, the same result as when no
        // remote information is available.
        if (null != servingEndpointDetails && null != servingEndpointDetails.config) {
            return new DSSDatabricksConsolidatedEndpointInfo(servingEndpointDetails, connection);
        }
        return null;
    }
}
