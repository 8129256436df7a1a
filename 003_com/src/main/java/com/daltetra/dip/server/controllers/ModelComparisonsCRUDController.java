/*
 * Serves the HTTP API that reads, lists, creates, saves and deletes model comparisons inside a
 * project. Every handler opens a transaction first (a read one for queries, a UI write one for
 * changes) and then resolves the mandatory user from the request. It then checks a project
 * privilege inside that transaction (READ_CONF for reads, WRITE_CONF for changes) and only then
 * calls the CRUD or navigator service. Write handlers commit explicitly, and save and create emit
 * their own success and failure audit events. Several read handlers capture results inside the
 * transaction and finish enrichment, timeline or interest work after it has closed.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ModelComparisonsCRUDController extends DIPInternalControllerBase {
	
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private UIAuthService authService;
	@Autowired
	private ModelComparisonsCRUDService modelComparisonsCRUDService;
	@Autowired
	private PermissionsService permissionsService;
	@Autowired
	private AuditTrailService auditTrailService;
	@Autowired
	private NavigatorService navigatorService;
	@Autowired
	private InterestsService interestsService;
	@Autowired
	private TaggableObjectsService taggableObjectsService;
	@Autowired
	private TimelinesService timelinesService;
	
	@AuditedCall({"msgType", "modelcomparisons-get", "projectKey", "${projectKey}", "modelComparisonId","${modelComparisonId}"})
	@RequestMapping(value="/api/modelcomparisons/get", method=RequestMethod.GET)
	public @ResponseBody ModelComparison getModelEvaluationComparator(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String modelComparisonId) throws Exception {
		// The user lookup and privilege check come before the fetch, so getMandatoryUnsafe is
		// reached only once the caller holds READ_CONF on the given project.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			return modelComparisonsCRUDService.getMandatoryUnsafe(projectKey, modelComparisonId);
		}
	}
	
	@AuditedCall({"msgType", "modelcomparisons-full-info-get", "projectKey", "${projectKey}", "modelComparisonId","${modelComparisonId}"})
	@RequestMapping(value="/api/modelcomparisons/get-full-info", method=RequestMethod.GET)
	@ResponseBody
	public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String modelComparisonId) throws Exception {
		// Both are declared outside the try block because they are still needed after the read
		// transaction has closed.
		AuthCtx authCtx;
		NavigatorService.ModelComparisonFullInfo info;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			info = navigatorService.getModelEvaluationComparatorFullInfo(projectKey, modelComparisonId);
		}
		// Enrichment runs after the read transaction is closed and uses the user context captured
		// inside it.
		navigatorService.addInfo_NT(info, authCtx);
		// The method writes the JSON to the response itself and returns nothing, unlike the get
		// endpoint, which returns its result.
		writeJSON(resp, info);
	}
	
	@AuditedCall({"msgType", "modelcomparisons-delete", "projectKey", "${projectKey}", "id", "${modelComparisonId}"})
	@RequestMapping(value="/api/modelcomparisons/delete", method=RequestMethod.POST)
	public void deleteModelEvaluationComparator(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String modelComparisonId) throws Exception {
		// The write transaction is opened from the request. If the check or the delete throws,
		// try-with-resources closes it without reaching the commit.
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			modelComparisonsCRUDService.delete(authCtx, projectKey, modelComparisonId);
			// The commit is reached only after both the privilege check and the delete have
			// succeeded.
			t.commit("Deleted model comparator " + modelComparisonId);
		}
	}
	
	@AuditedCall({"msgType", "modelcomparisons-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/api/modelcomparisons/list", method=RequestMethod.GET)
	public @ResponseBody List<ModelComparison> listModelEvaluationComparators(HttpServletRequest req, @RequestParam String projectKey) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// Returns the full comparison objects, while list-heads turns the same list into
			// lighter list items.
			return modelComparisonsCRUDService.list(projectKey);
		}
	}
	
	/**
	 * Uses the same audit message type as the plain list endpoint, so both calls are recorded
	 * identically.
	 */
	@AuditedCall({"msgType", "modelcomparisons-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/api/modelcomparisons/list-heads", method=RequestMethod.GET)
	public void listModelEvaluationComparatorsHeads(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey) throws Exception {
		// Items are built inside the transaction but enriched after it closes, so the list has to
		// outlive the try block.
		List<ModelComparison.ModelComparisonListItem> heads = new ArrayList<>();
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			List<ModelComparison> list = modelComparisonsCRUDService.list(projectKey);
			for(ModelComparison modelComparison : list) {
				ModelComparison.ModelComparisonListItem item = new ModelComparison.ModelComparisonListItem(modelComparison);
				// Each item takes its edition info from the tags of its source comparison before
				// being collected.
				taggableObjectsService.setEditionInfoFromTags(modelComparison, item);
				heads.add(item);
			}
		}
		// Runs outside the transaction for the captured user. An empty project gives an empty
		// list, which is still enriched and written.
		interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
		writeJSON(resp, heads);
	}
	
	/**
	 * Auditing is done inline in the body, so the success and failure events can carry the project
	 * key and comparison id.
	 */
	@AuditInline
	@RequestMapping(value="/api/modelcomparisons/save", method=RequestMethod.POST)
	public @ResponseBody ModelComparison saveModelEvaluationComparator(HttpServletRequest req, @RequestParam ModelComparison data, @RequestParam(required=false, defaultValue="{}") TaggableObjectsService.TaggableObjectSaveInfo saveInfo) throws Exception {
		try (RWTransaction t = transactionService.beginWriteForUI(req)){
			AuthCtx authCtx = authService.getMandatoryUser(req);
			// The privilege is checked against the project key carried inside the submitted body,
			// not against a separate request parameter.
			permissionsService.checkProjectPrivileges(authCtx, data.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			ModelComparison savedModelComparison = modelComparisonsCRUDService.save(authCtx, data, false, saveInfo.summaryOnly);
			// The commit message uses the full id of the object returned by save. The timeout and
			// commit policy arguments are passed unchanged.
			t.commit("Save MEC " + savedModelComparison.getFullId(),
				60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
			// Emitted only after a successful commit. The id here is taken from the submitted
			// data, not from the saved object.
			auditTrailService.generic("modelcomparisons-save").with("projectKey", data.projectKey).with("modelComparisonId",data.id).emit();
			return savedModelComparison;
		} catch(Exception e) {
			auditTrailService.failure("modelcomparisons-save", e).with("projectKey", data.projectKey).with("modelComparisonId",data.id).emit();
			throw e;
		}
	}
	
	@AuditInline
	@RequestMapping(value="/api/modelcomparisons/create", method=RequestMethod.POST)
	public @ResponseBody ModelComparison create(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String displayName, @RequestParam ModelComparison.ModelTaskType modelTaskType) throws Exception {
		try (RWTransaction t = transactionService.beginWriteForUI(req)){
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			ModelComparison createdComparator = modelComparisonsCRUDService.create(authCtx, projectKey, displayName, modelTaskType);
			t.commit("Create MEC " + createdComparator.getFullId() + " with name " +createdComparator.displayName,
				60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
			// Project and id are read from the created object, because the id exists only after
			// creation.
			auditTrailService.generic("modelcomparisons-create").with("projectKey", createdComparator.projectKey).with("modelComparisonId", createdComparator.id).emit();
			return createdComparator;
		} catch(Exception e) {
			// No comparison id is available on failure, so only the project key from the request
			// is recorded.
			auditTrailService.failure("modelcomparisons-create", e).with("projectKey", projectKey).emit();
			throw e;
		}
	}
	
	/**
	 * Shares the audit message type of the plain get endpoint.
	 */
	@AuditedCall({"msgType", "modelcomparisons-get", "projectKey", "${projectKey}", "modelComparisonId","${modelComparisonId}"})
	@RequestMapping(value="/api/modelcomparisons/get-summary", method=RequestMethod.GET)
	public @ResponseBody TaggableObjectsService.TaggableObjectSummary getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String modelComparisonId) throws Exception {
		// The summary is filled in stages: the object inside the transaction, then the timeline
		// and interest after it closes.
		TaggableObjectsService.TaggableObjectSummary summ = new TaggableObjectsService.TaggableObjectSummary();
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// The object must be loaded here, because the timeline call that follows reads its
			// taggable type, creation tag and version tag.
			summ.object = modelComparisonsCRUDService.getMandatoryUnsafe(projectKey, modelComparisonId);
		}
		// The timeline is looked up by the object's type, project and id, anchored on its creation
		// and version tags, with the fixed arguments 0 and 100.
		summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(), projectKey, modelComparisonId, summ.object.creationTag, summ.object.versionTag, 0, 100);
		// The interest lookup runs last, for the user authenticated inside the transaction, and
		// completes the summary that is returned.
		summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, modelComparisonId);
		return summ;
	}

}
