/*
 * Builds the ordered chain of processing stages that the window recipe's built-in engine runs, and
 * tracks how the schema changes as each stage is added. prepareStages takes the first "main" input
 * and output, and sets a SQL dialect only for Oracle inputs. It then appends stages in a fixed
 * order: pre-filter distinct and expression, computed columns, one windower per window
 * description, post-filter expression, post-filter distinct, and column renaming. The schema is
 * passed from windower to windower, so later windows see the columns that earlier ones added.
 * Stages go into the inherited stages list, and only the main output is returned.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datalayer.window.Windower;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.shaker.processors.transform.FindReplace;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WindowRecipeBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {

    private WindowRecipePayloadParams params;

    public WindowRecipeBuiltinRunner(JobActivity activity, WindowRecipePayloadParams params) {
        super(activity);
        this.params = params;
    }

    /**
     * Rows pass through the stages in the order they are added here. Each distinct stage and each
     * window gets its own subfolder of tempDirectory, so those folder names must stay unique.
     */
    @Override
    public List<AbstractInitializedRunner.Output> prepareStages(File tempDirectory) throws Exception {

        // retrieve inputs
        assert (inputs.containsKey("main"));
        assert (!inputs.get("main").isEmpty());
        assert (outputs.containsKey("main"));
        assert (!outputs.get("main").isEmpty());
        AbstractInitializedRunner.Input input = inputs.get("main").get(0);
        AbstractInitializedRunner.Output output = outputs.get("main").get(0);
        FlowDataset inputFD = activity.getSubgraph().getSingleTargetDataset();
        Dataset inputDS = inputFD.getMandatory(datasetsDAO);

        SQLDialect dialect = null;
        // Only Oracle inputs get a dialect. Its identifier maximum length is passed to every
        // Windower; for any other input type null is passed.
        if (inputDS.getType().equals(BuiltinSQLDatasets.ORACLE_META.getType())) {
            dialect = new OracleSQLDialect(authCtxService.getAuthCtx(), inputDS);
        }

        GrelExpression preFilterExpression = null;
        if (FilterDescUtils.willFilter(params.preFilter)) {
            preFilterExpression = FilterDescUtils.getGrelFilterExpression(params.preFilter);
        }

        GrelExpression postFilterExpression = null;
        if (FilterDescUtils.willFilter(params.postFilter)) {
            postFilterExpression = FilterDescUtils.getGrelFilterExpression(params.postFilter);
        }

        // Resolved against the input schema before computed columns exist. The same list later
        // decides which input columns survive into the output.
        List<WindowRecipePayloadParams.WindowValue> resolvedWindowValues = params.getResolvedWindowValues(input.schema);

        // Apply pre-filter
        if(params.preFilter != null && params.preFilter.distinct) {
            stages.add(new KeepDistinctRowsThread(input.schema, new File(tempDirectory, "prefilter")));
        }
        if(preFilterExpression != null) {
            stages.add(new FilteringThread(preFilterExpression));
        }

        // Copied so that adding computed columns leaves input.schema unchanged, because
        // input.schema is used below to tell input columns from added ones.
        Schema schemaAfterComputedCols = new Schema(input.schema);
        // First compute the added values
        if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            stages.add(new ComputedColumnsThread(params.computedColumns));
            for (ComputedColumn cc : params.computedColumns) {
                schemaAfterComputedCols.addColumn(cc.name, Type.forName(cc.type));
            }
        }

        int windowIndex = 0;
        Schema computedOutputSchema = schemaAfterComputedCols;
        for (WindowRecipePayloadParams.WindowDesc windowDesc : params.windows) {
            // Null when ntile is off. The value does not depend on windowDesc, so every window
            // gets the same ntile setting.
            int[] ntilesDesc = params.ntile ? params.getNtileValues() : null;
            Windower windower = new Windower(windowDesc, resolvedWindowValues, params.rank, params.denseRank, params.rowNumber,
                                             params.cumeDist,
                                             ntilesDesc, new File(tempDirectory, "window" + windowIndex), mergeSortParams,
                                             dialect == null ? null : Integer.valueOf(dialect.getIdentifiersMaxLength()),
                                             params.legacyUnboundedWindowStreamBehavior);
            // Each windower receives the schema produced by the windows before it. For example,
            // with two windows the second sees the first's added columns, and they use temp
            // folders window0 and window1.
            stages.add(new WindowerThread(windower, computedOutputSchema));
            computedOutputSchema = windower.getOutputSchema(computedOutputSchema);
            windowIndex++;
        }

        // Apply post filter
        if(postFilterExpression != null) {
            stages.add(new FilteringThread(postFilterExpression));
        }

        // Keep all computed columns, and input columns only when they are retrieved
        Schema cleanComputedOutputSchema = new Schema();
        // A column that is absent from the input schema is always kept. An input column is kept
        // only if its resolved value is true. An input column with no matching entry is dropped
        // because of orElse(false).
        for (SchemaColumn column : computedOutputSchema.getColumns()) {
            if(input.schema.getColumn(column.getName()) != null) {
                boolean retrieve = resolvedWindowValues.stream().filter(value -> column.getName().equals(value.column)).findFirst()
                                                               .map(value -> value.value).orElse(false);
                if(retrieve) {
                    cleanComputedOutputSchema.addColumn(column);
                }
            } else {
                cleanComputedOutputSchema.addColumn(column);
            }
        }
        logger.info("Computed schema after windows is " + JSON.log(cleanComputedOutputSchema));

        // Runs after the post-filter expression and is built from the cleaned schema rather than
        // the full windowed one.
        if(params.postFilter != null && params.postFilter.distinct) {
            stages.add(new KeepDistinctRowsThread(cleanComputedOutputSchema, new File(tempDirectory, "postfilter")));
        }

        if(params.outputColumnNameOverrides != null && !params.outputColumnNameOverrides.keySet().isEmpty()) {
            ColumnRenamer.Parameter rp = new ColumnRenamer.Parameter();
            for(String from : params.outputColumnNameOverrides.keySet()) {
                String to = params.outputColumnNameOverrides.get(from);
                // Pairs with a blank source or target name are skipped without notice. If every
                // pair is blank, the renamer still runs with no renamings.
                if(StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to)) {
                    rp.renamings.add(new FindReplace.Substitution(from, to));
                }
            }

            ColumnRenamer columnRenamer = new ColumnRenamer(rp);
            // The output's column factory is set before init(), and the renamer is fully
            // initialised before it is wrapped in a stage.
            columnRenamer.setColumnFactory(output.cf);
            columnRenamer.init();
            stages.add(new RenamingThread(columnRenamer, cleanComputedOutputSchema));
        }


        // Only the first main output is returned, even if more were configured.
        return Lists.newArrayList(output);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.window");



}
