/*
 * Holds the connection, Foundry resource, project, agent name and optional agent version that the
 * Azure Foundry executor reads.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class AzureFoundryExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String foundryResourceName;
    public String projectName;
    public String agentName;
    public String agentVersion;
}
