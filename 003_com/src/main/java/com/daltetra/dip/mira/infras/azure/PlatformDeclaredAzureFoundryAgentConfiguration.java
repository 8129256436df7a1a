package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

/**
 * Base class for Foundry agent configurations. It adds the RAI policy name, which may be null.
 */
public abstract class PlatformDeclaredAzureFoundryAgentConfiguration extends PlatformDeclaredAgentConfiguration {

    /** The name of the RAI policy used for this agent. */
    @UINullable
    @Nullable
    public String platformRaiPolicyName;
}
