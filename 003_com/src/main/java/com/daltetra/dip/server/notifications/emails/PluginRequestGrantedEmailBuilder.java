/*
 * Supplies the subject, request-type label and body for the email telling a requester that their
 * plugin request was carried out, as overrides of AbstractPluginRequestEmailBuilder. It renders
 * the same plugin-request-email.ftl template as PluginRequestEmailBuilder, with isRequestEmail set
 * to false. It links to the plugin summary instead of the store and the request. General settings
 * are read inside a read transaction to build the links.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.PluginRequestGrantedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PluginRequestGrantedEmailBuilder extends AbstractPluginRequestEmailBuilder<PluginRequestGrantedEvent> {

    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsService generalSettingsService;

    /**
     * Created with new by PluginRequestEmailSendService, so the Spring fields are injected here by
     * hand.
     */
    public PluginRequestGrantedEmailBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String makeSubject(PluginRequestGrantedEvent evt, PublicUser usr, String displayedPluginName) {
        String requestTypeLabel = getRequestTypeLabel(evt);
        return "Plugin " + displayedPluginName + " has been " + requestTypeLabel;
    }

    @Override
    protected String getRequestTypeLabel(PluginRequestGrantedEvent evt) {
        String requestType;
        switch (evt.getRequestType()) {
            case INSTALL_PLUGIN:
                requestType = "installed";
                break;
            case UPDATE_PLUGIN:
                requestType = "updated";
                break;
            default:
                throw new IllegalArgumentException("Invalid request type for plugin request");
        }
        return requestType;
    }

    @Override
    protected String makeBody(PluginRequestGrantedEvent evt, PublicUser usr, String objectDisplayName)
            throws IOException, TemplateException {
        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "plugin-request-email.ftl");
        VariableLookup lookup = new VariableLookup();
        GeneralSettingsDAO.GeneralSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            settings = generalSettingsService.read();
        }
        // False selects the granted variant of the shared template; no message, mainText or
        // requestLink variable is defined here.
        lookup.addVariable("isRequestEmail", false);
        // A blank URL becomes null for the template, while the preferences link below concatenates
        // the raw value.
        lookup.addVariable("studioExternalUrl",
                           StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
        lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
        lookup.addVariable("title", "The plugin you requested has been " + getRequestTypeLabel(evt));
        HrefContext href = new HrefContext(settings.studioExternalUrl);
        // The link targets the plugin's summary page, not the plugin store.
        lookup.addVariable("objectLink", href.pluginSummary(evt.getObjectId()));
        lookup.addVariable("objectName", objectDisplayName);
        lookup.addVariable("iconPath", "daltetra.png");
        // The .ftl suffix selects FreeMarker; only the expanded text is returned.
        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(),
                                                                                           templateFile);
        return expandedTemplate.message;
    }

    protected static final Logger logger = Logger.getLogger("dku.notifications.plugin.request.granted");
}
