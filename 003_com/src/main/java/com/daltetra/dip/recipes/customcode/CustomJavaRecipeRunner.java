/*
 * Runs a Java recipe supplied by a plugin as one activity of a flow job. init loads the recipe
 * class through the plugin's class loader, resolves its settings and initializes the instance. run
 * then hands that instance an execution context and a backend client. The context exposes the
 * recipe's inputs and outputs as info objects built from the recipe model and the job subgraph,
 * giving access to partitions, schemas, row readers and writers, file-system providers, SQL table
 * locations and direct SQL execution. init must run before run or notifyBeforeAborting, because
 * both use the recipe instance that init creates.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.plugin.BackendClient;
import com.daltetra.dip.plugin.CustomRecipe;
import com.daltetra.dip.plugin.ExecutionContext;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomJavaRecipeRunner implements FlowRunnable, RecipeRunner, AbortableRecipeRunner {

    @Autowired
    private CustomCodeRecipesService service;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    private APITicketService apiTicketService;
    @Autowired
    private ComputableFromRefService computableFromRefService;
    @Autowired
    protected DatasetWritingService datasetWritingService;

    /**
     * The activity, its subgraph and the recipe are fixed at construction and shared by all inner
     * classes through the enclosing instance.
     */
    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;

    /**
     * Both are null until init completes.
     */
    private CustomCodeRecipeParams params;
    private CustomRecipe remoteRecipe;

    public CustomJavaRecipeRunner(JobActivity activity) {
        this.activity = activity;
        // The cast assumes the activity was scheduled for a recipe subgraph; any other subgraph
        // type fails here with ClassCastException.
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void init() throws Exception {
        // Source sizes are recorded before any work starts, so job progress can be measured
        // against them.
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");

        // The registry resolves meta and params from the activity; the cast means this runner only
        // works with custom-code recipe types.
        CustomCodeRecipeMeta meta = (CustomCodeRecipeMeta) RecipeRegistry.getMeta(activity);
        LoadedCustomCodeRecipeDesc desc = meta.getPluginDesc();
        this.params = RecipeRegistry.getParamsAs(activity, CustomCodeRecipeParams.class);

        // Instantiate runner
        logger.info("Instantiate plugin dataset of type " + desc.getType());
        // The class loader is looked up by plugin type, so the recipe class resolves against that
        // plugin's own classes.
        ClassLoader classLoader = service.getClassloader(desc.getType());

        // isBlank rejects null, empty and whitespace-only class names before any class loading is
        // attempted.
        if (StringUtils.isBlank(desc.desc.recipeClass)) {
            throw new Exception("Incorrect custom recipe : no java class specified");
        }
        logger.info("Create recipe of class " + desc.desc.recipeClass);
        // The cast to CustomRecipe makes a configured class that does not implement the plugin
        // interface fail here with ClassCastException.
        this.remoteRecipe = (CustomRecipe) new PluginClazzLoader(classLoader).loadClazz(desc.desc.recipeClass);

        // Expand variables
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = service.getExpandedPluginSettings(desc.getType(), authCtxService.getAuthCtx(), recipe.getProjectKey(), params.customConfig);

        // Get configs
        JsonObject pluginConfig = expandedPluginSettings.pluginConfig;
        // config holds this recipe's own settings and pluginConfig the plugin-wide settings, both
        // after variable expansion for the current project and auth context.
        JsonObject config = expandedPluginSettings.config;
        // The resource folder is looked up by the recipe type, whereas the class loader above is
        // looked up by the plugin type.
        String resourceFolder = service.getResourceFolder(desc.recipeType);

        // Init
        remoteRecipe.init(recipe.getProjectKey(), config, pluginConfig, resourceFolder);
    }

    @Override
    public void run() throws Exception {
        // try-with-resources closes the API client whether the recipe returns or throws. A new
        // client, and so a new ticket, is made on each call.
        try (CustomRecipeBackendClient backendClient = new CustomRecipeBackendClient()) {
            ExecutionContext context = new CustomRecipeExecutionContext();

            remoteRecipe.run(context, backendClient);
        }
    }

    @Override
    public void notifyBeforeAborting() {
        // Abort is only forwarded; stopping the work is left to the plugin's abort implementation.
        remoteRecipe.abort();
    }

    /**
     * Gives the plugin HTTP access to the local backend, authenticated by a ticket for the current
     * job.
     */
    private class CustomRecipeBackendClient implements BackendClient, AutoCloseable {
        private TicketBasedIntercomAPIClient apiClient;
        private String ticketSecret;

        public CustomRecipeBackendClient() {
            // Create a ticket for the current job/activity
            ticketSecret = apiTicketService.getSingleTicket().getSecret();
            apiClient = new TicketBasedIntercomAPIClient("http://localhost:" + Integer.parseInt(System.getenv("DKU_BACKEND_PORT")), null, ticketSecret);
        }

        /**
         * Java picks non-varargs overloads first, so executePost(url, x) with one extra argument
         * goes to the object-body variant below, not to this form variant.
         */
        public JsonElement executePost(String url, Object... form) throws Exception {
            return apiClient.postFormToJSON(url, JsonElement.class, form);
        }

        /**
         * Sends data as the request body, as opposed to the form fields of the varargs overload.
         */
        public JsonElement executePost(String url, Object data) throws Exception {
            return apiClient.postObject(url, JsonElement.class, data);
        }

        public JsonElement executeGet(String url) throws Exception {
            return apiClient.get(url, JsonElement.class);
        }

        /**
         * Likewise, executeGet(url) with no form arguments resolves to the single-argument
         * overload above.
         */
        public JsonElement executeGet(String url, Object... form) throws Exception {
            return apiClient.getForm(url, JsonElement.class, form);
        }

        public String getTicket() {
            return this.ticketSecret;
        }

        /**
         * Returns the job's auth context, the same one used for dataset access in this runner.
         */
        @Override
        public Object getAuthCtx() {
            return authCtxService.getAuthCtx();
        }

        @Override
        public void close() throws Exception {
            apiClient.close();
        }
    }

    /**
     * Built fresh for each run; every lookup reads the recipe model and subgraph again, so no
     * state is cached between calls.
     */
    private class CustomRecipeExecutionContext implements ExecutionContext {

        @Override
        public String getRecipeName() {
            return recipe.getName();
        }

        @Override
        public File getTempFolder(String prefix) throws IOException {
            // Temp folders are grouped under "custom-java-recipe", with the caller's prefix
            // distinguishing them.
            return FlowJobUtils.getTmpFolder("custom-java-recipe", prefix);
        }

        @Override
        public List<InputInfo> getInputs() throws IOException {
            List<InputInfo> infos = Lists.newArrayList();
            // Each role can hold several inputs. Each input reference is resolved to a flow
            // computable and paired with the partitions the subgraph reads from it, so the list
            // follows role order and then item order.
            for (Map.Entry<String, SerializedRecipe.InputRole> e: recipe.getModel().getInputsUnsafe().entrySet()) {
                String role = e.getKey();
                for (SerializedRecipe.RecipeInput input: e.getValue().items) {
                    FlowComputable computable = computableFromRefService.get(recipe.getProjectKey(), input.ref);
                    infos.add(new FlowComputableInputInfo(role, computable, subgraph.getSourcePartitions(computable)));
                }
            }
            return infos;
        }

        @Override
        public List<OutputInfo> getOutputs() throws IOException {
            List<OutputInfo> infos = Lists.newArrayList();
            for (Map.Entry<String, SerializedRecipe.OutputRole> e: recipe.getModel().getOutputsUnsafe().entrySet()) {
                String role = e.getKey();
                for (SerializedRecipe.RecipeOutput output: e.getValue().items) {
                    FlowComputable computable = computableFromRefService.get(recipe.getProjectKey(), output.ref);
                    // Each output carries the single partition this job writes and the write mode
                    // declared in the recipe model.
                    infos.add(new FlowComputableOutputInfo(role, computable, subgraph.getTargetPartition(computable), output.getWriteMode()));
                }
            }
            return infos;
        }

        @Override
        public List<InputInfo> getInputsForRole(String role) throws IOException {
            List<InputInfo> infos = Lists.newArrayList();
            // Same construction as getInputs but for one role; an unknown role yields whatever the
            // model returns for it.
            for (SerializedRecipe.RecipeInput i: recipe.getModel().getInputsForRole(role)) {
                FlowComputable computable = computableFromRefService.get(recipe.getProjectKey(), i.ref);
                infos.add(new FlowComputableInputInfo(role, computable, subgraph.getSourcePartitions(computable)));
            }
            return infos;
        }

        @Override
        public List<OutputInfo> getOutputsForRole(String role) throws IOException {
            List<OutputInfo> infos = Lists.newArrayList();
            for (SerializedRecipe.RecipeOutput o: recipe.getModel().getOutputsForRole(role)) {
                FlowComputable computable = computableFromRefService.get(recipe.getProjectKey(), o.ref);
                infos.add(new FlowComputableOutputInfo(role, computable, subgraph.getTargetPartition(computable), o.getWriteMode()));
            }
            return infos;
        }

        @Override
        public void runSQLInConnection(String sql, InputOutputInfo io) throws IOException, SQLException {
            // The location is built from the info's project key and id and compared against the
            // full ids of the subgraph's sources and targets.
            DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(io.getProjectKey(), io.getId());

            FlowComputable computable = null;

            boolean isSource = false;

            // The loops do not break, so the last match wins, and targets are scanned after
            // sources. A dataset that is both source and target is therefore treated as a target.
            for (FlowComputable source: subgraph.getSources()) {
                if (source.getFullId().equals(loc.getFullName())) {
                    computable = source;
                    isSource = true;
                }
            }
            for (FlowComputable target: subgraph.getTargets()) {
                if (target.getFullId().equals(loc.getFullName())) {
                    computable = target;
                    isSource = false;
                }
            }

            // Only computables of this job's subgraph can be used; anything else is rejected.
            if (computable == null) {
                throw new IllegalArgumentException("Could not find input or output");
            }

            if (!(computable instanceof FlowDataset)) {
                throw new IllegalArgumentException("Not a dataset");
            }
            FlowDataset flowDataset = (FlowDataset) computable;
            // getMandatory loads the dataset definition through the DAO before its SQL nature is
            // checked.
            Dataset dataset = flowDataset.getMandatory(datasetsDAO);

            if (!DatasetInspector.isSQL(dataset)) {
                throw new IllegalArgumentException("Dataset is not SQL");
            }

            logger.info("Running sql in connection of " + (isSource ? "source" : "target") + " dataset " + loc.getFullName());

            // The plugin API declares only IOException and SQLException, so the other failures are
            // passed on as SQLException.
            try {
                // Connection settings come from the dataset itself, so the SQL runs with that
                // dataset's connection and the job's credentials.
                SQLConnectionProvider.SQLConnectionData connectionData = DatasetInspector.getSQLConnectionForSQLOrHiveDataset(authCtxService.getAuthCtx(), dataset);
                // Both the connection and the statement are closed at the end of the block, in
                // reverse order, even when execute throws.
                try (
                    SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connectionData, authCtxService.getAuthCtx(), recipe.getProjectKey());
                    Statement st = conn.createStatement(); // closes under try(), even in case of exception
                ) {
                    // Any result set the SQL produces is not read.
                    st.execute(sql);
                }
            } catch (DKUSecurityException e) {
                throw new SQLException(e.getMessage(), e);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, so callers can still see that
                // the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new SQLException(e.getMessage(), e);
            }
        }
    }

    /**
     * Adds the partitions read by the job and a way to stream rows out of a dataset input.
     */
    private class FlowComputableInputInfo extends FlowComputableInputOutputInfo implements ExecutionContext.InputInfo {
        private final List<Partition> partitions;

        FlowComputableInputInfo(String role, FlowComputable computable, List<Partition> partitions) throws IOException {
            super(role, computable);
            this.partitions = partitions;
        }

        @Override
        public List<Partition> getPartitions() {
            return partitions;
        }

        @Override
        public void pullFromDataset(ProcessorOutput output, ColumnFactory cf, RowFactory rf) throws Exception {
            // getAsDataset throws for folders and other non-dataset inputs, so only datasets can
            // be pulled. Rows go to the given output, built with the caller's column and row
            // factories.
            UniversalSingleThreadPusher.push(authCtxService.getAuthCtx(), getAsDataset(), output, cf, rf);
        }

        /**
         * Reads the schema of the Dataset loaded at construction, not a fresh copy from storage.
         */
        @Override
        public Schema getSchema() {
            return getAsDataset().getSchema();
        }
    }

    /**
     * Adds the target partition, the write mode and operations that write to, re-schema or clear a
     * dataset output.
     */
    private class FlowComputableOutputInfo extends FlowComputableInputOutputInfo implements ExecutionContext.OutputInfo {
        private final Partition partition;
        private final Output.WriteMode mode;

        FlowComputableOutputInfo(String role, FlowComputable computable, Partition partition, Output.WriteMode mode) throws IOException {
            super(role, computable);
            this.partition = partition;
            this.mode = mode;
        }

        @Override
        public Partition getPartition() {
            return partition;
        }

        @Override
        public Output.WriteMode getWriteMode() {
            return mode;
        }

        @Override
        public OutputWriter pushToDataset() throws Exception {
            // The writer is built for the job's target partition and opened in the output's
            // declared write mode.
            try (DatasetHandler handler = (DatasetHandler) getAsDataset().buildHandler(authCtxService.getAuthCtx())) {
                return handler.buildOutput(partition, 0, 1, new WarningsContext()).getWriter(mode);
            }
        }

        @Override
        public void setSchema(Schema schema) throws Exception {
            Dataset dataset = getAsDataset();
            // The schema is written to storage, then propagated to the running kernel or backend,
            // and finally set on the cached Dataset. The cached copy is what later calls on this
            // info read.
            datasetWritingService.writeDatasetSchema(authCtxService.getAuthCtx(), dataset.getDatasetLoc(), schema,false, null);
            KernelSession.propagateSchemaToJekOrBackend(dataset.getLoc().getFullName(), schema);
            dataset.setSchema(schema);
        }

        @Override
        public void clear() throws Exception {
            try (DatasetHandler handler = (DatasetHandler) getAsDataset().buildHandler(authCtxService.getAuthCtx())) {
                // Only the job's target partition is cleared, passed as a one-element list.
                handler.clearPartitions(Lists.newArrayList(partition));
            }
        }
    }

    /**
     * Shared base for input and output infos. The location and partitionable are resolved once at
     * construction; provider and singleFile are filled only by getFSProvider.
     */
    private class FlowComputableInputOutputInfo implements ExecutionContext.InputOutputInfo {
        private final FlowComputable computable;
        private final String role;
        private final AnyLoc loc;
        private final Partitionable partitionable;
        private FSProvider provider;
        private String singleFile;

        FlowComputableInputOutputInfo(String role, FlowComputable computable) throws IOException {
            this.role = role;
            this.computable = computable;
            // Splits the computable's full id into project key and id for getProjectKey and getId.
            this.loc = DatasetLocUtils.DatasetLoc.resolveFull(computable.getFullId());
            // Partitionable stays null for computables that are not FlowPartitionable, and the
            // methods below treat null as neither dataset nor folder.
            this.partitionable = computable instanceof FlowPartitionable ? ((FlowPartitionable) computable).getPartitioned(datasetsDAO) : null;
        }

        protected Dataset getAsDataset() {
            // instanceof is false for null, so non-partitionable computables and managed folders
            // both get IllegalArgumentException.
            if (partitionable instanceof Dataset) {
                return (Dataset) partitionable;
            } else  {
                throw new IllegalArgumentException("Not a dataset");
            }
        }

        @Override
        public String getRole() {
            return role;
        }

        @Override
        public String getProjectKey() {
            return loc.getProjectKey();
        }

        @Override
        public String getId() {
            return loc.getId();
        }

        @Override
        public boolean isDataset() {
            return computable instanceof FlowDataset;
        }

        @Override
        public boolean isFolder() {
            return computable instanceof FlowManagedFolder;
        }

        @Override
        public boolean isModel() {
            return computable instanceof FlowSavedModel;
        }

        @Override
        public PartitioningScheme getPartitioningScheme() {
            // Null for computables without a partitionable, not an empty scheme.
            return partitionable != null ? partitionable.getPartitioningSchema() : null;
        }

        @Override
        public boolean hasFSProvider() {
            // Folders always report a provider. Any other partitionable is cast to Dataset, and
            // the answer depends on its dataset type.
            if (partitionable == null) {
                return false;
            }
            if (partitionable instanceof ManagedFolder) {
                return true;
            }
            Dataset dataset = (Dataset) partitionable;
            return FSProviderFactory.hasProvider(dataset.getType());
        }

        @Override
        public FSProvider getFSProvider() throws Exception {
            if (partitionable == null) {
                throw new IllegalArgumentException("Only datasets and folders can have a fs provider");
            }

            // Each call builds a new provider and replaces the stored one; the handler is closed
            // once the provider has been built.
            if (partitionable instanceof ManagedFolder) {
                ManagedFolder folder = (ManagedFolder) partitionable;

                try (ManagedFolderHandler handler = (ManagedFolderHandler) folder.buildHandler(authCtxService.getAuthCtx())) {
                    this.provider = handler.buildOneProvider();
                }
            } else { // Dataset
                Dataset dataset = (Dataset) partitionable;
                try (DatasetHandler handler = (DatasetHandler) dataset.buildHandler(authCtxService.getAuthCtx())) {
                    if (!(handler instanceof AbstractFSDatasetHandler)) {
                        throw new IllegalArgumentException("Only fs-like datasets can have a fs provider");
                    }

                    // File-system datasets also return a path, which getSingleFileInFSProvider
                    // exposes afterwards.
                    AbstractFSDatasetHandler.FSProviderAndPath providerAndSingleFile = ((AbstractFSDatasetHandler) handler).buildOneProvider();
                    this.provider = providerAndSingleFile.provider;
                    this.singleFile = providerAndSingleFile.path;
                }
            }

            return this.provider;
        }

        @Override
        public String getSingleFileInFSProvider() {
            // singleFile is meaningful only after getFSProvider has run. For a folder it stays
            // null, because only the dataset branch sets it.
            if (this.provider == null) {
                throw new IllegalArgumentException("getFSProvider() must be called first");
            }
            return singleFile;
        }

        @Override
        public boolean isSQLLike() {
            // Folders and non-partitionable computables are never SQL-like.
            if (partitionable instanceof Dataset) {
                Dataset dataset = (Dataset) partitionable;
                return DatasetInspector.isSQL(dataset);

            } else return false;
        }

        @Override
        public ExecutionContext.SQLLikeTableLocation getSQLInfo() throws IOException, SQLException {
            if (partitionable instanceof Dataset) {
                Dataset dataset = (Dataset) partitionable;
                SQLUtils.SQLTable table;
                try {
                    // The table name is resolved with the SQL dialect of the dataset's own
                    // connection.
                    table = DatasetUtils.getResolvedTable(dataset, DatasetInspector.getDSSConnectionForSQLOrHiveDataset(authCtxService.getAuthCtx(), dataset).getDialect(), true, false);
                } catch (DKUSecurityException e) {
                    // The plugin API declares only IOException and SQLException
                    throw new SQLException(e.getMessage(), e);
                }
                // The anonymous location captures the resolved table; getSchema returns null
                // rather than a blank schema name.
                return new ExecutionContext.SQLLikeTableLocation() {
                    @Override
                    public String getCatalog() {
                        return table.getCatalog();
                    }

                    @Override
                    public String getTable() {
                        return table.getTable();
                    }

                    @Override
                    public String getSchema() {
                        return table.getSchemaNullIfBlank();
                    }
                };
            } else {
                throw new IllegalArgumentException("Not a SQL-like dataset");
            }
        }
    }

    /**
     * All runner logging goes to the dku.flow.customjava category.
     */
    private static Logger logger = Logger.getLogger("dku.flow.customjava");
}
