/*
 * Defines the base for flow tools that compute per-node state for one project, plus session
 * records that track which tools are active. The constructor stores the auth context and project
 * key, then has Spring inject the protected DAO and service fields, so they are usable from
 * subclass constructor bodies onward. There are two branches. FlowTool recomputes in update on a
 * background future, and its result is fetched through getFlowState once update finishes. FlowView
 * computes on demand via computeState and keeps a focused item set that is changed through
 * setFocus.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractFlowTool {

    /**
     * Identifies each kind of tool; ActiveFlowTool stores one of these in its type field.
     */
    public enum FlowToolType {
        FLOW_ZONES,
        TAGS,
        CUSTOM_FIELDS,
        CONNECTIONS,
        COUNT_OF_RECORDS,
        FILESIZE,
        FILEFORMATS,
        RECIPES_ENGINES,
        RECIPES_CODE_ENVS,
        RECIPES_TYPES,
        IMPALA_WRITE_MODE,
        HIVE_MODE,
        SPARK_CONFIG,
        SPARK_PIPELINES,
        SQL_PIPELINES,
        CDE_PIPELINES,
        PARTITIONING,
        PARTITIONS,
        SCENARIOS,
        CREATION,
        CREATED_BY_COBUILD,
        LAST_MODIFICATION,
        LAST_COBUILD_MODIFICATION,
        LAST_BUILD,
        LAST_BUILD_DURATION,
        RECENT_ACTIVITY,
        WATCH,
        COLUMN_USAGE,
        COPY,
        PROPAGATE_SCHEMA,
        CHECK_CONSISTENCY,
        DATA_QUALITY
    }
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected ManagedFolderDAO managedFolderDAO;
    @Autowired protected SavedModelsDAO savedModelsDAO;
    @Autowired protected ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired protected RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired protected LabelingTasksDAO labelingTasksDAO;
    @Autowired protected StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired protected RecipesDAO recipesDAO;
    @Autowired protected ScenariosDAO scenariosDAO;
    @Autowired protected TransactionService transactionService;
    @Autowired protected FutureService futureService;
    @Autowired protected FlowGraphService graphService;
    @Autowired protected TaggingService taggingService;

    protected final AuthCtx authCtx;
    protected final String projectKey;


    public AbstractFlowTool(AuthCtx authCtx, String projectKey) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        // Injection runs here, before any subclass field initializers, so an injected field in a
        // subclass must not have an initializer or it would be reset to that value afterwards.
        SpringUtils.getInstance().autowire(this);
    }

    public interface FlowState {}

    public static class UserSessions {
        /**
         * One entry per project, keyed by a string; each entry holds that project's active tools.
         */
        public Map<String, UserSessionsInProject> projects = new HashMap<>();
    }

    public static class UserSessionsInProject {
        /**
         * Active tools keyed by a string id.
         */
        public Map<String, ActiveFlowTool> active = new HashMap<>();
        public String currentId;
    }

    public static class ActiveFlowTool {
        public FlowToolType type;
        public String id;
        public JsonObject toolInitialData;

        /**
         * Transient, so Java serialization and Gson's default settings skip the live handler and
         * keep only type, id and initial data.
         */
        public transient AbstractFlowTool handler;
    }

    /**
     * FlowTool's update thread calls this with null params, so implementations used there must
     * accept null.
     */
    public abstract FlowState getFlowState(final JsonObject params) throws Exception;

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void stop() {}

    /**
     * Base for tools that update their state in a background future
     */
    public abstract static class FlowTool extends AbstractFlowTool {
        public FlowTool(AuthCtx authCtx, String projectKey) {
            super(authCtx, projectKey);
        }

        public abstract void update(JsonObject options) throws IOException, InterruptedException;

        public FutureResponse<FlowState> getUpdateFuture(final AuthCtx ctx, final JsonObject options) throws Exception {
            // The context must be a DSSAuthCtx; any other AuthCtx makes this cast throw
            // ClassCastException.
            AsynchronousFlowToolUpdateThread thread = new AsynchronousFlowToolUpdateThread((DSSAuthCtx) ctx, options);
            // The anonymous TypeToken subclass keeps the generic type FutureResponse<FlowState> at
            // runtime, which a plain class literal cannot express.
            return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<FlowState>>() {});
        }

        /**
         * Gives the future a fixed action id and display name; built once per thread in its
         * constructor.
         */
        private FuturePayload buildFuturePayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "update_flow_tool";
            fp.displayName = "Compute flow tool state";
            return fp;
        }

        class AsynchronousFlowToolUpdateThread extends FutureThread<FlowState> {
            private final FuturePayload futurePayload;
            final JsonObject options;
            /**
             * Set only after update returns normally; if update throws, it stays false and
             * getResult keeps returning null.
             */
            boolean done;

            public AsynchronousFlowToolUpdateThread(DSSAuthCtx owner, JsonObject options) {
                super(owner);
                this.options = options;
                this.futurePayload = buildFuturePayload();
            }
            @Override
            public FlowState getResult() {
                // Before execute finishes there is no result yet, so null is returned rather than
                // a partial state.
                if(done) {
                    try {
                        return getFlowState(null);
                    } catch (Exception e) {
                        // A failing read is logged and reported as a null result instead of
                        // failing the future.
                        logger.info("Failed to get flow tool state", e);
                        return null;
                    }
                } else {
                    return null;
                }
            }

            /**
             * Runs the subclass recomputation with the options passed to getUpdateFuture, then
             * marks the result readable.
             */
            public void execute() throws Exception {
                update(options);
                done = true;
            }
            @Override
            public FuturePayload getPayload() {
                return futurePayload;
            }

            @Override
            public double getDangerosity() {
                return 0;
            }
        }
    }

    /**
     * Base for views that compute their state on demand and keep a set of focused items
     */
    public abstract static class FlowView extends AbstractFlowTool {
        public FlowView(AuthCtx authCtx, String projectKey) {
            super(authCtx, projectKey);
        }

        /**
         * The mode is ignored here; views that have modes override this.
         */
        public void setFocus(Collection<String> focusedItems, String mode) throws Exception {
            setFocus(focusedItems);
        }

        public abstract void setFocus(Collection<String> focused) throws Exception;
        public abstract FlowState computeState() throws Exception;
    }

    /**
     * Shared by nested classes, including the update thread for its failure logging.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools");
}
