/*
 * Snowflake variant of the platform-declared agent configuration. It adds an optional database
 * name and schema name and carries the SNOWFLAKE type key.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredSnowflakeAgentConfiguration extends PlatformDeclaredAgentConfiguration {

	public static final String TYPE = "SNOWFLAKE";

    @Nullable
    @UINullable
    public String platformDatabaseName;

    @Nullable
    @UINullable
    public String platformSchemaName;
}
