/*
 * Emails users when a reply is posted to a discussion, driven by a "discussion-reply" subscription
 * registered after construction. Each reply yields two recipient groups. The first is mentioned
 * users who are not the author, can access the project or workspace, and have mention emails on.
 * The second is watchers outside that group who have discussion emails on. Each recipient gets one
 * message built from the discussion-mention template. A title sentence serves as both the
 * plain-text subject and the HTML intro of the body. A failure for one recipient is logged and
 * does not stop the others.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.WorkspacePermissionsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.MarkupFormattersService;
import com.daltetra.dip.server.notifications.NoLinkMarkupFormatter;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Sets;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiscussionsEmailService {

    @Autowired
    private MarkupFormattersService linksService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permService;
    @Autowired
    private AuthCtxCreationService authCtxCreationService;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private InterestsService interestsService;
    @Autowired
    private DiscussionsService discussionsService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private WorkspacePermissionsService workspacePermissionsService;

    @PostConstruct
    public void init() {
        // Registered from @PostConstruct, so the listener is active as soon as the service is
        // built.
        pubSubService.subscribe("discussion-reply", new DSSEventListener<DiscussionReplyEvent>() {
            @Override
            public void on(DiscussionReplyEvent evt) throws IOException {
                // Users missing from the settings map fall back to the defaults of a freshly built
                // UserSettings.
                UserSettingsService.UserSettings defaultUserSettings = new UserSettingsService.UserSettings();
                Set<String> mentionedUsersWithEmailsEnabled = new HashSet<>();
                Map<String, UserSettingsService.UserSettings> usersSettings;

                try (Transaction t = transactionService.beginRead()) {
                    usersSettings = userSettingsService.getForAllUsers();
                    for (String mentionedUser : usersService.getMentions(evt.text)) {
                        // The reply's author is skipped, so mentioning yourself sends nothing.
                        if(!mentionedUser.equals(evt.user)) {
                            /* Filter unauthorized users */
                            if (isAuthorised(mentionedUser, evt.projectKey, evt.workspaceKey)) {
                                if (usersSettings.getOrDefault(mentionedUser, defaultUserSettings).mentionEmails.enabled) {
                                    mentionedUsersWithEmailsEnabled.add(mentionedUser);
                                }
                            }
                        }
                    }
                }

                Set<String> watchingUsers = interestsService.getEffectiveWatchingUsers_NT(evt.objectType, evt.projectKey, evt.objectId, evt.user, evt.workspaceKey);

                // Mentioned recipients are removed from the watchers so that nobody gets two
                // emails. A mentioned watcher with mention emails off is not in the mentioned set,
                // so they can still get the watcher email if discussion emails are on.
                Set<String> notMentionedUsers = Sets.difference(watchingUsers, mentionedUsersWithEmailsEnabled);
                Set<String> notMentionedUsersWithEmailsEnabled = new HashSet<>(notMentionedUsers.size());
                for (String user: notMentionedUsers) {
                    if(usersSettings.getOrDefault(user, defaultUserSettings).discussionEmails.enabled) {
                        notMentionedUsersWithEmailsEnabled.add(user);
                    }
                }

                // Mention emails go out first, then watcher emails; each send is wrapped on its
                // own so that one failure only logs a warning.
                for (String toUser : mentionedUsersWithEmailsEnabled) {
                    try {
                        sendToUser(evt, toUser, true);
                    } catch (Exception e) {
                        logger.warn("Failed to send email to " + toUser + " for mention", e);
                    }
                }

                for (String toUser : notMentionedUsersWithEmailsEnabled) {
                    try {
                        sendToUser(evt, toUser, false);
                    } catch (Exception e) {
                        logger.warn("Failed to send email to " + toUser + " (watching discussion)", e);
                    }
                }
            }
        });
    }

    /**
     * A project key takes precedence over a workspace key. For a project, any project access
     * counts; for a workspace, READ privilege is needed. With neither key, or on any exception
     * while building the context or checking, the user counts as not authorised.
     */
    private boolean isAuthorised(String user, @Nullable String projectKey, @Nullable String workspaceKey) {
        try {
            AuthCtx authCtx = authCtxCreationService.create(user);
            if (StringUtils.isNotBlank(projectKey)) {
                return permService.hasAnyProjectAccess(authCtx, projectKey);
            } else if (StringUtils.isNotBlank(workspaceKey)) {
                return workspacePermissionsService.hasWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("Failed to get user permissions", e);
            return false;
        }
    }

    private void sendToUser(DiscussionReplyEvent evt, String user, boolean mentioned) throws Exception {
        // Re-read and enriched for every recipient, because each send calls this method
        // separately.
        Discussion discussion = discussionsService.getDiscussion(evt.projectKey, evt.workspaceKey, evt.discussionId);
        PublicUser srcUser, dstUser;

        try (Transaction t = transactionService.beginRead()) {
            srcUser = usersService.getPublicUser(evt.user);
            dstUser = usersService.getPublicUser(user);
            discussionsService.enrich(discussion);
        }

        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        // Only a null address stops the send, silently; the recipient's settings have already been
        // checked by the caller.
        if (dstUser.email == null)
            return;

        logger.info("Sending mention email to " + dstUser.login);
        // The plain-text no-link formatter keeps the subject free of markup, while makeBody
        // renders the same sentence with HTML links.
        params.subject = "Daltetra \u2022 " + getEmailTitle(evt, srcUser, dstUser, mentioned, discussion, new NoLinkMarkupFormatter(Markup.PLAIN_TEXT, new ArrayList<>()));

        String body = makeBody(evt, srcUser, dstUser, mentioned, discussion);
        EmailNotificationsSender sender = new EmailNotificationsSender();
        // Sent as the internal admin context; the returned result is not checked, so a delivery
        // error surfaces neither here nor in the listener.
        sender.sendToUser(DSSAuthCtx.internalAdminAuth(), dstUser.email, params, body);
    }

    /**
     * A mention takes priority. Otherwise, if the recipient has already replied in the discussion,
     * the action is "replied to your comment"; if not, it is "added a comment". For example, a
     * result reads "<author> mentioned you in a discussion on <type> <label>". The label falls
     * back to the object id when there is no display name.
     */
    private String getEmailTitle(DiscussionReplyEvent evt, PublicUser srcUser, PublicUser dstUser, boolean mentioned, Discussion discussion, MarkupFormatter links) {
        String action;
        if (mentioned) {
            action = " mentioned you in a discussion";
        } else if (discussion.hasRepliesFrom(dstUser.login)) {
            action = " replied to your comment";
        } else {
            action = " added a comment";
        }
        String objectType = evt.objectType.toHumanReadableString();
        String objectLabel = discussion.objectDisplayName != null ? discussion.objectDisplayName : discussion.objectId;

        return String.format("%s%s on %s %s",
                links.user(srcUser.login, srcUser.displayName),
                action,
                objectType,
                links.dssOrWorkspaceObject(discussion.objectType, discussion.projectKey, evt.objectId, evt.workspaceKey, objectLabel, discussion.id));
    }

    private String makeBody(DiscussionReplyEvent evt, PublicUser srcUser, PublicUser dstUser, boolean mentioned, Discussion discussion) throws Exception {

        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "discussion-mention.ftl");
        TemplatedContent content = new TemplatedContent();
        MarkupFormatter links = linksService.getMarkupFormatter(Markup.HTML);

        VariableLookup lookup = new VariableLookup();
        String intro = getEmailTitle(evt, srcUser, dstUser, mentioned, discussion, links);
        // Without a workspace key, the intro names the project, using projectDisplayName from the
        // event details or else the key. In a workspace it names the workspace, unless the
        // discussed object is the workspace itself and the title already names it.
        if(StringUtils.isBlank(evt.workspaceKey)) {
            String projectLabel = evt.details.has("projectDisplayName") ? evt.details.get("projectDisplayName").getAsString() : evt.projectKey;
            intro += " (Project " + links.project(evt.projectKey, projectLabel) + ")";
        } else if(!ITaggingService.TaggableType.WORKSPACE.equals(evt.objectType)) {
            String workspaceLabel = evt.details.has("workspaceDisplayName") ? evt.details.get("workspaceDisplayName").getAsString() : evt.workspaceKey;
            intro += " (Workspace " + links.workspace(evt.workspaceKey, workspaceLabel) + ")";
        }

        lookup.addVariable("username", dstUser.displayName);
        lookup.addVariable("title", "");
        lookup.addVariable("intro", intro);
        lookup.addVariable("message", evt.getMessage());
        lookup.addVariable("discussion", discussion);
        // Instance URL and node name are read in their own read transaction, after the discussion
        // data is already gathered.
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
            lookup.addVariable("studioExternalUrl", settings.studioExternalUrl);
            lookup.addVariable("dssInstanceName", settings.nodeName);
        }

        MessageContentBuilder contentBuilder = new MessageContentBuilder(lookup);
        MessageContentBuilder.ExpandedTemplate expandedTemplate = contentBuilder.buildMessage(content, templateFile);

        return expandedTemplate.message;
    }

    private static Logger logger = Logger.getLogger("dku.notifications.discussions");
}
