/*
 * Sends notifications to Slack for direct-use messages, scenario reports, unified monitoring
 * alerts and project events. Static meta constants register each integration type, build a handler
 * from the stored configuration, and encrypt secrets before saving. The constructor takes
 * connection settings either from a shared global channel or from the integration's own fields,
 * then decrypts the authorization token. handleEvent chooses the message fields by event type and
 * fills placeholders, and every path ends in a SlackRequest. send then posts that request either
 * as JSON to a webhook URL or as form parameters to the chat.postMessage API.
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
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.MoreObjects;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class SlackIntegrationHandler extends AbstractHttpIntegrationEventHandler {
    /**
     * send(SlackRequest) handles only WEBHOOK and API; BLOCK, null or any other value ends in
     * IllegalArgumentException("Mode not defined").
     */
    public enum SlackMode {WEBHOOK, API, BLOCK}

    /**
     * Only BLOCK_KIT_API makes a request carry the blocks payload; any other value, null included,
     * sends the plain text message.
     */
    public enum SlackMessageMode {TEXT_MESSAGE, BLOCK_KIT_API}

    /**
     * Connection settings, either stored on a global channel or built in the constructor from the
     * integration's own fields; useProxy comes from the HTTP configuration base class.
     */
    public static class SlackChannelParams extends AbstractHttpIntegrationEventHandler.HTTPChannelConfiguration {
        /**
         * Defaults to API, so a configuration that omits mode posts through chat.postMessage.
         */
        public SlackMode mode = SlackMode.API;
        public String webhookUrl;
        public String authorizationToken;
        public String channel;

        @Override
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
            // Only the token goes through the crypto service here and webhookUrl is left
            // unchanged, serving only to describe the secret context; the constructor builds the
            // same "slack" handler name and field label for decryption, so the two must stay in
            // step.
            authorizationToken =
                cryptoService.encryptIfNotEncryptedOrEmpty(
                    DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx)
                        .httpEventHandler("slack", webhookUrl)
                        .field("Authorization token")
                        .build(),
                    authorizationToken);
        }
    };

    /**
     * Describes the reusable channel type "slack", whose stored configuration deserializes into
     * SlackChannelParams and which is tied to the "slack-scenario" integration type.
     */
    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return SlackChannelParams.class;
        }

        @Override
        public String getType() {
            return "slack";
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "slack-scenario";
        }
    };

    /**
     * The four IntegrationMeta constants differ only in type string and configuration class; all
     * build the same handler class, which picks its behaviour per event from the runtime params
     * subclass.
     */
    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "slack-scenario";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return AbstractSlackIntegrationParams.SlackScenarioIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(
                AuthCtx authCtx,
                IntegrationHook messaging,
                PermissionCheckContext permissionCheckContext)
                throws IOException, DKUSecurityException {
            // The configuration is read through the abstract params type; handleEvent later casts
            // it to the concrete subclass that matches the incoming event.
            return new SlackIntegrationHandler(authCtx, messaging
                    .getConfigurationAs(AbstractSlackIntegrationParams.class), permissionCheckContext);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                                   PasswordEncryptionService symetricCryptoService,
                                   GeneralSettingsDAO.SecuritySettings security) {
            // Runs before the hook is persisted so the integration's secrets are stored encrypted;
            // the constructor decrypts the token it ends up using.
            configuration.getConfigurationAs(AbstractSlackIntegrationParams.class).encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    /**
     * Project integrations receive arbitrary events that the params' selection filters before
     * anything is sent.
     */
    public static final IntegrationMeta PROJECT_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "slack-project";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return AbstractSlackIntegrationParams.SlackProjectIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(
                AuthCtx authCtx,
                IntegrationHook messaging,
                PermissionCheckContext permissionCheckContext)
                throws IOException, DKUSecurityException {
            return new SlackIntegrationHandler(authCtx,
                    messaging.getConfigurationAs(AbstractSlackIntegrationParams.class),
                    permissionCheckContext);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                                   PasswordEncryptionService symetricCryptoService,
                                   GeneralSettingsDAO.SecuritySettings security) {
            configuration.getConfigurationAs(AbstractSlackIntegrationParams.class).encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    /**
     * Free-form params are the only ones with a default message template and placeholder
     * substitution on connection fields as well.
     */
    public static final IntegrationMeta DIRECT_USE_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "slack-direct";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return AbstractSlackIntegrationParams.SlackFreeFormIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(
                AuthCtx authCtx,
                IntegrationHook messaging,
                PermissionCheckContext permissionCheckContext)
                throws IOException, DKUSecurityException {
            return new SlackIntegrationHandler(authCtx, messaging
                    .getConfigurationAs(AbstractSlackIntegrationParams.class), permissionCheckContext);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                                   PasswordEncryptionService symetricCryptoService,
                                   GeneralSettingsDAO.SecuritySettings security) {
            configuration.getConfigurationAs(AbstractSlackIntegrationParams.class).encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    /**
     * Alerting integrations format their message from the UnifiedMonitoringAlertEvent lookup.
     */
    public static final IntegrationMeta UNIFIED_MONITORING_ALERTING_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "slack-unified-monitoring-alerting";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return AbstractSlackIntegrationParams.SlackUnifiedMonitoringAlertingIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(
                AuthCtx authCtx,
                IntegrationHook messaging,
                PermissionCheckContext permissionCheckContext)
                throws IOException, DKUSecurityException {
            return new SlackIntegrationHandler(authCtx, messaging
                    .getConfigurationAs(AbstractSlackIntegrationParams.class), permissionCheckContext);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration,
                                   PasswordEncryptionService symetricCryptoService,
                                   GeneralSettingsDAO.SecuritySettings security) {
            configuration.getConfigurationAs(AbstractSlackIntegrationParams.class).encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    // Integration parameters as the user sees them
    private final AbstractSlackIntegrationParams params;

    // channel parameters, taken from the global channel or from the integration parameters
	private final SlackChannelParams channelParams;

    /**
     * These fields are filled by the autowire call at the top of the constructor; they stay null
     * until that call runs.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private IntegrationChannelsDAO channelsDao;
    @Autowired private PasswordEncryptionService cryptoService;
    @Autowired private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    public SlackIntegrationHandler(AuthCtx authCtx, AbstractSlackIntegrationParams params,
                                   IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
        // Must run first, because the global-channel branch below uses transactionService,
        // channelsDao and the permissions service.
        SpringUtils.getInstance().autowire(this);
        this.params = params;

        if (params.useGlobalChannel()) {
            IntegrationChannel channel;
            // The read transaction covers only the lookup; try-with-resources closes it before the
            // permission check and the decryption.
            try (Transaction t = transactionService.beginRead()) {
                channel = channelsDao.getMandatory(params.channelId);
            }
            // The check runs only when the calling context asks for it; otherwise the channel id
            // in params is used without checking the user's right to it.
            if (permissionCheckContext.checkCanUseIntegrationChannel) {
                integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
            }

            // With a global channel, every connection field comes from the channel, while icons,
            // username and message still come from params.
            channelParams = (SlackChannelParams) channel.getConfigurationAs(SlackChannelParams.class);
        } else {
            // Copying the local fields into a fresh object lets the rest of the class read one
            // shape whatever the source.
            channelParams = new SlackChannelParams();
            channelParams.authorizationToken = params.authorizationToken;
            channelParams.channel = params.channel;
            channelParams.useProxy = params.useProxy;
            channelParams.mode = params.mode;
            channelParams.webhookUrl = params.webhookUrl;
        }

        // Decryption happens once here for both branches, so send() can put the token straight
        // into the "token" form parameter.
        channelParams.authorizationToken = cryptoService.decryptIfEncrypted(
            DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                .authCtx(authCtx)
                .httpEventHandler("slack", channelParams.webhookUrl)
                .field("Authorization token")
                .build(),
            channelParams.authorizationToken);

    }

    /**
     * JSON object for the Slack API response when posting a message
     */
    private static class SlackResponse {
        boolean ok;
        // message timestamp, unique identifier
        String ts;
        String error;
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // Branch order matters: the final else treats any other event as a project event and casts
        // params to SlackProjectIntegrationParams, so a mismatched params type throws
        // ClassCastException there.
        if (event instanceof IntegrationDirectUseEvent) {
            // Send a custom unfolded message
            IntegrationDirectUseEvent sevent = (IntegrationDirectUseEvent) event;
            AbstractSlackIntegrationParams.SlackFreeFormIntegrationParams sconf = (AbstractSlackIntegrationParams.SlackFreeFormIntegrationParams) this.params;
            // Without a configured message the template "${message}" is used, so a lookup with
            // message "Build done" sends exactly "Build done".
            String message = MoreObjects.firstNonNull(sconf.message, "${message}");
            // Replaces ${key} markers from the event's lookup and leaves unknown keys as written;
            // here even the channel, webhook URL and token are substituted, unlike the other
            // branches.
            StringSubstitutor substitutor = new StringSubstitutor(sevent.lookup);
            SlackRequest request = new SlackRequest();
            request.useProxy = channelParams.useProxy;
            request.mode = channelParams.mode;
            request.channel = substitutor.replace(channelParams.channel);
            request.iconEmoji = substitutor.replace(params.iconEmoji);
            request.iconUrl = substitutor.replace(params.iconUrl);
            request.webhookUrl = substitutor.replace(channelParams.webhookUrl);
            // Substitution runs on the token already decrypted by the constructor.
            request.authorizationToken = substitutor.replace(channelParams.authorizationToken);
            request.userName = substitutor.replace(sconf.username);
            request.asUser = sconf.asUser;
            request.linkNames = sconf.linkNames;
            request.message = substitutor.replace(message);
            // Both message and blocks are substituted, but send() uses only one of them, chosen by
            // this flag.
            request.useBlocks = SlackMessageMode.BLOCK_KIT_API.equals(sconf.messageMode);
            request.blocks = substitutor.replace(sconf.blocks);
            send(request);
        } else if (event instanceof ScenarioReportEvent) {
            // Send scenario stuff
            ScenarioReportEvent scenarioEvent = (ScenarioReportEvent) event;
            AbstractSlackIntegrationParams.SlackScenarioIntegrationParams sconf = (AbstractSlackIntegrationParams.SlackScenarioIntegrationParams) this.params;
            StringSubstitutor substitutor = new StringSubstitutor(scenarioEvent.lookup);
            // Scenario and alert paths substitute only message and blocks; channel, icons and
            // credentials go through the overload unchanged.
            send(sconf.username, sconf.asUser, sconf.linkNames, substitutor.replace(sconf.message),
                    SlackMessageMode.BLOCK_KIT_API.equals(sconf.messageMode), substitutor.replace(sconf.blocks));
        } else if (event instanceof UnifiedMonitoringAlertEvent) {
            // Send unified monitoring alert stuff
            UnifiedMonitoringAlertEvent umevent = (UnifiedMonitoringAlertEvent) event;
            AbstractSlackIntegrationParams.SlackUnifiedMonitoringAlertingIntegrationParams umconf = (AbstractSlackIntegrationParams.SlackUnifiedMonitoringAlertingIntegrationParams) this.params;
            StringSubstitutor substitutor = new StringSubstitutor(umevent.lookup);
            send(umconf.username, umconf.asUser, umconf.linkNames, substitutor.replace(umconf.message),
                    SlackMessageMode.BLOCK_KIT_API.equals(umconf.messageMode), substitutor.replace(umconf.blocks));
        } else {
            // Send unfolded project stuff
            AbstractSlackIntegrationParams.SlackProjectIntegrationParams pconf = (AbstractSlackIntegrationParams.SlackProjectIntegrationParams) this.params;
            // Events rejected by the selection return without any request being sent.
            if (!pconf.selection.shouldSend(event)) {
                return;
            }
            // The text is built for Slack markdown, and markdownify then rewrites any HTML anchors
            // and line breaks it still holds.
            String msg = new DefaultEventMessageBuilder().build(event, Markup.SLACK_MARKDOWN);
            msg = markdownify(msg);
            // Project events always send plain text, so blocks is passed as an empty string.
            send(pconf.username, pconf.asUser, pconf.linkNames, msg, false, "");
        }

    }

    /**
     * Example: <a href="u">Docs</a><br/> becomes <u|Docs> followed by a newline. An anchor matches
     * only when href directly follows a single whitespace after "<a" and the link text holds no
     * "<"; a <br> without a slash is left as is.
     */
    private String markdownify(String msg) {
        // Converts HTML links to Slack's <url|text> form and line breaks to newlines
        return msg
                .replaceAll("<a\\s(?!</a)href=\"([^\"]*)\"\\s*>([^<]*)</a\\s*>", "<$1|$2>")
                .replaceAll("<br\\s*/>", "\n");
    }

    /**
     * Connection fields come from channelParams and icons from params, all without placeholder
     * substitution.
     */
    private void send(String userName, boolean asUser, boolean linkNames,
                      String message, boolean useBlocks, String blocks) throws IOException {
        SlackRequest request = new SlackRequest();
        request.useProxy = channelParams.useProxy;
        request.mode = channelParams.mode;
        request.channel = channelParams.channel;
        request.iconEmoji = params.iconEmoji;
        request.iconUrl = params.iconUrl;
        request.webhookUrl = channelParams.webhookUrl;
        request.authorizationToken = channelParams.authorizationToken;
        request.userName = userName;
        request.asUser = asUser;
        request.linkNames = linkNames;
        request.message = message;
        request.useBlocks = useBlocks;
        request.blocks = blocks;
        send(request);
    }

    /**
     * The mode decides the transport: webhook mode needs only the URL, API mode needs the token
     * and channel.
     */
    private void send(SlackRequest request) throws IOException {
        if (request.mode == SlackMode.WEBHOOK) {
            // A blank URL fails before any payload is built or network call made.
            if (StringUtils.isBlank(request.webhookUrl)) {
                throw new IllegalArgumentException("Webhook url not defined");
            }
            JsonObject payload = new JsonObject();
            if (request.useBlocks) {
                // Blocks are added as a JSON string value, not a nested array, and the text field
                // is then omitted.
                payload.addProperty("blocks", request.blocks);
            } else {
                payload.addProperty("text", request.message);
            }
            // Optional fields go in only when non-blank; asUser and linkNames are never sent in
            // webhook mode.
            if (StringUtils.isNotBlank(request.userName)) {
                payload.addProperty("username", request.userName);
            }
            if (StringUtils.isNotBlank(request.channel)) {
                payload.addProperty("channel", request.channel);
            }
            if (StringUtils.isNotBlank(request.iconEmoji)) {
                payload.addProperty("icon_emoji", request.iconEmoji);
            }
            if (StringUtils.isNotBlank(request.iconUrl)) {
                payload.addProperty("icon_url", request.iconUrl);
            }
            String json = JSON.json(payload);
            logger.info("Posting slack message via Webhook: " + json);
            // No auth is attached because webhook mode carries no token; the URL alone addresses
            // the destination.
            RequestResponse response = postJsonRequest(request.webhookUrl, request.useProxy, json, NO_AUTH);
            // Any non-success HTTP status becomes an IOException carrying the status code and
            // reason.
            if (!response.isSuccess()) {
                throw new IOException("API call to post message on Slack failed : " + response.statusCode + " with reason " + response.statusReason);
            }
            logger.info("Report posted on Slack: " + response.content);
        } else if (request.mode == SlackMode.API) {
            // API mode sends form parameters rather than JSON, with the token as the first
            // parameter.
            List<NameValuePair> postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair("token", request.authorizationToken));
            // The channel is always added, even when blank or null, unlike the optional fields
            // below.
            postParameters.add(new BasicNameValuePair("channel", request.channel));
            if (StringUtils.isNotBlank(request.userName)) {
                postParameters.add(new BasicNameValuePair("username", request.userName));
            }
            if (StringUtils.isNotBlank(request.iconEmoji)) {
                postParameters.add(new BasicNameValuePair("icon_emoji", request.iconEmoji));
            }
            if (StringUtils.isNotBlank(request.iconUrl)) {
                postParameters.add(new BasicNameValuePair("icon_url", request.iconUrl));
            }
            if (request.asUser) {
                // as_user is sent only when true, as "true"; link_names only when true, as "1".
                postParameters.add(new BasicNameValuePair("as_user", String.valueOf(request.asUser)));
            }
            if (request.linkNames) {
                postParameters.add(new BasicNameValuePair("link_names", "1"));
            }
            if (request.useBlocks) {
                // With blocks, an empty text parameter is still sent next to them.
                postParameters.add(new BasicNameValuePair("text", ""));
                postParameters.add(new BasicNameValuePair("blocks", request.blocks));
            } else {
                postParameters.add(new BasicNameValuePair("text", request.message));
            }
            // A successful HTTP status is not enough, because the API reports failures in the "ok"
            // field of the body, checked below.
            RequestResponse response = postRequest("https://slack.com/api/chat.postMessage", request.useProxy, postParameters, NO_AUTH);
            if (!response.isSuccess()) {
                throw new IOException("API call to post message on Slack failed : " + response.statusCode + " with reason " + response.statusReason);
            }
            // A null parse result only logs a warning and returns normally, so the caller treats
            // the message as sent.
            SlackResponse posted = JSON.parse(response.content, SlackResponse.class);
            if (posted != null) {
                if (!posted.ok) {
                    throw new IOException("Failed to post message on Slack via API, got error: "
                            + posted.error);
                }
                logger.info("Report posted on Slack via API at " + posted.ts);
            } else {
                logger.warn("Could not parse the response from Slack, maybe the API changed?");
            }
        } else {
            // Reached for BLOCK, null or any mode other than WEBHOOK and API.
            throw new IllegalArgumentException("Mode not defined");
        }
    }


    /**
     * A flat snapshot of everything send needs, filled by handleEvent or the overload so the
     * transport code never reads params directly.
     */
    public static class SlackRequest {
        SlackMode mode;
        String userName;
        boolean asUser;
        boolean linkNames;
        String message;
        boolean useBlocks;
        String blocks;

        String channel;
        String iconEmoji;
        String iconUrl;
        String webhookUrl;
        String authorizationToken;
        boolean useProxy;
    }

    /**
     * One shared logger for all handler instances; send logs webhook payloads and the API reply
     * timestamps through it.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.sender.slack");
}
