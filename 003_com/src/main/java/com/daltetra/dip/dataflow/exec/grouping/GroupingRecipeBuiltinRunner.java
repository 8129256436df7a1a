/*
 * Builds the ordered chain of stages the builtin engine runs for a grouping recipe: an optional
 * distinct and pre-filter, then computed columns, the grouper, an optional post-filter and
 * distinct, and finally column renaming. prepareStages appends to the inherited stages list in
 * pipeline order. It also tracks the schema as it changes, so each stage that needs a schema gets
 * the shape of the rows that actually reach it. Subdirectories of the given temp directory hold
 * on-disk state for the distinct and grouper stages. Only the single main output is returned.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.shaker.processors.transform.FindReplace;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupingRecipeBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {
	private GroupingRecipePayloadParams params;

	public GroupingRecipeBuiltinRunner(JobActivity activity, GroupingRecipePayloadParams params) {
		super(activity);
		this.params = params;
	}

	@Override
	public List<AbstractInitializedRunner.Output> prepareStages(File tempDirectory) throws Exception {
		// These checks run only when assertions are enabled; callers must supply at least one
		// "main" input and output, and only the first of each is used.
		assert inputs.containsKey("main");
		assert !inputs.get("main").isEmpty();
		assert outputs.containsKey("main");
		assert !outputs.get("main").isEmpty();
		AbstractInitializedRunner.Input input = inputs.get("main").get(0);
		AbstractInitializedRunner.Output output = outputs.get("main").get(0);
		FlowDataset inputFD = activity.getSubgraph().getSingleTargetDataset();
		Dataset inputDS = inputFD.getMandatory(datasetsDAO);
		// The Oracle dialect is built only for Oracle inputs, so that its identifier length limit
		// can be passed to Grouper2 for the aggregate column names it generates; for other inputs
		// Grouper2 receives null.
		SQLDialect dialect = inputDS.getType().equals(BuiltinSQLDatasets.ORACLE_META.getType()) ? new OracleSQLDialect(authCtxService.getAuthCtx(), inputDS) : null;
		GrelExpression preFilterExpression;
		if (FilterDescUtils.willFilter(params.preFilter)) {
			preFilterExpression = FilterDescUtils.getGrelFilterExpression(params.preFilter);
		} else {
			preFilterExpression = null;
		}
		GrelExpression postFilterExpression;
		if (FilterDescUtils.willFilter(params.postFilter)) {
			postFilterExpression = FilterDescUtils.getGrelFilterExpression(params.postFilter);
		} else {
			postFilterExpression = null;
		}

		// Optional distinct threads
		if (params.preFilter != null && params.preFilter.distinct) {
			stages.add(new KeepDistinctRowsThread(input.schema, new File(tempDirectory, "prefilter")));
		}
		if (preFilterExpression != null)
			stages.add(new FilteringThread(preFilterExpression));

		// Compute cols
		Schema schemaAfterComputedCols = new Schema(input.schema);
		if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
			stages.add(new ComputedColumnsThread(params.computedColumns));
			// Computed columns are appended to the schema in list order, matching the row layout
			// that ComputedColumnsThread produces before the grouper reads it.
			for (ComputedColumn cc: params.computedColumns) {
				schemaAfterComputedCols.addColumn(cc.name, Type.forName(cc.type));
			}
		}
		Schema computedOutputSchema = schemaAfterComputedCols;

		// Grouper
		Grouper2 grouper = new Grouper2(
				params.getResolvedGroupingKeys(input.schema), params.values, params.globalCount ? "count" : null, new File(tempDirectory, "grouper"), mergeSortParams,
				dialect == null ? null : dialect.getIdentifiersMaxLength()
		);
		// The grouper stage must receive the schema from before grouping, so this call has to come
		// before computedOutputSchema is replaced by the grouper's output schema.
		stages.add(new GrouperThread(grouper, computedOutputSchema));
		computedOutputSchema = grouper.getOutputSchema(computedOutputSchema);

		// Post filter
		if (postFilterExpression != null) {
			stages.add(new FilteringThread(postFilterExpression));
		}
		// Post-grouping distinct works on the aggregated schema, not the input schema.
		if (params.postFilter != null && params.postFilter.distinct) {
			stages.add(new KeepDistinctRowsThread(computedOutputSchema, new File(tempDirectory, "postfilter")));
		}

		// Rename columns
		if (params.outputColumnNameOverrides != null && !params.outputColumnNameOverrides.keySet().isEmpty()) {
			ColumnRenamer.Parameter rp = new ColumnRenamer.Parameter();
			for (String from: params.outputColumnNameOverrides.keySet()) {
				String to = params.outputColumnNameOverrides.get(from);
				// Entries with a blank source or target name are skipped; if every entry is blank,
				// a renaming stage is still added, with no renamings.
				if (StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to)) {
					rp.renamings.add(new FindReplace.Substitution(from, to));
				}
			}
			ColumnRenamer columnRenamer = new ColumnRenamer(rp);
			// The column factory is set before init() and comes from the output, so renamed
			// columns are created for the output dataset.
			columnRenamer.setColumnFactory(output.cf);
			columnRenamer.init();
			stages.add(new RenamingThread(columnRenamer, computedOutputSchema));
		}
		return Lists.newArrayList(output);
	}
}
