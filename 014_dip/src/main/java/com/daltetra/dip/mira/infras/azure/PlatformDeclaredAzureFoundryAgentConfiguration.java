/*
 * Abstract Azure Foundry form of a platform-declared agent configuration. It adds an optional
 * platformRaiPolicyName and an optional subscription display name, and either may be null.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public abstract class PlatformDeclaredAzureFoundryAgentConfiguration extends PlatformDeclaredAgentConfiguration {
    @Nullable
    @UINullable
    public String platformRaiPolicyName;

    @Nullable
    @UINullable
    public String platformSubscriptionDisplayName;
}
