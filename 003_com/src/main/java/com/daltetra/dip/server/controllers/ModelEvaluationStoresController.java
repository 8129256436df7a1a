/*
 * Serves the HTTP endpoints for model evaluation stores: reading one store or its full info,
 * listing a project's stores (optionally with those exposed from other projects), building list
 * items, saving, renaming, getting a summary, and listing, reading or deleting evaluations. Most
 * handlers follow one order: open a transaction from TransactionService, run the permission check,
 * then call the CRUD service's lookups, whose "Unsafe" variants rely on that earlier check. Extra
 * work such as timelines, interests, navigator additions and evaluation listing runs after the
 * read transaction closes. Every response that carries a body is written as JSON through the
 * inherited writeJSON helpers.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring MVC controller; the writeJSON and writeJSONString calls are not declared here and come
 * from DIPInternalControllerBase or its ancestors. Each handler writes to the response itself and
 * returns void.
 */
@Controller
public class ModelEvaluationStoresController extends DIPInternalControllerBase {

    /**
     * Every endpoint opens its transaction here: beginRead for lookups, beginWriteForUI for save
     * and rename, whose changes only persist through t.commit.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    /**
     * Turns the request into an AuthCtx; getMandatoryUser is called inside the transaction, and
     * its result is reused after the transaction ends.
     */
    @Autowired
    private UIAuthService authService;
    /**
     * CRUD service for the stores; the handlers call its Unsafe lookups only after a permission
     * call, as the inline comments note.
     */
    @Autowired
    private ModelEvaluationStoresCRUDService service;
    @Autowired
    private NavigatorService navigatorService;
    @Autowired
    private TimelinesService timelinesService;
    @Autowired
    private InterestsService interestsService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TaggableObjectsService taggableObjectsService;


    /**
     * Returns the bare store. Access uses the dashboard read permission for the ref, not the store
     * read/use check used by get-full-info.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get", "projectKey", "${projectKey}", "mesId", "${smartId}"})
    @RequestMapping("/api/modelevaluationstores/get")
    public void getModelEvaluationStore(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smartId) throws Exception {

        // Parsing the smart name needs no transaction. The project key used for the lookup is then
        // taken from the ref, with projectKey passed as context.
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, smartId);
        ModelEvaluationStore mes;
        try ( Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            // unsafe lookup: access was checked just above
            mes = service.lookupMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
        }

        // Serialised after the try block, so the read transaction is already closed while JSON is
        // written to the client.
        writeJSON(resp, mes);
    }


    /**
     * Access and the main info are gathered under one read transaction. The navigator's addInfo_NT
     * step runs on the result after that transaction is closed.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get-full-info", "projectKey", "${projectKey}", "mesId", "${smartId}"})
    @RequestMapping("/api/modelevaluationstores/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smartId) throws Exception {
      AuthCtx u;
      NavigatorService.ModelEvaluationStoreFullInfo info;
      try (Transaction t = transactionService.beginRead()) {
        u = authService.getMandatoryUser(req);
        // The smart id is resolved against projectKey into a location, and that location is what
        // the access check inspects.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
        projectsService.failIfNoModelEvaluationStoreReadUseAccess(u, loc, projectKey);
        info = navigatorService.getModelEvaluationStoreFullInfo(loc, projectKey, u);
      }

      navigatorService.addInfo_NT(info, u);

      writeJSON(resp, info);
    }

    /**
     * Needs READ_CONF on projectKey. mesFlavors is optional and handed to the service as given,
     * null when the parameter is absent.
     */
    @AuditedCall({"msgType", "modelevaluationstores-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/modelevaluationstores/list")
    public void listModelEvaluationStores(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required = false) List<ModelEvaluationStore.ModelEvaluationStoreFlavor> mesFlavors
    ) throws Exception {
        List<ModelEvaluationStore> list;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            list = service.list(projectKey, mesFlavors);
        }
        writeJSON(resp, list);
    }

    /**
     * Same result as list, plus stores from other projects that are exposed onto projectKey, each
     * checked separately for dashboard read permission.
     */
    @AuditedCall({"msgType", "modelevaluationstores-list-with-accessible", "projectKey", "${projectKey}"})
    @RequestMapping("/api/modelevaluationstores/list-with-accessible")
    public void listModelEvaluationStoresWithAccessible(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                        @RequestParam(required = false) List<ModelEvaluationStore.ModelEvaluationStoreFlavor> mesFlavors) throws Exception {

        List<ModelEvaluationStore> list;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            list = service.list(projectKey, mesFlavors);

            // get model evaluation stores exposed onto this project
            for (DatasetLocUtils.DatasetLoc loc : projectsService.getExposedModelEvaluationStores(projectKey)) {
                // getOrNull lets an exposed entry whose store no longer resolves be skipped
                // instead of failing the listing.
                ModelEvaluationStore model = service.getOrNull(loc.getProjectKey(), loc.getId());
                if (model != null) {
                    SmartObjectRef ref = SmartObjectRef.fromResolved(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, loc.getProjectKey(), loc.getId(), loc.getProjectKey());
                    // The check runs for each exposed store before it is added, with the store's
                    // own project given as the resolved owner.
                    projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
                    list.add(model);
                }
            }
        }

        writeJSON(resp, list);
    }

    /**
     * Builds lightweight list items, each with edition info taken from tags and an evaluation
     * count. Per-user interest data is added after the transaction.
     */
    @AuditedCall({"msgType", "modelevaluationstores-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping("/api/modelevaluationstores/list-heads")
    public void listModelEvaluationStoresHeads(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required = false) List<ModelEvaluationStore.ModelEvaluationStoreFlavor> mesFlavors
    ) throws Exception {
        List<ModelEvaluationStore.ModelEvaluationStoreListItem> heads = new ArrayList<>();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<ModelEvaluationStore> list = service.list(projectKey, mesFlavors);
            for (ModelEvaluationStore mes : list) {
                ModelEvaluationStore.ModelEvaluationStoreListItem item = new ModelEvaluationStore.ModelEvaluationStoreListItem(mes);
                taggableObjectsService.setEditionInfoFromTags(mes, item);
                // The count is the size of the store's run id list; for example, a store with
                // three run ids gets evaluationCount 3.
                item.evaluationCount = service.listRunIds(mes).size();
                heads.add(item);
            }
        }

        // Runs outside the transaction, using the user captured inside it.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);

        writeJSON(resp, heads);
    }

    /**
     * data is the whole store as JSON. saveInfo is optional and decides whether the save covers
     * only summary fields.
     */
    @AuditInline
    @RequestMapping(value="/api/modelevaluationstores/save", method = RequestMethod.POST)
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam(required=false) String saveInfo) throws Exception {
        // Both parses happen before the try, so a malformed body throws without a failure audit
        // event, and mes is never null in the catch block.
        ModelEvaluationStore mes = JSON.parse(data, ModelEvaluationStore.class);
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The privilege is checked against the project key in the posted body, so the payload
            // itself names the project being written.
            projectsService.checkPerm(req, mes.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            service.save(mes, false, si.summaryOnly);

            // Summary-only saves commit with an explicit 60000L argument and the
            // IF_NOT_ALL_EXPLICIT git commit policy. Full saves use the plain commit.
            if (si.summaryOnly) {
                t.commit("Updated summary for model evaluation store " + mes.projectKey + "." + mes.name + " (id: " + mes.id + ")", 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else {
                t.commit("Saved model evaluation store " + mes.projectKey + "." + mes.name + " (id: " + mes.id + ")");
            }

            // Emitted after the commit succeeded and before the transaction closes.
            auditTrailService.generic("modelevaluationstore-save")
                    .with("projectKey", mes.projectKey)
                    .with("mesId", mes.id)
                    .emit();
        } catch (Exception e) {
            // Records the failed save with the same keys as the success event, then rethrows so
            // the caller still sees the error.
            auditTrailService.failure("modelevaluationstore-save", e)
                    .with("projectKey", mes.projectKey)
                    .with("mesId", mes.id)
                    .emit();
            throw e;
        }
        // A successful save answers with an empty JSON object.
        writeJSONString(resp, "{}");
    }


    /**
     * Takes a plain store id, not a smart id, and needs WRITE_CONF. It writes no response body.
     */
    @AuditedCall({"msgType", "modelevaluationstores-rename", "projectKey", "${projectKey}", "mesId", "${mesId}", "newName", "${newName}"})
    @RequestMapping(value = "/api/modelevaluationstores/rename", method = RequestMethod.POST)
    public void rename(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String mesId, @RequestParam String newName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            service.rename(projectKey, mesId, newName);
            t.commit("Renamed model evaluation store to " + newName +  " (id: " + mesId + ")");
        }
    }

    /**
     * Returns the store with its timeline and the user's interest state.
     */
    @AuditedCall({"msgType", "modelevaluationstores-get-summary", "projectKey", "${projectKey}", "mesId", "${id}"})
    @RequestMapping("/api/modelevaluationstores/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {

        TaggableObjectsService.TaggableObjectSummary summ = new TaggableObjectsService.TaggableObjectSummary();

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The store is loaded before the access check because the check needs its location
            // from getLoc. It is only kept in summ once the check has passed.
            ModelEvaluationStore mes = service.getMandatoryUnsafe(projectKey, id);
            projectsService.failIfNoModelEvaluationStoreReadUseAccess(authCtx, mes.getLoc(), projectKey);
            summ.object = mes;
        }

        // Both enrichments use the store captured inside the transaction but run after it closes;
        // the timeline is keyed by the store's creation and version tags.
        summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(), projectKey, id, summ.object.creationTag, summ.object.versionTag, 0, 100);
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, id);
        writeJSON(resp, summ);
    }

    /**
     * Response of list-evaluations. infoMessages starts empty and is handed to listEvaluations,
     * which can add messages to it along with the headers.
     */
    @UIModel
    public static class ModelEvaluationStoreEvaluationHeaders {
        public ModelEvaluationStore modelEvaluationStore;
        public List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> evaluationHeaders = Lists.newArrayList();
        public InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
    }

    /**
     * Response of get-evaluation-details, pairing the store with one evaluation's details.
     */
    public static class ModelEvaluationStoreEvaluationDetails {
        public ModelEvaluationStore modelEvaluationStore;
        public ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails evaluationDetails;
    }

    /**
     * Cap on the number of evaluations listed when the property below is not set.
     */
    public static final int DEFAULT_MAX_EVALUATION_LIST_LENGTH = 1000;
    /**
     * Property name read by listModelEvaluations to override the cap.
     */
    public static final String DKU_MAX_EVALUATION_LIST_LENGTH = "dku.max.evaluation_list.length";


    /**
     * createdAfter is optional and passed on as null when omitted.
     */
    @AuditedCall({"msgType", "modelevaluationstore-list-evaluations", "projectKey", "${projectKey}", "mesId", "${smartId}"})
    @RequestMapping(value="/api/modelevaluationstores/list-evaluations")
    public void listModelEvaluations(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smartId, @RequestParam(required = false) Long createdAfter) throws Exception {

        ModelEvaluationStoreEvaluationHeaders ret = new ModelEvaluationStoreEvaluationHeaders();

        try ( Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
            projectsService.failIfNoModelEvaluationStoreReadUseAccess(u, loc, projectKey);
            // unsafe lookup: access was checked just above
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, smartId);
            // The lookup uses the parsed ref, so a smart id naming another project's store is read
            // from that project.
            ret.modelEvaluationStore = service.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
        }

        // Read on each call, so a change to the property takes effect on the next request.
        int maxEvaluations = DKUApp.getProperty(DKU_MAX_EVALUATION_LIST_LENGTH, DEFAULT_MAX_EVALUATION_LIST_LENGTH);

        // Listing runs outside the read transaction, on the store loaded inside it.
        ret.evaluationHeaders = service.listEvaluations(ret.modelEvaluationStore, ret.infoMessages, maxEvaluations, createdAfter);

        writeJSON(resp, ret);
    }

    /**
     * Uses the dashboard read permission, like get, and fetches the details inside the same read
     * transaction as the store.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get-evaluation-details", "projectKey", "${projectKey}", "mesId", "${smartId}", "evaluationId", "${evaluationId}"})
    @RequestMapping(value="/api/modelevaluationstores/get-evaluation-details")
    public void getModelEvaluation(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smartId, @RequestParam String evaluationId) throws Exception {
        ModelEvaluationStoreEvaluationDetails ret = new ModelEvaluationStoreEvaluationDetails();

        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, smartId);
        try ( Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            // unsafe lookup: access was checked just above
            ret.modelEvaluationStore = service.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
            ret.evaluationDetails = service.getEvaluationDetails(ret.modelEvaluationStore, evaluationId);
        }
        writeJSON(resp, ret);
    }


    /**
     * Looks up the store through the ref, then asks the service for its latest evaluation in the
     * ref's project.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get-latest-evaluation-details", "projectKey", "${projectKey}", "mesId", "${smartId}", "evaluationId", "${evaluationId}"})
    @RequestMapping(value="/api/modelevaluationstores/get-latest-evaluation-details")
    public void getLatestEvaluationDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smartId) throws Exception {

        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, smartId);

        ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails ret;
        try ( Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            // unsafe lookup: access was checked just above
            ModelEvaluationStore mes = service.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
            ret = service.getLatestModelEvaluation(ref.getProjectKey(projectKey), mes);
        }
        // When the service returns null, nothing is written and the response body stays empty.
        if (ret != null) {
            writeJSON(resp, ret);
        }
    }

    /**
     * Requires both read/use access to the store and WRITE_CONF on projectKey. evaluations is a
     * required list of the ids to delete.
     */
    @AuditedCall({"msgType", "modelevaluationstore-delete-evaluations", "projectKey", "${projectKey}", "mesId", "${smartId}"})
    @RequestMapping(value="/api/modelevaluationstores/delete-evaluations")
    public void deleteModelEvaluations(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smartId, @RequestParam  List<String> evaluations) throws Exception {

        try ( Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, smartId);
            projectsService.failIfNoModelEvaluationStoreReadUseAccess(u, loc, projectKey);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            ModelEvaluationStore mes = service.getMandatoryUnsafe(projectKey, smartId);
            service.deleteEvaluations(mes, evaluations);
        }
    }

    /**
     * Logger named for this controller.
     */
    static DKULogger logger = DKULogger.getLogger("dku.modelevaluationstores.controller");


}
