/*
 * Registers the Snowflake agent type through one shared instance, reachable only via META because
 * the constructor is private. It reports the type key SNOWFLAKE_AGENT, creates a blank
 * SnowflakeExternalAgentConfig as the default, exposes that config class, and builds a
 * SnowflakeExternalAgentExecutor to run queries.
 */
package com.daltetra.dip.agents.external;

public class SnowflakeExternalAgentMeta extends ExternalAgentMeta<SnowflakeExternalAgentConfig> {

    public static final String TYPE = "SNOWFLAKE_AGENT";
    public static final SnowflakeExternalAgentMeta META = new SnowflakeExternalAgentMeta();

    private SnowflakeExternalAgentMeta() {
    }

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
    protected ExternalAgentExecutor<SnowflakeExternalAgentConfig> buildExecutor() {
        return new SnowflakeExternalAgentExecutor();
    }
}
