/*
 * Keeps a process-wide, in-memory table of remote or container executions keyed by id. The code
 * that launches a run registers its context, and later code looks the run up by that id and
 * removes it when done. Each registration builds an Execution holding the auth context, paths,
 * payload, code envs, a freshly generated secret, a configuration flag, the backend home path and
 * the product version. Every access to the table goes through a static synchronized method, so the
 * class object is the lock. The usual order is add, then any number of get calls, then remove.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class RemoteRunsRegistry {
    
    /**
     * Callback an Execution can carry, taking the full path of a file that was uploaded.
     */
    public static interface RemoteFileUploadListener {
        public void notifyUpload(String fullPath);
    }
    
    /**
     * Kind of work an Execution runs; it is stored on the Execution and written to the debug log
     * when the run is registered.
     */
    public static enum ExecutionType {
        
        // TEST
        TEST_PING,
        
        // CODE RECIPES
        RECIPE_PYTHON,
        RECIPE_PREDICTION_TRAIN_PYTHON,
        RECIPE_PREDICTION_TRAIN_MULTITARGET,
        RECIPE_CLUSTERING_TRAIN_PYTHON,
        RECIPE_PREDICTION_TRAIN_DEEPHUB,
        RECIPE_PREDICTION_TRAIN_TIMESERIES,
        RECIPE_PREDICTION_TRAIN_CAUSAL,
        
        RECIPE_PREDICTION_SCORE_PYTHON,
        RECIPE_PREDICTION_SCORE_MULTI_TARGET,
        RECIPE_PREDICTION_SCORE_KERAS,
        RECIPE_PREDICTION_SCORE_DEEPHUB,
        RECIPE_PREDICTION_SCORE_MLFLOW,
        RECIPE_PREDICTION_SCORE_TIMESERIES,
        RECIPE_PREDICTION_SCORE_CAUSAL,
        RECIPE_CLUSTERING_SCORE_PYTHON,
        
        RECIPE_PREDICTION_EVAL_PYTHON,
        RECIPE_PREDICTION_EVAL_MULTI_TARGET,
        RECIPE_PREDICTION_EVAL_KERAS,
        RECIPE_PREDICTION_EVAL_TIMESERIES,
        RECIPE_PREDICTION_EVAL_CAUSAL,
        RECIPE_CLUSTERING_CLUSTER_PYTHON,
        
        RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON,
        RECIPE_PREDICTION_EVAL_MLFLOW,
        RECIPE_LLM_EVALUATION_PYTHON,
        RECIPE_AGENT_EVALUATION_PYTHON,

        // Diagnostic activities
        DOCTOR_PYTHON,

        // CODE RECIPES
        RECIPE_R,
        SPARK,

        // Code studios
        CODE_STUDIO,

        // notebooks
        NOTEBOOK_PYTHON,
        NOTEBOOK_R,

        // Webapps
        WEBAPP_STD,
        WEBAPP_BOKEH,
        WEBAPP_DASH,
        WEBAPP_SHINY,
        WEBAPP_STREAMLIT,
        
        SIMPLE_PYTHON,
        ML_INTERACTIVE_SCORING,
        RECIPE_CPYTHON,

        CDE,

        // LLM Fine Tuning recipes
        RECIPE_FINE_TUNING_LLM,
        ;
    }
    
    /**
     * Describes one registered run. The auth context, path sets, upload listener and secret are
     * marked transient, so serializers that honor that modifier leave them out of the serialized
     * form.
     */
    public static class Execution {
        public final String dssVersion;
        public final String id;
        public transient AuthCtx authCtx;
        public final String projectKey;
        public final String backendDipHomePath;
        @Nullable public final String contextPath;
        public final String executionPath;
        public final boolean resyncPythonCode;
        /**
         * The constructor copies the caller's collection into a new mutable HashSet, so later
         * changes to that collection do not show up here; null becomes an empty set.
         */
        public final transient Set<String> readablePaths;
        public final transient Set<String> writablePaths;
        public final ExecutionType type;
        public final String definition;
        public final String payload;
        public final List<CodeEnvModel.EnvFullRef> codeEnvs;
        public RemoteRunEnvDef envResource;
        public transient RemoteFileUploadListener uploadListener;
        /**
         * Set from the secret generated for each registration in add; it is not final, so it can
         * be replaced after construction.
         */
        public transient String secretId;


        public Execution(String id, AuthCtx authCtx, String projectKey, String contextPath, String executionPath, ExecutionType type,
                String definition, String payload, Collection<String> readablePaths, Collection<String> writablePaths,
                List<CodeEnvModel.EnvFullRef> codeEnvs, String secretId, boolean resyncPythonCode, RemoteRunEnvDef envResource) {
            this.id = id;
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            // Read from the DIP_HOME environment variable at construction, so that variable must
            // be set; a relative value is made absolute against the working directory.
            this.backendDipHomePath = new File(System.getenv("DIP_HOME")).getAbsolutePath();
            this.contextPath = contextPath;
            this.executionPath = executionPath;
            this.type = type;
            this.definition = definition;
            this.payload = payload;
            this.readablePaths = readablePaths == null ? new HashSet<>() : Sets.newHashSet(readablePaths);
            this.writablePaths = writablePaths == null ? new HashSet<>() : Sets.newHashSet(writablePaths);
            // Goes through the lazily cached version, so only the first Execution built triggers
            // the configuration lookup.
            this.dssVersion = RemoteRunsRegistry.getDssVersion();
            // A null list becomes an immutable empty list; a non-null list is stored as given
            // rather than copied.
            this.codeEnvs = codeEnvs == null ? Collections.emptyList() : codeEnvs;
            this.secretId = secretId;
            this.resyncPythonCode = resyncPythonCode;
            this.envResource = envResource;
        }

    }
    
    /**
     * Plain HashMap; it is only touched inside the synchronized static methods, and that is what
     * keeps concurrent registrations and lookups consistent.
     */
    private static final Map<String, Execution> registry = new HashMap<>();

    /**
     * Cached product version, filled on the first call to getDssVersion.
     */
    private static String dssVersion;

    /**
     * Convenience overload that registers with no environment resource by passing null for it.
     */
    public static synchronized void add(String id, AuthCtx authCtx, String projectKey, @Nullable String contextPath, String executionPath, ExecutionType type,
                                        String definition, String payload, Collection<String> readablePaths, Collection<String> writablePaths,
                                        List<CodeEnvModel.EnvFullRef> codeEnvs) {
        add(id, authCtx, projectKey, contextPath, executionPath, type, definition, payload, readablePaths, writablePaths, codeEnvs, null);
    }

    public static synchronized void add(String id, AuthCtx authCtx, String projectKey, @Nullable String contextPath, String executionPath, ExecutionType type,
            String definition, String payload, Collection<String> readablePaths, Collection<String> writablePaths,
            List<CodeEnvModel.EnvFullRef> codeEnvs, @Nullable RemoteRunEnvDef envResource) {
        logger.debugV("Registering container execution %s of type %s", id, type);
        // A new secret is made for every registration, so adding the same id twice gives it a
        // different secretId.
        String secretId = SecretKeyGenerator.generateSmall();
        // Read from configuration on each add, defaulting to false, so a changed setting applies
        // to runs registered after the change.
        boolean resyncPythonCode = ApplicationConfigurator.getParams().getBoolParam("dku.containerexec.resyncPythonCode", false);
        // HashMap.put replaces any existing entry with the same id.
        registry.put(id, new Execution(id, authCtx, projectKey, contextPath, executionPath, type, definition, payload, readablePaths, writablePaths,
                                       codeEnvs, secretId, resyncPythonCode, envResource));
    }
    
    public static synchronized Execution get(String id) {
        return registry.get(id);
    }

    /**
     * Returns the removed Execution, or null when the id was not registered; the debug line is
     * logged in both cases.
     */
    public static synchronized Execution remove(String id) {
        logger.debugV("Finished with container execution %s", id);
        return registry.remove(id);
    }

    /**
     * Stores the version from the application configuration on the first call and returns the
     * stored value afterwards. When reached from the constructor inside add, the class lock held
     * by add covers both the null check and the assignment.
     */
    private static String getDssVersion() {
        if (dssVersion == null) {
            dssVersion = ApplicationConfigurator.getDSSVersion().product_version;
        }
        return dssVersion;
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.remoterun.registry");
}
