/*
 * Reshapes a stream of rows so that consecutive rows sharing an index value collapse into one
 * output row, with one column per distinct label holding that label's value. processRow gathers
 * the current group into the shared maps and calls flush whenever the index value changes or is
 * empty. flush writes the index, the label cells and, depending on the chosen OtherColumnsAction,
 * the remaining columns, then resets that state. postProcess flushes the last group, removes the
 * labels and values columns and signals the end of output. Because a group closes on every index
 * change, input must arrive with equal index values adjacent, or one index yields several rows.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import static com.daltetra.dip.datalayer.Processor.ProcessorRole.INPUT_COLUMN;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.formats.JSONUtils;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Pivot extends SingleInputSingleOutputRowProcessor implements Processor {
	/**
	 * Choices for filling the columns other than index, labels and values in each pivoted row;
	 * processRow and flush both switch on these constants.
	 */
	public enum OtherColumnsAction implements Labelled {
		CLEAR("SHAKER.PROCESSOR.Pivot.OtherColumnsAction.CLEAR",				"Clear"),
		KEEP_FIRST("SHAKER.PROCESSOR.Pivot.OtherColumnsAction.KEEP_FIRST",		"Keep first value"),
		KEEP_IF_CONSTANT("SHAKER.PROCESSOR.Pivot.OtherColumnsAction.KEEP_IF_CONSTANT",	"Keep if constant"),
		MAKE_ARRAY("SHAKER.PROCESSOR.Pivot.OtherColumnsAction.MAKE_ARRAY",		"Make an array")
		;
		
		public final String translationID;
		public final String enLabel;
		
		private OtherColumnsAction(final String translationID, final String enLabel) {
			this.translationID = translationID;
			this.enLabel = enLabel;
		}
		
		@Override
		public String getLabel() { return getLabel("en"); }

		/**
		 * Looks up the translation service bean on every call and asks it for translationID in the
		 * given language, passing the English label along with it.
		 */
		@Override
		public String getLabel(final String language) {
			final TranslationService ts = SpringUtils.getBean(TranslationService.class);
			return ts.translateNoContext(language, translationID, enLabel);
		}
	}
	
	/**
	 * Step settings read by the processor: the three column names are resolved in init, and the
	 * action drives both processRow and flush.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		
		String indexColumn;
		String labelsColumn;
		String valuesColumn;
		/**
		 * A Parameter built directly starts at CLEAR, whereas the form built by describe proposes
		 * KEEP_IF_CONSTANT as its default.
		 */
		OtherColumnsAction otherColumnsAction = OtherColumnsAction.CLEAR;
		
		@Override
		public void validate() throws IllegalArgumentException {
			// Nothing to check
		}
	}
	
	public static final ProcessorMeta<Pivot, Parameter> META = new ProcessorMeta<Pivot, Parameter>() {

		@Override
		public String getName() {
			return "Pivot";
		}

		@Override
		public String getDocPage() {
			return "pivot";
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
			return translate(language, "SHAKER.PROCESSOR.Pivot.HELP",
				  "Transpose multiple rows into columns, widening the dataset.\n\n"
				+ "<u>*Note*</u>\n"
				+ "Before running a Pivot processor:\n"
				+ "- Sort the values of the index column so that identical values are adjacent. "
					+ "If the column is not sorted, the processor may create unneeded index rows.\n"
				+ "- Ensure the data source is not parallel (i.e. single-threaded, e.g. a single file)\n"
				+ "\n"
				+ "# Example\n"
				+ "\n"
				+ "Input:\n"
				+ "<table><tr><th>Company</th><th>Type</th><th>Value</th></tr>"
					+ "<tr><td>Comp.A</td><td>Revenue</td><td>42M</td></tr>"
					+ "<tr><td>Comp.A</td><td>Raw Margin</td><td>9M</td></tr>"
					+ "<tr><td>Comp.B</td><td>Revenue</td><td>137M</td></tr>"
					+ "<tr><td>Comp.B</td><td>Raw Margin</td><td>3M</td></tr>"
					+ "<tr><td>Comp.B</td><td>Net income</td><td>-11M</td></tr></table>\n"
				+ "Pivot with:\n"
				+ "* Index column: Company\n"
				+ "* Labels column: Type\n"
				+ "* Values column: Value\n"
				+ "\n"
				+ "Result:\n"
				+ "<table><tr><th>Company</th><th>Revenue</th><th>Raw Margin</th><th>Net income</th></tr>"
					+ "<tr><td>Comp.A</td><td>42M</td><td>9M</td><td></td></tr>"
					+ "<tr><td>Comp.B</td><td>137M</td><td>3M</td><td>-11M</td></tr></table>\n"
				+ "# Options\n"
				+ "\n"
				+ "**Index column**\n"
				+ "Generate a new row for each change of value in the index column.\n"
				+ "**Labels column**\n"
				+ "Create a column for each value in the label column.\n"
				+ "**Values column**\n"
				+ "Populate cells with the values of the values column. "
					+ "When several rows have the same index and label, the pivot only keeps the value corresponding to the last row in the output.\n"
				+ "**Other columns**\n"
				+ "Select how to populate the cells in the other columns:\n"
				+ "* Clear the cells\n"
				+ "* Keep only the first value\n"
				+ "* Retain the value if only one distinct value exists\n"
				+ "* Enclose all values in an array\n"
				+ "Example of OK input:\n"
				+ "```\n"
				+ "  idx1   label1   v1\n"
				+ "  idx1   label2   v2\n"
				+ "  idx2   label1   v3\n"
				+ "```\n"
				+ "Example of not OK input:\n"
				+ "```\n"
				+ "  idx1   label1   v1\n"
				+ "  idx2   label1   v3\n"
				+ "  idx1   label2   v2\n"
				+ "```\n"
				+ "**Related Resources**\n"
				+ "To build pivot tables with more control over the rows, columns and aggregations, "
					+ "use the [Pivot recipe](https://doc.daltetra.com/dss/latest/other_recipes/pivot.html)."
			);
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(final String language) {
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.Pivot.DESCRIPTION", actionVerb("Pivot")))
					.withMNEColParam("indexColumn", translate(language, "SHAKER.PROCESSOR.Pivot.DESCRIPTION.INDEX_COLUMN", "Index column"))
					.withMNEColParam("labelsColumn", translate(language, "SHAKER.PROCESSOR.Pivot.DESCRIPTION.LABELS_COLUMN", "Labels column"))
					.withMNEColParam("valuesColumn", translate(language, "SHAKER.PROCESSOR.Pivot.DESCRIPTION.VALUES_COLUMN", "Values column"))
					.withParam(ParamDesc.advancedSelect("otherColumnsAction", translate(language, "SHAKER.PROCESSOR.Pivot.DESCRIPTION.OTHER_COLUMNS", "Other columns"), "", OtherColumnsAction.class, language)
							.withDefaultValue(OtherColumnsAction.KEEP_IF_CONSTANT));
		}

		// Reports the step settings without the three column names, so only the other-columns
		// action is left in the report.
		@Override
		public Object selfReport(final Parameter p) {
			return JSON.deepCopyExcept(p, new String[]{"indexColumn", "labelsColumn", "valuesColumn"});
		}

		@Override
		public Pivot build(final Parameter parameter) throws Exception {
			return new Pivot(parameter);
		}
	};
	
	private Parameter parameter;

	/**
	 * Column handles resolved once in init; they are used to read input cells, and indexCD is also
	 * used to write the index cell of pivoted rows.
	 */
	private Column indexCD;

	private Column labelsCD;

	private Column valuesCD;

	public Pivot(final Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Input columns minus index, labels and values, filled lazily on the first row and null until
	 * then.
	 */
	private ArrayList<Column> otherCD = null;

	/**
	 * Index value of the group being gathered, or null when no group is open; flush emits nothing
	 * while it is null.
	 */
	String curIdx;
	@Override
	public void init() {
		indexCD = getCf().column(parameter.indexColumn, INPUT_COLUMN);
		labelsCD = getCf().column(parameter.labelsColumn, INPUT_COLUMN);
		valuesCD = getCf().column(parameter.valuesColumn, INPUT_COLUMN);
	}
	
	/**
	 * Per-group state cleared by flush: curvals maps a trimmed label to its latest value,
	 * othercols holds the kept value per other column for KEEP_FIRST and KEEP_IF_CONSTANT (null
	 * meaning leave the cell unset), otherColVals collects every cell per column for MAKE_ARRAY,
	 * and otherColPresent names the columns that had at least one non-empty cell in the group.
	 */
	Map<String, String> curvals = new HashMap<String, String>();
	Map<String, String> othercols = new HashMap<String, String>();
	ArrayListMultimap<String, String> otherColVals = ArrayListMultimap.create();
	Set<String> otherColPresent = new HashSet<String>();
	
	/**
	 * Emits one row for the open group and then resets the shared state, so the next group starts
	 * from empty maps.
	 */
	private void flush() throws Exception {
		if (curIdx == null) return;
		
		Row row = getRf().row();
		row.put(indexCD, curIdx);
		for(Entry<String, String> e : curvals.entrySet()) {
			// Label values become column names here, so a label such as Revenue creates or reuses
			// a column named Revenue.
			row.put(getCf().column(e.getKey()), e.getValue());
		}
		
		switch (parameter.otherColumnsAction) {
		case KEEP_FIRST: // fall-through
		case KEEP_IF_CONSTANT:
			for (Entry<String, String> e : othercols.entrySet()) {
				// A column is written only when some row of the group had a non-empty cell, and a
				// null kept value, which KEEP_IF_CONSTANT uses to mark differing cells, leaves the
				// cell unset.
				if (!otherColPresent.contains(e.getKey()) || (e.getValue() == null)) continue;
				row.put(getCf().column(e.getKey(), ProcessorRole.OUTPUT_COLUMN), e.getValue());
			}
			othercols.clear();
			break;
		case MAKE_ARRAY:
			// make json array
			for (String col : otherColVals.keySet()) {
				if (!otherColPresent.contains(col)) continue;
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				for (String value : otherColVals.get(col)) {
					if (value == null) {
						sb.append("\"\", ");
					} else {
						sb.append('"');
						JSONUtils.escapeJSONString(value, sb);
						sb.append("\", ");
					}
				}
				// Each element is followed by a comma and a space, so the final two characters are
				// cut; a builder holding only the opening bracket has length 1 and is left as is.
				if (sb.length() > 2) sb.delete(sb.length() - 2, sb.length());   // remove extra ", "
				sb.append(']');
				row.put(getCf().column(col, ProcessorRole.OUTPUT_COLUMN), sb.toString());
			}
			otherColVals.clear();
			break;
		case CLEAR:
			// do nothing
			break;
		}
		
		// Resetting curIdx after emitting makes a later flush with no new rows emit nothing, for
		// example the one in postProcess after an empty-index row.
		getProcessorOutput().emitRow(row);
		curIdx = null;
		curvals.clear();
		otherColPresent.clear();
	}

	@Override
	public void processRow(Row row) throws Exception {
		// Computed on the first row, before any flush has created label columns, so those pivoted
		// columns are not treated as other columns.
		if(otherCD == null) {
			otherCD = Lists.newArrayList(getCf().columns());
			otherCD.remove(indexCD);
			otherCD.remove(labelsCD);
			otherCD.remove(valuesCD);
		}
		
		String indexVal = row.get(indexCD);
		// A row with an empty index closes the open group and is itself dropped.
		if(StringUtils.isEmpty(indexVal)) {
			flush();
			return;
		}
		
		// An index change closes the previous group: with index values Comp.A, Comp.A, Comp.B, the
		// third row flushes one Comp.A row before starting Comp.B.
		if(curIdx != null && !indexVal.equals(curIdx)) {
			flush();
		}
		
		curIdx = indexVal;
		
		String labelVal = row.get(labelsCD);		
		// A row with an empty label still opens or continues the group, so its index row is
		// emitted, but it adds no value and no other-column cells.
		if(StringUtils.isEmpty(labelVal)) return;
		// Labels are trimmed, so "Revenue " and "Revenue" fill the same column.
		labelVal = labelVal.trim();
		
		String valueVal = row.get(valuesCD);
		// A later row with the same index and label overwrites the earlier value, so the last one
		// wins.
		curvals.put(labelVal, valueVal);
		
		if (parameter.otherColumnsAction != OtherColumnsAction.CLEAR) {
			for (Column c : otherCD) {
				String cell = row.get(c);
				// Presence counts only non-empty cells, while the cell itself, even if empty or
				// null, is still recorded below.
				if (!StringUtils.isEmpty(cell)) otherColPresent.add(c.getName());
				switch (parameter.otherColumnsAction) {
				case MAKE_ARRAY:
					otherColVals.put(c.getName(), cell);
					break;
				case KEEP_FIRST:
					if (!othercols.containsKey(c.getName())) othercols.put(c.getName(), cell);
					break;
				// Stores the first cell, then replaces it with null as soon as a later cell is
				// null or differs; cells EU, EU keep EU, while EU, US leave the column unset.
				case KEEP_IF_CONSTANT:
					if (othercols.containsKey(c.getName())) {
						if ((cell == null) || (!cell.equals(othercols.get(c.getName())))) othercols.put(c.getName(), null);
					} else {
						othercols.put(c.getName(), cell);
					}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Flushes the final group before the labels and values columns are deleted and before the end
	 * of output is signalled, so the last index is still emitted.
	 */
	@Override
	public void postProcess() throws Exception {
		flush();
		getCf().deleteColumn(parameter.labelsColumn);
		getCf().deleteColumn(parameter.valuesColumn);
		getProcessorOutput().lastRowEmitted();
	}
	
}
