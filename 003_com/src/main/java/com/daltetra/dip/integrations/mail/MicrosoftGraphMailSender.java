/*
 * Sends mail through Microsoft Graph as an Entra ID application. The factory builds it from a
 * MicrosoftGraphChannelConfiguration, and the constructor then autowires the service that decrypts
 * the client secret. send calls filterMailRecipients with authorizedDomain and uses the first From
 * address as the mailbox to send as. It then gets a fresh client-credentials token and posts the
 * base64 MIME form of the mail to that mailbox's sendMail endpoint. startSending runs send on a
 * background thread.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends mail through the Microsoft Graph API, as an Entra ID application (client credentials) that
 * may send as the mailbox in the From address of the mail. The mail is sent as its MIME form.
 */
public class MicrosoftGraphMailSender extends AbstractMailSender {
    /**
     * tenantId selects the token endpoint, clientId and the decrypted clientSecret go into the
     * token form, and authorizedDomain is passed to filterMailRecipients on each send.
     */
    public static class MicrosoftGraphChannelConfiguration extends MailChannelConfiguration {
        public String tenantId;
        public String clientId;
        public String clientSecret;
        public String authorizedDomain;

        @Override
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService symetricCryptoService) {
            // Only the client secret is stored encrypted with the config key; fetchToken decrypts
            // it before each token request.
            this.clientSecret = symetricCryptoService.ensureEncryptedWithConfigKey(this.clientSecret);
        }
    }

    /**
     * The factory compares getType with the channel's type to choose this sender, and paramsClass
     * names the class the channel configuration is read as.
     */
    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public String getType() {
            return "microsoft-graph-mail";
        }

        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return MicrosoftGraphChannelConfiguration.class;
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "mail-scenario";
        }
    };

    private static final String LOGIN_URL = "https://login.microsoftonline.com/";
    private static final String GRAPH_URL = "https://graph.microsoft.com/v1.0/users/";

    private final MicrosoftGraphChannelConfiguration channelParams;

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    public MicrosoftGraphMailSender(MicrosoftGraphChannelConfiguration channelParams) {
        this.channelParams = channelParams;
        // The factory creates the sender with new, not through Spring, so this call is what fills
        // symetricCryptoService; without it, fetchToken would call a null service.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MailChannelConfiguration getConfiguration() {
        return channelParams;
    }

    @Override
    public Session newSession() {
        // The session only builds and serializes the message; Graph does the transport.
        return Session.getInstance(new Properties());
    }

    @Override
    public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
        // Runs before writeTo, so any change it makes to the recipients is in the MIME that is
        // sent.
        filterMailRecipients(channelParams.authorizedDomain, mail, messages);
        Address[] from = mail.getFrom();
        if (from == null || from.length == 0) {
            throw new IllegalArgumentException("Mail has no sender");
        }
        String mailbox = from[0] instanceof InternetAddress ? ((InternetAddress) from[0]).getAddress() : from[0].toString();

        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(60)).build();
        // Each send makes a new client and requests a new token; nothing is cached between mails.
        String token = fetchToken(client);

        ByteArrayOutputStream mime = new ByteArrayOutputStream();
        mail.writeTo(mime);
        // Graph's sendMail accepts a MIME message as base64 text with Content-Type text/plain, so
        // the From, recipients and body all travel inside the MIME.
        HttpRequest request = HttpRequest.newBuilder(URI.create(GRAPH_URL + URLEncoder.encode(mailbox, StandardCharsets.UTF_8) + "/sendMail"))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(Base64.getEncoder().encodeToString(mime.toByteArray())))
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division accepts any 2xx: 202 gives 2 and passes, while 403 gives 4 and throws
        // with the response body.
        if (response.statusCode() / 100 != 2) {
            logger.error("Email not sent: HTTP " + response.statusCode() + ": " + response.body());
            throw new IllegalStateException("Microsoft Graph refused the mail (HTTP " + response.statusCode() + "): " + response.body());
        }
        logger.info("Email sent!");
    }

    private String fetchToken(HttpClient client) throws Exception {
        // The secret is read under an internal admin context and tagged with its field name, so
        // decryption does not depend on the user who sends the mail.
        String secret = symetricCryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx()
                .category(DKUSecretAccessCtx.Category.DSS_CORE).field("integrationChannel.microsoft-graph-mail.clientSecret").build(), channelParams.clientSecret);
        // Client-credentials grant; the .default scope requests the Graph permissions already
        // granted to the application. A null clientId or secret becomes an empty string rather
        // than the text null.
        String form = "grant_type=client_credentials"
                + "&client_id=" + URLEncoder.encode(StringUtils.defaultString(channelParams.clientId), StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(StringUtils.defaultString(secret), StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode("https://graph.microsoft.com/.default", StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(LOGIN_URL + URLEncoder.encode(StringUtils.defaultString(channelParams.tenantId), StandardCharsets.UTF_8) + "/oauth2/v2.0/token"))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("Could not authenticate to Microsoft Entra ID (HTTP " + response.statusCode() + "): " + response.body());
        }
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        // A 2xx body without access_token makes get return null, and getAsString then throws a
        // NullPointerException.
        return body.get("access_token").getAsString();
    }

    @Override
    public Future<String> startSending(final Session session, final Message mail) throws Exception {
        // Each call creates a new one-thread executor. Shutting it down right after submit still
        // lets the task run, and the thread ends afterwards. get on the Future returns "sent" or
        // throws an ExecutionException that wraps the failure of send.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> task = executor.submit(() -> {
            send(session, mail, new InfoMessage.InfoMessages());
            return "sent";
        });
        executor.shutdown();
        return task;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenarios.msgraph");
}
