/*
 * Sends email for scenario, direct-use and unified-monitoring-alert events through a configured
 * mail channel. Each of the three IntegrationMeta factories builds a handler with its own params
 * class and template type. The constructor injects services, loads the channel and the studio mail
 * address, and may check channel-use permission. handleEvent picks a variable lookup and project
 * key from the event type, builds a sender from the channel, and expands variables in the sender
 * and recipient fields. It then sends one message, or one per entry when the recipient expands to
 * a JSON sequence; prepare assembles each MIME message from headers, attachments and body.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.AbstractIntegrationEventHandler;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationDirectUseEvent;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.integrations.mail.factory.MailSenderFactory;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.scheduler.reports.TemplatesDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertEvent;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.time.Year;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class MailIntegrationHandler extends AbstractIntegrationEventHandler {

    /**
     * Filled by the explicit autowire call in the constructor, because the metas create handlers
     * with new; these fields stay null until that call runs.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AttachmentService attachmentService;
    @Autowired
    private IntegrationChannelsDAO channelsDAO;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private MailSenderFactory mailSenderFactory;
    @Autowired
    private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    /**
     * Created directly rather than injected, so it is available even before autowiring.
     */
    private final TemplatesDAO templatesDAO = new TemplatesDAO();

    /**
     * Binds the "mail-scenario" type to scenario params and the SCENARIO template type.
     */
    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "mail-scenario";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return MailIntegrationParams.MailScenarioIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new MailIntegrationHandler(authCtx, permissionCheckContext, messaging.getConfigurationAs(MailIntegrationParams.MailScenarioIntegrationParams.class), TemplatesDAO.TemplateType.SCENARIO);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings security) {
            // A missing hook or configuration makes saving a no-op instead of failing.
            if (configuration != null && configuration.configuration != null) {
                configuration.configuration.encryptFields(authCtx, cryptoService, security);
            }
        }
    };

    /**
     * Binds "mail-direct" to free-form params and the DIRECT_USAGE template type.
     */
    public static final IntegrationMeta DIRECT_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "mail-direct";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return MailIntegrationParams.FreeFormIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new MailIntegrationHandler(authCtx, permissionCheckContext, messaging.getConfigurationAs(MailIntegrationParams.FreeFormIntegrationParams.class), TemplatesDAO.TemplateType.DIRECT_USAGE);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings security) {
            if (configuration != null && configuration.configuration != null) {
                configuration.configuration.encryptFields(authCtx, cryptoService, security);
            }
        }
    };

    /**
     * Uses the same params class and template type as DIRECT_META and differs only in its type
     * string.
     */
    public static final IntegrationMeta UNIFIED_MONITORING_ALERTING_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "mail-unified-monitoring-alerting";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return MailIntegrationParams.FreeFormIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new MailIntegrationHandler(authCtx, permissionCheckContext, messaging.getConfigurationAs(MailIntegrationParams.FreeFormIntegrationParams.class), TemplatesDAO.TemplateType.DIRECT_USAGE);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings security) {
            if (configuration != null && configuration.configuration != null) {
                configuration.configuration.encryptFields(authCtx, cryptoService, security);
            }
        }
    };

    private final AuthCtx authCtx;
    private final MailIntegrationParams params;
    private final TemplatesDAO.TemplateType templateType;
    /**
     * Channel and studio address are read once at construction and reused for every event this
     * handler sends.
     */
    private final IntegrationChannel channel;
    private final String dssEmail;

    public MailIntegrationHandler(AuthCtx authCtx, IntegrationMeta.PermissionCheckContext permissionCheckContext, MailIntegrationParams params, TemplatesDAO.TemplateType templateType)
            throws IOException, DKUSecurityException {
        // Must run first: transactionService, channelsDAO and the permission service used below
        // are injected only here.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.params = params;
        this.templateType = templateType;
        // The read transaction is closed before the permission check, and it covers both the
        // channel lookup and the settings read.
        try (Transaction ignored = transactionService.beginRead()) {
            this.channel = channelsDAO.getMandatory(params.channelId);
            this.dssEmail = generalSettingsDAO.read().studioMailAddress;

        }
        // The permission check runs only when the context asks for it; otherwise the handler is
        // built with no check at all.
        if (permissionCheckContext.checkCanUseIntegrationChannel) {
            integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
        }
    }


    /**
     * One entry of a recipient sequence: its own To value and a map exposed to expansion as
     * "mailVariables".
     */
    private static class MailDefinition{
        public String to;
        public Map<String,Object> variables = Maps.newHashMap();
    }

    /**
     * Top-level shape of a recipient given as JSON: an object with a "mails" array.
     */
    private static class MailSequenceDefinition{
        public List<MailDefinition> mails = Lists.newArrayList();
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // Passing a null body makes prepare expand the configured template.
        handleEvent(event, messages, null);
    }

    /**
     * A non-null renderedBody is used as the message text and skips template expansion.
     */
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages, String renderedBody) throws Exception {
        // Checked before dispatch on the event type, so a blank recipient fails for every event
        // kind.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.recipient), "Recipient not set");
        final VariableLookup lookup;
        final String projectKey;

        if (event instanceof IntegrationDirectUseEvent) {
            final IntegrationDirectUseEvent directUsageEvent = (IntegrationDirectUseEvent) event;
            projectKey = directUsageEvent.projectKey;
            // A null lookup is replaced by an empty one so that the addVariable calls and
            // substitution below have something to work on.
            lookup = directUsageEvent.lookup != null ? directUsageEvent.lookup : new VariableLookup();
            // the default template expects title and currentYear variables
            if ("default.ftl".equals(params.templateName)) {
                // Only missing values are filled, so values already set by the caller win; with a
                // blank subject, title becomes "DSS notification".
                if (lookup.rawGet("currentYear") == null) {
                    lookup.addVariable("currentYear", String.valueOf(Year.now().getValue()));
                }
                if (lookup.rawGet("title") == null) {
                    lookup.addVariable("title", Strings.isNullOrEmpty(params.subject) ? "DSS notification" : params.subject);
                }
            }
        } else if (event instanceof ScenarioReportEvent) {
            final ScenarioReportEvent scenarioEvent = (ScenarioReportEvent) event;
            lookup = scenarioEvent.lookup;
            projectKey = scenarioEvent.projectKey;
        } else if (event instanceof UnifiedMonitoringAlertEvent) {
            final UnifiedMonitoringAlertEvent unifiedMonitoringAlertEvent = (UnifiedMonitoringAlertEvent) event;
            lookup = unifiedMonitoringAlertEvent.lookup;
            projectKey = null;  // no project to pass for a unified monitoring alert
        } else {
            // Any other event type fails here, before a sender is created or any mail is sent.
            throw new IllegalStateException("Unhandled event type: " + event.getClass());
        }

        // No permission check here; any check was made once in the constructor.
        final AbstractMailSender sender = mailSenderFactory.createMailSenderWithoutPermissionCheck(channel);
        final MailChannelConfiguration config = sender.getConfiguration();
        String defaultFrom = config.computeFromField(authCtx, params.sender, dssEmail);
        final StringSubstitutor substitutor = new StringSubstitutor(lookup);
        // Substitution runs on the computed sender, so ${...} variables in it are expanded from
        // the lookup.
        String from = substitutor.replace(defaultFrom);
        // A blank Cc becomes "" and stays empty; a JSON array such as ["first","second"] becomes
        // "first, second". Cc and Bcc are shared by every mail in a sequence.
        String cc = prepareRecipientField("Cc", substitutor.replace(StringUtils.defaultIfBlank(params.ccRecipient, "")).trim());
        String bcc = prepareRecipientField("Bcc", substitutor.replace(StringUtils.defaultIfBlank(params.bccRecipient, "")).trim());
        // Variables are expanded before the shape test below, so a variable can expand to a JSON
        // sequence or array.
        String recipient = substitutor.replace(params.recipient).trim();

        // A leading brace marks a sequence definition; each entry gets its own session and
        // message, and its To value is not passed through prepareRecipientField.
        if (recipient.startsWith("{")) {
            MailSequenceDefinition def = JSON.parse(recipient, MailSequenceDefinition.class);
            logger.info("Recipients transformed into sequence ");
            for (MailDefinition mail:def.mails) {
                logger.info("Mail " + JSON.log(mail));
                // Overwritten on each pass, so each mail sees only its own variables; the shared
                // lookup keeps the last entry's map after the loop.
                lookup.addVariable("mailVariables", mail.variables);
                final Session session = sender.newSession();
                sender.send(authCtx, session, prepare(params, from, mail.to, cc, bcc, session, lookup, projectKey, messages, renderedBody), messages);
            }
        } else {
            // Here, unlike sequence entries, a JSON array of addresses is joined into one
            // comma-separated list.
            recipient = prepareRecipientField("To", recipient);
            final Session session = sender.newSession();
            sender.send(authCtx, session, prepare(params, from, recipient, cc, bcc, session, lookup, projectKey, messages, renderedBody), messages);
        }
    }

    // check if recipient list is defined as an array => transform into a string
    private String prepareRecipientField(String type, String field) {
        // Only a leading "[" triggers parsing; any other text is returned unchanged, and malformed
        // JSON throws to the caller.
        if (field.startsWith("[")) {
            List<String> def = JSON.parse(field, new TypeToken<List<String>>() {});
            field = Joiner.on(", ").join(def);
            logger.info(type + " recipients transformed into " + field);
        }
        return field;
    }


    private Message prepare(MailIntegrationParams params, String from, String recipient, String cc, String bcc, Session session, VariableLookup lookup, String projectKey, InfoMessage.InfoMessages messages, String renderedBody) throws Exception {
        // Checked per message because substitution can turn a configured sender into a blank
        // string.
        Preconditions.checkArgument(StringUtils.isNotBlank(from), "Sender not set");
        Preconditions.checkArgument(StringUtils.isNotBlank(recipient), "Recipient not set");
        final StringSubstitutor substitutor = new StringSubstitutor(lookup);


        // The subject is expanded per message, so in a sequence it sees the mailVariables set for
        // that entry.
        String subject = substitutor.replace(params.subject);
        logger.info("Prepare mail from " + from + " to "  + recipient);

        final Message mail = new MimeMessage(session);
        mail.setFrom(new InternetAddress(from));
        // InternetAddress.parse accepts comma-separated lists, matching the joined form produced
        // by prepareRecipientField; an empty Cc or Bcc parses to no addresses.
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
        mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        mail.setSubject(subject);

        // The body part is added before the attachments so the text is always the first part; its
        // content is set only near the end.
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);

        // A failing attachment is logged and reported as a warning, and the mail is still sent
        // without it.
        for (AttachmentService.MailScenarioAttachment attachment:params.attachments) {
            try {
                attachmentService.add(attachment, multipart, authCtx, projectKey, lookup);
            } catch (Exception e) {
                logger.error("Failed to process attachment, skipping", e);
                messages.addMessage(InfoMessage.warning(IntegrationEventHandler.ReporterCodes.WARN_REPORTER_ATTACHMENT_FAILURE,
                        "Processing attachment of type " + attachment.type + " failed : " + ExceptionUtils.getMessageWithCauses(e)));
            }
        }

        // A template file is loaded only for the TEMPLATE_FILE source; otherwise the builder
        // receives null.
        File templateFile = null;
        if (params.messageSource == TemplatedContent.MessageSource.TEMPLATE_FILE) {
            templateFile = templatesDAO.get(params.templateName, templateType);
        }

        final MessageContentBuilder.ExpandedTemplate messageBody;
        if (renderedBody == null) {
            messageBody = new MessageContentBuilder(lookup).buildMessage(params, templateFile);
        } else {
            messageBody = new MessageContentBuilder.ExpandedTemplate();
            messageBody.message = renderedBody;
        }
        // The guard avoids building a possibly large string when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Expanded message body text to\n" + messageBody.message);
        }
        // Sent as HTML if either the expanded template forces it or the params ask for it;
        // otherwise as plain text, always in UTF-8.
        messageBodyPart.setText(messageBody.message, "utf-8" , (messageBody.forceSendAsHTML || params.sendAsHTML) ? "html" : "plain");
        mail.setContent(multipart);

        return mail;
    }

    /**
     * One logger shared by all handlers under a fixed category name.
     */
    private static final Logger logger = Logger.getLogger("dip.sender.mail");
}
