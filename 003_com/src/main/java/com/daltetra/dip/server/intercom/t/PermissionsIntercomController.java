/*
 * Internal HTTP endpoints that answer permission questions for other parts of the platform. Paths
 * under /api/tintercom identify the caller from a ticket on the request, and paths under
 * /api/intercom need a shared secret and take the caller's auth context as a JSON parameter. Every
 * handler runs its question inside a read transaction opened for that request. The void "check"
 * and policy-hook handlers write no body, so the request's outcome depends on whether the called
 * check returns or throws, while the "has" handlers write a PermissionCheckResult holding the
 * boolean answer.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ClusterLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginParameterSetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginPresetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService.TicketUsage;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PermissionsIntercomController extends DIPInternalControllerBase {
	/**
	 * Injected by Spring; the ticket service supplies the caller identity for every /api/tintercom
	 * handler except checkTaggableObjectAvailableInProject, which reads no ticket.
	 */
	@Autowired private TicketAuthService ticketAuthService;
	@Autowired private ProjectsService projectsService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private TransactionService transactionService;
	/**
	 * Used only by the /api/intercom handlers, which read no ticket and instead receive the auth
	 * context as a request parameter.
	 */
	@Autowired private SharedSecretAuthService sharedSecretAuthService;
	@Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/check-dataset-privilege")
	public void checkDatasetPrivilege(HttpServletRequest req, HttpServletResponse resp, @RequestParam String datasetFullName, @RequestParam String privilege) throws Exception {
		// The name is resolved before the ticket is taken, so a name that fails to resolve throws
		// before getAndUseMandTicket is reached.
		DatasetLoc loc = DatasetLocUtils.resolveFull(datasetFullName);
		// Resources close in reverse order, so the transaction closes first and the ticket usage
		// last, after the check has returned or thrown.
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// valueOf needs the exact enum constant name, case included, and throws
			// IllegalArgumentException for any other string.
			permissionsService.checkDatasetPrivileges(tu.getAuthCtx(), loc, DatasetLevelPrivilegeType.valueOf(privilege));
		}
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/check-dataset-read-privilege")
	public void checkDatasetReadPrivilege(HttpServletRequest req, HttpServletResponse resp, @RequestParam String datasetFullName, @RequestParam String privilege) throws Exception {
		DatasetLoc loc = DatasetLocUtils.resolveFull(datasetFullName);
		// Nested form of the same ticket-then-transaction order; the close order is unchanged.
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
			try (Transaction t = transactionService.beginRead()) {
				// When read access holds regardless of context, the handler returns here and the
				// privilege parameter is never looked at. For example, an unknown privilege string
				// then causes no error, because valueOf is reached only on the fallback path.
				if (projectsService.hasDatasetReadAccessRegardlessOfContext(tu.getAuthCtx(), loc))
					return; // Proceed with operation without context check
				// Fallback for callers without context-free read access: the ordinary dataset
				// privilege check with the requested privilege.
				permissionsService.checkDatasetPrivileges(tu.getAuthCtx(), loc, DatasetLevelPrivilegeType.valueOf(privilege));
			}
		}
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/check-taggable-object-read-use-privilege")
	public void checkTaggableObjectReadUsePrivilege(HttpServletRequest req, HttpServletResponse resp, @RequestParam TaggableObjectRef taggableObjectRef, @RequestParam String contextProjectKey) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// Read access is judged against the given context project rather than only the
			// object's own project.
			projectsService.failIfNoReadAccess(tu.getAuthCtx(), taggableObjectRef, contextProjectKey);
		}
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/check-taggable-object-available-in-project")
	public void checkTaggableObjectAvailableInProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam TaggableObjectRef taggableObjectRef, @RequestParam String contextProjectKey) throws Exception {
		// Takes no ticket and no shared secret. The check depends only on the object's type and
		// location and the project key, not on who is asking.
		try (Transaction t = transactionService.beginRead()) {
			projectsService.failIfLocNotAvailableInProject(taggableObjectRef.getType(), taggableObjectRef.getLoc(), contextProjectKey);
		}
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/check-project-privilege")
	public void checkProjectPrivilege(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String privilege) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// Void endpoint: a denial surfaces only if this call throws, whereas
			// has-project-privilege below returns the answer as data.
			permissionsService.checkProjectPrivileges(tu.getAuthCtx(), projectKey, ProjectLevelPrivilegeType.valueOf(privilege));
		}
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/has-project-privilege")
	public void hasProjectPrivilege(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String privilege) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// Same inputs as check-project-privilege, but the boolean is returned to the caller
			// instead of being turned into a failure here.
			boolean hasPrivilege = permissionsService.hasProjectPrivilege(tu.getAuthCtx(), projectKey, ProjectLevelPrivilegeType.valueOf(privilege));
			// Written inside the try block, so the response body goes out while the ticket usage
			// and read transaction are still open.
			writeJSON(resp, new PermissionCheckResult(hasPrivilege));
		}
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/check-cluster-privilege")
	public void checkClusterPrivilegeTicket(HttpServletRequest req, HttpServletResponse resp, @RequestParam String clusterId, @RequestParam String privilege) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			permissionsService.checkClusterPrivileges(tu.getAuthCtx(), clusterId, ClusterLevelPrivilegeType.valueOf(privilege));
		}
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/intercom/permissions/check-cluster-privilege")
	public void checkClusterPrivilegeSharedSecret(HttpServletRequest req, HttpServletResponse resp, @RequestParam String authCtx, @RequestParam String clusterId, @RequestParam String privilege) throws Exception {
		// The shared secret is verified before any transaction is opened or the auth context
		// parameter is parsed.
		sharedSecretAuthService.failIfNoSharedSecret(req);
		try (Transaction t = transactionService.beginRead()) {
			// The caller supplies the identity as JSON, which is parsed as DSSAuthCtx and passed
			// on as AuthCtx. Malformed JSON or an unknown privilege throws before the cluster
			// check runs.
			permissionsService.checkClusterPrivileges((AuthCtx) JSON.parse(authCtx, DSSAuthCtx.class), clusterId, ClusterLevelPrivilegeType.valueOf(privilege));
		}
	}
	
	/**
	 * Response body for every "has" endpoint; ok carries the boolean returned by the permissions
	 * service.
	 */
	public static class PermissionCheckResult {
		public boolean ok;
		
		public PermissionCheckResult(boolean ok) {
			this.ok = ok;
		}
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/has-plugin-privilege")
	public void hasPluginPrivilegeTicket(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId, @RequestParam String privilege) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// Plugin-level question answered for the ticket's identity; the result is written
			// whether it is true or false.
			boolean hasPrivilege = permissionsService.hasPluginPrivilege(tu.getAuthCtx(), pluginId, PluginLevelPrivilegeType.valueOf(privilege));
			writeJSON(resp, new PermissionCheckResult(hasPrivilege));
		}
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/intercom/permissions/has-plugin-privilege")
	public void hasPluginPrivilegeSharedSecret(HttpServletRequest req, HttpServletResponse resp, @RequestParam String authCtx, @RequestParam String pluginId, @RequestParam String privilege) throws Exception {
		// Must come first, so a request without the shared secret never has its authCtx parameter
		// parsed.
		sharedSecretAuthService.failIfNoSharedSecret(req);
		try (Transaction t = transactionService.beginRead()) {
			// Same plugin question as the ticket variant, asked for the identity parsed from the
			// authCtx parameter.
			boolean hasPrivilege = permissionsService.hasPluginPrivilege((AuthCtx) JSON.parse(authCtx, DSSAuthCtx.class), pluginId, PluginLevelPrivilegeType.valueOf(privilege));
			writeJSON(resp, new PermissionCheckResult(hasPrivilege));
		}
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/has-plugin-preset-privilege")
	public void hasPluginPresetPrivilegeTicket(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId, @RequestParam String projectKey, @RequestParam String presetName, @RequestParam String parameterSetId, @RequestParam String privilege) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// A preset is identified by plugin id, project key, preset name and parameter set id,
			// all required request parameters passed straight through.
			boolean hasPrivilege = permissionsService.hasPluginPresetPrivilege(tu.getAuthCtx(), pluginId, projectKey, presetName, parameterSetId,
					PluginPresetLevelPrivilegeType.valueOf(privilege));
			writeJSON(resp, new PermissionCheckResult(hasPrivilege));
		}	
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/intercom/permissions/has-plugin-preset-privilege")
	public void hasPluginPresetPrivilegeSharedSecret(HttpServletRequest req, HttpServletResponse resp, @RequestParam String authCtx, @RequestParam String pluginId, @RequestParam String projectKey, @RequestParam String presetName, @RequestParam String parameterSetId, @RequestParam String privilege) throws Exception {
		sharedSecretAuthService.failIfNoSharedSecret(req);
		try (Transaction t = transactionService.beginRead()) {
			// Same preset question as the ticket variant; only the source of the auth context
			// differs.
			boolean hasPrivilege = permissionsService.hasPluginPresetPrivilege((AuthCtx) JSON.parse(authCtx, DSSAuthCtx.class), pluginId, projectKey, presetName, parameterSetId,
					PluginPresetLevelPrivilegeType.valueOf(privilege));
			writeJSON(resp, new PermissionCheckResult(hasPrivilege));
		}	
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/has-plugin-parameter-set-privilege")
	public void hasPluginParameterSetPrivilegeTicket(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId, @RequestParam String parameterSetName, @RequestParam String privilege) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// Parameter sets are identified by plugin id and parameter set name; no project key is
			// involved, unlike presets.
			boolean hasPrivilege = permissionsService.hasPluginParameterSetPrivilege(tu.getAuthCtx(), pluginId, parameterSetName,
					PluginParameterSetLevelPrivilegeType.valueOf(privilege));
			writeJSON(resp, new PermissionCheckResult(hasPrivilege));
		}	
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/intercom/permissions/has-plugin-parameter-set-privilege")
	public void hasPluginParameterSetPrivilegeSharedSecret(HttpServletRequest req, HttpServletResponse resp, @RequestParam String authCtx, @RequestParam String pluginId, @RequestParam String parameterSetName, @RequestParam String privilege) throws Exception {
		// Checked before the transaction is opened, as in every other shared-secret handler here.
		sharedSecretAuthService.failIfNoSharedSecret(req);
		try (Transaction t = transactionService.beginRead()) {
			// Identity comes from the authCtx JSON parameter rather than from a ticket.
			boolean hasPrivilege = permissionsService.hasPluginParameterSetPrivilege((AuthCtx) JSON.parse(authCtx, DSSAuthCtx.class), pluginId, parameterSetName,
					PluginParameterSetLevelPrivilegeType.valueOf(privilege));
			writeJSON(resp, new PermissionCheckResult(hasPrivilege));
		}	
	}
	
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/permissions/check-sql-connection-direct-use-policy-hook")
	public void checkSQLConnectionUsePolicyHook(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String connection) throws Exception {
		try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req); Transaction t = transactionService.beginRead()) {
			// Runs the pre-direct-use hook for the ticket's identity; like the check endpoints, it
			// writes no body, so the outcome depends on whether the hook throws.
			customPolicyHooksRegistry.onPreSQLConnectionDirectUse(tu.getAuthCtx(), projectKey, connection);
		}
	}
	
}
