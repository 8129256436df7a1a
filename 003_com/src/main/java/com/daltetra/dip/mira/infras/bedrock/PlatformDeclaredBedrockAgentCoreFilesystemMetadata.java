/*
 * One filesystem entry in the agent-core metadata list; the type has no nullable marking, while
 * the resource and mount path may be null.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class PlatformDeclaredBedrockAgentCoreFilesystemMetadata {
    public String platformFilesystemType;
    @Nullable @UINullable public String platformResourceArn;
    @Nullable @UINullable public String platformMountPath;
}
