/*
 * Sends an HTML e-mail through the SMTP integration channel that the general settings select. send
 * reads the settings in a read transaction and finds the channel whose id matches the configured
 * e-mail channel id. It takes that channel's SMTP configuration and closes the transaction before
 * any mail work starts. It then picks the From address, builds the message with makeMessage and
 * passes it to an SMTPSender session.
 */
package com.daltetra.gh.core.services.mail;

import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.dao.GeneralSettingsDAO;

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

    private static final Logger logger = Logger.getLogger("gh.emails");

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private TransactionService transactionService;

    @Override
    public void send(String to, String subject, String body) throws Exception {
        // Null means no channel matched yet; the check after the loop turns that into a
        // NotFoundException.
        SMTPSender.SMTPIntegrationChannelConfiguration configuration = null;
        String ghEmail;
        // The try-with-resources closes the read transaction once the configuration is found, so
        // the session setup and sending run outside it.
        try (Transaction t = this.transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = this.generalSettingsDAO.read();
            // The studio address is the default From, replaced below when the channel sets its own
            // sender.
            ghEmail = settings.studioMailAddress;
            // A blank channel id fails here with its own message instead of falling through to the
            // "does not exist" error.
            if (StringUtils.isBlank(settings.emailChannelId)) {
                throw new NotFoundException("The smtp integration channel id is not set");
            }
            for (IntegrationChannel channel : settings.integrationChannels) {
                // The first channel with a matching id wins; any later channel with the same id is
                // ignored.
                if (Strings.equals(channel.getId(), settings.emailChannelId)) {
                    configuration = channel.getConfigurationAs(SMTPSender.SMTPIntegrationChannelConfiguration.class);
                    break;
                }
            }
            if (configuration == null) {
                throw new NotFoundException("The smtp integration channel does not exist: " + settings.emailChannelId);
            }
        }
        // Example: studio address a@x and channel sender b@x give From b@x, while a blank channel
        // sender keeps a@x.
        if (StringUtils.isNotBlank(configuration.sender)) {
            ghEmail = configuration.sender;
        }
        AbstractMailSender sender = new SMTPSender(configuration);
        Session session = sender.newSession();
        Message msg = makeMessage(session, ghEmail, to, subject, body);
        logger.info("Message ready to be sent");
        sender.startSending(session, msg);
    }

    private Message makeMessage(Session session, String from, String to, String subject, String body) throws Exception {
        String senderAddress;
        // When no From address is available at all, the recipient string is used as the sender.
        if (StringUtils.isNotBlank(from)) {
            senderAddress = from;
        }
        else {
            senderAddress = to;
        }
        InternetAddress sender = new InternetAddress(senderAddress);
        Message mail = new MimeMessage(session);
        mail.setFrom(sender);
        // InternetAddress.parse accepts a comma-separated list, so `to` may name several
        // recipients.
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse((to)));
        mail.setSubject(subject);
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // The body is sent as UTF-8 text/html, as the only part of a multipart message.
        messageBodyPart.setText(body, "utf-8", "html");
        multipart.addBodyPart(messageBodyPart);
        mail.setContent(multipart);
        return mail;
    }

}
