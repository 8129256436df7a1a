/*
 * Reads and saves unified-monitoring settings. save reads the stored settings in one transaction,
 * validates the new ones, then opens a write transaction as the given user. In it, save compares
 * old and new, queues one event per change through publishAfterTransaction, saves the new settings
 * and commits. The changes it compares are batch frequencies, scopes added or removed, and
 * infrastructures or scopes entering or leaving the unmonitored lists. get reads the current
 * settings, and getBatchIntervalsDto builds the scheduler intervals from them.
 */
package com.daltetra.dip.unifiedmonitoring.settings;

import com.daltetra.dip.dao.UnifiedMonitoringBatchIntervalsDTO;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringBatchFrequencyChangedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringEndpointInfrastructureDisabledEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringEndpointInfrastructureEnabledEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeCreatedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeDeletedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeDisabledEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeEnabledEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringSettingsService {

    @Autowired
    private UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private TransactionService transactionService;

    /**
     * validate runs before the write transaction opens, so settings it rejects by throwing reach
     * neither the DAO nor the event queue.
     */
    public void save(AuthCtx user, UnifiedMonitoringSettings newUnifiedMonitoringSettings) throws Exception {
        UnifiedMonitoringSettings oldUnifiedMonitoringSettings;
        try (Transaction t = transactionService.beginRead()) {
            oldUnifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
        }

        newUnifiedMonitoringSettings.validate();

        // The old settings were read in a separate transaction, so this write is not isolated from other writes
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {

            // Example: changing the endpoints frequency from 5 to 10 queues one event carrying 10,
            // while unchanged frequencies queue nothing.
            if (newUnifiedMonitoringSettings.endpointsBatchFrequencyInMinutes != oldUnifiedMonitoringSettings.endpointsBatchFrequencyInMinutes) {
                pubSub.publishAfterTransaction(new UnifiedMonitoringBatchFrequencyChangedEvent.UnifiedMonitoringEndpointsBatchFrequencyChangedEvent(newUnifiedMonitoringSettings.endpointsBatchFrequencyInMinutes));
            }

            if (newUnifiedMonitoringSettings.systemMetricsBatchFrequencyInSeconds != oldUnifiedMonitoringSettings.systemMetricsBatchFrequencyInSeconds) {
                pubSub.publishAfterTransaction(new UnifiedMonitoringBatchFrequencyChangedEvent.UnifiedMonitoringSystemMetricsBatchFrequencyChangedEvent(newUnifiedMonitoringSettings.systemMetricsBatchFrequencyInSeconds));
            }

            if (newUnifiedMonitoringSettings.projectsBatchFrequencyInMinutes != oldUnifiedMonitoringSettings.projectsBatchFrequencyInMinutes) {
                pubSub.publishAfterTransaction(new UnifiedMonitoringBatchFrequencyChangedEvent.UnifiedMonitoringProjectsBatchFrequencyChangedEvent(newUnifiedMonitoringSettings.projectsBatchFrequencyInMinutes));
            }

            // Membership uses the scope class's equals, so whatever fields it compares decide
            // whether an edited scope shows up as a delete of the old form plus a create of the
            // new one.
            for (UnifiedMonitoringExternalEndpointsScope externalEndpointsScope : oldUnifiedMonitoringSettings.externalEndpointsScopes) {
                if (!newUnifiedMonitoringSettings.externalEndpointsScopes.contains(externalEndpointsScope)) {
                    pubSub.publishAfterTransaction(new UnifiedMonitoringExternalEndpointsScopeDeletedEvent(externalEndpointsScope.name));
                }
            }

            for (UnifiedMonitoringExternalEndpointsScope externalEndpointsScope : newUnifiedMonitoringSettings. externalEndpointsScopes) {
                if (!oldUnifiedMonitoringSettings.externalEndpointsScopes.contains(externalEndpointsScope)) {
                    pubSub.publishAfterTransaction(new UnifiedMonitoringExternalEndpointsScopeCreatedEvent(externalEndpointsScope.name));
                }
            }

            // Being listed as unmonitored means disabled. For example, old [a] and new [b] queue a
            // Disabled event for b here and an Enabled event for a in the next loop.
            for (String infrastructureId : newUnifiedMonitoringSettings.unmonitoredEndpointInfrastructures) {
                if (!oldUnifiedMonitoringSettings.unmonitoredEndpointInfrastructures.contains(infrastructureId)) {
                    pubSub.publishAfterTransaction(new UnifiedMonitoringEndpointInfrastructureDisabledEvent(infrastructureId));
                }
            }
            for (String infrastructureId : oldUnifiedMonitoringSettings.unmonitoredEndpointInfrastructures) {
                if (!newUnifiedMonitoringSettings.unmonitoredEndpointInfrastructures.contains(infrastructureId)) {
                    pubSub.publishAfterTransaction(new UnifiedMonitoringEndpointInfrastructureEnabledEvent(infrastructureId));
                }
            }
            // The same rule applies to scope names: a newly listed name is disabled and a name
            // dropped from the list is enabled.
            for (String scopeName : newUnifiedMonitoringSettings.unmonitoredExternalEndpointsScopes) {
                if (!oldUnifiedMonitoringSettings.unmonitoredExternalEndpointsScopes.contains(scopeName)) {
                    pubSub.publishAfterTransaction(new UnifiedMonitoringExternalEndpointsScopeDisabledEvent(scopeName));
                }
            }
            for (String scopeName : oldUnifiedMonitoringSettings.unmonitoredExternalEndpointsScopes) {
                if (!newUnifiedMonitoringSettings.unmonitoredExternalEndpointsScopes.contains(scopeName)) {
                    pubSub.publishAfterTransaction(new UnifiedMonitoringExternalEndpointsScopeEnabledEvent(scopeName));
                }
            }

            // The save and the commit come after all events are queued, which
            // publishAfterTransaction defers until the transaction ends.
            unifiedMonitoringSettingsDAO.save(newUnifiedMonitoringSettings);
            t.commit("New unified monitoring settings persisted.");
        }
    }

    /**
     * Callers such as the endpoint jobs null-check the result, so null is treated as a possible
     * return value.
     */
    public UnifiedMonitoringSettings get() throws IOException {
        UnifiedMonitoringSettings unifiedMonitoringSettings;

        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
        }
        return unifiedMonitoringSettings;
    }

    /**
     * Only the system-metrics frequency, in seconds, and the endpoints frequency, in minutes, go
     * into the DTO, in that argument order; the projects frequency is left out.
     */
    public UnifiedMonitoringBatchIntervalsDTO getBatchIntervalsDto() throws IOException {
        UnifiedMonitoringSettings unifiedMonitoringSettings = get();
        return new UnifiedMonitoringBatchIntervalsDTO(unifiedMonitoringSettings.systemMetricsBatchFrequencyInSeconds, unifiedMonitoringSettings.endpointsBatchFrequencyInMinutes);
    }

}
