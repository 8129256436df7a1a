/*
 * Forces the values in a fixed list of columns into an optional numeric range, in place. In each
 * row, a value below the lower bound or above the upper bound is either replaced by that bound or
 * cleared, depending on the clear flag. init must run first: it resolves the columns, parses the
 * two bound strings and records which of them are active. A bound that is missing or cannot be
 * parsed turns that side off, and lineage is passed through unchanged.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.datalayer.CellData;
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
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MinMaxProcessor extends SingleRowProcessor implements Processor {
	/**
	 * The bounds are kept as the raw strings from the step. validate accepts anything, so checking
	 * the bounds is left to init.
	 */
	public static class Parameter implements StepParams {
        private static final long serialVersionUID = 1L;

        public List<String> columns = new ArrayList<>();
	    String lowerBound;
	    String upperBound;
	    boolean clear;
        
		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	public final static ProcessorMeta<MinMaxProcessor, Parameter> META = new ProcessorMeta<MinMaxProcessor, Parameter>() {

		@Override
		public String getName() {
			return "MinMaxProcessor";
		}

		@Override
		public String getDocPage() {
			return "number-clipping";
		}

		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}
		
		@Override public Set<ProcessorTag> getTags() {
	    	return Sets.newHashSet(ProcessorTag.MATH);
	    }

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.MinMaxProcessor.HELP",
					"Creates upper and/or lower bounds in one or several numerical columns. This processor always acts in place.\n\n"
					+ "# Options\n\n"
					+ "**Clip outliers**\n\n"
					+ "Replaces outliers with lower and/or upper bounds.\n\n"
					+ "**Clear outliers**\n\n"
					+ "Removes outliers."
					);
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		// Both bounds are optional doubles in a generic form. The boolean "clear" is shown as a
		// choice between clearing and clipping outliers.
		@Override
		public ProcessorDesc describe(String language) {

        	ParamDesc columnsParam = new ParamDesc("columns", "columns")
            		.withDefaultValue(Collections.emptyList())
                    .withMandatory(true)
            		.withLabel(translate(language, "SHAKER.PROCESSOR.MinMaxProcessor.DESCRIPTION.COLUMNS", "Columns"));
        	
			return ProcessorDesc.withGenericForm(getName(), 
					translate(language, "SHAKER.PROCESSOR.MinMaxProcessor.DESCRIPTION", actionVerb("Force") + " numerical range")
					)
					.withParam(columnsParam)
					.withParam(ParamDesc.doubleP("lowerBound", translate(language, "SHAKER.PROCESSOR.MinMaxProcessor.DESCRIPTION.LOWER_BOUND", "Lower bound"))
							.withMandatory(false))
					.withParam(ParamDesc.doubleP("upperBound", translate(language, "SHAKER.PROCESSOR.MinMaxProcessor.DESCRIPTION.UPPER_BOUND", "Upper bound"))
							.withMandatory(false))
					.withBool("clear", "",
							translate(language, "SHAKER.PROCESSOR.MinMaxProcessor.DESCRIPTION.CLEAR.TRUE", "Clear outliers"),
							translate(language, "SHAKER.PROCESSOR.MinMaxProcessor.DESCRIPTION.CLEAR.FALSE", "Clip outliers"));
        }

		@Override
        public Object selfReport(Parameter param) {
            // Only the clear flag and the number of columns are reported, not the bound values.
            JsonObject out = new JsonObject();
            out.addProperty("clear", param.clear);
            out.addProperty("numColumns", param.columns.size());
            return out;
        }
		
		@Override
		public MinMaxProcessor build(Parameter parameter) {
			return new MinMaxProcessor(parameter);
		}
		
		@Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }  
            // The processor acts in place, so the lineage is left unchanged
            return previousRecipeLineage;
        }
	};


    	private final Parameter parameter;

	    public MinMaxProcessor(Parameter parameter) {
			this.parameter = parameter;
		}


		/**
		 * Filled by init, in the same order as parameter.columns.
		 */
		private List<Column> cds = new ArrayList<>();
		private DoubleMeaning dm = new DoubleMeaning();
		
		/**
		 * Each flag turns true only when its bound string parses, and processRow checks it before
		 * comparing against min or max.
		 */
		private boolean hasMin = false;
		private boolean hasMax = false;
		
		private double min;
		private double max;
		
		@Override
		public void init() {
			for(String s : parameter.columns) {
				cds.add(getColumnFactory().column(s, ProcessorRole.INPUT_COLUMN));
			}
			// A missing or unparsable bound simply disables that side
			try {
				// Double.valueOf throws on a null or non-numeric string, and that exception is
				// caught below, so hasMin stays false.
				min = Double.valueOf(parameter.lowerBound);
				hasMin = true;
			} catch(Exception e) {
			}
			try {
				max = Double.valueOf(parameter.upperBound);
				hasMax = true;
			} catch(Exception e) {
			}
			
			// Equal bounds are accepted; the check runs only when both bounds are active.
			if(hasMin && hasMax && min > max) {
				throw new IllegalArgumentException("Lower bound > higher bound");
			}
		}
		
		/**
		 * One buffer is reused for every cell read, which avoids creating a new object for each
		 * cell.
		 */
		CellData buf = new CellData();
		@Override
		public void processRow(Row row) {
			// With no active bound, nothing can be out of range, so the row is left as is.
			if(!hasMin && !hasMax) {
				return;
			}
			for(Column col : cds) {
				row.get(col, buf);
				if(!buf.hasData()) {
					continue;
				}
				
				try {
					// If the cell cannot be parsed, the exception is caught below and the cell is
					// left unchanged.
					double d = dm.doubleValue(buf.toString());
					// The lower bound is tested first, and the else-if keeps a single cell from
					// being handled twice. For example, with bounds 0 and 10 and clipping, -3
					// becomes "0", 12 becomes "10", and 5 is left alone.
					if(hasMin && d < min) {
						if(parameter.clear) {
							row.delete(col);
						} else {
							// The bound is written back as the step's original string, not as the
							// parsed double.
							row.put(col, parameter.lowerBound);
						}
					} else if(hasMax && d > max) {
						if(parameter.clear) {
							row.delete(col);
						} else {
							row.put(col, parameter.upperBound);
						}
					}
				} catch(Exception e) {
				}
			}
		}

		/**
		 * Rows are handled independently, so there is no final work to do.
		 */
		@Override
		public void postProcess() {

		}
}
