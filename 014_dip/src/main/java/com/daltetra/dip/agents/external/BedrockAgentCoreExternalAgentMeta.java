/*
 * Describes the BEDROCK_AGENT_CORE external agent type through one shared instance: its type key,
 * which matches the PolyJSON mapping, its config class, a default config, and an executor built
 * from the given connection and network settings.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;

public class BedrockAgentCoreExternalAgentMeta extends ExternalAgentMeta<BedrockAgentCoreExternalAgentConfig> {
    public static final String TYPE = "BEDROCK_AGENT_CORE";
    public static final BedrockAgentCoreExternalAgentMeta META = new BedrockAgentCoreExternalAgentMeta();

    /**
     * The private constructor keeps META the only instance.
     */
    private BedrockAgentCoreExternalAgentMeta() {
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public BedrockAgentCoreExternalAgentConfig createDefaultConfig() {
        return new BedrockAgentCoreExternalAgentConfig();
    }

    @Override
    protected Class<BedrockAgentCoreExternalAgentConfig> configClass() {
        return BedrockAgentCoreExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<BedrockAgentCoreExternalAgentConfig> buildExecutor(
            AbstractLLMConnection<?, ?, ?> connection,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        // The connection is cast to BedrockAgentsConnection, so any other connection type fails
        // here with ClassCastException.
        return new BedrockAgentCoreExternalAgentExecutor((BedrockAgentsConnection) connection, networkSettings);
    }
}
