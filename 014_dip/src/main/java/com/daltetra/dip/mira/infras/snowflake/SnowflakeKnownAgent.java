/*
 * Describes a Snowflake agent found by scanning, identified by database, schema and name. It maps
 * those into an external agent config that takes its connection name from the owning infra.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.SnowflakeExternalAgentConfig;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

public class SnowflakeKnownAgent extends KnownAgent {
    /**
     * Written as the agent type on each interaction log row by the executions log fetcher.
     */
    public static final String AGENT_TYPE_SNOWFLAKE_EXTERNAL = "EXT_AGENT";
    @ScanManaged public String snowflakeDatabase;
    @ScanManaged public String snowflakeSchema;
    @ScanManaged public String snowflakeName;
    @UINullable @ScanManaged public @Nullable String defaultVersionName;

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        // The same type is returned whatever infra is passed.
        return "SNOWFLAKE_AGENT";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        SnowflakeExternalAgentConfig config = new SnowflakeExternalAgentConfig();
        // The cast requires a SnowflakeMiraInfra. Any other infra type throws ClassCastException.
        config.connectionName = ((SnowflakeMiraInfra) infra).connectionName;
        config.databaseName = snowflakeDatabase;
        config.schemaName = snowflakeSchema;
        config.agentName = snowflakeName;
        return config;
    }
}
