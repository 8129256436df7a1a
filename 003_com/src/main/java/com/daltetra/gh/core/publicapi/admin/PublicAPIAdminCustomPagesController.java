/*
 * Serves the admin custom-page endpoints under /publicapi/admin: get, list, create, save and
 * delete. Every handler resolves an AuthCtx through MetaAuthService and delegates to
 * IAdminCustomPagesService, then writes the returned page, the list, or an empty object as JSON.
 * Create and save emit their own generic audit event with the resulting page id on success, or a
 * failure event before rethrowing. Get, list and delete carry their audit keys on @AuditedCall
 * instead.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.custom_pages.IAdminCustomPagesService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import java.util.List;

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
@RequestMapping("/publicapi/admin")
public class PublicAPIAdminCustomPagesController extends PublicAPIControllerBase {

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private IAdminCustomPagesService adminCustomPagesService;

	@AuditedCall({"msgType", "admin-custom-page-get", "customPageId", "${customPageId}"})
	@RequestMapping(value = "/custom-page/{customPageId}", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String customPageId)
			throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		CustomPage customPage = adminCustomPagesService.getCustomPage(authCtx, customPageId);
		writeJSON(resp, customPage);
	}

	@AuditedCall({"msgType", "admin-custom-pages-list"})
	@RequestMapping(value = "/custom-pages", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		List<CustomPage> customPages = adminCustomPagesService.listCustomPages(authCtx);
		writeJSON(resp, customPages);
	}

	@AuditInline
	@RequestMapping(value = "/custom-pages", method = RequestMethod.POST)
	@GovernAction(ActionType.CUSTOM_PAGE_CREATE)
	public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam final String newIdentifier) throws Exception {

		try {
			// Auth is resolved before the body is parsed here, the reverse of the blueprint
			// controller's create; both steps still fall inside the audited try.
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			CustomPage customPage = getRequestBodyAs(req, CustomPage.class);
			// newIdentifier is a required query parameter handed to the service separately from
			// the parsed page.
			CustomPage createdCustomPage = adminCustomPagesService.createCustomPage(authCtx, customPage, newIdentifier);

			// The logged id comes from the page the service returns, not from the request body.
			auditTrailService
					.generic("admin-custom-page-create")
					.with("customPageId", createdCustomPage.id)
					.emit();

			writeJSON(resp, createdCustomPage);
		} catch (Exception e) {
			// Every exception in the block, including the id mismatch in save's pattern, is
			// recorded as a failure before being rethrown unchanged.
			auditTrailService.failure("admin-custom-page-create", e).emit();
			throw e;
		}
	}

	@AuditInline
	@RequestMapping(value = "/custom-page/{customPageId}", method = RequestMethod.PUT)
	@GovernAction(ActionType.CUSTOM_PAGE_SAVE)
	public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String customPageId)
			throws Exception {

		try {
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			CustomPage customPage = getRequestBodyAs(req, CustomPage.class);

			// For example, path "home" with body id "landing" throws "Custom pages IDs do not
			// match: home , landing". The catch below then records it as a failure event.
			if (!StringUtils.equals(customPageId, customPage.id)) {
				throw new ValidationException("Custom pages IDs do not match: " + customPageId + " , " + customPage.id);
			}

			// Only a body whose id matches the path reaches the service.
			CustomPage savedCustomPage = adminCustomPagesService.saveCustomPage(authCtx, customPage);

			auditTrailService
					.generic("admin-custom-page-save")
					.with("customPageId", savedCustomPage.id)
					.emit();

			writeJSON(resp, savedCustomPage);
		} catch (Exception e) {
			auditTrailService.failure("admin-custom-page-save", e).emit();
			throw e;
		}

	}

	@AuditedCall({"msgType", "admin-custom-page-delete", "customPageId", "${customPageId}"})
	@RequestMapping(value = "/custom-page/{customPageId}", method = RequestMethod.DELETE)
	@GovernAction(ActionType.CUSTOM_PAGE_DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String customPageId)
			throws Exception {

		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		adminCustomPagesService.deleteCustomPage(authCtx, customPageId);
		// Delete returns an empty JSON object rather than the deleted page.
		writeEmptyJSONObj(resp);
	}
}
