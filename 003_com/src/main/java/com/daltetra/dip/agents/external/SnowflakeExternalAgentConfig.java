/*
 * Names a Snowflake connection and the database, schema and agent to call; the timeout is in
 * seconds, default 900.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class SnowflakeExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String databaseName;
    public String schemaName;
    public String agentName;
    public int networkTimeoutSec = 900;
}
