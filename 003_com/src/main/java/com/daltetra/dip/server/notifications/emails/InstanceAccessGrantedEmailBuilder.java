/*
 * Emails a user that they were granted access to the instance. sendToUser loads the user and the
 * general settings in a read transaction, then builds the subject and the templated body and
 * passes them to EmailNotificationsSender. makeSubject and makeBody read the settings field, so
 * they work only after sendToUser has stored it. If the user has no email, the method returns
 * before the settings are loaded and nothing is sent.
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

public class InstanceAccessGrantedEmailBuilder {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersService usersService;
    
    /**
     * This field is set by sendToUser and read by makeSubject and makeBody. It stays null until
     * then.
     */
    private GeneralSettingsDAO.GeneralSettings settings;
    
    public InstanceAccessGrantedEmailBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    protected String makeSubject() {
        // When there are no white-labeling settings, the product name comes from a default
        // WhiteLabelingSettings instance.
        final String productLongName = settings.whiteLabeling != null ? settings.whiteLabeling.productLongName :
            new GeneralSettingsDAO.WhiteLabelingSettings().productLongName;
        
        return "You have been granted access to a " + productLongName + "  instance";
    }

    protected String makeBody() throws IOException, TemplateException {
        final File templateFile = ApplicationConfigurator
                .getResourceFile("notifications", "generic-request-approved-email-with-instance-link.ftl");
        final VariableLookup lookup = new VariableLookup();
        // A blank external URL is given to the template as null.
        lookup.addVariable("studioExternalUrl", StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
        lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");

        lookup.addVariable("title", "Instance access");
        // The body's main text is the same sentence as the subject.
        lookup.addVariable("mainText", makeSubject());
        
        final MessageContentBuilder.ExpandedTemplate expandedTemplate =
                new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }
    
    public void sendToUser(final AuthCtx authCtx, final String user) throws Exception {
        PublicUser dstUser;
        try (Transaction ignored = transactionService.beginRead()) {
            dstUser = usersService.getPublicUser(user);
            // A user with a blank email is skipped silently, while still inside the transaction.
            if (StringUtils.isBlank(dstUser.email)) {
                return;
            }
            
            settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }
        
        final UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        // The params are built fresh with enabled set to true, not read from the user's stored
        // notification settings.
        params.enabled = true;
        // The subject is prefixed with "Daltetra • "; the body's main text is not.
        params.subject = "Daltetra • " + makeSubject();
        final EmailNotificationsSender sender = new EmailNotificationsSender();
        logger.info("Sending email to " + dstUser.login);
        // makeBody runs after the transaction has closed, so it relies only on the stored
        // settings.
        sender.sendToUser(authCtx, dstUser.email, params, makeBody());
    }

    protected static final Logger logger = Logger.getLogger("dku.notifications.instance-access-granted-email-builder");
}
