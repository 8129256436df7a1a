/*
 * Builds and sends the email telling a user that someone asked for a profile upgrade. Inside a
 * read transaction, sendToUser resolves the requester from the event and the recipient from its
 * argument, and caches general settings in a field. It then renders
 * profile-upgrade-request-email.ftl and sends it through EmailNotificationsSender. makeBody
 * depends on that field, so it must run after sendToUser has set it.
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
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeRequestEvent;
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

public class ProfileUpgradeRequestEmailBuilder {

    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;

    /**
     * Written by each sendToUser call that reaches it and read by makeBody.
     */
    private GeneralSettingsDAO.GeneralSettings settings;

    public ProfileUpgradeRequestEmailBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    protected String makeSubject(PublicUser usr) {
        // Example: requester "Ann" gives "Ann requested to upgrade their profile".
        return usr.displayName + " requested to upgrade their profile";
    }

    protected String makeBody(ProfileUpgradeRequestEvent evt, PublicUser usr) throws IOException, TemplateException {
        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "profile-upgrade-request-email.ftl");
        VariableLookup lookup = new VariableLookup();
        // The message variable is defined only when the requester wrote one.
        if (StringUtils.isNotBlank(evt.getRequestMessage())) {
            lookup.addVariable("message", evt.getRequestMessage());
        }
        // A blank URL becomes null for the template, while the preferences link below concatenates
        // the raw value.
        lookup.addVariable("studioExternalUrl",
                StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
        lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
        HrefContext href = new HrefContext(settings.studioExternalUrl);
        lookup.addVariable("requesterName", usr.displayName);
        // Links point to the requester's page, the request, and the security settings of the
        // event's user, who is also the requester.
        lookup.addVariable("requesterLink", href.user(usr.login));
        lookup.addVariable("requestLink", href.request(evt.getRequestId()));
        lookup.addVariable("userSecurityLink", href.userEditSettings(evt.getUserLogin()));

        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(),
                templateFile);
        return expandedTemplate.message;
    }

    /**
     * srcUser is the requester named in the event and dstUser the recipient; a recipient with a
     * blank email gets nothing, and settings are not read.
     */
    public void sendToUser(AuthCtx authCtx, ProfileUpgradeRequestEvent evt, String user) throws Exception {
        PublicUser srcUser, dstUser;

        try (Transaction ignored = transactionService.beginRead()) {
            srcUser = usersService.getPublicUser(evt.getUserLogin());
            dstUser = usersService.getPublicUser(user);
            if (StringUtils.isBlank(dstUser.email)) {
                return;
            }
            this.settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }
        // A new settings object with enabled set to true, so the recipient's stored preferences
        // are not consulted here.
        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = "Daltetra \u2022 " + makeSubject(srcUser);
        EmailNotificationsSender sender = new EmailNotificationsSender();
        logger.info("Sending email to " + dstUser.login);
        // Subject and body both describe the requester, not the recipient.
        sender.sendToUser(authCtx, dstUser.email, params, makeBody(evt, srcUser));
    }

    protected static final Logger logger = Logger.getLogger("dku.notifications.profile-upgrade-request-email-builder");
}
