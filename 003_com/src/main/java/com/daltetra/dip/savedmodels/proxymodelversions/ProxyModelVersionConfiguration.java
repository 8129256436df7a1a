package com.daltetra.dip.savedmodels.proxymodelversions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.io.IOException;
import java.net.URISyntaxException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The "protocol" JSON property selects the subtype. A new subclass needs a mapping here, and
 * renaming a type string stops existing JSON from reading back.
 */
@PolyJSON(value = {
  @Mapping(value=DSSProxyModelVersionConfiguration.class, type="dss-api-node"),
  @Mapping(value=KServeProxyModelVersionConfiguration.class, type="kserve"),
  @Mapping(value=AzureMLProxyModelVersionConfiguration.class, type="azure-ml"),
  @Mapping(value=SagemakerProxyModelVersionConfiguration.class, type="sagemaker"),
  @Mapping(value=VertexAIProxyModelVersionConfiguration.class, type="vertex-ai"),
  @Mapping(value=DatabricksProxyModelVersionConfiguration.class, type="databricks")
}, typeProperty = "protocol")
/**
 * Configuration of the versions of a Proxied model.
 */
public abstract class ProxyModelVersionConfiguration {

    /**
     * Stores general information on Proxied Endpoint and its remote config
     * Concrete classes can have further information
     */
    @PolyJSON({
        // These type strings are the JSON discriminators of stored snapshots and must stay stable.
        @Mapping(value=AzureMLUtils.DSSAzureMLConsolidatedEndpointInfo.class, type="DSSAzureMLConsolidatedEndpointInfo"),
        @Mapping(value=VertexAIUtils.DSSVertexAIConsolidatedEndpointInfo.class, type="DSSVertexAIConsolidatedEndpointInfo"),
        @Mapping(value=SageMakerUtils.DSSSageMakerConsolidatedEndpointInfo.class, type="DSSSageMakerConsolidatedEndpointInfo"),
        @Mapping(value=DatabricksProxyModelVersionConfiguration.DSSDatabricksConsolidatedEndpointInfo.class, type="DSSDatabricksConsolidatedEndpointInfo"),
        @Mapping(value=ErrorEndpointInfo.class, type="ErrorEndpointInfo")        
    })
    public static abstract class ConsolidatedEndpointInfo {
        public @Nullable String predictionLogsUri;

        /**
         * @return a list of messages explaining the difference between the endpoint's remote config and the config stored in DSS; a null value returned means: it was not possible to make such comparison
         */
        public InfoMessage.InfoMessages computeDifferences(final @NonNull ConsolidatedEndpointInfo other) {
            // Default for providers that cannot compare: null means "no comparison made", not "no
            // differences".
            return null;
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.proxymodels.configuration");

    // Stands in for a snapshot when the remote lookup failed. The Databricks comparison reports
    // its errorMessage as an ERROR.
    public static class ErrorEndpointInfo extends ConsolidatedEndpointInfo {
        public String errorMessage;
        public String stackTraceStr;
    }
    // validate() dereferences this first, so subclass checks run only after the proxy model is
    // valid.
    public @NonNull ProxyModelConfiguration proxyModelConfiguration;
    /*
     * The protocol used to connect with the prediction endpoint. Must match one of
     * the values in PolyJson annotation.
     */
    public String protocol;

    // Subclasses call super first, then check their own endpoint identifier.
    public void validate() {
        proxyModelConfiguration.validate();
    }

    // Default: no remote info. Overrides return null when the endpoint cannot be identified or
    // found, and throw for a missing configuration or connection.
    public ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(AuthCtx authCtx) throws IOException, DKUSecurityException, URISyntaxException, AzureMLUtils.AzureAuthenticationException {
        return null;
    }
}
