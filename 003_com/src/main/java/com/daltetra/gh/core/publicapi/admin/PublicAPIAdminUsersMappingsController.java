/*
 * Exposes one endpoint, POST /publicapi/admin/users-mappings/sync. It resolves the caller's auth
 * context and checks admin rights. It then opens a write transaction through beginWriteAsDSS and
 * runs the user, group and global API key mapping syncs in that order inside it. An empty JSON
 * object is written once the transaction block has exited.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/publicapi/admin/users-mappings")
public class PublicAPIAdminUsersMappingsController extends PublicAPIControllerBase {
	
	@Autowired
	private MetaAuthService authService;
	
	@Autowired
	private IUsersMappingsService usersMappingsService;
	
	@Autowired
	private IPermissionsService permissionsService;
	
	@Autowired
	private TransactionService transactionService;
	
	
	/**
	 * Triggers a sync of mappings
	 */
	@AuditedCall({"msgType", "users-mappings-sync"})
	@RequestMapping(value = "/sync", method = RequestMethod.POST)
	@GovernAction(ActionType.USERS_MAPPING_SYNC)
	public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		// The check runs before the transaction is opened, so no write transaction begins unless
		// this call returns normally.
		permissionsService.checkAdmin(authCtx);
		
		// Try-with-resources closes the transaction after the three syncs, and also closes it if
		// any of them throws, in which case the later syncs do not run.
		try (RWTransaction tx = transactionService.beginWriteAsDSS()) {
			usersMappingsService.syncUserMappings();
			usersMappingsService.syncGroupMappings();
			usersMappingsService.syncGlobalAPIKeyMappings();
		}
		
		writeEmptyJSONObj(resp);
	}
	

}
