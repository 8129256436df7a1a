/*
 * Describes a Snowflake agent that an infrastructure scan discovers, with its database, schema,
 * name and metadata kept as scan-managed fields. It turns itself into a Snowflake external agent
 * config by joining those location fields with the connection name of the infrastructure it
 * belongs to. The external agent type it reports is a fixed string.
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

    public static final String AGENT_TYPE_SNOWFLAKE_EXTERNAL = "EXT_AGENT";
    @ScanManaged
    public String snowflakeDatabase;
    @ScanManaged
    public String snowflakeSchema;
    @ScanManaged
    public String snowflakeName;
    @ScanManaged
    public String owner;
    @ScanManaged
    public String comment;
    @ScanManaged
    public Long createdOn;
    @UINullable
    @ScanManaged
    public @Nullable String defaultVersionName;

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        // The infra argument is not consulted, so every Snowflake agent reports the same type.
        return "SNOWFLAKE_AGENT";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        SnowflakeExternalAgentConfig config = new SnowflakeExternalAgentConfig();
        // The infra must be a SnowflakeMiraInfra. Any other infra type fails here with a
        // ClassCastException before the config is returned.
        config.connectionName = ((SnowflakeMiraInfra) infra).connectionName;
        // The database, schema and agent name come straight from the scanned fields, so a null
        // field stays null in the config.
        config.databaseName = this.snowflakeDatabase;
        config.schemaName = this.snowflakeSchema;
        config.agentName = this.snowflakeName;
        return config;
    }

}
