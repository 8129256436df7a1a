/*
 * Emails one recipient that another user asked for access to the instance. sendToUser loads the
 * requester, the recipient and the general settings in one read transaction. It stores the
 * settings, and any white-labeling settings, in fields, then builds the subject and the templated
 * body and sends them through EmailNotificationsSender. makeSubject and makeBody depend on those
 * fields, so sendToUser must run first. A recipient without an email makes sendToUser return
 * early, and nothing is sent.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.InstanceAccessRequestEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class InstanceAccessRequestEmailBuilder {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersService usersService;
    
    private GeneralSettingsDAO.GeneralSettings settings;
    /**
     * This starts as a default instance so a product name exists when the settings carry no
     * white-labeling. It is replaced only when they do.
     */
    private GeneralSettingsDAO.WhiteLabelingSettings whiteLabeling = new GeneralSettingsDAO.WhiteLabelingSettings();
    
    public InstanceAccessRequestEmailBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    protected String makeSubject(final PublicUser usr) {
        // For example, a requester whose displayName is R, on a product whose long name is X,
        // gives "R requested access to this X instance".
        return usr.displayName + " requested access to this " + whiteLabeling.productLongName + " instance";
    }

    protected String makeBody(final InstanceAccessRequestEvent evt, final PublicUser usr) throws IOException, TemplateException {
        final File templateFile = ApplicationConfigurator
                .getResourceFile("notifications", "instance-access-request-email.ftl");
        final VariableLookup lookup = new VariableLookup();

        // The message variable is added only for a non-blank request message, so otherwise the
        // template sees it as missing.
        if (StringUtils.isNotBlank(evt.getRequestMessage())) {
            lookup.addVariable("message", evt.getRequestMessage());
        }
        lookup.addVariable("isRequestEmail", true);
        
        lookup.addVariable("studioExternalUrl", StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
        lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");

        lookup.addVariable("title", "Access Request");
        
        lookup.addVariable("productLongName", whiteLabeling.productLongName);

        // The links to the requester's profile, to the request and to the users security settings
        // are all built from the external URL.
        final HrefContext href = new HrefContext(settings.studioExternalUrl);
        lookup.addVariable("requesterName", usr.displayName);
        lookup.addVariable("requesterLink", href.user(usr.login));

        lookup.addVariable("requestLink", href.request(evt.getRequestId()));

        lookup.addVariable("usersSecurityLinkName", "Edit users security settings");
        lookup.addVariable("usersSecurityLink", href.usersSettings());
        
        final MessageContentBuilder.ExpandedTemplate expandedTemplate =
                new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }

    public void sendToUser(AuthCtx authCtx, final InstanceAccessRequestEvent evt, final String user) throws Exception {
        PublicUser srcUser, dstUser;
        try (Transaction ignored = transactionService.beginRead()) {
            // The requester comes from the event and the recipient from the argument, and both are
            // read in the same transaction.
            srcUser = usersService.getPublicUser(evt.getUserLogin());
            dstUser = usersService.getPublicUser(user);
            if (StringUtils.isBlank(dstUser.email)) {
                return;
            }
            
            settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if (settings.whiteLabeling != null) {
                whiteLabeling = settings.whiteLabeling;
            }
        }
        final UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = "Daltetra • " + makeSubject(srcUser);
        final EmailNotificationsSender sender = new EmailNotificationsSender();
        logger.info("Sending email to " + dstUser.login);
        // makeBody is given the requester, not the recipient, because the body describes who
        // asked.
        sender.sendToUser(authCtx, dstUser.email, params, makeBody(evt, srcUser));
    }

    protected static final Logger logger = Logger.getLogger("dku.notifications.instance-access-request-email-builder");
}
