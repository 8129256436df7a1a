/*
 * Exposes two endpoints for data-preparation recipes: one turns a saved analysis into a flow
 * recipe and one converts a visual-if description into a GREL expression string. Both check the
 * user and project permission inside a short read transaction and close it before doing the main
 * work. In addToFlow the options JSON is parsed first, then the analysis and input dataset are
 * loaded under that transaction, and the values carried out of it drive the recipe deployment.
 * That deployment is followed by an audit event and a JSON response.
 */
package com.daltetra.dip.shaker.server.controllers;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDescUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ShakerRecipeController extends DIPInternalControllerBase {

    /**
     * Deserialized from the options request parameter; addToFlow reads inputDataset and
     * exportCharts from it.
     */
    static class Options {
        boolean fallbackToString;
        boolean cleanupColumnNames;
        boolean exportCharts;

        // null if not changing the name
        String inputDataset;
    }

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private TransactionService transactionService;


    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ShakerRecipeService shakerRecipeService;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private VariablesService variablesService;


    @AuditInline
    @RequestMapping("/api/analysis/add-to-flow")
    public void addToFlow(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam boolean createOutput,
            @RequestParam String outputDatasetName,
            @RequestParam String outputDatasetSettings,
            @RequestParam String options) throws Exception {
        // Parsed before the transaction so that a blank inputDataset can be filled in from the
        // analysis while the transaction is open.
        Options optionsObj = (Options) JSON.parse(options, Options.class);

        // Declared outside the try block so the values loaded under the read transaction are still
        // in scope for the deploy call after it closes.
        AuthCtx user;
        AnalysisCoreParams acp;
        Dataset inputDataset;

        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Creating a recipe needs configuration-write rights on the project, checked before
            // anything about the analysis is read.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);

            // A null, empty or whitespace-only inputDataset falls back to the analysis input, e.g.
            // options {"inputDataset":""} resolves acp.inputDatasetSmartName instead.
            if(StringUtils.isBlank(optionsObj.inputDataset)) optionsObj.inputDataset = acp.inputDatasetSmartName;
            // The smart name is resolved relative to projectKey into a location, which
            // getMandatory then turns into the Dataset passed to deployment.
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, optionsObj.inputDataset);
            inputDataset = datasetAccessService.getMandatory(loc);
        }

        // Runs after the read transaction has closed, using the user, analysis and dataset
        // captured inside it; the output settings JSON is parsed inline into creation settings.
        RecipeCreator.CreationResult result = shakerRecipeService.deployFromAnalysis_NT(
                user, projectKey, inputDataset, acp,
                createOutput, outputDatasetName,
                JSON.parse(outputDatasetSettings, ManagedDatasetsCreationService.ManagedDatasetCreationSettings.class),
                optionsObj.exportCharts);

        // audit emit
        auditTrailService.generic("recipe-create")
            .with("projectKey", projectKey)
            .with("recipeType", "shaker")
            .with("recipeName", result.id)
            .with("fromAnalysisId", analysisId)
            .emit();

        // The same creation result whose id went into the audit event is returned to the caller as
        // JSON.
        writeJSON(resp, result);
    }

    /**
     * projectKey may be blank here, in which case only a logged-in user is required.
     */
    @RequestMapping("/api/visualif/convert")
    public void convertAst(HttpServletRequest req,
                           HttpServletResponse resp,
                           @RequestParam String projectKey,
                           @RequestParam String processorDesc,
                           @RequestParam List<String> columns) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // The project permission check is skipped for a blank projectKey, so conversion
            // without a project needs only authentication.
            if (StringUtils.isNotBlank(projectKey)) {
                projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }

        // Parsing and conversion run outside the transaction because they work only on the request
        // parameters.
        VisualIfDesc recipeDesc = (VisualIfDesc) JSON.parse(processorDesc, VisualIfDesc.class);

        // Column names are copied into a HashSet, so duplicates in the request collapse to one
        // entry before conversion.
        String result = VisualIfDescUtils.convertVisualIfToGrelExpression(recipeDesc, new HashSet<>(columns));
        writeJSON(resp, result);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.shaker.export");
}
