/*
 * Holds the identifiers that tie a resource usage to one part of the application: a context type,
 * the caller's identity string from AuthCtx and the ids relevant to that type. Instances are made
 * only through static factories. Each factory sets the type, the identity and its own subset of
 * ids, and leaves every other field null. Because the fields are public, callers can fill the rest
 * after creation, such as scenario ids or Spark settings.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.security.AuthCtx;

/*
 * Contains context attached to a compute resource usage, used to identify the usage context when doing analysis and correlating
 * resource usage with a given module of the application (job, ML training, scenario...)
 */
public class ComputeResourceUsageContext {

    /**
     * Blocks direct construction, so adding a context type means adding both an enum value and a
     * factory here.
     */
    private ComputeResourceUsageContext() {}
    
    /**
     * Each value has exactly one factory below. No factory sets activityType, recipeType,
     * recipeName, scenarioId, stepId, triggerId, sparkConf, connection or query.
     */
    public enum ComputeResourceUsageContextType {
        JOB_MAIN_PROCESS,
        JOB_DEPS_COMPUTATION,
        JOB_ACTIVITY,
        SQL_NOTEBOOK,
        POOLED_SPARKSQL_CONNECTION,
        ANALYSIS_ML_TRAIN,
        SAVED_MODEL_OPERATION,
        MODEL_EVALUATION_OPERATION,
        JUPYTER_NOTEBOOK_KERNEL,
        WEBAPP_BACKEND,
        EDA,
        API_DEPLOYER_DEPLOYMENT
    }
    
    /**
     * Every factory sets this and authIdentifier; these are the only two fields that all instances
     * carry.
     */
    public ComputeResourceUsageContextType type;
    public String authIdentifier; // String identifier returned by AuthCtx.getIdentifier()
    
    // All contexts can have a project key
    public String projectKey;
    
    // JOB_MAIN_PROCESS & JOB_DEPS_COMPUTATION & JOB_ACTIVITY
    public String jobId;
    
    // JOB_ACTIVITY
    public String activityId;
    public String activityType;
    public String recipeType;
    public String recipeName;
    
    // Scenario (steps & triggers)
    public String scenarioId;
    public String stepId;
    public String triggerId;
    
    // WEBAPP_BACKEND
    public String webappId;

    // ANALYSIS_ML_TRAIN
    public String analysisId;
    public String mlTaskId;
    public String sessionId;

    // SAVED_MODEL_OPERATION
    public String savedModelId;
    public String savedModelVersionId;

    // MODEL_EVALUATION_OPERATION
    public String mesId;
    public String runId;

    // SQL_NOTEBOOK
    public String sqlNotebookId;
    
    // Jupyter notebook
    public String jupyterNotebookId;
    public String jupyterSessionId;
    
    // API_DEPLOYER_DEPLOYMENT
    public String apiDeployerInfraId;
    public String apiDeployerServiceId;
    public String apiDeployerDeploymentId;
    
    /**
     * These three fields are not tied to any context type and no factory sets them; callers assign
     * them directly.
     */
    public String sparkConf;
    public String connection;
    public String query;

    /**
     * authCtx must be non-null because getIdentifier is called on it. The identity is copied as a
     * string now, so later changes to authCtx do not show here.
     */
    public static ComputeResourceUsageContext forJobMainProcess(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_MAIN_PROCESS;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        return ctx;
    }

    
    /**
     * Sets the same fields as forJobMainProcess, so the two contexts differ only in their type.
     */
    public static ComputeResourceUsageContext forJobDepsComputation(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_DEPS_COMPUTATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        return ctx;
    }


    /**
     * Adds activityId on top of the job fields; the activity and recipe descriptors stay null
     * unless they are set afterwards.
     */
    public static ComputeResourceUsageContext forJobActivity(AuthCtx authCtx, String projectKey, String jobId, String activityId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_ACTIVITY;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        ctx.activityId = activityId;
        return ctx;
    }

    /**
     * Fills sessionId, which no other factory uses; Jupyter sessions go into jupyterSessionId
     * instead.
     */
    public static ComputeResourceUsageContext forAnalysisMLTrain(AuthCtx authCtx, String projectKey, String analysisId, String mlTaskId, String sessionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.ANALYSIS_ML_TRAIN;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.analysisId = analysisId;
        ctx.mlTaskId = mlTaskId;
        ctx.sessionId = sessionId;
        return ctx;
    }
    
    /**
     * The model version is identified by savedModelId together with savedModelVersionId.
     */
    public static ComputeResourceUsageContext forSavedMLOperation(AuthCtx authCtx, String projectKey, String savedModelId, String savedModelVersionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SAVED_MODEL_OPERATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.savedModelId = savedModelId;
        ctx.savedModelVersionId = savedModelVersionId;
        return ctx;
    }
    
    /**
     * The id argument is stored as mesId.
     */
    public static ComputeResourceUsageContext forModelEvaluationOperation(AuthCtx authCtx, String projectKey, String id, String runId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.MODEL_EVALUATION_OPERATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.mesId = id;
        ctx.runId = runId;
        return ctx;
    }
    
    /**
     * Only type and identity are set; projectKey stays null.
     */
    public static ComputeResourceUsageContext forPooledSparkSQLConnection(AuthCtx authCtx) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.POOLED_SPARKSQL_CONNECTION;
        ctx.authIdentifier = authCtx.getIdentifier();
        return ctx;
    }
    
    /**
     * notebookId is stored in sqlNotebookId.
     */
    public static ComputeResourceUsageContext forSQLNotebook(AuthCtx authCtx, String projectKey, String notebookId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SQL_NOTEBOOK;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.sqlNotebookId = notebookId;
        return ctx;
    }

    /**
     * notebookId and sessionId map to jupyterNotebookId and jupyterSessionId, not to the ML
     * sessionId field.
     */
    public static ComputeResourceUsageContext forJupyterNotebookKernel(AuthCtx authCtx, String projectKey, String notebookId, String sessionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JUPYTER_NOTEBOOK_KERNEL;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jupyterNotebookId = notebookId;
        ctx.jupyterSessionId = sessionId;
        return ctx;
    }
    
    /**
     * Sets the project key and no other id.
     */
    public static ComputeResourceUsageContext forEDA(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.EDA;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        return ctx;
    }
    
    /**
     * Sets webappId alongside the project key.
     */
    public static ComputeResourceUsageContext forWebappBackend(AuthCtx authCtx, String projectKey, String webappId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.WEBAPP_BACKEND;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.webappId = webappId;
        return ctx;
    }
    
    /**
     * Sets the three deployer ids but no projectKey, so code that groups usages by project finds
     * null here.
     */
    public static ComputeResourceUsageContext forAPIDeployerDeployment(AuthCtx authCtx, String infra, String service, String deployment) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.API_DEPLOYER_DEPLOYMENT;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.apiDeployerInfraId = infra;
        ctx.apiDeployerServiceId = service;
        ctx.apiDeployerDeploymentId = deployment;
        return ctx;
    }
}
