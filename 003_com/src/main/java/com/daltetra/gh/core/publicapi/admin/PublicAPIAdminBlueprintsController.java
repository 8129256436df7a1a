/*
 * Exposes the admin blueprint endpoints under /publicapi/admin: list, create, get, save by PUT,
 * delete, and import with versions. Each handler resolves an AuthCtx from the request through
 * MetaAuthService and passes it to IAdminBlueprintsService, along with the parsed body or the path
 * id, then writes the result as JSON. Create and import record their own audit events. On success
 * they emit a generic event carrying the resulting blueprint id, and on failure they emit a
 * failure event and rethrow. The other handlers emit nothing in their bodies and carry their audit
 * keys on @AuditedCall, and the mutating handlers are also tagged with a GovernAction type.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintWithVersions;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import java.util.Optional;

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
public class PublicAPIAdminBlueprintsController extends PublicAPIControllerBase {

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private IAdminBlueprintsService adminBlueprintsService;

	@AuditedCall({"msgType", "admin-blueprints-list"})
	@RequestMapping(value = "/blueprints", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// No body or filter is read; the listing depends only on the caller's AuthCtx.
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		writeJSON(resp, adminBlueprintsService.listBlueprints(authCtx));
	}

	/**
	 * newIdentifier is a required query parameter passed to the service alongside the body; unlike
	 * save, this handler makes no comparison with the body's own id.
	 */
	@AuditInline
	@RequestMapping(value = "/blueprints", method = RequestMethod.POST)
	@GovernAction(ActionType.BLUEPRINT_CREATE)
	public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam final String newIdentifier) throws Exception {

		try {
			// The body is parsed before auth is resolved and inside the try, so a malformed body
			// is also recorded as a failure event.
			Blueprint b = getRequestBodyAs(req, Blueprint.class);
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			UIBlueprint uiBlueprint = adminBlueprintsService.createBlueprint(authCtx, b, newIdentifier);

			// The success event is emitted before the response is written, and it logs the id from
			// the service's result rather than anything from the request.
			auditTrailService
					.generic("admin-blueprint-create")
					.with("blueprintId", uiBlueprint.blueprint.id)
					.emit();

			writeJSON(resp, uiBlueprint);
		} catch (Exception e) {
			// Any failure (parsing, auth or service) emits a failure event under the same message
			// type; the original exception is then rethrown unchanged, so callers still see the
			// same error.
			auditTrailService.failure("admin-blueprint-create", e).emit();
			throw e;
		}
	}

	@AuditedCall({"msgType", "admin-blueprint-get", "blueprintId", "${blueprintId}"})
	@RequestMapping(value = "/blueprint/{blueprintId}", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId)
			throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		UIBlueprint uiBlueprint = adminBlueprintsService.getBlueprint(authCtx, blueprintId);
		writeJSON(resp, uiBlueprint);
	}

	@AuditedCall({"msgType", "admin-blueprint-save", "blueprintId", "${blueprintId}"})
	@RequestMapping(value = "/blueprint/{blueprintId}", method = RequestMethod.PUT)
	@GovernAction(ActionType.BLUEPRINT_SAVE)
	public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId)
			throws Exception {
		Blueprint b = getRequestBodyAs(req, Blueprint.class);

		// StringUtils.equals is null-safe. For example, path "bp-1" with body id "bp-2" throws
		// "Blueprint IDs do not match: bp-1 , bp-2".
		if (!StringUtils.equals(blueprintId, b.id)) {
			throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + b.id);
		}
		// Auth is resolved only after the id check, so a mismatched body is rejected before
		// getTicketOrKey_NT is called.
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		UIBlueprint uiBlueprint = adminBlueprintsService.saveBlueprint(authCtx, b);
		writeJSON(resp, uiBlueprint);
	}

	@AuditedCall({"msgType", "admin-blueprint-delete", "blueprintId", "${blueprintId}"})
	@RequestMapping(value = "/blueprint/{blueprintId}", method = RequestMethod.DELETE)
	@GovernAction(ActionType.BLUEPRINT_DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId)
			throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		adminBlueprintsService.deleteBlueprint(authCtx, blueprintId);
		// Delete answers with an empty JSON object rather than the removed blueprint.
		writeEmptyJSONObj(resp);
	}

	@AuditInline
	@RequestMapping(value = "/blueprint/import-with-versions", method = RequestMethod.POST)
	@GovernAction(ActionType.BLUEPRINT_IMPORT)
	public void importWithVersions(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) ValidationBehavior signoffImportRoles) throws Exception {

		try {
			BlueprintWithVersions b = getRequestBodyAs(req, BlueprintWithVersions.class);
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			// signoffImportRoles is optional; when the query parameter is absent, the service
			// receives ValidationBehavior.ALL.
			UIBlueprint result = adminBlueprintsService.importBlueprintWithVersions(authCtx, b, Optional.ofNullable(signoffImportRoles).orElse(ValidationBehavior.ALL));

			auditTrailService
					.generic("admin-blueprint-with-versions-import")
					.with("blueprintId", result.blueprint.id)
					.emit();

			writeJSON(resp, result);
		} catch (Exception e) {
			// This mirrors create: a failure event is emitted first, then the exception is
			// rethrown as is.
			auditTrailService.failure("admin-blueprint-with-versions-import", e).emit();
			throw e;
		}

	}

}
