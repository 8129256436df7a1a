/*
 * Serves admin HTTP endpoints for QA that fake or alter stored history. They can inject a dataset
 * build event, overwrite the creation tag of a dataset or recipe, and shift data-quality or
 * metrics timestamps. Other endpoints return raw catalog index documents and the SQL comment
 * length limits of a dialect. Every handler first calls checkQAContext, which requires debug
 * access and the dku.qaSpecificRoutesEnabled parameter. Writes go to the jobs database, through
 * the DAOs inside a UI write transaction, or to the catalog services. The two GET handlers write
 * JSON or errors straight to the response.
 */
package com.daltetra.dip.server.controllers.qaonly;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLDialectsRegistry;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes accessible ONLY if dku.qaSpecificRoutesEnabled equals true (and debug access is granted).
 * Those routes allow faking events or changing the timestamps of stored events.
 */
@Controller
@RequestMapping("/api/admin/qa-only-routes")
public class QAOnlyRoutesController {
    /**
     * Backs both the fake build event and the bulk timestamp shifts for data quality and metrics.
     */
    @Autowired
    ReadWriteJobsInternalDB readWriteJobsInternalDB;
    /**
     * Opens the write transaction that wraps the creation tag change, so the read, edit and save
     * happen together.
     */
    @Autowired
    TransactionService transactionService;
    @Autowired
    UIAuthService authService;
    @Autowired
    MetaAuthService metaAuthService;
    @Autowired
    RecipesDAO recipesDAO;
    @Autowired
    DatasetsDAO datasetsDAO;
    /**
     * The internal catalog serves both the main index and the column index; the external one
     * serves only TABLE lookups.
     */
    @Autowired
    InternalDataCatalogService internalDataCatalogService;
    @Autowired
    ExternalDataCatalogService externalDataCatalogService;


    /**
     * Debug access is checked before the flag, so a caller without it fails on security even when
     * the routes are enabled. The flag defaults to false, so an absent parameter disables every
     * route, and the NotFoundException makes the route look nonexistent rather than forbidden.
     */
    private void checkQAContext(HttpServletRequest req) throws NotFoundException, DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);

        boolean qaSpecificRoutesEnabled = DKUApp.getParams().getBoolParam("dku.qaSpecificRoutesEnabled", false);
        if (!qaSpecificRoutesEnabled) {
            throw new NotFoundException("Unavailable route");
        }
    }


    /**
     * Will add a "BuiltDataset" log into the read-write-jobs.db
     * @param loc the dataset location
     * @param timestamp the log timestamp
     * @param outcome success by default
     */
    @AuditedCall({
            "msgType", "fake-dataset-build",
    })
    @RequestMapping(value = "/fake-dataset-build", method = RequestMethod.POST)
    @ResponseBody
    public void fakeDatasetBuild(HttpServletRequest req,
            @RequestParam(required = true) AnyLoc loc,
            @RequestParam(required = true) long timestamp,
            @RequestParam(required = false) ReportItem.Outcome outcome) throws NotFoundException, DKUSecurityException {
        checkQAContext(req);

        // Joda reads the long as epoch milliseconds; the same instant is reused for the job id,
        // the activity and the report window.
        DateTime dateTime = new DateTime(timestamp);

        // Job id and activity of a non-partitioned build of the dataset
        final JobContext jobContext = new JobContext();
        jobContext.projectKey = loc.getProjectKey();
        // The id embeds the DateTime's text form, so for dataset id "orders" it becomes
        // "Build_orders__NP__" followed by the ISO time; two calls with the same dataset and
        // timestamp produce the same id.
        jobContext.jobId = "Build_" + loc.getId() + "__NP__" + dateTime;
        jobContext.activity = "compute_" + loc.getId() + "_NP";

        // The report target names partition "NA" for this non-partitioned dataset, while the event
        // itself is registered below under "NP".
        final ReportTargetItem target = new ReportTargetItem.DatasetPartitionItem(loc.getProjectKey(), loc.getId(), "NA");
        // The faked build runs exactly one minute, from timestamp minus 60000 ms to timestamp; a
        // missing outcome becomes SUCCESS.
        final ReportItem reportItem = new ReportItem.BuiltDataset(target)
                .withStart(dateTime.minusMinutes(1).getMillis())
                .withEnd(dateTime.getMillis())
                .withOutcome(outcome == null ? ReportItem.Outcome.SUCCESS : outcome);

        // The event is registered for partition "NP" with the job context and report item built
        // above; nothing is returned to the caller.
        readWriteJobsInternalDB.tryRegisterFlowObjectEvent(loc, "NP", jobContext, null, null, reportItem);
    }

    /**
     * Will alter the creation date of the given taggable object (dataset or recipe)
     * @param ref the taggable object reference
     * @param timestamp the creation tag timestamp
     */
    @AuditedCall({
            "msgType", "fake-taggable-object-creation",
    })
    @RequestMapping(value = "/fake-taggable-object-creation", method = RequestMethod.POST)
    @ResponseBody
    public void fakeTaggableObjectCreation(HttpServletRequest req,
            @RequestParam(required = true) TaggableObjectsService.TaggableObjectRef ref,
            @RequestParam(required = true) long timestamp) throws Exception {
        checkQAContext(req);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The new tag credits the calling user rather than the object's real creator, with the
            // given timestamp and a version number of 0.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            switch(ref.type) {
                case DATASET:
                    // The DAO result is cast to the concrete serialized type so its creationTag
                    // field can be replaced.
                    SerializedDataset dataset = (SerializedDataset)datasetsDAO.getMandatory(ref.getLoc());
                    dataset.creationTag = new VersionTag(authCtx.getIdentifier(), timestamp, 0L);
                    datasetsDAO.save(dataset);
                    break;
                case RECIPE:
                    SerializedRecipe recipe = (SerializedRecipe)recipesDAO.getMandatory(ref.getLoc());
                    recipe.creationTag = new VersionTag(authCtx.getIdentifier(), timestamp, 0L);
                    // Recipes are saved with the project key and id taken from the reference, plus
                    // a null final argument; datasets are saved from the object alone.
                    recipesDAO.save(ref.projectKey, ref.id, recipe, null);
                    break;
                default:
                    // Any other taggable type is rejected here; the exception leaves the block
                    // before commit, so nothing is saved.
                    throw new IllegalArgumentException("Unsupported taggable type");
            }
            // The commit message carries the reference's text form so the change can be traced to
            // this route.
            t.commit("fake version tag for " + ref);
        }
    }

    /**
     * Shifts every stored data-quality timestamp for the project by the given amount in the jobs
     * database. objectId is optional and is passed through as null when absent.
     */
    @AuditedCall({
            "msgType", "shift-all-dq-timestamps",
    })
    @RequestMapping(value = "/shift-all-dq-timestamps", method = RequestMethod.POST)
    @ResponseBody
    public void shiftAllDqTimestamps(HttpServletRequest req,
            @RequestParam(required = true) String projectKey,
            @RequestParam(required = false) String objectId,
            @RequestParam(required = true) long by) throws Exception {
        checkQAContext(req);

        readWriteJobsInternalDB.shiftAllDQTimestamps(projectKey, objectId, by);
    }

    /**
     * Shifts every stored metrics timestamp for the project in the same way, with an optional
     * objectId that is passed through unchanged.
     */
    @AuditedCall({
            "msgType", "shift-all-metrics-timestamps",
    })
    @RequestMapping(value = "/shift-all-metrics-timestamps", method = RequestMethod.POST)
    @ResponseBody
    public void shiftAllMetricsTimestamps(HttpServletRequest req,
            @RequestParam(required = true) String projectKey,
            @RequestParam(required = false) String objectId,
            @RequestParam(required = true) long by) throws Exception {
        checkQAContext(req);

        readWriteJobsInternalDB.shiftAllMetricsTimestamps(projectKey, objectId, by);
    }

    /**
     * Returns the raw search-index document for an id, picking the index from the type name. Known
     * failures become JSON error responses rather than exceptions.
     */
    @AuditedCall({
            "msgType", "get-lucene-doc-by-id",
    })
    @RequestMapping(value = "/catalog/search/lucene", method = RequestMethod.GET)
    @ResponseBody
    public void getLuceneDocById(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id, @RequestParam String type) throws Exception {
        checkQAContext(req);

        try {
            final IndexableType indexableType = IndexableType.forName(type);
            LuceneResponseWrapper responseWrapper;
            switch(indexableType) {
                // Items in main index
                case DATASET:
                case RECIPE:
                case NOTEBOOK:
                case INSIGHT:
                case DASHBOARD:
                case WEB_APP:
                case REPORT:
                case ANALYSIS:
                case SAVED_MODEL:
                case MODEL_EVALUATION_STORE:
                case MANAGED_FOLDER:
                case SCENARIO:
                case ARTICLE:
                case STATISTICS_WORKSHEET:
                case MODEL_COMPARISON:
                case FLOW_ZONE:
                case LABELING_TASK:
                case PROJECT:
                case DATA_COLLECTION:
                case KNOWLEDGE_BANK:
                case PROMPT_STUDIO:
                case DISCUSSION:
                    // Object-level types, from datasets to discussions, are read from the internal
                    // main index, and the type is passed along to select the document.
                    responseWrapper = internalDataCatalogService.getLuceneDocByIdMainIndex(id, indexableType);
                    break;
                case TABLE:
                    // Tables live in the external catalog, whose lookup takes only the id.
                    responseWrapper = externalDataCatalogService.getLuceneDocById(id);
                    break;
                case COLUMN:
                case MEANING:
                    // Columns and meanings are kept in the internal column index rather than the
                    // main one.
                    responseWrapper = internalDataCatalogService.getLuceneDocByIdColumnIndex(id, indexableType);
                    break;
                // Items not in the (internal) data catalog
                case WORKSPACE:
                case FEATURE_GROUP:
                case FEATURE:
                    // These known types have no catalog index, so they are refused; the exception
                    // is caught below and becomes a 400.
                    throw new IllegalArgumentException("Type " + type + " is not supported");
                default:
                    throw new IllegalArgumentException("Unknown type " + type);
            }

            // The hits are already serialized into a string, so they are written as-is rather than
            // re-encoded.
            DKUControllerBase.writeJSONString(resp, responseWrapper.serializeHits());
        } catch (IllegalArgumentException e) {
            // Both unsupported and unknown types end here as 400 with the exception message as
            // detail.
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_BAD_REQUEST, "BadRequest", e.getMessage(), resp);
        } catch (IndexNotBuiltException e) {
            // A catalog that is still building its index answers 503 "NotReady", which is worth
            // retrying later.
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException e) {
            // Disabled indexing also answers 503 but with "Disabled"; any other exception
            // propagates out of the handler.
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Disabled", "Indexing is disabled", resp);
        }
    }

    /**
     * Writes the maximum table and column comment lengths of a SQL dialect
     * as a json object with fields maxTableCommentLength and maxColumnCommentLength.
     * Answers 404 if the dialect is unknown.
     * @param dialectName name of the dialect to check
     */
    @AuditedCall({
            "msgType", "get-sql-comment-maximum-size-for-dialect",
    })
    @RequestMapping(value = "/get-sql-comment-maximum-size-for-dialect", method = RequestMethod.GET)
    @ResponseBody
    public void getSqlCommentMaximumSizeForDialect(HttpServletRequest req, HttpServletResponse resp, @RequestParam String dialectName) throws Exception {
        checkQAContext(req);
        // The registry returns null for an unknown dialect name, which selects the error branch
        // below.
        final SQLDialect dialect = SQLDialectsRegistry.get(dialectName);
        if (dialect != null) {
            DKUControllerBase.writeJSON(resp, Map.of(
                    "maxTableCommentLength", dialect.getMaxTableCommentLengthInChars(),
                    "maxColumnCommentLength", dialect.getMaxColumnCommentLengthInChars()));
        } else {
            // The status is 404 while the error label is "BadRequest".
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_NOT_FOUND, "BadRequest", "Dialect not found: " + dialectName, resp);
        }
    }

}
