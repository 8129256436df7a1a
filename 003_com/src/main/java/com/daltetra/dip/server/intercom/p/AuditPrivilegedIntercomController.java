/*
 * Receives audit messages forwarded by other nodes and re-emits them on this node's audit trail
 * after checking the shared secret. The message is passed on as decoded, with no field checks
 * here.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuditPrivilegedIntercomController extends DIPInternalControllerBase {

    @Autowired private AuditTrailService auditTrailService;
    @Autowired private SharedSecretAuthService authService;
    
    public static class WrappedMessage {
        public String clazz;
        public JsonObject payload;
    }
    
    /**
     * No audit entry is made for the call itself; the forwarded message is the only one emitted.
     */
    @AuditNotNeeded
    @RequestMapping("/api/pintercom/audit/publish")
    public void publish(HttpServletRequest req, HttpServletResponse resp, @RequestParam String auditObj) throws Exception {
        authService.failIfNoSharedSecret(req);
        
        // The auditObj parameter carries the message as JSON text, decoded here into an AuditObj.
        AuditObj obj = JSON.parse(auditObj, AuditObj.class);
        if (logger.isTraceEnabled()) logger.trace("Received a wrapped audit message: " + obj);

        // Emitted after the trace log, so trace output shows what arrived even if emitting fails.
        auditTrailService.emit(obj);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.intercom.audit");
}
