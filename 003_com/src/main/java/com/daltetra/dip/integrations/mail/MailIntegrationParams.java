/*
 * Holds the stored settings of a mail integration: channel, subject, addresses, HTML flag and
 * attachments, on top of the inherited templated-content settings. encryptFields goes through
 * dataset attachments and parses their export format params into that format's own params class.
 * Where that class carries encrypted fields, it encrypts them and writes the result back into the
 * attachment's JSON. The two empty subclasses give the scenario and free-form metas distinct
 * configuration classes.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.ParamsWithEncryptedFields;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public abstract class MailIntegrationParams extends TemplatedContent implements IntegrationParams {
    /**
     * Id of the channel that the handler loads at construction and sends through.
     */
    public String channelId;

    public String subject;
    public String sender;
    /**
     * After expansion this may be an address list, a JSON array of addresses or a JSON object
     * describing a sequence of mails.
     */
    public String recipient;
    public @Nullable String ccRecipient;
    public @Nullable String bccRecipient;

    public boolean sendAsHTML;

    public List<AttachmentService.MailScenarioAttachment> attachments = Lists.newArrayList();

    @Override
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Only dataset attachments with params and a format that has both a type and params are
        // changed; all others are left untouched.
        if (attachments != null) {
            for (AttachmentService.MailScenarioAttachment attachment : attachments) {
                if (attachment.type == AttachmentService.AttachmentType.DATASET && attachment.params != null) {
                    AttachmentService.DatasetExportAttachment exportAttachment = JSON.parse(JSON.json(attachment.params), AttachmentService.DatasetExportAttachment.class);
                    ExportParams.SerializedFormat format = exportAttachment.exportParams.format;
                    if (format != null && format.params != null && format.type != null) {
                        FormatParams fp = JSON.parse(format.params.toString(), FormatFactory.getMeta(format.type).paramsClass());
                        if (fp instanceof ParamsWithEncryptedFields withEncryptedFields) {
                            withEncryptedFields.encryptFields(authCtx, cryptoService);
                            // Both levels are written back, because exportAttachment is a parsed
                            // copy of attachment.params and edits to it alone would not reach the
                            // stored attachment.
                            format.params = JSON.toJsonObject(fp);
                            attachment.params = JSON.toJsonObject(exportAttachment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty subclasses, so the scenario and free-form metas each have their own configuration
     * class.
     */
    public static class MailScenarioIntegrationParams extends MailIntegrationParams {
    }

    public static class FreeFormIntegrationParams extends MailIntegrationParams {
    }
}
