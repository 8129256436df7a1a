/*
 * Prepares and runs the SQL translation of a recipe script that reads one "main" input dataset and
 * writes one output. Calls must come in this order. The constructor autowires Spring beans and
 * reads the recipe from the job's subgraph; setPayload parses the script JSON; init expands
 * project variables, resolves the input dataset and clears output data for overwrite mode. Last,
 * build resolves the input table and the source partitions, sets the target partition fields and
 * hands the enabled steps to ShakerSQLTranslator.translateAndCast. Subclasses supply the
 * connection and compute the dialect; setDialect can supply it beforehand instead.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSqlQueryWithSchemaBuilder {

    static {
        // Runs once, when this class is first initialized, so it precedes any payload parsing in
        // setPayload.
        ScriptStep.loadClass();
    }

    protected RecipeRunnableSubgraph subgraph;
    protected final JobActivity activity;
    protected final FlowRecipe recipe;
    private SerializedShakerScript rawShakerScript;
    /**
     * A deep copy of the raw script with project variables expanded; it is set by init and read by
     * build.
     */
    private SerializedShakerScript expandedView;
    /**
     * Both target partition fields start null and are set by computeTargetPartitionVariables
     * during build.
     */
    protected Partition targetPartition = null;
    protected PartitioningScheme targetPartitionScheme = null;
    protected Dataset inputDataset;


    /**
     * These fields are filled by the autowire call in the constructor, not by the caller.
     */
    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    protected JobAuthCtxService authCtxService;
    @Autowired
    private VariablesService variablesService;


    protected SQLDialect dialect;

    AbstractSqlQueryWithSchemaBuilder(JobActivity activity) {
        SpringUtils.getInstance().autowire(this);
        subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.activity = activity;
        recipe = subgraph.getRecipe();
        // Initializes the activity's status as part of construction.
        this.activity.initStatus();
    }

    public AbstractSqlQueryWithSchemaBuilder setDialect(SQLDialect dialect) {
        this.dialect = dialect;
        return this;
    }

    /**
     * A dialect set via setDialect wins; otherwise computeDialect is asked each time, and any
     * caching is up to the subclass.
     */
    public SQLDialect getDialect() throws IOException, SQLException, DKUSecurityException {
        if (dialect != null)
            return dialect;
        else
            return computeDialect();
    }

    public abstract AbstractSQLConnection getDSSConnection() throws IOException, SQLException, DKUSecurityException;

    /**
     * Compute the SQL dialect that should be used by the builder.
     * The method is called if the dialect field is null.
     *
     * @return the SQL dialect
     */
    protected abstract SQLDialect computeDialect() throws IOException, SQLException, DKUSecurityException;

    public AbstractSqlQueryWithSchemaBuilder setPayload(String payload) {
        // Must be called before init, which expands this parsed script.
        rawShakerScript = JSON.parse(payload, SerializedShakerScript.class);
        assert rawShakerScript != null;
        return this;
    }

    public AbstractSqlQueryWithSchemaBuilder init() throws Exception {
        // Variables are looked up for the recipe's project and expanded into a copy, leaving
        // rawShakerScript as parsed.
        expandedView = rawShakerScript.expandedDeepCopy(variablesService.getForProject(recipe.getProjectKey()));

        FlowDataset outputFDS = GraphUtils.getSingleTarget(subgraph.getRecipe());
        Dataset outputDataset = outputFDS.getMandatory(datasetsDAO);
        SerializedRecipe serializedRecipe = recipe.getModel();
        SerializedRecipe.RecipeInput ri = serializedRecipe.getSingleInput("main");
        // build reads inputDataset, so init must have run first.
        inputDataset = Dataset.fromSerialized(datasetsDAO.getMandatory(ri.getLoc(recipe.getProjectKey())));

        // check the write mode of the output and clear the output partitions if writing in overwrite mode and the output
        // does not clear itself.
        Output.WriteMode writeMode = serializedRecipe.getSingleOutput("main").getWriteMode();

        // try-with-resources closes the handler once the clearing is done.
        try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDataset)){

            // With all target partitions, overwrite mode clears all output data.
            if (activity.getSubgraph().isAllTargetPartitions()) {
                // if we write "all partitions", the overwrite will make the normal behavior
                if (writeMode == Output.WriteMode.OVERWRITE) {
                    outputDatasetHandler.clearAllData();
                }
            } else  {

                // With specific target partitions, overwrite mode clears only when the output does
                // not clear itself and its meta handles clear for overwrite; then it clears just
                // this subgraph's target partition of the output.
                if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {
                    if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
                        outputDatasetHandler.clearPartitions(Lists.newArrayList(activity.getSubgraph().getTargetPartition(outputFDS)));
                    }
                    writeMode = Output.WriteMode.APPEND; // change the writing mode
                }
            }
        }
        return this;
    }

    public ShakerSQLTranslator.TranslatorResult build() throws Exception {
        // May call computeDialect through getDialect when no dialect was set.
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDataset, getDialect(), null);

        FlowDataset outputFDS = GraphUtils.getSingleTarget(subgraph.getRecipe());
        Dataset outputDataset = outputFDS.getMandatory(datasetsDAO);
        List<Partition> sourcePartitions = null;
        List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSourceDataset(inputDataset.getFullName()));
        // Source partitions are passed to the translator only when the input is actually
        // partitioned; otherwise null is passed.
        if (isSourcePartitioned(parts)) {
            sourcePartitions = parts;
        }

        // Must run before translateAndCast, because it sets the target partition fields passed
        // below.
        computeTargetPartitionVariables();

        return new ShakerSQLTranslator().translateAndCast(
                authCtxService.getAuthCtx(),
                recipe.getProjectKey(),
                getFlattenedEnabledProcessorsList(expandedView),
                inputDataset.getSchema(),
                table,
                getDSSConnection(),
                ShakerSQLTranslator.ShakerSQLTranslatorContext.RECIPE_RUN,
                outputDataset,
                targetPartitionScheme,
                targetPartition,
                inputDataset,
                sourcePartitions,
                inputDataset.getParams()
        );
    }

    /**
     * The base version passes no target partition; a subclass can override it to fill both fields.
     */
    protected void computeTargetPartitionVariables() throws IOException {
        this.targetPartition = null;
        this.targetPartitionScheme = null;
    }


    private boolean isSourcePartitioned(List<Partition> parts) {
        // A null or empty list counts as not partitioned.
        if (parts == null || parts.isEmpty())
            return false;

        // Use the first source partition
        // All source partitions are assumed equivalent for building a query : they all match the same definition in the config
        Partition partition = parts.get(0);

        return isPartitioned(inputDataset, partition);
    }

    private boolean isPartitioned(Dataset dataset, @Nullable Partition partition) {
        // False for a null partition, for one where isNP() or isAll() is true, or when the
        // dataset's partitioning schema is not partitioned.
        return partition != null && !partition.isNP() && !partition.isAll() && dataset.getPartitioningSchema().isPartitioned();
    }

    public static List<ProcessorScriptStep> getFlattenedEnabledProcessorsList(SerializedShakerScript sss) {
        return getFlattenedEnabledProcessorsList(sss.steps);
    }

    /**
     * Flattens one level of groups. A disabled group drops all its children; an enabled group
     * contributes its enabled children. Any other enabled step is cast to ProcessorScriptStep.
     * Example: [A, disabled group {B}, group {C, disabled D}, disabled E] gives [A, C].
     */
    public static List<ProcessorScriptStep> getFlattenedEnabledProcessorsList(List<ScriptStep> rawSteps) {
        List<ProcessorScriptStep> ret = new ArrayList<>();
        for (ScriptStep ss : rawSteps) {
            if (ss.metaType == ScriptStep.MetaType.GROUP && !ss.disabled) {
                for (ProcessorScriptStep pss : ((GroupScriptStep) ss).steps) {
                    if (!pss.disabled) {
                        ret.add(pss);
                    }
                }
            } else if (!ss.disabled) {
                ret.add((ProcessorScriptStep) ss);
            }
        }
        return ret;
    }

}
