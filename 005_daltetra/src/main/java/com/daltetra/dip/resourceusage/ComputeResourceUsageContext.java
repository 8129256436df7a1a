/*
 * Builds descriptor objects that tag a unit of compute usage with a context type and the
 * identifiers of whatever caused it, such as a job, notebook, webapp, model or deployment. Each
 * static factory creates an empty instance through the package-private constructor and sets type.
 * When it takes an AuthCtx, it also copies the caller identity from it. It then fills only the
 * identifier fields that belong to that context, and every other field stays null. Instances have
 * no behavior and no shared state, and their fields are public and mutable, so any reader must
 * treat every field except type as possibly null.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.security.AuthCtx;

@PartOfPublicAPI
public class ComputeResourceUsageContext {
    @PartOfPublicAPI
    public enum ComputeResourceUsageContextType {
        JOB_MAIN_PROCESS,
        JOB_DEPS_COMPUTATION,
        JOB_ACTIVITY,
        CONTINUOUS_ACTIVITY,
        SQL_NOTEBOOK,
        SQL_STREAMING,
        POOLED_SPARKSQL_CONNECTION,
        ANALYSIS_ML_TRAIN,
        SAVED_MODEL_OPERATION,
        MODEL_EVALUATION_OPERATION,
        JUPYTER_NOTEBOOK_KERNEL,
        WEBAPP_BACKEND,
        EDA,
        API_DEPLOYER_DEPLOYMENT,
        EXTERNAL_DEPLOYMENT_INFRA_OPERATION,
        CODE_STUDIO,
        DATASET_SAMPLE_BUILD,
        DATASET_CHARTS,
        DATASET_CLEARING,
        DATASET_OR_CONNECTION_TESTING,
        METRICS,
        AI_SERVICES,
        PROMPT_STUDIO,
        CONTAINERIZED_DSS_ENGINE,
        SCENARIO_TRIGGER,
        READ_DATA,
        MACRO,
        HF_MODEL,
        LLM_API,
        RAG_KERNEL,
        PYTHON_AGENT_KERNEL,
        PYTHON_AGENT_TOOL_KERNEL,
        DOCUMENT_EXTRACTION_KERNEL,
        PII_GUARDRAIL_KERNEL,
        UNKNOWN,
        JUPYTER_NOTEBOOK_EXPORT,
    }
    
    /**
     * Every factory sets this, so it is non-null on any instance built through them, and it
     * decides which of the other fields are meaningful.
     */
    public ComputeResourceUsageContextType type;
    /**
     * Comes from AuthCtx.getIdentifier() when a factory receives an AuthCtx. forHFModel and
     * forPIIGuardrailKernel take none, so it stays null for HF_MODEL and PII_GUARDRAIL_KERNEL
     * contexts.
     */
    public String authIdentifier;
    /**
     * Most factories fill this, but it stays null for POOLED_SPARKSQL_CONNECTION,
     * API_DEPLOYER_DEPLOYMENT and EXTERNAL_DEPLOYMENT_INFRA_OPERATION, whose factories take no
     * project key.
     */
    public String projectKey;
    public String jobId;    // Also used for CDE
    public String activityId;   // Also used for CDE
    /**
     * No factory in this class sets activityType, recipeType, recipeName, stepId, triggerId,
     * sparkConf or query, so they are non-null only when code assigns the public field directly.
     */
    public String activityType;
    /**
     * Only forMacro sets this.
     */
    public String runnableType;
    /**
     * Shared by the EDA, DATASET_SAMPLE_BUILD, DATASET_CHARTS, METRICS, DATASET_CLEARING,
     * DATASET_OR_CONNECTION_TESTING and READ_DATA contexts, so readers must check type to know
     * which operation the name belongs to. forEDA stores its datasetSmartName argument here
     * unchanged.
     */
    public String datasetName;
    public String recipeType;
    public String recipeName;
    /**
     * Set by forScenarioTrigger and by forMacro.
     */
    public String scenarioId;
    public String stepId;
    public String triggerId;
    public String webappId;
    public String analysisId;
    /**
     * Set by forHFModel, forRAGKernel and forPythonAgentKernel, and by no other factory.
     */
    public String llmId;
    public String toolId;
    public String savedModelId;
    public String savedModelVersionId;
    /**
     * forModelEvaluationOperation fills this from its parameter named id, not from a parameter of
     * its own name.
     */
    public String mesId;
    public String evaluationId;
    public String mlTaskId;
    public String sessionId;
    public String sqlNotebookId;
    /**
     * Set for both JUPYTER_NOTEBOOK_KERNEL and JUPYTER_NOTEBOOK_EXPORT, but only the kernel
     * context also sets jupyterSessionId.
     */
    public String jupyterNotebookId;
    public String jupyterSessionId;
    public String codeStudioId;
    public String codeStudioTemplateId;
    public String promptStudioId;
    public String insightId;
    public String clusterId;
    /**
     * Only forExternalDeploymentInfraOperation sets this.
     */
    public String connection;
    public String aiFeature;
    public String aiUsagePurpose;
    public String apiDeployerInfraId;
    public String apiDeployerServiceId;
    public String apiDeployerDeploymentId;
    public String sparkConf;
    public String query;
    
    /**
     * Package-private, so code outside com.daltetra.dip.resourceusage can get instances only
     * through the static factories and cannot subclass this class. Every field starts null.
     */
    ComputeResourceUsageContext() {

    }
    
    /**
     * authCtx must be non-null, here and in every factory that takes one, because getIdentifier()
     * is called on it. A null context throws a NullPointerException before any instance is
     * returned.
     */
    public static ComputeResourceUsageContext forJobMainProcess(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.JOB_MAIN_PROCESS;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.jobId = jobId;
        return crc;
    }

    /**
     * Sets the same fields as forJobMainProcess, so consumers can tell dependency computation from
     * the main process only by type.
     */
    public static ComputeResourceUsageContext forJobDepsComputation(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.JOB_DEPS_COMPUTATION;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.jobId = jobId;
        return crc;
    }
    /**
     * Adds activityId to the job fields, so usage can be attributed to one activity within a job.
     */
    public static ComputeResourceUsageContext forJobActivity(AuthCtx authCtx, String projectKey, String jobId, String activityId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.JOB_ACTIVITY;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.jobId = jobId;
        crc.activityId = activityId;
        return crc;
    }

    /**
     * Sets exactly the same four fields as forJobActivity and differs only by the
     * CONTAINERIZED_DSS_ENGINE type, so jobId and activityId must be read together with type.
     */
    public static ComputeResourceUsageContext forCDE(AuthCtx authCtx, String projectKey, String jobId, String activityId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.CONTAINERIZED_DSS_ENGINE;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.jobId = jobId;
        crc.activityId = activityId;
        return crc;
    }
    /**
     * jobId stays null here, and the activity is keyed by projectKey and activityId only.
     */
    public static ComputeResourceUsageContext forContinuousActivity(AuthCtx authCtx, String projectKey, String activityId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.CONTINUOUS_ACTIVITY;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.activityId = activityId;
        return crc;
    }
    /**
     * Identifies a training run by three ids (analysis, ML task and session), each stored as
     * given.
     */
    public static ComputeResourceUsageContext forAnalysisMLTrain(AuthCtx authCtx, String projectKey, String analysisId, String mlTaskId, String sessionId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.ANALYSIS_ML_TRAIN;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.analysisId = analysisId;
        crc.mlTaskId = mlTaskId;
        crc.sessionId = sessionId;
        return crc;
    }
     /**
      * Takes no AuthCtx, so it cannot fail on a null context, and the result has a null
      * authIdentifier. Only llmId and projectKey are set.
      */
     public static ComputeResourceUsageContext forHFModel(String projectKey, String llmId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.HF_MODEL;
        crc.llmId = llmId;
        crc.projectKey = projectKey;
        return crc;
     }

     /**
      * Has the same shape as forPythonAgentKernel (identity, project and llmId), so only type
      * tells the two apart. Setting authIdentifier before type has no effect, since nothing reads
      * the object until it is returned.
      */
     public static ComputeResourceUsageContext forRAGKernel(AuthCtx authCtx, String projectKey, String llmId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.authIdentifier = authCtx.getIdentifier();
        crc.type = ComputeResourceUsageContextType.RAG_KERNEL;
        crc.projectKey = projectKey;
        crc.llmId = llmId;
        return crc;
     }

     public static ComputeResourceUsageContext forPythonAgentKernel(AuthCtx authCtx, String projectKey, String llmId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.authIdentifier = authCtx.getIdentifier();
        crc.type = ComputeResourceUsageContextType.PYTHON_AGENT_KERNEL;
        crc.projectKey = projectKey;
        crc.llmId = llmId;
        return crc;
     }

     /**
      * Stores toolId rather than llmId, so llmId stays null for PYTHON_AGENT_TOOL_KERNEL contexts.
      */
     public static ComputeResourceUsageContext forPythonAgentTool(AuthCtx authCtx, String projectKey, String toolId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.authIdentifier = authCtx.getIdentifier();
        crc.type = ComputeResourceUsageContextType.PYTHON_AGENT_TOOL_KERNEL;
        crc.projectKey = projectKey;
        crc.toolId = toolId;
        return crc;
     }

     /**
      * Records only identity and project, with no further identifier.
      */
     public static ComputeResourceUsageContext forDocumentExtractionKernel(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.authIdentifier = authCtx.getIdentifier();
        crc.type = ComputeResourceUsageContextType.DOCUMENT_EXTRACTION_KERNEL;
        crc.projectKey = projectKey;
        return crc;
     }

     /**
      * Like forHFModel, needs no AuthCtx and leaves authIdentifier null, so projectKey is the only
      * identifier.
      */
     public static ComputeResourceUsageContext forPIIGuardrailKernel(String projectKey) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.PII_GUARDRAIL_KERNEL;
        crc.projectKey = projectKey;
        return crc;
     }

        
    /**
     * Stores both the saved model id and its version id, so usage can be attributed to one
     * specific version.
     */
    public static ComputeResourceUsageContext forSavedMLOperation(AuthCtx authCtx, String projectKey, String savedModelId, String savedModelVersionId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.SAVED_MODEL_OPERATION;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.savedModelId = savedModelId;
        crc.savedModelVersionId = savedModelVersionId;
        return crc;
    }

    /**
     * The third argument goes into mesId. For example, forModelEvaluationOperation(ctx, "P", "m1",
     * "e7") yields projectKey "P", mesId "m1" and evaluationId "e7".
     */
    public static ComputeResourceUsageContext forModelEvaluationOperation(AuthCtx authCtx, String projectKey, String id, String evaluationId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.MODEL_EVALUATION_OPERATION;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.mesId = id;
        crc.evaluationId = evaluationId;
        return crc;
    }
    

    /**
     * Unlike every other factory that takes an AuthCtx, this one takes no project key either, so
     * the result carries only type and caller identity.
     */
    public static ComputeResourceUsageContext forPooledSparkSQLConnection(AuthCtx authCtx) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.POOLED_SPARKSQL_CONNECTION;
        crc.authIdentifier = authCtx.getIdentifier();
        return crc;
    }
    
    /**
     * The notebookId argument lands in sqlNotebookId, not in jupyterNotebookId.
     */
    public static ComputeResourceUsageContext forSQLNotebook(AuthCtx authCtx, String projectKey, String notebookId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.SQL_NOTEBOOK;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.sqlNotebookId = notebookId;
        return crc;
    }
    /**
     * Sets both jupyterNotebookId and jupyterSessionId. forJupyterNotebookExport reuses
     * jupyterNotebookId but sets no session.
     */
    public static ComputeResourceUsageContext forJupyterNotebookKernel(AuthCtx authCtx, String projectKey, String notebookId, String sessionId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.JUPYTER_NOTEBOOK_KERNEL;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.jupyterNotebookId = notebookId;
        crc.jupyterSessionId = sessionId;
        return crc;
    }

    public static ComputeResourceUsageContext forJupyterNotebookExport(AuthCtx authCtx, String projectKey, String notebookId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.JUPYTER_NOTEBOOK_EXPORT;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.jupyterNotebookId = notebookId;
        return crc;
    }
    
    public static ComputeResourceUsageContext forEDA(AuthCtx authCtx, String projectKey, String datasetSmartName) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.EDA;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.datasetName = datasetSmartName;
        return crc;
    }
    
    public static ComputeResourceUsageContext forWebappBackend(AuthCtx authCtx, String projectKey, String webappId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.WEBAPP_BACKEND;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.webappId = webappId;
        return crc;
    }

    /**
     * The three ids are all Strings taken in the order infra, service, deployment, so swapped
     * arguments still compile. projectKey stays null.
     */
    public static ComputeResourceUsageContext forAPIDeployerDeployment(AuthCtx authCtx, String infra , String service, String deployment) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.API_DEPLOYER_DEPLOYMENT;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.apiDeployerInfraId = infra;
        crc.apiDeployerServiceId = service;
        crc.apiDeployerDeploymentId = deployment;
        return crc;
    }

    /**
     * Only the connection name identifies the operation, and projectKey stays null.
     */
    public static ComputeResourceUsageContext forExternalDeploymentInfraOperation(AuthCtx authCtx, String connection) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.EXTERNAL_DEPLOYMENT_INFRA_OPERATION;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.connection = connection;
        return crc;
    }
    
    /**
     * templateId is stored as codeStudioTemplateId next to codeStudioId.
     */
    public static ComputeResourceUsageContext forCodeStudio(AuthCtx authCtx, String projectKey, String codeStudioId, String templateId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.CODE_STUDIO;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.codeStudioId = codeStudioId;
        crc.codeStudioTemplateId = templateId;
        return crc;
    }
    
    public static ComputeResourceUsageContext forDatasetSampleBuild(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.DATASET_SAMPLE_BUILD;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.datasetName = datasetName;
        return crc;
    }

    /**
     * Carries identity and project only, and the query field is not set here.
     */
    public static ComputeResourceUsageContext forSqlStreaming(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.SQL_STREAMING;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        return crc;
    }

    /**
     * Stores the same fields as forDatasetSampleBuild, forMetrics and forReadData, with only type
     * differing.
     */
    public static ComputeResourceUsageContext forDatasetCharts(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.DATASET_CHARTS;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.datasetName = datasetName;
        return crc;
    }

    public static ComputeResourceUsageContext forMetrics(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.METRICS;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.datasetName = datasetName;
        return crc;
    }

    /**
     * Stores aiFeature and the usagePurpose argument (as aiUsagePurpose) exactly as given. Nothing
     * here checks them against a fixed set of values.
     */
    public static ComputeResourceUsageContext forAIServices(AuthCtx authCtx, String projectKey, String aiFeature, String usagePurpose) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.AI_SERVICES;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.aiFeature = aiFeature;
        crc.aiUsagePurpose = usagePurpose;
        return crc;
    }

    /**
     * Like forDatasetCharts, keeps only identity, project and dataset name, so clearing is told
     * apart solely by type.
     */
    public static ComputeResourceUsageContext forDatasetClearing(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.DATASET_CLEARING;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.datasetName = datasetName;
        return crc;
    }

    /**
     * Only datasetName is stored as the target, and the connection field is not set by this
     * factory.
     */
    public static ComputeResourceUsageContext forDatasetOrConnectionTesting(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.DATASET_OR_CONNECTION_TESTING;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.datasetName = datasetName;
        return crc;
    }

    public static ComputeResourceUsageContext forPromptStudio(AuthCtx authCtx, String projectKey, String promptStudioId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.PROMPT_STUDIO;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.promptStudioId = promptStudioId;
        return crc;
    }
    
    /**
     * Only identity and project are set. Unlike the kernel factories, llmId is left null.
     */
    public static ComputeResourceUsageContext forLLMAPI(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.LLM_API;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        return crc;
    }
    
    /**
     * Stores scenarioId only, and triggerId and stepId are not set by this factory.
     */
    public static ComputeResourceUsageContext forScenarioTrigger(AuthCtx authCtx, String projectKey, String scenarioId) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.SCENARIO_TRIGGER;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.scenarioId = scenarioId;
        return crc;
    }

    public static ComputeResourceUsageContext forReadData(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
        crc.type = ComputeResourceUsageContextType.READ_DATA;
        crc.authIdentifier = authCtx.getIdentifier();
        crc.projectKey = projectKey;
        crc.datasetName = datasetName;
        return crc;
    }

    /**
     * runnableType comes before projectKey in the parameter list, unlike the other factories where
     * projectKey follows authCtx directly, and both are Strings, so swapped arguments still
     * compile. All five strings are stored without null checks, so an id that does not apply can
     * simply be passed as null.
     */
    public static ComputeResourceUsageContext forMacro(AuthCtx authCtx, String runnableType, String projectKey, String scenarioId, String clusterId, String insightId) {
            ComputeResourceUsageContext crc = new ComputeResourceUsageContext();
            crc.type = ComputeResourceUsageContextType.MACRO;
            crc.authIdentifier = authCtx.getIdentifier();
            crc.runnableType = runnableType;
            crc.projectKey = projectKey;
            crc.scenarioId = scenarioId;
            crc.clusterId = clusterId;
            crc.insightId = insightId;
            return crc;
        }
}
