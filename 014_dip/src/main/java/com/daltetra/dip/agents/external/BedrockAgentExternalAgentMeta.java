/*
 * Singleton metadata for the "BEDROCK_AGENT" external agent type: it supplies the config class and
 * an empty default config, and builds a BedrockAgentExternalAgentExecutor for a given connection
 * and its network settings.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;

public class BedrockAgentExternalAgentMeta extends ExternalAgentMeta<BedrockAgentExternalAgentConfig> {

    public static final String TYPE = "BEDROCK_AGENT";
    public static final BedrockAgentExternalAgentMeta META = new BedrockAgentExternalAgentMeta();

    /**
     * Private so that META stays the only instance.
     */
    private BedrockAgentExternalAgentMeta() {}

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public BedrockAgentExternalAgentConfig createDefaultConfig() {
        return new BedrockAgentExternalAgentConfig();
    }

    @Override
    protected Class<BedrockAgentExternalAgentConfig> configClass() {
        return BedrockAgentExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<BedrockAgentExternalAgentConfig> buildExecutor(AbstractLLMConnection<?, ?, ?> connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        // The cast throws ClassCastException if the connection is not a BedrockAgentsConnection.
        return new BedrockAgentExternalAgentExecutor((BedrockAgentsConnection) connection, networkSettings);
    }
}
