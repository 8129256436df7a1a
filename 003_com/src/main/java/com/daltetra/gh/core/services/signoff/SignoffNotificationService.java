/*
 * Renders and sends signoff notification emails from HTML templates containing ${...} tokens, with
 * one email per entry in the users set. sendEmails first reads the external base URL and the map
 * of mailable users, each in its own read transaction. It then fills the tokens shared by all
 * recipients once, and fills the group title and display name in a separate copy for each
 * recipient. sanitize leaves subject values unescaped and HTML-escapes body values. A user who is
 * unknown, disabled or has no address is skipped with a warning, and a failed send is logged
 * without stopping the remaining users.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.services.mail.IEmailService;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.services.GeneralSettingsService;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignoffNotificationService implements ISignoffNotificationService {
    /**
     * Feedback templates carry a ${groupTitle} token, which is filled per recipient because each
     * feedback user belongs to a group.
     */
    private static final String FEEDBACK_SUBJECT = "[Signoff] Your feedback is requested for the group \"${groupTitle}\" of \"${signoffTitle}\" on the artifact \"${artifactName}\"";
    private static final String FEEDBACK_BODY = """
<html><body>
    <p>Hello ${userDisplayName},</p>
    <p>
        Your feedback is requested for the Signoff <b>"${signoffTitle}"</b> on the artifact <b>"${artifactName}"</b>.
    </p>
    <p>
        Please find below some information:
        <ul>
            <li>Signoff: <b>${signoffTitle}</b></li>
            <li>Your Feedback Group: <b>${groupTitle}</b></li>
            <li>Artifact: <b>${artifactName}</b></li>
            <li>Blueprint Version: <b>${blueprintVersionName}</b></li>
            <li>Blueprint: <b>${blueprintName}</b></li>
        </ul>
    </p>
    ${artifactLinkHtml}
    <p style="color: #3f9dea; margin-top: 2em;">
        Daltetra Govern
    </p>
    <p style="font-style: italic">
        This is an automated email, please do not reply.
    </p>
</body></html>""";

    /**
     * Approval templates have no ${groupTitle}, so the per-user group replacement leaves them
     * unchanged.
     */
    private static final String APPROVAL_SUBJECT = "[Signoff] Your approval is requested for the \"${signoffTitle}\" on the artifact \"${artifactName}\"";
    private static final String APPROVAL_BODY = """
<html><body>
    <p>Hello ${userDisplayName},</p>
    <p>
        Your approval is requested for the Signoff <b>"${signoffTitle}"</b> on the artifact <b>"${artifactName}"</b>.
    </p>
    <p>
        Please find below some information:
        <ul>
            <li>Signoff: <b>${signoffTitle}</b></li>
            <li>Artifact: <b>${artifactName}</b></li>
            <li>Blueprint Version: <b>${blueprintVersionName}</b></li>
            <li>Blueprint: <b>${blueprintName}</b></li>
        </ul>
    </p>
    ${artifactLinkHtml}
    <p style="color: #3f9dea; margin-top: 2em;">
        Daltetra Govern
    </p>
    <p style="font-style: italic">
        This is an automated email, please do not reply.
    </p>
</body></html>""";

    @Autowired
    private IEmailService emailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Override
    public void sendEmails(SignoffEmailData emailData) throws IOException {
        // Null when no external URL is configured, in which case the body gets no link paragraph.
        final String ghUrl = loadGhExternalUrlOrNull();
        // Holds only enabled users with a non-blank email, so a lookup miss covers unknown,
        // disabled and address-less logins alike.
        final Map<String, UsersDAO.User> userIdToEmail = loadUserLoginToUserMap();

        // With base URL B and artifact id 42, the link points to B/artifact/42/workflow and is
        // used as both the href and the visible text.
        final String artifactUrlLink = ghUrl == null ? ""
                : "<p>Click on the following link to open your browser directly on the artifact: <a href=\"${artifactLink}\">${artifactLink}</a></p>"
                .replace("${artifactLink}", String.format("%s/artifact/%s/workflow", ghUrl, emailData.artifactId));

        // Tokens common to every recipient are filled once here, and the per-user ones stay as
        // literal placeholders for the loop.
        final String globalSubject = replaceTokens(emailData.emailType.mailSubject, emailData, false);
        // The ${artifactLinkHtml} slot becomes the link paragraph, or an empty string when no URL
        // is known, so the raw placeholder never reaches the recipient.
        final String globalBody = replaceTokens(emailData.emailType.mailBody, emailData, true)
                .replace("${artifactLinkHtml}", artifactUrlLink);

        // users is a set keyed by login and group id, so a user listed in two feedback groups
        // receives one email per group.
        for (SignoffEmailUser emailUser : emailData.users) {
            final var currentUser = userIdToEmail.get(emailUser.userLogin);

            if (currentUser != null) {
                // The subject gets the raw group title and the body gets the escaped one, matching
                // how the shared tokens were filled.
                String subject = globalSubject.replace("${groupTitle}", sanitize(emailUser.groupTitle, false));
                String body = globalBody
                        .replace("${groupTitle}", sanitize(emailUser.groupTitle, true))
                        .replace("${userDisplayName}", sanitize(currentUser.displayName, true));

                logger.infoV("Sending %s email to the user '%s'", emailData.emailType, emailUser.userLogin);
                try {
                    // Each user gets a separately built subject and body, and globalSubject and
                    // globalBody are never changed because String.replace returns new strings.
                    emailService.send(currentUser.email, subject, body);
                } catch (Exception e) {
                    logger.warnV(e, "Unable to send an email to the user '%s'", emailUser.userLogin);
                }
            } else {
                logger.warnV("Unable to find an email address for the user '%s'", emailUser.userLogin);
            }
        }
    }

    /**
     * Chained replaces fill every occurrence of each token. escapeHtml is true when this is called
     * for the body and false for the subject.
     */
    private String replaceTokens(String source, SignoffEmailData emailData, boolean escapeHtml) {
        return source
                .replace("${signoffTitle}", sanitize(emailData.signoffTitle, escapeHtml))
                .replace("${artifactName}", sanitize(emailData.artifactName, escapeHtml))
                .replace("${blueprintName}", sanitize(emailData.blueprintName, escapeHtml))
                .replace("${blueprintVersionName}", sanitize(emailData.blueprintVersionName, escapeHtml));
    }

    /**
     * Turns null or empty into "", then optionally HTML-escapes. For example, "A & B" becomes "A
     * &amp; B" in the body but stays "A & B" in the subject.
     */
    private static String sanitize(String value, boolean escapeHtml) {
        String defaultValue = StringUtils.defaultIfEmpty(value, "");
        if (escapeHtml) {
            return StringEscapeUtils.escapeHtml(defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * A blank or missing setting becomes null, so the caller needs only one check for "no link".
     */
    private String loadGhExternalUrlOrNull() throws IOException {
        // The transaction only scopes the settings read, and try-with-resources closes it on
        // return or exception.
        try (Transaction tx = transactionService.beginRead()) {
            final var generalSettings = generalSettingsService.read();
            return StringUtils.defaultIfBlank(generalSettings.studioExternalUrl, null);
        }
    }

    /**
     * Keys are logins, and Collectors.toMap throws IllegalStateException if two kept users share a
     * login.
     */
    private Map<String, UsersDAO.User> loadUserLoginToUserMap() throws IOException {
        try (Transaction tx = transactionService.beginRead()) {
            return usersDAO.listUsersUnsafe().stream()
                    // we don't send emails if:
                    // . the user is disabled
                    // . there is no email
                    .filter(user -> user.enabled && StringUtils.isNotBlank(user.email))
                    .collect(Collectors.toMap(user -> user.login, Function.identity()));
        }
    }

    /**
     * Input to sendEmails: emailType picks the templates, the string fields fill the shared
     * tokens, and users lists the recipients.
     */
    public static class SignoffEmailData {
        public EmailType emailType;
        // base info
        public String blueprintName;
        public String blueprintVersionName;
        public String artifactName;
        public String artifactId;
        public String signoffTitle;

        /**
         * Because this is a HashSet, entries that are equal under SignoffEmailUser.equals are sent
         * only once.
         */
        public Set<SignoffEmailUser> users = new HashSet<>();
    }

    /**
     * Each constant pairs a subject template with its HTML body template.
     */
    public enum EmailType {
        FEEDBACK(FEEDBACK_SUBJECT, FEEDBACK_BODY),
        APPROVAL(APPROVAL_SUBJECT, APPROVAL_BODY)
        ;

        public final String mailSubject;
        public final String mailBody;

        EmailType(String mailSubject, String mailBody) {
            this.mailSubject = mailSubject;
            this.mailBody = mailBody;
        }
    }

    /**
     * One recipient: a login plus, for feedback emails, the group whose title is shown.
     */
    public static class SignoffEmailUser {
        public String userLogin;
        // may be optional if the email is of type `APPROVAL`
        public String groupId;
        public String groupTitle;

        /**
         * Leaves groupId and groupTitle null, which suits approval emails because their templates
         * have no group token.
         */
        public static SignoffEmailUser build(String userLogin) {
            SignoffEmailUser emailUser = new SignoffEmailUser();
            emailUser.userLogin = userLogin;
            return emailUser;
        }

        public static SignoffEmailUser build(String userLogin, String groupId, String groupTitle) {
            SignoffEmailUser emailUser = new SignoffEmailUser();
            emailUser.userLogin = userLogin;
            emailUser.groupId = groupId;
            emailUser.groupTitle = groupTitle;
            return emailUser;
        }

        /**
         * Equality ignores groupTitle, so two entries with the same login and group id but
         * different titles collapse into one in the users set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SignoffEmailUser that = (SignoffEmailUser) o;
            return Objects.equals(userLogin, that.userLogin) && Objects.equals(groupId, that.groupId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which keeps HashSet membership
            // consistent.
            return Objects.hash(userLogin, groupId);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.signoff-notification");
}
