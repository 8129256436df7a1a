/*
 * Exposes HTTP endpoints under /api/lambda-services for API services of a project: reading,
 * listing, creating, saving and deleting their configs, adding endpoints, building, listing,
 * downloading, deleting and publishing packages, sampling queries from a dataset, running test
 * queries and deploying to the dev server. Most handlers follow one pattern: open a transaction,
 * resolve the user and check a project privilege inside it, call an injected service, then write
 * the result as JSON. Write handlers open a read-write transaction and commit it with a message.
 * Calls whose names end in _NT, along with timeline, interest and enrichment lookups and sample
 * query generation, run after the read transaction has closed, using values captured inside it.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.lambda.mgmt.devserver.APIDesignerTestQueriesService;
import com.daltetra.dip.lambda.mgmt.devserver.DevserverService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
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
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Handlers return void and write any body directly to the servlet response; delete, package delete
 * and publish write none.
 */
@Controller
@RequestMapping(value = "/api/lambda-services")
public class LambdaServicesController extends DIPInternalControllerBase {

    /**
     * Collaborators injected by Spring; apart from these and the static logger the controller
     * holds no state, so handlers share nothing across requests.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private MetaAuthService metaAuthService;
    @Autowired
    private DevserverService devserverManager;
    @Autowired
    private APIDesignerTestQueriesService devtoolsService;
    @Autowired
    private LambdaServicesCRUDService crudService;
    /**
     * Injected as the concrete class and used only to start package generation, while
     * packagesService creates, lists, gets, deletes and publishes package directories.
     */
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

    private static DKULogger logger;

    static {
        // Forces initialisation of DSSLambdaEndpointConfig when the controller class loads, before
        // the logger is created and before any request is handled.
        DKUtils.forceInit(DSSLambdaEndpointConfig.class);
        logger = DKULogger.getLogger("dku.lambda.controller");
    }

    @AuditedCall({"msgType", "lambda-get", "projectKey", "${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam final String projectKey,
                           @RequestParam final String id) throws Exception {
        // The summary is built in two phases: the service object is loaded inside the read
        // transaction after a READ_CONF check, then the timeline (range arguments 0 and 100) and
        // the caller's interest are added once the transaction has closed.
        LambdaService.LambdaServiceSummary summary = new LambdaService.LambdaServiceSummary();
        // Declared outside the try so the user resolved inside the transaction is still in scope
        // for the interest lookup afterwards.
        final AuthCtx authCtx;
        try(final Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Loaded only after the project privilege check on the line above.
            summary.object = crudService.getMandatoryUnsafe(projectKey, id);
        }
        summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);
        writeJSON(resp, summary);
    }

    @AuditedCall({"msgType", "lambda-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/list")
    public void listServices(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam final String projectKey) throws Exception {
        // Writes the full service objects as returned by the CRUD service, whereas list-heads
        // wraps each one in a lighter list item.
        try(final Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, crudService.list(projectKey));
        }
    }

    @AuditedCall({"msgType", "lambda-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam final String projectKey) throws Exception {
        // Collects one list item per service, with edition info copied from its tags, in the order
        // the CRUD service returns them.
        final TaggableObjectsService.FilteredTaggableItems<LambdaService.LambdaServiceListItem> heads = new TaggableObjectsService.FilteredTaggableItems<>();
        final AuthCtx user;
        try(final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);

            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<LambdaService> list = crudService.list(projectKey);

            for(LambdaService o : list) {
                LambdaService.LambdaServiceListItem item = new LambdaService.LambdaServiceListItem(o);
                taggableObjectsService.setEditionInfoFromTags(o, item);
                heads.items.add(item);
            }
        }
        // Runs after the read transaction closes, using the DSS user associated with the auth
        // context resolved inside it.
        interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);
        writeJSON(resp, heads);
    }

    @AuditedCall({"msgType", "lambda-save", "projectKey", "${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/save")
    public void saveService(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam final String projectKey,
                          @RequestParam final String service) throws Exception {
        // The whole config arrives as one JSON string parameter and is parsed before any
        // transaction or permission check, so a malformed body fails here.
        final LambdaService serviceObj = JSON.parse(service, LambdaService.class);
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Rejects a config whose own project key differs from the project the caller was
            // checked against, so WRITE_CONF on one project cannot be used to save into another.
            if (!projectKey.equals(serviceObj.getProjectKey())) {
                throw new IllegalArgumentException("Service does not belong to project " + projectKey);
            }
            // Generate a key for each query API key that has none yet
            for (QueryAPIKey queryAPIKey : serviceObj.authRealm.queryKeys) {
                if (StringUtils.isBlank(queryAPIKey.key)) {
                    // A new key is generated with length argument 32 and stamped with the current
                    // time in milliseconds and the identifier of the transaction's user; keys that
                    // are already non-blank are left unchanged.
                    queryAPIKey.key = SecretKeyGenerator.generate(32);
                    queryAPIKey.createdOn = System.currentTimeMillis();
                    queryAPIKey.createdBy = t.getUser().getIdentifier();
                }
            }

            crudService.save(serviceObj);

            t.commit("Updated Lambda service config");
        }
        // Echoes the object written above, including any keys generated in the loop, so the client
        // receives them.
        writeJSON(resp, serviceObj);
    }

    @AuditedCall({"msgType", "lambda-save", "projectKey", "${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/add-endpoint")
    public void addEndpoint(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam final String projectKey,
                            @RequestParam final String serviceId,
                            @RequestParam final String endpoint,
                            @RequestParam final String createService) throws Exception {
        // Parsed before the transaction opens; invalid JSON fails before any permission check.
        final DSSLambdaEndpointConfig endpointObj = JSON.parse(endpoint, DSSLambdaEndpointConfig.class);
        LambdaService service;
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Only the exact string "true" turns service creation on; any other value, including
            // "TRUE" or "1", passes false.
            boolean serviceCreation = "true".equals(createService);
            service = crudService.addEndpoint(projectKey, serviceId, endpointObj, serviceCreation);

            t.commit("Updated Lambda service config: added an endpoint");
        }
        // Writes the service object returned by the CRUD service, after the commit.
        writeJSON(resp, service);
    }

    @AuditedCall({"msgType", "lambda-delete", "projectKey", "${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/delete")
    public void deleteService(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam final String projectKey,
                              @RequestParam final String id) throws Exception {
        // Deletes a single service under a WRITE_CONF check and writes no response body.
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            crudService.delete(projectKey, id);
            t.commit("Deleted Lambda service");
        }
    }

    @RequestMapping(value = "/delete-multi")
    public void deleteServiceMulti(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam final String requests,
                                   @RequestParam final String contextProjectKey) throws Exception {
        // Requests arrive as a JSON array parsed into a HashSet of deletion items.
        final Set<TaggableObjectsDeletionService.DeletionRequestItem> refs = JSON.parse(requests, new TypeToken<HashSet<TaggableObjectsDeletionService.DeletionRequestItem>>(){});

        Set<TaggableObjectsDeletionService.DeletionRequestItem> toDelete = new HashSet<>();
        AuthCtx authCtx = null;

        // Holds the object loaded for each kept item, so the delete loop below needs no read
        // transaction.
        Map<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObjectsService.TaggableObject> tObjects = new HashMap<>(refs.size());
        try (final Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            for (TaggableObjectsDeletionService.DeletionRequestItem dr : refs) {
                // An item is foreign when its id contains a dot or, when a context project is
                // given, its project key differs from it; foreign items are skipped and not
                // reported. Example: with context project P, items {projectKey: Q, id: x} and
                // {projectKey: P, id: Q.x} are both skipped, while {projectKey: P, id: x} is kept.
                boolean isForeign = dr.id.contains(".") || (contextProjectKey != null && !contextProjectKey.equals(dr.projectKey));
                if (!isForeign) {
                    toDelete.add(dr);
                    // Every kept item is checked inside the read transaction before any deletion
                    // starts; if a check throws, the request ends before the delete loop and
                    // nothing is deleted.
                    failIfCannotDelete(dr, authCtx);
                    tObjects.put(dr, getTaggableObjectAndCheckPerm(dr, authCtx));
                }
            }
        }

        final TaggableObjectsDeletionService.DeletionResult result = new TaggableObjectsDeletionService.DeletionResult();
        // Each deletion gets its own write transaction as the user resolved earlier; a failure is
        // logged, added to the result as a warning with the exception message and its causes, and
        // the loop goes on with the remaining items.
        for (TaggableObjectsDeletionService.DeletionRequestItem dr : toDelete) {
            try {
                TaggableObjectsService.TaggableObject to = tObjects.get(dr);
                try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    crudService.delete(to.getProjectKey(), to.getId());
                    t.commit("Deleted " + to.getTaggableType().toHumanReadableString() + " " + to.getFullId());
                }
            } catch (Exception e) {
                logger.error("Failed to delete item ", e);
                result.withWarningV(APIServiceCodes.ERR_ENDPOINT_INVALID_CONFIG, "Failed to delete item: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // Written whether or not some deletions failed; failures appear only as warnings in the
        // result.
        writeJSON(resp, result);
    }

    /**
     * Resolves the reference's id against its project key and requires WRITE_CONF on the project
     * of the resolved location rather than on ref.projectKey directly.
     */
    private void failIfCannotDelete(TaggableObjectsService.TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
        final AnyLoc loc = AnyLoc.resolveSmart(ref.projectKey, ref.id);
        projectsService.checkPerm(authCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    /**
     * Resolves the reference's location and loads the service at the resolved project key and id.
     */
    private TaggableObjectsService.TaggableObject getTaggableObjectAndCheckPerm(TaggableObjectsService.TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
        final AnyLoc loc = ref.getLoc().resolved();
        return crudService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
    }

    @AuditedCall({"msgType", "lambda-create", "projectKey", "${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/create")
    public void createNewService(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam final String projectKey,
                                 @RequestParam final String id) throws Exception {
        // Writes the created config inside the transaction, before the commit.
        try(final RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            LambdaService config = crudService.create(projectKey, id);
            writeJSON(resp, config);
            t.commit("Created new Lambda service");
        }
    }

    @AuditedCall({"msgType", "lambda-start-prepare", "projectKey", "${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/packages/start-prepare")
    public void startPreparePackage(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String serviceId,
                                    @RequestParam String packageId) throws Exception {
        // Creates the directory for the given package id, starts generating the package into it
        // with the caller's identity and false as the final argument, and writes the returned
        // future response instead of waiting for the package.
        try (final Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx liu = authService.getMandatoryUser(req);
            LambdaService config = crudService.getOrNull(projectKey, serviceId);
            File destdir = packagesService.mkdir(projectKey, serviceId, packageId);
            FutureResponse<InfoMessage.InfoMessages> fr = packagesMgmtService.startGeneratingPackage(destdir, projectKey, config, liu, false);
            logger.info("Writing into " + destdir);
            writeJSON(resp, fr);
        }
    }

    @AuditedCall({"msgType", "lambda-get-sample-queries", "projectKey", "${projectKey}", "dataset", "${datasetName}"})
    @RequestMapping(value = "/get-sample-queries")
    public void getSampleQueryFromDataset(HttpServletRequest req,
                                          HttpServletResponse resp,
                                          @RequestParam final String projectKey,
                                          @RequestParam final String datasetName,
                                          @RequestParam final int batchSize,
                                          @RequestParam final String method,
                                          @RequestParam(required = false) final String modelRef) throws Exception {
        final AuthCtx u;
        final SerializedDataset serializedDataset;
        SavedModel savedModel = null;
        // The dataset is checked through a dashboard read permission on its smart name, and the
        // optional model separately requires READ_CONF on the project of its resolved location,
        // which can differ from projectKey.
        try (final Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(u, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.DATASET, datasetName), projectKey);
            serializedDataset = datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.resolveSmart(projectKey, datasetName));

            // A blank or absent modelRef leaves savedModel null, and null is what the sampler then
            // receives.
            if (StringUtils.isNotBlank(modelRef)) {
                AnyLoc modelLoc = AnyLoc.resolveSmart(projectKey, modelRef);
                projectsService.checkPerm(req, modelLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                savedModel = savedModelsDAO.getOrNullUnsafe(modelLoc);
            }
        }
        // Sampling runs after the read transaction has closed, using the dataset and model loaded
        // inside it, the batch size and the method name as given.
        writeJSON(resp, devtoolsService.getSampleQueriesFromDataset(serializedDataset, u, batchSize, method, savedModel));
    }

    @AuditedCall({"msgType", "lambda-play-test-queries", "projectKey", "${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/play-test-queries")
    public void playTestQueries(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam final String projectKey,
                                @RequestParam final String serviceId,
                                @RequestParam final String endpointId,
                                @RequestParam final String queries,
                                @RequestParam final String testType) throws Exception {
        // Queries arrive as a JSON array of TestQuery objects and are parsed before the permission
        // check.
        final List<TestQuery> queriesObj = JSON.parse(queries, new TypeToken<List<TestQuery>>(){});

        final LambdaService apiService;
        try (final Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            apiService = crudService.getMandatoryUnsafe(projectKey, serviceId);
        }
        // The type name is upper-cased before valueOf, so "query" and "QUERY" match the same
        // constant; a name with no matching constant throws IllegalArgumentException after the
        // service has already been loaded.
        final APIDesignerTestQueriesService.LambdaTestType type = APIDesignerTestQueriesService.LambdaTestType.valueOf(testType.toUpperCase());
        // May be null; it is passed on unchanged to the test runner.
        final String apiKey = apiService.getAPIKeyOrNull();
        writeJSON(resp, devtoolsService.playTestQueries_NT(serviceId, endpointId, queriesObj, type, apiKey));
    }

    @AuditedCall({"msgType", "lambda-deploy-to-dev", "projectKey", "${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/deploy-to-dev")
    public void deployHeadToDev(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam final String projectKey,
                               @RequestParam final String id) throws Exception {
        final AuthCtx liu;
        try (final Transaction t = transactionService.beginRead()) {
            // The read transaction covers only the permission check and the user lookup; the
            // deployment runs after it closes and its result is written as JSON.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            liu = authService.getMandatoryUser(req);
        }
        logger.info("Starting Lambda service deployment to dev");
        writeJSON(resp, devserverManager.deployService_NT(projectKey, id, liu));
    }

    @AuditedCall({"msgType", "lambda-get-packages", "projectKey", "${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/packages")
    public void getPackages(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam final String projectKey,
                            @RequestParam final String serviceId) throws Exception {
        try (final Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            List<File> files = packagesService.list(projectKey, serviceId);
            // Sorts oldest first by modification time. Example: packages modified at 200 and 100
            // are listed as 100 then 200; equal times keep the order returned by the packages
            // service.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                }
            });
            // Builds a JSON array of {id, mtime} objects, id being the directory name, with
            // org.json, and writes it as a raw string instead of through writeJSON.
            JSONArray acc = new JSONArray();
            for (File f : files) {
                acc.put(new JSONObject().put("id", f.getName()).put("mtime", f.lastModified()));
            }
            writeJSONString(resp, acc.toString());
        }
    }

    @AuditedCall({"msgType", "lambda-delete-package", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value = "/package/delete")
    public void deletePackage(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String serviceId,
                              @RequestParam String packageId) throws Exception {
        // Deletes the package directory under a WRITE_CONF check and writes no response body.
        try (final Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            packagesService.delete(projectKey, serviceId, packageId);
        }
    }

    @AuditedCall({"msgType", "lambda-download-package", "projectKey", "${projectKey}", "serviceId", "${id}", "packageId", "${packageId}"})
    @RequestMapping(value = "/package/download")
    public void downloadPackage(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String serviceId,
                                @RequestParam String packageId) throws Exception {
        try (final Transaction t = transactionService.beginRead()) {
            // Resolves the user with getMandatoryUserNoXSRF instead of getMandatoryUser as the
            // other handlers do.
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            File dir = packagesService.get(projectKey, serviceId, packageId);
            File zip = new File(dir, "package.zip");
            // A package directory without package.zip ends the request with FileNotFoundException
            // before any header is set.
            if (!zip.exists()) throw new FileNotFoundException("Package archive does not exist " + zip.getAbsolutePath());
            // Headers are set before the body is streamed, as the servlet response cannot change
            // them once output is committed; the file name is serviceId_packageId.zip, for example
            // svc_v1.zip.
            resp.setHeader("Content-Length", "" + zip.length());
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + serviceId + "_" + packageId + ".zip\"");
            try (final FileInputStream fis = new FileInputStream(zip)) {
                // copyLarge copies the archive through a buffer rather than loading it whole, and
                // the stream is closed by the try block.
                IOUtils.copyLarge(fis, resp.getOutputStream());
            }
        }
    }

    @AuditedCall({"msgType", "lambda-publish-to-api-deployer", "projectKey", "${projectKey}", "serviceId", "${id}", "packageId", "${packageId}"})
    @RequestMapping(value = "/package/publish-to-api-deployer", method = RequestMethod.POST)
    public void publishPackageToAPIDeployer(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String projectKey,
                                            @RequestParam String serviceId,
                                            @RequestParam String packageId,
                                            @RequestParam String publishedServiceId) throws Exception {
        AuthCtx user;

        // The read transaction covers only the user lookup and WRITE_CONF check; publishing runs
        // after it closes, with the user resolved inside it, and no body is written.
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        packagesService.publish_NT(user, projectKey, serviceId, packageId, publishedServiceId);
    }
}
