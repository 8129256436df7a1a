package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class SalesforceAgentforceExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String agentId;
    /**
     * In seconds; used as both connect and socket timeout after multiplying by 1000.
     */
    public int networkTimeoutSec = 900;
}
