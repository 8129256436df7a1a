/*
 * Exposes the HTTP endpoints behind the API service designer: reading, listing, creating, saving
 * and deleting Lambda services and their endpoints, generating OpenAPI docs, running test queries,
 * deploying to the dev server, and building, listing, downloading, deleting and publishing
 * packages. Most handlers follow the same order: open a transaction, resolve the logged-in user,
 * check a project privilege (READ_CONF for reads, WRITE_CONF for changes), then call the CRUD,
 * OpenAPI, packages or devtools services. Work that does not need the store, such as timelines,
 * interest enrichment, test queries and dev deployment, runs after the transaction block has
 * closed. Packages are folders holding a package.zip archive, an optional config.json, and a
 * tag.json inside the archive.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.lambda.mgmt.devserver.APIDesignerTestQueriesService;
import com.daltetra.dip.lambda.mgmt.devserver.APIDesignerTestQueriesService.LambdaTestType;
import com.daltetra.dip.lambda.mgmt.devserver.DevserverService;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.PretrainedModelsService.ModelsList;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.openapi.OpenAPIService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.FilteredTaggableItems;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.daltetra.lambda.model.studioconfig.LambdaService.LambdaServiceListItem;
import com.daltetra.lambda.model.studioconfig.LambdaService.LambdaServiceSummary;
import com.daltetra.lambda.model.studioconfig.LambdaService.LambdaServiceSummary.Package;
import com.daltetra.lambda.model.studioconfig.OpenAPIDoc;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/lambda-services")
public class LambdaServicesController extends DIPInternalControllerBase {

	static {
		// Runs once when the controller class is loaded, before any request reaches a handler.
		DKUtils.forceInit(DSSLambdaEndpointConfig.class);
	}
	
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private TaggableObjectsService taggableObjectsService;
	@Autowired
	private ProjectsService projectsService;
	@Autowired
	private UIAuthService authService;
	@Autowired
	private DevserverService lambdaDevServerService;
	@Autowired
	private APIDesignerTestQueriesService devtoolsService;
	/**
	 * Store for Lambda service configs; every create, read, save and delete of a service goes
	 * through it.
	 */
	@Autowired
	private LambdaServicesCRUDService crudService;
	@Autowired
	private PretrainedModelsService pretrainedModelsService;
	@Autowired
	private PackagesMgmtServiceImpl packagesMgmtService;
	@Autowired
	private PackagesService packagesService;
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private SavedModelsDAO savedModelsDAO;
	@Autowired
	private TimelinesService timelinesService;
	@Autowired
	private InterestsService interestsService;
	@Autowired
	private RecipesDAO recipesDAO;
	@Autowired
	private OpenAPIService openAPIService;
	@Autowired
	private ConnectionsService connectionsService;
	/**
	 * Used only by getSummary, to decrypt auth realm keys before the service is returned.
	 */
	@Autowired
	private PasswordEncryptionService passwordEncryptionService;
	@Autowired
	private VariablesService variablesService;
	
	/**
	 * Shared by all handlers; messages go under the dku.lambda.controller logger name.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.controller");
	
	@AuditedCall({ "msgType",  "lambda-get", "projectKey", "${projectKey}", "serviceId", "${id}" })
	@RequestMapping(value = "/get-summary")
	public void getSummary(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String id) throws Exception {
		// The summary is filled in two phases: the config and packages inside the read
		// transaction, then the timeline and interest after it closes.
		LambdaServiceSummary summary = new LambdaServiceSummary();
		// Declared outside the try block so the interest lookup can still use the user after the
		// transaction ends.
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			LambdaService service = crudService.getMandatory(projectKey, id);
			// Auth realms are optional here; when present, their keys are decrypted so the summary
			// returns them readable.
			if (service.authRealm != null) {
				service.authRealm.decryptKeysIfEncrypted(passwordEncryptionService);
			}
			summary.object = service;
			// getSummaryPackages checks READ_CONF again and fails if any package folder lacks its
			// archive, which fails the whole summary.
			summary.packages = getSummaryPackages(req, projectKey, id);
		}
		// Runs outside the transaction and reads from summary.object, which was set above.
		summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
		summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);
		writeJSON(resp, summary);
	}

	@AuditedCall({ "msgType",  "lambda-list", "projectKey", "${projectKey}" })
	@RequestMapping(value = "/list")
	public void listServices(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// Returns the full service configs, unlike list-heads, which returns list items
			// enriched with tag and interest info.
			writeJSON(resp, crudService.list(projectKey));
		}
	}

	@AuditedCall({ "msgType",  "lambda-list", "projectKey", "${projectKey}" })
	@RequestMapping(value = "/list-heads")
	public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
		FilteredTaggableItems<LambdaServiceListItem> heads = new FilteredTaggableItems<>();
		AuthCtx user;
		try (Transaction t = transactionService.beginRead()) {
			user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// Each service becomes a list item whose edition info is copied from its tags before
			// it is collected.
			for (LambdaService service: crudService.list(projectKey)) {
				LambdaServiceListItem listItem = new LambdaServiceListItem(service);
				taggableObjectsService.setEditionInfoFromTags(service, listItem);
				heads.items.add(listItem);
			}
			
		}
		// Interest enrichment runs after the transaction closes, on the DSS user linked to the
		// auth context.
		interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);
		writeJSON(resp, heads);
	}

	@AuditedCall({ "msgType",  "lambda-save", "projectKey", "${projectKey}", "serviceId", "${id}" })
	@RequestMapping(value = "/save")
	public void saveService(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String service) throws Exception {
		// The whole service is parsed from the request and saved as sent; the stored copy is
		// replaced, not merged.
		LambdaService serviceObj = JSON.parse(service, LambdaService.class);
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// Query API keys left blank by the client get a generated secret plus creation time
			// and creator; keys that already have a value are kept unchanged.
			for (QueryAPIKey qak: serviceObj.authRealm.queryKeys) {
				if (StringUtils.isBlank(qak.key)) {
					qak.key = SecretKeyGenerator.generate(32);
					qak.createdOn = System.currentTimeMillis();
					qak.createdBy = t.getUser().getIdentifier();
				}
			}
			// The automated OpenAPI docs are refreshed on the parsed object before saving, so the
			// persisted config and the returned JSON include them.
			openAPIService.updateServiceEndpointsAutomatedOpenAPIDoc(req, projectKey, serviceObj);
			crudService.save(serviceObj);
			t.commit("Updated Lambda service config");
		}
		// Returned after the commit, so the client sees any generated keys and the refreshed docs.
		writeJSON(resp, serviceObj);
	}

	@AuditedCall({ "msgType",  "lambda-save", "projectKey", "${projectKey}", "serviceId", "${id}" })
	@RequestMapping(value = "/add-endpoint")
	public void addEndpoint(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String endpoint,
			@RequestParam String createService) throws Exception {
		// The endpoint is parsed once and then enriched with a default OpenAPI doc before it is
		// added to the service.
		DSSLambdaEndpointConfig endpointObj = JSON.parse(endpoint, DSSLambdaEndpointConfig.class);
		SavedModel sm;
		// auto add open API doc
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// The saved model may be null; it is looked up in a read transaction that closes
			// before the write transaction opens.
			sm = openAPIService.getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(req, projectKey, endpointObj);
		}
		openAPIService.addDefaultOpenAPIDocToEndpoint(endpointObj, sm);
		LambdaService service;
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			// Only the exact string "true" requests service creation; "True", "1" or an empty
			// value all mean false.
			boolean serviceCreation = "true".equals(createService);
			// The enriched endpoint is added inside the write transaction, and the service
			// returned by the CRUD service is sent back.
			service = crudService.addEndpoint(projectKey, serviceId, endpointObj, serviceCreation);
			t.commit("Updated Lambda service config: added an endpoint");
		}
		writeJSON(resp, service);
	}

	@AuditedCall({ "msgType", "add-endpoint-from-recipe", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "{recipeName}", "recipeName" })
	@RequestMapping(value = "/add-endpoint-from-recipe")
	public void addEndpointFromRecipe(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String endpointId,
			@RequestParam String recipeName,
			@RequestParam String createService) throws Exception {
		LambdaService service;
		// Unlike add-endpoint, everything here happens in one write transaction, including the
		// permission check and the recipe reads.
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			boolean serviceCreation = "true".equals(createService);
			SerializedRecipe recipe	= recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
			// The recipe payload may be null; it is passed on as-is to build the endpoint config.
			String recipeScript = recipesDAO.getPayloadOrNull(projectKey, recipeName);
			DSSLambdaEndpointConfig config = crudService.getEndpointConfigFromRecipe(authCtx, endpointId, recipe, recipeScript);
			// auto add open API doc
			openAPIService.addDefaultOpenAPIDocToEndpoint(config, openAPIService.getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(req, projectKey, config));
			service = crudService.addEndpoint(projectKey, serviceId, config, serviceCreation);
			t.commit("Updated Lambda service config: added an endpoint");
		}
		writeJSON(resp, service);		
	}

	@ResponseBody
	@AuditedCall({ "msgType", "llm-mesh-llms-list-for-endpoint", "projectKey", "${projectKey}", "purpose", "${purpose}" })
    @RequestMapping("/list-available-llms")
    public ModelsList listAvailableLLMs(HttpServletRequest req,
    		@RequestParam String projectKey,
    		@RequestParam String purpose) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// The purpose string must exactly match an LLMUsagePurpose constant name, case
			// included, or valueOf throws IllegalArgumentException.
			return pretrainedModelsService.listAvailableConnectionLLMs(authCtx, LLMUsagePurpose.valueOf(purpose));
		}
    }

	@AuditedCall({ "msgType",  "lambda-delete", "projectKey", "${projectKey}", "serviceId", "${id}" })
	@RequestMapping(value = "/delete")
	public void deleteService(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String id) throws Exception {
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// Nothing is written back to the response; success is signalled only by the request
			// completing without an exception.
			crudService.delete(projectKey, id);
			t.commit("Deleted Lambda service");
		}
	}

	@RequestMapping(value = "/delete-multi")
	public void deleteServiceMulti(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String requests, @RequestParam String contextProjectKey) throws Exception {
		// Requests are parsed into a set, so duplicate entries in the JSON collapse into one.
		Set<TaggableObjectsDeletionService.DeletionRequestItem> refs = JSON.parse(requests, new TypeToken<HashSet<TaggableObjectsDeletionService.DeletionRequestItem>>() {});
		
		Set<TaggableObjectsDeletionService.DeletionRequestItem> toDelete = new HashSet<>();
		AuthCtx authCtx = null;
		Map<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObject> tObjects = new HashMap<>(refs.size());
		
		try (Transaction t = transactionService.beginRead()) {
			
			authCtx = authService.getMandatoryUser(req);
			
			for (TaggableObjectsDeletionService.DeletionRequestItem dr : refs) {
				// An item is foreign if its id contains a dot or its project differs from
				// contextProjectKey; for example id "P2.svc" or projectKey "P2" under context
				// "P1". Foreign items are skipped silently and do not appear in the result.
				boolean isForeign = dr.id.contains(".") || (contextProjectKey != null && ! contextProjectKey.equals(dr.projectKey));
				
				if (! isForeign) {
					toDelete.add(dr);
					
					// All permission checks and lookups run before anything is deleted, so one
					// failure here aborts the whole request with nothing removed.
					failIfCannotDelete(dr, authCtx);
					tObjects.put(dr, getTaggableObjectAndCheckPerm(dr, authCtx));
				}
			}
		}
		
		DeletionResult result = new DeletionResult();
		// Each deletion gets its own write transaction as the same user, so one failure does not
		// roll back the deletions already committed.
		for (TaggableObjectsDeletionService.DeletionRequestItem dr : toDelete) {
			try {
				TaggableObject to = tObjects.get(dr);
				try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
					crudService.delete(to.getProjectKey(), to.getId());
					t.commit("Deleted " + to.getTaggableType().toHumanReadableString()  + " " + to.getFullId());
				}
			} catch (Exception e) {
				// A failed deletion is logged and turned into a warning in the result, and the
				// loop moves on to the next item.
				logger.error("Failed to delete item ", e);
				result.withWarningV(APIServiceCodes.ERR_ENDPOINT_INVALID_CONFIG, "Failed to delete item: %s", ExceptionUtils.getMessageWithCauses(e));
			}
		}
		
		writeJSON(resp, result);		
	}
	
	@AuditedCall({ "msgType",  "lambda-create", "projectKey", "${projectKey}", "serviceId", "${id}" })
	@RequestMapping(value = "/create")
	public void createNewService(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String id) throws Exception {
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// The new config is written to the response inside the write transaction, before the
			// commit.
			LambdaService config = crudService.create(projectKey, id);
			writeJSON(resp, config);
			t.commit("Created new Lambda service");
		}
	}
	
	@AuditedCall({ "msgType",  "lambda-generate-endpoint-open-api", "projectKey", "${projectKey}", "endpoint", "${endpoint}", "enabled", "${enabled}", "isManual", "${isManual}" })
	@RequestMapping(value = "/generate-endpoint-open-api")
	public void generateEndpointOpenAPI(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String endpoint,
			@RequestParam(defaultValue = "true") boolean enabled,
			@RequestParam(defaultValue = "true") boolean isManual) throws Exception {
		DSSLambdaEndpointConfig endpointObj = JSON.parse(endpoint, DSSLambdaEndpointConfig.class);
		SavedModel savedModel = null;
		// Manual docs need no saved model, so the store is only read when isManual is false; both
		// flags default to true when absent.
		if (!isManual) {
			try (Transaction t = transactionService.beginRead()) {
				savedModel = openAPIService.getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(req, projectKey, endpointObj);
			}
		}
		// Only generates the doc and returns it; nothing is saved to the service config here.
		OpenAPIDoc openAPI = openAPIService.generateEndpointOpenAPIDoc(endpointObj, savedModel, enabled, isManual);
		logger.infoV("Generate OpenAPI doc for endpoint %s", endpointObj.id);
		writeJSON(resp, openAPI);
	}

	@AuditedCall({ "msgType",  "lambda-start-prepare", "projectKey", "${projectKey}", "serviceId", "${serviceId}" })
	@RequestMapping(value = "/packages/start-prepare")
	public void startPreparePackage(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String packageId,
			@RequestParam(required = false) @Nullable String releaseNotes
	) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			AuthCtx liu = authService.getMandatoryUser(req);
			LambdaService config = crudService.getMandatory(projectKey, serviceId);
			// Non-blank release notes are expanded with the project variables, unresolved
			// references left in place, then trimmed. They are set on the loaded config for this
			// package only; this handler never saves the config.
			if (StringUtils.isNotBlank(releaseNotes)) {
				VariablesContext context = variablesService.getContext(projectKey);
				config.releaseNotes = context.expandAllowUnresolved(releaseNotes).trim();
			}
			// The package folder is created before generation starts, so it exists by the time
			// startGeneratingPackage uses it.
			File destDir = packagesService.mkdir(projectKey, serviceId, packageId);
			FutureResponse<InfoMessages> fr = packagesMgmtService.startGeneratingPackage(destDir, projectKey, config, liu, false);
			logger.info("Writing into " + destDir);
			// The response is the FutureResponse returned by startGeneratingPackage, written while
			// the read transaction is still open.
			writeJSON(resp, fr);
		}
	}

	@AuditedCall({ "msgType",  "lambda-get-sample-queries", "projectKey", "${projectKey}", "queriesName", "${queriesName}", "dataset",  "${datasetName}" })
	@RequestMapping("/get-sample-queries")
	public void getSampleQueryFromDataset(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam @Nullable Set<String> queriesName,
			@RequestParam String datasetName,
			@RequestParam int batchSize,
			@RequestParam String method,
	        @RequestParam(required = false) String modelRef) throws Exception {
		SavedModel savedModel = null;
		AuthCtx u;
		SerializedDataset serializedDataset;
		try (Transaction t = transactionService.beginRead()) {
			u = authService.getMandatoryUser(req);
			// The dataset is named by smart name and may live in another project; access is
			// checked with the dashboard read rule, not READ_CONF.
			projectsService.failIfNoDashboardReadPermission(u, SmartObjectRef.fromSmartName(TaggableType.DATASET, datasetName), projectKey);
			serializedDataset = datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.resolveSmart(projectKey, datasetName));
            // The model reference is optional. When given, READ_CONF is checked on the model's own
            // project, and the model may still be null if it is not found.
            if (StringUtils.isNotBlank(modelRef)) {
                AnyLoc modelLoc = AnyLoc.resolveSmart(projectKey, modelRef);
                projectsService.checkPerm(req, modelLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                savedModel = savedModelsDAO.getOrNullUnsafe(modelLoc);
            }
		}
		// Sample query generation runs after the transaction closes, on the dataset and model
		// already loaded.
		writeJSON(resp, devtoolsService.getSampleQueriesFromDataset(serializedDataset, u, batchSize, method, savedModel, queriesName));
	}

	@AuditedCall({ "msgType",  "lambda-play-test-queries", "projectKey", "${projectKey}", "serviceId", "${serviceId}" })
	@RequestMapping("/play-test-queries")
	public void playTestQueries(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String endpointId,
			@RequestParam String queries,
			@RequestParam String testType) throws Exception {
		// Queries are parsed before any permission check, so malformed JSON fails the request
		// before the store is touched.
		List<TestQuery> queriesObj = JSON.parse(queries, new TypeToken<List<TestQuery>>() {});
		AuthCtx user;
		LambdaService apiService;
		try(Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			user = authService.getMandatoryUser(req);
			apiService = crudService.getMandatoryUnsafe(projectKey, serviceId);
		}
		// The test type is upper-cased and dashes become underscores: "foo-bar" turns into
		// FOO_BAR. A result that names no LambdaTestType constant throws IllegalArgumentException.
		LambdaTestType type = LambdaTestType.valueOf(testType.toUpperCase().replace('-', '_'));
		// May be null, and it is passed on as-is to the test run.
		String apiKey = apiService.getAPIKeyOrNull();
		writeJSON(resp, devtoolsService.playTestQueries_NT(serviceId, endpointId, queriesObj, type, apiKey, user, projectKey));
	}	
	
	@AuditedCall({ "msgType",  "lambda-deploy-to-dev", "projectKey", "${projectKey}", "serviceId", "${id}" })
	@RequestMapping("/deploy-to-dev")
	public void deployHeadToDev(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String id) throws Exception {
		AuthCtx liu;
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			liu = authService.getMandatoryUser(req);
		}
		logger.info("Starting Lambda service deployment to dev");
		// Deployment runs outside any transaction; only the permission check and the user lookup
		// need one.
		writeJSON(resp, lambdaDevServerService.deployService_NT(projectKey, id, liu));
	}

	@AuditedCall({ "msgType",  "lambda-get-packages", "projectKey", "${projectKey}", "serviceId", "${serviceId}" })
	@RequestMapping("/packages")
	public void getPackages(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			// Runs inside a read transaction because getSummaryPackages reads the store and checks
			// READ_CONF itself.
			List<Package> packages = getSummaryPackages(req, projectKey, serviceId);
			writeJSON(resp, packages);
		}
	}

	@Nonnull
	private List<Package> getSummaryPackages(HttpServletRequest req, String projectKey, String serviceId) throws DKUSecurityException, IOException {
		// Checked here as well as by callers, so every path that lists packages requires
		// READ_CONF.
		projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		List<File> generations = packagesService.list(projectKey, serviceId);
		// Newest first: sorted by folder last-modified time, descending.
		generations.sort(Comparator.comparing(File::lastModified).reversed());

		List<Package> acc = new ArrayList<>();

		for (File serviceGenFolder : generations) {
			// Throws if any folder has no package.zip, so one broken folder fails the whole list
			// instead of being skipped.
			Package packageDetails = getPackageDetails(serviceGenFolder);
			acc.add(packageDetails);
		}
		return acc;
	}

	@Nonnull
	private Package getPackageDetails(File serviceGenFolder) throws IOException {
		File configFile = new File(serviceGenFolder, "config.json");
		// config.json is optional; without it the package's config is null.
		LambdaServiceConfig config = configFile.exists() ? JSON.parseFile(configFile, LambdaServiceConfig.class) : null;
		File packageArchive = new File(serviceGenFolder, "package.zip");
		// The archive is required, unlike config.json and tag.json.
		if (!packageArchive.exists()) {
			throw new FileNotFoundException("Package archive does not exist: " + packageArchive.getAbsolutePath());
		}

		// Read from inside the zip. A missing tag.json only logs a warning and leaves the tag null
		// in the result.
		LambdaServiceGenTag tagInfo = ZipUtils.readFileContentJSON(packageArchive, "tag.json", LambdaServiceGenTag.class );
		if (tagInfo == null) {
			logger.warnV("Package '%s' doesn't contain a tag.json file", packageArchive.getAbsolutePath());
		}

		// The package id shown to clients is the folder name, and its date is the folder's
		// last-modified time.
		return new Package(serviceGenFolder.getName(), serviceGenFolder.lastModified(), config, tagInfo);
	}

	@AuditedCall({ "msgType",  "lambda-get-package-summary", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}" })
	@RequestMapping("/package/get-summary")
	public void getSummary(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String packageId) throws Exception {
		// The transaction covers only the permission check; the package files are read after it
		// closes.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		}
		File f = packagesService.get(projectKey, serviceId, packageId);
		Package packageDetails = getPackageDetails(f);
		writeJSON(resp, packageDetails);
	}

	@AuditedCall({ "msgType",  "lambda-delete-package", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}" })
	@RequestMapping("/package/delete")
	public void deletePackage(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String packageId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// Package deletion runs under a read transaction, since packages are folders and not
			// stored configs.
			packagesService.delete(projectKey, serviceId, packageId);
		}
	}

	@AuditedCall({ "msgType",  "lambda-download-package", "projectKey", "${projectKey}", "serviceId", "${id}", "packageId", "${packageId}" })
	@RequestMapping("/package/download")
	public void downloadPackage(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String packageId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			// Uses the NoXSRF user lookup, unlike the other handlers. Downloading still requires
			// WRITE_CONF, not READ_CONF.
			AuthCtx user = authService.getMandatoryUserNoXSRF(req);
			projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			File dir = packagesService.get(projectKey, serviceId, packageId);

			File zip = new File(dir, "package.zip");
			if (!zip.exists()) {
				throw new FileNotFoundException("Package archive does not exist " + zip.getAbsolutePath());
			}

			// Headers are set before any body bytes are written. The file name joins the service
			// and package ids, for example svc with v3 gives "svc_v3.zip".
			resp.setHeader("Content-Length", zip.length() + "");
			resp.setContentType("application/zip");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + serviceId + "_" + packageId + ".zip\"");
			try (FileInputStream fis = new FileInputStream(zip)) {
				// copyLarge streams the archive to the response in chunks instead of loading it
				// into memory.
				IOUtils.copyLarge(fis, resp.getOutputStream());
			}
		}
	}

	@AuditedCall({ "msgType",  "lambda-publish-to-api-deployer", "projectKey", "${projectKey}", "serviceId", "${id}", "packageId", "${packageId}" })
	@RequestMapping(value = "/package/publish-to-api-deployer", method = RequestMethod.POST)
	public void publishPackageToAPIDeployer(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String serviceId,
			@RequestParam String packageId,
			@RequestParam("publishedServiceId") String publishedServiceId) throws Exception {

		AuthCtx user;

		try (Transaction t = transactionService.beginRead()) {
			user = authService.getMandatoryUser(req);
			projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}

		// Publishing runs after the transaction closes, so only the permission check holds it.
		packagesService.publish_NT(user, projectKey, serviceId, packageId, publishedServiceId);
	}

	private void failIfCannotDelete(TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
		// The id is resolved as a smart name against the ref's project, and WRITE_CONF is checked
		// on the project the resolved location reports.
		AnyLoc loc = AnyLoc.resolveSmart(ref.projectKey, ref.id);
		projectsService.checkPerm(authCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
	}

	private TaggableObject getTaggableObjectAndCheckPerm(TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
		// Loads the service at the resolved location with getMandatoryUnsafe, so a missing service
		// throws. In delete-multi, failIfCannotDelete always runs just before this.
		AnyLoc loc = ref.getLoc().resolved();
		return crudService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());	
	}
}
