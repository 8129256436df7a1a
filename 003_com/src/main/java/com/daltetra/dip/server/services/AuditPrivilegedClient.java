/*
 * Sends audit objects to the local backend through the privileged intercom API, as JSON in the
 * "auditObj" form field. publish logs and swallows any failure, so auditing never interrupts the
 * caller; close releases the underlying client.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class AuditPrivilegedClient implements AutoCloseable {

    private LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();


    public void publish(AuditObj obj) {
        try {
            apiClient.postFormToStringV("/dip/api/pintercom/audit/publish", "auditObj", JSON.json(obj));
        } catch (Exception e) {
            logger.warn("Failed to publish audit message", e);
        }
    }



    @Override
    public void close() throws Exception {
        apiClient.close();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.audit.client");
}
