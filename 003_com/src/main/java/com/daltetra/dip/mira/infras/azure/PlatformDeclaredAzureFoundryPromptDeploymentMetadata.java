/*
 * Records the deployment a prompt-kind Foundry agent runs on: its reference, name and provisioning
 * state, plus the model name, version and format. All six fields are nullable strings, so any of
 * them may be absent.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredAzureFoundryPromptDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {

    public static final String TYPE = "AZURE_FOUNDRY_PROMPT";

    @Nullable @UINullable public String platformDeploymentRef;
    @Nullable @UINullable public String platformDeploymentName;
    @Nullable @UINullable public String platformProvisioningState;
    @Nullable @UINullable public String platformModelName;
    @Nullable @UINullable public String platformModelVersion;
    @Nullable @UINullable public String platformModelFormat;
}
