/*
 * Exposes admin REST endpoints to list, create and delete admin API keys, with storage delegated
 * to AdminAuthCRUDService. Each handler first calls checkAdmin on the request, then performs the
 * operation and writes the response. Only after that does it emit an audit-trail event, so a
 * failed check or a failed operation produces no audit record.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.lambda.auth.AdminAuthCRUDService;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AuthAdminController extends LambdaAPIControllerBase {
	
	@Autowired private AuthVerificationService authService;
	@Autowired private AdminAuthCRUDService crudService;
	
	@Autowired private AuditTrailService auditTrailService;

	@RequestMapping(value="/admin/api/keys", method=RequestMethod.GET)
	public void listKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		writeJSON(resp,  crudService.listKeys());
		auditTrailService.generic("admin-keys-list").emit();
	}
	
	@RequestMapping(value="/admin/api/keys", method=RequestMethod.POST)
	public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		// The posted body is deserialized into an AdminAPIKey and handed to createAdminKey. The
		// key returned by that call, not the posted one, is sent back, and its id goes into the
		// audit event.
		AdminAPIKey primoKey = getRequestBodyAs(req, AdminAPIKey.class);
		AdminAPIKey createdKey = crudService.createAdminKey(primoKey);
		writeJSON(resp, createdKey);
		
		auditTrailService.generic("admin-key-create").with("newKeyId", createdKey.id).emit();
	}

	/**
	 * The .+ pattern lets the key path variable contain dots.
	 */
	@RequestMapping(value="/admin/api/keys/{key:.+}", method=RequestMethod.DELETE)
	public void deleteRealmKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String key) throws Exception {
		authService.checkAdmin(req);
		
		crudService.deleteAdminKey(key);
		
		writeSimpleOK(resp);
		auditTrailService.generic("admin-key-delete").emit();
	}
}
