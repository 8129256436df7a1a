/*
 * Lists the integration channels the current user may use, optionally narrowed to one messaging
 * family, and reports the mail sender settings for each one. The request's IntegrationType maps a
 * family to the channel type strings it accepts. execute opens a read transaction and reads the
 * general settings once, for the studio mail address and the notification channel id. It then
 * keeps each listed channel that matches the type filter and carries the USE privilege, and
 * converts it with toMessageChannel. META gives the tool's name, description and access rules:
 * READ_CONF, a profile that may read project content, and no project scope.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.im.GoogleChatIntegrationHandler;
import com.daltetra.dip.integrations.im.SlackIntegrationHandler;
import com.daltetra.dip.integrations.im.TeamsIntegrationHandler;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.MailChannelConfiguration;
import com.daltetra.dip.integrations.mail.MicrosoftGraphMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.integrations.misc.ShellScenarioIntegrationHandler;
import com.daltetra.dip.integrations.misc.TwilioScenarioIntegrationHandler;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListMessageChannelsTool extends CobuildTool<CobuildListMessageChannelsTool.Request, CobuildListMessageChannelsTool.Result> {

    public static final String TOOL_NAME = "list_message_channels";

    @Autowired
    private IntegrationChannelsDAO integrationChannelsDAO;

    @Autowired
    private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private TransactionService transactionService;

    public enum IntegrationType {
        @SerializedName("mail")
        MAIL("mail", List.of(AWSMailSender.CHANNEL_META.getType(), MicrosoftGraphMailSender.CHANNEL_META.getType(), SMTPSender.CHANNEL_META.getType())),
        @SerializedName("slack")
        SLACK("slack", List.of(SlackIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("google-chat")
        GOOGLE_CHAT("google-chat", List.of(GoogleChatIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("microsoft-teams")
        TEAMS("teams", List.of(TeamsIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("shell")
        SHELL("shell", List.of(ShellScenarioIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("twilio")
        TWILIO("twilio", List.of(TwilioScenarioIntegrationHandler.CHANNEL_META.getType()));

        private final String value;
        /**
         * Compared by exact string equality against IntegrationChannel.type in execute.
         */
        private final List<String> acceptedChannelTypes;

        IntegrationType(String value, List<String> acceptedChannelTypes) {
            this.value = value;
            this.acceptedChannelTypes = acceptedChannelTypes;
        }

        public String value() {
            return value;
        }

        public List<String> acceptedChannelTypes() {
            return acceptedChannelTypes;
        }
    }

    /**
     * A null integrationType applies no type filter, so channels of every type are considered.
     */
    public record Request(
        @JsonSchemaDoc("Optional integration family to filter channels. Supported values: `mail`, `slack`, `google-chat`, `teams`, `shell`, `twilio`.")
        @Nullable IntegrationType integrationType
    ) {}

    /**
     * family, sender, useCurrentUserAsSender and isDefaultForNotifications are filled only for
     * channels whose configuration is a MailChannelConfiguration. They stay null for every other
     * channel.
     */
    public record MessageChannel(
        String id,
        String type,
        @Nullable String family,
        @Nullable String sender,
        @Nullable Boolean useCurrentUserAsSender,
        @Nullable Boolean isDefaultForNotifications
    ) {}

    /**
     * integrationType is the requested family's value(), or null when no filter was given.
     */
    public record Result(
        @Nullable String integrationType,
        List<MessageChannel> channels
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }

        @Override
        public String description() {
            return "List available messaging channels usable by the current user, with safe channel settings needed to configure scenario reporters and send-report steps."
                + " Mail channels indicate whether they are the default configured for notification emails.";
        }

        @Override
        public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The caller's licensed profile must allow reading project content, in addition to the
            // READ_CONF project privilege.
            return List.of(
                profile -> profile.mayReadProjectContent
            );
        }

        @Override
        public boolean isProjectScopedTool() {
            // The tool works outside a single project, unlike the interface default of true.
            return false;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() { return new CobuildListMessageChannelsTool(); }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Start description only: createTransientLifecycle attaches no completion payload.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.LIST_MESSAGE_CHANNELS.STARTED", "**Listing** available messaging channels"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool emits no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // A null acceptedTypes makes the predicate accept every channel.
        List<String> acceptedTypes = request.integrationType() == null ? null : request.integrationType().acceptedChannelTypes();
        Predicate<IntegrationChannel> matchesAcceptedType = channel -> acceptedTypes == null || acceptedTypes.contains(channel.type);

        // Settings and the channel list are read within one read transaction. Try-with-resources
        // closes it on return and on any exception.
        try (Transaction transaction = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
            String dssEmail = generalSettings.studioMailAddress;
            // With no notifications section the default id is null, so StringUtils.equals marks no
            // channel with a non-null id as the default.
            String defaultMailChannelId = generalSettings.notifications == null ? null : generalSettings.notifications.emailChannelId;

            List<MessageChannel> channels = new ArrayList<>();
            for (IntegrationChannel channel : integrationChannelsDAO.list()) {
                // && short-circuits, so the permission service is asked only about channels that
                // passed the type filter. The USE privilege is checked against the caller's auth
                // context.
                if (matchesAcceptedType.test(channel) && integrationChannelPermissionsService.hasIntegrationChannelPrivilege(
                    context.authCtx(),
                    channel,
                    IntegrationChannelPermissionsService.IntegrationChannelPrivilegeType.USE
                )) {
                    channels.add(toMessageChannel(channel, dssEmail, defaultMailChannelId));
                }
            }
            // Channels keep the order returned by integrationChannelsDAO.list().
            return new Result(request.integrationType() == null ? null : request.integrationType().value(), channels);
        }
    }

    /**
     * Builds the per-channel view. Non-mail channels get only id and type, and mail channels also
     * get family, sender flags and the default marker.
     */
    private MessageChannel toMessageChannel(IntegrationChannel channel, @Nullable String dssEmail, @Nullable String defaultMailChannelId) {
        String family = null;
        String sender = null;
        Boolean useCurrentUserAsSender = null;
        Boolean isDefaultForNotifications = null;
        if (channel.getConfiguration() instanceof MailChannelConfiguration mailConfig) {
            family = "mail";
            useCurrentUserAsSender = mailConfig.useCurrentUserAsSender;
            // True only when this channel's id equals the notification email channel id from the
            // general settings.
            isDefaultForNotifications = StringUtils.equals(channel.id, defaultMailChannelId);
            if (mailConfig.useCurrentUserAsSender) {
                // With useCurrentUserAsSender set, a blank configured sender, such as "" or "  ",
                // falls back to the studio mail address, which may itself be null. A non-blank
                // sender is kept.
                sender = StringUtils.isNotBlank(mailConfig.sender) ? mailConfig.sender : dssEmail;
            } else {
                // Without that flag the configured sender is reported as is, even when blank or
                // null.
                sender = mailConfig.sender;
            }
        }
        return new MessageChannel(
            channel.id,
            channel.type,
            family,
            sender,
            useCurrentUserAsSender,
            isDefaultForNotifications
        );
    }
}
