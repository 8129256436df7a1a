/*
 * Serves role administration endpoints under /publicapi/admin for listing, reading, creating,
 * saving and deleting roles. Every handler first resolves an AuthCtx from the request, then hands
 * it to IAdminRolesService together with the path variable or the parsed request body, and writes
 * the service result as JSON. Create and save emit their own audit events: a success event
 * carrying the id of the role the service returned, or a failure event carrying the exception
 * before it is rethrown. List, get and delete declare their audit message type in the @AuditedCall
 * annotation instead.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.roles.IAdminRolesService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/publicapi/admin")
public class PublicAPIAdminRolesController extends PublicAPIControllerBase {

	
	@Autowired
	private AuditTrailService auditTrailService;
	
	@Autowired
	private MetaAuthService authService;
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private IPermissionsService permissionsService;
	
	@Autowired
	private IAdminRolesService adminRolesService;
	

	/**
	 * List the configured roles
	 */
	@AuditedCall({"msgType", "admin-roles-list"})
	@RequestMapping(value = "/roles", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Each handler resolves the auth context before any other step, and every service call
		// receives it.
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		writeJSON(resp, adminRolesService.listRoles(authCtx));
	}
	
	/**
	 * Get a role by ID.
	 */
	@AuditedCall({"msgType", "admin-role-get", "roleId", "${roleId}"})
	@RequestMapping(value = "/role/{roleId}", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String roleId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		writeJSON(resp, adminRolesService.getRole(authCtx, roleId));
	}
	
	
	/**
	 * Creates a new role
	 */
	@AuditInline
	@RequestMapping(value = "/roles", method = RequestMethod.POST)
	@GovernAction(ActionType.ROLE_CREATE)
	public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String newIdentifier) throws Exception {
		// The try covers auth resolution and body parsing as well as the service call, so a
		// failure in any of these emits the admin-role-create failure event. The exception is then
		// rethrown so the caller still receives the error.
		try {
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			
			Role role = getRequestBodyAs(req, Role.class);
			
			// newIdentifier is a required @RequestParam, so Spring rejects a request without it
			// before this method runs, and no failure event is emitted for that case.
			Role createdRole = adminRolesService.createRole(authCtx, role, newIdentifier);
			// The audit event records the id from the role the service returned, not the id from
			// the request body.
			auditTrailService.generic("admin-role-create").with("roleId", createdRole.id).emit();
			
			writeJSON(resp, createdRole);
		} catch (Exception e) {
			auditTrailService.failure("admin-role-create", e).emit();
			throw e;
		}
	}

	/**
	 * Save a role
	 */
	@AuditInline
	@RequestMapping(value = "/role/{roleId}", method = RequestMethod.PUT)
	@GovernAction(ActionType.ROLE_SAVE)
	public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String roleId) throws Exception {
		try {
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			
			Role role = getRequestBodyAs(req, Role.class);
			
			// The body must carry the same id as the path. StringUtils.equals is null-safe, so a
			// body with no id against path "ops" is a mismatch. Path "ops" with body id "dev"
			// throws ValidationException, which the catch audits and rethrows.
			if (!StringUtils.equals(roleId, role.id)) {
				throw new ValidationException("Role IDs do not match: " + roleId + " , " + role.id);
			}
			
			Role savedRole = adminRolesService.saveRole(authCtx, role);
			auditTrailService.generic("admin-role-save").with("roleId", savedRole.id).emit();
			
			writeJSON(resp, savedRole);
		} catch (Exception e) {
			auditTrailService.failure("admin-role-save", e).emit();
			throw e;
		}
	}

	/**
	 * Delete a role
	 */
	@AuditedCall({"msgType", "admin-role-delete", "roleId", "${roleId}"})
	@RequestMapping(value = "/role/{roleId}", method = RequestMethod.DELETE)
	@GovernAction(ActionType.ROLE_DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String roleId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		// An empty JSON object is written only after deleteRole returns without throwing.
		adminRolesService.deleteRole(authCtx, roleId);	
		writeEmptyJSONObj(resp);
	}
	
}
