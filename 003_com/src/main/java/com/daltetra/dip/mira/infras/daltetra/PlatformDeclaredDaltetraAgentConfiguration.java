/*
 * A platform-declared agent configuration of type DALTETRA that adds an optional saved model type
 * string, nullable in Java and in the UI model.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredDaltetraAgentConfiguration extends PlatformDeclaredAgentConfiguration {
    public static final String TYPE = "DALTETRA";

    @UINullable
    @Nullable
    public String platformSavedModelType;
}
