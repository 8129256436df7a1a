/*
 * Spring MVC controller that serves the /api/analysis endpoints for creating, reading, listing,
 * duplicating, saving and exporting analyses. Each handler opens a read transaction or a UI write
 * transaction, checks a project-level privilege inside it, calls the analysis, saved-model or
 * export services and writes the result as JSON. Write handlers write their response and commit
 * with a descriptive message inside the transaction, then emit an audit event once the try block
 * has closed. The prediction and clustering template endpoints share createAnalysisTemplate, which
 * creates and commits the analysis first. It then reloads the analysis in a separate read
 * transaction and resolves Spark settings, and the ML task is created after both transactions have
 * closed.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService.MLTaskHead;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService.SavedModelWithVersions;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams.AnalysisListItem;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.input.ExportShaker;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSaveInfo;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction.TransactionGitCommitPolicy;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AnalysisCRUDController extends DIPInternalControllerBase {

	@Autowired private AnalysisCRUDService analysisCRUDService;
	@Autowired private TransactionService transactionService;
	@Autowired private ProjectsService projectsService;
	@Autowired private UIAuthService authService;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private InterestsService interestsService;
	@Autowired private TimelinesService timelinesService;
	@Autowired private PredictionService predictionService;
	@Autowired private ClusteringService clusteringService;
	@Autowired private TaggableObjectsService taggableObjectsService;
	@Autowired private SavedModelsCRUDService savedModelsCRUDService;
	/**
	 * Only getPostScriptSchema uses this service, to infer the schema of the analysis output.
	 */
	@Autowired private AnalysisDataService dataService;
	
	@AuditInline
	@RequestMapping("/api/analysis/create")
	public void createAnalysis(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String inputDatasetSmartName,
			@RequestParam String name
			) throws Exception {
		// The dataset name is validated before any transaction is opened, so a blank name never
		// starts a write.
		checkNotEmpty(inputDatasetSmartName);
		
		// Declared outside the try so the audit event after the transaction can read it; if
		// anything in the try throws, the audit code below is never reached.
		String id = null;
		
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			// The permission check runs inside the write transaction and before create, so a
			// refused user leaves the block without reaching commit and nothing is created.
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			id = analysisCRUDService.create(projectKey, inputDatasetSmartName, name);
			// The JSON body is written before the commit, so a failing commit throws after the
			// response content has already been produced.
			writeJSON(resp, new Id(id));
			String message = "Created analysis for " + inputDatasetSmartName;
			t.commit(message);
		}
		// Emitted only after the try-with-resources has committed and closed the transaction.
		AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("analysis-create")
				.with("projectKey", projectKey)
				.with("datasetRef", inputDatasetSmartName)
				.with("analysisId", id);
		auditObj.emit();
	}
	
	/**
	 * Carries the authenticated user, the reloaded core params and the Spark params from
	 * createAnalysisTemplate to the template endpoints; sparkParams is null for backends that are
	 * not Spark based.
	 */
	private static class AnalysisCreationData {
		AuthCtx u;
		AnalysisCoreParams acp;
		MLSparkParams sparkParams;
		
		public AnalysisCreationData(AuthCtx u, AnalysisCoreParams acp, MLSparkParams sparkParams) {
			super();
			this.u = u;
			this.acp = acp;
			this.sparkParams = sparkParams;
		}
	}
	
    /**
     * Response body of both template endpoints, pairing the new analysis id with the id of the ML
     * task created in it.
     */
    static class TemplateCreationData {
        String analysisId;
        String mlTaskId;

        public TemplateCreationData(String analysisId, String mlTaskId) {
            super();
            this.analysisId = analysisId;
            this.mlTaskId = mlTaskId;
        }
    }
    
	/**
	 * Works in two phases: a write transaction creates and commits the analysis, then a read
	 * transaction reloads it and resolves the Spark configuration. Because the first phase is
	 * already committed, a failure in the second phase (for example a null backend type) still
	 * leaves the new analysis saved.
	 */
	private AnalysisCreationData createAnalysisTemplate(HttpServletRequest req, String projectKey, String inputDatasetSmartName, String analysisName, BackendType mlBackendType, String mlBackendName, Boolean useGlobalMetastore) throws Exception {
		checkNotEmpty(inputDatasetSmartName);

        String analysisId;

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // The Keras user check runs before create, so a user refused by failIfNoSafeCode gets
            // no analysis at all.
            if (mlBackendType == BackendType.KERAS) {
                AuthCtx user = authService.getMandatoryUser(req);
                user.failIfNoSafeCode("use a custom Keras architecture");
            }
            
            analysisId = analysisCRUDService.create(projectKey, inputDatasetSmartName, analysisName);
            
            // Committing here makes the analysis visible to the audit event and to the read
            // transaction below.
            t.commit("Created analysis for " + inputDatasetSmartName);
        }

		auditTrailService.generic("analysis-create")
	    		.with("projectKey", projectKey)
	    		.with("datasetRef", inputDatasetSmartName)
	    		.with("analysisId", analysisId)
	    		.emit();

        AuthCtx u;
        AnalysisCoreParams acp;
        MLSparkParams sparkParams;
        
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);

            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            // The backend type is checked only after creation, inside the read phase.
            if (mlBackendType == null) {
                throw ErrorContext.iae("Invalid ML Backend type");
            }

            // For Spark backends, a blank name resolves to the name of the project's default Spark
            // configuration. For example, "" becomes the default's name, while a given name such
            // as "cfgA" is kept and looked up with getByName. The same resolution is done in
            // checkBackendName and again on the following lines.
            if (mlBackendType.isSparkBased()) {
                mlBackendName = checkBackendName(u, mlBackendType, mlBackendName, projectKey);
                SparkSettings sparkSettings = (new ClusterSelector()).selectForProject(u, projectKey).getSparkSettings();
                if (StringUtils.isBlank(mlBackendName)) {
                    mlBackendName = sparkSettings.getDefault().name;
                }
                // The returned configuration is ignored; the call is made only for the lookup of
                // the resolved name itself.
                sparkSettings.getByName(mlBackendName);

                /*
                 * TODO: this bad because the transaction is not closed yet
                 */
                sparkParams = RecipeCreationUtils.setupMLSparkParams(u, projectKey, mlBackendName, useGlobalMetastore);
            } else {
            	// Non-Spark backends carry null Spark params through to the prediction or
            	// clustering service.
            	sparkParams = null;
            }
        }

		return new AnalysisCreationData(u, acp, sparkParams);
	}
	
	/**
	 * Returns the name unchanged for non-Spark backends. For Spark backends a blank name is
	 * replaced by the default configuration's name and then looked up; a null type raises an
	 * illegal-argument error.
	 */
	private String checkBackendName(AuthCtx authCtx, BackendType mlBackendType, String mlBackendName, String projectKey) throws IOException, DKUSecurityException {
		if (mlBackendType == null) throw ErrorContext.iae("Invalid ML Backend type");
		if (mlBackendType.isSparkBased()) {
			SparkSettings sparkSettings = (new ClusterSelector()).selectForProject(authCtx, projectKey).getSparkSettings();
			if (StringUtils.isBlank(mlBackendName)) {
				mlBackendName = sparkSettings.getDefault().name;
			} 
			sparkSettings.getByName(mlBackendName);
		}
		
		return mlBackendName;
	}
	
    @AuditInline
    @RequestMapping("/api/analysis/create-prediction-template")
    public void createPredictionTemplate(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey,
            @RequestParam String inputDatasetSmartName,
            @RequestParam String analysisName,
            @RequestParam BackendType mlBackendType,
            @RequestParam String mlBackendName,
            @RequestParam(required = false) Boolean useGlobalMetastore,
            @RequestParam(required = false) String targetVariable,
            @RequestParam(required = false) List<String> multiTargetVariables,
            @RequestParam PredictionGuessPolicy guessPolicy,
            @RequestParam(required = false) String managedFolderSmartId,
            @RequestParam(required = false) PredictionType predictionType,
            @RequestParam(required = false) String timeVariable,
            @RequestParam(required = false) List<String> timeseriesIdentifiers,
            @RequestParam(required = false) String treatmentVariable) throws Exception {
	
		// Creation, permission, Keras and backend checks all happen in the helper. The ML task is
		// then created and guessed after the helper's transactions have closed, with the optional
		// parameters possibly null.
		AnalysisCreationData dat = createAnalysisTemplate(req, projectKey, inputDatasetSmartName, analysisName, mlBackendType, mlBackendName, useGlobalMetastore);

		String mlTaskId = predictionService.createAndGuess_NT(dat.u, dat.acp, targetVariable, multiTargetVariables, managedFolderSmartId, mlBackendType, dat.sparkParams, guessPolicy, predictionType,
		                                                        timeVariable, timeseriesIdentifiers, treatmentVariable);
        // The analysis id comes from the core params reloaded in the helper's read phase, not from
        // the create call.
        writeJSON(resp, new TemplateCreationData(dat.acp.id, mlTaskId));
    }

    @AuditInline
    @RequestMapping("/api/analysis/create-clustering-template")
    public void createClusteringTemplate(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey,
            @RequestParam String inputDatasetSmartName,
            @RequestParam String analysisName,
            @RequestParam BackendType mlBackendType,
            @RequestParam String mlBackendName,
            @RequestParam(required = false) Boolean useGlobalMetastore,
            @RequestParam ClusteringGuessPolicy guessPolicy) throws Exception {
	
		AnalysisCreationData dat = createAnalysisTemplate(req, projectKey, inputDatasetSmartName, analysisName, mlBackendType, mlBackendName, useGlobalMetastore);

		// Clustering takes only the backend, the Spark params and a guess policy; there is no
		// target or prediction type.
		String mlTaskId = clusteringService.createAndGuess_NT(dat.u, dat.acp, mlBackendType, dat.sparkParams, guessPolicy);
        
        writeJSON(resp, new TemplateCreationData(dat.acp.id, mlTaskId));
    }
    
    /**
     * The inherited fields are filled by getSummary. The two lists stay null unless
     * withMLTasksAndSavedModels is true, so the JSON then carries no ML task or saved-model data.
     */
    public static class AnalysisSummary extends TaggableObjectsService.TaggableObjectSummary {
    	List<MLTaskHead> mlTasks;
    	List<SavedModelWithVersions> savedModels;
    }
    
    @AuditedCall({"msgType", "analysis-get", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String analysisId,
			@RequestParam(required = false, defaultValue = "false") boolean withMLTasksAndSavedModels
			) throws Exception {
    	
    	AnalysisSummary summ = new AnalysisSummary();
    	
    	AuthCtx authCtx;
    	
    	// Permission and loading happen inside the read transaction; timeline and interest are
    	// fetched after it closes, using the authCtx and core params captured here.
    	try(Transaction t = transactionService.beginRead()) {
    		authCtx = authService.getMandatoryUser(req);
    		projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
    		
        	summ.object = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
        	
        	if (withMLTasksAndSavedModels) {
        		summ.mlTasks = analysisCRUDService.listMLTasks(projectKey, analysisId, true);
        		summ.savedModels = savedModelsCRUDService.listWithVersionsFromAnalysis(projectKey, analysisId);
        	}
    	}
    	
    	ITaggingService.TaggableType type = summ.object.getTaggableType();
    	
    	summ.timeline = timelinesService.getObjectTimeline_NT(type, projectKey, analysisId, summ.object.creationTag, summ.object.versionTag, 0, 100);
    	summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, type, projectKey, analysisId);
    	
    	writeJSON(resp, summ);
    }    
    
	@AuditedCall({"msgType", "analysis-get", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
	@RequestMapping("/api/analysis/get-core")
	public void getCore(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String analysisId
			) throws Exception {
				
        try (Transaction t = transactionService.beginRead()) {
			// The permission is checked from the request directly; the user is never resolved into
			// a variable here.
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			
			writeJSON(resp, analysisCRUDService.getCoreMandatory(projectKey, analysisId));
        }
	}
	
	@AuditedCall({"msgType", "analysis-get-post-script-schema", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
	@RequestMapping("/api/analysis/get-post-script-schema")
	public void getPostScriptSchema(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String analysisId
			) throws Exception {
				
        AuthCtx user;
        AnalysisCoreParams acp;

        try (Transaction t = transactionService.beginRead()) {
        	user = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);

			acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
        }
        
        // Schema inference runs after the read transaction has closed, on the core params and user
        // captured inside it.
        writeJSON(resp, dataService.getInferredSchemaForML_NT(acp, user));
	}
	
	/**
	 * Lists the analyses built on one dataset. This overload shares the createAnalysis method
	 * name, but it is reached through its own request mapping.
	 */
	@AuditedCall({"msgType", "analysis-list", "projectKey", "${projectKey}"})
	@RequestMapping("/api/analysis/list-on-dataset")
	public void createAnalysis(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String datasetSmartName,
			@RequestParam(required = false, defaultValue = "false") boolean withMLTasks
			) throws Exception {
		
        try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			
			List<AnalysisListItem> heads = new ArrayList<>(); 
			
			// Each core is turned into a list head, optionally with its ML tasks, and given
			// edition info from its tags; heads keep the order returned by listCoreUnsafe.
			for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(projectKey, datasetSmartName)) {
				AnalysisListItem head = analysisCRUDService.makeHead(acp, withMLTasks);
				taggableObjectsService.setEditionInfoFromTags(acp, head);
				heads.add(head);
			}
			writeJSON(resp, heads);
        }
	}
	
	@AuditedCall({"msgType", "analysis-list", "projectKey", "${projectKey}"})
	@RequestMapping("/api/analysis/list-heads")
	public void listHeads(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam(required = false, defaultValue = "false") boolean withMLTasks
			) throws Exception {

		List<AnalysisListItem> heads = Lists.newArrayList(); 
		AuthCtx authCtx;
		
		// Maps analysis id to whether one of its saved models is active. It stays empty, and is
		// never read, when withMLTasks is false.
		Map<String, Boolean> analysisWithSavedModel = new HashMap<>();

		try (Transaction t = transactionService.beginRead()) {
			// Load the analyses having saved models first
			if (withMLTasks) {
				analysisWithSavedModel = savedModelsCRUDService.listAnalysesWithVersions(projectKey);
			}
			
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			authCtx = authService.getMandatoryUser(req);

			for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(projectKey, null)) {
				AnalysisListItem head = analysisCRUDService.makeHead(acp, withMLTasks);
				taggableObjectsService.setEditionInfoFromTags(acp, head);
				heads.add(head);
				if (withMLTasks) {
					// A present key means the analysis has a saved model. The && short-circuit
					// keeps get from returning null for a missing key, which would fail on
					// unboxing. With {a:true, b:false}, head a is saved and active, b is saved but
					// not active, and c is neither.
					head.hasSavedModel = analysisWithSavedModel.containsKey(head.id);
					head.hasActiveModel = head.hasSavedModel && analysisWithSavedModel.get(head.id);
				}
			}
		}
		
	    // Interest flags are added after the transaction has closed, for the DSS user behind the
	    // request.
	    interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);

		writeJSON(resp, heads);
	}
	
    @AuditInline
    @RequestMapping("/api/analysis/duplicate")
    public void duplicate(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey,
            @RequestParam String analysisId) throws Exception {

        // Stays null if duplicate throws. In that case the exception leaves the method before the
        // audit, so id.id is dereferenced only after a successful commit.
        Id id = null;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            id = analysisCRUDService.duplicate(projectKey, analysisId);
            writeJSON(resp, id);
            t.commit("Duplicated analysis " + projectKey + "." + analysisId);
        }
		auditTrailService.generic("analysis-duplicate")
	    		.with("projectKey", projectKey)
	    		.with("sourceId", analysisId)
	    		.with("analysisId", id.id)
	    		.emit();
    }
    
	@AuditInline
	@RequestMapping("/api/analysis/save-core")
	public void saveCore(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String data,
			@RequestParam(required = false) String saveInfo
			) throws Exception {
		// Parsed before any transaction is opened. summaryOnly is forwarded to saveCore and also
		// selects the commit wording below.
		TaggableObjectSaveInfo si = TaggableObjectSaveInfo.parse(saveInfo);
		
		AnalysisCoreParams acp = JSON.parse(data, AnalysisCoreParams.class);
		// Guards against JSON that parses to null before acp.projectKey is read.
		checkNotNull(acp, "Analysis core params are null");
		
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			// The permission is checked against the project key carried inside the posted body,
			// since no separate projectKey parameter exists.
			projectsService.checkPerm(req, acp.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			
			analysisCRUDService.saveCore(acp, si.summaryOnly);

			// A blank commit message gives "Saved analysis P.name (id: x)" even when summaryOnly
			// is set. For example, with project P, name churn, id abc, message "tweak" and
			// summaryOnly true, the commit reads "Updated summary for analysis P.churn (id: abc):
			// tweak".
			if (StringUtils.isBlank(si.commitMessage)) {
				t.commit("Saved analysis " + acp.projectKey + "." + acp.name + " (id: " + acp.id + ")", 60000L, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
			}
			else {
				if(si.summaryOnly){
					t.commit("Updated summary for analysis " + acp.projectKey + "." + acp.name + " (id: " + acp.id + "): " + si.commitMessage, 60000L, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
				} else {
					t.commit("Saved analysis " + acp.projectKey + "." + acp.name + " (id: " + acp.id + "): " + si.commitMessage, 60000L, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
				}
			}
		}
		// Emitted after the transaction closes, using the ids from the parsed body.
		auditTrailService.generic("analysis-save")
	    		.with("projectKey", acp.projectKey)
	    		.with("analysisId", acp.id)
	    		.emit();
	}
	
	@AuditedCall({"msgType", "analysis-get-mltasks", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
	@RequestMapping("/api/analysis/list-mltasks")
	public void listMLTasks(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String analysisId
			) throws Exception {
		
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			// The same listing call with the true flag is used by getSummary when it includes ML
			// tasks.
			writeJSON(resp, analysisCRUDService.listMLTasks(projectKey, analysisId, true));
		}
	}
	
	@AuditedCall({"msgType", "analysis-export-data", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
	@RequestMapping("/api/analysis/export-processed-data")
	public void createExport(HttpServletRequest req, HttpServletResponse resp, 
			@RequestParam String projectKey,
			@RequestParam String analysisId,
			@RequestParam String params
			) throws Exception {

		try (Transaction t = transactionService.beginRead()) {
			// Uses getUser, unlike the other handlers, and checks READ_CONF together with
			// EXPORT_DATASETS_DATA on the project.
			AuthCtx user = authService.getUser(req);
			projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF, ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
			
			AnalysisCoreParams acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
			// The analysis's input dataset smart name is resolved in the context of projectKey.
			DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, acp.inputDatasetSmartName);
			
			SerializedShakerScript ss = acp.script;
			// The script is taken from the loaded core params and given the project context before
			// it is handed to the export input.
			ss.contextProjectKey = projectKey;
			
			ExportParams exportParams = JSON.parse(params, ExportParams.class);
			exportParams.contextProjectKey = projectKey;
			// The filename base overrides any value sent in params. For input dataset "sales" and
			// analysis "xYz1" it becomes "analysis_output_sales_xYz1".
			exportParams.filenameBase = "analysis_output_" + acp.inputDatasetSmartName + "_" + analysisId;
			// Dataset access and export services are fetched through SpringUtils instead of
			// injected fields; the dataset must exist, since getMandatory is used.
			ExportShaker input = new ExportShaker(SpringUtils.getBean(DatasetAccessService.class).getMandatory(datasetLoc), ss, exportParams.filenameBase, user);
			// The export request is handled while the read transaction is still open, and its
			// status is returned as JSON.
			ExportStatus ret = SpringUtils.getBean(ExportService.class).handleExportRequest(user, input, exportParams);
	
			writeJSON(resp, ret);
		}
	}	
	
	static Logger logger = Logger.getLogger("dku.analysis");

}
