/*
 * Forwards each "audit-message" pub/sub event to the audit trail. init runs after injection
 * because of @PostConstruct and subscribes a listener that emits the event's audit object through
 * AuditTrailService.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.AuditMessageEvent;
import com.daltetra.dip.server.services.PubSubService;

import jakarta.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditMessageNotificationsRouter implements NotificationsRouter {

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private AuditTrailService auditTrailService;

    @Override
    @PostConstruct
    public void init() {
        pubSub.subscribe("audit-message", new DSSEventListener<AuditMessageEvent>() {
            @Override
            public void on(AuditMessageEvent evt) {
                auditTrailService.emit(evt.getAuditObject());
            }
        });
    }

    static Logger logger = Logger.getLogger("dku.notifications.forward");
}
