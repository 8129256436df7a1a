/*
 * Holds the settings a prompt-kind Foundry agent reports: tool choice, an instructions
 * fingerprint, reasoning options, sampling values, response format and structured input names.
 * Every scalar is nullable, and the boxed Doubles keep an unset temperature or top-p distinct from
 * zero. The name list starts empty.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PlatformDeclaredAzureFoundryPromptAgentConfiguration extends PlatformDeclaredAzureFoundryAgentConfiguration {

    public static final String TYPE = "AZURE_FOUNDRY_PROMPT";

    @Nullable @UINullable public String platformToolChoice;
    @Nullable @UINullable public String platformInstructionsFingerprint;
    @Nullable @UINullable public String platformReasoningEffort;
    @Nullable @UINullable public String platformReasoningSummary;
    @Nullable @UINullable public Double platformTemperature;
    @Nullable @UINullable public Double platformTopP;
    @Nullable @UINullable public String platformResponseFormat;
    public List<String> platformStructuredInputNames = new ArrayList<>();
}
