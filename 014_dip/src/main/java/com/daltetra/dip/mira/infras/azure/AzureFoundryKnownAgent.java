/*
 * Describes one discovered Azure Foundry agent: where it sits in Azure, which Application Insights
 * resource holds its telemetry, and its logical name, version and kind. The execution log fetcher
 * reads applicationInsightsResourceId, projectResourceId and agentName to build its queries, and
 * toExternalAgentConfig copies the location and name fields into an external agent configuration.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.AzureFoundryExternalAgentConfig;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UINullable;

public class AzureFoundryKnownAgent extends KnownAgent {

    public static final String AGENT_TYPE_AZURE_FOUNDRY_HOSTED = "AZURE_FOUNDRY_HOSTED_AGENT";
    public static final String AGENT_TYPE_AZURE_FOUNDRY_CONTAINER_APP = "AZURE_FOUNDRY_CONTAINER_APP_AGENT";
    public static final String AGENT_TYPE_AZURE_FOUNDRY_PROMPT = "AZURE_FOUNDRY_PROMPT_AGENT";
    public static final String AGENT_TYPE_AZURE_FOUNDRY_WORKFLOW = "AZURE_FOUNDRY_WORKFLOW_AGENT";
    public static final String AGENT_TYPE_AZURE_FOUNDRY_UNKNOWN = "AZURE_FOUNDRY_UNKNOWN_AGENT";

    public enum AgentKind {
        PROMPT,
        WORKFLOW,
        HOSTED,
        CONTAINER_APP,
        UNKNOWN
    }

    @ScanManaged
    public String subscriptionId;

    @ScanManaged
    public String resourceGroupName;

    @ScanManaged
    public String foundryResourceName;

    @ScanManaged
    public String projectName;

    /**
     * Compared by the log fetcher with the microsoft.foundry.project.id property of each span.
     */
    @ScanManaged
    public String projectResourceId;

    /**
     * Resource the log fetcher queries; a blank value makes validateConfiguration reject the
     * agent.
     */
    @ScanManaged
    public String applicationInsightsResourceId;

    @ScanManaged
    @UINullable
    public LogFetchDisabledReason applicationInsightsDiscoveryIssue;

    @ScanManaged
    public String azureAgentObjectId;

    @ScanManaged
    public String azureAgentVersion;

    /**
     * Logical agent name, shared by all versions of one agent.
     */
    @ScanManaged
    public String agentName;

    /**
     * Starts as UNKNOWN when no kind is set.
     */
    @ScanManaged
    public AgentKind agentKind = AgentKind.UNKNOWN;

    /**
     * Raw Foundry agent kind.
     */
    @ScanManaged
    public String platformAgentKind;

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        // Same type string for every agent kind and every infra.
        return "AZURE_FOUNDRY";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        AzureFoundryExternalAgentConfig config = new AzureFoundryExternalAgentConfig();
        // Casts infra, so the method needs an AzureFoundryDamInfra and throws ClassCastException
        // for any other infra type. The agent's azureAgentVersion becomes agentVersion;
        // subscription, resource group and object id are not copied.
        config.connectionName = ((AzureFoundryDamInfra) infra).connectionName;
        config.foundryResourceName = this.foundryResourceName;
        config.projectName = this.projectName;
        config.agentName = this.agentName;
        config.agentVersion = this.azureAgentVersion;
        return config;
    }

}
