/*
 * Snowflake variant of the platform-declared deployment metadata. It adds an optional owner,
 * comment and creation time, with the time held as a Long, alongside the SNOWFLAKE type key.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredSnowflakeDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {

	public static final String TYPE = "SNOWFLAKE";

    @Nullable
    @UINullable
    public String platformOwner;

    @Nullable
    @UINullable
    public Long platformCreatedOn;

    @Nullable
    @UINullable
    public String platformComment;
}
