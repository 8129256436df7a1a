/*
 * Builds and sends the email telling a user that their profile was upgraded. sendToUser is the
 * only public entry point. It stores the chosen profile, then reads the recipient and general
 * settings into fields inside a read transaction. makeSubject and makeBody read those fields, so
 * they must run after it. The body is rendered from
 * generic-request-approved-email-with-instance-link.ftl and sent through EmailNotificationsSender.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.VariableLookup;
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

public class ProfileUpgradeApprovedEmailBuilder {

    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;

    /**
     * Set by sendToUser; makeBody dereferences it, so calling makeBody before any send throws
     * NullPointerException.
     */
    private GeneralSettingsDAO.GeneralSettings settings;
    /**
     * Profile name from the latest sendToUser call; each call overwrites it.
     */
    private String selectedUserProfile;

    public ProfileUpgradeApprovedEmailBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    protected String makeSubject() {
        // Example: profile "Designer" gives "Your profile has been upgraded to a Designer
        // profile"; the same text serves as the body's mainText.
        return "Your profile has been upgraded to a " + selectedUserProfile + " profile";
    }

    protected String makeBody() throws IOException, TemplateException {
        File templateFile = ApplicationConfigurator.getResourceFile("notifications",
                "generic-request-approved-email-with-instance-link.ftl");
        VariableLookup lookup = new VariableLookup();
        // A blank URL becomes null for the template, while the preferences link below concatenates
        // the raw value.
        lookup.addVariable("studioExternalUrl",
                StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
        lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
        lookup.addVariable("title", "Profile upgrade");
        lookup.addVariable("mainText", makeSubject());

        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(),
                templateFile);
        return expandedTemplate.message;
    }

    /**
     * Returns without sending when the recipient has no email address, leaving settings unchanged.
     */
    public void sendToUser(AuthCtx authCtx, String user, String selectedProfile) throws Exception {
        this.selectedUserProfile = selectedProfile;
        PublicUser dstUser;

        try (Transaction ignored = transactionService.beginRead()) {
            dstUser = usersService.getPublicUser(user);
            if (StringUtils.isBlank(dstUser.email)) {
                return;
            }
            this.settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }

        // A fresh settings object with enabled set to true, so the recipient's stored notification
        // preferences are not read here; the subject gets a brand prefix and a bullet.
        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = "Daltetra \u2022 " + makeSubject();
        EmailNotificationsSender sender = new EmailNotificationsSender();
        logger.info("Sending email to " + dstUser.login);
        // The body is rendered after the transaction has closed, from the fields set above.
        sender.sendToUser(authCtx, dstUser.email, params, makeBody());
    }

    protected static final Logger logger = Logger.getLogger("dku.notifications.profile-upgrade-approved-email-builder");
}
