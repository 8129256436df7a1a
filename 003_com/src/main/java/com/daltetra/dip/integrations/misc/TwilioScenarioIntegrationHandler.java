/*
 * Sends scenario reports as SMS through Twilio's messaging REST API. CHANNEL_META registers the
 * "twilio" channel type, which holds the account SID, auth token, sender number and proxy setting.
 * SCENARIO_META builds handlers for the "twilio-scenario" integration, which holds the channel id,
 * recipient and message template. The constructor wires its services, loads the channel in a read
 * transaction and optionally checks that the user may use it. handleEvent then fills the message
 * template from the scenario lookup and posts it, using HTTP basic authentication.
 */
package com.daltetra.dip.integrations.misc;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.AbstractHttpIntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Send scenario reports using Twilio
 */
public class TwilioScenarioIntegrationHandler extends AbstractHttpIntegrationEventHandler {

    /**
     * The channel settings add Twilio credentials and the sender number to the inherited HTTP
     * settings, which supply useProxy.
     */
    public static class TwilioIntegrationChannelParams extends HTTPChannelConfiguration {
        public String accountSid;
        public String authToken;
        public String fromNumber;
    }

    /**
     * Hook settings: only message goes through template substitution; toNumber is sent exactly as
     * stored.
     */
    public static class TwilioScenarioIntegrationParams implements IntegrationParams {

        public String channelId;
        public String toNumber;
        public String message;
    }

    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return TwilioIntegrationChannelParams.class;
        }

        @Override
        public String getType() {
            return "twilio";
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "twilio-scenario";
        }
    };

    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "twilio-scenario";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return TwilioScenarioIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging,
                                                    PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {

            return new TwilioScenarioIntegrationHandler(authCtx, messaging.getConfigurationAs(TwilioScenarioIntegrationParams.class),
                    permissionCheckContext);
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
        }
    };

    private final TwilioScenarioIntegrationParams params;
    private final TwilioIntegrationChannelParams channelParams;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IntegrationChannelsDAO channelsDAO;
    @Autowired
    private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    public TwilioScenarioIntegrationHandler(AuthCtx authCtx, TwilioScenarioIntegrationParams params,
                                            IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
        this.params = params;
        // Must run before the transaction service, DAO and permission service are used below,
        // because the fields are only filled by this autowire call.
        SpringUtils.getInstance().autowire(this);
        IntegrationChannel channel;
        try (Transaction t = transactionService.beginRead()) {
            // Fails if no channel has this id, before the permission check.
            channel = channelsDAO.getMandatory(params.channelId);
        }

        // When the context asks for it, a user who may not use this channel gets a security
        // exception and no handler is built.
        if (permissionCheckContext.checkCanUseIntegrationChannel) {
            integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
        }

        channelParams = channel.getConfigurationAs(TwilioIntegrationChannelParams.class);
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {

        // Only scenario report events are expected; any other event type fails this cast with
        // ClassCastException.
        ScenarioReportEvent sre = (ScenarioReportEvent) event;
        StringSubstitutor sub = new StringSubstitutor(sre.lookup);

        // These are form parameters in the names the Messages endpoint expects: recipient, sender
        // and message text.
        List<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("To", params.toNumber));
        postParameters.add(new BasicNameValuePair("From", channelParams.fromNumber));
        // ${...} references in the message are filled from the scenario lookup; unresolved
        // references stay as literal text.
        postParameters.add(new BasicNameValuePair("Body", sub.replace(params.message)));

        logger.info("Sending to Twilio using parameters: " + JSON.log(postParameters));

        // The account SID goes into the endpoint path and is also the user name in the basic-auth
        // header, with the auth token as the password.
        String url = String.format("https://api.twilio.com/2010-04-01/Accounts/%s/Messages.json", channelParams.accountSid);
        RequestResponse response = postRequest(url,
                channelParams.useProxy, postParameters,
                basicAccessAuthHeader(channelParams.accountSid, channelParams.authToken));

        // Only 201 Created counts as success; any other status, including 200, throws with the
        // status code and reason.
        if (response.statusCode != 201) {
            throw new Exception("API call to post message on Twilio failed : " + response.statusCode + " with reason " + response.statusReason);
        }

        // The response body is logged only on success; a failing response's body is not in the
        // thrown message.
        logger.info(String.format("Twilio responded %d (%s): %s", response.statusCode, response.statusReason, response.content));
    }

    /**
     * Static logger shared by all handlers of this type.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.scenarios.reporters.twilio");
}
