/*
 * Exposes four admin-only POST endpoints under /publicapi/admin/roles-audit. They report the roles
 * and permissions assigned to a given auth identifier at blueprint, blueprint-version,
 * existing-artifact or deleted-artifact level. Each handler first opens a read transaction just
 * long enough to resolve the caller's AuthCtx and run permissionsService.checkAdmin, then closes
 * it and parses a JSON body of named variables. After presence and type checks, the values go to
 * IAssignedRolesAndPermissionsCtxService, and its result is written as JSON. A generic audit event
 * naming the inputs is then emitted, while any exception instead emits a failure event and is
 * rethrown.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/admin/roles-audit")
public class PublicAPIAdminRolesAuditController extends PublicAPIControllerBase {

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private IPermissionsService permissionsService;

	/**
	 * Its audit methods receive only the target identifiers, never the caller's AuthCtx, so the
	 * admin check in each handler is the only caller check made in this class.
	 */
	@Autowired
	private IAssignedRolesAndPermissionsCtxService assignedRolesAndPermissionsCtxService;

	@Autowired
	private AuditTrailService auditTrailService;

	@AuditInline
	@RequestMapping(value = "/level-blueprint", method = RequestMethod.POST)
	public void auditBlueprintRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		try {
			// The read transaction covers only authentication and the admin check.
			// Try-with-resources closes it before the body is parsed, so the service call below
			// runs outside it.
			try (Transaction t = transactionService.beginRead()) {

				AuthCtx authCtx = authService.getTicketOrKey(req);
				// This runs before the body is read, so the lookup only follows a completed admin
				// check.
				permissionsService.checkAdmin(authCtx);
			}

			JsonObject variables = getRequestBodyAs(req, JsonObject.class);

			// Presence is checked for both keys before their types, so a body missing both reports
			// only "authIdentifier required".
			if (!variables.has("authIdentifier")) {
				throw ErrorContext.iae("authIdentifier required");
			}

			if (!variables.has("blueprintId")) {
				throw ErrorContext.iae("blueprintId required");
			}

			// isJsonPrimitive also accepts numbers and booleans, so an authIdentifier of 42 passes
			// and becomes "42" through getAsString. A JSON null makes has() true but fails here
			// with "must be a string", and arrays and objects fail too.
			if (!variables.get("authIdentifier").isJsonPrimitive()) {
				throw ErrorContext.iae("authIdentifier must be a string");
			}

			if (!variables.get("blueprintId").isJsonPrimitive()) {
				throw ErrorContext.iae("blueprintId must be a string");
			}

			String authIdentifier = variables.get("authIdentifier").getAsString();
			String blueprintId = variables.get("blueprintId").getAsString();

			// The response is written before the success event, so if writing fails, only the
			// failure event is recorded.
			writeJSON(resp, assignedRolesAndPermissionsCtxService.auditAssignedRolesAndPermissionsCtxAtBlueprintLevel(authIdentifier, blueprintId));

			// The event carries the same two values that were passed to the service.
			auditTrailService
					.generic("admin-roles-audit-level-blueprint")
					.with("authIdentifier", authIdentifier)
					.with("blueprintId", blueprintId)
					.emit();
		} catch (Exception e) {
			// A failure event is emitted for validation errors as well as for a failed admin
			// check, then the exception is rethrown unchanged.
			auditTrailService.failure("admin-roles-audit-level-blueprint", e).emit();
			throw e;
		}

	}

	@AuditInline
	@RequestMapping(value = "/level-blueprint-version", method = RequestMethod.POST)
	public void auditBlueprintVersionRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		try {
			try (Transaction t = transactionService.beginRead()) {

				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkAdmin(authCtx);
			}

			JsonObject variables = getRequestBodyAs(req, JsonObject.class);

			if (!variables.has("authIdentifier")) {
				throw ErrorContext.iae("authIdentifier required");
			}

			// blueprintVersionId is expected to be an object, so it gets no primitive check.
			// JSON.parse converts it into a BlueprintVersionId whose blueprintId and versionId go
			// into the audit event.
			if (!variables.has("blueprintVersionId")) {
				throw ErrorContext.iae("blueprintVersionId required");
			}

			if (!variables.get("authIdentifier").isJsonPrimitive()) {
				throw ErrorContext.iae("authIdentifier must be a string");
			}

			String authIdentifier = variables.get("authIdentifier").getAsString();
			// Only authIdentifier is type-checked; the version id's shape is left to JSON.parse.
			BlueprintVersionId blueprintVersionId = JSON.parse(variables.get("blueprintVersionId"), BlueprintVersionId.class);

			writeJSON(resp, assignedRolesAndPermissionsCtxService.auditAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authIdentifier, blueprintVersionId));

			// Logging both parts of the parsed id lets the event identify the exact version
			// audited.
			auditTrailService
					.generic("admin-roles-audit-level-blueprint-version")
					.with("authIdentifier", authIdentifier)
					.with("blueprintId", blueprintVersionId.blueprintId)
					.with("versionId", blueprintVersionId.versionId)
					.emit();
		} catch (Exception e) {
			auditTrailService.failure("admin-roles-audit-level-blueprint-version", e).emit();
			throw e;
		}

	}

	/**
	 * Same flow as the blueprint level, but the second required string is artifactId.
	 */
	@AuditInline
	@RequestMapping(value = "/level-artifact-existing", method = RequestMethod.POST)
	public void auditArtifactExistingRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		try {
			try (Transaction t = transactionService.beginRead()) {

				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkAdmin(authCtx);
			}

			JsonObject variables = getRequestBodyAs(req, JsonObject.class);

			if (!variables.has("authIdentifier")) {
				throw ErrorContext.iae("authIdentifier required");
			}

			if (!variables.has("artifactId")) {
				throw ErrorContext.iae("artifactId required");
			}

			if (!variables.get("authIdentifier").isJsonPrimitive()) {
				throw ErrorContext.iae("authIdentifier must be a string");
			}

			// Non-string primitives pass this check in the same way, so a numeric artifactId is
			// passed on as its string form.
			if (!variables.get("artifactId").isJsonPrimitive()) {
				throw ErrorContext.iae("artifactId must be a string");
			}

			String authIdentifier = variables.get("authIdentifier").getAsString();
			String artifactId = variables.get("artifactId").getAsString();

			// The service is queried for an artifact that currently exists, identified by
			// artifactId.
			writeJSON(resp, assignedRolesAndPermissionsCtxService.auditAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authIdentifier, artifactId));

			auditTrailService
					.generic("admin-roles-audit-level-artifact-existing")
					.with("authIdentifier", authIdentifier)
					.with("artifactId", artifactId)
					.emit();
		} catch (Exception e) {
			auditTrailService.failure("admin-roles-audit-level-artifact-existing", e).emit();
			throw e;
		}

	}

	/**
	 * Takes authIdentifier and a blueprintVersionId object, validated as in
	 * auditBlueprintVersionRoles; no artifactId is read from the body.
	 */
	@AuditInline
	@RequestMapping(value = "/level-artifact-deleted", method = RequestMethod.POST)
	public void auditArtifactDeletedRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		try {
			try (Transaction t = transactionService.beginRead()) {

				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkAdmin(authCtx);
			}

			JsonObject variables = getRequestBodyAs(req, JsonObject.class);

			if (!variables.has("authIdentifier")) {
				throw ErrorContext.iae("authIdentifier required");
			}

			if (!variables.has("blueprintVersionId")) {
				throw ErrorContext.iae("blueprintVersionId required");
			}

			if (!variables.get("authIdentifier").isJsonPrimitive()) {
				throw ErrorContext.iae("authIdentifier must be a string");
			}

			String authIdentifier = variables.get("authIdentifier").getAsString();
			BlueprintVersionId blueprintVersionId = JSON.parse(variables.get("blueprintVersionId"), BlueprintVersionId.class);

			// Same inputs as the blueprint-version endpoint, but routed to the artifact-deleted
			// audit in the service.
			writeJSON(resp, assignedRolesAndPermissionsCtxService.auditAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(authIdentifier, blueprintVersionId));

			auditTrailService
					.generic("admin-roles-audit-level-artifact-deleted")
					.with("authIdentifier", authIdentifier)
					.with("blueprintId", blueprintVersionId.blueprintId)
					.with("versionId", blueprintVersionId.versionId)
					.emit();
		} catch (Exception e) {
			// The failure event uses this endpoint's own message type, so the four endpoints stay
			// distinguishable in the trail.
			auditTrailService.failure("admin-roles-audit-level-artifact-deleted", e).emit();
			throw e;
		}

	}
}
