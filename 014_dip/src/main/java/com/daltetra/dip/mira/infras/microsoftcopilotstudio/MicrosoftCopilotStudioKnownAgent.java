package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;

/**
 * Agent created by the infra scanner; manual add is disabled for this infra.
 */
public class MicrosoftCopilotStudioKnownAgent extends KnownAgent {

    /** Dataverse bot id; the scanner also uses it as {@link KnownAgent#id}. */
    @ScanManaged
    public String botId;
}
