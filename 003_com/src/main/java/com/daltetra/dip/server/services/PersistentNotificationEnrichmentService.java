package com.daltetra.dip.server.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Adds display names to the events of the notifications sent to the UI, with the enrichment of
 * PersistentNotificationsService.
 */
@Service
public class PersistentNotificationEnrichmentService {
    @Autowired
    private PersistentNotificationsService persistentNotificationsService;

    public void enrich(PersistentNotificationsService.NotificationsResponse notifications) throws Exception {
        persistentNotificationsService.enrich(notifications);
    }
}
