/*
 * Singleton metadata for the remote DSS agent type, tying its type string to its config class, a
 * default config and its executor.
 */
package com.daltetra.dip.agents.external;

public class RemoteDSSExternalAgentMeta
        extends ExternalAgentMeta<RemoteDSSExternalAgentConfig> {
    public static final String TYPE = "REMOTE_DSS_AGENT";
    public static final RemoteDSSExternalAgentMeta META = new RemoteDSSExternalAgentMeta();

    /**
     * A private constructor keeps META the only instance.
     */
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

    /**
     * Each call returns a fresh executor, which holds no state.
     */
    @Override
    protected ExternalAgentExecutor<RemoteDSSExternalAgentConfig> buildExecutor() {
        return new RemoteDSSExternalAgentExecutor();
    }
}
