package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.expressions.Expression;

/*
 * 1 - if computed columns are defined, they are evaluated on each row so that sub-classes can use them
 * -> computed columns values are computed BEFORE split expressions (so split columns/expressions can use them)
 *
 * 2 - if computed columns should be written in output, the original row is enriched; otherwise a copy of the row is enriched
 */
public abstract class AbstractSplitProcessorOutput implements ProcessorOutput {

	protected SplitRecipePayloadParams params;
	protected ProcessorOutput defaultOutput;
	protected ColumnFactory cf;
	protected RowFactory rf;
	/**
	 * Row the split conditions read. It is the emitted row itself when computed columns are absent
	 * or written to output, otherwise a copy. Each call overwrites it, so it only holds the latest
	 * row.
	 */
	protected Row rowCopy;

	@Override
	public void lastRowEmitted() throws Exception {

	}

	public void setDefaultOutput(ProcessorOutput output) {
		defaultOutput = output;
	}
	
	public void setFactories(ColumnFactory cf, RowFactory rf) {
		this.cf = cf;
		this.rf = rf;
	}
	
	public void setParams(SplitRecipePayloadParams params) {
		this.params = params;
	}
	
	protected void enrichRowWithComputedColumns(Row row) throws Exception {
		rowCopy = row;

		if (params.hasComputedColumns()) {
			// if computed columns should not be written in output: enrich a copy of the row, so the original row keeps its structure
			if (!params.writeComputedColumnsInOutput) {
				// The copy leaves the emitted row without the computed columns, while the split
				// conditions still see them on rowCopy.
				rowCopy = copyRow(row);
			}

			// computed column values are needed for the split (below)
			for(ComputedColumn computedColumn : params.computedColumns) {
				Expression expr = new Expression(computedColumn.expr);
				expr.setColumnFactory(cf);
				expr.setVariablesContext(computedColumn.exprVariablesContext);

				Object value = expr.evaluate(rowCopy);
				// Computed values are stored as strings, like every other cell.
				rowCopy.put(cf.column(computedColumn.name), value.toString());
			}
		}
	}
	
	private Row copyRow(Row row) throws InstantiationException, IllegalAccessException { 
		Row row2 = rf.row();
		// Only columns known to the column factory at this point are copied.
		for(Column col : cf.columns()) {
			row2.put(col, row.get(col));
		}
		return row2;
	}
}
