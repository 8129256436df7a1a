/*
 * Ties a SageMaker proxied model version to an endpoint name. validate checks the parent proxy
 * configuration, then the name, and the remote lookup is delegated to SageMakerUtils.
 */
package com.daltetra.dip.savedmodels.proxymodelversions;

import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerInputValidator;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class SagemakerProxyModelVersionConfiguration extends ProxyModelVersionConfiguration {
  
  public String endpoint_name;

  @Override
  public void validate() {
    super.validate();
    SageMakerInputValidator.validateEndpointName(endpoint_name);
  }

  @Override
  public ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(AuthCtx authCtx)
          throws IOException, DKUSecurityException {

    // Connection and region come from the parent proxy configuration, with no emptiness checks
    // here. The timeouts come from the deployer settings.
    return SageMakerUtils.getConsolidatedEndpointInfo_NT(authCtx, proxyModelConfiguration.connection, proxyModelConfiguration.region, endpoint_name, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
  }
}
