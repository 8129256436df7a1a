/*
 * Sorts the incoming rows on one selected column and passes at most a given number of them, in
 * that order, to a wrapped output. Rows from emitRow go into a Sorter whose runs are stored in a
 * fresh temporary folder; the sorter and storage are built on the first emitRow or flush call.
 * lastRowEmitted then runs flush, which reads the sorted rows back, forwards up to maxRecords of
 * them and closes the storage, and only after that signals the end to the wrapped output. cancel
 * closes any storage already created and cancels the wrapped output.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.Sorter.MergeSortParams;
import com.daltetra.dip.datalayer.sort.Sorter.SortSpec;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ColumnOrderedProcessorOutput implements ProcessorOutput {

	private final ProcessorOutput finalOutput;
	private final Dataset dataset;
	private final ColumnFactory cf;
	private final RowFactory rf;
	private final StreamableDatasetSelection originalSelection;
	/**
	 * Stays null until lazyInit runs, so it also marks whether the sorter, storage and numeric
	 * flag exist yet.
	 */
	private SpilledRowsStorage storage = null;
	private Sorter sorter = null;
	private boolean isOrderColumnNumeric;
	/**
	 * Counts only the rows for which the sorter's emitOnlyValidRowForColumn returned true, and is
	 * used only for logging.
	 */
	private long rowCount = 0;

	public ColumnOrderedProcessorOutput(ProcessorOutput finalOutput, Dataset dataset, ColumnFactory cf, RowFactory rf, StreamableDatasetSelection originalSelection) {
		this.finalOutput = finalOutput;
		this.dataset = dataset;
		this.cf = cf;
		this.rf = rf;
		this.originalSelection = originalSelection;
	}

	/**
	 * Builds the storage and a single-key sorter on the selection column from the dataset schema,
	 * and works out whether that column is numeric.
	 */
	private void lazyInit() throws IOException {
		if (storage != null) {
			return;
		}
		MergeSortParams mergeSortParams = new MergeSortParams();
		Schema inputSchema = dataset.getSchema();
		// Each instance gets its own new temporary directory for spilled rows.
		File folder = Files.createTempDir();
		storage = new SpilledRowsStorage(folder, SpilledRowsStorage.factoryColumnsOfSchema(cf, inputSchema), mergeSortParams);
		List<SortSpec> specs = new ArrayList<SortSpec>();
		SortSpec spec = new SortSpec(originalSelection.column, originalSelection.ascending);
		specs.add(spec);
		sorter = new Sorter(specs, inputSchema, cf, storage, rf, cf, mergeSortParams);

		final Type orderColumnType = inputSchema.getColumn(originalSelection.column).getType();
		isOrderColumnNumeric = orderColumnType.isNumeric();
		// Temporal columns are accepted without a warning even though the numeric flag is false
		// for them; any other type is still sorted and only logged.
		if (!isOrderColumnNumeric && !orderColumnType.isTemporal()) {
			logger.warn("Ordering column \"" + originalSelection.column + "\" is neither numeric or temporal but " + orderColumnType);
		}
	}

	@Override
	public void emitRow(Row row) throws Exception {
		lazyInit();
		if (sorter.emitOnlyValidRowForColumn(row, originalSelection.column, isOrderColumnNumeric)) {
			rowCount++;
		}
	}

	/**
	 * Calling lazyInit here means a sorter exists even when no row ever arrived, so an empty input
	 * yields an empty read instead of a null sorter.
	 */
	public void flush() throws Exception {
		lazyInit();
		// The sorter is told input has ended and the storage is told writing is done before read
		// is called.
		sorter.lastRowEmitted();
		storage.doneWriting();
		long maxRecords = originalSelection.maxRecords;
		logger.info("Sorter received " + rowCount + " rows, needs to produce " + maxRecords);
		SortedRowsIterator iterator = sorter.read();
		long i = 0;
		RowAndSortMark row = null;
		// Stops at maxRecords even if sorted rows remain: with maxRecords 1000 and 5000 rows
		// received, only the first 1000 in sort order are forwarded.
		while (i < maxRecords &&  iterator.hasNext()) {
			row = iterator.next();
			finalOutput.emitRow(row.row.row);
			i++;
		}
		storage.close();
		logger.info("Final output got " + i + " rows");
	}

	@Override
	public void lastRowEmitted() throws Exception {
		// Flushing first makes sure the wrapped output receives every sorted row before its end
		// signal.
		flush();
		finalOutput.lastRowEmitted();
	}

	@Override
	public void cancel() throws Exception {
		// Storage is null if no row and no flush ever triggered lazyInit, so there is nothing to
		// close.
		if (storage != null) {
			storage.close();
		}
		finalOutput.cancel();
	}

	@Override
	public void setMaxMemoryUsed(long size) {
		finalOutput.setMaxMemoryUsed(size);
	}
	
	private static Logger logger = Logger.getLogger("dip.ordered.sample");
}
