/*
 * Folds an explicit list of columns into a name column and a value column, emitting one row per
 * listed column whose value is non-empty, with the other non-blank cells copied alongside. META
 * describes the step, builds the processor from the list and output names, and rewrites lineage
 * through the shared helper in MultiColumnFoldMeta. init must resolve the listed columns and
 * create both output columns before processRow runs, and postProcess may delete the listed columns
 * before ending the output.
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
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MultiColumnFold extends SingleInputSingleOutputRowProcessor implements Processor {	
	/**
	 * Step settings: the ordered list of columns to fold and the two output names; a null removal
	 * option is read as false by the processor.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		
		public List<String> columns = new ArrayList<>();
		public String foldNameColumn;
		public String foldValueColumn;
		Boolean foldRemoveFoldedColumns;

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	public static final ProcessorMeta<MultiColumnFold, Parameter> META = new MultiColumnFoldMeta<MultiColumnFold, Parameter>() {
		@Override
		public String getName() {
			return "MultiColumnFold";
		}
		
		@Override
		public String getDocPage() {
			return "fold-columns-by-name";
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
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.MultiColumnFold.HELP", 
					"Perform the opposite of a pivot and fold a **list of columns**, transforming a wide dataset into a narrow one. This is also sometimes called a melt. "
					+ "This processor outputs two columns: one containing **column names** and the other containing **column values**.\n"
					+ "# Example\n"
					+ "<table><tr><th>student</th><th>math</th><th>science</th><th>arts</th></tr>"
					+ "<tr><td>Marie</td><td>85</td><td>83</td><td>81</td></tr><tr><td>Caroline</td><td>74</td><td>91</td><td>86</td></tr>"
					+ "<tr><td>Paul</td><td>70</td><td>85</td><td>89</td></tr>\n"
					+ "Applying \u201cFold multiple columns\u201d with `class` for folded column names and `grade` for folded values generates the following table:\n"
					+ "<table><tr><th>student</th><th>class</th><th>grade</th></tr>"
					+ "<tr><td>Marie</td><td>math</td><td>85</td></tr><tr><td>Marie</td><td>science</td><td>83</td></tr><tr><td>Marie</td><td>arts</td><td>81</td></tr>"
					+ "<tr><td>Caroline</td><td>math</td><td>74</td></tr><tr><td>Caroline</td><td>science</td><td>91</td></tr><tr><td>Caroline</td><td>arts</td><td>86</td></tr>"
					+ "<tr><td>Paul</td><td>math</td><td>70</td></tr><tr><td>Paul</td><td>science</td><td>85</td></tr><tr><td>Paul</td><td>arts</td><td>89</td></tr>"
					+ "\n"
					+ "# Options\n"
					+ "**Column for folded column names**\n"
					+ "Column containing the names of folded columns.\n"
					+ "**Column for folded values**\n"
					+ "Column containing the values of folded columns.\n"
					+ "**Remove folded columns**\n"
					+ "Remove the now empty folded columns.\n"
					+ "# Related resources\n"
					+ "For more information, read about [reshaping data](https://doc.daltetra.com/dss/latest/preparation/reshaping.html) in the Daltetra documentation."
					); 
		}

			
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		// The column list is mandatory with an empty list as its default, and the removal option
		// is offered as a boolean form field.
		@Override
		public ProcessorDesc describe(String language) {
			ParamDesc columnsParam = new ParamDesc("columns", "columns").withDefaultValue(Collections.emptyList()).withMandatory(true)
							.withLabel(translate(language, "SHAKER.PROCESSOR.MultiColumnFold.DESCRIPTION.COLUMN_LIST", "Column List"));
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.MultiColumnFold.DESCRIPTION", 
					actionVerb("Fold") + " multiple columns")
					).withParam(columnsParam)
					.withParam("foldNameColumn", "string", true, false, translate(language, "SHAKER.PROCESSOR.MultiColumnFold.DESCRIPTION.FOLD_NAME_COLUMN", 
							"Column for fold name"))
					.withParam("foldValueColumn", "string", true, false, translate(language, "SHAKER.PROCESSOR.MultiColumnFold.DESCRIPTION.FOLD_VALUE_COLUMN", 
							"Column for fold value"))
					.withBool("foldRemoveFoldedColumns", translate(language, "SHAKER.PROCESSOR.MultiColumnFold.DESCRIPTION.FOLD_REMOVE_FOLDED_COLUMNS", 
							"Remove folded columns"));
		}
		
		// Reports only the removal option, and only when it was set; otherwise the JSON object is
		// empty.
		@Override
		public Object selfReport(Parameter p) {
			JsonObject out = new JsonObject();
			if (p.foldRemoveFoldedColumns != null) out.addProperty("foldRemoveFoldedColumns", p.foldRemoveFoldedColumns);
			return out;
		}
		
		// Passes the parameter's list object itself, so the processor and the parameters share one
		// list.
		@Override
		public MultiColumnFold build(Parameter parameter) throws Exception {
			return new MultiColumnFold(parameter.columns, parameter.foldNameColumn, parameter.foldValueColumn, parameter.foldRemoveFoldedColumns);
		}

		// Unlike the pattern-based fold, the folded columns are the configured list for every
		// dataset pair, with no filtering against that pair's output columns.
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			Parameter multiColumnFoldParams = (Parameter) pss.params;

			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = getUpdatedDatasetPairLineage(previousDatasetPairLineage, multiColumnFoldParams.columns, multiColumnFoldParams.foldNameColumn, 
						multiColumnFoldParams.foldValueColumn, multiColumnFoldParams.foldRemoveFoldedColumns);

				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			return updatedRecipeLineage;
		}
	};
	
	private List<String> columns;
	
	/**
	 * The column list is stored as given; handles for it are resolved later in init.
	 */
	public MultiColumnFold(List<String> columns, String foldNameColumn, String foldValueColumn, Boolean foldRemoveFoldedColumns) {
		this.columns = columns;
		this.foldNameColumn = foldNameColumn;
		this.foldValueColumn = foldValueColumn;
		// Null becomes false so postProcess can unbox the field without a null check.
		this.foldRemoveFoldedColumns = foldRemoveFoldedColumns == null ? false : foldRemoveFoldedColumns.booleanValue();
	}

	/**
	 * Column handles for the listed names in list order, filled by init and compared by identity
	 * in processRow.
	 */
	private List<Column> inCDs = new ArrayList<>();
	private String foldNameColumn;
	private Column foldNameCD;
	private String foldValueColumn;
	private Column foldValueCD;
	private Boolean foldRemoveFoldedColumns;

	/**
	 * Resolves each listed name as an input column and both output names as output columns;
	 * processRow depends on these handles, so this must run first.
	 */
	@Override
	public void init() {
		for (String col: columns) {
			inCDs.add(getCf().column(col, Processor.ProcessorRole.INPUT_COLUMN));
		}
		this.foldNameCD = getCf().column(foldNameColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
		this.foldValueCD = getCf().column(foldValueColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
	}

	/**
	 * For each listed column in list order, a non-empty value yields one new row; a row whose
	 * listed columns are all null or empty emits nothing. Example: Marie with math=85, science=83,
	 * arts=81, folding math, science, arts, gives Marie/math/85, Marie/science/83, Marie/arts/81.
	 */
	@Override
	public void processRow(Row row) throws Exception {
		for (Column inCD : inCDs) {
			String v = row.get(inCD);
			// A whitespace-only value is not empty, so it is still folded, whereas the copy step
			// below leaves blank values out.
			if (v != null && !v.isEmpty()) {		
				Row newRow = getRf().row();
				// Copies every column except the listed ones; the membership test compares handles
				// with ==, so it relies on getCf() returning the same Column objects that init
				// stored.
				for (Column c : getCf().columns()) {
					boolean copyThisColumn = true;
					for (Column inCD2 : inCDs) {
						if (inCD2 == c) {
							copyThisColumn = false;
							break;
						}
					}
					if (copyThisColumn) {
						String colVal = row.get(c);
						// Null, empty and whitespace-only values are not put into the new row.
						if (!StringUtils.isBlank(colVal)) {
							newRow.put(c, colVal);
						}
					}
				}
				// Set after the copy loop, so these replace any value the loop copied for the name
				// and value columns from the input row.
				newRow.put(foldNameCD, inCD.getName());
				newRow.put(foldValueCD, v);
				
				getProcessorOutput().emitRow(newRow);
			}
		}
	}
	
	/**
	 * After the last row, deletes the listed columns when removal is on, then tells the output
	 * that no more rows follow.
	 */
	@Override
	public void postProcess() throws Exception {
		if (foldRemoveFoldedColumns) {
			for(String column : columns) {
				getCf().deleteColumn(column);
			}
		}
		getProcessorOutput().lastRowEmitted();
	}
}
