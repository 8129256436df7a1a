/*
 * Serves the admin endpoints that create, save, delete and export instance actions. Each handler
 * resolves the caller's AuthCtx inside a read transaction, closes it, and then delegates to
 * IAdminActionService with that context. @ResponseBody makes Spring serialize the returned
 * InstanceAction or MultiExportContainer as the response body. Create, save and delete carry a
 * GovernAction type, while export does not.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.services.actions.IAdminActionService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminActionsController extends DIPInternalControllerBase {

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private UIAuthService authService; 

	@Autowired
	private IAdminActionService adminActionService;

	/**
	 * Unlike the export entry below, this audit entry records only the message type and no
	 * parameter values.
	 */
	@AuditedCall({"msgType", "action-create",
	})
	@RequestMapping(value = "/api/admin/actions/create", method = RequestMethod.POST)
	@GovernAction(ActionType.ACTION_CREATE)
	@ResponseBody
	public InstanceAction createInstanceAction(HttpServletRequest req, @RequestParam InstanceAction instanceAction, @RequestParam String newIdentifier) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		return adminActionService.createInstanceAction(authCtx, instanceAction, newIdentifier);
	}

	@AuditedCall({"msgType", "action-save",
	})
	@RequestMapping(value = "/api/admin/actions/save", method = RequestMethod.PUT)
	@GovernAction(ActionType.ACTION_SAVE)
	@ResponseBody
	public InstanceAction saveInstanceAction(HttpServletRequest req, @RequestParam InstanceAction instanceAction) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		return adminActionService.saveInstanceAction(authCtx, instanceAction);
	}

	@AuditedCall({"msgType", "action-delete",
	})
	@RequestMapping(value = "/api/admin/actions/delete", method = RequestMethod.DELETE)
	@GovernAction(ActionType.ACTION_DELETE)
	@ResponseBody
	public void deleteInstanceActions(HttpServletRequest req, @RequestParam String instanceActionId) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		adminActionService.deleteInstanceAction(authCtx, instanceActionId);
	}

	/**
	 * The audit entry carries the requested id through the ${instanceActionId} placeholder, which
	 * matches the parameter name.
	 */
	@AuditedCall({"msgType", "action-export","instanceActionId", "${instanceActionId}",
	})
	@RequestMapping(value = "/api/admin/actions/export", method = RequestMethod.POST)
	@ResponseBody
	public MultiExportContainer exportInstanceAction(HttpServletRequest req, @RequestParam String instanceActionId) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		// Only the one requested id is handed to the service for export.
		return adminActionService.exportInstanceAction(authCtx, instanceActionId);
	}
}
