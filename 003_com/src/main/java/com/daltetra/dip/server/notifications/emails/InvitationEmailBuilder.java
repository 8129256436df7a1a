/*
 * Base for invitation emails: subclasses supply the subject and the body. sendToUser resolves the
 * product name, prefixes the subject, builds the body and hands both to EmailNotificationsSender.
 * The caller passes the settings in, so no transaction is opened here.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.services.UserSettingsService;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.concurrent.Future;

import org.jspecify.annotations.Nullable;

public abstract class InvitationEmailBuilder {
    protected abstract String makeSubject(String productLongName);
    
    protected abstract String makeBody(final GeneralSettingsDAO.GeneralSettings settings, String productLongName, @Nullable String senderLogin) throws IOException, TemplateException;
    
    /**
     * This falls back to a default WhiteLabelingSettings when none is configured. senderLogin may
     * be null and is passed on to makeBody unchanged. The returned Future comes from the sender,
     * so callers can wait on it for the InfoMessages result.
     */
    protected Future<InfoMessage.InfoMessages> sendToUser(AuthCtx authCtx, final GeneralSettingsDAO.GeneralSettings settings, final String email, String senderLogin) throws Exception {
        final GeneralSettingsDAO.WhiteLabelingSettings whiteLabelingSettings = settings.whiteLabeling != null ? 
            settings.whiteLabeling : new GeneralSettingsDAO.WhiteLabelingSettings();
        final String productLongName = whiteLabelingSettings.productLongName;
        
        final UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = "Daltetra • " + makeSubject(productLongName);
        
        String body = makeBody(settings, productLongName, senderLogin);
        final EmailNotificationsSender sender = new EmailNotificationsSender();
        return sender.sendToUser(authCtx, email, params, body);
    }
}
