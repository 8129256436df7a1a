/*
 * Extends the shared tool target with two optional strings, a target kind and a resource
 * reference, plus a constant TYPE string; nothing here checks or limits either field.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolTarget;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredBedrockToolTarget extends PlatformDeclaredToolTarget {

    public static final String TYPE = "BEDROCK";

    // Kind of target
    @Nullable @UINullable public String platformTargetType;

    // Identifier of the target resource
    @Nullable @UINullable public String platformTargetRef;
}
