/*
 * Holds the settings common to every Teams integration kind, plus one subclass per kind; each
 * subclass is paired with one IntegrationMeta in TeamsIntegrationHandler.
 */
package com.daltetra.dip.integrations.im;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.integrations.ChannelizableIntegrationParams;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public abstract class TeamsIntegrationParams extends ChannelizableIntegrationParams implements IntegrationParams {
    /**
     * Used only when no global channel is selected, in which case it is copied into the handler's
     * channel settings.
     */
    public String webhookUrl;
    public TeamsIntegrationHandler.TeamsWebhookType webhookType = TeamsIntegrationHandler.TeamsWebhookType.OFFICE365;
    /**
     * Proxy use is on unless the configuration turns it off.
     */
    public boolean useProxy = true;

    public static class TeamsProjectIntegrationParams extends TeamsIntegrationParams {
        /**
         * Filter tested by buildProjectMessageCard; rejected events are not sent.
         */
        public SerializedProject.MessagingLikeProjectIntegrationSelection selection = new SerializedProject.MessagingLikeProjectIntegrationSelection();
    }

    public static class TeamsScenarioIntegrationParams extends TeamsIntegrationParams {
        /**
         * Template text; when it is null or blank, the default for the webhook type is used.
         */
        public String message;
    }

    public static class TeamsFreeFormIntegrationParams extends TeamsIntegrationParams {
        public String message;
    }

    public static class TeamsUnifiedMonitoringIntegrationParams extends TeamsIntegrationParams {
        public String message;
    }
}
