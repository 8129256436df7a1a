/*
 * Negates a boolean-like string column in place, row by row. init resolves the input column,
 * processRow swaps each recognized value for its opposite, and META registers the step and builds
 * it from its single column parameter. Values that are null, empty or not recognized by the
 * boolean type are left unchanged.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.google.common.collect.Sets;

import java.util.Set;

public class BooleanNot extends SingleRowProcessor implements Processor {

	@Override
	public void init() throws Exception {
		// Must run before processRow, which reads col.
		col = getColumnFactory().column(inCol, Processor.ProcessorRole.INPUT_COLUMN);
	}

	public BooleanNot(String inCol) {
		this.inCol = inCol;
	}

	public static final ProcessorMeta<BooleanNot, Parameter> META = new ProcessorMeta<BooleanNot, Parameter>() {

		@Override
		public String getName() {
			return "BooleanNot";
		}

		@Override
		public String getDocPage() {
			return "negate";
		}

		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.CLEANSING);
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.BooleanNot.HELP",
					"This processor transforms a boolean value to its negation\n\n");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.BooleanNot.DESCRIPTION",
					actionVerb("Negate") + " boolean value"))
							.withMNEColParam("column",
									translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"));
		}

		@Override
		public BooleanNot build(Parameter parameter) throws Exception {
			return new BooleanNot(parameter.column);
		}

		// The step rewrites a column in place and adds none, so it returns the previous lineage
		// unchanged; any other parameter type is rejected.
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (!(pss.params instanceof BooleanNot.Parameter)) {
				throw new IllegalArgumentException(
						"Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			// Does not impact lineage
			return previousRecipeLineage;
		}

	};

	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		public String column;

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	String inCol;
	Column col;

	@Override
	public void processRow(Row row) throws Exception {
		String value = row.get(col);
		if (value == null) {
			return;
		}

		if (value.length() > 0) {
			// The lookup uses the lower-cased value, so the code below rebuilds the result's
			// casing from the input.
			String v = com.daltetra.dip.shaker.types.Boolean.opposite(value.toLowerCase());
			if (v != null) {
				// The first two input characters set the casing. If both are upper case the whole
				// result is upper-cased; if only the first is, the result is capitalized;
				// otherwise the lower-case result is kept. Supposing opposite maps true to false,
				// "TRUE" becomes "FALSE" and "True" becomes "False".
				if (Character.isUpperCase(value.charAt(0))) {
					if (value.length() > 1 && Character.isUpperCase(value.charAt(1))) {
						v = v.toUpperCase();
					} else {
						v = Character.toUpperCase(v.charAt(0)) + v.substring(1);
					}
				}
				row.put(col, v);
			}
		}
	}

	@Override
	public void postProcess() throws Exception {
		// nothing
	}
}
