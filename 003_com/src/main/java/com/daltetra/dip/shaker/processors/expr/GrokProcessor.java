/*
 * Runs a grok expression over one source column and writes each captured variable into an output
 * column of the same name, skipping variables named "UNWANTED". It can also write a boolean column
 * that tells whether the expression matched. META supplies the step's name, help, form description
 * and lineage, and builds a StreamImpl from a Parameter. StreamImpl needs init() before
 * processRow(): init parses the pattern and fills the map of output columns that processRow writes
 * into for each row.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.expressions.GrokExpression;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Extracts new columns from a source column using a grok expression.
 * Each named variable of the expression (except "UNWANTED") becomes an output
 * column; optionally, a 'found' column tells whether the expression matched.
 *
 */
public class GrokProcessor {

	public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

		@Override
		public String getName() {
			return "GrokProcessor";
		}
		
		@Override
		public String getDocPage() {
			return "grok";
		}

		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}

		@Override
		public Set<ProcessorTag> getTags() {
                return Sets.newHashSet(ProcessorTag.CUSTOM, ProcessorTag.STRING, ProcessorTag.SPLIT);
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.GrokProcessor.HELP", "This processor computes new columns using grok expressions");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
            // The last argument "found" is the same text as FOUND_COL_NAME_DEFAULT, so the form
            // and validate() agree on the name used when none is given.
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.GrokProcessor.DESCRIPTION", actionVerb("Extract") + " with Grok expression"), false)
            		.withMNEColParam("sourceColumn", translate(language, "SHAKER.PROCESSOR.GrokProcessor.DESCRIPTION.SOURCE_COLUMN", "Column"))
            		.withMNESParam("grokPattern", translate(language, "SHAKER.PROCESSOR.GrokProcessor.DESCRIPTION.GROK_PATTERN", "Grok Expression"))
            		.withBool("found_col", translate(language, "SHAKER.PROCESSOR.GrokProcessor.DESCRIPTION.FOUND_COL", "Create a special 'found' column"))
            		.withParam("found_col_name", "generic", false, true, translate(language, "SHAKER.PROCESSOR.GrokProcessor.DESCRIPTION.FOUND_COL_NAME", "Name of the found column"), "found")
            		;
		}

		@Override
		public StreamImpl build(Parameter param) {
			return new StreamImpl(param);
		}

		// Works out lineage from the parameters alone, without reading any data: every kept grok
		// variable, and the found column when enabled, is linked to sourceColumn in each dataset
		// pair.
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {

			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}

			Parameter grokParam = (Parameter) pss.params;
			GrokExpression grokExpr;
			try {
				// The pattern is parsed again here, separately from init(), so an unparsable
				// pattern comes out as a lineage error code rather than the validation code init()
				// uses.
				grokExpr = new GrokExpression(grokParam.grokPattern);
			} catch (IllegalArgumentException e) {
				throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Prepare Grok processor: Failed to parse grok pattern");
			}

			List<String> outputColumns = new ArrayList<>();
			// This uses the same "UNWANTED" filter as init(), so the columns named in lineage are
			// the columns processRow can write.
			grokExpr.getVariables().forEach(variable -> {
				if ("UNWANTED".equals(variable)) {
					return;
				} else {
					outputColumns.add(variable);
				}
			});

			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			// Each dataset pair gets a new lineage built from its previous one and then extended;
			// the result holds one entry per previous pair.
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {

				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

				for (String column : outputColumns) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(grokParam.sourceColumn, column);
				}
				if (grokParam.found_col) {
					// A null or blank name falls back to "found", so lineage still names a column
					// even when validate() has not filled the field.
					String foundColName = StringUtils.isNotBlank(grokParam.found_col_name) ? grokParam.found_col_name : Parameter.FOUND_COL_NAME_DEFAULT;

					// Any relations already on the found column are dropped before the link to the
					// source is added.
					updatedDatasetPairLineage.removeRelationsOnColumn(foundColName);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(grokParam.sourceColumn, foundColName);
				}
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			return updatedRecipeLineage;
		}
	};

	public static class Parameter implements StepParams {

		private static final long serialVersionUID = 1L;

		public String sourceColumn;
		public String grokPattern;
		public boolean found_col;
		public String found_col_name;

		private static final String FOUND_COL_NAME_DEFAULT = "found";

		@Override
		public void validate() throws IllegalArgumentException {
			// Only null or empty names are replaced by "found"; a whitespace-only name is kept as
			// given.
			found_col_name = (found_col_name == null || found_col_name.isEmpty()) ? FOUND_COL_NAME_DEFAULT : found_col_name;
		}
	}

	/**
	 * Holds per-run state built by init(): the parsed expression and the output columns keyed by
	 * name, which processRow uses to route captured values.
	 */
	static class StreamImpl extends SingleRowProcessor implements Processor {

		private final Parameter parameter;

		//grokExpr is non-null only when grokPattern is non-null and non-empty
		private GrokExpression grokExpr;
		/**
		 * Keyed by Column.getName(), which processRow matches against the capture keys returned by
		 * grokExpr.
		 */
		private Map<String, Column> targetColumnDefinition;
		/**
		 * Stays null unless found_col is set, and processRow uses that null to decide whether to
		 * write the flag.
		 */
		private Column foundCol;

		StreamImpl(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public void init() throws Exception {
			targetColumnDefinition = new HashMap<>();
			ColumnFactory columnFactory = getColumnFactory();

			// With an empty pattern, grokExpr stays null and the map stays empty, so processRow
			// does nothing for every row.
			if (parameter.grokPattern == null || parameter.grokPattern.isEmpty()) {
				//no grok pattern yet, so no output column to create
				return;
			}

			try {
				grokExpr = new GrokExpression(parameter.grokPattern);
			} catch (IllegalArgumentException e) {
				// A parse failure is rethrown as a validation error that carries the parser's
				// message.
				throw new CodedException(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, e.getMessage());
			}
			grokExpr.getVariables().forEach(v -> {
				if ("UNWANTED".equals(v)) {
					return;
				}
				// Every other variable becomes its own output column.
				Column newColumn = columnFactory.column(v, ProcessorRole.OUTPUT_COLUMN);
				targetColumnDefinition.put(newColumn.getName(), newColumn);
			});
			if (parameter.found_col) {
				// This uses found_col_name as the field holds it, so it depends on validate()
				// having filled the default.
				foundCol = columnFactory.column(parameter.found_col_name, ProcessorRole.OUTPUT_COLUMN);
				targetColumnDefinition.put(foundCol.getName(), foundCol);
			}
		}

		@Override
		public void processRow(Row row) throws Exception {
			if (grokExpr == null) {
				return;
			}

			String log = row.get(cf.column(parameter.sourceColumn));
			// A null capture result writes no variable columns, so those cells are left untouched
			// for the row.
			Map<String, Object> out = grokExpr.capture(log);

			if (out != null) {
				for (Map.Entry<String, Object> entry : out.entrySet()) {
					String entryKey = entry.getKey();
					// Only keys registered in init() are written; a captured "UNWANTED" key finds
					// no column and is dropped.
					Column foundTargetColumn = targetColumnDefinition.get(entryKey);
					if (foundTargetColumn != null) {
						row.put(foundTargetColumn, entry.getValue().toString());
					}
				}
			}
			if (foundCol != null) {
				// The flag comes from a second, separate match call and is true when the match
				// result is not null.
				row.put(foundCol, !grokExpr.grok.match(log).isNull());
			}
		}

		@Override
		public void postProcess() throws Exception {
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.shaker.procesor.grok");
}
