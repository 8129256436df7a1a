/*
 * Databricks endpoint agent settings, with defaults of a 300-second timeout, three retries and a
 * retryDelay of 1.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DatabricksEndpointExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String endpointName;
    public int networkTimeoutSec = 300;
    public int maxRetries = 3;
    public int retryDelay = 1;
}
