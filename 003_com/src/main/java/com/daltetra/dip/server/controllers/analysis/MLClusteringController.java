/*
 * Serves the HTTP endpoints for clustering models: model details, scatter-plot samples, the
 * cluster hierarchy, anomalies, rescoring and scoring-code export. The read endpoints first pass
 * the model id through unsmartifyAndCheck. It parses the id against an optional context project,
 * checks permission inside a short read transaction and returns the id to read files from. Export
 * endpoints build a ScoringExporter and hand it to runModelExport. That method starts the export
 * as a future and returns it. The client later fetches the produced file through getExport using
 * the exporter's exportId. Transactions are only held for permission checks and lookups, never for
 * the long-running work.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.model.clustering.ClusterHierarchy;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.ClusteringScatterplotSample;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.PythonScoring;
import com.daltetra.dip.scoring.exports.SQLScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.scoring.exports.ScoringModelExportThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService.DetransactionalizedCallable;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class MLClusteringController extends DIPInternalControllerBase {
	
	@Autowired private TransactionService transactionService;
	@Autowired private ProjectsService projectsService;
	@Autowired private ClusteringRecipesService clusteringRecipesService;
	@Autowired private GenericRecipesValidationService validationService;
    @Autowired private UIAuthService authService;
    @Autowired private ClusteringService clusteringService;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private FutureService futureService;
	@Autowired private SavedModelsCRUDService smService;
	
	/**
	 * Resolves a parsed id to the one whose files are read, and throws DKUSecurityException-style
	 * failures if the caller lacks access. For SAVED ids, access is checked as dashboard read on a
	 * SmartObjectRef built relative to the effective context project. Every other id type needs
	 * READ_CONF on its own project and is returned as is.
	 */
	private FullModelId unsmartifyAndCheck(HttpServletRequest req, FullModelId fmi, String contextProjectKey) throws IOException, DKUSecurityException {
		try (Transaction t = transactionService.beginRead()) {
			if (fmi.getType() == FullModelId.Type.SAVED) {
				// A blank or null contextProjectKey falls back to the model's own project, so a
				// plain saved-model id is checked against the project that owns it.
				String effectiveContextProjectKey = StringUtils.isNotBlank(contextProjectKey) ? contextProjectKey : fmi.getProjectKey();
				SmartObjectRef smartObjectRef = SmartObjectRef.fromResolved(TaggableType.SAVED_MODEL, fmi.getProjectKey(), fmi.getSavedModelID(), effectiveContextProjectKey);
				projectsService.failIfNoDashboardReadPermission(req, smartObjectRef, effectiveContextProjectKey);
				// The id is rebuilt from the resolved reference's project key and object id,
				// keeping the requested version. Callers then read the folder the reference
				// resolves to, not the raw input.
				return new FullModelId(smartObjectRef.getProjectKey(effectiveContextProjectKey), smartObjectRef.objectId, fmi.getSavedModelVersionID());
			} else {
				projectsService.checkPerm(req, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
				return fmi;
			}
		}
	}
	
	private FullModelId unsmartifyAndCheck(HttpServletRequest req, String fullModelId, String contextProjectKey) throws IOException, DKUSecurityException {
		// With no context project the string must be a full model id. With one, ModelLikeId.parse
		// resolves it against that project, and the cast fails with ClassCastException if the
		// parsed id is not a FullModelId.
		FullModelId parsedFmi = StringUtils.isBlank(contextProjectKey) ? FullModelId.parse(fullModelId) : (FullModelId) ModelLikeId.parse(fullModelId, contextProjectKey);
		return unsmartifyAndCheck(req, parsedFmi, contextProjectKey);
	}
	
	@AuditedCall({"msgType", "ml-clustering-model-get-details", "modelId", "${fullModelId}"})
	@RequestMapping("/api/ml/clustering/get-model-details")
	public void getClusteringModelDetails(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String fullModelId, @RequestParam(required=false) String contextProjectKey) throws Exception {
		FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
		ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);
		writeJSON(resp, details);
	}
	
	@AuditedCall({"msgType", "ml-clustering-model-get-details", "modelId", "${fullModelId}"})
	@RequestMapping("/api/ml/clustering/get-scatter-plot")
	public void getClusteringScatterPlot(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String fullModelId, @RequestParam String variable1, @RequestParam String variable2, @RequestParam(required=false) String contextProjectKey) throws Exception {
		FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
		logger.debug("Requesting scatter plot for " + fmi + " " + variable1 + " " + variable2);
        // The sample is read from the model folder on disk, given as an absolute path together
        // with the two variable names to plot.
        ClusteringScatterplotSample sample = ClusteringScatterplotSample.build(fmi.getModelFolder().getAbsolutePath(), variable1, variable2);
		writeJSON(resp, sample);
	}
		
	@AuditInline
	@RequestMapping("/api/ml/clustering/get-prepared-input-schema")
	public void getPreparedInputSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam String recipeData) throws Exception {
		SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
		JobActivity activity = null;
		AuthCtx authCtx;
		// The user lookup, the permission check and building the sample subgraph need the read
		// transaction. Only the resulting JobActivity and AuthCtx are carried past it.
		try (Transaction t = transactionService.beginRead()) {
		    authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, sr.projectKey, ProjectLevelPrivilegeType.READ_CONF);
			FlowRecipe fr = new FlowRecipe(sr);
			RecipeRunnableSubgraph sg = validationService.getSampleSubgraph(fr);
			activity = new JobActivity(sg);
		}
		// Emitted before the schema is computed, so the audit entry exists even if schema
		// preparation below throws.
		auditTrailService.generic("ml-prediction-model-get-schema").with("projectKey", sr.projectKey).with("recipeType", sr.type).with("recipeName", sr.name).emit();
		// Runs after the transaction has closed, using the activity built inside it.
		Schema schema = clusteringRecipesService.getPreparedSchema_NT(authCtx, activity);
		writeJSON(resp, schema);
	}
	
	@AuditedCall({"msgType", "ml-clustering-model-get-details", "modelId", "${fullModelId}"})
	@RequestMapping("/api/ml/clustering/get-cluster-hierarchy")
	public void getClusterHierarchy(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String fullModelId, @RequestParam(required=false) String contextProjectKey) throws Exception {
		FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
		logger.info("Requesting hierarchy for " + fullModelId);
		// Reads hierarchy.json from the resolved model's files and returns it as ClusterHierarchy
		// JSON.
		ClusterHierarchy h = fmi.parseModelFile("hierarchy.json", ClusterHierarchy.class);
		writeJSON(resp, h);
	}
	
	/**
	 * Target type for anomalies.json. parseModelFile fills these public fields and writeJSON
	 * serializes them straight back to the client.
	 */
	public static class AnomalyData {
		public String[] columns;
		public double[][] data;
		public double[][] regular_data;
		public double[] scores;
		public double[] regular_scores;
		public double[] averages;
		public double[] standard_deviations;
		public long total_anomalies;
		public String[] extra_profiling_columns;
		public String[][] extra_profiling_data;
		public String[][] extra_profiling_regular_data;
	}
	
	@AuditedCall({"msgType", "ml-clustering-model-get-details", "modelId", "${fullModelId}"})
	@RequestMapping("/api/ml/clustering/get-anomalies")
	public void getAnomalies(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String fullModelId, @RequestParam(required=false) String contextProjectKey) throws Exception {
		FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
		logger.info("Requesting anomalies for " + fullModelId);
		AnomalyData h = fmi.parseModelFile("anomalies.json", AnomalyData.class);
		writeJSON(resp, h);
	}
	

	@AuditedCall({"msgType", "ml-clustering-model-rescore", "modelId", "${fullModelId}"})
	@RequestMapping("/api/ml/clustering/rescore")
	public void commitHierarchy(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String fullModelId) throws Exception {
		// Parsed directly, with no context-project resolution. Rescoring changes the model, so
		// WRITE_CONF is required instead of READ_CONF.
		FullModelId fmi = FullModelId.parse(fullModelId);
		logger.info("Committing hierarchy for " + fullModelId);
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, fmi.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
			AuthCtx user = authService.getUser(req);
			// Only starts the rescore and returns its FutureResponse. The client follows progress
			// through that future.
			FutureResponse<Void> response = clusteringService.rescoreStart(user, fmi);
			writeJSON(resp, response);
		}
	}
	
	@AuditInline
    @RequestMapping("/api/ml/clustering/export-python")
	public void exportPython(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId, @RequestParam(required=false) String contextProjectKey) throws Exception {
		// The licence check comes before id resolution, so an unlicensed instance rejects the
		// request before any permission lookup.
		ScoringExporter.checkExportLicenced();
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        runModelExport(req, resp, fmi, new ScoringExporter(new PythonScoring(fmi)), "python");
    }
	@AuditInline
    @RequestMapping("/api/ml/clustering/export-jar")
    public void exportJar(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String fullModelId,
    		@RequestParam(required=false, defaultValue="model.Model") String fullClassName, @RequestParam(required=false, defaultValue="false") Boolean includeLibs, @RequestParam(required=false) String contextProjectKey) throws Exception {
		ScoringExporter.checkExportLicenced();
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
    	runModelExport(req, resp, fmi, new ScoringExporter(new JarScoring(includeLibs,
        		fmi,
        		fullClassName
        		)), "jar");
    }
	@RequestMapping("/api/ml/clustering/export-sql")
    public void exportSql(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String recipeData) throws Exception {
		ScoringExporter.checkExportLicenced();
		ScoringExporter exporter;
		FullModelId fmi;
		// The SQL export works from a recipe, not a model id. The model is the recipe's
		// saved-model input, looked up inside the transaction.
		try (Transaction t = transactionService.beginRead()) {
		    AuthCtx liu = authService.getMandatoryUser(req);
			SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
			projectsService.checkPerm(liu, sr.projectKey, ProjectLevelPrivilegeType.READ_CONF);
			SavedModel sm = smService.getRecipeInput(sr);
			// Uses the saved model's active version at request time, so switching versions later
			// does not change this export.
			fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
			// The query callable is created here but stored in the SQLScoring exporter. It is run
			// later by the export thread, after this transaction has closed.
			final DetransactionalizedCallable<String> queryCallable = clusteringRecipesService.getSqlScoringQuery(liu, fmi, sr, sm);
			exporter = new ScoringExporter(new SQLScoring(fmi, sr.getDisplayName() + ".sql", queryCallable));
		}
    	runModelExport(req, resp, fmi, exporter, "sql");
    }
	/**
	 * Shared by all three export endpoints. It re-checks READ_CONF on the model's project, even
	 * when the caller already checked access, and takes the user from the request. It then runs
	 * the exporter in a ScoringModelExportThread as a future. The user must be a DSSAuthCtx, or
	 * the cast throws.
	 */
	private void runModelExport(HttpServletRequest req, HttpServletResponse resp, FullModelId fmi, ScoringExporter exporter, String format) throws Exception {
		AuthCtx liu;
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
		    liu = authService.getUser(req);
		}
		ScoringModelExportThread thread = new ScoringModelExportThread((DSSAuthCtx) liu, fmi.getProjectKey(), exporter);
		// The anonymous TypeToken keeps the full generic type of the future's response, which Java
		// erasure would otherwise drop.
		FutureResponse<ScoringModelExportThread.ScoringExportResponse> future = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ScoringModelExportThread.ScoringExportResponse>>(){});
		// The audit entry records exporter.exportId, the value the client must later send to
		// getExport to download the file.
		auditTrailService.generic("ml-clustering-model-export").with("projectKey", fmi.getProjectKey()).with("fullModelId", fmi.toString()).with("format", format).with("exportId", exporter.exportId).emit();
		writeJSON(resp, future);
	}
	
	// This method does not require XSRF, so we must do access control manually (to avoid anyone fetching a data chunk without this controller) 
	@AuditedCall({"msgType", "ml-clustering-model-export-download", "format", "${format}", "exportId", "${exportId}"})
	@RequestMapping("/api/ml/clustering/get-export")
	public void getExport(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String format,
			@RequestParam String exportId) throws Exception {
		// Only requires a logged-in user, read inside a short transaction. No project is checked
		// here.
		try (Transaction t = transactionService.beginRead()) {
			authService.getMandatoryUserNoXSRF(req);
		}
		ScoringExporter.checkExportLicenced();
		String contentType;
		// Download formats differ from the names used at export time. "jar-fat" and "jar-thin" map
		// to a Java archive, "python" to a zip and "sql" to plain text. Any other value, including
		// plain "jar", throws IllegalArgumentException before anything is sent.
		switch (format) {
		case "jar-fat":
		case "jar-thin":
			contentType =  "application/java-archive";
			break;
		case "python":
			contentType = "application/zip";
			break;
		case "sql":
			contentType = "text/plain";
			break;
		default:
			throw new IllegalArgumentException("unknown export format: " + format);
		}
		ScoringExporter.download(contentType, exportId, resp);
	}
	
    /**
     * Static logger shared by every request handled by this controller.
     */
    private static Logger logger = Logger.getLogger("dku.server.common");
}
