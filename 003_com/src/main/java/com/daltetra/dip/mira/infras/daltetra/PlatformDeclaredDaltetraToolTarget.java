/*
 * A platform-declared tool target of type DALTETRA that names a project key, saved model id, tool
 * id and target type on the platform; each may be null.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolTarget;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredDaltetraToolTarget extends PlatformDeclaredToolTarget {
    public static final String TYPE = "DALTETRA";

    @UINullable
    @Nullable
    public String platformProjectKey;

    @UINullable
    @Nullable
    public String platformSavedModelId;

    @UINullable
    @Nullable
    public String platformToolId;

    @UINullable
    @Nullable
    public String platformTargetType;
}
