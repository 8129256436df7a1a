/*
 * Turns unified monitoring alert events into ServiceNow incidents.
 * UNIFIED_MONITORING_ALERTING_META registers the reporter type and builds a
 * ServiceNowIntegrationHandler from the hook's stored ServiceNowIntegrationParams. The constructor
 * injects its services, loads the referenced channel inside a read transaction, and checks that
 * the channel has the ServiceNow channel type. When the caller asks for it, the constructor also
 * checks that the caller may use the channel, then keeps the channel configuration. handleEvent
 * then combines that configuration, the params and the alert's lookup into incident fields and
 * passes them to ServiceNowIncidentService with the caller's AuthCtx.
 */
package com.daltetra.dip.integrations.servicenow;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.AbstractIntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertEvent;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ServiceNowIntegrationHandler extends AbstractIntegrationEventHandler {

    /**
     * Registration entry for this reporter type; buildHandler reads the hook configuration as
     * ServiceNowIntegrationParams, the same class configurationClass reports, so the two must stay
     * in step.
     */
    public static final IntegrationMeta UNIFIED_MONITORING_ALERTING_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "servicenow-unified-monitoring-alerting";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return ServiceNowIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
            return new ServiceNowIntegrationHandler(authCtx, messaging.getConfigurationAs(ServiceNowIntegrationParams.class), permissionCheckContext);
        }

        // Nothing passes through the encryption service, because the params hold only a channel
        // id, title, description and field values.
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings settings) {
            // No passwords
        }
    };

    /**
     * These services are filled by the autowire call at the start of the constructor, so they stay
     * null until that call has run.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IntegrationChannelsDAO channelsDAO;
    @Autowired
    private IntegrationChannelPermissionsService integrationChannelPermissionsService;
    @Autowired
    private ServiceNowIncidentService incidentService;

    private final AuthCtx authCtx;
    private final ServiceNowIntegrationParams params;
    /**
     * Read once at construction and reused for every event this handler receives.
     */
    private final ServiceNowChannelConfiguration channelConfiguration;

    public ServiceNowIntegrationHandler(AuthCtx authCtx, ServiceNowIntegrationParams params, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
        // Must come first, because transactionService, channelsDAO and the permission service are
        // used by the steps below.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.params = params;

        IntegrationChannel channel;
        // try-with-resources closes the read transaction before the type and permission checks
        // run, whether or not the lookup throws.
        try (Transaction t = transactionService.beginRead()) {
            channel = channelsDAO.getMandatory(params.channelId);
        }

        // Rejects a channel of another integration type, so the configuration is only read as
        // ServiceNowChannelConfiguration for a matching channel.
        if (!ServiceNowChannelConfiguration.CHANNEL_META.getType().equals(channel.type)) {
            throw new IllegalArgumentException("The reporter channel is not a ServiceNow Incident channel");
        }

        // The caller decides through PermissionCheckContext whether channel use is checked; when
        // it is, the check uses the same AuthCtx that is later used to create incidents.
        if (permissionCheckContext.checkCanUseIntegrationChannel) {
            integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
        }

        channelConfiguration = (ServiceNowChannelConfiguration) channel.getConfigurationAs(ServiceNowChannelConfiguration.class);
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // Only UnifiedMonitoringAlertEvent is handled; any other event type throws, unlike
        // GithubIntegrationHandler, which ignores events it does not handle.
        if (event instanceof UnifiedMonitoringAlertEvent alertEvent) {
            // Fields are resolved per event from the channel configuration, the reporter params
            // and the alert's lookup; the messages argument is not used.
            incidentService.createIncident(
                    channelConfiguration,
                    authCtx,
                    ServiceNowIncidentFields.resolve(channelConfiguration, params, alertEvent.lookup)
            );
        } else {
            throw new IllegalArgumentException("ServiceNow Incident reporters only support MIRA alerts");
        }
    }
}
