/*
 * Sends a Mail through a configured mail integration channel, optionally with uploaded files as
 * attachments. send reads the channel and the studio mail address inside a read transaction,
 * checks that the channel has a mail configuration, then builds either one message for all
 * recipients or one message per "to" address. Each message comes from makeMessage, which validates
 * every address and builds a multipart body whose first part is the text and whose later parts are
 * the attachments. The message is then handed to the sender that the factory created for the
 * channel.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.Mail;
import com.daltetra.dip.integrations.mail.MailChannelConfiguration;
import com.daltetra.dip.integrations.mail.factory.MailSenderFactory;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class EmailService implements IEmailService {

    /**
     * These beans are injected by Spring. The transaction service and the two DAOs are used only
     * inside the read transaction in send, and the factory builds a new sender on each send call.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private IntegrationChannelsDAO integrationChannelsDAO;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private MailSenderFactory mailSenderFactory;

    /**
     * The channel lookup and the settings read finish before any message is built, so no
     * transaction is held while mail goes out. With sendAsSingleMessage false, three "to"
     * addresses and one cc, three messages are sent, each with the same cc, bcc and attachments,
     * so the cc address receives three copies.
     */
    @Override
    public void send(AuthCtx authCtx, String channelId, Mail mail, List<MultipartFile> attachments, boolean sendAsSingleMessage) throws Exception {
        IntegrationChannel channel;
        String dssEmail;
        // retrieveOrBeginRead lets this run inside a caller's transaction or open its own read.
        // The results are kept in locals so they stay usable after the block closes.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            channel = integrationChannelsDAO.getMandatory(channelId);
            dssEmail = generalSettingsDAO.getUnsafe().studioMailAddress;
        }

        // The pattern variable config is bound only for mail configurations. Any other channel
        // type goes to the else branch and nothing is sent.
        if (channel.getConfiguration() instanceof MailChannelConfiguration config) {
            // One sender and one computed from value serve every message of this call.
            AbstractMailSender mailSender = mailSenderFactory.createMailSender(authCtx, channel);
            String from = config.computeFromField(authCtx, mail.from, dssEmail);
            if(sendAsSingleMessage) {
                sendMessage(authCtx, mailSender, from, mail.to, mail, attachments);
            }else{
                // Each iteration passes a one-element list, so each "to" address gets its own
                // message and does not see the other "to" addresses.
                for(String to : mail.to){
                    sendMessage(authCtx, mailSender, from, Collections.singletonList(to), mail, attachments);
                }
            }
        } else {
            throw new IllegalArgumentException(String.format("Cannot send mails with channel '%s' because it is of type '%s'",
                                                             channelId, channel.getType()));
        }
    }

    private void sendMessage(final AuthCtx authCtx,
                             AbstractMailSender mailSender,
                             String from,
                             List<String> to,
                             Mail mail,
                             List<MultipartFile> attachments) throws Exception {
        // A fresh session is opened for every message. The built message is sent with a new
        // InfoMessages collector whose contents are not read back here.
        Session mailSession = mailSender.newSession();
        Message message = makeMessage(mailSession, from,
                                      to, mail.cc, mail.bcc,
                                      mail.subject, mail.body, attachments, mail.plainText);
        mailSender.send(authCtx, mailSession, message, new InfoMessage.InfoMessages());
    }

    private Message makeMessage(Session session,
                                String from,
                                List<String> toList,
                                List<String> ccList,
                                List<String> bccList,
                                String subject,
                                String body,
                                List<MultipartFile> attachments,
                                boolean plainText) throws MessagingException, IOException {
        Message message = new MimeMessage(session);
        // The sender address goes through the same validation as the recipients, so an invalid
        // from value fails before any recipient is added.
        message.setFrom(createAndValidateAddress(from, "sender"));
        for (String to : toList) {
            message.addRecipient(Message.RecipientType.TO, createAndValidateAddress(to, "to"));
        }
        // cc and bcc may be null and are then skipped, while toList is iterated directly and must
        // not be null.
        if (ccList != null) {
            for (String cc : ccList) {
                message.addRecipient(Message.RecipientType.CC, createAndValidateAddress(cc, "cc"));
            }
        }
        if (bccList != null) {
            for (String bcc : bccList) {
                message.addRecipient(Message.RecipientType.BCC, createAndValidateAddress(bcc, "bcc"));
            }
        }
        message.setSubject(subject);
        MimeMultipart messageContent = makeMessageContent(body, attachments, plainText);

        // The body part is always first and attachments follow in list order.
        message.setContent(messageContent);
        return message;
    }

    private MimeMultipart makeMessageContent(String body, List<MultipartFile> attachments, boolean plainText)
            throws IOException, MessagingException {
        // This builds the text part first, then appends one part per attachment. A null attachment
        // list yields a message with only the text part.
        MimeMultipart messageContent = makeMessageContent(body, plainText);
        if (attachments != null) {
            for (MultipartFile attachment : attachments) {
                MimeBodyPart attachmentPart = new MimeBodyPart();
                // Each attachment is read fully into memory and keeps its declared content type
                // and original file name.
                DataSource ds = new ByteArrayDataSource(attachment.getBytes(), attachment.getContentType());
                attachmentPart.setDataHandler(new DataHandler(ds));
                attachmentPart.setFileName(attachment.getOriginalFilename());

                messageContent.addBodyPart(attachmentPart);
            }
        }
        return messageContent;
    }

    private MimeMultipart makeMessageContent(String body, boolean plainText) throws MessagingException {
        MimeMultipart messageContent = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();

        // The text is encoded as utf-8, with MIME subtype plain when plainText is true and html
        // otherwise.
        messageBodyPart.setText(body, "utf-8", plainText ? "plain" : "html");
        messageContent.addBodyPart(messageBodyPart);
        return messageContent;
    }

    /**
     * A null address throws a RuntimeException directly, because that check sits outside the try.
     * Parse or validation failures are wrapped in an IllegalArgumentException that names the
     * field, such as cc.
     */
    private static InternetAddress createAndValidateAddress(String address, String field) throws AddressException {
        if (address == null) {
            throw new RuntimeException("Invalid or missing address in " + field);
        }
        try {
            InternetAddress emailAddress = new InternetAddress(address);
            emailAddress.validate();
            return emailAddress;
        } catch (RuntimeException | AddressException e) {
            throw new IllegalArgumentException("Invalid or missing address in field: " + field, e);
        }
    }

    private static final Logger logger = Logger.getLogger("daltetra.dip.server.notifications.emails");
}
