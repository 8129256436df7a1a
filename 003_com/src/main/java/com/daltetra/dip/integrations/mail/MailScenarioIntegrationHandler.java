/*
 * Sends scenario-report emails through a configured mail channel. handleEvent reads the channel
 * and the studio mail address in one read transaction. It picks the AWS or SMTP sender class by
 * channel type and expands sender, Cc, Bcc and To with the event's variable lookup. It then sends
 * either one message or, when the expanded recipient is a JSON object, one message per entry of
 * its mails list. prepare builds each MIME message from the addresses, the substituted subject,
 * attachments from the attachment service and a body expanded from the params or a template file.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.AbstractIntegrationEventHandler;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.scheduler.reports.TemplatesDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class MailScenarioIntegrationHandler extends AbstractIntegrationEventHandler {
    
    @Autowired private TransactionService transactionService;
    @Autowired private AttachmentService attachmentService;
    @Autowired private IntegrationChannelsDAO channelsDAO;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    
    /**
     * Created directly rather than injected; it is read only when the message source is a template
     * file.
     */
    private final TemplatesDAO templatesDAO = new TemplatesDAO();
    
    /**
     * Configuration of one hook, obtained from the hook through getConfigurationAs; encryptFields
     * does nothing, so none of these fields is encrypted before saving.
     */
    public static class MailScenarioIntegrationParams extends TemplatedContent implements IntegrationParams {
        public String channelId;
        public String subject;
        public String sender;
        public String recipient;
        @Nullable public String ccRecipient;
        @Nullable public String bccRecipient;
        public boolean sendAsHTML;
        /**
         * Starts as an empty list, so the attachment loop in prepare simply does nothing when none
         * are configured.
         */
        public List<AttachmentService.MailScenarioAttachment> attachments = Lists.newArrayList(); 
        
        @Override
        public void encryptFields(PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {}
        
    }
    
    /**
     * Registers the "mail-scenario" type; each buildHandler call creates a new handler bound to
     * the caller's auth context and the hook's parsed params, and prepareForSave leaves the
     * configuration untouched.
     */
    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override public String getType() {
            return "mail-scenario";
        }
        @Override public Class<? extends IntegrationParams> configurationClass() {
            return MailScenarioIntegrationParams.class;
        }
        @Override public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging) {
            return new MailScenarioIntegrationHandler(authCtx, messaging.getConfigurationAs(MailScenarioIntegrationParams.class));
        }
        @Override public void prepareForSave(IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {}
    };
    
    private final AuthCtx authCtx;
    private final MailScenarioIntegrationParams params;

    public MailScenarioIntegrationHandler(AuthCtx authCtx, MailScenarioIntegrationParams params) {
        // Must run first: handlers are created with new from buildHandler, so the @Autowired
        // fields stay null until this call fills them.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.params = params;
    }
    
    private static class MailDefinition {
        public String to;
        public Map<String, Object> variables = Maps.newHashMap();
    }
    
    private static class MailSequenceDefinition {
        public List<MailDefinition> mails = Lists.newArrayList();
    }
    
    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // Checked before any database work, so a hook without a recipient fails without opening a
        // transaction.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.recipient), "Recipient not set");
        IntegrationChannel channel;
        String dssEmail;
        // The transaction only covers reading the channel and settings and is closed before any
        // mail is built or sent.
        try (Transaction t = transactionService.beginRead()) {
            channel = channelsDAO.getMandatory(params.channelId);
            dssEmail = generalSettingsDAO.read().studioMailAddress;
        }
        AbstractMailSender sender;
        String channelSender = null;
        // The channel type decides the sender class, and a non-blank sender address in the channel
        // configuration is remembered so it can take precedence later.
        if (channel.type.equals(AWSMailSender.CHANNEL_META.getType())) {
            AWSMailSender.AWSChannelConfiguration awsConf = (AWSMailSender.AWSChannelConfiguration) channel.configuration;
            sender = new AWSMailSender(awsConf);
            if (StringUtils.isNotBlank(awsConf.sender)) {
                channelSender = awsConf.sender;
            }
        } else if (channel.type.equals(SMTPSender.CHANNEL_META.getType())) {
            SMTPSender.SMTPIntegrationChannelConfiguration awsConf = (SMTPSender.SMTPIntegrationChannelConfiguration) channel.configuration;
            sender = new SMTPSender(awsConf);
            if (StringUtils.isNotBlank(awsConf.sender)) {
                channelSender = awsConf.sender;
            }
        } else {
            // Any channel type other than the two mail types is rejected before anything is sent.
            throw new IllegalArgumentException("Unknown mail messaging channel type: " + channel.type);
        }
        String sco = channelSender;
        
        String projectSender = StringUtils.isNotBlank(params.sender) ? params.sender : dssEmail;
        
        ScenarioReportEvent reportEvent = (ScenarioReportEvent) event;
        
        StrSubstitutor strSubstitutor = new StrSubstitutor(reportEvent.lookup);
        // From address precedence is channel sender, then params.sender, then the studio address;
        // e.g. a blank channel sender and params.sender "${owner}" gives whatever the lookup holds
        // for owner.
        String frm = strSubstitutor.replace(StringUtils.isBlank(sco) ? projectSender : sco);
        // A null or blank Cc becomes an empty string first, so substitution and trim always get
        // text.
        String cc = strSubstitutor.replace(StringUtils.defaultIfBlank(params.ccRecipient, "")).trim();
        cc = prepareRecipientField("Cc", cc);

        String bcc = strSubstitutor.replace(StringUtils.defaultIfBlank(params.bccRecipient, "")).trim();
        bcc = prepareRecipientField("Bcc", bcc);
        
        String to = strSubstitutor.replace(params.recipient).trim();
        // A recipient expanding to JSON starting with "{" is read as a mail sequence; every mail
        // shares From, Cc and Bcc but uses its own To.
        if (to.startsWith("{")) {
            MailSequenceDefinition definition = JSON.parse(to, MailSequenceDefinition.class);
            logger.info("Recipients transformed into sequence ");
            for (MailDefinition mailDefinition : definition.mails) {
                logger.info("Mail " + JSON.json(mailDefinition));
                // Set on the shared lookup before prepare, so the subject, body and attachments of
                // this mail can use its variables.
                reportEvent.lookup.addVariable("mailVariables", mailDefinition.variables);
                // Each message gets a fresh session from the sender.
                Session session = sender.newSession();
                // The entry's to address is passed as is, without substitution or JSON-array
                // expansion.
                sender.send(session, prepare(params, frm, mailDefinition.to, cc, bcc, session, reportEvent.lookup, reportEvent.projectKey, messages), messages);
            }
        } else {
            to = prepareRecipientField("To", to);
            Session session = sender.newSession();
            sender.send(session, prepare(params, frm, to, cc, bcc, session, reportEvent.lookup, reportEvent.projectKey, messages), messages);
        }
    }

    private String prepareRecipientField(String type, String field) {
        // Only text starting with "[" is parsed as a list of strings; anything else, including an
        // empty string, is returned unchanged.
        if (field.startsWith("[")) {
            List<String> array = JSON.parse(field, new TypeToken<List<String>>(){});
            field = Joiner.on(", ").join(array);
            logger.info(type + " recipients transformed into " + field);
            return field;
        } else {
            return field;
        }
    }

    private Message prepare(MailScenarioIntegrationParams params, String sender, String to, String cc, String bcc, Session session, VariableLookup lookup, String projectKey, InfoMessage.InfoMessages messages) throws Exception {
        // Rechecked here because a sequence entry can have a blank to even though params.recipient
        // was set.
        Preconditions.checkArgument(StringUtils.isNotBlank(sender), "Sender not set");
        Preconditions.checkArgument(StringUtils.isNotBlank(to), "Recipient not set");
        StrSubstitutor strSubstitutor = new StrSubstitutor(lookup);
        // The subject is substituted per message, so in a sequence it can use that mail's
        // variables.
        String subject = strSubstitutor.replace(params.subject);
        logger.info("Prepare mail from " + sender + " to " + to);
        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(sender));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        msg.setSubject(subject);
        
        // The text body part is added first so it precedes the attachments; its content is set
        // only after the template is expanded below.
        MimeBodyPart messageBodyPart = new MimeBodyPart(); // Now set the actual message
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        for (AttachmentService.MailScenarioAttachment attach : params.attachments) {
            try {
                // Attachments are resolved with the handler's auth context, the project key and
                // the same lookup used for the subject.
                attachmentService.add(attach, multipart, authCtx, projectKey, lookup);
            } catch (Exception e) {
                // a failed attachment is skipped with a warning, the mail is still sent
                logger.error("Failed to process attachement, skipping", e);
                messages.addMessage(InfoMessage.warning(IntegrationEventHandler.ReporterCodes.WARN_REPORTER_ATTACHMENT_FAILURE, "Processing attachment of type " + attach.type + " failed : " + ExceptionUtils.getMessageWithCauses(e)));
            }
        }
        // For other message sources template stays null and buildMessage receives null.
        File template = null;
        if (params.messageSource == TemplatedContent.MessageSource.TEMPLATE_FILE) {
            template = templatesDAO.get(params.templateName);
        } 
        MessageContentBuilder.ExpandedTemplate tmp = new MessageContentBuilder(lookup).buildMessage(params, template);
        logger.info("Expanded message body text to\n" + tmp.message);
        // The body is sent as UTF-8 HTML when either the expanded template forces it or the params
        // ask for HTML, and as plain text otherwise.
        messageBodyPart.setText(tmp.message, "utf-8", 
                tmp.forceSendAsHTML || params.sendAsHTML ? "html" : "plain");
        msg.setContent(multipart);
        
        return msg;
    }
    
    /**
     * All mail scenario handlers log under this shared category name.
     */
    private static final Logger logger = Logger.getLogger("dip.scenarios.mail.abstract");
    
}
