/*
 * Holds nullable string fields for a Bedrock agent deployment on top of
 * PlatformDeclaredDeploymentMetadata: the agent's ARN, status and version, and its alias's name,
 * ARN, status and invocation state. It has no behaviour of its own.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredBedrockAgentDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {

    public static final String TYPE = "BEDROCK_AGENT";

    @Nullable
    @UINullable
    public String platformAgentArn;

    @Nullable
    @UINullable
    public String platformAgentStatus;

    @Nullable
    @UINullable
    public String platformAgentVersion;

    @Nullable
    @UINullable
    public String platformAliasName;

    @Nullable
    @UINullable
    public String platformAliasArn;

    @Nullable
    @UINullable
    public String platformAliasStatus;

    @Nullable
    @UINullable
    public String platformAliasInvocationState;

}
