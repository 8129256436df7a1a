/*
 * Snowflake variant of the platform-declared tool target. It adds an optional target type and
 * target reference string under the SNOWFLAKE type key.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolTarget;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredSnowflakeToolTarget extends PlatformDeclaredToolTarget {

	public static final String TYPE = "SNOWFLAKE";

    @Nullable
    @UINullable
    public String platformTargetType;

    @Nullable
    @UINullable
    public String platformTargetRef;
}
