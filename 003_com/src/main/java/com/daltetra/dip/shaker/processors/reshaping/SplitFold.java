/*
 * Turns each row into several rows by splitting one column's value on a separator string and
 * giving each chunk its own copy of the row. processRow reads the column resolved in init, splits
 * on the whole separator and emits rows directly. No state is kept between rows, and postProcess
 * only signals the end of output.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import static com.daltetra.dip.datalayer.Processor.ProcessorRole.INPUT_COLUMN;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SplitFold extends SingleInputSingleOutputRowProcessor implements Processor {
	private final Parameter parameter;
	
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		
		String column;
		String separator;
		boolean keepEmptyChunks;
		boolean trimSpaces;
		
		@Override
		public void validate() throws IllegalArgumentException {
			// Nothing to check
		}
	}
	
	public static final ProcessorMeta<SplitFold, Parameter> META = new ProcessorMeta<SplitFold, Parameter>() {
		
		@Override
		public String getName() {
			return "SplitFold";
		}

		@Override
		public String getDocPage() {
			return "split-fold";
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
			return translate(language, "SHAKER.PROCESSOR.SplitFold.HELP",
					"This processor splits the values of a column based on a separator and transforms them into several rows.");
		}
		
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		@Override
		public ProcessorDesc describe(final String language) {
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.SplitFold.DESCRIPTION", actionVerb("Split") + " and " + actionVerb("fold")))
					.withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
					.withMNESParam("separator", translate(language, "SHAKER.PROCESSOR.JSONFlattener.DESCRIPTION.SEPARATOR", "Separator"))
					.withBool("keepEmptyChunks", translate(language, "SHAKER.PROCESSOR.SplitFold.DESCRIPTION.KEEP_EMPTY_CHUNKS", "Keep empty chunks"))
					.withBoolDefaultTrue("trimSpaces", translate(language, "SHAKER.PROCESSOR.SplitFold.DESCRIPTION.TRIM_SPACES", "Trim spaces"));
		}
		
		@Override
		public Object selfReport(final Parameter p) {
			return JSON.deepCopyExcept(p, new String[]{"column"});
		}
		
		@Override
		public SplitFold build(final Parameter parameter) throws Exception {
			return new SplitFold(parameter);
		}
		
		// Splitting rows leaves column derivation unchanged, so the lineage passed in is returned
		// unchanged.
		@Override
		public RecipeLineage getUpdatedRecipeLineage(final ProcessorScriptStep pss, final RecipeLineage previousRecipeLineage) {
			return previousRecipeLineage;
		}
	};
	
	private Column foldCD;

	public SplitFold(final Parameter parameter) {
		this.parameter = parameter;
	}

	@Override
	public void init() {
		foldCD = getCf().column(parameter.column, INPUT_COLUMN);
	}
	
	@Override
	public void processRow(final Row row) throws Exception {
		String v = row.get(foldCD);
		// Rows whose column is null or empty are dropped rather than passed through.
		if(v == null || v.isEmpty()) return;
		
		// Empty tokens are kept: with separator "," the value a,,b gives the chunks a, empty and
		// b, and a trailing separator gives a final empty chunk.
		String[] chunks = StringUtils.splitByWholeSeparatorPreserveAllTokens(v, parameter.separator);
		
		// When the separator does not occur, the original row is emitted unchanged, without
		// trimming.
		if(chunks.length == 1) {
			getProcessorOutput().emitRow(row);
			return;
		}
		
		for(String chunk : chunks) {
			// The empty check runs before trimming, so when empty chunks are dropped a chunk made
			// only of spaces is still kept and then becomes empty once trimmed.
			if(!parameter.keepEmptyChunks && chunk.length() == 0) continue;
			
			Row newRow = getRf().row();
			// Copies every non-blank cell of the source row into the new row, so blank cells are
			// left unset in the copies.
			for(Column c : getCf().columns()) {
				String colVal = row.get(c);
				if(StringUtils.isBlank(colVal)) continue;
				newRow.put(c, colVal);
			}
			chunk = parameter.trimSpaces ? chunk.trim() : chunk; 
			newRow.put(foldCD, chunk);
			getProcessorOutput().emitRow(newRow);
		}
	}

	@Override
	public void postProcess() throws Exception {
		getProcessorOutput().lastRowEmitted();
	}
}
