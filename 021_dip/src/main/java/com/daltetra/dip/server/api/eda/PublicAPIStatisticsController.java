/*
 * Serves public API endpoints for statistics worksheets bound to a dataset: list, create, update,
 * get and delete, plus asynchronous runs of a card or a raw computation. A separate endpoint turns
 * a posted card into its computation plan. Each dataset route resolves the caller's auth context
 * and turns the path's smart name into a dataset location. It then checks project READ_CONF and
 * dataset read access through checkDatasetAccess. Routes naming a worksheet also confirm, through
 * checkDatasetAndWorksheetAccess, that the worksheet's dataset matches the URL. Writes also need
 * WRITE_CONF and commit under a write transaction. Run routes hand an anonymous SimpleFutureThread
 * to the future service and return its FutureResponse.
 */
package com.daltetra.dip.server.api.eda;

import com.daltetra.dip.eda.compute.ComputeService;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.eda.worksheets.CardComputeService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/*
 * Public API CRUD for all things about statistics worksheets.
 */
@Controller
@RequestMapping("/publicapi")
public class PublicAPIStatisticsController extends PublicAPIControllerBase {
    
    @Autowired
    WorksheetsService worksheetService;
    
    @Autowired
    TransactionService transactionService;
    
    @Autowired
    PermissionsService permissionsService;
    
    @Autowired
    MetaAuthService authService;
    
    @Autowired
    ProjectsService projectsService;
    
    @Autowired
    SamplesService samplesService;
    
    @Autowired
    CardComputeService cardComputeService;

    @Autowired
    FutureService futureService;
    
    @Autowired
    ComputeService computeService;

    
    @AuditedCall({"msgType", "statistics-card-compile"})
    @RequestMapping(value = "/statistics/cards/compile", method = RequestMethod.POST)
    public @ResponseBody Computation compileCard(HttpServletRequest req, @RequestBody Card card) throws Exception {
        // The plan is derived from the posted card alone, and no project, dataset or worksheet is
        // loaded to build it.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            return cardComputeService.humanFriendlyComputationPlan(card);
        }
    }
    
    // ******************************************* Worksheets **************************************
    
    @AuditedCall({"msgType", "statistics-worksheets-list",
        "projectKey", "${projectKey}",
        "datasetName", "${datasetSmartName}"
        })
    @RequestMapping(value="/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/", method=RequestMethod.GET)
    public @ResponseBody List<Worksheet> list(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String datasetSmartName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The smart name from the path is resolved against projectKey into the dataset
            // location used for the access check.
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAccess(authCtx, projectKey, datasetLoc);
            // Listing is keyed by the raw smart name from the path, not by the resolved location.
            return worksheetService.listWorksheets(projectKey, datasetSmartName);
        }
    }
    
    @AuditedCall({"msgType", "statistics-worksheets-create",
        "projectKey", "${projectKey}",
        "datasetName", "${datasetSmartName}"})
    @RequestMapping(value="/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/", method=RequestMethod.POST)
    public @ResponseBody Worksheet create(HttpServletRequest req, @PathVariable String projectKey,
            @RequestBody Worksheet worksheet, @PathVariable String datasetSmartName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Creating needs WRITE_CONF on the project on top of the READ_CONF and dataset-access
            // checks that follow.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAccess(authCtx, projectKey, datasetLoc);
            
            // The project key always comes from the URL, and any id in the body is cleared before
            // saving. The returned worksheet carries whatever id saveWorksheet gives it.
            worksheet.projectKey = projectKey;
            worksheet.id = null;

            // The body must include a dataSpec, or this dereference throws. The input dataset is
            // overwritten with the resolved location's smart name relative to projectKey, binding
            // the worksheet to the URL's dataset whatever the body said.
            worksheet.dataSpec.inputDatasetSmartName = datasetLoc.getSmartName(projectKey);

            Worksheet savedWorksheet = worksheetService.saveWorksheet(authCtx, worksheet);
            t.commit("Create worksheet " + savedWorksheet.getFullId());
            return savedWorksheet;
        }
    }
    
    @AuditedCall({"msgType", "statistics-worksheets-update",
        "projectKey", "${projectKey}",
        "worksheetId", "${worksheetId}",
        "datasetName", "${datasetSmartName}"})
    @RequestMapping(value="/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}", method=RequestMethod.PUT)
    public @ResponseBody Worksheet update(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String worksheetId, @RequestBody Worksheet worksheet, @PathVariable String datasetSmartName)
                    throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            // Besides access, this confirms the existing worksheet belongs to the URL's dataset
            // before anything is overwritten.
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);
                    
            worksheet.projectKey = projectKey;
            // The path id overrides any id in the body, so the save targets the worksheet named in
            // the URL.
            worksheet.id = worksheetId;

            // As in create, the input dataset is rebound to the URL's dataset, so an update cannot
            // move a worksheet to another dataset.
            worksheet.dataSpec.inputDatasetSmartName = datasetLoc.getSmartName(projectKey);

            Worksheet savedWorksheet = worksheetService.saveWorksheet(authCtx, worksheet);
            t.commit("Update worksheet " + savedWorksheet.getFullId());
            return savedWorksheet;
        }
    }
    
    @AuditedCall({"msgType", "statistics-worksheets-get",
        "projectKey", "${projectKey}",
        "worksheetId", "${worksheetId}",
        "datasetName", "${datasetSmartName}"})
    @RequestMapping(value="/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}", method=RequestMethod.GET)
    public @ResponseBody Worksheet get(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String worksheetId, @PathVariable String datasetSmartName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);
            
            Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);
            
            // Repeats the membership check on the worksheet actually returned, comparing its
            // dataset location with the one resolved from the URL.
            checkArgument(worksheet.getDatasetLoc().equals(datasetLoc), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Worksheet " + worksheetId + " does not belong to dataset " + datasetSmartName);
            return worksheet;
        }
    }
    
    @AuditedCall({"msgType", "statistics-worksheets-delete",
        "projectKey", "${projectKey}",
        "worksheetId", "${worksheetId}",
        "datasetName", "${datasetSmartName}"})
    @RequestMapping(value="/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}", method=RequestMethod.DELETE)
    public @ResponseBody void delete(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String worksheetId, @PathVariable String datasetSmartName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Deleting needs WRITE_CONF like create and update, and membership in the dataset is
            // checked before removal.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);
            
            // Deletion goes through a taggable-object reference built from the project key, the
            // STATISTICS_WORKSHEET type and the worksheet id.
            TaggableObjectsService.TaggableObjectRef worksheetRef = new TaggableObjectsService.TaggableObjectRef(projectKey,
                    ITaggingService.TaggableType.STATISTICS_WORKSHEET, worksheetId);
            worksheetService.delete(worksheetRef);
            t.commit("Delete worksheet " + worksheetId);
        }
    }
    
    @AuditedCall({"msgType", "statistics-worksheets-run",
        "projectKey", "${projectKey}",
        "worksheetId", "${worksheetId}",
        "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}"
            + "/actions/run-card", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CardResult> runCardOnWorksheet(HttpServletRequest req,
            @PathVariable String projectKey, @PathVariable String worksheetId, @PathVariable String datasetSmartName,
            @RequestBody Card card) throws Exception {
        
        // The checks and the worksheet load run under this read transaction. The anonymous thread
        // captures worksheet, card and authCtx for its compute step.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);

            Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);

            // The TypeToken keeps the full generic type FutureResponse<CardResult>, which erasure
            // would otherwise lose.
            return futureService.runFuture(new SimpleFutureThread<CardResult>(authCtx) {
                public FuturePayload getPayload() {
                    // The payload labels the job and lists the worksheet as its target by project,
                    // id, display label and taggable type name.
                    FuturePayload fp = FuturePayload.newSimple("eda_run_card", "Run card on statistics worksheet");
                    fp.targets.add(new FuturePayload.FuturePayloadTarget(worksheet.projectKey, worksheet.id,
                            "Worksheet " + worksheet.name, ITaggingService.TaggableType.STATISTICS_WORKSHEET.name()));
                    return fp;
                }

                @Override
                protected CardResult compute() throws Exception {
                    // The sample service takes a DSSAuthCtx, so the context is cast. The sample is
                    // looked up from the worksheet's ref and dataSpec, and rebuilt when needed.
                    Sample sample = samplesService.getOrRebuildCurrentSample_NT((DSSAuthCtx) authCtx, worksheet.getRef(),
                            worksheet.dataSpec);
                    // The card is computed against that sample under the caller's auth context.
                    return cardComputeService.computeResults_NT(authCtx, card, false, sample);
                }
            }, 0, new TypeToken<FutureResponse<CardResult>>() {
            });
        }
    }
 
    @AuditedCall({"msgType", "statistics-worksheets-run",
        "projectKey", "${projectKey}",
        "worksheetId", "${worksheetId}",
        "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}"
            + "/actions/run-computation", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<ComputationResult> runComputationOnWorksheet(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String worksheetId, @PathVariable String datasetSmartName,
            @RequestBody Computation computation)
            throws Exception {
        
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);

            Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);

            // Mirrors runCardOnWorksheet, but the future yields a ComputationResult for a single
            // posted computation instead of a card.
            return futureService.runFuture(new SimpleFutureThread<ComputationResult>(authCtx) {
                public FuturePayload getPayload() {
                    FuturePayload fp = FuturePayload.newSimple("eda_run_computation",
                            "Run computation on statistics worksheet");
                    fp.targets.add(new FuturePayload.FuturePayloadTarget(worksheet.projectKey, worksheet.id,
                            "Worksheet " + worksheet.name, ITaggingService.TaggableType.STATISTICS_WORKSHEET.name()));
                    return fp;
                }

                @Override
                protected ComputationResult compute() throws Exception {
                    // The same sample lookup as for cards, so both run routes compute against the
                    // worksheet's current sample.
                    Sample sample = samplesService.getOrRebuildCurrentSample_NT((DSSAuthCtx) authCtx, worksheet.getRef(),
                            worksheet.dataSpec);
                    // The computation runs on the sample runner that computeService returns for
                    // this sample and auth context.
                    return computeService.getCachedSampleRunner(authCtx, sample).compute(computation);
                }
            }, 0, new TypeToken<FutureResponse<ComputationResult>>() {
            });
        }
    }

    // ******************************************* Utils ******************************************
    
    private void checkDatasetAccess(AuthCtx authCtx, String projectKey, AnyLoc datasetLoc)
            throws DKUSecurityException, IOException {
        // READ_CONF is checked on the project first, then read access to the dataset itself.
        // Either check throws and stops the handler.
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, projectKey);
    }
    
    /**
     * Loads the worksheet and requires its dataset location to equal the URL's. For example, a
     * worksheet created on dataset A and requested through /datasets/B/... fails with an argument
     * error.
     */
    private void checkDatasetAndWorksheetAccess(AuthCtx authCtx, String projectKey, AnyLoc datasetLoc,
            String worksheetId) throws DKUSecurityException, IOException {
        checkDatasetAccess(authCtx, projectKey, datasetLoc);
        
        Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);
        checkArgument(worksheet.getDatasetLoc().equals(datasetLoc), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                "Worksheet " + worksheetId + " not found for dataset " + datasetLoc.getFullName());
    }
}
