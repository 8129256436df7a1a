/*
 * Describes one Azure Foundry agent found by a scan, with the subscription, resource group,
 * project and Application Insights identifiers that the log fetcher reads. It converts itself into
 * an external agent configuration of type AZURE_FOUNDRY.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.AzureFoundryExternalAgentConfig;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UINullable;

/**
 * The ScanManaged fields hold values set by scans; agentName, projectResourceId and
 * applicationInsightsResourceId must be non-blank before logs can be fetched.
 */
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
    public String subscriptionDisplayName;
    @ScanManaged
    public String resourceGroupName;
    @ScanManaged
    public String foundryResourceName;
    @ScanManaged
    public String projectName;
    @ScanManaged
    public String projectResourceId;
    @ScanManaged
    public String applicationInsightsResourceId;
    @ScanManaged
    public String azureAgentObjectId;
    @ScanManaged
    public String azureAgentVersion;
    @ScanManaged
    public String agentName;
    /**
     * Defaults to UNKNOWN when the agent kind is not set.
     */
    @ScanManaged
    public AgentKind agentKind = AgentKind.UNKNOWN;
    @ScanManaged
    public String platformAgentKind;
    @ScanManaged
    public String agentDescription;

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        // The same type is returned whatever infra is passed in.
        return "AZURE_FOUNDRY";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        AzureFoundryExternalAgentConfig config = new AzureFoundryExternalAgentConfig();
        // The infra must be an AzureFoundryDamInfra, or this cast throws ClassCastException. The
        // agent version is copied from azureAgentVersion.
        config.connectionName = ((AzureFoundryDamInfra) infra).connectionName;
        config.foundryResourceName = foundryResourceName;
        config.projectName = projectName;
        config.agentName = agentName;
        config.agentVersion = azureAgentVersion;
        return config;
    }

    /**
     * Marked UINullable, so the UI may see no discovery issue recorded.
     */
    @ScanManaged
    @UINullable
    public LogFetchDisabledReason applicationInsightsDiscoveryIssue;
}
