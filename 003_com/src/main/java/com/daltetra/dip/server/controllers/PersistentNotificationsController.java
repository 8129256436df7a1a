/*
 * Backs the persistent notification endpoints for the signed-in user: unread count, full list and
 * acknowledgement. Each handler resolves the user inside a short read transaction, then calls the
 * notifications service with the user's identifier after that transaction has closed.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.PersistentNotificationEnrichmentService;
import com.daltetra.dip.server.services.PersistentNotificationsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class PersistentNotificationsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private PersistentNotificationsService persistentNotifications;

    @Autowired
    private PersistentNotificationEnrichmentService persistentNotificationEnrichment;

    /**
     * JSON body of the count endpoint, holding only the unread total.
     */
    static class UnreadCount {
        int totalUnread;
    }

    @AuditedCall({"msgType", "pnotifications-count"})
    @RequestMapping("/api/notifications/count")
    public void countNotifications(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx liu = null;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
        }
        UnreadCount ret = new UnreadCount();
        ret.totalUnread = persistentNotifications.getUnreadCountForUser(liu.getIdentifier());
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "pnotifications-get"})
    @RequestMapping("/api/notifications/get")
    public void getNotifications(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx liu = null;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
        }
        PersistentNotificationsService.NotificationsResponse notifications = persistentNotifications.getForUser(liu.getIdentifier());
        // Enrichment runs on the response object before that same object is written as JSON.
        persistentNotificationEnrichment.enrich(notifications);
        writeJSON(resp, notifications);
    }

    @AuditedCall({"msgType", "pnotifications-ack"})
    @RequestMapping("/api/notifications/acknowledge")
    public void ackNotifications(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx liu = null;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
        }
        // Acknowledges the user's notifications through the service; the handler writes no
        // response body itself.
        persistentNotifications.acknowledge(liu.getIdentifier());
    }

}
