/*
 * Enforces the limit on how many new columns an unfolding step may create, and applies the chosen
 * action when that limit is reached. A subclass passes each observed value to
 * enrichCreatedColumns. That method either admits the value into the shared createdColumns set or
 * applies the chosen OverflowAction. The subclass then writes columns only for admitted values.
 * addColumnLimitationsDesc adds the two matching settings to a step's description.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Shared logic for unfolding
 */
abstract class UnfoldProcessor extends SingleRowProcessor  implements Processor {
	static class TooManyColumnsException extends IllegalArgumentException{
		private static final long serialVersionUID = -1L;
		TooManyColumnsException(int maxNbCols){
			super("Too many columns are being created. The maximum number of columns that can be created is "+ maxNbCols+".");
		}
	}

	/**
	 * Ways the limit is enforced: KEEP ignores it, WARNING warns but still admits new values,
	 * ERROR stops processing with TooManyColumnsException, and CLIP drops values beyond the limit.
	 */
	public enum OverflowAction implements Labelled {
		KEEP("Keep all columns"), 
		WARNING("Add warnings"), 
		ERROR("Raise an error"), 
		CLIP("Clip further data");
		
		private final String label;
		OverflowAction(String label){ this.label = label;  }
		public String getLabel(){  return this.label; }
	}
	
	abstract static class UnfoldParameter implements StepParams {
		private static final long serialVersionUID = -1L;
		OverflowAction overflowAction = OverflowAction.ERROR;
		/**
		 * Counts distinct admitted values, not rows.
		 */
		int limit = 100;
	}

	/**
	 * Distinct values admitted so far across all rows seen by this instance; it stays empty under
	 * KEEP.
	 */
	Set<String> createdColumns = new HashSet<>();
	
	/**
	 * Stopping at the first refused value loses nothing. Refusal only happens once the set is
	 * full, and the set cannot grow afterwards, so every later value would either already be
	 * present or be refused as well.
	 */
	void enrichCreatedColumns(Iterable<String> observations, UnfoldParameter parameter) throws Exception{
		if(parameter.overflowAction == OverflowAction.KEEP) {
			return;
		}
		for(String observation : observations) {
			if(!enrichCreatedColumns(observation,parameter)) {
				// don't process further
				break;
			}
		}
	}
	
	boolean enrichCreatedColumns(String observation, UnfoldParameter parameter) throws Exception{
		if(parameter.overflowAction == OverflowAction.KEEP || createdColumns.contains(observation)) {
			return true;
		}
		// Checked only for values not yet admitted. With the default limit of 100, the first 100
		// distinct values pass and the 101st triggers the action.
		if (createdColumns.size() >= parameter.limit) {
    		if (parameter.overflowAction == OverflowAction.CLIP) {
    			return false;
    		}
    		if (parameter.overflowAction == OverflowAction.WARNING) {
            	// Falls through to the add below, so under WARNING the set grows past the limit
            	// and each further new value adds another warning.
            	warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_NBCOLS, "Too many columns are being created", logger);
    		}
    		if (parameter.overflowAction == OverflowAction.ERROR) {
    			throw new TooManyColumnsException(parameter.limit);
    		}
    	}
    	createdColumns.add(observation);
    	return true;
    }

	static ProcessorDesc addColumnLimitationsDesc(String language, ProcessorDesc processorDesc) {
		// Labels are translated by the service taken from the Spring context.
		TranslationService sts = SpringUtils.getBean(TranslationService.class);
		
        return processorDesc.withParam(ParamDesc.advancedSelect("overflowAction"
            		, sts.translateNoContext(language, "SHAKER.PROCESSOR.UnfoldProcessor.DESCRIPTION.OVERFLOW_ACTION", "Overflow action")
            		, sts.translateNoContext(language, "SHAKER.PROCESSOR.UnfoldProcessor.DESCRIPTION.OVERFLOW_BEHAVIOR", "Behavior when max nb. columns is reached")
            		, OverflowAction.class)
            		.withDefaultValue(OverflowAction.ERROR))
                .withUnboundedMandInt("limit",sts.translateNoContext(language, "SHAKER.PROCESSOR.UnfoldProcessor.DESCRIPTION.OVERFLOW_LIMIT", "Max nb. columns to create"));
	}
	
	static DKULogger logger = DKULogger.getLogger("dku.shaker.json");

}
