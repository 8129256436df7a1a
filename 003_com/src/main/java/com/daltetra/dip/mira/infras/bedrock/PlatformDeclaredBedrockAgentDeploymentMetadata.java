/*
 * Extends the shared deployment metadata with three optional alias strings, all nullable, and a
 * constant TYPE string that differs from the agent-core variant's.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredBedrockAgentDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {

    public static final String TYPE = "BEDROCK_AGENT";

    @Nullable @UINullable public String platformAliasArn;
    @Nullable @UINullable public String platformAliasStatus;
    @Nullable @UINullable public String platformAliasInvocationState;
}
