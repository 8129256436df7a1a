/*
 * Posts messages to Google Chat webhooks for scenario report events and for project events. Each
 * handler takes its webhook settings either from a shared global channel or from values stored
 * inline in its own params, and the constructor merges both cases into one GoogleChatChannelParams
 * with the key and token decrypted. handleEvent builds the text, either by filling the scenario
 * message template or by rendering the project event and converting its HTML links and breaks.
 * send then wraps the text in JSON unless it already looks like a JSON object and posts it to the
 * webhook URL, with the key and token placed in its query string. The three meta objects tie the
 * type strings to the params classes, build handlers and encrypt secrets before saving.
 */
package com.daltetra.dip.integrations.im;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.AbstractHttpIntegrationEventHandler;
import com.daltetra.dip.integrations.ChannelizableIntegrationParams;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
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
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class GoogleChatIntegrationHandler extends AbstractHttpIntegrationEventHandler {

    /**
     * Settings for a shared global channel. Unlike the inline params, its encryptFields takes no
     * security settings and encrypts the key and token every time it is called.
     */
    public static class GoogleChatChannelParams extends HTTPChannelConfiguration {
        public String webhookUrl;
        public String webhookKey; // optional
        public String webhookToken; // optional

        @Override
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
            // The secret context names the "google" handler, the webhook URL and a field label.
            // The constructor builds a matching context when it decrypts.
            webhookKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                    .authCtx(authCtx).httpEventHandler("google", webhookUrl).field("Webhook key").build(), webhookKey);

            webhookToken = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                    .authCtx(authCtx).httpEventHandler("google", webhookUrl).field("Webhook token").build(), webhookToken);
        }
    }

    /**
     * Inline webhook settings shared by the scenario and project params. They are used only when
     * useGlobalChannel() is false, and the handler then sends through the proxy unless useProxy is
     * switched off.
     */
    public static abstract class AbstractGoogleChatIntegrationParams
            extends ChannelizableIntegrationParams
            implements IntegrationParams {

        public String webhookUrl;
        public String webhookKey; // optional
        public String webhookToken; // optional

        public boolean useProxy = true;

        @Override
        public void encryptFields(
                AuthCtx authCtx,
                PasswordEncryptionService cryptoService,
                GeneralSettingsDAO.SecuritySettings securitySettings) {
            // Secrets are encrypted only when the security settings ask for it; otherwise they are
            // saved as given. The constructor's decryptIfEncrypted call covers both stored forms.
            if (securitySettings.secureSecretKeys) {
                webhookKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx).httpEventHandler("google", webhookUrl).field("Webhook key").build(), webhookKey);

                webhookToken = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx).httpEventHandler("google", webhookUrl).field("Webhook token").build(), webhookToken);
            }
        }
    }

    public static class GoogleChatProjectIntegrationParams
            extends AbstractGoogleChatIntegrationParams {

        /**
         * Decides which project events are posted, through shouldSend in handleEvent.
         */
        public SerializedProject.MessagingLikeProjectIntegrationSelection selection = new SerializedProject.MessagingLikeProjectIntegrationSelection();
    }

    public static class GoogleChatScenarioIntegrationParams
            extends AbstractGoogleChatIntegrationParams {

        /**
         * Template whose placeholders are filled from the scenario event's lookup map. If the
         * result trims to text wrapped in braces, it is posted as raw JSON.
         */
        public String message;
    }

    /**
     * Links the "google-chat" channel type to the scenario integration type that can use it.
     */
    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return GoogleChatChannelParams.class;
        }

        @Override
        public String getType() {
            return "google-chat";
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "google-chat-scenario";
        }
    };

    public final static IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override public String getType() { return "google-chat-scenario";}
        @Override public Class<? extends IntegrationParams> configurationClass() { return GoogleChatScenarioIntegrationParams.class;}

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext)
                throws IOException, DKUSecurityException {
            // Both metas pass the params as the abstract type. handleEvent later casts them to the
            // concrete subclass that matches the event.
            return new GoogleChatIntegrationHandler(authCtx, messaging.getConfigurationAs(AbstractGoogleChatIntegrationParams.class), permissionCheckContext);
        }

        @Override
        public void prepareForSave(
                AuthCtx authCtx,
                IntegrationHook configuration,
                PasswordEncryptionService symetricCryptoService,
                GeneralSettingsDAO.SecuritySettings security) {
            // Runs before the hook is stored, so any encryption of the key and token happens here.
            configuration.getConfigurationAs(AbstractGoogleChatIntegrationParams.class).encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    public final static IntegrationMeta PROJECT_META = new IntegrationMeta() {
        @Override public String getType() { return "google-chat-project";}
        @Override public Class<? extends IntegrationParams> configurationClass() { return GoogleChatProjectIntegrationParams.class;}

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext)
                throws IOException, DKUSecurityException {
            return new GoogleChatIntegrationHandler(authCtx, messaging.getConfigurationAs(AbstractGoogleChatIntegrationParams.class), permissionCheckContext);
        }

        @Override
        public void prepareForSave(
                AuthCtx authCtx, IntegrationHook configuration,
                PasswordEncryptionService symetricCryptoService,
                GeneralSettingsDAO.SecuritySettings security) {
            configuration.getConfigurationAs(AbstractGoogleChatIntegrationParams.class).encryptFields(authCtx, symetricCryptoService, security);
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IntegrationChannelsDAO channelsDao;

    @Autowired
    private PasswordEncryptionService cryptoService;

    @Autowired
    private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    /**
     * Raw params as configured. They are still needed later to reach the message template or the
     * event selection.
     */
    private final AbstractGoogleChatIntegrationParams params;
    /**
     * Effective webhook settings with the key and token already decrypted, whichever source they
     * came from. This object is all that send reads.
     */
    private final GoogleChatChannelParams channelParams;

    public GoogleChatIntegrationHandler(
            AuthCtx authCtx,
            AbstractGoogleChatIntegrationParams params,
            IntegrationMeta.PermissionCheckContext permissionCheckContext)
            throws IOException, DKUSecurityException {
        // Fills the @Autowired fields. They stay null until this runs, and the global-channel
        // branch needs them right away.
        SpringUtils.getInstance().autowire(this);
        this.params = params;
        if (params.useGlobalChannel()) {
            IntegrationChannel channel;
            // The read transaction spans only the channel lookup, not the permission check or the
            // decryption.
            try (Transaction ignored = transactionService.beginRead()) {
                channel = channelsDao.getMandatory(params.channelId);
            }

            // The permission check runs only when the caller's context asks for it.
            if (permissionCheckContext.checkCanUseIntegrationChannel) {
                integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
            }
            channelParams = (GoogleChatChannelParams) channel.getConfigurationAs(GoogleChatChannelParams.class);

        } else {
            // Copies the inline values into a fresh channel object, so both sources reach send in
            // the same shape.
            channelParams = new GoogleChatChannelParams();
            channelParams.useProxy = params.useProxy;
            channelParams.webhookUrl = params.webhookUrl;
            channelParams.webhookKey = params.webhookKey;
            channelParams.webhookToken = params.webhookToken;
        }

        // Decryption happens after the branch, so it covers secrets from the channel and inline
        // secrets alike. The HIDDEN visibility is passed to the secret context.
        channelParams.webhookKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                .authCtx(authCtx).httpEventHandler("google", channelParams.webhookUrl).field("Webhook key").build(), channelParams.webhookKey);

        channelParams.webhookToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                .authCtx(authCtx).httpEventHandler("google", channelParams.webhookUrl).field("Webhook token").build(), channelParams.webhookToken);
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // This relies on scenario report events reaching only handlers built from scenario params,
        // and all other events reaching only project-built handlers. The casts below depend on it.
        if (event instanceof ScenarioReportEvent) {
            GoogleChatScenarioIntegrationParams sconf = (GoogleChatScenarioIntegrationParams) params;
            ScenarioReportEvent sevent = (ScenarioReportEvent) event;
            StringSubstitutor substitutor = new StringSubstitutor(sevent.lookup);
            // For example, if the lookup maps "outcome" to "SUCCESS", the template "Result:
            // ${outcome}" becomes "Result: SUCCESS". Placeholders with no matching key stay as
            // written.
            send(substitutor.replace(sconf.message));
        } else {
            GoogleChatProjectIntegrationParams pconf = (GoogleChatProjectIntegrationParams) params;
            // Events the selection rejects are dropped without sending anything.
            if (!pconf.selection.shouldSend(event)) return;
            String msg = new DefaultEventMessageBuilder().build(event, Markup.GOOGLE_CHAT_MARKDOWN);
            // The built message can still contain HTML anchors and breaks, which Google Chat text
            // would show as written.
            msg = markdownify(msg);
            send(msg);
        }
    }

    // Turns HTML links into <url|text> form and HTML line breaks into newlines
    private String markdownify(String msg) {
        return msg
                .replaceAll("<a\\s(?!</a)href=\"([^\"]*)\"\\s*>([^<]*)</a\\s*>", "<$1|$2>" )
                .replaceAll("<br\\s*/>", "\n");
    }

    private void send(String message) throws IOException {
        // A blank URL fails here, before any payload or URI is built.
        if (StringUtils.isBlank(channelParams.webhookUrl)) throw new IllegalArgumentException("Webhook url not defined");
        String json;
        // This check only looks at the first and last characters after trimming; it does not parse
        // the JSON. Any other text is wrapped as {"text": message}.
        if (message.trim().startsWith("{") && message.trim().endsWith("}")) {
            json = message; // a json object message to post
        } else {
            JsonObject payload = new JsonObject();
            payload.addProperty("text", message);
            json = JSON.json(payload);
        }

        URI webhookUrl = getWebhookURI(channelParams.webhookUrl, channelParams.webhookKey, channelParams.webhookToken);
        // The masked URI keeps the real key and token out of the log. Because the masks are never
        // blank, the logged URI always shows both parameters, even when the real ones are absent.
        URI webhookUrlForDisplay = getWebhookURI(channelParams.webhookUrl, "********", "********");
        logger.infoV("Posting GoogleChat message via Webhook %s:\n%s", webhookUrlForDisplay, json);

        // NO_AUTH is passed because credentials travel as query parameters, not as request
        // authentication.
        RequestResponse response = postJsonRequest(webhookUrl, channelParams.useProxy, json, NO_AUTH);
        // Any response that is not a success becomes an IOException carrying the status code and
        // reason, so the caller sees the failure.
        if (!response.isSuccess()) {
            throw new IOException("API call to post message on GoogleChat failed: " + response.statusCode + " with reason " + response.statusReason);
        }

        logger.info("Report posted on GoogleChat: " + response.content);
    }

    private URI getWebhookURI(String url, @Nullable String key, @Nullable String token) throws IOException {
        try {
            URI webhookUrl = new URI(url);
            // When both the key and the token are blank, the URI is returned exactly as parsed,
            // with no rebuilding.
            if (StringUtils.isNotBlank(key) || StringUtils.isNotBlank(token)) {
                Map<String, String> queryParamsOverrides = new HashMap<>();
                if (StringUtils.isNotBlank(key)) {
                    queryParamsOverrides.put("key", key);
                }
                if (StringUtils.isNotBlank(token)) {
                    queryParamsOverrides.put("token", token);
                }
                webhookUrl = overrideQueryParamsInURI(webhookUrl, queryParamsOverrides);
            }
            return webhookUrl;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid webhook URL for GoogleChat channel", e);
        }
    }

    /**
     * Replaces or adds query parameters by name and keeps every other existing parameter. The
     * overrides come first, in HashMap iteration order, followed by the untouched originals in
     * their original order.
     */
    private URI overrideQueryParamsInURI(URI uri, Map<String, String> queryParamsOverrides)
            throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(uri);
        List<NameValuePair> patchedQueryParams = new ArrayList<>();

        for (Map.Entry<String, String> e : queryParamsOverrides.entrySet()) {
            patchedQueryParams.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }

        for (NameValuePair queryParam : uriBuilder.getQueryParams()) {
            // Skipping original parameters whose names are being overridden prevents duplicates
            // such as two "key" values.
            if (!queryParamsOverrides.containsKey(queryParam.getName())) {
                patchedQueryParams.add(queryParam);
            }
        }

        // Clearing first is needed because addParameters appends, and the old query would
        // otherwise remain alongside the patched list.
        return uriBuilder.clearParameters().addParameters(patchedQueryParams).build();
    }

    /**
     * All log lines from this handler go to the "dip.sender.googlechat" logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.sender.googlechat");
}
