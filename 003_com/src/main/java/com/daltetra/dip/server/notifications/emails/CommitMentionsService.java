/*
 * Emails users who are mentioned in a commit, using one subscription to the "commit-mention"
 * topic. The listener decides inside a read transaction whether to send. It sends only when the
 * mentioned user is not the author, can access the project, and has mention emails enabled.
 * Sending happens after that transaction closes, under the internal admin auth context. The
 * subject is a plain-text summary without links, and the body is the event rendered as HTML. A
 * send failure is logged as a warning and not rethrown.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.MarkupFormattersService;
import com.daltetra.dip.server.notifications.NoLinkMarkupFormatter;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.UserEvent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommitMentionsService {
    @Autowired private MarkupFormattersService linksService;
    @Autowired private UsersService usersService;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSubService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private IPermissionsService permService;

    @PostConstruct
    public void init() {
        // A typed listener receives CommitMentionEvent directly, so no cast is needed.
        pubSubService.subscribe("commit-mention", new DSSEventListener<CommitMentionEvent>() {
            @Override
            public void on(CommitMentionEvent evt) throws IOException {
                String mentionedUser = evt.getUserLogin();
                // The decision is recorded as a flag so the send can happen after the transaction
                // closes; sendToUser opens its own.
                boolean sendEmail = false;
                try (Transaction t = transactionService.beginRead()) {
                    UserSettingsService.UserSettings usersSettings = userSettingsService.getForUser(mentionedUser);
                    // Conditions are checked left to right. A user who mentions themselves is
                    // skipped before any permission work, and a null settings entry means no
                    // email.
                    if (!mentionedUser.equals(evt.author) && isAuthorised(mentionedUser, evt.projectKey) && usersSettings != null && usersSettings.mentionEmails.enabled) {
                        sendEmail = true;
                    }
                }
                if (sendEmail) {
                    try {
                        sendToUser(DSSAuthCtx.internalAdminAuth(), evt);
                    } catch (Exception e) {
                        logger.warn("Failed to send mail to " + mentionedUser + " for mention", e);
                    }
                }
            }
        });
    }

    /**
     * Builds an auth context for the user and asks whether they have any access to the project.
     * Any exception counts as no access, so a permission failure suppresses the email rather than
     * breaking the listener.
     */
    private boolean isAuthorised(String user, String projectKey) {
        try {
            AuthCtx authCtx = authCtxCreationService.create(user);
            return permService.hasAnyProjectAccess(authCtx, projectKey);
        } catch (Exception e) {
            logger.error("Failed to get user permissions", e);
            return false;
        }
    }

    /**
     * Accepts any UserEvent but handles only CommitMentionEvent; any other type throws Error.
     */
    private void sendToUser(AuthCtx authCtx, UserEvent evt) throws Exception {
        PublicUser pu;
        try (Transaction t = transactionService.beginRead()) {
            pu = usersService.getPublicUser(evt.getUserLogin());
        }
        // Only a null email skips the send here.
        if (pu.email == null) return;
        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;        
        // The body is rendered with the HTML formatter, while the subject uses a plain-text
        // formatter.
        MarkupFormatter links = linksService.getMarkupFormatter(Markup.HTML);
        logger.info("Sending mention email to " + pu.login);
        if (evt instanceof CommitMentionEvent) {
            CommitMentionEvent me = (CommitMentionEvent) evt;
            params.subject = makeEMailSubject(me);
            String body = makeBody(me, links);
            EmailNotificationsSender sender = new EmailNotificationsSender();
            sender.sendToUser(authCtx, pu.email, params, body);
        } else {
            throw new Error("Unreachable");
        }
    }

    private String makeEMailSubject(CommitMentionEvent evt) {
        // The no-link plain-text formatter, given an empty list, keeps the summary free of links
        // for the subject line.
        return "Daltetra \u2022 " + evt.getSummaryString(new NoLinkMarkupFormatter(Markup.PLAIN_TEXT, new ArrayList<>()));
    }

    /**
     * The body is the event's own human-readable text, rendered with the formatter passed in.
     */
    private String makeBody(CommitMentionEvent evt, MarkupFormatter links) throws Exception {
        return evt.toHumanReadableString(links);
    }

    private static Logger logger = Logger.getLogger("dku.notifications.mentions");
}
