/*
 * Sends each row to at most one output: the first output, in the order of the addOutput calls,
 * whose filter expression is truthy, or the default output when none matches. Filters are tested
 * against rowCopy, which carries the computed column values, while the downstream output always
 * receives the original row. cancel and setMaxMemoryUsed are forwarded to every non-null output,
 * the default output included.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FilterBasedSplitProcessorOutput extends AbstractSplitProcessorOutput {

	private static class FilteredOutput {
		public Expression expr;
		public ProcessorOutput output;

		public FilteredOutput(Expression e, ProcessorOutput o) {
			expr = e;
			output = o;
		}
	}

	protected List<FilteredOutput> outputs = new ArrayList<FilteredOutput>();

	public FilterBasedSplitProcessorOutput(SplitRecipePayloadParams params) {
		this.params = params;
	}

	public void addOutput(Expression expr, ProcessorOutput output) {
		outputs.add(new FilteredOutput(expr, output));
	}

	@Override
	public void emitRow(Row row) throws Exception {
		enrichRowWithComputedColumns(row);
		for (FilteredOutput fo : outputs) {
			// First match wins: once a filter matches, the later filters and the default output
			// are skipped for this row.
			if (fo.expr.isTrueish(rowCopy)) {
				// A matching filter with a null output drops the row instead of passing it on to
				// the default output.
				if (fo.output != null) {
					fo.output.emitRow(row);
				}
				return;
			}
		}
		if (defaultOutput != null) {
			defaultOutput.emitRow(row);
		}
	}

	@Override
	public void cancel() throws Exception {
		for (FilteredOutput fo : outputs) {
			if (fo.output != null) {
				fo.output.cancel();
			}
		}
		if (defaultOutput != null) {
			defaultOutput.cancel();
		}
	}

	@Override
	public void setMaxMemoryUsed(long size) {
		for (FilteredOutput fo : outputs) {
			if (fo.output != null) {
				fo.output.setMaxMemoryUsed(size);
			}
		}
		if (defaultOutput != null) {
			defaultOutput.setMaxMemoryUsed(size);
		}
	}

	static Logger logger = Logger.getLogger("dku.recipes.split.filterbased");
}
