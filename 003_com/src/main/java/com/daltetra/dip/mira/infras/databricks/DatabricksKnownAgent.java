/*
 * Record of one Databricks agent found by the scanner, with fields marked ScanManaged that the
 * scanner fills according to the agent type. It can be turned into an external agent only for the
 * three Agent Bricks types. That conversion targets a DATABRICKS_ENDPOINT config built from the
 * infra's connection and this agent's endpoint name.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.DatabricksEndpointExternalAgentConfig;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UIData;

import java.util.List;

public class DatabricksKnownAgent extends KnownAgent {

    /**
     * These strings equal the enum constant names below.
     */
    public static final String AGENT_TYPE_DATABRICKS_AGENT_BRICKS = "AGENT_BRICKS";
    public static final String AGENT_TYPE_DATABRICKS_KNOWLEDGE_ASSISTANT = "AGENT_BRICKS_KNOWLEDGE_ASSISTANT";
    public static final String AGENT_TYPE_DATABRICKS_SUPERVISOR_AGENT = "AGENT_BRICKS_SUPERVISOR_AGENT";
    public static final String AGENT_TYPE_DATABRICKS_CUSTOM_SERVING_ENDPOINT = "CUSTOM_SERVING_ENDPOINT";
    public static final String AGENT_TYPE_DATABRICKS_APP = "APP";


    public enum DatabricksAgentType {
        AGENT_BRICKS,
        AGENT_BRICKS_KNOWLEDGE_ASSISTANT,
        AGENT_BRICKS_SUPERVISOR_AGENT,
        CUSTOM_SERVING_ENDPOINT,
        APP
    }

    /**
     * The entries are enum names, so toExternalAgentType checks the name of databricksAgentType
     * against this list. Custom serving endpoints and apps are left out.
     */
    @UIData
    public static final List<String> EXTERNAL_AGENT_COMPATIBLE_TYPES = List.of(
            DatabricksAgentType.AGENT_BRICKS.name(),
		    DatabricksAgentType.AGENT_BRICKS_KNOWLEDGE_ASSISTANT.name(),
		    DatabricksAgentType.AGENT_BRICKS_SUPERVISOR_AGENT.name()
    );

    @ScanManaged
    public DatabricksAgentType databricksAgentType;

    @ScanManaged
    public String endpointName;

    // Agent bricks supervisor agent
    @ScanManaged
    public String supervisorAgentId;

    // Agent bricks knowledge assistant
    @ScanManaged
    public String knowledgeAssistantId;

    // Agent bricks supervisor agent, knowledge assistant, custom serving endpoint, Databricks App
    @ScanManaged
    public String experimentId;

    // Databricks App
    @ScanManaged
    public String mlflowModelId;

    public enum ExperimentTrackingCollectionMethod {
        ACTIVE_COLLECTION,
        DELTA_SYNC
    }
    /**
     * The scanner sets this explicitly only for supervisor agents and knowledge assistants. Other
     * agents keep this default.
     */
    public ExperimentTrackingCollectionMethod experimentTrackingCollectionMethod = ExperimentTrackingCollectionMethod.ACTIVE_COLLECTION;

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        // A null agent type also falls to the exception branch.
        if (this.databricksAgentType != null && DatabricksKnownAgent.EXTERNAL_AGENT_COMPATIBLE_TYPES.contains(this.databricksAgentType.name())) {
            return "DATABRICKS_ENDPOINT";
        } else {
            throw new UnsupportedOperationException("Only Agent Bricks agents can be converted to an external agent");
        }
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        // A null databricksAgentType makes this switch throw NullPointerException, unlike the null
        // check in toExternalAgentType.
        switch (this.databricksAgentType) {
            case CUSTOM_SERVING_ENDPOINT -> throw new UnsupportedOperationException("CUSTOM_SERVING_ENDPOINT agent type is deprecated and cannot be converted to an external agent config");
            case APP -> throw new UnsupportedOperationException("APP agent type cannot be converted to an external agent config");
            case AGENT_BRICKS, AGENT_BRICKS_KNOWLEDGE_ASSISTANT, AGENT_BRICKS_SUPERVISOR_AGENT -> {
                DatabricksEndpointExternalAgentConfig config = new DatabricksEndpointExternalAgentConfig();
                // The cast requires a DatabricksMiraInfra. Any other infra type throws
                // ClassCastException here.
                config.connectionName = ((DatabricksMiraInfra) infra).connectionName;
                config.endpointName = this.endpointName;
                return config;
            }
            default -> throw new IncompatibleClassChangeError();
        }
    }

}
