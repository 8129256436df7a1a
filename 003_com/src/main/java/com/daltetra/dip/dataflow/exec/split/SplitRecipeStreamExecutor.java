/*
 * Runs a split recipe by streaming the input dataset once and routing each row to one of the
 * output datasets. Centile mode is handed to a separate runner. Every other mode opens one
 * streamer per target dataset, keyed by the dataset's full name. These streamers are wrapped in a
 * mode-specific dispatching ProcessorOutput, and the selected input rows are pushed through it by
 * a single-thread pusher. Once the push ends, every streamer is told the last row was emitted. In
 * filter and range modes with no default output and no computed columns, the union of the split
 * filters is also pushed down into the input selection.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeStreamExecutor extends AbstractSplitRecipeExecutor {

    /**
     * Filled in by Spring injection; only the values mode uses it, to read a schema that includes
     * computed columns.
     */
    @Autowired
    protected SplitRecipeService service;

    public SplitRecipeStreamExecutor(JobActivity activity, SplitRecipePayloadParams params, boolean lowerCaseColumns) {
        super(activity, params, lowerCaseColumns);
    }

    @Override
    public void run() throws Exception {
        // The centile runner must be autowired before init, and init must run before run.
        if (params.mode == SplitRecipePayloadParams.Mode.CENTILE) {
            SplitRecipeCentileBuiltinRunner  centileRunner = new SplitRecipeCentileBuiltinRunner(activity, params);
            SpringUtils.getInstance().autowire(centileRunner);
            centileRunner.init();
            centileRunner.run();
        } else {
            // These two factories are shared by every split output, every filter expression and
            // the pusher.
            StreamColumnFactory cf = new StreamColumnFactory();
            StreamRowFactory rf = new StreamRowFactory();

            // Split descriptors look up their target here by output dataset full name. A name that
            // is not in the map yields null.
            Map<String, ProcessorOutput> processorOutputs = new HashMap<>();

            List<FlowDataset> flowOutputs = activity.getSubgraph().getTargetsDatasets();
            for (FlowDataset outputFD : flowOutputs) {
                Dataset outputDS = outputFD.getMandatory(datasetsDAO);
                Partition targetPartition = activity.getSubgraph().getTargetPartition(outputFD);

                SerializedRecipe.RecipeOutput recipeOutput = recipe.getModel().getOutput("main", outputDS.getName());
                Output.WriteMode writeMode = recipeOutput.getWriteMode();

                // This handler is opened only to settle the write mode. Try-with-resources closes
                // it before streaming starts.
                try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDS)) {
                    // When overwriting and the handler does not clear on output, the target
                    // partition is cleared here, if the handler's metadata allows it. The streamer
                    // is then opened in append mode. The switch to append also happens when no
                    // clear was done.
                    if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {

                        if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
                            outputDatasetHandler.clearPartitions(Lists.newArrayList(targetPartition));
                        }
                        writeMode = Output.WriteMode.APPEND;
                    }
                }

                ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDS, targetPartition, cf, activity.warnContext, writeMode);

                processorOutputs.put(outputDS.getFullName(), streamer.getAsOutput());
            }

            // Starts from the whole input; a partitioned input is limited to the source
            // partitions.
            StreamableDatasetSelection dataSelection = StreamableDatasetSelection.full();
            if (inputDS.getPartitioningSchema().isPartitioned()) {
                dataSelection.withSelectedPartitions(sourcePartitions);
            }
            // buildFilterProcessorOutput may later combine this prefilter with the split filters.
            if (params.hasPrefilter()) {
                dataSelection.filter = params.preFilter;
                logger.info("Add global prefilter on " + FilterDescUtils.getGrelExpression(dataSelection.filter));
            }
            ProcessorOutput wrappedOutput;

            if (params.mode == SplitRecipePayloadParams.Mode.FILTERS) {
                wrappedOutput = buildFilterProcessorOutput(params.filterSplits, cf, rf, processorOutputs, dataSelection);
            } else if (params.mode == SplitRecipePayloadParams.Mode.RANGE) {
                // Range splits go through the same filter path, after the date ranges are
                // preprocessed.
                params.preprocessDateRanges();
                wrappedOutput = buildFilterProcessorOutput(params.rangeSplits, cf, rf, processorOutputs, dataSelection);
            } else if (params.mode == SplitRecipePayloadParams.Mode.RANDOM) {
                // The total record count, with filters applied, is computed before the push.
                // setTargetRecords is called only after all shares and the default output are
                // registered.
                RandomBasedSplitProcessorOutput randomSplitOutput = new RandomBasedSplitProcessorOutput(getTotalRecordsWithFilters(), params);
                randomSplitOutput.setFactories(cf, rf);
                for (SplitRecipePayloadParams.ShareSplitDesc rsd : this.params.randomSplits) {
                    logger.info("add random split " + rsd.share + " -> " + rsd.outputDatasetFullName);
                    randomSplitOutput.addOutput(rsd.share, processorOutputs.get(rsd.outputDatasetFullName));
                }
                // Null when no default dataset is configured.
                ProcessorOutput defaultOutput = this.params.defaultOutputDataset == null ? null : processorOutputs.get(this.params.defaultOutputDataset);
                randomSplitOutput.setDefaultOutput(defaultOutput);
                randomSplitOutput.setTargetRecords();
                wrappedOutput = randomSplitOutput;

            } else if (params.mode == SplitRecipePayloadParams.Mode.RANDOM_COLUMNS) {
                RandomColumnBasedSplitProcessorOutput randomColumnSplitOutput = new RandomColumnBasedSplitProcessorOutput(params);
                randomColumnSplitOutput.setFactories(cf, rf);
                for (SplitRecipePayloadParams.ShareSplitDesc rcsd : this.params.randomColumnsSplits) {
                    logger.info("add random column split " + rcsd.share + " -> " + rcsd.outputDatasetFullName);
                    randomColumnSplitOutput.addOutput(rcsd.share, processorOutputs.get(rcsd.outputDatasetFullName));
                }
                // These columns' values drive the random assignment of rows to shares.
                for (String colName : this.params.randomColumns) {
                    Column column = cf.column(colName);
                    logger.info("add selected column to base the split on " + column);
                    randomColumnSplitOutput.addColumn(column);
                }
                ProcessorOutput defaultOutput = this.params.defaultOutputDataset == null ? null : processorOutputs.get(this.params.defaultOutputDataset);
                randomColumnSplitOutput.setDefaultOutput(defaultOutput);
                wrappedOutput = randomColumnSplitOutput;

            } else if (params.mode == SplitRecipePayloadParams.Mode.VALUES) {
                // The schema includes computed columns, so the split column may be a computed one.
                // A missing schema or column fails with an illegal-argument error before any
                // streaming starts.
                Schema inputAndComputedColumnsSchema = service.getInputAndComputedColumnsBaseSchema(inputDS, params, true);
                if (inputAndComputedColumnsSchema == null || inputAndComputedColumnsSchema.getColumn(params.column) == null) {
                    throw ErrorContext.iaef("Dataset %s does not contain column '%s'", inputDS.getName(), params.column);
                }
                Column col = cf.column(params.column);

                ColumnBasedSplitProcessorOutput valueSplitOutput = new ColumnBasedSplitProcessorOutput(col, params);
                valueSplitOutput.setFactories(cf, rf);
                for (SplitRecipePayloadParams.ValueSplitDesc vsd : this.params.valueSplits) {
                    logger.info("add split " + vsd.value + " -> " + vsd.outputDatasetFullName);
                    // The split column's type decides how each value is matched: boolean, floating
                    // point, or otherwise.
                    Type inputType = inputAndComputedColumnsSchema.getColumn(params.column).getType();
                    if (inputType == Type.BOOLEAN) {
                        // Specific boolean handling
                        valueSplitOutput.addBooleanOutput(vsd.value, vsd.caseSensitive, processorOutputs.get(vsd.outputDatasetFullName));
                    } else if (inputType.isFloatingPoint()) {
                        // Specific floating point handling
                        valueSplitOutput.addFloatingPointOutput(vsd.value, vsd.caseSensitive, processorOutputs.get(vsd.outputDatasetFullName));
                    } else {
                        valueSplitOutput.addOutput(vsd.value, vsd.caseSensitive, processorOutputs.get(vsd.outputDatasetFullName));
                    }
                }
                // Without a default dataset, no output is set here for rows that match no value.
                if (this.params.defaultOutputDataset != null) {
                    valueSplitOutput.setDefaultOutput(processorOutputs.get(this.params.defaultOutputDataset));
                }
                wrappedOutput = valueSplitOutput;


            } else  {
                // Centile mode is handled above; any other unlisted mode fails here.
                throw new NotImplementedException("Splitting mode is not implemented");
            }

            // This must run after the mode branch, because buildFilterProcessorOutput may replace
            // dataSelection.filter.
            UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtxService.getAuthCtx(), inputDS, wrappedOutput, cf, rf);
            pusher.setWarningsContext(activity.warnContext);
            pusher.setDatasetSelection(dataSelection);
            pusher.push();
            // Signals end of stream to every target streamer, including those that no split
            // references.
            for (ProcessorOutput po : processorOutputs.values()) {
                po.lastRowEmitted();
            }
        }

    }

    /**
     * Compiles each split's filter into a GREL expression bound to the shared column factory and
     * attaches it to that split's target output. A blank output name is logged as a drop. When
     * there is no default output and no computed columns, the split filters are ORed together,
     * ANDed with the prefilter, and set as the selection filter. Rows that match no split are then
     * filtered out at the input.
     */
    public ProcessorOutput buildFilterProcessorOutput(List<SplitRecipePayloadParams.FilterSplitDesc> filterSplits, ColumnFactory cf, RowFactory rf, Map<String, ProcessorOutput> processorOutputs, StreamableDatasetSelection dataSelection) throws Exception {
        FilterBasedSplitProcessorOutput filterSplitOutput = new FilterBasedSplitProcessorOutput(params);
        filterSplitOutput.setFactories(cf, rf);
        for (SplitRecipePayloadParams.FilterSplitDesc fsd : filterSplits) {
            GrelExpression grelExpr = FilterDescUtils.getGrelFilterExpression(fsd.filter);
            logger.info("Add filter split: " + grelExpr + "=> " + (StringUtils.isNotBlank(fsd.outputDatasetFullName) ? fsd.outputDatasetFullName : "drop"));
            Expression expr = GrelExpression.build(grelExpr);
            expr.setColumnFactory(cf);
            filterSplitOutput.addOutput(expr, processorOutputs.get(fsd.outputDatasetFullName));
        }
        // With a default output, any row can be routed, so no filter is pushed down.
        if (params.defaultOutputDataset != null) {
            filterSplitOutput.setDefaultOutput(processorOutputs.get(params.defaultOutputDataset));
        } else if (!params.hasComputedColumns()) {
            // push the union of the split filters down to the input selection
            List<String> expressions = new ArrayList<>(filterSplits.size());
            // Example: splits "a > 1" and "b == 'x'" give "(a > 1) || (b == 'x')". With a
            // prefilter p this becomes "((a > 1) || (b == 'x')) && (p)".
            for (SplitRecipePayloadParams.FilterSplitDesc fsd : filterSplits) {
                String grelExpr = FilterDescUtils.getGrelExpression(fsd.filter);
                expressions.add("(" + grelExpr + ")");
            }
            String expression = StringUtils.join(expressions, " || ");
            logger.info("Add global prefilter on " + expression);
            // The prefilter text is read from dataSelection.filter, which run set from
            // params.preFilter.
            if (params.hasPrefilter()) {
                String prefilterGrelExpression = FilterDescUtils.getGrelExpression(dataSelection.filter);
                expression = "(" + expression + ") && (" + prefilterGrelExpression + ")";
            }
            // Must be read before dataSelection.filter is replaced, because the lookup falls back
            // to the old filter's context.
            VariablesContext vc = findVariablesContext(filterSplits, dataSelection.filter);
            dataSelection.filter = FilterDesc.grelFilter(expression);
            dataSelection.filter.expressionVariablesContext = vc;
        }
        return filterSplitOutput;
    }

    /**
     * Returns the first non-null variables context among the split filters. Failing that, it
     * returns the given filter's context, or null when that filter is null.
     */
    private static VariablesContext findVariablesContext(List<SplitRecipePayloadParams.FilterSplitDesc> filterSplits, FilterDesc filter) {
        for (SplitRecipePayloadParams.FilterSplitDesc fs : filterSplits) {
            if (fs.filter != null && fs.filter.expressionVariablesContext != null) {
                return fs.filter.expressionVariablesContext;
            }
        }
        return filter == null ? null : filter.expressionVariablesContext;
    }
}
