/*
 * Describes the remote DSS agent type through the singleton META, reporting REMOTE_DSS_AGENT. It
 * creates empty default configs and a new executor for each query, ignoring the passed connection
 * and network settings because the executor looks up its own connection from the config.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;

public class RemoteDSSExternalAgentMeta extends ExternalAgentMeta<RemoteDSSExternalAgentConfig> {
    public static final String TYPE = "REMOTE_DSS_AGENT";
    public static final RemoteDSSExternalAgentMeta META = new RemoteDSSExternalAgentMeta();

    private RemoteDSSExternalAgentMeta() {}

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public RemoteDSSExternalAgentConfig createDefaultConfig() {
        return new RemoteDSSExternalAgentConfig();
    }

    @Override
    protected Class<RemoteDSSExternalAgentConfig> configClass() {
        return RemoteDSSExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<RemoteDSSExternalAgentConfig> buildExecutor(
            AbstractLLMConnection<?, ?, ?> connection,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        return new RemoteDSSExternalAgentExecutor();
    }
}
