package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * CustomPagesController implements CustomPage APIs.
 */
@Controller
@RequestMapping("/api/custom-pages")
public class CustomPagesController extends DIPInternalControllerBase {

	/**
	 * No AuditTrailService is injected, so both endpoints rely on their AuditedCall annotations
	 * alone for audit events.
	 */
	@Autowired
	private TransactionService transactionService;

	@Autowired
	private UIAuthService authService;

	@Autowired
	private ICustomPagesService customPagesService;

	/**
	 * getCustomPage returns a Custom Page
	 * @param req request received
	 * @param resp response to fill
	 * @param customPageId custom page id to get
	 * @throws Exception if an error occurs
	 */
	@AuditedCall({"msgType", "custom-page-get", "customPageId", "${customPageId}"})
	@RequestMapping(value = "/get", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String customPageId) throws Exception {

		AuthCtx authCtx;
		// The read transaction covers only resolving the caller. Try-with-resources closes it
		// before getCustomPage runs.
		try (final Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}

		writeJSON(resp, customPagesService.getCustomPage(authCtx, customPageId));
	}

	/**
	 * listCustomPages returns the list of Custom Pages
	 * @param req request received
	 * @param resp response to fill
	 * @throws Exception if an error occurs
	 */
	@AuditedCall({"msgType", "custom-pages-list"})
	@RequestMapping(value = "/list", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		AuthCtx authCtx;
		// The listing follows the same pattern: the user is resolved in a read transaction that is
		// closed before listCustomPages is called.
		try (final Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}

		writeJSON(resp, customPagesService.listCustomPages(authCtx));
	}
}
