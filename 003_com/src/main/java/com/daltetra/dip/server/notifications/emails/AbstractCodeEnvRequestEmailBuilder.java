/*
 * Builds and sends e-mails about code-environment requests, while each subclass supplies the
 * subject, title, main text, request URL and target name. sendToUser loads the recipient and the
 * requester in one read transaction and builds notification params with a prefixed subject. It
 * then passes the body from makeBody to EmailNotificationsSender. makeBody renders the code-env
 * request template from a VariableLookup that createTemplateVariableLookup fills once it has read
 * the studio external URL from general settings. The request behind the event is fetched by ID
 * three times per e-mail: twice for the language and once for the message.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.AbstractCodeEnvRequestEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCodeEnvRequestEmailBuilder<T extends AbstractCodeEnvRequestEvent> {
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsService generalSettingsService;
    @Autowired private UsersService usersService;
    @Autowired private RequestsService requestsService;

    /**
     * The returned text becomes the subject after sendToUser prepends "Daltetra • ".
     */
    abstract String makeSubject(CodeEnvModel.EnvLang envLang, PublicUser requesterUser, String codeEnvRequestName, String codeEnvTargetName);

    abstract String makeMainText(CodeEnvModel.EnvLang envLang, PublicUser requesterUser);

    abstract String makeTitle(String codeEnvTargetName);

    /**
     * codeEnvName here is the target name when one is set, otherwise the request's object ID (see
     * setVariablesOnLookup).
     */
    abstract String makeRequestUrl(String requestId, String codeEnvName, CodeEnvModel.EnvLang codeEnvLanguage, String studioExternalUrl);

    /**
     * The message comes straight from the stored request and may be null or blank;
     * setEmailRequestMessage then leaves it out.
     */
    private String makeMessage(T evt) throws CodedSQLException {
        String requestId = evt.getRequestId();
        Request request = getRequestById(requestId);
        return request.requestMessage;
    }

    /**
     * A null or blank message never reaches the lookup, so requestMessage is absent rather than
     * set to an empty string.
     */
    private void setEmailRequestMessage(VariableLookup emailTemplateLookup, String message) {
        if (StringUtils.isNotBlank(message)) emailTemplateLookup.addVariable("requestMessage", message);
    }

    private void setEmailRequestUrl(VariableLookup emailTemplateLookup, String requestUrl) {
        emailTemplateLookup.addVariable("codeEnvUrl", requestUrl);
    }

    private void setEmailRequestUrlName(VariableLookup emailTemplateLookup, String requestUrlName) {
        emailTemplateLookup.addVariable("codeEnvUrlName", requestUrlName);
    }

    private void setUserIsAdmin(VariableLookup emailTemplateLookup, boolean isUserAdmin) {
        emailTemplateLookup.addVariable("userIsAdmin", isUserAdmin);
    }

    private void setEmailTitle(VariableLookup emailTemplateLookup, String emailTitle) {
        emailTemplateLookup.addVariable("title", emailTitle);
    }

    private void setEmailMainText(VariableLookup emailTemplateLookup, String emailMainText) {
        emailTemplateLookup.addVariable("mainText", emailMainText);
    }

    /**
     * Computes each value first and only then writes the derived ones to the lookup. If the
     * request lookup or the admin check throws, the partly filled lookup is discarded along with
     * the exception.
     */
    private void setVariablesOnLookup(T evt, PublicUser destinationUser, PublicUser requesterUser, String studioExternalUrl,
                    String codeEnvName, String codeEnvTargetName, VariableLookup emailTemplateLookup) throws CodedSQLException {
        setEmailDSSExternalUrl(emailTemplateLookup, studioExternalUrl);
        setEmailPreferenceLinkUrl(emailTemplateLookup, studioExternalUrl);

        setEmailCodeEnvName(emailTemplateLookup, codeEnvName);

        final CodeEnvModel.EnvLang codeEnvLanguage = getCodeEnvLanguageFromCodeEnvRequestEvent(evt);
        final String requestId = evt.getRequestId();

        // Admin status belongs to the recipient, not the requester, so the same event can render
        // differently for different recipients.
        final boolean isUserAdmin = checkIsUserAdmin(destinationUser.login);
        // Example: request "py39" with target "py39-prod" gives "py39-prod". With a null or ""
        // target, it falls back to "py39". The same name is used for both the URL and its link
        // text.
        final String urlCodeEnvName = Strings.isNullOrEmpty(codeEnvTargetName) ? codeEnvName : codeEnvTargetName;
        final String requestUrl = makeRequestUrl(requestId, urlCodeEnvName, codeEnvLanguage, studioExternalUrl);
        final String emailTitle = makeTitle(codeEnvTargetName);
        final String emailMainText = makeMainText(codeEnvLanguage, requesterUser);
        final String requestMessage = makeMessage(evt);

        setUserIsAdmin(emailTemplateLookup, isUserAdmin);
        setEmailRequestUrl(emailTemplateLookup, requestUrl);
        setEmailRequestUrlName(emailTemplateLookup, urlCodeEnvName);
        setEmailCodeEnvIcon(emailTemplateLookup);
        setEmailTitle(emailTemplateLookup, emailTitle);
        setEmailMainText(emailTemplateLookup, emailMainText);
        setEmailRequestMessage(emailTemplateLookup, requestMessage);
    }

    private void setEmailCodeEnvName(VariableLookup emailTemplateLookup, String codeEnvName) {
        emailTemplateLookup.addVariable("codeEnvName", codeEnvName);
    }

    private void setEmailPreferenceLinkUrl(VariableLookup emailTemplateLookup, String studioExternalUrl) {
        // Unlike studioExternalUrl below, the URL is used here as given. A blank "" yields just
        // "/profile/".
        emailTemplateLookup.addVariable("emailPreferencesLink", studioExternalUrl + "/profile/");
    }

    private void setEmailDSSExternalUrl(VariableLookup emailTemplateLookup, String studioExternalUrl) {
        // A blank URL is stored as null, so the variable can be tested for absence instead of
        // holding whitespace.
        emailTemplateLookup.addVariable("studioExternalUrl", StringUtils.isBlank(studioExternalUrl) ? null : studioExternalUrl);
    }

    private void setEmailCodeEnvIcon(VariableLookup emailTemplateLookup) {
        emailTemplateLookup.addVariable("iconPath", "daltetra.png");
    }

    protected String makeBody(T evt, PublicUser destinationUser, PublicUser requesterUser,
                    String codeEnvName, String codeEnvTargetName) throws IOException, TemplateException, CodedSQLException {
        File emailTemplateFile = ApplicationConfigurator.getResourceFile("notifications", "code-env-request-email.ftl");
        VariableLookup templateVariableLookup = createTemplateVariableLookup(evt, destinationUser, requesterUser,
                codeEnvName, codeEnvTargetName);
        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(templateVariableLookup)
                .buildMessage(new TemplatedContent(), emailTemplateFile);
        return expandedTemplate.message;
    }

    /**
     * Params are built fresh with enabled set to true, so the recipient's own notification
     * settings are never read. The recipient's address is passed on without a blank check.
     */
    protected void sendToUser(AuthCtx authCtx, T evt, String destinationUserLogin) throws Exception {
        PublicUser destinationUser, requesterUser;

        try (Transaction ignored = transactionService.beginRead()) {
            destinationUser = usersService.getPublicUser(destinationUserLogin);
            requesterUser = usersService.getPublicUser(evt.getUserLogin());
        }

        // The language and names computed here feed only the subject. makeBody derives its own
        // values again from the event through the lookup.
        final CodeEnvModel.EnvLang codeEnvLanguage = getCodeEnvLanguageFromCodeEnvRequestEvent(evt);
        final String codeEnvRequestName = evt.getObjectId();
        final String codeEnvTargetName = getCodeEnvTargetName(evt);

        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = "Daltetra • " + makeSubject(codeEnvLanguage, requesterUser, codeEnvRequestName, codeEnvTargetName);

        EmailNotificationsSender sender = new EmailNotificationsSender();
        logger.info("Sending email to " + destinationUser.login);
        sender.sendToUser(authCtx, destinationUser.email, params, makeBody(evt, destinationUser,
                requesterUser, codeEnvRequestName, codeEnvTargetName));
    }

    abstract String getCodeEnvTargetName(T evt);

    /**
     * Protected, so a subclass may override it to add or change variables before makeBody renders
     * the template. The settings read runs in its own read transaction, separate from the user
     * lookups.
     */
    protected VariableLookup createTemplateVariableLookup(T evt, PublicUser destinationUser, PublicUser requesterUser,
                    String codeEnvName, String codeEnvTargetName) throws IOException, CodedSQLException {
        String studioExternalUrl;
        try (Transaction ignored = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
            studioExternalUrl = settings.studioExternalUrl;
        }

        VariableLookup templateVariableLookup = new VariableLookup();
        setVariablesOnLookup(evt, destinationUser, requesterUser, studioExternalUrl, codeEnvName, codeEnvTargetName,
                templateVariableLookup);
        return templateVariableLookup;
    }

    private CodeEnvModel.EnvLang getCodeEnvLanguageFromCodeEnvRequestEvent(T evt) throws CodedSQLException {
        Request request = getRequestById(evt.getRequestId());
        // The cast requires the request's details to be CodeEnvRequestDetails; any other details
        // type raises ClassCastException.
        return ((Request.CodeEnvRequestDetails) request.requestDetails).envLang;
    }

    /**
     * Never reports false on failure. An IOException is logged and then turned into
     * IllegalArgumentException, which aborts building the e-mail.
     */
    private boolean checkIsUserAdmin(String user) {
        try {
            boolean isUserAdmin;
            try (Transaction ignored = transactionService.beginRead()) {
                isUserAdmin = usersService.isAdmin(user);
            }
            return isUserAdmin;
        } catch (IOException exception) {
            logger.error("Could not verify whether user " + user + " is admin or not", exception);
        }
        throw new IllegalArgumentException("Could not verify the admin status of user " + user);
    }

    /**
     * A missing request becomes an IllegalArgumentException that names the ID, so callers never
     * see a null Request.
     */
    private Request getRequestById(String requestID) throws CodedSQLException {
        Request request = requestsService.getRequestOrNull(requestID);
        if (request == null) {
            throw new IllegalArgumentException("Could not find request with ID " + requestID);
        }
        return request;
    }

    protected static final Logger logger = Logger.getLogger("dku.notifications.emails.abstractCodeEnvRequestBuilder");
}
