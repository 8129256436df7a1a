/*
 * Copies each row's value from one column into another, creating the output column right after the
 * input when it does not exist yet, and overwriting it when it does. The META object describes the
 * step, builds a ColumnCopier from a Parameter, supplies a SQL translator and updates column
 * lineage. In row mode, init must run before processRow, because processRow reads and writes
 * through the two Column handles that init resolves. The SQL translator follows the same two cases
 * as row mode: it replaces the select of an existing output column or adds a new column.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ColumnCopier extends SingleRowProcessor implements Processor {

	/**
	 * Describes the step and creates its runtime objects; the parameter form it declares has
	 * exactly two fields, inputColumn and outputColumn, matching Parameter.
	 */
	public static final ProcessorMeta<ColumnCopier, Parameter> META = new ProcessorMeta<ColumnCopier, Parameter>() {

		@Override
		public String getName() {
		    return "ColumnCopier";
		}
		
		@Override
		public String getDocPage() {
		    return "column-copy";
		}

		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.MISC);
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		@Override
		public String getHelp(String language) {
		    return translate(language, "SHAKER.PROCESSOR.ColumnCopier.HELP", 
		            "Duplicate the content of a column into another one.");
		}
		
		@Override
		public ProcessorDesc describe(String language) {
		    return ProcessorDesc.withGenericForm(getName(), 
		            translate(language, "SHAKER.PROCESSOR.ColumnCopier.DESCRIPTION", actionVerb("Copy") + " column"))
		            .withMNEColParam("inputColumn",
		                    translate(language, "SHAKER.PROCESSOR.ColumnCopier.DESCRIPTION.INPUT_COLUMN", "Copy from column"))
		            .withParam("outputColumn", "string", true, false, 
		                    translate(language, "SHAKER.PROCESSOR.ColumnCopier.DESCRIPTION.OUTPUT_COLUMN", "Into column"));
		}

		@Override
		public ColumnCopier build(Parameter parameter) {
			return new ColumnCopier(parameter);
		}

		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// Both capabilities are declared whatever the parameters or dialect are, so this step
			// never forces a fallback to row-by-row processing.
			return new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL);
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter)parameter);
		}
		
		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.transform.ColumnCopierNS";
		}

		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			// A lineage update with another step's parameter type is rejected here instead of
			// failing later on the cast inside the loop.
			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}

			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

				Parameter copierParams = (Parameter) pss.params;
				
				// apply recipe parameters action on dataset pair lineage
				if (!Objects.equals(copierParams.inputColumn, copierParams.outputColumn)) {
					// The output column's earlier relations are dropped because its content is now
					// replaced by the input. The drop is skipped when input and output are the
					// same name, so copying a column onto itself keeps the relations it already
					// had.
					updatedDatasetPairLineage.removeRelationsOnColumn(copierParams.outputColumn);
				}
				// Links the output column to the input column in every dataset pair, so after a
				// copy of A into B, lineage shows B as derived from A.
				updatedDatasetPairLineage.addFactorizedColumnRelations(copierParams.inputColumn, copierParams.outputColumn);

				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			
			return updatedRecipeLineage;
		}

	};
	
	private static class SQLTranslator implements ProcessorSQLTranslator {
		
		private final Parameter params;
		
		private SQLTranslator(Parameter params) {
			this.params = params;
		}
		
		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
			// If either column was created or modified by the current query level, a subquery is
			// started, so the copy is built on top of the already computed value instead of inside
			// the same select.
			List<String> allNames = Lists.newArrayList(params.inputColumn, params.outputColumn);
			if (chain.isAnyCreatedOrModifiedByCurrentQuery(allNames)) {
				chain = chain.makeSubquery();
			}
			// The output column may or may not already exist
			if (chain.getCurrentColumn(params.outputColumn) != null) {
				// Overwrite output column
				SchemaColumn merged = chain.getMandatoryCurrentColumn(params.outputColumn);
				// When the output exists, its own schema type and max length are kept. The input
				// value is cast to them, so the output column's declared schema stays the same.
				chain.markColumnModified(params.outputColumn);
				chain.replaceSelect(params.outputColumn, chain.col(params.inputColumn).cast(merged.getType(), merged.getMaxLength()), params.outputColumn);
			} else {
				// Create new output column, on the spot
				SchemaColumn schemaColumn = chain.getMandatoryCurrentColumn(params.inputColumn);
				// The input's schema is copied before renaming, so setting the new name does not
				// rename the input column itself.
				SchemaColumn renamed = JSON.deepCopy(schemaColumn);
				renamed.setName(params.outputColumn);
				// The new column is placed right after the input, matching where columnAfter puts
				// it in row mode.
				chain.addColumnAfter(params.inputColumn, renamed);
				chain.select(chain.col(params.inputColumn), params.outputColumn);
			}
			return chain;
		}
		
	}

	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		public String inputColumn;
		public String outputColumn;

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	private final Parameter parameter;

	public ColumnCopier(Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Resolved in init; processRow uses them without checking for null.
	 */
	private Column inCD, outCD;

	@Override
	public void init() {
		inCD = getColumnFactory().column(parameter.inputColumn, ProcessorRole.INPUT_COLUMN);
		// The output is positioned after the input column when the factory has to create it.
		outCD = getColumnFactory().columnAfter(parameter.inputColumn,  parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
	}

	@Override
	public void processRow(Row row) throws Exception {
		String v = row.get(inCD);
		// A present input value is written as is, with no conversion.
		if (v != null) {
			row.put(outCD, v);
		} else {
		    // When the input is empty, any existing output value is cleared, so the output never
		    // keeps a stale value. For example, input null and output "x" leave the output null.
		    String existing = row.get(outCD);
		    if (null != existing) {
		        row.put(outCD, null);
		    }
		}
	}

	@Override
	public void postProcess() {
	}

}
