/*
 * Describes a tool target as Foundry reports it, as a target type string and a reference, either
 * of which may be null.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolTarget;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredAzureFoundryToolTarget extends PlatformDeclaredToolTarget {

    public static final String TYPE = "AZURE_FOUNDRY";

    @Nullable @UINullable public String platformTargetType;
    @Nullable @UINullable public String platformTargetRef;
}
