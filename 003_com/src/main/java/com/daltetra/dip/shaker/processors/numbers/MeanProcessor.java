/*
 * Computes, for each row, the arithmetic mean of the numeric cells in the selected columns,
 * ignoring empty cells, and writes it to one output column. The META object registers the
 * processor, builds its UI form and lineage, and hands out either an in-memory MeanProcessor or an
 * SQL translator. In memory, init must run before rows are processed, because it resolves the
 * output column that processRowForColumns writes to. The SQL path builds the same mean as a single
 * expression: a null-safe sum divided by a count of non-null cells.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MeanProcessor extends AppliesToProcessor implements Processor {
	/**
	 * Column selection comes from the inherited applies-to fields; defaultValue is only written
	 * when useDefaultValue is true and no selected cell holds a number.
	 */
	public static class Parameter extends AppliesToProcessor.AppliesToParams {
		private static final long serialVersionUID = 1L;

		public String outputColumn;
		
		public boolean useDefaultValue;
		public double defaultValue;
	}

	/**
	 * The processor is advertised as both SQL-translatable and native-Spark capable, so the same
	 * parameters drive three engines: processRowForColumns, SQLTranslator and the named Spark
	 * class.
	 */
	public final static ProcessorMeta<MeanProcessor, Parameter> META = new AppliesToProcessorMeta<MeanProcessor, Parameter>() {
		@Override
		public String getName() {
			return "MeanProcessor";
		}
		
		@Override
		public String getDocPage() {
			return "mean";
		}

	    @Override public Category getCategory() {
	        return Category.TRANSFORMATION;
	    }
	    
	    @Override public Set<ProcessorTag> getTags() {
	    	return Sets.newHashSet(ProcessorTag.MATH);
	    }

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.MeanProcessor.HELP",
					"This processor computes the line by line arithmetical mean (average) of a set of numeric columns.\n\n"
					+ "For a given line, empty columns will be ignored, the mean will be calculated only over the non-empty columns.\n"
					+ "If all columns are empty, the result will be either an empty cell, or a default value defined in the processor options.\n\n"
					+ "# Columns selection\n\n"
					+ "This processor can compute the mean over multiple columns:\n\n"
					+ "-  An explicit list of columns\n"
					+ "-  All columns matching a given pattern\n\n"
					+ "# Examples\n\n"
					+ "-  Mean of ``[1, 2, 3]`` will be ``2``\n"
					+ "-  Mean of ``[1, 2, \"\"]`` will be ``1.5`` (the empty cell is ignored)\n"
					+ "-  Mean of ``[\"\", \"\"]`` will be an empty cell or the default value, depending on the processor options.\n\n"
					+ "Note that the processor doesn't support non-numeric values: Mean of ``[1, 2, \"some text\"]`` may yield an error when the recipe runs, depending on the execution environnement.\n"
		    );
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		// The form requires appliesTo (defaulting to COLUMNS) and a non-empty outputColumn
		// (defaulting to "mean_output"); defaultValue is optional and defaults to 0.
		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withCustomForm(getName(), 
					translate(language, "SHAKER.PROCESSOR.MeanProcessor.DESCRIPTION", actionVerb("Compute the mean") + " of numerical values")
					)
					.withParam(ParamDesc.string("appliesTo", translate(language, "SHAKER.PROCESSOR.MeanProcessor.DESCRIPTION.APPLIES_TO", "appliesTo")).withMandatory(true).withDefaultValue(AppliesTo.COLUMNS.toString()))
					.withParam(ParamDesc.string("outputColumn", translate(language, "SHAKER.PROCESSOR.MeanProcessor.DESCRIPTION.OUTPUT_COLUMN", "Output column")).withMandatory(true).withCanBeEmpty(false).withDefaultValue( "mean_output"))
					.withParam(ParamDesc.booleanP("useDefaultValue", translate(language, "SHAKER.PROCESSOR.MeanProcessor.DESCRIPTION.USE_DEFAULT_VALUE", "Use default value")).withMandatory(true).withDefaultValue(false))
					.withParam(ParamDesc.doubleP("defaultValue", translate(language, "SHAKER.PROCESSOR.MeanProcessor.DESCRIPTION.DEFAULT_VALUE", "Default value")).withMandatory(false).withDefaultValue(0));
        }

		// The capabilities are fixed and do not depend on the parameters, the recorded report or
		// the dialect.
		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
			ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL);
			return ret;
		}
		
		@Override
		public Object selfReport(Parameter param) {
			// The applies-to report is built first, and the three mean-specific options are then
			// added to the same JSON object.
			JsonObject out = AppliesToProcessor.selfReport(param);
			out.addProperty("outputColumn", param.outputColumn);
			out.addProperty("useDefaultValue", param.useDefaultValue);
			out.addProperty("defaultValue", param.defaultValue);
			
			return out;
		}
		
		@Override
		public MeanProcessor build(Parameter parameter) {
			return new MeanProcessor(parameter);
		}
		
		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			// The StepParams are cast directly, so a parameter object of another type fails here
			// with a ClassCastException.
			return new SQLTranslator((Parameter)parameter);
		}
		
		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.numbers.MeanProcessorNS";
		}
		
		@Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter meanParam = (Parameter) pss.params;
            // Lineage needs at least one input column and a non-blank output, otherwise there is
            // nothing to link.
            if (meanParam.columns == null || meanParam.columns.isEmpty() || StringUtils.isBlank(meanParam.outputColumn)) {
                throw new IllegalConfigurationException("Missing columns information for lineage on the mean processor.");
            }
           
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Each dataset pair's lineage is rebuilt independently, with the output column as the
            // target of the selected input columns.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = 
                        getUpdatedDatasetPairLineage(meanParam, previousDatasetPairLineage, meanParam.outputColumn, RelationDirection.TO, true);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
		
    };

	/**
	 * Expresses the mean as one SQL column expression, so the database computes it without
	 * row-by-row Java code.
	 */
	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter parameter;
		private ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
		
		private SQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}
		
		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
			List<String> affectedColumns = chain.getAppliesToColumns(parameter);
			
			// If an input column was created or changed in the current query level, the chain is
			// wrapped in a subquery first, so the new expression reads that column from a lower
			// level.
			if(chain.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns)) {
				chain = chain.makeSubquery();
			}
			ExpressionBuilder sum = ebf.cst(0);
			ExpressionBuilder colCnt = ebf.cst(0);
			for (String column : affectedColumns) {
				// Nulls are turned into 0 after the cast, so they add nothing to the sum. For
				// example, with a=4 and b=NULL, the sum is 4+0=4 and the count is 1+0=1, which
				// gives 4.
				ExpressionBuilder value = chain.col(column).cast(Type.DOUBLE).coalesce(0);
				// Only non-null cells count towards the denominator
				ExpressionBuilder denominatorContrib = ebf.caseWhen(ebf.op(QueryUtils.OperatorType.ISNULL, chain.col(column)), 0, 1);
				sum = sum.plus(value);
				colCnt = colCnt.plus(denominatorContrib);
			}
			
			// When every selected cell is null, the denominator is 0.
			ExpressionBuilder result = sum.div(colCnt);
			if(parameter.useDefaultValue) {
				// coalesce only replaces a null result, so a computed mean is never overwritten by
				// the default.
				result = result.coalesce(parameter.defaultValue);
			}
			
			// The result is typed DOUBLE and either replaces an existing column with the output
			// name or is appended as the last column.
			chain.addLastOrReplaceColumn(null, result, Type.DOUBLE, parameter.outputColumn);
			return chain;
		}
	}
	
	private final Parameter parameter;
	
	public MeanProcessor(Parameter parameter) {
		this.parameter = parameter;
	}
	
	@Override
	public AppliesToParams getParams() {
		return parameter;
	}
	
	/**
	 * Set only by init; it stays null until then.
	 */
	private Column outputColumn;

	@Override
	public void init() throws Exception {
		super.init();
		// The parent init runs first, and a blank output name is then rejected before any column
		// is resolved.
		if(StringUtils.isBlank(parameter.outputColumn)) {
			throw new IllegalArgumentException("Output column is not defined");
		}
		outputColumn = getColumnFactory().column(parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
	}
	
    @Override
    public void processRowForColumns(Row row, Iterable<Column> cds) {
    	double sum = 0;
    	int colCnt = 0;
    	for (Column col : cds) {
    		double d = row.getAsDoubleOrNaN(col);
    		if(!Double.isNaN(d)) {
    			sum+= d;
    			colCnt++;
    		}
    	}
    	
    	// For example, with cells 1, 2 and empty, sum=3 and colCnt=2, so the output is 1.5.
    	if(colCnt > 0) {
    		row.put(outputColumn, sum/colCnt);
    	} else if(parameter.useDefaultValue) {
    		row.put(outputColumn, parameter.defaultValue);
    	} else {
    		// Deleting the cell clears any existing output value in this row when no cell holds a
    		// number and no default is used.
    		row.delete(outputColumn);
    	}
	}
	
	/**
	 * Each row is complete on its own, so there is nothing to flush at the end.
	 */
	@Override
	public void postProcess() {
	}
}
