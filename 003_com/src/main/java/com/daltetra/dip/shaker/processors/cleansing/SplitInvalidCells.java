/*
 * Moves the values of one column that fail a meaning check into a second column, which is created
 * right after the source column, one row at a time. META declares the step's parameters, help and
 * description, builds the processor and reports lineage that links the source column to the
 * invalid-data column. Building needs a pipeline context, because the meanings service that turns
 * the meaning name into a detector comes from it. init must run before processRow, because it
 * resolves both columns and the detector that processRow reads. Each row is judged on its own,
 * with no state carried between rows.
 */
package com.daltetra.dip.shaker.processors.cleansing;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.meanings.AbstractBasicMeaningsService;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;

/**
 * Moves cells that are invalid for a meaning into another column
 */
public class SplitInvalidCells extends SingleRowProcessor implements Processor {
	/**
	 * Step settings. type holds the name of the meaning to check, which init passes to the
	 * meanings service. considerEmptyAsInvalid defaults to false when it is not set.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		public String column;
		public String invalidColumn;
		String type;
		public boolean considerEmptyAsInvalid;
		
		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
	
	public static final ProcessorMeta<SplitInvalidCells, Parameter> META = new ProcessorMeta<SplitInvalidCells, Parameter>() {
		@Override
		public String getName() {
			return "SplitInvalidCells";
		}

		@Override
		public String getDocPage() {
			return "invalid-split";
		}

		@Override
		public Category getCategory() {
			return Category.CLEANSING;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.CLEANSING, ProcessorTag.SPLIT);
		}
		
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public String getHelp(String language) {
			String helpStr = translate(language, "SHAKER.PROCESSOR.SplitInvalidCells.HELP", 
					"This processor takes all values of a column that are invalid for a specific meaning and moves them to another column.\n"
					+ "# Example\n"
					+ "With the following data:\n"
					+ "<table><tr><th>icol</th></tr><tr><td>42</td></tr><tr><td>Baad</td></table>"
					+ "With parameters:\n\n"
					+ "* Column: icol\n"
					+ "* Column for invalid data : bad_icol\n"
					+ "* Meaning to check: Number\n"
					+ "The result will be:\n"
					+ "<table><tr><th>icol</th><th>bad_icol</th></tr><tr><td>42</td><td></td></tr><tr><td></td><td>Baad</td></table>");
			return helpStr;
		}
		
		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withGenericForm(getName(),
					translate(language, "SHAKER.PROCESSOR.SplitInvalidCells.DESCRIPTION", actionVerb("Split") + " invalid cells into another column"))
				.withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
				.withParam("invalidColumn", "string", true, false, translate(language, "SHAKER.PROCESSOR.SplitInvalidCells.DESCRIPTION.INVALID_COLUMN", "Column for invalid data"))
				.withParam("type", "type", true, false, translate(language, "SHAKER.PROCESSOR.SplitInvalidCells.DESCRIPTION.TYPE", "Meaning to check"))
				.withParam("considerEmptyAsInvalid", "boolean", false, false, translate(language, "SHAKER.PROCESSOR.SplitInvalidCells.DESCRIPTION.EMPTY_AS_INVALID", "Consider empty cells as invalid"));
		}
		
		// Reports the meaning name only when a class of that name exists in
		// com.daltetra.dip.shaker.types. Any other name, or a failed lookup, is reported as just a
		// "udm" flag with no name.
		@Override
		public Object selfReport(Parameter parameter) {
			JsonObject ret = new JsonObject();
			try {
				Class.forName("com.daltetra.dip.shaker.types."+parameter.type);
				ret.addProperty("type", parameter.type);
			} catch (Exception e) {
				ret.addProperty("udm", true);
			}
			return ret;
		}
		
		@Override
		public SplitInvalidCells build(Parameter parameter) throws Exception {
			// This overload always throws, so any build that reaches it without a context fails.
			throw new UnsupportedOperationException("This processor requires a PipelineContext");
		}

		@Override
		public SplitInvalidCells build(Parameter parameter, BaseProcessorsFactory.PipelineContext context) throws Exception {
			if (context == null) {
				// A null context falls through to the one-argument build, which throws, so a
				// context is effectively required.
				return build(parameter);
			}
			// The meanings service is taken from the context here and used in init to build the
			// detector.
			return new SplitInvalidCells(parameter, context.basicMeaningsService);
		}
		
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (pss.params instanceof Parameter) {
				SplitInvalidCells.Parameter invalidCellsSplitterParams = (SplitInvalidCells.Parameter) pss.params;
				// Lineage needs both column names. A null, empty or whitespace-only name for
				// either one throws instead of returning partial lineage.
				if (!StringUtils.isBlank(invalidCellsSplitterParams.column) && !StringUtils.isBlank(invalidCellsSplitterParams.invalidColumn)) {
					RecipeLineage updatedRecipeLineage = new RecipeLineage();
					// A new RecipeLineage is built. Each dataset pair gets a lineage constructed
					// from its previous one, plus a factorized relation from column to
					// invalidColumn.
					previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
						DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
						updatedDatasetPairLineage.addFactorizedColumnRelations(invalidCellsSplitterParams.column, invalidCellsSplitterParams.invalidColumn);
						updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
					});
					return updatedRecipeLineage;
				} else {
					throw new IllegalConfigurationException("Missing columns information for lineage on the invalid cells splitter processor.");
				}
			} else {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
		}
	};
	final Parameter parameter;
	final AbstractBasicMeaningsService basicMeaningsService;
	/**
	 * cd, invalidCD and type stay null until init assigns them, so processRow depends on init
	 * having run.
	 */
	private Column cd;
	private Column invalidCD;
	private MeaningDetector type;

	public SplitInvalidCells(Parameter parameter, AbstractBasicMeaningsService basicMeaningsService) throws Exception {
		this.parameter = parameter;
		this.basicMeaningsService = basicMeaningsService;
	}

	@Override
	public void postProcess() {
	}

	@Override
	public void init() throws IOException {
		this.cd = getColumnFactory().column(parameter.column, ProcessorRole.INPUT_COLUMN);
		// columnAfter places the output column directly after the input column, matching the
		// layout in the help example.
		this.invalidCD = getColumnFactory().columnAfter(parameter.column, parameter.invalidColumn, ProcessorRole.OUTPUT_COLUMN);
		this.type = basicMeaningsService.buildSingleDetector(parameter.type);
	}
	
	@Override
	public void processRow(Row row) throws Exception {
		String v = row.get(cd);
		boolean split;
		// When the flag is set, both null and "" are split, so an empty cell moves to the invalid
		// column. When it is not set, a null cell is never split, while "" still goes to the
		// detector.
		if (parameter.considerEmptyAsInvalid && StringUtils.isEmpty(v)) {
			split = true;
		} else {
			// With the Number meaning from the help example, "42" validates and stays in place,
			// while "Baad" fails and is split.
			split = v != null && !type.validates(v);
		}
		if (split) {
			// The source cell is deleted before the value is written, so after a split the value
			// is in exactly one of the two columns.
			row.delete(cd);
			row.put(invalidCD, v);
		}
	}
}
