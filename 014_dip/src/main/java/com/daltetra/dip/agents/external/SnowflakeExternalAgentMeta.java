/*
 * Describes the Snowflake external agent type through one shared instance, META. It reports the
 * type key, makes blank configs and names the config class. It also builds a new executor on each
 * call, which does not take the connection or network settings it is given.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;

public class SnowflakeExternalAgentMeta extends ExternalAgentMeta<SnowflakeExternalAgentConfig> {

    public static final String TYPE = "SNOWFLAKE_AGENT";

    public static final SnowflakeExternalAgentMeta META = new SnowflakeExternalAgentMeta();

    private SnowflakeExternalAgentMeta() { /* singleton */ }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SnowflakeExternalAgentConfig createDefaultConfig() {
        return new SnowflakeExternalAgentConfig();
    }

    @Override
    protected Class<SnowflakeExternalAgentConfig> configClass() {
        return SnowflakeExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<SnowflakeExternalAgentConfig> buildExecutor(AbstractLLMConnection<?,?,?> connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        return new SnowflakeExternalAgentExecutor();
    }
}
