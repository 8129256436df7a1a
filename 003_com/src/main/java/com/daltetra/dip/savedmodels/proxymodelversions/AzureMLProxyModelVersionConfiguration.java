/*
 * Ties an Azure ML version of a proxied model to a named online endpoint and fetches that
 * endpoint's remote state. validate runs the parent proxy configuration check first, then checks
 * the endpoint name. getConsolidatedEndpointInfo_NT takes the connection, workspace, resource
 * group and subscription from the parent proxy configuration, read as its Azure form. It hands
 * them, with the endpoint name and the deployer timeouts, to AzureMLUtils.
 */
package com.daltetra.dip.savedmodels.proxymodelversions;

import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLInputValidator;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.savedmodels.proxymodels.AzureMLProxyConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class AzureMLProxyModelVersionConfiguration extends ProxyModelVersionConfiguration {

  @SerializedName("endpoint_name")
  public String endpointName;

  @Override
  public void validate() {
    super.validate();
    AzureMLInputValidator.validateEndpointName(endpointName);
  }

  @Override
  public ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(AuthCtx authCtx)
      throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
    // The cast throws ClassCastException for any other proxy configuration type, but a null value
    // passes the cast, so the null check below still applies.
    AzureMLProxyConfiguration proxyModelConfiguration = (AzureMLProxyConfiguration) this.proxyModelConfiguration;
    if (proxyModelConfiguration == null) {
      throw new IllegalArgumentException("Missing proxyModelConfiguration");
    }
    // StringUtils.isEmpty is true for both null and "". Any missing coordinate is logged and gives
    // null, which is also the base class's result, instead of an exception.
    if (StringUtils.isEmpty(endpointName) || StringUtils.isEmpty(proxyModelConfiguration.workspace) ||
        StringUtils.isEmpty(proxyModelConfiguration.resourceGroup) || StringUtils.isEmpty(proxyModelConfiguration.subscriptionId)) {
      logger.warnV("Endpoint name, workspace, resource group and subscription should be defined (name: %s, workspace: %s, resource group: %s, subscription: %s)",
          endpointName, proxyModelConfiguration.workspace, proxyModelConfiguration.resourceGroup, proxyModelConfiguration.subscriptionId);
      return null;
    }

    return AzureMLUtils.getConsolidatedEndpointInfo_NT(authCtx, proxyModelConfiguration.connection, endpointName, proxyModelConfiguration.workspace,
        proxyModelConfiguration.resourceGroup, proxyModelConfiguration.subscriptionId, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
  }
}
