/*
 * Holds the connection, agent id, alias id and network timeout for a BEDROCK_AGENT configuration.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class BedrockAgentExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String agentId;
    public String agentAliasId;
    public int networkTimeoutSec;
}
