/*
 * Receives rows from a pusher and writes them to an inline dataset's data output and, when change
 * tracking is on, to a parallel changes output of per-cell flags. Each incoming row is narrowed to
 * the dataset's schema columns. Its changes row takes flags by position from the table set by
 * importChangesFrom, or false where none exist. The row cap spans all pushes into one instance,
 * while the change index restarts at each importChangesFrom call, so that call must precede each
 * push. lastRowEmitted is called once after the final push.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.EditableDatasetConfig;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.output.InlineDataOutputWriter;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.utils.ErrorContext;

import org.jspecify.annotations.Nullable;

public class EditableDatasetProcessorOutput implements ProcessorOutput {

	private final Dataset dataset;
	private final InlineDatasetHandler dsHandler;
	private final InlineDataOutputWriter dataOutput;
	private final InlineDataOutputWriter changesOutput;

	/**
	 * These factories are handed to the pusher, so incoming rows and the column lookups here come
	 * from the same factories.
	 */
	final RowFactory rf = new StreamRowFactory();
	final ColumnFactory cf = new StreamColumnFactory();

	/**
	 * Null means the current pass has no change flags, so every cell is flagged false.
	 */
	private MemTable inputDSChanges;

	private final int maxRows;
	/**
	 * emittedRowCount counts across all passes; rowIndex counts only within the current pass and
	 * indexes inputDSChanges.
	 */
	private int emittedRowCount;
	private int rowIndex;

	public EditableDatasetProcessorOutput(InlineDatasetHandler dsHandler, int maxRows) throws Exception {
		this.dsHandler = dsHandler;
		this.dataset = dsHandler.getDataset();

		// Both writers overwrite, so the dataset's previous data and changes are replaced by what
		// this instance emits.
		dataOutput = dsHandler.buildDataOutput(null, 0, 0, null).getWriter(Output.WriteMode.OVERWRITE);
		dataOutput.init(cf);
		if (dataset.getParamsAs(EditableDatasetConfig.class).keepTrackOfChanges()) {
			changesOutput = dsHandler.buildChangesOutput(null, 0, 0, null).getWriter(Output.WriteMode.OVERWRITE);
			changesOutput.init(cf);
		} else {
			changesOutput = null;
		}

		this.maxRows = maxRows;
		this.emittedRowCount = 0;
	}

	public void importChangesFrom(@Nullable MemTable inputDSChanges) {
		this.inputDSChanges = inputDSChanges;
		this.rowIndex = 0;
	}
	
	@Override
	public void emitRow(Row row) throws Exception {
		// Checked before writing, so with maxRows 100000 the 100,001st row throws after 100,000
		// rows have been emitted.
		if (emittedRowCount >= maxRows)
			throw ErrorContext.iaef("Editable datasets should not have more than %d records.", maxRows);
		emitDataRow(row);
		if (changesOutput != null) emitChangesRow();
		emittedRowCount++;
	}

	private void emitDataRow(Row row) throws Exception {
		Row drow = rf.row();
		// Loops over the dataset schema, not the incoming row, so columns outside the schema are
		// dropped.
		for (SchemaColumn sc : dataset.getSchema().columns) {
			String colName = sc.getName();
			Column col = cf.column(colName);
			drow.put(col, row.get(col));
		}
		dataOutput.emitRow(drow);
	}

	private void emitChangesRow() throws Exception {
		// More data rows than change rows raises an error; fewer data rows is not checked here.
		if (inputDSChanges != null && rowIndex >= inputDSChanges.nrows())
			throw ErrorContext.iae("Provided input dataset changes should have the same number of rows as the input dataset itself.");
		Row crow = rf.row();
		for (SchemaColumn sc : dataset.getSchema().columns) {
			String colName = sc.getName();
			Column col = cf.column(colName);
			// Columns missing from the change table, such as those added by a schema union, are
			// flagged false.
			if (inputDSChanges != null && inputDSChanges.getColumn(colName) != null) {
				Row changesRow = inputDSChanges.rows.get(rowIndex);
				Column changesCol = inputDSChanges.getColumn(colName);
				crow.put(col, changesRow.get(changesCol));
			} else {
				crow.put(col, false);
			}
		}
		changesOutput.emitRow(crow);
		rowIndex++;
	}

	@Override
	public void lastRowEmitted() throws Exception {
		dataOutput.lastRowEmitted();
		// Without tracking there is no changes writer, so the handler's stored changes are cleared
		// instead.
		if (changesOutput != null) changesOutput.lastRowEmitted();
		else dsHandler.clearChanges();
	}

	@Override
	public void cancel() throws Exception {
		dataOutput.cancel();
		if (changesOutput != null) changesOutput.cancel();
	}

	@Override
	public void setMaxMemoryUsed(long size) {
		dataOutput.setMaxMemoryUsed(size);
		if (changesOutput != null) changesOutput.setMaxMemoryUsed(size);
	}

}
