/*
 * Builds and sends one HTML notification email through an integration channel. The constructors
 * fix the channel and the studio mail address: either resolved from general settings, with an
 * optional custom channel id taking precedence, or passed in directly. sendToUser checks the
 * recipient's notification settings and builds a MIME message through makeMessage. It then hands
 * the message to a mail sender created from the channel and returns that sender's Future. When
 * emails are disabled, it returns an already completed Future holding an error message instead of
 * sending.
 */
package com.daltetra.dip.server.notifications;

import static org.apache.commons.lang.StringUtils.defaultIfBlank;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.factory.MailSenderFactory;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UserSettingsService.EmailNotificationsSettings;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.text.StringSubstitutor;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utility to send a mail to a Daltetra user through IntegrationChannels.
 */
public class EmailNotificationsSender {


    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private IntegrationChannelsDAO integrationChannelsDAO;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private MailSenderFactory mailSenderFactory;

    /**
     * Fixed at construction; every message from this instance goes through this channel.
     */
    private final IntegrationChannel channel;
    private final String studioMailAddress;

    public EmailNotificationsSender() throws IOException {
        this((String)null);
    }

    /**
     * Autowiring must come first because the transaction, settings and channel services used below
     * are injected by it. The settings and the channel are read inside a single transaction scope.
     */
    public EmailNotificationsSender(@Nullable String customChannelId) throws IOException {
        SpringUtils.getInstance().autowire(this);

        GeneralSettingsDAO.GeneralSettings settings;
        IntegrationChannel channel;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            settings = generalSettingsDAO.read();
            // A non-blank customChannelId overrides the emailChannelId from the settings.
            String channelId = getChannelId(customChannelId, settings.notifications.emailChannelId);
            channel = integrationChannelsDAO.getMandatory(channelId);
        }

        this.channel = channel;
        this.studioMailAddress = settings.studioMailAddress;
    }

    /**
     * Skips the settings lookup: the caller supplies the channel and the studio address directly.
     */
    public EmailNotificationsSender(String studioMailAddress, @NonNull IntegrationChannel channel) throws IOException {
        SpringUtils.getInstance().autowire(this);
        this.channel = channel;
        this.studioMailAddress = studioMailAddress;
    }

    /**
     * Wraps a plain HTML string into a single-part multipart before delegating to the overload
     * below.
     */
    public Future<InfoMessages> sendToUser(AuthCtx authCtx,
                                   String recipientEmailAddress,
                                   UserSettingsService.EmailNotificationsSettings params,
                                   String body) throws Exception {

        return sendToUser(authCtx, recipientEmailAddress, params, makeHtmlMultipartBody(body));
    }

    public Future<InfoMessages> sendToUser(AuthCtx authCtx,
            String recipientAddress,
            EmailNotificationsSettings params,
            Multipart content) throws Exception {

        // The disabled check comes before the argument checks, so a disabled user yields an error
        // message even when no address is known.
        if (!params.enabled) {
            logger.info("Emails are disabled, not sending");

            // Report the skipped mail as an error message
            InfoMessages infoMessages = new InfoMessages();
            infoMessages.addMessage(InfoMessage.error("Emails disabled",
                            "Mail has not been sent to \"" + recipientAddress + "\" because emails are disabled."
                    ));
            return CompletableFuture.completedFuture(infoMessages);
        }

        Preconditions.checkNotNull(channel, "Messaging channel not specified");
        Preconditions.checkArgument(recipientAddress != null, "Unknown user email");

        AbstractMailSender sender = mailSenderFactory.createMailSenderWithoutPermissionCheck(channel);
        // The channel configuration computes the From value, given the studio mail address; a
        // blank result is handled in makeSenderAddress by falling back to the recipient.
        String senderAddress = sender.getConfiguration().computeFromField(null, null, studioMailAddress);
        Session session = sender.newSession();

        Message msg = makeMessage(session, params, senderAddress, recipientAddress, content);
        logger.info("Message ready to be sent");
        // Sending is left to the channel's sender; the returned Future reports the outcome as
        // InfoMessages.
        return sender.startSending(authCtx, session, msg);
    }

    private Message makeMessage(Session session,
            EmailNotificationsSettings params,
            String senderAddress,
            String recipientAddress,
            Multipart content) throws Exception {
        Message mail = new MimeMessage(session);

        mail.setFrom(makeSenderAddress(senderAddress, recipientAddress));
        // InternetAddress.parse accepts a comma-separated list, so recipientAddress may name
        // several recipients; a malformed address raises AddressException.
        mail.setRecipients(RecipientType.TO, InternetAddress.parse(recipientAddress));
        mail.setSubject(makeSubject(params));

        mail.setContent(content);

        return mail;
    }

    private static Multipart makeHtmlMultipartBody(String body) throws MessagingException {
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // The "html" subtype makes the part text/html, encoded in utf-8.
        messageBodyPart.setText(body, "utf-8", "html");
        multipart.addBodyPart(messageBodyPart);
        return multipart;
    }

    /**
     * A blank or null subject in the settings falls back to the fixed default.
     */
    private static String makeSubject(EmailNotificationsSettings params) {
        return isNotBlank(params.subject)
                ? params.subject
                : "Daltetra DSS report";
    }

    /**
     * ${...} placeholders in a configured sender address are replaced from the global variables
     * context, e.g. "${adminMail}" becomes that variable's value. With no sender address, the mail
     * is sent as if from the recipient.
     */
    private InternetAddress makeSenderAddress(String senderAddress, String recipientAddress) throws AddressException {
        String parsedSenderAddress;
        if (isNotBlank(senderAddress)) {
            VariableLookup lookup = new VariableLookup();
            lookup.setVariablesContext(variablesService.getForGlobal());
            StringSubstitutor substitutor = new StringSubstitutor(lookup);
            parsedSenderAddress = substitutor.replace(senderAddress);
        } else {
            // No explicit sender contact address, use the user email address
            parsedSenderAddress = recipientAddress;
        }
        return new InternetAddress(parsedSenderAddress);
    }

    /**
     * Example: customChannelId " " and default "smtp1" give "smtp1". If both are blank, an
     * IllegalConfigurationException is thrown instead of returning an empty id.
     */
    private static @NonNull String getChannelId(@Nullable String customChannelId, String defaultChannelId) {
        String channelId = defaultIfBlank(customChannelId, defaultChannelId);

        if (isBlank(channelId)) {
            throw new IllegalConfigurationException("The messaging channel for notification emails is not configured.");
        }

        return channelId;
    }

    private final static Logger logger = Logger.getLogger("dku.notifications.emails");

}
