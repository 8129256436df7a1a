/*
 * Lists the integration channels the calling user may use, optionally narrowed to one messaging
 * family, and returns each channel's id and type, plus sender details for mail channels. execute
 * opens a read transaction and reads the general settings once to get a fallback mail address. It
 * then walks every channel from the channels DAO and skips any channel whose type is outside the
 * requested family, or on which the auth context lacks the USE privilege. Each remaining channel
 * is converted by toMessageChannel. META declares the tool name, the READ_CONF project privilege
 * and the read-project-content profile capability, and buildHandler creates a fresh handler on
 * each call.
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
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListMessageChannelsTool extends CobuildTool<CobuildListMessageChannelsTool.Request, CobuildListMessageChannelsTool.Result> {

    private static final String TOOL_NAME = "list_message_channels";

    @Autowired
    private IntegrationChannelsDAO integrationChannelsDAO;

    @Autowired
    private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private TransactionService transactionService;

    public enum IntegrationType {
        @SerializedName("mail") MAIL("mail", List.of(
                AWSMailSender.CHANNEL_META.getType(),
                MicrosoftGraphMailSender.CHANNEL_META.getType(),
                SMTPSender.CHANNEL_META.getType())),
        @SerializedName("slack") SLACK("slack", List.of(
                SlackIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("google-chat") GOOGLE_CHAT("google-chat", List.of(
                GoogleChatIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("microsoft-teams") TEAMS("teams", List.of(
                TeamsIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("shell") SHELL("shell", List.of(
                ShellScenarioIntegrationHandler.CHANNEL_META.getType())),
        @SerializedName("twilio") TWILIO("twilio", List.of(
                TwilioScenarioIntegrationHandler.CHANNEL_META.getType()));

        private final String value;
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
     * A null integrationType means no family filter, so channels of every type pass the type
     * check.
     */
    public static record Request(
        @JsonSchemaDoc("Optional integration family to filter channels. Supported values: `mail`, `slack`, `google-chat`, `teams`, `shell`, `twilio`.")
        @Nullable IntegrationType integrationType
    ) {}

    /**
     * family, sender and useCurrentUserAsSender stay null for any channel whose configuration is
     * not a mail configuration.
     */
    public static record MessageChannel(
        String id,
        String type,
        @Nullable String family,
        @Nullable String sender,
        @Nullable Boolean useCurrentUserAsSender
    ) {}

    /**
     * integrationType is null when the request had no filter; otherwise it holds the family's
     * value string.
     */
    public static record Result(
        @Nullable String integrationType,
        List<MessageChannel> channels
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override public String toolName() { return TOOL_NAME; }

        @Override public String description() {
            return "List available messaging channels usable by the current user, with safe channel settings needed to configure scenario reporters and send-report steps.";
        }

        @Override public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) (licensedProfile) -> licensedProfile.mayReadProjectContent);
        }

        @Override public CobuildTool<Request, Result> buildHandler() { return new CobuildListMessageChannelsTool(); }
    };

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) {
        return translate(context, "COBUILD.ACTIVITY.LIST_MESSAGE_CHANNELS", "Listing available messaging channels");
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // acceptedTypes stays null without a filter, and the predicate treats null as accept-all.
        // Example: with the mail family, a channel of any of the three mail sender types passes,
        // while a shell channel is skipped.
        List<String> acceptedTypes = (request.integrationType() == null) ? null : request.integrationType().acceptedChannelTypes();
        Predicate<IntegrationChannel> matchesAcceptedType = (c) -> acceptedTypes == null || acceptedTypes.contains(c.type);
        // The one read transaction covers both the settings read and the channel listing, and it
        // is closed on return or on exception.
        try (Transaction ignored = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
            // Read once, outside the loop, because it is only used as the fallback sender for mail
            // channels.
            String dssEmail = generalSettings.studioMailAddress;
            List<MessageChannel> channels = new ArrayList<>();
            for (IntegrationChannel c : integrationChannelsDAO.list()) {
                if (!matchesAcceptedType.test(c)) {
                    continue;
                }
                // The permission check runs after the type filter, so channels already filtered
                // out never cost a permission lookup.
                if (!integrationChannelPermissionsService.hasIntegrationChannelPrivilege(
                        context.authCtx(), c, IntegrationChannelPermissionsService.IntegrationChannelPrivilegeType.USE)) {
                    continue;
                }
                channels.add(toMessageChannel(c, dssEmail));
            }

            return new Result(request.integrationType() == null ? null : request.integrationType().value(), channels);
        }
    }

    /**
     * For a mail channel that uses the current user as sender, a blank configured sender falls
     * back to dssEmail, which may itself be null. Otherwise the configured sender is returned as
     * is, even if blank. Example: useCurrentUserAsSender true with sender "" gives the studio
     * address, while false with sender "" gives "".
     */
    private MessageChannel toMessageChannel(IntegrationChannel channel, @Nullable String dssEmail) {
        String family = null;
        String sender = null;
        Boolean useCurrentUserAsSender = null;
        // A configuration that is null or of another class fails this instanceof, so the channel
        // is reported with only its id and type.
        if (channel.getConfiguration() instanceof MailChannelConfiguration mailConfig) {
            family = "mail";
            useCurrentUserAsSender = mailConfig.useCurrentUserAsSender;
            if (mailConfig.useCurrentUserAsSender) {
                sender = StringUtils.isNotBlank(mailConfig.sender) ? mailConfig.sender : dssEmail;
            } else {
                sender = mailConfig.sender;
            }
        }
        return new MessageChannel(channel.id, channel.type, family, sender, useCurrentUserAsSender);
    }
}
