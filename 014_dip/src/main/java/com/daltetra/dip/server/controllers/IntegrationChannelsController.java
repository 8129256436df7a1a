/*
 * Serves the HTTP endpoints that manage integration (messaging) channels. Admins can list every
 * channel, replace the whole set in one save, and create a test ServiceNow incident. Any logged-in
 * user can list the channels that fit an integration type and read a ServiceNow channel's fields.
 * Every endpoint opens a transaction from TransactionService, checks the caller through
 * UIAuthService or IntegrationChannelPermissionsService, reads or writes through
 * IntegrationChannelsDAO, and writes its result as JSON. The save endpoint matches the submitted
 * list against the stored one by id, so that it can emit create, modify and delete audit events
 * after the commit.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.integrations.im.GoogleChatIntegrationHandler;
import com.daltetra.dip.integrations.im.SlackIntegrationHandler;
import com.daltetra.dip.integrations.im.TeamsIntegrationHandler;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.MailChannelConfiguration;
import com.daltetra.dip.integrations.mail.MicrosoftGraphMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.integrations.misc.ShellScenarioIntegrationHandler;
import com.daltetra.dip.integrations.misc.TwilioScenarioIntegrationHandler;
import com.daltetra.dip.integrations.servicenow.ServiceNowChannelConfiguration;
import com.daltetra.dip.integrations.servicenow.ServiceNowIncidentFields;
import com.daltetra.dip.integrations.servicenow.ServiceNowIncidentService;
import com.daltetra.dip.integrations.servicenow.ServiceNowIntegrationParams;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class IntegrationChannelsController extends DIPInternalControllerBase {
    @Autowired private ServiceNowIncidentService serviceNowService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private IntegrationChannelsDAO integrationChannelsDAO;
    @Autowired private IntegrationChannelPermissionsService integrationChannelPermissionsService;
    @Autowired private AuditTrailService auditTrailService;
    /**
     * Used only when the general security setting for secure secret keys is on, to encrypt each
     * channel's configuration fields before they are saved.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Admin-only; returns the full stored channel list, configurations included, exactly as the
     * DAO returns it.
     */
    @AuditedCall({"msgType", "integration-list"})
    @RequestMapping(value="/api/admin/integration-channels/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, String type) throws Exception {
        // The admin check runs inside the read transaction, so a non-admin caller fails before
        // anything is listed.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            writeJSON(resp, integrationChannelsDAO.list());
        }
    }

    /**
     * Reduced view of a channel for non-admin callers: only its id, its type and whether the
     * caller holds the USE privilege, with no configuration details.
     */
    @UIModel
    static class ChannelHead {
        String id;
        String type;

        boolean usableByMe;
    }

    /**
     * Adds the sender settings for mail channels; sender stays null and useCurrentUserAsSender
     * stays false when the configuration is not a MailChannelConfiguration.
     */
    static class MailChannelHead extends ChannelHead {
        String sender;
        boolean useCurrentUserAsSender;
    }


    /**
     * Maps the requested integration type to the channel types that can serve it, then returns a
     * head for each stored channel of those types. Channels the caller cannot use are still
     * listed, with usableByMe false.
     */
    @AuditedCall({"msgType", "integration-list", "integrationType", "${integrationType}"})
    @RequestMapping(value="/api/integrations/list-available-channels-for-integration-type")
    public void listChannelsForIntegration(HttpServletRequest req, HttpServletResponse resp, String integrationType) throws IOException, DKUSecurityException {
        List<String> acceptChannelTypes = new ArrayList<>();
        // These four mail integration types accept any of the three mail sender channel types
        // (AWS, Microsoft Graph, SMTP), so the caller can pick whichever kind of mail channel
        // exists.
        if (integrationType.equals("mail") || integrationType.equals("mail-scenario") || integrationType.equals("mail-direct") || integrationType.equals("mail-unified-monitoring-alerting")) {
            acceptChannelTypes.add(AWSMailSender.CHANNEL_META.getType());
            acceptChannelTypes.add(MicrosoftGraphMailSender.CHANNEL_META.getType());
            acceptChannelTypes.add(SMTPSender.CHANNEL_META.getType());
        } else if (integrationType.startsWith(SlackIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(SlackIntegrationHandler.CHANNEL_META.getType());
        } else if (integrationType.startsWith(GoogleChatIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(GoogleChatIntegrationHandler.CHANNEL_META.getType());
        } else if (integrationType.startsWith(TeamsIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(TeamsIntegrationHandler.CHANNEL_META.getType());
        } else if (integrationType.startsWith(ServiceNowChannelConfiguration.CHANNEL_META.getType())) {
            acceptChannelTypes.add(ServiceNowChannelConfiguration.CHANNEL_META.getType());
        } else if (integrationType.startsWith(ShellScenarioIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(ShellScenarioIntegrationHandler.CHANNEL_META.getType());
        } else if (integrationType.startsWith(TwilioScenarioIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(TwilioScenarioIntegrationHandler.CHANNEL_META.getType());
        } else {
            // Any type that matches no branch accepts only channels whose type is exactly the
            // requested string.
            acceptChannelTypes.add(integrationType);
        }
            

        try (Transaction t = transactionService.beginRead()) {
            // Requires a logged-in user but not an admin; the per-channel USE check below decides
            // usability.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            List<ChannelHead> ret = new ArrayList<>();
            List<IntegrationChannel> channels = integrationChannelsDAO.list();
            for (IntegrationChannel channel: channels) {
                if (acceptChannelTypes.contains(channel.type)) {
                    // The head shape follows the requested integration type, not the channel type:
                    // any integration type containing "mail" yields MailChannelHead entries.
                    if (integrationType.contains("mail")) {
                        MailChannelHead ch = new MailChannelHead();
                        ch.id = channel.id;
                        ch.type = channel.type;
                        ch.usableByMe = integrationChannelPermissionsService.hasIntegrationChannelPrivilege(authCtx, channel, IntegrationChannelPermissionsService.IntegrationChannelPrivilegeType.USE);
                        IntegrationChannelParams configuration = channel.getConfiguration();
                        // Guards the cast, because a matching channel's configuration may be
                        // another IntegrationChannelParams subtype; in that case the sender fields
                        // keep their defaults.
                        if (configuration instanceof MailChannelConfiguration) {
                            MailChannelConfiguration config = (MailChannelConfiguration) channel.getConfiguration();
                            ch.sender = config.sender;
                            ch.useCurrentUserAsSender = config.useCurrentUserAsSender;
                        }
                        ret.add(ch);
                    } else {
                        ChannelHead ch = new ChannelHead();
                        ch.id = channel.id;
                        ch.type = channel.type;
                        ch.usableByMe = integrationChannelPermissionsService.hasIntegrationChannelPrivilege(authCtx, channel, IntegrationChannelPermissionsService.IntegrationChannelPrivilegeType.USE);
                        ret.add(ch);
                    }
                }
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * Admin-only full replacement: the submitted JSON list becomes the stored set of channels, and
     * any channel left out of it counts as deleted.
     */
    @AuditedCall({"msgType", "admin-integrations-save"})
    @RequestMapping(value="/api/admin/integration-channels/save-all")
    public void adminSaveAll(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = authService.getMandatoryUser(req);

            // The request body must be a JSON array of channels.
            List<IntegrationChannel> newChannels = (List<IntegrationChannel>)JSON.parse(data, new TypeToken<List<IntegrationChannel>>() {});
            List<IntegrationChannel> oldChannels = integrationChannelsDAO.list();

            List<IntegrationChannel> added = Lists.newArrayList();
            List<IntegrationChannel> modified = Lists.newArrayList();
            List<IntegrationChannel> deleted = Lists.newArrayList();

            // Classifies each submitted channel by looking for a stored channel with the same
            // non-null id; when several match, the last one wins. No match makes it "added". A
            // match whose serialized JSON differs makes it "modified". An identical match is in
            // neither list. These lists only drive the audit events and the commit message.
            for (IntegrationChannel newChannel: newChannels) {
                IntegrationChannel oldChannel = null;
                for (IntegrationChannel channel:oldChannels) {
                    if (channel.getId() != null && channel.getId().equals(newChannel.getId())) oldChannel = channel;
                }
                if (oldChannel == null) {
                    added.add(newChannel);
                } else {
                    if (!JSON.json(newChannel).equals(JSON.json(oldChannel))) {
                        modified.add(newChannel);
                    }
                }
            }

            for (IntegrationChannel channel : added) {
                if (StringUtils.isBlank(channel.getId())) {
                    channel = channel.withId(SecretKeyGenerator.generate(8));
                    logger.info("Generated id for new messaging channel");
                }
            }

            // Rejects the whole save before anything is persisted if two submitted channels share
            // an id. Two channels with null ids also count as duplicates, because the HashSet
            // holds a single null.
            Set<String> usedIds = new HashSet<>();
            for (IntegrationChannel channel: newChannels) {
                if (usedIds.contains(channel.getId())) {
                    throw new IllegalArgumentException("Duplicate integration channel id: " + channel.getId());
                }
                usedIds.add(channel.getId());
            }

            // Each ServiceNow channel has its connection resolved against the submitted
            // configuration before encryption and saving.
            for (IntegrationChannel channel: newChannels) {
                if (ServiceNowChannelConfiguration.CHANNEL_META.getType().equals(channel.type)) {
                    serviceNowService.resolveConnection(channel.getConfigurationAs(ServiceNowChannelConfiguration.class), authCtx);
                }
            }

            // When secure secret keys are enabled, every submitted channel's configuration
            // encrypts its own sensitive fields with the caller's context before the save.
            if (generalSettingsDAO.getUnsafe().security.secureSecretKeys) {
                for (IntegrationChannel channel: newChannels) {
                    channel.getConfiguration().encryptFields(authCtx, this.symetricCryptoService);
                }
            }

            // Persists the submitted list. Stored channels whose id is missing from it are
            // collected as deleted in the next loop.
            integrationChannelsDAO.save(newChannels);

            for (IntegrationChannel oldChannel : oldChannels) {
                IntegrationChannel newChannel = null;
                for (IntegrationChannel channel: newChannels) {
                    if (channel.getId() != null && channel.getId().equals(oldChannel.getId())) newChannel = channel;
                }
                if (newChannel == null) {
                    deleted.add(oldChannel);
                }
            }

            // Re-reads from the DAO after saving, so the response shows the stored form, including
            // any encrypted fields, rather than the raw request.
            List<IntegrationChannel> newChannelList = integrationChannelsDAO.list();

            // The commit message counts added plus modified channels. Deleted channels are left
            // out, so a save that only removes channels reports 0.
            t.commit("Saved " + (added.size() + modified.size()) + " messaging channels");

            writeJSON(resp, newChannelList);

            // Audit events are emitted only after the commit and after the response is written,
            // one event per channel in each of the three lists.
            for (IntegrationChannel add: added) {
                auditTrailService.generic("integration-create")
                    .with("id", add.id).with("type", add.type)
                    .emit();
            }
            for (IntegrationChannel mod: modified) {
                auditTrailService.generic("integration-modify")
                    .with("id", mod.id).with("type", mod.type)
                    .emit();
            }
            for (IntegrationChannel del: deleted) {
                auditTrailService.generic("integration-delete")
                    .with("id", del.id).with("type", del.type)
                    .emit();
            }
        }
    }

    /**
     * Admin-only: creates a real ServiceNow incident through the chosen channel, with optional
     * extra fields given as a flat JSON object. The created incident is returned as JSON.
     */
    @AuditedCall({"msgType", "admin-integrations-servicenow-test"})
    @RequestMapping(value="/api/admin/integration-channels/test-servicenow")
    public void testServiceNow(HttpServletRequest req, HttpServletResponse resp, String channelId, String testFields) throws Exception {
        AuthCtx authCtx;
        ServiceNowChannelConfiguration configuration;
        // Only the lookup and the permission check run inside the read transaction. The
        // configuration and auth context are captured here, so validation and the remote incident
        // call run after the transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            authCtx = authService.getMandatoryUser(req);
            IntegrationChannel channel = integrationChannelsDAO.getMandatory(channelId);
            if (!ServiceNowChannelConfiguration.CHANNEL_META.getType().equals(channel.type)) {
                throw new IllegalArgumentException("The selected messaging channel is not a ServiceNow channel");
            }
            configuration = channel.getConfigurationAs(ServiceNowChannelConfiguration.class);
        }
        // A blank testFields means no extra fields. A literal JSON null parses to null and is
        // rejected below.
        JsonObject fields = StringUtils.isBlank(testFields) ? new JsonObject() : JSON.parse(testFields, JsonObject.class);
        if (fields == null) {
            throw new IllegalArgumentException("Test incident fields must be a JSON object");
        }
        // These four fields may not be overridden. Title and description come from the parameters
        // built below.
        for (String field : List.of("sys_id", "number", "short_description", "description")) {
            if (fields.has(field)) {
                throw new IllegalArgumentException("Test incident field cannot override " + field);
            }
        }
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            // Field names must start with a lowercase letter and go on with lowercase letters,
            // digits or underscores. For example, "u_category" passes, while "Category" or
            // "1field" throws.
            if (!entry.getKey().matches("[a-z][a-z0-9_]*")) {
                throw new IllegalArgumentException("Invalid ServiceNow field name: " + entry.getKey());
            }
            JsonElement value = entry.getValue();
            // Only primitives are allowed, which lets getAsString below succeed for every entry.
            // Arrays, objects and JSON null are rejected.
            if (value == null || !value.isJsonPrimitive()) {
                throw new IllegalArgumentException("Test incident field " + entry.getKey() + " must have a simple value");
            }
        }

        ServiceNowIntegrationParams params = new ServiceNowIntegrationParams();
        params.title = "[DSS test] ServiceNow messaging channel " + channelId;
        params.description = "Created from DSS Administration to test the ServiceNow messaging channel. This incident can be closed after verification.";
        params.fieldValues = new HashMap<>();
        // Each extra field is passed as a string, so a number such as 3 becomes "3".
        fields.entrySet().forEach(fieldEntry -> params.fieldValues.put(fieldEntry.getKey(), fieldEntry.getValue().getAsString()));
        // The configuration is validated only after the input fields pass their checks, and before
        // any remote call is made.
        configuration.validate();
        ServiceNowIncidentService.CreatedIncident incident = serviceNowService.createIncident(configuration, authCtx, ServiceNowIncidentFields.resolve(configuration, params, null));
        writeJSON(resp, incident);
    }

    /**
     * With no channelId, returns the standard ServiceNow field list, for admins only. With a
     * channelId, it needs the USE privilege on that ServiceNow channel and returns the channel's
     * effective fields.
     */
    @AuditedCall({"msgType", "integration-servicenow-fields"})
    @RequestMapping(value="/api/integrations/servicenow/fields")
    public void serviceNowFields(HttpServletRequest req, HttpServletResponse resp, String channelId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Fetching the mandatory user first means a caller who is not logged in is rejected on
            // both paths.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (StringUtils.isBlank(channelId)) {
                authService.failIfNotAdmin(req);
                writeJSON(resp, ServiceNowChannelConfiguration.standardFields());
                return;
            }
            IntegrationChannel channel = integrationChannelsDAO.getMandatory(channelId);
            // The channel must exist, since getMandatory is used, and must be of the ServiceNow
            // type before its configuration is cast.
            if (!ServiceNowChannelConfiguration.CHANNEL_META.getType().equals(channel.type)) {
                throw new IllegalArgumentException("The selected messaging channel is not a ServiceNow channel");
            }
            if (!integrationChannelPermissionsService.hasIntegrationChannelPrivilege(authCtx, channel, IntegrationChannelPermissionsService.IntegrationChannelPrivilegeType.USE)) {
                throw new DKUSecurityException("You cannot use this ServiceNow messaging channel");
            }
            writeJSON(resp, channel.getConfigurationAs(ServiceNowChannelConfiguration.class).effectiveFields());
        }
    }

    /**
     * Shared by the controller's log output, such as the message logged when an id is generated
     * for a new channel.
     */
    private static Logger logger = Logger.getLogger("dku.integrations.controller");
}
