/*
 * Fills empty cells in the given columns with the nearest non-empty value above them ("previous",
 * the default) or below them ("next"). In previous mode, init resolves every column, processRow
 * replaces each empty cell with the last non-empty value remembered for its column, and each row
 * is emitted at once. In next mode only one column is allowed. Rows with an empty cell are held in
 * a buffer and are filled and emitted when a non-empty value arrives. postProcess emits any rows
 * still buffered, unfilled, and then signals the end of output. In both modes rows leave in their
 * input order.
 */
package com.daltetra.dip.shaker.processors.cleansing;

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
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills empty cells with the previous or next non-empty value
 */
public class UpDownFiller extends SingleInputSingleOutputRowProcessor implements Processor {
	/**
	 * up defaults to false, which selects fill-with-previous.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		public List<String> columns;
		boolean up;
		
		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
	
	public static final ProcessorMeta<UpDownFiller, Parameter> META = new ProcessorMeta<UpDownFiller, UpDownFiller.Parameter>() {

		@Override
		public String getName() {
			return "UpDownFiller";
		}
		
		@Override
		public String getDocPage() {
			return "up-down-fill";
		}

		@Override
		public Category getCategory() {
			return Category.CLEANSING;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.CLEANSING);
		}
		
		@Override
		public String getHelp(String language) {
			String helpStr = translate(language, "SHAKER.PROCESSOR.UpDownFiller.HELP", 
					"Fill empty cells in column(s) with the previous or next non-empty value. \n"
							+ "# Example\n"
							+ "<table><tr><th>Values</th><th>Fill with previous</th><th>Fill with next</th></tr><tr><td>A</td><td>A</td><td>A</td></tr><tr><td>&nbsp;</td><td>A</td><td>B</td></tr><tr><td>B</td><td>B</td><td>B</td></tr><tr><td>&nbsp;</td><td>B</td><td>&nbsp;</td></tr></table>\n"
							+ "# Options\n"
							+ "When filling with previous value, you can specify multiple columns. When filling with next value, you can use only a single column.");
			return helpStr;
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}
		
		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withGenericForm(getName(),
					translate(language, "SHAKER.PROCESSOR.UpDownFiller.DESCRIPTION", actionVerb("Fill") + " empty cells with previous/next value"))
				.withParam(new ParamDesc("columns", "columns").withLabel(
						translate(language, "SHAKER.PROCESSOR.UpDownFiller.DESCRIPTION.COLUMNS", "Columns"))
						.withMandatory(true).withDefaultValue(Collections.emptyList()))
						.withBool("up", "",
							translate(language, "SHAKER.PROCESSOR.UpDownFiller.DESCRIPTION.UP.TRUE", "Fill with next value (single column only)"), 
							translate(language, "SHAKER.PROCESSOR.UpDownFiller.DESCRIPTION.UP.FALSE", "Fill with previous value"));
		}
		
		@Override
		public UpDownFiller build(Parameter parameter) throws Exception {
			// The column list becomes a set, so duplicate column names collapse into one.
			return new UpDownFiller(Sets.newHashSet(parameter.columns), parameter.up);
		}
		
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (pss.params instanceof Parameter) {
				// Values are only copied within the same column, so lineage passes through
				// unchanged.
				return previousRecipeLineage;
			} else {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
		}
	};
	private final Set<String> inCols;
	private final boolean up;
	/**
	 * cds and downValues are used only in previous mode. cd and buffer are used only in next mode.
	 */
	private Set<Column> cds;
	private Column cd;
	private List<Row> buffer = new ArrayList<>();
	private HashMap<Column, String> downValues;

	public UpDownFiller(Set<String> inCols, boolean up) {
		this.inCols = inCols;
		this.up = up;
	}

	@Override
	public void init() {
		// Fill-with-previous mode handles any number of columns and keeps the last non-empty value
		// seen in each one.
		if (!up) {
			cds = new HashSet<>(inCols.size());
			downValues = new HashMap<>(inCols.size());
			for (String c : inCols) {
				Column col = getCf().column(c, ProcessorRole.INPUT_COLUMN);
				cds.add(col);
				// The null start value means cells above a column's first non-empty value stay
				// empty.
				downValues.put(col, null);
			}
		} else {
			// This checks that there is at most one column. With no columns at all, the iterator
			// call below throws NoSuchElementException.
			if (inCols.size() > 1)
				throw ErrorContext.iae("Cannot fill multiple columns with next value");
			cd = getCf().column(inCols.iterator().next(), ProcessorRole.INPUT_COLUMN);
		}
	}

	@Override
	public void processRow(Row row) throws Exception {
		if (!up) {
			for (Column cd : cds) {
				String cur = row.get(cd);
				// A null or empty cell is filled. Any other value becomes the new fill value for
				// the cells below it.
				if (cur == null || cur.isEmpty()) {
					String v = downValues.get(cd);
					if (v != null) {
						row.put(cd, v);
					}
				} else {
					downValues.put(cd, cur);
				}
			}
			// Each row is emitted right away, whether or not any of its cells were filled.
			getProcessorOutput().emitRow(row);
		} else {
			String cur = row.get(cd);
			if (cur == null || cur.isEmpty()) {
				// Rows with an empty cell wait in the buffer until a non-empty value arrives. The
				// buffer grows with the length of each empty run.
				buffer.add(row);
			} else {
				// For the input A, "", "", B: A is emitted first, the two empty rows wait in the
				// buffer, then both get B and are emitted before the B row itself. Input order is
				// kept.
				for (Row buffered : buffer) {
					buffered.put(cd, cur);
					getProcessorOutput().emitRow(buffered);
				}
				getProcessorOutput().emitRow(row);
				// The buffer is cleared only after its rows have been emitted, so the next empty
				// run starts fresh.
				buffer.clear();
			}
		}
	}

	@Override
	public void postProcess() throws Exception {
		if (up) {
			// Rows still in the buffer come from a trailing empty run with no later value, so they
			// are emitted unfilled, like the last row of the help example.
			for (Row buffered : buffer) {
				getProcessorOutput().emitRow(buffered);
			}
			buffer.clear();
		}
		// The end-of-output signal is sent in both modes, and only after any buffered rows have
		// been emitted.
		getProcessorOutput().lastRowEmitted();
	}
}
