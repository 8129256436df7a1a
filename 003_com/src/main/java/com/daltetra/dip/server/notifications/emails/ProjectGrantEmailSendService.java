package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.ProjectsPermissionsChangedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Emails users who newly gained READ_DASHBOARDS on projects, unless the grant came from an
 * invitation.
 */
@Service
public class ProjectGrantEmailSendService {

    @Autowired private UsersService usersService;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSubService;
    @Autowired private ProjectsService projectsService;
    @Autowired private GeneralSettingsService generalSettingsService;
    @Autowired private UserSettingsService userSettingsService;

    @PostConstruct
    public void init() {
        logger.debug("Init project grants mail service");
        // Shares this topic with the invite email service, which handles the pending-email side of
        // the same diff.
        pubSubService.subscribe("project-permissions-changed", event -> {
            ProjectsPermissionsChangedEvent evt = (ProjectsPermissionsChangedEvent) event;
            Set<String> users = evt.diff.getUsers();

            Map<String, UserSettingsService.UserSettings> usersSettings;
            try (Transaction ignored = transactionService.beginRead()) {
                usersSettings = userSettingsService.getForUsers(users);
            }

            AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            Multimap<String, PermissionsWatcher.ProjectPermissionChange> changesPerUser = evt.diff.getChangesPerUser();
            Multimap<String, PermissionsWatcher.ProjectPermissionChange> pendingUserEmailChangesPerEmail = evt.diff.getPendingUserEmailChangesPerEmail();
            for (Map.Entry<String, UserSettingsService.UserSettings> userSettings : usersSettings.entrySet()) {
                final String login = userSettings.getKey();
                // The user who made the change is never emailed about it; StringUtils.equals also
                // handles a null triggering user.
                if (StringUtils.equals(login, evt.getTriggeringUser())) {
                    continue;
                }
                // Grant emails are opt-in per user.
                if (userSettings.getValue().grantedAccessEmails.enabled) {
                    try {
                        sendToUser(authCtx, login, changesPerUser, pendingUserEmailChangesPerEmail);
                    } catch (Exception e) {
                        // The exception is not logged, only the login, and the loop goes on to the
                        // other users.
                        logger.warn("Failed to send mail to " + login + " for grants");
                    }
                }
            }
        });
        logger.debug("Done init project grants mail service");
    }

    private void sendToUser(AuthCtx authCtx, String user, Multimap<String, PermissionsWatcher.ProjectPermissionChange> changesPerUser, Multimap<String, PermissionsWatcher.ProjectPermissionChange> pendingUserEmailChangesPerEmail) throws Exception {
        final PublicUser publicUser;
        try (Transaction ignored = transactionService.beginRead()) {
            publicUser = usersService.getPublicUser(user);
        }

        // A user with a blank email address is skipped quietly.
        if (StringUtils.isBlank(publicUser.email)) {
            logger.debug("User " + user + " has no email address, not sending");
            return;
        }

        List<String> projects = new ArrayList<>();
        // Lowercased with Locale.ROOT so the lookup does not depend on the server's default
        // locale. A Guava Multimap returns an empty collection for a missing key, not null.
        Collection<PermissionsWatcher.ProjectPermissionChange> pendingUserEmailChanges = pendingUserEmailChangesPerEmail.get(publicUser.email.toLowerCase(Locale.ROOT));
        // Changes are looked up by the stored login, not by the settings key.
        for (PermissionsWatcher.ProjectPermissionChange pn : changesPerUser.get(publicUser.login)) {
            // do not notify if
            if (!PermissionsService.permissionChangeAddsGrant(pn, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                continue;
            }
            // there is a pending user for the same project with the same (lowercase) email (i.e. PermissionsService took a PendingInvitation and converted it to a grant)
            if (isConvertedFromPendingEmailPermission(pendingUserEmailChanges, pn.projectKey)) {
                continue;
            }
            // an invitation email has been sent for this grant (the case where there is no pending user but there is an actual sent email)
            if (AbstractInviteEmailSendService.InvitationEmailStatus.SENT.equals(pn.after.invitationEmailStatus)) {
                continue;
            }

            projects.add(pn.projectKey);
        }

        // enabled is forced to true because the per-user opt-in was already checked by the caller.
        final UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = "Daltetra \u2022 You have been granted access to projects";

        // If every change was filtered out, no email is sent.
        if (!projects.isEmpty()) {
            logger.info("Sending grant email to " + user);
            String body = makeBody(projects);
            EmailNotificationsSender sender = new EmailNotificationsSender();
            sender.sendToUser(authCtx, publicUser.email, params, body);
        }
    }

    /**
     * True when the same project has a pending-email change that removes READ_DASHBOARDS for this
     * email, which is how an invitation turning into a real grant shows up in the diff.
     */
    private boolean isConvertedFromPendingEmailPermission(Collection<PermissionsWatcher.ProjectPermissionChange> pendingUserEmailChanges, String projectKey) {
        return pendingUserEmailChanges
                .stream()
                .anyMatch(change -> change.projectKey.equals(projectKey) && PermissionsService.permissionChangeRemovesGrant(change, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS));
    }

    /**
     * Settings and all project names are read in one read transaction. getMandatory fails the
     * whole email if any project in the list is missing.
     */
    private String makeBody(List<String> projects) throws Exception {
        VariableLookup lookup = new VariableLookup();
        List<Map<String, String>> projectList = new ArrayList<>();

        try (Transaction ignored = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
            lookup.addVariable("studioExternalUrl",
                StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
            lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
            HrefContext href = new HrefContext(settings.studioExternalUrl);

            for (String projectKey : projects) {
                Map<String, String> project = new HashMap<>();
                project.put("name", projectsService.getMandatory(projectKey).name);
                project.put("link", href.project(projectKey));
                projectList.add(project);
            }
        }

        lookup.addVariable("projectList", projectList);
        lookup.addVariable("objectType", "PROJECT");

        // Only a single project gets a direct link and an open button. For several projects the
        // template gets just the list.
        if (projects.size() == 1) {
            lookup.addVariable("objectLink", projectList.get(0).get("link"));
            lookup.addVariable("openButtonLabel", "PROJECT");
            lookup.addVariable("title", "You have been granted access to a project");
            lookup.addVariable("requestAction", "You now have access to project");
        } else {
            lookup.addVariable("title", "You have been granted access to projects");
            lookup.addVariable("requestAction", "You now have access to projects");
        }

        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "access-granted-email.ftl");
        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }

    private static final Logger logger = Logger.getLogger("dku.notifications.access.granted");

}
