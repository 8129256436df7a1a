/*
 * Exposes three HTTP endpoints over the stored integration channels: an admin listing of every
 * channel, a filtered id/type listing for a given integration type, and an admin bulk save that
 * replaces the whole channel list. Each one opens a transaction from TransactionService and runs
 * its auth check inside it before touching IntegrationChannelsDAO. The save compares the submitted
 * list against the stored one by id to sort channels into added, modified and deleted. It then
 * checks for duplicate ids, optionally encrypts secrets, saves and commits, writes the stored list
 * back and emits one audit event per change.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.im.SlackIntegrationHandler;
import com.daltetra.dip.integrations.im.TeamsIntegrationHandler;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.integrations.misc.ShellScenarioIntegrationHandler;
import com.daltetra.dip.integrations.misc.TwilioScenarioIntegrationHandler;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class IntegrationChannelsController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private IntegrationChannelsDAO integrationChannelsDAO;
    @Autowired private AuditTrailService auditTrailService;
    /**
     * Used only by the save endpoint, and only when the secureSecretKeys general setting is on.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Only the save endpoint logs to this logger, when it generates an id for a new channel.
     */
    private static Logger logger = Logger.getLogger("dku.integrations.controller");

    @AuditedCall(value={"msgType",
            "integration-list"})
    @RequestMapping("/api/admin/integration-channels/list")
    public void list(HttpServletRequest req, HttpServletResponse resp,
                     String type) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            // Admin rights are checked only after the read transaction is open, so the DAO is
            // never read for a non-admin caller.
            authService.failIfNotAdmin(req);
            writeJSON(resp, integrationChannelsDAO.list());
        }
    }

    /**
     * Reduced view of a channel that writeJSON serializes instead of the full IntegrationChannel,
     * so only id and type reach non-admin callers and the configuration does not.
     */
    static class ChannelHead {
        String id;
        String type;
    }

    static class MailChannelHead extends ChannelHead{
        /**
         * Filled from the SMTP or AWS configuration; it stays null for a mail channel whose
         * configuration is neither.
         */
        String sender;
    }

    @AuditedCall(value={"msgType", "integration-list",
            "integrationType", "${integrationType}"})
    @RequestMapping("/api/integrations/list-available-channels-for-integration-type")
    public void listChannelsForIntegration(HttpServletRequest req, HttpServletResponse resp,
                     String integrationType) throws IOException {
        /* Map the integration type to the channel types it can use */
        List<String> acceptChannelTypes = new ArrayList<>();
        // Mail integrations are matched by exact name and may use either mail channel type, while
        // the branches below match by prefix on a single channel type.
        if(integrationType.equals("mail") || integrationType.equals("mail-scenario")){
            acceptChannelTypes.add(SMTPSender.CHANNEL_META.getType());
            acceptChannelTypes.add(AWSMailSender.CHANNEL_META.getType());
        } else if (integrationType.startsWith(SlackIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(SlackIntegrationHandler.CHANNEL_META.getType());
        } else if (integrationType.startsWith(TeamsIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(TeamsIntegrationHandler.CHANNEL_META.getType());
        } else if (integrationType.startsWith(ShellScenarioIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(ShellScenarioIntegrationHandler.CHANNEL_META.getType());
        } else if (integrationType.startsWith(TwilioScenarioIntegrationHandler.CHANNEL_META.getType())) {
            acceptChannelTypes.add(TwilioScenarioIntegrationHandler.CHANNEL_META.getType());
        } else {
            // Any other integration type is used directly as a channel type, so an integration
            // type "foo" returns only channels whose type is exactly "foo".
            acceptChannelTypes.add(integrationType);
        }

        try (Transaction t = transactionService.beginRead()) {
            // Any logged-in user passes this check, unlike the admin-only endpoints in this
            // controller.
            authService.getMandatoryUser(req);
            List<ChannelHead> ret = new ArrayList<>();
            List<IntegrationChannel> channels = integrationChannelsDAO.list();
            for (IntegrationChannel channel: channels){
                if (acceptChannelTypes.contains(channel.type)) {
                    // This tests the integration type, not the channel, so "mail-scenario" also
                    // gets MailChannelHead entries with a sender field.
                    if(integrationType.contains("mail")){
                        MailChannelHead ch = new MailChannelHead();
                        ch.id = channel.id;
                        ch.type = channel.type;
                        if(channel.getConfiguration() instanceof SMTPSender.SMTPIntegrationChannelConfiguration) {
                            // getConfigurationAs returns the configuration typed as the requested
                            // class, and the instanceof check above keeps the cast from failing.
                            ch.sender = ((SMTPSender.SMTPIntegrationChannelConfiguration) channel.getConfigurationAs(SMTPSender.SMTPIntegrationChannelConfiguration.class)).sender;
                        }
                        if(channel.getConfiguration() instanceof AWSMailSender.AWSChannelConfiguration) {
                            ch.sender = ((AWSMailSender.AWSChannelConfiguration) channel.getConfigurationAs(AWSMailSender.AWSChannelConfiguration.class)).sender;
                        }
                        ret.add(ch);
                    } else {
                        ChannelHead ch = new ChannelHead();
                        ch.id = channel.id;
                        ch.type = channel.type;
                        ret.add(ch);
                    }
                }
            }
            writeJSON(resp, ret);
        }
    }

    @AuditedCall(value={"msgType", "admin-integrations-save"})
    @RequestMapping("/api/admin/integration-channels/save-all")
    public void adminSaveAll(HttpServletRequest req, HttpServletResponse resp,
                             String data) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // The request body is the complete list that the save below writes, so a channel left
            // out of it ends up in the deleted list.
            List<IntegrationChannel> newChannels = JSON.parse(data, new TypeToken<List<IntegrationChannel>>(){});
            List<IntegrationChannel> oldChannels = integrationChannelsDAO.list();
            /* For audit trail, we need to figure out if sth changed */
            List<IntegrationChannel> added = Lists.newArrayList();
            List<IntegrationChannel> modified = Lists.newArrayList();
            List<IntegrationChannel> deleted = Lists.newArrayList();
            for(IntegrationChannel newChannel:newChannels){
                IntegrationChannel oldChannel = null;
                for (IntegrationChannel channel:oldChannels){
                    // The inner loop does not break, so if several stored channels share an id the
                    // last one found is used; a stored channel with a null id never matches.
                    if (channel.getId() != null && channel.getId().equals(newChannel.getId())){
                        oldChannel = channel;
                    }
                }
                if (oldChannel == null){
                    added.add(newChannel);
                }else{
                    // Channels are compared by their full JSON form, so changing only a sender,
                    // for example, makes the serialized text differ and counts the channel as
                    // modified.
                    if(!JSON.json(newChannel).equals(JSON.json(oldChannel))){
                        modified.add(newChannel);
                    }
                }
            }

            /* New ids */
            for(IntegrationChannel channel:added) {
                // Only added channels with a blank or null id take this branch; channels that
                // already carry an id keep it.
                if(StringUtils.isBlank(channel.getId())) {
                    channel = channel.withId(SecretKeyGenerator.generate(8));
                    logger.info("Generated id for new messaging channel");
                }
            }

            Set<String> usedIds = new HashSet<>();
            // A repeated id throws IllegalArgumentException before encryption or saving, so the
            // transaction is never committed.
            for (IntegrationChannel channel:newChannels) {
                if (usedIds.contains(channel.getId())) {
                    throw new IllegalArgumentException("Duplicate integration channel id: " + channel.getId());
                }
                usedIds.add(channel.getId());
            }

            /* If enabled, encrypt passwords and secrets */
            if(generalSettingsDAO.getUnsafe().security.secureSecretKeys){
                for(IntegrationChannel channel:newChannels){
                    // Encryption runs on every submitted channel, unchanged ones included, and is
                    // done before the save so the stored configurations hold the encrypted fields.
                    channel.getConfiguration().encryptFields(symetricCryptoService);
                }
            }

            /* Save */
            integrationChannelsDAO.save(newChannels);
            // Deletions are found by the reverse lookup, after the save: any stored channel whose
            // id has no match in the submitted list counts as deleted.
            for(IntegrationChannel oldChannel:oldChannels){
                IntegrationChannel newChannel = null;
                for (IntegrationChannel channel:newChannels){
                    if (channel.getId() != null && channel.getId().equals(oldChannel.getId())){
                        newChannel = channel;
                    }
                }
                if (newChannel == null){
                    deleted.add(oldChannel);
                }
            }

            // The list is read back from the DAO after the save, so the response shows what was
            // stored rather than the parsed request.
            List<IntegrationChannel> newChannelList = integrationChannelsDAO.list();
            // The message counts only additions and modifications: 2 added, 1 modified and 3
            // deleted gives "Saved 3 messaging channels".
            t.commit("Saved " + (added.size()+modified.size()) + " messaging channels");

            // The response goes out after the commit, so the client only receives the list once
            // the save has committed.
            writeJSON(resp, newChannelList);

            /* Trace events */
            for(IntegrationChannel add:added){
                // Audit events are emitted after the commit and the response, one for each channel
                // in each of the three groups.
                auditTrailService.generic("integration-create").with("id", add.id).with("type", add.type).emit();
            }
            for(IntegrationChannel mod:modified){
                auditTrailService.generic("integration-modify").with("id", mod.id).with("type", mod.type).emit();
            }
            for(IntegrationChannel del:deleted){
                auditTrailService.generic("integration-delete").with("id", del.id).with("type", del.type).emit();
            }
        }
    }
}
