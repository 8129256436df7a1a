/*
 * Shares a dashboard by email as a background job that reports which addresses were sent to and
 * which failed. The public entry point starts a future whose compute step does the work. It merges
 * the explicit addresses with the addresses of invited users who allow granted-access emails. It
 * then exports a PNG thumbnail of the dashboard, embeds it as a base64 data URI, renders one
 * templated message per address and sends each one. All outcomes collect in one shared result
 * object, which is published as an event. Any failed address then marks the matching pending
 * project permissions as FAILED.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.ProjectInvitationEmailSentEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.DkuPubSubService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;
import com.daltetra.dss.shadelib.com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardSharedEmailBuilder {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private DkuPubSubService dkuPubSubService;

    @Autowired
    private DashboardsExportService dashboardsExportService;

    @Autowired
    protected FutureService futureService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private ProjectsService projectsService;

    {
        // Instance initializer that runs on every construction, before any constructor body, so an
        // instance created with new outside the container still gets its @Autowired fields filled.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Returns as soon as the job is handed to the future service; callers read the
     * InvitationEmailSendResult from the returned FutureResponse once compute finishes.
     */
    public FutureResponse<AbstractInviteEmailSendService.InvitationEmailSendResult> shareDashboardAsync(
            AuthCtx user,
            String projectKey,
            String dashboardId,
            List<String> invitedEmails,
            List<String> invitedUsers,
            String personalMessage) throws Exception {
        ShareDashboardFutureThread futureThread = new ShareDashboardFutureThread(user, projectKey, dashboardId, invitedEmails, invitedUsers, personalMessage);
        FutureResponse<AbstractInviteEmailSendService.InvitationEmailSendResult> result = futureService.safeRunFuture(futureThread, 0);
        return result;
    }

    /**
     * Non-static inner class, so compute can use the outer builder's services, its logger and its
     * sendToUser and generateDashboardThumbnail methods.
     */
    private class ShareDashboardFutureThread extends SimpleFutureThread<AbstractInviteEmailSendService.InvitationEmailSendResult> {
        private final String projectKey;
        private final String dashboardId;
        private final List<String> invitedEmails;
        private final List<String> invitedUsers;
        private final String personalMessage;

        public ShareDashboardFutureThread(AuthCtx user, String projectKey, String dashboardId, List<String> invitedEmails, List<String> invitedUsers, String personalMessage) {
            super(user);
            this.projectKey = projectKey;
            this.dashboardId = dashboardId;
            this.invitedEmails = invitedEmails;
            this.invitedUsers = invitedUsers;
            this.personalMessage = personalMessage;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "share_dashboard";
            fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, "dashboard"));
            fp.displayName = String.format("Sharing dashboard %s", dashboardId);
            return fp;
        }

        @Override
        public AbstractInviteEmailSendService.InvitationEmailSendResult compute() throws Exception {
            AbstractInviteEmailSendService.InvitationEmailSendResult result = new AbstractInviteEmailSendService.InvitationEmailSendResult();

            try {
                Set<String> targetEmails = new HashSet<>();
                invitedEmails.stream().filter(StringUtils::isNotBlank).forEach(e -> targetEmails.add(e));
                GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
                // With no email channel, every explicit address is reported as failed, but invited
                // users are never resolved to addresses, so they appear in neither list.
                if (StringUtils.isBlank(generalSettings.notifications.emailChannelId)) {
                    logger.warn("Email channel is disabled or not configured, no email was sent");
                    result.failedEmails.addAll(targetEmails);
                    return result;
                }

                Map<String, UserSettingsService.UserSettings> usersSettings;
                try (Transaction t = transactionService.beginRead()) {
                    usersSettings = userSettingsService.getForUsers(invitedUsers);
                }
                // A user without an email, or with granted-access emails turned off, is only
                // logged and is counted neither as sent nor as failed.
                for (Map.Entry<String, UserSettingsService.UserSettings> userSettings : usersSettings.entrySet()) {
                    String email = usersService.getPublicUser(userSettings.getKey()).email;
                    if (StringUtils.isNotBlank(email)) {
                        if (userSettings.getValue().grantedAccessEmails.enabled) {
                            targetEmails.add(email);
                        } else {
                            logger.info("User " + userSettings.getKey() + " has disabled granted access emails, not sending dashboard share notification");
                        }
                    } else {
                        logger.warn("User " + userSettings.getKey() + " has no email, cannot send dashboard share notification");
                    }
                }

                // Nothing to send: returns an empty result, publishes no event, and the finally
                // block does nothing because failedEmails is empty.
                if (targetEmails.isEmpty()) {
                    return result;
                }

                /* Generate the dashboard thumbnail as a Base 64 encoded image, it can be included in the notification email */
                String screenshotString = null;
                // The thumbnail is best-effort: any exception is logged, screenshotString stays
                // null and the emails are still sent, just without the image.
                try {
                    FutureResponse<ExportResult> exportResponse = generateDashboardThumbnail(getOwner(), projectKey, dashboardId);
                    // Blocks this background thread until the export reaches its final state.
                    exportResponse = futureService.waitForFinalResponse(exportResponse);
                    // If the export was aborted or produced no result, no thumbnail is used and
                    // the export cleanup below is skipped.
                    if (!exportResponse.aborted && exportResponse.hasResult) {
                        File screenshotFile = null;
                        /* Because it's a one page screenshot, there shouldn't be a zip file,
                         * but just in case take the "_Part-1" image */
                        if (exportResponse.result.exportFile.getName().endsWith(".zip")) {
                            ZipUnzipDir.extractFolder(exportResponse.result.exportFile, exportResponse.result.exportFile.getParentFile());
                            // The zip is extracted beside itself, and the first file in that
                            // folder ending in "_Part-1.png" is used; list can return null, hence
                            // the null check.
                            String[] part1found = exportResponse.result.exportFile.getParentFile().list((dir, name) -> name.endsWith("_Part-1.png"));
                            if (part1found != null && part1found.length > 0) {
                                screenshotFile = Paths.get(exportResponse.result.exportFile.getParentFile().getPath(), part1found[0]).toFile();
                            } else {
                                logger.warn("Cannot find screenshot part1 for dashboard" + dashboardId);
                            }
                        } else {
                            screenshotFile = exportResponse.result.exportFile;
                        }

                        if (screenshotFile != null) {
                            try (FileInputStream screenshotStream = new FileInputStream(screenshotFile)) {
                                // The whole PNG file is read into memory and base64-encoded after
                                // a data-URI prefix, so the template can inline it as an image
                                // source.
                                screenshotString = "data:image/png;base64,\n" + BaseEncoding.base64().encode(ByteStreams.toByteArray(screenshotStream));
                            }
                        }
                        // Export files are removed once their bytes have been read into the
                        // string.
                        dashboardsExportService.clean(projectKey, exportResponse.result.exportId);
                    }
                } catch (Exception e) {
                    logger.error("Could not generate dashboard thumbnail for sharing email", e);
                }

                // sendToUser records each outcome in result. makeBody runs before its try block,
                // so an error while building a body, such as a missing dashboard, propagates out
                // of compute and stops the loop, although the finally block still runs.
                for (String email : targetEmails) {
                    sendToUser(getOwner(), email, getOwner().getIdentifier(), projectKey, dashboardId, personalMessage, screenshotString, result);
                }
                // Published after all sends, carrying the filled result with its sent and failed
                // lists.
                dkuPubSubService.publish(new ProjectInvitationEmailSentEvent(getOwner().getIdentifier(), projectKey, result));
            } finally {
                if(!result.failedEmails.isEmpty()) {
                    // Written as the internal DSS user. A permission is marked FAILED when its
                    // pending invite address matches a failed address ignoring case; a null
                    // pendingUserEmail never matches.
                    try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                        SerializedProject sp = projectsService.getMandatory(projectKey);
                        for (SerializedProject.PermissionItem permission : sp.permissions) {
                            if(result.failedEmails.stream().anyMatch(failedEmail -> failedEmail.equalsIgnoreCase(permission.pendingUserEmail))) {
                                permission.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.FAILED;
                            }
                        }
                        projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);

                        t.commitV("Failed to send invitations for dashboards %s", dashboardId);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Sends one message and records the outcome in result rather than throwing. A reply with no
     * info messages counts as sent; any message, even a non-error one, counts as failed and is
     * copied into result. An exception while sending also counts as failed and adds an error
     * message.
     */
    public void sendToUser(
            AuthCtx authCtx,
            String email,
            String triggeredByUser,
            String projectKey,
            String dashboardId,
            String personalMessage,
            @Nullable String screenshotString,
            AbstractInviteEmailSendService.InvitationEmailSendResult result) throws Exception {

        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = "Daltetra \u2022 A dashboard has been shared with you";

        logger.info("Sending grant email to " + email);

        String body = makeBody(triggeredByUser, projectKey, dashboardId, personalMessage, screenshotString);
        EmailNotificationsSender sender = new EmailNotificationsSender();
        try {
            Future<InfoMessage.InfoMessages> emailSendingFuture = sender.sendToUser(authCtx, email, params, body);
            // Waits for the send to finish so that the outcome is known before returning.
            InfoMessage.InfoMessages infoMessages = emailSendingFuture.get();
            if (!infoMessages.anyMessage) {
                result.sentEmails.add(email);
            } else {
                result.failedEmails.add(email);
                result.infoMessages.messages.addAll(infoMessages.messages);
            }
        } catch (Exception e) {
            logger.warn(String.format("Failed to send invitation email to '%s'", email), e);
            result.failedEmails.add(email);
            result.infoMessages.addMessage(InfoMessage.error(String.format("Failed to send invitation email to '%s'", email), e.getMessage()));
        }
    }

    /**
     * Fills the template variables and expands access-granted-email.ftl. The dashboard is loaded
     * with getMandatory inside a read transaction. Optional variables are added only when present,
     * so the template sees dashboardThumbnail and personalMessage as absent rather than empty.
     */
    public String makeBody(String triggeredByUser, String projectKey, String dashboardId, String personalMessage, @Nullable String screenshotString) throws Exception {

        VariableLookup lookup = new VariableLookup();
        Dashboard dashboard;
        HrefContext href;
        try (Transaction ignored = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
            dashboard = dashboardsService.getMandatory(projectKey, dashboardId);
            href = new HrefContext(settings.studioExternalUrl);

            // A blank external URL is passed as null instead of as an empty string.
            lookup.addVariable("studioExternalUrl", StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);

            if(StringUtils.isNotBlank(screenshotString)) {
                lookup.addVariable("dashboardThumbnail", screenshotString);
            }
        }
        lookup.addVariable("objectType", "DASHBOARD");
        lookup.addVariable("title", "A dashboard has been shared with you");
        lookup.addVariable("requestAction", triggeredByUser + " has shared a dashboard with you");
        // href was built inside the transaction from the external URL and is used here to link to
        // the dashboard.
        lookup.addVariable("dashboardLink", href.dashboard(projectKey, dashboardId));
        lookup.addVariable("dashboardName", dashboard.name);
        if(!StringUtils.isBlank(personalMessage)) {
            lookup.addVariable("personalMessage", personalMessage);
        }
        lookup.addVariable("openButtonLabel", "DASHBOARD");

        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "access-granted-email.ftl");
        TemplatedContent content = new TemplatedContent();
        MessageContentBuilder contentBuilder = new MessageContentBuilder(lookup);
        MessageContentBuilder.ExpandedTemplate expandedTemplate = contentBuilder.buildMessage(content, templateFile);

        return expandedTemplate.message;
    }

    /**
     * Starts an export of a single PNG image in a 16:9 screen layout, 960 pixels wide, and returns
     * the export's future without waiting; compute waits on it.
     */
    public FutureResponse<ExportResult> generateDashboardThumbnail(AuthCtx user, String projectKey, String dashboardId) throws Exception {
        ExportFormat exportFormat = new ExportFormat();
        exportFormat.paperSize = ExportFormat.PaperSize.SCREEN_16_9;
        exportFormat.fileType = ExportFormat.FileType.PNG;
        exportFormat.width = 960;
        DashboardExport.Target target = new DashboardExport.Target(dashboardId, 0, exportFormat);

        DashboardExport export = new DashboardExport(projectKey, exportFormat, target);

        return dashboardsExportService.export(user, export);
    }

    /**
     * Shared by the outer builder and the inner future thread.
     */
    private final static Logger logger = Logger.getLogger("dku.notifications.dashboard.shared");
}
