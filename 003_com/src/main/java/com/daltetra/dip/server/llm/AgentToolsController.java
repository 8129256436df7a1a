/*
 * Serves the agent tool HTTP endpoints under /api/agent-tools: listing, reading, creating,
 * copying, saving, quick tests, logs, kernels, OpenAPI subtools and template helpers. Most
 * handlers follow the same order: open a read or write transaction, resolve the user from the
 * request, check a project privilege, load the tool through the CRUD service, then leave the
 * transaction before slower work such as running the tool, building descriptors or streaming logs.
 * Write handlers commit with a descriptive message, and those marked AuditInline emit their own
 * audit event once the commit has run. Behaviour that depends on the tool type goes through the
 * AgentToolMeta that AgentToolsRegistry returns for the tool's type string.
 */
package com.daltetra.dip.server.llm;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolUsage;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.agents.tools.mcp.GenericStdioMCPClientTool;
import com.daltetra.dip.agents.tools.openapi.OpenAPITool;
import com.daltetra.dip.agents.tools.openapi.OpenAPITool.ParsedOpenAPISubtool;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag.ConflictCheckResult;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.documenttemplating.DocumentTemplatingInput;
import com.daltetra.dip.documenttemplating.DocumentTemplatingService;
import com.daltetra.dip.documenttemplating.DocumentTemplatingVariableExtractionInput;
import com.daltetra.dip.documenttemplating.DocumentTemplatingVariableExtractionOutput;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.scheduler.reports.TemplatesDAO;
import com.daltetra.dip.scheduler.reports.TemplatesDAO.TemplateType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.AccessibleObjectsService.AccessibleObject;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSaveInfo;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller whose handlers get their collaborators by field injection; each handler
 * takes the HttpServletRequest so it can resolve the caller itself.
 */
@Controller
public class AgentToolsController extends DIPInternalControllerBase {

	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private AgentToolsDAO agentToolsDAO;
	
	@Autowired
	private AgentToolsCRUDService crudService;
	
	@Autowired
	private ProjectsService projectsService;
	
	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private APITicketService apiTicketService;
	
	@Autowired
	private UIAuthService authService;
	
	@Autowired
	private InterestsService interestsService;
	
	@Autowired
	private NavigatorService navigatorService;
	
	@Autowired
	private TaggableObjectsService taggableObjectsService;

	@Autowired 
	private LicenseEnforcementService licenseEnforcementService;
	
	@Autowired
	private ConflictCheckService conflictCheckService;

	@Autowired
	private SavedModelsDAO savedModelsDAO;

	@Autowired 
	private AccessibleObjectsService accessibleObjectsService;

	@Autowired
	private PermissionsService permissionsService;
	
	@Autowired
	private DocumentTemplatingService documentTemplatingService;

	/**
	 * Returns full AgentTool objects from the accessible-objects path, not from the DAO listing,
	 * and requires READ_CONF on the project.
	 */
	@AuditedCall({"msgType", "agent-tools-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/api/agent-tools/list")
	public @ResponseBody List<AgentTool> list(HttpServletRequest req, @RequestParam String projectKey) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			return listAgentToolsWithForeign(authCtx, projectKey);
		}
	}

	/**
	 * Requires READ_DASHBOARDS rather than READ_CONF and returns lightweight list items;
	 * withForeign picks between the accessible-objects listing and the DAO's own project listing.
	 */
	@AuditedCall({"msgType", "agent-tools-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/api/agent-tools/list-heads")
	public @ResponseBody List<AgentTool.AgentToolListItem> listHeads(HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam(required = false, defaultValue = "false") boolean withForeign
	) throws Exception {
		List<AgentTool.AgentToolListItem> heads;
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
			heads = listAgentToolListItems(authCtx, projectKey, withForeign);
		}
		// Enrichment runs after the read transaction has closed and changes the items in the heads
		// list in place, using the DSS user tied to the request's auth context.
		interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
		return heads;
	}

	/**
	 * Like listHeads with withForeign forced to true, but the items get no interests enrichment.
	 */
	@AuditedCall({"msgType", "agent-tools-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/api/agent-tools/list-available")
	public @ResponseBody List<AgentTool.AgentToolListItem> listAvailable(HttpServletRequest req,
			@RequestParam String projectKey) throws Exception {
		List<AgentTool.AgentToolListItem> heads;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
			heads = listAgentToolListItems(authCtx, projectKey, true);
		}
		return heads;
	}

	/**
	 * Builds one list item per tool, in the order of the source list, and copies edition info from
	 * each tool's tags onto its item; an empty source gives an empty list.
	 */
	private List<AgentTool.AgentToolListItem> listAgentToolListItems(
			AuthCtx authCtx, String projectKey, boolean withForeign
	) throws IOException, DKUSecurityException {
		final List<AgentTool> list;
		if (withForeign) {
			list = listAgentToolsWithForeign(authCtx, projectKey);
		} else {
			// Only the DAO listing for this project key is used here; no accessible-objects lookup
			// is made.
			list = agentToolsDAO.listUnsafe(projectKey);
		}
		final List<AgentTool.AgentToolListItem> heads = new ArrayList<>();
		for (AgentTool at : list) {
			AgentTool.AgentToolListItem item = new AgentTool.AgentToolListItem(at);
			taggableObjectsService.setEditionInfoFromTags(at, item);
			heads.add(item);
		}
		return heads;
	}

	private List<AgentTool> listAgentToolsWithForeign(AuthCtx authCtx, String projectKey)
			throws IOException, DKUSecurityException {
		// Asks for AGENT_TOOL objects in READ mode as seen from this project and this user, so
		// what comes back depends on the caller's access.
		final List<AccessibleObject> objects = accessibleObjectsService.listAccessibleObjectsUnsafe(
				authCtx,
				projectKey,
				TaggableType.AGENT_TOOL,
				SerializedProject.ReaderAuthorization.Mode.READ
		);
		// Each accessible object is cast to AgentTool, which holds because only the AGENT_TOOL
		// type was requested; toList gives an unmodifiable list.
		return objects.stream().map(o -> (AgentTool)o.object).toList();
	}

	@AuditedCall({"msgType", "agent-tool-get", "projectKey", "${projectKey}", "id", "${id}"})
	@RequestMapping(value="/api/agent-tools/get", method={RequestMethod.GET})
	public @ResponseBody AgentTool getAgentTool(
			HttpServletRequest req,
			@RequestParam String projectKey, 
			@RequestParam String id) throws IOException, DKUSecurityException {
		// The tool is loaded only after the READ_CONF check passes, so a caller without access
		// gets the permission error and not a not-found error.
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			return crudService.getMandatoryUnsafe(projectKey, id);
		}
	}

	/**
	 * Reads the tool and checks the meta's access dependency inside the read transaction, then
	 * builds the descriptor outside it with a short-lived API ticket for the caller.
	 */
	@AuditedCall({"msgType", "agent-tool-get-descriptor", "projectKey", "${projectKey}", "id", "${id}"})
	@RequestMapping(value="/api/agent-tools/get-descriptor", method={RequestMethod.GET})
	public @ResponseBody AgentToolMeta.ToolDescriptor getAgentToolDescriptor(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id) throws Exception {
		AgentTool tool;
		AgentToolMeta meta;
		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			tool = crudService.getMandatoryUnsafe(projectKey, id);
			// The meta is chosen by the tool's type string, so each tool type supplies its own
			// descriptor logic.
			meta = AgentToolsRegistry.getMeta(tool.type);
			meta.checkAccessDependency(authCtx, tool);
		}
		// The ticket lives only for the try block: it is closed once the descriptor is returned,
		// so the secret passed in the context cannot be used after this call.
		try (APITicketService.ExpirableTicket ticketContext = apiTicketService.createExpiringTicket(authCtx,
				"AgentToolDescriptor temporary ticket", null)) {
			JsonObject context = new JsonObject();
			// The descriptor builder gets the caller's ticket secret through the context object
			// under the dkuCallerTicket key.
			context.addProperty("dkuCallerTicket", ticketContext.getSecret());
			return meta.getResultingDescriptor(authCtx, projectKey, tool, context);
		}
	}

	/**
	 * Parses the OpenAPI spec held in the tool's params and returns the subtools it yields,
	 * without changing or saving the tool.
	 */
	@AuditedCall({"msgType", "agent-tool-preview-openapi-subtools", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value="/api/agent-tools/preview-openapi-subtools", method={RequestMethod.POST})
	public @ResponseBody PreviewOpenAPISubtoolsResponse previewOpenAPISubtools(
			HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam String id) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			AgentTool tool = crudService.getMandatoryUnsafe(projectKey, id);
			// StringUtils.equals is null-safe, so a tool with a null type is rejected here as
			// well.
			if (!StringUtils.equals(tool.type, OpenAPITool.META.getType())) {
				throw new IllegalArgumentException("Previewing parsed subtools is only supported for OpenAPI tools.");
			}
			// The params are read from a copy, so parsing cannot change the loaded tool.
			OpenAPITool.Params params = tool.getParamsCopyAs(OpenAPITool.Params.class);
			PreviewOpenAPISubtoolsResponse response = new PreviewOpenAPISubtoolsResponse();
			// The parsed subtools come back as a map, and only its values are returned, copied
			// into a list the response owns.
			response.subtools = new ArrayList<>(OpenAPITool.getParsedSubtoolsFromSpec(params).values());
			return response;
		}
	}

	/**
	 * Persists the chosen OpenAPI operations as subtools, builds the resulting descriptor, then
	 * saves and commits, all within one write transaction.
	 */
	@AuditedCall({"msgType", "agent-tool-load-openapi-subtools", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value="/api/agent-tools/load-openapi-subtools", method={RequestMethod.POST})
	public @ResponseBody AgentToolMeta.ToolDescriptor loadOpenAPISubtools(
			HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam String id,
			@RequestParam List<String> selectedOperationKeys) throws Exception {
		AgentToolMeta.ToolDescriptor descriptor;
		// A write transaction is needed because the tool is saved before the commit; if any step
		// throws before the commit, the changes are not committed.
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = t.getUser();
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			AgentTool tool = crudService.getMandatoryUnsafe(projectKey, id);
			if (!StringUtils.equals(tool.type, OpenAPITool.META.getType())) {
				throw new IllegalArgumentException("Loading persisted subtools is only supported for OpenAPI tools.");
			}
			// Set.copyOf collapses duplicate operation keys and throws NullPointerException on a
			// null element.
			OpenAPITool.refreshPersistedSubtools(tool, Set.copyOf(selectedOperationKeys));
			// The runner is initialised on the tool as updated just above, so the descriptor
			// reflects the new subtool selection; it is closed before the save.
			try (OpenAPITool.Runner runner = new OpenAPITool.Runner(authCtx, tool)) {
				runner.init();
				descriptor = runner.getDescriptor();
			}
			// Passing false here is the same flag the save endpoint fills from
			// saveInfo.summaryOnly.
			crudService.save(authCtx, tool, false);
			t.commit("Loaded OpenAPI subtools for agent tool " + tool.id);
		}
		return descriptor;
	}

	/**
	 * JSON wrapper for the preview endpoint, holding the parsed subtools as a list.
	 */
	public static class PreviewOpenAPISubtoolsResponse {
		public List<ParsedOpenAPISubtool> subtools;
	}

	/**
	 * Loads the tool under READ_CONF, then reads the type's supportsLoadSampleQuery flag outside
	 * the transaction.
	 */
	@AuditNotNeeded
	@RequestMapping(value="/api/agent-tools/has-sample-query", method={RequestMethod.GET})
	public @ResponseBody boolean hasSampleQuery(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
		AgentTool tool;
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			tool = crudService.getMandatoryUnsafe(projectKey, id);
		}
		AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
		return meta.supportsLoadSampleQuery;
	}

	/**
	 * Checks READ_CONF and the meta's access dependency inside the transaction, then asks the
	 * type's meta to build the sample query after the transaction has closed.
	 */
	@AuditedCall({"msgType", "agent-tool-load-sample-query", "projectKey", "${projectKey}", "id", "${id}"})
	@RequestMapping(value="/api/agent-tools/load-sample-query", method={RequestMethod.GET})
	public @ResponseBody JsonObject loadSampleQuery(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
		AgentTool tool;
		AgentToolMeta meta;
		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			tool = crudService.getMandatoryUnsafe(projectKey, id);
			meta = AgentToolsRegistry.getMeta(tool.type);
			meta.checkAccessDependency(authCtx, tool);
		}
		return meta.loadSampleQuery(authCtx, projectKey, tool);
	}

	/**
	 * The agentToolRef is resolved against projectKey and may name a tool in another project;
	 * access is checked for that location with failIfNoAgentToolReadUseAccess instead of a plain
	 * project privilege.
	 */
	@AuditedCall({"msgType", "agent-tool-get-metadata", "projectKey", "${projectKey}", "agentToolRef", "${agentToolRef}"})
	@RequestMapping(value="/api/agent-tools/get-full-info")
	public @ResponseBody NavigatorService.AgentToolFullInfo getFullInfo(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String agentToolRef) throws Exception {
		NavigatorService.AgentToolFullInfo info;
		AuthCtx u;
		try(Transaction t = transactionService.beginRead()) {
			u = authService.getMandatoryUser(req);
			AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentToolRef);
			projectsService.failIfNoAgentToolReadUseAccess(u, loc, projectKey);
			info = navigatorService.getAgentToolFullInfo(loc, u);
		}
		// Extra info is added after the read transaction has closed, into the same info object
		// that is returned.
		navigatorService.addInfo_NT(info, u);
		return info;
	}

	/**
	 * Lists the agents that use a tool, after checking READ_CONF on projectKey and that the
	 * resolved tool exists.
	 */
	@AuditedCall({"msgType", "agent-tool-get-usage", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value = "/api/agent-tools/get-usage")
	public @ResponseBody AgentToolUsage getUsage(
			HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id
	) throws Exception {
		AgentToolUsage usage = new AgentToolUsage();
		// The id is resolved against projectKey before the transaction starts, so the existence
		// check below uses the resolved location's own project and id.
		AnyLoc toolLoc = AnyLoc.resolveSmart(projectKey, id);
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			// The result is discarded: the call only makes sure the tool exists and fails if it
			// does not.
			crudService.getMandatory(toolLoc.getProjectKey(), toolLoc.getId());
		}
		// Usages are computed outside the read transaction, for the resolved tool location as seen
		// from projectKey.
		usage.agents = crudService.getAgentToolsUsages(toolLoc, projectKey);
		return usage;
	}

	/**
	 * Runs a quick test of the tool with the given query; WRITE_CONF is required, not just
	 * READ_CONF.
	 */
	@AuditedCall({"msgType", "agent-tool-test", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value="/api/agent-tools/test")
	public @ResponseBody AgentToolsCRUDService.ToolQuickTestResponse toolQuickTest(
					HttpServletRequest req, HttpServletResponse resp,
					@RequestParam String projectKey,
					@RequestParam String id,
					@RequestParam String query
			) throws Exception {
		AgentTool tool;

		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			tool = crudService.getMandatory(projectKey, id);
			// The access dependency is checked while the transaction is still open, before the
			// test runs outside it.
			AgentToolsRegistry.getMeta(tool.type).checkAccessDependency(authCtx, tool);
		}
		// The test runs after the read transaction has closed, under the caller's auth context,
		// with the fixed DKU_MANAGED_TOOL_CALL label and a true flag.
		return crudService.test(authCtx, tool, projectKey, query,"DKU_MANAGED_TOOL_CALL", true);
	}

	/**
	 * READ_CONF is enough to ask for the caller's dev kernel to stop; a false result from the
	 * service becomes a NotFoundException.
	 */
	@AuditedCall({"msgType", "agent-tool-stop-dev-kernel", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value="/api/agent-tools/stop-dev-kernel", method={RequestMethod.POST})
	public void toolStopDevKernel(
					HttpServletRequest req, HttpServletResponse resp,
					@RequestParam String projectKey,
					@RequestParam String id
			) throws Exception {
		AgentTool tool;

		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			tool = crudService.getMandatory(projectKey, id);
		}
		if (!crudService.stopDevKernel(authCtx, tool, projectKey)) {
			throw new NotFoundException("Dev kernel not running");
		}
	}

	/**
	 * JSON shape of the proto parameter that create and createFromKB parse before building a tool.
	 */
	public static class ProtoAgentTool {
		public String name;
		public String type;
		public String id;
		public JsonObject creationParams;
		public String quickTestQueryStr;
	}
	
	/**
	 * The proto is parsed before the write transaction opens, so malformed JSON fails before any
	 * write work starts.
	 */
	@AuditInline
	@RequestMapping(value="/api/agent-tools/create", method = RequestMethod.POST)
	public @ResponseBody Id create(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String proto) throws Exception {
		ProtoAgentTool protoObj = JSON.parse(proto, ProtoAgentTool.class);
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			// Creation also requires the basic LLM Mesh license check to pass, after the
			// WRITE_CONF check.
			licenseEnforcementService.checkBasicLLMMeshAllowed(user);
			Id newId = new Id(crudService.create(user, projectKey, protoObj));
			t.commit("Created agent tool " + newId.id);
			// The audit event is emitted only once commit has returned, so a failed commit emits
			// no create event.
			auditTrailService.generic("agent-tool-create").with("projectKey", projectKey).with("agentToolId", newId.id).emit();
			return newId;
		}
	}

	/**
	 * Same flow as create, but the tool is built from the given knowledge bank reference together
	 * with the proto.
	 */
	@AuditInline
	@RequestMapping(value="/api/agent-tools/create-from-kb", method=RequestMethod.POST)
	public @ResponseBody Id createFromKB(
			HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam String proto,
			@RequestParam String knowledgeBankRef
	) throws Exception {
		ProtoAgentTool protoObj = JSON.parse(proto, ProtoAgentTool.class);
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			licenseEnforcementService.checkBasicLLMMeshAllowed(user);
			Id newId = new Id(crudService.createFromKB(user, projectKey, protoObj, knowledgeBankRef));
			t.commit("Created agent tool " + newId.id);
			auditTrailService.generic("agent-tool-create").with("projectKey", projectKey).with("agentToolId", newId.id).emit();
			return newId;
		}
	}

	/**
	 * Compares the stored tool's version tag with the one the client sent and writes the result as
	 * JSON; nothing is saved.
	 */
	@AuditNotNeeded
	@RequestMapping(value="/api/agent-tools/check-save-conflict")
	public void checkSaveConflict(HttpServletRequest req, HttpServletResponse resp, @RequestParam AgentTool agentTool) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, agentTool.projectKey, ProjectLevelPrivilegeType.READ_CONF);
			AgentTool existingAgentTool = crudService.getMandatoryUnsafe(agentTool.projectKey, agentTool.id);
			ConflictCheckResult ccr = conflictCheckService.checkConflict(existingAgentTool.versionTag, agentTool.versionTag);
			// When the tags conflict, the service's message is replaced with a fixed one about
			// concurrent editing.
			if(!ccr.canBeSaved) {
				ccr.message = "This agent tool is being edited by more than one user.";
			}
			writeJSON(resp, ccr);
		}
	}

	/**
	 * Saves the posted tool; the user comes from the write transaction rather than a separate auth
	 * lookup, and a missing saveInfo defaults to an empty object.
	 */
	@AuditInline
	@RequestMapping(value = "/api/agent-tools/save", method = RequestMethod.POST)
	public @ResponseBody AgentTool save(HttpServletRequest req, HttpServletResponse resp,
						   @RequestParam AgentTool agentTool,
						   @RequestParam(required=false, defaultValue="{}") TaggableObjectSaveInfo saveInfo) throws Exception {
		try(RWTransaction t = transactionService.beginWriteForUI(req)) {
			projectsService.checkPerm(t.getUser(), agentTool.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			licenseEnforcementService.checkBasicLLMMeshAllowed(t.getUser());
			// summaryOnly from saveInfo is passed through to the CRUD service's save.
			crudService.save(t.getUser(), agentTool, saveInfo.summaryOnly);
			t.commit("Saved agentTool " + agentTool.id);
			auditTrailService.generic("agent-tool-save").with("projectKey", agentTool.projectKey).with("agentToolId", agentTool.id).emit();
		}
		// Returns the same object that was given to save, after the transaction has closed.
		return agentTool;
	}
	
	/**
	 * Duplicates a tool inside the same project under a new name and returns the new id.
	 */
	@AuditInline
	@RequestMapping(value = "/api/agent-tools/copy", method = RequestMethod.POST)
	public @ResponseBody Id copy(HttpServletRequest req,
				@RequestParam String projectKey,
				@RequestParam String agentToolId,
				@RequestParam String newName) throws Exception {

		// A blank or null name is rejected before any transaction is opened.
		if(StringUtils.isBlank(newName)) {
			throw new IllegalArgumentException("Missing target agent tool name");
		}
		Id id;
		try(RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			licenseEnforcementService.checkBasicLLMMeshAllowed(user);
			AgentTool agentTool = crudService.getMandatory(projectKey, agentToolId);
			id = new Id(crudService.copy(user, agentTool, projectKey, newName));
			// For project P, source a and new id b, the commit message reads "Duplicated agent
			// tool P.a to P.b".
			t.commit("Duplicated agent tool " + projectKey + "." + agentToolId + " to " + projectKey + "." + id.id);
		}
		// Unlike create and save, the audit event is emitted after the transaction has closed, so
		// it needs the id captured in the block.
		auditTrailService.generic("agent-tool-duplicate").with("projectKey", projectKey)
			.with("originalAgentToolId", agentToolId).with("newAgentToolId", id.id).emit();

		return id;
	}
	
	/**
	 * Checks privileges through PermissionsService instead of ProjectsService, and makes sure the
	 * tool exists before the log listing with kernel status is written outside the transaction.
	 */
	@AuditedCall({"msgType", "agent-tools-logs-list", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value="/api/agent-tools/list-logs")
	public void listLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
		AgentTool tool;
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			tool = crudService.getMandatory(projectKey, id);
		}
		writeJSON(resp, crudService.listLogsWithKernelStatus(tool, projectKey, id));
	}
	
	@AuditedCall({"msgType", "agent-tools-log-get", "projectKey", "${projectKey}", "agentToolId", "${id}", "logName", "${logName}"})
	@RequestMapping(value="/api/agent-tools/get-log")
	public void getLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id, @RequestParam String logName) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			// The log reading endpoints use getMandatoryUserNoXSRF, not getMandatoryUser.
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
		}
		writeJSON(resp, crudService.getLog(projectKey, id, logName));
	}
	
	@AuditedCall({"msgType", "agent-tools-log-stream", "projectKey", "${projectKey}", "agentToolId", "${id}", "logName", "${logName}"})
	@RequestMapping("/api/agent-tools/stream-log")
	public void streamLog(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String id, @RequestParam String logName) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
		}
		// The download file name is derived from the log name by the shared compressed-log naming
		// helper.
		String dlName = DKUtils.getCompressedLogFileName(logName);
		// The header must be set before streaming starts, because once the servlet response is
		// committed its headers can no longer change.
		resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", dlName));
		// The log is written straight to the response output stream, after the read transaction
		// has closed.
		crudService.streamLog(projectKey, id, logName, resp.getOutputStream());
	}
	
	/**
	 * Needs WRITE_CONF; the delete itself runs after the read transaction has closed, without
	 * loading the tool.
	 */
	@AuditedCall({"msgType", "agent-tools-log-delete", "projectKey", "${projectKey}", "agentToolId", "${id}", "logName", "${logName}"})
	@RequestMapping(value="/api/agent-tools/delete-log", method=RequestMethod.POST)
	public void deleteLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id, @RequestParam String logName) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
		}
		crudService.deleteLog(projectKey, id, logName);
	}
	
	/**
	 * Needs WRITE_CONF, like deleteLog, and clears every log of the tool by project and id.
	 */
	@AuditedCall({"msgType", "agent-tools-logs-clear", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value="/api/agent-tools/clear-logs", method=RequestMethod.POST)
	public void clearLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
		}
		crudService.clearLogs(projectKey, id);
	}

	/**
	 * Stops one kernel by id; users with WRITE_CONF may stop any kernel, and others only a dev
	 * kernel they own.
	 */
	@AuditedCall({"msgType", "agent-tools-stop-kernel-by-id", "projectKey", "${projectKey}", "agentToolId", "${id}", "kernelId", "${kernelId}"})
	@RequestMapping(value="/api/agent-tools/stop-kernel-by-id", method={RequestMethod.POST})
	public void stopKernelById(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String id, @RequestParam String kernelId) throws Exception {
		AgentTool tool;
		try(RWTransaction rwt = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			// The tool is loaded before the permission check, so it is available for the ownership
			// test below.
			tool = crudService.getMandatory(projectKey, id);
			if(!projectsService.hasPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF)){
				/*
				 * Without WRITE_CONF, a user with READ_CONF may still stop
				 * a dev kernel they own
				 */
				projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
				if (!crudService.isDevKernelOwnedBy(authCtx, tool, kernelId)) {
					throw new UnauthorizedException("Action on project forbidden", "project-action-denied");
				}
			}
		}
		// The stop runs after the transaction has closed; a false result becomes a
		// NotFoundException naming the kernel.
		if (!crudService.stopKernelById(tool, kernelId)) {
			throw new NotFoundException("Kernel " + kernelId + " is not running");
		}
	}

	/**
	 * Needs WRITE_CONF, then stops all of the tool's kernels outside the transaction.
	 */
	@AuditedCall({"msgType", "agent-tools-stop-all-kernels", "projectKey", "${projectKey}", "agentToolId", "${id}"})
	@RequestMapping(value="/api/agent-tools/stop-all-kernels", method={RequestMethod.POST})
	public void stopAllKernels(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String id) throws Exception {
		AgentTool tool;
		try(RWTransaction rwt = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			tool = crudService.getMandatory(projectKey, id);
		}
		crudService.stopAllKernels(tool);
	}

	/**
	 * Any logged-in user may list the DIRECT_USAGE templates; no project privilege is checked.
	 */
	@AuditNotNeeded
	@RequestMapping(value="/api/agent-tools/list-email-templates")
	public void listEmailTemplates(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try(Transaction t = transactionService.beginRead()) {
			authService.getMandatoryUser(req);
		}
		// A new TemplatesDAO is built for each call instead of being injected.
		TemplatesDAO templatesDAO = new TemplatesDAO();
		writeJSON(resp, templatesDAO.list(TemplateType.DIRECT_USAGE));
	}

	/**
	 * JSON wrapper that carries a template file's full text.
	 */
	public static class EmailTemplateContent{
		public String templateContent;

		EmailTemplateContent(String content) {
			this.templateContent = content;
		}
	}

	/**
	 * Looks up a DIRECT_USAGE template by name and returns its whole content read as UTF-8; any
	 * logged-in user may call it.
	 */
	@AuditNotNeeded
	@RequestMapping(value="/api/agent-tools/get-email-template-content")
	public void getEmailTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String templateName) throws IOException, DKUSecurityException {
		try(Transaction t = transactionService.beginRead()) {
			authService.getMandatoryUser(req);
		}
		TemplatesDAO templatesDAO = new TemplatesDAO();
		var templateFile = templatesDAO.get(templateName,TemplateType.DIRECT_USAGE);
		var templateContent = FileUtils.readFileToString(templateFile, StandardCharsets.UTF_8);
		writeJSON(resp, new EmailTemplateContent(templateContent));
	}

	/**
	 * Builds a variable-extraction input from the template type, after a READ_CONF check, and
	 * passes it to the document templating service.
	 */
	@AuditNotNeeded
	@RequestMapping(value = "/api/agent-tools/extract-template-variables", method = RequestMethod.POST)
	public @ResponseBody DocumentTemplatingVariableExtractionOutput extractTemplateVariables(
			HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam DocumentTemplatingInput.TemplateType templateType,
			@RequestParam(required = false) String template,
			@RequestParam(required = false) String managedFolderRef,
			@RequestParam(required = false) String templateFilePath) throws Exception {

		final AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
		}

		DocumentTemplatingVariableExtractionInput extractionInput = new DocumentTemplatingVariableExtractionInput();
		extractionInput.templateType = templateType;

		switch (templateType) {
			// defaultString turns a missing template into an empty string, so JINJA extraction
			// always gets non-null inline text.
			case JINJA -> extractionInput.templateRef = new InputRefs.InlineDocumentRef(
					StringUtils.defaultString(template),
					InputRefs.InlineDocumentRef.ContentType.PLAIN_TEXT
			);
			case DOCX_JINJA -> {
				// isBlank also rejects whitespace-only values, so "  " fails the same way a
				// missing parameter does.
				if (StringUtils.isBlank(managedFolderRef)) {
					throw new IllegalArgumentException("Field 'managedFolderRef' is required and must be non-empty for DOCX_JINJA");
				}
				if (StringUtils.isBlank(templateFilePath)) {
					throw new IllegalArgumentException("Field 'templateFilePath' is required and must be non-empty for DOCX_JINJA");
				}
				extractionInput.templateRef = new InputRefs.ManagedFolderDocumentRef(managedFolderRef, templateFilePath);
			}
			// Any template type other than JINJA and DOCX_JINJA is rejected before the service is
			// called.
			default -> throw new IllegalArgumentException("Unsupported templateType for variable extraction: " + templateType);
		}

		return documentTemplatingService.extractTemplateVariables(authCtx, projectKey, extractionInput);
	}

	/**
	 * Result of the local MCP probe; reason holds the refusal message and stays null when creation
	 * is allowed.
	 */
	public class LocalMCPToolPermission {
		boolean enabled;
		String reason;
	}

	/**
	 * Probes whether the caller may create a local stdio MCP tool by running the write-permission
	 * check on a blank tool of that type; the blank tool is never saved.
	 */
	@AuditNotNeeded
	@RequestMapping(value="/api/agent-tools/can-create-local-mcp-tool")
	public @ResponseBody LocalMCPToolPermission canCreateLocalMCPTool(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AuthCtx user;
		try(Transaction t = transactionService.beginRead()) {
			user = authService.getMandatoryUser(req);
		}

		LocalMCPToolPermission permission = new LocalMCPToolPermission();
		// Only UnauthorizedException becomes a disabled result with its message; any other
		// exception from the check propagates to the caller.
		try {
			AgentTool at = new AgentTool();
			at.type = GenericStdioMCPClientTool.META.getType();
			crudService.checkWritePermission(user, at);
			permission.enabled = true;
		} catch (UnauthorizedException exc) {
			permission.enabled = false;
			permission.reason = exc.getMessage();
		}
		return permission;
	}

}
