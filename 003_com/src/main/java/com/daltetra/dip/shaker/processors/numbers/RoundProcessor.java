/*
 * Rounds numeric cell values in the columns chosen through the applies-to parameters, using round,
 * floor or ceil, with optional significant digits and decimal places. META describes the form,
 * reports when the step can run as SQL or natively in Spark, and builds either the row processor
 * or the SQL translator. For row processing, init must run before processRowForColumns, because
 * init sets the simple flag, the rounding mode and the optional MathContext that every later cell
 * reuses.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.RecipeLineage;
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
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

public class RoundProcessor extends AppliesToProcessor implements Processor {
	
	private static final String SIGNIFICANT_DIGITS_NOT_TRANSLATABLE_REASON = "Only translatable with 0 significant digits";
	private static final String DECIMAL_PLACES_NOT_TRANSLATABLE_REASON = "A non-zero value for decimal places is only supported in 'Round' mode";
	
	/**
	 * In the row path ROUND maps to HALF_UP, CEIL to CEILING (toward positive infinity) and FLOOR
	 * to FLOOR (toward negative infinity).
	 */
	public static enum Mode { ROUND, CEIL, FLOOR }
	
	public static class Parameter extends AppliesToParams {
		private static final long serialVersionUID = -1L;
		public Mode mode = Mode.ROUND;
		/**
		 * Used as the BigDecimal scale, so negative values round left of the point: 1234.5 with -2
		 * becomes 1.2E+3, written out as "1200".
		 */
		public int places = 0;
        /**
         * Zero leaves no MathContext, so no significant-digit rounding is applied.
         */
        public int precision = 0;

	}

	public static final ProcessorMeta<RoundProcessor,Parameter> META = new ProcessorMeta<RoundProcessor,Parameter>() {

		@Override
		public String getName() {
			return "RoundProcessor";
		}
		
		@Override
		public String getDocPage() {
			return "round";
		}

		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.MATH);
		}
		
		@Override
		public String getHelp(String language) {
			return translate(language,"SHAKER.PROCESSOR.RoundProcessor.HELP",
					"Round decimal numbers in one or several columns using round, floor, or ceil. \n\n"
					+ "# Options\n\n"
					+ "**Column**\n\n"
					+ "Apply rounding to numbers in the following: \n\n"
					+ "* A single column\n\n"
					+ "* An explicit list of columns\n\n"
					+ "* All columns matching a regex pattern\n\n"
					+ "* All columns\n\n"
					+ "**Rounding mode**\n\n"
					+ "Select how to round numbers: \n\n"
					+ "* Round: Round the number to the specified significant digit.\n\n"
					+ "* Floor: Round the number down, or toward zero.\n\n"
					+ "* Ceil: Round the number up, or away from zero.\n\n"
					+ "**Significant digits**\n\n"
					+ "Control the *precision* of the number. ``1234.5`` with 2 significant digits is ``1200``. "
					+ "Using 0 means the number is unbounded and keeps all significant digits. \n\n"
					+ "**Decimal places**\n\n"
					+ "How many numbers to show after the decimal point. ``1.234`` with 1 decimal place is ``1.2``. "
					+ "Using 0 rounds to the integer; -2 rounds to the hundreds. \n");
		}

		@Override
		public Class<Parameter> stepParamClass() { return Parameter.class; }

		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withGenericForm(getName(), translate(language,"SHAKER.PROCESSOR.RoundProcessor.DESCRIPTION", actionVerb("Round")+" numbers"))
					.withParam(ParamDesc.advancedSelect("mode", translate(language,"SHAKER.PROCESSOR.RoundProcessor.DESCRIPTION.MODE", "Rounding mode"), "Rounding mode", 
							new String[]{"ROUND","FLOOR","CEIL"},
							new String[]{
								translate(language,"SHAKER.PROCESSOR.RoundProcessor.DESCRIPTION.MODE.ROUND", "Round"),
								translate(language,"SHAKER.PROCESSOR.RoundProcessor.DESCRIPTION.MODE.FLOOR", "Floor (round below)"),
								translate(language,"SHAKER.PROCESSOR.RoundProcessor.DESCRIPTION.MODE.CEIL", "Ceil (round above)")
							} 
					))
					.withParam(ParamDesc.intP("precision", translate(language,"SHAKER.PROCESSOR.RoundProcessor.DESCRIPTION.PRECISION", "Significant digits"), "0 means unbounded", 0))
					.withParam(ParamDesc.intP("places", translate(language,"SHAKER.PROCESSOR.RoundProcessor.DESCRIPTION.PLACES", "Decimal places"), "-2 means round to hundreds", 0));
		}

		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			Parameter roundProcessorParams = (Parameter)params;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            // The SQL translator has no significant-digit step, so any non-zero precision is
            // reported through withCould with its reason instead of withCan.
            if (roundProcessorParams.precision != 0) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, SIGNIFICANT_DIGITS_NOT_TRANSLATABLE_REASON);
                ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, SIGNIFICANT_DIGITS_NOT_TRANSLATABLE_REASON);
            } else if (roundProcessorParams.places !=  0 && roundProcessorParams.mode != Mode.ROUND) {
            	// Floor and ceil translations ignore decimal places
            	ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, DECIMAL_PLACES_NOT_TRANSLATABLE_REASON);
                ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, DECIMAL_PLACES_NOT_TRANSLATABLE_REASON);
            } else {
                // Reached only when precision is 0 and either places is 0 or the mode is ROUND,
                // which is exactly what the translator reproduces.
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL);
            }
            return ret;
        }
		
		@Override
		public Object selfReport(Parameter parameter) {
			return AppliesToProcessor.selfReport(parameter);
		}

		@Override
		public RoundProcessor build(Parameter parameter) {
			return new RoundProcessor(parameter);
		}
		
		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) { 
			return new SQLTranslator((RoundProcessor.Parameter)parameter); 
		}
		
		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.numbers.RoundProcessorNS";
		}

		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			// Values are rewritten in the same columns, so lineage passes through unchanged; any
			// other parameter type is rejected.
			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			return previousRecipeLineage;
		}

	};

	private final Parameter parameter;
	
	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter parameter;
		
		private SQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
			List<String> affectedColumns = chain.getAppliesToColumns(parameter);
			// If this query already created or changed one of the columns, wrapping it in a
			// subquery makes the new expression read that column from an inner query rather than
			// build on an expression in the same select.
			if (chain.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns)) {
				chain = chain.makeSubquery();
			}
			
			for (String column: affectedColumns) {
				ExpressionBuilder eb;
				switch (parameter.mode) {
					case CEIL:
						eb = chain.col(column).ceil();
						break;
					case FLOOR:
						eb = chain.col(column).floor();
						break;
					case ROUND:
						// Only ROUND passes decimal places; CEIL and FLOOR produce whole numbers,
						// which is why getCapabilities blocks them when places is non-zero.
						eb = chain.col(column).round(parameter.places);	
						break;
					default:
						throw new IllegalArgumentException("Cannot handle mode '" + parameter.mode + "'");
				}				
				// The column keeps its name, and marking it modified lets a later step detect that
				// it must open a subquery.
				chain.replaceSelect(column, eb, column);
				chain.markColumnModified(column);
			}
			
			return chain;
		}

	}

	public RoundProcessor(Parameter parameter) {
		this.parameter = parameter;
	}

	@Override
	public AppliesToParams getParams() {
		return parameter;
	}

	private DoubleMeaning dm = new DoubleMeaning();
	private boolean simple;
	@Override
	public void init() throws Exception {
		super.init();
		// With no places and no precision the result is a whole number, so the fast path can write
		// a long instead of going through BigDecimal.
		simple = parameter.places == 0 && parameter.precision == 0;
		switch (parameter.mode) {
			case FLOOR:
				roundingMode = RoundingMode.FLOOR;
				break;
			case CEIL:
				roundingMode = RoundingMode.CEILING;
				break;
			case ROUND:
				roundingMode = RoundingMode.HALF_UP;
				break;
		}
		
		// mathContext stays null when precision is 0; processRowForColumns checks for that before
		// applying it.
		if (parameter.precision != 0) {
			mathContext = new MathContext(parameter.precision, roundingMode);
		}
	}

	/**
	 * One buffer is reused for every cell read, so each row.get overwrites the previous value.
	 */
	CellData buf = new CellData();
	RoundingMode roundingMode;
	MathContext mathContext;
	
	@Override
	public void processRowForColumns(final Row row, Iterable<Column> cds) {
		for (Column col: cds) {
			row.get(col, buf);
			if (buf.hasData()) {
				try {
					// A value that cannot be parsed throws, the empty catch swallows it, and the
					// cell is left as it was.
					double d = dm.doubleValue(buf.toString());
					// Infinite and NaN values are skipped and keep their original content.
					if (!Double.isInfinite(d) && !Double.isNaN(d)) {
						
						if (simple) {
							switch (parameter.mode) {
								case ROUND:
									// Math.round rounds halves toward positive infinity: 2.5 gives
									// 3, but -2.5 gives -2.
									row.put(col, Math.round(d));
									break;
								case CEIL:
									// Casting a double outside the long range saturates at
									// Long.MAX_VALUE or Long.MIN_VALUE.
									row.put(col, (long)Math.ceil(d));
									break;
								case FLOOR:
									row.put(col, (long)Math.floor(d));
									break;										
							}
						}
						else {
							// valueOf builds the decimal from the double's shortest string form,
							// so 0.1 stays 0.1 instead of its long binary expansion.
							BigDecimal bd = BigDecimal.valueOf(d);
							
							if (mathContext != null) {
								// Significant digits are applied first: 1234.5 with precision 2
								// and HALF_UP becomes 1.2E+3.
								bd = bd.round(mathContext);
							}
							
							// Then the scale is set with the same mode: 1.234 with one place and
							// HALF_UP gives 1.2, and -1.25 with FLOOR gives -1.3. After the
							// precision step above, setScale(0) turns 1.2E+3 into 1200.
							bd = bd.setScale(parameter.places, roundingMode);
							
							// toPlainString avoids exponent notation, so 1.2E+3 is written as
							// "1200".
							row.put(col, bd.toPlainString());							
						}
					}
				} catch (Exception e) { }
			}
		}
	}

	@Override
	public void postProcess() { }

}
