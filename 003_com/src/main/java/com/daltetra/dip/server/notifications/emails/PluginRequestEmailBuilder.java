/*
 * Supplies the subject, request-type label and body for the email sent when a user asks for a
 * plugin to be installed or updated, as overrides of AbstractPluginRequestEmailBuilder. The body
 * comes from the shared plugin-request-email.ftl FreeMarker template. isRequestEmail is set to
 * true to tell it apart from the granted-request email, which uses the same file. General settings
 * are read inside a read transaction to build absolute links.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.PluginRequestEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PluginRequestEmailBuilder extends AbstractPluginRequestEmailBuilder<PluginRequestEvent> {

    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsService generalSettingsService;

    /**
     * Instances are created with new, for example by PluginRequestEmailSendService, so the Spring
     * fields are injected here by hand.
     */
    public PluginRequestEmailBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String makeSubject(PluginRequestEvent evt, PublicUser usr, String displayedPluginName) {
        String requestTypeLabel = getRequestTypeLabel(evt);
        return usr.displayName + " requested a plugin " + requestTypeLabel;
    }

    @Override
    protected String getRequestTypeLabel(PluginRequestEvent evt) {
        String requestType;
        switch (evt.getRequestType()) {
            case INSTALL_PLUGIN:
                requestType = "installation";
                break;
            case UPDATE_PLUGIN:
                requestType = "update";
                break;
            default:
                throw new IllegalArgumentException("Invalid request type for plugin request");
        }
        return requestType;
    }

    @Override
    protected String makeBody(PluginRequestEvent evt, PublicUser usr, String objectDisplayName) throws IOException,
            TemplateException {
        // The .ftl suffix makes MessageContentBuilder render this file with FreeMarker.
        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "plugin-request-email.ftl");
        VariableLookup lookup = new VariableLookup();
        GeneralSettingsDAO.GeneralSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            settings = generalSettingsService.read();
        }
        // The message variable is defined only when the requester wrote something, so otherwise
        // the template sees it as missing.
        if (StringUtils.isNotBlank(evt.getRequestMessage())) {
            lookup.addVariable("message", evt.getRequestMessage());
        }
        lookup.addVariable("isRequestEmail", true);
        // A blank external URL becomes null here, but the preferences link below concatenates the
        // raw value, so an empty URL yields "/profile/".
        lookup.addVariable("studioExternalUrl",
                           StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
        lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
        lookup.addVariable("title", "Plugin Request");
        lookup.addVariable("mainText", usr.displayName + " requested a plugin " + getRequestTypeLabel(evt));
        // The plugin store link and the request link are both built from the same external URL.
        HrefContext href = new HrefContext(settings.studioExternalUrl);
        lookup.addVariable("objectLink", href.pluginStore(evt.getObjectId()));
        lookup.addVariable("requestLink", href.request(evt.getRequestId()));
        lookup.addVariable("objectName", objectDisplayName);
        lookup.addVariable("iconPath", "daltetra.png");
        // A fresh TemplatedContent is filled from the file; only the text is returned, and the
        // HTML flag of the expansion is not passed on.
        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(),
                                                                                           templateFile);
        return expandedTemplate.message;
    }

    protected static final Logger logger = Logger.getLogger("dku.notifications.plugin.request.requested");
}
