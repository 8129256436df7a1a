/*
 * Defines a formula step that computes one output column, and optionally an error column, from an
 * expression over other columns. It has three run paths: StreamImpl evaluates the formula row by
 * row, SQLTranslator turns it into a SELECT on a query chain, and META names a native Spark class.
 * META also builds StreamImpl, reports which engines can run a given Parameter, and rewrites
 * column lineage. The Parameter's variables context is transient, so it must be supplied through
 * expandParams or setVariablesContext before the expression is parsed on any path.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionError;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.model.StepParamsWithVariablesContext;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CreateColumnWithGREL {
	
	/**
	 * Holds the step settings; validate accepts any combination, so blank column or expression
	 * values are only caught, if at all, when the expression is parsed or the column is created.
	 */
	public static class Parameter implements StepParams, StepParamsWithVariablesContext{
		private static final long serialVersionUID = -1L;
		public String column;
		public String errorColumn;
        public String expression;
        /**
         * When it has a type string, the SQL path casts the translated expression to this type,
         * and to its maxLength unless that is -1; selfReport also records its type name.
         */
        SchemaColumn forcedCast;
        /**
         * A non-blank value makes getCapabilities report SQL and Spark support without parsing the
         * formula, and makes the SQL path always open a subquery.
         */
        String forcedSQLTranslation; // if not null, take this as translation instead of trying to translate grel
        /**
         * Not serialized, so it is null after deserialization until expandParams or
         * setVariablesContext sets it again.
         */
        transient VariablesContext variablesContext;

		@Override
		public void validate() throws IllegalArgumentException {}
		
		@Override
		public void setVariablesContext(VariablesContext vc) {
			this.variablesContext = vc;
		}
	}
	
	/**
	 * Registry descriptor for the step: display metadata, help text, the streaming builder, the
	 * engine capability checks, the SQL translator factory and lineage updates.
	 */
	public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>(){

		@Override
		public String getName() {
			return "CreateColumnWithGREL";
		}

		@Override
		public String getDocPage() {
			return "formula";
		}

		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.CUSTOM, ProcessorTag.MATH, ProcessorTag.STRING);
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.CreateColumnWithGREL.HELP", ""
					+ "This processor computes new columns using formulas based on other columns (like in a spreadsheet).\n"
					+ "The formula language provides:\n\n"
					+ "* Math functions\n"
					+ "* String manipulation functions\n"
					+ "* Date handling functions\n"
					+ "* Boolean and conditional expressions for rules creation\n\n"
					+ "# Usage examples\n"
					+ "* Compute a numerical expression: `(col1 + col2) / 2 * log(col3)`\n"
					+ "* Manipulate strings : `toLowercase(substring(strip(MyText), 0, 7))`\n"
					+ "* Create a rule-based column: `if (width > height, \"wide\", \"tall\")`\n\n"
					+ "# Getting help\n"
					+ "The formula editor provides live syntax checking and preview, "
					+ "complete language reference and examples.\n");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withCustomForm(getName(),
					translate(language, "SHAKER.PROCESSOR.CreateColumnWithGREL.DESCRIPTION", "Formula"))
					.withMNEColParam("column", translate(language,
							"SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
					.withMNESParam("expression",
							translate(language, "SHAKER.PROCESSOR.CreateColumnWithGREL.DESCRIPTION.FORMULA", "Formula"))
					.withHiddenDescription("GREL formula");
		}

		@Override
		public StreamImpl build(Parameter parameter) {
			return new StreamImpl(parameter);
		}

		@Override
		protected Object selfReport(Parameter p) {
			JsonObject o = new JsonObject();
			// defaultIfBlank maps both null and whitespace-only formulas to length 0, so "   "
			// reports 0 rather than 3.
			o.addProperty("formulaLength", StringUtils.defaultIfBlank(p.expression, "").length());
			o.addProperty("withErrorColumn", StringUtils.isNotBlank(p.errorColumn));
			if (p.forcedCast != null && p.forcedCast.getType() != null){
				o.addProperty("forcedCastType", p.forcedCast.getType().getName());
			}
			return o;
		}
		
		@Override
		public StepParams expandParams(StepParams params, VariablesContext vc) {
			Parameter grelParams = (Parameter) params;
			grelParams.expression = vc.expand(grelParams.expression);
			
			grelParams.variablesContext = vc;
			return grelParams;
		}
		
		
		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// Without a connection or dataset, the translator below receives a null schema.
			return getCapabilities(sp, report, dialect, null, null);
		}

		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn, Dataset dataset) {
			ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
			Parameter grelParams = (Parameter) sp;
			
			if (StringUtils.isNotBlank(grelParams.forcedSQLTranslation)) {
				ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
				ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
				return ret;
			}
			
			if (StringUtils.isNotBlank(grelParams.errorColumn)) {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the error column is not supported in SQL");
				ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the error column is not supported with native Spark");
				return ret;
			}
			
			Expression expr = new Expression(grelParams.expression, null, null, null, true,true);
			expr.setVariablesContext(grelParams.variablesContext);
			if (expr.requirePreviousRows()) {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the formula needs row buffering which is not available with SQL");
				ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the formula needs row buffering which is not available with native Spark");
				return ret;
			}
			// The dataset schema is passed only when a dataset is given; the two-argument overload
			// always passes null here.
			GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect),dataset!=null?dataset.getSchema():null);
			try {
				GrelTranslator.TranslationResult<String> tr = translator.translateToString(expr, false);
				// Only a complete translation grants the engines; a partial one produces "could"
				// entries with a reason.
				if(tr.isFullyTranslated){
					ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
					ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
				} else {
					ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the formula is not fully translatable to SQL");
					ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the formula is not fully translatable to native Spark");
				}
			}catch(Exception e) {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: the formula is not fully translatable to SQL: " + e.getMessage());
				ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: the formula is not fully translatable to native spark: " + e.getMessage());
			}
			
			
			
			return ret;
		}

		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.expr.CreateColumnWithGRELNS";
		}
		
	    @Override
	    public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
	    	return new SQLTranslator((Parameter)parameter);
	    }
	    
	    @Override
	    public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (!(pss.params instanceof Parameter)) {
	    		throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
	        }
			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach( (datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
				Parameter formulaParams = (Parameter) pss.params;
				Expression expression = new Expression(formulaParams.expression, null, null, null, true);
	    		List<String> formulaInputColumns = expression.getVariables();
	    		boolean outputColumnInInput = formulaInputColumns.contains(formulaParams.column);
	    		if (!outputColumnInInput) {
	    			// If there are already relation with this as destination, as the column is computed now, these
	    			// relations are covered by these introduced by the formula and should be removed
	    			// Except if the output column is in the inputs (e.g: "a = a + 1")
	    			updatedDatasetPairLineage.removeRelationsOnColumn(formulaParams.column);
	    		}
	    		if (StringUtils.isNotBlank(formulaParams.errorColumn)) {
	    			updatedDatasetPairLineage.removeRelationsOnColumn(formulaParams.errorColumn);
	    		}
	    		for (String formulaInputColumn: formulaInputColumns) {
	    			updatedDatasetPairLineage.addFactorizedColumnRelations(formulaInputColumn, formulaParams.column);
	    			if (StringUtils.isNotBlank(formulaParams.errorColumn)) {
	    				updatedDatasetPairLineage.addFactorizedColumnRelations(formulaInputColumn, formulaParams.errorColumn);		    			
	    			}
	    		}
	    		updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			return updatedRecipeLineage;
	    }
	};

    /**
     * Shared by the SQL translator to trace subquery decisions and translation results.
     */
    protected static final Logger logger = Logger.getLogger("dku.datasets.sql");

	/**
	 * Streaming engine. init must run before processRow, because it parses the expression, creates
	 * the output columns and sets up the previous-rows buffer.
	 */
	static class StreamImpl extends SingleRowProcessor implements Processor {
		private final Parameter parameter;

		private Expression expression;
		private Column cd, errorCd;
        private PreviousRowsBuffer previousRowsBuffer;

		StreamImpl(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public void init() throws Exception {
			expression = new Expression(parameter.expression, null, null, null, true);
    		List<String> inputColumns = expression.getVariables();
			// Keeps the last column, in column factory order, that the formula reads, so the
			// output lands right after it. With columns [a, b, c] and formula "a + c", the output
			// goes after c.
			Column lastKnown = null;
			for (Column col : getColumnFactory().columns()) {
				if (inputColumns.contains(col.getName())) {
					lastKnown = col;
				}
			}
			if (lastKnown == null) {
				// No input column was found, for example with a constant formula, so column() is
				// used without a position.
				cd = getColumnFactory().column(parameter.column, ProcessorRole.OUTPUT_COLUMN);
			} else {
				cd = getColumnFactory().columnAfter(lastKnown.getName(), parameter.column, ProcessorRole.OUTPUT_COLUMN);
			}
			if (StringUtils.isBlank(parameter.errorColumn)) {
			    errorCd = null;
			} else {
			    // The error column is always placed directly after the output column.
			    errorCd = getColumnFactory().columnAfter(cd.getName(), parameter.errorColumn, ProcessorRole.OUTPUT_COLUMN);
			}
			expression.setColumnFactory(cf);
			if(parameter.variablesContext!=null){
				expression.setVariablesContext(parameter.variablesContext);
			}
			previousRowsBuffer = new PreviousRowsBuffer(expression);
		}

		@Override
		public void processRow(Row row) throws Exception {
			// The buffer supplies earlier rows for formulas that refer to them.
			Object out = expression.evaluate(row, previousRowsBuffer.getPreviousRows());
			// A null result writes nothing, so the row keeps whatever value the output column
			// already had.
			if (out != null) {
				// Errors go only to the error column when one is configured; otherwise the error
				// is dropped and the output cell is left unchanged.
				if (out instanceof ExpressionError ) {
					if (errorCd != null) {
						row.put(errorCd, out.toString());
					}
				} else {
				    // date-times are written with a space instead of the 'T' separator
			        String outValue = (out instanceof LocalDateTime) ? out.toString().replace('T', ' ') : out.toString(); 
					row.put(cd, outValue);
				}
			}
			// The row is buffered after evaluation, so it becomes visible as a previous row only
			// to the rows that follow it.
			if(previousRowsBuffer.needBuffering()){
				previousRowsBuffer.addRow(row, getColumnFactory());
			}
		}

		@Override
		public void postProcess() throws Exception {}
	}
	
	/**
	 * SQL engine. It appends the formula to a query chain as a select, opening a subquery when the
	 * current query level cannot take the new expression directly.
	 */
	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter params;
		
		
		private SQLTranslator(Parameter params) {
			super();
			this.params = params;
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
		    
		    boolean needsSubquery = false;
		    
		    // Read before any subquery is opened, for the column-qualification check below.
		    boolean outputColumnAlreadyExists = chain.getCurrentColumn(params.column) != null;
		    
		    // A configuration flag can force a subquery for every formula.
		    if(DKUApp.getParams().getBoolParam("dku.prepare.sql.formula.alwaysMakeSubquery", false)) {
		        needsSubquery = true;
		    } else if (StringUtils.isNotBlank(params.forcedSQLTranslation)) {
		        // We cant run a dummy translation because there is no grel
		        needsSubquery = true;
		    } else {
                // The trial translation also collects the columns the formula reads; together with
                // the output column, a subquery is needed when the current query already creates
                // or modifies any of them.
                Expression grel = new Expression(params.expression,chain);
                grel.setVariablesContext(params.variablesContext);
		        try {
	                // run a dummy translation to check that the formula translates
	                GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(chain.getDialect()));
	                translator.translateToQuery(grel, true);
	                // Now get the columns used by the formula
	                translator = new GrelToQueryTranslator(new GrelToQueryMapping(chain.getDialect()));
	                List<String> usedColumns = translator.getUsedColumns(grel, true);
	                usedColumns.add(params.column);
	                logger.info("pre-translated successfully, it uses columns: " + JSON.log(usedColumns));
	                needsSubquery = chain.isAnyCreatedOrModifiedByCurrentQuery(usedColumns);
		        } catch (Throwable t) {
	                logger.info("pre-translation failed, will not be SQL translatable at all");
	                needsSubquery = true;
		        }
		    }
		    
			// If the output column already exists and the SQL engine requires a column qualifier, we need a subquery
		    if (!needsSubquery && outputColumnAlreadyExists && chain.getDialect().requireSourceColumnQualification()) {
		        needsSubquery = true;
		    }
		    		        
            logger.info("Translating formula: " + params.expression + " makeSubquery=" + needsSubquery);

            if (needsSubquery) {
                chain = chain.makeSubquery();
            }

            // Checked again because makeSubquery replaces the chain, and column lookup must use
            // the new one.
            boolean columnExisted = chain.getCurrentColumn(params.column) != null;
            
  			ExpressionBuilder expr;
  			if (StringUtils.isNotBlank(params.forcedSQLTranslation)) {
  				expr = new ExpressionBuilder.ExpressionBuilderFactory().expr(params.forcedSQLTranslation);
  			} else {
  				Expression grel = new Expression(params.expression, chain);
  				grel.setVariablesContext(params.variablesContext);
  	            GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(chain.getDialect()));
  	            GrelTranslator.TranslationResult<ExpressionBuilder> tr = translator.translateToQuery(grel, true);
		        logger.info("Translation result " + JSON.log(tr));
			    // This check runs only when JVM assertions are enabled.
			    assert(tr.isFullyTranslated);
  	            expr = tr.result;
  			}

          	// Parsed again without the chain, only to learn which input columns decide the output
          	// position.
          	Expression exprForPosition = new Expression(params.expression);
        	List<String> inputColumns = exprForPosition.getVariables();
            logger.info("input columns " + JSON.log(inputColumns));

        	
        	SchemaColumn lastKnown = null;
        	// The last column returned by getCurrentColumns becomes the anchor, as in the
        	// streaming path.
        	for (SchemaColumn col: chain.getCurrentColumns(inputColumns)) {
				lastKnown = col;
        	}
        	
    		// When the builder carries no typed expression, the type stays null and falls back to
    		// STRING below.
    		com.daltetra.dip.datasets.Type outputType = expr.expr != null ? expr.expr.outputType.dssType : null;
    		int columnMaxLength = chain.getDialect().getDefaultVarcharLen();
        	
			// A forced cast overrides the inferred type. With maxLength 50 the cast uses length
			// 50; with -1 it keeps the dialect default varchar length.
			if (params.forcedCast != null && params.forcedCast.getTypeString() != null) {
				outputType = params.forcedCast.getType();
				if (-1!=params.forcedCast.maxLength){
                    columnMaxLength = params.forcedCast.maxLength;
                }
				    expr = expr.cast(outputType, columnMaxLength);
			} else if (outputType == null) {
				outputType = com.daltetra.dip.datasets.Type.STRING;
			}
        	
            // Schema update comes in three cases: a new column with no inputs goes at the end, a
            // new column with inputs goes after the anchor, and an existing column is replaced in
            // place.
            if (lastKnown == null && !columnExisted) {
				// Special case : GREL does not depend on a column
				// Add the column to the schema (so that it is placed at the end)
    			chain.addColumn(new SchemaColumn(params.column, outputType, columnMaxLength));
            } else if(!columnExisted){
				// output column does not exist yet
				chain.addColumnAfter(lastKnown.getName(), new SchemaColumn(params.column, outputType, columnMaxLength));
			} else {
				// output column exists. The select excepts the schema to have been updated
				chain.replaceColumn(params.column, new SchemaColumn(params.column, outputType, columnMaxLength));
			}
			// An existing column is written through coalesceSelect with its own name passed as
			// well; a new column is a plain select under its name.
			if(columnExisted){
				chain.coalesceSelect(params.column, expr, params.column);
			}else{
				chain.select(expr, params.column);
			}
  			return chain;
		}
		
	}
}
