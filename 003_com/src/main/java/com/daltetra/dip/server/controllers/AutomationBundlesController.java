/*
 * Serves the HTTP API for a project's automation bundles: listing and inspecting imported bundles,
 * uploading a bundle into a project or creating a new project from one, checking, preloading and
 * activating a bundle, deleting it, and reading or saving activation settings. Most handlers
 * resolve the caller and check a project privilege inside a short read transaction, then call
 * AutomationBundlesService after that transaction has closed and write its result as JSON.
 * Auditing is mostly declared by annotations. Project creation writes its own success and failure
 * audit records instead.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.TestBundleInfoDTO;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AutomationBundlesController extends DIPInternalControllerBase {
	/**
	 * The logger category is a fixed name rather than one derived from this class, so these
	 * messages are filed with the project controllers' category.
	 */
	private static Logger logger = Logger.getLogger("dip.controllers.projects");

	@Autowired private TransactionService transactionService;
	@Autowired private UIAuthService authService;
	@Autowired private ProjectsService projectsService;
	@Autowired private AutomationBundlesService automationBundlesService;
	@Autowired private AuditTrailService auditTrailService;

	/**
	 * The audit annotation fills projectKey from the request parameter of the same name.
	 */
	@AuditedCall({"msgType", "automation-bundles-list", "projectKey", "${projectKey}"})
	@RequestMapping(value = "/api/projects/automation/list-bundles")
	public void listBundles(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey) throws Exception {
		// The transaction only spans the ADMIN check. If checkPerm throws, try-with-resources
		// closes it and listImported is never called.
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
		}

		writeJSON(resp, automationBundlesService.listImported(projectKey));
	}

	@AuditedCall({"msgType", "automation-bundle-read-meta", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value = "/api/projects/automation/get-bundle-details")
	public void getBundleDetails(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String bundleId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
		}

		writeJSON(resp, automationBundlesService.getBundleDetails(projectKey, bundleId));
	}

	/**
	 * Marked for inline auditing because this method emits its own audit records below, covering
	 * both the success and the failure paths.
	 */
	@AuditInline
	@RequestMapping(value = "/api/projects/automation/create-with-initial-bundle", method = RequestMethod.POST)
	public void createWithInitialBundle(HttpServletRequest req, HttpServletResponse resp,
										@RequestParam("file") MultipartFile filePart,
										@RequestParam(required = false) String projectFolderId,
										@RequestParam(required = false) String projectKey,
										@RequestParam(required = false, defaultValue = "NONE") AbstractProjectDeploymentInfra.PermissionsPropagationPolicy permissionsPropagationPolicy,
										@RequestParam(required = false, defaultValue = "true") boolean failOnMissingUsersOrGroups) throws Exception {
		logger.info("Creating a new project using initial bundle upload" + filePart.getOriginalFilename());
		DSSAuthCtx user;
		try (Transaction t = transactionService.beginRead()) {
			// The cast to DSSAuthCtx gives access to getPermissions().mayCreateProjects(). The
			// user is captured here and is still used after the read transaction closes.
			user = (DSSAuthCtx) authService.getMandatoryUser(req);
			if (!user.getPermissions().mayCreateProjects()) {
				throw new SecurityException("You may not create new projects");
			}
		}

		// Stays null if the service throws before returning, so the failure audit record then
		// carries a null projectKey.
		String newProjectKey = null;
		try {
			// Optional parameters that are absent arrive as null (projectFolderId, projectKey).
			// The propagation policy defaults to NONE and failOnMissingUsersOrGroups defaults to
			// true, as declared in the request mapping.
			AutomationBundlesService.ProjectCreationFromInitialBundleResult result = automationBundlesService.createProjectUsingInitialBundleZipStream(user, filePart.getInputStream(), projectFolderId, projectKey, permissionsPropagationPolicy, failOnMissingUsersOrGroups);
			newProjectKey = result.projectKey;
			writeJSON(resp, result);
		} catch (Exception e) {
			auditTrailService.failure("automation-project-create", e)
					.with("fileName", filePart.getOriginalFilename())
					.with("projectKey", newProjectKey)
					.emit();
			// Rethrown after the failure record is emitted so the caller still receives the
			// original error.
			throw e;
		}
		// Only reached when creation and the JSON write both succeeded. This record adds the two
		// creation options to the file name and the new key.
		auditTrailService.generic("automation-project-create")
				.with("fileName", filePart.getOriginalFilename())
				.with("projectKey", newProjectKey)
				.with("permissionsPropagationPolicy", permissionsPropagationPolicy.toString())
				.with("failOnMissingUsersOrGroups", failOnMissingUsersOrGroups)
				.emit();
	}

	@AuditedCall({"msgType", "automation-bundle-import", "projectKey", "${projectKey}"})
	@RequestMapping(value = "/api/projects/automation/import-bundle", method = RequestMethod.POST)
	public void importBundle(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam("file") MultipartFile filePart) throws Exception {

		logger.info("Importing bundle using bundle import for project " + projectKey);
		AuthCtx user = null;
		// The user is resolved once and reused both for the ADMIN check and for the import call
		// that runs after the transaction closes.
		try (Transaction t = transactionService.beginRead()) {
			user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
		}

		// Nothing is written to the response, so a successful import returns an empty body.
		automationBundlesService.importBundleZipStream(user, projectKey, filePart.getInputStream(), false);
	}

	@AuditNotNeeded
	@RequestMapping(value = "/api/projects/automation/check-bundle-activation")
	public void checkBundleActivation(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String bundleId) throws Exception {

		logger.info("Checking activation of bundle " + projectKey + " / " + bundleId);
		AuthCtx user = null;
		try (Transaction t = transactionService.beginRead()) {
			user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
		}

		// Not audited, because it only reads activation status. The service result is serialised
		// directly to the response.
		writeJSON(resp, automationBundlesService.checkBundleActivation(user, projectKey, bundleId, false));
	}

	@AuditedCall({"msgType", "automation-bundle-activate", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value = "/api/projects/automation/activate-bundle", method = RequestMethod.POST)
	public void activateBundle(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String bundleId) throws Exception {

		logger.info("Activating bundle " + projectKey + " / " + bundleId);
		AuthCtx user = null;
		try (Transaction t = transactionService.beginRead()) {
			user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
		}

		// Whatever the service returns is sent back as JSON. The activation call itself runs
		// outside any transaction opened here.
		writeJSON(resp, automationBundlesService.startActivateBundle_NT(user, projectKey, bundleId));
	}

	@AuditNotNeeded
	@RequestMapping(value = "/api/projects/automation/get-activation-settings-ext")
	public void getActivationSettingsExtended(HttpServletRequest req, HttpServletResponse resp,
										  @RequestParam String projectKey) throws Exception {
		// Unlike the other readers, the settings lookup and the JSON write both happen inside the
		// read transaction, so the transaction stays open until the response is written.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
			writeJSON(resp, automationBundlesService.getBundleContainerSettingsExt(user, projectKey));
		}
	}

	@AuditedCall({"msgType", "automation-bundle-preload", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value = "/api/projects/automation/preload-bundle", method = RequestMethod.POST)
	public void startPreloadBundle(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String bundleId) throws Exception {

		AuthCtx authCtx = null;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
		}

		writeJSON(resp, automationBundlesService.startPreloadBundle_NT(authCtx, projectKey, bundleId));
	}

	@AuditedCall({"msgType", "automation-bundle-set-settings", "projectKey", "${projectKey}"})
	@RequestMapping(value = "/api/projects/automation/save-activation-settings", method = RequestMethod.POST)
	public void saveActivationSettings(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String settings) throws Exception {

		// Parsed before the write transaction opens, so a malformed settings string fails without
		// starting a transaction.
		BundleContainerSettings bcs = JSON.parse(settings, BundleContainerSettings.class);
		// If checkPerm or the save throws, commit is never reached before the transaction is
		// closed.
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
			automationBundlesService.saveBundleContainerSettings(projectKey, bcs);
			// The commit message is fixed and does not include the project key.
			t.commit("Updated bundle activation settings");
		}
	}

	@AuditedCall({"msgType", "automation-bundle-delete", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value = "/api/projects/automation/delete-bundle", method = RequestMethod.POST)
	public void deleteBundle(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String bundleId) throws Exception {

		logger.info("Deleting bundle " + projectKey + " / " + bundleId);
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
		}

		// Runs outside the transaction used for the check and writes no response body.
		automationBundlesService.deleteBundle(projectKey, bundleId);
	}

	@AuditedCall({"msgType", "automation-test-bundles-list", "projectKey", "${projectKey}"})
	@RequestMapping(value = "/api/projects/automation/list-test-bundles")
	@ResponseBody
	public List<TestBundleInfoDTO> listTestBundles(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey) throws Exception {
		String activeBundleId;
		try (Transaction t = transactionService.beginRead()) {
			// Needs only READ_CONF, a different privilege from the ADMIN required by the other
			// bundle endpoints.
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			try {
				// An IllegalArgumentException from the lookup is replaced by one whose message
				// names the project, for example "There is no active bundle on the project P1".
				activeBundleId = CommonBundleUtils.getActiveBundleId(projectKey);
			} catch (IllegalArgumentException cannotRetrieveActiveBundle) {
				throw new IllegalArgumentException(String.format(
						"There is no active bundle on the project %s", projectKey));
			}
		}

		// Uses the active bundle id read inside the transaction, but this call runs after the
		// transaction has closed.
		return automationBundlesService.listTestBundleInfoDTO(projectKey, activeBundleId);
	}

}
