/*
 * Sends notifications for several kinds of events to a Teams incoming webhook as a JSON payload
 * posted over HTTP. Four IntegrationMeta constants each map an integration type string to a
 * TeamsIntegrationParams subclass and build a handler from it. The private constructor then
 * resolves the channel settings, either from a stored global channel or from the params' own
 * webhook fields. handleEvent picks a message builder by event class, substitutes variables into
 * the URL or the message, and passes the payload to sendNotification. sendNotification posts it
 * and retries with random backoff while the reply body reports throttling.
 */
package com.daltetra.dip.integrations.im;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.AbstractHttpIntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.integrations.IntegrationDirectUseEvent;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.notifications.DefaultEventMessageBuilder;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.ProjectEvent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dss.shadelib.com.google.common.base.MoreObjects;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class TeamsIntegrationHandler extends AbstractHttpIntegrationEventHandler {

    /**
     * Used only by the project-event branch of handleEvent, to resolve ${...} placeholders in the
     * webhook URL from project variables. It is filled by the autowire call in the constructor.
     */
    @Autowired
    private BackendVariablesService backendVariablesService;

    /**
     * Decides the payload shape in buildTeamsNotificationJson: WORKFLOWS gives an Adaptive Card
     * attachment, while OFFICE365 or null gives a MessageCard.
     */
    public enum TeamsWebhookType {
        OFFICE365,
        WORKFLOWS
    }

    /**
     * Resolved channel settings read by every send; useProxy is inherited from
     * HTTPChannelConfiguration.
     */
    public static class TeamsChannelParams extends HTTPChannelConfiguration {
        public String webhookUrl;
        public TeamsWebhookType webhookType = TeamsWebhookType.OFFICE365;
    }

    /**
     * Describes the global channel type; its associated integration type is the same string that
     * SCENARIO_META returns.
     */
    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return TeamsChannelParams.class;
        }

        @Override
        public String getType() {
            return "msft-teams";
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "msft-teams-scenario";
        }
    };

    /**
     * Each of the four metas pairs a type string with one params subclass and builds the handler
     * from that same subclass. handleEvent's casts rely on that pairing.
     */
    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "msft-teams-scenario";
        }
        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return TeamsIntegrationParams.TeamsScenarioIntegrationParams.class;
        }
        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new TeamsIntegrationHandler(authCtx, messaging.getConfigurationAs(TeamsIntegrationParams.TeamsScenarioIntegrationParams.class), permissionCheckContext);
        }
        // Leaves the configuration as given, unlike the other three metas, which call
        // encryptFields.
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
        }
    };

    public static final IntegrationMeta PROJECT_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "msft-teams-project";
        }
        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return TeamsIntegrationParams.TeamsProjectIntegrationParams.class;
        }
        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new TeamsIntegrationHandler(authCtx, messaging.getConfigurationAs(TeamsIntegrationParams.TeamsProjectIntegrationParams.class), permissionCheckContext);
        }
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
            final TeamsIntegrationParams.TeamsProjectIntegrationParams params = configuration.getConfigurationAs(TeamsIntegrationParams.TeamsProjectIntegrationParams.class);
            params.encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    public static final IntegrationMeta DIRECT_USE_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "msft-teams-direct";
        }
        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return TeamsIntegrationParams.TeamsFreeFormIntegrationParams.class;
        }
        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new TeamsIntegrationHandler(authCtx, messaging.getConfigurationAs(TeamsIntegrationParams.TeamsFreeFormIntegrationParams.class), permissionCheckContext);
        }
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
            final TeamsIntegrationParams.TeamsFreeFormIntegrationParams params = configuration.getConfigurationAs(TeamsIntegrationParams.TeamsFreeFormIntegrationParams.class);
            params.encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    public static final IntegrationMeta UNIFIED_MONITORING_ALERTING_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "msft-teams-unified-monitoring-alerting";
        }
        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return TeamsIntegrationParams.TeamsUnifiedMonitoringIntegrationParams.class;
        }
        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new TeamsIntegrationHandler(authCtx, messaging.getConfigurationAs(TeamsIntegrationParams.TeamsUnifiedMonitoringIntegrationParams.class), permissionCheckContext);
        }
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
            final TeamsIntegrationParams.TeamsUnifiedMonitoringIntegrationParams params = configuration.getConfigurationAs(TeamsIntegrationParams.TeamsUnifiedMonitoringIntegrationParams.class);
            params.encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    /**
     * Kept as the base type and cast to the concrete subclass in each builder; a mismatched
     * subclass raises ClassCastException.
     */
    private final TeamsIntegrationParams params;
    /**
     * Single source for the URL, webhook type and proxy flag, whichever branch of the constructor
     * filled it.
     */
    private final TeamsChannelParams channelParams;

    @Autowired private TransactionService transactionService;
    @Autowired private IntegrationChannelsDAO channelsDao;
    @Autowired private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    private TeamsIntegrationHandler(AuthCtx authCtx, TeamsIntegrationParams params, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
        // Must run first: transactionService, channelsDao and the permission service are null
        // until autowired, and the global-channel branch uses them at once.
        SpringUtils.getInstance().autowire(this);
        this.params = params;
        if (params.useGlobalChannel()) {
            IntegrationChannel channel;
            // The read transaction covers only the channel lookup and is closed before the
            // permission check and the config read.
            try (Transaction ignored = transactionService.beginRead()) {
                channel = channelsDao.getMandatory(params.channelId);
            }
            // The permission check runs only when the caller's context requests it, so callers
            // decide whether channel use is enforced.
            if (permissionCheckContext.checkCanUseIntegrationChannel) {
                integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
            }
            this.channelParams = (TeamsChannelParams) channel.getConfigurationAs(TeamsChannelParams.class);
        } else {
            // Copies the per-integration fields into a fresh channel object so the rest of the
            // class reads one shape.
            this.channelParams = new TeamsChannelParams();
            this.channelParams.useProxy = params.useProxy;
            this.channelParams.webhookUrl = params.webhookUrl;
            this.channelParams.webhookType = params.webhookType;
        }
    }

    /**
     * Branches are tested in order and the first match wins; any event that is not direct-use,
     * scenario or alert falls to the project branch.
     */
    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        if (event instanceof IntegrationDirectUseEvent) {
            final IntegrationDirectUseEvent directUseEvent = (IntegrationDirectUseEvent) event;
            TeamsIntegrationParams.TeamsFreeFormIntegrationParams directParams = (TeamsIntegrationParams.TeamsFreeFormIntegrationParams) params;
            StringSubstitutor substitutor = new StringSubstitutor(directUseEvent.lookup);
            // The webhook URL is itself a template here. Its ${...} keys are resolved from the
            // event's lookup before posting.
            sendNotification(substitutor.replace(channelParams.webhookUrl), channelParams.useProxy, buildDirectUseMessageCard(directUseEvent, directParams, channelParams.webhookType));
        } else if (event instanceof ScenarioReportEvent) {
            final ScenarioReportEvent reportEvent = (ScenarioReportEvent) event;
            final String webhookUrl = new StringSubstitutor(reportEvent.lookup).replace(channelParams.webhookUrl);
            sendNotification(webhookUrl, channelParams.useProxy, buildScenarioMessageCard(reportEvent, channelParams.webhookType));
        } else if (event instanceof UnifiedMonitoringAlertEvent) {
            final UnifiedMonitoringAlertEvent umevent = (UnifiedMonitoringAlertEvent) event;
            final StringSubstitutor substitutor = new StringSubstitutor(umevent.lookup);
            final TeamsIntegrationParams.TeamsUnifiedMonitoringIntegrationParams umparams = (TeamsIntegrationParams.TeamsUnifiedMonitoringIntegrationParams) params;
            // Only the alert message template is substituted; the stored webhook URL is posted
            // as-is.
            sendNotification(channelParams.webhookUrl, channelParams.useProxy, buildTeamsNotificationJson(substitutor.replace(umparams.message), channelParams.webhookType));
        } else {
            String webhookUrl = null;
            // Project variables are loaded only when the URL contains "${". For example, a URL
            // ending in ${hookPath} with project variable hookPath=abc ends in abc after replace.
            if ((event instanceof ProjectEvent) && channelParams.webhookUrl != null && channelParams.webhookUrl.contains("${")) {
                final String projectKey = ((ProjectEvent) event).getProjectKey();
                final StringSubstitutor substitutor = new StringSubstitutor(backendVariablesService.getForProject(projectKey).getAllVariables());
                webhookUrl = substitutor.replace(channelParams.webhookUrl);
            } else {
                webhookUrl = channelParams.webhookUrl;
            }
            // A null card from buildProjectMessageCard means the event was filtered out, and
            // sendNotification then returns without posting.
            sendNotification(webhookUrl, channelParams.useProxy, buildProjectMessageCard(event, channelParams.webhookType));
        }
    }

    /**
     * Returns null when the selection rejects the event. Otherwise the text is built with Teams
     * markdown, and markdownify then rewrites any leftover HTML links and breaks.
     */
    private String buildProjectMessageCard(DSSEvent event, TeamsWebhookType webhookType) {
        final TeamsIntegrationParams.TeamsProjectIntegrationParams projectParams = (TeamsIntegrationParams.TeamsProjectIntegrationParams) params;
        if (projectParams.selection.shouldSend(event)) {
            String message = new DefaultEventMessageBuilder().build(event, Markup.TEAMS_MARKDOWN);
            return buildTeamsNotificationJson(markdownify(message), webhookType);
        } else {
            return null;
        }
    }
    private String buildScenarioMessageCard(ScenarioReportEvent event, TeamsWebhookType webhookType) {
        TeamsIntegrationParams.TeamsScenarioIntegrationParams scenarioParams = (TeamsIntegrationParams.TeamsScenarioIntegrationParams) params;
        // Picks the default template by webhook type. The two texts differ only in how the outcome
        // symbols are written: character references for OFFICE365, escaped Unicode characters for
        // WORKFLOWS.
        String defaultTemplate = webhookType == TeamsWebhookType.WORKFLOWS
            ? "${if(outcome == 'SUCCESS', '\u2705', '')}${if(outcome == 'FAILED', '\ud83d\udd34', '')}${if(outcome == 'WARNING', '\ud83d\udd36', '')}${if(outcome == '' || outcome == 'N/A', '\ud83d\udd14', '')} DSS Scenario [${scenarioName}](${scenarioRunURL}) triggered by ${triggerName}: **${outcome}**"
            : DEFAULT_SCENARIO_MESSAGE_OFFICE365;
        // A null or blank custom message falls back to the default. The trim lets the brace test
        // below see a JSON body even when it has surrounding whitespace.
        String messageTemplate = StringUtils.defaultIfBlank(scenarioParams.message, defaultTemplate).trim();

        String message = (new StringSubstitutor(event.lookup)).replace(messageTemplate);
        // Text that both starts with "{" and ends with "}" is sent untouched as the whole payload,
        // for example a full card JSON; any other text is wrapped in a card.
        if (message.startsWith("{") && message.endsWith("}")) {
            // Already JSON, forward as-is
            return message;
        } else {
            return buildTeamsNotificationJson(message, webhookType);
        }
    }
    private String buildDirectUseMessageCard(IntegrationDirectUseEvent event, TeamsIntegrationParams.TeamsFreeFormIntegrationParams directParams, TeamsWebhookType webhookType) {
        final StringSubstitutor substitutor = new StringSubstitutor(event.lookup);
        // A null template becomes "${message}", so the lookup's own message value is sent. An
        // empty string is kept as is, since only null is replaced.
        String message = (String) MoreObjects.firstNonNull(directParams.message, "${message}");
        message = substitutor.replace(message);
        // There is no trim here, so leading or trailing whitespace makes a JSON body get wrapped
        // as text.
        if (message.startsWith("{") && message.endsWith("}")) {
            // Already JSON, forward as-is
            return message;
        } else {
            return buildTeamsNotificationJson(message, webhookType);
        }
    }

    /**
     * Posts with no authentication. Rejected status codes fail at once, and throttling notices in
     * the body are retried.
     */
    private void sendNotification(String webhookUrl, boolean useProxy, String json) throws IOException, InterruptedException {
        // This check comes before URL validation, so a filtered-out event never fails on a blank
        // URL.
        if (json == null)
            return;

        logger.info("Sending notification to Teams:" + json);

        if (StringUtils.isBlank(webhookUrl)) {
            throw new IllegalArgumentException("WebHook URL is empty");
        }

        int retryCount = 0;
        while (true) {
            RequestResponse response = postJsonRequest(webhookUrl, useProxy, json, NO_AUTH);
            // A non-success HTTP status throws immediately, without retrying.
            if (!response.isSuccess()) {
                throw new IOException(String.format("API call to post message on Teams failed %d: %s", response.statusCode, response.statusReason));
            }
            // Throttling is detected from the text of a successful response's body, not from the
            // status code.
            if (response.content.contains("Microsoft Teams endpoint returned HTTP error 429")) {
                // With this bound, retryCount values 0 to 5 each lead to a sleep, and the seventh
                // throttled reply throws with count 6, so there are at most seven posts.
                if (retryCount > 5) {
                    throw new IOException(String.format("API call to post message on Teams failed (retried %d times - giving up) %d: %s - %s", retryCount, response.statusCode, response.statusReason, response.content));
                }
                // The wait is a random whole number of seconds from 0 to 2^retryCount minus 1; for
                // example, retryCount 3 gives 0 to 7 seconds, and a zero wait retries at once.
                int sleepTime = new Random().nextInt(1 << retryCount);
                logger.info(String.format("Microsoft Teams webhook rejected our request for throttling reason. Will try again in %d seconds", sleepTime));
                // The long literal makes the multiplication produce a long millisecond value for
                // Thread.sleep.
                Thread.sleep(sleepTime * 1000l);
                retryCount++;
            } else {
                logger.info(String.format("Microsoft Teams webhook responded %d (%s): %s", response.statusCode, response.statusReason, response.content));
                break;
            }
        }
    }

    /**
     * Example: <a href="u">run</a><br/>a_b becomes [run](u), a newline, then a\_b. Underscores are
     * escaped so markdown does not read them as emphasis.
     */
    private static String markdownify(String msg) {
        return msg
            .replaceAll("<a\\s(?!</a)href=\"([^\"]*)\"\\s*>([^<]*)</a\\s*>", "[$2]($1)")
            .replaceAll("<br\\s*/>", "\n")
            .replaceAll("_", "\\\\_");
    }

    /**
     * A null type also takes the MessageCard branch, so params that never set a type still get a
     * valid payload.
     */
    private static String buildTeamsNotificationJson(String message, TeamsWebhookType webhookType) {
        if (webhookType != null && webhookType != TeamsWebhookType.OFFICE365) {
            JsonObject payload = new JsonObject();
            JsonArray attachments = new JsonArray();
            payload.add("attachments", attachments);
            JsonObject attachment = new JsonObject();
            attachments.add(attachment);
            // Builds attachments[0].content as an Adaptive Card whose body holds one wrapping
            // TextBlock with the message.
            attachment.addProperty("contentType", "application/json");

            JsonObject content = new JsonObject();
            attachment.add("content", content);
            content.addProperty("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
            content.addProperty("type", "AdaptiveCard");
            content.addProperty("version", "1.0");

            JsonArray body = new JsonArray();
            content.add("body", body);
            JsonObject item = new JsonObject();
            body.add(item);
            item.addProperty("type", "TextBlock");
            item.addProperty("text", message);
            item.addProperty("wrap", true);

            return JSON.json(payload);
        } else {
            // Flat MessageCard with a fixed theme colour and the message as its text.
            JsonObject payload = new JsonObject();
            payload.addProperty("@type", "MessageCard");
            payload.addProperty("@context", "https://schema.org/extensions");
            payload.addProperty("themeColor", "50C0AB");
            payload.addProperty("text", message);
            return JSON.json(payload);
        }
    }

    /**
     * Reduces a message to a short one-line summary. Example: "see <a href="x">run</a><br/>done"
     * strips to "see run" plus a newline and "done", and keeps "see run". An empty message yields
     * "", since split returns one empty element.
     */
    @VisibleForTesting
    static String summarize(String msg) {
        String stripped = msg.replaceAll("<a\\s(?!</a)href=\"([^\"]*)\"\\s*>([^<]*)</a\\s*>", "$2").replaceAll("<br\\s*/>", "\n");
        String firstLine = stripped.split("\n")[0];
        return ellipses(firstLine);
    }

    /**
     * A null message gives "". At 40 or more characters, the result is the first 37 plus "...",
     * exactly 40. A 45-character input becomes 40 characters, while a 39-character input is
     * returned unchanged.
     */
    private static String ellipses(String message) {
        if (message == null) {
            return "";
        } else {
            if (message.length() >= 40) {
                return message.substring(0, 37) + "...";
            } else {
                return message;
            }
        }
    }

    /**
     * Default scenario template for OFFICE365 webhooks, chosen in buildScenarioMessageCard when no
     * custom message is set.
     */
    private final static String DEFAULT_SCENARIO_MESSAGE_OFFICE365 = "${if(outcome == 'SUCCESS', '&#x2705;', '')}${if(outcome == 'FAILED', '&#x1F534;', '')}${if(outcome == 'WARNING', '&#x1F536;', '')}${if(outcome == '' || outcome == 'N/A', '&#x1F514;', '')} DSS Scenario [${scenarioName}](${scenarioRunURL}) triggered by ${triggerName}: **${outcome}**";
    private final static String DEFAULT_SCENARIO_MESSAGE_WORKFLOWS = "${if(outcome == 'SUCCESS', '\u2705', '')}${if(outcome == 'FAILED', '\ud83d\udd34', '')}${if(outcome == 'WARNING', '\ud83d\udd36', '')}${if(outcome == '' || outcome == 'N/A', '\ud83d\udd14', '')} DSS Scenario [${scenarioName}](${scenarioRunURL}) triggered by ${triggerName}: **${outcome}**";


    /**
     * All send, retry and response logging goes to this named logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.sender.teams");
}
