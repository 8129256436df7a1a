/*
 * Serves two read-only GET endpoints for blueprint versions: each resolves the caller's AuthCtx
 * inside a short read transaction, fetches data through the blueprints service, records an audit
 * event and writes the result as JSON. Audit events are built and emitted by hand in the method
 * bodies. A success event is emitted only after the fetch returns. Any exception instead emits a
 * failure event under the same message type and is rethrown.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.security.auth.UIAuthService;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * BlueprintVersionsController implements BlueprintVersions APIs.
 */
@Controller
@RequestMapping("/api/blueprint-versions")
public class BlueprintVersionsController extends DIPInternalControllerBase {

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private UIAuthService authService;

	@Autowired
	private IBlueprintsService blueprintsService;

	/**
	 * getBlueprintVersion returns a Blueprint Version
	 * @param blueprintVersionId blueprint version id to get
	 */
	@AuditInline
	@RequestMapping(value = "/get", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
		try {
			AuthCtx authCtx;
			// The read transaction wraps only the user lookup and is closed before the service
			// call, so the version fetch does not run inside it.
			try (final Transaction t = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			UIBlueprintVersion uiBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
			// The audit ids come from the returned object rather than the request parameter. This
			// line runs only if the fetch did not throw, so a failed fetch never records a success
			// event.
			auditTrailService
				.generic("blueprint-version-get")
				.with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
				.with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
				.emit();

			writeJSON(resp, uiBlueprintVersion);

		} catch(Exception e) {
			// The failure event reuses the success message type. Rethrowing lets the original
			// exception keep propagating after it has been audited.
			auditTrailService.failure("blueprint-version-get", e).emit();
			throw e;
		}
	}

	/**
	 * listBlueprintVersions returns the list of blueprint versions
	 * @param blueprintId blueprint to list versions for (optional)
	 */
	@AuditInline
	@RequestMapping(value = "/list", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required = false) String blueprintId) throws Exception {
		try {
			AuthCtx authCtx;
			try (final Transaction t = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			List<UIBlueprintVersion> uiBlueprintVersions;
			// The audit builder is created before the branch so that blueprintId is attached only
			// when a filter is applied. It is emitted only once the listing has returned.
			AuditTrailService.EmittableAuditObj obj = auditTrailService.generic("blueprint-versions-list");
			// With isNotBlank, a null, empty or whitespace-only value such as "  " takes the
			// unfiltered branch and lists versions across blueprints.
			if (StringUtils.isNotBlank(blueprintId)) {
				obj.with("blueprintId", blueprintId);
				uiBlueprintVersions = blueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);
			} else {
				uiBlueprintVersions = blueprintsService.listBlueprintVersions(authCtx);
			}
			// Emitting here, after either branch returns, means a throwing listing skips this
			// line. The catch then emits only a failure event, so one request never produces both.
			obj.emit();

			writeJSON(resp, uiBlueprintVersions);

		} catch(Exception e) {
			auditTrailService.failure("blueprint-versions-list", e).emit();
			throw e;
		}
	}
}
