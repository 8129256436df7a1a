/*
 * Sends HTML email through the integration channel selected in general settings. Inside a read
 * transaction, send looks up the channel whose id matches emailChannelId, builds an AWS or SMTP
 * sender from its configuration and picks the From address. After the transaction closes, it
 * builds the MIME message and hands delivery to a thread pool. send therefore returns before
 * delivery, and because the submitted task's Future is not kept, delivery failures surface only in
 * the log.
 */
package com.daltetra.gh.core.services.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.dao.GeneralSettingsDAO;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailService implements IEmailService {
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private TransactionService transactionService;
    /**
     * Cached pool: a thread is created whenever none is idle, so concurrent sends are not capped
     * here.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public boolean emailChannelActivated() throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
            // Only checks that an id is set; send can still throw NotFoundException when no listed
            // channel has that id.
            return StringUtils.isNotBlank(settings.emailChannelId);
        }
    }

    @Override
    public void send(String to, String subject, String body) throws Exception {
        String fromField;
        AbstractMailSender sender;

        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
            if (StringUtils.isBlank(settings.emailChannelId)) {
                throw new NotFoundException("The mail integration channel id is not set");
            }

            // If ids repeat, the first channel whose id equals the configured id wins.
            IntegrationChannel mailChannel = settings.integrationChannels.stream()
                    .filter(channel -> Strings.equals(channel.getId(), settings.emailChannelId))
                    .findFirst()
                    .orElseThrow(() -> new NotFoundException("The mail integration channel does not exist: " + settings.emailChannelId));

            if (mailChannel.type.equals(AWSMailSender.CHANNEL_META.getType())) {
                AWSMailSender.AWSChannelConfiguration config = mailChannel.getConfigurationAs(AWSMailSender.AWSChannelConfiguration.class);
                sender = new AWSMailSender(config);
                fromField = config.sender;
            }
            else if (mailChannel.type.equals(SMTPSender.CHANNEL_META.getType())) {
                SMTPSender.SMTPIntegrationChannelConfiguration configuration = mailChannel.getConfigurationAs(SMTPSender.SMTPIntegrationChannelConfiguration.class);
                sender = new SMTPSender(configuration);
                fromField = configuration.sender;
            }
            else {
                throw new IllegalArgumentException("Unknown mail messaging channel type: " + mailChannel.type);
            }

            // The From address falls back to the studio mail address when the channel sets none,
            // and makeMessage falls back further to the recipient.
            if (StringUtils.isBlank(fromField)) {
                fromField = settings.studioMailAddress;
            }
        }

        // Runs after the transaction is closed; the sender and From address captured inside it are
        // all that is needed.
        Session session = sender.newSession();
        Message msg = makeMessage(session, fromField, to, subject, body);
        logger.info("Message ready to be sent");

        this.threadPool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    sender.send(session, msg, new InfoMessage.InfoMessages());
                } catch (Exception e) {
                    // The rethrow only completes the discarded Future exceptionally, so the log
                    // line is the visible record.
                    logger.error("Failed to send mail to " + to, e);
                    throw e;
                }
                return "sent";
            }
        });
    }

    private Message makeMessage(Session session, String from, String to, String subject, String body) throws Exception {
        String senderAddress;
        // new InternetAddress accepts a single address, so falling back to a recipient string
        // holding several addresses makes it throw, while InternetAddress.parse below accepts a
        // comma-separated list.
        if (StringUtils.isNotBlank(from)) {
            senderAddress = from;
        } else {
            senderAddress = to;
        }

        InternetAddress sender = new InternetAddress(senderAddress);
        Message mail = new MimeMessage(session);
        mail.setFrom(sender);
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        mail.setSubject(subject);

        // HTML body wrapped in a multipart message
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // Sets the part's type to text/html with UTF-8 charset, so the body is sent as markup.
        messageBodyPart.setText(body, "utf-8", "html");
        multipart.addBodyPart(messageBodyPart);
        mail.setContent(multipart);

        return mail;
    }

    private static final Logger logger = Logger.getLogger("gh.emails");
}
