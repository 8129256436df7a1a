/*
 * Ties a Vertex AI proxied model version to an endpoint id and fetches that endpoint's remote
 * state. It resolves the connection named in the parent proxy configuration and gets Google
 * credentials for it. A Vertex AI client built from region, project id, credentials and connection
 * then looks up the endpoint.
 */
package com.daltetra.dip.savedmodels.proxymodelversions;

import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIInputValidator;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.savedmodels.proxymodels.VertexAIProxyConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.net.URISyntaxException;

public class VertexAIProxyModelVersionConfiguration extends ProxyModelVersionConfiguration {
  public String endpoint_id;

  @Override
  public void validate() {
    super.validate();
    VertexAIInputValidator.validateEndpointId(endpoint_id);
  }

  @Override
  public ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(AuthCtx authCtx)
      throws IOException, DKUSecurityException, URISyntaxException {
    // The cast assumes the Vertex AI form of the parent configuration. The steps run in this order
    // because each one takes the previous step's result: connection, then credentials, then
    // client.
    VertexAIProxyConfiguration vertexAIProxyConfiguration = (VertexAIProxyConfiguration) this.proxyModelConfiguration;
    VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, vertexAIProxyConfiguration.connection);
    GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
    return VertexAIUtils.from(vertexAIProxyConfiguration.region, vertexAIProxyConfiguration.project_id, credentials, connection).getConsolidatedEndpointInfo_NT(endpoint_id);
  }
}
