/*
 * Exports each main dataset input of a recipe into the recipe's output managed folder, either by
 * handing the whole run to a containerized stream executor or by exporting in-process. The
 * constructor captures the activity, subgraph and recipe, and init must run before run because run
 * reads the params that init loads. Locally, the target partition folder is prepared once, then
 * each input is exported once per variables-expansion loop item. Unless the destination is custom
 * managed, each export goes to a job temp file that is then copied into the folder. Aborting is
 * passed to the container executor if one was started, otherwise the calling thread is
 * interrupted.
 */
package com.daltetra.dip.recipes.export;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.export.BasicExportHandler;
import com.daltetra.dip.export.CustomExportersRegistry;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportUtils;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DatasetExploreSettingsDAO;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ExportRecipeRunner
        implements FlowRunnable, RecipeRunner, AbortableRecipeRunner, ContainerizedDSSEngineAble {
    @Autowired
    private ExportUtils exportUtils;
    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private JobActivity activity;
    private RecipeRunnableSubgraph subgraph;
    private FlowRecipe recipe;

    /**
     * Set through setIsRunningInContainer and passed to the container config lookup, so the
     * container decision can take it into account.
     */
    private boolean isRunningInContainer;

    /**
     * The cast assumes the activity's subgraph is a recipe subgraph; any other kind throws
     * ClassCastException here, before any status is set.
     */
    public ExportRecipeRunner(JobActivity activity) {
        this.activity = activity;
        subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void setIsRunningInContainer() {
        isRunningInContainer = true;
    }

    @Autowired
    private DatasetsDAO datasetsDAO;

    protected List<FlowDataset> inputDatasets = new ArrayList<>();
    protected FlowDataset inputFD;

    /**
     * Null until init runs; run and runLocally dereference it.
     */
    protected ExportRecipeParams params;

    /**
     * Stays null unless run chose the container path; notifyBeforeAborting uses that to decide how
     * to abort.
     */
    protected ContainerizedStreamEngineExecutor containerizedRunner;

    @Override
    public void init() throws Exception {
        activity.setStatusMessage("Initializing");
        activity.fillSourceTotalSizes(datasetsDAO);
        params = RecipeRegistry.getParamsAs(activity, ExportRecipeParams.class);
    }

    @Override
    public void run() throws Exception {
        // A null config means no container applies, so the export runs in this process.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(
                isRunningInContainer, authCtxService.getAuthCtx(),
                activity.warnContext, params.containerSelection, recipe.getModel(), null);

        if (containerConfig != null) {
            logger.info("Run in container");
            containerizedRunner = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
            containerizedRunner.init();
            containerizedRunner.run();
        } else {
            runLocally();
        }
        // Reached only if the chosen path finished without throwing.
        activity.setAllSourcesCompletelyRead();
        activity.setStatusMessage("Done");
    }

    private void runLocally() throws Exception {
        // Assumes the first successor is a managed folder; an empty successor list or another
        // output type throws here.
        FlowManagedFolder fmf = (FlowManagedFolder) recipe.getSuccessors().get(0);
        ManagedFolder mf = fmf.getManagedFolder();
        Partition targetPartition = activity.getSubgraph().getTargetPartition(fmf);
        String targetPartitionPath;
        // The handler is closed once the folder is prepared, but the resolved path is kept for the
        // per-file writes below, which open their own handlers.
        try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtxService.getAuthCtx())) {
            targetPartitionPath = handler.ensurePartitionFolder(targetPartition);
            if (params.clearOutputPartition) {
                // Deleting removes the folder itself, so it is recreated to give the exports an
                // existing target.
                handler.delete(targetPartitionPath);
                handler.ensurePartitionFolder(targetPartition);
            }

        }

        for (FlowComputable.FlowComputableWithRole src : recipe.getSourcesWithRoles()) {
            // Only dataset inputs with the "main" role are exported; other inputs and roles are
            // skipped.
            if (src.computable.getType() != FlowComputable.FCType.DATASET || !"main".equals(src.role)) {
                continue;
            }

            FlowDataset fd = (FlowDataset) src.computable;

            activity.setStatusMessage("Exporting input: " + fd.getFullId());

            // A copy per dataset, so setting the selection, filter and file name never changes the
            // shared params or leaks into the next dataset.
            ExportParams ep = JSON.deepCopy(params.exportParams);
            ep.contextProjectKey = recipe.getProjectKey();

            Dataset dataset = fd.getMandatory(datasetsDAO);

            // check if dataset is partitioned
            if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
                List<String> partitionIds = new ArrayList<>();
                for (Partition p : activity.getSubgraph().getSourcePartitions(fd)) {
                    partitionIds.add(p.id());
                }
                ep.selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
                ep.selection.selectedPartitions = partitionIds;
            } else {
                ep.selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
            }

            // Looked up once per dataset, outside the loop; null means the export is uncolored.
            SerializedShakerScript.TableColoring tableColoring = retrieveTableColoring(ep, dataset.getProjectKey(), dataset.getName());

            // Each item yields one export of this dataset, so a loop of three items writes three
            // files.
            VariablesExpansionLoopItemsIterable it = new VariablesExpansionLoopItemsIterable(authCtxService.getAuthCtx(), ep.contextProjectKey, params.variablesExpansionLoopConfig);
            for (JsonObject jo : it) {
                AutoDelete outputFile = null;
                try {
                    logger.info("Loop on " + JSON.log(jo));
                    // Pushed before the variables context is fetched so that expansions see this
                    // item; the finally block pops it on every exit.
                    DynamicLevelsStack.pushLevel(jo);
                    VariablesContext vc = variablesService.getForProjectAndUser(authCtxService.getAuthCtx(), ep.contextProjectKey);

                    if (params.filter.enabled) {
                        // Copied again on every item so expanding the expression never rewrites
                        // params.filter and each item starts from the unexpanded form.
                        ep.selection.filter = JSON.deepCopy(params.filter);
                        FilterDescUtils.expandExpressionIfNeeded(ep.selection.filter, vc);
                    }

                    String outputFileUnmangledName = null;
                    // Custom managed destinations get no temp file or folder name here; outputFile
                    // stays null when passed to doExport.
                    if (ep.destinationType != ExportParams.ExportDestinationType.CUSTOM_MANAGED) {
                        ep.filenameBase = dataset.getName();
                        // Built-in exporters derive the MIME type from the params, while a named
                        // exporter type asks the custom registry.
                        MimeTypeUtils.MimeType mimeType = ep.exporterType == null ?
                                exportUtils.computeMimeType(ep) : CustomExportersRegistry.getExporter(ep.exporterType).getMimeType(ep);
                        outputFile = FlowJobUtils.getJobTempFile("export-recipe", dataset.getName(), mimeType.extension);
                        // An explicit name is variable-expanded. Otherwise the dataset name gets
                        // the extension with a dot added if it lacks one: for dataset "sales",
                        // "csv" and ".csv" both give "sales.csv", and a null extension gives
                        // "sales".
                        if (StringUtils.isNotBlank(params.outputFilename)) { // Filename from config
                            outputFileUnmangledName = vc.expand(params.outputFilename);
                        } else if (mimeType.extension == null) {
                            outputFileUnmangledName = dataset.getName();
                        } else if (mimeType.extension.startsWith(".")) {
                            outputFileUnmangledName = dataset.getName() + mimeType.extension;
                        } else {
                            outputFileUnmangledName = dataset.getName() + "." + mimeType.extension;
                        }

                        Optional<String> timestampPrefix = params.getTimestampPrefix(Instant.now());
                        // The prefix is joined with "-", so prefix P gives "P-sales.csv".
                        if (timestampPrefix.isPresent()) {
                            outputFileUnmangledName = timestampPrefix.get() + "-" + outputFileUnmangledName;
                        }
                    }

                    logger.info("Will export to file " + outputFileUnmangledName);

                    ExportInput ei = new ExportDataset(authCtxService.getAuthCtx(), dataset.serialize(), ExportUtils.convertColoring(tableColoring));
                    BasicExportHandler exportHandler = new BasicExportHandler();
                    exportHandler.doExport(authCtxService.getAuthCtx(), ei, ep, outputFile);

                    // The temp file is streamed to targetPartitionPath joined with the chosen
                    // name.
                    if (ep.destinationType != ExportParams.ExportDestinationType.CUSTOM_MANAGED) {
                        if(outputFile == null) {
                            throw new Exception("Failed to initialize temp output file");
                        }
                        try (
                                ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtxService.getAuthCtx());
                                InputStream in = new FileInputStream(outputFile);
                                OutputStream out = handler.getOutputStream(PathUtils.concatLNT(targetPartitionPath, outputFileUnmangledName))) {
                            ByteStreams.copy(in, out);
                        } finally {
                            // Nulled after closing so the catch block below does not close it a
                            // second time.
                            outputFile.close();
                            outputFile = null;
                        }
                    }
                } catch (Exception e) {
                    // A temp file left open by a failure before or during the copy is released
                    // before the exception propagates.
                    if (outputFile != null) {
                        outputFile.close();
                    }
                    throw e;
                } finally {
                    DynamicLevelsStack.popLevel();
                }
            }
        }
    }

    /**
     * Returns null when coloring is off, when there are no explore settings or no script, or when
     * any lookup fails. Failures are only logged, so a broken coloring lookup never stops the
     * export.
     */
    private SerializedShakerScript.TableColoring retrieveTableColoring(ExportParams exportParams, String projectKey, String datasetName) {
        try {
            if (!exportParams.applyColoring) {
                return null;
            }

            DatasetExploreSettingsDAO exploreSettingsDAO = SpringUtils.getBean(DatasetExploreSettingsDAO.class);
            DatasetExploreSettings exploreSettings = exploreSettingsDAO.getUnsafe(projectKey, datasetName);
            if (exploreSettings == null || exploreSettings.script == null) {
                return null;
            }

            return exploreSettings.script.coloring;
        } catch (Exception e) {
            logger.error(String.format("Unable to retrieve table coloring for dataset %s.%s", projectKey, datasetName), e);
            return null;
        }
    }

    /**
     * With no container executor, the interrupt targets whichever thread calls this method.
     */
    @Override
    public void notifyBeforeAborting() {
        if (containerizedRunner != null) {
            containerizedRunner.notifyBeforeAborting();
        } else {
            Thread.currentThread().interrupt();
        }
    }

    private static Logger logger = Logger.getLogger("dku.flow.recipe.export");
}
