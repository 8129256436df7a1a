/*
 * Exposes one admin endpoint that returns the audit trail buffer as JSON, with includeAllCalls
 * passed straight to the buffer service's get. The caller must be an admin: the check runs inside
 * a read transaction, and the buffer is fetched and written only after that transaction closes.
 */
package com.daltetra.gh.server.controllers.admin;

import com.daltetra.dip.security.audit.IAuditTrailBufferService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AdminSecurityController extends DIPInternalControllerBase {
	private static final Logger logger = Logger.getLogger("dku.admin.security");

	@Autowired private TransactionService transactionService;
	@Autowired private UIAuthService authService;
	@Autowired private IAuditTrailBufferService auditBufferService;

    @AuditedCall({"msgType", "admin-get-audit-buffer"})
	@RequestMapping("/api/security/get-audit-buffer")
	public void getAuditBuffer(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean includeAllCalls) throws Exception {
		// If failIfNotAdmin throws, try-with-resources closes the transaction and the exception
		// leaves the method, so writeJSON below is never reached.
		try (Transaction t = transactionService.beginRead();) {
			authService.failIfNotAdmin(req);
		}

		writeJSON(resp, auditBufferService.get(includeAllCalls));
	}
}
