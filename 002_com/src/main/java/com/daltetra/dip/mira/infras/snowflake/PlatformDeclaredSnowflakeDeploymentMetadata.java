/*
 * Extends the generic deployment metadata with three optional Snowflake fields (owner, creation
 * time and comment), each nullable both in Java and in the UI typing annotations.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.mira.MiraTimestampAdapter;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.j2ts.annotations.UINullable;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.annotations.JsonAdapter;

import javax.annotation.Nullable;

public class PlatformDeclaredSnowflakeDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {
    public static final String TYPE = "SNOWFLAKE";

    @Nullable
    @UINullable
    public String platformOwner;

    /**
     * Stored as a Long but read and written through MiraTimestampAdapter, and the UI type also
     * accepts a string, so a client may send either form.
     */
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType("string | number | null | undefined")
    @Nullable
    @UINullable
    public Long platformCreatedOn;

    @Nullable
    @UINullable
    public String platformComment;
}
