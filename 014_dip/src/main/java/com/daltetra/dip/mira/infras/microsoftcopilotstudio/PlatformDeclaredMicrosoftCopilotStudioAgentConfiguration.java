package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

/**
 * Bot configuration read from its Dataverse record by the infra scanner. TYPE equals the
 * AGENT_TYPE value the fetcher writes on each row.
 */
public class PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration extends PlatformDeclaredAgentConfiguration {

    public static final String TYPE = "MICROSOFT_COPILOT_STUDIO";

    /**
     * Bot lifecycle status: the formatted {@code statuscode} label, else the formatted
     * {@code statecode} label.
     */
    @Nullable
    @UINullable
    public String status;
}
