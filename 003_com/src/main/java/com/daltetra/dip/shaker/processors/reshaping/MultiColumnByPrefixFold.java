/*
 * Folds every column whose full name matches a regular expression into two new columns, one
 * holding a fold name and one holding the cell value, and emits one output row per folded non-null
 * cell. The nested Parameter carries the pattern and the two output names. META describes the step
 * to the UI, builds the processor, and rewrites column lineage by resolving the matching columns
 * per dataset pair and passing them to the shared helper in MultiColumnFoldMeta. At run time init
 * must compile the pattern before processRow uses it. processRow creates the two output columns on
 * the first row that folds anything and records folded names, and postProcess may delete those
 * names before ending the output.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MultiColumnByPrefixFold extends SingleInputSingleOutputRowProcessor implements Processor {	
	/**
	 * Step settings bound from the recipe; the fold name and value fields name output columns, and
	 * a null foldRemoveFoldedColumns is read as false by the processor constructor.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		
		public String columnNameColumn;
		public String columnContentColumn;
		public String columnNamePattern;
		Boolean foldRemoveFoldedColumns;

		/**
		 * Compiles the pattern and keeps only names that match in full, since matches() anchors at
		 * both ends: with .*_score over person, Q1_score and Q2_score_old, only Q1_score is
		 * returned. An invalid pattern is rethrown as IllegalArgumentException with its causes in
		 * the message.
		 */
		public Set<String> getImpactedColumns(Set<String> availableColumns) {
			Pattern columnNameCompiledPattern;
			try {
				columnNameCompiledPattern = Pattern.compile(columnNamePattern);
			} catch (PatternSyntaxException ex) {
				throw new IllegalArgumentException("The pattern is invalid: " + ExceptionUtils.getMessageWithCauses(ex), ex);
			}
			Set<String> impactedColumns = new HashSet<>();
			for (String c : availableColumns) {
            	if (columnNameCompiledPattern.matcher(c).matches()) {
            		impactedColumns.add(c);
            	}
            }
			return impactedColumns;
		}

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
	
	/**
	 * Shared metadata instance that presents the step to the UI, builds processors from parameters
	 * and computes lineage through MultiColumnFoldMeta.
	 */
	public static final ProcessorMeta<MultiColumnByPrefixFold, Parameter> META = new MultiColumnFoldMeta<MultiColumnByPrefixFold, Parameter>() {

		@Override
		public String getName() {
			return "MultiColumnByPrefixFold";
		}
		
		@Override
		public String getDocPage() {
			return "fold-columns-by-pattern";
		}

		@Override
		public Category getCategory() {
			return Category.RESHAPING;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.RESHAPING);
		}
		
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		@Override
		public ProcessorDesc describe(String language) {
			return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.MultiColumnByPrefixFold.DESCRIPTION", 
					actionVerb("Fold") + " multiple columns by pattern"), false)
					.withMNESParam("columnNamePattern", translate(language, "SHAKER.PROCESSOR.MultiColumnByPrefixFold.DESCRIPTION.COLUMN_NAME_PATTERN", 
							"Columns to fold pattern"))
					.withParam("columnNameColumn", "string", true, false, translate(language, "SHAKER.PROCESSOR.MultiColumnByPrefixFold.DESCRIPTION.COLUMN_NAME_COLUMN", 
							"Column for fold name"))
					.withParam("columnContentColumn", "string", true, false, translate(language, "SHAKER.PROCESSOR.MultiColumnByPrefixFold.DESCRIPTION.COLUMN_CONTENT_COLUMN", 
							"Column for fold value"))
					.withParam("foldRemoveFoldedColumns", "boolean", false, true, translate(language, "SHAKER.PROCESSOR.MultiColumnByPrefixFold.DESCRIPTION.FOLD_REMOVE_FOLDED_COLUMNS", 
							"Remove folded columns"));
		}
		
		// Reports only the removal option, and only when it was set; an unset option yields an
		// empty JSON object.
		@Override
		public Object selfReport(Parameter p) {
			JsonObject out = new JsonObject();
			if (p.foldRemoveFoldedColumns != null) out.addProperty("foldRemoveFoldedColumns", p.foldRemoveFoldedColumns);
			return out;
		}
		
		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.MultiColumnByPrefixFold.HELP", 
					  "Transforms values from multiple columns into one line per column. This processor selects the columns to fold using a pattern. It only creates lines for non-empty columns.\n"
					+ "If the pattern has a capture group, this processor uses the captured portion of the column name instead of the full column name.\n"
					+ "# Examples\n"
					+ "Using `.*_score` as a column to fold pattern:\n"
					+ "<table><tr><th>person</th><th>age</th><th>Q1_score</th><th>Q2_score</th><th>Q3_score</th></tr>"
					+ "<tr><td>Bill</td><td>33</td><td>1</td><td>&nbsp;</td><td>4</td></tr>\n"
					+ "Becomes : \n"
					+ "<table><tr><th>person</th><th>age</th><th>quarter</th><th>score</th></tr>"
					+ "<tr><td>Bill</td><td>33</td><td>Q3_score</td><td>4</td></tr>\n"
					+ "Using a capture group, with the pattern `(.*)_score`, the example becomes:\n"
					+ "<table><tr><th>person</th><th>age</th><th>quarter</th><th>score</th></tr>"
					+ "<tr><td>Bill</td><td>33</td><td>Q3</td><td>4</td></tr>\n"
					+ "# Options\n"
					+ "**Columns to fold pattern**\n"
					+ "Write a regular expression to find matching columns, or choose **Find with Smart Pattern** to get help writing a regular expression. "
					+ "In the Smart Pattern window, you can highlight the portion of the column name that you wish to use. To use a pattern in the processor, select it and choose **OK**.\n"
					+ "**Column for fold name**\n"
					+ "Give a name for the new column that will contain the fold name. (\u201cQuarter\u201d in the example.)\n"
					+ "**Column for fold value**\n"
					+ "Give a name for the new column that will contain the fold value. (\u201cScore\u201d in the example.)\n"
					+ "**Remove folded columns**\n"
					+ "Check the box to delete folded columns after running the recipe.\n"
					+ "# Related resources\n"
					+ "This processor is a variant of Fold multiple columns. Read more about that processor in the [Daltetra documentation](https://doc.daltetra.com/dss/11.0/preparation/processors/fold-columns-by-name.html)"
					); 
		}
		
		// Each call returns a new processor; the pattern is compiled later in init, so a bad
		// pattern fails when the processor starts rather than here.
		@Override
		public MultiColumnByPrefixFold build(Parameter parameter) throws Exception {
			return new MultiColumnByPrefixFold(parameter);
		}

		// Rewrites lineage per dataset pair: the folded columns are those matching the pattern
		// among that pair's current output columns, so one pattern can pick different columns for
		// different pairs. Parameters of any other type raise IllegalArgumentException.
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			Parameter multiColumnPrefixFoldParams = (Parameter) pss.params;

			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				
				Set<String> impactedColumns = multiColumnPrefixFoldParams.getImpactedColumns(previousDatasetPairLineage.getOutputColumns());
				
				DatasetPairLineage updatedDatasetPairLineage = getUpdatedDatasetPairLineage(previousDatasetPairLineage, impactedColumns, multiColumnPrefixFoldParams.columnNameColumn, 
						multiColumnPrefixFoldParams.columnContentColumn, multiColumnPrefixFoldParams.foldRemoveFoldedColumns);
				
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			return updatedRecipeLineage;
		}
	};

	private final String columnNameColumn;
	private final String columnContentColumn;
	private final String columnNamePattern;
	private final Boolean foldRemoveFoldedColumns;
	
	/**
	 * Set in init; processRow assumes init has already run.
	 */
	private Pattern columnNameCompiledPattern;
	/**
	 * These two output columns stay null until the first row that folds a cell, then are reused
	 * for every later row.
	 */
	private Column foldValueCD;
	private Column foldNameCD;
	
	public MultiColumnByPrefixFold(Parameter parameter) {
		this.columnNameColumn = parameter.columnNameColumn;
		this.columnContentColumn = parameter.columnContentColumn;
		this.columnNamePattern = parameter.columnNamePattern;
		// A null option becomes false so postProcess can unbox it without a null check.
		this.foldRemoveFoldedColumns = parameter.foldRemoveFoldedColumns == null ? false : parameter.foldRemoveFoldedColumns.booleanValue();
	}
	
	/**
	 * Gets the name of each folded column on every row that folds it, so one name can be recorded
	 * once per such row; postProcess walks this list when removal is on.
	 */
	private List<String> removableColumns = new ArrayList<>();
	
	/**
	 * Compiles the pattern once for the whole run; an invalid pattern becomes
	 * IllegalArgumentException carrying its causes.
	 */
	@Override
	public void init() throws Exception {
		try {
			columnNameCompiledPattern = Pattern.compile(columnNamePattern);
		} catch (PatternSyntaxException ex) {
			throw new IllegalArgumentException("The pattern is invalid: " + ExceptionUtils.getMessageWithCauses(ex), ex);
		}
	}

	/**
	 * Splits the row's columns into folded and kept ones, then either passes the row on unchanged
	 * or replaces it with one row per folded cell, in HashMap iteration order rather than column
	 * order. Example with (.*)_score on person=Bill, Q1_score=1, Q2_score null, Q3_score=4: two
	 * rows, Bill/Q1/1 and Bill/Q3/4.
	 */
	@Override
	public void processRow(Row row) throws Exception {
		Map<Column, String> foldedColumns = Maps.newHashMap();
		List<Column> notFoldedColumns = Lists.newArrayList();
		String firstFoldedColumn = null;
		for (Column column : getCf().columns()) {
			// A null cell is neither folded nor copied into the emitted rows, even when its column
			// does not match the pattern.
			if (row.get(column) == null) {
				continue; // null values are not folded
			}
			Matcher matcher = columnNameCompiledPattern.matcher(column.getName());
			if (matcher.matches()) {
				// The first folded column in column order marks where the output columns get
				// inserted.
				if (firstFoldedColumn == null) {
					firstFoldedColumn = column.getName();
				}
				// With a capture group the fold name is the text of group 1, so Q1_score under
				// (.*)_score gives Q1; further groups are ignored.
				if (matcher.groupCount() > 0) {
					// group(1) : first matched group
					foldedColumns.put(column, matcher.group(1));
					removableColumns.add(column.getName());
				} else {
					// Without groups the whole column name is the fold name, so .*_score gives
					// Q1_score.
					foldedColumns.put(column, column.getName());
					removableColumns.add(column.getName());
				}
			} else {
				notFoldedColumns.add(column);
			}
		}
		// A row with nothing to fold is emitted as it came in, with all its columns.
		if (foldedColumns.size() == 0) {
			// no columns to fold on this row.
			getProcessorOutput().emitRow(row);
		} else {
			// Created once, before the first folded column of the first row that folds anything;
			// later rows reuse these columns even when their own first folded column differs.
			if (foldNameCD == null || foldValueCD == null) {
				foldNameCD = getCf().columnBefore(firstFoldedColumn, columnNameColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
				foldValueCD = getCf().columnBefore(firstFoldedColumn, columnContentColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
			}
			for (Map.Entry<Column, String> foldedColumn : foldedColumns.entrySet()) {
				Row emitted = getRf().row();
				// Each emitted row gets the kept columns but none of the folded ones, so folded
				// values appear only in the value column.
				for (Column notFoldedColumn : notFoldedColumns) {
					emitted.put(notFoldedColumn, row.get(notFoldedColumn));
				}
				emitted.put(foldNameCD, foldedColumn.getValue());
				emitted.put(foldValueCD, row.get(foldedColumn.getKey()));
				
				getProcessorOutput().emitRow(emitted);
			}
		}
	}
	
	/**
	 * Runs after the last row: deletes every recorded folded name when removal is on, then tells
	 * the output that no more rows follow.
	 */
	@Override
	public void postProcess() throws Exception {
		if (foldRemoveFoldedColumns) {
			for(String column : removableColumns) {
				getCf().deleteColumn(column);
			}
		}
		getProcessorOutput().lastRowEmitted();
	}
	
}
