/*
 * Sends mail for integration events, using one of three IntegrationMeta constants to build a
 * handler for scenario reports, direct use or unified monitoring alerts, each tied to a params
 * class and a template type. The constructor autowires itself, reads the channel and the studio
 * mail address in one read transaction, and checks channel use only when the permission context
 * asks for it. handleEvent picks the variable lookup and project key from the event type and gets
 * a sender for the channel. It then expands variables in the sender, recipient, cc and bcc fields
 * and sends either one mail or a sequence of mails. prepare builds each MIME message, adding
 * attachments and the rendered body.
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

public class MailIntegrationHandler extends AbstractIntegrationEventHandler  {

    /**
     * Filled by the SpringUtils autowire call at the top of the constructor, which uses several of
     * them right after, so that call must stay first.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private AttachmentService attachmentService;
    @Autowired private IntegrationChannelsDAO channelsDAO;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private MailSenderFactory mailSenderFactory;
    @Autowired private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    /**
     * Created per handler instead of injected; prepare uses it to load template files for the
     * handler's template type.
     */
    private final TemplatesDAO templatesDAO = new TemplatesDAO();

    /**
     * Builds handlers with scenario params and the SCENARIO template type, so templates named in
     * the params are looked up among scenario templates.
     */
    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta(){
        @Override
        public String getType() {
            return "mail-scenario";
        }
        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return MailIntegrationParams.MailScenarioIntegrationParams.class;
        }
        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, IntegrationMeta.PermissionCheckContext permissionCheckContext)
                throws IOException, DKUSecurityException {
            return new MailIntegrationHandler(authCtx, permissionCheckContext, messaging.getConfigurationAs(MailIntegrationParams.MailScenarioIntegrationParams.class), TemplatesDAO.TemplateType.SCENARIO);
        }
        // Encrypts sensitive fields of the stored configuration before it is saved; a null hook or
        // a null configuration is left as is.
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings security) {
            if (configuration != null && configuration.configuration != null) {
                configuration.configuration.encryptFields(authCtx, cryptoService, security);
            }
        }
    };

    /**
     * Builds handlers with free-form params and the DIRECT_USAGE template type.
     */
    public static final IntegrationMeta DIRECT_META = new IntegrationMeta(){
        @Override
        public String getType() {
            return "mail-direct";
        }
        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return MailIntegrationParams.FreeFormIntegrationParams.class;
        }
        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx,  IntegrationHook messaging, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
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
     * Differs from DIRECT_META only in its type string; it uses the same params class and template
     * type.
     */
    public static final IntegrationMeta UNIFIED_MONITORING_ALERTING_META = new IntegrationMeta(){
        @Override
        public String getType() {
            return "mail-unified-monitoring-alerting";
        }
        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return MailIntegrationParams.FreeFormIntegrationParams.class;
        }
        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx,  IntegrationHook messaging, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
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
     * Resolved once at construction, so each event handled by this instance sends through the same
     * channel.
     */
    private final IntegrationChannel channel;
    /**
     * Studio mail address from general settings, passed to the channel configuration when
     * computing the From field.
     */
    private final String dssEmail;

    /**
     * The read transaction is closed by try-with-resources even if the channel lookup throws. The
     * permission check runs after it closes and only when the context sets
     * checkCanUseIntegrationChannel.
     */
    public MailIntegrationHandler(AuthCtx authCtx, IntegrationMeta.PermissionCheckContext permissionCheckContext, MailIntegrationParams params, TemplatesDAO.TemplateType templateType) throws IOException, DKUSecurityException {
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.params = params;
        this.templateType = templateType;
        try (Transaction transaction = transactionService.beginRead()) {
            this.channel = channelsDAO.getMandatory(params.channelId);
            this.dssEmail = generalSettingsDAO.read().studioMailAddress;
        }
        if (permissionCheckContext.checkCanUseIntegrationChannel) {
            integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
        }
    }

    /**
     * One mail of a sequence: its address string and the variables exposed to expansion under the
     * name mailVariables.
     */
    private static class MailDefinition {
        public String to;
        public Map<String, Object> variables = Maps.newHashMap();
    }

    private static class MailSequenceDefinition {
        public List<MailDefinition> mails = Lists.newArrayList();
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // Fails before any lookup or sender work when the recipient is null, empty or whitespace.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.recipient), "Recipient not set");

        String projectKey;
        VariableLookup lookup;

        if (event instanceof IntegrationDirectUseEvent directUsageEvent) {
            projectKey = directUsageEvent.projectKey;
            // A direct-use event without a lookup gets an empty one, so the substitutors below
            // always have a lookup.
            lookup = directUsageEvent.lookup != null ? directUsageEvent.lookup : new VariableLookup();
            // Only for the default.ftl template, currentYear and title are added unless the caller
            // already set them; for example, a null or empty subject gives the title "DSS
            // notification".
            if ("default.ftl".equals(params.templateName)) {
                if (lookup.rawGet("currentYear") == null) {
                    lookup.addVariable("currentYear", String.valueOf(Year.now().getValue()));
                }
                if (lookup.rawGet("title") == null) {
                    lookup.addVariable("title", Strings.isNullOrEmpty(params.subject) ? "DSS notification" : params.subject);
                }
            }
        } else if (event instanceof ScenarioReportEvent scenarioEvent) {
            lookup = scenarioEvent.lookup;
            projectKey = scenarioEvent.projectKey;
        } else if (event instanceof UnifiedMonitoringAlertEvent unifiedMonitoringAlertEvent) {
            lookup = unifiedMonitoringAlertEvent.lookup;
            // Monitoring alerts have no project key, so attachments are processed with a null
            // project key.
            projectKey = null;
        } else {
            // Any other event type stops the send here, before a sender is created.
            throw new IllegalStateException("Unhandled event type: " + event.getClass());
        }

        // Channel use was already checked, or skipped, in the constructor, so the sender is built
        // without a second check.
        AbstractMailSender sender = mailSenderFactory.createMailSenderWithoutPermissionCheck(channel);
        MailChannelConfiguration config = sender.getConfiguration();

        // The From value comes from the channel configuration, the sender param and the studio
        // address, and may itself contain variables, which are then expanded.
        String fromField = config.computeFromField(authCtx, params.sender, dssEmail);
        StringSubstitutor substitutor = new StringSubstitutor(lookup);
        fromField = substitutor.replace(fromField);

        // A null or blank cc or bcc becomes an empty string before expansion; after trimming, a
        // JSON array is joined into a comma-separated list.
        String ccField = prepareRecipientField("Cc", substitutor.replace(StringUtils.defaultIfBlank(params.ccRecipient, "")).trim());
        String bccField = prepareRecipientField("Bcc", substitutor.replace(StringUtils.defaultIfBlank(params.bccRecipient, "")).trim());
        // Recipient is not defaulted because it was checked as non-blank at the start; the
        // expanded value can still be blank, which prepare rejects.
        String toField = substitutor.replace(params.recipient).trim();

        // A JSON object in the recipient field describes a sequence of mails, each with its own variables
        if (toField.startsWith("{")) {
            // Every mail in the sequence shares the same From, cc and bcc fields and the same
            // lookup.
            MailSequenceDefinition sequence = JSON.parse(toField, MailSequenceDefinition.class);
            logger.info("Recipients transformed into sequence ");
            for (MailDefinition mail : sequence.mails) {
                logger.info("Mail " + JSON.log(mail));
                // Set again for each mail before it is prepared, so the subject, body and
                // attachments of that mail are expanded with its own variables.
                lookup.addVariable("mailVariables", mail.variables);
                Session session = sender.newSession();
                // Each mail gets a new session and is sent before the next one is built; mail.to
                // is used as is, without prepareRecipientField.
                sender.send(authCtx, session, prepare(params, fromField, mail.to, ccField, bccField, session, lookup, projectKey, messages), messages);
            }
        } else {
            // A single mail: a JSON array of addresses is joined first, and any other string is
            // kept as typed.
            toField = prepareRecipientField("To", toField);
            Session session = sender.newSession();
            sender.send(authCtx, session, prepare(params, fromField, toField, ccField, bccField, session, lookup, projectKey, messages), messages);
        }
    }

    private String prepareRecipientField(String type, String rawField) {
        if (rawField.startsWith("[")) {
            List<String> array = JSON.parse(rawField, new TypeToken<List<String>>() {});
            rawField = Joiner.on(", ").join(array);
            logger.info(type + " recipients transformed into " + rawField);
        }
        return rawField;
    }

    /**
     * Checks From and To after variable expansion, so fields that expand to blank fail here. The
     * subject is expanded with the same lookup, so mailVariables set for the current mail apply.
     */
    private Message prepare(MailIntegrationParams params, String fromField, String toField, String ccField, String bccField, Session session, VariableLookup lookup, String projectKey, InfoMessage.InfoMessages messages) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(fromField), "Sender not set");
        Preconditions.checkArgument(StringUtils.isNotBlank(toField), "Recipient not set");


        StringSubstitutor substitutor = new StringSubstitutor(lookup);
        String subjectField = substitutor.replace(params.subject);

        logger.info("Prepare mail from " + fromField + " to " + toField);

        Message mail = new MimeMessage(session);
        mail.setFrom(new InternetAddress(fromField));
        // InternetAddress.parse accepts a comma-separated list, which is why array fields are
        // joined with ", " beforehand.
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toField));
        mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccField));
        mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccField));
        mail.setSubject(subjectField);

        // The text part is added to the multipart first, so it comes before every attachment; its
        // text is set near the end, once the body is rendered.
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);

        for (AttachmentService.MailScenarioAttachment attachment : params.attachments) {
            // A failing attachment is logged, reported as a warning in messages and skipped, and
            // the mail is still sent without it.
            try {
                attachmentService.add(attachment, multipart, authCtx, projectKey, lookup);
            } catch (Exception e) {
                logger.error("Failed to process attachment, skipping", e);
                messages.addMessage(InfoMessage.warning(IntegrationEventHandler.ReporterCodes.WARN_REPORTER_ATTACHMENT_FAILURE, "Processing attachment of type " + attachment.type + " failed : " + ExceptionUtils.getMessageWithCauses(e)));
            }
        }

        // If the message is templated, fetch the template and render it
        File templateFile = null;
        // Only a TEMPLATE_FILE source loads a file; for other sources templateFile stays null and
        // the builder works from the params alone.
        if (params.messageSource == TemplatedContent.MessageSource.TEMPLATE_FILE) {
            templateFile = templatesDAO.get(params.templateName, templateType);
        }
        MessageContentBuilder.ExpandedTemplate messageBody =  new MessageContentBuilder(lookup).buildMessage(params, templateFile);

        if (logger.isTraceEnabled()) {
            logger.trace("Expanded message body text to\n" + messageBody.message);
        }
        // Sent as HTML when the rendered template forces it or the params ask for it; otherwise
        // sent as plain text, always UTF-8.
        messageBodyPart.setText(messageBody.message,
                "utf-8",
                messageBody.forceSendAsHTML || params.sendAsHTML ? "html" : "plain"); // Send as plain text or html, depending on message.
        mail.setContent(multipart);
        return mail;
    }

    private static final Logger logger = Logger.getLogger("dip.sender.mail");
}
