/*
 * Groups rows per key into sessions, each starting at a row whose fold column equals the trigger
 * value, and emits one wide row per session in which each fold value names a column holding the
 * matching data value. processRow keeps a Data accumulator per key in perKeyData. A trigger row
 * emits that key's pending pairs and then starts a new session with itself. postProcess emits
 * whatever each key still holds, signals the end of output and drops the fold and data columns. An
 * emitted row also carries, in prev_ plus the trigger, the trigger's data value from the key's
 * previous emitted session.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import static com.daltetra.dip.datalayer.Processor.ProcessorRole.INPUT_COLUMN;
import static com.daltetra.dip.datalayer.Processor.ProcessorRole.OUTPUT_COLUMN;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class RepeatableUnfold extends SingleInputSingleOutputRowProcessor implements Processor {
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		
		public String keyColumn;
		public String foldColumn;
		public String foldTrigger;
		public String dataColumn;
		
		@Override
		public void validate() throws IllegalArgumentException {
			// Nothing to check
		}

	}

	public static final ProcessorMeta<RepeatableUnfold, Parameter> META = new ProcessorMeta<RepeatableUnfold, Parameter>() {

		@Override
		public String getName() {
			return "RepeatableUnfold";
		}

		@Override
		public String getDocPage() {
			return "triggered-unfold";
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
		public String getHelp(final String language) {
			return translate(language, "SHAKER.PROCESSOR.RepeatableUnfold.HELP",
					  "This processor is used to reassemble several rows when a specific value is encountered. "
					+ "\n\n"
					+ "It is useful for analysis of \"interaction sessions\" (a series of events with a specific event "
						+ "marking the beginning of a new interaction session). "
						+ "For example, while analyzing the logs of a web game, the \"start game\" event would be the beginning event.");
		}
		
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(final String language) {
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.RepeatableUnfold.DESCRIPTION", "Triggered unfold"))
					.withMNEColParam("keyColumn", translate(language, "SHAKER.PROCESSOR.RepeatableUnfold.DESCRIPTION.KEY_COLUMN", "Column acting as event key"))
					.withMNEColParam("foldColumn", translate(language, "SHAKER.PROCESSOR.RepeatableUnfold.DESCRIPTION.FOLD_COLUMN", "Fold column"))
					.withMNESParam("foldTrigger", translate(language, "SHAKER.PROCESSOR.RepeatableUnfold.DESCRIPTION.FOLD_TRIGGER", "Folding trigger value"))
					.withMNEColParam("dataColumn", translate(language, "SHAKER.PROCESSOR.RepeatableUnfold.DESCRIPTION.DATA_COLUMN", "Column with data"))
					;
		}
		
		@Override
		public RepeatableUnfold build(final Parameter parameter) throws Exception {
			return new RepeatableUnfold(parameter);
		}
	};
	
	final Parameter parameter;
	
	Column keyCd;
	Column foldCd;
	Column dataCd;
	
	public RepeatableUnfold(final Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Pending session of one key: parallel lists in which fold value i pairs with data value i,
	 * plus the trigger data value of the last emitted session.
	 */
	private static class Data {
		String prevTriggerValue;
		List<String> curFoldValues = new ArrayList<String>();
		List<String> curDataValues = new ArrayList<String>();
	}
	
	/**
	 * An entry is created on the first row of each key and never removed, so state for every key
	 * lives until postProcess.
	 */
	Map<String, Data> perKeyData= new HashMap<String, Data>();
	
	@Override
	public void init() {
		keyCd = getCf().column(parameter.keyColumn, INPUT_COLUMN);
		foldCd = getCf().column(parameter.foldColumn, INPUT_COLUMN);
		dataCd = getCf().column(parameter.dataColumn, INPUT_COLUMN);
		// Creates the trigger-named column and its prev_ companion up front, so both exist in the
		// output columns before any row writes them.
		getCf().column(parameter.foldTrigger, OUTPUT_COLUMN);
		getCf().column("prev_" + parameter.foldTrigger, OUTPUT_COLUMN);
	}

	@Override
	public void processRow(Row row) throws Exception {
		String key = row.get(keyCd);
		// Rows whose key cell is null are logged and dropped without touching any session.
		if(key == null) {
			logger.info("Does not parse for " + keyCd.getName());
			return;
		}
		String fold = row.get(foldCd);
		
		Data d = perKeyData.get(key);
		if(d == null) {
			d = new Data();
			perKeyData.put(key, d);
		}
		
		// Trace with trigger start for one key: rows start/A, click/B, start/C; the third row
		// emits start=A and click=B with no prev_start, records A as the previous trigger value,
		// then starts a new session holding start/C.
		if(parameter.foldTrigger.equals(fold)) {
			if(d.curDataValues.size() > 0) {
				Row newRow = getRf().row();
				newRow.put(getCf().column(parameter.keyColumn, INPUT_COLUMN), key);
				// The previous session's trigger value is written before the loop below replaces
				// it with this session's, so the emitted row carries the earlier one.
				if(d.prevTriggerValue != null)
					newRow.put(getCf().column("prev_" + parameter.foldTrigger, OUTPUT_COLUMN), d.prevTriggerValue );
				for(int i = 0; i < d.curDataValues.size(); i++) {
					newRow.put(getCf().column(d.curFoldValues.get(i), OUTPUT_COLUMN), d.curDataValues.get(i));
					if( d.curFoldValues.get(i) != null && d.curFoldValues.get(i).equals(parameter.foldTrigger))
						d.prevTriggerValue = d.curDataValues.get(i);
				}
				getProcessorOutput().emitRow(newRow);
			}
			// The lists are cleared even when nothing was pending, and the trigger row is then
			// appended as the first pair of the new session.
			d.curDataValues.clear();
			d.curFoldValues.clear();
		}
		
		d.curDataValues.add(row.get(dataCd));
		d.curFoldValues.add(fold);
	}

	@Override
	public void postProcess() throws Exception {
		// Sessions still open at the end are emitted per key in HashMap iteration order, and
		// prevTriggerValue is not updated because no later row reads it.
		for(Entry<String, Data> e : perKeyData.entrySet()) {
			Data d = e.getValue();
			if(d.curDataValues.size() > 0) {
				Row newRow = getRf().row();
				newRow.put(getCf().column(parameter.keyColumn, INPUT_COLUMN), e.getKey());
				if(d.prevTriggerValue != null)
					newRow.put(getCf().column("prev_" + parameter.foldTrigger, OUTPUT_COLUMN), d.prevTriggerValue );
				for(int i = 0; i < d.curDataValues.size(); i++) {
					newRow.put(getCf().column(d.curFoldValues.get(i), OUTPUT_COLUMN), d.curDataValues.get(i));
				}
				getProcessorOutput().emitRow(newRow);
			}	
		}
		getProcessorOutput().lastRowEmitted();
		
		getCf().deleteColumn(parameter.foldColumn);
		getCf().deleteColumn(parameter.dataColumn);
	}
	
	private static Logger logger =  Logger.getLogger("unfold2");
}
