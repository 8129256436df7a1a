/*
 * Exposes a project's code studio objects over HTTP: listing, reading, creating, deleting and
 * reassigning them, and driving their runtime (stop, restart, status, conflict check, pull, push).
 * Each handler first resolves the caller's auth context from the request inside a read transaction
 * and checks privileges there, mostly through getCodeStudioAndCheckPerm. The create, change-owner
 * and delete handlers then open a separate write transaction as that same caller, after the read
 * transaction has closed. Runtime operations are handed to the runtime manager, some inside the
 * read transaction and some after it.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioUIState;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager.CheckConflictsResponse;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager.CodeStudioStartStopResult;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager.PushedToCodeStudioSummary;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.CodeStudioTemplatePrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.CodeStudiosController.CodeStudioObjectCreateResponse;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.GitModel.MultiCommitDiffSummary;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes are relative to the project-scoped base path, so every handler receives projectKey as a
 * path variable and passes it into each permission check and service call.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/code-studios")
public class PublicAPICodeStudioObjectsController extends PublicAPIControllerBase  {

	@Autowired private MetaAuthService authService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private TransactionService transactionService;
	@Autowired private CodeStudioObjectsService codeStudioObjectsService;
	@Autowired private CodeStudioRuntimeManager codeStudioRuntimeManager;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private ProjectsService projectsService;

	/**
	 * Applies three checks in a fixed order: the project privilege, then existence, then full
	 * access to the studio. Because the project privilege is checked first, a caller who fails it
	 * never reaches the lookup.
	 */
	private CodeStudioObject getCodeStudioAndCheckPerm(String projectKey, String codeStudioId, AuthCtx authCtx, Privileges.ProjectLevelPrivilegeType privilegeType) throws DKUSecurityException, IOException, UnauthorizedException {
		// must have the requested perm on the project
		permissionsService.checkProjectPrivileges(authCtx, projectKey, privilegeType);
		// A null result means no studio with this id exists in the project; it is turned into a
		// NotFoundException that names both the id and the project.
		CodeStudioObject codeStudio = codeStudioObjectsService.getOrNullUnsafe(projectKey, codeStudioId);
		if (codeStudio == null) {
			throw new NotFoundException("Code studio '" + codeStudioId + "' in '" + projectKey + "' doesn't exist");
		}
		// must have full access to the code studio
		if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioId)) {
			// Reached only when the studio exists but the caller lacks full access to it; the
			// second argument is the error code sent back with the refusal.
			throw new UnauthorizedException("Not owner of the code studio", "code-studio-read");
		}
		return codeStudio;
	}

	/**
	 * Only READ_CONF on the project is checked here; the auth context is also passed to listHeads,
	 * which builds the list.
	 */
	@AuditedCall({"msgType", "code-studios-list-heads", "projectKey", "${projectKey}"})
	@RequestMapping(value="/", method=RequestMethod.GET)
	@ResponseBody
	public List<CodeStudioObject.ListItem> listHeads(final HttpServletRequest req, @PathVariable String projectKey) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			return codeStudioObjectsService.listHeads(authCtx, projectKey);
		}
	}

	@AuditedCall({"msgType", "code-studio-get", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}", method=RequestMethod.GET)
	@ResponseBody
	public CodeStudioObject get(final HttpServletRequest req, final HttpServletResponse resp,
								@PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
		// Returning the object needs READ_CONF on the project plus full access to this studio, so
		// project readers without full access get an UnauthorizedException.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			CodeStudioObject codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.READ_CONF);
			return codeStudio;
		}
	}

	/**
	 * Body shape for create: both fields are checked for null before any authentication or
	 * transaction work begins.
	 */
	public static class CodeStudioCreationInfo {
		public String name;
		public String templateId;
	}

	@AuditedCall({"msgType", "code-studio-create", "projectKey", "${projectKey}"})
	@RequestMapping(value="/", method=RequestMethod.POST)
	@ResponseBody
	public CodeStudioObjectCreateResponse create(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		// parse parameters
		CodeStudioCreationInfo creationInfo = (CodeStudioCreationInfo) getRequestBodyAs(req, CodeStudioCreationInfo.class);
		// Runs before the caller is identified, so a malformed body is rejected even for a caller
		// who would fail the permission checks below.
		require(creationInfo.name != null, "Required field 'name' is missing.");
		require(creationInfo.templateId != null, "Required field 'templateId' is missing.");
		// Both variables are declared outside the transactions so the auth context resolved in the
		// read phase can open the write phase as the same user.
		CodeStudioObject codeStudioObject;
		AuthCtx authCtx;

		// All checks run in this read transaction: WRITE_CONF plus the web-content creation check
		// on the project, USE on the requested template, and a key tied to a user.
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			if(!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, creationInfo.templateId, CodeStudioTemplatePrivilegeType.USE)) {
				throw new UnauthorizedException("User is not allowed to use template " + creationInfo.templateId, "code-studio-template-use");
			}
			// A blank associated user marks a key not tied to any user; creation is refused for
			// such keys because the write transaction below is opened as the logged-in user.
			if(StringUtils.isBlank(authCtx.getAssociatedDSSUser())) {
				throw new UnsupportedOperationException("Cannot create code studios with global API keys, use a personal API key");
			}
		}

		CodeStudioObjectCreateResponse ret = new CodeStudioObjectCreateResponse();
		// Opened only after the read transaction has closed. If any check above throws, nothing is
		// created.
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			// The object is built without being persisted; the save on the next line writes it,
			// and the saved result is what goes back to the client.
			codeStudioObject = codeStudioObjectsService.createNoSave(authCtx, projectKey, null, creationInfo.name, creationInfo.templateId);
			ret.codeStudio = codeStudioObjectsService.save(codeStudioObject, true);
			// The audit event is emitted after the commit, so a failing commit throws before any
			// create event is recorded.
			t.commitV("Created code studio %s (%s.%s)", codeStudioObject.name, codeStudioObject.projectKey, codeStudioObject.id);
			auditTrailService.generic("code-studio-create")
				.with("projectKey", projectKey)
				.with("codeStudioId", codeStudioObject.id)
				.emit();
		}

		// Runs after the write transaction has closed; anything it reports is added to
		// ret.messages and returned to the client with the saved studio.
		codeStudioObjectsService.postCreate_NT(authCtx, ret.codeStudio, ret.messages);
		return ret;
	}

	/**
	 * Only an admin check is applied: there is no project privilege or full-access check through
	 * getCodeStudioAndCheckPerm. The new owner comes from the newOwner query parameter.
	 */
	@AuditedCall({"msgType", "code-change-owner", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value = "/{codeStudioId}/change-owner", method = RequestMethod.POST)
	@ResponseBody
	public CodeStudioObject changeOwner(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey,
										@PathVariable String codeStudioId, @RequestParam String newOwner) throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}

		// The service call and the commit share one write transaction; the returned object is the
		// one the service gives back after the ownership change.
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			CodeStudioObject codeStudioObject = codeStudioObjectsService.changeOwner(authCtx, projectKey, codeStudioId, newOwner);
			t.commit(String.format("Changed owner of Code Studio %s.%s", projectKey, codeStudioId));
			return codeStudioObject;
		}
	}

	@AuditedCall({"msgType", "code-studio-delete", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}", method=RequestMethod.DELETE)
	public void delete(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
		AuthCtx authCtx;
		CodeStudioObject codeStudio;

		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			// Needs WRITE_CONF and full access. The loaded studio is kept only so its name can
			// appear in the commit message after deletion.
			codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.WRITE_CONF);
		}

		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			codeStudioObjectsService.delete(authCtx, projectKey, codeStudioId);
			t.commit("Deleted code studio " + codeStudio.name + " (" + codeStudioId + ") in " + projectKey);
		}
	}

	/**
	 * The stop request is issued while the read transaction is still open; the caller receives a
	 * FutureResponse rather than waiting for the studio to stop.
	 */
	@AuditedCall({"msgType", "code-studio-stop", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}/stop", method=RequestMethod.POST)
	@ResponseBody
	public FutureResponse<CodeStudioUIState> stop(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			CodeStudioObject codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.WRITE_CONF);
			// The third argument is passed as null.
			return codeStudioRuntimeManager.stop(authCtx, codeStudio, null);
		}
	}

	/**
	 * Same checks as stop (WRITE_CONF plus full access); the restart is also issued inside the
	 * read transaction and returned as a future.
	 */
	@AuditedCall({"msgType", "code-studio-restart", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}/restart", method=RequestMethod.POST)
	@ResponseBody
	public FutureResponse<CodeStudioStartStopResult> restart(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			CodeStudioObject codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.WRITE_CONF);
			return codeStudioRuntimeManager.restart(authCtx, codeStudio);
		}
	}

	/**
	 * Reading the runtime state needs only READ_CONF plus full access; the state query runs after
	 * the read transaction has closed.
	 */
	@AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}/status", method=RequestMethod.GET)
	@ResponseBody
	public CodeStudioUIState backendState(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
		AuthCtx authCtx;
		CodeStudioObject codeStudio;

		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.READ_CONF);
		}
		return codeStudioRuntimeManager.getState(authCtx, codeStudio);
	}

	/**
	 * The {zone:.+} pattern keeps dots in the zone value instead of letting Spring cut off a
	 * trailing suffix. The single zone is wrapped in a one-element list for the conflict check.
	 */
	@AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}/conflicts/{zone:.+}", method=RequestMethod.GET)
	@ResponseBody
	public CheckConflictsResponse getConflicts(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId, @PathVariable String zone) throws Exception {
		AuthCtx authCtx;
		CodeStudioObject codeStudio;

		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.READ_CONF);
		}
		return codeStudioRuntimeManager.checkConflictsFromCodeStudio(authCtx, codeStudio, Lists.newArrayList(zone));
	}

	/**
	 * Exposed as GET and guarded only by READ_CONF plus full access; the pull runs after the read
	 * transaction and returns a future holding the multi-commit diff summary.
	 */
	@AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}/pull/{zone:.+}", method=RequestMethod.GET)
	@ResponseBody
	public FutureResponse<MultiCommitDiffSummary> pull(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId, @PathVariable String zone) throws Exception {
		AuthCtx authCtx;
		CodeStudioObject codeStudio;

		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.READ_CONF);
		}
		return codeStudioRuntimeManager.pullBundleFromCodeStudio(authCtx, zone, codeStudio, true);
	}

	/**
	 * Mirrors pull in the other direction, with the same GET mapping, READ_CONF plus full-access
	 * check and zone pattern, but returns its summary directly rather than as a future.
	 */
	@AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
	@RequestMapping(value="/{codeStudioId}/push/{zone:.+}", method=RequestMethod.GET)
	@ResponseBody
	public PushedToCodeStudioSummary push(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId, @PathVariable String zone) throws Exception {
		AuthCtx authCtx;
		CodeStudioObject codeStudio;

		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, ProjectLevelPrivilegeType.READ_CONF);
		}
		return codeStudioRuntimeManager.pushBundleToCodeStudio(authCtx, zone, codeStudio);
	}
}
