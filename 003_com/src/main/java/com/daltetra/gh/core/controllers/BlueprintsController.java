/*
 * Serves two GET endpoints that return a single blueprint or the list of blueprints as JSON. Each
 * resolves the caller's AuthCtx inside a read transaction and then passes it to the blueprints
 * service. Audit details are declared through @AuditedCall key and value pairs on each method
 * rather than built in the body. The bodies have no try or catch, so service or lookup exceptions
 * propagate unchanged to the caller of the handler.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * BlueprintsController implements Blueprints APIs.
 */
@Controller
@RequestMapping("/api/blueprints")
public class BlueprintsController extends DIPInternalControllerBase {

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private UIAuthService authService;

	@Autowired
	private IBlueprintsService blueprintsService;

	/**
	 * getBlueprint returns a Blueprint
	 * @param blueprintId blueprint id to get
	 */
	@AuditedCall({"msgType", "blueprint-get", "blueprintId", "${blueprintId}"})
	@RequestMapping(value = "/get", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String blueprintId) throws Exception {

		AuthCtx authCtx;
		// The transaction is closed when this block ends, so only the user lookup runs inside it.
		// The blueprint fetch that follows runs outside it.
		try (final Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}


		// The service result is serialized directly without local checks or wrapping. What is
		// returned for an unknown blueprintId depends entirely on getBlueprint.
		writeJSON(resp, blueprintsService.getBlueprint(authCtx, blueprintId));
	}

	/**
	 * listBlueprints returns the list of blueprints
	 */
	@AuditedCall({"msgType", "blueprints-list"})
	@RequestMapping(value = "/list", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		AuthCtx authCtx;
		try (final Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}

		// As with get, the listing runs after the read transaction has closed, and the same
		// AuthCtx is what scopes the service call.
		writeJSON(resp, blueprintsService.listBlueprints(authCtx));
	}
}
